/*
 * Creates the SQLite database with two tables. Location has an auto-increment id and five required
 * text columns for position fixes. Orders holds order details, sender and recipient data, status
 * and coordinates. The column-name constants are shared with the adapters, which use COLUMN_ID for
 * lookups by id. The schema is built only in onCreate; onUpgrade does nothing.
 */
package ru.brisavia.couirier.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CouirierDBHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file that SQLiteOpenHelper opens or creates in the app's database
     * directory.
     */
    public static final String DB_NAME = "CouirierDataBase";
    public static final String TABLE_LOCATION = "Location";
    public static final String TABLE_ORDERS = "Orders";

    /**
     * Both tables use this key column, and DBAdapterAbs builds every by-id selection from it.
     */
    public static final String COLUMN_ID = "_id";

    // WORK WITH GEOPOSITION
    public static final String COLUMN_LATTITUDE = "lattitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_ACCURACY = "accuracy";
    public static final String COLUMN_SPEED = "speed";
    public static final String COLUMN_DATE = "date";
    // WORK WITH ORDERS
    public static final String COLUMN_PLACES = "places";
    public static final String COLUMN_LENGTH = "length";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGTH = "height";
    public static final String COLUMN_WEIGHT = "weight";
    public static final String COLUMN_DELIVERY_SUMM = "delivery_summ";
    public static final String COLUMN_URGENT = "urgent";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_SUMM = "summ";
    public static final String COLUMN_MODE = "mode";
    public static final String COLUMN_ORDER_STATUS_ID = "order_status_id";
    public static final String COLUMN_CREATED_DAY = "created_day";
    // FROM
    public static final String COLUMN_CLIENT_FROM = "client_from";
    public static final String COLUMN_PHONE_FROM = "phone_from";
    public static final String COLUMN_ADDRESS_FROM = "address_from";
    public static final String COLUMN_DATE_FROM = "date_from";
    public static final String COLUMN_COMMENT_FROM = "comment_from";
    public static final String COLUMN_APPARTMENT_FROM = "appartment_from";
    // TO
    public static final String COLUMN_CLIENT_TO = "client_to";
    public static final String COLUMN_PHONE_TO = "phone_to";
    public static final String COLUMN_ADDRESS_TO = "address_to";
    public static final String COLUMN_DATE_TO = "date_to";
    public static final String COLUMN_COMMENT_TO = "comment_to";
    public static final String COLUMN_APPARTMENT_TO = "appartment_to";
    //OTHER
    public static final String COLUMN_STATUS_NAME = "status_name";
    public static final String COLUMN_LAT_FROM = "lat_from";
    public static final String COLUMN_LON_FROM = "lon_from";
    public static final String COLUMN_LAT_TO = "lat_to";
    public static final String COLUMN_LON_TO = "lon_to";


    /**
     * Version 1 is passed to SQLiteOpenHelper. onCreate runs only when the database file does not
     * exist yet, so edits to the CREATE statements do not reach an existing database unless the
     * version changes and onUpgrade handles it.
     */
    public CouirierDBHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every Location value is TEXT NOT NULL, so an insert missing any of the five columns
        // fails. AUTOINCREMENT keeps the ids of deleted rows from being reused.
        String createLocationTableQuery = String.format(
                "CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL" +
                        ");", TABLE_LOCATION,
                COLUMN_ID,
                COLUMN_LATTITUDE,
                COLUMN_LONGITUDE,
                COLUMN_ACCURACY,
                COLUMN_SPEED,
                COLUMN_DATE
        );
        // Column types are bound by position. The nth %s after the table name takes the nth column
        // constant, so reordering the constants below changes which column gets which type. For
        // example, weight and delivery_summ land on the two DOUBLE slots, and all coordinates are
        // TEXT.
        String createOrdersTableQuery = String.format("CREATE TABLE %s(" +
                        "%s INTEGER PRIMARY KEY,%s INTEGER, %s INTEGER,%s INTEGER,%s INTEGER,%s DOUBLE,%s DOUBLE,%s INTEGER,%s TEXT," +
                        "%s TEXT,%s INTEGER,%s INTEGER,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT," +
                        "%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT,%s TEXT" +
                        ")",
                TABLE_ORDERS,
                COLUMN_ID,
                COLUMN_PLACES,
                COLUMN_LENGTH,
                COLUMN_WIDTH,
                COLUMN_HEIGTH,
                COLUMN_WEIGHT,
                COLUMN_DELIVERY_SUMM,
                COLUMN_URGENT,
                COLUMN_DESCRIPTION,
                COLUMN_SUMM,
                COLUMN_MODE,
                COLUMN_ORDER_STATUS_ID,
                COLUMN_CREATED_DAY,
                // FROM
                COLUMN_CLIENT_FROM,
                COLUMN_PHONE_FROM,
                COLUMN_ADDRESS_FROM,
                COLUMN_DATE_FROM,
                COLUMN_COMMENT_FROM,
                // TO
                COLUMN_CLIENT_TO,
                COLUMN_PHONE_TO,
                COLUMN_ADDRESS_TO,
                COLUMN_DATE_TO,
                COLUMN_COMMENT_TO,
                //OTHER
                COLUMN_STATUS_NAME,
                COLUMN_LAT_FROM,
                COLUMN_LON_FROM,
                COLUMN_LAT_TO,
                COLUMN_LON_TO,
                // APPARTMENT
                COLUMN_APPARTMENT_FROM,
                COLUMN_APPARTMENT_TO
        );
        db.execSQL(createLocationTableQuery);
        // This id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the highest id
        // after that row is deleted.
        db.execSQL(createOrdersTableQuery);
    }

    /**
     * Left empty, so a version bump would keep the old tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
