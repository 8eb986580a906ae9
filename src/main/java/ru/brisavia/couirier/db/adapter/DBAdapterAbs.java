/*
 * Generic table access for models that turn themselves into ContentValues. Each call opens the
 * database through the helper, runs one insert, update, query or delete on the table that the
 * subclass names, and closes it again. Closing is skipped while a transaction is active, so
 * beginTransaction, setTransactionSuccessful and endTransaction must wrap other calls in that
 * order to keep one connection. Subclasses supply only the table name and the Cursor-to-model
 * conversion.
 */
package ru.brisavia.couirier.db.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.brisavia.couirier.db.CouirierDBHelper;
import ru.brisavia.couirier.db.model.IContentValuesable;

public abstract class DBAdapterAbs<T extends IContentValuesable> implements IDBAdapter<T> {

    /**
     * When no helper has been set, openStorage never opens or reopens the database and
     * closeStorage never closes it, so calls then rely entirely on the database given to setDb.
     */
    protected CouirierDBHelper mDbHelper;
    protected SQLiteDatabase mSqLiteDatabase;
    protected Context mContext;

    public void setDbManager(CouirierDBHelper dbManager) {
        mDbHelper = dbManager;
    }

    public void setDb(SQLiteDatabase sqLite) {
        mSqLiteDatabase = sqLite;
    }

    public SQLiteDatabase getDb() {
        return mSqLiteDatabase;
    }

    @Override
    public void openStorage() {
        // This opens a database only when none is held or the held one has been closed, so
        // repeated calls reuse the same open connection.
        if (null != mDbHelper) {
            if (null == mSqLiteDatabase) {
                mSqLiteDatabase = mDbHelper.getWritableDatabase();
            } else if (!mSqLiteDatabase.isOpen()) {
                mSqLiteDatabase = mDbHelper.getWritableDatabase();
            }
        }
    }

    protected abstract String getTable();

    @Override
    public void closeStorage() {
        if (mDbHelper != null && mSqLiteDatabase != null) {
            // Staying open inside a transaction lets the per-call open and close in add and the
            // other methods run between beginTransaction and endTransaction without ending it.
            if (mSqLiteDatabase.isOpen() && !mSqLiteDatabase.inTransaction()) {
                mSqLiteDatabase.close();
            }
        }
    }

    /**
     * Calls must be paired with endTransaction, which is what finally closes the database.
     */
    public void beginTransaction() {
        openStorage();
        mSqLiteDatabase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mSqLiteDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
        mSqLiteDatabase.endTransaction();
        closeStorage();
    }

    @Override
    public long add(T item) {
        openStorage();
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
        long id = mSqLiteDatabase.insert(getTable(), null, item.toContentValues());
        closeStorage();
        return id;
    }

    @Override
    public int editById(int id, T item) {
        return editById((long) id, item.toContentValues());
    }

    @Override
    public int editById(long id, ContentValues contentValues) {
        openStorage();
        // The id is written straight into the where clause; the result is the number of rows
        // changed, 0 if no row has that id.
        int affectedRows = mSqLiteDatabase.update(getTable(), contentValues, CouirierDBHelper.COLUMN_ID + "=" + id, null);
        closeStorage();
        return affectedRows;
    }

    @Override
    public T getStorageItemById(long id) {
        openStorage();
        T result = null;
        // Returns null when no row matches; only the first row is converted.
        Cursor c = mSqLiteDatabase.query(getTable(), null, CouirierDBHelper.COLUMN_ID + "=" + id, null, null, null, null);
        if (c.moveToFirst()) {
            result = createItemFromCursor(c);
        }
        c.close();
        closeStorage();
        return result;
    }

    @Override
    public List<T> getStorageItemList(String selection) {
        return getStorageItemList(selection, null);
    }

    @Override
    public List<T> getStorageItemList(String selection, String[] selectionArgs) {
        List<T> result = new ArrayList<T>();
        openStorage();
        // A null selection returns every row. An empty result gives an empty list, not null.
        Cursor c = mSqLiteDatabase.query(getTable(), null, selection, selectionArgs, null, null, null);
        if (c.moveToFirst()) {
            do {
                result.add(createItemFromCursor(c));
            } while (c.moveToNext());
        }
        c.close();
        closeStorage();
        return result;
    }

    @Override
    public int removeStorage(String selection) {
        openStorage();
        // A null selection deletes every row in the table.
        int affectedRows = mSqLiteDatabase.delete(getTable(), selection, null);
        closeStorage();
        return affectedRows;
    }

    @Override
    public int removeItemById(long id) {
        return removeStorage(CouirierDBHelper.COLUMN_ID + "=" + id);
    }
}
