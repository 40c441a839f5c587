/*
 * Lists the books from a downloaded store catalog and opens, downloads or refreshes a book when
 * one is tapped. onCreate registers two local broadcast receivers and starts a BackEndHelper for
 * the catalog; the download-finished receiver parses store.xml into books for the ListView, or
 * hands any other downloaded file to ZipHelper for unpacking into filesdir/unzip. The
 * unzip-finished receiver records the book's catalog date in the activity's preferences and starts
 * DetailActivity. A tap compares that recorded date with the catalog date to choose between a new
 * download and opening the copy already on disk.
 */
package com.ixnetra.gynecologie.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.ixnetra.gynecologie.R;
import com.ixnetra.gynecologie.adapters.BookAdapter;
import com.ixnetra.gynecologie.helpers.BackEndHelper;
import com.ixnetra.gynecologie.helpers.ZipHelper;
import com.ixnetra.gynecologie.models.Book;
import com.ixnetra.gynecologie.models.Chapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends AppCompatActivity
{
    public ProgressDialog mProgressDialog;

    private static final String TAG = "MainActivity";
    /**
     * Null until parseXMLStore runs; the unzip receiver checks for null before looking up dates.
     */
    ArrayList<Book> books = null;
    ArrayList<Chapter> chapters = null;

    @BindView(R.id.list_view)
    ListView mListView;

    @BindView(R.id.my_toolbar)
    Toolbar toolbar;

    /**
     * Reacts to the download-finished event; the Name extra is a file name relative to filesdir.
     */
    private BroadcastReceiver onEventReceived = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "onEventReceived: " + intent);
            String name = intent.getStringExtra("Name");
            File f = new File(getDir("filesdir",Context.MODE_PRIVATE) + "/" + name);

            // A missing file is taken as a failed download and reported to the user.
            if (f.exists())
            {
                // Only the catalog is parsed directly; any other name is treated as a book
                // archive.
                if (name.equals("store.xml"))
                    initParser(name);
                else
                {
                    // lancer unzip + book.xml
                    new ZipHelper(getDir("filesdir",Context.MODE_PRIVATE) + "/" + name,getDir("filesdir",Context.MODE_PRIVATE) + "/unzip/",MainActivity.this).execute();
                }
            }
            else
                Toast.makeText(MainActivity.this,"Une erreur est survenue. Merci de vérifier votre connexion.",Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Reacts to the unzip-finished event; the Name extra is the archive name, such as abc.zip for
     * book abc.
     */
    private BroadcastReceiver onUnZipReceived = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "onUnZipReceived: " + intent);
            String name = intent.getStringExtra("Name");

            Log.d(TAG,"unzip/" + name.replace(".zip","") + "/book.xml");
            // Saving the catalog date only after unpacking means a later tap finds the stored and
            // catalog dates equal and opens the local copy; if books is still null, nothing is
            // saved.
            if (books != null)
                for (Book book : books)
                    if (name.equals(book.id + ".zip"))
                        getPreferences(Context.MODE_PRIVATE).edit().putString(book.id,book.modificationDate).apply();
            // Removing .zip gives the folder name DetailActivity expects: abc.zip becomes abc,
            // which reads unzip/abc/book.xml.
            Intent startIntent = new Intent(MainActivity.this, DetailActivity.class);
            startIntent.putExtra("Book",name.replace(".zip",""));
            startActivity(startIntent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        // Both receivers are registered before the catalog download below starts, and both are
        // removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(onEventReceived, new IntentFilter("GlobEvent_DownloadFinish"));
        LocalBroadcastManager.getInstance(this).registerReceiver(onUnZipReceived, new IntentFilter("GlobEvent_UnZipFinish"));

        // Starts the catalog download; parsing waits for the download-finished receiver.
        new BackEndHelper("http://books.example/iphone/store/store.xml",this).execute();

    }

    @Override
    protected void onDestroy()
    {
        // Unregistering here keeps the manager from holding this destroyed activity through its
        // receivers.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEventReceived);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onUnZipReceived);
        super.onDestroy();
    }

    @OnItemClick(R.id.list_view)
    public void onItemClick(int position)
    {
        Log.d(TAG,"Clic on " + position);

        // An existing unzip/<id> folder is taken as the sign that the book was already unpacked.
        File f = new File(getDir("filesdir",Context.MODE_PRIVATE) + "/unzip/" + books.get(position).id);

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (!f.exists())
        {
            DownloadBook(books.get(position));
        }
        else
        {
            // Falls back to a fixed old date when nothing was saved, so a folder without a
            // recorded date is downloaded again whenever the catalog date is later.
            String lastDate = pref.getString(books.get(position).id,"17-01-1980 10:00");
            Log.d(TAG,"lastdate : " + lastDate);
            Log.d(TAG,"bookdate : " + books.get(position).modificationDate);

            try
            {
                SimpleDateFormat formatter=new SimpleDateFormat("dd-MM-yyyy HH:mm");
                Date date1 = formatter.parse(lastDate);
                Date date2 = formatter.parse(books.get(position).modificationDate);
                // compareTo is negative only when the saved date is strictly earlier: a saved date
                // one hour before the catalog date triggers a download, while equal dates open the
                // local copy.
                if (date1.compareTo(date2) < 0)
                {
                    DownloadBook(books.get(position));
                }
                else
                {
                    sendBook(books.get(position));
                }
            }
            catch (ParseException e)
            {
                // An unparseable date keeps the existing copy rather than downloading again.
                e.printStackTrace();
                sendBook(books.get(position));
            }
        }
    }

    /**
     * Downloads <id>.zip, the name the unzip receiver matches against book.id + ".zip"; cancelling
     * the progress dialog cancels that task.
     */
    private void DownloadBook(Book book)
    {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Chargement en cours");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);

        // execute this when the downloader must be fired
        final BackEndHelper downloadTask = new BackEndHelper("http://books.example/iphone/store/" + book.id + ".zip",this);
        downloadTask.execute();

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Passing true lets a running download be interrupted.
                downloadTask.cancel(true);
            }
        });

    }

    /**
     * Opens an already unpacked book directly, without looking at the archive file.
     */
    private void sendBook(Book book)
    {
        Intent startIntent = new Intent(MainActivity.this, DetailActivity.class);
        startIntent.putExtra("Book",book.id);
        startActivity(startIntent);
    }

    /**
     * Reads the file the same way as DetailActivity's parser, but errors show a toast and leave
     * the activity open.
     */
    public void initParser(String name)
    {
        try
        {
            XmlPullParserFactory pullParserFactory;
            // init the parserfactory
            pullParserFactory = XmlPullParserFactory.newInstance();
            // get the parser
            XmlPullParser parser = pullParserFactory.newPullParser();

            InputStream in_s = new FileInputStream(getDir("filesdir",Context.MODE_PRIVATE) + "/" + name);

            // auto-detect the encoding from the stream
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in_s, null);

            // Parses synchronously and, on success, replaces the list adapter.
            parseXMLStore(parser);
            in_s.close();

        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Une erreur est survenue. Merci de vérifier votre connexion.",Toast.LENGTH_LONG).show();
        } catch (IOException e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Une erreur est survenue. Merci de vérifier votre connexion.",Toast.LENGTH_LONG).show();
        }
    }

    // method for parsing the xml content of the store.xml file
    private void parseXMLStore(XmlPullParser parser) throws XmlPullParserException,IOException
    {
        // START_DOCUMENT resets books; each book start tag creates a Book and reads its
        // modificationDate attribute, which is null when absent, and child tags fill id, title,
        // category and frontCover.
        int eventType = parser.getEventType();
        Book currentBook = null;

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name;
            switch (eventType)
            {
            case XmlPullParser.START_DOCUMENT:
                books = new ArrayList<>();
                break;
            case XmlPullParser.START_TAG:
                name = parser.getName();
                Log.d(TAG, "name : '" + name + "'");
                if (name.equals("book"))
                {
                    currentBook = new Book();
                    currentBook.modificationDate = parser.getAttributeValue(null,"modificationDate");
                }
                else if (currentBook != null)
                {
                    // Child tags count only after a book has started; the same tags earlier are
                    // skipped.
                    if (name.equals("id"))
                    {
                        currentBook.id = parser.nextText();
                    }
                    else if (name.equals("title"))
                    {
                        currentBook.title = parser.nextText();
                    }
                    else if (name.equals("category"))
                    {
                        currentBook.category = parser.nextText();
                    }
                    else if (name.equals("frontCover"))
                    {
                        currentBook.frontCover = parser.nextText();
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                if (parser.getName().equalsIgnoreCase("book") && currentBook != null)
                {
                    // Keeps a book only if its id resolves to a folder inside unzip; an id such as
                    // ../x resolves outside it, so the book is dropped. A null id skips the check.
                    if (currentBook.id == null || isInsideFolder(new File(getDir("filesdir",Context.MODE_PRIVATE), "unzip"), currentBook.id))
                        books.add(currentBook);
                    else
                        Log.d(TAG, "ignored book id : '" + currentBook.id + "'");
                }
                break;
            }
            eventType = parser.next();
        }
        //به اتمام رسیدن کار پارسینگ صفحه را نشان می دهد
        Log.d (TAG,books.toString());

        // set the adapter to the listview
        BookAdapter adapter = new BookAdapter(this,books);
        // The adapter receives the books list built above.
        mListView.setAdapter(adapter);
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links; getCanonicalPath can
     * throw IOException, which reaches initParser's catch and shows the error toast.
     */
    private static boolean isInsideFolder(File base, String child) throws IOException
    {
        // The trailing separator stops a sibling such as unzip2 from passing as a prefix of unzip.
        String basePath = base.getCanonicalPath() + File.separator;
        return new File(base, child).getCanonicalPath().startsWith(basePath);
    }

}
