/*
 * Shows the courier's balance and lets them submit a seven-character code through the bound API
 * service. A progress dialog is shown from creation until the first response arrives. The balance
 * request is sent only once the service connects. The activity itself is the OnRequestFinished
 * listener for both the balance and the code requests, and it tells them apart by the action
 * string. Code responses are parsed into a SendMoneyModel to choose between the success and
 * failure alerts.
 */
package ru.brisavia.couirier;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.brisavia.couirier.api.CouirierApiService;
import ru.brisavia.couirier.api.OnRequestFinished;
import ru.brisavia.couirier.api.parser.SendMoneyParser;
import ru.brisavia.couirier.helper.CouirierApiServiceHelper;
import ru.brisavia.couirier.helper.DialogHelper;
import ru.brisavia.couirier.helper.ProgressDialogHelper;
import ru.brisavia.couirier.helper.ToastHelper;
import ru.brisavia.couirier.model.api.ErrorApiModel;
import ru.brisavia.couirier.model.api.SendMoneyModel;

public class MyCabinetActivity extends Activity implements OnRequestFinished {

	private TextView mBalanceTextView;
	private EditText mCodeEditText;
	private Button mSendCodeBtn;
	private CouirierApiServiceHelper mCouirierApiServiceHelper;
	private ProgressDialogHelper mProgressDialogHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_cabinet);

		// Get tracker.
		Tracker t = ((CouirierApplication) getApplication()).getTracker();

		// Set screen name.
		t.setScreenName("My cabinet Screen");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		initActionBar();

		mBalanceTextView = (TextView) findViewById(R.id.tvBalance);
		mCodeEditText = (EditText) findViewById(R.id.etCode);
		mSendCodeBtn = (Button) findViewById(R.id.btnSendCode);

		mProgressDialogHelper = new ProgressDialogHelper(this);
		mProgressDialogHelper.initProgressDialog(getString(R.string.loading), getString(R.string.waiting));
		// This dialog stays up until the balance response or failure dismisses it; the send button
		// reuses it.
		mProgressDialogHelper.show();

		mCouirierApiServiceHelper = new CouirierApiServiceHelper();
		mCouirierApiServiceHelper.setServiceConnectionLight(new CouirierApiServiceHelper.ServiceConnectionLight() {
			@Override
			public void onServiceConnected() {
				// Waits for the binding, since the helper sends requests through the bound
				// service.
				mCouirierApiServiceHelper.getMyBalance(MyCabinetActivity.this);
			}
		});

		bindService(new Intent(this, CouirierApiService.class), mCouirierApiServiceHelper, BIND_AUTO_CREATE);

		initCode();
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getResources().getString(R.string.my_cabinet));
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initCode() {
		mSendCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input and wrong length get different toasts; for example "123456" has six
				// characters and is rejected, while seven characters are sent.
				if (TextUtils.isEmpty(mCodeEditText.getText().toString())) {
					ToastHelper.showMessage(MyCabinetActivity.this, getString(R.string.toast_check_inputted_value));
				} else if (mCodeEditText.getText().toString().length() != 7) {
					ToastHelper.showMessage(MyCabinetActivity.this, getString(R.string.toast_check_inputted_value_2));
				} else {
					mProgressDialogHelper.show();
					mCouirierApiServiceHelper.sendCode(MyCabinetActivity.this, mCodeEditText.getText().toString());
					// The field is cleared as soon as the request is handed to the helper, before
					// any response arrives.
					mCodeEditText.setText("");
				}
			}
		});
	}

	@Override
	public void onRequestSucced(String action, int code, String resp) {
		mProgressDialogHelper.dismiss();

		// Any action other than the balance one is treated as a code response.
		if (action.equals("action_get_my_balance")) {
			mBalanceTextView.setText(resp);
		} else {
			// The response is not parsed and no alert is built once the activity is finishing.
			if (!isFinishing()) {
				SendMoneyParser sendMoneyParser = new SendMoneyParser(resp);
				sendMoneyParser.parse();

				SendMoneyModel sendMoneyModel = sendMoneyParser.getSendMoneyModel();
				// A null model or isSuccess() false both show the failure message.
				DialogHelper.showAlertDialog(this, getString(R.string.my_cabinet),
						sendMoneyModel != null && sendMoneyModel.isSuccess() ? getString(R.string.code_successfull)
								: getString(R.string.code_failed));
			}
		}
	}

	@Override
	public void onRequsetFailed(String action, int code, ErrorApiModel errorApiModel) {
		// The failure toast gets the error model and its entity; the dialog is dismissed for
		// either request.
		ToastHelper.showErrorMessage(this, errorApiModel, errorApiModel.getEntity());
		mProgressDialogHelper.dismiss();
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate.
		unbindService(mCouirierApiServiceHelper);
		super.onDestroy();
	}
}
