/*
 * Mutable holder that pairs a count with a list of Android BluetoothDevice objects. The count is
 * set on its own and nothing ties it to the size of the list.
 */
package com.velvetec.core;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

public final class ScanResult {
    private int count = 0;
    private List<BluetoothDevice> devices = new ArrayList();

    public final int getCount() {
        return this.count;
    }

    public final void setCount(int count) {
        this.count = count;
    }

    public final List<BluetoothDevice> getDevices() {
        return this.devices;
    }

    private void setDevices(List<BluetoothDevice> devices) {
        this.devices = devices;
    }
}
