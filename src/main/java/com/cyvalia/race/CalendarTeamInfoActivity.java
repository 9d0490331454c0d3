/*
 * Team screen reached from the calendar, where tapping either pilot view opens that pilot in the
 * same flow and the action-bar home button closes the screen.
 */
package com.cyvalia.race;

import android.view.MenuItem;
import android.view.View;

import com.cyvalia.race.util.Navigation;

@SuppressWarnings("ConstantConditions")
public class CalendarTeamInfoActivity extends TeamInfoActivity {

    @Override
    public void onClick(View v) {
        // The two ids are checked separately; a click on any other view does nothing here.
        if (v.getId() == R.id.view_pilot_1) {
            Navigation.toCalendarPilotInfo(this, false, mTeam.getPilot1Id());
        }

        if (v.getId() == R.id.view_pilot_2) {
            Navigation.toCalendarPilotInfo(this, false, mTeam.getPilot2Id());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}
