/*
 * Stand-in for the Bluetooth receipt printer's driver library (com.example.bluetoothprinter),
 * which is not served, and for the printer itself: only the members the app calls. It is built on
 * Android's BluetoothAdapter. A connection succeeds when the address is a bonded device, and what
 * is printed goes to files under getExternalFilesDir(null)/printer/: text and raw bytes are
 * appended to printed.txt (control bytes written as <1B>), each image is saved as
 * receipt-<n>.png.
 */
package com.example.bluetoothprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class BlueToothService {

    private static final String TAG = "BlueToothService";

    private static final int MESSAGE_STATE_CHANGE = 1;
    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int FAILED_CONNECT = 5;

    public interface OnReceiveDataHandleEvent {
        void OnReceive(BluetoothDevice device);
    }

    private final Context mContext;
    private final Handler mHandler;
    private final BluetoothAdapter mAdapter;
    private volatile OnReceiveDataHandleEvent mOnReceive;
    private volatile int mState = STATE_NONE;
    private BroadcastReceiver mScanReceiver;

    public BlueToothService(Context context, Handler handler) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mHandler = handler;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean IsOpen() {
        return mAdapter != null && mAdapter.isEnabled();
    }

    public void OpenDevice() {
        if (mAdapter != null && !mAdapter.isEnabled()) {
            mAdapter.enable();
        }
    }

    /** 0 when a search is not possible (no adapter or it is off), otherwise 1. */
    public int GetScanState() {
        return IsOpen() ? 1 : 0;
    }

    public Set<BluetoothDevice> GetBondedDevice() {
        Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
        if (mAdapter != null && mAdapter.getBondedDevices() != null) {
            devices.addAll(mAdapter.getBondedDevices());
        }
        return devices;
    }

    /**
     * Starts discovery. Each found device, and then null at the end, goes to the handler set with
     * setOnReceive at the time the broadcast arrives.
     */
    public synchronized void ScanDevice() {
        if (mAdapter == null) {
            return;
        }
        if (mScanReceiver == null) {
            mScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BluetoothDevice device = null;
                    if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device == null) {
                            return;
                        }
                    }
                    OnReceiveDataHandleEvent onReceive = mOnReceive;
                    if (onReceive != null) {
                        onReceive.OnReceive(device);
                    } else {
                        Log.w(TAG, "scan result with no handler: " + intent.getAction());
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mScanReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mScanReceiver, filter);
            }
        }
        mAdapter.startDiscovery();
    }

    public void setOnReceive(OnReceiveDataHandleEvent onReceive) {
        mOnReceive = onReceive;
    }

    public synchronized void StopScan() {
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();
        }
        if (mScanReceiver != null) {
            mContext.unregisterReceiver(mScanReceiver);
            mScanReceiver = null;
        }
    }

    /**
     * Reports connecting, then connected when the address is a bonded device (any case), else
     * failed, through the handler as (what 1, arg1 state).
     */
    public void ConnectToDevice(String mac) {
        mState = STATE_CONNECTING;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTING, -1).sendToTarget();

        boolean bonded = false;
        if (mac != null) {
            for (BluetoothDevice device : GetBondedDevice()) {
                if (mac.equalsIgnoreCase(device.getAddress())) {
                    bonded = true;
                    break;
                }
            }
        }
        if (bonded) {
            mState = STATE_CONNECTED;
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
        } else {
            mState = STATE_NONE;
            mHandler.obtainMessage(MESSAGE_STATE_CHANGE, FAILED_CONNECT, -1).sendToTarget();
        }
    }

    public void DisConnected() {
        mState = STATE_NONE;
    }

    public boolean HasDevice() {
        return mAdapter != null;
    }

    /** 0 none, 2 connecting, 3 connected. */
    public int getState() {
        return mState;
    }

    public synchronized void write(byte[] data) {
        StringBuilder text = new StringBuilder();
        int start = 0;
        for (int i = 0; i <= data.length; i++) {
            boolean control = i < data.length && (data[i] & 0xFF) < 0x20
                    && data[i] != '\n' && data[i] != '\r' && data[i] != '\t';
            if (i == data.length || control) {
                text.append(new String(data, start, i - start, StandardCharsets.UTF_8));
                if (control) {
                    text.append(String.format("<%02X>", data[i] & 0xFF));
                }
                start = i + 1;
            }
        }
        appendText(text.toString());
    }

    public synchronized void PrintCharacters(String text) {
        appendText(text);
    }

    public synchronized void PrintImage(Bitmap bitmap) {
        File dir = getPrinterDir();
        int next = 1;
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("receipt-") && name.endsWith(".png")) {
                    try {
                        next = Math.max(next, Integer.parseInt(name.substring(8, name.length() - 4)) + 1);
                    } catch (NumberFormatException e) {
                        // not one of ours
                    }
                }
            }
        }
        File file = new File(dir, "receipt-" + next + ".png");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.i(TAG, "printed image " + file);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
        } finally {
            closeQuietly(out);
        }
        appendText("[image " + file.getName() + "]\n");
    }

    private void appendText(String text) {
        File file = new File(getPrinterDir(), "printed.txt");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, true);
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
        } finally {
            closeQuietly(out);
        }
    }

    private File getPrinterDir() {
        File base = mContext.getExternalFilesDir(null);
        if (base == null) {
            base = mContext.getFilesDir();
        }
        File dir = new File(base, "printer");
        dir.mkdirs();
        return dir;
    }

    private static void closeQuietly(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
