/*
 * Shows the qualification results of one race, chosen by the "race_id" int argument, as a list
 * under a header with its country, city and period. The fragment subscribes to State when its view
 * is created and unsubscribes when the view is destroyed. Each RESULT change is posted to the UI
 * thread and passed to update, which reads rows from Db and switches between the progress, list,
 * connection-fail and no-data views. The retry button starts DataService, whose later state
 * changes drive the next update. onCreateView finds the views before it builds the header or runs
 * the first update, and it must keep that order.
 */
package com.cyvalia.race;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvalia.race.adapters.QualificationAdapter;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbCalendar;
import com.cyvalia.race.model.DbRaceResult;
import com.cyvalia.race.model.State;
import com.cyvalia.race.services.DataService;
import com.cyvalia.race.util.BounceListView;
import com.cyvalia.race.util.Logger;
import com.cyvalia.race.util.Navigation;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RaceQualificationFragment extends Fragment implements StateListener
{

	private BounceListView mViewRaceList;

	private ProgressBar mViewProgress;

	private View mViewRoot;

	/**
	 * Replaced by a new adapter each time update has rows to show; the list view holds the current
	 * one.
	 */
	private volatile QualificationAdapter mAdapter;

	private Context mContext;

	private View mViewConnectionFail;

	private Button mViewRetry;

	private TextView mViewCountry;

	private TextView mViewCity;

	private TextView mViewPeriod;

	private View mViewNoData;

	public RaceQualificationFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.debug("create race info fragment");
		mViewRoot = inflater.inflate(R.layout.fragment_qualification, container, false);
		mContext = mViewRoot.getContext();

		// Must run first, because initHeader and initView both use the view fields it fills.
		findView();

		initHeader();

		// initView renders the current RESULT state at once, so the screen is filled before any
		// change arrives through the subscription below.
		initView();

		State.subscribe(this);

		return mViewRoot;
	}

	@Override
	public void onDestroyView()
	{
		Logger.debug("on destroy qualification fragment");
		// Unsubscribing here keeps onStateChanged from working on the views of a layout that has
		// been torn down.
		State.removeSubscribe(this);
		super.onDestroyView();
	}

	@Override
	public void onStateChanged(final int type, final int state)
	{
		if (type == StateListener.RESULT)
		{
			synchronized (this)
			{
				// update changes views, so it is posted to the UI thread whichever thread
				// delivered the state change.
				getActivity().runOnUiThread(new Runnable()
				{

					public void run()
					{
						update(state);
					}
				});
			}
		}
	}

	public void update(int state)
	{
		final int calendarId = getArguments().getInt("race_id");

		Db db = new Db(mContext);

		DbCalendar calendar = db.getCalendarById(calendarId);

		// check future date
		if(calendar != null && calendar.getPeriodStartDt() != null)
		{
			Date today = new Date();
			// A race whose period starts after now has no qualification yet. The no-data view is
			// shown and the state is ignored; with a start one day ahead, every state returns
			// here.
			if(calendar.getPeriodStartDt().after(today))
			{
				mViewNoData.setVisibility(View.VISIBLE);
				return;
			}
		}

		// LOADING shows only the spinner. Any other value besides LOADED and ERROR leaves the
		// views as they are.
		if (state == StateListener.STATE_LOADING)
		{
			Logger.debug("state loading");
			mViewProgress.setVisibility(View.VISIBLE);
			mViewRaceList.setVisibility(View.GONE);
			mViewConnectionFail.setVisibility(View.GONE);
		}
		else if (state == StateListener.STATE_LOADED)
		{
			Logger.debug("state loaded");
			List<DbRaceResult> data = db.getQualificationList(calendarId);
			hideProgress();
			updateList(data);
		}
		else if (state == StateListener.STATE_ERROR)
		{
			Logger.debug("state error");
			// On error the stored rows are still read. If there are any, they are shown as if
			// loaded, so a failed refresh keeps older results. Only an empty list shows the
			// connection-fail layout with its retry button.
			List<DbRaceResult> data = db.getQualificationList(calendarId);
			if (data.size() == 0)
			{
				mViewProgress.setVisibility(View.GONE);

				mViewRaceList.setVisibility(View.GONE);

				mViewConnectionFail.setVisibility(View.VISIBLE);
			}
			else
			{
				hideProgress();
				updateList(data);
			}
		}
	}

	private void updateList(List<DbRaceResult> data)
	{
		mAdapter = new QualificationAdapter(mContext, R.layout.race_qualification_list_item, data);
		mViewRaceList.setAdapter(mAdapter);
		mViewRaceList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Opens the pilot page with the row id that the adapter reports, narrowed to int.
				Navigation.toCalendarPilotInfo(mContext, false, (int)id);
			}
		});
	}

	private void initHeader()
	{
		int calendarId = getArguments().getInt("race_id");

		Db db = new Db(mContext);
		// The calendar is used here without a null check, so race_id must name a calendar stored
		// in Db.
		DbCalendar calendar = db.getCalendarById(calendarId);
		mViewCountry.setText(calendar.getRaceCountry());
		mViewCity.setText(calendar.getRaceCity());

		// The label shows the day before the stored period end. One day is 86,400,000 ms, so an
		// end at 00:00 on the 15th is shown as the 14th.
		Date calendarDate = new Date(calendar.getPeriodEndDt().getTime() - TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));

		mViewPeriod.setText(com.cyvalia.race.util.Date.toCalendarDate(calendarDate));
	}

	private void initView()
	{
		mViewRetry.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mViewProgress.setVisibility(View.VISIBLE);

				mViewRaceList.setVisibility(View.GONE);

				mViewConnectionFail.setVisibility(View.GONE);

				// The spinner appears at once, and DataService is started 500 ms later through a
				// Handler on the main looper. The service's state changes then come back through
				// onStateChanged.
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						mViewRoot.getContext().startService(new Intent(mViewRoot.getContext(), DataService.class));
					}
				}, 500);
			}
		});

		update(State.getState(StateListener.RESULT));
	}

	private void findView()
	{
		// With an inflated root, all eight view fields are looked up by id in this fragment's
		// layout.
		if (mViewRoot != null)
		{
			mViewCountry = (TextView)mViewRoot.findViewById(R.id.race_qualification_country_name);
			mViewCity = (TextView)mViewRoot.findViewById(R.id.race_qualification_city);
			mViewPeriod = (TextView)mViewRoot.findViewById(R.id.race_qualification_period);
			mViewRaceList = (BounceListView)mViewRoot.findViewById(R.id.race_qualification_list);
			mViewProgress = (ProgressBar)mViewRoot.findViewById(R.id.race_qualification_progress);
			mViewConnectionFail = mViewRoot.findViewById(R.id.connection_fail_layout);
			mViewNoData = mViewRoot.findViewById(R.id.no_data);
			mViewRetry = (Button)mViewRoot.findViewById(R.id.connection_fail_retry);
		}
	}

	/**
	 * Shared by the loaded path and the error-with-rows path: it hides the spinner and failure
	 * layout and shows the list.
	 */
	private void hideProgress()
	{
		mViewConnectionFail.setVisibility(View.GONE);
		mViewProgress.setVisibility(View.GONE);
		mViewRaceList.setVisibility(View.VISIBLE);
	}
}
