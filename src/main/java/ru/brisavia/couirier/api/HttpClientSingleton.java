package ru.brisavia.couirier.api;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * One HTTP client for the whole app, so every request shares the session cookie that login sets.
 * Its connection manager is thread safe, because requests run on the API service's pool.
 */
public class HttpClientSingleton {

    private static HttpClientSingleton sInstance;

    private HttpClient mHttpClient;

    private HttpClientSingleton() {
        HttpParams params = new BasicHttpParams();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
    }

    public static synchronized HttpClientSingleton getInstance() {
        if (sInstance == null) {
            sInstance = new HttpClientSingleton();
        }
        return sInstance;
    }

    public HttpClient getHttpClient() {
        return mHttpClient;
    }
}
