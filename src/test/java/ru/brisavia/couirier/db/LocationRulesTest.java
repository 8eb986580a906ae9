/*
 * Exercises the location table through the adapter from DBAdapterFactory, and the two XML bodies
 * that LocationApiModel builds: a whole document for a live fix, and a dated Entity fragment for a
 * stored fix. Before each test the factory's singleton is reset so that a fresh database is built.
 * The table test then adds, lists, filters and removes rows in one sequence, and each step relies
 * on the rows the earlier steps left.
 */
package ru.brisavia.couirier.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ru.brisavia.couirier.db.adapter.DBAdapterFactory;
import ru.brisavia.couirier.db.adapter.LocationDBAdapter;
import ru.brisavia.couirier.db.model.LocationDBModel;
import ru.brisavia.couirier.model.api.LocationApiModel;

@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

    /**
     * The reset goes through reflection by the field name SINGLETON, so renaming that field makes
     * setStaticField throw before any test runs.
     */
    @Before
    public void freshFactory() {
        // The factory is a static singleton that would keep the previous test's database.
        ReflectionHelpers.setStaticField(DBAdapterFactory.class, "SINGLETON", null);
    }

    /**
     * Flattens a row to its five text columns in a fixed order so that rows compare as plain
     * lists; the id is left out because the database assigns it.
     */
    private static List<String> values(LocationDBModel m) {
        return List.of(m.getLat(), m.getLon(), m.getAcc(), m.getSpd(), m.getDate());
    }

    @Test
    public void locationTableAddsListsAndRemovesRows() {
        LocationDBAdapter adapter = DBAdapterFactory.getInstance().getLocationDBAdapter();
        // An empty table lists as an empty list rather than null.
        assertTrue(adapter.getStorageItemList(null).isEmpty());
        long first = adapter.add(new LocationDBModel("55.1", "37.2", "30.0", "1.5", "2026-01-02 03:04:05"));
        long second = adapter.add(new LocationDBModel("55.3", "37.4", "50.0", "0.0", "2026-01-02 03:09:05"));
        // Ids grow with each insert, so the second row's id must be larger than the first.
        assertTrue(first > 0 && second > first);
        // Every value is NOT NULL: a row without its date is not added.
        assertEquals(-1, adapter.add(new LocationDBModel("55.5", "37.6", "10.0", "2.0", null)));

        List<List<String>> rows = new ArrayList<>();
        for (LocationDBModel m : adapter.getStorageItemList(null)) {
            rows.add(values(m));
        }
        // Rows come back in insertion order and are compared value for value, so a reordered
        // listing fails.
        assertEquals(List.of(List.of("55.1", "37.2", "30.0", "1.5", "2026-01-02 03:04:05"),
                List.of("55.3", "37.4", "50.0", "0.0", "2026-01-02 03:09:05")), rows);
        // The selection is a where clause with ? placeholders filled from the array; only the
        // second row has speed "0.0", so its id is the one returned.
        assertEquals(second, adapter.getStorageItemList("speed = ?", new String[]{"0.0"}).get(0).getId());

        // removeItemById returns the number of deleted rows, which is 1 for an existing id.
        assertEquals(1, adapter.removeItemById(first));
        List<LocationDBModel> left = adapter.getStorageItemList(null);
        assertEquals(1, left.size());
        assertEquals(second, left.get(0).getId());
        // AUTOINCREMENT: a removed row's id is not given again.
        long third = adapter.add(new LocationDBModel("55.7", "37.8", "5.0", "3.0", "2026-01-02 03:14:05"));
        assertTrue(third > second);
        // A null selection removes every row, and the count returned covers the second and third
        // rows, so it is 2.
        assertEquals(2, adapter.removeStorage(null));
        assertTrue(adapter.getStorageItemList(null).isEmpty());
    }

    @Test
    public void liveFixBodyIsWholeDocumentAndStoredFixBodyIsDatedEntity() {
        // The four values keep the text they were given and appear in the order Lat, Lon, Acc,
        // Spd, under the XML header and a Data element.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><Data ver=\"1\">"
                        + "<Lat>55.75</Lat><Lon>37.625</Lon><Acc>12.5</Acc><Spd>4.25</Spd></Data>",
                new LocationApiModel("55.75", "37.625", "12.5", "4.25").buildRequestBody());
        // The five-argument constructor adds the date, and the list body is a bare Entity with no
        // header so that several can be joined into one document.
        LocationApiModel stored = new LocationApiModel("55.1", "37.2", "30.0", "1.5", "2026-01-02 03:04:05");
        assertEquals("<Entity><Lat>55.1</Lat><Lon>37.2</Lon><Acc>30.0</Acc><Spd>1.5</Spd>"
                + "<Date>2026-01-02 03:04:05</Date></Entity>", stored.buildRequestBodyForList());
        // The live body never carries a date, even when the model has one.
        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?><Data ver=\"1\">"
                + "<Lat>55.1</Lat><Lon>37.2</Lon><Acc>30.0</Acc><Spd>1.5</Spd></Data>", stored.buildRequestBody());
    }
}
