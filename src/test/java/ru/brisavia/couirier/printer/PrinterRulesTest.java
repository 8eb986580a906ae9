/*
 * Tests the receipt path. ReceiptParser turns XML into a ReceiptModel, ReceitRowText lays text out
 * into fixed-width character rows, and BitmapCreator draws the model's rows into a bitmap as tall
 * as all the rows together. QSPrinter works through queued connect and print commands on its own
 * thread and reports each job to a listener. It also checks that cancelling a ProgressDialogHelper
 * with back stops its timeout. FIELDS leaves Data open, so each test closes it after choosing
 * which items to append.
 */
package ru.brisavia.couirier.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.brisavia.couirier.api.parser.ReceiptParser;
import ru.brisavia.couirier.helper.ProgressDialogHelper;
import ru.brisavia.couirier.model.OrderPositionModel;
import ru.brisavia.couirier.printer.receipt.IReceiptRow;
import ru.brisavia.couirier.printer.receipt.ReceiptModel;
import ru.brisavia.couirier.printer.receipt.ReceitRowText;
import ru.brisavia.qsprinter.QSPrintStateChanged;
import ru.brisavia.qsprinter.QSPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterRulesTest {

    static final String FIELDS = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Data><Number>00000007</Number>"
            + "<PTK>0001234567</PTK><Sale>0001</Sale><Eklz>1234567890</Eklz><EklzKpk>00012345</EklzKpk>"
            + "<EklzKpkValue>012345</EklzKpkValue><Date>2026-12-16 10:00:00</Date><TotalCost>1450.00</TotalCost>"
            + "<PayMaster>Иванов Иван</PayMaster><Client>Морозов Павел</Client><Address>ул. Вавилова, 9</Address>";
    static final String ITEMS = "<Item><Entity><Id>5</Id><Order_id>203</Order_id><Name>Книга</Name><Quantity>1</Quantity>"
            + "<Price>1000.00</Price><Active>1</Active><Weight>0.8</Weight></Entity><entity><id>6</id><name>Ручка</name>"
            + "<quantity>3</quantity><price>100.00</price></entity></Item>";

    /**
     * Parses the given text and returns the filled model; the getters are valid only after
     * parse().
     */
    static ReceiptModel parse(String xml) {
        ReceiptParser parser = new ReceiptParser(xml);
        parser.parse();
        return parser.getReceipt();
    }

    @Test
    public void receiptParserReadsFieldsAndPositionsOfItem() {
        ReceiptModel receipt = parse(FIELDS + ITEMS + "</Data>");
        assertEquals("00000007", receipt.getReceiptNumber());
        assertEquals("1450.00", receipt.getFinalPrice());
        assertEquals("Иванов Иван", receipt.getPayMaster());
        assertEquals("Морозов Павел", receipt.getClientName());
        assertEquals("ул. Вавилова, 9", receipt.getClientAddress());
        assertEquals("2026-12-16 10:00:00", receipt.getDateReceipt());
        // EklzKpk becomes the EKLZ number and EklzKpkValue its value.
        assertEquals("00012345 012345", receipt.getEKLZNumber() + " " + receipt.getEKLZValue());
        List<OrderPositionModel> positions = receipt.getOrderPositionModels();
        assertEquals(2, positions.size());
        // The price text "1000.00" is parsed as a double, so it prints as 1000.0.
        assertEquals("Книга 1 1000.0 5", positions.get(0).getName() + " " + positions.get(0).getQuantity() + " "
                + positions.get(0).getPrice() + " " + positions.get(0).getId());
        assertEquals("Ручка 3 100.0 6", positions.get(1).getName() + " " + positions.get(1).getQuantity() + " "
                + positions.get(1).getPrice() + " " + positions.get(1).getId());

        // Empty, self-closed and blank elements give 0 for ids, quantities and prices, while the
        // name is still read.
        positions = parse(FIELDS + "<Item><Entity><Id></Id><Name>Книга</Name><Quantity/><Price> </Price></Entity></Item></Data>")
                .getOrderPositionModels();
        assertEquals("Книга 0 0.0 0", positions.get(0).getName() + " " + positions.get(0).getQuantity() + " "
                + positions.get(0).getPrice() + " " + positions.get(0).getId());

        // With Item and Data never closed, the header fields read so far are kept, but the
        // positions stay null rather than an empty list.
        ReceiptModel unclosed = parse(FIELDS + "<Item><Entity><Name>Книга</Name></Entity>");
        assertEquals("00000007", unclosed.getReceiptNumber());
        assertNull(unclosed.getOrderPositionModels());
    }

    @SuppressWarnings("unchecked")
    static List<String> rows(ReceitRowText row) {
        List<String> rows = new ArrayList<>();
        for (char[] chars : (List<char[]>) ReflectionHelpers.getField(row, "mRowsStringBlockList")) {
            rows.add(new String(chars));
        }
        return rows;
    }

    /**
     * Pads the text to the column count, with any odd leftover space on the right: with 38 columns
     * and 13 characters, left = (38 - 13) / 2 = 12 spaces and right = 13.
     */
    static String centred(String text, int columns) {
        int left = (columns - text.length()) / 2;
        return " ".repeat(left) + text + " ".repeat(columns - left - text.length());
    }

    @Test
    public void textRowIsCentredAndWrappedAtSpacesAndLongWordIsBroken() {
        ReceitRowText one = new ReceitRowText("ИТОГ =1450.00");
        // The column count comes from a laid-out row rather than a fixed number, so the checks
        // follow the font and width used.
        int columns = rows(one).get(0).length(); // 38 at the 10-dot width of the 16-dot font
        assertEquals(Collections.singletonList(centred("ИТОГ =1450.00", columns)), rows(one));

        String offer = "Оплачивая заказ, вы принимаете оферту и условия доставки";
        ReceitRowText wrapped = new ReceitRowText(offer);
        // The text breaks at the last space that fits; that space is dropped and each line is
        // centred on its own.
        assertEquals(List.of(centred("Оплачивая заказ, вы принимаете оферту", columns),
                centred("и условия доставки", columns)), rows(wrapped));
        // A block's height is one line's height times its number of lines, so two lines are twice
        // one.
        assertEquals(2 * one.getHeightReceiptRowBlock(), wrapped.getHeightReceiptRowBlock());

        // The word is two characters longer than a row and has no space to break at, so it starts
        // a new line, is cut at exactly the column count, and its remaining two characters are
        // centred on the next line.
        String word = "Ж".repeat(columns) + "ИК";
        assertEquals(List.of(centred("Адрес:", columns), "Ж".repeat(columns), centred("ИК", columns)),
                rows(new ReceitRowText("Адрес: " + word)));
    }

    static Bitmap draw(ReceiptModel receipt) {
        // Draws every row of the receipt into one bitmap, using the application context.
        return BitmapCreator.createBitmapFromReceiptModel(receipt, RuntimeEnvironment.getApplication());
    }

    @Test
    public void receiptBitmapIsAsHighAsItsRowsTogether() {
        ReceiptModel receipt = parse(FIELDS + ITEMS + "</Data>");
        Bitmap bitmap = draw(receipt);
        int sum = 0;
        // The expected height is the sum of the heights of every row that the model built.
        for (IReceiptRow row : receipt.getReceiptRowsList()) {
            sum += row.getHeightReceiptRowBlock();
        }
        // The width is fixed by BITMAP_WIDTH, whatever the content.
        assertEquals(BitmapCreator.BITMAP_WIDTH, bitmap.getWidth());
        assertEquals(sum, bitmap.getHeight());
        // drawn again, as for a reprint: the same receipt
        assertEquals(bitmap.getHeight(), draw(receipt).getHeight());
        // each of the two positions adds one text row
        int rowHeight = new ReceitRowText("Книга 1 шт. 1000.0").getHeightReceiptRowBlock();
        // Each position adds one single-line text row, so a receipt with no items is two of those
        // rows shorter.
        assertEquals(bitmap.getHeight() - 2 * rowHeight, draw(parse(FIELDS + "</Data>")).getHeight());
    }

    @Test
    public void connectingDialogCancelledWithBackStopsItsTimeout() {
        // The helper wraps a dialog on a freshly set-up activity; initProgressDialog sets its
        // title and message before any show.
        ProgressDialogHelper dialog = new ProgressDialogHelper(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.initProgressDialog("Оплата", "Подождите");
        dialog.setCancalable(true);
        final List<String> expired = new ArrayList<>();
        dialog.setTimeout(50000L, () -> expired.add("expired"));
        dialog.show();
        // Back cancels at 0 s and the dialog is shown again at 30 s. Had the cancel left the first
        // 50 s timeout running, it would fire at 50 s, inside the 25 s wait that follows. The new
        // timeout started by the second show fires at 80 s, so the check at 55 s sees nothing and
        // the one at 85 s sees it fire and close the dialog.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofSeconds(30));
        dialog.show();
        looper.idleFor(Duration.ofSeconds(25));
        assertEquals(List.of(), expired);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        looper.idleFor(Duration.ofSeconds(30));
        assertEquals(List.of("expired"), expired);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void printerRunsCommandsInOrderAndPrintingWithoutConnectionFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the Bluetooth permissions and registers one bonded device at the address that
        // connect uses later.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
        // The listener runs on the printer's thread while the test thread reads the list, so the
        // list is synchronized.
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        QSPrinter printer = new QSPrinter(app);
        printer.setPrintStateListener(new QSPrintStateChanged() {
            @Override
            public void onPrintSuccess() {
                results.add("printed");
            }

            @Override
            public void onPrintFailed() {
                results.add("failed");
            }
        });
        // run starts the printer's worker; the commands that follow are handled one at a time, in
        // the order they were given.
        printer.run();
        // Printing before any connection reports a failure, which is why "failed" comes first.
        printer.printText("not connected");
        printer.connect("00:11:22:33:44:55");
        printer.printText("first");
        printer.printImage(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565));
        printer.printText("last");
        // Waits up to 100 × 50 ms = 5 s for all four results before stopping the printer.
        for (int i = 0; i < 100 && results.size() < 4; i++) {
            Thread.sleep(50);
        }
        printer.stop();
        assertEquals(List.of("failed", "printed", "printed", "printed"), results);
        // Successful jobs are written to this file in order: each text job gets the same prefix,
        // the image appears as a named placeholder, and the job sent before the connection is
        // absent.
        File printed = new File(app.getExternalFilesDir(null), "printer/printed.txt");
        assertEquals("<1B>8<02>first[image receipt-1.png]\n<1B>8<02>last",
                new String(Files.readAllBytes(printed.toPath()), StandardCharsets.UTF_8));
    }
}
