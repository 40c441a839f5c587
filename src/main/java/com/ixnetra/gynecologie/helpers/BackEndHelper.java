/*
 * Runs one HTTP download as an AsyncTask. The constructor derives the target file from the URL's
 * last segment and borrows MainActivity's progress dialog. doInBackground streams the body to that
 * file in 2048-byte chunks and publishes percentages. The UI-thread callbacks then update the
 * dialog and broadcast GlobEvent_DownloadFinish with the file's name. Whether the file still
 * exists is the only success signal: a caught exception or a cancellation deletes it, and
 * onPostExecute dismisses the dialog only then.
 */
package com.ixnetra.gynecologie.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ixnetra.gynecologie.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads url into the app's files folder in the background, updating the activity's progress
 * dialog and broadcasting the file's name when done; a failed or cancelled download leaves no file.
 */
public class BackEndHelper extends AsyncTask {
    private static final String TAG = "BackEndHelper";
    private Context context;
    private String url;
    private File file;
    static final int BUFFER = 2048;
    ProgressDialog mProgressDialog;

    public BackEndHelper(String url, Context context) {
        this.url = url;
        this.context = context;
        // Only the part after the last '/' names the file, so ".../store/obstetrique.zip" becomes
        // obstetrique.zip in the private "filesdir" folder; a URL without '/' gives index -1 + 1 =
        // 0 and keeps the whole string.
        this.file = new File(context.getDir("filesdir", Context.MODE_PRIVATE) + "/" + url.substring(url.lastIndexOf('/') + 1));

        // Retrieve main progress dialog from main activity
        MainActivity activity = (MainActivity) context;
        // The constructor's cast requires a MainActivity context; the dialog may still be null,
        // which every callback checks.
        mProgressDialog = activity.mProgressDialog;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    protected Object doInBackground(Object[] objects) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 answer is thrown into the catch below, so it is logged like any other
            // failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            int length = connection.getContentLength();

            InputStream input = connection.getInputStream();
            FileOutputStream output = new FileOutputStream(file);
            byte[] data = new byte[BUFFER];
            long done = 0;
            int count;

            // Cancellation is checked before each read, so a cancel stops the loop after at most
            // one more chunk.
            while (!isCancelled() && (count = input.read(data)) != -1) {
                output.write(data, 0, count);
                done += count;
                // The length is unknown (-1) when the server does not send it.
                if (length > 0) {
                    // done is a long so done * 100 cannot overflow; e.g. 1024 of 4096 bytes gives
                    // 25.
                    publishProgress((int) (done * 100 / length));
                }
            }

            output.close();
            input.close();
            connection.disconnect();
        } catch (Exception e) {
            Log.e(TAG, "download", e);
            file.delete();
        }
        // The result is not read by onPostExecute, which judges success by the file's existence
        // instead.
        return true;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);

        if (mProgressDialog != null) {
            // The first update switches the dialog from a spinner to a 0–100 bar.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress((Integer) values[0]);
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // On success ZipHelper reuses the dialog and dismisses it.
        if (mProgressDialog != null && !file.exists()) {
            mProgressDialog.dismiss();
        }

        // Sent whether or not the download succeeded, carrying only the bare file name such as
        // obstetrique.zip.
        Intent intent = new Intent("GlobEvent_DownloadFinish");
        intent.putExtra("Name", file.getName());

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onCancelled(Object o) {
        // AsyncTask calls this instead of onPostExecute after a cancel, so no broadcast is sent
        // and any partial file is removed.
        file.delete();
    }
}
