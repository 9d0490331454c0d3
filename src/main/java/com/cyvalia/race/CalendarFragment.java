/*
 * Shows the race calendar list, switching between a progress bar, the list and a retry panel
 * according to the calendar channel's load state. State changes can arrive off the main thread and
 * are replayed on it through update. On a load, update reads every calendar row from the local
 * database, fills a fresh adapter and scrolls near the next upcoming entry. Once rows are shown, a
 * single background loader fills in missing flag images one row at a time and writes each found
 * path back to the row and the database; the loader is started and stopped with the fragment's
 * resume and pause. After a load, the hosting MainActivity is asked to rebuild its countdown
 * timer.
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

import com.cyvalia.race.adapters.CalendarAdapter;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbCalendar;
import com.cyvalia.race.model.State;
import com.cyvalia.race.services.DataService;
import com.cyvalia.race.util.BounceListView;
import com.cyvalia.race.util.ImageCache;
import com.cyvalia.race.util.Logger;
import com.cyvalia.race.util.Navigation;

import java.util.Date;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class CalendarFragment extends Fragment implements StateListener {

    private ProgressBar mViewProgress;
    private Button mViewRetry;
    private BounceListView mViewCalendarList;
    private View mViewConnectionFail;
    private View mViewRoot;
    private Context mContext;
    /**
     * Written on the main thread by updateList and read by the image loader's worker thread, hence
     * volatile; null until the first list is shown.
     */
    private volatile CalendarAdapter mAdapter;
    /**
     * At most one loader is referenced at a time; null when none runs, including after a loader
     * finishes and clears itself.
     */
    private ImageLoaderTask mImageLoaderTask;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mViewRoot = inflater.inflate(R.layout.fragment_calendar, container, false);
        mContext = mViewRoot.getContext();
        findView();
        // initView applies the current state once before subscribing, so the screen is right even
        // if no further change is sent.
        initView();

        State.subscribe(this);
        return mViewRoot;
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing first keeps later state changes from reaching views that are being torn
        // down.
        State.removeSubscribe(this);
        stopImageLoader();

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        stopImageLoader();
        super.onPause();
    }

    @Override
    public void onResume() {
        // If no adapter exists yet, the loader's thread finds nothing to do, ends at once and
        // clears itself.
        startImageLoader();
        super.onResume();
    }

    // 1 - loading, 2 - loaded, 3 - error
    public void update(int state) {
        if (state == StateListener.STATE_LOADING) {
            Logger.debug("state loading");
            mViewProgress.setVisibility(View.VISIBLE);
            mViewCalendarList.setVisibility(View.GONE);
            mViewConnectionFail.setVisibility(View.GONE);

        } else if (state == StateListener.STATE_LOADED) {
            Logger.debug("state loaded");
            final Db db = new Db(mContext);
            // Rows come from the local database, because the state event carries only the state
            // code.
            List<DbCalendar> data = db.getAllCalendar();
            hideProgress();
            updateList(data);
            startImageLoader();
            ((MainActivity) getActivity()).initCalendarTimer();

        } else if (state == StateListener.STATE_ERROR) {
            Logger.debug("state error");
            final Db db = new Db(mContext);
            List<DbCalendar> data = db.getAllCalendar();
            // With no stored rows there is nothing to show, so the retry panel appears; otherwise
            // the last stored calendar is shown just as after a successful load.
            if (data.size() == 0) {
                mViewProgress.setVisibility(View.GONE);
                mViewCalendarList.setVisibility(View.GONE);
                mViewConnectionFail.setVisibility(View.VISIBLE);

            } else {
                hideProgress();
                updateList(data);
                startImageLoader();
                ((MainActivity) getActivity()).initCalendarTimer();
            }
        }
    }

    @Override
    public void onStateChanged(int channel, final int state) {
        // Other channels are ignored; the callback may come from any thread, so the view work is
        // posted to the main thread.
        if (channel == StateListener.CALENDAR) {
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
            mViewCalendarList = (BounceListView) mViewRoot.findViewById(R.id.calendar_list);
            mViewProgress = (ProgressBar) mViewRoot.findViewById(R.id.calendar_progress);
            mViewConnectionFail = mViewRoot.findViewById(R.id.connection_fail_layout);
            mViewRetry = (Button) mViewRoot.findViewById(R.id.connection_fail_retry);
        }
    }

    private void initView() {
        mViewRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewProgress.setVisibility(View.VISIBLE);
                mViewCalendarList.setVisibility(View.GONE);
                mViewConnectionFail.setVisibility(View.GONE);

                // The progress bar appears at once and DataService is started 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mViewRoot.getContext().startService(new Intent(mViewRoot.getContext(), DataService.class));
                    }
                }, 500);
            }
        });
        // Current state is read directly so the first frame matches it without waiting for a
        // change event.
        update(State.getState(StateListener.CALENDAR));
    }

    private void hideProgress() {
        mViewConnectionFail.setVisibility(View.GONE);
        mViewProgress.setVisibility(View.GONE);
        mViewCalendarList.setVisibility(View.VISIBLE);
    }

    private void startImageLoader() {
        // A second call while a loader is referenced does nothing.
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

    private void updateList(final List<DbCalendar> data) {
        // A new adapter is built on each call; a running loader reads mAdapter again at the start
        // of every pass, so it moves to the new rows.
        mAdapter = new CalendarAdapter(mContext, R.layout.calendar_list_item, data);
        mViewCalendarList.setAdapter(mAdapter);

        long today = new Date().getTime();

        // The chosen row is scrolled so that this many rows stay visible above it.
        int itemsOffset = 3;
        // Rows are scanned in list order, and the first whose start plus 180000 ms is still ahead
        // of now is chosen. Example: a match at index 5 gives setSelection(2), leaving three rows
        // above it. A match at index 0 to 2, or no match, leaves the list at the top.
        for (int i = 0; i < data.size(); i++) {
            DbCalendar c = data.get(i);
            // Rows without a start value are skipped, so they can never be selected.
            if (c.getRaceStartDts() == null) {
                continue;
            }

            long raceEnd = c.getRaceStartDt().getTime() + 180000L;
            if (raceEnd > today) {
                Logger.debug("selected position " + i);

                if (i >= itemsOffset) {
                    mViewCalendarList.setSelection(i - itemsOffset);
                }
                break;
            }
        }

        mViewCalendarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View column, int position, long id) {
                // The adapter's row id, narrowed to int, picks the race to open.
                Navigation.toRaceInfo(mContext, false, (int) id);
            }
        });
    }


    /**
     * Fills in flag files for rows that lack one, on its own thread, until every row has a file or
     * stop is called.
     */
    private class ImageLoaderTask {
        private Db mDb;
        private ImageCache mCache;
        /**
         * Written from the main thread by stop and read by the worker, hence volatile.
         */
        private volatile boolean mIsStart;


        public ImageLoaderTask(Context context) {
            mDb = new Db(context);
            mCache = new ImageCache(context);
        }

        public void start() {
            // Each instance launches its worker at most once.
            if (!mIsStart) {
                mIsStart = true;
                load();
            }
        }

        public void stop() {
            mIsStart = false;
            // Also clears the fragment's reference, even when called from the worker thread, but
            // only while it still names this task and not one started after it.
            if (mImageLoaderTask == this)
                mImageLoaderTask = null;
        }

        /**
         * Each pass walks the current adapter's items. Any item without a flag file marks the pass
         * as needing another; a fetched path is stored on the item, saved to the database, and the
         * list is redrawn. Example: three rows missing flags, all fetched in the first pass, mean
         * the second pass finds none and the loop ends.
         */
        public void load() {
            final Thread loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean hasImages = false;
                    if (mAdapter != null) {
                        do {
                            hasImages = false;
                            for (DbCalendar c : mAdapter.getItems()) {
                                // Checked for every item, so a stop takes effect mid-pass.
                                if (!mIsStart) {
                                    break;
                                }

                                if (c.getFlagFile() == null) {
                                    hasImages = true;
                                    String flag = mCache.get(c.getFlagHttp());
                                    if (flag != null) {
                                        c.setFlagFile(flag);
                                        mDb.update(c);
                                        updateListView();
                                    }
                                }
                            }

                        } while (mIsStart && hasImages);
                    }
                    // Clears the fragment's reference, so a later startImageLoader can launch a
                    // fresh loader.
                    ImageLoaderTask.this.stop();
                }
            });

            loadThread.start();
        }

        private void updateListView() {
            // The fragment may be detached by the time an image arrives; the redraw is then
            // skipped.
            Activity activity = getActivity();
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
}
