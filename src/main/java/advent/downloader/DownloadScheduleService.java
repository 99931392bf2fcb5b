/*
 * Keeps the grid's list and every running download alive while activities come and go. On
 * creation, a background thread collects the files already saved and posts them to the adapter on
 * the main thread. newDownload picks the folder from the link's type and starts a DownloadTask,
 * which reports back here. Those callbacks run on the task's thread and go to whichever listener
 * is set at that moment, or are dropped when none is. Binding clients get this instance itself
 * from ServiceBinder.
 */
package advent.downloader;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Runs the downloads and owns the grid adapter, so both outlive MainActivity. Task events go on to
 * Downloadlistener while an activity has set it.
 */
public class DownloadScheduleService extends Service implements DownloadTask.DownloadTaskListener {

    public final GridAdapter griddata = new GridAdapter();
    /**
     * Written by the activity side and read on download threads. It is cleared when an activity
     * stops and set again when it resumes, as MainActivityTest checks.
     */
    public DownloadTask.DownloadTaskListener Downloadlistener;
    /**
     * True until the files already saved are in griddata. Read by MainActivity's timer thread.
     */
    public volatile boolean isloading = true;

    public class ServiceBinder extends Binder {
        public DownloadScheduleService getService() {
            return DownloadScheduleService.this;
        }
    }

    private final IBinder binder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Loads the movie folder and at most showpictures files of the picture folder, newest first, on
     * its own thread; the adapter is filled on the main thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        new Thread() {
            @Override
            public void run() {
                final List<FBData> found = new ArrayList<>();
                addFiles(found, directory("savedirectory_movies", Environment.DIRECTORY_MOVIES), Integer.MAX_VALUE);
                // The picture count comes from the settings; 64 applies when none is saved, the
                // same count the settings dialog first shows.
                addFiles(found, directory("savedirectory_pictures", Environment.DIRECTORY_PICTURES),
                        PreferenceManager.getDefaultSharedPreferences(DownloadScheduleService.this).getInt("showpictures", 64));
                // The adapter's notify calls must run on the main thread, and isloading turns
                // false in the same runnable after the last item, so a reader that sees false
                // finds the grid complete.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (FBData data : found)
                            griddata.UpdateFBData(data);
                        isloading = false;
                    }
                });
            }
        }.start();
    }

    private static void addFiles(List<FBData> found, File directory, int max) {
        File[] files = directory.listFiles();
        // listFiles gives null for a missing or unreadable folder, which adds nothing.
        if (files == null)
            return;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Arguments are swapped so the larger timestamp sorts first: files changed at 300
                // and 100 come out as 300, 100.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // Only regular files use up max, and subfolders are skipped without counting. With max 3
        // and four pictures, the three newest are added and the loop stops.
        for (int i = 0; i < files.length && max > 0; i++) {
            if (files[i].isFile()) {
                // No link: the entry stands only for a file on disk, and progress 100 makes its
                // cell read as finished.
                FBData data = new FBData(null, files[i].getPath());
                data.progress = 100;
                found.add(data);
                max--;
            }
        }
    }

    /**
     * The folder saved in the settings under key, by default the given folder on external storage,
     * as SettingsMenu shows it.
     */
    private File directory(String key, String defaultfolder) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return new File(prefs.getString(key, new File(Environment.getExternalStorageDirectory(), defaultfolder).getPath()));
    }

    /**
     * The MIME type that the link's file name stands for, or null.
     */
    static String mediaType(String link) {
        return URLConnection.guessContentTypeFromName(new File(Uri.parse(link).getPath()).getName());
    }

    /**
     * Downloads the link under its file name into the picture folder for a picture, else into the
     * movie folder.
     */
    public void newDownload(String link) {
        String type = mediaType(link);
        // A link whose type is null falls to the movie folder.
        File directory = type != null && type.startsWith("image/")
                ? directory("savedirectory_pictures", Environment.DIRECTORY_PICTURES)
                : directory("savedirectory_movies", Environment.DIRECTORY_MOVIES);
        String name = new File(Uri.parse(link).getPath()).getName();
        // The path is the folder plus the link's file name, so a second link with the same name
        // writes the same file, and the grid updates that cell instead of adding one.
        new DownloadTask(new FBData(link, new File(directory, name).getPath()), this).start();
    }

    @Override
    public void onDownloadRegister(FBData datainfo) {
        // Copied once so that a listener cleared between the check and the call cannot be
        // dereferenced as null; the other three callbacks repeat this.
        DownloadTask.DownloadTaskListener listener = Downloadlistener;
        if (listener != null)
            listener.onDownloadRegister(datainfo);
    }

    @Override
    public void onDownloadUpdate(FBData datainfo) {
        DownloadTask.DownloadTaskListener listener = Downloadlistener;
        if (listener != null)
            listener.onDownloadUpdate(datainfo);
    }

    @Override
    public void onDownloadComplete(FBData datainfo) {
        DownloadTask.DownloadTaskListener listener = Downloadlistener;
        if (listener != null)
            listener.onDownloadComplete(datainfo);
    }

    @Override
    public void onException(Exception e) {
        DownloadTask.DownloadTaskListener listener = Downloadlistener;
        if (listener != null)
            listener.onException(e);
    }
}
