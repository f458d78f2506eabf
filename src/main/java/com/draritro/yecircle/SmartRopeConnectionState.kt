package com.draritro.yecircle

/** The rope's Bluetooth link as SmartJumpRopeBluetoothManager walks it; title is its badge. */
enum class SmartRopeConnectionState(val title: String) {
    /**
     * Entries keep this order. Each new state needs its own badge title.
     */
    IDLE("未连接"),
    SCANNING("扫描中"),
    CONNECTING("连接中"),
    CONNECTED("已连接"),
    READY("已就绪"),
    DISCONNECTED("已断开"),
    BLUETOOTH_UNAVAILABLE("蓝牙不可用")
}
