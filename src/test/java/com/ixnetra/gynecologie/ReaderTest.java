/*
 * Checks DetailActivity's reading controls under Robolectric. Before each test, the sample pages
 * are copied into the app's private unzip/obstetrique folder, and the reader is started with the
 * Book extra. Each test taps buttons, dialog items or menu entries, then reads the file name of
 * the last URL the WebView loaded. Looper idling after each tap lets posted work finish before
 * anything is asserted.
 */
package com.ixnetra.gynecologie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixnetra.gynecologie.activities.DetailActivity;
import com.ixnetra.gynecologie.activities.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The reader on the sample store's first book, unzipped as MainActivity leaves it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private DetailActivity reader;
    private WebView webView;

    @Before
    public void openBook() throws Exception {
        // getDir returns the same private folder the app itself reads. The copy source is
        // relative, so the run must start in the project folder.
        File book = new File(RuntimeEnvironment.getApplication().getDir("filesdir", Context.MODE_PRIVATE), "unzip/obstetrique");
        book.mkdirs();
        for (File page : new File("stubs/store/obstetrique").listFiles()) {
            Files.copy(page.toPath(), new File(book, page.getName()).toPath());
        }
        // setup() runs create, start and resume, so the first page is already loaded when each
        // test begins.
        reader = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("Book", "obstetrique")).setup().get();
        webView = (WebView) reader.findViewById(R.id.detail_web_view);
    }

    private String page() {
        String url = shadowOf(webView).getLastLoadedUrl();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private void click(int id) {
        reader.findViewById(id).performClick();
        // Runs the tasks the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheFirstChapter() {
        assertEquals("obstetrique_1.html", page());
    }

    @Test
    public void previousAndNextStayWithinTheChapters() {
        // Back on chapter 1 and forward three times from it show the ends hold: the book has
        // chapters 1 to 3, and page 0 is not reached this way.
        click(R.id.goBack);
        assertEquals("obstetrique_1.html", page());
        click(R.id.goForward);
        click(R.id.goForward);
        click(R.id.goForward);
        assertEquals("obstetrique_3.html", page());
        click(R.id.goBack);
        assertEquals("obstetrique_2.html", page());
    }

    @Test
    public void indexListsTheChaptersButTheDescriptionAndOpensTheChosenOne() {
        click(R.id.goForward);
        click(R.id.goIndex);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        assertEquals(Arrays.asList("Le premier trimestre", "Le deuxième trimestre", "Le troisième trimestre"), titles);
        // The current page is chapter 2, and the index omits page 0, so chapter n sits at position
        // n - 1 and position 1 is checked.
        assertEquals(1, items.getCheckedItemPosition());

        // Choosing position 2 and confirming with the positive button must load chapter 3.
        items.performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("obstetrique_3.html", page());
    }

    @Test
    public void textSizeStepsByTwentyWithinItsBounds() {
        // One step down from the default of 100 gives 80. Eight steps up would reach 80 + 8 × 20 =
        // 240, so reading 200 shows the upper bound.
        click(R.id.goMinus);
        assertEquals(80, webView.getSettings().getTextZoom());
        for (int i = 0; i < 8; i++) {
            click(R.id.goPlus);
        }
        assertEquals(200, webView.getSettings().getTextZoom());
    }

    /**
     * Menu item id 0 on the toolbar is the history entry, which must load page 0, the description.
     */
    @Test
    public void historyShowsTheDescription() {
        ((Toolbar) reader.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(0, 0);
        assertEquals("obstetrique_0.html", page());
    }

    @Test
    public void upLeadsBackToTheStore() {
        // Robolectric has no system server to carry out navigateUpTo itself.
        assertTrue(shadowOf(reader).clickMenuItem(android.R.id.home));
        // The parent intent shows where Up leads without the navigation itself having to run.
        assertEquals(MainActivity.class.getName(), reader.getSupportParentActivityIntent().getComponent().getClassName());
    }
}
