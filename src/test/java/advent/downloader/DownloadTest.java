/*
 * Runs MainActivity and the service against LocalServer, which serves 100000 bytes, and checks
 * downloads by their toasts, grid cells and files on disk. Each test launches through Host and
 * waits with runUntil. The default movie folder lies under Robolectric's external storage, while
 * the folder tests point the settings at TemporaryFolder directories.
 */
package advent.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public LocalServer server = new LocalServer();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Intent view(String path) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(server.url(path)), "video/*");
    }

    private static File movies() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES);
    }

    @Test
    public void linkInTheIntentIsDownloadedOnceIntoTheMovieFolderAndShown() throws InterruptedException {
        ActivityController<MainActivity> controller = Host.launch(view("/clip.mp4"));
        MainActivity activity = controller.get();
        Host.runUntil(() -> Host.downloadEnded(activity), 30);
        assertEquals(Arrays.asList("Start new download: clip.mp4", "Download of clip.mp4 finish"), Host.toasts());
        assertEquals(Arrays.asList("clip.mp4\n100%"), Host.cells(activity));
        assertEquals(100000, new File(movies(), "clip.mp4").length());
        // Recreating keeps the same VIEW intent, and the two-second wait for a third toast shows
        // the link is not downloaded again.
        controller.recreate();
        Host.runUntil(() -> Host.toasts().size() > 2, 2);
        assertEquals(2, Host.toasts().size());
    }

    @Test
    public void failedDownloadsShowTheirMessageAndTheAppGoesOn() throws InterruptedException {
        MainActivity activity = Host.launch(view("/missing.mp4")).get();
        Host.runUntil(() -> Host.downloadEnded(activity), 30);
        // Nothing is expected to listen on port 1, so the connection is refused and only
        // onException's message appears.
        activity.getServiceDownload().newDownload("http://127.0.0.1:1/clip.mp4");
        Host.runUntil(() -> Host.toasts().size() == 2, 30);
        assertTrue(Host.toasts().get(0).startsWith("HTTP 404"));
        assertTrue(Host.toasts().get(1).contains("refused"));
        assertFalse(activity.isFinishing());
        assertEquals(0, activity.getServiceDownload().griddata.getItemCount());
        // DownloadTask rejects a 404 before opening the file, which is why no missing.mp4 exists.
        assertFalse(new File(movies(), "missing.mp4").exists());
    }

    @Test
    public void savedFoldersTakeEffectAndPicturesGoToThePictureFolder() throws IOException, InterruptedException {
        File movies = folder.newFolder(), pictures = folder.newFolder();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("savedirectory_movies", movies.getPath())
                .putString("savedirectory_pictures", pictures.getPath()).commit();
        MainActivity activity = Host.launch(view("/clip.mp4")).get();
        // photo.jpg has an image type, so it goes to the picture folder, while the launch link
        // went to the movie folder.
        activity.getServiceDownload().newDownload(server.url("/photo.jpg"));
        // The two downloads run at once on separate threads, and the wait ends when both finish
        // toasts are shown, in either order.
        Host.runUntil(() -> Host.toasts().stream().filter(t -> t.endsWith("finish")).count() == 2, 30);
        assertEquals(100000, new File(movies, "clip.mp4").length());
        assertEquals(100000, new File(pictures, "photo.jpg").length());
        assertEquals(2, activity.getServiceDownload().griddata.getItemCount());
    }

    @Test
    public void loadShowsSavedMoviesAndAtMostShowpicturesPictures() throws IOException, InterruptedException {
        File movies = folder.newFolder(), pictures = folder.newFolder();
        assertTrue(new File(movies, "old.mp4").createNewFile());
        for (int i = 0; i < 4; i++)
            assertTrue(new File(pictures, i + ".jpg").createNewFile());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("savedirectory_movies", movies.getPath())
                .putString("savedirectory_pictures", pictures.getPath()).putInt("showpictures", 3).commit();
        // buildService without setup, so onCreate runs only once, called by hand here.
        DownloadScheduleService service = Robolectric.buildService(DownloadScheduleService.class).get();
        service.onCreate();
        // Still true right after onCreate: the loader posts its result to the main looper, which
        // runs only when runUntil idles it.
        assertTrue(service.isloading);
        Host.runUntil(() -> !service.isloading, 10);
        // One movie plus three of the four pictures, because showpictures caps the picture folder
        // at its three newest files.
        assertEquals(1 + 3, service.griddata.getItemCount());
    }

    @Test
    public void linkWaitsUntilTheServiceHasLoaded() throws InterruptedException {
        DownloadScheduleService service = Host.service();
        Host.runUntil(() -> !service.isloading, 10);
        // Forced back to true so the new activity meets a service that is still loading.
        service.isloading = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view("/clip.mp4")).setup().get();
        // A full two seconds with no toast shows the link is held while loading, neither started
        // nor reported.
        Host.runUntil(() -> false, 2);
        assertEquals(0, Host.toasts().size());
        service.isloading = false;
        Host.runUntil(() -> Host.downloadEnded(activity), 30);
        // Once released, the held link is downloaded; index 1 because the start toast comes first.
        assertEquals("Download of clip.mp4 finish", Host.toasts().get(1));
    }
}
