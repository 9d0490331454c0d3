/*
 * Shows one race from the calendar: country, city, date range, track name, lap length and race
 * length, plus flag and track map images. The row comes from Db by the "race_id" argument. Images
 * with a stored file path are shown from disk. If either path is missing, an ImageLoaderTask
 * thread fetches the missing ones through ImageCache in a single pass, writes the paths to Db and
 * posts a refresh of the two image views to the UI thread.
 */
package com.cyvalia.race;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbCalendar;
import com.cyvalia.race.tasks.ImageOverrideTask;
import com.cyvalia.race.util.Date;
import com.cyvalia.race.util.ImageCache;
import com.cyvalia.race.util.Logger;

import java.io.File;

public class RaceInfoFragment extends Fragment {

	private ImageView mViewFlag;
	private TextView mViewCountry;
	private TextView mViewCity;
	private TextView mViewPeriod;
	private TextView mViewRaceName;
	private TextView mViewCircleLength;
	private TextView mViewRaceLength;
	private ImageView mViewRaceMap;
	private View mViewRoot;
	private DbCalendar mDbCalendar;
	private ImageLoaderTask mImageLoaderTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Logger.debug("grand prix fragment created");

		mViewRoot = inflater.inflate(R.layout.fragment_race_info, container,
				false);
		findView();
		// getArguments() must be non-null; a missing "race_id" reads as 0.
		initView(getArguments().getInt("race_id"));
		return mViewRoot;
	}

	@Override
	public void onDestroyView() {
		if (mImageLoaderTask != null) {
			mImageLoaderTask.stop();
			// stop only clears a flag. A download already past the flag check still finishes and
			// posts its refresh.
			mImageLoaderTask = null;
		}
		super.onDestroyView();
	}

	protected void findView() {
		mViewFlag = (ImageView) mViewRoot
				.findViewById(R.id.race_info_country_flag);
		mViewCountry = (TextView) mViewRoot
				.findViewById(R.id.race_info_country_name);
		mViewCity = (TextView) mViewRoot.findViewById(R.id.race_info_city);
		mViewPeriod = (TextView) mViewRoot.findViewById(R.id.race_info_days);

		mViewRaceName = (TextView) mViewRoot
				.findViewById(R.id.race_info_race_name);
		mViewCircleLength = (TextView) mViewRoot
				.findViewById(R.id.race_info_race_circle_length);
		mViewRaceLength = (TextView) mViewRoot
				.findViewById(R.id.race_info_race_length);
		mViewRaceMap = (ImageView) mViewRoot
				.findViewById(R.id.race_info_race_map);
	}

	protected void initView(int raceId) {
		Db db = new Db(mViewRoot.getContext());
		mDbCalendar = db.getCalendarById(raceId);

		// With no calendar row, every view keeps its layout default.
		if (mDbCalendar != null) {
			mViewCountry.setText(mDbCalendar.getRaceCountry());
			mViewCity.setText(mDbCalendar.getRaceCity());
			mViewPeriod.setText(Date.toCalendarDate(mDbCalendar
					.getPeriodStartDt())
					+ " - "
					+ Date.toCalendarDate(mDbCalendar.getPeriodEndDt()));
			mViewRaceName.setText(mDbCalendar.getTrackName());

			String circleLengthPattern = "%.2f "
					+ getString(R.string.value_kilometer) + " / %.2f "
					+ getString(R.string.value_mile);
			// The length is cast to float before dividing, so there is no integer truncation. A
			// value of 5000 gives 5.00 km, and 5000/1609 gives 3.11 mi; the stored length is
			// therefore treated as metres.
			String circleLength = String.format(circleLengthPattern,
					((float) mDbCalendar.getTrackLength()) / 1000,
					((float) mDbCalendar.getTrackLength()) / 1609);

			mViewCircleLength.setText(circleLength);

			String raceLengthPattern = "%.2f "
					+ getString(R.string.value_kilometer) + " / %.2f "
					+ getString(R.string.value_mile);
			// Lap length times lap count is an int product, then divided by 1000f and 1609f. A
			// 5000 lap over 50 laps gives 250000, shown as 250.00 km / 155.38 mi.
			String raceLength = String.format(
					raceLengthPattern,
					(mDbCalendar.getTrackLength() * mDbCalendar
							.getLapsCount()) / 1000f,
					(mDbCalendar.getTrackLength() * mDbCalendar
							.getLapsCount()) / 1609f);

			mViewRaceLength.setText(raceLength);

			if (mDbCalendar.getFlagFile() != null) {
				mViewFlag.setImageURI(Uri.fromFile(new File(mDbCalendar
						.getFlagFile())));
				// A null drawable means the stored file gave no image, so it is fetched again by
				// its web URL.
				if (mViewFlag.getDrawable() == null)
					new ImageOverrideTask(mViewRoot.getContext())
							.execute(mDbCalendar.getFlagHttp());
			}
			if (mDbCalendar.getTrackImageFile() != null) {
				mViewRaceMap.setImageURI(Uri.fromFile(new File(mDbCalendar
						.getTrackImageFile())));
				if (mViewRaceMap.getDrawable() == null)
					new ImageOverrideTask(mViewRoot.getContext())
							.execute(mDbCalendar.getTrackImageHttp());
			}

			// Starts the loader if either path is missing, even when the other image is already
			// shown.
			if (mDbCalendar.getFlagFile() == null
					|| mDbCalendar.getTrackImageFile() == null) {
				mImageLoaderTask = new ImageLoaderTask(mViewRoot.getContext());
				mImageLoaderTask.start();
			}
		}
	}

	private class ImageLoaderTask {
		private Handler mHandler;
		private Context mContext;
		private volatile boolean allowLoadingImages = false;

		public ImageLoaderTask(Context context) {
			mContext = context;
			// The Handler binds to the looper of the constructing thread. Here that is the UI
			// thread, since the task is built from onCreateView, so the loader's posts run where
			// views may be touched.
			mHandler = new Handler();
			allowLoadingImages = false;
		}

		public void start() {
			if (!allowLoadingImages) {
				allowLoadingImages = true;
				loadImages();
			}
		}

		public void stop() {
			allowLoadingImages = false;
		}

		private void loadImages() {
			Thread loadThread = new Thread() {
				@Override
				public void run() {
					ImageCache cache = new ImageCache(mContext);

					// There is one pass with no retry. A stop before the thread reaches this check
					// skips all the work.
					if (allowLoadingImages) {
						if (mDbCalendar.getFlagFile() != null
								&& mDbCalendar.getTrackImageFile() != null) {
							mHandler.post(mUpdateListView);
							// Reset after the pass so that start can launch another.
							allowLoadingImages = false;
						} else {
							if (mDbCalendar.getFlagFile() == null) {
								String file = cache.get(mDbCalendar
										.getFlagHttp());
								if (file != null)
									mDbCalendar.setFlagFile(file);
							}
							if (mDbCalendar.getTrackImageFile() == null) {
								String file = cache.get(mDbCalendar
										.getTrackImageHttp());
								if (file != null)
									mDbCalendar.setTrackImageFile(file);
							}

							Db db = new Db(mContext);
							// The row is written even when both fetches returned null; the stored
							// paths then stay null.
							db.update(mDbCalendar);
							mHandler.post(mUpdateListView);
							allowLoadingImages = false;
						}
					}
				}
			};
			loadThread.start();
		}

		private Runnable mUpdateListView = new Runnable() {
			@Override
			public void run() {
				// Each image is set only when its path is known, so a failed download leaves that
				// view as it was.
				if (mDbCalendar.getFlagFile() != null)
					mViewFlag.setImageURI(Uri.fromFile(new File(mDbCalendar
							.getFlagFile())));
				if (mDbCalendar.getTrackImageFile() != null)
					mViewRaceMap.setImageURI(Uri.fromFile(new File(mDbCalendar
							.getTrackImageFile())));
			}
		};
	}
}
