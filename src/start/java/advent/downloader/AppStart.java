package advent.downloader;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: MainActivity launched as Android does, with
 * the launcher intent, or with a VIEW intent for the link given as -Dlink. It runs the main looper
 * until the download has ended (at most two minutes), then prints the screen: grid cells and
 * toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link), "video/*");
        MainActivity activity = Host.launch(intent).get();
        Host.runUntil(() -> link.isEmpty() ? !activity.getServiceDownload().isloading : Host.downloadEnded(activity), 120);
        boolean title = (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0;
        System.out.println("Action bar shown: " + activity.getSupportActionBar().isShowing() + ", title shown: " + title);
        for (String cell : Host.cells(activity))
            System.out.println("Grid cell: " + cell.replace('\n', ' '));
        for (String toast : Host.toasts())
            System.out.println("Toast: " + toast);
    }
}
