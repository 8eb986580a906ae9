/*
 * Shows one courier order, received as a parcelable in the starting intent, and lets the courier
 * move it through its statuses with two bottom buttons while a shared timer tracks waiting time.
 * onCreate fills the table, bottom panel and timer panel from the model and then binds the API
 * service; every request made here reports back through onRequestSucced or onRequsetFailed, keyed
 * by an action string. Status changes and item edits are each followed by a fresh order-info
 * request, whose parsed result replaces mOrderInfoModel and rebuilds all three panels. With the
 * show-only action, buttons and timer are hidden and the courier's balance is fetched once the
 * service connects.
 */
package ru.brisavia.couirier;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import ru.brisavia.couirier.api.CouirierApiService;
import ru.brisavia.couirier.api.OnRequestFinished;
import ru.brisavia.couirier.api.parser.OrderInfoParser;
import ru.brisavia.couirier.fragment.OrdersMapFragment;
import ru.brisavia.couirier.helper.CouirierApiServiceHelper;
import ru.brisavia.couirier.helper.DialogHelper;
import ru.brisavia.couirier.helper.LogSDHelper;
import ru.brisavia.couirier.helper.ProgressDialogHelper;
import ru.brisavia.couirier.helper.StatusIdHelper;
import ru.brisavia.couirier.helper.TextViewHelper;
import ru.brisavia.couirier.helper.ToastHelper;
import ru.brisavia.couirier.helper.itemeditor.ItemEditor;
import ru.brisavia.couirier.helper.itemeditor.OnItemEditorFinishedListener;
import ru.brisavia.couirier.helper.timewaited.OnTimerTickListener;
import ru.brisavia.couirier.helper.timewaited.TimeWaitedModel;
import ru.brisavia.couirier.helper.timewaited.TimerSingleton;
import ru.brisavia.couirier.model.OrderInfoModel;
import ru.brisavia.couirier.model.OrderListItemModel;
import ru.brisavia.couirier.model.OrderPositionModel;
import ru.brisavia.couirier.model.api.ErrorApiModel;

/**
 * Implements OnRequestFinished so that every helper call passing this activity reports its result
 * to onRequestSucced or onRequsetFailed.
 */
public class OrderInfoActivity extends FragmentActivity implements OnRequestFinished {

    private final static String TAG = "OrderInfoActivity";

    /**
     * Extra key under which onCreate reads the order, and under which openPaymentActivity passes
     * the same model on to PaymentActivity.
     */
    public final static String BUNDLE_ORDER_INFO = "bundle_order_info";
    /**
     * When the intent carries this action, the screen is read-only: no status buttons, no timer
     * panel, and the balance line is shown instead.
     */
    public final static String ACTION_ORDER_ONLY_SHOW = "action_order_show";

    private OrderInfoModel mOrderInfoModel;
    private SharedPreferences mSharedPreferences;
    private CouirierApiServiceHelper mCouirierApiServiceHelper;
    private ProgressDialogHelper mProgressDialogHelper;
    /**
     * Built once in the constructor, so each time the map is opened the same fragment instance is
     * added; the Up handler checks isAdded on it.
     */
    private OrdersMapFragment mOrdersMapFragment;
    /**
     * Stays null when the intent has no action or an empty one; every check calls equals on the
     * constant, so null simply means full mode.
     */
    private String mAction;

    /**
     * Last status asked for by changeStatus; for every status except EXECUTING the request sends
     * this value minus one.
     */
    private int mChangedStatusId = 1;
    /**
     * Set by openPaymentActivity so that onStart re-fetches the order on return from
     * PaymentActivity; nothing resets it, so every later onStart also refreshes.
     */
    private boolean mShouldUpdate = false;

    /**
     * The map fragment exists before onCreate runs, so the Up handler and click listener can use
     * it without a null check.
     */
    public OrderInfoActivity()
    {
        mOrdersMapFragment = new OrdersMapFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sends one screen-view hit to the Analytics tracker held by the application object.
        Tracker t = ((CouirierApplication) getApplication()).getTracker();
        t.setScreenName("Order Info Screen");
        t.send(new HitBuilders.AppViewBuilder().build());

        setContentView(R.layout.activity_order_info);
        // The action must be read before the init methods below, because initBottomPanel and
        // initTimerLayour branch on mAction.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getAction())) {
            mAction = getIntent().getAction();
        }

        LogSDHelper.writeLog(TAG, "onCreate");

        initActionBar();

        // getExtras is used without a null check. If no model was passed, the activity toasts and
        // finishes without binding, leaving mCouirierApiServiceHelper null, which onDestroy relies
        // on.
        mOrderInfoModel = getIntent().getExtras().getParcelable(BUNDLE_ORDER_INFO);
        if (mOrderInfoModel == null) {
            ToastHelper.showMessage(OrderInfoActivity.this, getString(R.string.error_occured));
            finish();
        } else {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            initTableView();
            initBottomPanel();
            initTimerLayour();

            mProgressDialogHelper = new ProgressDialogHelper(this);
            mCouirierApiServiceHelper = new CouirierApiServiceHelper();

            // The map fragment is given the same helper, so its requests go through this
            // activity's service connection.
            mOrdersMapFragment.setApiServiceHelper(mCouirierApiServiceHelper);

            // The balance request is made from the connection callback, so it is sent only after
            // the service is bound, and only in show-only mode.
            mCouirierApiServiceHelper.setServiceConnectionLight(new CouirierApiServiceHelper.ServiceConnectionLight() {
                @Override
                public void onServiceConnected() {
                    if (ACTION_ORDER_ONLY_SHOW.equals(mAction)) {
                        mCouirierApiServiceHelper.getMyBalance(OrderInfoActivity.this);
                    }
                }
            });

            // BIND_AUTO_CREATE creates the service if it is not running; the helper doubles as the
            // ServiceConnection and is unbound in onDestroy.
            bindService(new Intent(this, CouirierApiService.class), mCouirierApiServiceHelper, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Sets the title and turns on the Up arrow, whose clicks arrive in onOptionsItemSelected as
     * android.R.id.home.
     */
    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getResources().getString(R.string.order_info_activity));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On Up, an open map is removed and control falls through to the super call, so the order
        // screen stays; with no map shown the activity finishes and returns true.
        switch (item.getItemId()) {
            case android.R.id.home: {
                if (mOrdersMapFragment != null && mOrdersMapFragment.isAdded()) {
                    getSupportFragmentManager().beginTransaction().remove(mOrdersMapFragment).commit();
                } else {
                    finish();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes every field of mOrderInfoModel into the table; it is called again after each refresh,
     * so each setText overwrites what the previous model showed.
     */
    private void initTableView() {
        TextView tvId = (TextView)findViewById(R.id.tvOrderId);
        TextView tvStatus = (TextView)findViewById(R.id.tvStatus);
        TextView tvWhatIsIt = (TextView) findViewById(R.id.tvWhatIsIt);
        TextView tvCreatedDay = (TextView) findViewById(R.id.tvCreatedDay);
        TextView tvPaymentStatus = (TextView) findViewById(R.id.tvPaymentStatusName);
        TextView tvPaymentMethodName = (TextView) findViewById(R.id.tvPaymentMethodName);

        TextView tvSummOrder = (TextView)findViewById(R.id.tvSummOrder);
        TextView tvReword = (TextView) findViewById(R.id.tvReword);
        TextView tvTotalWeight = (TextView) findViewById(R.id.tvTotalWeight);

        TextView tvClientFrom = (TextView)findViewById(R.id.tvClientFrom);
        TextView tvPhoneFrom = (TextView)findViewById(R.id.tvPhoneFrom);
        TextView tvAddressFrom = (TextView)findViewById(R.id.tvAddressFrom);
        TextView tvDateFrom = (TextView)findViewById(R.id.tvDateFrom);
        TextView tvCommentFrom = (TextView)findViewById(R.id.tvCommentFrom);

        TextView tvClientTo = (TextView)findViewById(R.id.tvClientTo);
        TextView tvPhoneTo = (TextView)findViewById(R.id.tvPhoneTo);
        TextView tvAddressTo = (TextView)findViewById(R.id.tvAddressTo);
        TextView tvDateTo = (TextView)findViewById(R.id.tvDateTo);
        TextView tvCommentTo = (TextView)findViewById(R.id.tvCommentTo);

        TableRow trPhoneFrom = (TableRow)findViewById(R.id.trPhoneFrom);
        TableRow trPhoneTo = (TableRow)findViewById(R.id.trPhoneTo);
        TableRow trReword = (TableRow)findViewById(R.id.trReword);

        tvId.setText(Integer.toString(mOrderInfoModel.getId()));
        tvWhatIsIt.setText(mOrderInfoModel.getDescription());
        tvStatus.setText(mOrderInfoModel.getStatusName());
        tvCreatedDay.setText(mOrderInfoModel.getCreatedDay());
        tvPaymentStatus.setText(mOrderInfoModel.getPaymentStatus());
        tvPaymentMethodName.setText(mOrderInfoModel.getPaymentMethodName());

        tvClientFrom.setText(mOrderInfoModel.getClientFrom());

        // Both phone rows are always hidden, so the phone views are never filled.
        trPhoneFrom.setVisibility(View.GONE);

        tvAddressFrom.setText(mOrderInfoModel.getAdressFrom());

        // With an apartment, the address becomes address, the tvAppartment text, a dot and the
        // apartment: address "Lenina 5" and apartment "12" give "Lenina 5 <text>. 12". Without one
        // the bare address is used.
        String addressFrom;
        if (!TextUtils.isEmpty(mOrderInfoModel.getAppartmentFrom())) {
            addressFrom = String.format("%s %s. %s", mOrderInfoModel.getAdressFrom(), getString(R.string.tvAppartment),
                    mOrderInfoModel.getAppartmentFrom());
        } else {
            addressFrom = mOrderInfoModel.getAdressFrom();
        }

        tvAddressFrom.setText(addressFrom);

        tvDateFrom.setText(mOrderInfoModel.getDateFrom());
        tvCommentFrom.setText(mOrderInfoModel.getCommentFrom());

        tvSummOrder.setText(mOrderInfoModel.getSum());

        tvClientTo.setText(mOrderInfoModel.getClientTo());

        trPhoneTo.setVisibility(View.GONE);

        String addressTo;
        if (!TextUtils.isEmpty(mOrderInfoModel.getAppartmentTo())) {
            addressTo = String.format("%s %s. %s", mOrderInfoModel.getAddresTo(), getString(R.string.tvAppartment),
                    mOrderInfoModel.getAppartmentTo());
        } else {
            addressTo = mOrderInfoModel.getAddresTo();
        }

        tvAddressTo.setText(addressTo);

        tvDateTo.setText(mOrderInfoModel.getDateTo());
        tvCommentTo.setText(mOrderInfoModel.getCommentTo());

        // The reward row is hidden only when the reward is exactly 0; otherwise Double.toString
        // shows it, so 150 appears as "150.0".
        if (mOrderInfoModel.getReword() == 0) {
            trReword.setVisibility(View.GONE);
        } else {
            trReword.setVisibility(View.VISIBLE);
            tvReword.setText(Double.toString(mOrderInfoModel.getReword()));
        }

        // The weight resource is a format string into which the order's total weight is
        // substituted.
        tvTotalWeight.setText(String.format(getString(R.string.weight), mOrderInfoModel.getWeight()));
        initOrderPositionItems();
    }

    /**
     * Rebuilds the list of order positions under layoutOrderPositionsItems from the model's
     * position list.
     */
    private void initOrderPositionItems() {
        LinearLayout layoutPositions = (LinearLayout) findViewById(R.id.layoutOrderPositions);

        if (mOrderInfoModel.getOrderPositionItems() == null
                || mOrderInfoModel.getOrderPositionItems().isEmpty()) {
            layoutPositions.setVisibility(View.GONE);
        } else {
            LinearLayout layoutPositionsItems = (LinearLayout) findViewById(R.id.layoutOrderPositionsItems);
            // Old rows are removed first so that a refresh does not append a second copy of every
            // position.
            layoutPositionsItems.removeAllViews();
            for (OrderPositionModel orderPositionModel : mOrderInfoModel.getOrderPositionItems()) {
                TableRow trPositionRow = (TableRow) View.inflate(this, R.layout.order_position_row, null);
                TextView tvPositionName = (TextView) trPositionRow.findViewById(R.id.tvPositionName);
                TextView tvPositionQuantity = (TextView) trPositionRow.findViewById(R.id.tvPositionQuantity);
                TextView tvPositionSumm = (TextView) trPositionRow.findViewById(R.id.tvPositionSumm);
                tvPositionName.setText(orderPositionModel.getName());
                // Quantity and weight are both passed as strings into the quanitityAndWeight
                // format, e.g. quantity 3 and weight 0.5 as "3" and "0.5".
                tvPositionQuantity.setText(String.format(getString(R.string.quanitityAndWeight),
                        Integer.toString(orderPositionModel.getQuantity()),
                        Double.toString(orderPositionModel.getWeight())));
                // Line total is price times quantity: price 49.5 and quantity 2 show "99.0".
                tvPositionSumm.setText(Double.toString(orderPositionModel.getPrice() * orderPositionModel.getQuantity()));
                // Positions whose active flag is 0 are struck through in all three cells rather
                // than removed.
                boolean isStrike = orderPositionModel.getActive() == 0;
                TextViewHelper.setTextViewStrike(tvPositionName, isStrike);
                TextViewHelper.setTextViewStrike(tvPositionQuantity, isStrike);
                TextViewHelper.setTextViewStrike(tvPositionSumm, isStrike);
                layoutPositionsItems.addView(trPositionRow);
            }
        }
    }

    /**
     * Chooses whether the status buttons are shown at all, then hands labelling and click handling
     * to the two methods below.
     */
    private void initBottomPanel() {
        final Button btnLeft = (Button) findViewById(R.id.btnLeft);
        final Button btnRight = (Button) findViewById(R.id.btnRight);

        if (ACTION_ORDER_ONLY_SHOW.equals(mAction)) {
            btnLeft.setVisibility(View.GONE);
            btnRight.setVisibility(View.GONE);
        } else {

            // Only these six statuses get buttons; for any other status the whole button row is
            // hidden.
            if (mOrderInfoModel.getStatusId() == StatusIdHelper.ACTIVE || mOrderInfoModel.getStatusId() == StatusIdHelper.EXECUTING
                    || mOrderInfoModel.getStatusId() == StatusIdHelper.PAID || mOrderInfoModel.getStatusId() == StatusIdHelper.CARRY
                    || mOrderInfoModel.getStatusId() == StatusIdHelper.EXECUTED || mOrderInfoModel.getStatusId() == StatusIdHelper.CLOSED) {

                // For a closed order the right button is hidden, and the left one too whenever the
                // receipt status is empty, whatever the receipt setting is.
                if (mOrderInfoModel.getStatusId() == StatusIdHelper.CLOSED) {
                    btnRight.setVisibility(View.INVISIBLE);

                    if (mOrderInfoModel.getApiConfig().getReceipt().equalsIgnoreCase("disabled")
                            && TextUtils.isEmpty(mOrderInfoModel.getReceiptStatus())) {
                        btnLeft.setVisibility(View.INVISIBLE);
                    }

                    if (TextUtils.isEmpty(mOrderInfoModel.getReceiptStatus())) {
                        btnLeft.setVisibility(View.INVISIBLE);
                    }
                }

                initButtonsView(btnLeft, btnRight);
                initButtonsClickListener(btnLeft, btnRight);
            } else {
                LinearLayout tableRow = (LinearLayout) findViewById(R.id.tableRowBtns);
                tableRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Labels and enables the two buttons for the current status. For ACTIVE, left opens the map
     * and right takes the order; the timer check below does not apply to that branch.
     */
    private void initButtonsView(Button left, Button right) {
        if (mOrderInfoModel.getStatusId() == StatusIdHelper.ACTIVE) {
            left.setText(getString(R.string.btn_map));
            right.setText(getString(R.string.btn_get_order));
            right.setEnabled(true);
        } else {
            // While executing, only the carry button is usable; the executed button is disabled
            // until the status becomes CARRY.
            if (mOrderInfoModel.getStatusId() == StatusIdHelper.EXECUTING) {
                left.setText(getString(R.string.btn_carry));
                left.setEnabled(true);
                right.setText(getString(R.string.btn_executed));
                right.setEnabled(false);
            } else if (mOrderInfoModel.getStatusId() == StatusIdHelper.CARRY) {
                right.setText(getString(R.string.btn_executed));
                right.setEnabled(true);
                left.setText(R.string.btn_get_pay);
                left.setEnabled(false);
            } else if (mOrderInfoModel.getStatusId() == StatusIdHelper.EXECUTED) {
                left.setText(getString(R.string.btn_get_pay));
                left.setEnabled(true);
                right.setText(R.string.btn_end_order);
                right.setEnabled(false);
            } else if (mOrderInfoModel.getStatusId() == StatusIdHelper.PAID || mOrderInfoModel.getStatusId() == StatusIdHelper.CLOSED) {
                if (TextUtils.isEmpty(mOrderInfoModel.getReceiptStatus())) { //не пробили что за чек
                    if (!mOrderInfoModel.getApiConfig().getReceipt().equalsIgnoreCase("disabled")) {
                        left.setText(getString(R.string.btn_get_pay));
                        left.setEnabled(true);
                        right.setEnabled(false);
                    } else {
                        left.setText(getString(R.string.btn_get_pay));
                        left.setEnabled(false);
                        right.setEnabled(true);
                    }
                } else if (mOrderInfoModel.getReceiptStatus().equalsIgnoreCase("1")) {
                    left.setText(getString(R.string.btn_print_receipt));
                    left.setEnabled(true);
                    right.setEnabled(true);
                }
                right.setText(getString(R.string.btn_end_order));
            }

            // While the waiting timer runs, both status buttons are disabled for every status
            // except ACTIVE.
            if (TimerSingleton.getInstance().isTimerRunning()) {
                right.setEnabled(false);
                left.setEnabled(false);
            }
        }
    }

    /**
     * One listener serves both buttons and reads the current status at click time, so after a
     * refresh it acts on the new status without being re-created.
     */
    private void initButtonsClickListener(final Button left, final Button right) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the "is_work_on" preference is false or missing, a clicked button only shows
                // a warning dialog and no request is made.
                if (!mSharedPreferences.getBoolean("is_work_on", false)) {
                    DialogHelper.showAlertDialog(OrderInfoActivity.this,
                        getString(R.string.attention),
                        getString(R.string.alert_dialog_work_start));
                } else {

                    switch (v.getId())
                    {
                        case (R.id.btnLeft): {
                            if (mOrderInfoModel.getStatusId() == StatusIdHelper.ACTIVE) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                transaction.add(R.id.frame_container, mOrdersMapFragment);
                                transaction.addToBackStack(null);
                                transaction.commit();
                                // Runs the add now, so the map exists when it gets the order: a
                                // map shown again after Up is attached but has no view yet.
                                getSupportFragmentManager().executePendingTransactions();
                                // The map takes a list, so this order alone is wrapped in one and
                                // shown in SingleObject mode.
                                ArrayList<OrderListItemModel> orderListItemModels = new ArrayList<OrderListItemModel>();
                                orderListItemModels.add(mOrderInfoModel);
                                mOrdersMapFragment.setOrderList(orderListItemModels, OrdersMapFragment.MAP_MODE.SingleObject);
                            } else if (mOrderInfoModel.getStatusId() == StatusIdHelper.EXECUTING) {
                                changeStatus(StatusIdHelper.CARRY);
                            } else if (mOrderInfoModel.getStatusId() == StatusIdHelper.EXECUTED) {
                                // After execution, with receipts disabled, payment is recorded
                                // directly as PAID; otherwise PaymentActivity opens to request a
                                // receipt.
                                if (mOrderInfoModel.getApiConfig().getReceipt().equalsIgnoreCase("disabled")) {
                                    changeStatus(StatusIdHelper.PAID);
                                }
                                else {
                                    openPaymentActivity("action_request_receipt", false);
                                }
                            } else if ((mOrderInfoModel.getStatusId() == StatusIdHelper.PAID || mOrderInfoModel.getStatusId() == StatusIdHelper.CLOSED) && !TextUtils.isEmpty(mOrderInfoModel.getReceiptStatus())) {
                                openPaymentActivity("action_print_receipt", false);
                            }
                        }
                        break;

                        case (R.id.btnRight): {
                            switch (mOrderInfoModel.getStatusId()) {
                                case StatusIdHelper.ACTIVE: {
                                    changeStatus(StatusIdHelper.EXECUTING);
                                    break;
                                }
                                case StatusIdHelper.CARRY: {
                                    // An order with no positions goes straight to EXECUTED. With
                                    // positions, the item editor opens only when its setting
                                    // equals "enabled" exactly, matched case-sensitively unlike
                                    // the receipt setting.
                                    if (mOrderInfoModel.getOrderPositionItems() == null
                                            || mOrderInfoModel.getOrderPositionItems().isEmpty()) {
                                        changeStatus(StatusIdHelper.EXECUTED);
                                    } else {
                                        if (mOrderInfoModel.getApiConfig().getItemEditor().equals("enabled")) {
                                            final ItemEditor itemEditor = new ItemEditor(OrderInfoActivity.this, mOrderInfoModel);
                                            itemEditor.prepareDialog();
                                            itemEditor.showDialog(new OnItemEditorFinishedListener() {
                                                @Override
                                                public void onItemEditorFinished(boolean hasChanged) {
                                                    // If nothing was edited the status moves to
                                                    // EXECUTED; if items changed, their XML is sent
                                                    // instead and the status is left as it is, and
                                                    // success triggers a re-fetch via
                                                    // action_order_items.
                                                    if (!hasChanged) {
                                                        changeStatus(StatusIdHelper.EXECUTED);
                                                    } else {
                                                        String strXml = itemEditor.buildRequestBody();
                                                        mProgressDialogHelper.show();
                                                        mCouirierApiServiceHelper.sendUpdateItems(mOrderInfoModel.getId(), strXml, OrderInfoActivity.this);
                                                    }
                                                }
                                            });
                                        } else {
                                            changeStatus(StatusIdHelper.EXECUTED);
                                        }
                                    }
                                    break;
                                }
                                // Paid and closed orders both send CLOSED when the right button is
                                // pressed.
                                case StatusIdHelper.PAID:
                                case StatusIdHelper.CLOSED: {
                                    changeStatus(StatusIdHelper.CLOSED);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        };
        left.setOnClickListener(onClickListener);
        right.setOnClickListener(onClickListener);
    }

    /**
     * Shows or hides the waiting-timer panel and wires its start and stop buttons to the server
     * and the shared TimerSingleton.
     */
    private void initTimerLayour() {
        LinearLayout llTimerLayout = (LinearLayout) findViewById(R.id.timerLayout);
        if (ACTION_ORDER_ONLY_SHOW.equals(mAction)) {
            llTimerLayout.setVisibility(View.GONE);
        } else {
            // The panel shows for executing or carried orders, and also whenever the shared timer
            // runs, even if it was started for another order.
            if (mOrderInfoModel.getStatusId() == StatusIdHelper.EXECUTING
                    || mOrderInfoModel.getStatusId() == StatusIdHelper.CARRY
                    || TimerSingleton.getInstance().isTimerRunning()) {
                llTimerLayout.setVisibility(View.VISIBLE);
                final TextView tvTimer = (TextView) findViewById(R.id.tvTimer);

                Button btnStartTimer = (Button) findViewById(R.id.btnStartTimer);
                Button btnStopTime = (Button) findViewById(R.id.btnStopTimer);

                // Start and stop are enabled opposite each other, following whether the shared
                // timer is running.
                if (TimerSingleton.getInstance().isTimerRunning()) {
                    btnStartTimer.setEnabled(false);
                    btnStopTime.setEnabled(true);
                } else {
                    btnStartTimer.setEnabled(true);
                    btnStopTime.setEnabled(false);
                }

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!mSharedPreferences.getBoolean("is_work_on", false)) {
                            DialogHelper.showAlertDialog(OrderInfoActivity.this,
                                    getString(R.string.attention),
                                    getString(R.string.alert_dialog_work_start));
                        } else {
                            mProgressDialogHelper.initProgressDialog(getString(R.string.loading), getString(R.string.waiting));
                            mProgressDialogHelper.show();
                            switch (v.getId()) {
                                // Start reports type "on" with 0 seconds and prepares the timer
                                // for this order; the timer itself starts only when
                                // action_time_waited succeeds in onRequestSucced.
                                case R.id.btnStartTimer: {
                                    mCouirierApiServiceHelper.sendTimeWaited(mOrderInfoModel.getId(),
                                            TimeWaitedModel.Type.on,
                                            0,
                                            OrderInfoActivity.this);
                                    TimerSingleton.getInstance().initTimer(mOrderInfoModel.getId(), new OnTimerTickListener() {
                                        @Override
                                        public void onTimerTickOneSecond(String currentTime) {
                                            tvTimer.setText(getString(R.string.timeWaited) + currentTime);
                                        }
                                    }, OrderInfoActivity.this);
                                    break;
                                }
                                case R.id.btnStopTimer: {
                                    // Stop reports type "set" with the elapsed seconds for the
                                    // order id held by the timer, which can differ from the shown
                                    // order; the timer stops on success.
                                    mCouirierApiServiceHelper.sendTimeWaited(TimerSingleton.getInstance().getOrderId(),
                                            TimeWaitedModel.Type.set,
                                            TimerSingleton.getInstance().getSeconds(),
                                            OrderInfoActivity.this);
                                    break;
                                }
                            }
                        }
                    }
                };

                btnStartTimer.setOnClickListener(onClickListener);
                btnStopTime.setOnClickListener(onClickListener);
                // Points the shared timer's one-second ticks at this screen's tvTimer, prefixed
                // with the timeWaited text.
                TimerSingleton.getInstance().setOnTimerTickListener(new OnTimerTickListener() {
                    @Override
                    public void onTimerTickOneSecond(String currentTime) {
                        tvTimer.setText(getString(R.string.timeWaited) + currentTime);
                    }
                });
            } else {
                llTimerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-fetches the order after returning from PaymentActivity; the dialog is dismissed when
     * action_get_order_info or a failure comes back.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mShouldUpdate) {
            mProgressDialogHelper.initProgressDialog(getString(R.string.loading), getString(R.string.waiting));
            mProgressDialogHelper.show();
            mCouirierApiServiceHelper.getOrderItemInfo(mOrderInfoModel.getId(), this);
        }
    }

    /**
     * Opens PaymentActivity with the given action and the current model. Both calls here pass
     * false, and setting mShouldUpdate makes the next onStart reload the order.
     */
    private void openPaymentActivity(String action, boolean forResult) {
        Intent paymentActivity = new Intent(OrderInfoActivity.this, PaymentActivity.class);
        paymentActivity.setAction(action);
        Bundle bundle = new Bundle();
        bundle.putParcelable(BUNDLE_ORDER_INFO, mOrderInfoModel);
        paymentActivity.putExtras(bundle);
        if (forResult) {
            startActivityForResult(paymentActivity, -1);
        } else {
            startActivity(paymentActivity);
        }
        mShouldUpdate = true;
    }

    /**
     * Replaces the shown order and rebuilds all three panels; a null model is ignored and the old
     * one stays.
     */
    public void setOrderInfo(OrderInfoModel orderInfoModel) {
        if (orderInfoModel != null) {
            mOrderInfoModel = orderInfoModel;
            initTableView();
            initBottomPanel();
            initTimerLayour();
        }
    }

    /**
     * Shows the progress dialog, which stays until the follow-up order-info response or a failure.
     * EXECUTING is sent as a responsible-order request; other statuses go through setStatusOrder
     * with the value minus one, so a constant of 5 is sent as 4.
     */
    private void changeStatus(int statusId) {
        mChangedStatusId = statusId;
        LogSDHelper.writeLog(TAG, "changeStatus to statusId = " + Integer.toString(statusId));
        mProgressDialogHelper.initProgressDialog(getString(R.string.loading), getString(R.string.waiting));
        mProgressDialogHelper.show();

        if (statusId == StatusIdHelper.EXECUTING) {
            mCouirierApiServiceHelper.setResponsibleOrder(mOrderInfoModel.getId(), this);
        } else {
            mCouirierApiServiceHelper.setStatusOrder(mOrderInfoModel.getId(), mChangedStatusId - 1, this);
        }
    }

    /**
     * Dispatches on the action string each helper request was made with; unknown actions are
     * ignored.
     */
    @Override
    public void onRequestSucced(String action, int code, String resp) {
        // Both kinds of status change end in an order-info request, so the screen shows the
        // server's version of the order and not a locally guessed status.
        if (action.equals("action_set_status")) {
            LogSDHelper.writeLog(TAG, "Set Status Id succed");
            mCouirierApiServiceHelper.getOrderItemInfo(mOrderInfoModel.getId(), this);
        } else if (action.equals("action_set_responsible")) {
            LogSDHelper.writeLog(TAG, "Set Status responsible succed");
            mCouirierApiServiceHelper.getOrderItemInfo(mOrderInfoModel.getId(), this);
        } else if (action.equals("action_get_order_info")) {
            OrderInfoParser orderInfoParser = new OrderInfoParser(resp);
            orderInfoParser.parse();
            OrderInfoModel orderInfoModel = orderInfoParser.getOrderInfo();
            // Views are rebuilt only when parsing produced a model; otherwise the shown order
            // stays. The dialog is dismissed either way.
            if (orderInfoModel != null) {
                mOrderInfoModel = orderInfoModel;
                initTableView();
                initBottomPanel();
                initTimerLayour();
            }
            mProgressDialogHelper.dismiss();
        } else if (action.equals("action_order_items")) {
            mCouirierApiServiceHelper.getOrderItemInfo(mOrderInfoModel.getId(), this);
        } else if (action.equals("action_time_waited")) {
            if (!TimerSingleton.getInstance().isTimerRunning()) {
                TimerSingleton.getInstance().startTimer();
            } else {
                TimerSingleton.getInstance().stopTimer();
            }
            initTimerLayour();
            initBottomPanel();
            mProgressDialogHelper.dismiss();
        } else if (action.equals("action_get_my_balance")) {
            TextView tvNegativeBalance = (TextView)findViewById(R.id.negative_balance);
            double balance = 0;

            try {
                balance = Double.parseDouble(resp);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (balance < 0) {
                tvNegativeBalance.setText(String.format(getString(R.string.tvNegativeBalance), resp));
            } else {
                tvNegativeBalance.setText(getString(R.string.tvPositiveBalance));
            }

            tvNegativeBalance.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any failed request only dismisses the dialog and shows an error toast; the model, status and
     * timer stay as they were, so the user can try again.
     */
    @Override
    public void onRequsetFailed(String action, int code, ErrorApiModel error) {
        mProgressDialogHelper.dismiss();
        ToastHelper.showErrorMessage(this, error, getString(R.string.error_occured));
    }

    /**
     * The helper is non-null only when onCreate got a model and bound the service, so unbinding is
     * skipped for activities that finished early.
     */
    @Override
    protected void onDestroy() {
        if (mCouirierApiServiceHelper != null) {
            unbindService(mCouirierApiServiceHelper);
        }
        super.onDestroy();
    }
}
