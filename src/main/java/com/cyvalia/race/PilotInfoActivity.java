/*
 * Shows one pilot's details inside a navigation-drawer layout, looked up in Db by the id in the
 * PARAM_PILOT_ID extra. initView fills the text fields and the photo. A missing local photo is
 * downloaded by ImageLoaderAsyncTask, which stores the file path back in Db. A stored path that
 * gives no drawable is handed to ImageOverrideTask together with the web URL. A new intent
 * delivered to the running activity swaps in another pilot. Analytics sessions open and close in
 * onStart/onStop and onResume/onPause.
 */
package com.cyvalia.race;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbPilot;
import com.cyvalia.race.tasks.ImageOverrideTask;
import com.cyvalia.race.util.FlurryUtils;
import com.cyvalia.race.util.ImageCache;
import com.cyvalia.race.util.Logger;
import com.cyvalia.race.util.Navigation;
import com.cyvalia.race.util.Prefs;

import java.io.File;

public class PilotInfoActivity extends Activity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks, View.OnClickListener {
	private NavigationDrawerFragment navigationDrawerFragment;
	private ImageView mViewPhoto;
	private TextView mViewName;
	private TextView mViewTeam;
	private TextView mViewCountry;
	private TextView mViewBirthday;
	private TextView mViewDebut;
	private ImageLoaderAsyncTask mImageLoaderTask;
	public final static String PARAM_PILOT_ID = "pilot_id";
	protected DbPilot mPilot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pilot_info);

		((RoyalApplication) getApplication())
				.getTracker(RoyalApplication.TrackerName.APP_TRACKER);

		Logger.debug("pilot info create");
		findView();
		// Bundle.getInt returns 0 when the extra is absent. If the lookup leaves mPilot null,
		// initView only sets up navigation and leaves the fields empty.
		initPilot(getIntent().getExtras().getInt(PARAM_PILOT_ID));
		// onResume also calls initView, so on first launch it runs twice: the second run cancels
		// the first download and starts another.
		initView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryUtils.stop(this);
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryUtils.start(this);
		GoogleAnalytics.getInstance(PilotInfoActivity.this).reportActivityStart(
				PilotInfoActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
		// Zero resource ids turn off the transition animation when leaving this screen.
		this.overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
		Logger.debug("pilot info resume");
		initView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		Logger.debug("on new pilot info intent ");

		// The id is read from the new intent, not from getIntent(), which still holds the previous
		// one.
		initPilot(intent.getExtras().getInt(PARAM_PILOT_ID));
		initView();
	}

	@Override
	public void onDestroy() {
		if (mImageLoaderTask != null) {
			// cancel(true) also interrupts the background thread. A cancelled AsyncTask skips
			// onPostExecute, so the destroyed views are no longer touched.
			mImageLoaderTask.cancel(true);
			mImageLoaderTask = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The hardware menu key opens or closes the drawer in place of the default key handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			navigationDrawerFragment.toggleDrawer();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Prefs is initialised before use; then the chosen position is saved and the main screen
		// is opened.
		Prefs.initializeInstance(this);
		Prefs.getInstance().setSelectedNavItem(position);
		Navigation.toMain(this);
	}

	private void findView() {
		navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager()
				.findFragmentById(R.id.pilot_info_navigation_drawer);
		mViewPhoto = (ImageView) this.findViewById(R.id.pilot_info_photo);
		mViewName = (TextView) this.findViewById(R.id.pilot_info_name);
		mViewTeam = (TextView) this.findViewById(R.id.pilot_info_team);
		mViewCountry = (TextView) this.findViewById(R.id.pilot_info_country);
		mViewBirthday = (TextView) this.findViewById(R.id.pilot_info_birthday);
		mViewDebut = (TextView) this
				.findViewById(R.id.pilot_info_career_start);
	}

	private void initPilot(int id) {
		Db db = new Db(this);
		mPilot = db.getPilotById(id);
	}

	private void initView() {
		initNavigation();

		// An earlier download belongs to the pilot shown before, and would store its photo on this
		// one.
		if (mImageLoaderTask != null) {
			mImageLoaderTask.cancel(true);
			mImageLoaderTask = null;
		}

		if (mPilot != null) {
			if (mPilot.getPhotoFile() == null) {
				mImageLoaderTask = new ImageLoaderAsyncTask(this);
				mImageLoaderTask.execute(mPilot.getPhotoHttp());
			} else {
				mViewPhoto.setImageURI(Uri.fromFile(new File(mPilot
						.getPhotoFile())));
				// A null drawable means the stored file yielded no image, so the web URL is passed
				// on to fetch it again.
				if (mViewPhoto.getDrawable() == null)
					new ImageOverrideTask(this)
							.execute(mPilot.getPhotoHttp());
			}

			mViewName.setText(mPilot.getName());
			mViewTeam.setText(mPilot.getTeamName());
			mViewCountry.setText(mPilot.getCountry());
			mViewBirthday.setText(mPilot.getBirthdayDts());
			mViewDebut.setText(mPilot.getDebut());
		}
	}

	private void initNavigation() {
		navigationDrawerFragment.init(
				findViewById(R.id.pilot_info_navigation_drawer),
				(DrawerLayout) findViewById(R.id.pilot_info_drawer_layout));
		navigationDrawerFragment.showBackButton(true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_pilot) {
			if (mPilot != null)
				Navigation.toTeamInfo(this, false, mPilot.getTeamId());
		}
	}

	private class ImageLoaderAsyncTask extends AsyncTask<String, Void, String> {
		Context mContext;

		public ImageLoaderAsyncTask(Context context) {
			mContext = context;
		}

		@Override
		protected String doInBackground(String... webUri) {
			ImageCache cache = new ImageCache(mContext);
			// Returns the cached file path for the URL, or null, which onPostExecute treats as a
			// failed download.
			return cache.get(webUri[0]);
		}

		@Override
		protected void onPostExecute(String filePath) {
			// Runs on the UI thread, so it may set the image. Saving the path in Db lets the next
			// visit load the file directly.
			if (filePath != null) {
				mViewPhoto.setImageURI(Uri.fromFile(new File(filePath)));
				mPilot.setPhotoFile(filePath);
				new Db(mContext).update(mPilot);
			}
		}

	}

}
