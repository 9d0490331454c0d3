/*
 * Shows race results as rows of position, pilot, team and points, using the same DbRaceResult type
 * as the qualification list but with an extra points column. The constructor's list drives
 * getCount, getItem and getItemId, and getItemId returns the result's pilot id. getView inflates a
 * row through the Activity context only when no recycled row is given, then fills it from the
 * result at that position.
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

public class RaceSkillAdapter extends ArrayAdapter<DbRaceResult> {
  private Context               mContext;
  private int                   mItemLayoutResource;
  private List<DbRaceResult>    mRaceResults;
  
  public RaceSkillAdapter(Context context, int resource, List<DbRaceResult> objects) {
    super(context, resource, objects);
    mContext = context;
    mItemLayoutResource = resource;
    mRaceResults = objects;
  }
  
  public long getItemId(int position) {
    return mRaceResults.get(position).getPilotId();
  }
  
  public int getCount() {
    return mRaceResults.size();
  }

  public DbRaceResult getItem(int position) {
    return mRaceResults.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    RaceSkillItemHolder holder;
        
    // create the view
    if(row == null) {
      LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
      row = inflater.inflate(mItemLayoutResource, parent, false);
      holder = new RaceSkillItemHolder();
      holder.mPosition = (TextView) row.findViewById(R.id.race_skill_item_num);
      holder.mPilotName = (TextView) row.findViewById(R.id.race_skill_item_pilot);
      holder.mTeamName = (TextView) row.findViewById(R.id.race_skill_item_team);
      // If the inflated layout lacks any of these ids, findViewById returns null and the later
      // setText call throws.
      holder.mPoints = (TextView) row.findViewById(R.id.rece_skill_item_points);
      row.setTag(holder);
    } else {
          holder = (RaceSkillItemHolder) row.getTag();
    }
    final DbRaceResult skills = mRaceResults.get(position);
    holder.mPosition.setText(String.valueOf(skills.getPosition()));
    holder.mPilotName.setText(skills.getPilotName());
    holder.mTeamName.setText(skills.getTeamName());
    // Points are converted with String.valueOf, so a value of 25 shows as "25" instead of being
    // looked up as a resource id.
    holder.mPoints.setText(String.valueOf(skills.getPoints()));
    return row;
  }
   
  /**
   * Keeps the four text views in the row tag.
   */
  private static class RaceSkillItemHolder {
    TextView mPosition;
    TextView mPilotName;
    TextView mTeamName;
    TextView mPoints;
  }
}
