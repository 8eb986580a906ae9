/*
 * Lazily created, process-wide holder for the database helper, the open database and the location
 * adapter. The helper is built on the first getDbHelper call, and getDb reopens the database when
 * it has been closed. The adapter is created once and receives the database directly, without the
 * helper.
 */
package ru.brisavia.couirier.db.adapter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import ru.brisavia.couirier.CouirierApplication;
import ru.brisavia.couirier.db.CouirierDBHelper;

public class DBAdapterFactory {
    private LocationDBAdapter mLocationDBAdapter;

    private SQLiteDatabase mDb;
    private CouirierDBHelper mDbHelper;

    private Context mContext;

    private static DBAdapterFactory SINGLETON;

    private DBAdapterFactory() {
        mContext = CouirierApplication.getAppContext();
    }

    public static DBAdapterFactory getInstance() {
        if (SINGLETON == null) {
            SINGLETON = new DBAdapterFactory();
        }
        return SINGLETON;
    }

    public SQLiteDatabase getDb() {
        // A closed database is replaced by a fresh writable one from the helper.
        if (mDb == null || !mDb.isOpen()) {
            mDb = getDbHelper().getWritableDatabase();
        }
        return mDb;
    }

    public CouirierDBHelper getDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = new CouirierDBHelper(mContext);
        }
        return mDbHelper;
    }

    public LocationDBAdapter getLocationDBAdapter() {

        // The adapter keeps the database it was given here, because it never receives the helper;
        // a database reopened later by getDb is not passed to it.
        if (mLocationDBAdapter == null) {
            mLocationDBAdapter = new LocationDBAdapter();
            mLocationDBAdapter.setDb(getDb());
        }
        return mLocationDBAdapter;
    }
}
