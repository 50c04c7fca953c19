package com.starmicronics.starwebprnt;

import android.os.Handler;
import android.os.Looper;

import androidx.preference.ListPreference;

import com.starmicronics.starwebprntpaid.R;

import app.bluetooth.setup.BluetoothPermissionState;
import app.bluetooth.setup.BluetoothSetup;

import printer.status.AccessoryKey;
import printer.status.Connection;
import printer.status.ConnectionException;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Runs on a worker thread and never touches views. Strings and services come from the preference's
 * context, which outlives the fragment's attachment. Results go to PrinterListUpdater on the main
 * Looper.
 */
class PrinterDiscoveryTask implements Runnable
{
	final SettingActivity.SettingFragment settingFragment;
	final ListPreference preference;

	final boolean showNotFoundDialog;

	PrinterDiscoveryTask(
			SettingActivity.SettingFragment settingFragment,
			ListPreference preference, boolean showNotFoundDialog
	)
	{
		this.settingFragment = settingFragment;
		this.preference = preference;
		this.showNotFoundDialog = showNotFoundDialog;
	}

	@Override
	public void run()
	{
		ArrayList<AccessoryKey> btAccessories = new ArrayList<>();
		ArrayList<AccessoryKey> usbAccessories = new ArrayList<>();
		ArrayList<AccessoryKey> usbAcceptablePrinters = new ArrayList<>();
		boolean hasFoundPrinter = true;
		boolean result = true;

		try {
			boolean hasMissingPermission = !new BluetoothSetup().getMissingPermissions(
					preference.getContext(),
					BluetoothPermissionState.DISCOVERABLE_PAIRED_DEVICE_AND_CONNECTABLE
			).isEmpty();

			if (!hasMissingPermission) {
				// Search bluetooth accessories only if permission is granted
				btAccessories.addAll(Connection.getBluetoothAccessories("BT:"));
			}
		} catch (ConnectionException ex) {
			// A Bluetooth failure still lets the USB query run.
			result = false;
		}

		long startTime = System.currentTimeMillis();

		// USB accessories can be searched regardless of permission state
		usbAccessories.addAll(Connection.getUsbAccessories("USB:", preference.getContext()));

		// The timing covers only the USB query. An empty result within 500 ms sets result
		// false and allows the not-found dialog. For example, empty after 200 ms shows it,
		// while empty after 800 ms leaves result true and suppresses it.
		if (usbAccessories.isEmpty()
				&& System.currentTimeMillis() - startTime <= 500) {
			result = false;
		}

		// Filters acceptable USB printer models.
		for (AccessoryKey key : usbAccessories) {
			Pattern acceptableUSBs = Pattern.compile("^Star TSP1[0-9]{2}IV.*");
			Pattern mcLabel3Pattern = Pattern.compile("^mC-Label3.*");
			Pattern mcPrint3Pattern = Pattern.compile("^mC-Print3.*");
			Pattern mcPrint2Pattern = Pattern.compile("^mC-Print2.*");
			Pattern mPOP = Pattern.compile("^mPOP.*");
			String s = key.getModelName();

			if (   acceptableUSBs.matcher(s).find()
					|| mcLabel3Pattern.matcher(s).find()
					|| mcPrint3Pattern.matcher(s).find()
					|| mcPrint2Pattern.matcher(s).find()
					|| mPOP.matcher(s).find())
			{
				usbAcceptablePrinters.add(key);
			}
		}

		// One extra slot for the default entry at index 0, so the list is never empty.
		String[] printerSettings = new String[btAccessories.size() + usbAcceptablePrinters.size() + 1];
		String[] portSettings = new String[btAccessories.size() + usbAcceptablePrinters.size() + 1];

		printerSettings[0] = preference.getContext().getString(
				R.string.printer_info,
				"Bluetooth",
				preference.getContext().getString(R.string.printer_port_default_value),
				"(Default setting of Acme's printer)"
		);
		portSettings[0] = preference.getContext().getString(R.string.printer_port_default_value);

		if (btAccessories.size() != 0 || usbAcceptablePrinters.size() != 0) {
			int index = 1;

			for (AccessoryKey key : btAccessories) {
				String portName = key.getPortName();
				// Drops three leading characters, the length of "BT:". The stored value is rebuilt
				// from the address instead.
				String btAccessoryName = portName.substring(3, portName.length());
				printerSettings[index] = preference.getContext().getString(
						R.string.printer_info,
						"Bluetooth ",
						btAccessoryName,
						key.getAddress()
				);
				portSettings[index] = "BT:" + key.getAddress();

				index++;
			}

			for (AccessoryKey usbKey : usbAcceptablePrinters) {
				String usbPrinterName = usbKey.getPortName();
				// Drops four characters, the length of "USB:", for the label only; the full port
				// name is stored.
				String modelName = usbPrinterName.substring(4, usbPrinterName.length());
				printerSettings[index] = preference.getContext().getString(
						R.string.printer_usb_info,
						"USB",
						modelName
				);
				portSettings[index] = usbKey.getPortName();

				index++;
			}
		} else {
			// Reached only when no Bluetooth or accepted USB device exists. USB devices filtered
			// out above count as none found; only an empty USB query that took over 500 ms leaves
			// result true, so no dialog appears.
			hasFoundPrinter = result && usbAccessories.isEmpty();
		}

		new Handler(Looper.getMainLooper()).post(
				new PrinterListUpdater(this, printerSettings, portSettings, hasFoundPrinter)
		);
	}
}
