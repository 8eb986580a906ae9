package ru.brisavia.couirier.printer.receipt;

import android.graphics.Canvas;

/**
 * Interface to draw a receipt row in printer
 */
public interface IReceiptRow {

    /**
     * Draw receipt row to a Bitmap
     * @param canvas bitmap to draw receipt row
     * @param yPos start position to draw
     * @return y position to draw other rows
     */
    public abstract int drawReceiptRow(Canvas canvas,int yPos);

    /**
     * Get Receipt row Height
     * @return Integer height
     */
    public abstract int getHeightReceiptRowBlock();
}
