package ru.brisavia.couirier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void launcherOpensLoginFormAndEmptyFieldGivesIncorrectDataToast() {
        Activity login = host.launch();
        assertTrue(login instanceof LoginActivity);
        assertEquals(login.getString(R.string.login_activity), login.getActionBar().getTitle());
        assertTrue(login.findViewById(R.id.etPhoneNumber).isShown());
        assertTrue(login.findViewById(R.id.etPassword).isShown());

        host.type(login, R.id.etPhoneNumber, AppHost.SAMPLE_PHONE);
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
        assertEquals("Неверный телефон или пароль", shadowOf(alert).getMessage().toString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains(LoginActivity.PREFS_LOGIN));
    }
}
