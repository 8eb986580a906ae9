package ru.brisavia.couirier;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.brisavia.couirier.api.CouirierApiService;
import ru.brisavia.couirier.api.OnRequestFinished;
import ru.brisavia.couirier.helper.CouirierApiServiceHelper;
import ru.brisavia.couirier.helper.ProgressDialogHelper;
import ru.brisavia.couirier.helper.ToastHelper;
import ru.brisavia.couirier.location.LocationService;
import ru.brisavia.couirier.model.api.ErrorApiModel;

/**
 * Main screen after sign in. The action bar switch starts and stops work (and with it the location
 * sending); the buttons lead to the orders, the cabinet, a call request and sign out.
 */
public class DashboardActivity extends Activity {

    private SharedPreferences mSharedPreferences;
    private CouirierApiServiceHelper mCouirierApiServiceHelper;
    private ProgressDialogHelper mProgressDialogHelper;
    private Switch mWorkSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tracker t = ((CouirierApplication) getApplication()).getTracker();
        t.setScreenName("Dashboard Screen");
        t.send(new HitBuilders.AppViewBuilder().build());

        setContentView(R.layout.activity_dashboard);
        getActionBar().setTitle(getResources().getString(R.string.dashboard_activity));

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mProgressDialogHelper = new ProgressDialogHelper(this);
        mProgressDialogHelper.initProgressDialog(getString(R.string.loading), getString(R.string.waiting));
        mCouirierApiServiceHelper = new CouirierApiServiceHelper();
        bindService(new Intent(this, CouirierApiService.class), mCouirierApiServiceHelper, BIND_AUTO_CREATE);

        initButtons();
    }

    private void initButtons() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnAllOrders:
                        startActivity(new Intent(DashboardActivity.this, OrderdsActivity.class)
                                .setAction(OrderdsActivity.ACTION_SHOW_ALL));
                        break;
                    case R.id.btnMyOrders:
                        startActivity(new Intent(DashboardActivity.this, OrderdsActivity.class)
                                .setAction(OrderdsActivity.ACTION_SHOW_ONLY_MY));
                        break;
                    case R.id.btnMyCabinet:
                        startActivity(new Intent(DashboardActivity.this, MyCabinetActivity.class));
                        break;
                    case R.id.btnCallMe:
                        callMe();
                        break;
                    case R.id.btnLogout:
                        logout();
                        break;
                }
            }
        };
        findViewById(R.id.btnAllOrders).setOnClickListener(onClickListener);
        findViewById(R.id.btnMyOrders).setOnClickListener(onClickListener);
        findViewById(R.id.btnMyCabinet).setOnClickListener(onClickListener);
        findViewById(R.id.btnCallMe).setOnClickListener(onClickListener);
        findViewById(R.id.btnLogout).setOnClickListener(onClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);
        mWorkSwitch = (Switch) menu.findItem(R.id.work_status_switcher).getActionView();
        mWorkSwitch.setChecked(mSharedPreferences.getBoolean(LocationService.PREFS_IS_WORK_ON, false));
        mWorkSwitch.setOnCheckedChangeListener(mOnWorkSwitchListener);
        return true;
    }

    private CompoundButton.OnCheckedChangeListener mOnWorkSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            startWork(isChecked);
        }
    };

    /**
     * Tells the server that work starts or stops, then starts or stops the location sending. A
     * failed request puts the switch back.
     */
    private void startWork(final boolean start) {
        mProgressDialogHelper.show();
        mCouirierApiServiceHelper.startWork(new OnRequestFinished() {
            @Override
            public void onRequestSucced(String action, int code, String resp) {
                mProgressDialogHelper.dismiss();
                Intent intent = new Intent(DashboardActivity.this, LocationService.class);
                intent.setAction(start ? LocationService.ACTION_START_SENDING : LocationService.ACTION_STOP_SENDING);
                startService(intent);
            }

            @Override
            public void onRequsetFailed(String action, int code, ErrorApiModel errorApiModel) {
                mProgressDialogHelper.dismiss();
                ToastHelper.showErrorMessage(DashboardActivity.this, errorApiModel, getString(R.string.error_occured));
                mWorkSwitch.setOnCheckedChangeListener(null);
                mWorkSwitch.setChecked(!start);
                mWorkSwitch.setOnCheckedChangeListener(mOnWorkSwitchListener);
            }
        }, start);
    }

    private void callMe() {
        mProgressDialogHelper.show();
        mCouirierApiServiceHelper.callMe(new OnRequestFinished() {
            @Override
            public void onRequestSucced(String action, int code, String resp) {
                mProgressDialogHelper.dismiss();
                ToastHelper.showMessage(DashboardActivity.this, getString(R.string.call_me_sent));
            }

            @Override
            public void onRequsetFailed(String action, int code, ErrorApiModel errorApiModel) {
                mProgressDialogHelper.dismiss();
                ToastHelper.showErrorMessage(DashboardActivity.this, errorApiModel, getString(R.string.error_occured));
            }
        });
    }

    /**
     * Signs out on the server, forgets the stored login and password and goes back to the splash,
     * which then shows the login form.
     */
    private void logout() {
        mProgressDialogHelper.show();
        mCouirierApiServiceHelper.logout(new OnRequestFinished() {
            @Override
            public void onRequestSucced(String action, int code, String resp) {
                mProgressDialogHelper.dismiss();
                mSharedPreferences.edit().remove(LoginActivity.PREFS_LOGIN).remove(LoginActivity.PREFS_PASSWORD).commit();
                Intent intent = new Intent(DashboardActivity.this, SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }

            @Override
            public void onRequsetFailed(String action, int code, ErrorApiModel errorApiModel) {
                mProgressDialogHelper.dismiss();
                ToastHelper.showErrorMessage(DashboardActivity.this, errorApiModel, getString(R.string.error_occured));
            }
        });
    }

    @Override
    protected void onDestroy() {
        unbindService(mCouirierApiServiceHelper);
        super.onDestroy();
    }
}
