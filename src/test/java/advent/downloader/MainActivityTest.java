/*
 * Checks MainActivity's own parts under Robolectric: the grid layout and action bar, the share
 * item, the more-apps button, and how the activity binds to the service across its life. Each test
 * launches with the launcher intent through Host, so the service exists and its binder is
 * registered before the activity binds.
 */
package advent.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.StaggeredGridLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void startShowsTheServicesGridUnderAnActionBarWithoutTitle() {
        MainActivity activity = Host.launch(LAUNCHER).get();
        RecyclerView grid = activity.findViewById(R.id.gridviewfb);
        // This is the same adapter object as the service's, so the grid shows the service's list
        // and not a copy.
        assertSame(activity.getServiceDownload().griddata, grid.getAdapter());
        assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        // The activity also starts the service, not only binds to it, so the service keeps running
        // with no bound activity.
        assertEquals(DownloadScheduleService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void shareItemCarriesTheShareIntent() throws ClassNotFoundException {
        MainActivity activity = Host.launch(LAUNCHER).get();
        assertTrue(MenuItemCompat.getActionProvider(shadowOf(activity).getOptionsMenu().findItem(R.id.action_share)) instanceof ShareActionProvider);
        // The intent the provider shares is kept in its chooser model, which is not public.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.support.v7.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        // The model's intent is the one handed to the share provider.
        Intent shared = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Compared by the text extra against a fresh shareIntent().
        assertEquals(activity.shareIntent().getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreAppsOpensItsLinkAndNothingWithoutABrowser() {
        MainActivity activity = Host.launch(LAUNCHER).get();
        activity.findViewById(R.id.apnextbutton).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("admin.appnext.com", opened.getData().getHost());

        // From here, Robolectric starts only activities that resolve. With no browser registered,
        // the click must start nothing and must not crash the activity.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.apnextbutton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void serviceOutlivesTheActivity() {
        ActivityController<MainActivity> controller = Host.launch(LAUNCHER);
        DownloadScheduleService service = controller.get().getServiceDownload();
        // Stopping the activity clears the listener, so download events are dropped instead of
        // reaching a stopped activity.
        controller.pause().stop();
        assertNull(service.Downloadlistener);
        controller.restart().resume();
        assertNotNull(service.Downloadlistener);

        // A second activity binds to the same service and shows the same adapter, so downloads and
        // grid state survive a change of activity.
        MainActivity second = Robolectric.buildActivity(MainActivity.class, LAUNCHER).setup().get();
        assertSame(service, second.getServiceDownload());
        assertSame(service.griddata, ((RecyclerView) second.findViewById(R.id.gridviewfb)).getAdapter());
    }
}
