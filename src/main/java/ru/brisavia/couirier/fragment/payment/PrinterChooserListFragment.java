/*
 * Searches for Bluetooth printers, lists each one as it is found, and connects to the one the
 * courier taps or to the last-used address as soon as the search reports it, then hands the
 * connected printer to the host's listener. onCreateView creates the printer and progress dialog,
 * wires the list, then starts the search. Taps and auto-connect both go through choosePrinter,
 * which skips reconnecting to a live connection and otherwise calls connect. Printer callbacks
 * arrive off the UI thread, so list and dialog changes are posted to it, and the connection flag
 * is atomic because the callbacks write it while choosePrinter reads it.
 */
package ru.brisavia.couirier.fragment.payment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.brisavia.couirier.R;
import ru.brisavia.couirier.adapter.BluetoothDeviceAdapter;
import ru.brisavia.couirier.helper.DialogHelper;
import ru.brisavia.couirier.helper.ProgressDialogHelper;
import ru.brisavia.couirier.printer.BluetoothDeviceInfo;
import ru.brisavia.qsprinter.QSPrintDeviceStateListener;
import ru.brisavia.qsprinter.QSPrinter;
import ru.brisavia.qsprinter.QSPrinterSearchListener;

public class PrinterChooserListFragment extends Fragment {
    private final static String TAG = "PrinterChooserListFragment";
    private ListView mListViewDevices;
    /**
     * Only appended to on the UI thread; the list view's positions are indexes into it, since each
     * adapter is built from this list.
     */
    private List<BluetoothDeviceInfo> mDevices = new ArrayList<>();
    private QSPrinter mPrinter;
    private ProgressDialogHelper mProgressDialogHelper;
    private AtomicBoolean mIsPrinterConnected = new AtomicBoolean();
    /**
     * Empty means no automatic connect; otherwise a found device with this address, compared
     * ignoring case, is connected at once.
     */
    private String mLastPrinterMacAddress = "";
    /**
     * Set to the tapped address before connecting and cleared only on onDisconnected;
     * choosePrinter counts it as connected only together with mIsPrinterConnected.
     */
    private String mConnectedMacAddress = "";
    private OnPrinterConnectedListener mOnPrinterConnectedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_choose, container, false);

        mListViewDevices = (ListView) view.findViewById(R.id.lvDevicesBluetooth);
        // A new printer object is made each time the view is created; the search and every connect
        // use this one object.
        mPrinter = new QSPrinter(getActivity());

        mProgressDialogHelper = new ProgressDialogHelper(getActivity());
        mProgressDialogHelper.initProgressDialog(getString(R.string.connecting), getString(R.string.wait));
        // When the dialog's timeout expires, an error dialog is shown and the state listener set
        // by connect is cleared, but only while the fragment has an activity.
        mProgressDialogHelper.setTimeout(50000L, new ProgressDialogHelper.OnTimeExpiredListener() {
            @Override
            public void onTimeExpired() {
                if (getActivity() != null) {
                    DialogHelper.showAlertDialog(getActivity(), getString(R.string.error), getString(R.string.error_connecting_printer));
                    mPrinter.setPrintDeviceStateListener(null);
                }
            }
        });

        initOnItemClickListener();

        // The activity's spinner stays on until the search's onStop turns it off.
        getActivity().setProgressBarIndeterminateVisibility(true);

        searchPrinter();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        initActionBar();
    }

    private void initActionBar() {
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setTitle(getResources().getString(R.string.actionBarTitilePayment));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void setLastPrinterMacAddress(String lastPrinterMacAddress) {
        mLastPrinterMacAddress = lastPrinterMacAddress;
    }

    public void setOnPrinterConnectedListener(OnPrinterConnectedListener onPrinterConnectedListener) {
        mOnPrinterConnectedListener = onPrinterConnectedListener;
    }

    private void initOnItemClickListener() {
        mListViewDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes mDevices, which matches the list since the adapter
                // is built from it.
                choosePrinter(mDevices.get(position).getMacAddress());
            }
        });
    }

    private void choosePrinter(String macAddress) {
        if (mIsPrinterConnected.get() && mConnectedMacAddress.equalsIgnoreCase(macAddress)) {
            //Уже подключены к этому принтеру — повторно не подключаемся.
            if (mOnPrinterConnectedListener != null) {
                mOnPrinterConnectedListener.onPrinterConnected(mPrinter);
            }
        } else {
            // The dialog is rebuilt with the payment title before it is shown for this attempt.
            mProgressDialogHelper.initProgressDialog(getString(R.string.actionBarTitilePayment), getString(R.string.wait));
            mProgressDialogHelper.show();
            // Stored before connecting, so the address names the attempt; the flag alone shows
            // whether it succeeded.
            mConnectedMacAddress = macAddress;
            connect(macAddress);
        }
    }

    private void searchPrinter() {
        // The listener is set before the search is queued: the printer's thread may run the search
        // at once, and devices reported to no listener are lost.
        mPrinter.setSearchListener(new QSPrinterSearchListener() {
            @Override
            public void onStop() {
                // Callbacks may come after the fragment is detached; the activity is captured so
                // the posted runnable uses the same one.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setProgressBarIndeterminateVisibility(false);
                    }
                });
            }

            @Override
            public void onStart() {
            }

            @Override
            public boolean onNewDevice(final String name, final String macAddress) {
                Activity activity = getActivity();
                if (activity == null) {
                    return true;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each new device rebuilds the adapter from the whole list. A device
                        // reported twice is added twice and, if it is the last-used address, goes
                        // through choosePrinter again.
                        mDevices.add(new BluetoothDeviceInfo(name, macAddress));
                        BluetoothDeviceAdapter bluetoothDeviceAdapter = new BluetoothDeviceAdapter(getActivity(), mDevices);
                        mListViewDevices.setAdapter(bluetoothDeviceAdapter);
                        bluetoothDeviceAdapter.notifyDataSetChanged();

                        //Автоматически пытаемся подключиться к последнему подключавшемуся принтеру.
                        if (!mLastPrinterMacAddress.isEmpty() && mLastPrinterMacAddress.equalsIgnoreCase(macAddress)) {
                            choosePrinter(macAddress);
                        }
                    }
                });
                return true;
            }
        });
        mPrinter.run();
        mPrinter.search();
    }

    private void connect(String macAddress) {
        // Each connect installs a fresh state listener on the same printer object, before the
        // connect is queued, so the printer's thread cannot report to the old one.
        mPrinter.setPrintDeviceStateListener(new QSPrintDeviceStateListener() {
            @Override
            public void onDisconnected() {
                Log.i(TAG, "onDisconnected");
                // Clearing both the flag and the address makes the next tap on any device start a
                // new connect.
                mIsPrinterConnected.set(false);
                mConnectedMacAddress = "";
                dismissProgressDialogOnUIThread();
                // getString needs the fragment attached, so the message is built only when isAdded
                // is true.
                if (isAdded()) {
                    showDialogOnUIThread(getString(R.string.printer_is_not_ready));
                }
            }

            @Override
            public void onConnectionLost() {
                Log.i(TAG, "onConnectionLost");
                // Only the flag is cleared here: no dialog is dismissed and no message shown, but
                // the next tap still reconnects.
                mIsPrinterConnected.set(false);
            }

            @Override
            public void onConnectionFailed() {
                Log.i(TAG, "onConnectionFailed");
                // The address is kept, but with the flag false choosePrinter will connect again on
                // the next tap.
                mIsPrinterConnected.set(false);
                dismissProgressDialogOnUIThread();
                if (isAdded()) {
                    showDialogOnUIThread(getString(R.string.error_connecting_printer));
                }
            }

            @Override
            public void onConnected() {
                Log.i(TAG, "onConnected");
                // The flag is set before the listener call is posted, so a tap handled after it
                // sees the printer as connected.
                mIsPrinterConnected.set(true);
                dismissProgressDialogOnUIThread();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnPrinterConnectedListener != null) {
                                mOnPrinterConnectedListener.onPrinterConnected(mPrinter);
                            }
                        }
                    });
                }
            }

            @Override
            public void onBeginConnection() {
                Log.i(TAG, "onBeginConnection");
            }
        });
        mPrinter.connect(macAddress);
    }

    /**
     * Callbacks run off the UI thread, so this helper and the one below post their work to it and
     * skip it when the fragment has no activity.
     */
    private void showDialogOnUIThread(final String message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showAlertDialog(getActivity(), getString(R.string.actionBarTitilePayment), message);
                }
            });
        }
    }

    private void dismissProgressDialogOnUIThread() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialogHelper.dismiss();
                }
            });
        }
    }

    /**
     * Receives the same QSPrinter this fragment made, with the state listener from connect still
     * on it.
     */
    public interface OnPrinterConnectedListener {
        public void onPrinterConnected(QSPrinter printer);
    }
}
