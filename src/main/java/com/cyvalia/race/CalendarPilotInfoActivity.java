/*
 * Pilot screen reached from the calendar, where tapping the pilot view opens that pilot's team in
 * the same flow and the action-bar home button closes the screen.
 */
package com.cyvalia.race;

import android.view.MenuItem;
import android.view.View;

import com.cyvalia.race.util.Navigation;

public class CalendarPilotInfoActivity extends PilotInfoActivity {

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_pilot) {
            // Navigation is skipped while no pilot is set.
            if (mPilot != null) {
                Navigation.toCalendarTeamInfo(this, false, mPilot.getTeamId());
            }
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

        return  result;
    }
}
