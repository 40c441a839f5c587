/*
 * Exercises MainActivity's store list and its download, unzip and open path against a local HTTP
 * server. Each test serves its own temporary folder, with the JVM proxy pointed at it, and stops
 * the server afterwards. openStore writes a three-book store.xml and the sample pages as the
 * obstetrique folder, which the server zips when asked for. Helpers then run the main looper until
 * the list, a started activity or a toast appears. The tests cover ids that leave the unzip
 * folder, failed downloads, updates by modification date, recreation, cancellation, and zip
 * entries whose path climbs out.
 */
package com.ixnetra.gynecologie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.ixnetra.gynecologie.activities.DetailActivity;
import com.ixnetra.gynecologie.activities.MainActivity;
import com.ixnetra.gynecologie.helpers.ZipHelper;
import com.ixnetra.gynecologie.models.Book;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The store list and the opening of a book, against the stand-in store serving a folder of the test's. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * A fresh folder per test, removed afterwards, so no store file leaks between tests.
     */
    @Rule
    public TemporaryFolder store = new TemporaryFolder();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView list;

    @Before
    public void serve() throws Exception {
        // Receivers of the activities of earlier tests would hear this test's broadcasts too.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Each call sets the proxy port again, so requests reach this test's server rather than an
        // earlier one.
        server = Start.serve(store.getRoot());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void openStore() throws Exception {
        String books = "";
        // The "../evasion" id must be dropped from the list. No cover files are written, so every
        // cover request gets a 404.
        for (String id : new String[] {"obstetrique", "../evasion", "contraception"}) {
            books += "<book modificationDate=\"12-03-2026 09:30\"><id>" + id + "</id><title>" + id + "</title>"
                    + "<frontCover>" + id + ".png</frontCover></book>";
        }
        // The modificationDate attribute is what the update test below compares against the date
        // saved in preferences.
        Files.write(new File(store.getRoot(), "store.xml").toPath(), ("<store>" + books + "</store>").getBytes("UTF-8"));
        // The server answers obstetrique.zip by zipping this folder as entries obstetrique/<page>.
        File book = store.newFolder("obstetrique");
        for (File page : new File("stubs/store/obstetrique").listFiles()) {
            Files.copy(page.toPath(), new File(book, page.getName()).toPath());
        }
        // Setting up the activity starts the store download in the background, so the list is not
        // ready yet and showList waits for it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        showList();
    }

    private void showList() throws Exception {
        main = controller.get();
        list = (ListView) main.findViewById(R.id.list_view);
        // waitFor gives up after about ten seconds; the assertion turns a timeout into a failure.
        assertTrue(Start.waitFor(() -> list.getAdapter() != null));
    }

    /**
     * Returns null when the tap starts a download, and the reader's intent when the book is
     * already present and current.
     */
    private Intent tapFirstBook() {
        list.performItemClick(null, 0, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The reader starts only after the download and the unzip finish off the main thread, so this
     * polls for it.
     */
    private Intent started() throws Exception {
        assertTrue(Start.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        return shadowOf(main).getNextStartedActivity();
    }

    private File filesDir(String name) {
        return new File(main.getDir("filesdir", Context.MODE_PRIVATE), name);
    }

    @Test
    public void listsTheStoreBooksButThoseLeavingTheUnzipFolder() throws Exception {
        openStore();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Book) list.getAdapter().getItem(i)).title);
        }
        assertEquals(Arrays.asList("obstetrique", "contraception"), titles);
    }

    @Test
    public void aFailedStoreDownloadShowsAnError() throws Exception {
        // The served folder is empty here, so store.xml gets a 404.
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(Start.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Une erreur est survenue. Merci de vérifier votre connexion.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFirstTapDownloadsUnzipsAndOpensTheBook() throws Exception {
        openStore();
        // A first tap only starts the download, which onPreExecute shows through the shared
        // dialog.
        assertNull(tapFirstBook());
        assertTrue(main.mProgressDialog.isShowing());
        Intent intent = started();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("obstetrique", intent.getStringExtra("Book"));
        assertTrue(filesDir("unzip/obstetrique/book.xml").exists());
        // The dialog is closed once the unzip has finished.
        assertFalse(main.mProgressDialog.isShowing());
    }

    @Test
    public void aLaterTapOpensAtOnceUnlessTheStoreIsNewer() throws Exception {
        openStore();
        tapFirstBook();
        started();
        // A second tap opens the reader at once, because the book is unzipped and the stored date
        // matches the store's.
        assertEquals("obstetrique", tapFirstBook().getStringExtra("Book"));

        // Saving a date one day older than the store's makes the next tap count as an update.
        main.getPreferences(Context.MODE_PRIVATE).edit().putString("obstetrique", "11-03-2026 09:30").apply();
        // An update whose download fails is tried again at the next tap.
        File pages = new File(store.getRoot(), "obstetrique");
        File away = new File(store.getRoot(), "ailleurs");
        // Without the folder the server answers 404 for the zip, so the update fails and a toast
        // shows.
        assertTrue(pages.renameTo(away));
        assertNull(tapFirstBook());
        assertTrue(Start.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertTrue(away.renameTo(pages));
        Files.write(new File(store.getRoot(), "obstetrique/obstetrique_1.html").toPath(), "nouveau".getBytes());
        assertNull(tapFirstBook());
        started();
        // The changed text shows the retried update really replaced the unzipped page.
        assertEquals("nouveau", new String(Files.readAllBytes(filesDir("unzip/obstetrique/obstetrique_1.html").toPath())));
    }

    @Test
    public void aRecreatedListOpensABookOnce() throws Exception {
        openStore();
        // recreate() replaces the activity, so showList must fetch the new instance and its list.
        controller.recreate();
        showList();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("GlobEvent_UnZipFinish").putExtra("Name", "obstetrique.zip"));
        assertNotNull(started());
        // Two activity instances existed, yet the single broadcast may start only one reader.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void cancellingTheDownloadOpensNothing() throws Exception {
        openStore();
        // The paused executor holds the background work, so the cancel below comes before the
        // download runs.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        tapFirstBook();
        // Cancelling the dialog must cancel the download; the looper is idled so the cancel takes
        // effect before the work runs.
        main.mProgressDialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(filesDir("obstetrique.zip").exists());
        // Neither the archive nor an unzip folder may remain.
        assertFalse(filesDir("unzip/obstetrique").exists());
    }

    @Test
    public void unzippingSkipsEntriesLeavingTheFolderAndReportsAMissingArchive() throws Exception {
        openStore();
        File zip = filesDir("evasion.zip");
        // One entry climbs out with "../" and one stays inside: followed literally,
        // unzip/../evasion.txt would land in filesdir/evasion.txt.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] {"../evasion.txt", "evasion/page.html"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        // The destination needs the trailing '/', as ZipHelper receives it as a plain path prefix.
        new ZipHelper(zip.getPath(), filesDir("unzip") + "/", main).execute();
        started();
        assertTrue(filesDir("unzip/evasion/page.html").exists());
        assertFalse(filesDir("evasion.txt").exists());

        // A missing archive must report an error with a toast and open no reader.
        new ZipHelper(filesDir("absent.zip").getPath(), filesDir("unzip") + "/", main).execute();
        assertTrue(Start.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
