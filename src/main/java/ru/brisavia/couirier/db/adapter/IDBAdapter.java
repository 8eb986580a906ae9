/*
 * Storage contract for one model type: convert a Cursor row into the type, open and close storage,
 * and add, edit, fetch or delete rows by id or by selection.
 */
package ru.brisavia.couirier.db.adapter;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

public interface IDBAdapter<T> {

    T createItemFromCursor(Cursor cursor);

    void openStorage();

    void closeStorage();

    long add(T item);

    int editById(int id, T item);

    int editById(long id, ContentValues contentValues);

    T getStorageItemById(long id);

    List<T> getStorageItemList(String selection, String[] selectionArgs);

    List<T> getStorageItemList(String selection);

    int removeStorage(String selection);

    int removeItemById(long id);
}
