// Stand-in for the QN-Rope smart skipping rope (a Bluetooth LE device that can't be had here),
// built on Robolectric's Bluetooth shadows, so it runs only under Robolectric. It advertises as
// "QN-Rope" with the FE00 service (FFF1 notify with its 2902 descriptor, FFF2 write), keeps the
// jump records it has stored and sends live readings as the child jumps, all in the frames that
// SmartJumpRopeBluetoothManager parses (0x10 live, 0x30 stored record, 0xF5 clear reply; the
// last byte is the sum of the others).
// The app's command bytes are not in its source (each write carries only the checksum), so the
// rope tells its commands apart by their order: the write after an "ended" reading is its ack,
// the first other write of a connection asks for the stored records, and the next one clears them.
package qnrope

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class QnRope private constructor(context: Context) {
    data class Record(val unixTimestamp: Long, val sequence: Int, val count: Int, val durationSeconds: Int)

    /** Records kept on the rope until the app clears them. */
    val storedRecords = mutableListOf<Record>()

    private val handler = Handler(Looper.getMainLooper())
    private val adapter: BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val device = adapter.getRemoteDevice("C0:FF:EE:00:0F:E0")
    private val notify = BluetoothGattCharacteristic(uuid("fff1"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
    private val write = BluetoothGattCharacteristic(uuid("fff2"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var recordsSent = false
    private var awaitingAck = false

    init {
        notify.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(uuid("fe00"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(notify)
        service.addCharacteristic(write)
        adapter.enable()
        shadowOf(device).setName("QN-Rope")
        shadowOf(device).setGattConnectionInterceptor { newGatt ->
            val shadow = shadowOf(newGatt)
            val appCallback = shadow.gattCallback
            gatt = newGatt; app = appCallback; recordsSent = false; awaitingAck = false
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(notify)
            shadow.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = appCallback.onConnectionStateChange(gatt, status, newState)
                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(gatt, status)
                override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = appCallback.onDescriptorWrite(gatt, descriptor, status)
                override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    appCallback.onCharacteristicWrite(gatt, characteristic, status)
                    handler.post { received() }
                }
            })
            handler.post { shadow.notifyConnection(device.address) }
        }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -48, 0L))
    }

    /** The rope counts jumps: a live reading (state 1 jumping, 2 paused, 3 ended). */
    fun jump(count: Int, durationSeconds: Int, state: Int = 1) {
        if (state == 3) awaitingAck = true
        send(byteArrayOf(0x10, 0, (state shl 4).toByte(), 0, 0) + u16(count) + u16(durationSeconds) + byteArrayOf(0, 4, 0, 0))
    }

    private fun received() {
        when {
            awaitingAck -> awaitingAck = false
            !recordsSent -> {
                recordsSent = true
                storedRecords.forEach { record ->
                    send(byteArrayOf(0x30, 15, record.sequence.toByte()) + u32(record.unixTimestamp) +
                        byteArrayOf(0) + u16(0) + u16(record.count) + u16(record.durationSeconds))
                }
            }
            else -> {
                storedRecords.clear(); recordsSent = false
                send(byteArrayOf(0xF5.toByte(), 0, 1))
            }
        }
    }

    private fun send(frame: ByteArray) {
        val packet = frame + frame.sumOf { it.toInt() and 0xFF }.toByte()
        handler.post { gatt?.let { app?.onCharacteristicChanged(it, notify, packet) } }
    }

    private fun u16(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
    private fun u32(value: Long) = byteArrayOf((value shr 24).toByte(), (value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
    private fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")

    companion object {
        /** Switches a rope on near this phone: it shows up in the next scan. */
        fun switchOn(context: Context, vararg records: Record) = QnRope(context).also { it.storedRecords += records }
    }
}
