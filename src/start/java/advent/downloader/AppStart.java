/*
 * The start is a single JUnit test. Settings are committed, Host.launch creates the service and
 * the activity, and Host.runUntil drives the main looper. The printed lines read the activity's
 * action bar, the service's adapter and the toasts shown.
 */
package advent.downloader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: MainActivity launched as Android does, with
 * the launcher intent, or with a VIEW intent for the link given as -Dlink. -Dmovies, -Dpictures and
 * -Dshowpictures are stored first as the settings dialog saves them. It runs the main looper until
 * the service has loaded and the download has ended (at most two minutes), then prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        SharedPreferences.Editor saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (System.getProperty("movies") != null)
            saved.putString("savedirectory_movies", System.getProperty("movies"));
        if (System.getProperty("pictures") != null)
            saved.putString("savedirectory_pictures", System.getProperty("pictures"));
        // A showpictures value that is not a whole number makes parseInt throw, so the start fails
        // before anything launches.
        if (System.getProperty("showpictures") != null)
            saved.putInt("showpictures", Integer.parseInt(System.getProperty("showpictures")));
        // Committed before the launch because the service reads the folders and the picture count
        // in its onCreate, which Host.launch triggers.
        saved.commit();

        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link), "video/*");
        MainActivity activity = Host.launch(intent).get();
        // Without a link, the wait ends once the saved files are loaded. With one, it waits for a
        // toast other than the start message, which covers both finish and failure.
        Host.runUntil(() -> link.isEmpty() ? !activity.getServiceDownload().isloading : Host.downloadEnded(activity), 120);
        boolean title = (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0;
        System.out.println("Action bar shown: " + activity.getSupportActionBar().isShowing() + ", title shown: " + title);
        System.out.println("Grid: " + activity.getServiceDownload().griddata.getItemCount() + " downloads");
        // Each cell holds its name and percent on two lines; the break becomes a space so each
        // cell prints as one line.
        for (String cell : Host.cells(activity))
            System.out.println("Grid cell: " + cell.replace('\n', ' '));
        for (String toast : Host.toasts())
            System.out.println("Toast: " + toast);
    }
}
