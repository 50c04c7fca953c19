/*
 * Lists USB accessories whose manufacturer string matches one of two fixed names and keeps those
 * the app holds or gets permission for. Each kept accessory is keyed by a generated port name.
 * listAccessories builds that key map, findAccessory picks one entry from it by port name, and
 * poll repeats listAccessories while the scanner runs, passing every key from each scan to
 * notifyFound.
 */
package printer.status;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class AccessoryFinder extends AccessoryScanner {
	private Context context;

	public AccessoryFinder(Context context) {
		this.context = context;
	}

	/**
	 * Returns the serial text after the six-character "UsSrN=" prefix, e.g. "UsSrN=A12" gives
	 * "A12"; a null serial or any other form gives null, which makes listAccessories fall back to
	 * a numbered port name.
	 */
	private String serialOf(UsbAccessory accessory) {
		String serial = accessory.getSerial();
		if ((serial == null) || !serial.startsWith("UsSrN=")) {
			return null;
		}
		return serial.substring(6);
	}

	private UsbAccessory[] listStarAccessories() {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// With no USB service there is nothing to list, so an empty array is returned rather than
		// null.
		if (usbManager == null) {
			return new UsbAccessory[0];
		}

		List<UsbAccessory> filtered = new ArrayList<>();
		UsbAccessory[] accessories = usbManager.getAccessoryList();

		if (accessories != null) {
			for (UsbAccessory accessory : accessories) {
				if (accessory.getManufacturer().equals("STAR") ||
						accessory.getManufacturer().equals("Star Micronics")) {
					filtered.add(accessory);
				}
			}
		}

		return filtered.toArray(new UsbAccessory[0]);
	}

	@Override
	protected void poll(Listener listener) {
		// Rescans every 10 ms; an interrupt only cuts the pause short and does not end the loop.
		while (isRunning()) {
			Map<AccessoryKey, UsbAccessory> found = listAccessories();

			for (Map.Entry<AccessoryKey, UsbAccessory> item : found.entrySet()) {
				notifyFound(item.getKey(), listener);
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// ignore exception
			}
		}
	}

	public UsbAccessory findAccessory(String portName) {
		UsbAccessory result = null;

		for (Map.Entry<AccessoryKey, UsbAccessory> item : listAccessories().entrySet()) {
			AccessoryKey key = item.getKey();
			UsbAccessory accessory = item.getValue();

			// The bare name "USB:" takes whichever entry the HashMap yields first, and that order
			// is not defined when several accessories are present; any other name must match
			// exactly, and no match returns null.
			if (Objects.equals(portName, "USB:") ||
					Objects.equals(portName, key.getPortName())) {
				result = accessory;
				break;
			}
		}

		return result;
	}

	public Map<AccessoryKey, UsbAccessory> listAccessories() {
		Map<AccessoryKey, UsbAccessory> result = new HashMap<>();
		UsbAccessory[] accessories = listStarAccessories();

		// The counter advances for every permitted accessory, including those with a serial, so a
		// serial one followed by a serial-less one gives "USB:SN:..." and then "USB:2".
		int usbNumber = 1;
		for (UsbAccessory accessory : accessories) {
			// Each accessory may block here for up to the helper's 10 s default while permission
			// is awaited; refused ones are left out of the map.
			PermissionHelper permissionHelper = new PermissionHelper(context);
			if (permissionHelper.ensureAccessoryPermission(accessory)) {
				String model = accessory.getModel();
				String serialNumber = serialOf(accessory);

				String portName = serialNumber == null ? ("USB:" + usbNumber) : ("USB:SN:" + serialNumber);
				AccessoryKey key = new AccessoryKey(portName, "", model, " SN:" + serialNumber);
				result.put(key, accessory);

				++usbNumber;
			}
		}

		return result;
	}
}
