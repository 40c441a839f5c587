package com.ixnetra.gynecologie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnetra.gynecologie.activities.DetailActivity;
import com.ixnetra.gynecologie.activities.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.StoreServer;

/**
 * The app's start on this host (Robolectric): serves the sample store of stubs/ on loopback, points
 * the JVM's HTTP proxy at it, launches MainActivity, prints its list, taps the first row and prints
 * the page the reader opens. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Points the app's HTTP requests at the stand-in store serving folder. */
    public static HttpServer serve(File folder) throws Exception {
        HttpServer server = StoreServer.start(folder);
        // These properties hold for the whole JVM, so every plain-http request of the app goes to
        // this server until a later call sets another port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return server;
    }

    /** Runs the main looper until done holds, for ten seconds at most; tells whether it holds. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of 25 ms make the ten seconds. The sleep lets the background download threads
        // advance, and idleFor then runs what they posted to the main looper.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        return done.getAsBoolean();
    }

    @Test
    public void start() throws Exception {
        HttpServer server = serve(new File("stubs/store"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) main.findViewById(R.id.list_view);
        // The result is ignored; on a timeout the next line throws on the null adapter.
        waitFor(() -> list.getAdapter() != null);
        View[] rows = new View[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            // With a null convertView, each row is a new view, kept so that its cover can load
            // into it.
            rows[i] = list.getAdapter().getView(i, null, list);
        }
        // Only the last row's cover is waited for, so earlier rows may still print "absente".
        waitFor(() -> ((ImageView) rows[rows.length - 1].findViewById(R.id.book_list_thumbnail)).getDrawable() != null);
        for (View row : rows) {
            System.out.println(((TextView) row.findViewById(R.id.book_list_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.book_list_subtitle)).getText() + " | couverture "
                    + (((ImageView) row.findViewById(R.id.book_list_thumbnail)).getDrawable() != null ? "chargée" : "absente"));
        }

        list.performItemClick(rows[0], 0, 0);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        String url = shadowOf((WebView) detail.findViewById(R.id.detail_web_view)).getLastLoadedUrl();
        System.out.println(url);
        System.out.println(new String(Files.readAllBytes(Paths.get(url.replaceFirst("^file:/+", "/"))), "UTF-8"));
        // This runs only if nothing above threw; the proxy properties stay set either way.
        server.stop(0);
    }
}
