/*
 * SQLite helper over one table in accounts.db, which is created on first open and read one row at
 * a time by id. getAccount passes host, username and password to Account in that order, exactly as
 * stored, with no decoding.
 */
package com.synolix.xciptv.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.synolix.xciptv.model.Account;

/**
 * The stored accounts. The sign-in part of the app writes them; the update screens read the one
 * in use.
 */
public class AccountDatabase extends SQLiteOpenHelper {
    public AccountDatabase(Context context) {
        super(context, "accounts.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id INTEGER PRIMARY KEY makes id SQLite's rowid, so the value an insert returns is the id
        // that getAccount looks up.
        db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY, host TEXT, username TEXT, password TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The account with this id, or null when there is none. */
    public Account getAccount(int id) {
        // The id is a bound argument and the primary key, so at most one row matches;
        // try-with-resources closes the cursor on both returns.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT host, username, password FROM accounts WHERE id = ?", new String[] {String.valueOf(id)})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Account(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
    }
}
