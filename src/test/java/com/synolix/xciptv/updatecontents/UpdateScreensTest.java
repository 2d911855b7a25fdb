/*
 * Robolectric tests that run UpdateContents, UpdateLiveTVEPG and UpdateTvVodSeries end to end
 * against ProviderStub through StandIn. Each test checks the rows stored, the saved guide, the
 * prefs timestamps and the static guards in Config. setUp builds a new StandIn and moves the
 * default time zone so the local clock reads 18:xx. tearDown restores the zone and stops the
 * server, so every test starts with idle guards and no guide. Beyond complete runs, the tests
 * cover a launch while a guard is set, a wrong login, a refused connection, and Back or Cancel in
 * the middle of a chain.
 */
package com.synolix.xciptv.updatecontents;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.synolix.xciptv.R;
import com.synolix.xciptv.database.ContentDatabase;
import com.synolix.xciptv.util.Config;
import com.synolix.xciptv.util.HttpFetcher;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each screen's chain of tasks, run as the app runs it against the stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateScreensTest {
    /**
     * Row counts for stubs/data in counts()' order: 3 live streams, 2 live categories, 2 VOD
     * streams, 2 VOD categories, 2 series, 1 series category and 2 filters.
     */
    private static final String ALL = "live_streams=3 live_categories=2 vod_streams=2 vod_categories=2 series=2 series_categories=1 filters=2";
    /**
     * Every list is empty while the 2 filters remain; the failure test expects this after both a
     * wrong password and a refused connection.
     */
    private static final String NO_LISTS = "live_streams=0 live_categories=0 vod_streams=0 vod_categories=0 series=0 series_categories=0 filters=2";

    private StandIn standIn;
    /**
     * TimeZone.setDefault affects the whole JVM, so the original zone is saved here and restored
     * in tearDown.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn();
        // A zone where it is now 18:xx, so a 12-hour time would be twelve hours off.
        int offset = 18 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // At 20:xx UTC the offset is 18 - 20 = -2. At 03:xx UTC it is 15, which is over 14, so it
        // becomes -9, and 03 - 9 gives 18:xx the previous day.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        standIn.close();
    }

    @Test
    public void updateContentsStoresAllListsAndTheGuide() throws Exception {
        StandIn.run(UpdateContents.class);

        assertEquals(ALL, standIn.counts());
        // The saved file must equal, byte for byte, the file that xmltv.php serves.
        assertArrayEquals(Files.readAllBytes(StandIn.DATA.resolve("epg.xml")), Files.readAllBytes(StandIn.GUIDE.toPath()));
        for (String key : new String[] {"tvvodseries_dl_time", "epg_dl_time", "epg_manual_download", "cat_filter_dl_time"}) {
            assertWrittenNow(key);
        }
        // The chain has to release its guard when it ends, or the next launch would only show the
        // wait dialog.
        assertEquals(0, Config.updateInProgress);
    }

    @Test
    public void updateLiveTvEpgStoresLiveListsAndTheGuide() throws Exception {
        StandIn.run(UpdateLiveTVEPG.class);

        // Only the two live tables fill; the VOD and series tables stay empty while the filters
        // still load.
        assertEquals("live_streams=3 live_categories=2 vod_streams=0 vod_categories=0 series=0 series_categories=0 filters=2", standIn.counts());
        assertArrayEquals(Files.readAllBytes(StandIn.DATA.resolve("epg.xml")), Files.readAllBytes(StandIn.GUIDE.toPath()));
        assertWrittenNow("epg_dl_time");
        assertWrittenNow("cat_filter_dl_time");
        assertEquals(0, Config.epgDownloadState);
    }

    @Test
    public void updateTvVodSeriesReplacesAllLists() throws Exception {
        // id 999 is not in the data. Because a plain insert only replaces matching ids,
        // vod_streams=2 afterwards shows that the screen emptied the old rows before storing.
        new ContentDatabase(standIn.context).insertVodStreams(new JSONArray("[{\"stream_id\": 999, \"name\": \"Gone\"}]"));

        StandIn.run(UpdateTvVodSeries.class);

        // The screen also stores the live lists and the filters, so its counts match
        // UpdateContents'.
        assertEquals(ALL, standIn.counts());
        assertWrittenNow("tvvodseries_dl_time");
        // The guard returns to 0 when the chain ends.
        assertEquals(0, Config.backgroundTaskRunning);
    }

    @Test
    public void launchWhileItsGuardIsSetShowsOnlyItsDialogAndBackLeavesTheGuard() {
        Config.updateInProgress = Config.epgDownloadState = Config.backgroundTaskRunning = 1;

        assertDialogOnly(UpdateContents.class, R.id.downloadprogress, R.id.msgtitle, R.id.okbutton,
                standIn.context.getString(R.string.download_in_progress_wait));
        assertDialogOnly(UpdateLiveTVEPG.class, R.id.dialog_download_categories_progress, R.id.alert_dialog_title, R.id.alert_action,
                standIn.context.getString(R.string.dialog_error_epg65));
        // This screen's message is a literal text rather than a string resource, so it is compared
        // as written.
        assertDialogOnly(UpdateTvVodSeries.class, R.id.progressBar, R.id.txtMessage, R.id.btnClose,
                "Another Background Process is running please try again Later.");
        // A sum of 3 shows that neither the dialog's button nor Back reset any guard.
        assertEquals(3, Config.updateInProgress + Config.epgDownloadState + Config.backgroundTaskRunning);
    }

    @Test
    public void failedRequestsLeaveTheListsEmptyAndTheChainEnds() throws Exception {
        // A wrong password: the provider answers an object where the screen wants a list, and no
        // guide. No download time tells of lists or a guide that were not stored.
        standIn.signIn(standIn.host, "wrong");
        // With the wrong password the run still finishes, so the chain does not stop on an
        // unusable answer.
        UpdateContents contents = StandIn.run(UpdateContents.class);
        // filters=2 still holds: the panel request carries the customer and app ids from prefs,
        // not the provider login.
        assertEquals(NO_LISTS, standIn.counts());
        // The stub's xmltv.php answers a wrong login with 401, so fetch gives "" and no file may
        // be written.
        assertFalse(StandIn.GUIDE.exists());
        assertEquals(0, Config.updateInProgress);
        assertFalse(standIn.prefs().contains("tvvodseries_dl_time"));
        assertFalse(standIn.prefs().contains("epg_dl_time"));
        // UpdateContents shows the failure text with "!" added.
        assertEquals(standIn.context.getString(R.string.download_failed) + "!", contents.epgStatusText.getText().toString());
        // The same wrong account is still in use for the second screen; its failure path must also
        // release backgroundTaskRunning.
        UpdateTvVodSeries series = StandIn.run(UpdateTvVodSeries.class);
        assertFalse(standIn.prefs().contains("tvvodseries_dl_time"));
        assertEquals(standIn.context.getString(R.string.download_failed), series.statusText.getText().toString());
        assertEquals(0, Config.backgroundTaskRunning);

        // Nothing listens: every request gives an empty string, the chain goes on to its end, and
        // the filters stored before stay.
        String closed;
        // Binding port 0 and closing the socket gives a port that nothing listens on for the rest
        // of the test, so requests to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort();
        }
        // Checks fetch directly: a refused connection gives "" rather than an exception.
        assertEquals("", new HttpFetcher().fetch(closed + "/player_api.php"));
        standIn.signIn(closed, standIn.account.getProperty("password"));
        // The panel points at the closed port as well, so the filter request also fails, and the 2
        // filters stored by the earlier runs must stay.
        Config.apiBaseUrl = closed + "/";
        StandIn.run(UpdateLiveTVEPG.class);
        assertEquals(NO_LISTS, standIn.counts());
        // UpdateLiveTVEPG reports the failure in a toast; the text is compared literally.
        assertEquals("Live TV Download Failed!", ShadowToast.getTextOfLatestToast());
        assertFalse(standIn.prefs().contains("epg_dl_time"));
        assertEquals(0, Config.epgDownloadState);
    }

    @Test
    public void backDuringTheGuideCancelsItAndCloses() throws Exception {
        UpdateContents contents = Robolectric.buildActivity(UpdateContents.class).setup().get();
        // The loop runs only until the guide task exists, so Back arrives while the chain is still
        // going.
        StandIn.loopUntil(() -> contents.epgTask != null);
        contents.onBackPressed();
        assertTrue(contents.isFinishing());
        // isCancelled shows that Back cancelled the task, not only closed the screen.
        assertTrue(((AsyncTask<?, ?, ?>) contents.epgTask).isCancelled());
        // UpdateContents releases its guard on Back itself, without waiting for the task to end.
        assertEquals(0, Config.updateInProgress);

        // UpdateLiveTVEPG, through its Cancel/Close button.
        UpdateLiveTVEPG live = Robolectric.buildActivity(UpdateLiveTVEPG.class).setup().get();
        StandIn.loopUntil(() -> live.epgTask != null);
        live.actionButton.performClick();
        assertTrue(live.isFinishing());
        assertTrue(((AsyncTask<?, ?, ?>) live.epgTask).isCancelled());
        assertEquals(0, Config.epgDownloadState);
        // Waiting for the button to be enabled again lets the cancelled task finish its last steps
        // before the test checks that epg_dl_time was never written.
        StandIn.loopUntil(() -> live.actionButton.isEnabled());
        assertFalse(standIn.prefs().contains("epg_dl_time"));

        // UpdateTvVodSeries' Back closes while the chain goes on; the chain keeps its guard to its end.
        UpdateTvVodSeries series = Robolectric.buildActivity(UpdateTvVodSeries.class).setup().get();
        // Back comes straight after setup, before the looper has run any of the chain.
        series.onBackPressed();
        assertTrue(series.isFinishing());
        // The screen is closing, but the guard stays 1 while the chain runs.
        assertEquals(1, Config.backgroundTaskRunning);
        // The progress bar going GONE marks the chain's end, and only then is the guard back to 0.
        StandIn.loopUntil(() -> series.progressBar.getVisibility() == View.GONE);
        assertEquals(0, Config.backgroundTaskRunning);
    }

    /** A launch that shows the screen's dialog, starts no task, whose button dismisses it, and that Back closes. */
    private void assertDialogOnly(Class<? extends Activity> screen, int progress, int message, int button, String text) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text, ((TextView) dialog.findViewById(message)).getText().toString());
        // A progress view still GONE shows that no download began.
        assertEquals(View.GONE, activity.findViewById(progress).getVisibility());
        // The click goes to the dialog's own button view, looked up by the id passed in for each
        // screen.
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The value was written just now, read on the 24-hour clock. */
    private void assertWrittenNow(String key) throws Exception {
        // Parses with HH in the zone set by setUp. A value written on a 12-hour clock at 18:xx
        // reads 06:xx, parses twelve hours early and fails the check below; a missing key gives
        // "", and parse throws.
        long written = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(standIn.prefs().getString(key, "")).getTime();
        // The written time must be within 60 s of now, before or after; the failure message shows
        // the key and its stored value.
        assertTrue(key + " = " + standIn.prefs().getString(key, ""), Math.abs(System.currentTimeMillis() - written) < 60_000);
    }
}
