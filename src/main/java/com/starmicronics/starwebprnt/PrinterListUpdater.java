package com.starmicronics.starwebprnt;

import com.starmicronics.starwebprntpaid.R;

import common.MessageDialog;

/**
 * Posted to the main Looper by PrinterDiscoveryTask. Applies the new lists to the preference,
 * closes the progress dialog, and may report that nothing was found. A fragment that has left its
 * screen meanwhile is left alone.
 */
class PrinterListUpdater implements Runnable
{
	final PrinterDiscoveryTask task;
	final String[] entries;
	final String[] values;
	final boolean hasDevices;

	PrinterListUpdater(PrinterDiscoveryTask printerDiscoveryTask, String[] printerSettings, String[] portSettings, boolean hasDevices)
	{
		this.task = printerDiscoveryTask;
		this.entries = printerSettings;
		this.values = portSettings;
		this.hasDevices = hasDevices;
	}

	@Override
	public void run()
	{
		if (!task.settingFragment.isAdded()) return;

		// entries and values are index-aligned: entries are shown labels, values the stored port
		// strings.
		task.preference.setEntries(entries);
		task.preference.setEntryValues(values);

		if (task.preference.getValue() != null) {
			task.preference.setSummary(task.preference.getValue());
		}

		task.settingFragment.progressDialog.dismiss();

		if (task.showNotFoundDialog && !hasDevices) {
			MessageDialog messageDialog = MessageDialog.newInstance(
					task.settingFragment.getContext(),
					R.string.printer_not_found_dialog_tag
			);
			messageDialog.setTitle(task.settingFragment.getString(R.string.dialog_printer_not_found_title));
			messageDialog.setMessage(task.settingFragment.getString(R.string.dialog_printer_not_found_Message));
			messageDialog.setPositiveButtonText(task.settingFragment.getString(R.string.CommonOk));
			messageDialog.setCancelable(false);
			messageDialog.show(task.settingFragment.getParentFragmentManager());
		}
	}
}
