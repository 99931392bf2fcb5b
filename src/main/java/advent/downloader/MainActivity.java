/*
 * Shows a grid of downloads and binds to DownloadScheduleService, which owns the grid's adapter
 * (griddata) and runs the downloads. When the service connects, the activity sets its listener on
 * the service, starts a download for a link received in the launching intent, and attaches
 * griddata to the RecyclerView with id gridviewfb. The listener forwards each callback through
 * MessageHandler or runOnUiThread, so griddata and toasts are only touched on the main thread.
 * onStop clears the listener and unbinds, and onResume sets the listener again while a service
 * reference is still held. The static instance lets ActivityMain and SettingsMenu reach the
 * activity and its service.
 */
package advent.downloader;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.appnext.appnextinterstitial.InterstitialManager;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    /**
     * Request code that SettingsMenu passes to startActivityForResult for the directory chooser
     * and checks again in its onActivityResult.
     */
    public static final int REQUEST_DIRECTORY = 3;
    /**
     * Assigned in onCreate and read by ActivityMain and SettingsMenu to reach the activity, its
     * service and its preferences; null before the first onCreate.
     */
    public static MainActivity instance = null;
    /**
     * Looked up by id again before each use, because the fragment holding the grid can be replaced
     * by ActivityFeed, and the lookup then returns null.
     */
    RecyclerView gridview;
    private int opt;
    private ShareActionProvider mShareActionProvider;

    /**
     * The open settings dialog, or null; onPostResume and onPause forward to it, and it is reset
     * when the dialog is dismissed or fails to show.
     */
    SettingsMenu settingsmenu;
    // Set in onCreate: a recreated activity has handed its intent's link over already.
    private boolean recreated;

    /**
     * Values for Message.what in MessageHandler; the first three each match one
     * DownloadTaskListener callback and carry its FBData as obj.
     */
    static int FBDownloadRegister = 1;
    static int FBDownloadUpdate = 2;
    static int FBDownloadUpdateComplete = 3;
    private static final int FBUpdateView = 4;

    /**
     * Created with the activity on the main thread, so handleMessage runs there; every message is
     * dropped while there is no service or no adapter.
     */
    Handler MessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mBoundService != null && mBoundService.griddata != null) {
                if (msg.what == FBDownloadUpdate) {
                    mBoundService.griddata.UpdateFBData((FBData) msg.obj);
                    // The grid is found again here; if ActivityFeed has replaced it, only the
                    // adapter is updated and no redraw is requested.
                    gridview = findViewById(R.id.gridviewfb);
                    if (gridview != null)
                        gridview.invalidate();
                } else if (msg.what == FBDownloadRegister) {
                    // Only the last part of filepath is shown, e.g. a filepath ending in
                    // /Movies/clip.mp4 gives "Start new download: clip.mp4".
                    Toast.makeText(MainActivity.this, "Start new download: " + new File(((FBData) msg.obj).filepath).getName(), Toast.LENGTH_LONG).show();

                    mBoundService.griddata.UpdateFBData((FBData) msg.obj);

                    gridview = findViewById(R.id.gridviewfb);
                    if (gridview != null)
                        gridview.invalidate();
                } else if (msg.what == FBUpdateView) {
                    // Refreshes every item without changing any FBData.
                    mBoundService.griddata.notifyDataSetChanged();
                } else if (msg.what == FBDownloadUpdateComplete) {
                    // The item's data is updated before the toast, but unlike the update and
                    // register codes the grid is not invalidated here.
                    mBoundService.griddata.UpdateFBData((FBData) msg.obj);
                    Toast.makeText(MainActivity.this, String.format("Download of %s finish", new File(((FBData) msg.obj).filepath).getName()), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onStop unbinds but
     * keeps this reference.
     */
    DownloadScheduleService mBoundService = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.e("e", "Service Connect");
            // Casting to ServiceBinder gives direct access to the service object and its public
            // fields.
            mBoundService = ((DownloadScheduleService.ServiceBinder) service).getService();
            // The listener is set before the download below starts, so that download's callbacks
            // reach MessageHandler.
            mBoundService.Downloadlistener = fblistener;

            // Start a download for a link handed over in the intent, once: not again when recreated
            Intent intent = getIntent();
            if (intent != null && !recreated) {
                String type = intent.getType();
                // A link is only taken from an intent with a non-empty MIME type; its data URI is
                // then used as the link.
                if (type != null && type.length() > 0) {
                    final String link = intent.getData().toString();
                    Log.e("e", "Revied Text: " + link);
                    if (link != null && link.length() > 0) {
                        // The service cannot take new downloads while it is still loading. This
                        // task checks once a second, starting after one second. On the first check
                        // that finds loading done, it cancels the timer and starts the download on
                        // the UI thread.
                        if (mBoundService.isloading) {
                            // Wait until the service has finished loading
                            final Timer timer = new Timer();
                            // Delay and period are both 1000 ms, so if loading ends at 2.5 s the
                            // check at 2 s still waits and the one at 3 s starts the download.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (!mBoundService.isloading) {
                                        timer.cancel();
                                        // The timer runs on its own thread, so newDownload is
                                        // posted to the UI thread, the same thread that calls it
                                        // in the direct branch below.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mBoundService.newDownload(link);
                                            }
                                        });
                                    }
                                }
                            }, 1000, 1000);
                        } else {
                            mBoundService.newDownload(link);
                        }
                    }
                }
            }

            // The adapter is attached here because ActivityMain may have built its grid before the
            // service connected, when no adapter could be set.
            gridview = findViewById(R.id.gridviewfb);
            if (gridview != null) {
                gridview.setAdapter(mBoundService.griddata);
                if (mBoundService != null && mBoundService.griddata != null)
                    mBoundService.griddata.notifyDataSetChanged();
                gridview.invalidate();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    /**
     * Returns null until the service has connected; ActivityMain checks for that before using it.
     */
    public DownloadScheduleService getServiceDownload() {
        return mBoundService;
    }

    /**
     * Compares the class name of every running service with DownloadScheduleService;
     * Integer.MAX_VALUE asks for the whole list.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadScheduleService.class.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Set on the service in onServiceConnected and onResume, and removed in onStop.
     */
    DownloadTask.DownloadTaskListener fblistener = new DownloadTask.DownloadTaskListener() {

        @Override
        public void onDownloadUpdate(FBData datainfo) {
            MessageHandler.sendMessage(MessageHandler.obtainMessage(FBDownloadUpdate, datainfo));
        }

        @Override
        public void onDownloadRegister(FBData datainfo) {
            MessageHandler.sendMessage(MessageHandler.obtainMessage(FBDownloadRegister, datainfo));
        }

        @Override
        public void onDownloadComplete(FBData datainfo) {
            MessageHandler.sendMessage(MessageHandler.obtainMessage(FBDownloadUpdateComplete, datainfo));
        }

        @Override
        public void onException(final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    @Override
    public void onPostResume() {
        if (settingsmenu != null)
            settingsmenu.onResume();
        super.onPostResume();
    }

    @Override
    public void onStop() {
        // The listener is cleared before unbinding so the service no longer holds this activity's
        // callbacks while it is stopped; unbindService throws IllegalArgumentException for a
        // connection that is not registered.
        if (mBoundService != null) {
            mBoundService.Downloadlistener = null;
            try {
                unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                // ignored when the service is not bound
            }
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        if (settingsmenu != null)
            settingsmenu.onPause();
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets again the listener that onStop removed and refreshes the grid to show changes made
        // to griddata while the listener was cleared.
        if (mBoundService != null) {
            if (mBoundService.griddata != null) {
                mBoundService.griddata.notifyDataSetChanged();
                if (gridview != null)
                    gridview.invalidate();
            }
            mBoundService.Downloadlistener = fblistener;
        }
    }

    @Override
    public void onBackStackChanged() {
        // An empty back stack means ActivityMain's grid is back in view, so it is redrawn.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            RecyclerView rv = findViewById(R.id.gridviewfb);
            rv.invalidate();
        }
    }

    public void setProperty(int opt) {
        this.opt = opt;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned first so that fragments added or restored while the activity is created find it
        // set.
        instance = this;
        recreated = savedInstanceState != null;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);

        // Only a fresh start adds ActivityMain; after recreation the fragment manager restores the
        // fragments it had.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.framemain, new ActivityMain()).commit();
        }

        // Starting the service as well as binding keeps it running after this activity unbinds; a
        // service only bound with BIND_AUTO_CREATE stops when its last binding goes away.
        if (!isMyServiceRunning())
            startService(new Intent(this, DownloadScheduleService.class));
        bindService(new Intent(this, DownloadScheduleService.class), mConnection, Context.BIND_AUTO_CREATE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // The flag is only ever set here, from false to true on the first launch.
        boolean firststart = prefs.getBoolean("firststart6", false);
        if (!firststart) {
            prefs.edit().putBoolean("firststart6", true).commit();
        }

        View appnextbutton = findViewById(R.id.apnextbutton);
        // Opens the fixed URL in any app that handles ACTION_VIEW; if there is no such app the
        // click does nothing.
        appnextbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://admin.appnext.com/ClickUrlm.html?tid=APICT&vid=APICT_150823&ida=YOUR_APPNEXT_APP_ID&idi=YOUR_APPNEXT_APP_ID&pbk="));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });

        InterstitialManager.showInterstitial(this, "YOUR_APPNEXT_PLACEMENT_ID", 0);

    }

    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        // After the menu is invalidated, a layout pass of the whole window is also requested.
        getWindow().getDecorView().requestLayout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void showIntersitialAd() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two items handled here and false otherwise, so other handlers can
        // still process the item.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_download:
                showIntersitialAd();
                // ActivityFeed replaces the grid fragment and is added to the back stack, so Back
                // returns to the grid and onBackStackChanged redraws it.
                getSupportFragmentManager().beginTransaction().addToBackStack(null)
                        .replace(R.id.framemain, new ActivityFeed()).commit();
                break;
            case R.id.action_settings:
                showIntersitialAd();
                try {
                    // This setArguments is SettingsMenu's own method that stores the context and
                    // callbacks, not Fragment.setArguments(Bundle); onDismiss resets the field so
                    // onPostResume and onPause stop forwarding to it.
                    settingsmenu = new SettingsMenu().setArguments(this, new SettingsMenu.Event() {
                        @Override
                        public void onSave() {
                        }

                        @Override
                        public void onDismiss() {
                            settingsmenu = null;
                        }
                    });
                    settingsmenu.show(getSupportFragmentManager(), "Settings_Dialog");
                } catch (IllegalStateException e) {
                    // show can throw IllegalStateException, e.g. after the activity state has been
                    // saved; the message is shown and the dialog dropped.
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    settingsmenu = null;
                }
                break;
            default:
                result = false;

        }
        return result;

    }

    /**
     * Fixed plain-text invitation used by the share action in the options menu.
     */
    public Intent shareIntent() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Found new Facebook Video Downloader");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\ni found a very good Facebook Video Downloader on google play, check it out > https://play.google.com/store/apps/details?id=example.app");
        return sendIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_facebook, menu);
        MenuItem item = menu.findItem(R.id.action_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        // The action provider can be null, so the share intent is only set when there is one.
        if (mShareActionProvider != null)
            mShareActionProvider.setShareIntent(shareIntent());
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * True when a running process with this package's name has foreground importance; false when
     * the process list is null or no process matches.
     */
    private static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the grid with two vertical staggered columns and attaches the service's adapter if
     * the service is already connected; otherwise onServiceConnected attaches it later.
     */
    public static class ActivityMain extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_main, container, false);

            RecyclerView recyclerview = view.findViewById(R.id.gridviewfb);
            StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            // Lets the layout manager move items between the two columns to fill gaps left by
            // items of different heights.
            gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
            recyclerview.setLayoutManager(gridLayoutManager);

            // Goes through MainActivity.instance, so the activity must have run onCreate before
            // this view is built.
            DownloadScheduleService service = MainActivity.instance.getServiceDownload();
            if (service != null && service.griddata != null) {
                recyclerview.setAdapter(service.griddata);
                service.griddata.notifyDataSetChanged();
            }
            if (recyclerview != null)
                recyclerview.invalidate();


            return view;
        }

    }

}
