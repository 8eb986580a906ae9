/*
 * Receives connectivity broadcasts and forwards them to a single listener. Disconnect events pass
 * through every time, while connect events are throttled to at most one per 5000 ms.
 */
package ru.brisavia.couirier.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class NetworkBroadcastReceiver extends BroadcastReceiver {
    private IOnNetworkStateChanged mNetworkStateChanged;
    /**
     * Time of the last forwarded connect event in milliseconds; 0 means none has been forwarded
     * yet.
     */
    private long mLastBroadcastReceive = 0;
    private static final long sPeriod = 5000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra defaults to false, so such a broadcast counts as connected.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (!noConnectivity) {
            long currentTime = System.currentTimeMillis();
            // Math.abs also lets the event through when the clock has moved backwards. Example: a
            // connect at 10000 ms is forwarded, one at 12000 is dropped and one at 15500 is
            // forwarded. The timestamp is updated even when no listener is set.
            if (mLastBroadcastReceive == 0 || Math.abs(currentTime - mLastBroadcastReceive) >= sPeriod) {
                mLastBroadcastReceive = currentTime;
                if (mNetworkStateChanged != null) {
                    mNetworkStateChanged.onNetworkConnected();
                }
            }
        } else {
            if (mNetworkStateChanged != null) {
                mNetworkStateChanged.onNetworkDisconnected();
            }
        }
    }

    public void setNetworkStateListener(IOnNetworkStateChanged networkStateChanged) {
        mNetworkStateChanged = networkStateChanged;
    }

    public interface IOnNetworkStateChanged {
        public void onNetworkConnected();

        public void onNetworkDisconnected();
    }
}
