/*
 * Holds one news item read from or written to the news table. fromCursor builds an instance from a
 * cursor row, the setters fill one by hand, and createTable and dropTable supply the SQL for the
 * table. Publication and add times are kept as Date values, and getPubDts and getAddDts turn them
 * back into ISO text.
 */
package com.cyvalia.race.model;

import android.database.Cursor;

import java.util.Date;

public class DbNews extends DbTable {
    public static final String TABLE_NAME = "news";

    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_DESC = "desc";
    public static final String KEY_LINK = "link";
    public static final String KEY_PUB_DTS = "pub_dts";
    public static final String KEY_ADD_DTS = "add_dts";
    public static final String KEY_IS_READ = "is_read";

    /**
     * Same seven keys in the same order as the columns in createTable.
     */
    static final String[] COLUMNS = new String[]{KEY_ID, KEY_TITLE, KEY_DESC, KEY_LINK, KEY_PUB_DTS, KEY_ADD_DTS, KEY_IS_READ};

    int mId;
    String mTitle;
    String mDescription;
    String mLink;
    Date mPubDt;
    Date mAddDt;
    /**
     * Stored in an INTEGER column; fromCursor maps it back to a boolean.
     */
    boolean mIsRead;

    public DbNews() {

    }

    public static DbNews fromCursor(Cursor cursor) {
        DbNews feed = new DbNews();
        feed.mId = getInt(cursor, KEY_ID);
        feed.mTitle = getString(cursor, KEY_TITLE);
        feed.mDescription = getString(cursor, KEY_DESC);
        feed.mLink = getString(cursor, KEY_LINK);
        // Both timestamps are read with getDateTime, whereas the other tables use getDate.
        feed.mPubDt = getDateTime(cursor, KEY_PUB_DTS);
        feed.mAddDt = getDateTime(cursor, KEY_ADD_DTS);
        // Only the value 1 counts as read; 0, or any other number such as 2, gives false.
        feed.mIsRead = getInt(cursor, KEY_IS_READ) == 1;
        return feed;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLink() {
        return mLink;
    }

    public Date getPubDt() {
        return mPubDt;
    }

    public String getPubDts() {
        return com.cyvalia.race.util.Date.toIsoDateTime(mPubDt);
    }
    
    public Date getAddDt() {
        return mAddDt;
    }
    
    public String getAddDts() {
        return com.cyvalia.race.util.Date.toIsoDateTime(mAddDt);
    }

    public boolean isRead() {
        return mIsRead;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public void setPubDt(Date val) {
        mPubDt = val;
    }

    public void setAddDt(Date val) {
        mAddDt = val;
    }

    public void setRead(boolean val) {
        mIsRead = val;
    }

    @Override
    String createTable() {
        // The seven placeholders after the table name take the seven keys passed below, in order.
        // is_read is typed INTEGER so it can hold the 0 or 1 flag.
        final String query = "CREATE TABLE %s ( %s INTEGER PRIMARY KEY, %s TEXT, "
                + "%s TEXT, %s TEXT, %s DATE,%s DATE, %s INTEGER)";

        return String.format(query, TABLE_NAME, KEY_ID, KEY_TITLE, KEY_DESC, KEY_LINK, KEY_PUB_DTS, KEY_ADD_DTS, KEY_IS_READ);
    }

    @Override
    String dropTable() {
        return dropTable(TABLE_NAME);
    }

    @Override
    public String toString() {
        // Prints only the title, description and link; the id, dates and read flag are left out.
        return String.format("%s %s %s", mTitle, mDescription, mLink);
    }
}
