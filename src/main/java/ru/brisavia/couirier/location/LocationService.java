/*
 * Runs as a started service that, on the start action, goes to the foreground and asks both the
 * GPS and network providers for fixes about every five minutes. Each fix is posted to the server
 * through the bound API helper, and it is stored in the local database if the post fails. Each new
 * fix first resends all stored rows as one XML list. A countdown timer repeats a warning screen
 * while both providers are disabled. A shared-preference flag records whether work is on, and it
 * is rewritten by every action and by onDestroy.
 */
package ru.brisavia.couirier.location;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import ru.brisavia.couirier.DashboardActivity;
import ru.brisavia.couirier.NotificationActivity;
import ru.brisavia.couirier.R;
import ru.brisavia.couirier.api.CouirierApiService;
import ru.brisavia.couirier.api.OnRequestFinished;
import ru.brisavia.couirier.db.adapter.DBAdapterFactory;
import ru.brisavia.couirier.db.adapter.LocationDBAdapter;
import ru.brisavia.couirier.db.model.LocationDBModel;
import ru.brisavia.couirier.helper.CouirierApiServiceHelper;
import ru.brisavia.couirier.helper.LogSDHelper;
import ru.brisavia.couirier.helper.timewaited.TimerSingleton;
import ru.brisavia.couirier.model.api.ErrorApiModel;
import ru.brisavia.couirier.model.api.LocationApiModel;

public class LocationService extends Service implements LocationListener {
	public static final String TAG = "Couirier Location Service";

	/**
	 * The three actions onStartCommand acts on; any other action only gets the order-timer restore
	 * at the top of onStartCommand.
	 */
	public static final String ACTION_START_SENDING = "action_start_location_sending";
	public static final String ACTION_STOP_SENDING = "action_stop_location_sending";
	public static final String ACTION_CHECK = "action_check";

	/**
	 * Preference key for the work flag; every write uses commit, so the value is saved before the
	 * next step runs.
	 */
	public static final String PREFS_IS_WORK_ON = "is_work_on";

	/**
	 * Timestamp format for fixes stored after a failed post; being static, the GMT+4 zone set in
	 * onCreate applies to every use of it in the process.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * 1000 * 60 * 5 = 300,000 ms, five minutes, used both as the minimum time between location
	 * updates and as the warning timer's tick.
	 */
	private static final long TIMER_TICK = 1000 * 60 * 5;
	/**
	 * 1000 * 60 * 60 * 60 = 216,000,000 ms, which is 60 hours; onFinish does nothing, so provider
	 * checks end after that span.
	 */
	private static final long TIMER_TIME = 1000 * 60 * 60 * 60;

	private static final String PROVIDER_NAME_GPS = LocationManager.GPS_PROVIDER;
	private static final String PROVIDER_NAME_NETWORK = LocationManager.NETWORK_PROVIDER;

	private CountDownTimer mCountDownTimer;
	/**
	 * Both flags start true, so no warning is shown until a provider reports itself disabled;
	 * onProviderEnabled and onProviderDisabled keep them current.
	 */
	private boolean mIsNetworkProviderEnabled = true;
	private boolean mIsGpsProviderEnabled = true;
	/**
	 * Makes the timer skip its first onTick, which CountDownTimer delivers as soon as it starts,
	 * so the first provider check comes one tick later.
	 */
	private boolean mIsFirstCheck = true;

	private Calendar mCalendar;
	/**
	 * Stays null until a start action; the check action reads null as "no start happened in this
	 * instance".
	 */
	private LocationManager mLocationManager;
	private CouirierApiServiceHelper mApiServiceHelper;
	private SharedPreferences mSharedPreferences;

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate()");
		super.onCreate();
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT+4"));

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mApiServiceHelper = new CouirierApiServiceHelper();
		Intent intent = new Intent(this, CouirierApiService.class);
		// The helper is both the ServiceConnection given here and the object onLocationChanged
		// sends requests through; BIND_AUTO_CREATE creates the API service if it is not running.
		bindService(intent, mApiServiceHelper, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");

		// Clears the work flag however the service ends, whether by the stop action, by a check
		// with no location manager, or otherwise.
		mSharedPreferences.edit().putBoolean(PREFS_IS_WORK_ON, false).commit();
		unbindService(mApiServiceHelper);
		stopTimer();

		// The shared order timer is interrupted only when it runs, so destroying the service also
		// ends a timer restored in onStartCommand.
		if (TimerSingleton.getInstance().isTimerRunning()) {
			TimerSingleton.getInstance().interruptTimer();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand: action = " + intent.getAction());

		// Restores the order timer on a start command while "key_prefs_timer" is stored, whatever
		// the action, unless it runs already (it stores its time while it runs).
		if (mSharedPreferences.contains("key_prefs_timer") && !TimerSingleton.getInstance().isTimerRunning()) {
			TimerSingleton.getInstance().initTimer(mSharedPreferences.getInt("key_prefs_order_id", 0), null, this);
			TimerSingleton.getInstance().startTimer();
		}

		LogSDHelper.writeLog(TAG, "onStartCommand with Action = " + intent.getAction());

		String action = intent.getAction();
		if (action.equals(ACTION_START_SENDING)) {
			mSharedPreferences.edit().putBoolean(PREFS_IS_WORK_ON, true).commit();
			Intent notificationIntent = new Intent(this, DashboardActivity.class);
			// Tapping the notification opens DashboardActivity.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
					.setTicker(getString(R.string.notification_manager_gps)).setWhen(System.currentTimeMillis())
					.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.notification_manager_gps))
					.setContentIntent(pendingIntent).build();
			// Notification id 1; the service stays in the foreground until the stop action calls
			// stopForeground.
			startForeground(1, notification);
			mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// If the GPS request throws (no GPS on the device), the network request is still made,
			// and the timer still starts.
			try {
				// minTime is TIMER_TICK and minDistance is 0, so updates are limited by time
				// alone, about one per provider every five minutes.
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TIMER_TICK, 0, this);
			}
			catch (Exception e) {
				e.printStackTrace();
				LogSDHelper.writeLog(TAG, e.getMessage());
			}
			try {
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TIMER_TICK, 0, this);
			}
			catch (Exception e) {
				e.printStackTrace();
				LogSDHelper.writeLog(TAG, e.getMessage());
			}
			startTimer();
		}
		else if (action.equals(ACTION_STOP_SENDING)) {
			mSharedPreferences.edit().putBoolean(PREFS_IS_WORK_ON, false).commit();
			try {
				// The catch also covers a stop that arrives before any start, when
				// mLocationManager is still null.
				mLocationManager.removeUpdates(this);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			stopTimer();
			stopForeground(true);
			// stopSelf leads to onDestroy, which writes the flag again, unbinds the API service
			// and interrupts the order timer.
			stopSelf();
		}
		else if (action.equals(ACTION_CHECK)) {
			if (mLocationManager == null) {
				mSharedPreferences.edit().putBoolean(PREFS_IS_WORK_ON, false).commit();
				LogSDHelper.writeLog(TAG, "Work is off");
				this.stopSelf();
			}
			else {
				mSharedPreferences.edit().putBoolean(PREFS_IS_WORK_ON, true).commit();
				LogSDHelper.writeLog(TAG, "Work is on");
			}
		}

		// START_NOT_STICKY: if the system kills the service, it is not restarted until a new start
		// command arrives.
		return START_NOT_STICKY;
	}

	/**
	 * Opens NotificationActivity with the message in the "text" extra; FLAG_ACTIVITY_NEW_TASK is
	 * required when an activity is started from a Service context.
	 */
	private void showWarning(String text) {
		Intent intent = new Intent();
		intent.setClass(LocationService.this, NotificationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("text", text);

		startActivity(intent);
	}

	private void startTimer() {
		// A second start replaces the running timer, which would otherwise tick on unseen.
		stopTimer();
		// Counts down 60 hours in five-minute ticks; each tick after the first shows the warning
		// while both providers are disabled.
		mCountDownTimer = new CountDownTimer(TIMER_TIME, TIMER_TICK) {
			@Override
			public void onTick(long millisUntilFinished) {
				if (!mIsFirstCheck) {
					if (!mIsGpsProviderEnabled && !mIsNetworkProviderEnabled) {
						showWarning(getString(R.string.error_loading_location));
					}
				}
				else {
					mIsFirstCheck = false;
				}
			}

			@Override
			public void onFinish() {
			}
		};
		mCountDownTimer.start();
	}

	/**
	 * Resets mIsFirstCheck so that the next timer also skips its first tick; does nothing when no
	 * timer exists.
	 */
	private void stopTimer() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
			mIsFirstCheck = true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		{
			// Resend locations stored after failed requests
			final LocationDBAdapter locationDBAdapterTmp = DBAdapterFactory.getInstance().getLocationDBAdapter();
			// Each fix resends the whole stored list until one send succeeds. A failure leaves the
			// rows for the next fix; a success removes the rows sent, not those stored since.
			final List<LocationDBModel> listLocationModelsTmp = locationDBAdapterTmp.getStorageItemList(null);
			if (!listLocationModelsTmp.isEmpty()) {
				StringBuilder stringBuilder = new StringBuilder();
				for (LocationDBModel model : listLocationModelsTmp) {
					// Each row keeps the date stored when its post failed, while the live fix sent
					// below carries no date.
					LocationApiModel locationApiModel = new LocationApiModel(model.getLat(), model.getLon(), model.getAcc(), model.getSpd(), model.getDate());
					stringBuilder.append(locationApiModel.buildRequestBodyForList());
				}
				// The fragments of all rows are wrapped in one Data root element and sent in a
				// single request.
				String rawEntitty = String.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><Data ver=\"1\">%s</Data>", stringBuilder.toString());
				mApiServiceHelper.trackLocationList(rawEntitty, new OnRequestFinished() {
					@Override
					public void onRequsetFailed(String action, int errorCode, ErrorApiModel errorApiModel) {
					}

					@Override
					public void onRequestSucced(String action, int statusCode, String result) {
						for (LocationDBModel model : listLocationModelsTmp) {
							locationDBAdapterTmp.removeItemById(model.getId());
						}
					}
				});
			}
		}

		// Accuracy and speed are floats widened to double before being turned to strings, so each
		// value of the fix goes out as text.
		final LocationApiModel locationApiModel = new LocationApiModel(Double.toString(location.getLatitude()), Double.toString(location.getLongitude()), Double.toString(location.getAccuracy()), Double.toString(location.getSpeed()));
		mApiServiceHelper.trackLocation(locationApiModel, new OnRequestFinished() {
			@Override
			public void onRequsetFailed(String action, int errorCode, ErrorApiModel errorApiModel) {
				// The stored timestamp is the time of the failure callback, not the time of the
				// fix, formatted in GMT+4.
				mCalendar = Calendar.getInstance();
				addLocationToDB(new LocationDBModel(locationApiModel.getLat(), locationApiModel.getLon(), locationApiModel.getAcc(), locationApiModel.getSpd(), DATE_FORMAT.format(mCalendar.getTime())));
			}

			@Override
			public void onRequestSucced(String action, int statusCode, String result) {
			}
		});
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.i(TAG, "onProviderDisabled: " + provider);

		// The two checks are separate, so other provider names, such as the passive provider,
		// change neither flag.
		if (provider.equals(PROVIDER_NAME_GPS)) {
			mIsGpsProviderEnabled = false;
		}
		if (provider.equals(PROVIDER_NAME_NETWORK)) {
			mIsNetworkProviderEnabled = false;
		}

		// Warns at once when the second provider goes off; the timer then repeats the warning on
		// each later tick.
		if (!mIsGpsProviderEnabled && !mIsNetworkProviderEnabled) {
			showWarning(getString(R.string.error_loading_location));
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i(TAG, "onProviderEnabled: " + provider);

		if (provider.equals(PROVIDER_NAME_GPS)) {
			mIsGpsProviderEnabled = true;
		}
		if (provider.equals(PROVIDER_NAME_NETWORK)) {
			mIsNetworkProviderEnabled = true;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.i(TAG, "onStatusChanged: provider = " + provider + "; status = " + Integer.toString(status));
	}

	private void addLocationToDB(LocationDBModel model) {
		LocationDBAdapter locationDBAdapter = DBAdapterFactory.getInstance().getLocationDBAdapter();

		// The returned row id is only logged.
		long id = locationDBAdapter.add(model);

		Log.i(TAG, "Add Location To DB with id = " + Long.toString(id));
	}
}
