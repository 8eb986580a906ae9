/*
 * Collects the details of one sale receipt through setters, then buildReceiptList turns them into
 * an ordered list of drawable rows. The rows run: scaled logo, fixed header text, optional seller
 * lines, client, receipt number and date, one row per order position, totals, fiscal lines,
 * courier name, footer, optional promo and trailing blank rows. BitmapCreator calls
 * buildReceiptList with a Context and then reads getReceiptRowsList to size and draw the bitmap,
 * so the setters must run before that call. Each text row measures and wraps its string when it is
 * constructed, so a field changed later shows only after another build.
 */
package ru.brisavia.couirier.printer.receipt;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.brisavia.couirier.CouirierApplication;
import ru.brisavia.couirier.R;
import ru.brisavia.couirier.model.OrderInfoModel;
import ru.brisavia.couirier.model.OrderPositionModel;
import ru.brisavia.couirier.printer.BitmapCreator;

/**
 * Class to represent all receipt information to print
 */
public class ReceiptModel {


    /**
     * Order lines printed one per row; when null or empty, no position rows are added.
     */
    protected List<OrderPositionModel> mOrderPositionItems;


    private String mReceiptNumber;
    private String mDateReceipt;
    private String mServiceNumber;
    private String mServiceStr;
    private String mFinalPrice;
    private String mCashTotal;
    private String mPromoText;
    private String mPTK;
    private String mClientName;
    private String mClientAddress;

    private String mPayMaster;
    private String mEKLZ;
    private String mEKLZValue;
    private String mEKLZNumber;
    /**
     * Optional seller details; when null, both the seller lines and the promo section are left
     * out.
     */
    private OrderInfoModel mOrderInfoModel;

    /**
     * Built anew by each call to buildReceiptList.
     */
    private List<IReceiptRow> mReceitRows = new ArrayList<IReceiptRow>();

    private int mReceiptStringPosition = 0;

    /**
     * Pixel size the logo is scaled to; 192 pixels wide, centred on the 384-pixel bitmap, leaves
     * 96 pixels on each side.
     */
    private static final int LOGO_HEIGHT = 176;
    private static final int LOGO_WIDTH = 192;

    /**
     * Build a list of receipt rows to draw
     */
    public void buildReceiptList(Context context) {
        // A receipt drawn again, as for a reprint, gets its rows once, with a fresh logo bitmap.
        mReceitRows.clear();

        // The logo is scaled to 192 by 176 at construction, so its 176-pixel height already counts
        // when BitmapCreator sums row heights.
        mReceitRows.add(new ReceiptRowImage(R.drawable.printer_logo,LOGO_WIDTH,LOGO_HEIGHT));

        mReceitRows.add(new ReceitRowText(context.getResources().getString(R.string.logo_receipt_row)));

        //Set INN
        mReceitRows.add(new ReceitRowText(context.getResources().getString(R.string.inn_text_row)));
        // Passing true repeats the row's default, so this row and the single-argument rows alike
        // wrap text longer than one row at spaces and centre each piece.
        mReceitRows.add(new ReceitRowText(context.getString(R.string.address_text),true));


        //Set ptk
        mReceitRows.add(new ReceitRowText(String.format(context.getString(R.string.ptk_row),mPTK)));
        // A line feed is one blank row, one default character tall, that separates receipt
        // sections.
        mReceitRows.add(new ReceiptRowLineFeed());


        //Add orderInfo if it is present
        if (mOrderInfoModel != null) {

            // Set once any of the seller fields prints, so the section gets one closing line feed
            // however many of its three lines appear.
            boolean isLineFeedNeed = false;

            if (!TextUtils.isEmpty(mOrderInfoModel.getSeller())) {
                mReceitRows.add(new ReceitRowText(String.format(context.getResources().getString(R.string.seller_row),mOrderInfoModel.getSeller()),true));
                isLineFeedNeed = true;
            }

            if (!TextUtils.isEmpty(mOrderInfoModel.getInn())) {
                mReceitRows.add(new ReceitRowText(String.format(context.getResources().getString(R.string.inn_seller_row), mOrderInfoModel.getInn()),true));
                isLineFeedNeed = true;
            }

            if (!TextUtils.isEmpty(mOrderInfoModel.getOfferText())) {
                mReceitRows.add(new ReceitRowText(mOrderInfoModel.getOfferText(),true));
                isLineFeedNeed = true;
            }

            // Add line feed only in the case if seller info present
            if (isLineFeedNeed) {
                mReceitRows.add(new ReceiptRowLineFeed());
            }

        }

        //Add client info
        mReceitRows.add(new ReceitRowText(String.format(context.getString(R.string.client_name_row),mClientName),true));
        mReceitRows.add(new ReceitRowText(String.format(context.getString(R.string.client_address_row),mClientAddress),true));

        mReceitRows.add(new ReceiptRowLineFeed());
        // Set Check Text
        mReceitRows.add(new ReceitRowText(context.getString(R.string.receipt_text_row),BitmapCreator.getTextPaintBig()));
        // The big paint has text size 25, so its wider characters fit fewer per row and the
        // heading wraps sooner than default text.
        mReceitRows.add(new ReceiptRowLineFeed());
        // Set Check Number and Date
        mReceitRows.add(new ReceitRowText(String.format(context.getString(R.string.receipt_row),mReceiptNumber,mDateReceipt)));

        // Add order positions of receipt
        //Iterate it and print if it is not empty
        if (mOrderPositionItems != null && !mOrderPositionItems.isEmpty()) {

            for (OrderPositionModel orderPositionModel : mOrderPositionItems) {
                // The amount is price times quantity, printed with Double.toString; for example,
                // price 12.5 and quantity 3 give 37.5. Quantity goes through %d, so it must be an
                // integral value.
                String positionRow =  String.format("%s %d %s %s",
                        orderPositionModel.getName(),
                        orderPositionModel.getQuantity(),
                        CouirierApplication.getAppContext().getResources().getString(R.string.quantity),
                        Double.toString(orderPositionModel.getPrice() * orderPositionModel.getQuantity()));
                mReceitRows.add(new ReceitRowText(positionRow,true));
            }
        }

        // Set Sale Operation, it is always Sale in Receipt
        mReceitRows.add(new ReceitRowText(String.format(context.getString(R.string.sale_row),mServiceNumber)));

        mReceitRows.add(new ReceiptRowLineFeed());
        // Set Final Price
        mReceitRows.add(new ReceitRowText(String.format(context.getString(R.string.cost_total_row),mFinalPrice),BitmapCreator.getTextPaintBig()));

        mReceitRows.add(new ReceiptRowLineFeed());
        // Set Final Price in payment type section
        mReceitRows.add(new ReceitRowText(String.format(context.getString(R.string.payment_type_row),mFinalPrice)));

        // Print fp
        mReceitRows.add(new ReceitRowText(context.getString(R.string.fp_text_row)));
        mReceitRows.add(new ReceitRowText(String.format(context.getString(R.string.eklz_row_1),mEKLZ)));
        // The format receives the EKLZ number first and the value second.
        mReceitRows.add(new ReceitRowText(String.format(context.getString(R.string.eklz_row_2),mEKLZNumber, mEKLZValue)));

        // Print courier name
        mReceitRows.add(new ReceitRowText(String.format(context.getString(R.string.couirier_name_row),mPayMaster),true));

        mReceitRows.add(new ReceiptRowLineFeed());

        //Set nds ans other things
        mReceitRows.add(new ReceitRowText(context.getString(R.string.nds_row)));
        mReceitRows.add(new ReceitRowText(context.getString(R.string.thanks_row)));
        mReceitRows.add(new ReceitRowText(context.getString(R.string.support_row)));
        mReceitRows.add(new ReceitRowText(context.getString(R.string.phone_row)));

        // Display promo section if present
        if (mOrderInfoModel != null && !TextUtils.isEmpty(mOrderInfoModel.getPromoText())) {
            // Promo text is read from the order info model, so this section prints only when that
            // model is set and its text is non-empty.
            mReceitRows.add(new ReceitRowText(mOrderInfoModel.getPromoText(),true));
        }

        // Three blank rows end the receipt, each adding one default character height to the
        // bitmap.
        mReceitRows.add(new ReceiptRowLineFeed());
        mReceitRows.add(new ReceiptRowLineFeed());
        mReceitRows.add(new ReceiptRowLineFeed());

    }
    /***
     * Classic getters and setters for field
     */
    public String getPTK() {
        return mPTK;
    }

    public void setPTK(String pTK) {
        mPTK = pTK;
    }


    public String getReceiptNumber() {
        return mReceiptNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        mReceiptNumber = receiptNumber;
    }

    public String getDateReceipt() {
        return mDateReceipt;
    }

    public void setDateReceipt(String dateReceipt) {
        mDateReceipt = dateReceipt;
    }

    public String getServiceStr() {
        return mServiceStr;
    }

    public void setServiceStr(String serviceStr) {
        mServiceStr = serviceStr;
    }

    public String getServiceNumber() {
        return mServiceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        mServiceNumber = serviceNumber;
    }

    public String getFinalPrice() {
        return mFinalPrice;
    }

    public void setFinalPrice(String finalPrice) {
        mFinalPrice = finalPrice;
    }

    public String getCashTotal() {
        return mCashTotal;
    }

    public void setCashTotal(String cashTotal) {
        mCashTotal = cashTotal;
    }

    public String getPayMaster() {
        return mPayMaster;
    }

    public void setPayMaster(String familyName) {
        mPayMaster = familyName;
    }

    public String getPromoText() {
        return mPromoText;
    }

    public void setPromoText(String promoText) {
        mPromoText = promoText;
    }

    public String getEKLZ() {
        return mEKLZ;
    }

    public void setEKLZ(String eKLZ) {
        mEKLZ = eKLZ;
    }

    public String getEKLZNumber() {
        return mEKLZNumber;
    }

    public void setEKLZNumber(String eKLZNumber) {
        mEKLZNumber = eKLZNumber;
    }

    public String getEKLZValue() {
        return mEKLZValue;
    }

    public void setEKLZValue(String eKLZValue) {
        mEKLZValue = eKLZValue;
    }

    /**
     * Stores the caller's list reference itself, so changes made to that list before
     * buildReceiptList appear on the receipt.
     */
    public void setOrderPositionList(List<OrderPositionModel> listOrderPositionModels) {
        mOrderPositionItems = listOrderPositionModels;
    }


    public List<OrderPositionModel> getOrderPositionModels() {
        return mOrderPositionItems;
    }

    public int getReceiptPositionsCount() {
        return  mReceiptStringPosition;
    }

    public String getClientName() {
        return mClientName;
    }

    public void setClientName(String clientName) {
        this.mClientName = clientName;
    }

    public String getClientAddress() {
        return mClientAddress;
    }

    public void setClientAddress(String clientAddress) {
        this.mClientAddress = clientAddress;
    }

    /**
     * Return list of Receipt rows to print in fiscal printer
     * @return list of receipt rows
     */
    public List<IReceiptRow> getReceiptRowsList() {
        // Returns the live list; the next buildReceiptList clears and refills this same list, so a
        // caller holding it sees the new rows.
        return  mReceitRows;
    }

    public void setOrderInfoModel(OrderInfoModel orderInfoModel) {
        mOrderInfoModel = orderInfoModel;
    }

    public OrderInfoModel getOrderInfoModel() {
        return mOrderInfoModel;
    }
}
