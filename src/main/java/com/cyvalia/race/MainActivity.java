/*
 * Hosts the main screen: a navigation drawer that swaps the content fragment between calendar,
 * pilots, teams, news and settings, and a sliding panel above the content with a countdown to the
 * next race. The countdown is rebuilt from the local calendar rows by initCalendarTimer. That
 * method is called on resume, by CalendarFragment after each load, and by the timer itself once
 * the start time passes. Dragging the panel shifts the content down to match its offset. Each
 * start also reports to analytics and, from stored preferences, schedules or shows the share and
 * rate prompts.
 */
package com.cyvalia.race;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbCalendar;
import com.cyvalia.race.tasks.ImageOverrideTask;
import com.cyvalia.race.util.Config;
import com.cyvalia.race.util.FlurryUtils;
import com.cyvalia.race.util.ImageCache;
import com.cyvalia.race.util.Logger;
import com.cyvalia.race.util.Prefs;

import java.io.File;
import java.util.Date;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class MainActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Delays in milliseconds (14 days, 3 days and 30 days), added to the current time to schedule
     * the prompts.
     */
    private static final long WEEKS_2 = 1209600000L;
    private static final long DAYS_3 = 259200000L;
    private static final long DAYS_30 = 2592000000L;

    /**
     * Static, so they outlive the activity for the life of the process; each records whether the
     * timer panel was open when its section was last left, and reopens it on return.
     */
    private static boolean mShowTimerOnCalendar = false;
    private static boolean mShowTimerOnPilots = false;
    private static boolean mShowTimerOnTeams = false;
    /**
     * Index of the shown section, as in onNavigationDrawerItemSelected; starts at the calendar.
     */
    private static int mCurrentMenu = 0;

    private SavedNavigationDrawerFragment navigationDrawerFragment;
    private ImageView mViewTimerCountryFlag;
    private TextView mViewTimerCountryName;
    private TextView mViewTimerPeriod;
    private TextView mViewTimerDays;
    private TextView mViewTimerHours;
    private TextView mViewTimerMinutes;
    private TextView mViewTimerSeconds;
    private WrappedSlidingDrawer mViewTimerLayout;
    private FrameLayout mViewMainWrapper;
    /**
     * Replaced on every initCalendarTimer, and the old timer is stopped first so only one posts
     * updates.
     */
    private CalendarTimer mTimer;
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Get tracker.
        ((RoyalApplication) getApplication()).getTracker(
                RoyalApplication.TrackerName.APP_TRACKER);

        findView();
        initView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryUtils.stop(this);
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryUtils.start(this);
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        // Initialised here before getInstance is used below.
        Prefs.initializeInstance(this);

        // If the package lookup fails, codeVersion stays 0.
        int codeVersion = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            codeVersion = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {}


        // A stored 0 means no version has been recorded, so the current one is stored and this
        // start counts as matching below.
        int rateCode = Prefs.getInstance().getRateVersionApp();
        if (rateCode == 0) {
            rateCode = codeVersion;
            Prefs.getInstance().setRateVersionApp(rateCode);
        }

        // Same version: the share prompt is first scheduled 3 days out, and once that date passes
        // it is shown, not cancelable, and moved 30 days ahead. The rate prompt is first scheduled
        // 2 weeks out, and once past it is shown on every start, with no rescheduling here.
        if (codeVersion == rateCode) {
            Date shareAt = Prefs.getInstance().getRemindShareAppDate();
            if (shareAt == null) {
                Date days3 = new Date(System.currentTimeMillis() + DAYS_3);
                Prefs.getInstance().setRemindShareDateAt(days3);

            } else {
                if (shareAt.before(new Date())) {
                    Date days30 = new Date(System.currentTimeMillis() + DAYS_30);
                    Prefs.getInstance().setRemindShareDateAt(days30);
                    ShareDialog dialog = new ShareDialog(this);
                    dialog.show();
                    dialog.setCancelable(false);
                }
            }

            Date rateAt = Prefs.getInstance().getRateAppDate();
            if (rateAt == null) {
                Date weeks2 = new Date(System.currentTimeMillis() + WEEKS_2);
                Prefs.getInstance().setRemindRateDateAt(weeks2);

            } else {
                if (rateAt.before(new Date())) {
                    RateDialog dialog = new RateDialog(this);
                    dialog.show();
                    dialog.setCancelable(false);
                }
            }

        } else {
            // Stored version differs from the running one: both prompts are pushed back, 3 days
            // for share and 2 weeks for rate, and the stored version is left unchanged.
            Date days3 = new Date(System.currentTimeMillis() + DAYS_3);
            Prefs.getInstance().setRemindShareDateAt(days3);
            Date weeks2 = new Date(System.currentTimeMillis() + WEEKS_2);
            Prefs.getInstance().setRemindRateDateAt(weeks2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the countdown from the current database rows each time the screen returns.
        initCalendarTimer();
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mTimer != null) {
            mTimer.stop();
        }
        AppEventsLogger.deactivateApp(this);
        // Zero animation ids turn off the transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        boolean result;
        // The hardware menu key opens or closes the navigation drawer instead of the default menu
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            navigationDrawerFragment.toggleDrawer();
            result = true;

        } else {
            result = super.onKeyDown(keyCode, e);
        }

        return result;
    }

    // 0 - calendar, 1 - pilots, 2 - teams, 3 - news, 4 - settings, 5 - exit
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Before switching, records whether the timer panel was open for the section being left;
        // only sections 0 to 2 show the panel, so only they are tracked.
        if (mCurrentMenu != position) {
            switch (mCurrentMenu) {
                case 0:
                    mShowTimerOnCalendar = mViewTimerLayout != null && mViewTimerLayout.isOpened();
                    break;

                case 1:
                    mShowTimerOnPilots = mViewTimerLayout != null && mViewTimerLayout.isOpened();
                    break;

                case 2:
                    mShowTimerOnTeams = mViewTimerLayout != null && mViewTimerLayout.isOpened();
                    break;
            }
        }

        mCurrentMenu = position;

        Prefs.initializeInstance(this);
        Prefs.getInstance().setSelectedNavItem(position);

        // Each section except exit swaps the fragment 300 ms later; showCalendarTimer closes the
        // panel, and it reopens only if that section's flag says it was open. Any position outside
        // 0 to 5 just stores the index.
        int delayStart = 300;
        switch (position) {
            case 0:
                setTitle(R.string.navigation_menu_item_calender);
                getActionBar().setIcon(R.drawable.icon_256_red_caln);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showContainer(new CalendarFragment());
                        showCalendarTimer(true);
                        if (mShowTimerOnCalendar) {
                            mViewTimerLayout.open();
                        }
                    }
                }, delayStart);
                break;

            case 1:
                setTitle(R.string.navigation_menu_item_pilots);
                getActionBar().setIcon(R.drawable.icon_256_red_pilot);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showContainer(new PilotFragment());
                        showCalendarTimer(true);
                        if (mShowTimerOnPilots) {
                            mViewTimerLayout.open();
                        }
                    }
                }, delayStart);
                break;

            case 2:
                setTitle(R.string.navigation_menu_item_teams);
                getActionBar().setIcon(R.drawable.icon_256_red_team);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showContainer(new TeamFragment());
                        showCalendarTimer(true);
                        if (mShowTimerOnTeams) {
                            mViewTimerLayout.open();
                        }
                    }
                }, delayStart);
                break;

            case 3:
                setTitle(R.string.navigation_menu_item_news);
                getActionBar().setIcon(R.drawable.icon_256_red_news);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showContainer(new NewsFragment());
                        showCalendarTimer(false);
                    }
                }, delayStart);
                break;

            case 4:
                setTitle(R.string.navigation_menu_item_settings);
                getActionBar().setIcon(R.drawable.icon_256_red_sett);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showContainer(new SettingsFragment());
                        showCalendarTimer(false);
                    }
                }, delayStart);
                break;

            case 5:
                // Exit stores the calendar (0) as the selected item instead of 5, then closes the
                // activity.
                Prefs.getInstance().setSelectedNavItem(0);
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (mTimer != null) {
            mTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Stops the current timer and builds a new one from the database; the new one only starts
     * ticking if a future race was found.
     */
    public void initCalendarTimer() {
        if (mTimer != null) {
            mTimer.stop();
        }

        mTimer = new CalendarTimer(this);
        mTimer.start();
    }

    public void updateNavigationList(int photoIndex) {
        navigationDrawerFragment.updateNavigationList(photoIndex);
    }

    private void showContainer(Fragment fragment) {
        // Runs 300 ms after a drawer pick, so the activity may have saved its state by then.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.main_container, fragment)
                .commitAllowingStateLoss();
    }

    private void findView() {
        navigationDrawerFragment = (SavedNavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);

        mViewTimerLayout = (WrappedSlidingDrawer) findViewById(R.id.drawer);
        mViewTimerCountryFlag = (ImageView) findViewById(R.id.calendar_timer_country_flag);
        mViewTimerCountryName = (TextView) findViewById(R.id.calendar_timer_country_name);
        mViewTimerPeriod = (TextView) findViewById(R.id.calendar_timer_period);
        mViewTimerDays = (TextView) findViewById(R.id.calendar_timer_days);
        mViewTimerHours = (TextView) findViewById(R.id.calendar_timer_hours);
        mViewTimerMinutes = (TextView) findViewById(R.id.calendar_timer_minutes);
        mViewTimerSeconds = (TextView) findViewById(R.id.calendar_timer_seconds);
        mViewMainWrapper = (FrameLayout) findViewById(R.id.main_container);
    }

    private void initView() {
        // Hands the drawer view and its layout to the drawer fragment.
        navigationDrawerFragment.init(
                findViewById(R.id.navigation_drawer),
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Created here but not started; onResume replaces it through initCalendarTimer.
        mTimer = new CalendarTimer(this);

        // While dragging, the content's top margin follows the panel; on close it returns to 0,
        // and on open it takes the panel's full height through createMargin.
        mViewTimerLayout.setOnDragListener(new WrappedSlidingDrawer.OnDragListener() {
            @Override
            public void onDrag(int offset) {
                mViewMainWrapper.setLayoutParams(createMargin(offset));
            }
        });

        mViewTimerLayout.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                mViewMainWrapper.setLayoutParams(createMargin(0));
            }
        });

        mViewTimerLayout.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                int offset = mViewTimerLayout.getHeightSpecSize();
                mViewMainWrapper.setLayoutParams(createMargin(offset));
            }
        });

    }

    /**
     * Example with a panel height of 300: offset -5 gives 0, offset 150 stays 150, and offset 300
     * gives 280.
     */
    private DrawerLayout.LayoutParams createMargin(int offset) {
        DrawerLayout.LayoutParams layoutParams = new DrawerLayout.LayoutParams(
                DrawerLayout.LayoutParams.MATCH_PARENT,
                DrawerLayout.LayoutParams.WRAP_CONTENT
        );

        if (offset < 0) {
            offset = 0;

        } else if (offset == mViewTimerLayout.getHeightSpecSize()) {
            offset = offset - 20;
        }

        layoutParams.setMargins(0, offset, 0, 0);
        return layoutParams;
    }

    private void showCalendarTimer(boolean show) {
        if (mViewTimerLayout != null) {
            // The panel is always closed on a switch, and callers reopen it when needed; INVISIBLE
            // keeps its space in the layout.
            mViewTimerLayout.close();
            mViewTimerLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Picks one calendar row when built and, as a Runnable on the main thread, counts down to its
     * start.
     */
    private class CalendarTimer implements Runnable {
        /**
         * Stays 0 when no upcoming race was found, and start then posts nothing.
         */
        private long mStartAt = 0;
        private Handler mTimerHandler = new Handler();

        public CalendarTimer(Context context) {
            Db db = new Db(context);
            List<DbCalendar> calendars = db.getAllCalendar();
            long today = System.currentTimeMillis();

            // Rows are scanned in the order the database returns them; the first that is running
            // or upcoming wins, and rows already past are skipped. With no match, the panel keeps
            // whatever it showed before.
            for (DbCalendar c : calendars) {
                if (c.getRaceStartDts() == null) {
                    continue;
                }

                Date startAtDt = c.getRaceStartDt();
                long calendarTime = startAtDt.getTime();

                // race is running (within two hours after the start)
                if (today > calendarTime && today < calendarTime + Config.CALENDAR_RACE_DELAY) {
                    Logger.debug(c.toString());

                    new ImageLoaderAsyncTask(context).execute(c.getFlagHttp());

                    mViewTimerCountryName.setText(c.getRaceCountry());
                    mViewTimerPeriod.setText(
                        com.cyvalia.race.util.Date.toCalendarDate(c.getPeriodStartDt()) + " - " +
                        com.cyvalia.race.util.Date.toCalendarDate(c.getPeriodEndDt())
                    );

                    // The four counter fields spell RACE instead of numbers, and mStartAt stays 0,
                    // so no countdown runs.
                    mViewTimerDays.setText("R");
                    mViewTimerHours.setText("A");
                    mViewTimerMinutes.setText("C");
                    mViewTimerSeconds.setText("E");
                    break;

                } else if (today < calendarTime) {
                    // Setting mStartAt is what lets start post this runnable.
                    mStartAt = calendarTime;
                    Logger.debug(c.toString());

                    new ImageLoaderAsyncTask(context).execute(c.getFlagHttp());

                    mViewTimerCountryName.setText(c.getRaceCountry());
                    mViewTimerPeriod.setText(
                            com.cyvalia.race.util.Date.toCalendarDate(c.getPeriodStartDt()) + " - " +
                                    com.cyvalia.race.util.Date.toCalendarDate(c.getPeriodEndDt())
                    );
                    break;
                }
            }
        }

        public void start() {
            // Nothing is posted without an upcoming start.
            if (mStartAt > 0) {
                mTimerHandler.post(this);
            }
        }

        public void stop() {
            // Clearing the handler makes a second stop do nothing.
            if (mTimerHandler != null) {
                mTimerHandler.removeCallbacks(this);
                mTimerHandler = null;
            }
        }

        @Override
        public void run() {
            // Once the start has passed, a new timer shows the race as running.
            if (System.currentTimeMillis() > mStartAt) {
                initCalendarTimer();
                // The return is needed because initCalendarTimer has stopped this timer and
                // cleared its handler, so the repost below would throw.
                return;
            }

            // Example: 93784000 ms left gives 93784 s, 1563 min, 26 h and 1 day, and after the
            // remainders 1 day, 2 h, 3 min and 4 s.
            int sec = (int) ((mStartAt - System.currentTimeMillis()) / 1000);
            int min = sec / 60;
            int hours = min / 60;
            int days = hours / 24;
            sec = sec % 60;
            min = min % 60;
            hours = hours % 24;

            mViewTimerSeconds.setText(String.valueOf(sec));
            mViewTimerMinutes.setText(String.valueOf(min));
            mViewTimerHours.setText(String.valueOf(hours));
            mViewTimerDays.setText(String.valueOf(days));

            // Reposted with no delay, so the fields are redrawn each time the main thread is free,
            // until stop removes it.
            mTimerHandler.post(this);
        }
    }

    private class ImageLoaderAsyncTask extends AsyncTask<String, Void, String> {
        Context mContext;

        public ImageLoaderAsyncTask(Context context) {
            mContext = context;
        }

        @Override
        protected String doInBackground(String... webUri) {
            // Runs on a background thread and returns a local file path for the URL, or null.
            ImageCache cache = new ImageCache(mContext);
            return cache.get(webUri[0]);
        }

        @Override
        protected void onPostExecute(String filePath) {
            // A null path leaves the flag view as it was.
            if (filePath != null) {
                mViewTimerCountryFlag.setImageURI(Uri.fromFile(new File(filePath)));

                // image could not be shown - override default image
                if (mViewTimerCountryFlag.getDrawable() == null) {
                    new ImageOverrideTask(mContext);
                }
            }
        }
    }
}
