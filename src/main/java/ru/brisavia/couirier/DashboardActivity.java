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
public class DashboardActivity extends Activity implements OnRequestFinished {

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
     * Tells the server that work starts or stops; its answer starts or stops the location sending.
     */
    private void startWork(boolean start) {
        mProgressDialogHelper.show();
        mCouirierApiServiceHelper.startWork(this, start);
    }

    private void callMe() {
        mProgressDialogHelper.show();
        mCouirierApiServiceHelper.callMe(this);
    }

    private void logout() {
        mProgressDialogHelper.show();
        mCouirierApiServiceHelper.logout(this);
    }

    @Override
    public void onRequestSucced(String action, int code, String resp) {
        mProgressDialogHelper.dismiss();
        if (action.equals(CouirierApiService.ACTION_GET_START_WORK) || action.equals(CouirierApiService.ACTION_GET_STOP_WORK)) {
            Intent intent = new Intent(this, LocationService.class);
            intent.setAction(action.equals(CouirierApiService.ACTION_GET_START_WORK)
                    ? LocationService.ACTION_START_SENDING : LocationService.ACTION_STOP_SENDING);
            startService(intent);
        } else if (action.equals(CouirierApiService.ACTION_GET_CALL_ME)) {
            ToastHelper.showMessage(this, getString(R.string.call_me_sent));
        } else if (action.equals(CouirierApiService.ACTION_GET_LOGOUT)) {
            // Signed out: the stored login and password are forgotten and the splash shows the
            // login form again.
            mSharedPreferences.edit().remove(LoginActivity.PREFS_LOGIN).remove(LoginActivity.PREFS_PASSWORD).commit();
            Intent intent = new Intent(this, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequsetFailed(String action, int code, ErrorApiModel errorApiModel) {
        mProgressDialogHelper.dismiss();
        ToastHelper.showErrorMessage(this, errorApiModel, getString(R.string.error_occured));
        // A failed start or stop puts the switch back, without asking the server again.
        if (action.equals(CouirierApiService.ACTION_GET_START_WORK) || action.equals(CouirierApiService.ACTION_GET_STOP_WORK)) {
            mWorkSwitch.setOnCheckedChangeListener(null);
            mWorkSwitch.setChecked(!action.equals(CouirierApiService.ACTION_GET_START_WORK));
            mWorkSwitch.setOnCheckedChangeListener(mOnWorkSwitchListener);
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(mCouirierApiServiceHelper);
        super.onDestroy();
    }
}
