/*
 * Robolectric tests of the drivers and teams standings: most tests start MainActivity at a drawer
 * entry, read the rows and texts shown, tap rows and buttons, and check the activities and intents
 * that follow. Two tests hold image downloads on a server from AppHost.heldServer. The test waits
 * on one semaphore for a request to arrive and releases the other to let it be answered, so a
 * pause, resume or new intent falls while a loader is mid-download. The rest check Db's ranking,
 * ImageCache's file reuse and the panel shown when no server answers.
 */
package com.cyvalia.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbPilot;
import com.cyvalia.race.util.ImageCache;
import com.cyvalia.race.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class StandingsTest {
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void theDriversAreRankedByPointsWithTheirPhotosAndADriverLeadsToHisTeam() throws Exception {
        // Drawer entry 1 is the drivers list; the held-loader test below maps entries 0, 1 and 2
        // to calendars, pilots and teams.
        MainActivity main = AppHost.startAt(1);
        ListView list = (ListView) main.findViewById(R.id.pilot_list);
        // Waits until every driver in the database has a stored photo file, so the rows checked
        // below can carry images.
        AppHost.await("the photos", () -> {
            for (DbPilot p : new Db(main).getAllPilots()) {
                if (p.getPhotoFile() == null) {
                    return false;
                }
            }
            return true;
        });
        // The drivers fragment keeps its running loader in a private field; a null there is taken
        // as the loader having ended, which the photo check on the last row relies on.
        Field loader = PilotFragment.class.getDeclaredField("mImageLoaderTask");
        loader.setAccessible(true);
        Object drivers = main.getFragmentManager().findFragmentById(R.id.main_container);
        AppHost.await("the photo loader to end", () -> {
            try {
                return loader.get(drivers) == null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });

        // The closed countdown drawer's handle leaves the first row uncovered.
        Rect handle = new Rect();
        Rect firstRow = new Rect();
        // The activity is drawn first so the global rects read next come from laid-out views.
        AppHost.draw(main);
        main.findViewById(R.id.calendar_timer_handle).getGlobalVisibleRect(handle);
        list.getChildAt(0).getGlobalVisibleRect(firstRow);
        assertTrue(firstRow.top >= handle.bottom);

        List<String> rows = AppHost.rows(list);
        // Each row reads position, name, team and points joined by " | "; the leader at 98 points
        // comes before 88.
        assertEquals(Arrays.asList("1 | Max Huber | Bulls Racing | 98", "2 | Marco Bianchi | Scuderia Rossa | 88"),
                rows.subList(0, 2));
        assertEquals(10, rows.size());
        // Row 9 is built through the adapter, so the last driver's photo is checked even if that
        // row is off screen.
        assertNotNull(((ImageView) list.getAdapter().getView(9, null, list).findViewById(R.id.pilot_item_photo)).getDrawable());

        // Row 1 is the second-ranked driver; the activity it starts is taken from the intent
        // recorded on main.
        AppHost.tap(list, 1);
        Activity driver = AppHost.openStarted(main);
        assertTrue(driver instanceof PilotInfoActivity);
        assertEquals(Arrays.asList("Marco Bianchi", "Scuderia Rossa", "Italy", "12.03.1995", "2016"), Arrays.asList(
                text(driver, R.id.pilot_info_name), text(driver, R.id.pilot_info_team), text(driver, R.id.pilot_info_country),
                text(driver, R.id.pilot_info_birthday), text(driver, R.id.pilot_info_career_start)));
        assertNotNull(((ImageView) driver.findViewById(R.id.pilot_info_photo)).getDrawable());

        // The team button opens TeamInfoActivity with the driver's team id, 1 here, under team_id.
        driver.findViewById(R.id.view_pilot).performClick();
        Intent team = shadowOf(driver).getNextStartedActivity();
        assertEquals(TeamInfoActivity.class.getName(), team.getComponent().getClassName());
        assertEquals(1, team.getIntExtra("team_id", 0));

        // Choosing drawer entry 3 from a driver screen goes back to MainActivity and stores 3 as
        // the selected entry in Prefs.
        AppHost.tap((ListView) driver.findViewById(R.id.pilot_info_navigation_drawer), 3);
        Intent back = shadowOf(driver).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(3, Prefs.getInstance().getSelectedNavItem());

        assertTrue(shadowOf(driver).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), driver.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void theTeamsAreRankedByPointsAndATeamShowsItsCarAndDrivers() throws Exception {
        MainActivity main = AppHost.startAt(2);
        ListView list = (ListView) main.findViewById(R.id.team_list);
        // Teams are ordered by points, 142 ahead of 141 down to 23; rows read position, name,
        // country and points.
        assertEquals(Arrays.asList("1 | Bulls Racing | Austria | 142", "2 | Scuderia Rossa | Italy | 141",
                "3 | Silver Arrow Racing | Germany | 110", "4 | Papaya Motorsport | Great Britain | 89",
                "5 | Blue Alpine | France | 23"), AppHost.rows(list));

        AppHost.tap(list, 0);
        Activity team = AppHost.openStarted(main);
        assertTrue(team instanceof TeamInfoActivity);
        // Row 0 opens the leader, whose screen shows headquarters, car, engine and its two drivers
        // in order.
        assertEquals(Arrays.asList("Bulls Racing", "Milton Keynes", "BR-21", "BR V6 Turbo", "Max Huber", "Sergio Ramos"),
                Arrays.asList(text(team, R.id.team_info_name), text(team, R.id.team_info_head), text(team, R.id.team_info_type),
                        text(team, R.id.team_info_engine), text(team, R.id.team_info_pilot_1), text(team, R.id.team_info_pilot_2)));
        // The logo comes after the screen opens, so it is awaited rather than asserted at once.
        AppHost.await("the logo", () -> ((ImageView) team.findViewById(R.id.team_info_photo)).getDrawable() != null);

        team.findViewById(R.id.view_pilot_2).performClick();
        Activity driver = AppHost.openStarted(team);
        assertTrue(driver instanceof PilotInfoActivity);
        assertEquals("Sergio Ramos", text(driver, R.id.pilot_info_name));
    }

    @Test
    public void anImageLoaderEndingAfterAPauseLeavesTheNewLoaderForTheNextPauseToStop() throws Exception {
        MainActivity main = AppHost.startMain();
        ListView menu = (ListView) main.findViewById(R.id.navigation_drawer);
        Semaphore arrived = new Semaphore(0);
        Semaphore answer = new Semaphore(0);
        HttpServer held = AppHost.heldServer(arrived, answer);
        // Each pair is a table and the prefix of its image columns, in drawer order. The update
        // clears the stored file of rows 1 and 2 and points their URL at the held server, so for
        // section 1, row 2 the URL ends in /img/held_1_2.png.
        String[][] sections = { { "calendars", "flag" }, { "pilots", "photo" }, { "teams", "flag" } };
        try {
            for (int section = 0; section < 3; section++) {
                // Two rows whose images come only as the test lets the server answer.
                new Db(main).getWritableDatabase().execSQL("update " + sections[section][0] + " set " + sections[section][1]
                        + "_file = null, " + sections[section][1] + "_http = ? || id || '.png' where id <= 2",
                        new Object[] { "http://127.0.0.1:" + held.getAddress().getPort() + "/img/held_" + section + "_" });
                // Opening the section starts its loader, and the first held request must reach the
                // server.
                AppHost.tap(menu, section);
                AppHost.run(400);
                assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));

                // Pausing and resuming leaves a new loader in the fragment's field, read next as
                // the one that must stay there.
                AppHost.mainScreen().pause().resume();
                Object shown = main.getFragmentManager().findFragmentById(R.id.main_container);
                Field field = shown.getClass().getDeclaredField("mImageLoaderTask");
                field.setAccessible(true);
                Object loader = field.get(shown);
                // The paused loader gets its image and ends while the new one waits for the second.
                answer.release();
                assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
                // Gives the old loader time to finish after its image arrives, before the field is
                // checked.
                Thread.sleep(200);
                assertSame(shown.getClass().getSimpleName(), loader, field.get(shown));

                // The next pause must stop the new loader; its held request is then answered and
                // the screen resumed for the next section.
                AppHost.mainScreen().pause();
                answer.release();
                AppHost.mainScreen().resume();
            }
        } finally {
            // Spare permits let any request still held be answered, so the server can stop at
            // once.
            answer.release(100);
            held.stop(0);
        }
    }

    @Test
    public void aDriverScreenReusedForAnotherDriverKeepsTheFirstOnesPhotoOffTheSecond() throws Exception {
        AppHost.runStartedServices();
        Application app = RuntimeEnvironment.getApplication();
        Db db = new Db(app);
        DbPilot second = db.getPilotById(2);
        // Driver 2's photo is cached and stored up front, so showing it needs no download.
        second.setPhotoFile(new ImageCache(app).get(second.getPhotoHttp()));
        db.update(second);
        Semaphore arrived = new Semaphore(0);
        Semaphore answer = new Semaphore(0);
        HttpServer held = AppHost.heldServer(arrived, answer);
        try {
            // Driver 1's photo now comes only from the held server, so its download stays in
            // flight.
            db.getWritableDatabase().execSQL("update pilots set photo_file = null, photo_http = ? where id = 1",
                    new Object[] { "http://127.0.0.1:" + held.getAddress().getPort() + "/img/held_driver.png" });
            ActivityController<PilotInfoActivity> screen = AppHost.openScreen(PilotInfoActivity.class,
                    new Intent(app, PilotInfoActivity.class).putExtra(PilotInfoActivity.PARAM_PILOT_ID, 1));
            assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
            // The same screen is switched to driver 2 while driver 1's download is held, and only
            // then is that download let through.
            screen.newIntent(new Intent(app, PilotInfoActivity.class).putExtra(PilotInfoActivity.PARAM_PILOT_ID, 2));
            answer.release();
            // A task queued after the screen's downloads runs once they have all ended.
            CountDownLatch downloaded = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one at a time in the order queued, so the latch opens
            // only after the downloads queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
            assertTrue(downloaded.await(10, TimeUnit.SECONDS));
            AppHost.run(100);
            assertEquals("Luca Ferri", text(screen.get(), R.id.pilot_info_name));
            // Driver 2's stored photo is unchanged: the late download for driver 1 was not saved
            // onto the driver now shown.
            assertEquals(second.getPhotoFile(), db.getPilotById(2).getPhotoFile());
        } finally {
            answer.release(100);
            held.stop(0);
        }
    }

    @Test
    public void tiedDriversTakeConsecutivePlacesAndDriversWithoutResultsComeLast() throws Exception {
        AppHost.runStartedServices();
        Db db = new Db(RuntimeEnvironment.getApplication());
        DbPilot reserve = new DbPilot();
        reserve.setId(11);
        reserve.setName("Reserve Driver");
        db.add(reserve);

        List<DbPilot> drivers = db.getAllPilots();
        assertEquals(11, drivers.size());
        // Rows 7 and 8 tie on 14 points, yet they take places 8 and 9 rather than sharing one.
        assertEquals(Arrays.asList(14, 14), Arrays.asList(drivers.get(7).getTotalPoints(), drivers.get(8).getTotalPoints()));
        assertEquals(Arrays.asList(8, 9), Arrays.asList(drivers.get(7).getPosition(), drivers.get(8).getPosition()));
        // The driver with no results sorts last, at place 11 with 0 points.
        assertEquals("Reserve Driver", drivers.get(10).getName());
        assertEquals(11, drivers.get(10).getPosition());
        assertEquals(0, drivers.get(10).getTotalPoints());
    }

    @Test
    public void theImageCacheReusesAFileUnlessToldToFetchItAgainAndKeepsNoFailedDownload() throws Exception {
        ImageCache cache = new ImageCache(RuntimeEnvironment.getApplication());
        String url = System.getProperty(AppHost.SERVER_PROPERTY) + "/img/logo_test.png";
        // The local path returned is named after the URL's last segment.
        File file = new File(cache.get(url));
        byte[] served = Files.readAllBytes(file.toPath());
        assertEquals("logo_test.png", file.getName());

        // Overwriting the file with three bytes shows whether later calls fetch it again.
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // Without the flag the existing file is reused as is; with true it is fetched again and
        // matches the served bytes.
        assertEquals(file.getPath(), cache.get(url));
        assertEquals(3, file.length());
        assertEquals(file.getPath(), cache.get(url, true));
        assertTrue(Arrays.equals(served, Files.readAllBytes(file.toPath())));

        // The server answers 404 here because the path is not under /img/; the cache gives null,
        // keeps no file, and a null URL gives null too.
        assertNull(cache.get(System.getProperty(AppHost.SERVER_PROPERTY) + "/missing/flag_none.png"));
        assertFalse(new File(file.getParentFile(), "flag_none.png").exists());
        assertNull(cache.get(null));
    }

    @Test
    public void withTheServerDownTheDriversShowTheConnectionFailPanel() throws Exception {
        AppHost.useClosedPort();
        MainActivity main = AppHost.startAt(1);

        assertEquals(3, com.cyvalia.race.model.State.getState(2));
        // With nothing listening, the fail panel shows while the list and its progress view stay
        // hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.connection_fail_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pilot_list).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pilot_progress).getVisibility());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
