/*
 * Turns an XML list of orders into OrderListItemModel objects, each with its own positions, by
 * walking pull-parser events and keeping the latest leaf text in a buffer. ParserMode decides what
 * an Entity tag means: at the top level it starts an order, and inside an Item block it starts a
 * position. End tags write leaf text into the current order or position, a closing Entity adds it
 * to its list, and a closing Item attaches the positions to the current order. Results build up in
 * one list, which getListOrders returns after parse.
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

import ru.brisavia.couirier.model.OrderListItemModel;
import ru.brisavia.couirier.model.OrderPositionModel;

public class OrdersListItemParser {
    /**
     * Created once with the parser and never cleared, so each parse call appends to the orders
     * already there; getListOrders returns this same list.
     */
    private List<OrderListItemModel> mOrderListItemModels = new ArrayList<>();
    /**
     * Rebuilt at each Item start and attached to the current order when Item closes.
     */
    private List<OrderPositionModel> mOrderPositionModels;
    private String mEntity;

    enum ParserMode {
        OrderModel,
        OrderPositionModel
    }

    /**
     * Not reset by parse; only the end of an Item returns it to OrderModel.
     */
    private ParserMode mParserMode = ParserMode.OrderModel;

    /**
     * Заполняем конструктор
     */
    public OrdersListItemParser(String entity) {
        mEntity = entity;
    }

    public void setEntity(String entity){
        mEntity = entity;
    }

    public List<OrderListItemModel> getListOrders(){
        return mOrderListItemModels;
    }

    /**
     * Парсим массив заказов
     */
    public void parse() {
        if (mEntity != null) {
            String tmpData = null;
            // Stays null until the first top-level Entity start, so order leaf tags must sit
            // inside an Entity.
            OrderListItemModel orderListItemModel = null;
            OrderPositionModel orderPositionModel = new OrderPositionModel();
            try{
                XmlPullParser xpp = prepareXpp();
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    String tagname = xpp.getName();
                    switch (xpp.getEventType()) {
                        case XmlPullParser.START_DOCUMENT:
                            // NOP
                            break;
                        case XmlPullParser.START_TAG:
                            // The same tag starts an order or a position depending on mode; for
                            // example, <Entity><Item><Entity> makes one order and then one
                            // position of that order.
                            if(tagname.equalsIgnoreCase("Entity")){
                                if(mParserMode == ParserMode.OrderModel){
                                    orderListItemModel = new OrderListItemModel();
                                }else {
                                    orderPositionModel = new OrderPositionModel();
                                }
                            } else if(tagname.equalsIgnoreCase("Item")){
                                mParserMode = ParserMode.OrderPositionModel;
                                mOrderPositionModels = new ArrayList<>();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Inside Item, leaf names such as Id or Weight fill the current
                            // position; the same names outside Item fill the order, matched
                            // without regard to case.
                            if(mParserMode == ParserMode.OrderPositionModel){
                                if(tagname.equalsIgnoreCase("Id")){
                                    // Non-numeric text in a numeric element throws
                                    // NumberFormatException, which parse does not catch.
                                    orderPositionModel.setId(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                }else if(tagname.equalsIgnoreCase("Order_id")){
                                    orderPositionModel.setOrderId(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                }else if(tagname.equalsIgnoreCase("Name")){
                                    orderPositionModel.setName(tmpData);
                                }else if(tagname.equalsIgnoreCase("Quantity")){
                                    orderPositionModel.setQuantity(TextUtils.isEmpty(tmpData) ?  0  : Integer.parseInt(tmpData));
                                }else if(tagname.equalsIgnoreCase("Price")){
                                    orderPositionModel.setPrice(TextUtils.isEmpty(tmpData) ?  0.0  : Double.parseDouble(tmpData));
                                }else if(tagname.equalsIgnoreCase("Active")){
                                    orderPositionModel.setActive(TextUtils.isEmpty(tmpData) ?  0  : Integer.parseInt(tmpData));
                                }else if(tagname.equalsIgnoreCase("Weight")){
                                    orderPositionModel.setWeight(TextUtils.isEmpty(tmpData) ?  0.0  : Double.parseDouble(tmpData));
                                }else if(tagname.equalsIgnoreCase("Entity")){
                                    // A position is added only when its Entity closes.
                                    mOrderPositionModels.add(orderPositionModel);
                                }else if(tagname.equalsIgnoreCase("Item")){
                                    mParserMode = ParserMode.OrderModel;
                                    // Positions are attached when Item closes, so Item must sit
                                    // inside an order Entity; the order itself is added to the
                                    // list later, when its own Entity closes.
                                    orderListItemModel.setOrderPositionItemsList(mOrderPositionModels);
                                }
                            }else {
                                if(tagname.equalsIgnoreCase("Entity")){
                                    // An order enters the list only on its closing tag, after its
                                    // fields and positions are set; an error before that leaves it
                                    // out.
                                    mOrderListItemModels.add(orderListItemModel);
                                }else if(tagname.equalsIgnoreCase("id")){
                                    orderListItemModel.setId(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                } else if(tagname.equalsIgnoreCase("Description")){
                                    orderListItemModel.setDescription(tmpData);
                                } else if(tagname.equalsIgnoreCase("Summ")){
                                    orderListItemModel.setSum(tmpData);
                                } else if(tagname.equalsIgnoreCase("Mode")){
                                    orderListItemModel.setMode(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                } else if(tagname.equalsIgnoreCase("Lat")){
                                    orderListItemModel.setLatitudeFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("Lon")){
                                    orderListItemModel.setLongitudeFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("AddressFrom")){
                                    orderListItemModel.setAdressFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("DateFrom")){
                                    orderListItemModel.setDateFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("AddressTo")){
                                    orderListItemModel.setAddresTo(tmpData);
                                } else if(tagname.equalsIgnoreCase("DateTo")){
                                    orderListItemModel.setDateTo(tmpData);
                                } else if(tagname.equalsIgnoreCase("StatusId")){
                                    orderListItemModel.setStatusId(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                } else if(tagname.equalsIgnoreCase("Weight")){
                                    orderListItemModel.setWeight(TextUtils.isEmpty(tmpData) ?  0.0  :  Double.parseDouble(tmpData));
                                } else if(tagname.equalsIgnoreCase("StatusName")){
                                    orderListItemModel.setStatusName(tmpData);
                                } else if(tagname.equalsIgnoreCase("Return")){
                                    int returnIndex = TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData);
                                    // The number is an index into ReturnMode's declared constants:
                                    // empty or 0 picks the first and 1 the second. A value outside
                                    // that range throws ArrayIndexOutOfBoundsException, which
                                    // parse does not catch.
                                    orderListItemModel.setReturnOrder(OrderListItemModel.ReturnMode.values()[returnIndex]);
                                } else if(tagname.equalsIgnoreCase("PackageId")){
                                    // PackageId is read as a long; the other whole numbers here
                                    // are read as int.
                                    orderListItemModel.setPackageId(TextUtils.isEmpty(tmpData) ?  0L  :  Long.parseLong(tmpData));
                                } else if(tagname.equalsIgnoreCase("Reword")){
                                    orderListItemModel.setReword(TextUtils.isEmpty(tmpData) ?  0.0  :  Double.parseDouble(tmpData));
                                } else if(tagname.equalsIgnoreCase("Available")){
                                    orderListItemModel.setAvailable(TextUtils.isEmpty(tmpData) ? 0 : Integer.parseInt(tmpData));
                                }
                            }
                            // Cleared after every end tag so an element with no text does not
                            // reuse the previous value. An empty numeric element gives 0.
                            tmpData = "";
                            break;
                        case XmlPullParser.TEXT:
                            // Only the last text before a leaf's end tag is used. Whitespace alone,
                            // as between tags, counts as empty.
                            tmpData = xpp.isWhitespace() ? "" : xpp.getText();
                            break;
                        default:
                            break;
                    }
                    xpp.next();
                }

            } catch (XmlPullParserException e) {
                // The error is only printed; orders added before it stay in the list, so the
                // caller can get a partial result.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Создаем и подготавливаем парсер к работе
     * @return XmlPullParser
     */
    private XmlPullParser prepareXpp() throws XmlPullParserException {
        // A new factory and parser for each call; namespace awareness makes getName return local
        // names without a prefix, which the tag matching relies on.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(mEntity));
        return xpp;
    }
}
