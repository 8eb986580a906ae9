/*
 * Lets a model turn itself into ContentValues for a database write.
 */
package ru.brisavia.couirier.db.model;

import android.content.ContentValues;

public interface IContentValuesable {
    public ContentValues toContentValues();
}
