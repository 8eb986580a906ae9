/*
 * Password reminder screen with a single code field and a send button. Pressing the button
 * validates only that the field is not empty, then shows a toast. No request is made in either
 * case, and the up button closes the screen.
 */
package ru.brisavia.couirier;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PasswordReminderActivity extends Activity {

    public static final String EXTRA_PHONE_NUMBER = "extra_phone_number";

    private EditText mCodeEditText;
    private Button mSendCodeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tracker t = ((CouirierApplication) getApplication()).getTracker();

        t.setScreenName("Password Reminder Screen");
        t.send(new HitBuilders.AppViewBuilder().build());

        setContentView(R.layout.activity_password_reminder);
        getActionBar().setTitle(getResources().getString(R.string.password_reminder_activity));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the up button is handled here; every other item falls through to the default
        // handling.
        switch (id){
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews(){
        mCodeEditText = (EditText) findViewById(R.id.etCode);
        mSendCodeBtn = (Button) findViewById(R.id.btnSendCode);
        mSendCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the field's current text as a string, which may be empty.
                sendCode(mCodeEditText.getEditableText().toString());
            }
        });
    }

    /**
     * An empty code gets an incorrect-data toast. Any non-empty code gets a feature-unavailable
     * toast and is not sent anywhere.
     */
    protected void sendCode(String code){
        if(TextUtils.isEmpty(code)){
            Toast.makeText(this, getResources().getString(R.string.incorrect_data_notifier), Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(this, getString(R.string.feature_unavailable), Toast.LENGTH_LONG).show();
        }
    }
}
