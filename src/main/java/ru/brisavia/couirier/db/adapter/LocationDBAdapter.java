/*
 * Binds the generic adapter to the Location table, building a LocationDBModel from each cursor row
 * it reads.
 */
package ru.brisavia.couirier.db.adapter;

import android.database.Cursor;

import ru.brisavia.couirier.db.CouirierDBHelper;
import ru.brisavia.couirier.db.model.LocationDBModel;

public class LocationDBAdapter extends DBAdapterAbs<LocationDBModel> {

    @Override
    protected String getTable() {
        return CouirierDBHelper.TABLE_LOCATION;
    }

    @Override
    public LocationDBModel createItemFromCursor(Cursor c) {
        return new LocationDBModel(c);
    }

}
