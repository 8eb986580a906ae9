/*
 * Checks the order models and their helpers: the list and info XML parsers, the parcel round trip,
 * the way a package group sorts and groups its orders, the plural form used for the loaded count,
 * and the item editor's request body. Each parser takes the whole XML text in its constructor,
 * parse() fills the models, and only then do the getters return results. ITEM is one shared
 * position fragment, and assertPosition checks its values wherever it was parsed or copied. The
 * order helper builds list items by hand for the grouping test.
 */
package ru.brisavia.couirier.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.brisavia.couirier.api.parser.OrderInfoParser;
import ru.brisavia.couirier.api.parser.OrdersListItemParser;
import ru.brisavia.couirier.fragment.OrdersListFragment;
import ru.brisavia.couirier.helper.TimeHelper;
import ru.brisavia.couirier.helper.itemeditor.ItemEditor;

@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    /**
     * One position whose values are the ones assertPosition expects: id 1, order 7, quantity 2,
     * price 3.5, active 0, weight 0.25.
     */
    private static final String ITEM = "<Item><Entity><Id>1</Id><Order_id>7</Order_id><Name>Сок</Name><Quantity>2</Quantity>"
            + "<Price>3.5</Price><Active>0</Active><Weight>0.25</Weight></Entity></Item>";

    @Test
    public void listParserKeepsPositionsApartFromTheirOrder() {
        // The first entity is full. The second has an empty Mode, a blank StatusId, no Available
        // and an empty Item, to show the defaults.
        OrdersListItemParser parser = new OrdersListItemParser(XML + "<Data><Entity><Id>7</Id><PackageId>9000000001</PackageId>"
                + "<Weight>1.5</Weight><Return>1</Return><Lat>55.1</Lat><Lon>37.2</Lon><DateFrom>2026-12-16 10:00:00</DateFrom>"
                + "<Available>0</Available>" + ITEM + "</Entity><Entity><Id>8</Id><Mode></Mode><StatusId> </StatusId><Return>0</Return>"
                + "<Item></Item></Entity></Data>");
        parser.parse();
        List<OrderListItemModel> orders = parser.getListOrders();
        OrderListItemModel first = orders.get(0);
        // Id reads as an int, PackageId as a long because 9000000001 is beyond the int range, and
        // Weight as a double; Return 1 maps to WithReturn and Available 0 to false.
        assertEquals(Arrays.asList(7, 9000000001L, 1.5, "55.1", "37.2", OrderListItemModel.ReturnMode.WithReturn, false),
                Arrays.asList(first.getId(), first.getPackageId(), first.getWeight(), first.getLatitudeFrom(),
                        first.getLongitudeFrom(), first.getReturnOrder(), first.isAvailable()));
        // DateFrom is turned into a positive time in milliseconds.
        assertTrue(first.getStartTimeInMills() > 0);
        assertEquals(1, first.getOrderPositionItems().size());
        assertPosition(first.getOrderPositionItems().get(0));
        OrderListItemModel second = orders.get(1);
        // A blank StatusId gives 0, a missing Available gives true, Return 0 gives WithoutReturn,
        // and an empty Item gives an empty list, not null.
        assertEquals(Arrays.asList(8, 0, true, OrderListItemModel.ReturnMode.WithoutReturn, true), Arrays.asList(second.getId(),
                second.getStatusId(), second.isAvailable(), second.getReturnOrder(), second.getOrderPositionItems().isEmpty()));
        assertEquals(2, orders.size());
    }

    @Test
    public void infoParserFillsOrderPositionsAndApiConfigThatTravelInParcel() {
        OrderInfoParser parser = new OrderInfoParser(XML + "<Data><Id>7</Id><StatusId>3</StatusId><Weight>2.5</Weight>"
                + "<AddressFrom>ул. Ленина, 1</AddressFrom><LatFrom>55.1</LatFrom><LatTo>55.7</LatTo><ApartmentTo>12</ApartmentTo>"
                + "<ReceiptStatus>1</ReceiptStatus><Reword>150.00</Reword>" + ITEM
                + "<ApiConfig><Receipt>item</Receipt><ItemEditor>enabled</ItemEditor></ApiConfig></Data>");
        parser.parse();
        OrderInfoModel order = parser.getOrderInfo();
        // ApartmentTo and ReceiptStatus stay text ("12", "1"), while Reword is parsed to 150.0.
        assertEquals(Arrays.asList(7, 2.5, "55.1", "55.7", "12", "1", 150.0), Arrays.asList(order.getId(), order.getWeight(),
                order.getLatitudeFrom(), order.getLatTo(), order.getAppartmentTo(), order.getReceiptStatus(), order.getReword()));
        assertEquals(1, order.getOrderPositionItems().size());
        assertPosition(order.getOrderPositionItems().get(0));
        // Both ApiConfig children are read as plain strings.
        assertEquals("item|enabled", order.getApiConfig().getReceipt() + "|" + order.getApiConfig().getItemEditor());

        order.getOrderPositionItems().add(new OrderPositionModel(2, 7, "Соль", 1, 45.0, 1, 0.2));
        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        // Rewinds the parcel so that CREATOR reads from the start; without it, reading begins past
        // the written data.
        parcel.setDataPosition(0);
        OrderInfoModel copy = OrderInfoModel.CREATOR.createFromParcel(parcel);
        // The copy keeps the scalar fields, the ApiConfig and both positions in their order.
        assertEquals(Arrays.asList(7, 3, "ул. Ленина, 1", 2.5, 150.0), Arrays.asList(copy.getId(), copy.getStatusId(),
                copy.getAdressFrom(), copy.getWeight(), copy.getReword()));
        assertEquals("item|enabled", copy.getApiConfig().getReceipt() + "|" + copy.getApiConfig().getItemEditor());
        assertEquals(2, copy.getOrderPositionItems().size());
        assertPosition(copy.getOrderPositionItems().get(0));
        assertEquals("Соль", copy.getOrderPositionItems().get(1).getName());

        // empty elements: numbers 0, texts empty
        parser = new OrderInfoParser(XML + "<Data><Id>7</Id><Places/><Description></Description><Item><Entity><Id></Id>"
                + "<Name>Сок</Name></Entity></Item></Data>");
        // A self-closed Places and an empty Id both give 0, and an empty Description gives an
        // empty string.
        parser.parse();
        order = parser.getOrderInfo();
        assertEquals(Arrays.asList(7, 0, "", 0, "Сок"), Arrays.asList(order.getId(), order.getPlaces(), order.getDescription(),
                order.getOrderPositionItems().get(0).getId(), order.getOrderPositionItems().get(0).getName()));
    }

    @Test
    public void packageGroupSortsByTimeGroupsAddressesAndTotalsWithTimeHelper() {
        // a and c share the address P; b starts first but ends latest.
        OrderListItemModel a = order("P", "2026-12-16 10:00:00", "2026-12-16 11:00:00", 1, 1);
        OrderListItemModel b = order("Q", "2026-12-16 09:00:00", "2026-12-16 14:00:00", 2, 2);
        OrderListItemModel c = order("P", "2026-12-16 11:00:00", "2026-12-16 13:00:00", 4, 0.5);
        GroupOrderListItemModel group = new GroupOrderListItemModel(5, "", new ArrayList<>(Arrays.asList(a, b, c)));
        // Sorting by DateFrom puts b (09:00) first. Then, because a and c share address P, a
        // header row marked first of its address group with address P comes before them, and a
        // fifth row with package id -1 ends the list: 3 orders become 5 rows.
        group.recalculateOrderList();
        List<OrderListItemModel> rows = group.getOrderListItems();
        assertEquals(5, rows.size());
        assertEquals(Arrays.asList(b, a, c), Arrays.asList(rows.get(0), rows.get(2), rows.get(3)));
        assertTrue(rows.get(1).isFirstOfAddressGroup());
        assertEquals("P", rows.get(1).getAdressFrom());
        assertTrue(a.isContainsInAddressGroup() && c.isContainsInAddressGroup());
        assertFalse(b.isContainsInAddressGroup());
        assertEquals(-1, rows.get(4).getPackageId());
        // Rewords add up to 1 + 2 + 4 = 7, and weights to 1 + 2 + 0.5 = 3.5.
        assertEquals(7, group.getGroupReword(), 0);
        assertEquals(3.5, group.getTotalGroupWeight(), 0);
        // the end is the DateTo of the order starting last
        assertEquals("2026-12-16 09:00:00-13:00:00", group.getGroupDate() + " " + group.getGroupStartTime() + "-" + group.getGroupEndTime());

        // many orders sharing start times sort without breaking the sort's contract
        List<OrderListItemModel> many = new ArrayList<>();
        // i % 3 gives starts at 10, 11 and 12 o'clock (11, 11 and 10 orders), so there are many
        // equal keys. Thirty-two is the smallest size at which Java's TimSort leaves its
        // small-array path, where an inconsistent comparator can make the sort throw.
        for (int i = 0; i < 32; i++) {
            many.add(order("R" + i, "2026-12-16 1" + (i % 3) + ":00:00", "2026-12-16 18:00:00", 0, 0));
        }
        GroupOrderListItemModel crowded = new GroupOrderListItemModel(6, "", many);
        crowded.recalculateOrderList();
        assertEquals("10:00:00-18:00:00", crowded.getGroupStartTime() + "-" + crowded.getGroupEndTime());
        // The 12:00 orders sort last, so index 31 holds one of them; the group spans the earliest
        // start to the shared 18:00 end.
        assertEquals("2026-12-16 12:00:00", crowded.getOrderListItems().get(31).getDateFrom());

        // With group id 0, recalculation leaves the orders as given (a before b) and adds no rows.
        GroupOrderListItemModel loose = new GroupOrderListItemModel(0, "", new ArrayList<>(Arrays.asList(a, b)));
        loose.recalculateOrderList();
        assertEquals(Arrays.asList(a, b), loose.getOrderListItems());
        // Text that is not a date and time passes through both TimeHelper methods unchanged.
        assertEquals("утром", TimeHelper.getDate("утром"));
        assertEquals("утром", TimeHelper.getTime("утром"));
    }

    @Test
    public void loadedCountTakesRussianPluralForm() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OrdersListFragment fragment = new OrdersListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "list").commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        // getNumEnding is private, so it is called by reflection on a fragment that is attached to
        // a set-up activity.
        Method ending = OrdersListFragment.class.getDeclaredMethod("getNumEnding", int.class);
        ending.setAccessible(true);
        // Groups of numbers for each form: a last digit of 1 gives the first form, 2 to 4 the
        // second, and anything else the third. Endings 11 to 14 always take the third form, so 111
        // and 112 use the third form while 21 and 22 use the first and second.
        int[][] numbers = {{1, 21, 101}, {2, 4, 22}, {5, 11, 14, 111, 112}};
        String[] forms = {"заказ", "заказа", "заказов"};
        for (int form = 0; form < forms.length; form++) {
            for (int number : numbers[form]) {
                assertEquals("for " + number, forms[form], ending.invoke(fragment, number));
            }
        }
    }

    @Test
    public void itemEditorSendsEveryPositionWithEscapedNames() {
        OrderInfoModel order = new OrderInfoModel();
        // The first name holds <, > and & to check escaping; the positions differ in their Active
        // value.
        order.setOrderPositionItemsList(Arrays.asList(new OrderPositionModel(4, 7, "Хлеб <белый> & соль", 2, 40.0, 1, 0.4),
                new OrderPositionModel(5, 7, "Сок", 1, 120.5, 0, 1.0)));
        ItemEditor editor = new ItemEditor(Robolectric.buildActivity(Activity.class).setup().get(), order);
        // Once prepareDialog has run, the body lists every position, active or not, as Id, Name,
        // Quantity, Price, Active, Weight without the order id, with the name's <, > and & written
        // as entities.
        editor.prepareDialog();
        assertEquals(XML + "<Data ver=\"1\"><Entity><Id>4</Id><Name>Хлеб &lt;белый&gt; &amp; соль</Name><Quantity>2</Quantity>"
                + "<Price>40.0</Price><Active>1</Active><Weight>0.4</Weight></Entity><Entity><Id>5</Id><Name>Сок</Name>"
                + "<Quantity>1</Quantity><Price>120.5</Price><Active>0</Active><Weight>1.0</Weight></Entity></Data>",
                editor.buildRequestBody());
    }

    /**
     * Checks a position against the ITEM values; used after both parsers and after the parcel
     * copy.
     */
    private static void assertPosition(OrderPositionModel position) {
        assertEquals(Arrays.asList(1, 7, "Сок", 2, 3.5, 0, 0.25), Arrays.asList(position.getId(), position.getOrderId(),
                position.getName(), position.getQuantity(), position.getPrice(), position.getActive(), position.getWeight()));
    }

    /**
     * Builds a list item with only its address, times, reward and weight set; other fields keep
     * their defaults.
     */
    private static OrderListItemModel order(String from, String dateFrom, String dateTo, double reword, double weight) {
        OrderListItemModel order = new OrderListItemModel();
        order.setAdressFrom(from);
        order.setDateFrom(dateFrom);
        order.setDateTo(dateTo);
        order.setReword(reword);
        order.setWeight(weight);
        return order;
    }
}
