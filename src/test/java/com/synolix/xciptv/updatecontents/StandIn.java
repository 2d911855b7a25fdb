/*
 * Test fixture that starts ProviderStub's HTTP server in the same process and points the app's
 * static Config and its databases at it, so a screen runs its real network chain. The field
 * initializers run in textual order: account.properties loads first, the server starts next, and
 * host needs the server's bound port. The constructor resets the shared statics that earlier tests
 * may have changed. close stops the server, so every instance needs try-with-resources or an
 * @After that calls it.
 */
package com.synolix.xciptv.updatecontents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.synolix.xciptv.database.AccountDatabase;
import com.synolix.xciptv.database.CategoryFilterStore;
import com.synolix.xciptv.database.ContentDatabase;
import com.synolix.xciptv.util.Config;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ProviderStub;

/**
 * Sets a screen up as the app would, against the stand-in of stubs/: the stand-in on a free port
 * with stubs/data, the data's account stored (URL-encoded) and in use, the panel at the stand-in,
 * the data's customer and app ids in prefs, every screen's guard idle and no guide saved.
 */
final class StandIn implements Closeable {
    /**
     * A relative path, resolved against the JVM's working directory.
     */
    static final Path DATA = Paths.get("stubs/data");
    static final File GUIDE = new File("/data/data/" + Config.packageName + "/epg.xml");
    /**
     * Same order as counts() and the expected strings in UpdateScreensTest.
     */
    static final String[] TABLES = {"live_streams", "live_categories", "vod_streams", "vod_categories", "series", "series_categories"};

    final Context context = RuntimeEnvironment.getApplication();
    final Properties account = load("account.properties");
    /**
     * Port 0 lets the system pick a free port; host reads it back.
     */
    final HttpServer server = ProviderStub.start(0, DATA);
    final String host = "http://127.0.0.1:" + server.getAddress().getPort();

    StandIn() throws IOException {
        // A device has /data/data; the screens save the guide in a folder of it.
        new File("/data/data").mkdirs();
        // Removing a guide left by an earlier test keeps GUIDE.exists() and the byte comparisons
        // meaningful.
        GUIDE.delete();
        // All three guards are static and outlive a test, so a test that set them, or one that
        // ended mid-chain, would otherwise block the next screen.
        Config.updateInProgress = Config.epgDownloadState = Config.backgroundTaskRunning = 0;
        // Config.apiBaseUrl must end in "/".
        Config.apiBaseUrl = host + "/";
        signIn(host, account.getProperty("password"));
        Properties panel = load("panel.properties");
        // commit writes synchronously, so the ids are in prefs before any screen is built.
        prefs().edit().putString("customerid", panel.getProperty("customerid")).putString("appid", panel.getProperty("appid")).commit();
    }

    /** Stores an account for the data's user at this host with this password, and makes it the one in use. */
    void signIn(String host, String password) {
        ContentValues values = new ContentValues();
        values.put("host", URLEncoder.encode(host, StandardCharsets.UTF_8));
        values.put("username", URLEncoder.encode(account.getProperty("username"), StandardCharsets.UTF_8));
        values.put("password", URLEncoder.encode(password, StandardCharsets.UTF_8));
        try (AccountDatabase accounts = new AccountDatabase(context)) {
            // insert returns the new rowid, which is the id column, so
            // getAccount(Config.activeAccountId) finds this row. Each call adds a row, and the
            // newest one is in use.
            Config.activeAccountId = (int) accounts.getWritableDatabase().insert("accounts", null, values);
        }
    }

    SharedPreferences prefs() {
        // The prefs file has the same name as Config.packageName, as Config's doc describes.
        return context.getSharedPreferences(Config.packageName, Context.MODE_PRIVATE);
    }

    /** The rows in each content table and the filters stored, as "table=rows" pairs. */
    String counts() {
        StringBuilder counts = new StringBuilder();
        SQLiteDatabase content = new ContentDatabase(context).getReadableDatabase();
        for (String table : TABLES) {
            counts.append(table).append('=').append(DatabaseUtils.queryNumEntries(content, table)).append(' ');
        }
        return counts.append("filters=").append(DatabaseUtils.queryNumEntries(new CategoryFilterStore(context).getReadableDatabase(), "filters")).toString();
    }

    /** Builds the screen and runs its main looper until it finishes itself. */
    static <T extends Activity> T run(Class<T> screen) throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible before the looper
        // is run.
        T activity = Robolectric.buildActivity(screen).setup().get();
        loopUntil(activity::isFinishing);
        return activity;
    }

    /** Runs the main looper, letting the tasks' background threads work, until done holds. */
    static void loopUntil(BooleanSupplier done) throws InterruptedException {
        // 1500 rounds with a 20 ms sleep each give the 30 s in the message; the time the looper
        // spends running messages is added on top.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1500) {
                throw new AssertionError("the screen's chain did not get there in 30 s");
            }
            // Runs the main-thread messages queued so far, including results posted from
            // background threads; under Robolectric's paused looper they would otherwise stay in
            // the queue.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static Properties load(String name) throws IOException {
        return ProviderStub.load(DATA.resolve(name));
    }

    @Override
    public void close() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }
}
