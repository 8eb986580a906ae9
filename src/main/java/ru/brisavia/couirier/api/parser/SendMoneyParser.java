package ru.brisavia.couirier.api.parser;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.brisavia.couirier.model.api.SendMoneyModel;

/**
 * Reads the Type element of the answer to a money code into a SendMoneyModel.
 */
public class SendMoneyParser {
    private SendMoneyModel mSendMoneyModel;
    private String mEntity;

    /**
     * Заполняем конструктор
     */
    public SendMoneyParser(String entity) {
        mEntity = entity;
    }

    /**
     * Null until a Data start tag has been read.
     */
    public SendMoneyModel getSendMoneyModel() {
        return mSendMoneyModel;
    }

    /**
     * Парсим ответ на код
     */
    public void parse() {
        if (mEntity != null) {
            String tmpData = null;
            try {
                XmlPullParser xpp = prepareXpp();
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    String tagname = xpp.getName();
                    switch (xpp.getEventType()) {
                        case XmlPullParser.START_TAG:
                            if (tagname.equalsIgnoreCase("Data")) {
                                mSendMoneyModel = new SendMoneyModel();
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if (tagname.equalsIgnoreCase("Type")) {
                                mSendMoneyModel.setType(tmpData);
                            }
                            tmpData = "";
                            break;
                        case XmlPullParser.TEXT:
                            tmpData = xpp.getText();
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
     * Создаем и подготавливаем парсер к работе
     * @return XmlPullParser
     */
    private XmlPullParser prepareXpp() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(mEntity));
        return xpp;
    }
}
