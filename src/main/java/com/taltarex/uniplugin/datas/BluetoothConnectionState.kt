/*
 * Holds a single Bluetooth connected flag, which defaults to false.
 */
package com.taltarex.uniplugin.datas

class BluetoothConnectionState {
    /**蓝牙是否连接成功*/
    var connected = false
}
