package ru.brisavia.couirier.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Request runner for CouirierApi
 */

public class CouirierApiRequestRunner {

    private HttpClient mClient;

    private HttpResponse mResponse = null;
    private String mAction;
    private HttpUriRequest mRequest = null;
	private String mResponseEntyty;
	private OnRequestFinished mOnRequestFinished;

	public CouirierApiRequestRunner(String action, HttpUriRequest request, OnRequestFinished onRequestFinished) {
        mAction = action;
        mRequest = request;
		mOnRequestFinished = onRequestFinished;
    }

    /**
     * This call blocks, so it must run off the main thread. If execute or reading the body throws
     * IOException, mResponse is left null, and the handler reports the request as failed with no
     * response.
     */
    public void run() {
        mClient = HttpClientSingleton.getInstance().getHttpClient();
        try {
            setResponse(mClient.execute(mRequest));
			// The entity is read once here and kept as a string. The body can then only be read
			// through getEntyty. A response without a body, such as a 204, keeps it null.
			if (mResponse.getEntity() != null) {
				mResponseEntyty = EntityUtils.toString(mResponse.getEntity(), "UTF-8");
			}
        } catch (IOException e) {
            e.printStackTrace();
            mResponse = null;
        }
    }

    public HttpResponse getResponse() {
        return mResponse;
    }

    public void setResponse(HttpResponse r) {
        mResponse = r;
    }

    public String getAction() {
        return mAction;
    }

    public HttpClient getHttpClient() {
        return mClient;
    }

	public String getEntyty() {
		return mResponseEntyty;
	}

	public OnRequestFinished getRequestFinishedCallback() {
		return mOnRequestFinished;
	}
}
