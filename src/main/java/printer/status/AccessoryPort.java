/*
 * Keeps a byte stream open to one USB accessory found by port name, writing to it directly and
 * collecting its replies on a background thread. open looks the accessory up, checks permission
 * and opens it, then starts a thread that appends incoming bytes to a list guarded by lock;
 * readBuffered drains that list in FIFO order. write reopens the port when it is closed. close
 * stops the thread, releases the streams and descriptor, and clears the list. Status reads go
 * through a PortChannel and StreamReader that each open builds around this port.
 */
package printer.status;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class AccessoryPort extends Connection {
	private FileOutputStream output;
	private FileInputStream input;
	private ParcelFileDescriptor descriptor;
	private PortChannel channel;
	private StreamReader reader;
	private String portName;
	private String model;
	private int readTimeout;
	private int writeTimeout;
	private int pollDelay;
	private Context context;
	/**
	 * Volatile so the reader thread sees close() clearing it and leaves its loop.
	 */
	private volatile boolean opened;
	private final Object lock = new Object();
	/**
	 * Holds bytes read by the reader thread that readBuffered has not yet taken; every access
	 * holds lock.
	 */
	private final List<Byte> buffer = new ArrayList<>();

	// Android 9 and older get one extra attempt to open the accessory
	private final int openRetries = android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P ? 1 : 0;

	private Thread readerThread;

	/**
	 * Runs while opened is true, on a new thread for each open. It reads up to 1024 bytes per pass
	 * and appends them under lock. Read errors are swallowed, and each pass ends with a 10 ms pause.
	 */
	private final Runnable readerLoop = new Runnable() {
		@Override
		public void run() {
			while (opened) {
				try {
					FileInputStream stream = input;
					byte[] tmp = new byte[1024];
					// An end-of-stream result of -1 adds nothing, because the copy loop only runs
					// for positive sizes.
					int size = stream.read(tmp, 0, tmp.length);

					synchronized (lock) {
						for (int index = 0; index < size; index++) {
							buffer.add(tmp[index]);
						}
					}
				} catch (Exception e) {
					// Ignore
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// ignore exception
				}
			}
		}
	};

	/**
	 * Opens at once, so construction throws ConnectionException when the accessory is missing,
	 * refused or cannot be opened; the write timeout and poll delay start equal to readTimeout.
	 */
	AccessoryPort(String portName,
				  String model,
				  int readTimeout,
				  Context context) throws ConnectionException {
		this.portName = portName;
		this.model = model;
		this.readTimeout = readTimeout;
		this.writeTimeout = readTimeout;
		this.pollDelay = readTimeout;
		this.context = context;
		open();
	}

	@Override
	public void setPollDelay(int ms) {
		this.pollDelay = ms;
	}

	@Override
	public void write(byte[] buffer, int offset, int size) {
		try {
			// Reopens lazily, so a write after close() looks the accessory up again; a failed open
			// or write escapes through sneakyThrow as a ConnectionException that write does not
			// declare.
			open();

			try {
				writeRaw(buffer, offset, size);
			} catch (IOException e) {
				throw new ConnectionException("Write failed.");
			}
		} catch (ConnectionException e) {
			throw sneakyThrow(e);
		}
	}

	private void writeRaw(byte[] buffer, int offset, int size) throws IOException {
		output.write(buffer, offset, size);
	}

	public void open() throws ConnectionException {
		if (opened) {
			return;
		}

		AccessoryFinder accessoryFinder = new AccessoryFinder(context);
		UsbAccessory accessory = accessoryFinder.findAccessory(portName);

		if (accessory == null) {
			throw new ConnectionException("Device not found.");
		}

		PermissionHelper permissionHelper = new PermissionHelper(context);
		if (!permissionHelper.ensureAccessoryPermission(accessory)) {
			throw new ConnectionException("Permission denied");
		}

		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		if (usbManager == null) {
			throw new ConnectionException("Get system service failed.");
		}

		ParcelFileDescriptor descriptor;

		int triesCounter = 0;

		// With openRetries 1 (Android 9 and older) this makes at most two attempts 500 ms apart;
		// otherwise it makes one.
		while (true) {
			descriptor = usbManager.openAccessory(accessory);
			if (descriptor != null || triesCounter >= openRetries) {
				break;
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				//nothing
			}

			triesCounter++;
		}

		if (descriptor == null) {
			throw new ConnectionException("Open failed.");
		}

		FileDescriptor fileDescriptor = descriptor.getFileDescriptor();

		FileInputStream input = new FileInputStream(fileDescriptor);
		FileOutputStream output = new FileOutputStream(fileDescriptor);
		PortChannel channel = new PortChannel(this);
		StreamReader reader = new StreamReader(channel);

		// Every stream is assigned before opened turns true and the thread starts, so the reader
		// loop's first pass sees a non-null input.
		this.descriptor = descriptor;
		this.input = input;
		this.output = output;
		this.channel = channel;
		this.reader = reader;
		this.opened = true;
		readerThread = new Thread(readerLoop);
		readerThread.start();

		// Bytes arriving in the first 20 ms after opening are discarded; if the sleep is
		// interrupted the clear is skipped and those bytes stay.
		try {
			Thread.sleep(20);

			synchronized (lock) {
				buffer.clear();
			}
		} catch (InterruptedException e) {
			//Ignore.
		}
	}

	@Override
	protected void close() {
		if (!opened) {
			return;
		}
		opened = false;

		// On Android 9 and older, if the reader thread is still alive after 20 ms, a fixed
		// three-byte sequence is written to the accessory before the streams close; any failure
		// there is ignored.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
			try {
				Thread.sleep(20);
				if (readerThread.isAlive()) {
					try {
						writeRaw(new byte[]{27, 6, 1}, 0, 3);
					} catch (Exception e) {
						//Ignore
					}
				}
			} catch (Exception e) {
				//Ignore
			}
		}

		try {
			this.input.close();
		} catch (IOException ignored) {
		}
		this.input = null;

		try {
			this.output.close();
		} catch (IOException ignored) {
		}
		this.output = null;

		try {
			this.descriptor.close();
		} catch (IOException ignored) {
		}
		this.descriptor = null;

		this.channel = null;
		this.reader = null;

		// Waits for the reader loop to finish, so no late bytes are appended after the clear
		// below.
		try {
			this.readerThread.join();
		} catch (InterruptedException e) {
			//Ignore
		}

		synchronized (lock) {
			buffer.clear();
		}
	}

	@Override
	public PrinterStatus read() {
		// The timeout is floored at 10000 ms, e.g. a readTimeout of 3000 gives 10000 while 15000
		// stays 15000.
		int timeoutMs = Math.max(readTimeout, 10000);
		reader.setPollDelay(pollDelay);
		return reader.read(timeoutMs);
	}

	@Override
	public PrinterStatus readAvailable() {
		// Uses writeTimeout, which setWriteTimeout changes, with the same 10000 ms floor.
		int timeoutMs = Math.max(writeTimeout, 10000);
		return reader.readAvailable(timeoutMs);
	}

	@Override
	public int readBuffered(byte[] buffer, int offset, int size) {
		// Copies up to size bytes from the front of the shared list into buffer, starting at
		// offset, and returns how many were copied, 0 when nothing is buffered; copied bytes are
		// removed, so each byte is returned once.
		int copied = 0;
		synchronized (lock) {
			for (int index = 0; index < size; index++) {
				if (this.buffer.isEmpty()) {
					break;
				}

				buffer[offset] = this.buffer.get(0);
				offset++;

				this.buffer.remove(0);
				copied++;
			}
		}

		return copied;
	}

	@Override
	public PrinterStatus getStatus() {
		return channel.getStatus();
	}

	@Override
	public void setWriteTimeout(int timeoutMilliseconds) {
		writeTimeout = timeoutMilliseconds;
	}

	// Rethrows a checked exception from a method that does not declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
