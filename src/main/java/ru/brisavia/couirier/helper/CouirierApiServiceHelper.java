/*
 * Builds the app's HTTP API requests and passes them to a bound CouirierApiService. Each request
 * method fills a CouirierApiRequestBuilder with a path, a request type and, for some, a body. It
 * then wraps the built request, an action string and the caller's OnRequestFinished in a
 * CouirierApiRequestRunner and hands that to the service through callApiWithRunner. The helper is
 * its own ServiceConnection. startWork can hold one runner until the binding completes;
 * onServiceConnected sends that runner and then notifies the optional ServiceConnectionLight
 * listener.
 */
package ru.brisavia.couirier.helper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import ru.brisavia.couirier.api.CouirierApiRequestBuilder;
import ru.brisavia.couirier.api.CouirierApiRequestRunner;
import ru.brisavia.couirier.api.CouirierApiService;
import ru.brisavia.couirier.api.OnRequestFinished;
import ru.brisavia.couirier.helper.timewaited.TimeWaitedModel;
import ru.brisavia.couirier.model.api.LocationApiModel;
import ru.brisavia.couirier.model.api.LoginApiModel;

/**
 * Helper for work with CouirierService
 *
 * Handles the binding to CouirierApiService. mApiService stays null until onServiceConnected
 * runs. Every request method except startWork calls it directly, so they must not be called
 * before the service is connected.
 */
public class CouirierApiServiceHelper implements ServiceConnection {
    private final static String TAG = "CouirierApiServiceConnection";

    /**
     * Set only in onServiceConnected and never reset to null, because onServiceDisconnected only
     * logs.
     */
    private CouirierApiService mApiService;
    /**
     * At most one runner that startWork queued while mApiService was still null;
     * onServiceConnected sends it and clears it.
     */
    private CouirierApiRequestRunner mRequestRunnerDelayed;

    /**
     * Optional listener told about a connection after any queued runner has been handed to the
     * service.
     */
    private ServiceConnectionLight mServiceConnectionLight;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "onServiceConnected()");
        LogSDHelper.writeLog(TAG, "onServiceConnected");

        // The binder must be a CouirierApiService.CouirierApiServiceBinder, otherwise the cast
        // throws ClassCastException.
        mApiService = ((CouirierApiService.CouirierApiServiceBinder) service)
                .getService();
        // The queued runner is sent before the listener is notified, so it reaches the service
        // ahead of any request the listener makes in its callback.
        if (mRequestRunnerDelayed != null) {
            mApiService.callApiWithRunner(mRequestRunnerDelayed);
            // Clearing the field keeps a later onServiceConnected from sending the same runner a
            // second time.
            mRequestRunnerDelayed = null;
        }
        if (mServiceConnectionLight != null) {
            mServiceConnectionLight.onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logs: mApiService keeps the last service object, so later calls still go to it.
        Log.i(TAG, "onServiceDisconnected()");
        LogSDHelper.writeLog(TAG, "onServiceDisconnected");
    }

    public void setServiceConnectionLight(ServiceConnectionLight serviceConnectionLight) {
        mServiceConnectionLight = serviceConnectionLight;
    }

    /**
     * The body comes from loginApiModel.buildRequestBody(), so loginApiModel must not be null.
     */
    public void login(LoginApiModel loginApiModel,
                      OnRequestFinished onRequestFinished) {
        LogSDHelper.writeLog(TAG, "login");
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        requestBuilder.setEntity(loginApiModel.buildRequestBody())
                .setPath("api/login")
                .setType(CouirierApiRequestBuilder.RequestType.POST);

        // The action string, the built request and the callback travel together in the runner that
        // the service executes.
        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_login", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    /**
     * POST with no body and no SD log entry, unlike login.
     */
    public void logout(OnRequestFinished onRequestFinished) {
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        requestBuilder.setPath("api/logout")
                .setType(CouirierApiRequestBuilder.RequestType.POST);

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_logout", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    public void callMe(OnRequestFinished onRequestFinished) {
        LogSDHelper.writeLog(TAG, "call_me");
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        requestBuilder.setPath("api/call_me")
                .setType(CouirierApiRequestBuilder.RequestType.POST);

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_call_me", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    /**
     * The flag picks both the path and the action; for example, start = false gives
     * "api/work/stop" with "action_stop_work". This is the only method here that tolerates an
     * unbound service.
     */
    public void startWork(OnRequestFinished onRequestFinished, boolean start) {
        LogSDHelper.writeLog(TAG, "start work " + Boolean.toString(start));
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        requestBuilder.setType(CouirierApiRequestBuilder.RequestType.POST);
        String action;
        if (start) {
            requestBuilder.setPath("api/work/start");
            action = "action_start_work";
        } else {
            requestBuilder.setPath("api/work/stop");
            action = "action_stop_work";
        }

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                action, requestBuilder.build(),
                onRequestFinished);
        // If the service is not bound yet, the runner is queued instead of sent. Only one is held,
        // so a second call before the connection replaces the first.
        if (mApiService != null) {
            mApiService.callApiWithRunner(requestRunner);
        } else {
            mRequestRunnerDelayed = requestRunner;
        }
    }

    public void trackLocation(LocationApiModel locationApiModel,
                              OnRequestFinished onRequestFinished) {
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        // The body comes from locationApiModel.buildRequestBody(), so locationApiModel must not be
        // null.
        requestBuilder.setEntity(locationApiModel.buildRequestBody())
                .setPath("api/track")
                .setType(CouirierApiRequestBuilder.RequestType.POST);

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_track", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    /**
     * rawData is set as the body exactly as given, so the caller must have already put the list of
     * locations into the format the server expects.
     */
    public void trackLocationList(String rawData, OnRequestFinished onRequestFinished) {
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        requestBuilder.setEntity(rawData)
                .setPath("api/tracks")
                .setType(CouirierApiRequestBuilder.RequestType.POST);

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_track_list", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    /**
     * POST with no body; only the path tells this request apart from getMyListOrders.
     */
    public void getListOrders(OnRequestFinished onRequestFinished) {
        LogSDHelper.writeLog(TAG, "getListOrders");
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        requestBuilder.setType(CouirierApiRequestBuilder.RequestType.POST)
                .setPath("api/order_list");

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_get_list_orders", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    public void getMyListOrders(OnRequestFinished onRequestFinished) {
        LogSDHelper.writeLog(TAG, "getMyListOrders");
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        requestBuilder.setType(CouirierApiRequestBuilder.RequestType.POST)
                .setPath("api/order_list/my");

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_get_my_list_orders", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    public void getOrderItemInfo(int orderItemId, OnRequestFinished onRequestFinished) {
        LogSDHelper.writeLog(TAG, "getOrderItemInfo with id = " + Integer.toString(orderItemId));
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        // The id is appended in decimal; for example, 42 gives "api/order_info/42".
        requestBuilder.setType(CouirierApiRequestBuilder.RequestType.POST)
                .setPath("api/order_info/" + Integer.toString(orderItemId));

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_get_order_info", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    public void setStatusOrder(int orderItemId, int statusId, OnRequestFinished onRequestFinished) {
        LogSDHelper.writeLog(TAG, String.format("setStatusOrder for id = %s status id = %s", Integer.toString(orderItemId), Integer.toString(statusId)));
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        // statusId indexes STATUS_ARRAY directly, so it must be between 0 and 12 or the lookup
        // throws ArrayIndexOutOfBoundsException; for example, 4 gives
        // "api/status_set/15/executing" for order 15.
        requestBuilder.setType(CouirierApiRequestBuilder.RequestType.POST)
                .setPath(String.format(
                        "api/status_set/%d/%s", orderItemId, StatusIdHelper.STATUS_ARRAY[statusId]));

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_set_status", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    public void setResponsibleOrder(int orderItemId, OnRequestFinished onRequestFinished) {
        LogSDHelper.writeLog(TAG, "setResponsibleOrder for id = " + Integer.toString(orderItemId));
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        // For example, orderItemId 7 gives "api/order_responsible_set/7".
        requestBuilder.setType(CouirierApiRequestBuilder.RequestType.POST)
                .setPath(String.format("api/order_responsible_set/%d", orderItemId));

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_set_responsible", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    public void getTestPrinter(OnRequestFinished onRequestFinished) {
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        // One of the few GET requests here; it has no body or parameters.
        requestBuilder.setType(CouirierApiRequestBuilder.RequestType.GET)
                .setPath("api/test");

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_get_test_printer", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    public void getReceipt(int orderItemId, OnRequestFinished onRequestFinished) {
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        // GET with the id in the path; for example, 9 gives "api/receipt_get/9".
        requestBuilder.setType(CouirierApiRequestBuilder.RequestType.GET)
                .setPath(String.format("api/receipt_get/%d", orderItemId));

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_get_receipt", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    public void sendUpdateItems(int orderItemId, String rawItems, OnRequestFinished onRequestFinished) {
        LogSDHelper.writeLog(TAG, "sendUpdateItems");
        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();
        // rawItems goes out as the body unchanged, and the order id goes into the path.
        requestBuilder.setEntity(rawItems)
                .setPath(String.format("api/item_edit/%d", orderItemId))
                .setType(CouirierApiRequestBuilder.RequestType.POST);

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_order_items", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    public void getMyBalance(OnRequestFinished onRequestFinished) {
        LogSDHelper.writeLog(TAG, "getMyBalance");
        CouirierApiRequestBuilder builder = new CouirierApiRequestBuilder();

        // POST with no body.
        builder.setPath("api/get_balance").setType(CouirierApiRequestBuilder.RequestType.POST);

        CouirierApiRequestRunner runner = new CouirierApiRequestRunner(
                "action_get_my_balance",
                builder.build(), onRequestFinished);
        mApiService.callApiWithRunner(runner);
    }

    /**
     * The callback comes first in the parameter list here, unlike most other methods.
     */
    public void sendCode(OnRequestFinished onRequestFinished, String code) {
        LogSDHelper.writeLog(TAG, "sendCode");
        CouirierApiRequestBuilder builder = new CouirierApiRequestBuilder();

        // The code is inserted with %s exactly as given; for example, "123" gives
        // "api/put_money/123".
        builder.setPath(String.format("api/put_money/%s", code))
                .setType(CouirierApiRequestBuilder.RequestType.GET);

        CouirierApiRequestRunner runner = new CouirierApiRequestRunner(
                "action_get_send_money_code",
                builder.build(), onRequestFinished);
        mApiService.callApiWithRunner(runner);
    }

    public void sendTimeWaited(int orderItemId, TimeWaitedModel.Type type, int timeInSeconds, OnRequestFinished onRequestFinished) {
        // type.toString() is called for the log, so a null type throws NullPointerException before
        // any request is built.
        Log.d(TAG, String.format("sendTimeWaited(orderItemId = %d, type = %s, seconds = %d)", orderItemId, type.toString(), timeInSeconds));

        CouirierApiRequestBuilder requestBuilder = new CouirierApiRequestBuilder();

        // The wait type and seconds are packed into a TimeWaitedModel whose buildRequestBody
        // supplies the POST body.
        TimeWaitedModel timeWaitedModel = new TimeWaitedModel(type, timeInSeconds);
        requestBuilder.setEntity(timeWaitedModel.buildRequestBody())
                .setPath(String.format("api/time_waited/%d", orderItemId))
                .setType(CouirierApiRequestBuilder.RequestType.POST);

        CouirierApiRequestRunner requestRunner = new CouirierApiRequestRunner(
                "action_time_waited", requestBuilder.build(),
                onRequestFinished);

        mApiService.callApiWithRunner(requestRunner);
    }

    /**
     * Light service connection. We only told that service was connected is called
     */
    public interface ServiceConnectionLight {
        /**
         * onServiceConnected is called
         */
        void onServiceConnected();
    }
}
