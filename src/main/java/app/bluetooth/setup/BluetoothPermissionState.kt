/*
 * Permission lists that depend on the API level, plus the enum that names what a grant allows.
 * From API 31 both helpers list BLUETOOTH_CONNECT and BLUETOOTH_SCAN, and only permissionsToCheck
 * adds location. Below that, bluetoothPermissions asks for nothing.
 */
package app.bluetooth.setup

import android.Manifest
import android.os.Build

/**
 * What the granted permissions allow: nothing, paired devices only (nearby devices granted), or
 * that plus location for discovering new devices.
 */
enum class BluetoothPermissionState { NONE, ALL, DISCOVERABLE_PAIRED_DEVICE_AND_CONNECTABLE }

/**
 * Receives whether Bluetooth is switched on.
 */
fun interface EnableResultListener { fun onResult(enabled: Boolean) }

/**
 * Permissions whose status getMissingPermissions reads. Before API 31 Bluetooth needs no runtime
 * permission, only location for discovery.
 */
fun permissionsToCheck(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        )
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

/**
 * Runtime permissions that Bluetooth connections need: none before API 31.
 */
fun bluetoothPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    } else {
        // An empty array makes a PermissionFragment request ask for nothing, and its all-granted
        // check then passes at once.
        emptyArray()
    }
