/*
 * Shows the team list from the local database and follows the RESULT load state posted through
 * State. onCreateView subscribes to State and renders the current state at once. Later
 * onStateChanged calls hop to the UI thread and run update(), which swaps between the progress,
 * list and connection-failure views. Once a list is shown, a background ImageLoaderTask fills in
 * missing team flags through ImageCache, saving each to the database and refreshing the list. It
 * is stopped on pause and restarted on resume.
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

import com.cyvalia.race.adapters.TeamAdapter;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbTeam;
import com.cyvalia.race.model.State;
import com.cyvalia.race.services.DataService;
import com.cyvalia.race.util.BounceListView;
import com.cyvalia.race.util.ImageCache;
import com.cyvalia.race.util.Logger;
import com.cyvalia.race.util.Navigation;

import java.util.List;

public class TeamFragment extends Fragment implements StateListener {	
	/**
	 * Volatile because the image loader thread reads it on each pass while the UI thread replaces
	 * it in updateList().
	 */
	private volatile TeamAdapter mAdapter;
	private ImageLoaderTask mImageLoaderTask;

	private BounceListView mViewTeamList;
	private ProgressBar mViewProgress;
	private View mViewRoot;
	private View mViewConnectionFail;
	private Button mViewRetry;
	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mViewRoot = inflater.inflate(R.layout.fragment_team, container, false);
		mContext = mViewRoot.getContext();

		findView();
		initView();
		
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
	
	public void update(int state) {
		if (state == StateListener.STATE_LOADING) {
			Logger.debug("state loading");
			mViewProgress.setVisibility(View.VISIBLE);
			mViewTeamList.setVisibility(View.GONE);
			mViewConnectionFail.setVisibility(View.GONE);
		} else if (state == StateListener.STATE_LOADED) {
			Logger.debug("state loaded");
			Db db = new Db(mContext);
			List<DbTeam> data = db.getAllTeams();
			
			hideProgress();
			updateList(data);
			startImageLoader();
			((MainActivity)getActivity()).initCalendarTimer();
		} else if (state == StateListener.STATE_ERROR) {
			Logger.debug("state error");
			Db db = new Db(mContext);
			List<DbTeam> data = db.getAllTeams();
			// An error with cached teams still shows the list. The failure view with its retry
			// button appears only when the database holds no teams.
			if (data.size() == 0) {
				mViewProgress.setVisibility(View.GONE);
				mViewTeamList.setVisibility(View.GONE);
				mViewConnectionFail.setVisibility(View.VISIBLE);
			}
			else {
				hideProgress();
				updateList(data);
				startImageLoader();
				 ((MainActivity)getActivity()).initCalendarTimer();
			}
		}
	}
	
	@Override
	public void onStateChanged(int type, final int state) {
		// Only RESULT notifications are handled. update() touches views, so it is posted to the UI
		// thread.
		if (type == StateListener.RESULT) {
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

	private void findView() {
		if (mViewRoot != null) {
			mViewTeamList = (BounceListView) mViewRoot
					.findViewById(R.id.team_list);
			mViewProgress = (ProgressBar) mViewRoot
					.findViewById(R.id.team_progress);
			mViewConnectionFail = mViewRoot.findViewById(R.id.connection_fail_layout);
			mViewRetry = (Button) mViewRoot.findViewById(R.id.connection_fail_retry);
		}
	}

	private void initView() {
		mViewRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry shows the spinner at once, then starts DataService 500 ms later through a
				// Handler bound to the UI thread's looper.
				mViewProgress.setVisibility(View.VISIBLE);
				mViewTeamList.setVisibility(View.GONE);
				mViewConnectionFail.setVisibility(View.GONE);
				(new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						mViewRoot.getContext().startService(new Intent(mViewRoot.getContext(), DataService.class));
					}
				}, 500);
			}
		});
		
		// Renders the RESULT state State already holds, since a load may have finished before this
		// fragment subscribed.
		update(State.getState(StateListener.RESULT));
	}
	
	private void hideProgress() {
		mViewConnectionFail.setVisibility(View.GONE);
		mViewProgress.setVisibility(View.GONE);
		mViewTeamList.setVisibility(View.VISIBLE);
	}

	private void startImageLoader() {
		// Only one task runs at a time: calls from onResume() and update() while a task is running
		// do nothing.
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

	private void updateList(List<DbTeam> data) {
		Logger.debug("update team list");
		mAdapter = new TeamAdapter(mContext, R.layout.team_list_item, data);

		mViewTeamList.setAdapter(mAdapter);
		mViewTeamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Navigation.toTeamInfo(mContext, false, (int) l);
			}
		});
	}

	/**
	 * Background filler for missing team flags. The worker thread quits when mIsStart goes false.
	 */
	private class ImageLoaderTask {
		private volatile boolean mIsStart;
		private Db mDb;
		private ImageCache mCache;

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
			// Clearing the fragment's field lets startImageLoader() create a fresh task next time;
			// a field that already names a newer task is left to it.
			if (mImageLoaderTask == this)
				mImageLoaderTask = null;
		}

		public void load() {
			Thread loadThread = new Thread(new Runnable() {
				public void run() {
					boolean hasImages = false;

					if (mAdapter != null) {
						// repeat passes while some team flags are still missing
						do {
							hasImages = false;
							// mAdapter is reread each pass, so the running thread scans a list
							// swapped in by updateList() on its next pass.
							for (DbTeam t : mAdapter.getItems()) {
								if (!mIsStart)
									break;
								
								// A team with no flag file counts as pending. A cache hit stores
								// the path, saves the team and refreshes the rows; a miss leaves
								// the team for the next pass. With three teams and one flag
								// missing, the first pass fills it, the second finds none pending,
								// and the loop ends.
								if (t.getFlagFile() == null) {
									hasImages = true;
									String flag = mCache.get(t.getFlagHttp());
									if (flag != null) {
										t.setFlagFile(flag);
										mDb.update(t);
										updateListView();
									}
								}
							}
						} while (mIsStart && hasImages);
						// Reached when no flag is pending or the task was stopped; ending here
						// marks this task finished.
						stop();
					} else {
						stop();
					}
				}
			});
			loadThread.start();
		}
		
		private void updateListView() {
			Activity activity = TeamFragment.this.getActivity();
			// The fragment may already be detached when the worker reports. Then getActivity() is
			// null and the refresh is skipped.
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
}
