/*
 * Drives Android Bluetooth setup by checking the adapter and which runtime permissions are denied,
 * then asking the user to turn Bluetooth on or grant permissions. It does the asking by adding
 * view-less fragments to a FragmentManager and giving them listeners, so results arrive through
 * callbacks rather than return values. requestConnectionPermission is the main flow and runs in a
 * Main-dispatcher coroutine. If Bluetooth is off, it may first wait for a permission result, then
 * request enabling, then request permissions. Two broadcast receivers handle bond-state changes
 * and discovery results, and each one unregisters itself when its event settles.
 */
package app.bluetooth.setup

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.fragment.app.FragmentManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BluetoothSetup {

    private val TAG = "BluetoothSetup"
    /**
     * Holds the pending permission fragment; while it is non-null, requestPermissions ignores
     * further requests until the fragment's result clears it.
     */
    private var permissionFragment: PermissionFragment? = null
    /**
     * Reset to false when the discovery receiver sees the finished broadcast.
     */
    private var discovering = false

    /**
     * Ignores BOND_BONDING and reacts only once the state reaches BOND_NONE or BOND_BONDED, then
     * unregisters itself, so each registration handles one settled change.
     */
    private val bondStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || context == null) return
            val action = intent.action ?: return

            // compareTo returning 0 means the action string matches exactly.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.compareTo(action) == 0) {
                val extraDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    ?: return
                val bondState = extraDevice.bondState
                val settled = bondState == BluetoothDevice.BOND_NONE ||
                        bondState == BluetoothDevice.BOND_BONDED
                if (settled) {
                    context.unregisterReceiver(this)
                    getEnableListener(this@BluetoothSetup)
                }
            }
        }
    }

    /**
     * Tracks devices found in one discovery run; foundAddresses filters repeated ACTION_FOUND
     * broadcasts and is emptied at ACTION_DISCOVERY_FINISHED so the next run starts clean.
     */
    private val discoveryReceiver = object : BroadcastReceiver() {
        private val foundAddresses: MutableList<String> = ArrayList()

        // Case-insensitive, so the upper- and lower-case forms of one address count as the same
        // device; returns true only the first time an address is seen and records it then.
        private fun addIfNew(address: String): Boolean {
            return if (foundAddresses.none { address.compareTo(it, ignoreCase = true) == 0 }) {
                foundAddresses.add(address)
                true
            } else {
                Log.d(TAG, "Duplicate $address")
                false
            }
        }

        // Checks the adapter's bonded set case-insensitively; an already paired device returns
        // false and is left out of the results.
        private fun isUnpaired(address: String): Boolean {
            val bonded = BluetoothAdapter.getDefaultAdapter().bondedDevices
            return if (bonded.none { address.compareTo(it.address, ignoreCase = true) == 0 }) true else {
                Log.d(TAG, "paired $address")
                false
            }
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || context == null) return
            val action = intent.action ?: return

            when (action) {
                BluetoothDevice.ACTION_FOUND -> {
                    Log.d(TAG, "Device Found")
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // A device that has no name is skipped and only logged, even if it is
                    // unpaired.
                    if (device != null && device.name != null) {
                        // isUnpaired runs first because && short-circuits, so a paired device is
                        // never added to foundAddresses.
                        if (isUnpaired(device.address) && addIfNew(device.address)) {
                            getDiscoveryListener(this@BluetoothSetup)
                        }
                    } else {
                        Log.d(TAG, "null Ignore ${device?.address}")
                    }
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    Log.d(TAG, "Discovery Finished")
                    // Unregisters before reporting, so no more broadcasts reach this receiver once
                    // the run has ended.
                    context.unregisterReceiver(this)
                    discovering = false
                    getDiscoveryListener(this@BluetoothSetup)
                    foundAddresses.clear()
                }
            }
        }
    }

    // ---------------- Public API ----------------

    enum class RequiredPermission { LOCATION, NEARBY_DEVICES }

    /**
     * A null adapter, meaning no Bluetooth on the device, yields false.
     */
    fun isBluetoothEnabled(): Boolean =
        BluetoothAdapter.getDefaultAdapter()?.isEnabled == true

    /**
     * Builds a set, so each group appears at most once; LOCATION is checked only for ALL,
     * NEARBY_DEVICES for ALL or DISCOVERABLE_PAIRED_DEVICE_AND_CONNECTABLE, and any other state
     * returns an empty list. A permission missing from the map reads as null and is not counted as
     * denied; e.g. ALL with fine location denied, connect granted and scan denied gives [LOCATION,
     * NEARBY_DEVICES].
     */
    fun getMissingPermissions(context: Context, permissionState: BluetoothPermissionState): List<RequiredPermission> {
        val currentPermissions = getPermissionStatuses(context)
        val requiredPermissions = mutableSetOf<RequiredPermission>()

        if (permissionState == BluetoothPermissionState.ALL) {
            currentPermissions[Manifest.permission.ACCESS_FINE_LOCATION]
                ?.takeIf { it == PackageManager.PERMISSION_DENIED }
                ?.let { requiredPermissions.add(RequiredPermission.LOCATION) }
        }
        if (permissionState == BluetoothPermissionState.ALL ||
            permissionState == BluetoothPermissionState.DISCOVERABLE_PAIRED_DEVICE_AND_CONNECTABLE) {

            // When CONNECT is denied, SCAN is not checked, because both map to the same
            // NEARBY_DEVICES group.
            val connect = currentPermissions[Manifest.permission.BLUETOOTH_CONNECT]
            if (connect == PackageManager.PERMISSION_DENIED) {
                requiredPermissions.add(RequiredPermission.NEARBY_DEVICES)
            } else {
                currentPermissions[Manifest.permission.BLUETOOTH_SCAN]
                    ?.takeIf { it == PackageManager.PERMISSION_DENIED }
                    ?.let { requiredPermissions.add(RequiredPermission.NEARBY_DEVICES) }
            }
        }
        return requiredPermissions.toList()
    }

    /**
     * With no adapter the listener gets false at once, and if Bluetooth is already on it gets
     * true; otherwise a DiscoveryFragment takes the listener and answers later.
     */
    fun requestBluetoothEnable(fragmentManager: FragmentManager, listener: EnableResultListener) {
        var result = false
        Log.d(TAG, "Request Bluetooth Enable ${isBluetoothSupported()} ${isBluetoothEnabled()} ")
        if (isBluetoothSupported()) {
            if (!isBluetoothEnabled()) {
                showDiscoveryFragment(fragmentManager, listener)
                return
            } else {
                result = true
            }
        }
        listener.onResult(result)
    }

    fun requestConnectionPermission(fragmentManager: FragmentManager, listener: PermissionListener) {
        // A fresh Job means this coroutine belongs to no caller scope and is not cancelled with
        // it.
        CoroutineScope(Job() + Dispatchers.Main).launch {
            if (isBluetoothEnabled()) {
                if (bluetoothPermissions().isNotEmpty()) {
                    requestPermissions(fragmentManager, bluetoothPermissions(), listener)
                } else {
                    listener.onResult(BluetoothPermissionState.DISCOVERABLE_PAIRED_DEVICE_AND_CONNECTABLE)
                }
            } else {
                // On API 31 and above, permissions are requested before the enable step, and that
                // step only runs if this result is not NONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Stays NONE unless the permission request completes
                    var permissionResult = BluetoothPermissionState.NONE
                    CoroutineScope(Job() + Dispatchers.Main).launch {
                        permissionResult = awaitPermissionResult(fragmentManager)
                    }.join()
                    if (permissionResult == BluetoothPermissionState.NONE) {
                        listener.onResult(BluetoothPermissionState.NONE)
                        return@launch
                    }
                }
                requestBluetoothEnable(fragmentManager, object : EnableResultListener {
                    override fun onResult(enabled: Boolean) {
                        if (enabled) {
                            // An empty bluetoothPermissions() means nothing is left to ask, which
                            // is reported as DISCOVERABLE_PAIRED_DEVICE_AND_CONNECTABLE.
                            if (bluetoothPermissions().isNotEmpty()) {
                                requestPermissions(fragmentManager, bluetoothPermissions(), listener)
                            } else {
                                listener.onResult(BluetoothPermissionState.DISCOVERABLE_PAIRED_DEVICE_AND_CONNECTABLE)
                            }
                        } else {
                            listener.onResult(BluetoothPermissionState.NONE)
                        }
                    }
                })
            }
        }
    }

    companion object
    {
        private fun getDiscoveryListener(setup: BluetoothSetup): DiscoveryListener? {
            return null
        }

        private fun getEnableListener(setup: BluetoothSetup): EnableListener? {
            return null
        }
    }

    /**
     * Maps each permission name to the PERMISSION_GRANTED or PERMISSION_DENIED value that
     * checkSelfPermission returns.
     */
    private fun getPermissionStatuses(context: Context) = permissionsToCheck()
        .associateWithTo(mutableMapOf()) { context.checkSelfPermission(it) }

    private fun isBluetoothSupported(): Boolean = BluetoothAdapter.getDefaultAdapter() != null

    private fun showDiscoveryFragment(fragmentManager: FragmentManager, listener: EnableResultListener) {
        val fragment = DiscoveryFragment()
        fragment.setListener(listener)
        // Added without a container view; the permission fragment is added under this same tag.
        fragmentManager.beginTransaction().add(fragment, "tag_StarDiscovery_Frag").commit()
    }

    /**
     * Turns the callback-based requestPermissions into a suspend call; the coroutine continues
     * with whatever state the fragment reports.
     */
    private suspend fun awaitPermissionResult(fragmentManager: FragmentManager) =
        suspendCoroutine<BluetoothPermissionState> {
            requestPermissions(fragmentManager, bluetoothPermissions(), PermissionCallback(it))
        }

    /**
     * Only one request runs at a time: while permissionFragment is set, a new call does nothing
     * and its listener gets no result.
     */
    private fun requestPermissions(
        fragmentManager: FragmentManager,
        permissions: Array<String>,
        listener: PermissionListener
    ) {
        if (permissionFragment == null) {
            permissionFragment = PermissionFragment(permissions).apply {
                setListener(object : PermissionFragment.ResultListener {
                    override fun onResult(result: BluetoothPermissionState) {
                        // Cleared before forwarding, so the listener can start a new request from
                        // inside its own callback.
                        permissionFragment = null
                        listener.onResult(result)
                    }
                })
            }
            fragmentManager.beginTransaction().add(permissionFragment!!, "tag_StarDiscovery_Frag").commit()
        }
    }

    /**
     * A continuation may be resumed only once, since a second resume throws IllegalStateException;
     * each awaitPermissionResult call creates its own wrapper.
     */
    private class PermissionCallback(
        private val continuation: Continuation<BluetoothPermissionState>
    ) : PermissionListener {
        override fun onResult(result: BluetoothPermissionState) {
            continuation.resume(result)
        }
    }

    // ---- Listeners
    interface EnableListener
    interface DiscoveryListener
    /**
     * Declared as a fun interface, so callers can pass a lambda.
     */
    fun interface PermissionListener { fun onResult(result: BluetoothPermissionState) }
}
