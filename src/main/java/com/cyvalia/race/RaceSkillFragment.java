/*
 * Shows the skill results of one race, chosen by the "race_id" int argument, in a list under a
 * header with country, city and period end date. Its life cycle follows the same steps as the
 * qualification screen: find views, fill the header, render the current RESULT state, then
 * subscribe to State until the view is destroyed. State changes are moved to the UI thread and
 * handled by update, which reads skill rows from Db. The retry button restarts DataService, whose
 * state changes later refill the list.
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

import com.cyvalia.race.adapters.RaceSkillAdapter;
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

public class RaceSkillFragment extends Fragment implements StateListener
{

	private BounceListView mViewSkillList;

	private ProgressBar mViewProgress;

	private View mViewRoot;

	/**
	 * A fresh adapter is created on each update that shows rows. The field keeps the latest one.
	 */
	private volatile RaceSkillAdapter mAdapter;

	private Context mContext;

	private View mViewConnectionFail;

	private Button mViewRetry;

	private TextView mViewCountry;

	private TextView mViewCity;

	private TextView mViewPeriod;

	private View mViewNoData;

	public RaceSkillFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.debug("race skill fragment created");

		mViewRoot = inflater.inflate(R.layout.fragment_race_skill, container, false);
		mContext = mViewRoot.getContext();

		findView();

		initHeader();

		// Renders the current RESULT state before subscribing below, so the first screen does not
		// wait for a change.
		initView();

		State.subscribe(this);

		return mViewRoot;
	}

	@Override
	public void onDestroyView()
	{
		Logger.debug("on destroy skill fragment");
		// Removes this fragment from State so that no later change reaches the views of the
		// destroyed layout.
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
				// Posted to the UI thread because update changes views.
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
			// This gate tests the period end. Until the race period has ended, the no-data view
			// stays visible and the state is not handled. An end date tomorrow returns here for
			// every state.
			if(calendar.getPeriodEndDt().after(today))
			{
				mViewNoData.setVisibility(View.VISIBLE);
				return;
			}
		}

		// LOADING hides the list and the failure layout behind the spinner.
		if (state == StateListener.STATE_LOADING)
		{
			Logger.debug("state loading");
			mViewProgress.setVisibility(View.VISIBLE);
			mViewSkillList.setVisibility(View.GONE);
			mViewConnectionFail.setVisibility(View.GONE);
		}
		else if (state == StateListener.STATE_LOADED)
		{
			Logger.debug("state loaded");
			List<DbRaceResult> data = db.getRaceSkillList(calendarId);
			hideProgress();

			updateList(data);
		}
		else if (state == StateListener.STATE_ERROR)
		{
			Logger.debug("state error");
			// After an error, stored skill rows are still shown if there are any. Only an empty
			// list brings up the connection-fail layout and its retry button.
			List<DbRaceResult> data = db.getRaceSkillList(calendarId);
			if (data.size() == 0)
			{
				mViewProgress.setVisibility(View.GONE);
				mViewSkillList.setVisibility(View.GONE);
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
		mAdapter = new RaceSkillAdapter(mContext, R.layout.race_skill_list_item, data);
		mViewSkillList.setAdapter(mAdapter);
		mViewSkillList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// The adapter's row id is narrowed to int and used to open that pilot's page.
				Navigation.toCalendarPilotInfo(mContext, false, (int)id);
			}
		});
	}

	private void initHeader()
	{
		int calendarId = getArguments().getInt("race_id");

		Db db = new Db(mContext);
		// The calendar is dereferenced directly, so race_id must match a stored calendar.
		DbCalendar calendar = db.getCalendarById(calendarId);

		mViewCountry.setText(calendar.getRaceCountry());
		mViewCity.setText(calendar.getRaceCity());
		// Unlike the qualification header, the period label shows the stored end date unchanged.
		mViewPeriod.setText(com.cyvalia.race.util.Date.toCalendarDate(calendar.getPeriodEndDt()));
	}

	private void initView()
	{
		mViewRetry.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				mViewProgress.setVisibility(View.VISIBLE);

				mViewSkillList.setVisibility(View.GONE);

				mViewConnectionFail.setVisibility(View.GONE);

				// Shows the spinner now and starts DataService 500 ms later through a main-looper
				// Handler. The outcome returns as a state change.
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

	private void hideProgress()
	{
		// Used by both paths that show rows: it hides the spinner and failure layout and makes the
		// list visible.
		mViewConnectionFail.setVisibility(View.GONE);
		mViewProgress.setVisibility(View.GONE);
		mViewSkillList.setVisibility(View.VISIBLE);
	}

	private void findView()
	{
		// Fills the view fields from this fragment's layout ids once the root exists.
		if (mViewRoot != null)
		{
			mViewCountry = (TextView)mViewRoot.findViewById(R.id.race_skill_country_name);
			mViewCity = (TextView)mViewRoot.findViewById(R.id.race_skill_city);
			mViewPeriod = (TextView)mViewRoot.findViewById(R.id.race_skill_period);
			mViewSkillList = (BounceListView)mViewRoot.findViewById(R.id.race_skill_list);
			mViewProgress = (ProgressBar)mViewRoot.findViewById(R.id.race_skill_progress);
			mViewConnectionFail = mViewRoot.findViewById(R.id.connection_fail_layout);
			mViewNoData = mViewRoot.findViewById(R.id.no_data);
			mViewRetry = (Button)mViewRoot.findViewById(R.id.connection_fail_retry);
		}
	}
}
