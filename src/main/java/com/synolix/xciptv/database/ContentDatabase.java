/*
 * SQLite store for the provider's six content lists in content.db, one table per list. Each public
 * insert method names its table and the JSON key that holds an item's id, then passes the array to
 * insert. insert writes every row in one transaction and replaces a row whose id is already
 * stored, so downloading a list again updates its rows instead of adding duplicates. clearStreams
 * and clearCategories empty only the live tables; clearAll empties all six.
 */
package com.synolix.xciptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provider's live, VOD and series lists and their categories, one table each. A row is keyed
 * by the item's own id and keeps its name, its category_id (items only) and its JSON text.
 */
public class ContentDatabase extends SQLiteOpenHelper {
    /**
     * onCreate and clearAll both loop over these two arrays, so a table added here is both created
     * and cleared.
     */
    private static final String[] ITEM_TABLES = {"live_streams", "vod_streams", "series"};
    private static final String[] CATEGORY_TABLES = {"live_categories", "vod_categories", "series_categories"};

    public ContentDatabase(Context context) {
        super(context, "content.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : ITEM_TABLES) {
            // id is TEXT, so a numeric JSON id is stored as its string form, and "10" sorts before
            // "9".
            db.execSQL("CREATE TABLE " + table + " (id TEXT PRIMARY KEY, name TEXT, category_id TEXT, json TEXT)");
        }
        for (String table : CATEGORY_TABLES) {
            db.execSQL("CREATE TABLE " + table + " (id TEXT PRIMARY KEY, name TEXT, json TEXT)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Live and VOD items are keyed by stream_id, series by series_id, and every category list by
     * category_id; that key also tells insert which kind of row it is writing.
     */
    public void insertLiveStreams(JSONArray items) throws JSONException {
        insert("live_streams", "stream_id", items);
    }

    public void insertLiveCategories(JSONArray items) throws JSONException {
        insert("live_categories", "category_id", items);
    }

    public void insertVodStreams(JSONArray items) throws JSONException {
        insert("vod_streams", "stream_id", items);
    }

    public void insertVodCategories(JSONArray items) throws JSONException {
        insert("vod_categories", "category_id", items);
    }

    public void insertSeries(JSONArray items) throws JSONException {
        insert("series", "series_id", items);
    }

    public void insertSeriesCategories(JSONArray items) throws JSONException {
        insert("series_categories", "category_id", items);
    }

    /**
     * Only live_streams is emptied; the VOD and series tables keep their rows, as
     * ContentDatabaseTest checks.
     */
    public void clearStreams() {
        getWritableDatabase().delete("live_streams", null, null);
    }

    /**
     * Only live_categories is emptied, like clearStreams above.
     */
    public void clearCategories() {
        getWritableDatabase().delete("live_categories", null, null);
    }

    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : ITEM_TABLES) {
            db.delete(table, null, null);
        }
        for (String table : CATEGORY_TABLES) {
            db.delete(table, null, null);
        }
    }

    /**
     * Stores every item in one transaction; an id already stored has its row replaced. An item
     * that is no object, or lacks its id, throws and leaves the table as it was.
     */
    private void insert(String table, String idKey, JSONArray items) throws JSONException {
        // Category arrays are recognised by their id key alone: their name is read from
        // category_name, and they get no category_id column.
        boolean isCategory = idKey.equals("category_id");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ContentValues values = new ContentValues();
                // getString turns stream_id 1 into "1"; an item without this key throws, and the
                // transaction is not marked successful.
                values.put("id", item.getString(idKey));
                // optString gives "" for a missing name, so a nameless item still gets a row.
                values.put("name", item.optString(isCategory ? "category_name" : "name"));
                if (!isCategory) {
                    // An item with no category_id is stored with "", as the second live stream in
                    // ContentDatabaseTest is.
                    values.put("category_id", item.optString("category_id"));
                }
                values.put("json", item.toString());
                // CONFLICT_REPLACE deletes the row with the same id and inserts the new one. In
                // ContentDatabaseTest, a second batch with stream_id 1 leaves "One again" and
                // "Two", not three rows.
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
