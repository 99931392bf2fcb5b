/*
 * Opens the feed from the menu and calls its WebViewClient directly with a page link and a
 * LocalServer video link. It then checks that the file landed in the default movie folder and that
 * back returns to the grid showing it.
 */
package advent.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Rule
    public LocalServer server = new LocalServer();

    @Test
    public void feedDownloadsVideoLinksAndBackReturnsToTheGrid() throws InterruptedException {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        shadowOf(activity).clickMenuItem(R.id.action_download);
        // One looper step lets the fragment transaction run so the feed's view exists.
        Host.runUntil(() -> true, 1);
        WebView webview = (WebView) activity.getSupportFragmentManager().findFragmentById(R.id.framemain).getView();
        // Robolectric records the loaded URL without any network access.
        assertEquals("https://m.facebook.com/", shadowOf(webview).getLastLoadedUrl());

        WebViewClient client = shadowOf(webview).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webview, "https://m.facebook.com/home.php"));
        assertTrue(client.shouldOverrideUrlLoading(webview, server.url("/clip.mp4")));
        Host.runUntil(() -> Host.downloadEnded(activity), 30);
        // No folder was saved, so the default Movies folder on Robolectric's external storage is
        // used.
        assertEquals(100000, new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4").length());

        activity.onBackPressed();
        Host.runUntil(() -> true, 1);
        // Back pops the feed's back-stack entry, and the grid shows the finished download again.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(Arrays.asList("clip.mp4\n100%"), Host.cells(activity));
    }
}
