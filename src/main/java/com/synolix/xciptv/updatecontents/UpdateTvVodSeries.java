/*
 * Refreshes the active account's live, VOD and series lists by calling the account server's
 * player_api.php action by action and storing each parsed JSON array in the local content
 * database. A chain of AsyncTasks does the work, each started from its predecessor's
 * onPostExecute, so only one request is in flight at a time: live streams, then an optional
 * category-filter download, then live categories, VOD streams, VOD categories, series and series
 * categories. The tasks share the activity's fields (jsonResult, categories, listsStored,
 * downloadTime) and the status views. A static guard in Config keeps a second update from
 * starting, and the last task releases it and records the download time only if every list was
 * stored.
 */
package com.synolix.xciptv.updatecontents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import com.synolix.xciptv.model.Account;
import com.synolix.xciptv.util.Config;
import com.synolix.xciptv.util.HttpFetcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that runs the update chain and shows per-section progress; it closes itself when the last
 * task finishes.
 */
public class UpdateTvVodSeries extends Activity {
	/**
	 * Account store, from which onCreate reads the active account whose host and credentials build
	 * every request URL.
	 */
	AccountDatabase playlistDb;
    /**
     * Local store that LiveStreamTask empties and that each later task refills with one list.
     */
    ContentDatabase contentDb;
    /**
     * Receives the category filter fetched by FilterTask.
     */
    CategoryFilterStore filterDb;

	SharedPreferences prefs;
	
	/**
	 * Assigned at construction, so it is the activity itself and is used for resources,
	 * preferences and dialogs.
	 */
	Context context = this;

    Account account;

    /**
     * Reset and refilled by each task in turn; the strict sequencing means no two tasks use it at
     * the same time.
     */
    public JSONArray jsonResult;
    ArrayList<HashMap<String, String>> categories;

    SimpleDateFormat dateFormat;
    /**
     * Set in onCreate and replaced by FilterTask when that runs, so tvvodseries_dl_time holds the
     * filter's completion time in that case and the start time otherwise.
     */
    private String downloadTime;

    JSONArray filterArray;
    private String filterStatus;
    ArrayList<HashMap<String, String>> filterList;

    TextView liveStatusText;
    TextView vodStatusText;
    TextView seriesStatusText;
    TextView statusText;
    ProgressBar progressBar;
    Button actionButton;

    /**
     * Only ever assigned "yes", so the checks on it in onBackPressed and the button listener
     * always pass.
     */
    private String running = "yes";
    // Turns "no" when a list's response could not be stored; the chain then ends without
    // writing tvvodseries_dl_time.
    private String listsStored = "yes";
    ArrayList<Object> pendingItems = new ArrayList<>();

    /**
     * Back closes the screen. The task already running is not stopped, and the shared
     * background-task guard stays with the chain that set it, which releases it when it ends.
     */
    @Override
    public void onBackPressed() {
        if(running.equals("yes")) {
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updating_playlist);

        // Same private preferences file that holds the download times and the customerid/appid
        // used by FilterTask.
        prefs = context.getSharedPreferences(Config.packageName, Context.MODE_PRIVATE);

        playlistDb = new AccountDatabase(context);
        contentDb = new ContentDatabase(context);
        filterDb = new CategoryFilterStore(context);
        account = playlistDb.getAccount(Config.activeAccountId);

        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        // Taken before any request, so a successful run records when it started rather than when
        // it finished, unless FilterTask replaces it.
        downloadTime = dateFormat.format(new Date());

        liveStatusText = findViewById(R.id.liveStatusText);
        vodStatusText = findViewById(R.id.vodStatusText);
        seriesStatusText = findViewById(R.id.seriesStatusText);
        statusText = findViewById(R.id.statusText);
        actionButton = findViewById(R.id.actionButton);
        progressBar = findViewById(R.id.progressBar);

        progressBar.setVisibility(View.GONE);
        actionButton.setEnabled(false);
        // Disabled for the whole run; SeriesCategoryTask re-enables it and relabels it Close at
        // the end.
        actionButton.setText(context.getString(R.string.cancel));

        // Config.backgroundTaskRunning is a shared 0/1 guard. It is set here and cleared only when
        // the chain finishes (or by Close, which the chain's end enables), so a second update
        // cannot start while one is in progress.
        if(Config.backgroundTaskRunning == 0) {
            // The old time is removed before anything is fetched, so if the run is interrupted or
            // a list fails, no stale time is left suggesting the stored content is complete.
            if(prefs.contains("tvvodseries_dl_time")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("tvvodseries_dl_time").commit();
                editor.apply();
            }
            // Set before the first task starts so that a second instance of this screen reaching
            // this check sees 1 and only shows the dialog.
            Config.backgroundTaskRunning = 1;
            new LiveStreamTask().execute();
        } else {
            // The screen stays open with the button disabled and no task running; Back is the way
            // out.
            showDialog("Another Background Process is running please try again Later.");
        }

        // Clears the guard before closing, so it releases the guard even if pressed before the
        // chain's own release.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(running.equals("yes")) {
                    Config.backgroundTaskRunning = 0;
                    finish();
                }
            }
        });
    }

    /**
     * Shows msg in a custom-layout dialog whose only button dismisses it; nothing else happens on
     * close.
     */
    private void showDialog(String msg) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_background, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        alertDialog.setView(view);

        TextView txtMessage = view.findViewById(R.id.txtMessage);
        txtMessage.setText(msg);

        Button btnClose = view.findViewById(R.id.btnClose);
        btnClose.setText(context.getString(R.string.close));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * First link of the chain: wipes stored content, fetches get_live_streams and picks the next
     * task.
     */
    public class LiveStreamTask extends AsyncTask<Void, Integer, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The stored content is wiped on the main thread before any request is made. If a
            // later fetch or parse fails, that table stays empty rather than keeping its previous
            // data, and the chain ends without a download time.
            contentDb.clearAll();
            liveStatusText.setText(context.getString(R.string.updating));
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText(context.getString(R.string.sub_2));
        }

        @Override
        protected Long doInBackground(Void... voids) {
            categories = new ArrayList<>();
            jsonResult = new JSONArray();

            // Host, username and password are stored encoded and decoded into the query string for
            // each call; the same pattern with a different action is used by every content task.
            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" +
                    UrlEncoder.decode(account.getUsername()) + "&password=" +
                    UrlEncoder.decode(account.getPassword()) + "&action=get_live_streams";
            Log.d("XCIPTV_TAG", "Requesting get_live_streams");
            HttpFetcher fetcher = new HttpFetcher();
            String response = fetcher.fetch(url);
            try {
                // A response that is not a JSON array (for example an error object) throws here,
                // skipping the insert and marking the run as not fully stored.
                jsonResult = new JSONArray(response);
                contentDb.insertLiveStreams(jsonResult);
            } catch (JSONException e) {
                e.printStackTrace();
                listsStored = "no";
            }
            return null;

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            liveStatusText.setText(context.getString(R.string.updated) + "!");
            // Download the category filter first when it is not loaded yet
            if(Config.categoryFilterLoaded.equals("no")) {
                new FilterTask().execute();
            } else {
                new LiveCategoryTask().execute();
            }
        }
    }

    /**
     * Fetches the category filter from the app's own API, stores it, records cat_filter_dl_time
     * and continues the chain; a failure here does not change listsStored.
     */
    private class FilterTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            filterList = new ArrayList<>();
            filterArray = new JSONArray();
            // String concatenation turns a missing customerid or appid into the literal text
            // "null" in the URL, so the request is still sent.
            String url = Config.apiBaseUrl + "ApiIPTV.php?tag=gfilter_n&userid=" + prefs.getString("customerid", null) + "&aid=" + prefs.getString("appid", null) + "&l=YOUR_API_KEY";
            HttpFetcher fetcher = new HttpFetcher();
            String data = fetcher.fetch(url);
            try {
                JSONObject jsonObj = new JSONObject(data);
                filterStatus = jsonObj.getString("status");
                filterArray = null;
                // The filter field is itself a string containing a JSON array, so it is read as
                // text and parsed a second time.
                filterArray = new JSONArray(jsonObj.getString("filter"));
                filterDb.insertFilters(filterArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            // Replaces the time taken in onCreate; cat_filter_dl_time is written whether or not
            // the parse above succeeded.
            downloadTime = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("cat_filter_dl_time", downloadTime);
            editor.apply();
            editor.commit();
            Log.d("XCIPTV_TAG", "-----Completed - Filter Category Download");
            new LiveCategoryTask().execute();
        }
    }

    /**
     * Fetches get_live_categories into the content store, then starts VodStreamTask.
     */
    private class LiveCategoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusText.setText(context.getString(R.string.sub_2));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            categories = new ArrayList<>();
            jsonResult = new JSONArray();

            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" +
                    UrlEncoder.decode(account.getUsername()) + "&password=" +
                    UrlEncoder.decode(account.getPassword()) + "&action=get_live_categories";
            Log.d("XCIPTV_TAG", "Requesting get_live_categories");
            HttpFetcher fetcher = new HttpFetcher();
            String response = fetcher.fetch(url);
            try {
                jsonResult = new JSONArray(response);
                contentDb.insertLiveCategories(jsonResult);
            } catch (JSONException e) {
                e.printStackTrace();
                listsStored = "no";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            Log.d("XCIPTV_TAG", "-----Completed - TV Categories added to Local Databse");
            new VodStreamTask().execute();

        }
    }

    /**
     * Fetches get_vod_streams into the content store, then starts VodCategoryTask.
     */
    private class VodStreamTask extends AsyncTask<Void, Integer, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            vodStatusText.setText(context.getString(R.string.updating));
            statusText.setText(context.getString(R.string.sub_7));
        }

        @Override
        protected Long doInBackground(Void... voids) {
            categories = new ArrayList<>();
            jsonResult = new JSONArray();

            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" +
                    UrlEncoder.decode(account.getUsername()) + "&password=" +
                    UrlEncoder.decode(account.getPassword()) + "&action=get_vod_streams";
            Log.d("XCIPTV_TAG", "Requesting get_vod_streams");
            HttpFetcher fetcher = new HttpFetcher();
            String response = fetcher.fetch(url);
            try {
                jsonResult = new JSONArray(response);
                contentDb.insertVodStreams(jsonResult);
            } catch (JSONException e) {
                e.printStackTrace();
                listsStored = "no";
            }
            return null;

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);

            // execute only queues the task, so the log line below still runs before the next
            // task's onPreExecute on the main thread.
            new VodCategoryTask().execute();
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Streams added to Local Databse");
        }
    }

    /**
     * Fetches get_vod_categories, then starts SeriesTask and marks the VOD section done.
     */
    private class VodCategoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusText.setText(context.getString(R.string.sub_7));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            categories = new ArrayList<>();
            jsonResult = new JSONArray();

            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" +
                    UrlEncoder.decode(account.getUsername()) + "&password=" +
                    UrlEncoder.decode(account.getPassword()) + "&action=get_vod_categories";
            Log.d("XCIPTV_TAG", "Requesting get_vod_categories");
            HttpFetcher fetcher = new HttpFetcher();
            String response = fetcher.fetch(url);
            try {
                jsonResult = new JSONArray(response);
                contentDb.insertVodCategories(jsonResult);
            } catch (JSONException e) {
                e.printStackTrace();
                listsStored = "no";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            new SeriesTask().execute();
            vodStatusText.setText(context.getString(R.string.updated) + "!");
            Log.d("XCIPTV_TAG", "-----Completed - All VOD Categoires added to Local Databse");

        }
    }

    /**
     * Fetches get_series into the content store, then starts SeriesCategoryTask.
     */
    private class SeriesTask extends AsyncTask<Void, Integer, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            seriesStatusText.setText(context.getString(R.string.updating));
            statusText.setText(context.getString(R.string.sub_4));
        }

        @Override
        protected Long doInBackground(Void... voids) {
            categories = new ArrayList<>();
            jsonResult = new JSONArray();

            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" +
                    UrlEncoder.decode(account.getUsername()) + "&password=" +
                    UrlEncoder.decode(account.getPassword()) + "&action=get_series";
            Log.d("XCIPTV_TAG", "Requesting get_series");
            HttpFetcher fetcher = new HttpFetcher();
            String response = fetcher.fetch(url);
            try {
                jsonResult = new JSONArray(response);
                contentDb.insertSeries(jsonResult);
            } catch (JSONException e) {
                e.printStackTrace();
                listsStored = "no";
            }
            return null;

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            Log.d("XCIPTV_TAG", "-----Completed - All Series Categoires added to Local Databse");
            new SeriesCategoryTask().execute();
        }
    }

    /**
     * Last link: fetches get_series_categories, then reports the outcome, releases the guard and
     * records the download time.
     */
    private class SeriesCategoryTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusText.setText(context.getString(R.string.sub_4));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            categories = new ArrayList<>();
            jsonResult = new JSONArray();

            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" +
                    UrlEncoder.decode(account.getUsername()) + "&password=" +
                    UrlEncoder.decode(account.getPassword()) + "&action=get_series_categories";
            Log.d("XCIPTV_TAG", "Requesting get_series_categories");
            HttpFetcher fetcher = new HttpFetcher();
            String response = fetcher.fetch(url);
            try {
                jsonResult = new JSONArray(response);
                contentDb.insertSeriesCategories(jsonResult);
            } catch (JSONException e) {
                e.printStackTrace();
                listsStored = "no";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            progressBar.setVisibility(View.GONE);
            seriesStatusText.setText(context.getString(R.string.updated) + "!");
            // listsStored is "no" if any of the five content parses failed; for example a bad VOD
            // response earlier still lets the chain reach here, and the status shows
            // download_failed.
            statusText.setText(context.getString(listsStored.equals("yes") ? R.string.completed : R.string.download_failed));
            actionButton.setText("Close");
            actionButton.setEnabled(true);
            running = "yes";
            // Released here so a later update can start; this is the chain's only release of the
            // guard.
            Config.backgroundTaskRunning = 0;
            SharedPreferences.Editor editor = prefs.edit();
            // downloadTime is recorded only here, so it is present only after every list has been
            // stored.
            if(listsStored.equals("yes")) {
                editor.putString("tvvodseries_dl_time", downloadTime);
            }
            editor.apply();
            editor.commit();
            // Closes the screen straight after the final status and Close button are set.
            finish();
        }
    }
}
