/*
 * Pairs a Bluetooth device's name with its MAC address as two mutable strings; the constructor
 * sets both and the setters can change either later.
 */
package ru.brisavia.couirier.printer;

/**
 * Class to represent device from bluetooth
 */
public class BluetoothDeviceInfo {

    private String mName;
    private String mMacAddress;

    public BluetoothDeviceInfo(String name, String address) {
        mName = name;
        mMacAddress = address;
    }

    public String getName() {
        return mName;
    }
    public void setName(String mName) {
        this.mName = mName;
    }
    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String mMacAddress) {
        this.mMacAddress = mMacAddress;
    }
}
