/*
 * Covers the login screen from a cold launch. It checks the field rules, a successful sign-in that
 * stores the credentials, a server refusal, and automatic sign-in on later starts with and without
 * network. It also covers the no-network alert, the long-press switch to the development host and
 * the password reminder. Network loss is simulated by networkOff, which overwrites the
 * connectivity shadow for mobile and Wi-Fi; request assertions look only at log entries after a
 * mark taken just before the step.
 */
package ru.brisavia.couirier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.brisavia.couirier.AppHost.requestLog;
import static ru.brisavia.couirier.AppHost.requestsSince;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void launcherOpensLoginFormAndEmptyFieldGivesIncorrectDataToast() {
        Activity login = host.launch();
        assertTrue(login instanceof LoginActivity);
        // With nothing stored, the launcher lands on the login form, whose title comes from the
        // login_activity string.
        assertEquals(login.getString(R.string.login_activity), login.getActionBar().getTitle());
        assertTrue(login.findViewById(R.id.etPhoneNumber).isShown());
        assertTrue(login.findViewById(R.id.etPassword).isShown());

        host.type(login, R.id.etPhoneNumber, AppHost.SAMPLE_PHONE);
        // Only the phone is typed, so the empty password alone triggers the incorrect-data toast,
        // and the screen does not change.
        host.click(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.incorrect_data_notifier), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void sampleCourierSignsInAndIsStored() {
        Activity login = host.launch();
        host.type(login, R.id.etPhoneNumber, AppHost.SAMPLE_PHONE);
        host.type(login, R.id.etPassword, AppHost.SAMPLE_PASSWORD);
        Activity dashboard = host.click(login, R.id.btnLogin);
        // The login activity finishes with RESULT_LOGINED as its result code, and the dashboard
        // ends up on top.
        assertEquals(LoginActivity.RESULT_LOGINED, shadowOf(login).getResultCode());
        assertTrue(dashboard instanceof DashboardActivity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertEquals(AppHost.SAMPLE_PHONE, prefs.getString(LoginActivity.PREFS_LOGIN, null));
        assertEquals(AppHost.SAMPLE_PASSWORD, prefs.getString(LoginActivity.PREFS_PASSWORD, null));
    }

    @Test
    public void wrongPasswordShowsServersMessage() {
        Activity login = host.launch();
        host.type(login, R.id.etPhoneNumber, AppHost.SAMPLE_PHONE);
        host.type(login, R.id.etPassword, "wrong");
        host.click(login, R.id.btnLogin);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The expected message is a literal rather than a resource string, since the text shown
        // here comes from the server's answer.
        assertEquals("Неверный телефон или пароль", shadowOf(alert).getMessage().toString());
        // A refused login stores nothing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains(LoginActivity.PREFS_LOGIN));
    }

    /** Mobile and Wi-Fi both disconnected, as NetworkStateHelper reads them. */
    static void networkOff(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Each type gets an available but disconnected NetworkInfo with subtype 0; other
            // connection types stay as they were.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    @Test
    public void nextStartSignsInBySelfOnlineAndOffline() {
        host.signIn();
        int mark = requestLog().size();
        // A second launch with stored credentials goes straight to the dashboard, and its first
        // request is a new login.
        assertTrue(host.launch() instanceof DashboardActivity);
        assertTrue(requestsSince(mark).get(0).startsWith("POST my.courier.example /api/login "));

        networkOff(host.app);
        mark = requestLog().size();
        assertTrue(host.launch() instanceof DashboardActivity);
        // Offline, the launch still reaches the dashboard from the stored credentials and sends no
        // request at all.
        assertTrue(requestsSince(mark).isEmpty());
    }

    @Test
    public void noNetworkOnLoginTapGivesInternetAlert() {
        Activity login = host.launch();
        // The network goes off only after the login form is up, so the check happens on the tap,
        // which keeps the form on top and sends nothing.
        networkOff(host.app);
        host.type(login, R.id.etPhoneNumber, AppHost.SAMPLE_PHONE);
        host.type(login, R.id.etPassword, AppHost.SAMPLE_PASSWORD);
        int mark = requestLog().size();
        assertTrue(host.click(login, R.id.btnLogin) instanceof LoginActivity);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.internet_error), shadowOf(alert).getMessage().toString());
        assertTrue(requestsSince(mark).isEmpty());
    }

    @Test
    public void longPressOnLoginSwitchesToDevHost() {
        Activity login = host.launch();
        // performLongClick returns true only if a long-click listener handled the tap; settling
        // lets the server-choice switch appear.
        assertTrue(login.findViewById(R.id.btnLogin).performLongClick());
        host.settle();
        Switch server = AppHost.find(login, Switch.class);
        assertTrue(server.isChecked());
        server.performClick();
        host.settle();
        // The default of true would be read if the key were absent, so reading false proves that
        // unchecking wrote the key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("use_prodaction_host", true));

        host.type(login, R.id.etPhoneNumber, AppHost.SAMPLE_PHONE);
        host.type(login, R.id.etPassword, AppHost.SAMPLE_PASSWORD);
        int mark = requestLog().size();
        assertTrue(host.click(login, R.id.btnLogin) instanceof DashboardActivity);
        // After the switch, the next login goes to the devel host instead of the production one.
        assertTrue(requestsSince(mark).get(0).startsWith("POST devel.courier.example /api/login "));
    }

    @Test
    public void passwordReminderGetsTypedPhoneAndAnswersCodes() {
        Activity login = host.launch();
        host.type(login, R.id.etPhoneNumber, AppHost.SAMPLE_PHONE);
        Activity reminder = host.click(login, R.id.tvPasswordRemind);
        assertTrue(reminder instanceof PasswordReminderActivity);
        // The phone typed on the login form is handed to the reminder as an intent extra.
        assertEquals(AppHost.SAMPLE_PHONE, reminder.getIntent().getStringExtra(PasswordReminderActivity.EXTRA_PHONE_NUMBER));

        host.click(reminder, R.id.btnSendCode);
        assertEquals(login.getString(R.string.incorrect_data_notifier), ShadowToast.getTextOfLatestToast());
        host.type(reminder, R.id.etCode, "1234");
        host.click(reminder, R.id.btnSendCode);
        // An empty code gets the incorrect-data toast, while the four-digit code 1234 is answered
        // with the feature-unavailable toast.
        assertEquals(login.getString(R.string.feature_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
