/*
 * Fetches an account's live streams, live categories, optional category filters and XMLTV guide,
 * stores them locally, and shows progress on a dialog-style screen. onCreate starts the chain only
 * when Config.epgDownloadState is 0 and sets it to 1. The guide step sets it back to 0, as does a
 * back press that cancels the guide task. The tasks share this activity's fields across threads:
 * background steps write the listsStored and epgSaved flags, and the onPostExecute methods on the
 * UI thread read them to choose the messages. canClose decides whether a back press does anything.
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
import android.widget.Toast;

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
 * Downloads live TV data as a chain of tasks, each started from the previous one's onPostExecute:
 * streams, then category filters (only when Config.categoryFilterLoaded is "no"), then categories,
 * then the XMLTV guide. The activity finishes itself once the guide step completes.
 */
public class UpdateLiveTVEPG extends Activity{
    /**
     * The activity itself, used to read strings and preferences and to open the three stores.
     */
    Context context = this;
    Account account;
    Button actionButton;
    AccountDatabase accountStore;
    ContentDatabase channelStore;
    CategoryFilterStore filterStore;
    /**
     * onBackPressed acts only on "yes". LiveStreamsTask.onPreExecute sets it to "no", and the
     * categories step, the guide step and guide cancellation set it back.
     */
    private String canClose = "yes";
    // Turn "no" when a live list could not be stored, or the guide could not be saved; the
    // screen then reports the failure and writes no guide time.
    private String listsStored = "yes";
    private String epgSaved = "yes";
    SharedPreferences prefs;
    JSONArray channelsJson;
    JSONArray programmesJson;
    ArrayList<HashMap<String, String>> categoryList;
    public JSONArray categoriesJson;
    ArrayList<HashMap<String, String>> filterList;

    /**
     * Kept so that a back press can cancel the guide download while it runs.
     */
    EpgXmlTask epgTask = null;
    SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    String pendingText = "";
    List<EpgData.EpgEntry> programmes = new ArrayList<>();
    List<EpgData.EpgEntry> filteredProgrammes = new ArrayList<>();
    ArrayList<LiveCategory> categories = new ArrayList<>();
    ArrayList<LiveStream> streams = new ArrayList<>();

    List<String> selectedIds = new ArrayList<>();
    ArrayList<Object> items = new ArrayList<>();
    SimpleDateFormat dateFormat;

    TextView titleText;
    TextView statusText;
    TextView messageText;
    private String lastDownloadTime;
    ProgressBar progressBar;
    JSONArray filterArray;
    private String filterStatus;


    @Override
    public void onBackPressed() {
        // From the start of the streams step to the end of the categories step, canClose is "no",
        // so back presses are ignored and the screen stays open.
        if (canClose.equals("yes")) {
            // epgTask is only assigned once the categories step finishes, so a screen without one
            // found another download running in onCreate; the state stays with that download.
            if (epgTask != null) {
                epgTask.cancel(true);
                // A cancelled AsyncTask skips onPostExecute, which is where the state would
                // otherwise return to idle. Without this reset, every later onCreate would show
                // the already-running error.
                Config.epgDownloadState = 0; //epg download state
            }
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download_categories);

        prefs = context.getSharedPreferences(Config.packageName, Context.MODE_PRIVATE);
        accountStore = new AccountDatabase(context);
        channelStore = new ContentDatabase(context);
        filterStore = new CategoryFilterStore(context);
        // Every task builds its request URL from this account's host, username and password, each
        // passed through UrlEncoder.decode.
        account = accountStore.getAccount(Config.activeAccountId);

        dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        lastDownloadTime = dateFormat.format(new Date());

        titleText = findViewById(R.id.dialog_download_categories_title);
        statusText = findViewById(R.id.dialog_download_categories_status);
        messageText = findViewById(R.id.dialog_download_categories_message);
        actionButton = findViewById(R.id.dialog_download_categories_action);
        progressBar = findViewById(R.id.dialog_download_categories_progress);
        // Hidden until LiveStreamsTask.onPreExecute makes it visible.
        progressBar.setVisibility(View.GONE);

        // The button stays disabled until the guide step completes or is cancelled.
        actionButton.setEnabled(false);
        actionButton.setText(context.getString(R.string.generic_cancel));

        // The value acts as a process-wide guard. A second screen opened while a chain is running
        // shows an error dialog and starts no tasks.
        if (Config.epgDownloadState == 0) { // epg download state is Idle
            Config.epgDownloadState = 1; // epg download set to Running
            SharedPreferences.Editor editor = prefs.edit();
            // Removing the key marks the guide as not downloaded. Only a successful guide step
            // writes it again, so a failed run leaves it absent.
            if (prefs.contains("epg_dl_time")) {
                editor.remove("epg_dl_time").commit();
            }
                editor.apply();
                    new LiveStreamsTask().execute();
            }  else {
                showDialog(context.getString(R.string.dialog_error_epg65));
               }

        actionButton.setOnClickListener(new ActionButtonListener(this));
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the alert from the alert_dialog layout, putting the message in its title view. The
     * dialog is passed to DialogButtonListener so the OK button handler can refer to it.
     */
    private void showDialog(String msg) {
        final View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
        AlertDialog.Builder alertadd = new AlertDialog.Builder(context);
        final AlertDialog dialog = alertadd.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#99000000")));
        dialog.setView(view);

        TextView title = view.findViewById(R.id.alert_dialog_title);
        title.setText(msg);
        Button action = view.findViewById(R.id.alert_action);
        action.setText(context.getString(R.string.generic_ok));
        action.setOnClickListener(new DialogButtonListener(this, dialog));
        dialog.show();
    }

    /**
     * Final step: saves the server's xmltv.php response to epg.xml under the app's data directory.
     * No parsing happens here.
     */
    private class EpgXmlTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            // These arrays are only reset to empty. This task writes the file and nothing else.
            channelsJson = null;
            channelsJson = new JSONArray();
            programmesJson = null;
            programmesJson = new JSONArray();

            String url = UrlEncoder.decode(account.getHost()) + "/xmltv.php?username=" + UrlEncoder.decode(account.getUsername())
                    + "&password=" + UrlEncoder.decode(account.getPassword());
            try {
                URL epgUrl = new URL(url);
                URLConnection conn = epgUrl.openConnection();
                conn.connect();
                // The reported content length is used only as the divisor for the percentage
                // below.
                int lenghtOfFile = conn.getContentLength();

                // openStream makes its own request, separate from the connection used above to
                // read the length.
                InputStream is = epgUrl.openStream();
                File myDir = new File("/data/data/" + Config.packageName);
                if (!myDir.exists()) {
                    myDir.mkdir();
                }
                // FileOutputStream without append truncates the file, so each run replaces the
                // previous epg.xml.
                FileOutputStream fos = new FileOutputStream(myDir + "/epg.xml");
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                int lastPercent = 0;
                while ((count = is.read(data)) != -1) {
                    total += count;
                    // The cast applies to total before the multiplication. For example, 5120 bytes
                    // of a 10240-byte file gives 5120 * 100 / 10240 = 50.
                    int percent = (int) total * 100 / lenghtOfFile;

                    if ((percent % 10 == 0) && lastPercent != percent) {
                        lastPercent = percent;
                    }

                    fos.write(data, 0, count);
                }
                is.close();
                fos.close();

            } catch (MalformedURLException g) {
                ErrorReporter.report();
                epgSaved = "no";
            } catch (FileNotFoundException f) {
                ErrorReporter.report();
                epgSaved = "no";
            } catch (IOException e) {
                ErrorReporter.report();
                epgSaved = "no";
            }
              return null;
        }

        @Override
        protected void onCancelled() {
            // Runs after a back press cancels the task. The button becomes Close and back presses
            // work again; onBackPressed has already reset the download state.
            Toast.makeText(getApplicationContext(),"asynctack cancelled.....", Toast.LENGTH_SHORT).show();
            actionButton.setText(context.getString(R.string.generic_close));
            actionButton.setEnabled(true);
            canClose = "yes";
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            statusText.setText(context.getString(R.string.dialog_download_title));
            messageText.setText(context.getString(R.string.dialog_download_message3));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The status line shows complete or failed based only on epgSaved, whatever the
            // earlier list steps did.
            statusText.setText(context.getString(epgSaved.equals("yes") ? R.string.dialog_download_complete : R.string.download_failed)+"!");
            progressBar.setVisibility(View.INVISIBLE);
            messageText.setText("Processing EPG Data.");

            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            lastDownloadTime = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            // The guide time is saved only after a successful download. epg_manual_download is
            // written once and never overwritten here, so it keeps the first recorded success
            // time.
            if (epgSaved.equals("yes")) {
                editor.putString("epg_dl_time", lastDownloadTime);
                if (!prefs.contains("epg_manual_download")) {
                    editor.putString("epg_manual_download", lastDownloadTime);
                }
            }
            editor.apply();
            editor.commit();

            actionButton.setText("Close");
            actionButton.setEnabled(true);
            canClose = "yes";
            // Returning to idle lets the next onCreate start a new chain. The screen then closes
            // right away, whether the guide succeeded or not.
            Config.epgDownloadState = 0;
            finish();
            Log.d("XCIPTV_TAG", "processPorgrammeData Completed");
        }
     }
    /**
     * Optional step: gets the category filter list from Config.apiBaseUrl for the customerid and
     * appid stored in preferences, and stores it with filterStore.insertFilters.
     */
    private class FilterCategoriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
                super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
                filterList = new ArrayList<>();
                filterArray = new JSONArray();

                String url = Config.apiBaseUrl + "ApiIPTV.php?tag=gfilter_n&userid=" + prefs.getString("customerid", null) + "&aid=" + prefs.getString("appid", null) + "&l=YOUR_API_KEY";

                String jsonStr = new HttpFetcher().fetch(url);

                try {
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        // If the response is not JSON, or lacks "status" or "filter", a
                        // JSONException skips the insert. That failure does not set listsStored,
                        // and the chain still goes on to categories.
                        filterStatus = jsonObj.getString("status");

                    filterArray = null;
                    filterArray = new JSONArray(jsonObj.getString("filter"));

                    filterStore.insertFilters(filterArray);

                } catch (JSONException e) {
                        e.printStackTrace();
                }
                        return null;
            }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            lastDownloadTime = dateFormat.format(new Date());
            SharedPreferences.Editor editor = prefs.edit();
            // The filter time is written whether or not the filters were stored.
            editor.putString("cat_filter_dl_time", lastDownloadTime).apply();
            editor.commit();

                Log.d("XCIPTV_TAG", "-----Completed - Filter Category Download");
                new LiveCategoriesTask().execute();
        }

    }

    /**
     * Fetches get_live_categories and stores the array in channelStore. A parse failure sets
     * listsStored to "no", which the title then reports.
     */
    private class LiveCategoriesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            messageText.setText(context.getString(R.string.dialog_download_message1));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            categoryList = new ArrayList<>();

            categoriesJson = new JSONArray();

            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" + UrlEncoder.decode(account.getUsername())
                    + "&password=" + UrlEncoder.decode(account.getPassword()) + "&action=get_live_categories";
            String jsonStr = new HttpFetcher().fetch(url);

            try {
                categoriesJson = new JSONArray(jsonStr);
                channelStore.insertLiveCategories(categoriesJson);
            } catch (JSONException ex) {
                ex.printStackTrace();
                listsStored = "no";
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The title sums up both list steps, since the streams step or this one can set
            // listsStored to "no".
            titleText.setText(context.getString(listsStored.equals("yes") ? R.string.dialog_download_complete : R.string.download_failed)+"!");
            showToast(listsStored.equals("yes") ? "Live TV Download Completed!" : "Live TV Download Failed!");
            Log.d("XCIPTV_TAG", "-----Completed - All Live Streams added to Local Databse");
            // Back presses are allowed again from here on. The guide task is kept in epgTask so
            // onBackPressed can cancel it.
            canClose = "yes";
            epgTask = new EpgXmlTask();
            epgTask.execute();
        }
    }
    //------------------------LiveStreamsTask----------------------//
    public class LiveStreamsTask extends AsyncTask<Void, Integer, Long> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            titleText.setText(context.getString(R.string.dialog_download_title));
            progressBar.setVisibility(View.VISIBLE);
            messageText.setText(context.getString(R.string.dialog_download_message1));
            // Blocks the back button while the tables are being emptied and refilled.
            canClose = "no";
        }

        @Override
        protected Long doInBackground(Void... arg0) {

            // Streams and categories are wiped before the fetch. If the request or parse fails,
            // both stay empty until a later run, and the screen reports the failure.
            channelStore.clearStreams();
            channelStore.clearCategories();

            categoryList = new ArrayList<>();
            categoriesJson = new JSONArray();

            String url = UrlEncoder.decode(account.getHost()) + "/player_api.php?username=" + UrlEncoder.decode(account.getUsername())
                    + "&password=" + UrlEncoder.decode(account.getPassword()) + "&action=get_live_streams";
            String jsonStr = new HttpFetcher().fetch(url);

            try {
                // The stream list is parsed into categoriesJson, the same field the categories
                // step later replaces with its own array.
                categoriesJson = new JSONArray(jsonStr);
                channelStore.insertLiveStreams(categoriesJson);
            } catch (JSONException ex) {
                ex.printStackTrace();
                // The failure is carried forward and shown by LiveCategoriesTask, which runs in
                // either case.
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
            // category filters are downloaded first only when the flag is "no"
            if (Config.categoryFilterLoaded.equals("no")) {
                new FilterCategoriesTask().execute();
            } else {
                new LiveCategoriesTask().execute();
            }
        }
    }
}
