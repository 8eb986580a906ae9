/*
 * Drives the location service end to end through AppHost: sign in, tap the dashboard's work
 * Switch, then push fixes through Robolectric's shadow LocationManager and read the request log
 * that AppHost keeps. Each request appears as one "method host path body" string. A test takes a
 * mark, the log size before its step, and reads only the requests since that mark, so earlier
 * sign-in and start requests do not count. The tests cover sending a fix, storing a fix that could
 * not be sent and sending it with the next one, the warning while both providers are off, what a
 * relaunch does to the work flag, and stopping work.
 */
package ru.brisavia.couirier.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import ru.brisavia.couirier.AppHost;
import ru.brisavia.couirier.DashboardActivity;
import ru.brisavia.couirier.NotificationActivity;
import ru.brisavia.couirier.R;
import ru.brisavia.couirier.api.CouirierApiRequestGetter;
import ru.brisavia.couirier.db.adapter.DBAdapterFactory;
import ru.brisavia.couirier.db.model.LocationDBModel;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * JUnit builds a new test instance per test, so each test gets its own AppHost with its own
     * app and request log.
     */
    @Rule
    public AppHost host = new AppHost();

    /**
     * On a phone with both location providers on (Robolectric's default has the network one off),
     * signs in and turns the dashboard's work Switch on; the location service then sends.
     */
    private Activity startWork() {
        // Both providers are turned on here so that a test can later switch them off one at a
        // time.
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Activity dashboard = host.signIn();
        // The mark makes the check look only at what the Switch tap sent, not at the sign-in
        // requests.
        int mark = AppHost.requestLog().size();
        host.tapWorkSwitch(dashboard);
        assertTrue(AppHost.requestsSince(mark).contains("POST my.courier.example /api/work/start"));
        assertTrue(isWorkOn());
        return dashboard;
    }


    /**
     * The shadow of the system location manager, used to enable providers, deliver fixes and read
     * the registered listeners.
     */
    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a fix for the given provider and delivers it to the registered listeners; settle then
     * lets the requests it causes finish before the caller asserts.
     */
    private void fix(String provider, double lat, double lon, float acc, float spd) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(acc);
        location.setSpeed(spd);
        locationManager().simulateLocation(location);
        host.settle();
    }

    /**
     * Reads the work flag that the service keeps in the default shared preferences; the flag reads
     * as false if it was never written.
     */
    private boolean isWorkOn() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        return prefs.getBoolean(LocationService.PREFS_IS_WORK_ON, false);
    }

    private String warning() {
        return host.app.getString(R.string.error_loading_location);
    }

    @Test
    public void eachFixIsSentToTrackWithItsValues() {
        startWork();
        // The mark is taken after startWork, so the start request is excluded and exactly one
        // track request must follow the fix.
        int mark = AppHost.requestLog().size();
        fix(LocationManager.GPS_PROVIDER, 55.75, 37.625, 12.5f, 4.25f);
        assertEquals(List.of("POST my.courier.example /api/track <?xml version=\"1.0\" encoding=\"utf-8\"?><Data ver=\"1\">"
                + "<Lat>55.75</Lat><Lon>37.625</Lon><Acc>12.5</Acc><Spd>4.25</Spd></Data>"), AppHost.requestsSince(mark));
    }

    @Test
    public void failedFixIsStoredAndSentWithTheNextFixThenRemoved() {
        startWork();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+4"));
        // With the client pointed at a host that cannot be reached, the send fails and the fix is
        // written to the table with its date.
        CouirierApiRequestGetter.setHost("https://offline.courier.example/");
        String before = format.format(new Date());
        fix(LocationManager.GPS_PROVIDER, 55.1, 37.2, 30.0f, 1.5f);
        String after = format.format(new Date());
        List<LocationDBModel> stored = DBAdapterFactory.getInstance().getLocationDBAdapter().getStorageItemList(null);
        assertEquals(1, stored.size());
        LocationDBModel row = stored.get(0);
        assertEquals(List.of("55.1", "37.2", "30.0", "1.5"), List.of(row.getLat(), row.getLon(), row.getAcc(), row.getSpd()));
        assertTrue(row.getDate(), row.getDate().compareTo(before) >= 0 && row.getDate().compareTo(after) <= 0);

        // Once the production host is back, the next fix first sends every stored row to the
        // tracks path, each as an Entity inside one Data document, and only then sends itself to
        // track; the list fixes that order.
        CouirierApiRequestGetter.setHost(CouirierApiRequestGetter.PROD_HOST);
        int mark = AppHost.requestLog().size();
        fix(LocationManager.NETWORK_PROVIDER, 55.3, 37.4, 50.0f, 0.0f);
        assertEquals(List.of("POST my.courier.example /api/tracks <?xml version=\"1.0\" encoding=\"utf-8\"?><Data ver=\"1\">"
                        + "<Entity><Lat>55.1</Lat><Lon>37.2</Lon><Acc>30.0</Acc><Spd>1.5</Spd><Date>" + row.getDate() + "</Date></Entity></Data>",
                "POST my.courier.example /api/track <?xml version=\"1.0\" encoding=\"utf-8\"?><Data ver=\"1\">"
                        + "<Lat>55.3</Lat><Lon>37.4</Lon><Acc>50.0</Acc><Spd>0.0</Spd></Data>"), AppHost.requestsSince(mark));
        // After a successful batch send the table is emptied.
        assertTrue(DBAdapterFactory.getInstance().getLocationDBAdapter().getStorageItemList(null).isEmpty());
    }

    @Test
    public void bothProvidersOffShowsWarningRepeatedByTimerWhileOff() {
        Activity dashboard = startWork();
        // With only GPS off, the network provider still works, so no warning appears and the
        // dashboard stays on top.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.settle();
        assertSame(dashboard, host.top());
        // Turning off the second provider as well brings up NotificationActivity with the location
        // warning as its dialog message.
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.settle();
        Activity first = host.top();
        assertTrue(first instanceof NotificationActivity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(warning(), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button closes the warning and returns to the dashboard.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertSame(dashboard, host.top());

        // Five minutes later, with both providers still off, the timer raises a new
        // NotificationActivity instance, not the earlier one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        host.settle();
        assertTrue(host.top() instanceof NotificationActivity);
        assertNotSame(first, host.top());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(warning(), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Once a provider is on again, the next five-minute period shows nothing and the dashboard
        // stays on top.
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        host.settle();
        assertSame(dashboard, host.top());
    }

    @Test
    public void checkFromLoginScreenStopsIdleServiceAndKeepsSendingOne() {
        // A stored work flag with no running service is treated as stale: launching from the login
        // screen clears it and starts no service.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean(LocationService.PREFS_IS_WORK_ON, true).commit();
        host.launch();
        assertFalse(isWorkOn());
        assertNull(host.service(LocationService.class));

        startWork();
        LocationService sending = host.service(LocationService.class);
        // When the service is really running, a relaunch goes to the dashboard, keeps the same
        // service instance and the flag, and shows the Switch checked.
        Activity dashboard = host.launch();
        assertTrue(dashboard instanceof DashboardActivity);
        assertSame(sending, host.service(LocationService.class));
        assertTrue(isWorkOn());
        assertTrue(AppHost.find(dashboard, Switch.class).isChecked());
    }

    @Test
    public void stoppingWorkRemovesUpdatesLeavesForegroundAndStoresWorkOff() {
        Activity dashboard = startWork();
        LocationService service = host.service(LocationService.class);
        // While work is on, the service itself is the only GPS listener.
        assertEquals(List.of(service), locationManager().getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        int mark = AppHost.requestLog().size();
        host.tapWorkSwitch(dashboard);
        assertTrue(AppHost.requestsSince(mark).contains("POST my.courier.example /api/work/stop"));
        // Stopping leaves no listener on any provider, takes the service out of the foreground,
        // stores the flag as false, and no service instance is reported afterwards.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(isWorkOn());
        assertNull(host.service(LocationService.class));
    }
}
