/*
 * Holds one discovery result as an immutable value whose fields are set once in the constructor;
 * getBluetoothAccessories fills it with an empty serial number.
 */
package printer.status;

/**
 * One printer found by discovery: its port name, its address (the Bluetooth device address, empty
 * for USB) and its model name.
 */
public class AccessoryKey {

    private final String portName;
    private final String address;
    private final String modelName;
    private final String serialNumber;

    public AccessoryKey(String portName, String address, String modelName, String serialNumber) {
        this.portName = portName;
        this.address = address;
        this.modelName = modelName;
        this.serialNumber = serialNumber;
    }

    public String getPortName() {
        return portName;
    }

    public String getAddress() {
        return address;
    }

    public String getModelName() {
        return modelName;
    }
}
