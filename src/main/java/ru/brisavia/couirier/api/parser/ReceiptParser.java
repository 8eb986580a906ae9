/*
 * Parses receipt XML from a string into a ReceiptModel with a pull parser. Text events are held in
 * tmpData, and each end tag copies that text into the matching setter. mParserMode decides which
 * setters apply: top-level tags fill the receipt itself, while tags inside an Item block fill
 * OrderPositionModel objects. Those objects are collected per Entity block and attached to the
 * receipt when Item closes. The constructor or setEntity supplies the XML, parse fills the model,
 * and getReceipt returns it.
 */
package ru.brisavia.couirier.api.parser;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.brisavia.couirier.model.OrderPositionModel;
import ru.brisavia.couirier.printer.receipt.ReceiptModel;

public class ReceiptParser {

    private String mEntity;
    private ReceiptModel mReceiptModel;
    /**
     * The constructor starts this in ReceiptMode, and parse never resets it, so a later parse on
     * the same instance starts in whatever mode the previous one ended in.
     */
    private ParserMode mParserMode;
    /**
     * A new list is made at each Item start tag and handed to the receipt at the Item end tag, so
     * a second Item block replaces the first block's list on the receipt.
     */
    private List<OrderPositionModel> mOrderPositionModels;

    enum ParserMode {
        ReceiptMode,
        OrderPositionMode;
    }

    public ReceiptParser(String entity) {
        mParserMode = ParserMode.ReceiptMode;
        mReceiptModel = new ReceiptModel();
        mEntity = entity;
    }

    /**
     * A new entity is parsed into the same ReceiptModel, so receipt fields the new XML lacks keep
     * the values from the previous parse.
     */
    public void setEntity(String entity) {
        mEntity = entity;
    }

    public ReceiptModel getReceipt() {
        return mReceiptModel;
    }

    /**
     * Does nothing when the entity is null. XML and IO errors are printed and swallowed, so fields
     * read before the error stay on the receipt. An empty number is 0; a bad number throws
     * NumberFormatException out of this method.
     */
    public void parse() {
        if (mEntity != null) {
            String tmpData = null;
            // This first instance is used only until the first Entity start tag replaces it.
            OrderPositionModel orderPositionModel = new OrderPositionModel();
            try {
                XmlPullParser xpp = prepareXpp();

                // Each pass handles the current event and advances only at the bottom, so the
                // initial START_DOCUMENT event is seen before any call to next().
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    // getName returns null for text and document events; it is only dereferenced
                    // in the tag cases. With namespace awareness on, it is the local name, without
                    // any prefix.
                    String tagname = xpp.getName();
                    switch (xpp.getEventType()) {
                        // начало документа
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        // начало тега
                        case XmlPullParser.START_TAG:
                            // Start tags only switch mode or make a fresh position; all values are
                            // stored at end tags.
                            if (tagname.equalsIgnoreCase("Item")) {
                                mParserMode = ParserMode.OrderPositionMode;
                                mOrderPositionModels = new ArrayList<OrderPositionModel>();
                            } else if (tagname.equalsIgnoreCase("Entity")) {
                                orderPositionModel = new OrderPositionModel();
                            }
                            break;

                        // конец тега
                        case XmlPullParser.END_TAG:
                            // tmpData here is the text of the element now closing. For a parent
                            // tag it is "", because the last child's end tag has already reset it.
                            if (mParserMode == ParserMode.OrderPositionMode) {
                                if (tagname.equalsIgnoreCase("Id")) {
                                    // An empty element such as <Id></Id> gives 0.
                                    orderPositionModel.setId(TextUtils.isEmpty(tmpData) ? 0 : Integer.parseInt(tmpData));
                                } else if (tagname.equalsIgnoreCase("Order_id")) {
                                    orderPositionModel.setOrderId(TextUtils.isEmpty(tmpData) ? 0 : Integer.parseInt(tmpData));
                                } else if (tagname.equalsIgnoreCase("Name")) {
                                    orderPositionModel.setName(tmpData);
                                } else if (tagname.equalsIgnoreCase("Quantity")) {
                                    orderPositionModel.setQuantity(TextUtils.isEmpty(tmpData) ? 0 : Integer.parseInt(tmpData));
                                } else if (tagname.equalsIgnoreCase("Price")) {
                                    orderPositionModel.setPrice(TextUtils.isEmpty(tmpData) ? 0 : Double.parseDouble(tmpData));
                                } else if (tagname.equalsIgnoreCase("Active")) {
                                    orderPositionModel.setActive(TextUtils.isEmpty(tmpData) ? 0 : Integer.parseInt(tmpData));
                                } else if (tagname.equalsIgnoreCase("Weight")) {
                                    orderPositionModel.setWeight(TextUtils.isEmpty(tmpData) ? 0 : Double.parseDouble(tmpData));
                                } else if (tagname.equalsIgnoreCase("Entity")) {
                                    // The next Entity start makes a new object, so a model already
                                    // added to the list is not overwritten by later fields.
                                    mOrderPositionModels.add(orderPositionModel);
                                } else if (tagname.equalsIgnoreCase("Item")) {
                                    // Worked example: for
                                    // <Item><Entity><Id>5</Id><Price>9.5</Price></Entity></Item>,
                                    // the Id end gives 5, the Price end gives 9.5, the Entity end
                                    // appends one position, and the Item end attaches a
                                    // one-element list and returns to ReceiptMode.
                                    mParserMode = ParserMode.ReceiptMode;
                                    mReceiptModel.setOrderPositionList(mOrderPositionModels);
                                }
                            } else {
                                // Receipt fields are stored as raw strings with no number
                                // conversion, so a bad TotalCost cannot throw here. Tags not named
                                // below, and position tags such as Id met outside an Item block,
                                // are ignored.
                                if (tagname.equalsIgnoreCase("Number")) {
                                    mReceiptModel.setReceiptNumber(tmpData);
                                } else if (tagname.equalsIgnoreCase("PTK")) {
                                    mReceiptModel.setPTK(tmpData);
                                } else if (tagname.equalsIgnoreCase("Sale")) {
                                    mReceiptModel.setServiceNumber(tmpData);
                                } else if (tagname.equalsIgnoreCase("Eklz")) {
                                    mReceiptModel.setEKLZ(tmpData);
                                } else if (tagname.equalsIgnoreCase("EklzKpk")) {
                                    mReceiptModel.setEKLZNumber(tmpData);
                                } else if (tagname.equalsIgnoreCase("EklzKpkValue")) {
                                    mReceiptModel.setEKLZValue(tmpData);
                                } else if (tagname.equalsIgnoreCase("Date")) {
                                    mReceiptModel.setDateReceipt(tmpData);
                                } else if (tagname.equalsIgnoreCase("TotalCost")) {
                                    mReceiptModel.setFinalPrice(tmpData);
                                } else if (tagname.equalsIgnoreCase("PayMaster")) {
                                    mReceiptModel.setPayMaster(tmpData);
                                } else if (tagname.equalsIgnoreCase("Client")) {
                                    mReceiptModel.setClientName(tmpData);
                                } else if (tagname.equalsIgnoreCase("Address")) {
                                    mReceiptModel.setClientAddress(tmpData);
                                }
                            }
                            // Without this reset, an empty element such as <PTK/> would receive
                            // the previous element's text. Instead it gets "", and a numeric
                            // position field then becomes 0.
                            tmpData = "";
                            break;

                        // содержимое тега
                        case XmlPullParser.TEXT:
                            // Raw text, not trimmed. Only the last text event before an end tag is
                            // kept; whitespace alone, as between tags, counts as empty.
                            tmpData = xpp.isWhitespace() ? "" : xpp.getText();
                            break;

                        default:
                            break;
                    }
                    xpp.next();
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A new namespace-aware parser is built on each call and reads the current mEntity. A factory
     * or input error is thrown to parse, which prints it and stops.
     */
    private XmlPullParser prepareXpp() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(mEntity));
        return xpp;
    }
}
