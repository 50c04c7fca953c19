/*
 * Obtains Android USB permission for an accessory or device by asking the system and then polling
 * until permission is granted or a timeout passes. Both ensure methods go through awaitPermission,
 * which checks hasPermission, sends a request with a broadcast PendingIntent through
 * requestPermission, and waits. lastRequestTime is static, so all instances share one throttle on
 * how often a request is sent.
 */
package printer.status;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class PermissionHelper {
	private Context context;
	private long timeoutMs;
	private boolean cancelled = false;
	private static long lastRequestTime = 0;

	PermissionHelper(Context context) {
		this.context = context;
		// The default wait is 10000 ms; the other constructor clamps negative values to 0, which
		// ends the wait after the first 100 ms poll.
		timeoutMs = 10000;
	}

	PermissionHelper(Context context, int timeoutMs) {
		this.context = context;
		this.timeoutMs = timeoutMs;

		if (this.timeoutMs < 0L) {
			this.timeoutMs = 0L;
		}
	}

	private void requestPermission(Object object, PendingIntent intent) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

		if (usbManager == null) {
			return;
		}

		if (object instanceof UsbDevice) {
			usbManager.requestPermission((UsbDevice) object, intent);
		} else if (object instanceof UsbAccessory) {
			usbManager.requestPermission((UsbAccessory) object, intent);
		}
	}

	private boolean hasPermission(Object object) {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		boolean result = false;

		if (usbManager == null) {
			return false;
		}

		// Null and any type other than UsbDevice or UsbAccessory yield false.
		if (object instanceof UsbDevice) {
			result = usbManager.hasPermission((UsbDevice) object);
		} else if (object instanceof UsbAccessory) {
			result = usbManager.hasPermission((UsbAccessory) object);
		}

		return result;
	}

	private boolean awaitPermission(Object object) {
		cancelled = false;

		if (object != null && !hasPermission(object)) {
			int flag = 0;

			// From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
			// added there.
			if (android.os.Build.VERSION_CODES.S <= android.os.Build.VERSION.SDK_INT) {
				flag |= PendingIntent.FLAG_IMMUTABLE;
			}

			PendingIntent intent = PendingIntent.getBroadcast(
					context, 0,
					new Intent("com.StarMicronics.StarIO.USB_PERMISSION"), flag
			);

			boolean skipPermissionRequest = false;

			// Requests closer than 3 seconds apart are not repeated
			if (3000 < System.currentTimeMillis() - lastRequestTime) {
				lastRequestTime = System.currentTimeMillis();
				requestPermission(object, intent);
			} else {
				// When throttled, no request is sent and the loop below exits at once, so the
				// result is whatever permission already exists.
				skipPermissionRequest = true;
			}

			long start = System.currentTimeMillis();

			// Polls every 100 ms until permission appears, the timeout passes or cancelled is set;
			// the 10000 ms default allows about 100 polls.
			while (!hasPermission(object)) {
				if (skipPermissionRequest) {
					break;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// ignore exception
				}

				if (cancelled || hasPermission(object) ||
						timeoutMs < System.currentTimeMillis() - start) {
					if (hasPermission(object)) {
						// A grant resets the shared throttle, so the next object can be asked
						// about right away.
						lastRequestTime = 0;
					}

					break;
				}
			}
		}

		return hasPermission(object);
	}

	boolean ensureAccessoryPermission(UsbAccessory accessory) {
		return awaitPermission(accessory);
	}

	boolean ensureDevicePermission(UsbDevice device) {
		return awaitPermission(device);
	}
}
