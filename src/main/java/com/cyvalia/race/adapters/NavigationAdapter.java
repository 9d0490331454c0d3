/*
 * Renders a fixed array of NavigationItem entries as menu rows and highlights each row whose
 * position is checked in the ListView passed in. getView inflates a row only when no recycled one
 * is given and keeps its icon and text views in a holder tag. The checked state is read from the
 * list view on each bind, so a row changes color only when it is redrawn, for example after
 * notifyDataSetChanged.
 */
package com.cyvalia.race.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvalia.race.R;

public class NavigationAdapter extends ArrayAdapter<NavigationItem> {
  private Context mContext;
  private int mLayoutId;
  private NavigationItem[] mItems;
  private ListView mListView;
  
  public NavigationAdapter(Context context, int resource, NavigationItem[] objects, ListView lView) {
    super(context, resource, objects);
    mContext = context;
    mLayoutId = resource;
    mItems = objects;
    mListView = lView;
  }
  
  /**
   * Starts with an empty array and no list view, so getCount returns 0.
   */
  public NavigationAdapter(Context context, int resource) {
    this(context, resource, new NavigationItem[0], null);
  }
  
  public int getCount() {
    return(mItems.length);
  }
  
  public NavigationItem getItem(int position) {
    return(mItems[position]);
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    NavigationItemHolder holder;
        
    // create the view
    if(row == null) {
      // Uses the system inflater service, so this context need not be an Activity.
      LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      row = inflater.inflate(mLayoutId, parent, false);
      holder = new NavigationItemHolder();
      holder.mIcon = (ImageView) row.findViewById(R.id.navigation_menu_icon);
      holder.mText = (TextView) row.findViewById(R.id.navigation_menu_item_text);
      row.setTag(holder);
    } else {
      holder = (NavigationItemHolder) row.getTag();
    }
    NavigationItem item = mItems[position];
    holder.mText.setText(item.getText());
    // Both branches set the background, text color and icon, so a recycled row never keeps the
    // look of its previous position.
    if(mListView.isItemChecked(position)) {
      row.setBackgroundColor(mContext.getResources().getColor(R.color.global_red));
      holder.mText.setTextColor(mContext.getResources().getColor(R.color.global_white));
      holder.mIcon.setImageResource(item.getSelectedIconResourceId());
    } else {
      row.setBackgroundColor(mContext.getResources().getColor(R.color.global_white));
      holder.mText.setTextColor(mContext.getResources().getColor(R.color.navigation_menu_text));
      holder.mIcon.setImageResource(item.getIconResourceId());
    }
    return(row);
  }
  
  /**
   * Keeps the row's icon and text views in the row tag for reuse.
   */
  private class NavigationItemHolder {
    ImageView mIcon;
    TextView mText;
  }
}
