/*
 * Manages a Bluetooth Low Energy link to a jump rope. It scans for a device advertising the
 * QN-Rope name or the service UUID, connects over GATT, enables notifications on one
 * characteristic and writes commands to another. Notification bytes are posted to the main looper,
 * buffered and split into checksummed frames, which either update a live reading or collect stored
 * records. A sync request gathers stored records until the device goes quiet, keeps only those
 * dated today in childTimeZone, and may first ask the device to clear older ones. Results are
 * exposed as Compose state with private setters.
 */
package com.draritro.yecircle

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Connection steps run in a fixed order: startScanning, connect, service discovery, notification
 * descriptor write, then READY. syncStoredRecords works only in READY.
 */
class SmartJumpRopeBluetoothManager(private val context: Context) {
    companion object {
        /**
         * SERVICE_UUID both matches scan results and locates the GATT service that holds the
         * notify and write characteristics. CCCD_UUID is the standard client configuration
         * descriptor, written to turn notifications on.
         */
        val SERVICE_UUID: UUID = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb")
        val NOTIFY_UUID: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")
        val WRITE_UUID: UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Main-looper handler that runs every timeout and all notification parsing.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private var scanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null
    private var gatt: BluetoothGatt? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Holds bytes that have not yet been consumed as a whole frame. A notification may split or
     * join frames, so parsing works on this accumulated buffer. closeGatt empties it so leftovers
     * never join data from a new connection.
     */
    private var receiveBuffer = ByteArray(0)
    /**
     * Records collected during one sync, unique by recordKey. A fresh list replaces it when a sync
     * starts and after each snapshot.
     */
    private var pendingStoredRecords = mutableListOf<AndroidJumpRopeRecord>()
    /**
     * Set between sending the clear request and either its response or the 3 s fallback. While it
     * is set, syncStoredRecords returns without doing anything.
     */
    private var waitingForClear = false
    /**
     * Pending runnables are kept so they can be cancelled. syncTimeout is rescheduled on each
     * stored frame, scanTimeout ends scanning, and clearFinalize ends the wait for a clear
     * response.
     */
    private var syncTimeout: Runnable? = null
    private var scanTimeout: Runnable? = null
    private var clearFinalize: Runnable? = null

    var connectionState by mutableStateOf(SmartRopeConnectionState.IDLE)
        private set
    var deviceName by mutableStateOf("")
        private set
    var deviceIdentifier by mutableStateOf("")
        private set
    var statusMessage by mutableStateOf("点击扫描附近的 QN-Rope")
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var liveReading by mutableStateOf(AndroidJumpRopeLive())
        private set
    var hasLiveReading by mutableStateOf(false)
        private set
    /**
     * Incremented for each parsed live frame, so observers see a change even when two readings
     * carry identical values.
     */
    var liveReadingSequence by mutableStateOf(0)
        private set
    /**
     * Incremented on every connection attempt, so each attempt has a distinct value.
     */
    var connectionGeneration by mutableStateOf(0)
        private set
    var lastSyncedRecords by mutableStateOf<List<AndroidJumpRopeRecord>>(emptyList())
        private set
    var isReadingStoredData by mutableStateOf(false)
        private set
    var advertisedStoredCount by mutableStateOf<Int?>(null)
        private set
    var protocolVersion by mutableStateOf<Int?>(null)
        private set

    /**
     * CONNECTED only means the link is up. READY also requires notifications to be enabled.
     */
    val isConnected: Boolean get() = connectionState == SmartRopeConnectionState.CONNECTED || connectionState == SmartRopeConnectionState.READY
    val isReady: Boolean get() = connectionState == SmartRopeConnectionState.READY

    private val adapter: BluetoothAdapter? get() = bluetoothManager?.adapter

    // 孩子所在时区，用于判定记录是否属于当天
    var childTimeZone: TimeZone = TimeZone.getDefault()

    /**
     * Android 12 (S) and later use the BLUETOOTH_SCAN runtime permission; earlier versions need
     * fine location for BLE scans.
     */
    private fun hasScanPermission(): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    } else {
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Before Android 12 there is no runtime connect permission, so this check passes.
     */
    private fun hasConnectPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /**
     * Checks run in order: permissions, adapter enabled, already connected. Each early return
     * leaves any running scan alone. A prior scan is stopped before the new callback is
     * registered. No filter is passed to startScan, so every advertisement reaches onScanResult
     * and is matched there.
     */
    @SuppressLint("MissingPermission")
    fun startScanning() {
        errorMessage = null
        if (!hasScanPermission() || !hasConnectPermission()) {
            connectionState = SmartRopeConnectionState.BLUETOOTH_UNAVAILABLE
            statusMessage = "需要蓝牙扫描和连接权限"
            return
        }
        val currentAdapter = adapter
        if (currentAdapter == null || !currentAdapter.isEnabled) {
            connectionState = SmartRopeConnectionState.BLUETOOTH_UNAVAILABLE
            statusMessage = "请在系统设置中打开蓝牙"
            return
        }
        if (isConnected) {
            statusMessage = ""
            return
        }
        stopScanning()
        scanner = currentAdapter.bluetoothLeScanner
        val deviceScanner = scanner ?: run {
            fail("当前设备无法启动低功耗蓝牙扫描")
            return
        }
        connectionState = SmartRopeConnectionState.SCANNING
        statusMessage = "正在扫描附近的 QN-Rope…"
        scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Reading the name can throw when permission is missing, so a failure becomes an
                // empty name. A device matches by a case-insensitive name substring or by an
                // advertised service UUID.
                val name = runCatching { result.device.name.orEmpty() }.getOrDefault("")
                val serviceUUIDs = result.scanRecord?.serviceUuids?.map { it.uuid }.orEmpty()
                if (name.contains("QN-Rope", ignoreCase = true) || SERVICE_UUID in serviceUUIDs) {
                    // connect ignores repeated results once connecting or connected, so many
                    // matching advertisements lead to a single attempt.
                    connect(result.device)
                }
            }
            override fun onScanFailed(errorCode: Int) { fail("$errorCode") }
        }
        deviceScanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
        // If nothing has connected after 15 s, the scan stops and the state falls back to IDLE.
        val timeout = Runnable {
            if (connectionState == SmartRopeConnectionState.SCANNING) {
                stopScanning()
            }
        }
        scanTimeout = timeout
        handler.postDelayed(timeout, 15_000)
    }

    /**
     * Each step is skipped when its object is null, so this can be called with no scan running.
     * The state resets to IDLE only from SCANNING, so a connecting or connected state is left as
     * it is.
     */
    @SuppressLint("MissingPermission")
    fun stopScanning() {
        scanTimeout?.let { handler.removeCallbacks(it) }
        scanTimeout = null
        scanCallback?.let { if (hasScanPermission()) runCatching { scanner?.stopScan(it) } }
        scanCallback = null
        if (connectionState == SmartRopeConnectionState.SCANNING) {
            connectionState = SmartRopeConnectionState.IDLE
            statusMessage = ""
        }
    }

    /**
     * Identity fields and live data are reset before the GATT call. Any previous GATT is closed
     * first, so only one client is held. autoConnect is false, so a direct connection is
     * attempted; results arrive in notificationCallback.
     */
    @SuppressLint("MissingPermission")
    private fun connect(device: BluetoothDevice) {
        if (!hasConnectPermission() || connectionState == SmartRopeConnectionState.CONNECTING || isConnected) return
        stopScanning(); errorMessage = null
        val advertisedDeviceName = runCatching { device.name.orEmpty() }.getOrDefault("")
        deviceName = advertisedDeviceName.ifBlank { "QN-Rope" }
        deviceIdentifier = runCatching { device.address }.getOrDefault("")
        connectionGeneration += 1
        hasLiveReading = false
        liveReading = AndroidJumpRopeLive()
        connectionState = SmartRopeConnectionState.CONNECTING
        statusMessage = "$deviceName"
        closeGatt()
        gatt = device.connectGatt(context, false, notificationCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Both sync timers are cancelled before the flags are cleared, so no delayed finishStoredRead
     * or clear fallback runs against the reset state.
     */
    fun disconnect() {
        stopScanning()
        syncTimeout?.let { handler.removeCallbacks(it) }
        clearFinalize?.let { handler.removeCallbacks(it) }
        syncTimeout = null
        clearFinalize = null
        isReadingStoredData = false; waitingForClear = false
        lastSyncedRecords = emptyList(); hasLiveReading = false; liveReading = AndroidJumpRopeLive(); closeGatt()
        connectionState = SmartRopeConnectionState.IDLE; statusMessage = ""
    }

    fun close() = disconnect()

    /**
     * Sends the read request and arms a 2.5 s timeout. If no stored frame arrives, the timeout
     * ends the read with a no-records message; otherwise parseStored shortens the wait to 1.2 s
     * after each frame. Returns early while a read or clear is running, and a failed write clears
     * the reading flag at once.
     */
    fun syncStoredRecords() {
        if (!isReady) { errorMessage = ""; return }
        if (isReadingStoredData || waitingForClear) return
        pendingStoredRecords = mutableListOf()
        lastSyncedRecords = emptyList()
        isReadingStoredData = true
        errorMessage = null
        statusMessage = ""
        if (!write(packet(byteArrayOf()))) {
            isReadingStoredData = false; return
        }
        val timeout = Runnable { finishStoredRead() }
        syncTimeout = timeout
        handler.postDelayed(timeout, 2_500)
    }

    /**
     * Runs once the device has gone quiet; the guard drops late calls after a disconnect or a
     * finished read. If any collected record falls outside today, a clear request is written and
     * the snapshot waits for handleClearResponse. Its 3 s fallback ends the sync and leaves
     * lastSyncedRecords empty. Otherwise the snapshot is taken directly.
     */
    private fun finishStoredRead() {
        if (!isReadingStoredData) return
        syncTimeout = null
        if (pendingStoredRecords.isEmpty()) {
            isReadingStoredData = false; statusMessage = "设备没有返回可同步记录"; return
        }
        // 按孩子时区判断：存在非当天记录时请求设备清理记录
        val hasNonTodayRecord = pendingStoredRecords.any { !isInCurrentChildDay(it) }
        if (hasNonTodayRecord) {
            waitingForClear = true
            statusMessage = "已读取当天累计记录，正在清理上一日设备记录…"
            write(packet(byteArrayOf()))
            val timeout = Runnable {
                waitingForClear = false
                isReadingStoredData = false
                errorMessage = ""
                statusMessage = ""
            }
            clearFinalize = timeout
            handler.postDelayed(timeout, 3_000)
            return
        }
        finishStoredReadSnapshot(deviceWasCleared = false)
    }

    /**
     * Acts only while a clear is awaited, so 0xF5 frames at other times are ignored. Byte 2 equal
     * to 1 publishes today's records; any other value leaves lastSyncedRecords empty.
     */
    private fun handleClearResponse(frame: ByteArray) {
        if (!waitingForClear) return
        clearFinalize?.let { handler.removeCallbacks(it) }
        clearFinalize = null
        waitingForClear = false
        isReadingStoredData = false
        if (u8(frame, 2) == 1) {
            finishStoredReadSnapshot(deviceWasCleared = true)
        } else {
            lastSyncedRecords = emptyList()
            errorMessage = ""
            statusMessage = ""
        }
    }

    /**
     * Deduplicates by recordKey and keeps only today's records. readCount counts every collected
     * record before filtering: five collected, three from today, publishes three.
     */
    private fun finishStoredReadSnapshot(deviceWasCleared: Boolean) {
        val records = pendingStoredRecords.distinctBy { it.recordKey }.filter { isInCurrentChildDay(it) }
        val readCount = pendingStoredRecords.size
        lastSyncedRecords = records
        pendingStoredRecords = mutableListOf()
        isReadingStoredData = false
        statusMessage = if (deviceWasCleared) "${records.size} 条记录，并清理上一日设备记录"
            else "${records.size}${readCount}"
    }

    /**
     * Reached after the CCCD write succeeds, or at once when the notify characteristic has no
     * CCCD.
     */
    private fun markReady() { connectionState = SmartRopeConnectionState.READY; statusMessage = deviceName.ifBlank { "QN-Rope" } }
    /**
     * Used for setup failures. It clears live data, puts the message in both error and status, and
     * drops the GATT connection.
     */
    private fun fail(message: String) { hasLiveReading = false; liveReading = AndroidJumpRopeLive(); errorMessage = message; statusMessage = message; connectionState = SmartRopeConnectionState.DISCONNECTED; closeGatt() }
    /**
     * disconnect and close are tried only with connect permission, but the references,
     * characteristics and receive buffer are cleared in every case.
     */
    @SuppressLint("MissingPermission")
    private fun closeGatt() { gatt?.let { if (hasConnectPermission()) runCatching { it.disconnect(); it.close() } }; gatt = null; notifyCharacteristic = null; writeCharacteristic = null; receiveBuffer = ByteArray(0) }

    /**
     * Returns false with an error message when no write characteristic is held, as before service
     * discovery or after closeGatt. It uses acknowledged writes when the characteristic supports
     * them and write-without-response otherwise. A thrown exception counts as a failed write.
     */
    @SuppressLint("MissingPermission")
    private fun write(value: ByteArray): Boolean {
        val currentGatt = gatt; val characteristic = writeCharacteristic
        if (!hasConnectPermission() || currentGatt == null || characteristic == null) { errorMessage = "QN-Rope 写入通道尚未准备好"; return false }
        characteristic.writeType = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        @Suppress("DEPRECATION")
        characteristic.value = value
        @Suppress("DEPRECATION")
        return runCatching { currentGatt.writeCharacteristic(characteristic) }.getOrDefault(false)
    }

    /**
     * Appends the data, then takes out as many whole frames as the buffer holds. A first byte
     * outside the command set is dropped one at a time to resynchronise. Frame length depends on
     * the command: 0x10 is 14 bytes. 0x30 uses byte 1 when it is in 15..64 (20 gives 20 bytes, 3
     * falls back to 15). Every other command is 4 bytes. An incomplete frame stops the loop until
     * more data arrives. A frame that fails its checksum is still removed, then skipped.
     */
    private fun parseNotification(data: ByteArray) {
        if (data.isEmpty()) return
        receiveBuffer += data
        while (receiveBuffer.isNotEmpty()) {
            val command = u8(receiveBuffer, 0)
            if (command !in setOf(0x10, 0x30, 0xF1, 0xF5, 0xF6, 0xF7)) { receiveBuffer = receiveBuffer.copyOfRange(1, receiveBuffer.size); continue }
            val length = when (command) {
                0x10 -> 14
                0x30 -> u8(receiveBuffer, 1).takeIf { it in 15..64 } ?: 15
                else -> 4
            }
            if (receiveBuffer.size < length) break
            val frame = receiveBuffer.copyOfRange(0, length)
            receiveBuffer = receiveBuffer.copyOfRange(length, receiveBuffer.size)
            if (!validChecksum(frame)) continue
            // 0xF1, 0xF6 and 0xF7 frames are consumed with no effect.
            when (command) {
                0x10 -> parseLive(frame)
                0x30 -> parseStored(frame)
                0xF5 -> handleClearResponse(frame)
                else -> Unit
            }
        }
    }

    /**
     * Fields are big-endian at fixed offsets. Byte 2 is split into nibbles, so 0x23 gives 2 and 3.
     * Battery is clamped to 0..4, so 7 becomes 4.
     */
    private fun parseLive(frame: ByteArray) {
        val firstByte = u8(frame, 2); val setting = u16(frame, 3); val count = u16(frame, 5); val durationSeconds = u16(frame, 7); val batteryLevel = u8(frame, 10)
        liveReading = AndroidJumpRopeLive(firstByte shr 4 and 0x0F, firstByte and 0x0F, setting, count, durationSeconds, batteryLevel.coerceIn(0, 4))
        hasLiveReading = true; liveReadingSequence += 1
        // Each frame whose reading has activityState 3 causes a packet to be written back.
        if (liveReading.activityState == 3) write(packet(byteArrayOf()))
    }

    /**
     * The timestamp is an unsigned 32-bit value in bytes 3..6. Every frame, duplicates included,
     * restarts the quiet timer, so the read ends 1.2 s after the last frame.
     */
    private fun parseStored(frame: ByteArray) {
        val timestamp = u32(frame, 3)
        val record = AndroidJumpRopeRecord(timestamp, u8(frame, 2), u8(frame, 7), u16(frame, 8), u16(frame, 10), u16(frame, 12))
        if (pendingStoredRecords.none { it.recordKey == record.recordKey }) pendingStoredRecords.add(record)
        syncTimeout?.let { handler.removeCallbacks(it) }
        val timeout = Runnable { finishStoredRead() }
        syncTimeout = timeout
        handler.postDelayed(timeout, 1_200)
    }

    /**
     * The last byte must equal the low 8 bits of the sum of all earlier bytes; for example, 0x30 +
     * 0xE0 = 0x110 needs 0x10.
     */
    private fun validChecksum(frame: ByteArray) = frame.dropLast(1).sumOf { it.toInt() and 0xFF } and 0xFF == u8(frame, frame.lastIndex)

    // 按孩子时区严格判当天：只有当天累计可同步，前天/昨天一律丢弃记录并主动清除设备
    private fun isInCurrentChildDay(record: AndroidJumpRopeRecord): Boolean {
        // Zero or negative timestamps count as not today. Both dates are formatted as yyyy-MM-dd
        // in childTimeZone, which is read on each call, and compared as strings. The timestamp is
        // in seconds, hence the factor of 1000.
        if (record.unixTimestamp <= 0) return false
        val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = childTimeZone
        }
        val today = formatter.format(Date())
        val recordDay = formatter.format(Date(record.unixTimestamp * 1000))
        return recordDay == today
    }

    /**
     * An out-of-range index reads as 0, so a short frame gives zero fields instead of throwing.
     * u16 is big-endian: 0x01, 0x2C gives 300.
     */
    private fun u8(bytes: ByteArray, index: Int) = bytes.getOrNull(index)?.toInt()?.and(0xFF) ?: 0
    private fun u16(bytes: ByteArray, index: Int) = u8(bytes, index) shl 8 or u8(bytes, index + 1)
    /**
     * Masking makes the result unsigned: bytes FF FF FF FF give 4294967295 rather than -1.
     */
    private fun u32(bytes: ByteArray, index: Int) = ByteBuffer.wrap(ByteArray(4) { bytes.getOrElse(index + it) { 0 } }).order(ByteOrder.BIG_ENDIAN).int.toLong() and 0xFFFFFFFFL

    /**
     * Appends one checksum byte in the form validChecksum expects: command 0x01, 0xFF sums to
     * 0x100, so the appended byte is 0x00.
     */
    private fun packet(command: ByteArray) = command + command.sumOf { it.toInt() and 0xFF }.and(0xFF).toByte()

    /**
     * Characteristic changes are posted to the handler for parsing; the other callbacks update
     * state directly.
     */
    private val notificationCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Any other state, or a non-success status, is treated as a disconnect. The GATT is
            // closed only if it is the current one, so a late callback from a replaced connection
            // cannot close a newer link.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) { connectionState = SmartRopeConnectionState.CONNECTED; statusMessage = "已连接，正在读取 QN-Rope 服务"; if (hasConnectPermission()) gatt.discoverServices(); return }
            hasLiveReading = false; liveReading = AndroidJumpRopeLive(); if (this@SmartJumpRopeBluetoothManager.gatt == gatt) closeGatt(); connectionState = SmartRopeConnectionState.DISCONNECTED; statusMessage = "设备连接已断开，请重新扫描"
        }
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Both characteristics must exist in the service. Without a CCCD descriptor the
            // manager becomes ready at once; otherwise readiness waits for onDescriptorWrite.
            if (status != BluetoothGatt.GATT_SUCCESS) { fail("无法读取 QN-Rope 服务（${status}"); return }
            val service = gatt.getService(SERVICE_UUID)
            notifyCharacteristic = service?.getCharacteristic(NOTIFY_UUID); writeCharacteristic = service?.getCharacteristic(WRITE_UUID)
            val notify = notifyCharacteristic; val write = writeCharacteristic
            if (notify == null || write == null) { fail(""); return }
            if (!gatt.setCharacteristicNotification(notify, true)) { fail("无法开启 QN-Rope 通知"); return }
            val descriptor = notify.getDescriptor(CCCD_UUID) ?: run { markReady(); return }
            @Suppress("DEPRECATION")
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            @Suppress("DEPRECATION")
            if (!gatt.writeDescriptor(descriptor)) fail("无法写入 QN-Rope 通知配置")
        }
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only the CCCD write counts, and a failed CCCD write ends the connection.
            if (descriptor.uuid == CCCD_UUID && status == BluetoothGatt.GATT_SUCCESS) markReady() else if (descriptor.uuid == CCCD_UUID) fail("${status}")
        }
        // The older overload reads the characteristic's value and the newer one receives the bytes
        // directly. Both hand parsing to the main-looper handler.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) { val value = characteristic.value ?: byteArrayOf(); handler.post { parseNotification(value) } }
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) { handler.post { parseNotification(value) } }
    }
}
