/*
 * Shows one team's details, looked up in the local Db by the integer id passed in the starting
 * intent's extras, with a navigation drawer whose selection sends the user back to the main
 * screen. If the team has no stored logo file, a background thread fetches the logo through
 * ImageCache, saves the file path to the team in the Db and posts a UI refresh through a Handler.
 * If the stored file gives no image, the logo is fetched again from its URL with
 * ImageOverrideTask. Analytics sessions are started and stopped with the activity lifecycle.
 */
package com.cyvalia.race;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbTeam;
import com.cyvalia.race.tasks.ImageOverrideTask;
import com.cyvalia.race.util.FlurryUtils;
import com.cyvalia.race.util.ImageCache;
import com.cyvalia.race.util.Navigation;
import com.cyvalia.race.util.Prefs;

import java.io.File;

public class TeamInfoActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks, View.OnClickListener {

	/**
	 * Key of the int extra holding the team id; initView reads it through getExtras(), so the
	 * starting intent must carry extras.
	 */
	public final static String PARAM_TEAM_ID = "team_id";

	private NavigationDrawerFragment navigationDrawerFragment;
	private ImageView        mViewLogo;
	/**
	 * Set only when initView starts a logo download; onDestroy stops it and clears it.
	 */
	private ImageLoaderTask  mImageLoaderTask;
	private TextView         mViewName;
	private TextView         mViewHead;
	private TextView         mViewBolid;
	private TextView         mViewEngine;
	private TextView         mViewPilot1Name;
	private TextView         mViewPilot2Name;

	/**
	 * Loaded once in initView; when no team matches the id it stays null and every view keeps its
	 * layout default.
	 */
	protected DbTeam mTeam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_info);

		// obtain the shared Tracker instance
		RoyalApplication application = (RoyalApplication) getApplication();

		// Called for its side effect on the application; the returned tracker is not kept.
		application.getTracker(RoyalApplication.TrackerName.APP_TRACKER);

		// findView must run first, because initView and initNavigation use the fields it assigns.
		findView();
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
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
		this.overridePendingTransition(0, 0);
	}

	@Override
	public void onDestroy() {
		// stop only clears the flag the worker thread checks once, so a thread already past that
		// check still saves the file and posts the refresh.
		if (mImageLoaderTask != null) {
			mImageLoaderTask.stop();
			mImageLoaderTask = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// The menu key opens or closes the drawer instead of the default menu handling; every
		// other key goes to Activity.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			navigationDrawerFragment.toggleDrawer();
			handled = true;

		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public void onNavigationDrawerItemSelected(int position) {
		Prefs.initializeInstance(this);
		Prefs.getInstance().setSelectedNavItem(position);
		Navigation.toMain(this);
	}

	// Private Methods =============================================================================

	private void findView() {
		navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.team_info_navigation_drawer);
		mViewLogo       = (ImageView) findViewById(R.id.team_info_photo);
		mViewName       = (TextView)  findViewById(R.id.team_info_name);
		mViewHead       = (TextView)  findViewById(R.id.team_info_head);
		mViewBolid      = (TextView)  findViewById(R.id.team_info_type);
		mViewEngine     = (TextView)  findViewById(R.id.team_info_engine);
		mViewPilot1Name = (TextView)  findViewById(R.id.team_info_pilot_1);
		mViewPilot2Name = (TextView)  findViewById(R.id.team_info_pilot_2);
	}

	private void initView() {
		initNavigation();

		// Bundle.getInt returns 0 when the key is absent, so a missing id looks up team 0.
		int id = getIntent().getExtras().getInt(PARAM_TEAM_ID);
		Db db = new Db(this);
		mTeam = db.getTeamById(id);

		if (mTeam != null) {
			// No stored path means the logo was never downloaded; a stored path that yields no
			// drawable (for example a deleted file) triggers a re-fetch from the logo URL.
			if (mTeam.getLogoFile() == null) {
				mImageLoaderTask = new ImageLoaderTask(this);
				mImageLoaderTask.start();
			} else {
				mViewLogo.setImageURI(Uri.fromFile(new File(mTeam.getLogoFile())));
				if (mViewLogo.getDrawable() == null) {
					new ImageOverrideTask(this).execute(mTeam.getLogoHttp());
				}
			}

			mViewName      .setText(mTeam.getName());
			mViewHead      .setText(mTeam.getHeadquarters());
			mViewBolid     .setText(mTeam.getBolidName());
			mViewEngine    .setText(mTeam.getMotor());
			// Both pilots must be set on the team, because their names are read without null
			// checks.
			mViewPilot1Name.setText(mTeam.getPilot1().getName());
			mViewPilot2Name.setText(mTeam.getPilot2().getName());
		}
	}

	private void initNavigation() {
		navigationDrawerFragment.init(findViewById(R.id.team_info_navigation_drawer), (DrawerLayout) findViewById(R.id.team_info_drawer_layout));
		navigationDrawerFragment.showBackButton(true);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_pilot_1) {
			Navigation.toPilotInfo(this, false, mTeam.getPilot1Id());
		}
		if (v.getId() == R.id.view_pilot_2) {
			Navigation.toPilotInfo(this, false, mTeam.getPilot2Id());
		}
	}

	// Private Classes =============================================================================

	private class ImageLoaderTask {
		/**
		 * Created in the constructor, which initView calls on the UI thread, so the posted refresh
		 * runs there.
		 */
		private Handler mHandler;
		private Context mContext;
		/**
		 * volatile because start and stop write it on the UI thread while the worker thread reads
		 * and resets it.
		 */
		private volatile boolean allowLoadingImages = false;

		/**
		 * Runs on the UI thread and shows the logo only if the worker stored a file path;
		 * otherwise the view is left unchanged.
		 */
		private Runnable mUpdateListView = new Runnable() {
			@Override
			public void run() {
				if (mTeam.getLogoFile() != null) {
					mViewLogo.setImageURI(Uri.fromFile(new File(mTeam.getLogoFile())));
				}
			}
		};

		public ImageLoaderTask(Context context) {
			mContext = context;
			mHandler = new Handler();
			allowLoadingImages = false;
		}

		public void start() {
			// Keeps repeated start calls from launching a second thread while a load is pending.
			if (!allowLoadingImages) {
				allowLoadingImages = true;
				loadImages();
			}
		}
		
		public void stop() {
			allowLoadingImages = false;
		}

		private void loadImages() {
			Thread t = new Thread() {
				@Override
				public void run() {
					ImageCache cache = new ImageCache(mContext);

					if (allowLoadingImages) {
						String logoFile;

						if (mTeam.getLogoFile() == null) {
							// The cache maps the logo URL to a local file path, or null when it
							// can't provide one.
							logoFile = cache.get(mTeam.getLogoHttp());
							if (logoFile != null) {
								// Persisting the path lets the next visit show the file directly
								// instead of downloading again.
								mTeam.setLogoFile(logoFile);
								Db db = new Db(mContext);
								db.update(mTeam);
							}
						}

						// Posted whether or not the download worked, since the runnable checks for
						// a file itself.
						mHandler.post(mUpdateListView);
						// Resetting the flag lets a later start call load again.
						allowLoadingImages = false;
					}
				}
			};

			t.start();
		}
	}
}
