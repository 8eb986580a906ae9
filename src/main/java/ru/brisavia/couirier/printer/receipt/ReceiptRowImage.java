package ru.brisavia.couirier.printer.receipt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import ru.brisavia.couirier.CouirierApplication;
import ru.brisavia.couirier.printer.BitmapCreator;

/**
 * Class to represent image in receipt row.
 */
public class ReceiptRowImage  implements IReceiptRow {

    private Bitmap mImageBitmap;

    /**
     * The scaled bitmap is made once here, and its height is the row height.
     */
    public ReceiptRowImage (int imageResource, int width, int height) {

        mImageBitmap = getBitmapFromResource(imageResource, width, height);
    }

    /**
     * Recycles the bitmap after drawing, so each instance can be drawn only once.
     */
    @Override
    public int drawReceiptRow(Canvas canvas, int yPos) {

        //Draw logo image in the middle of line
        canvas.drawBitmap(mImageBitmap,BitmapCreator.BITMAP_WIDTH/2 - mImageBitmap.getWidth()/2, yPos, null);
        // release the image and move our fake carriage below it
        mImageBitmap.recycle();

        return (yPos + mImageBitmap.getHeight());
    }

    private Bitmap getBitmapFromResource(int imageResource, int width, int height) {
        //Getting or drawable

        Drawable drawable = CouirierApplication.getAppContext().getResources().getDrawable(imageResource);

        // Get bitmap for it
        // Set image withOUT transparent color check true - WHITE color, remove alpha channel
        Bitmap imageBitmap = ((BitmapDrawable)drawable).getBitmap();
        imageBitmap.setHasAlpha(false);

        // Passing false scales without filtering, so pixels are not smoothed.
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false);
    }

    @Override
    public int getHeightReceiptRowBlock() {
        return mImageBitmap.getHeight();
    }
}
