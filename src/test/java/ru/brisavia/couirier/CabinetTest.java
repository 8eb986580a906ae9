/*
 * Checks the courier's cabinet screen from a signed-in dashboard. It covers which API requests
 * opening the cabinet sends, how typed money codes are answered, that a code credits the balance
 * only once, and what happens when the session cookie is gone. Helpers read the balance view, type
 * and submit a code, and fetch the latest alert message. Request assertions count only log entries
 * after a mark taken just before the step.
 */
package ru.brisavia.couirier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brisavia.couirier.AppHost.requestLog;
import static ru.brisavia.couirier.AppHost.requestsSince;

import android.app.Activity;
import android.os.Process;
import android.widget.TextView;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import ru.brisavia.couirier.api.HttpClientSingleton;

@RunWith(RobolectricTestRunner.class)
public class CabinetTest {

    @Rule
    public AppHost host = new AppHost();

    private static BigDecimal balance(Activity cabinet) {
        // BigDecimal.equals compares scale too, so the later sum check needs the view to keep two
        // decimals: 1000.00 plus 500.00 gives 1500.00, which would not equal a shown 1500.0.
        return new BigDecimal(((TextView) cabinet.findViewById(R.id.tvBalance)).getText().toString());
    }

    private String sendCode(Activity cabinet, String code) {
        host.type(cabinet, R.id.etCode, code);
        host.click(cabinet, R.id.btnSendCode);
        // Robolectric keeps the latest toast across the test, so a tap that shows no toast returns
        // the previous text.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void cabinetShowsBalanceAndTakesMoneyCodeOnce() {
        Activity dashboard = host.signIn();
        int mark = requestLog().size();
        // Counted before the cabinet opens so that, after leaving it, the count must return to
        // exactly this value.
        int bound = shadowOf(host.app).getBoundServiceConnections().size();
        Activity cabinet = host.click(dashboard, R.id.btnMyCabinet);
        assertEquals(Arrays.asList("POST my.courier.example /api/get_balance"), requestsSince(mark));
        BigDecimal before = balance(cabinet);

        assertEquals(cabinet.getString(R.string.toast_check_inputted_value), sendCode(cabinet, ""));
        // An empty code and a six-digit code get different toasts; the seven-digit code below is
        // accepted and answered with an alert instead.
        assertEquals(cabinet.getString(R.string.toast_check_inputted_value_2), sendCode(cabinet, "123456"));
        sendCode(cabinet, "1234567");
        assertEquals(cabinet.getString(R.string.code_successfull), latestAlert());

        cabinet.onBackPressed();
        host.settle();
        // the cabinet left lets go of the API service
        assertEquals(bound, shadowOf(host.app).getBoundServiceConnections().size());
        cabinet = host.click(dashboard, R.id.btnMyCabinet);
        // Reopening reloads the balance, which now shows the 500.00 credited by the first code.
        assertEquals(before.add(new BigDecimal("500.00")), balance(cabinet));
        sendCode(cabinet, "1234567");
        // The same code sent a second time is refused.
        assertEquals(cabinet.getString(R.string.code_failed), latestAlert());
    }

    @Test
    public void expiredSessionRestartsFromSplashAndSignsInAgain() {
        Activity dashboard = host.signIn();
        ((DefaultHttpClient) HttpClientSingleton.getInstance().getHttpClient()).getCookieStore().clear();
        // With the cookies cleared the stored session is gone, so the balance request below is
        // expected to be followed by a fresh login, a killed process and a new dashboard on top.
        int mark = requestLog().size();
        Activity top = host.click(dashboard, R.id.btnMyCabinet);
        List<String> requests = requestsSince(mark);
        assertEquals("POST my.courier.example /api/get_balance", requests.get(0));
        assertTrue(requests.get(1).startsWith("POST my.courier.example /api/login "));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(dashboard.isDestroyed());
        assertTrue(top instanceof DashboardActivity);
    }
}
