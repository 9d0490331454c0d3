/*
 * Checks the race detail screen: its three-page pager with race info, qualifying and results, and
 * the path from a result to driver and team screens and back. It also checks the empty pages of a
 * race not yet run and how Db builds the qualifying and results lists. Screens are opened either
 * from the calendar list or with an explicit race_id extra. Rows are read through AppHost.rows,
 * whose text joins a row's fields with " | ".
 */
package com.cyvalia.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbPilot;
import com.cyvalia.race.model.DbRaceResult;
import com.cyvalia.race.model.DbResult;
import com.cyvalia.race.model.DbTeam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RaceDetailTest {
    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void aFinishedRaceShowsItsInfoQualifyingAndResultsAndADriverLeadsToHisTeamAndBack() throws Exception {
        MainActivity main = AppHost.startMain();
        // Calendar row 4 opens the race stored with id 5, which is passed in the race_id extra.
        AppHost.tap((ListView) main.findViewById(R.id.calendar_list), 4);
        Activity race = AppHost.openStarted(main);
        ViewPager pager = (ViewPager) race.findViewById(R.id.pager);
        assertEquals(5, race.getIntent().getIntExtra("race_id", 0));

        assertEquals("Monaco", text(race, R.id.race_info_country_name));
        assertEquals("Monte Carlo", text(race, R.id.race_info_city));
        assertEquals("Circuit de Monaco", text(race, R.id.race_info_race_name));
        // Lengths are shown in kilometres and miles, both with two decimals.
        assertEquals("3.34 km / 2.07 mi", text(race, R.id.race_info_race_circle_length));
        assertEquals("260.29 km / 161.77 mi", text(race, R.id.race_info_race_length));

        // Qualifying rows read position, shortened driver name and team.
        List<String> qualifying = AppHost.rows((ListView) race.findViewById(R.id.race_qualification_list));
        assertEquals(Arrays.asList("1 | O. Hale | Papaya Motorsport", "2 | M. Bianchi | Scuderia Rossa",
                "3 | M. Huber | Bulls Racing"), qualifying.subList(0, 3));

        // Page 2 holds the results, whose rows add the points after the team.
        pager.setCurrentItem(2, false);
        AppHost.frames(race);
        ListView results = (ListView) race.findViewById(R.id.race_skill_list);
        assertEquals(Arrays.asList("1 | O. Hale | Papaya Motorsport | 25", "2 | M. Bianchi | Scuderia Rossa | 18"),
                AppHost.rows(results).subList(0, 2));

        // Tapping a result opens the driver, then the driver's team, then the team's second
        // driver. Each is a new activity started by the one before.
        AppHost.tap(results, 0);
        Activity driver = AppHost.openStarted(race);
        assertTrue(driver instanceof CalendarPilotInfoActivity);
        assertEquals("Oliver Hale", text(driver, R.id.pilot_info_name));
        driver.findViewById(R.id.view_pilot).performClick();
        Activity team = AppHost.openStarted(driver);
        assertTrue(team instanceof CalendarTeamInfoActivity);
        assertEquals("Papaya Motorsport", text(team, R.id.team_info_name));
        team.findViewById(R.id.view_pilot_2).performClick();
        Activity teammate = AppHost.openStarted(team);
        assertTrue(teammate instanceof CalendarPilotInfoActivity);
        assertEquals("Noah Price", text(teammate, R.id.pilot_info_name));

        // The action bar's home item finishes the screen.
        shadowOf(teammate).clickMenuItem(android.R.id.home);
        assertTrue(teammate.isFinishing());
    }

    @Test
    public void aComingRaceShowsNoResultsYet() throws Exception {
        MainActivity main = AppHost.startMain();
        // A race opened directly by id, without going through the calendar list.
        Activity race = AppHost.open(RaceDetailActivity.class,
                new Intent(main, RaceDetailActivity.class).putExtra("race_id", 6));
        ViewPager pager = (ViewPager) race.findViewById(R.id.pager);
        // Page 1 is the middle one, so the pager keeps all three pages built, with a neighbour on
        // each side, and the loop sees every page.
        pager.setCurrentItem(1, false);
        AppHost.frames(race);

        assertEquals(3, pager.getChildCount());
        int noData = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View view = pager.getChildAt(i).findViewById(R.id.no_data);
            // A page that has no no_data view, or has it hidden, adds nothing to the count; two of
            // the three pages must show it.
            noData += view != null && view.getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(2, noData);
    }

    @Test
    public void qualifyingIsRenumberedWithoutTheUnplacedWhileResultsKeepTheirPositions() {
        Db db = new Db(RuntimeEnvironment.getApplication());
        DbTeam team = new DbTeam();
        team.setId(1);
        team.setName("Team");
        db.addAllTeams(Arrays.asList(team));
        List<DbResult> results = new ArrayList<DbResult>();
        // Each row holds pilot id, qualifying place, race position and points. Pilot 2 has zeros
        // in every column.
        int[][] rows = { { 1, 4, 2, 18 }, { 2, 0, 0, 0 }, { 3, 2, 5, 10 }, { 4, 9, 1, 25 } };
        for (int[] row : rows) {
            DbPilot pilot = new DbPilot();
            pilot.setId(row[0]);
            // One single-word name checks that such names are kept whole, while a name like
            // "Driver No1" becomes "D. No1".
            pilot.setName(row[0] == 3 ? "Nakamura" : "Driver No" + row[0]);
            db.add(pilot);
            DbResult result = new DbResult();
            result.setCalendarId(7);
            result.setPilotId(row[0]);
            result.setTeamId(1);
            result.setQualification(row[1]);
            result.setRacePosition(row[2]);
            result.setPoints(row[3]);
            results.add(result);
        }
        db.addAllResults(results);

        // Qualifying sorts by place and renumbers. Places 2, 4 and 9 of pilots 3, 1 and 4 become
        // 1, 2 and 3, and pilot 2, with place 0, is left out.
        assertEquals(Arrays.asList("1 Nakamura", "2 D. No1", "3 D. No4"), lines(db.getQualificationList(7)));
        // Results sort by race position and keep it, so pilot 3 stays 5th rather than becoming
        // 3rd. Pilot 2, with position 0, is left out.
        assertEquals(Arrays.asList("1 D. No4 25", "2 D. No1 18", "5 Nakamura 10"), lines(db.getRaceSkillList(7)));
    }

    private static List<String> lines(List<DbRaceResult> results) {
        List<String> lines = new ArrayList<String>();
        for (DbRaceResult r : results) {
            // Points are appended only when above zero, so the qualifying entries here end at the
            // name.
            lines.add(r.getPosition() + " " + r.getPilotName() + (r.getPoints() > 0 ? " " + r.getPoints() : ""));
        }
        return lines;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
