package ru.brisavia.couirier.printer.receipt;

import java.util.Arrays;

/**
 * A text row whose single row is all spaces, used as a blank line.
 */
public class ReceiptRowLineFeed extends ReceitRowText {

    @Override
    protected void buildReceiptRowBlock() {

        // One all-space row, so the line feed is exactly one character height tall.
        initMetrics();

        //Create char array instead it
        char[] lineFeedrow =  new char[mTotalCount];
        // fill char array with spaces

        Arrays.fill(lineFeedrow, ' ');
        // Add it to the list as one row
        mRowsStringBlockList.add(lineFeedrow);
    }
}
