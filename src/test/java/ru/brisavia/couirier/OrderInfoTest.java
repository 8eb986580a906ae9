/*
 * Tests the order details screen opened from the orders list. It covers how positions are shown,
 * which buttons a free, own or other courier's order offers, and the full status chain from taking
 * to closing. It also covers the map view of a free order, the item editor dialog, and the wait
 * timer across the details screen, the orders screen and a work stop and restart. openWithWorkOn
 * returns to the dashboard, switches work on and opens the order, since the status buttons only
 * send requests with work on. step taps one button and checks the two requests and the new status;
 * every request check compares only log entries after a mark taken just before the tap.
 */
package ru.brisavia.couirier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brisavia.couirier.AppHost.text;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.brisavia.couirier.api.CouirierApiRequestGetter;
import ru.brisavia.couirier.helper.timewaited.TimerSingleton;
import ru.brisavia.couirier.location.LocationService;

@RunWith(RobolectricTestRunner.class)
public class OrderInfoTest {

    /**
     * Shares the request prefix with OrdersTest so the logged request strings compare equal.
     */
    private static final String API = OrdersTest.API;
    /**
     * Ends before the last seconds digit, so tests append a digit class: TIMER + "[2-4]" matches a
     * display of two to four seconds.
     */
    private static final String TIMER = "Время ожидания: 00:00:0";

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void orderRowOpensDetailsWithPositionsAndOtherCouriersOrderReadOnly() {
        Activity orders = host.click(host.signIn(), R.id.btnAllOrders);
        Activity info = host.openOrder(orders, 202);
        assertEquals("202|Везу|Продукты", text(info, R.id.tvOrderId) + "|" + text(info, R.id.tvStatus) + "|" + text(info, R.id.tvWhatIsIt));
        ViewGroup positions = (ViewGroup) info.findViewById(R.id.layoutOrderPositionsItems);
        // Three position rows; row 2 is drawn struck through while row 1 is not, judged by the
        // strike-through paint flag of its name.
        assertEquals(3, positions.getChildCount());
        assertEquals("Соль & перец|1 шт., 0.2 кг|45.0", OrdersTest.texts(positions.getChildAt(1)));
        assertFalse(struck(positions.getChildAt(1)));
        assertEquals("Сок|2 шт., 1.0 кг|240.0", OrdersTest.texts(positions.getChildAt(2)));
        assertTrue(struck(positions.getChildAt(2)));
        assertTrue(info.findViewById(R.id.btnRight).isShown());

        OrdersTest.up(host);
        int mark = AppHost.requestLog().size();
        info = host.openOrder(orders, 301);
        // Opening another courier's order loads it and then the balance, and the screen offers no
        // action buttons and no timer.
        assertEquals(List.of(API + "order_info/301", API + "get_balance"), AppHost.requestsSince(mark));
        assertFalse(info.findViewById(R.id.btnLeft).isShown());
        assertFalse(info.findViewById(R.id.btnRight).isShown());
        assertFalse(info.findViewById(R.id.timerLayout).isShown());
        // The pattern requires a minus sign, digits, a point and exactly two decimals, as in
        // -120.50.
        assertTrue(text(info, R.id.negative_balance).matches("Отрицательный баланс: -\\d+\\.\\d\\d руб\\. Пополните счёт\\."));
    }

    @Test
    public void statusesMoveFromTakeToClosedWithWorkOnOnly() {
        Activity dashboard = host.signIn();
        Activity info = host.openOrder(host.click(dashboard, R.id.btnAllOrders), 104);
        assertEquals("Свободен", text(info, R.id.tvStatus));
        int mark = AppHost.requestLog().size();
        host.click(info, R.id.btnRight);
        // Without work switched on, the take button only raises the work-start alert and sends
        // nothing.
        assertEquals(info.getString(R.string.alert_dialog_work_start),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(List.of(), AppHost.requestsSince(mark));

        info = openWithWorkOn(dashboard, 104);
        // a reload that gives no order keeps the one shown, and its buttons work on
        CouirierApiRequestGetter.setHost(host.answering(200, ""));
        host.click(info, R.id.btnRight);
        CouirierApiRequestGetter.setHost(CouirierApiRequestGetter.PROD_HOST);
        assertEquals("Свободен", text(info, R.id.tvStatus));
        // Each step pairs the button label with the request path and the status shown after the
        // reload. The steps go through take, carry, executed, paid and closed, alternating between
        // the right and left buttons.
        step(info, R.id.btnRight, "Взять заказ", "order_responsible_set/104", "Выполняется");
        step(info, R.id.btnLeft, "Везу", "status_set/104/carry", "Везу");
        step(info, R.id.btnRight, "Доставлен", "status_set/104/executed", "Выполнен");
        step(info, R.id.btnLeft, "Принять оплату", "status_set/104/paid", "Оплачен");
        step(info, R.id.btnRight, "Завершить заказ", "status_set/104/closed", "Закрыт");
        // After closing, the right button is INVISIBLE rather than GONE, so it keeps its place in
        // the layout.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.btnRight).getVisibility());
    }

    @Test
    public void mapOfFreeOrderShowsItAloneTakesItAndBringsItBack() {
        Activity info = openWithWorkOn(host.signIn(), 103);
        // For a free order the left button opens the map.
        assertEquals("На карте", text(info, R.id.btnLeft));
        host.click(info, R.id.btnLeft);
        // The map holds one pin, for this order alone.
        assertEquals(List.of("Map pin 55.78,37.633"), OrdersTest.pins(info));
        OrdersTest.up(host);
        assertNull(info.findViewById(R.id.map));
        // Going up from the map removes the map view and leaves the same details activity on top.
        assertEquals(info, host.top());

        host.click(info, R.id.btnLeft);
        TextView button = OrdersTest.tapPin(host, info, "Map pin 55.78,37.633");
        assertEquals("Взять заказ", button.getText().toString());
        int mark = AppHost.requestLog().size();
        host.click(button);
        // Taking the order from the map sends the take request, then reloads the order.
        assertEquals(List.of(API + "order_responsible_set/103", API + "order_info/103"), AppHost.requestsSince(mark));
        host.click(button);
        // The second tap on the same pin button closes the map, and the details show the order as
        // taken, with the carry button on the left.
        assertNull(info.findViewById(R.id.map));
        assertEquals("Выполняется", text(info, R.id.tvStatus));
        assertEquals("Везу", text(info, R.id.btnLeft));
    }

    @Test
    public void itemEditorFinishesUnchangedOrSendsChangesAndReloads() {
        Activity dashboard = host.signIn();
        Activity info = openWithWorkOn(dashboard, 205);
        host.click(info, R.id.btnRight);
        TextView save = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btnEditor);
        // With nothing changed the editor's button reads Принять, and tapping it sends only the
        // executed status and a reload.
        assertEquals("Принять", save.getText().toString());
        int mark = AppHost.requestLog().size();
        host.click(save);
        assertEquals(List.of(API + "status_set/205/executed", API + "order_info/205"), AppHost.requestsSince(mark));
        assertEquals("Выполнен", text(info, R.id.tvStatus));

        info = openWithWorkOn(dashboard, 202);
        host.click(info, R.id.btnRight);
        save = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btnEditor);
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.items_list_view);
        host.click(items.getChildAt(0).findViewById(R.id.btn_minus_item_quantity));
        // Order 202's first item starts at quantity 3. Minus shows 2 and switches the button to
        // Сохранить; plus brings it back to 3, which counts as unchanged again.
        assertEquals("Сохранить", save.getText().toString());
        assertEquals("Вода 0,5 л|−|2|+", OrdersTest.texts(items.getChildAt(0)));
        host.click(items.getChildAt(0).findViewById(R.id.btn_plus_item_quantity));
        assertEquals("Принять", save.getText().toString());
        items.getChildAt(0).findViewById(R.id.chb_is_item_added).performClick();
        host.settle();
        // Unticking the item's checkbox is a change by itself, even with the quantity back at 3.
        assertEquals("Сохранить", save.getText().toString());
        mark = AppHost.requestLog().size();
        host.click(save);
        List<String> sent = AppHost.requestsSince(mark);
        assertTrue(sent.get(0).startsWith(API + "item_edit/202 "));
        // The edit carries the full item, with Active 0 for the unticked one.
        assertTrue(sent.get(0).contains("<Name>Вода 0,5 л</Name><Quantity>3</Quantity><Price>50.0</Price><Active>0</Active>"));
        assertEquals(API + "order_info/202", sent.get(1));
        // Only the 45.0 row is still active here, so the total is 45.00.
        assertEquals("45.00", text(info, R.id.tvSummOrder));
        // The edited item's row is now drawn struck through.
        assertTrue(struck(((ViewGroup) info.findViewById(R.id.layoutOrderPositionsItems)).getChildAt(0)));
    }

    @Test
    public void waitTimerTicksStopsFromBothScreensAndOutlivesWorkRestart() throws InterruptedException {
        Activity dashboard = host.signIn();
        Activity info = openWithWorkOn(dashboard, 201);
        int mark = AppHost.requestLog().size();
        host.click(info, R.id.btnStartTimer);
        assertEquals(List.of(API + "time_waited/201 <?xml version=\"1.0\" encoding=\"utf-8\"?><Data ver=\"1\"><Type>on</Type><Time>0</Time></Data>"),
                AppHost.requestsSince(mark));
        assertFalse(info.findViewById(R.id.btnLeft).isEnabled());
        Thread.sleep(2100);
        host.settle();
        // After about 2.1 s of real time the display must show 2 to 4 seconds; the range absorbs
        // scheduling delay.
        assertTrue(text(info, R.id.tvTimer).matches(TIMER + "[2-4]"));
        mark = AppHost.requestLog().size();
        host.click(info, R.id.btnStopTimer);
        assertTrue(AppHost.requestsSince(mark).get(0).matches(".*time_waited/201 .*<Type>set</Type><Time>[2-4]</Time></Data>"));
        assertEquals(TIMER + "0", text(info, R.id.tvTimer));
        // Stopping sends a set event with the elapsed seconds, resets the display to zero and
        // leaves the shared TimerSingleton stopped.
        assertFalse(TimerSingleton.getInstance().isTimerRunning());

        // while it runs the orders screen shows it and stops it
        host.click(info, R.id.btnStartTimer);
        OrdersTest.up(host);
        Activity orders = host.top();
        Thread.sleep(1100);
        host.settle();
        // Up to 4 s are allowed, since the timer also ran while leaving the details screen.
        assertTrue(text(orders, R.id.tvTimer).matches(TIMER + "[1-4]"));
        // its row, reusing one of an order in an address group, shows its pickup address
        ExpandableListView list = OrdersTest.list(orders);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int timed = 0;
        // Scans group 1 of the list for the child whose id is 201.
        while (adapter.getChildId(1, timed) != 201) {
            timed++;
        }
        // The convertView passed in is a row built for group 0, child 1. The adapter must
        // therefore set the address block visible itself rather than keep the reused row's state.
        View row = adapter.getChildView(1, timed, false, adapter.getChildView(0, 1, false, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.llAddressFromOrder).getVisibility());
        mark = AppHost.requestLog().size();
        host.click(orders, R.id.btnStopTimer);
        assertTrue(AppHost.requestsSince(mark).get(0).matches(".*time_waited/201 .*<Type>set</Type><Time>[1-4]</Time></Data>"));
        // Stopping from the orders screen sends the same set event and hides the timer bar there.
        assertFalse(orders.findViewById(R.id.timerLayout).isShown());

        // work stopped: kept in preferences, with the time since it saved itself at 5 s; work
        // started again: taken up
        host.click(host.openOrder(orders, 201), R.id.btnStartTimer);
        Thread.sleep(7100);
        toDashboard(dashboard);
        host.tapWorkSwitch(dashboard);
        assertNull(host.service(LocationService.class));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        long kept = prefs.getLong(TimerSingleton.KEY_PREFS_TIMER, 0);
        // Seven seconds passed before the stop, so at least 7000 ms must be stored.
        assertTrue(kept >= 7000);
        host.tapWorkSwitch(dashboard);
        assertTrue(TimerSingleton.getInstance().isTimerRunning());
        assertEquals(201, TimerSingleton.getInstance().getOrderId());
        // Restarting work resumes the timer on order 201 from no less than the stored time.
        assertTrue(TimerSingleton.getInstance().getSeconds() * 1000L >= kept);
    }

    private void toDashboard(Activity dashboard) {
        // The dashboard must still be on the back stack; the loop has no other way out.
        while (host.top() != dashboard) {
            OrdersTest.up(host);
        }
    }

    /** Back on the dashboard: starts work, opens all orders and taps the order's row. */
    private Activity openWithWorkOn(Activity dashboard, int id) {
        toDashboard(dashboard);
        // setChecked(true) on a switch that is already on changes nothing, so calling this with
        // work already running keeps it running.
        AppHost.find(dashboard, Switch.class).setChecked(true);
        host.settle();
        return host.openOrder(host.click(dashboard, R.id.btnAllOrders), id);
    }

    /** Taps the button with this label: the change and the reload go out, the new status shows. */
    private void step(Activity info, int button, String label, String path, String status) {
        assertEquals(label, text(info, button));
        int mark = AppHost.requestLog().size();
        host.click(info, button);
        // The reload path uses the id shown after the tap, for example order_info/104 for order
        // 104.
        assertEquals(List.of(API + path, API + "order_info/" + text(info, R.id.tvOrderId)), AppHost.requestsSince(mark));
        assertEquals(status, text(info, R.id.tvStatus));
    }


    private static boolean struck(View row) {
        // Masks the strike-through bit out of the name view's paint flags.
        return (((TextView) row.findViewById(R.id.tvPositionName)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }
}
