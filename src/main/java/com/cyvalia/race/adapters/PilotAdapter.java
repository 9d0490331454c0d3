/*
 * Binds DbPilot records to standings rows showing position, photo, team, name and total points.
 * Every count, item and id lookup reads the constructor's list, and getItemId returns the pilot's
 * id. getView reuses recycled rows through a PilotItemHolder tag. The photo is loaded from a local
 * file path, and when that file yields no image a task is started with the pilot's HTTP photo
 * value. The context is cast to Activity for inflation.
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
import com.cyvalia.race.model.DbPilot;
import com.cyvalia.race.tasks.ImageOverrideTask;

import java.io.File;
import java.util.List;

public class PilotAdapter extends ArrayAdapter<DbPilot> {
  private Context              mContext;
  private int                  mItemLayoutResource;
  private List<DbPilot>        mPilots;
  
  public PilotAdapter(Context context, int resource, List<DbPilot> objects) {
    super(context, resource, objects);
    mContext = context;
    mItemLayoutResource = resource;
    mPilots = objects;
  }

  public int getCount() {
    return mPilots.size();
  }

  public long getItemId(int position) {
    return mPilots.get(position).getId();
  }

  public DbPilot getItem(int position) {
    return mPilots.get(position);
  }

  /**
   * Hands back the same list this adapter displays, so edits to it show after
   * notifyDataSetChanged.
   */
  public synchronized List<DbPilot> getItems() {
    return mPilots;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    PilotItemHolder holder;

    // create the view
    if(row == null) {
      LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
      row = inflater.inflate(mItemLayoutResource, parent, false);
      holder = new PilotItemHolder();
      holder.mPosition = (TextView) row.findViewById(R.id.pilot_item_num);
      holder.mPhoto = (ImageView) row.findViewById(R.id.pilot_item_photo);
      holder.mTeam = (TextView) row.findViewById(R.id.pilot_item_team);
      holder.mName = (TextView) row.findViewById(R.id.pilot_item_name);
      holder.mPoints = (TextView) row.findViewById(R.id.pilot_item_points);
      row.setTag(holder);
    } else {
          holder = (PilotItemHolder) row.getTag();
    }    
    final DbPilot pilot = mPilots.get(position);
    // A null photo path clears the image so a recycled row does not show another pilot's photo.
    if(pilot.getPhotoFile() != null) {
      holder.mPhoto.setImageURI(Uri.fromFile(new File(pilot.getPhotoFile())));
      // setImageURI leaves no drawable when the file cannot be loaded, and that is the signal to
      // start the task.
      if(holder.mPhoto.getDrawable() == null) {
        new ImageOverrideTask(mContext).execute(pilot.getPhotoHttp());
      }
    } else {
      holder.mPhoto.setImageBitmap(null);
    }
    holder.mTeam.setText(pilot.getTeamName());
    // Numbers are turned into text with String.valueOf, because passing an int to setText would be
    // read as a string resource id.
    holder.mPosition.setText(String.valueOf(pilot.getPosition()));
    holder.mName.setText(pilot.getName());
    holder.mPoints.setText(String.valueOf(pilot.getTotalPoints()));
    return row;
  }

  private static class PilotItemHolder {
    TextView      mPosition;
    ImageView     mPhoto;
    TextView      mTeam;
    TextView      mName;
    TextView      mPoints;
  }
}
