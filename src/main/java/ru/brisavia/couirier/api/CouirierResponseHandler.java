/*
 * Sorts a finished request's outcome by HTTP status and routes it to the runner's
 * OnRequestFinished callback. Only status 200 counts as success and passes the raw body. Other
 * codes, 201 and 204 included, go through ErrorParser into an ErrorApiModel, and a missing
 * response is reported with code -1. A 401 calls no callback: it restarts the app at the splash
 * screen and ends the current process.
 */
package ru.brisavia.couirier.api;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

import ru.brisavia.couirier.SplashScreenActivity;
import ru.brisavia.couirier.api.parser.ErrorParser;
import ru.brisavia.couirier.model.api.ErrorApiModel;

/**
 * Hellper to handle api actions, cal callbacks and redirect to splash screen if need
 */
public class CouirierResponseHandler {

	public static final int RESPONCE_CODE_NULL = -1;
	private OnRequestFinished mOnRequestFinished;
	private Context mContext;
	private CouirierApiRequestRunner mApiRequestRunner;

	public CouirierResponseHandler(Context context, CouirierApiRequestRunner apiRequestRunner) {
		mApiRequestRunner = apiRequestRunner;
		mOnRequestFinished = apiRequestRunner.getRequestFinishedCallback();
		mContext = context;
	}

	public void handleResponse() {
		HttpResponse response = mApiRequestRunner.getResponse();
		if (response != null) {
			String action = mApiRequestRunner.getAction();
			int responseCode = response.getStatusLine().getStatusCode();
			String entity = mApiRequestRunner.getEntyty();

			if (responseCode == HttpStatus.SC_OK) {
				mOnRequestFinished.onRequestSucced(action, responseCode, entity);
			} else if (responseCode == HttpStatus.SC_UNAUTHORIZED) {// Unauthorized: restart from splash screen
                Intent intent = new Intent(mContext, SplashScreenActivity.class);
                // The Context may be a service rather than an activity, so FLAG_ACTIVITY_NEW_TASK
                // is needed, and CLEAR_TASK drops the activities already on that task.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                Process.killProcess(Process.myPid());
            } else {
				// The entity is null for a response without a body.
				ErrorParser parser = new ErrorParser(entity);
				parser.parse();
				mOnRequestFinished.onRequsetFailed(action, responseCode, parser.getErrorModel());
			}

		} else {//Null
			mOnRequestFinished.onRequsetFailed(mApiRequestRunner.getAction(), RESPONCE_CODE_NULL, new ErrorApiModel("Null Responce"));
		}
	}
}
