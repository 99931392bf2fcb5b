/*
 * Opens the settings dialog from the menu and checks what it shows, what save and cancel write to
 * the default preferences, and how the folder chooser hands back its result. The dialog is the
 * activity's settingsmenu fragment, and its view is read after a looper step. Chooser results are
 * delivered to the activity with receiveResult.
 */
package advent.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static View open(MainActivity activity) throws InterruptedException {
        // One looper step before and after the click lets pending work settle, so the dialog's
        // view exists when it is read.
        Host.runUntil(() -> true, 0);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Host.runUntil(() -> true, 0);
        return activity.settingsmenu.getView();
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void dialogShowsTheFoldersSaveStoresThemAndCancelNothing() throws InterruptedException {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        View dialog = open(activity);
        String movies = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).getPath();
        assertEquals(movies, text(dialog, R.id.editdirectory));
        // 64 is the default count, the same one DownloadScheduleService uses when nothing is
        // saved.
        assertEquals("Show 64 pictures", text(dialog, R.id.txtpictures));
        ((SeekBar) dialog.findViewById(R.id.pictureseekBar)).setProgress(36);
        dialog.findViewById(R.id.buttonCANCEL).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Cancel writes nothing, not even the moved seek bar.
        assertFalse(prefs.contains("showpictures"));

        dialog = open(activity);
        ((TextView) dialog.findViewById(R.id.editdirectorypictures)).setText("/sdcard/Saved");
        ((SeekBar) dialog.findViewById(R.id.pictureseekBar)).setProgress(36);
        // Save stores both folder fields, including the untouched movie field at its shown
        // default.
        dialog.findViewById(R.id.buttonSAVE).performClick();
        assertEquals(movies, prefs.getString("savedirectory_movies", null));
        assertEquals("/sdcard/Saved", prefs.getString("savedirectory_pictures", null));
        // The seek bar at 36 is saved as 100, and reopening the dialog shows that count.
        assertEquals(100, prefs.getInt("showpictures", 0));
        assertEquals("Show 100 pictures", text(open(activity), R.id.txtpictures));
    }

    @Test
    public void chooserStartsAtTheFieldsFolderAndAnExistingChoiceFillsIt() throws InterruptedException, IOException {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN)).get();
        View dialog = open(activity);
        String pictures = text(dialog, R.id.editdirectorypictures);
        dialog.findViewById(R.id.editdirectorypictures).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The chooser is started with its config's initial folder set to what the picture field
        // holds.
        assertEquals(pictures, ReflectionHelpers.callInstanceMethod(started.getParcelableExtra(DirectoryChooserActivity.EXTRA_CONFIG), "initialDirectory"));

        // The chooser runs under Robolectric; choosing a TemporaryFolder directory sets its
        // result, which is then passed back to the activity by hand.
        DirectoryChooserActivity chooser = Robolectric.buildActivity(DirectoryChooserActivity.class, started).setup().get();
        String chosen = folder.newFolder().getPath();
        chooser.onSelectDirectory(chosen);
        ShadowActivity answer = shadowOf(chooser);
        shadowOf(activity).receiveResult(started, answer.getResultCode(), answer.getResultIntent());
        assertEquals(chosen, text(dialog, R.id.editdirectorypictures));

        dialog.findViewById(R.id.buttondirchoose).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        // Result code 1 with a folder that does not exist leaves the movie field at its default.
        shadowOf(activity).receiveResult(started, 1, new Intent().putExtra("selected_dir", "/no/such/folder"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).getPath(), text(dialog, R.id.editdirectory));
        dialog.findViewById(R.id.buttondirchoose).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        // The same result with an existing folder replaces the field's text.
        shadowOf(activity).receiveResult(started, 1, new Intent().putExtra("selected_dir", chosen));
        assertEquals(chosen, text(dialog, R.id.editdirectory));
    }
}
