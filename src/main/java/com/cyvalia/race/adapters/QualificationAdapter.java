/*
 * Lists qualification results as rows showing position, pilot name and team name. The list passed
 * in backs getCount, getItem and getItemId. getItemId returns the result's pilot id rather than
 * the position, so two results for the same pilot would share an id. getView inflates through the
 * Activity context and keeps the three text views in a QItemHolder tag.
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
import com.cyvalia.race.model.DbRaceResult;

import java.util.List;

public class QualificationAdapter extends ArrayAdapter<DbRaceResult> {
  private Context mContext;
  private int mItemLayoutResource;
  private List<DbRaceResult> mQualifications;
  
  public QualificationAdapter(Context context, int resource, List<DbRaceResult> objects) {
    super(context, resource, objects);
    mContext = context;
    mItemLayoutResource = resource;
    mQualifications = objects;
  }
  
  public long getItemId(int position) {
    return mQualifications.get(position).getPilotId();
  }

  public int getCount() {
    return mQualifications.size();
  }

  public DbRaceResult getItem(int position) {
    return mQualifications.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    QItemHolder holder;
        
    // create the view
    if(row == null) {
      LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
      row = inflater.inflate(mItemLayoutResource, parent, false);
      holder = new QItemHolder();
      holder.mPosition = (TextView) row.findViewById(R.id.race_grand_prix_item_num);
      holder.mPilotName = (TextView) row.findViewById(R.id.race_grand_prix_item_pilot);
      holder.mTeamName = (TextView) row.findViewById(R.id.race_grand_prix_item_team);
      row.setTag(holder);
    } else {
      holder = (QItemHolder) row.getTag();
    }
    final DbRaceResult q = mQualifications.get(position);
    // A position of 3 becomes the text "3"; passing the int straight to setText would be treated
    // as a string resource id.
    holder.mPosition.setText(String.valueOf(q.getPosition()));
    holder.mPilotName.setText(q.getPilotName());
    holder.mTeamName.setText(q.getTeamName());
    return row;
  }
  
  /**
   * Holds the three text views so recycled rows skip findViewById.
   */
  private static class QItemHolder {
    TextView mPosition;
    TextView mPilotName;
    TextView mTeamName;
  }
}
