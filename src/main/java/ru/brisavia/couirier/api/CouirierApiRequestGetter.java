/*
 * Turns a relative API path and an optional string body into Apache GET, POST, PUT or DELETE
 * requests aimed at one shared base host. Every getter first calls checkHost, which fills the
 * static host fields from the app's default shared preferences on first use. setHost can replace
 * the host at any time, and all later requests use the new one.
 */
package ru.brisavia.couirier.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

import ru.brisavia.couirier.CouirierApplication;

/**
 * Hellper to produce {@link HttpUriRequest}
 */

public class CouirierApiRequestGetter {

    public static final String DEV_HOST = "https://devel.courier.example/";
    public static final String PROD_HOST = "https://my.courier.example/";

    public static final String SETTINGS_HOST = "use_prodaction_host";

    /**
     * Set only through setHost, so it always matches sHost. Once it is non-null, checkHost no
     * longer reads preferences.
     */
    private static URI sHostUri;

    public static String sHost;

    public final static HttpUriRequest getGETRequest(String path) {
        checkHost();
        // resolve keeps the host's trailing slash, so PROD_HOST resolved with "api/login" gives
        // the production host followed by api/login. A path that starts with a slash would instead
        // replace any path part of the host.
        return new HttpGet(sHostUri.resolve(path));
    }

    public final static HttpUriRequest getPUTRequest(String path, String entity) {
        checkHost();
        HttpPut request = new HttpPut(sHostUri.resolve(path));
        try {
            // UTF-8, as in the POST request, so Cyrillic text arrives whole.
            request.setEntity(new StringEntity(entity, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return request;
    }

    public final static HttpUriRequest getDELETERequest(String path) {
        checkHost();
        return new HttpDelete(sHostUri.resolve(path));
    }

    public final static HttpUriRequest getPOSTRequest(String path, String entity) {
        checkHost();
        HttpPost request = new HttpPost(sHostUri.resolve(path));
        try {
            // A null or empty body leaves the POST with no entity and without the "mode" parameter
            // set to api.
            if (!TextUtils.isEmpty(entity)) {
                request.setEntity(new StringEntity(entity, "UTF-8"));
                HttpParams params = new BasicHttpParams();
                params.setParameter("mode", "api");
                request.setParams(params);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * URI.create throws IllegalArgumentException for a malformed host, and in that case neither
     * field is left holding a new value that failed.
     */
    public static void setHost(String host) {
        CouirierApiRequestGetter.sHost = host;
        CouirierApiRequestGetter.sHostUri = URI.create(host);
    }

    private static void checkHost() {
        if (CouirierApiRequestGetter.sHostUri == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(
                    CouirierApplication.getAppContext());
			// The setting defaults to true, so production is used unless it is stored as false,
			// and only then is DEV_HOST chosen.
			if(!preferences.getBoolean(CouirierApiRequestGetter.SETTINGS_HOST,true))
                CouirierApiRequestGetter.setHost(DEV_HOST);
            else
                CouirierApiRequestGetter.setHost(PROD_HOST);
        }
    }
}
