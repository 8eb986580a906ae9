/*
 * Maps one stored location row to and from the database. The Cursor constructor reads a row by
 * column name, and toContentValues writes the same columns back, leaving out the id. The id comes
 * only from a Cursor or the six-argument constructor.
 */
package ru.brisavia.couirier.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import ru.brisavia.couirier.model.LocationModel;

public class LocationDBModel extends LocationModel implements IContentValuesable {
    private long mId;

    /**
     * The id is not set here and stays 0. This suits a row built for insertion that has no
     * database id yet.
     */
    public LocationDBModel(String lattitude, String longituede, String accurance, String speed, String date) {
        super(lattitude, longituede, accurance, speed);
        this.mDate = date;
    }

    public LocationDBModel(long id, String lattitude, String longituede, String accurance, String speed, String date) {
        super(lattitude, longituede, accurance, speed);
        this.mId = id;
        this.mDate = date;
    }

    /**
     * The cursor must already point at a row. Every column name must match the ones in
     * toContentValues, plus "_id"; note the "lattitude" spelling.
     */
    public LocationDBModel(Cursor cursor) {
        this(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("lattitude")),
                cursor.getString(cursor.getColumnIndex("longitude")),
                cursor.getString(cursor.getColumnIndex("accuracy")),
                cursor.getString(cursor.getColumnIndex("speed")),
                cursor.getString(cursor.getColumnIndex("date")));
    }

    /**
     * The id is not written, so these values can be used for an insert without carrying a row id.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("lattitude", mLatitude);
        cv.put("longitude", mLongituede);
        cv.put("accuracy", mAccurance);
        cv.put("speed", mSpeed);
        cv.put("date", mDate);
        return cv;
    }

    public long getId() {
        return mId;
    }
}
