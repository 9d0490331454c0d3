/*
 * Refreshes the app's local database from the server in a background thread each time the service
 * is created, then stops itself. The worker first compares the locale the data was last fetched in
 * with the current one and wipes locale-dependent tables if they differ. It then fetches the
 * server's update dates and runs the calendar, team, result and news updates in that order, each
 * asking State or the DbState whether it needs refreshing before it calls its API. Calendar and
 * result progress is published through State.setState under StateListener keys, and after the
 * calendar step the next race reminder alarm is rescheduled for ReminderReceiver. A static flag
 * keeps a second worker from running while one is busy.
 */
package com.cyvalia.race.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.cyvalia.race.StateListener;
import com.cyvalia.race.api.CalendarApi;
import com.cyvalia.race.api.InitApi;
import com.cyvalia.race.api.NewsApi;
import com.cyvalia.race.api.ResultApi;
import com.cyvalia.race.api.TeamApi;
import com.cyvalia.race.api.response.CalendarResponse;
import com.cyvalia.race.api.response.InitResponse;
import com.cyvalia.race.api.response.NewsResponse;
import com.cyvalia.race.api.response.ResultResponse;
import com.cyvalia.race.api.response.TeamResponse;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbCalendar;
import com.cyvalia.race.model.DbNews;
import com.cyvalia.race.model.DbResult;
import com.cyvalia.race.model.DbState;
import com.cyvalia.race.model.DbTeam;
import com.cyvalia.race.model.State;
import com.cyvalia.race.util.Alarm;
import com.cyvalia.race.util.Date;
import com.cyvalia.race.util.Logger;
import com.cyvalia.race.util.Prefs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DataService extends Service {

    /**
     * Static, so it is shared by every instance of the service; run sets it at its start and
     * clears it at its end or on a NullPointerException, so a worker started while another is busy
     * returns at once.
     */
    private static boolean mIsStart = false;
    private Thread mUpdateDataThread;
    /**
     * Written by onStartCommand from the loadNews extra and read by the worker just before its
     * news step; defaults to true.
     */
    private boolean mLoadNews = true;

    @Override
    public void onCreate() {
        Logger.debug("service start");
        // The worker starts in onCreate, so it runs once per service lifetime; later start
        // requests to a live service only update mLoadNews.
        mUpdateDataThread = new Thread(new UpdateData(this));
        mUpdateDataThread.start();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Worker for mUpdateDataThread; its steps share mState, so updateLastDataUpdates must run
     * first to load or create it before the other steps read it.
     */
    private class UpdateData implements Runnable {

        /**
         * Current DbState row, loaded or created in updateLastDataUpdates, then given each step's
         * last-update date and written back through mDb.
         */
        DbState mState;

        Context mContext;
        Db mDb;

        public UpdateData(Context context) {
            mContext = context;
            mDb = new Db(context);
        }

        @Override
        public void run() {
            try {
                if (mIsStart)
                    return;

                DataService.mIsStart = true;

                Prefs.initializeInstance(mContext);

                // check language api
                String lastApiLang = Prefs.getInstance().getApiLocale();

                String currentLocale = Prefs.getInstance().getLocale();

                // A locale change drops calendar, pilot, team, result and state data, so
                // updateLastDataUpdates starts from a fresh DbState; news are not deleted here
                // because updateNews uses its own language list.
                if (!lastApiLang.equals(currentLocale)) {
                    mDb.deleteCalendar();
                    mDb.deletePilot();
                    mDb.deleteTeam();
                    mDb.deleteResult();
                    mDb.deleteState();
                }
                // Stored after the wipe so the next run compares against the locale used now.
                Prefs.getInstance().setApiLocale(currentLocale);


                updateLastDataUpdates();
                updateCalendar();
                // Runs after updateCalendar so the alarm is computed from the freshly stored next
                // race.
                restartNotify();
                // Teams run before results so pilots from the team list are stored first, and
                // updateDb(ResultResponse) only adds the pilots still missing.
                updateTeam();
                updateResult();

                if (mLoadNews)
                    updateNews();
                mIsStart = false;
            } catch (NullPointerException e) {
                mIsStart = false;
                Logger.error(e.getStackTrace());
            } finally {
                // Runs whether the run finished, returned early on mIsStart or threw, so the
                // service stops itself after every run and onDestroy then interrupts the thread.
                DataService.this.stopSelf();
            }
        }

        /**
         * Loads or creates the DbState and stores into it the server's last update dates from
         * InitApi. Only an exception from the call or its date parsing makes isSuccess false and
         * triggers another attempt; a null or not-ok reply leaves isSuccess true and returns with
         * the server dates unchanged.
         */
        public void updateLastDataUpdates() {
            // The post-increment test attempts++ < 3 passes after attempts 1 and 2 and fails after
            // 3, giving at most 3 passes; the other update methods loop the same way.
            int attempts = 1;
            do {
                Logger.debug("Start api init attempt " + attempts);
                boolean isSuccess = true;

                // загружаем состояние
                mState = new Db(mContext).getState();
                // A missing row, as on a first run or after the locale wipe, is replaced by a new
                // DbState that is inserted right away.
                if (mState == null) {
                    isSuccess = true;
                    mState = new DbState();
                    mDb.add(mState);
                }

                // по умолчанию ставим все подлежащим обновлению
                State.setDbState(mState);

                // get init data from api
                try {
                    InitResponse r = new InitApi().init();
                    if (r != null && r.isOk()) {

                        // сохраняем даты последних обновоений на сервере
                        mState.setServerLastUpdateDt(Date.fromInitApi(r.getLastUpdateDts()));
                        // Pushed to State again so the need-update checks in later steps see the
                        // new server dates.
                        State.setDbState(mState);
                        mDb.update(mState);
                        isSuccess = true;
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());
                    isSuccess = false;
                }

                if (isSuccess) {
                    return;
                }
            } while (attempts++ < 3);
        }

        /**
         * Retries when the call throws or the reply is not ok. If all 3 attempts fail, the calendar
         * status ends as 3.
         */
        public void updateCalendar() {
            int attempt = 1;
            boolean isSuccess;
            do {
                Logger.debug("start calendar api attempt " + attempt);
                isSuccess = false;
                // состояние календаря: 1 — обновляется, 2 — успешно, 3 — ошибка
                State.setState(StateListener.CALENDAR, StateListener.STATE_LOADING);

                // Checked on every pass; when State reports the calendar current it is marked
                // loaded without a request.
                if (!State.needUpdateCalendar()) {
                    State.setState(StateListener.CALENDAR, StateListener.STATE_LOADED);
                    return;
                }
                try {
                    CalendarResponse r = new CalendarApi(mContext).getData();
                    if (r != null && r.isOk()) {
                        updateDb(r);

                        // сохраняем дату последнего обновления
                        mState.setCalendarLastUpdateDt(mState.getServerLastUpdateDt());

                        mDb.update(mState);
                        State.setDbState(mState);
                        State.setState(StateListener.CALENDAR, StateListener.STATE_LOADED);
                        isSuccess = true;
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());
                    isSuccess = false;
                }

                if (isSuccess)
                    return;
            } while (attempt++ < 3);

            if (!isSuccess)
                State.setState(StateListener.CALENDAR, StateListener.STATE_ERROR);
        }

        /**
         * Unlike calendar and results, team progress is not published through State.setState, and
         * only a thrown exception causes a retry; a null or not-ok reply returns after one pass
         * without touching the stored teams.
         */
        public void updateTeam() {
            boolean isSuccess;
            int attempt = 1;

            do {
                Logger.debug("start team api attempt " + attempt);
                isSuccess = true;

                // Asks the DbState directly instead of the State checks used for calendar and
                // results.
                if (!mState.needUpdateTeam())
                    return;

                try {
                    TeamResponse r = new TeamApi(mContext).getTeams();
                    if (r != null && r.isOk()) {
                        updateDb(r);

                        // сохраняем дату последнего обновления
                        mState.setTeamLastUpdateDt(mState.getServerLastUpdateDt());

                        mDb.update(mState);
                        State.setDbState(mState);
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());
                    isSuccess = false;
                }

                if (isSuccess)
                    return;
            } while (attempt++ < 3);
        }

        /**
         * Follows the same retry and status pattern as updateCalendar under StateListener.RESULT:
         * up to 3 passes, with STATE_ERROR set once all of them fail.
         */
        public void updateResult() {
            int attempt = 1;
            boolean isSuccess = true;

            do {
                Logger.debug("start result api attempt " + attempt);
                isSuccess = false;
                // состояние результатов: 1 — обновляется, 2 — успешно, 3 — ошибка
                State.setState(StateListener.RESULT, StateListener.STATE_LOADING);

                if (!State.needUpdateResult()) {
                    State.setState(StateListener.RESULT, StateListener.STATE_LOADED);
                    return;
                }
                try {
                    ResultResponse r = new ResultApi(mContext).getResult();
                    if (r != null && r.isOk()) {
                        updateDb(r);

                        // сохраняем дату последнего обновления
                        mState.setPilotLastUpdateDt(mState.getServerLastUpdateDt());
                        mState.setResultLastUpdateDt(mState.getServerLastUpdateDt());

                        mDb.update(mState);
                        State.setDbState(mState);
                        State.setState(StateListener.RESULT, StateListener.STATE_LOADED);

                        isSuccess = true;
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());
                    isSuccess = false;
                }

                if (isSuccess)
                    return;
            } while (attempt++ < 3);

            if (!isSuccess)
                State.setState(StateListener.RESULT, StateListener.STATE_ERROR);
        }

        /**
         * Makes a single attempt with no retries. If a language's request fails, nothing is
         * written and the stored news stay.
         */
        public void updateNews() {
            try {
                String[] apiLangs = Prefs.getInstance().getNewsApiLocale();
                List<DbNews> list = new ArrayList<>();

                if (apiLangs == null || apiLangs.length == 0) {
                    return;
                }

                for (String apiLang : apiLangs) {
                    // A "none" entry ends the whole update before anything is written, even if
                    // earlier languages were already fetched.
                    if (apiLang.equals("none"))
                        return;

                    NewsResponse r = new NewsApi(mContext).getData(apiLang);
                    if (r != null && r.isOk()) {
                        List<DbNews> news = r.getNews();
                        if (news != null && news.size() > 0) {
                            // Items from every language are merged into one list and written
                            // together.
                            list.addAll(r.getNews());
                        }
                    } else {
                        return;
                    }
                }

                // Reached only when every language replied ok; an empty merged list clears the
                // stored news.
                updateDb(list);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Replaces the whole calendar table with the reply's items.
         */
        protected void updateDb(CalendarResponse r) {
            mDb.deleteCalendar();
            Logger.debug("delete calendar");
            mDb.addAllCalendars(r.getCalendarItems());
            Logger.debug("add calendars");
        }

        /**
         * Deletes teams and pilots, inserts all teams, then each team's two pilots; the isExists
         * check keeps a pilot who appears in more than one team from being inserted twice.
         */
        protected void updateDb(TeamResponse r) {
            // clear records
            mDb.deleteTeam();
            Logger.debug("delete teams");
            mDb.deletePilot();
            Logger.debug("delete pilots");

            // adding new records
            mDb.addAllTeams(r.getTeamItems());

            Logger.debug("add teams");

            for (DbTeam result : r.getTeamItems()) {
                if (!mDb.isExists(result.getPilot1())) {
                    mDb.add(result.getPilot1());
                }

                if (!mDb.isExists(result.getPilot2())) {
                    mDb.add(result.getPilot2());
                }
            }
        }

        protected void updateDb(ResultResponse r) {
            // clear records
            mDb.deleteResult();
            Logger.debug("delete results");

            // A null or empty result list leaves the result table empty, and the caller still
            // records the update date.
            if (r.getResultItems() == null || r.getResultItems().size() == 0) {
                return;
            }

            // adding new records
            mDb.addAllResults(r.getResultItems());

            Logger.debug("add results");

            for (DbResult result : r.getResultItems()) {
                if (!mDb.isExists(result.getPilot())) {
                    mDb.add(result.getPilot());
                    Logger.debug("add pilot from result");
                }
            }
        }

        /**
         * Replaces all stored news with newNews while carrying over read flags. For example, if
         * stored news id 7 is marked read and newNews contains id 7, the new copy is set read
         * before the table is rewritten.
         */
        protected void updateDb(List<DbNews> newNews) {
            Db db = new Db(mContext);

            // если еще ни одной новости нет, то просто добавляем все
            if (db.getNewsCount() == 0) {
                db.addAllNews(newNews);
            } else {
                // если новости уже есть в бд, то применяем к новым новостям статус "прочитано"
                // если до этого они имели такой же статус
                for (DbNews n: newNews) {
                    n.setRead(db.isRead(n.getId()));
                }
            }

            // записываем все полученные новости в бд
            db.deleteAllNews();
            db.addAllNews(newNews);
        }

        /**
         * Deletes each entry directly under the app's private files directory; File.delete leaves
         * non-empty subdirectories in place.
         */
        protected void delAllFiles() {
            File dir = mContext.getFilesDir();
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        }

        /**
         * Sets one exact wake-up alarm that broadcasts to ReminderReceiver at the time Alarm
         * computes from the next race start, and saves the matching text id for the receiver to
         * show. With no upcoming race nothing is changed.
         */
        private void restartNotify() {

            DbCalendar calendar = new Db(mContext).getNextCalendar();
            if (calendar == null)
                return;

            AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(mContext, ReminderReceiver.class);
            // Request code 0 with an Intent for ReminderReceiver matches the PendingIntent that
            // ReminderReceiver reschedules itself, so each call replaces any earlier reminder
            // alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Alarm alarmHelper = new Alarm(mContext, calendar.getRaceStartDt().getTime());

            alarmMgr.cancel(alarmIntent);

            alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmHelper.getNextAlarm(), alarmIntent);
            Prefs.initializeInstance(mContext);
            Prefs.getInstance().setRemindTextId(alarmHelper.getNotificationTextId());
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra means news are loaded.
        mLoadNews = intent == null || intent.getBooleanExtra("loadNews", true);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Logger.debug("service destroy");

        if (mUpdateDataThread != null) {
            mUpdateDataThread.interrupt();
            mUpdateDataThread = null;
        }
        super.onDestroy();
    }
}
