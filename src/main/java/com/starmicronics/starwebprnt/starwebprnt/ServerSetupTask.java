/*
 * Runs on the service's handler after ServerStartTask has resolved the address. It builds the
 * PrinterManager and then the PrinterDriver, storing both on the service.
 */
package com.starmicronics.starwebprnt.starwebprnt;

import app.printer.PrinterManager;

import printer.PrinterDriver;

/**
* A {@link Runnable} that creates the {@link PrinterManager} and {@link PrinterDriver}
* of {@link LocalHttpServerService}.
*/
class ServerSetupTask implements Runnable {
    final ServerStartTask startTask;
    final String address;

    ServerSetupTask(ServerStartTask startTask, String address) {
        this.startTask = startTask;
        this.address = address;
    }

    @Override
    public void run() {
        startTask.service.printerManager = new PrinterManager(startTask.type, this.address, startTask.settings, startTask.port, startTask.service.getApplicationContext());
        // Must run after the line above, because the driver is built from the manager that was
        // just assigned.
        startTask.service.printerDriver = new PrinterDriver(LocalHttpServerService.handler, startTask.service.printerManager);
    }
}
