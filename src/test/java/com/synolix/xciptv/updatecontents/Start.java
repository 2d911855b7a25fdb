/*
 * JUnit entry point used as a launcher rather than a check. It sets up ProviderStub through
 * StandIn, runs the screen named by the screen system property until the screen finishes, and then
 * prints the texts the screen showed, every content table, the stored filters, the prefs and the
 * guide's size. It asserts nothing, so it fails only if the screen does not finish within
 * StandIn's limit or something throws.
 */
package com.synolix.xciptv.updatecontents;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synolix.xciptv.database.CategoryFilterStore;
import com.synolix.xciptv.database.ContentDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one screen as the app runs it, against the stand-in of stubs/, and prints what it left:
 * mvn -q test -Dtest=Start -Dscreen=UpdateContents (or UpdateLiveTVEPG, UpdateTvVodSeries).
 * Outside the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        try (StandIn standIn = new StandIn()) {
            // The name must be a class in this test's package, which is the screens' package;
            // otherwise Class.forName throws.
            String name = System.getProperty("screen", "UpdateContents");
            // asSubclass throws ClassCastException if the named class is not an Activity.
            Activity screen = StandIn.run(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
            System.out.println(name + " finished. What it showed last:");
            // android.R.id.content is the root that holds the screen's layout.
            printTexts(screen.findViewById(android.R.id.content));
            for (String table : StandIn.TABLES) {
                printRows(new ContentDatabase(screen), table, "id, name");
            }
            printRows(new CategoryFilterStore(screen), "filters", "filter");
            System.out.println("prefs: " + standIn.prefs().getAll());
            System.out.println(StandIn.GUIDE + ": " + (StandIn.GUIDE.exists() ? StandIn.GUIDE.length() + " bytes" : "none"));
        }
    }

    /**
     * Depth-first walk that prints each TextView's text in layout order; buttons are TextViews, so
     * their labels print too.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printRows(SQLiteOpenHelper db, String table, String columns) {
        System.out.println(table + ":");
        // The SQL is built from table and column names passed in; only the constants in start()
        // are used.
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT " + columns + " FROM " + table, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder(" ");
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // A NULL column prints as "null", and each row starts with two spaces.
                    row.append(' ').append(cursor.getString(i));
                }
                System.out.println(row);
            }
        }
    }
}
