/*
 * Runs the app once rather than testing it: it builds MainActivity, waits until State 1 reads 2
 * and every calendar row has a flag file, and calls AppHost.run(500). It then writes the shot and
 * prints the title and one line per shown row.
 */
package com.cyvalia.race;

import android.widget.ListView;

import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbCalendar;
import com.cyvalia.race.model.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app under Robolectric, its host here, against the data API named by -Drace.api.server
 * (see README), prints what the calendar screen shows and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.useStandIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.runStartedServices();
        AppHost.await("the calendar", () -> State.getState(1) == 2);
        AppHost.await("the flags", () -> {
            for (DbCalendar c : new Db(activity).getAllCalendar()) {
                if (c.getFlagFile() == null) {
                    return false;
                }
            }
            return true;
        });
        AppHost.run(500);

        // The path is relative to the working directory.
        File shot = new File("target/start.png");
        AppHost.screenshot(activity, shot);
        System.out.println("Title: " + activity.getTitle());
        ListView list = (ListView) activity.findViewById(R.id.calendar_list);
        // Only rows laid out as children of the list are printed, not every calendar entry.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + AppHost.texts(list.getChildAt(i)));
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
