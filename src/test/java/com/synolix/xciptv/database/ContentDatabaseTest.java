/*
 * Robolectric test of ContentDatabase against an application-context database. It checks two
 * things: that inserting an id already stored replaces its row, and which of the six tables each
 * clear method empties. It fills every table through the public insert methods and then reads the
 * row counts back with DatabaseUtils.
 */
package com.synolix.xciptv.database;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentDatabaseTest {
    private final ContentDatabase db = new ContentDatabase(RuntimeEnvironment.getApplication());

    @Test
    public void storesReplaceByIdAndClearsEmptyOnlyTheirTables() throws Exception {
        // The first batch stores ids "1" and "2"; the second item has no category_id.
        db.insertLiveStreams(new JSONArray("[{\"stream_id\": 1, \"name\": \"One\", \"category_id\": \"5\"}, {\"stream_id\": 2, \"name\": \"Two\"}]"));
        // Reusing stream_id 1 must replace that row, so live_streams still has two rows.
        db.insertLiveStreams(new JSONArray("[{\"stream_id\": 1, \"name\": \"One again\", \"category_id\": \"5\"}]"));
        // The inner query orders by id before group_concat joins the names, giving "One again,
        // Two".
        assertEquals("One again, Two", DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "SELECT group_concat(name, ', ') FROM (SELECT name FROM live_streams ORDER BY id)", null));

        db.insertLiveCategories(new JSONArray("[{\"category_id\": \"5\", \"category_name\": \"News\"}]"));
        db.insertVodStreams(new JSONArray("[{\"stream_id\": 7, \"name\": \"Film\", \"category_id\": \"6\"}]"));
        db.insertVodCategories(new JSONArray("[{\"category_id\": \"6\", \"category_name\": \"Drama\"}]"));
        db.insertSeries(new JSONArray("[{\"series_id\": 8, \"name\": \"Show\", \"category_id\": \"9\"}]"));
        db.insertSeriesCategories(new JSONArray("[{\"category_id\": \"9\", \"category_name\": \"Crime\"}]"));
        // At this point every table holds at least one row, so a count of 0 can only come from
        // these two clears.
        db.clearStreams();
        db.clearCategories();
        // The counts follow rows()' order: the two live tables are emptied, and the VOD and series
        // tables keep one row each.
        assertEquals("0 0 1 1 1 1", rows());

        db.clearAll();
        assertEquals("0 0 0 0 0 0", rows());
    }

    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (String table : new String[] {"live_streams", "live_categories", "vod_streams", "vod_categories", "series", "series_categories"}) {
            // Counts are joined with single spaces and none before the first, giving a string such
            // as "0 0 1 1 1 1".
            rows.append(rows.length() == 0 ? "" : " ").append(DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table));
        }
        return rows.toString();
    }
}
