/*
 * Robolectric tests of what the main screen shows and remembers: drawer navigation and the saved
 * section, the calendar list and its flags, the countdown panel and its sliding drawer, race
 * states by time, and the rate and share dialogs driven by the dates in Prefs. Each test starts
 * from AppHost.setUp. Most build MainActivity through AppHost.startMain, so the season is already
 * loaded, then give the main looper time through AppHost.run or frames before checking the views.
 * The helpers at the end build calendar rows, send touch events and read margins.
 */
package com.cyvalia.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbCalendar;
import com.cyvalia.race.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void aDrawerPickShowsItsSectionAndIsRememberedOnTheNextStart() throws Exception {
        MainActivity activity = AppHost.startMain();
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ListView menu = (ListView) activity.findViewById(R.id.navigation_drawer);

        // The menu key opens the drawer; frames gives its slide animation looper time and draws
        // the window.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        AppHost.frames(activity);
        assertTrue(layout.isDrawerOpen(menu));

        AppHost.tap(menu, 2);
        AppHost.frames(activity);
        assertFalse(layout.isDrawerOpen(menu));
        assertEquals("Teams", activity.getTitle().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof TeamFragment);
        assertEquals(2, menu.getCheckedItemPosition());
        // getChildAt counts rows on screen, which equals the position here because the first row
        // is visible.
        View checkedRow = menu.getChildAt(2);
        // The checked row shows its selected icon id, and an unchecked row shows its normal icon
        // id.
        assertTrue(AppHost.shows((ImageView) checkedRow.findViewById(R.id.navigation_menu_icon), R.drawable.icon_256_wht_team));
        assertTrue(AppHost.shows((ImageView) menu.getChildAt(0).findViewById(R.id.navigation_menu_icon), R.drawable.icon_256_red_caln));

        // The action bar's home item opens the drawer again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AppHost.frames(activity);
        assertTrue(layout.isDrawerOpen(menu));

        // With no coming race stored, the new start's countdown leaves the looper idle.
        new Db(activity).deleteCalendar();
        // freshProcess clears in-memory statics such as mCurrentMenu, so the Teams section shown
        // next must come from what the app stored.
        AppHost.freshProcess();
        MainActivity next = AppHost.startMain();
        assertEquals("Teams", next.getTitle().toString());
        assertTrue(next.getFragmentManager().findFragmentById(R.id.main_container) instanceof TeamFragment);
    }

    @Test
    public void aSectionPickedJustBeforeLeavingTheAppIsShownOnComingBack() throws Exception {
        MainActivity activity = AppHost.startMain();
        AppHost.tap((ListView) activity.findViewById(R.id.navigation_drawer), 2);
        // Leaving saves the instance state and stops the screen, and 400 ms of looper time pass
        // before coming back.
        AppHost.mainScreen().pause().saveInstanceState(new Bundle()).stop();
        AppHost.run(400);
        AppHost.mainScreen().restart().resume();
        AppHost.run(100);
        // The same activity instance, once restarted, still shows Teams: the section from the tap
        // survives the stop.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof TeamFragment);
    }

    /**
     * A screen 300 dp high fits only a few rows, so the list has to scroll to bring the next race
     * into view.
     */
    @Test
    @Config(qualifiers = "h300dp")
    public void theCalendarShowsTheSeasonScrolledToTheNextRaceAndARowOpensItsDetail() throws Exception {
        MainActivity activity = AppHost.startMain();
        ListView list = (ListView) activity.findViewById(R.id.calendar_list);
        // The flags load in the background, so the test waits in real time until every stored race
        // has a flag file.
        AppHost.await("the flags", () -> {
            for (DbCalendar c : new Db(activity).getAllCalendar()) {
                if (c.getFlagFile() == null) {
                    return false;
                }
            }
            return true;
        });

        // With races 1 to 5 done and race 6 next, the list scrolls so that position 2 is the first
        // visible row.
        assertEquals(2, list.getFirstVisiblePosition());
        List<String> rows = AppHost.rows(list);
        assertTrue(rows.get(5), rows.get(5).startsWith("6 | Canada | "));
        for (int i = 0; i < 8; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertNotNull(((ImageView) row.findViewById(R.id.calendar_country_flag)).getDrawable());
            ImageView state = (ImageView) row.findViewById(R.id.calendar_image_state);
            // Past races show the check icon and the next race, index 5, shows the timer; later
            // races show neither.
            assertEquals("race " + (i + 1), i < 5, AppHost.shows(state, R.drawable.icon_256_check_01));
            assertEquals("race " + (i + 1), i == 5, AppHost.shows(state, R.drawable.icon_256_timer_01));
        }

        AppHost.tap(list, 5);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(RaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Tapping position 5 starts the detail screen with race id 6, as ids here run one above
        // positions.
        assertEquals(6, detail.getIntExtra("race_id", 0));
    }

    @Test
    public void theCountdownShowsTheNextRaceAndTheTimeLeftInDaysHoursMinutesAndSeconds() throws Exception {
        MainActivity activity = AppHost.startMain();
        DbCalendar next = new Db(activity).getCalendarById(6);

        assertEquals("Canada", text(activity, R.id.calendar_timer_country_name));
        assertEquals(com.cyvalia.race.util.Date.toCalendarDate(next.getPeriodStartDt()) + " - "
                + com.cyvalia.race.util.Date.toCalendarDate(next.getPeriodEndDt()), text(activity, R.id.calendar_timer_period));
        // For example, 1 day 2 h 3 min 4 s shown is 86400 + 7200 + 180 + 4 = 93784 s; a slack of 2
        // s covers the clock moving while the screen builds.
        long left = (next.getRaceStartDt().getTime() - System.currentTimeMillis()) / 1000;
        long shown = ((Integer.parseInt(text(activity, R.id.calendar_timer_days)) * 24
                + Integer.parseInt(text(activity, R.id.calendar_timer_hours))) * 60
                + Integer.parseInt(text(activity, R.id.calendar_timer_minutes))) * 60
                + Integer.parseInt(text(activity, R.id.calendar_timer_seconds));
        assertTrue(shown + " against " + left, Math.abs(left - shown) <= 2);
        // Hours and minutes wrap, so whole days go to the days field and never show as, say, 30
        // hours.
        assertTrue(Integer.parseInt(text(activity, R.id.calendar_timer_hours)) < 24);
        assertTrue(Integer.parseInt(text(activity, R.id.calendar_timer_minutes)) < 60);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theCountdownDrawerPushesTheSectionDownAsItOpensAndKeepsItsStatePerSection() throws Exception {
        MainActivity activity = AppHost.startMain();
        AppHost.frames(activity);
        WrappedSlidingDrawer drawer = (WrappedSlidingDrawer) activity.findViewById(R.id.drawer);
        View section = activity.findViewById(R.id.main_container);
        View handle = drawer.getHandle();
        int content = drawer.getContent().getMeasuredHeight();
        assertEquals(handle.getMeasuredHeight() + content, drawer.getHeightSpecSize());

        // The drawer is turned upside down on screen, so pulling it down moves its handle up.
        float x = handle.getLeft() + 10;
        float y = handle.getTop() + 5;
        touch(drawer, MotionEvent.ACTION_DOWN, x, y);
        touch(drawer, MotionEvent.ACTION_MOVE, x, y - 30);
        // Pulling by 30 px pushes the section down by a top margin of 30 px, the offset the drag
        // listener hears.
        assertEquals(30, topMargin(section));
        touch(drawer, MotionEvent.ACTION_MOVE, x, y - content);
        assertEquals(content, topMargin(section));
        touch(drawer, MotionEvent.ACTION_UP, x, y - content);
        AppHost.frames(activity);
        assertTrue(drawer.isOpened());
        // Once fully open, the margin is the drawer's wrapped height less 20 px, not the dragged
        // offset.
        assertEquals(drawer.getHeightSpecSize() - 20, topMargin(section));

        ListView menu = (ListView) activity.findViewById(R.id.navigation_drawer);
        AppHost.tap(menu, 1);
        AppHost.frames(activity);
        // Section 1 keeps its own drawer state, which is closed, with margin 0; section 0 opens
        // again; section 4 hides the drawer with INVISIBLE, which keeps its space in the layout.
        assertFalse(drawer.isOpened());
        assertEquals(0, topMargin(section));
        AppHost.tap(menu, 0);
        AppHost.frames(activity);
        assertTrue(drawer.isOpened());
        AppHost.tap(menu, 4);
        AppHost.frames(activity);
        assertEquals(View.INVISIBLE, drawer.getVisibility());
    }

    @Test
    public void aRaceIsOverTwoHoursAfterItsStartAndWhileItRunsTheCountdownSaysRace() throws Exception {
        MainActivity activity = AppHost.startMain();
        Db db = new Db(activity);
        db.deleteCalendar();
        long now = System.currentTimeMillis();
        // Races that started 3 h ago, started 1 h ago and start in 1 h: one over after two hours,
        // one running, one to come.
        db.addAllCalendars(Arrays.asList(race(1, now - 3 * 3600000L), race(2, now - 3600000L), race(3, now + 3600000L)));

        List<DbCalendar> races = db.getAllCalendar();
        // Race 1 is PREVIOUS, race 2, still running, counts as NEXT, and race 3 is FEATURE.
        assertEquals(DbCalendar.PREVIOUS, races.get(0).getState());
        assertEquals(DbCalendar.NEXT, races.get(1).getState());
        assertEquals(DbCalendar.FEATURE, races.get(2).getState());

        // The timer is rebuilt by hand because the stored calendar changed after start; while race
        // 2 runs, its four fields spell R, A, C, E.
        activity.initCalendarTimer();
        AppHost.run(100);
        assertEquals("Race 2", text(activity, R.id.calendar_timer_country_name));
        assertEquals(Arrays.asList("R", "A", "C", "E"), Arrays.asList(text(activity, R.id.calendar_timer_days),
                text(activity, R.id.calendar_timer_hours), text(activity, R.id.calendar_timer_minutes),
                text(activity, R.id.calendar_timer_seconds)));
    }

    @Test
    public void aDueRateDateShowsTheRateDialogWhoseLaterAsksAgainInThreeDays() throws Exception {
        Prefs.initializeInstance(RuntimeEnvironment.getApplication());
        Prefs prefs = Prefs.getInstance();
        long now = System.currentTimeMillis();
        // The share date is set a day ahead and the rate date a day behind, so only the rate
        // dialog is due.
        prefs.setRateVersionApp(1);
        prefs.setRemindShareDateAt(new Date(now + DAY));
        prefs.setRemindRateDateAt(new Date(now - DAY));

        AppHost.startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateDialog);
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.rate_later).performClick();
        assertFalse(dialog.isShowing());
        // Later moves the next rate prompt 3 days from now.
        assertAbout(now + 3 * DAY, prefs.getRateAppDate());
    }

    @Test
    public void theFirstStartSetsBothPromptsAndADueShareDateShowsTheShareDialogThirtyDaysOn() {
        long now = System.currentTimeMillis();
        // A first start with empty Prefs schedules share in 3 days and rate in 14, and shows no
        // dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        Prefs prefs = Prefs.getInstance();
        assertAbout(now + 3 * DAY, prefs.getRemindShareAppDate());
        assertAbout(now + 14 * DAY, prefs.getRateAppDate());
        assertNull(ShadowDialog.getLatestDialog());

        prefs.setRemindShareDateAt(new Date(now - DAY));
        // A second start with share due shows the share dialog and moves the next share prompt 30
        // days on.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertAbout(now + 30 * DAY, prefs.getRemindShareAppDate());

        // With no SMS app on the device, SMS closes the dialog and nothing more.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes a start with no matching activity throw, so this click
        // proves that the dialog still closes.
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_share_sms_view).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rateOpensTheStoreAndAsksAgainInAYearWhileCancelAsksInThreeWeeks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long now = System.currentTimeMillis();
        RateDialog rate = new RateDialog(activity);
        rate.show();
        rate.findViewById(R.id.rate_rate).performClick();
        // Rate moves the next prompt a year out and opens the store page through an ACTION_VIEW
        // intent.
        assertAbout(now + 365 * DAY, Prefs.getInstance().getRateAppDate());
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.cyvalia.race", store.getDataString());

        RateDialog cancel = new RateDialog(activity);
        cancel.show();
        cancel.findViewById(R.id.rate_cancel).performClick();
        // Cancel moves it three weeks out instead.
        assertAbout(now + 21 * DAY, Prefs.getInstance().getRateAppDate());
    }

    private static final long DAY = 86400000L;

    private static void assertAbout(long expected, Date actual) {
        // Allows 6 hours either way: enough for the time passing during the test, while still
        // telling 3 days apart from 14 or 21.
        assertTrue(actual + " against " + new Date(expected), Math.abs(expected - actual.getTime()) < 6 * 3600000L);
    }

    private static DbCalendar race(int id, long start) {
        DbCalendar race = new DbCalendar();
        race.setId(id);
        race.setRaceCountry("Race " + id);
        // The period ends at the race start and begins two days before it; the start is also
        // stored as a GMT ISO string in FORMAT_ISO_DATE_TIME_GMT.
        race.setPeriodStartDt(new Date(start - 2 * DAY));
        race.setPeriodEndDt(new Date(start));
        SimpleDateFormat format = new SimpleDateFormat(com.cyvalia.race.util.Date.FORMAT_ISO_DATE_TIME_GMT, Locale.US);
        race.setRaceStartDts(format.format(new Date(start)));
        return race;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each event carries the current uptime as its down and event time; the 50 ms of looper
        // time after it lets the drawer move and the listener set the margin.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        AppHost.run(50);
    }

    private static int topMargin(View view) {
        // Reads the top margin that the drag listener sets; the section's layout params must be
        // margin params for the cast to hold.
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin;
    }
}
