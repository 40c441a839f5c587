/*
 * Shows an unpacked book as a sequence of local HTML pages in a WebView. On creation it reads the
 * Book extra, parses unzip/<book>/book.xml from the app's private filesdir into Chapter objects
 * and chapter titles, then loads the page at currentPage. The toolbar item, the index dialog and
 * the back and forward buttons all change currentPage and load <book>_<chapter id>.html from the
 * same folder, so every navigation path depends on the parser having filled chapters first. The
 * plus and minus buttons only adjust the WebView's text zoom.
 */
package com.ixnetra.gynecologie.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixnetra.gynecologie.R;
import com.ixnetra.gynecologie.fragments.SingleChoiceDialogFragment;
import com.ixnetra.gynecologie.interfaces.DialogFragmentListener;
import com.ixnetra.gynecologie.models.Chapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DetailActivity extends AppCompatActivity
{
    private static final String TAG = "DetailActivity";
    public String name;
    /**
     * Filled in document order by parseXMLBook; currentPage indexes into it.
     */
    public ArrayList<Chapter> chapters;
    /**
     * Titles of parsed chapters except those titled Description, in the same order; goIndex shows
     * them and maps a picked position i to chapters index i + 1.
     */
    public ArrayList<String> chapterNames;
    /**
     * Index into chapters of the page shown; it starts at 1 and goBack stops at 1, so index 0 is
     * reached only through the toolbar item.
     */
    private int currentPage = 1;

    @BindView(R.id.my_toolbar)
    Toolbar toolbar;

    @BindView(R.id.detail_web_view)
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Book id, used both as the folder name under unzip and as the prefix of each page file
        // name.
        name = getIntent().getStringExtra("Book");

        // Parsing ends by loading the page at currentPage; a parse or read error finishes the
        // activity instead.
        initParser("unzip/" + name + "/book.xml");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item id 0 is what onOptionsItemSelected matches to open the page at index 0.
        menu.add(0,0,0, "History").setIcon(R.drawable.info).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue;

        Log.d(TAG,Integer.toString(item.getItemId()));
        switch (item.getItemId()) {
            // Jumps to chapters index 0; for a book named abc whose first chapter id is intro,
            // this loads abc_intro.html from <filesdir>/unzip/abc/.
            case 0:
                currentPage = 0;
                webView.loadUrl("file:///" + getDir("filesdir", Context.MODE_PRIVATE) + "/unzip/" + name + "/" + name + "_" + chapters.get(currentPage).id + ".html");
                returnValue = true;
                break;
            default:
                // Any other item id goes to the default handling.
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    @OnClick(R.id.goIndex)
    public void goIndex()
    {
        SingleChoiceDialogFragment dialog = new SingleChoiceDialogFragment();
        dialog.setDialogFragmentListener(new DialogFragmentListener()
        {
            @Override
            public void selectItem(int which)
            {
                Log.d("Chapter",Integer.toString(which));
                // The dialog lists chapterNames, which leave out the Description chapter, so the
                // position is shifted by one: picking position 0 loads chapters index 1.
                currentPage = which + 1;
                webView.loadUrl("file:///" + getDir("filesdir",Context.MODE_PRIVATE) + "/unzip/" + name + "/" + name + "_" + chapters.get(currentPage).id + ".html");
            }
        });
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("items",chapterNames);
        // Preselects the entry for the current page; on page 0 this passes -1.
        bundle.putInt("selected",currentPage - 1);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(),"tag");
    }

    @OnClick(R.id.goBack)
    public void goBack()
    {
        // Index 1 is the lowest page reachable by going back.
        if (currentPage > 1)
        {
            currentPage--;
            webView.loadUrl("file:///" + getDir("filesdir",Context.MODE_PRIVATE) + "/unzip/" + name + "/" + name + "_" + chapters.get(currentPage).id + ".html");
        }
    }

    @OnClick(R.id.goForward)
    public void goForward()
    {
        // Stops at the last index, chapters.size() - 1, so get never runs past the list.
        if (currentPage < chapters.size() - 1)
        {
            currentPage++;
            webView.loadUrl("file:///" + getDir("filesdir",Context.MODE_PRIVATE) + "/unzip/" + name + "/" + name + "_" + chapters.get(currentPage).id + ".html");
        }
    }

    @OnClick(R.id.goMinus)
    public void goMinus()
    {
        WebSettings settings = webView.getSettings();
        // Zoom moves in steps of 20 percent; from the default 100 it goes 80, 60, 40, 20 and then
        // stops because 20 is not above 20.
        if (settings.getTextZoom() > 20)
            settings.setTextZoom(settings.getTextZoom() - 20);
    }

    @OnClick(R.id.goPlus)
    public void goPlus()
    {
        WebSettings settings = webView.getSettings();
        // From 100 it climbs 120, 140, 160, 180, 200, where the check fails and zoom stays at 200.
        if (settings.getTextZoom() < 200)
            settings.setTextZoom(settings.getTextZoom() + 20);
    }

    /**
     * The name parameter is a path relative to filesdir and shadows the name field; parse and read
     * errors end the activity via finish().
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

            // getDir creates filesdir under the app's private data if it does not yet exist.
            InputStream in_s = new FileInputStream(getDir("filesdir",Context.MODE_PRIVATE) + "/" + name);

            // auto-detect the encoding from the stream
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in_s, null);

            // Runs synchronously on the calling thread, so the whole of book.xml is parsed before
            // onCreate returns.
            parseXMLBook(parser);
            in_s.close();

        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            finish();
        } catch (IOException e)
        {
            e.printStackTrace();
            finish();
        }
    }

    // method for parsing the xml content of the book.xml file
    private void parseXMLBook(XmlPullParser parser) throws XmlPullParserException,IOException
    {
        // Walks the pull events once: START_DOCUMENT resets both lists, a chapter start tag opens
        // a new Chapter, id and title tags read their text into it, and the chapter end tag
        // appends it.
        int eventType = parser.getEventType();
        Chapter currentChapter = null;

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            String name;
            switch (eventType)
            {
            case XmlPullParser.START_DOCUMENT:
                chapters = new ArrayList<>();
                chapterNames = new ArrayList<>();
                break;
            case XmlPullParser.START_TAG:
                name = parser.getName();
                Log.d(TAG, "name : '" + name + "'");
                // Start tag names are matched case-sensitively here, while the end tag check below
                // ignores case.
                if (name.equals("chapter"))
                {
                    currentChapter = new Chapter();
                }
                else if (currentChapter != null)
                {
                    // id and title are read only once a chapter has started; such tags before the
                    // first chapter are ignored.
                    if (name.equals("id"))
                    {
                        currentChapter.id = parser.nextText();
                    }
                    else if (name.equals("title"))
                    {
                        currentChapter.title = parser.nextText();
                    }
                }
                break;
            case XmlPullParser.END_TAG:
                if (parser.getName().equalsIgnoreCase("chapter") && currentChapter != null)
                {
                    chapters.add(currentChapter);
                    // Description chapters stay in chapters but are left out of the index titles.
                    if (!currentChapter.title.equals("Description"))
                        chapterNames.add(currentChapter.title);
                }
                break;
            }
            eventType = parser.next();
        }
        //به اتمام رسیدن کار پارسینگ صفحه را نشان می دهد
        Log.d (TAG,chapters.toString());
        // Outside the loop, name is the book field again because the tag-name local is scoped to
        // the loop body; this loads the page at currentPage, index 1 at first.
        webView.loadUrl("file:///" + getDir("filesdir",Context.MODE_PRIVATE) + "/unzip/" + name + "/" + name + "_" + chapters.get(currentPage).id + ".html");
    }

}
