/*
 * Extracts the zip archive at path name into the folder location on a background thread and
 * reports progress in the activity's progress dialog. doInBackground reads the archive twice. The
 * first pass counts the entries. The second pass writes each entry, creating its parent folders
 * and skipping any entry whose resolved path falls outside the target folder. onPostExecute closes
 * the dialog, then either shows an error toast or sends a local broadcast carrying the archive's
 * file name. The constructor needs a MainActivity context and creates the target folder
 * immediately.
 */
package com.ixnetra.gynecologie.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.ixnetra.gynecologie.activities.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper extends AsyncTask {
    private static final String TAG = "ZipHelper";
    private Context context;
    /**
     * Entry paths are built by plain string concatenation with this prefix, so it needs a trailing
     * separator for files to land inside the folder.
     */
    private String location;
    private String name;
    /**
     * per counts processed entries and total counts all entries from the first pass; together they
     * give the percentage.
     */
    private int per = 0;
    private int total = 0;
    static final int BUFFER = 2048;
    ProgressDialog mProgressDialog;

    public ZipHelper(String name, String location, Context context) {
        this.name = name;
        this.location = location;
        this.context = context;

        // Retrieve main progress dialog from main activity
        MainActivity activity = (MainActivity) context;
        // The cast throws ClassCastException for any context that is not a MainActivity.
        mProgressDialog = activity.mProgressDialog;

        dirChecker("");
    }

    protected Object doInBackground(Object[] objects) {
        try {

            // Counting files
            FileInputStream fin = new FileInputStream(name);
            ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry ze = null;

            while ((ze = zin.getNextEntry()) != null) {
                total++;
            }
            zin.close();

            // Extracting files
            FileInputStream fStream = new FileInputStream(name);
            ZipInputStream zipStream = new ZipInputStream(fStream);
            ZipEntry zipEntry = null;
            // Using the canonical path plus a separator means a sibling folder such as base
            // "/data/books/" versus "/data/books2/" does not pass the prefix test. An entry "../x"
            // resolves to "/data/x" and is skipped.
            String basePath = new File(location).getCanonicalPath() + File.separator;

            while ((zipEntry = zipStream.getNextEntry()) != null) {
                Log.v(TAG, "Unzipping " + zipEntry.getName());

                // Skip entries that would resolve outside the target folder
                File target = new File(location + zipEntry.getName());
                if (!target.getCanonicalPath().startsWith(basePath)) {
                    Log.w(TAG, "Skipping " + zipEntry.getName());
                    continue;
                }

                // For "a/b/c.html" the split gives three parts; the loop creates "a" and then
                // "a/b", and leaves out the last part, the file name.
                String[] dirs = zipEntry.getName().split("/");

                if (dirs.length > 1) {
                    String tmp = "";
                    for (int i = 0; i < dirs.length - 1; i++) {
                        Log.v(TAG, "Unzipping " + tmp + dirs[i]);
                        dirChecker(tmp + dirs[i]);
                        tmp += dirs[i] + "/";
                    }
                }

                if (zipEntry.isDirectory()) {
                    Log.v(TAG, "Create " + zipEntry.getName());
                    dirChecker(zipEntry.getName());
                } else {
                    Log.v(TAG, "Create " + location + zipEntry.getName());

                    File file = new File(location + zipEntry.getName());
                    file.createNewFile();

                    FileOutputStream fileOutputStream = new FileOutputStream(file);

                    int c;

                    // read returns -1 at the end of the current entry, not the end of the archive.
                    while ((c = zipStream.read()) != -1) {
                        fileOutputStream.write(c);
                    }

                    zipStream.closeEntry();
                    fileOutputStream.close();
                }

                per++;
                // Skipped entries do not advance per. With 4 entries, after the third the value is
                // 3*100/4 = 75.
                publishProgress(per * 100 / total);
            }

            zipStream.close();

            Log.v(TAG, "Finish");
        } catch (Exception e) {
            Log.e(TAG, "unzip", e);
            // Any exception, a missing archive included, ends the task with false, which
            // onPostExecute treats as failure.
            return false;
        }

        return true;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);

        if(mProgressDialog != null) {
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            // values[0] is the integer percentage passed to publishProgress.
            mProgressDialog.setProgress((Integer) values[0]);
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if(mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // A failed extraction opens nothing.
        if (Boolean.FALSE.equals(o)) {
            Toast.makeText(context, "Une erreur est survenue.", Toast.LENGTH_LONG).show();
            return;
        }

        // The last path segment is the file name; "/sdcard/x/book.zip" gives "book.zip".
        String[] parts = name.split("/");

        Intent intent = new Intent("GlobEvent_UnZipFinish");
        intent.putExtra("Name", parts[parts.length - 1]);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Creates the folder location plus dir, along with any missing parents; an empty dir means the
     * target folder itself.
     */
    private void dirChecker(String dir) {
        File f = new File(location + dir);

        if(!f.exists()) {
            Log.v(TAG, "Create " + location + dir);
            f.mkdirs();
        } else {
            Log.v(TAG, "Exist " + location + dir);
        }
    }
}
