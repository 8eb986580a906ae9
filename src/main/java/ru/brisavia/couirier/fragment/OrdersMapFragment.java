/*
 * Shows orders as pins on a Yandex map, and each pin's balloon loads that order's details from the
 * API. The balloon's button then loads the details, takes an active order, or opens the order's
 * info. setOrderList only stores the list while the fragment has no activity, and onCreateView
 * replays it later; otherwise it swaps the old overlay for one built by updateOverlayObjects.
 * Every balloon shares the fragment's mOrderInfoModel, progress dialog and API helper.
 * setApiServiceHelper must run before any balloon opens or is tapped, because the helper is used
 * without a null check. In SingleObject mode the host is cast to OrderInfoActivity, and onDestroy
 * hands it the last loaded details.
 */
package ru.brisavia.couirier.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.brisavia.couirier.OrderInfoActivity;
import ru.brisavia.couirier.R;
import ru.brisavia.couirier.api.OnRequestFinished;
import ru.brisavia.couirier.api.parser.OrderInfoParser;
import ru.brisavia.couirier.helper.CouirierApiServiceHelper;
import ru.brisavia.couirier.helper.DialogHelper;
import ru.brisavia.couirier.helper.LogSDHelper;
import ru.brisavia.couirier.helper.ProgressDialogHelper;
import ru.brisavia.couirier.helper.StatusIdHelper;
import ru.brisavia.couirier.helper.ToastHelper;
import ru.brisavia.couirier.model.OrderInfoModel;
import ru.brisavia.couirier.model.OrderListItemModel;
import ru.brisavia.couirier.model.api.ErrorApiModel;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OrdersMapFragment extends Fragment {

    /**
     * Tag passed to LogSDHelper when a status change succeeds.
     */
    public static final String TAG = "Order Map Fragment";

    private MapView mYandexMapView;
    private MapController mYandexMapController;
    /**
     * Kept so that the next setOrderList can remove this overlay before a new one is built.
     */
    private Overlay mOrdersOverlay;
    private List<OrderListItemModel> mOrderList = new ArrayList<OrderListItemModel>();
    /**
     * Set when setOrderList ran before an activity was attached; onCreateView then replays the
     * stored list and mode once the map controller exists.
     */
    private boolean isNotAttchahed = false;

    /**
     * Mode from the last setOrderList call; it decides pin centring, where onDestroy delivers
     * details and what the balloon button does for a non-active order.
     */
    private MAP_MODE mMapMode;

    private ProgressDialogHelper mProgressDialogHelper;
    private CouirierApiServiceHelper mCouirierApiServiceHelper;

    /**
     * Details last loaded by any balloon; all balloons read and overwrite this one field.
     */
    private OrderInfoModel mOrderInfoModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_map, container, false);

        mYandexMapView = (MapView) v.findViewById(R.id.map);
        mYandexMapView.showBuiltInScreenButtons(true);

        mYandexMapController = mYandexMapView.getMapController();

        // By now the activity is attached, so the replay takes the branch of setOrderList that
        // builds the overlay.
        if (isNotAttchahed) {
            setOrderList(mOrderList, mMapMode);
        }

        // The dialog is shared by all balloons; it is shown on button taps and dismissed by their
        // request callbacks.
        mProgressDialogHelper = new ProgressDialogHelper(getActivity());
        mProgressDialogHelper.initProgressDialog(getString(R.string.title_pd_load_order_info),
                getString(R.string.message_pd_login));

        return v;
    }

    /**
     * Stores the text in the arguments under the key "msg".
     */
    public static OrdersMapFragment newInstance(String text) {
        OrdersMapFragment f = new OrdersMapFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);
        f.setArguments(b);
        return f;
    }

    /**
     * The attached branch uses mYandexMapController, so it relies on onCreateView having set up
     * the map.
     */
    public void setOrderList(List<OrderListItemModel> ordersList, MAP_MODE mapMode) {
        mMapMode = mapMode;
        if (getActivity() == null) {
            this.mOrderList = ordersList;
            isNotAttchahed = true;

        } else {
            isNotAttchahed = false;

            this.mOrderList = ordersList;

            // Without this removal, pins from the previous list would stay on the map under the
            // new ones.
            if (mOrdersOverlay != null) {
                mYandexMapController.getOverlayManager().removeOverlay(mOrdersOverlay);
            }

            updateOverlayObjects();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only in SingleObject mode, and only after some balloon has loaded details, does the host
        // activity get them back.
        if (mMapMode == MAP_MODE.SingleObject) {
            if (mOrderInfoModel != null)
                ((OrderInfoActivity) getActivity()).setOrderInfo(mOrderInfoModel);
        }
    }

    /**
     * Builds a new overlay from mOrderList; an empty list still adds an empty overlay and
     * repaints.
     */
    private void updateOverlayObjects() {
        Resources res = getResources();
        mOrdersOverlay = new Overlay(mYandexMapController);

        Drawable drawablePin = res.getDrawable(R.drawable.map_pin);

        for (OrderListItemModel orderListItemModel : mOrderList) {

            // Orders with a missing coordinate string get no pin.
            if (orderListItemModel.getLatitudeFrom() != null && orderListItemModel.getLongitudeFrom() != null) {
                double lon = Double.parseDouble(orderListItemModel.getLongitudeFrom());
                double lat = Double.parseDouble(orderListItemModel.getLatitudeFrom());

                // Only the exact pair (0.0, 0.0) is treated as no location; (0.0, 37.6) is still
                // drawn.
                if (lon == 0.0 && lat == 0.0) {
                    continue;
                }
                OverlayItem overlayItem = new OverlayItem(new GeoPoint(lat, lon), drawablePin);

                // Each balloon is its own balloon listener and, through initOnClickListener, its
                // own button listener, so events reach the instance for that order.
                OrderBallonItem balloonItem = new OrderBallonItem(getActivity(), overlayItem.getGeoPoint(), orderListItemModel);
                balloonItem.initOnClickListener();
                balloonItem.setOnBalloonListener(balloonItem);

                overlayItem.setBalloonItem(balloonItem);

                mOrdersOverlay.addOverlayItem(overlayItem);

                // With several orders the map animates to each pin in turn and ends on the last
                // one drawn.
                if (mMapMode == MAP_MODE.SingleObject) {
                    mYandexMapController.setPositionAnimationTo(new GeoPoint(lat, lon));
                }

            }
        }

        // The overlay is added once, after all items, then a repaint is requested.
        mYandexMapController.getOverlayManager().addOverlay(mOrdersOverlay);
        mYandexMapController.notifyRepaint();
    }


    public void setApiServiceHelper(CouirierApiServiceHelper couirierApiServiceHelper) {
        mCouirierApiServiceHelper = couirierApiServiceHelper;
    }

    public enum MAP_MODE {
        SingleObject, ListObjects
    }

    /**
     * Balloon for one order. It reads and writes the fragment's single mOrderInfoModel, so
     * whichever balloon loaded last decides what onDestroy acts on; the button acts only on
     * details of the balloon's own order.
     */
    private class OrderBallonItem extends BalloonItem implements OnBalloonListener, OnRequestFinished {

        private Button mGetOrderButton;

        private TextView mTvItemId;
        private TextView mTvStatus;
        private TextView mTvCreateDate;
        private TextView mTvPayementStatus;
        private TextView mTvPaymentMethod;
        private TextView mTvAddressFrom;
        private TextView mTvAddressTo;
        private TextView mTvClientFrom;
        private TextView mTvClientTo;
        private TextView mTvPhoneFrom;
        private TextView mTvPhoneTo;
        private TextView mTvDateFrom;
        private TextView mTvDateTo;
        private TextView mTvCommentFrom;
        private TextView mTvCommentTo;


        /**
         * The list item whose id is used for every detail request this balloon makes.
         */
        private OrderListItemModel mOrderListItemModel;

        private Context mContext;

        /**
         * Read for the "is_work_on" flag that gates the button.
         */
        private SharedPreferences mSharedPreferences;

        /**
         * Private base constructor; the public one chains here and then adds the list item.
         */
        private OrderBallonItem(Context context, GeoPoint geoPoint) {
            super(context, geoPoint);
            mContext = context;
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        }

        public OrderBallonItem(Context context, GeoPoint geoPoint, OrderListItemModel orderListItemModel) {
            this(context, geoPoint);

            mOrderListItemModel = orderListItemModel;
        }


        @Override
        public void inflateView(Context context) {
            // Assigns the inherited model view and caches its children; setOrderInfoModel writes
            // into these views.
            model = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.ballon_order, null);

            mTvItemId = (TextView) model.findViewById(R.id.tvOrderId);
            mTvStatus = (TextView) model.findViewById(R.id.tvStatus);
            mTvCreateDate = (TextView) model.findViewById(R.id.tvCreatedDate);
            mTvPayementStatus = (TextView) model.findViewById(R.id.tvPaymentStatusName);
            mTvPaymentMethod = (TextView) model.findViewById(R.id.tvPaymentMethodName);
            mTvAddressFrom = (TextView) model.findViewById(R.id.tvAddressFrom);
            mTvAddressTo = (TextView) model.findViewById(R.id.tvAddressTo);
            mTvClientFrom = (TextView) model.findViewById(R.id.tvClientFrom);
            mTvClientTo = (TextView) model.findViewById(R.id.tvClientTo);
            mTvPhoneFrom = (TextView) model.findViewById(R.id.tvPhoneFrom);
            mTvPhoneTo = (TextView) model.findViewById(R.id.tvPhoneTo);
            mTvDateFrom = (TextView) model.findViewById(R.id.tvDateFrom);
            mTvDateTo = (TextView) model.findViewById(R.id.tvDateTo);
            mTvCommentFrom = (TextView) model.findViewById(R.id.tvCommentFrom);
            mTvCommentTo = (TextView) model.findViewById(R.id.tvCommentTo);

            mGetOrderButton = (Button) model.findViewById(R.id.getOrderBtn);
        }

        /**
         * Fills the views from the shared mOrderInfoModel, not from the list item; it is called
         * only after a reply that parsed to a non-null order.
         */
        private void setOrderInfoModel() {
            mTvItemId.setText(Integer.toString(mOrderInfoModel.getId()));
            mTvStatus.setText(mOrderInfoModel.getStatusName());
            mTvCreateDate.setText(mOrderInfoModel.getCreatedDay());
            mTvPayementStatus.setText(mOrderInfoModel.getPaymentStatus());
            mTvPaymentMethod.setText(mOrderInfoModel.getPaymentMethodName());

            mTvClientFrom.setText(mOrderInfoModel.getClientFrom());

            // Nothing here makes a hidden phone view visible again, so for this balloon it stays
            // hidden after one empty value.
            if (TextUtils.isEmpty(mOrderInfoModel.getPhoneFrom())) {
                mTvPhoneFrom.setVisibility(View.GONE);
            } else {
                mTvPhoneFrom.setText(mOrderInfoModel.getPhoneFrom());
            }

            mTvAddressFrom.setText(mOrderInfoModel.getAdressFrom());
            String addressFrom;
            // Example: address "Main St 5" with apartment "12" gives "Main St 5 <tvAppartment
            // text>. 12"; with no apartment the address alone is shown.
            if (!TextUtils.isEmpty(mOrderInfoModel.getAppartmentFrom()))
                addressFrom = String.format("%s %s. %s", mOrderInfoModel.getAdressFrom(), getString(R.string.tvAppartment), mOrderInfoModel.getAppartmentFrom());
            else
                addressFrom = mOrderInfoModel.getAdressFrom();

            mTvAddressFrom.setText(addressFrom);

            mTvDateFrom.setText(mOrderInfoModel.getDateFrom());
            mTvCommentFrom.setText(mOrderInfoModel.getCommentFrom());

            mTvClientTo.setText(mOrderInfoModel.getClientTo());
            if (TextUtils.isEmpty(mOrderInfoModel.getPhoneTo())) {
                mTvPhoneTo.setVisibility(View.GONE);
            } else {
                mTvPhoneTo.setText(mOrderInfoModel.getPhoneTo());
            }

            String addressTo;

            if (!TextUtils.isEmpty(mOrderInfoModel.getAppartmentTo()))
                addressTo = String.format("%s %s. %s", mOrderInfoModel.getAddresTo(), getString(R.string.tvAppartment),
                        mOrderInfoModel.getAppartmentTo());
            else
                addressTo = mOrderInfoModel.getAddresTo();

            mTvAddressTo.setText(addressTo);
            mTvDateTo.setText(mOrderInfoModel.getDateTo());

            mTvCommentTo.setText(mOrderInfoModel.getCommentTo());


            updateOrderBtn();

            // Marks the balloon as changed so the repaint uses the new text.
            setChange(true);
            mYandexMapView.getMapController().notifyRepaint();

            // nudge the map center slightly so the changed balloon gets redrawn
            GeoPoint geoPoint = mYandexMapView.getMapController().getMapCenter();
            geoPoint.setLat(geoPoint.getLat() + 0.00001);
            geoPoint.setLon(geoPoint.getLon() + 0.00001);

            mYandexMapView.getMapController().setPositionAnimationTo(geoPoint);

        }

        /**
         * An ACTIVE status gives the get_order label and any other status gives
         * navigate_order_info; it does nothing before details load or before the view is inflated.
         */
        private void updateOrderBtn() {
            if (mOrderInfoModel != null) {
                if (mGetOrderButton != null) {
                    if (mOrderInfoModel.getStatusId() != StatusIdHelper.ACTIVE) {
                        mGetOrderButton.setText(R.string.navigate_order_info);
                    } else {
                        mGetOrderButton.setText(R.string.get_order);
                    }
                }
            }
        }

        /**
         * Routes taps on the button to this balloon's onBalloonViewClick.
         */
        private void initOnClickListener() {
            setOnBalloonViewClickListener(R.id.getOrderBtn, OrderBallonItem.this);
        }


        @Override
        public void onBalloonViewClick(BalloonItem item, View view) {

            if (view.getId() == R.id.getOrderBtn) {
                // With work mode off (the default when the key is absent) only an alert is shown
                // and no request is made.
                if (!mSharedPreferences.getBoolean("is_work_on", false)) {
                    DialogHelper.showAlertDialog(mContext, getString(R.string.attention),
                            getString(R.string.alert_dialog_work_start));
                } else {

                    // Details of this balloon's order not here yet, or another balloon's came
                    // after them: they are loaded again, and the next tap acts on them.
                    if (mOrderInfoModel == null || mOrderInfoModel.getId() != mOrderListItemModel.getId()) {
                        mProgressDialogHelper.show();
                        mCouirierApiServiceHelper.getOrderItemInfo(mOrderListItemModel.getId(), this);
                    }
                    /**
                     * Если заказ можно взять, то берем его
                     */
                    else if (mOrderInfoModel.getStatusId() == StatusIdHelper.ACTIVE) {
                        // After this succeeds, onRequestSucced reloads the details; the new status
                        // relabels the button, so the next tap navigates.
                        mProgressDialogHelper.show();
                        mCouirierApiServiceHelper.setResponsibleOrder(mOrderInfoModel.getId(), this);
                    }
                    /**
                     * Иначе переходим к информации о заказе
                     */
                    else {
                        // ListObjects opens a new OrderInfoActivity with the details parcelled
                        // under "bundle_order_info"; SingleObject gives them to the host and
                        // leaves the map.
                        if (mMapMode == MAP_MODE.ListObjects) {
                            Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("bundle_order_info", mOrderInfoModel);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            ((OrderInfoActivity) getActivity()).setOrderInfo(mOrderInfoModel);
                            getActivity().onBackPressed();
                        }
                    }
                }

            }
        }

        @Override
        public void onBalloonShow(BalloonItem balloonItem) {

        }

        @Override
        public void onBalloonHide(BalloonItem balloonItem) {

        }

        @Override
        public void onBalloonAnimationStart(BalloonItem balloonItem) {
            // Opening the balloon starts a detail load without showing the dialog; the reply fills
            // the balloon through onRequestSucced.
            mCouirierApiServiceHelper.getOrderItemInfo(mOrderListItemModel.getId(), this);
        }

        @Override
        public void onBalloonAnimationEnd(BalloonItem balloonItem) {

        }

        @Override
        public int compareTo(Object another) {
            // Every balloon compares equal to any other object.
            return 0;
        }

        @Override
        public void onRequestSucced(String action, int code, String resp) {
            // Replies that arrive after the fragment has lost its activity are dropped and the
            // dialog is left as it is.
            if (getActivity() != null) {

                if (action.equals("action_get_order_info")) {

                    OrderInfoParser orderInfoParser = new OrderInfoParser(resp);
                    orderInfoParser.parse();
                    // A reply that gives no order leaves the balloon as it is.
                    OrderInfoModel orderInfoModel = orderInfoParser.getOrderInfo();
                    if (orderInfoModel != null) {
                        mOrderInfoModel = orderInfoModel;
                        setOrderInfoModel();
                    }

                    // The dialog is dismissed even when the reply held no order.
                    mProgressDialogHelper.dismiss();
                } else if (action.equals("action_set_responsible")) {
                    // After a status change the details are reloaded for this balloon's order, and
                    // the dialog stays up until that reply.
                    LogSDHelper.writeLog(TAG, "Set Status responsible succed");
                    mCouirierApiServiceHelper.getOrderItemInfo(mOrderListItemModel.getId(), this);
                } else if (action.equals("action_set_status")) {
                    LogSDHelper.writeLog(TAG, "Set Status Id succed");
                    mCouirierApiServiceHelper.getOrderItemInfo(mOrderListItemModel.getId(), this);
                }
            }
        }

        @Override
        public void onRequsetFailed(String action, int code, ErrorApiModel errorApiModel) {
            if (getActivity() != null) {
                // Any failed action, the detail load included, ends the dialog and shows the error
                // model with error_occured as the fallback text.
                mProgressDialogHelper.dismiss();

                ToastHelper.showErrorMessage(getActivity(), errorApiModel, getString(R.string.error_occured));
            }
        }
    }
}
