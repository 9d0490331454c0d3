/*
 * Stores the app's race data (calendar, pilots, teams, results, news and a sync state row) in a
 * local SQLite database and turns query rows into model objects through their fromCursor
 * factories. Each model class supplies its own create and drop statements, and any version change
 * drops and rebuilds every table. Bulk loaders insert a whole list inside one transaction, update
 * methods rewrite a few columns of the row with the matching id, and delete methods clear an
 * entire table. Every public data method is synchronized on this helper and closes the database
 * before returning, so callers never hold a connection between calls. Standings and result lists
 * take their positions from query order, and calendar reads label past and upcoming races against
 * the device clock.
 */
package com.cyvalia.race.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import com.cyvalia.race.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Db extends SQLiteOpenHelper {
    /**
     * File name handed to SQLiteOpenHelper, so it lives in the app's private database directory.
     */
    static final String DATABASE_NAME = "rr.db";
    /**
     * Raising this number runs onUpgrade on the next open, which drops every table, so all cached
     * rows are lost until they are loaded again.
     */
    static final int DATABASE_VERSION = 17;

    /**
     * A null cursor factory makes queries return the platform's default cursors.
     */
    public Db(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug("Create database");
        // Runs only when the database file does not exist yet; all six tables are created, and the
        // queries below join pilots, teams and results by id.
        db.execSQL(new DbCalendar().createTable());
        db.execSQL(new DbPilot().createTable());
        db.execSQL(new DbTeam().createTable());
        db.execSQL(new DbResult().createTable());
        db.execSQL(new DbState().createTable());
        db.execSQL(new DbNews().createTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug("Update database");
        // No data is migrated: each table is dropped and onCreate rebuilds an empty schema,
        // whatever the old and new versions are.
        db.execSQL(new DbCalendar().dropTable());
        db.execSQL(new DbPilot().dropTable());
        db.execSQL(new DbTeam().dropTable());
        db.execSQL(new DbResult().dropTable());
        db.execSQL(new DbState().dropTable());
        db.execSQL(new DbNews().dropTable());
        onCreate(db);
    }

    public synchronized List<DbPilot> getAllPilots() {
        List<DbPilot> pilots = new ArrayList<DbPilot>();
        // Left joins keep pilots without a team or without any results; for such a pilot the sum
        // is null, and SQLite sorts nulls below any number, so they end up at the bottom of the
        // descending order.
        String sql = "select p.id, p.photo_http, p.photo_file, p.name, t.name as team_name, p.country, p.birthday, sum(r.race_points) as points from pilots p left join teams t on p.team_id=t.id left join results r on p.id=r.pilot_id group by p.id, p.photo_http, p.photo_file, p.name, p.country order by points desc";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.moveToFirst()) {
            // Positions follow row order only, so equal totals still get distinct places; pilots
            // with 25, 25 and 18 points become 1, 2 and 3.
            int position = 1;
            do {
                DbPilot pilot = DbPilot.fromCursor(cursor);
                pilot.setPosition(position++);
                pilots.add(pilot);
            } while (cursor.moveToNext());
            db.close();
        } else {
            db.close();
        }
        cursor.close();
        return pilots;
    }

    public synchronized DbPilot getPilotById(int id) {
        DbPilot pilot = null;
        // Unlike the standings query this one also reads team_id and debut but no points, so the
        // returned pilot has no total.
        String sql = "select p.id, p.team_id, p.photo_http, p.photo_file, p.name, p.country, t.name as team_name, p.birthday, p.debut from pilots p left join teams t on p.team_id=t.id where p.id=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(id) });
        if (cursor != null && cursor.moveToFirst()) {
            pilot = DbPilot.fromCursor(cursor);
            db.close();
        } else {
            db.close();
        }
        cursor.close();
        return pilot;
    }

    public synchronized void add(DbPilot pilot) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The caller's id is stored as given rather than letting SQLite assign one, which keeps
        // the link from teams and results by pilot id.
        values.put("id", pilot.getId());
        values.put("team_id", pilot.getTeamId());
        values.put("birthday", pilot.getIsoBirthdayDts());
        values.put("country", pilot.getCountry());
        values.put("debut", pilot.getDebut());
        values.put("name", pilot.getName());
        values.put("photo_http", pilot.getPhotoHttp());
        values.put("photo_file", pilot.getPhotoFile());
        db.insert("pilots", null, values);
        db.close();
    }

    public synchronized void update(DbPilot pilot) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("photo_file", pilot.getPhotoFile());
        // Only photo_file is rewritten; every other pilot column keeps the value written by add.
        db.update("pilots", values, "id =? ", new String[] { String.valueOf(pilot.getId()) });
        db.close();
    }

    public synchronized void deletePilot() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row in pilots.
        db.delete("pilots", null, null);
        db.close();
    }

    public synchronized boolean isExists(DbPilot pilot) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts rows with the pilot's id; any count above zero means the id is already stored.
        long count = DatabaseUtils.queryNumEntries(db, "pilots", " id =?", new String[] { String.valueOf(pilot.getId()) });
        db.close();
        return count != 0;
    }

    public synchronized List<DbTeam> getAllTeams() {
        List<DbTeam> teams = new ArrayList<DbTeam>();
        // Same approach as the pilot standings, but points are summed over every result row that
        // carries the team's id, so one team total covers both of its pilots.
        String sql = "select t.id, t.country, t.name, t.flag_http, t.flag_file, t.logo_http, t.logo_file, sum(r.race_points) as total_points from teams t left join results r on r.team_id=t.id group by t.id, t.country, t.name, t.flag_http, t.flag_file, t.logo_http, t.logo_file order by total_points desc";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null && cursor.moveToFirst()) {
            int position = 1;
            do {
                DbTeam team = DbTeam.fromCursor(cursor);
                team.setPosition(position++);
                teams.add(team);
            } while (cursor.moveToNext());
            db.close();
        } else {
            db.close();
        }
        cursor.close();

        return teams;
    }

    public synchronized DbTeam getTeamById(int id) {
        DbTeam dbTeam = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("teams", DbTeam.COLUMNS, " id = ?", new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            dbTeam = DbTeam.fromCursor(cursor);
            // Closed before the pilot lookups, which close the database.
            cursor.close();
            // Each lookup re-enters this synchronized helper, which is allowed because Java
            // monitors are reentrant; an unknown pilot id leaves that pilot null.
            dbTeam.setPilot1(getPilotById(dbTeam.getPilot1Id()));
            dbTeam.setPilot2(getPilotById(dbTeam.getPilot2Id()));
            db.close();
        } else {
            cursor.close();
            db.close();
        }

        return dbTeam;
    }

    public synchronized List<DbTeam> getTeamFlags() {
        List<DbTeam> teams = new ArrayList<DbTeam>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Only teams with no flag file yet are returned, and fromCursor receives just these five
        // columns, so name, country and points stay unset on the results.
        Cursor cursor = db.query("teams", new String[] { "id", "logo_http", "logo_file", "flag_http", "flag_file" }, " flag_file is null ", null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                teams.add(DbTeam.fromCursor(cursor));
            } while (cursor.moveToNext());
            db.close();
        } else {
            db.close();
        }
        cursor.close();

        return teams;
    }

    public synchronized void addAllTeams(List<DbTeam> teams) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Inside the transaction nothing is visible to other connections until endTransaction, and
        // without setTransactionSuccessful every insert is rolled back.
        db.beginTransaction();
        try {
            for (DbTeam team : teams) {
                ContentValues values = new ContentValues();
                values.put("id", team.getId());
                // Pilot ids go into id_d1 and id_d2, the columns getTeamById reads back through
                // getPilot1Id and getPilot2Id.
                values.put("id_d1", team.getPilot1Id());
                values.put("id_d2", team.getPilot2Id());
                values.put("bolid_name", team.getBolidName());
                values.put("country", team.getCountry());
                values.put("flag_http", team.getFlagHttp());
                values.put("flag_file", team.getFlagFile());
                values.put("headquarters", team.getHeadquarters());
                values.put("logo_http", team.getLogoHttp());
                values.put("logo_file", team.getLogoFile());
                values.put("name", team.getName());
                values.put("engine", team.getEngine());
                values.put("motor", team.getMotor());
                // SQLiteDatabase.insert does not throw on a constraint failure; it logs the error
                // and returns -1, so such a row is left out while the rest still commit.
                db.insert("teams", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            // Runs even when an insert throws; in that case the success flag was never set and the
            // batch is rolled back.
            db.endTransaction();
            db.close();
        }
    }

    public synchronized void update(DbTeam team) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the two file columns change, so remote URLs and team details stay as inserted.
        values.put("flag_file", team.getFlagFile());
        values.put("logo_file", team.getLogoFile());
        db.update("teams", values, "id = ?", new String[] { String.valueOf(team.getId()) });
        db.close();
    }

    public synchronized void deleteTeam() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("teams", null, null);
        db.close();
    }

    public synchronized List<DbCalendar> getAllCalendar() {
        List<DbCalendar> calendars = new ArrayList<DbCalendar>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Ordered by period_start, which addAllCalendars writes in ISO form so that text order
        // matches date order; the running number therefore counts rounds in date order.
        Cursor cursor = db.query("calendars", DbCalendar.COLUMNS, null, null, null, null, "period_start", null);
        if (cursor != null && cursor.moveToFirst()) {
            int num = 1;
            do {
                DbCalendar dbCalendar = DbCalendar.fromCursor(cursor);
                dbCalendar.mNum = num++;
                calendars.add(dbCalendar);
            } while (cursor.moveToNext());
            db.close();

            // mark finished races and the first one that is not over yet
            if (calendars.size() > 0) {
                // Device time, so a wrong system clock shifts which races count as finished.
                long today = new Date().getTime();
                for (int i=0; i<calendars.size(); i++) {
                    DbCalendar c = calendars.get(i);
                    // A race whose start could not be read, e.g. one at "GMT +5:30", is skipped.
                    if (c.getRaceStartDts() == null) {
                        continue;
                    }
                    // A race is treated as over two hours after its start; for a start at 14:00,
                    // 15:00 is still within it and 16:30 is past it.
                    long raceEnd = c.getRaceStartDt().getTime() + DateUtils.HOUR_IN_MILLIS*2;
                    // Every race that ended before now is marked PREVIOUS as the sorted list is
                    // walked.
                    if (today > raceEnd) {
                        c.mState = DbCalendar.PREVIOUS;
                    }
                    // The first race that has not ended becomes NEXT and the loop stops, so later
                    // races keep their default state; at 15:00 a race that started at 14:00 is
                    // NEXT because it ends at 16:00. A race ending exactly now gets neither label.
                    if (raceEnd > today) {
                        c.mState = DbCalendar.NEXT;
                        break;
                    }
                }
            }

        } else {
            db.close();
        }
        cursor.close();
        return calendars;
    }

    public synchronized DbCalendar getCalendarById(int id) {
        DbCalendar dbRace = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("calendars", DbCalendar.COLUMNS, " id = ?", new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            dbRace = DbCalendar.fromCursor(cursor);
            db.close();
        } else {
            db.close();
        }
        cursor.close();

        return dbRace;
    }

    public synchronized DbCalendar getNextCalendar() {
        // Reuses the ordered and labelled list; the nested synchronized call is allowed because
        // the lock is already held by this thread.
        List<DbCalendar> calendarList = getAllCalendar();
        if (calendarList == null || calendarList.size() == 0) {
            return null;
        }

        DbCalendar next = null;
        long today = new Date().getTime();
        // One day of lead time: a race is picked only if it starts more than 24 hours from now.
        long minRemindTimeout = DateUtils.DAY_IN_MILLIS;
        for (DbCalendar c : calendarList) {
            if (c.getRaceStartDts() == null) {
                continue;
            }
            // Despite its name this value is the start minus one day; a race starting in 30 hours
            // gives 6 hours ahead of now and is returned, one starting in 20 hours is skipped in
            // favour of the following race.
            long raceEnd = c.getRaceStartDt().getTime()  - minRemindTimeout;
            if (raceEnd > today) {
                next = c;
                break;
            }
        }

        // Null when no remaining race starts more than a day ahead, or when the table is empty.
        return next;
    }

    public synchronized void addAllCalendars(List<DbCalendar> calendars) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (DbCalendar calendar : calendars) {
                ContentValues values = new ContentValues();
                values.put("id", calendar.getId());
                values.put("race_country", calendar.getRaceCountry());
                values.put("race_city", calendar.getRaceCity());
                // Dates are stored as ISO text so that the period_start ordering used by
                // getAllCalendar sorts chronologically.
                values.put("period_start", com.cyvalia.race.util.Date.toIsoDate(calendar.getPeriodStartDt()));
                values.put("date_end", com.cyvalia.race.util.Date.toIsoDate(calendar.getPeriodEndDt()));
                // The race start is stored as the model's own string, which later reads parse back
                // into a Date.
                values.put("race_start_dts", calendar.getRaceStartDts());
                values.put("flag_http", calendar.getFlagHttp());
                values.put("flag_file", calendar.getFlagFile());
                values.put("track_name", calendar.getTrackName());
                values.put("track_length", calendar.getTrackLength());
                values.put("laps_count", calendar.getLapsCount());
                values.put("track_img_http", calendar.getTrackImageHttp());
                values.put("track_img_file", calendar.getTrackImageFile());
                db.insert("calendars", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public synchronized void update(DbCalendar calendar) {
        ContentValues values = new ContentValues();
        values.put("flag_file", calendar.getFlagFile());
        // Only the two downloaded-file columns change; remote URLs and race details stay as
        // inserted.
        values.put("track_img_file", calendar.getTrackImageFile());
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("calendars", values, "id = ?", new String[] { String.valueOf(calendar.getId()) });
        db.close();
    }

    public synchronized void deleteCalendar() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("calendars", null, null);
        db.close();
    }

    public synchronized void addAllResults(List<DbResult> results) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (DbResult result : results) {
                ContentValues values = new ContentValues();
                // Each result row ties one pilot and team to one calendar entry; both points and
                // the qualification and race places are read back by the standings and per-race
                // lists.
                values.put("calendar_id", result.getCalendarId());
                values.put("pilot_id", result.getPilotId());
                values.put("team_id", result.getTeamId());
                values.put("race_points", result.getPoints());
                values.put("race_position", result.getRacePosition());
                values.put("qualification", result.getQualification());
                db.insert("results", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public synchronized void deleteResult() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("results", null, null);
        db.close();
    }

    public synchronized List<DbRaceResult> getQualificationList(int calendarId) {
        List<DbRaceResult> qualifications = new ArrayList<DbRaceResult>();
        // Rows with a qualification of zero or below are excluded, and places come from the sort,
        // so stored qualification values 1, 2 and 4 are shown as positions 1, 2 and 3.
        String sql = "select p.id as pilot_id, p.name as pilot_name, t.name as team_name from results r left join pilots p on r.pilot_id=p.id left join teams t on r.team_id=t.id where r.calendar_id = ? and r.qualification > 0 order by r.qualification";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(calendarId) });
        if (cursor != null && cursor.moveToFirst()) {
            int position = 1;
            do {
                DbRaceResult q = DbRaceResult.fromCursor(cursor);
                q.setPosition(position++);
                qualifications.add(q);
            } while (cursor.moveToNext());
            db.close();
        } else {
            db.close();
        }
        cursor.close();
        return qualifications;
    }

    public synchronized List<DbRaceResult> getRaceSkillList(int calendarId) {
        List<DbRaceResult> results = new ArrayList<DbRaceResult>();
        // Only rows with a positive race_position are listed, in finishing order; no position is
        // assigned here, the aliased position column is passed to fromCursor instead.
        String sql = "select p.id as pilot_id, r.race_position as position, p.name as pilot_name, t.name as team_name, r.race_points as points from results r left join pilots p on r.pilot_id=p.id left join teams t on r.team_id=t.id where r.calendar_id = ? and r.race_position > 0 order by r.race_position";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(calendarId) });
        if (cursor != null && cursor.moveToFirst()) {
            do {
                DbRaceResult q = DbRaceResult.fromCursor(cursor);
                results.add(q);
            } while (cursor.moveToNext());
            db.close();
        } else {
            db.close();
        }
        cursor.close();
        return results;
    }

    public synchronized void addAllNews(List<DbNews> news) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Sorts the caller's list in place, newest add date first; a null add date on any entry
        // makes compareTo throw before any insert happens.
        Collections.sort(news, new Comparator<DbNews>() {
            @Override
            public int compare(DbNews lhs, DbNews rhs) {
                return rhs.getAddDt().compareTo(lhs.getAddDt());
            }
        });

        db.beginTransaction();
        // only the newest entries are stored
        int addMax = 100;
        try {
            // With 150 entries only the 100 newest by add date are inserted; the remaining 50 are
            // dropped.
            for (int i = 0; i < addMax && i < news.size(); i++) {
                ContentValues values = new ContentValues();
                DbNews n = news.get(i);
                values.put("id", n.getId());
                values.put("title", n.getTitle());
                values.put("desc", n.getDescription());
                values.put("link", n.getLink());
                values.put("pub_dts", n.getPubDts());
                values.put("add_dts", n.getAddDts());
                // The read flag is stored as 1 or 0, the values getNotReadNewsCount compares
                // against.
                values.put("is_read", n.isRead()?1:0);
                db.insert("news", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
        Logger.debug(news.size()+" news added");
    }

    public synchronized void deleteAllNews() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("news", null, null);
        db.close();
    }

    public synchronized List<DbNews> getAllNews() {
        List<DbNews> news = new ArrayList<DbNews>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Unlike addAllNews, which picks entries by add date, reads are ordered by publication
        // date, newest first.
        Cursor cursor = db.query("news", DbNews.COLUMNS, null, null, null, null, " pub_dts desc ", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                news.add(DbNews.fromCursor(cursor));
            } while (cursor.moveToNext());
            db.close();
        } else {
            db.close();
        }
        cursor.close();
        return news;
    }

    public synchronized List<DbNews> getAllNewsOnlyId() {
        List<DbNews> news = new ArrayList<DbNews>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Only the id column is read, so each returned entry carries just its id.
        Cursor cursor = db.query("news", new String[] { "id" }, null, null, null, null, " pub_dts desc ", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                news.add(DbNews.fromCursor(cursor));
            } while (cursor.moveToNext());
            db.close();
        } else {
            db.close();
        }
        cursor.close();
        return news;
    }

    public synchronized DbNews getNewsById(int newsId) {
        DbNews news = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("news", DbNews.COLUMNS, " id = ?", new String[] { String.valueOf(newsId) }, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            news = DbNews.fromCursor(cursor);
            db.close();
        } else {
            db.close();
        }
        cursor.close();
        return news;
    }

    public synchronized long getNewsCount() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Counts every row in news with no filter.
        long count = DatabaseUtils.queryNumEntries(db, "news");
        db.close();
        return count;
    }

    public synchronized boolean isExists(DbNews news) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Same existence check as for pilots, keyed on the news id.
        long count = DatabaseUtils.queryNumEntries(db, "news", " id =?", new String[] { String.valueOf(news.getId()) });
        db.close();
        return count != 0;
    }

    public synchronized boolean isRead(int id) {
        boolean isRead = false;
        SQLiteDatabase db = this.getReadableDatabase();
        // Reads only is_read and builds a DbNews from that single column; a missing id yields
        // false.
        Cursor cursor = db.query("news", new String[] { "is_read" }, " id = ?", new String[] { String.valueOf(id) }, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            DbNews news = DbNews.fromCursor(cursor);
            db.close();
            isRead = news.isRead();
        } else {
            db.close();
        }
        cursor.close();
        return isRead;
    }

    public synchronized void update(DbNews news) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the read flag changes, for the entry with this id.
        values.put("is_read", news.isRead()?"1":"0");
        db.update("news", values, "id = ?", new String[] { String.valueOf(news.getId()) });
        db.close();
    }

    public synchronized void markAllNewsAsRead() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_read", "1");
        // A null where clause updates every row, including entries that were already read.
        db.update("news", values, null, null);
        db.close();
    }

    public synchronized int getNotReadNewsCount() {
        int notReadCount = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts rows whose flag is 0; rows marked as read are left out.
        String query = "select count(*) from news where is_read = 0";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            notReadCount = cursor.getInt(0);
            db.close();
        } else {
            db.close();
        }
        cursor.close();
        return notReadCount;
    }

    @SuppressWarnings("unused")
    public synchronized DbState getState() {
        DbState state = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // No filter or ordering, so the first row the query returns is used; null when the table
        // is empty.
        Cursor cursor = db.query("states", DbState.COLUMNS, null, null, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            state = DbState.fromCursor(cursor);
            db.close();
        } else {
            db.close();
        }
        cursor.close();
        return state;
    }

    public synchronized void add(DbState state) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", state.getId());
        values.put("pilot_last_update_dts", state.getPilotLastUpdateDts());
        values.put("team_last_update_dts", state.getTeamLastUpdateDts());
        values.put("calendar_last_update_dts", state.getCalendarLastUpdateDts());
        values.put("result_last_update_dts", state.getResultLastUpdateDts());
        // The state's server update time is written to the server_last_init_dts column.
        values.put("server_last_init_dts", state.getServerLastUpdateDts());
        db.insert("states", null, values);
        db.close();
    }

    public synchronized void update(DbState state) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", state.getId());
        values.put("pilot_last_update_dts", state.getPilotLastUpdateDts());
        values.put("team_last_update_dts", state.getTeamLastUpdateDts());
        values.put("calendar_last_update_dts", state.getCalendarLastUpdateDts());
        values.put("result_last_update_dts", state.getResultLastUpdateDts());
        values.put("server_last_init_dts", state.getServerLastUpdateDts());
        // The id is written back unchanged and also used to match the row, so an id with no stored
        // row changes nothing.
        db.update("states", values, "id = ?", new String[] { String.valueOf(state.getId()) });
        db.close();
    }

    public synchronized void deleteState() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears every state row; getState then returns null until add stores a new one.
        db.delete("states", null, null);
        db.close();
    }

}
