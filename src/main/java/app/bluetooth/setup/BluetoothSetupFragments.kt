/*
 * Two one-shot viewless fragments that wrap an AndroidX activity-result request and answer through
 * a listener. Each one registers its launcher when it is constructed and launches only on a fresh
 * start. In report it clears the listener, removes itself, and then calls the listener it saved.
 * setListener has to come before the result, or the result reaches no one.
 */
package app.bluetooth.setup

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

/**
 * Viewless fragment that asks the user to switch Bluetooth on, reports the outcome once and
 * removes itself.
 */
class DiscoveryFragment : Fragment() {

    private var listener: EnableResultListener? = null

    /**
     * Registering in a property initializer happens before the fragment is created, which the
     * activity-result API requires. The outcome is read from the adapter, not from the result
     * code, and a device with no adapter gives false.
     */
    private val enableLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        report(BluetoothAdapter.getDefaultAdapter()?.isEnabled == true)
    }

    fun setListener(listener: EnableResultListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            enableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        } else {
            // A recreated instance does not ask again; it reports false and removes itself.
            report(false)
        }
    }

    private fun report(enabled: Boolean) {
        val target = listener
        // Clearing first means a second report finds no listener, so a listener hears at most
        // once.
        listener = null
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        target?.onResult(enabled)
    }
}

/**
 * Viewless fragment that requests the given permissions, maps the answer to a
 * BluetoothPermissionState, reports it once and removes itself.
 */
class PermissionFragment(private val permissions: Array<String> = emptyArray()) : Fragment() {

    interface ResultListener { fun onResult(result: BluetoothPermissionState) }

    private var listener: ResultListener? = null

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        report(toState(granted))
    }

    fun setListener(listener: ResultListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            permissionLauncher.launch(permissions)
        } else {
            report(BluetoothPermissionState.NONE)
        }
    }

    /**
     * NONE unless every requested permission is granted; ALL when location is granted as well.
     */
    private fun toState(granted: Map<String, Boolean>): BluetoothPermissionState {
        // all() is true for an empty array, so the default fragment goes straight to the location
        // check; a permission missing from the answer counts as denied.
        if (!permissions.all { granted[it] == true }) {
            return BluetoothPermissionState.NONE
        }
        // Location is read from the context, not from the answer map, so an earlier grant counts
        // even when location was not requested. For example, CONNECT and SCAN granted with
        // location denied gives DISCOVERABLE_PAIRED_DEVICE_AND_CONNECTABLE.
        val location = requireContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        return if (location == PackageManager.PERMISSION_GRANTED) BluetoothPermissionState.ALL
        else BluetoothPermissionState.DISCOVERABLE_PAIRED_DEVICE_AND_CONNECTABLE
    }

    private fun report(result: BluetoothPermissionState) {
        val target = listener
        listener = null
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        target?.onResult(result)
    }
}
