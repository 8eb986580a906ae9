/*
 * Shows the courier's orders in two swipeable tabs, a list and a map, both fed from one shared
 * list. The intent action chooses whether all orders or only the user's own are requested.
 * Requests go through a bound API service helper, so the first fetch waits for onServiceConnected,
 * and the fragments receive the helper at that point too. Responses are parsed on a worker thread,
 * and the result is pushed to both fragments on the UI thread. While a wait timer is running, a
 * timer bar lets the user send the elapsed seconds to the server.
 */
package ru.brisavia.couirier;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ru.brisavia.couirier.adapter.OrdersViewPagerAdapter;
import ru.brisavia.couirier.api.CouirierApiService;
import ru.brisavia.couirier.api.CouirierResponseHandler;
import ru.brisavia.couirier.api.OnRequestFinished;
import ru.brisavia.couirier.api.parser.OrdersListItemParser;
import ru.brisavia.couirier.fragment.OrdersListFragment;
import ru.brisavia.couirier.fragment.OrdersMapFragment;
import ru.brisavia.couirier.helper.CouirierApiServiceHelper;
import ru.brisavia.couirier.helper.ProgressDialogHelper;
import ru.brisavia.couirier.helper.ToastHelper;
import ru.brisavia.couirier.helper.timewaited.OnTimerTickListener;
import ru.brisavia.couirier.helper.timewaited.TimeWaitedModel;
import ru.brisavia.couirier.helper.timewaited.TimerSingleton;
import ru.brisavia.couirier.model.OrderListItemModel;
import ru.brisavia.couirier.model.api.ErrorApiModel;
import ru.brisavia.couirier.widget.ScrollableViewPager;

public class OrderdsActivity extends FragmentActivity {

    public static final String ACTION_SHOW_ALL = "action_show_all";
    public static final String ACTION_SHOW_ONLY_MY = "show_my";

    /**
     * Both fragments are created with the activity and live for its whole lifetime, so every
     * refresh updates these same two instances.
     */
    private OrdersListFragment mOrderListFragment = OrdersListFragment.newInstance("list");
    private OrdersMapFragment mOrderMapFragment = OrdersMapFragment.newInstance("map");

    private List<Fragment> mListFragmentViewPager = new ArrayList<>();
    private CouirierApiServiceHelper mCouirierApiServiceHelper;

    /**
     * Holds the last parsed order list, which both fragments are given. It is replaced on each
     * successful fetch and cleared on some failures.
     */
    private List<OrderListItemModel> mOrderListAll = new ArrayList<>();

    /**
     * Taken from the launching intent. Only ACTION_SHOW_ALL and ACTION_SHOW_ONLY_MY trigger a
     * request in getOrdersList.
     */
    private String mAction;

    /**
     * Guards onStart so no fetch goes through the helper before the service connection exists.
     */
    private boolean mIsBinderConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker t = ((CouirierApplication) getApplication()).getTracker();

        t.setScreenName("Orders Screen");
        t.send(new HitBuilders.AppViewBuilder().build());
        setContentView(R.layout.activity_orders);
        // The refresh callback is attached before the pager hands the fragment to the layout.
        initListFragmentCallback();
        mAction = getIntent().getAction();
        initActionBar();
        initViewPager();
        setListFragmentMode();
        mCouirierApiServiceHelper = new CouirierApiServiceHelper();
        // Fetching starts here rather than in onCreate because the helper can only send requests
        // once the service is bound.
        mCouirierApiServiceHelper.setServiceConnectionLight(new CouirierApiServiceHelper.ServiceConnectionLight() {
            @Override
            public void onServiceConnected() {
                mIsBinderConnected = true;
                mOrderListFragment.setApiServiceHelper(mCouirierApiServiceHelper);
                mOrderMapFragment.setApiServiceHelper(mCouirierApiServiceHelper);
                getOrdersList();
            }
        });

        // The binding made here is released in onDestroy.
        bindService(new Intent(this, CouirierApiService.class), mCouirierApiServiceHelper, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        initTimerLayout();

        // This re-fetches when the activity returns to the foreground. It is skipped on the first
        // start, when the list is still empty and the first fetch comes from onServiceConnected.
        // It is also skipped while the service is not yet connected.
        if(!mOrderListAll.isEmpty() && mIsBinderConnected)
            getOrdersList();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void initActionBar(){
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getResources().getString(R.string.orders_activity));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    protected void initViewPager(){
        mListFragmentViewPager.add(mOrderListFragment);
        mListFragmentViewPager.add(mOrderMapFragment);

        // Declared final because the page-change listener below toggles its scrolling.
        final ScrollableViewPager pager = (ScrollableViewPager) findViewById(R.id.vpOrders);
        OrdersViewPagerAdapter viewPagerAdapter = new OrdersViewPagerAdapter(getSupportFragmentManager(), this);

        viewPagerAdapter.setFragmentList(mListFragmentViewPager);
        pager.setAdapter(viewPagerAdapter);

        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setShouldExpand(true);
        tabs.setViewPager(pager);

        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping between pages stays enabled only while the first page, the list, is
                // shown. On the second page, the map, it is turned off, so that page can be left
                // only through the tab strip.
                if (position == 0)
                    pager.enableScroll();
                else
                    pager.disableScroll();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        // The listener goes on the tab strip, since the strip is attached to the pager with
        // setViewPager.
        tabs.setOnPageChangeListener(onPageChangeListener);
    }

    /**
     * Runs on every onStart, so the bar's visibility follows the timer's current state.
     */
    private void initTimerLayout(){
        LinearLayout llTimerLayout = (LinearLayout) findViewById(R.id.timerLayout);

        if(TimerSingleton.getInstance().isTimerRunning()){
            llTimerLayout.setVisibility(View.VISIBLE);
            final TextView tvTimer = (TextView) findViewById(R.id.tvTimer);
            Button btnStartTimer = (Button) findViewById(R.id.btnStartTimer);
            // The start button stays disabled because this bar is only shown while the timer is
            // already running.
            btnStartTimer.setEnabled(false);
            Button btnStopTime = (Button) findViewById(R.id.btnStopTimer);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final ProgressDialogHelper progressDialogHelper = new ProgressDialogHelper(OrderdsActivity.this);
                    progressDialogHelper.initProgressDialog(getString(R.string.loading), getString(R.string.waiting));
                    progressDialogHelper.show();

                    // Sends the order id and the elapsed seconds from the timer singleton with
                    // type set.
                    mCouirierApiServiceHelper.sendTimeWaited(TimerSingleton.getInstance().getOrderId(),
                            TimeWaitedModel.Type.set,
                            TimerSingleton.getInstance().getSeconds(), new OnRequestFinished() {
                        @Override
                        public void onRequsetFailed(String action, int code, ErrorApiModel errorApiModel) {
                            progressDialogHelper.dismiss();
                            ToastHelper.showErrorMessage(OrderdsActivity.this, errorApiModel,
                                    getString(R.string.error_occured));
                        }

                        @Override
                        public void onRequestSucced(String action, int code, String resp) {
                            progressDialogHelper.dismiss();
                            // On success the timer is toggled: it is started if stopped, otherwise
                            // stopped. It has just been running, so this normally stops it, and
                            // the rebuild below then hides the bar.
                            if (!TimerSingleton.getInstance().isTimerRunning())
                                TimerSingleton.getInstance().startTimer();
                            else
                                TimerSingleton.getInstance().stopTimer();

                            initTimerLayout();
                        }
                    });
                }
            };
            btnStopTime.setOnClickListener(onClickListener);
            // Each rebuild replaces the singleton's tick listener, so ticks always go to this
            // activity's current text view.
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

    private void initListFragmentCallback(){
        mOrderListFragment.setRefreshCallback(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getOrdersList();
            }
        });
    }

    /**
     * Reads a raw resource line by line and appends a newline after every line, including the
     * last. For example, a resource holding two lines "a" and "b" returns "a\nb\n". Returns null
     * if reading fails; the reader is closed in either case.
     */
    public static String readRawTextFile(Context ctx, int resId){
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return text.toString();
    }

    /**
     * Builds one callback and sends it to the list or my-list request, depending on mAction. If
     * mAction is neither action, nothing is requested and the refresh spinner is not released
     * here.
     */
    protected void getOrdersList(){
       final OnRequestFinished onRequestFinishedListener = new OnRequestFinished() {
            @Override
            public void onRequestSucced(String action, int code, final String resp) {
                // Parsing runs off the main thread. Only updateList, which touches the fragments,
                // is posted back with runOnUiThread.
                Thread threadParser = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OrdersListItemParser ordersListItemParser = new OrdersListItemParser(resp);
                        ordersListItemParser.parse();
                        // The field is replaced with a new list rather than filled in place.
                        mOrderListAll = ordersListItemParser.getListOrders();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateList();
                            }
                        });
                    }
                });
                threadParser.start();
            }

            @Override
            public void onRequsetFailed(String action, int code, ErrorApiModel errorApiModel) {
                // Stops the swipe-refresh spinner whatever the failure's action or code.
                mOrderListFragment.releaseRefreshLayout();
                ToastHelper.showErrorMessage(OrderdsActivity.this, errorApiModel, getString(R.string.error_occured));
                // The list is emptied only when a list request (all or my orders) fails with a code
                // other than -1. With -1, the last loaded orders stay on screen.
                if ((action.equalsIgnoreCase("action_get_list_orders") || action.equalsIgnoreCase("action_get_my_list_orders")) && code != CouirierResponseHandler.RESPONCE_CODE_NULL) {
                    mOrderListAll.clear();
                    updateList();
                }
            }
        };
        if(mAction.equals(ACTION_SHOW_ALL)){
            mCouirierApiServiceHelper.getListOrders(onRequestFinishedListener);
        }else if(mAction.equals(ACTION_SHOW_ONLY_MY)){
            mCouirierApiServiceHelper.getMyListOrders(onRequestFinishedListener);
        }
    }

    /**
     * Both fragments get the same list instance. The map is told to show it as a set of objects.
     */
    private void updateList(){

        mOrderListFragment.setOrderList(mOrderListAll);
        mOrderMapFragment.setOrderList(mOrderListAll, OrdersMapFragment.MAP_MODE.ListObjects);
    }

    protected void setListFragmentMode(){

        Bundle bundle = new Bundle();
        // Marks the list fragment as showing orders, through its argument bundle.
        bundle.putInt(OrdersListFragment.BUNDLE_KEY, OrdersListFragment.ARGUMENT_ORDERS);
        mOrderListFragment.setArguments(bundle);
    }

    @Override
    protected void onDestroy() {
        unbindService(mCouirierApiServiceHelper);
        super.onDestroy();
    }
}
