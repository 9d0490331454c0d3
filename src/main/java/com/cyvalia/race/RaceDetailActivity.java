/*
 * Shows one race as three swipeable pages. The race id is read once from the launching intent's
 * extras and copied into each page fragment's arguments under the same key, so every page loads
 * the same race. The FragmentPagerAdapter calls getItem only when it has no fragment for a
 * position yet.
 */
package com.cyvalia.race;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Pages through the info, qualification and race results of the race in the PARAM_RACE_ID extra.
 */
public class RaceDetailActivity extends FragmentActivity {
    /**
     * Key of the int extra and of each page's argument; if the extras lack it, getInt reads 0.
     */
    public final static String PARAM_RACE_ID = "race_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_race_detail);

        ((RoyalApplication) getApplication()).getTracker(RoyalApplication.TrackerName.APP_TRACKER);

        final int raceId = getIntent().getExtras().getInt(PARAM_RACE_ID);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                // Position 0 is the info page and 1 the qualification page; any other position
                // gets the skill page, and with getCount at 3 that is only position 2.
                Fragment fragment = position == 0 ? new RaceInfoFragment()
                        : position == 1 ? new RaceQualificationFragment() : new RaceSkillFragment();
                Bundle args = new Bundle();
                args.putInt(PARAM_RACE_ID, raceId);
                fragment.setArguments(args);
                return fragment;
            }
        });
    }
}
