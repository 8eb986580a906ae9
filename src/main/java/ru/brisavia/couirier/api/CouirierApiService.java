/*
 * A bound service that runs API requests on its own executor and passes their outcome to
 * CouirierResponseHandler. A client binds, gets the service from CouirierApiServiceBinder, and
 * hands callApiWithRunner a CouirierApiRequestRunner built from one of the path constants and
 * tagged with one of the action strings. Each runner is wrapped in an ApiAsyncTask: doInBackground
 * performs the blocking request, and onPostExecute builds the handler that calls the runner's
 * callback.
 */
package ru.brisavia.couirier.api;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.brisavia.couirier.helper.LogSDHelper;
import ru.brisavia.couirier.helper.SupportAsyncTask;

/**
 * Service to run and obtain CouirierApi request in background thread
 */
public class CouirierApiService extends Service {
    private static final String TAG = "CouirierApiService";

    /**
     * GENERAL_FORMAT is the XML envelope whose %s takes the body, such as one or more ITEM_FORMAT
     * pieces. Neither one is filled in this class.
     */
    public static final String GENERAL_FORMAT = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<Data ver=\"1\">%s</Data>";
    public static final String ITEM_FORMAT = "<Entity>%s</Entity>";

    public static final String POST_LOGIN = "api/login";
    public static final String GET_LIST_ORDERS = "api/order_list";
    public static final String GET_MY_LIST_ORDER = "api/order_list/my";
    public static final String GET_ORDER_INFO = "api/order_info/";
    /**
     * Paths with %d or %s are templates for String.format, so formatting POST_ORDER_ITEMS with 42
     * gives api/item_edit/42. GET_ORDER_INFO has no placeholder but ends in a slash.
     */
    public static final String POST_ORDER_ITEMS = "api/item_edit/%d";
    public static final String GET_PRICE_ORDER = "api/order_price/%d";
    public static final String GET_SET_STATUS = "api/status_set/%d/%s";
    public static final String POST_TIME_WAITED = "api/time_waited/%d";
    public static final String GET_SEND_CODE = "api/put_money/%s";
    public static final String GET_RECEIPT = "api/receipt_get/%d";
    public static final String GET_CALL_ME = "api/call_me";
    public static final String POST_COORDINATES = "api/track";
    public static final String POST_COORDINATES_LIST = "api/tracks";
    public static final String GET_PRINTER_TEST = "api/test";
    public static final String GET_SET_RESPONSIBLE = "api/order_responsible_set/%d";
    public static final String GET_MY_BALANCE = "api/get_balance";
    public static final String GET_START_WORK = "api/work/start";
    public static final String GET_STOP_WORK = "api/work/stop";
    public static final String GET_LOGOUT = "api/logout";



    /**
     * An action string travels with each runner and comes back unchanged in the OnRequestFinished
     * callbacks, so one listener can tell its requests apart.
     */
    public static final String ACTION_POST_LOGIN = "action_login";
    public static final String ACTION_GET_LIST_OREDER = "action_get_list_orders";
    public static final String ACTION_GET_MY_LIST_OREDER = "action_get_my_list_orders";
    public static final String ACTION_GET_ORDER_INFO = "action_get_order_info";
    public static final String ACTION_POST_ORDER_ITEMS = "action_order_items";
    public static final String ACTION_GET_PRICE_ORDER = "action_get_price_order";
    public static final String ACTION_SET_STATUS_ID = "action_set_status";
    public static final String ACTION_POST_TIME_WAITED = "action_time_waited";
    public static final String ACTION_GET_SEND_CODE = "action_get_send_money_code";
    public static final String ACTION_GET_RECEIPT = "action_get_receipt";
    public static final String ACTION_GET_CALL_ME = "action_call_me";
    public static final String ACTION_POST_TRACK = "action_track";
    public static final String ACTION_POST_TRACK_LIST = "action_track_list";
    public static final String ACTION_GET_TEST_PRINTER = "action_get_test_printer";
    public static final String ACTION_SET_RESPONSIBLE = "action_set_responsible";
    public static final String ACTION_GET_MY_BALANCE = "action_get_my_balance";
    public static final String ACTION_GET_START_WORK = "action_start_work";
    public static final String ACTION_GET_STOP_WORK = "action_stop_work";
    public static final String ACTION_GET_LOGOUT = "action_logout";

    private CouirierApiServiceBinder mBinder;

    private BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(10);

    /**
     * With one core thread, requests run one at a time while no more than 10 wait in the queue. An
     * eleventh waiting request makes the pool start extra threads, up to 128, which run alongside
     * the first, so order is kept only below that load. Idle extra threads end after one second.
     * Past 128 running and 10 queued, the default policy rejects the task with
     * RejectedExecutionException.
     */
    private Executor SERIAL_EXECUTOR = new ThreadPoolExecutor(1,
            128, 1, TimeUnit.SECONDS, sPoolWorkQueue);

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
        // The binder is made once here, so onBind returns the same instance to every client.
        mBinder = new CouirierApiServiceBinder();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind()");
        LogSDHelper.writeLog(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind()");
        LogSDHelper.writeLog(TAG, "onRebind");
        super.onRebind(intent);
    }

    /**
     * Returns at once, and the runner's callback fires later from onPostExecute. After onDestroy
     * has shut the executor down, new tasks are rejected.
     */
    public void callApiWithRunner(CouirierApiRequestRunner requestRunner) {
        LogSDHelper.writeLog(TAG, "CallApiWithRunner; Action = " + requestRunner.getAction());
        ApiAsyncTask task = new ApiAsyncTask();
        task.executeOnExecutor(SERIAL_EXECUTOR, requestRunner);
    }

    /**
     * getService returns the service object itself, so this binder works only for clients in the
     * same process.
     */
    public class CouirierApiServiceBinder extends Binder {
        public CouirierApiService getService() {
            return CouirierApiService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind()");
        LogSDHelper.writeLog(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        LogSDHelper.writeLog(TAG, "onDestroy");
        // Requests already queued still run; then the pool's thread ends.
        ((ThreadPoolExecutor) SERIAL_EXECUTOR).shutdown();
        super.onDestroy();
    }


    class ApiAsyncTask extends SupportAsyncTask<CouirierApiRequestRunner, Void, CouirierApiRequestRunner> {


        @Override
        protected CouirierApiRequestRunner doInBackground(CouirierApiRequestRunner... params) {
            LogSDHelper.writeLog(TAG, "Request doInBackground started");
            // Only the first runner is used, and callApiWithRunner always passes exactly one.
            CouirierApiRequestRunner runner = params[0];
            runner.run();
            LogSDHelper.writeLog(TAG, "Request doInBackground finished");
            return runner;
        }

        @Override
        protected void onPostExecute(CouirierApiRequestRunner couirierApiRequestRunner) {
            super.onPostExecute(couirierApiRequestRunner);
            LogSDHelper.writeLog(TAG, "onPostExecute started");
            // The service serves as the Context for the handler, which a 401 needs in order to
            // start the splash activity.
            CouirierResponseHandler responseHandler = new CouirierResponseHandler(CouirierApiService.this, couirierApiRequestRunner);
            responseHandler.handleResponse();
        }
    }

}
