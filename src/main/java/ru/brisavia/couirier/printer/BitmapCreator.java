package ru.brisavia.couirier.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.List;

import ru.brisavia.couirier.printer.receipt.IReceiptRow;
import ru.brisavia.couirier.printer.receipt.ReceiptModel;

/**
 * Class to create bitmaps for printer depending on Object model
 */
public class BitmapCreator {

    /**
     * Paints are shared static instances; changing one returned by a getter affects every later
     * receipt.
     */
    private static Paint sBackgroundPaint = new Paint();
    private static Paint sTextPaint;
    public static final int BITMAP_WIDTH = 384;
    private static Paint sBigTextPaint;

    static {
        // Create background paint with white color
        sBackgroundPaint.setColor(Color.WHITE);

        // Create default monospace text paint
        sTextPaint = new Paint();
        sTextPaint.setColor(Color.BLACK);
        sTextPaint.setTextSize(16);
        sTextPaint.setAntiAlias(true);
        sTextPaint.setTypeface(Typeface.MONOSPACE);
        //Create paint with sizes to print bigger rows
        sBigTextPaint = new Paint(sTextPaint);
        sBigTextPaint.setTextSize(25);
    }

    /**
     * Method to create a bitmap from Receipt model
     * @param receiptModel - model to print as a bitmap
     * @param context  - context
     * @return Bitmap of Receipt
     */
    public static Bitmap createBitmapFromReceiptModel(ReceiptModel receiptModel, Context context ) {

        receiptModel.buildReceiptList(context);

        int bitmapTotalHeight = 0  ;

        List<IReceiptRow> receiptRows = receiptModel.getReceiptRowsList();

        for (IReceiptRow receitRow : receiptRows) {
            // Heights are summed first because the bitmap size is fixed at creation; a zero total
            // makes createBitmap throw.
            bitmapTotalHeight += receitRow.getHeightReceiptRowBlock();
        }
        //create blank bitmap
        Bitmap bitmap= Bitmap.createBitmap(BITMAP_WIDTH, bitmapTotalHeight, Bitmap.Config.RGB_565);

        //canvas to draw inside
        Canvas canvas = new Canvas();
        canvas.setBitmap(bitmap);

        // RGB_565 has no alpha channel, so the whole bitmap is filled white before any row is
        // drawn.
        canvas.drawPaint(sBackgroundPaint);

        int yPos = 0;

        for (IReceiptRow receitRow : receiptRows) {
            // Each row returns the y where the next one starts, which must match the height it
            // reported above.
            yPos = receitRow.drawReceiptRow(canvas,yPos);
        }
        return bitmap;
    }

    public static Paint getTextPaintDefault() {
        return sTextPaint;
    }

    public static Paint getTextPaintBig() {
        return sBigTextPaint;
    }
}
