/*
 * Downloads an account's live, VOD and series lists and their categories into local databases,
 * then saves the XMLTV guide to a file, showing progress on a status screen. onCreate clears the
 * stored download times and starts LiveStreamsTask. Each task's onPostExecute runs on the UI
 * thread and starts the next step, with FilterCategoriesTask inserted when the category filter is
 * not yet loaded. The chain ends with EpgDownloadTask, which records download times and finishes
 * the activity. The tasks share the activity's fields: listsStored and epgSaved collect failures,
 * ready gates Back and Close, and Config.updateInProgress keeps a second screen from starting
 * another chain.
 */
package com.synolix.xciptv.updatecontents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synolix.xciptv.R;
import com.synolix.xciptv.codec.UrlEncoder;
import com.synolix.xciptv.database.AccountDatabase;
import com.synolix.xciptv.database.CategoryFilterStore;
import com.synolix.xciptv.database.ContentDatabase;
import com.synolix.xciptv.epg.EpgData;
import com.synolix.xciptv.model.Account;
import com.synolix.xciptv.model.LiveCategory;
import com.synolix.xciptv.model.LiveStream;
import com.synolix.xciptv.util.Config;
import com.synolix.xciptv.util.ErrorReporter;
import com.synolix.xciptv.util.HttpFetcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every step is its own AsyncTask, and each is started only from the previous step's
 * onPostExecute. So within one chain only one background step runs at a time, and the shared
 * fields below are never written by two background threads at once.
 */
public class UpdateContents extends Activity
{
    Context context = this;
    SharedPreferences prefs;
    Account account;
    AccountDatabase localDb;
    ContentDatabase contentDb;
    CategoryFilterStore filterDb;
    TextView liveStatusText, epgStatusText, vodStatusText, seriesStatusText, mainStatusText;
    Button closeButton;
    ProgressBar progressBar;
    /**
     * status receives the "status" string of the filter response; downloadTime holds the most
     * recent formatted timestamp.
     */
    private String status, downloadTime;
    /**
     * Replaced in each list step with the parsed array that was just stored, so it only ever holds
     * the latest list.
     */
    public JSONArray jsonData;
    ArrayList<HashMap<String, String>> tempList, filterList;
    JSONArray filterArray, epgData, epgJson;
    SimpleDateFormat dateFormat;
    /**
     * Set to "no" in onCreate before anything starts. Back and Close act only when it reads "yes",
     * which happens once SeriesCategoriesTask finishes or when another chain is already running.
     */
    private String ready = "yes";
    /**
     * Turn "no" when a list's response could not be stored, or the guide could not be saved. The
     * matching download time is then not written.
     */
    private String listsStored = "yes", epgSaved = "yes";
    /**
     * Stays null until SeriesCategoriesTask assigns it. That happens in the same UI-thread call
     * that sets ready to "yes", so on a screen that runs the chain onBackPressed reaches cancel
     * only after it holds a task.
     */
    EpgDownloadTask epgTask = null;

    List<EpgData.EpgEntry> epgChannelList = new ArrayList<EpgData.EpgEntry>();
    List<EpgData.EpgEntry> epgProgramList = new ArrayList<EpgData.EpgEntry>();
    ArrayList<LiveCategory> categoryItems = new ArrayList<LiveCategory>();
    ArrayList<LiveStream> streamItems = new ArrayList<LiveStream>();
    List<String> stringList = new ArrayList<String>();
    String text = "";
    ArrayList<Object> objectList = new ArrayList<Object>();

    @Override
    public void onBackPressed()
    {
        // While ready is "no", Back is ignored, so the list downloads cannot be left halfway from
        // this screen.
        if(ready.equals("yes"))
        {
            // epgTask is null only on a screen that found another chain running; the flag stays
            // with that chain.
            if(epgTask != null)
            {
                // A cancelled task gets onCancelled instead of onPostExecute. No EPG time is
                // written and the flag is not reset by the task, so it is cleared right here.
                epgTask.cancel(true);
                Config.updateInProgress = 0;
            }
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_contents);
        prefs = context.getSharedPreferences(Config.packageName, Context.MODE_PRIVATE);
        localDb = new AccountDatabase(context);
        contentDb = new ContentDatabase(context);
        filterDb = new CategoryFilterStore(context);
        account = localDb.getAccount(Config.activeAccountId);
        liveStatusText = findViewById(R.id.updatestatush);
        vodStatusText = findViewById(R.id.vodstatush);
        seriesStatusText = findViewById(R.id.seriesstatush);
        epgStatusText = findViewById(R.id.epgstatush);
        mainStatusText = findViewById(R.id.mainstatush);
        closeButton = findViewById(R.id.closebuttonv);
        progressBar = findViewById(R.id.downloadprogress);
        progressBar.setVisibility(View.GONE);

        // Blocks Back and Close before the chain starts, so they cannot run during the list steps.
        ready = "no";
        closeButton.setEnabled(false);
        closeButton.setText(context.getString(R.string.loading_wait));
        // Only start a new download chain when none is already running
        if(Config.updateInProgress == 0)
        {
            SharedPreferences.Editor editor = prefs.edit();
            // Removing both times marks content and guide as not downloaded. If the chain fails or
            // is left early, they stay absent until a later chain writes them.
            if(prefs.contains("tvvodseries_dl_time"))
            {
                // commit writes each removal synchronously before the chain starts; the apply
                // below then has nothing left to add.
                editor.remove("tvvodseries_dl_time").commit();
            }
            if(prefs.contains("epg_dl_time"))
            {
                editor.remove("epg_dl_time").commit();
            }
            editor.apply();
            // Set before execute, so any screen created afterwards takes the else branch instead
            // of starting a parallel chain.
            Config.updateInProgress = 1;
            new LiveStreamsTask().execute();
        }
        else
        {
            // Close stays disabled; Back leaves the screen without touching the running chain.
            ready = "yes";
            showMessageDialog(context.getString(R.string.download_in_progress_wait));
        }
        // Close is enabled only by EpgDownloadTask.onPostExecute, which also finishes the activity
        // itself. A tap therefore does something only in the short time between those two calls.
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if(ready.equals("yes"))
                {
                    Config.updateInProgress = 0;
                    finish();
                }
            }
        });
    }

    /**
     * Builds a one-button dialog from dialog_generalmsg with a translucent black window
     * background. OK only dismisses the dialog, and the screen stays open underneath it.
     */
    private void showMessageDialog(String message)
    {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_generalmsg, null);
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor("#99000000")));
        dialog.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.msgtitle);
        title.setText(message);

        Button okButton = dialogView.findViewById(R.id.okbutton);
        okButton.setText(context.getString(R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * First step of the chain: fetches every live stream of the active account and stores the
     * array.
     */
    public class LiveStreamsTask extends AsyncTask<Void, Integer, Long>
    {
        @Override
        protected Long doInBackground(Void... arg0)
        {
            tempList = new ArrayList<>();
            jsonData = new JSONArray();
            // Host, username and password are decoded and joined into one query, and the action
            // parameter picks the list. The log line below prints only host and path.
            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" + UrlEncoder.decode(account.getUsername()) + "&password=" + UrlEncoder.decode(account.getPassword()) + "&action=get_live_streams";
            Log.d("XCIPTV_TAG", UrlEncoder.decode(account.getHost()) + "/player_api.php?action=get_live_streams");
            HttpFetcher fetcher = new HttpFetcher();
            String result = fetcher.fetch(url);
            JSONArray json;
            try
            {
                json = new JSONArray(result);
                jsonData = json;
                // On a response that is not a JSON array, the exception is printed, nothing is
                // stored and listsStored turns "no". The chain still moves on in onPostExecute, so
                // a failed step leaves that table empty, and no content download time is written.
                contentDb.insertLiveStreams(jsonData);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                listsStored = "no";
            }

            return null;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground. Stored streams and categories are
            // emptied before the fetch, so an old copy never survives next to a new one.
            contentDb.clearStreams();
            contentDb.clearCategories();
            liveStatusText.setText(context.getString(R.string.working_on_dots));
            progressBar.setVisibility(View.VISIBLE);
            mainStatusText.setText(context.getString(R.string.dl_live_streams));
        }

        @Override
        protected void onPostExecute(Long size)
        {
            super.onPostExecute(size);
            liveStatusText.setText(context.getString(R.string.okv) + "!");
            // The filter step runs only while Config.categoryFilterLoaded is "no". Either branch
            // reaches LiveCategoriesTask next.
            if(Config.categoryFilterLoaded.equals("no"))
            {
                new FilterCategoriesTask().execute();
            }
            else
            {
                new LiveCategoriesTask().execute();
            }
        }
    }

    /**
     * Fetches the category filter list from Config.apiBaseUrl for the stored customer and app ids
     * and stores it through filterDb.
     */
    private class FilterCategoriesTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... arg0)
        {
            filterList = new ArrayList<>();
            filterArray = new JSONArray();
            // getString returns null for a missing key, and string concatenation puts the text
            // "null" into the query.
            String url = Config.apiBaseUrl + "ApiIPTV.php?tag=gfilter_n&userid=" + prefs.getString("customerid", null) + "&aid=" + prefs.getString("appid", null) + "&l=YOUR_API_KEY";
            HttpFetcher fetcher = new HttpFetcher();
            String result = fetcher.fetch(url);
            try
            {
                JSONObject jsonObj = new JSONObject(result);
                status = jsonObj.getString("status");
                filterArray = null;
                // The filter arrives as a JSON string under "filter" and is parsed a second time.
                // A missing key or text that is not an array throws, and insertFilters is skipped.
                filterArray = new JSONArray(jsonObj.getString("filter"));
                filterDb.insertFilters(filterArray);
            }
            catch (JSONException e)
            {
                // A filter failure does not touch listsStored, so it does not hold back the
                // content download time.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // cat_filter_dl_time is written whether or not the parse above succeeded, since
            // onPostExecute runs in both cases.
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            downloadTime = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("cat_filter_dl_time", downloadTime);
            editor.apply();
            editor.commit();
            Log.d("XCIPTV_TAG", "-----Completed - Filter Category Download");
            new LiveCategoriesTask().execute();
        }
    }

    /**
     * Fetches the live category list; it is stored by insertLiveCategories, which is separate from
     * the live streams.
     */
    private class LiveCategoriesTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... arg0)
        {
            tempList = new ArrayList<>();
            jsonData = new JSONArray();
            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" + UrlEncoder.decode(account.getUsername()) + "&password=" + UrlEncoder.decode(account.getPassword()) + "&action=get_live_categories";
            Log.d("XCIPTV_TAG", UrlEncoder.decode(account.getHost()) + "/player_api.php?action=get_live_categories");
            HttpFetcher fetcher = new HttpFetcher();
            String result = fetcher.fetch(url);
            JSONArray json;
            try
            {
                json = new JSONArray(result);
                jsonData = json;
                contentDb.insertLiveCategories(jsonData);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                listsStored = "no";
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the live-streams message, because categories count as part of the live step on
            // screen.
            mainStatusText.setText(context.getString(R.string.dl_live_streams));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.d("XCIPTV_TAG", "-----Completed - TV Categories added to Local Databse");
            // Live is complete, so the VOD part of the chain starts.
            new VodStreamsTask().execute();
        }
    }

    /**
     * Fetches every VOD stream and stores it. A failure only sets listsStored, and the chain goes
     * on.
     */
    private class VodStreamsTask extends AsyncTask<Void, Integer, Long> {
        @Override
        protected Long doInBackground(Void... arg0)
        {
            tempList = new ArrayList<>();
            jsonData = new JSONArray();
            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" + UrlEncoder.decode(account.getUsername()) + "&password=" + UrlEncoder.decode(account.getPassword()) + "&action=get_vod_streams";
            Log.d("XCIPTV_TAG", UrlEncoder.decode(account.getHost()) + "/player_api.php?action=get_vod_streams");
            HttpFetcher fetcher = new HttpFetcher();
            String result = fetcher.fetch(url);
            JSONArray json;
            try
            {
                json = new JSONArray(result);
                jsonData = json;
                contentDb.insertVodStreams(jsonData);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                listsStored = "no";
            }

            return null;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            vodStatusText.setText(context.getString(R.string.working_on_dots));
            mainStatusText.setText(context.getString(R.string.dl_vod_streams));
        }

        @Override
        protected void onPostExecute(Long size)
        {
            super.onPostExecute(size);
            // execute returns at once, so the next step's onPreExecute has already run when the
            // log line is written.
            new VodCategoriesTask().execute();
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Streams added to Local Databse");
        }
    }

    /**
     * Fetches the VOD category list, the last VOD step. The VOD status turns OK afterwards even if
     * a fetch failed.
     */
    private class VodCategoriesTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... arg0)
        {
            tempList = new ArrayList<>();
            jsonData = new JSONArray();
            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" + UrlEncoder.decode(account.getUsername()) + "&password=" + UrlEncoder.decode(account.getPassword()) + "&action=get_vod_categories";
            Log.d("XCIPTV_TAG", UrlEncoder.decode(account.getHost()) + "/player_api.php?action=get_vod_categories");
            HttpFetcher fetcher = new HttpFetcher();
            String result = fetcher.fetch(url);
            JSONArray json;
            try
            {
                json = new JSONArray(result);
                jsonData = json;
                contentDb.insertVodCategories(jsonData);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                listsStored = "no";
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mainStatusText.setText(context.getString(R.string.dl_vod_streams));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Starts the series part; the VOD status line is updated on the same UI-thread call,
            // right after.
            new SeriesStreamsTask().execute();
            vodStatusText.setText(context.getString(R.string.okv) + "!");
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Categoires added to Local Databse");
        }
    }

    /**
     * Fetches the series list through the get_series action and stores it with insertSeries.
     */
    private class SeriesStreamsTask extends AsyncTask<Void, Integer, Long>
    {
        @Override
        protected Long doInBackground(Void... arg0)
        {
            tempList = new ArrayList<>();
            jsonData = new JSONArray();
            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" + UrlEncoder.decode(account.getUsername()) + "&password=" + UrlEncoder.decode(account.getPassword()) + "&action=get_series";
            Log.d("XCIPTV_TAG", UrlEncoder.decode(account.getHost()) + "/player_api.php?action=get_series");
            HttpFetcher fetcher = new HttpFetcher();
            String result = fetcher.fetch(url);
            JSONArray json;
            try
            {
                json = new JSONArray(result);
                jsonData = json;
                contentDb.insertSeries(jsonData);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                listsStored = "no";
            }
            return null;
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            seriesStatusText.setText(context.getString(R.string.working_on_dots));
            mainStatusText.setText(context.getString(R.string.dl_series_streams));
        }

        @Override
        protected void onPostExecute(Long size)
        {
            super.onPostExecute(size);
            Log.d("XCIPTV_TAG", "-----Completed - All Series Categoires added to Local Databse");
            new SeriesCategoriesTask().execute();
        }
    }

    /**
     * Last list step: fetches series categories, then unlocks Back and hands over to the guide
     * download.
     */
    private class SeriesCategoriesTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... arg0)
        {
            tempList = new ArrayList<>();
            jsonData = new JSONArray();
            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" + UrlEncoder.decode(account.getUsername()) + "&password=" + UrlEncoder.decode(account.getPassword()) + "&action=get_series_categories";
            Log.d("XCIPTV_TAG", UrlEncoder.decode(account.getHost()) + "/player_api.php?action=get_series_categories");
            HttpFetcher fetcher = new HttpFetcher();
            String result = fetcher.fetch(url);
            JSONArray json;
            try
            {
                json = new JSONArray(result);
                jsonData = json;
                contentDb.insertSeriesCategories(jsonData);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                listsStored = "no";
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mainStatusText.setText(context.getString(R.string.dl_series_streams));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            seriesStatusText.setText(context.getString(R.string.okv) + "!");
            // From here Back is accepted and cancels the guide download through epgTask. Close
            // stays disabled.
            ready = "yes";
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            String downloadTime = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            // The content time is written here as well as after EPG, when every list was stored.
            // That way it survives when Back cancels the EPG task, since a cancelled AsyncTask
            // gets onCancelled instead of onPostExecute.
            if(listsStored.equals("yes"))
            {
                editor.putString("tvvodseries_dl_time", downloadTime);
            }
            editor.apply();
            editor.commit();

            // Assigned in the same call that set ready, so onBackPressed never sees ready as "yes"
            // with a null task on this screen.
            epgTask = new EpgDownloadTask();
            epgTask.execute();
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Streams added to Local Databse");
        }
    }

    /**
     * Streams the account's XMLTV guide into epg.xml under the app's data directory, then records
     * times and closes the screen.
     */
    private class EpgDownloadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            epgStatusText.setText(context.getString(R.string.working_on_dots));
            mainStatusText.setText(context.getString(R.string.dl_epg));
        }
        @Override
        protected Void doInBackground(Void... arg0)
        {
            epgJson = null;
            epgJson = new JSONArray();
            epgData = null;
            epgData = new JSONArray();
            // The guide endpoint takes only the credentials, with no action parameter.
            String epgurl = UrlEncoder.decode(account.getHost()) + "/xmltv.php?username=" + UrlEncoder.decode(account.getUsername()) + "&password=" + UrlEncoder.decode(account.getPassword());
            Log.d("XCIPTV_TAG", UrlEncoder.decode(account.getHost()) + "/xmltv.php");
            try
            {
                URL url = new URL(epgurl);
                // This connection is used only for the content length. url.openStream below opens
                // a second connection that supplies the body.
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();
                InputStream input = url.openStream();
                // The directory path is built from Config.packageName; mkdir creates one level
                // only.
                File dir = new File("/data/data/" + Config.packageName);
                if(!dir.exists())
                {
                    dir.mkdir();
                }
                // Save the XMLTV guide to the app's data directory
                FileOutputStream output = new FileOutputStream(dir + "/epg.xml");
                // read fills up to 1024 bytes per pass and returns -1 at end of stream, which ends
                // the loop.
                byte data[] = new byte[1024];
                long total = 0;
                int count, percent, lpercent = 0;
                while((count = input.read(data)) != -1) {
                    total += count;
                    // The cast binds to total before the multiplication. With total 51200 and
                    // fileLength 102400, 5120000 / 102400 gives 50. lpercent keeps the last
                    // multiple of ten that was reached.
                    percent = (int) total * 100 / fileLength;
                    if(percent % 10 == 0)
                    {
                        if(lpercent != percent)
                        {
                            lpercent = percent;
                        }
                    }
                    output.write(data, 0, count);
                }
                input.close();
                output.close();
                // A successful download returns here, and epgSaved keeps its "yes".
                return null;
            }
            catch (MalformedURLException | FileNotFoundException e)
            {
                // Errors are reported and epgSaved turns "no", so onPostExecute shows the failure
                // and writes no epg_dl_time.
                ErrorReporter.report();
                epgSaved = "no";
            }
            catch (IOException e)
            {
                ErrorReporter.report();
                epgSaved = "no";
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The guide line shows OK only when epgSaved is still "yes", and download_failed
            // otherwise.
            epgStatusText.setText(context.getString(epgSaved.equals("yes") ? R.string.okv : R.string.download_failed) + "!");
            progressBar.setVisibility(View.INVISIBLE);
            // The main line shows OK only when every list was stored and the guide was saved; one
            // failure in either shows download_failed.
            mainStatusText.setText(context.getString(listsStored.equals("yes") && epgSaved.equals("yes") ? R.string.okv : R.string.download_failed) + "!");

            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            downloadTime = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            // The content time is written again with this later timestamp, replacing the one from
            // SeriesCategoriesTask when the lists were stored.
            if(listsStored.equals("yes"))
            {
                editor.putString("tvvodseries_dl_time", downloadTime);
            }
            if(epgSaved.equals("yes"))
            {
                editor.putString("epg_dl_time", downloadTime);
                // onCreate never removes epg_manual_download, so it keeps the time of the first
                // successful guide download and is not overwritten later.
                if(!prefs.contains("epg_manual_download"))
                {
                    editor.putString("epg_manual_download", downloadTime);
                }
            }
            editor.apply();
            editor.commit();

            // The label is a literal, not a string resource like the other texts.
            closeButton.setText("Close");
            closeButton.setEnabled(true);
            ready = "yes";
            // Clears the shared flag so the next screen can start a chain; finish then closes this
            // screen without waiting for a tap.
            Config.updateInProgress = 0;
            finish();
            Log.d("XCIPTV_TAG", "processPorgrammeData Completed");
        }
    }

}
