package com.cyvalia.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    @Before
    public void setUp() throws Exception {
        AppHost.freshProcess();
        AppHost.useStandIn();
    }

    @Test
    public void startLoadsTheSeasonAndShowsTheCalendarAndTheDrawer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.runStartedServices();
        AppHost.run(500);

        Db db = new Db(activity);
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
        assertTrue(races.get(0), races.get(0).startsWith("1 | Bahrain | "));
        assertEquals(Arrays.asList("Calendar", "Drivers", "Teams", "News", "Settings"),
                AppHost.rows((ListView) activity.findViewById(R.id.navigation_drawer)));
    }
}
