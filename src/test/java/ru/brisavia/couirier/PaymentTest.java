/*
 * Robolectric tests run an order's payment and receipt printing through PaymentActivity.
 * openMyOrder signs in, switches work on and opens an order from My orders; bondPrinters grants
 * the Bluetooth permissions and makes the given MACs the adapter's bonded devices. Printed pages
 * land as PNG files in the app's external "printer" directory, and assertPrinted checks that every
 * page so far is there by name. So a second printed receipt in the same test must appear as
 * receipt-2.png. Request checks take the size of the request log as a mark before an action and
 * read the requests made since.
 */
package ru.brisavia.couirier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.brisavia.couirier.AppHost.text;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.brisavia.couirier.fragment.payment.PaymentFinishedFragment;
import ru.brisavia.couirier.printer.BluetoothDeviceInfo;

/** Payment and receipt printing, as a courier runs them; the printer is a bonded Bluetooth device. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * The two MACs differ only in the last pair, so bondPrinters names them "Printer 55" and
     * "Printer 66".
     */
    static final String PRINTER = "00:11:22:33:44:55";
    static final String OTHER = "00:11:22:33:44:66";

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void cashPaymentOfOrderWithReceiptPrintsItAndMakesOrderPaid() {
        bondPrinters(PRINTER);
        Activity order = openMyOrder(203);
        Activity payment = host.click(order, R.id.btnLeft);
        assertTrue(payment instanceof PaymentActivity);

        // Card payment is refused with a toast; cash then fills the total the order is to be paid.
        host.click(payment, R.id.btnCardType);
        assertEquals(payment.getString(R.string.unsupported_payment_method), ShadowToast.getTextOfLatestToast());
        host.click(payment, R.id.btnCashType);
        assertEquals("1450.00", text(payment, R.id.edTotalPrice));
        host.type(payment, R.id.edCash, "2000");
        // The change is cash minus total: 2000 − 1450 = 550.00.
        assertEquals("550.00", text(payment, R.id.edDeliverry));
        // After ".", the cash field holds the total again, so the change is 1450 − 1450 = 0.00.
        host.type(payment, R.id.edCash, ".");
        assertEquals("1450.00", text(payment, R.id.edCash));
        assertEquals("0.00", text(payment, R.id.edDeliverry));

        int mark = AppHost.requestLog().size();
        host.click(payment, R.id.btnStartPayment);
        // Starting the payment first marks order 203 paid, before any printing.
        assertTrue(AppHost.requestsSince(mark).get(0).endsWith(" /api/status_set/203/paid"));
        assertEquals("1450.00", text(payment, R.id.tvBottomRowDetail));

        ListView devices = openPrinterChooser(payment);
        assertEquals(1, devices.getCount());
        // Only the one bonded device is listed, and it is listed by its MAC.
        assertEquals(PRINTER, ((BluetoothDeviceInfo) devices.getItemAtPosition(0)).getMacAddress());
        tap(devices, 0);
        // Choosing the printer fetches the receipt as the second request since the mark, then
        // prints one page.
        assertTrue(AppHost.requestsSince(mark).get(1).endsWith(" /api/receipt_get/203"));
        assertPrinted("receipt-1.png");
        assertTrue(payment.getFragmentManager().findFragmentById(R.id.frame_container) instanceof PaymentFinishedFragment);

        // host.click returns the activity shown after OK, here the order screen under the finished
        // payment.
        Activity reloaded = host.click(payment, R.id.btnOk);
        assertTrue(payment.isFinishing());
        // Back on the order, the details are reloaded as the third request, so the new status
        // shows.
        assertTrue(reloaded == order && AppHost.requestsSince(mark).get(2).endsWith(" /api/order_info/203"));
        assertEquals("Оплачен", text(order, R.id.tvStatus));
        assertEquals(order.getString(R.string.btn_print_receipt), text(order, R.id.btnLeft));
        assertEquals(order.getString(R.string.btn_end_order), text(order, R.id.btnRight));
        // A paid order offers reprinting and ending the order, and both buttons are enabled.
        assertTrue(order.findViewById(R.id.btnLeft).isEnabled() && order.findViewById(R.id.btnRight).isEnabled());
    }

    @Test
    public void lastPrinterIsConnectedByItselfInTheNextPayment() {
        // Order 204 opens on the print step at once, as the next test shows for a paid order.
        bondPrinters(PRINTER, OTHER);
        Activity order = openMyOrder(204);
        Activity payment = host.click(order, R.id.btnLeft);
        ListView devices = openPrinterChooser(payment);
        // The bonded set is a HashSet, so the list order is not fixed and OTHER is found by its
        // MAC.
        tap(devices, position(devices, OTHER));
        host.click(payment, R.id.btnOk);

        int mark = AppHost.requestLog().size();
        // Opened again, the print step finds the printer chosen last time among the bonded devices
        // listed.
        payment = host.click(order, R.id.btnLeft);
        host.click(payment, R.id.btnAuthorizePaymentEnvironment);
        host.settle(); // no tap: the remembered printer is among the bonded ones listed
        // Only the receipt is fetched, with no status change, and a second page is printed without
        // any tap.
        assertEquals(1, AppHost.requestsSince(mark).size());
        assertTrue(AppHost.requestsSince(mark).get(0).endsWith(" /api/receipt_get/204"));
        assertPrinted("receipt-1.png", "receipt-2.png");
        assertTrue(payment.getFragmentManager().findFragmentById(R.id.frame_container) instanceof PaymentFinishedFragment);
    }

    @Test
    public void paidOrderReprintsItsReceiptFromTheCashStep() {
        bondPrinters(PRINTER);
        Activity order = openMyOrder(204);
        // A paid order's left button reads print receipt and leads to the print step, not to the
        // payment.
        assertEquals(order.getString(R.string.btn_print_receipt), text(order, R.id.btnLeft));
        int mark = AppHost.requestLog().size();
        Activity payment = host.click(order, R.id.btnLeft);
        assertTrue(payment instanceof PaymentActivity);
        assertEquals("204", text(payment, R.id.tvTopRowDetait));
        assertEquals("800.00", text(payment, R.id.tvBottomRowDetail));

        tap(openPrinterChooser(payment), 0);
        // Reprinting sends only receipt_get; the order's status is not set again.
        assertEquals(1, AppHost.requestsSince(mark).size());
        assertTrue(AppHost.requestsSince(mark).get(0).endsWith(" /api/receipt_get/204"));
        assertPrinted("receipt-1.png");
        host.click(payment, R.id.btnOk);
        assertEquals("Оплачен", text(order, R.id.tvStatus));
    }

    @Test
    public void deviceNotBondedFailsToConnectWithErrorDialog() {
        BluetoothAdapter adapter = bondPrinters(PRINTER);
        Activity order = openMyOrder(204);
        Activity payment = host.click(order, R.id.btnLeft);
        ListView devices = openPrinterChooser(payment);
        // A device not in the bonded set, made known to the app only through the discovery
        // broadcasts.
        BluetoothDevice found = adapter.getRemoteDevice(OTHER);
        shadowOf(found).setName("Printer 66");
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        host.settle();
        // The found device is appended after the bonded one.
        assertEquals(2, devices.getCount());
        assertEquals(OTHER, ((BluetoothDeviceInfo) devices.getItemAtPosition(1)).getMacAddress());

        int mark = AppHost.requestLog().size();
        // Choosing the unbonded device fails to connect: an error dialog shows, no receipt is
        // fetched, no page is printed and the payment screen stays open.
        tap(devices, 1);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(payment.getString(R.string.error_connecting_printer), shadowOf(alert).getMessage().toString());
        assertTrue(AppHost.requestsSince(mark).isEmpty());
        assertPrinted();
        assertFalse(payment.isFinishing());
    }


    /** Signs in, starts work, opens My orders and taps the order. */
    Activity openMyOrder(int id) {
        Activity dashboard = host.signIn();
        host.tapWorkSwitch(dashboard);
        return host.openOrder(host.click(dashboard, R.id.btnMyOrders), id);
    }

    /** The cash step's button; returns the printer chooser's list once the search has started. */
    ListView openPrinterChooser(Activity payment) {
        // settle lets the printer search start, so the list already holds the bonded devices.
        host.click(payment, R.id.btnAuthorizePaymentEnvironment);
        host.settle();
        return (ListView) payment.findViewById(R.id.lvDevicesBluetooth);
    }

    static int position(ListView list, String mac) {
        // Finds a row by MAC; a missing MAC fails the test with that MAC.
        for (int i = 0; i < list.getCount(); i++) {
            if (((BluetoothDeviceInfo) list.getItemAtPosition(i)).getMacAddress().equals(mac)) {
                return i;
            }
        }
        throw new AssertionError(mac + " not listed");
    }

    void tap(ListView list, int position) {
        // The row view is built through the adapter with no view to reuse, and the click carries
        // the list's id for that position; settle then runs what the choice starts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        host.settle();
    }


    /** The printer's pages so far are these receipt images, each a drawn 384-dot-wide receipt. */
    void assertPrinted(String... receipts) {
        // list() is null while no page has been printed, which counts as no pages.
        File dir = new File(host.app.getExternalFilesDir(null), "printer");
        List<String> images = new ArrayList<>();
        for (String name : dir.list() == null ? new String[0] : dir.list()) {
            if (name.endsWith(".png")) {
                images.add(name);
            }
        }
        // Sorting by name puts receipt-1.png before receipt-2.png, so the expected names must be
        // given in that order.
        images.sort(null);
        // Extra or missing pages fail here, so a call with no names asserts that nothing was
        // printed.
        assertArrayEquals(receipts, images.toArray());
        for (String name : receipts) {
            Bitmap receipt;
            try {
                byte[] png = Files.readAllBytes(new File(dir, name).toPath());
                receipt = BitmapFactory.decodeByteArray(png, 0, png.length);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            assertEquals(384, receipt.getWidth());
            // The middle column of the 384-dot width at row 100 must be black.
            assertEquals(Color.BLACK, receipt.getPixel(192, 100)); // the logo
            assertTrue(receipt.getHeight() > 800);
        }
    }

    /** Bluetooth allowed, with these bonded devices (the printers at hand). */
    BluetoothAdapter bondPrinters(String... macs) {
        // Without both permissions granted, the shadow app would refuse connecting and scanning.
        shadowOf(host.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = new HashSet<>();
        for (String mac : macs) {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            // The name takes the last pair of the MAC: "00:11:22:33:44:55".substring(15) is "55".
            shadowOf(device).setName("Printer " + mac.substring(15));
            devices.add(device);
        }
        // Replaces the bonded set; devices not given here are found only by discovery.
        shadowOf(adapter).setBondedDevices(devices);
        return adapter;
    }
}
