/*
 * Wraps the Robolectric calls shared by the start and the tests. launch creates the service, whose
 * onCreate starts the loading thread, and registers its binder so that MainActivity's bind gets
 * this same instance. runUntil alternates real sleeps, which let loading and download threads run,
 * with main-looper steps that deliver their posted work and toasts. toasts, cells and
 * downloadEnded then read the results.
 */
package advent.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's part under Robolectric, for the start and the tests: creates DownloadScheduleService
 * and hands its binder to bindService, launches MainActivity, runs the main looper while the
 * downloads go on, and reads what the screen shows.
 */
public final class Host {

    public static DownloadScheduleService service() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadScheduleService service = Robolectric.setupService(DownloadScheduleService.class);
        // Registered under the service's component, so a bindService for DownloadScheduleService
        // in this application receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadScheduleService.class), service.onBind(null));
        return service;
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        service();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Runs the main looper until done holds or the seconds have passed.
     */
    public static void runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is tested after each step, so seconds 0 still runs exactly one step, which
        // SettingsTest uses to let a click take effect.
        do {
            Thread.sleep(20);
            // The real sleep gives background threads time, and the looper then advances 20 ms of
            // simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /**
     * The download has ended: the service has loaded, and the last toast is not a download's start.
     */
    public static boolean downloadEnded(MainActivity activity) {
        List<String> toasts = toasts();
        return !activity.getServiceDownload().isloading && !toasts.isEmpty()
                && !toasts.get(toasts.size() - 1).startsWith("Start new download");
    }

    public static List<String> toasts() {
        // The toast shadow keeps its text in a field read by reflection.
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        return texts;
    }

    /**
     * The texts of the grid's cells on the screen.
     */
    public static List<String> cells(MainActivity activity) {
        List<String> cells = new ArrayList<>();
        RecyclerView grid = activity.findViewById(R.id.gridviewfb);
        // Only views laid out as children are read, so cells not currently bound are missing; with
        // no grid the list is empty.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++)
            cells.add(((TextView) grid.getChildAt(i)).getText().toString());
        return cells;
    }
}
