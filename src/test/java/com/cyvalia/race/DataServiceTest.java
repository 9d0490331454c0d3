/*
 * Robolectric tests of the data refresh. Each test starts from a fresh app state pointed at the
 * local season server through AppHost, drives DataService to completion, and then checks the
 * stored Db rows, the State values and what MainActivity shows. Some tests repoint the server to a
 * closed port, to error answers or to an edited season file to check the failure paths. Two tests
 * parse API payloads directly.
 */
package com.cyvalia.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalia.race.api.response.CalendarResponse;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbPilot;
import com.cyvalia.race.model.DbTeam;
import com.cyvalia.race.model.State;
import com.cyvalia.race.services.DataService;
import com.cyvalia.race.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import sportsdata.SportsDataServer;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void startLoadsTheSeasonAndShowsTheCalendarAndTheDrawer() throws Exception {
        MainActivity activity = AppHost.startMain();

        Db db = new Db(activity);
        // After a successful load, both state keys 1 and 2 read 2.
        assertEquals(2, State.getState(1));
        assertEquals(2, State.getState(2));
        assertEquals(8, db.getAllCalendar().size());
        assertEquals(5, db.getAllTeams().size());
        assertEquals(10, db.getAllPilots().size());
        assertEquals(10, db.getRaceSkillList(5).size());
        assertEquals(5, db.getAllNews().size());

        assertEquals("Calendar", activity.getTitle().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.main_container) instanceof CalendarFragment);
        List<String> races = AppHost.rows((ListView) activity.findViewById(R.id.calendar_list));
        assertEquals(8, races.size());
        // Rows are joined TextView texts, so the first race reads its number, then its country,
        // then its dates.
        assertTrue(races.get(0), races.get(0).startsWith("1 | Bahrain | "));
        assertEquals(Arrays.asList("Calendar", "Drivers", "Teams", "News", "Settings"),
                AppHost.rows((ListView) activity.findViewById(R.id.navigation_drawer)));
    }

    @Test
    public void aRefreshSkipsWhatTheServerHasNotChangedUntilTheDeviceLanguageChanges() throws Exception {
        // No activity is built here: only the service start queued by application start runs,
        // which fills the Db before one calendar row is removed by hand.
        AppHost.runStartedServices();
        Db db = new Db(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().delete("calendars", "id = ?", new String[] { "8" });

        // The server's data is unchanged, so this refresh rewrites nothing and the deleted race
        // stays missing: 7 rows.
        refresh();
        assertEquals(7, db.getAllCalendar().size());

        // A new default locale makes the next refresh rewrite the calendar and restore row 8; the
        // finally block puts US back so that later tests are not affected.
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            refresh();
        } finally {
            Locale.setDefault(Locale.US);
        }
        assertEquals(8, db.getAllCalendar().size());
        assertEquals(2, State.getState(1));
    }

    @Test
    public void withTheServerDownTheCalendarShowsTheConnectionFailPanelWhoseRetryRestartsTheService() throws Exception {
        AppHost.useClosedPort();
        MainActivity activity = AppHost.startMain();

        // Key 1 reads 3 when the server cannot be reached.
        assertEquals(3, State.getState(1));
        View panel = activity.findViewById(R.id.connection_fail_layout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.calendar_list).getVisibility());

        activity.findViewById(R.id.connection_fail_retry).performClick();
        // The panel hides on the click itself; the new DataService start is checked only after 600
        // ms of looper time.
        assertEquals(View.GONE, panel.getVisibility());
        AppHost.run(600);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DataService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void retryStillRestartsTheServiceWhenItsScreenIsLeftBeforeTheServiceStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.useClosedPort();
        // Sections 0 to 2 each show the panel while the server is down. After the retry, tapping
        // row 4 leaves the section before the looper runs, and the service must still be started.
        for (int section = 0; section < 3; section++) {
            MainActivity main = AppHost.startAt(section);
            main.findViewById(R.id.connection_fail_retry).performClick();
            AppHost.tap((ListView) main.findViewById(R.id.navigation_drawer), 4);
            AppHost.run(600);
            assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }

        // The race detail's qualifying and results pages, with no results stored after an error.
        AppHost.useStandIn();
        refresh();
        // With no results stored and key 2 set to 3, the qualification and results pages have only
        // the failure panel to show.
        new Db(app).deleteResult();
        State.setState(2, 3);
        ActivityController<? extends Activity> race = AppHost.openScreen(RaceDetailActivity.class,
                new Intent(app, RaceDetailActivity.class).putExtra("race_id", 5));
        ViewPager pager = (ViewPager) race.get().findViewById(R.id.pager);
        // Moving to page 1 without animation keeps pages 0 to 2 all attached, since by default the
        // pager keeps one page on each side.
        pager.setCurrentItem(1, false);
        AppHost.frames(race.get());
        int retried = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View panel = pager.getChildAt(i).findViewById(R.id.connection_fail_layout);
            if (panel != null && panel.getVisibility() == View.VISIBLE) {
                panel.findViewById(R.id.connection_fail_retry).performClick();
                retried++;
            }
        }
        assertEquals(2, retried);
        // The screen is destroyed before any looper time passes, yet each of the two retries still
        // starts DataService.
        race.pause().stop().destroy();
        AppHost.run(600);
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aServerThatAnswersWithErrorsEndsInTheErrorStateAndTheStoredNewsStay() throws Exception {
        AppHost.useErrorAnswers();
        AppHost.runStartedServices();
        // Both state keys end at 3 when every API request answers with an error.
        assertEquals(3, State.getState(1));
        assertEquals(3, State.getState(2));

        AppHost.useStandIn();
        refresh();
        Db db = new Db(RuntimeEnvironment.getApplication());
        assertEquals(5, db.getNewsCount());
        AppHost.useErrorAnswers();
        refresh();
        // A good refresh stores 5 news, and a failing refresh that follows keeps them instead of
        // clearing them.
        assertEquals(5, db.getNewsCount());
    }

    @Test
    public void aRaceWhoseStartCannotBeReadLeavesTheRestOfTheSeasonToLoadAndShow() throws Exception {
        // The parser reads whole-hour offsets only, so the Canadian race comes with no start.
        Path season = Files.createTempFile("season", ".txt");
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/season.txt"))) {
            // Every race given at GMT -4 is rewritten to a half-hour offset.
            lines.add(line.replace("|GMT -4|", "|GMT +5:30|"));
        }
        Files.write(season, lines);
        HttpServer server = SportsDataServer.start(0, season);
        // The property is set by hand to this server, so AppHost's shared server goes unused;
        // stop(0) in the finally block closes it without delay.
        System.setProperty(AppHost.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            MainActivity activity = AppHost.startMain();
            Db db = new Db(activity);
            assertEquals(5, db.getAllTeams().size());
            // Race 6, now without a start, is passed over, so race 7 becomes the next race and the
            // countdown shows its country, while all 8 rows still show.
            assertEquals(7, db.getNextCalendar().getId());
            assertEquals(8, AppHost.rows((ListView) activity.findViewById(R.id.calendar_list)).size());
            assertEquals("Great Britain", ((TextView) activity.findViewById(R.id.calendar_timer_country_name)).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void theRaceStartsOnThePeriodsLastDayAtTheTimeAndOffsetGiven() {
        CalendarResponse r = new CalendarResponse("{\"result\":\"OK\",\"Data\":{\"items\":["
                + "{\"id\":1,\"date\":\"18.12.2026 - 20.12.2026\",\"time\":\"14:00:00\",\"gmt\":\"GMT -4\"},"
                + "{\"id\":2,\"date\":\"01.03.2027 - 03.03.2027\",\"gmt\":\"GMT +3\"},"
                + "{\"id\":3,\"date\":\"01.03.2027 - 03.03.2027\",\"time\":\"14:00:00\",\"gmt\":\"GMT +5:30\"}]}}");

        // The start is built from the period's last day, the time and the offset: 14:00 at GMT -4
        // is 18:00 UTC on that day.
        assertEquals(java.time.Instant.parse("2026-12-20T18:00:00Z").toEpochMilli(),
                r.getCalendarItems().get(0).getRaceStartDt().getTime());
        // With no time given, the start is midnight of the last day at the offset: 00:00 at GMT +3
        // is 21:00 UTC on the day before.
        assertEquals(java.time.Instant.parse("2027-03-02T21:00:00Z").toEpochMilli(),
                r.getCalendarItems().get(1).getRaceStartDt().getTime());
        // A half-hour offset cannot be read, so the raw start string stays null.
        assertNull(r.getCalendarItems().get(2).getRaceStartDts());
    }

    @Test
    public void initDatesAreReadAtGmtPlusTwoWhateverTheOrdinal() {
        // The text holds a weekday, an ordinal day, a month name, a year and a 12-hour time, and
        // it is read at GMT +2: 10:00 AM becomes 08:00 UTC.
        assertEquals(java.time.Instant.parse("2026-12-16T08:00:00Z").toEpochMilli(),
                Date.fromInitApi("Wednesday 16th of December 2026 10:00:00 AM").getTime());
        // 11:30:05 PM is 23:30:05 at GMT +2, which is 21:30:05 UTC; "1st" reads like "16th", and
        // null input gives null.
        assertEquals(java.time.Instant.parse("2027-01-01T21:30:05Z").toEpochMilli(),
                Date.fromInitApi("Friday 1st of January 2027 11:30:05 PM").getTime());
        assertNull(Date.fromInitApi(null));
    }

    @Test
    public void resultsAndTeamsRankDriversAndTeamsBySummedPoints() throws Exception {
        AppHost.runStartedServices();
        Db db = new Db(RuntimeEnvironment.getApplication());

        List<String> drivers = new ArrayList<String>();
        for (DbPilot p : db.getAllPilots()) {
            // Pilots come back ordered by position, each with its points summed over the stored
            // results.
            drivers.add(p.getPosition() + " " + p.getName() + " " + p.getTeamName() + " " + p.getTotalPoints());
        }
        assertEquals(Arrays.asList("1 Max Huber Bulls Racing 98", "2 Marco Bianchi Scuderia Rossa 88",
                "3 Jonas Weber Silver Arrow Racing 80", "4 Oliver Hale Papaya Motorsport 75",
                "5 Luca Ferri Scuderia Rossa 53", "6 Sergio Ramos Bulls Racing 44",
                "7 Felix Brandt Silver Arrow Racing 30"), drivers.subList(0, 7));
        assertEquals("10 Etienne Marceau Blue Alpine 9", drivers.get(9));

        List<String> teams = new ArrayList<String>();
        for (DbTeam t : db.getAllTeams()) {
            teams.add(t.getPosition() + " " + t.getName() + " " + t.getTotalPoints());
        }
        // The first team's 142 is its drivers' 98 plus 44, one point above the second team's 88
        // plus 53.
        assertEquals(Arrays.asList("1 Bulls Racing 142", "2 Scuderia Rossa 141", "3 Silver Arrow Racing 110",
                "4 Papaya Motorsport 89", "5 Blue Alpine 23"), teams);
    }

    /**
     * Queues a new DataService start as a caller in the app would, then runs it to completion.
     */
    private static void refresh() throws Exception {
        RuntimeEnvironment.getApplication().startService(
                new Intent(RuntimeEnvironment.getApplication(), DataService.class));
        AppHost.runStartedServices();
    }
}
