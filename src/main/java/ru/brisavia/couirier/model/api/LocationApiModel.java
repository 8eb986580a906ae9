/*
 * Turns a location fix, held in the inherited LocationModel fields, into XML text for requests.
 * buildRequestBody fills FORMAT_TRACK with latitude, longitude, accuracy and speed, then wraps it
 * in an XML declaration and a version-1 Data root. buildRequestBodyForList fills
 * FORMAT_TRACK_LIST, which also carries the date, and wraps it only in an Entity element.
 */
package ru.brisavia.couirier.model.api;

import ru.brisavia.couirier.model.LocationModel;

/**
 * Location model to send changes of location to server
 */
public class LocationApiModel extends LocationModel implements IBuildRequestBody{

    private static final String FORMAT_TRACK = "<Lat>%s</Lat><Lon>%s</Lon><Acc>%s</Acc><Spd>%s</Spd>";
    /**
     * Placeholder order must match the argument order in formatItemForList: latitude, longitude,
     * accuracy, speed, date.
     */
    private static final String FORMAT_TRACK_LIST = "<Lat>%s</Lat><Lon>%s</Lon><Acc>%s</Acc><Spd>%s</Spd><Date>%s</Date>";


    public LocationApiModel(String latitude, String longitude, String accuracy, String speed) {
        super(latitude, longitude, accuracy, speed);
    }

    public LocationApiModel(String latitude, String longitude, String accuracy, String speed, String date) {
        super(latitude,longitude,accuracy,speed,date);
    }

    @Override
    public String buildRequestBody() {
        String raw = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Data ver=\"1\">%s</Data>";
        return String.format(raw, formatItem());
    }

    public String buildRequestBodyForList() {
        // Unlike buildRequestBody, this adds no XML declaration and no Data root, so the result is
        // only an Entity fragment.
        String raw = "<Entity>%s</Entity>";
        return String.format(raw, formatItemForList());
    }
    /***
     * Form item data
     * @return XML string item
     */
    private String formatItemForList() {
        return String.format(FORMAT_TRACK_LIST, mLatitude, mLongituede, mAccurance, mSpeed, mDate);
    }

    /***
     * Form item data
     * @return XML string item
     */
    private String formatItem() {
        return String.format(FORMAT_TRACK, mLatitude, mLongituede, mAccurance, mSpeed);
    }
}
