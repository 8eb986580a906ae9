package ru.brisavia.couirier;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher screen, and where a 401 restarts the app: it asks LoginActivity to sign in and goes on
 * to the dashboard when that succeeds, online or offline. Anything else closes the app.
 */
public class SplashScreenActivity extends Activity {

    private static final int REQUEST_LOGIN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LOGIN && (resultCode == LoginActivity.RESULT_LOGINED
                || resultCode == LoginActivity.RESUL_LOGINED_OFFLINE)) {
            startActivity(new Intent(this, DashboardActivity.class));
        }
        finish();
    }
}
