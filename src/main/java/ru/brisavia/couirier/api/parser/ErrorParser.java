/*
 * Reads an XML error response given as a string and copies the text of its Descr element into an
 * ErrorApiModel, which also keeps the raw string. The string must come through the constructor or
 * setEntity before parse is called. getErrorModel returns this same model object whether or not
 * parse has filled it. Read errors are printed and leave the model as it stood.
 */
package ru.brisavia.couirier.api.parser;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import ru.brisavia.couirier.model.api.ErrorApiModel;

public class ErrorParser {
    /**
     * Created once per parser; setEntity and parse keep updating this one object rather than
     * making a new one.
     */
    private ErrorApiModel mErrorApiModel = new ErrorApiModel();
    private String mEntity;

    /**
     * Заполняем конструктор
     */
    public ErrorParser(String entity) {
        mErrorApiModel.setEntity(entity);
        mEntity = entity;
    }

    public void setEntity(String entity){
        mErrorApiModel.setEntity(entity);
        mEntity = entity;
    }

    public ErrorApiModel getErrorModel(){
        return mErrorApiModel;
    }

    /**
     * Парсим ошибку
     */
    public void parse() {
        if (mEntity != null) {
            String tmpData = null;
            try{
                XmlPullParser xpp = prepareXpp();
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    String tagname = xpp.getName();
                    switch (xpp.getEventType()) {
                        case XmlPullParser.START_TAG:
                            // A Descr start clears the buffer, so only text inside that element
                            // ends up in the description.
                            if(tagname.equalsIgnoreCase("Descr")){
                                tmpData = "";
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if(tagname.equalsIgnoreCase("Descr")){
                                // Each Descr end overwrites the previous value, so when several
                                // Descr elements appear the last one wins.
                                mErrorApiModel.setDescr(tmpData);
                                tmpData = "";
                            }
                            break;
                        case XmlPullParser.TEXT:
                            // Text is appended rather than replaced, so a description that arrives
                            // in several text events, whitespace included, is kept whole.
                            tmpData += xpp.getText();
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
