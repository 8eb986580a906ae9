/*
 * Turns the XML of a single order into an OrderInfoModel by walking pull-parser events and keeping
 * the text of the latest leaf element in a buffer. Start tags choose what is being built: Data
 * starts the order, Item starts a list of positions, Entity starts a position, and ApiConfig
 * starts a settings object. ParserMode, kept in a field, routes each end tag to the position, the
 * settings or the order, so one tag name such as Weight lands in different places depending on
 * where it appears. Closing Item or ApiConfig attaches the finished part to the order and returns
 * to order mode. Call setEntity or the constructor, then parse, then getOrderInfo.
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

import ru.brisavia.couirier.model.ApiConfig;
import ru.brisavia.couirier.model.OrderInfoModel;
import ru.brisavia.couirier.model.OrderPositionModel;

public class OrderInfoParser {
    private OrderInfoModel mOrderInfoModel;
    /**
     * Built fresh at each Item start and handed to the order when Item closes; it is reachable
     * only through the order.
     */
    private List<OrderPositionModel> mOrderPositionModels;
    private String mEntity;
    /**
     * Made at the ApiConfig start and attached to the order at the ApiConfig end.
     */
    private ApiConfig mApiConfig;

    /**
     * Selects which object end tags write into; OrderModel is the default, and the other two modes
     * last from the Item or ApiConfig start to its end tag.
     */
    enum ParserMode {
        OrderModel,
        OrderPositionModel,
        ApiConfigModel
    }

    /**
     * Kept in a field and not reset at the start of parse, so a parse begins in whatever mode the
     * previous call left it; the end tags of Item and ApiConfig are the only way back to
     * OrderModel.
     */
    private ParserMode mParserMode = ParserMode.OrderModel;

    /**
     * Заполняем конструктор
     */
    public OrderInfoParser(String entity) {
        mEntity = entity;
    }

    /**
     * Only replaces the source string; getOrderInfo keeps returning the previous order until the
     * next parse reaches a Data start or fails.
     */
    public void setEntity(String entity){
        mEntity = entity;
    }

    /**
     * Null until a Data start tag has been read, and after an XML or I/O error.
     */
    public OrderInfoModel getOrderInfo(){
        return mOrderInfoModel;
    }

    /**
     * Парсим детальную информацию об одном заказе
     */
    public void parse() {
        // A null entity does nothing. After an XML or I/O error, printed, there is no order.
        if (mEntity != null) {
            // Starts null; TextUtils.isEmpty treats null like an empty string, so a numeric
            // element read before any text still gives 0.
            String tmpData = null;
            // Keeps the variable non-null from the start; each Entity start replaces it.
            OrderPositionModel orderPositionModel = new OrderPositionModel();
            try{
                XmlPullParser xpp = prepareXpp();
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    // getName is null for text events, but it is compared only in the tag cases,
                    // where it holds the local name.
                    String tagname = xpp.getName();
                    switch (xpp.getEventType()) {
                        case XmlPullParser.START_DOCUMENT:
                            // NOP
                            break;
                        case XmlPullParser.START_TAG:
                            if(tagname.equalsIgnoreCase("Data")) {
                                // A second Data start would replace the order and drop the fields
                                // set so far.
                                mOrderInfoModel = new OrderInfoModel();
                            } else if(tagname.equalsIgnoreCase("Item")){
                                mParserMode = ParserMode.OrderPositionModel;
                                // A new list for each Item, so a later Item block replaces the
                                // positions instead of adding to them.
                                mOrderPositionModels = new ArrayList<>();
                            }else if(tagname.equalsIgnoreCase("Entity")){
                                // The mode is not checked here, so an Entity start outside Item
                                // also resets the current position.
                                orderPositionModel = new OrderPositionModel();
                            } else if(tagname.equalsIgnoreCase("ApiConfig")){
                                mParserMode = ParserMode.ApiConfigModel;
                                mApiConfig = new ApiConfig();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            // Routing by mode: inside Item, leaf names are position fields, so
                            // <Weight>1.5</Weight> there sets the position weight to 1.5, while
                            // the same tag after </Item> sets the order weight.
                            if(mParserMode == ParserMode.OrderPositionModel){
                                if(tagname.equalsIgnoreCase("Id")){
                                    // An empty numeric element gives 0.
                                    orderPositionModel.setId(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                }else if(tagname.equalsIgnoreCase("Order_id")){
                                    // Non-numeric text in any numeric element throws
                                    // NumberFormatException, which is not among the exceptions
                                    // parse catches, so it leaves parse and reaches the caller.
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
                                    // A position enters the list only when its Entity closes,
                                    // after all its fields are set.
                                    mOrderPositionModels.add(orderPositionModel);
                                }else if(tagname.equalsIgnoreCase("Item")){
                                    mParserMode = ParserMode.OrderModel;
                                    // This writes into the order, so Item must come after the Data
                                    // start.
                                    mOrderInfoModel.setOrderPositionItemsList(mOrderPositionModels);
                                }
                            } else if(mParserMode == ParserMode.ApiConfigModel) {
                                // In settings mode only Receipt and ItemEditor are kept, both as
                                // raw strings; any other tag inside ApiConfig is ignored.
                                if(tagname.equalsIgnoreCase("Receipt")){
                                    mApiConfig.setReceipt(tmpData);
                                } else if(tagname.equalsIgnoreCase("ItemEditor")){
                                    mApiConfig.setItemEditor(tmpData);
                                } else if(tagname.equalsIgnoreCase("ApiConfig")){
                                    mParserMode = ParserMode.OrderModel;
                                    // As with Item, ApiConfig must come after the Data start.
                                    mOrderInfoModel.setApiConfig(mApiConfig);
                                }
                            } else {
                                // Order mode: each matched leaf sets one order field, so order
                                // fields must follow the Data start; names match without regard to
                                // case, so Id and id are the same tag.
                                if(tagname.equalsIgnoreCase("id")){
                                    mOrderInfoModel.setId(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                }else if (tagname.equalsIgnoreCase("Places")){
                                    mOrderInfoModel.setPlaces(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                }else if (tagname.equalsIgnoreCase("Length")){
                                    mOrderInfoModel.setLength(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                } else if(tagname.equalsIgnoreCase("Width")){
                                    mOrderInfoModel.setWidth(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                }else if (tagname.equalsIgnoreCase("Weight")){
                                    mOrderInfoModel.setWeight(TextUtils.isEmpty(tmpData) ?  0.0  :  Double.parseDouble(tmpData));
                                } else if(tagname.equalsIgnoreCase("DeliverySumm")){
                                    mOrderInfoModel.setDelivertSumm(TextUtils.isEmpty(tmpData) ?  0.0  :  Double.parseDouble(tmpData));
                                } else if(tagname.equalsIgnoreCase("Urgent")){
                                    mOrderInfoModel.setUrgent(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                } else if(tagname.equalsIgnoreCase("Description")){
                                    mOrderInfoModel.setDescription(tmpData);
                                } else if(tagname.equalsIgnoreCase("Summ")){
                                    // Summ is stored as raw text, unlike the numeric fields around
                                    // it.
                                    mOrderInfoModel.setSum(tmpData);
                                } else if(tagname.equalsIgnoreCase("Mode")){
                                    mOrderInfoModel.setMode(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                } else if(tagname.equalsIgnoreCase("StatusId")){
                                    mOrderInfoModel.setStatusId(TextUtils.isEmpty(tmpData) ?  0  :  Integer.parseInt(tmpData));
                                } else if(tagname.equalsIgnoreCase("CreateDay")){
                                    mOrderInfoModel.setCreatedDay(tmpData);
                                } else if(tagname.equalsIgnoreCase("ClientFrom")){
                                    mOrderInfoModel.setClientFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("ClientFrom")){
                                    mOrderInfoModel.setClientFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("PhoneFrom")){
                                    mOrderInfoModel.setPhoneFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("AddressFrom")){
                                    mOrderInfoModel.setAdressFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("DateFrom")){
                                    mOrderInfoModel.setDateFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("CommentFrom")){
                                    mOrderInfoModel.setCommentFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("ClientTo")){
                                    mOrderInfoModel.setClientTo(tmpData);
                                } else if(tagname.equalsIgnoreCase("PhoneTo")){
                                    mOrderInfoModel.setPhoneTo(tmpData);
                                } else if(tagname.equalsIgnoreCase("AddressTo")){
                                    mOrderInfoModel.setAddresTo(tmpData);
                                } else if(tagname.equalsIgnoreCase("DateTo")){
                                    mOrderInfoModel.setDateTo(tmpData);
                                } else if(tagname.equalsIgnoreCase("CommentTo")){
                                    mOrderInfoModel.setCommentTo(tmpData);
                                } else if(tagname.equalsIgnoreCase("StatusName")){
                                    mOrderInfoModel.setStatusName(tmpData);
                                } else if(tagname.equalsIgnoreCase("LatFrom")){
                                    // Coordinates are stored as text, with no number conversion
                                    // here.
                                    mOrderInfoModel.setLatitudeFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("LonFrom")){
                                    mOrderInfoModel.setLongitudeFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("LatTo")){
                                    mOrderInfoModel.setLatTo(tmpData);
                                } else if(tagname.equalsIgnoreCase("LonTo")){
                                    mOrderInfoModel.setLonTo(tmpData);
                                } else if(tagname.equalsIgnoreCase("ApartmentFrom")){
                                    mOrderInfoModel.setAppartmentFrom(tmpData);
                                } else if(tagname.equalsIgnoreCase("ApartmentTo")){
                                    mOrderInfoModel.setAppartmentTo(tmpData);
                                } else if(tagname.equalsIgnoreCase("PaymentStatusName")){
                                    mOrderInfoModel.setPaymentStatus(tmpData);
                                } else if(tagname.equalsIgnoreCase("PaymentMethodName")){
                                    mOrderInfoModel.setPaymentMethodName(tmpData);
                                } else if(tagname.equalsIgnoreCase("ReceiptStatus")){
                                    mOrderInfoModel.setReceiptStatus(tmpData);
                                } else if(tagname.equalsIgnoreCase("PaymentMethodCode")){
                                    mOrderInfoModel.setPaymenMethodCode(tmpData);
                                } else if(tagname.equalsIgnoreCase("ItemCost")){
                                    mOrderInfoModel.setItemCost(TextUtils.isEmpty(tmpData) ?  0.0  :  Double.parseDouble(tmpData));
                                } else if(tagname.equalsIgnoreCase("Seller")){
                                    mOrderInfoModel.setSeller(tmpData);
                                } else if(tagname.equalsIgnoreCase("Inn")){
                                    mOrderInfoModel.setInn(tmpData);
                                } else if(tagname.equalsIgnoreCase("OfferText")){
                                    mOrderInfoModel.setOfferText(tmpData);
                                } else if(tagname.equalsIgnoreCase("PromoText")){
                                    mOrderInfoModel.setPromoText(tmpData);
                                } else if(tagname.equalsIgnoreCase("Reword")){
                                    mOrderInfoModel.setReword(TextUtils.isEmpty(tmpData) ?  0.0  :  Double.parseDouble(tmpData));
                                }
                            }
                            // Cleared after every end tag, container tags included, so an element
                            // with no text gets an empty value instead of the previous leaf's
                            // text.
                            tmpData = "";
                            break;
                        case XmlPullParser.TEXT:
                            // Replaces rather than appends, so only the last text before a leaf's
                            // end tag is used. Whitespace alone, as between tags, counts as empty.
                            tmpData = xpp.isWhitespace() ? "" : xpp.getText();
                            break;
                        default:
                            break;
                    }
                    xpp.next();
                }

            } catch (XmlPullParserException e) {
                e.printStackTrace();
                // mApiConfig and the position list may still hold partial data, but they can be
                // reached only through this dropped order.
                mOrderInfoModel = null;
            } catch (IOException e) {
                e.printStackTrace();
                mOrderInfoModel = null;
            }
        }
    }

    /**
     * Создаем и подготавливаем парсер к работе
     * @return XmlPullParser
     */
    private XmlPullParser prepareXpp() throws XmlPullParserException {
        // A new factory and parser for each call; namespace awareness makes getName return local
        // names without a prefix, and the tag matching depends on that.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        // Reads mEntity as it is at this moment; parse checks it for null before getting here.
        xpp.setInput(new StringReader(mEntity));
        return xpp;
    }
}
