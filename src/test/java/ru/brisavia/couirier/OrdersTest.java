/*
 * Robolectric tests drive the order screens through the AppHost rule: sign in, click through the
 * dashboard, then check what the screens show and which API requests they sent. Request checks
 * take the size of AppHost.requestLog() as a mark before an action and compare
 * AppHost.requestsSince(mark) afterwards, so only that action's requests count.
 * CouirierApiRequestGetter.setHost is static and changes the host for every later request, so a
 * test that swaps in a failing host sets PROD_HOST back before it goes on. The static helpers read
 * and drive views, and other tests in the package can call them.
 */
package ru.brisavia.couirier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.brisavia.couirier.api.CouirierApiRequestGetter;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Prefix of each entry that AppHost.requestsSince returns; appending an endpoint path gives
     * one whole entry, as API + "order_list/my".
     */
    static final String API = "POST my.courier.example /api/";
    /**
     * A reachable host that answers with a server error, which the screens show as "Неизвестный
     * запрос"; because it returns a code, the list is emptied rather than kept.
     */
    private static final String FAILING_HOST = "https://my.courier.example/nothing/";

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void listTabGroupsByPackageReloadsAndEmptiesOnFailedLoad() {
        Activity dashboard = host.signIn();
        // The mark is taken after sign-in, so the sign-in requests are not counted and only the My
        // orders load is.
        int mark = AppHost.requestLog().size();
        Activity mine = host.click(dashboard, R.id.btnMyOrders);
        assertEquals(List.of(API + "order_list/my"), AppHost.requestsSince(mark));
        // The pattern accepts the count with "заказ", "заказа" or "заказов", so the test does not
        // depend on how many orders are mine.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Загружено \\d+ заказ(а|ов)?"));
        CouirierApiRequestGetter.setHost(FAILING_HOST);
        pullDown(mine);
        assertTrue(ShadowToast.showedToast("Неизвестный запрос"));
        // A failed reload leaves no groups at all, not the orders from the earlier load.
        assertEquals(0, list(mine).getExpandableListAdapter().getGroupCount());
        // The host is restored before the next screen opens; otherwise All orders would load from
        // the failing host too.
        CouirierApiRequestGetter.setHost(CouirierApiRequestGetter.PROD_HOST);
        up(host);

        // All orders loads ten orders into two package groups; only the second starts expanded.
        Activity orders = host.click(dashboard, R.id.btnAllOrders);
        assertEquals("Загружено 10 заказов", ShadowToast.getTextOfLatestToast());
        ExpandableListView list = list(orders);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));
        // The collapsed group row read through texts(): package number, date, time window, reward
        // and weight, in view order.
        assertEquals("Пакет №7001|Дата:|2026-12-16|С|09:30:00|до|13:00:00|Вознаграждение:|600.0|Вес:|3.7 кг",
                texts(list.getChildAt(0)));
        // opened: the pickup address 102 and 101 share, then 103, then the footer
        list.performItemClick(list.getChildAt(0), 0, adapter.getGroupId(0));
        // settle lets the work that the click posts finish before the adapter is read.
        host.settle();
        // Five children: the shared pickup header, three order rows and the footer.
        assertEquals(5, adapter.getChildrenCount(0));
        assertEquals("Адрес забора:|ул. Ленина, 1", texts(adapter.getChildView(0, 0, false, null, list)));
        assertEquals(List.of(102L, 101L, 103L), List.of(adapter.getChildId(0, 1), adapter.getChildId(0, 2), adapter.getChildId(0, 3)));
        // An order row under a shared pickup header drops its own "Откуда:" line.
        assertFalse(texts(adapter.getChildView(0, 1, false, null, list)).contains("Откуда:"));
        // The footer is the child asked for with isLastChild true.
        assertEquals("Свернуть", texts(adapter.getChildView(0, 4, true, null, list)));

        // A fresh mark, so only the pull's request counts; All orders reloads from order_list, not
        // order_list/my.
        mark = AppHost.requestLog().size();
        pullDown(orders);
        assertEquals(List.of(API + "order_list"), AppHost.requestsSince(mark));
        // no answer at all (code -1) keeps the orders shown, a server's error empties the list
        CouirierApiRequestGetter.setHost("https://unknown.courier.example/");
        pullDown(orders);
        // An unanswered request shows the generic error_occured text, not the server's message.
        assertEquals(orders.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        CouirierApiRequestGetter.setHost(FAILING_HOST);
        pullDown(orders);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
        // With no groups the list's android empty view is shown.
        assertTrue(orders.findViewById(android.R.id.empty).isShown());
    }

    @Test
    public void mapTabPinsOpenBalloonsThatTakeOrOpenTheOrder() {
        Activity dashboard = host.signIn();
        Activity orders = host.click(dashboard, R.id.btnAllOrders);
        showMapTab(orders);
        List<String> pins = pins(orders);
        // Nine pins for ten orders, and none at 0.0,0.0.
        assertEquals(9, pins.size());
        assertFalse(pins.contains("Map pin 0.0,0.0"));
        TextView button = tapPin(host, orders, "Map pin 55.751,37.618");
        assertTrue(texts((View) button.getParent()).startsWith("Заказ №|101|Свободен|"));
        // Before work is switched on, taking an order asks for the work start through an alert
        // dialog instead of sending a request.
        host.click(button);
        assertEquals(orders.getString(R.string.alert_dialog_work_start),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        up(host);
        // Work is switched on from the dashboard, then All orders is opened again so the map is
        // built anew.
        host.tapWorkSwitch(dashboard);
        orders = host.click(dashboard, R.id.btnAllOrders);
        showMapTab(orders);
        // a tap on the button before the balloon's details came (none yet, or another balloon's
        // since) takes nothing and loads them again
        assertEquals(List.of(API + "order_info/102", API + "order_info/102"), tapPinAndButtonAtOnce(orders, "Map pin 55.755,37.62"));
        assertEquals(List.of(API + "order_info/101", API + "order_info/101"), tapPinAndButtonAtOnce(orders, "Map pin 55.751,37.618"));
        // This tap goes through host.click, so the balloon's details have come before the button
        // is used.
        button = tapPin(host, orders, "Map pin 55.751,37.618");
        int mark = AppHost.requestLog().size();
        host.click(button);
        // Taking the order sends order_responsible_set, then reloads that order's details.
        assertEquals(List.of(API + "order_responsible_set/101", API + "order_info/101"), AppHost.requestsSince(mark));
        // Once the order is taken, the same button changes to navigate_order_info and opens
        // OrderInfoActivity.
        assertEquals(orders.getString(R.string.navigate_order_info), button.getText().toString());
        Activity info = host.click(button);
        assertTrue(info instanceof OrderInfoActivity);
        assertEquals("101", ((TextView) info.findViewById(R.id.tvOrderId)).getText().toString());
        assertEquals("Выполняется", ((TextView) info.findViewById(R.id.tvStatus)).getText().toString());
    }

    /**
     * The cast fails if the screen's android list view is not an ExpandableListView.
     */
    static ExpandableListView list(Activity orders) {
        return (ExpandableListView) orders.findViewById(android.R.id.list);
    }

    /** A finger's pull down the list. */
    private void pullDown(Activity orders) {
        // All four events share t as their down time, so the refresh view takes them as one
        // gesture.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Event i is at t + 50·i ms and y = 5 + 150·i at x 100: down at 5, moves at 155 and
            // 305, up at 455.
            orders.findViewById(R.id.refresh).dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 100, 5 + 150 * i, 0));
        }
        // The pull starts a reload; settle lets it finish before the caller asserts.
        host.settle();
    }


    /** A tap on the tab strip's second tab. */
    private static void showMapTab(Activity orders) {
        ((ViewGroup) ((ViewGroup) orders.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
    }

    /** The map's pins (content descriptions). */
    static List<String> pins(Activity screen) {
        ViewGroup map = (ViewGroup) screen.findViewById(R.id.map);
        List<String> pins = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Children without a content description, or with one not starting "Map pin ", are
            // skipped, so the result keeps only pins, in child order.
            CharSequence description = map.getChildAt(i).getContentDescription();
            if (description != null && description.toString().startsWith("Map pin ")) {
                pins.add(description.toString());
            }
        }
        return pins;
    }

    /** Taps the pin; returns its balloon's button. */
    static TextView tapPin(AppHost host, Activity screen, String pin) {
        // findViewById returns the first getOrderBtn under the map, which is the open balloon's
        // button; it is null when no balloon is open.
        host.click(pin(screen, pin));
        return (TextView) screen.findViewById(R.id.map).findViewById(R.id.getOrderBtn);
    }

    private static View pin(Activity screen, String pin) {
        ViewGroup map = (ViewGroup) screen.findViewById(R.id.map);
        for (int i = 0; i < map.getChildCount(); i++) {
            // The description must equal the whole pin string; the first matching child wins.
            if (pin.contentEquals(map.getChildAt(i).getContentDescription())) {
                return map.getChildAt(i);
            }
        }
        // A missing pin fails the test with its description rather than with a null view later on.
        throw new AssertionError("no " + pin);
    }

    /** Taps the pin and at once its balloon's button; returns the requests that follow. */
    private List<String> tapPinAndButtonAtOnce(Activity screen, String pin) {
        int mark = AppHost.requestLog().size();
        // performClick goes around host, so the button is tapped right away, with nothing that
        // host.click runs after a click in between.
        pin(screen, pin).performClick();
        host.click(screen.findViewById(R.id.map).findViewById(R.id.getOrderBtn));
        return AppHost.requestsSince(mark);
    }

    static void up(AppHost host) {
        // Selecting the Home item on the top activity takes the screen back up; settle then lets
        // the parent screen resume.
        shadowOf(host.top()).clickMenuItem(android.R.id.home);
        host.settle();
    }


    /** The shown texts under the view, joined with |. */
    static String texts(View view) {
        // Hidden or gone views add nothing, and their children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // The view's own text comes first, then each child's, depth first.
        String texts = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String more = texts(((ViewGroup) view).getChildAt(i));
            // Empty parts are skipped so no doubled bars appear: "Вес:", an empty view and "3.7
            // кг" give "Вес:|3.7 кг".
            texts = texts.isEmpty() ? more : more.isEmpty() ? texts : texts + "|" + more;
        }
        return texts;
    }
}
