/*
 * Covers the settings section: the news language switches and the news reload they trigger, and
 * the reminder switches with the alarm set from them. It also covers the rows that hand texts to
 * other apps, the reminder receiver, Alarm's choice of the next reminder, and the mapping from
 * device language to app and news languages. Reminder checks compare trigger times with the start
 * of calendar race 6, read through Robolectric's shadow AlarmManager. The scheduled list is
 * cleared right before the step under test, so only the alarm that step sets remains.
 */
package com.cyvalia.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import com.cyvalia.race.model.Db;
import com.cyvalia.race.services.DataService;
import com.cyvalia.race.services.ReminderReceiver;
import com.cyvalia.race.util.Alarm;
import com.cyvalia.race.util.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @Test
    public void theNewsLanguagesKeepOneOnAndAChangeIsStoredAndReloadsTheNews() throws Exception {
        // Drawer index 4 opens the settings section.
        MainActivity main = AppHost.startAt(4);
        main.findViewById(R.id.settings_rss_view).performClick();
        ActivityController<? extends Activity> screen = AppHost.openStartedScreen(main);
        assertTrue(screen.get() instanceof SettingsRssActivity);
        Activity rss = screen.get();
        CompoundButton en = (CompoundButton) rss.findViewById(R.id.switch_rss_en);
        CompoundButton de = (CompoundButton) rss.findViewById(R.id.switch_rss_de);
        // English is on and locked, because the last language left on cannot be switched off.
        assertTrue(en.isChecked());
        assertFalse(en.isEnabled());

        // Switching German on unlocks English. Switching English off then locks German, and a
        // further click on German's row leaves it on.
        rss.findViewById(R.id.settings_rss_de_view).performClick();
        assertTrue(de.isChecked());
        assertTrue(en.isEnabled());
        rss.findViewById(R.id.settings_rss_en_view).performClick();
        assertFalse(en.isChecked());
        assertFalse(de.isEnabled());
        rss.findViewById(R.id.settings_rss_de_view).performClick();
        assertTrue(de.isChecked());

        Application app = RuntimeEnvironment.getApplication();
        // Drains the services started earlier, so the next service read is the one the pause
        // starts.
        while (shadowOf(app).getNextStartedService() != null) {
            // the services that the app started before this screen
        }
        // Leaving the screen stores the chosen languages and starts DataService.
        screen.pause();
        assertEquals(Arrays.asList("de"), Arrays.asList(Prefs.getInstance().getNewsApiLocale()));
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theRemindersOpenFromTheSettingsStoreTheirTogglesAndSetTheAlarmOnLeaving() throws Exception {
        MainActivity main = AppHost.startAt(4);
        main.findViewById(R.id.settings_reminder_view).performClick();
        ActivityController<? extends Activity> screen = AppHost.openStartedScreen(main);
        assertTrue(screen.get() instanceof SettingsReminderActivity);
        Activity reminders = screen.get();
        // The switch held here as week is on by default.
        CompoundButton week = (CompoundButton) reminders.findViewById(R.id.settings_rss_it_view);
        assertTrue(week.isChecked());

        // A click on this row turns week off: timeout 1 is stored off and timeout 2 stays on.
        reminders.findViewById(R.id.switch_rss_de).performClick();
        assertFalse(week.isChecked());
        assertFalse(Prefs.getInstance().isRemindTimeout1On());
        assertTrue(Prefs.getInstance().isRemindTimeout2On());

        // Cleared so that the alarm read below can only come from leaving the screen.
        alarms().getScheduledAlarms().clear();
        screen.pause().stop().destroy();
        long race = new Db(reminders).getCalendarById(6).getRaceStartDt().getTime();
        // With the first reminder off, the next alarm is the second one, 3 days before race 6
        // starts, and its text id is stored for the notification.
        assertEquals(race - 3 * DAY, alarms().getNextScheduledAlarm().triggerAtTime);
        assertEquals(R.string.reminder_text_2, Prefs.getInstance().getRemindTextId());
    }

    @Test
    public void theShareFeedbackAndSiteRowsHandTheirTextsToOtherApps() throws Exception {
        MainActivity main = AppHost.startAt(4);
        main.findViewById(R.id.site).performClick();
        // The site row opens the site's URL in another app.
        assertEquals("http://race.cyvalia.example", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.settings_feedback_view).performClick();
        // Feedback opens a mail app through a mailto URI holding the support address.
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());
        assertEquals("support@mail.example", feedback.getData().getSchemeSpecificPart());

        main.findViewById(R.id.settings_share_view).performClick();
        Activity share = AppHost.openStarted(main);
        // Both share intents must carry this same template text.
        String text = share.getString(R.string.settings_share_text_template);
        share.findViewById(R.id.settings_share_sms_view).performClick();
        Intent sms = shadowOf(share).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals(text, sms.getStringExtra("sms_body"));
        share.findViewById(R.id.settings_share_email_view).performClick();
        Intent mail = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

        // A device with no SMS app, such as a tablet: the tap does nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        share.findViewById(R.id.settings_share_sms_view).performClick();
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void theReminderPostsTheStoredTextAndSetsTheNextOneUntilNoneIsLeft() throws Exception {
        // After the started services run, race 6 can be read from the database.
        AppHost.runStartedServices();
        Context app = RuntimeEnvironment.getApplication();
        long race = new Db(app).getCalendarById(6).getRaceStartDt().getTime();
        // The stored text id picks the notification text. Text 1 yields the week-before message
        // asserted below.
        Prefs.getInstance().setRemindTextId(R.string.reminder_text_1);
        alarms().getScheduledAlarms().clear();

        new ReminderReceiver().onReceive(app, new Intent(app, ReminderReceiver.class));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with id 1, and its tap opens MainActivity.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(R.drawable.icon_notify, notification.icon);
        assertEquals("Race reminder", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The race starts in a week", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // After posting, the receiver sets the next reminder 3 days before the race and stores
        // text 2 for it.
        assertEquals(race - 3 * DAY, alarms().getNextScheduledAlarm().triggerAtTime);
        assertEquals(R.string.reminder_text_2, Prefs.getInstance().getRemindTextId());

        // With every reminder off, nothing is scheduled and the stored text id resets to 0.
        Prefs.getInstance().setRemindTimeoutOn(false, false, false);
        alarms().getScheduledAlarms().clear();
        new ReminderReceiver().onReceive(app, new Intent(app, ReminderReceiver.class));
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(0, Prefs.getInstance().getRemindTextId());
    }

    @Test
    public void theAlarmTakesTheEarliestEnabledReminderStillAhead() {
        Context app = RuntimeEnvironment.getApplication();
        Prefs.initializeInstance(app);
        // With the default switches, the alarm is the earliest of 7, 3 or 1 day before the race
        // that is still ahead. A race 10 days away gives now + 3 days (race − 7), one 5 days away
        // gives now + 2 (race − 3), and one 2 days away gives now + 1 (race − 1). A race half a
        // day away leaves none: type 0, with time and text 0.
        long now = System.currentTimeMillis();
        assertAlarm(new Alarm(app, now + 10 * DAY), Alarm.ALARM_TYPE_1, now + 3 * DAY, R.string.reminder_text_1);
        assertAlarm(new Alarm(app, now + 5 * DAY), Alarm.ALARM_TYPE_2, now + 2 * DAY, R.string.reminder_text_2);
        assertAlarm(new Alarm(app, now + 2 * DAY), Alarm.ALARM_TYPE_3, now + DAY, R.string.reminder_text_3);
        assertAlarm(new Alarm(app, now + DAY / 2), Alarm.ALARM_TYPE_0, 0, 0);

        // Only the second reminder is on. A race 10 days away gives race − 3 = now + 7 days, while
        // one 2 days away is already past that point, so there is no alarm.
        Prefs.getInstance().setRemindTimeoutOn(false, true, false);
        assertAlarm(new Alarm(app, now + 10 * DAY), Alarm.ALARM_TYPE_2, now + 7 * DAY, R.string.reminder_text_2);
        assertAlarm(new Alarm(app, now + 2 * DAY), Alarm.ALARM_TYPE_0, 0, 0);
    }

    @Test
    public void theDeviceLanguageMapsToTheAppAndNewsLanguages() {
        Prefs.initializeInstance(RuntimeEnvironment.getApplication());
        // Each case lists device language, expected app language and expected news language. For
        // example, Ukrainian maps to Russian for both, Portuguese keeps English for the app but
        // gets Spanish news, and Japanese gets English for both.
        String[][] cases = { { "en", "en", "en" }, { "uk", "ru", "ru" }, { "de", "en", "de" }, { "pt", "en", "es" },
                { "it", "en", "it" }, { "ja", "en", "en" } };
        try {
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0]));
                assertEquals(c[0], Arrays.asList(c[1], c[2]), Arrays.asList(Prefs.getInstance().getLocale(),
                        Prefs.getInstance().getApiNewsDefaultLocale()));
            }
        } finally {
            // Locale.setDefault changes the default for the whole JVM, so it is restored for the
            // tests that follow.
            Locale.setDefault(Locale.US);
        }
    }

    private static void assertAlarm(Alarm alarm, int type, long at, int text) {
        // Checks the chosen reminder type, its trigger time and the text id together, so all three
        // come from one choice.
        assertEquals(type, alarm.getAlarmType());
        assertEquals(at, alarm.getNextAlarm());
        assertEquals(text, alarm.getNotificationTextId());
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The main screen at its settings section, with the season loaded. */
    private static MainActivity settings() throws Exception {
        MainActivity main = AppHost.startAt(4);
        return main;
    }
}
