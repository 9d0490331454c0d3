/*
 * A dialog asking the user to rate the app. Each of its three buttons stores the next reminder
 * date in Prefs and dismisses the dialog; the rate button also opens the app's store page. Only
 * the one-argument constructor sets the layout and listeners; the other two only pass through to
 * Dialog.
 */
package com.cyvalia.race;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.cyvalia.race.util.Prefs;

import java.util.Date;

public class RateDialog extends Dialog
{
	/**
	 * 3 × 86,400,000 ms = 259,200,000; the delay set by the later button.
	 */
	private static final long	DAYS_3		= 259200000;		// 3 days in ms

	/**
	 * 21 × 86,400,000 ms = 1,814,400,000; the delay set by the cancel button.
	 */
	private static final long	WEEKS_3		= 1814400000L;		// 3 weeks in ms

	/**
	 * 31,556,926 seconds, a mean tropical year; the delay set after the user chooses to rate.
	 */
	private static final long	YEAR		= 31556926000L;		// this is a year in ms

	public RateDialog(Context context, int theme)
	{
		super(context, theme);
	}

	protected RateDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	public RateDialog(Context context)
	{
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.rate_dialog);

		findViewById(R.id.rate_rate).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Prefs.initializeInstance(getContext());
				Date remindDate = new Date(System.currentTimeMillis() + YEAR);
				Prefs.getInstance().setRemindRateDateAt(remindDate);

				dismiss();

				// The market scheme targets the store app. If no activity handles it, the catch
				// opens the Google Play web page for the same package id.
				final Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
				final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try
				{
					getContext().startActivity(goToMarket);
				}
				catch (final ActivityNotFoundException e)
				{
					getContext().startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
				}

			}
		});

		findViewById(R.id.rate_later).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Prefs.initializeInstance(getContext());
				Date remindDate = new Date(System.currentTimeMillis() + DAYS_3);
				Prefs.getInstance().setRemindRateDateAt(remindDate);

				dismiss();
			}
		});

		findViewById(R.id.rate_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Prefs.initializeInstance(getContext());
				Date remindDate = new Date(System.currentTimeMillis() + WEEKS_3);
				Prefs.getInstance().setRemindRateDateAt(remindDate);

				dismiss();
			}
		});
	}
}
