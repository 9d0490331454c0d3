/*
 * Binds DbTeam records to team standings rows with a flag, name, country, position and total
 * points. getCount, getItem and getItemId read the list handed to the constructor, with getItemId
 * giving the team's id, and getItems returns that same list. getView reuses a recycled row through
 * its TeamItemHolder tag. It loads the flag from a local file path and starts a task with the HTTP
 * flag value when the file gives no image. The context is cast to Activity to get the inflater.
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
import com.cyvalia.race.model.DbTeam;
import com.cyvalia.race.tasks.ImageOverrideTask;

import java.io.File;
import java.util.List;

public class TeamAdapter extends ArrayAdapter<DbTeam> {
    private Context              mContext;
  private int                  mItemLayoutResource;
  private List<DbTeam>         mTeams;
  
    public TeamAdapter(Context context, int resource, List<DbTeam> objects) {
    super(context, resource, objects);
    mContext = context;
    mItemLayoutResource = resource;
    mTeams = objects;
  }

  public long getItemId(int position) {
    return mTeams.get(position).getId();
  }

  public int getCount() {
    return mTeams.size();
  }

  /**
   * Returns the displayed list itself, so changes made through it appear after
   * notifyDataSetChanged.
   */
  public synchronized List<DbTeam> getItems() {
    return mTeams;
  }

  public DbTeam getItem(int position) {
    return mTeams.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    TeamItemHolder holder;
        
    // create the view
    if(row == null) {
      LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
      row = inflater.inflate(mItemLayoutResource, parent, false);
      holder = new TeamItemHolder();
      holder.mFlag = (ImageView) row.findViewById(R.id.team_item_flag);
      holder.mName = (TextView) row.findViewById(R.id.team_item_name);
      holder.mCountry = (TextView) row.findViewById(R.id.team_item_country);
      holder.mPosition = (TextView) row.findViewById(R.id.team_item_num);
      holder.mPoints = (TextView) row.findViewById(R.id.team_item_points);
      row.setTag(holder);
    } else {
          holder = (TeamItemHolder) row.getTag();
    }
    
    final DbTeam calendar = mTeams.get(position);
    // A missing flag path clears the image, which keeps a recycled row from showing another team's
    // flag.
    if(calendar.getFlagFile() != null) {
      holder.mFlag.setImageURI(Uri.fromFile(new File(calendar.getFlagFile())));
      // No drawable after setImageURI means the local file could not be loaded, so the task is
      // started with the HTTP flag value.
      if(holder.mFlag.getDrawable() == null) {
        new ImageOverrideTask(mContext).execute(calendar.getFlagHttp());
      }
    } else {
      holder.mFlag.setImageBitmap(null);
    }
    holder.mName.setText(calendar.getName());
    holder.mCountry.setText(calendar.getCountry());
    // Position and points go through String.valueOf so that setText does not treat them as
    // resource ids.
    holder.mPosition.setText(String.valueOf(calendar.getPosition()));
    holder.mPoints.setText(String.valueOf(calendar.getTotalPoints()));
    return row;
  }
  
  private static class TeamItemHolder {
    TextView mPosition;
    ImageView mFlag;
    TextView mName;
    TextView mCountry;
    TextView mPoints;
  }
}
