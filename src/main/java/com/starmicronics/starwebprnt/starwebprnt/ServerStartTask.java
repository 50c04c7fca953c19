package com.starmicronics.starwebprnt.starwebprnt;

import app.printer.PrinterManager;

/**
 * A {@link Runnable} that resolves the address through the service, then posts a
 * {@link ServerSetupTask} to the service's handler.
 */
class ServerStartTask implements Runnable {
    final LocalHttpServerService service;
    final String address;
    final PrinterManager.PrinterType type;
    final String settings;
    final int port;

    ServerStartTask(LocalHttpServerService service, String address, PrinterManager.PrinterType type, String settings, int port) {
        this.service = service;
        this.address = address;
        this.type = type;
        this.settings = settings;
        this.port = port;
    }

    /**
     * Address resolution runs on whatever thread executes this task. Building the manager and
     * driver is handed to the service's shared handler.
     */
    @Override
    public void run() {
        String printerName = service.resolveAddress(address);
        LocalHttpServerService.handler.post(new ServerSetupTask(this, printerName));
    }
}
