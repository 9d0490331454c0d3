/*
 * Shows DbNews entries as rows with a title, publication date and description, and greys out the
 * titles of entries already read. getCount, getItem and getItemId read the list passed to the
 * constructor, with getItemId returning the entry's id. markAllRead sets the read flag on every
 * entry in that list and then redraws, which changes the title colors. Rows are inflated through
 * the context cast to Activity, so it must be one.
 */
package com.cyvalia.race.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvalia.race.R;
import com.cyvalia.race.model.DbNews;
import com.cyvalia.race.util.Date;

import java.util.Iterator;
import java.util.List;

public class NewsAdapter extends ArrayAdapter<DbNews> {
  private Context mContext;
  private int mItemLayoutResource;
  private List<DbNews> mNews;
  
  public NewsAdapter(Context context, int resource, List<DbNews> objects) {
    super(context, resource, objects);
    mContext = context;
    mItemLayoutResource = resource;
    mNews = objects;
  }

  public int getCount() {
    return mNews.size();
  }

  public long getItemId(int position) {
    return mNews.get(position).getId();
  }

  public DbNews getItem(int position) {
    return mNews.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    NewsItemHolder holder;
        
    // create the view
    if(row == null) {
      LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
      row = inflater.inflate(mItemLayoutResource, parent, false);
      holder = new NewsItemHolder();
      holder.title = (TextView) row.findViewById(R.id.news_title);
      holder.date = (TextView) row.findViewById(R.id.news_date);
      holder.desc = (TextView) row.findViewById(R.id.news_desc);
      row.setTag(holder);
    } else {
          holder = (NewsItemHolder) row.getTag();
    }
    final DbNews feed = mNews.get(position);

    holder.title.setText(feed.getTitle());
    // Read titles are light gray and unread titles are black; both cases are set because recycled
    // rows carry the previous entry's color.
    if(feed.isRead()) {
      holder.title.setTextColor(mContext.getResources().getColor(R.color.text_light_gray));
    } else {
      holder.title.setTextColor(mContext.getResources().getColor(R.color.global_black));
    }
    holder.date.setText(Date.toCalendarDateTime(feed.getPubDt()));
    holder.desc.setText(feed.getDescription());
    
    return row;
  }
  
  /**
   * Changes the entries in the adapter's own list in place, so any other holder of that same list
   * sees the new flags too.
   */
  public void markAllRead() {
    Iterator<DbNews> iterator = mNews.iterator();
    while(iterator.hasNext()) {
      DbNews news = iterator.next();
      news.setRead(true);
    }
    // Without this call, visible rows would keep their old title colors until they are next
    // redrawn.
    notifyDataSetChanged();
  }
   
  /**
   * Holds the title, date and description views for reuse across binds.
   */
  private static class NewsItemHolder {
    TextView title;
    TextView date;
    TextView desc;
  }
}
