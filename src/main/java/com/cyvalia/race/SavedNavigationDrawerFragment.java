/*
 * A navigation drawer that saves the selected item position in Prefs and restores it when the
 * fragment is created.
 */
package com.cyvalia.race;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvalia.race.util.Prefs;

public class SavedNavigationDrawerFragment extends NavigationDrawerFragment
{
	protected int currentSelectedPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Prefs.initializeInstance(getActivity());
		// Reselecting the saved item goes through the override below, which writes the same
		// position back and lets the parent act on it.
		currentSelectedPosition = Prefs.getInstance().getSelectedNavItem();
		selectMenuItem(currentSelectedPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The restored item can be checked only after super.onCreateView has built the drawer
		// list.
		mViewDrawerListView.setItemChecked(currentSelectedPosition, true);
		return v;
	}

	@Override
	protected void selectMenuItem(int position)
	{
		currentSelectedPosition = position;
		Prefs.initializeInstance(getActivity().getApplicationContext());
		Prefs.getInstance().setSelectedNavItem(position);
		super.selectMenuItem(position);
	}
}
