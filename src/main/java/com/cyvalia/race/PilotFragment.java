/*
 * Shows the pilot list and follows the RESULT data state published by State. Each state change is
 * moved onto the UI thread and handed to update, which switches between a progress bar, the list
 * filled from Db, and a connection-failure panel with a retry button. Once a list is shown, a
 * background ImageLoaderTask walks the adapter's pilots, fetches missing photos through
 * ImageCache, stores each file path in Db and refreshes the list. The loader starts on resume and
 * after each list load, and stops on pause.
 */
package com.cyvalia.race;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cyvalia.race.adapters.PilotAdapter;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbPilot;
import com.cyvalia.race.model.State;
import com.cyvalia.race.services.DataService;
import com.cyvalia.race.util.BounceListView;
import com.cyvalia.race.util.ImageCache;
import com.cyvalia.race.util.Logger;
import com.cyvalia.race.util.Navigation;

import java.util.List;

public class PilotFragment extends Fragment implements StateListener {
	private View mViewRoot;
	private Context mContext;
	/**
	 * Volatile because the loader thread reads it while update replaces it on the UI thread.
	 */
	private volatile PilotAdapter mAdapter;
	private BounceListView mViewPilotList;
	private ProgressBar mViewProgress;
	private View mViewConnectionFail;
	private Button mViewRetry;
	private ImageLoaderTask mImageLoaderTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mViewRoot = inflater.inflate(R.layout.fragment_pilot, container, false);
		mContext = mViewRoot.getContext();
		// findView must run first, because initView and update use the view fields it sets.
		findView();
		initView();
		// initView has already drawn the current state, so only later changes arrive here.
		// onDestroyView removes the subscription.
		State.subscribe(this);
		return mViewRoot;
	}

	@Override
	public void onDestroyView() {
		State.removeSubscribe(this);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		stopImageLoader();
		super.onPause();
	}

	@Override
	public void onResume() {
		startImageLoader();
		super.onResume();
	}

	@Override
	public void onStateChanged(int dataSource, int state) {
		// Only the RESULT data source drives this screen; other sources are ignored. State
		// callbacks may arrive on any thread, so the view work is posted to the UI thread.
		if (dataSource == StateListener.RESULT) {
			synchronized (this) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						update(state);
					}
				});
			}
		}
	}

	public void update(int state) {

		if (state == StateListener.STATE_LOADING) {
			Logger.debug("state loading");
			mViewProgress.setVisibility(View.VISIBLE);
			mViewPilotList.setVisibility(View.GONE);
			mViewConnectionFail.setVisibility(View.GONE);
		} else if (state == StateListener.STATE_LOADED) {
			Logger.debug("state loaded");
			// In the loaded state every pilot is read from Db, the list is shown, the photo loader
			// starts and the hosting activity, which must be a MainActivity for the cast, starts
			// its calendar timer.
			Db db = new Db(mContext);
			List<DbPilot> data = db.getAllPilots();
			hideProgress();
			updateList(data);
			startImageLoader();
			((MainActivity) getActivity()).initCalendarTimer();
		} else if (state == StateListener.STATE_ERROR) {
			Logger.debug("state error");
			// On error the pilots already in Db are still shown. The failure panel appears only
			// when the table holds zero pilots.
			Db db = new Db(mContext);
			List<DbPilot> data = db.getAllPilots();
			if (data.size() == 0) {
				mViewProgress.setVisibility(View.GONE);
				mViewPilotList.setVisibility(View.GONE);
				mViewConnectionFail.setVisibility(View.VISIBLE);
			} else {
				hideProgress();
				updateList(data);
				startImageLoader();
				((MainActivity) getActivity()).initCalendarTimer();
			}
		}
	}

	private void startImageLoader() {
		// A task is created only when none is held, so the calls from onResume and from update
		// never run two loaders at once.
		if (mImageLoaderTask == null) {
			mImageLoaderTask = new ImageLoaderTask(mContext);
			mImageLoaderTask.start();
		}
	}

	private void stopImageLoader() {
		if (mImageLoaderTask != null) {
			mImageLoaderTask.stop();
			mImageLoaderTask = null;
		}
	}

	private class ImageLoaderTask {
		private Db mDb;
		private ImageCache mCache;
		/**
		 * Volatile so the loader thread sees a stop made on the UI thread.
		 */
		private volatile boolean mIsStart;

		public ImageLoaderTask(Context context) {
			mDb = new Db(context);
			mCache = new ImageCache(context);
		}

		public void start() {
			if (!mIsStart) {
				mIsStart = true;
				load();
			}
		}

		public void stop() {
			mIsStart = false;
			// Clearing the outer field lets the next startImageLoader create a fresh task; a
			// stopped task is never restarted. A field that already names a newer task is left.
			if (mImageLoaderTask == this)
				mImageLoaderTask = null;
		}

		public void load() {
			Thread loadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					boolean hasImages = false;
					if (mAdapter != null) {
						// Keep going over the list while photos are missing and the task is running
						do {
							// Reset on each pass to record whether any pilot lacked a photo when
							// the pass reached it. A pass in which every pilot already has a file
							// ends the loop.
							hasImages = false;
							for (DbPilot p : mAdapter.getItems()) {
								// Checked for each pilot, so a stop takes effect after the current
								// download rather than after a whole pass.
								if (!mIsStart)
									break;

								if (p.getPhotoFile() == null) {
									hasImages = true;
									// A null result leaves the pilot without a file, so the next
									// pass tries it again while the task is running.
									String photo = mCache.get(p.getPhotoHttp());
									if (photo != null) {
										p.setPhotoFile(photo);
										mDb.update(p);
										updateListView();
									}
								}
							}
						} while (mIsStart && hasImages);
						// Clears the outer field when the loop ends, so a later startImageLoader
						// can create a new task.
						stop();
					} else
						stop();
				}
			});
			loadThread.start();
		}

		private void updateListView() {
			Activity activity = PilotFragment.this.getActivity();
			// getActivity returns null once the fragment is detached, and then the refresh is
			// skipped.
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	private void updateList(List<DbPilot> data) {
		// A new adapter is built for each load; the loader thread reads mAdapter again at the
		// start of every pass.
		mAdapter = new PilotAdapter(mContext, R.layout.pilot_list_item, data);
		mViewPilotList.setAdapter(mAdapter);
		mViewPilotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				// The adapter's item id, narrowed to int, is passed as the pilot id that opens the
				// detail screen.
				Navigation.toPilotInfo(mContext, false, (int) id);
			}
		});
	}

	private void findView() {
		if (mViewRoot != null) {
			mViewPilotList = (BounceListView) mViewRoot
					.findViewById(R.id.pilot_list);
			mViewProgress = (ProgressBar) mViewRoot
					.findViewById(R.id.pilot_progress);
			mViewConnectionFail = mViewRoot
					.findViewById(R.id.connection_fail_layout);
			mViewRetry = (Button) mViewRoot
					.findViewById(R.id.connection_fail_retry);
		}
	}

	private void initView() {
		mViewRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry shows the loading layout at once, then starts DataService 500 ms later on
				// a Handler tied to the UI thread's looper.
				mViewProgress.setVisibility(View.VISIBLE);
				mViewPilotList.setVisibility(View.GONE);
				mViewConnectionFail.setVisibility(View.GONE);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mViewRoot.getContext().startService(new Intent(mViewRoot
								.getContext(), DataService.class));
					}
				}, 500);
			}
		});

		// Draws whatever RESULT state is current, so the screen is right even if no further change
		// is published.
		update(State.getState(StateListener.RESULT));
	}

	private void hideProgress() {
		mViewConnectionFail.setVisibility(View.GONE);
		mViewProgress.setVisibility(View.GONE);
		mViewPilotList.setVisibility(View.VISIBLE);
	}
}
