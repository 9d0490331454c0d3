/*
 * Binds a list of DbCalendar records to list rows, one row per record. getCount, getItem and
 * getItemId all read the list given to the constructor, and getItemId reports the record's own id
 * instead of the row position. getView reuses a recycled row when the list supplies one and keeps
 * its child views in a CalendarItemHolder stored as the row tag. It then fills in the number,
 * flag, country, date range and a state icon. The context must be an Activity because rows are
 * inflated through its layout inflater.
 */
package com.cyvalia.race.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvalia.race.R;
import com.cyvalia.race.model.DbCalendar;
import com.cyvalia.race.tasks.ImageOverrideTask;
import com.cyvalia.race.util.Date;

import java.io.File;
import java.util.List;

public class CalendarAdapter extends ArrayAdapter<DbCalendar> {
  private Context                mContext;
  private int                    mItemLayoutResource;
  private List<DbCalendar>       mCalendars;

  public CalendarAdapter(Context context, int resource, List<DbCalendar> objects) {
    super(context, resource, objects);
    mContext = context;
    mItemLayoutResource = resource;
    mCalendars = objects;
  }

  public long getItemId(int position) {
    return mCalendars.get(position).getId();
  }

  public int getCount() {
    return mCalendars.size();
  }

  /**
   * Returns the live list shown by the adapter rather than a copy, so changes made through it
   * appear once notifyDataSetChanged is called.
   */
  public synchronized List<DbCalendar> getItems() {
    return mCalendars;
  }

  public DbCalendar getItem(int position) {
    return mCalendars.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    final CalendarItemHolder holder;
        
    // create the view
    if(row == null) {
      // The cast throws ClassCastException if the adapter was built with a non-Activity context.
      LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
      row = inflater.inflate(mItemLayoutResource, parent, false);
      holder = new CalendarItemHolder();
      holder.mNum = (TextView) row.findViewById(R.id.calendar_item_num);
      holder.mFlag = (ImageView) row.findViewById(R.id.calendar_country_flag);
      holder.mCountry = (TextView) row.findViewById(R.id.calendar_text_country);
      holder.mPeriod = (TextView) row.findViewById(R.id.calendar_text_period);
      holder.mState = (ImageView) row.findViewById(R.id.calendar_image_state);
      row.setTag(holder);
    } else {
      holder = (CalendarItemHolder) row.getTag();
    }
    
    final DbCalendar calendar = mCalendars.get(position);
    holder.mNum.setText(String.valueOf(calendar.getNum()));
    if(calendar.getFlagFile() != null) {
      holder.mFlag.setImageURI(Uri.fromFile(new File(calendar.getFlagFile())));
      // An empty drawable means the local flag file could not be loaded, so a task is started with
      // the record's HTTP flag value.
      if(holder.mFlag.getDrawable() == null) {
        new ImageOverrideTask(mContext).execute(calendar.getFlagHttp());
      }
    } else {
      // Clearing here matters because a recycled row would otherwise keep the previous record's
      // flag.
      holder.mFlag.setImageBitmap(null);
    }
    holder.mCountry.setText(calendar.getRaceCountry());
    // The period is the two formatted dates joined by " - ": if the start and end format as A and
    // B, the text is "A - B".
    holder.mPeriod.setText(Date.toCalendarDate(calendar.getPeriodStartDt()) + " - " + Date.toCalendarDate(calendar.getPeriodEndDt()));
    // PREVIOUS gets a check icon and NEXT gets a timer icon, while FEATURE and any other state
    // clear the image so a recycled row shows no stale icon.
    switch(calendar.getState()) {
      case DbCalendar.PREVIOUS:
        holder.mState.setImageResource(R.drawable.icon_256_check_01);
        break;
      case DbCalendar.NEXT:
        holder.mState.setImageResource(R.drawable.icon_256_timer_01);
        break;
      case DbCalendar.FEATURE:
          holder.mState.setImageBitmap(null);
          break;
      default:
          holder.mState.setImageBitmap(null);
          break;
    }
    return (row);
  }
  
  /**
   * Holds the row's child views so findViewById runs once per inflated row rather than on every
   * bind.
   */
  private static class CalendarItemHolder {
    TextView mNum;
    ImageView mFlag;
    TextView mCountry;
    TextView mPeriod;
    ImageView mState;
  }
}
