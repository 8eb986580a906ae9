/*
 * Shows the courier login form and signs in through the bound API service, finishing with a result
 * code for the caller. onCreate sends an analytics screen view and picks the API host from the
 * stored preference. It then binds the service; once connected, saved credentials trigger an
 * automatic login when online, or an immediate offline finish when not. A successful login stores
 * the phone and password, sets RESULT_LOGINED and finishes, while a failure shows an alert. A long
 * press on the login button opens an action mode whose switch picks the production or development
 * host and saves the choice.
 */
package ru.brisavia.couirier;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.brisavia.couirier.api.CouirierApiRequestGetter;
import ru.brisavia.couirier.api.CouirierApiService;
import ru.brisavia.couirier.api.OnRequestFinished;
import ru.brisavia.couirier.helper.CouirierApiServiceHelper;
import ru.brisavia.couirier.helper.DialogHelper;
import ru.brisavia.couirier.helper.LogSDHelper;
import ru.brisavia.couirier.helper.NetworkStateHelper;
import ru.brisavia.couirier.helper.ProgressDialogHelper;
import ru.brisavia.couirier.location.LocationService;
import ru.brisavia.couirier.model.api.ErrorApiModel;
import ru.brisavia.couirier.model.api.LoginApiModel;

public class LoginActivity extends Activity {

	/**
	 * Tag passed to LogSDHelper so this screen's log entries can be told apart.
	 */
	private static final String TAG = "LoginActivity";

	/**
	 * Keys under which login() stores the last accepted phone number and password; the service
	 * callback auto-logs in only when both keys exist.
	 */
	public static final String PREFS_LOGIN = "login";
	public static final String PREFS_PASSWORD = "password";

	/** Values for OnActivityResult metod */
	public static final int RESULT_LOGINED = 100;
	/**
	 * Set when saved credentials exist but the network is offline, so the caller receives a result
	 * without any server check.
	 */
	public static final int RESUL_LOGINED_OFFLINE = 101;

	private EditText mPhoneNumberEditText;
	private EditText mPasswordEditText;
	private Button mLoginBtn;
	private TextView mPasswordRemindTextView;

	private SharedPreferences mSharedPreferences;
	private ProgressDialogHelper mProgressDialogHelper;
	/**
	 * Set in onDestroy and read by the login failure callback, so no alert is built for an
	 * activity that is already gone.
	 */
	private boolean mIsDestroyed = false;
	private CouirierApiServiceHelper mCouirierApiServiceHelper;

	/**
	 * Non-null while the host switch action mode is open; the long click handler checks it so a
	 * second mode is not started.
	 */
	private ActionMode mActionMode;
	private Switch mChooseSErver;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get tracker.
		Tracker t = ((CouirierApplication) getApplication()).getTracker();

		// Set screen name.
		t.setScreenName("Login Screen");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		setContentView(R.layout.activity_login);

		// initHost assigns mSharedPreferences, which the service callback and the action mode both
		// read, so it must run before the service is bound or the button can be long-pressed.
		initActionBar();
		initHost();
		initViews();

		mProgressDialogHelper = new ProgressDialogHelper(this);
		mCouirierApiServiceHelper = new CouirierApiServiceHelper();
		// Login requests go through the helper's bound service, so the auto-login check waits for
		// this callback instead of running directly in onCreate.
		mCouirierApiServiceHelper.setServiceConnectionLight(new CouirierApiServiceHelper.ServiceConnectionLight() {
			@Override
			public void onServiceConnected() {
				// Both keys exist only after an earlier successful login() has written them.
				if (mSharedPreferences.contains(PREFS_LOGIN) && mSharedPreferences.contains(PREFS_PASSWORD)) {
					LogSDHelper.writeLog(TAG, "Auto Login");
					if (NetworkStateHelper.isNetworkOnline(LoginActivity.this)) {
						login(mSharedPreferences.getString(PREFS_LOGIN, ""), mSharedPreferences.getString(PREFS_PASSWORD, ""));
					} else {
						// Offline with saved credentials: the activity finishes at once without
						// contacting the server.
						setResult(RESUL_LOGINED_OFFLINE);
						finish();
					}
				}
			}
		});

		// BIND_AUTO_CREATE starts the service if it is not running; onDestroy releases this
		// binding.
		bindService(new Intent(this, CouirierApiService.class), mCouirierApiServiceHelper, BIND_AUTO_CREATE);
		// Sends "action_check" to LocationService each time the screen is created.
		checkWorkStatus();
	}

	private void initActionBar() {
		getActionBar().setTitle(getResources().getString(R.string.login_activity));
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void initHost() {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// A missing key reads as true, so the production host is used until the switch has been
		// turned off.
		if (!mSharedPreferences.getBoolean("use_prodaction_host", true)) {
			CouirierApiRequestGetter.setHost("https://devel.courier.example/");
		} else {
			CouirierApiRequestGetter.setHost("https://my.courier.example/");
		}
	}

	private void checkWorkStatus() {
		LogSDHelper.writeLog(TAG, "Check Work Status");

		Intent intent = new Intent(this, LocationService.class);
		intent.setAction("action_check");
		startService(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// No result is set here, so the caller receives Activity.RESULT_CANCELED.
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initViews() {
		mPhoneNumberEditText = (EditText) findViewById(R.id.etPhoneNumber);
		mPasswordEditText = (EditText) findViewById(R.id.etPassword);
		mLoginBtn = (Button) findViewById(R.id.btnLogin);
		mPasswordRemindTextView = (TextView) findViewById(R.id.tvPasswordRemind);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The network check runs before the id switch, so the password reminder also needs
				// a connection.
				if (!NetworkStateHelper.isNetworkOnline(LoginActivity.this)) {
					/** Интернет не подключен */
					DialogHelper.showAlertDialog(LoginActivity.this, getString(R.string.attention),
							getString(R.string.internet_error));
					return;
				}

				switch (v.getId()) {

				case R.id.btnLogin:
					LogSDHelper.writeLog(TAG, "Login");
					login(mPhoneNumberEditText.getEditableText().toString(), mPasswordEditText.getEditableText().toString());
					break;

				case R.id.tvPasswordRemind:
					passwordRemind(mPhoneNumberEditText.getEditableText().toString());
					break;

				}
			}
		};

		mLoginBtn.setOnClickListener(onClickListener);
		mPasswordRemindTextView.setOnClickListener(onClickListener);

		// The long press is the only way to open the host switch action mode.
		mLoginBtn.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				if (mActionMode != null) {
					return false;
				}

				// Start the CAB using the ActionMode.Callback defined below
				mActionMode = startActionMode(mActionModeCallback);
				view.setSelected(true);
				return true;
			}
		});
	}

	private void login(final String phoneNumber, final String password) {
		// Empty phone or password (for example a blank password field) shows a toast and sends no
		// request.
		if (!checkInputData(phoneNumber, password)) {
			Toast.makeText(this, getResources().getString(R.string.incorrect_data_notifier), Toast.LENGTH_LONG).show();
			return;
		}

		/** Покажем диалог с прогрессом */
		mProgressDialogHelper.initProgressDialog(getString(R.string.title_pd_login), getString(R.string.message_pd_login));
		mProgressDialogHelper.show();

		/** Заполняем класс с данным */
		LoginApiModel loginApiModel = new LoginApiModel(phoneNumber, password);
		// The outcome arrives through the OnRequestFinished callbacks below.
		mCouirierApiServiceHelper.login(loginApiModel, new OnRequestFinished() {
			@Override
			public void onRequestSucced(String action, int code, String resp) {
				LogSDHelper.writeLog(TAG, "Logined");

				/** Запишем в настройки логин и пароль */
				mSharedPreferences.edit().putString(PREFS_LOGIN, phoneNumber).putString(PREFS_PASSWORD, password).commit();

				/** Пометим, что пользователь залогинился */
				mProgressDialogHelper.dismiss();
				// RESULT_LOGINED tells the caller that the server accepted the credentials.
				setResult(RESULT_LOGINED);
				finish();
			}

			@Override
			public void onRequsetFailed(String action, int code, ErrorApiModel errorApiModel) {
				// The progress dialog is always dismissed; the alert falls back to the generic
				// error text when the server gave no description.
				mProgressDialogHelper.dismiss();
				if (!mIsDestroyed) {
					DialogHelper.showAlertDialog(LoginActivity.this, getString(R.string.login_activity), errorApiModel.getDescr() != null
							? errorApiModel.getDescr() : getString(R.string.error_occured));
				}
			}
		});
	}

	private void passwordRemind(final String phoneNumber) {
		if (!checkPhoneNumber(phoneNumber)) {
			Toast.makeText(this, getResources().getString(R.string.incorrect_data_notifier), Toast.LENGTH_LONG).show();
			return;
		}
		// The typed phone number is passed on under "extra_phone_number".
		Intent intent = new Intent(this, PasswordReminderActivity.class);
		intent.putExtra("extra_phone_number", phoneNumber);
		startActivity(intent);

	}

	private boolean checkInputData(String phoneNumber, String password) {
		// TextUtils.isEmpty is true for null or zero length; whitespace-only input still passes.
		return !TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(password);
	}

	private boolean checkPhoneNumber(String phoneNumber) {
		/** Тут возможно остальные числа - проверить */
		return true;
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate before the activity is marked destroyed.
		unbindService(mCouirierApiServiceHelper);
		mIsDestroyed = true;
		super.onDestroy();
	}

	/**
	 * Action mode with a switch between the production and development hosts
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = getMenuInflater();
			// Reuses dashboard_menu; its work_status_switcher item's action view serves as the
			// host switch.
			inflater.inflate(R.menu.dashboard_menu, menu);

			mIsDestroyed = false;

			mChooseSErver = (Switch) menu.findItem(R.id.work_status_switcher).getActionView();
			// The labels match the hosts: checked means production, unchecked means development.
			mChooseSErver.setTextOn("Prod");
			mChooseSErver.setTextOff("Dev");
			
			// The switch mirrors the stored flag, and the host is set again to match; with no
			// stored flag it shows production.
			if (mSharedPreferences.contains("use_prodaction_host")) {
				if (!mSharedPreferences.getBoolean("use_prodaction_host", true)) {
					mChooseSErver.setChecked(false);
					CouirierApiRequestGetter.setHost("https://devel.courier.example/");
				} else {
					mChooseSErver.setChecked(true);
					CouirierApiRequestGetter.setHost("https://my.courier.example/");
				}
			} else {
				mChooseSErver.setChecked(true);
				CouirierApiRequestGetter.setHost("https://my.courier.example/");
			}

			// Each change is saved with commit, which writes synchronously, and the host is
			// updated at once, so the next login request goes to the chosen server.
			mChooseSErver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					/** Установка хоста */					
					if (isChecked) {
						mSharedPreferences.edit().putBoolean("use_prodaction_host", true).commit();
						
						CouirierApiRequestGetter.setHost("https://my.courier.example/");
					} else {
						mSharedPreferences.edit().putBoolean("use_prodaction_host", false).commit();
						
						CouirierApiRequestGetter.setHost("https://devel.courier.example/");
					}
					mChooseSErver.setChecked(isChecked);
				}
			});

			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the reference lets the next long press open the action mode again.
			mActionMode = null;
		}
	};
}
