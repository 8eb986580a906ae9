package ru.brisavia.couirier.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.brisavia.couirier.R;
import ru.brisavia.couirier.printer.BluetoothDeviceInfo;

/**
 * Rows of the printer chooser: each Bluetooth device's name and address.
 */
public class BluetoothDeviceAdapter extends BaseAdapter {
    private List<BluetoothDeviceInfo> mDevices;
    private LayoutInflater mLayoutInflater;

    public BluetoothDeviceAdapter(Context context, List<BluetoothDeviceInfo> devices) {
        mDevices = devices;
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_bluetooth_device, parent, false);
        }
        BluetoothDeviceInfo device = mDevices.get(position);
        ((TextView) convertView.findViewById(R.id.tvDeviceName)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.tvDeviceMac)).setText(device.getMacAddress());
        return convertView;
    }
}
