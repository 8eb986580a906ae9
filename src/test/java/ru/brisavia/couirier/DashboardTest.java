/*
 * Exercises the dashboard that a signed-in courier lands on. The work switch drives the work start
 * and stop requests, a stored flag and the foreground LocationService. Other buttons open the
 * order lists and the cabinet, and the call-me and logout buttons are checked too. Each step
 * records the request-log size first and compares only the requests sent after it; back presses go
 * through a helper that settles the looper and returns the new top activity.
 */
package ru.brisavia.couirier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brisavia.couirier.AppHost.requestLog;
import static ru.brisavia.couirier.AppHost.requestsSince;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.brisavia.couirier.api.CouirierApiRequestGetter;
import ru.brisavia.couirier.location.LocationService;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Rule
    public AppHost host = new AppHost();


    private Activity back(Activity activity) {
        activity.onBackPressed();
        host.settle();
        // The returned activity is compared by identity in the tests, so it proves the existing
        // dashboard was resumed rather than recreated.
        return host.top();
    }

    @Test
    public void workSwitchStartsAndStopsSendingAndFailedRequestPutsItBack() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        Activity dashboard = host.signIn();
        Switch work = AppHost.find(dashboard, Switch.class);
        assertFalse(work.isChecked());
        int mark = requestLog().size();
        host.click(work);
        assertEquals(Arrays.asList("POST my.courier.example /api/work/start"), requestsSince(mark));
        assertTrue(prefs.getBoolean(LocationService.PREFS_IS_WORK_ON, false));
        // Starting work both sets the stored flag and brings LocationService into the foreground
        // with a notification.
        assertNotNull(shadowOf(host.service(LocationService.class)).getLastForegroundNotification());

        // With the API pointed at an unreachable host the stop request fails, so the switch must
        // end up checked again and the stored flag stay true.
        CouirierApiRequestGetter.setHost("https://offline.courier.example/");
        host.click(work);
        assertTrue(work.isChecked());
        assertEquals(dashboard.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean(LocationService.PREFS_IS_WORK_ON, false));

        // A fresh launch reads the stored flag back into the switch; the stop request below goes
        // to the usual host again.
        dashboard = host.launch();
        work = AppHost.find(dashboard, Switch.class);
        assertTrue(work.isChecked());
        mark = requestLog().size();
        host.click(work);
        assertFalse(work.isChecked());
        assertEquals(Arrays.asList("POST my.courier.example /api/work/stop"), requestsSince(mark));
        assertFalse(prefs.getBoolean(LocationService.PREFS_IS_WORK_ON, true));
        // After stopping, no LocationService instance is expected any more.
        assertNull(host.service(LocationService.class));
    }

    @Test
    public void buttonsOpenAllOrdersMyOrdersAndCabinet() {
        Activity dashboard = host.signIn();
        Activity orders = host.click(dashboard, R.id.btnAllOrders);
        assertTrue(orders instanceof OrderdsActivity);
        // Both list buttons open the same activity class and differ only in the intent action.
        assertEquals(OrderdsActivity.ACTION_SHOW_ALL, orders.getIntent().getAction());
        assertTrue(back(orders) == dashboard);

        orders = host.click(dashboard, R.id.btnMyOrders);
        assertTrue(orders instanceof OrderdsActivity);
        assertEquals(OrderdsActivity.ACTION_SHOW_ONLY_MY, orders.getIntent().getAction());
        assertTrue(back(orders) == dashboard);

        assertTrue(host.click(dashboard, R.id.btnMyCabinet) instanceof MyCabinetActivity);
    }

    @Test
    public void callMeIsConfirmedAndSignOutForgetsTheCourier() {
        Activity dashboard = host.signIn();
        int mark = requestLog().size();
        host.click(dashboard, R.id.btnCallMe);
        assertEquals(Arrays.asList("POST my.courier.example /api/call_me"), requestsSince(mark));
        assertEquals(dashboard.getString(R.string.call_me_sent), ShadowToast.getTextOfLatestToast());

        mark = requestLog().size();
        Activity login = host.click(dashboard, R.id.btnLogout);
        assertEquals(Arrays.asList("POST my.courier.example /api/logout"), requestsSince(mark));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Logout removes the stored phone and password keys entirely rather than blanking them,
        // and returns to the login form.
        assertFalse(prefs.contains(LoginActivity.PREFS_LOGIN));
        assertFalse(prefs.contains(LoginActivity.PREFS_PASSWORD));
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.findViewById(R.id.etPhoneNumber).isShown());
    }
}
