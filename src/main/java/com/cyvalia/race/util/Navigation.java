/*
 * Starts app screens: each toX helper packs an id or URL into a Bundle under a fixed key and calls
 * to, which builds an explicit Intent without transition animation, optionally clears activities
 * above an existing instance of the target, copies the extras and starts it. Receiving screens
 * depend on the same keys, such as race_id, pilot_id, team_id, news_id, web_url and
 * SelectedNavItem. toBrowserView and toMainNewTask build their own intents instead.
 */
package com.cyvalia.race.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cyvalia.race.CalendarPilotInfoActivity;
import com.cyvalia.race.CalendarTeamInfoActivity;
import com.cyvalia.race.MainActivity;
import com.cyvalia.race.NewsInfoActivity;
import com.cyvalia.race.PilotInfoActivity;
import com.cyvalia.race.RaceDetailActivity;
import com.cyvalia.race.SettingsReminderActivity;
import com.cyvalia.race.SettingsRssActivity;
import com.cyvalia.race.SettingsShareActivity;
import com.cyvalia.race.TeamInfoActivity;
import com.cyvalia.race.WebViewActivity;

public class Navigation
{
    static public void to(Context context, Class<?> className,
                           boolean isNewStack, Bundle data)
    {
        Intent intent = new Intent(context, className);
        // setFlags replaces all flags, so the optional CLEAR_TOP must be added after it with
        // addFlags or it would be lost.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (isNewStack) {
            // If the target already runs in the task, activities above it are finished instead of
            // a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Null data is allowed and simply sends no extras.
        if (data != null) {
            intent.putExtras(data);
        }

        context.startActivity(intent);
    }

    static public void toRaceInfo(Context context, boolean isNewStack,
                                     int raceId)
    {
        Bundle data = new Bundle();
        data.putInt("race_id", raceId);

        to(context, RaceDetailActivity.class, isNewStack, data);
    }


    static public void toPilotInfo(Context context, boolean isNewStack,
                                   int pilotId)
    {
        Bundle data = new Bundle();
        data.putInt("pilot_id", pilotId);

        to(context, PilotInfoActivity.class, isNewStack, data);
    }

    /**
     * Uses the same pilot_id key as toPilotInfo; only the target screen differs.
     */
    static public void toCalendarPilotInfo(Context context, boolean isNewStack,
                                           int pilotId)
    {
        Bundle data = new Bundle();
        data.putInt("pilot_id", pilotId);

        to(context, CalendarPilotInfoActivity.class, isNewStack, data);
    }

    static public void toTeamInfo(Context context, boolean isNewStack,
                                  int teamId)
    {
        Bundle data = new Bundle();
        data.putInt("team_id", teamId);

        to(context, TeamInfoActivity.class, isNewStack, data);
    }

    static public void toCalendarTeamInfo(Context context, boolean isNewStack,
                                          int teamId)
    {
        Bundle data = new Bundle();
        data.putInt("team_id", teamId);

        to(context, CalendarTeamInfoActivity.class, isNewStack, data);
    }

    static public void toNewsInfo(Context context, boolean isNewStack,
                                  int newsId)
    {
        Bundle data = new Bundle();
        data.putInt("news_id", newsId);

        to(context, NewsInfoActivity.class, isNewStack, data );
    }

    static public void toWebView(Context context, boolean isNewStack, String urlStr)
    {
        Bundle data = new Bundle();
        data.putString("web_url", urlStr);

        Navigation.to(context, WebViewActivity.class, isNewStack, data);
    }

    /**
     * An implicit ACTION_VIEW intent lets the system choose an app for the URL, and startActivity
     * throws ActivityNotFoundException if none can handle it.
     */
    static public void toBrowserView(Context context, String urlStr)
    {
        Intent i = new Intent( Intent.ACTION_VIEW );
        i.setData( Uri.parse(urlStr) );
        context.startActivity( i );
    }

    /**
     * Settings screens open on top of the current stack with no extras.
     */
    static public void toSettingsShare( Context context )
    {
        Navigation.to( context, SettingsShareActivity.class, false, null );
    }

    static public void toSettingsRss( Context context )
    {
        Navigation.to(context, SettingsRssActivity.class, false, null);
    }

    static public void toSettingsReminder( Context context )
    {
        Navigation.to(context, SettingsReminderActivity.class, false, null);
    }

    static public void toMain( Context context )
    {
        Navigation.to( context, MainActivity.class, true, null );
    }

    static public void toMain( Context context, int selectedItemId)
    {
        Bundle data = new Bundle();
        // This key string equals Prefs.PREFS_SELECTED_NAV_ITEM.
        data.putInt("SelectedNavItem", selectedItemId);

        Navigation.to( context, MainActivity.class, true, data );
    }

    /**
     * NEW_TASK lets this start from a context that is not an activity, such as a service or
     * receiver; it skips the no-animation flag that to sets.
     */
    static public void toMainNewTask( Context context )
    {
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
