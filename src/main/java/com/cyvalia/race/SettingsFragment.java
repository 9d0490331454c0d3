/*
 * Each settings row gets its own click listener in initView. The share, RSS and reminder rows open
 * other screens through Navigation. The site row opens a browser view on a URL read from a string
 * resource, and the feedback row starts an email.
 */
package com.cyvalia.race;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvalia.race.util.Navigation;

/**
 * Settings screen with entries for sharing, feedback, the site, RSS and reminders.
 */
public class SettingsFragment extends Fragment
{
	/**
	 * Kept so that the click handlers can reach the inflated views' context.
	 */
	View mViewRoot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mViewRoot = inflater.inflate(R.layout.fragment_settings, container, false);

		initView();

		return mViewRoot;
	}

	private void initView()
	{
		View viewShare = mViewRoot.findViewById(R.id.settings_share_view);
		viewShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Navigation.toSettingsShare(mViewRoot.getContext());
			}
		});

		View viewFeedback = mViewRoot.findViewById(R.id.settings_feedback_view);
		viewFeedback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				String subject = "Royal Race";
				String mailTo = "support@mail.example";

				// ACTION_SENDTO with a mailto URI targets email apps only. Only the subject is set
				// as an extra.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailTo, null));
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				try
				{
					// With no app to handle the intent, the exception is caught and the tap does
					// nothing.
					startActivity(emailIntent);
				}
				catch (ActivityNotFoundException e)
				{
				}
			}
		});

		View viewSite = mViewRoot.findViewById(R.id.site);
		viewSite.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The site URL is read from the string resource on each click.
				Navigation.toBrowserView(mViewRoot.getContext(), getText(R.string.site).toString());
			}
		});

		View viewRss = mViewRoot.findViewById(R.id.settings_rss_view);
		viewRss.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Navigation.toSettingsRss(mViewRoot.getContext());
			}
		});

		View viewReminder = mViewRoot.findViewById(R.id.settings_reminder_view);
		viewReminder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Navigation.toSettingsReminder(mViewRoot.getContext());
			}
		});
	}
}
