/*
 * SQLite helper that keeps the category filter in filters.db, one text row per array item.
 * insertFilters always replaces the whole set: it deletes every row and inserts the new items
 * inside one transaction, so a failure partway through keeps the old rows.
 */
package com.synolix.xciptv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The category filter that the maker's panel sends for this customer and app.
 */
public class CategoryFilterStore extends SQLiteOpenHelper {
    public CategoryFilterStore(Context context) {
        super(context, "filters.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE filters (id INTEGER PRIMARY KEY AUTOINCREMENT, filter TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Replaces the stored filters with the array's items, in one transaction. */
    public void insertFilters(JSONArray filters) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete is inside the transaction, so the rows are gone only if the inserts below
            // also commit; an empty array commits an empty table.
            db.delete("filters", null, null);
            for (int i = 0; i < filters.length(); i++) {
                ContentValues values = new ContentValues();
                // A string item is stored as it is; an object or number item is stored as its JSON
                // text.
                values.put("filter", filters.get(i).toString());
                db.insert("filters", null, values);
            }
            // Without this mark, endTransaction rolls back, so a JSONException thrown in the loop
            // leaves the previous filters in place.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
