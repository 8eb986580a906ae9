package ru.brisavia.couirier.printer.receipt;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

import ru.brisavia.couirier.printer.BitmapCreator;

/**
 * Turns text into fixed-width monospace rows, each centred, drawn one character height apart.
 */
public class ReceitRowText implements IReceiptRow {

    protected int mTotalCount;
    private String mInputRow;

    private Paint mTextPaint;
    private boolean mIsWrapped = true;

    protected List<char[]> mRowsStringBlockList = new ArrayList<char[]>();

    private int mCharHeight;
    private int mCharWidth;

    /**
     * Calls buildReceiptRowBlock, which subclasses override; base fields such as the row list are
     * already initialized here.
     */
    public ReceitRowText() {

        initDefaultPaint();
        buildReceiptRowBlock();
    }
    /**
     * Input and paint must be set before buildReceiptRowBlock, since it reads both.
     */
    public ReceitRowText(String inputString) {
        mInputRow = inputString;
        initDefaultPaint();
        buildReceiptRowBlock();
    }

    /**
     * The paint is used as given and must not be null, since metrics are read from it at once.
     */
    public ReceitRowText(String inputString, Paint paint) {
        mInputRow = inputString;
        mTextPaint = paint;
        buildReceiptRowBlock();
    }
    public ReceitRowText(String inputString, boolean isWrapped) {
        mInputRow = inputString;
        mIsWrapped = isWrapped;
        initDefaultPaint();
        buildReceiptRowBlock();
    }

    public ReceitRowText(String inputString, boolean isWrapped, Paint paint) {
        mInputRow = inputString;
        mIsWrapped = isWrapped;
        mTextPaint = paint;
        buildReceiptRowBlock();
    }

    private void initDefaultPaint() {
        // Set text paint for all row
        // Create default monospace paint
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(16);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(Typeface.MONOSPACE);
    }

    /**
     * Construct text string as a collection of rows from external string
     */
    protected void buildReceiptRowBlock() {

        initMetrics();

        if (mIsWrapped) {

            // WordUtils.wrap breaks at spaces, and a single word longer than mTotalCount is broken
            // across rows.
            String[] wrappedArray = WordUtils.wrap(mInputRow, mTotalCount, "\n", true).split("\n");

            // Create char array in each string for canvas
            for (String strWrapped : wrappedArray) {
                //create char array from row text and center row if need
                char[] textRow = getCenteredTextInArray(strWrapped, mTotalCount);
                mRowsStringBlockList.add(textRow);
            }
        } else {
            // Do not wrap row and print as is
            char[] textRow = getCenteredTextInArray(mInputRow, mTotalCount);
            mRowsStringBlockList.add(textRow);
        }
    }

    /**
     * Get Height of char for the row paint
     */
    private void measureCharHeight() {

        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Full line height from top to bottom, rounded to the nearest pixel.
        mCharHeight = (int)(fm.bottom - fm.top + 0.5f);
    }

    /**
     * Get Width of char for the row paint
     */
    private void measureCharWidth() {

        String sample = "Xxgfdsaf32FDSAFdsafdsa";
        float[] widths = new float[sample.length()];
        mTextPaint.getTextWidths(sample, widths);
        // Only the first character's width is used; with a monospace paint all characters match.
        mCharWidth = (int) widths[0];
    }

    protected void initMetrics() {

        // Columns = (384 - 3) / char width; with 9-pixel characters, 381 / 9 = 42.
        measureCharHeight();
        measureCharWidth();
        // total count of symbols in string, minus the left text offset
        mTotalCount = (BitmapCreator.BITMAP_WIDTH - 3) / mCharWidth;

    }

    /**
     * Place passed string in char array if it fit to STRING LENGTH in middle of char array
     * @param string - user string
     * @param len - length of row
     * @return char array of the row
     */
    private char[] getCenteredTextInArray(String string, int len) {

        char[] text = new char[len];
        int start;

        //Fill string with spaces
        Arrays.fill(text, ' ');
        int strLen = string.length();

        // Text longer than len is not copied, so the row stays all spaces. For centring, len 42
        // and length 10 give start 16.
        if (strLen <= len) {
            start = (len - strLen)/2;
            System.arraycopy(string.toCharArray(), 0, text, (start), strLen); // put center
        }

        return text;
    }


    @Override
    public int getHeightReceiptRowBlock() {
        // Total height is char height multiplied by row count
        return mCharHeight * mRowsStringBlockList.size();
    }

    @Override
    public int drawReceiptRow(Canvas canvas, int yPos) {

        for (char[] textRow : mRowsStringBlockList) {
            // drawText places the baseline at y, so y advances before each row is drawn.
            yPos += mCharHeight;
            // x = 3 matches the 3 pixels taken off the width in initMetrics.
            canvas.drawText(textRow, 0, mTotalCount, 3, yPos, mTextPaint);
        }
        return yPos;
    }

}
