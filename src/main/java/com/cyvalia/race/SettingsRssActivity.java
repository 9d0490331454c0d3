/*
 * Lets the user choose which languages of news feed to follow, with one switch per language, and
 * keeps the choice in Prefs. onCreate wires the views, then refresh() ticks the switches from the
 * stored locale list. Each switch change marks mUpdateNewsFeed and re-runs blockIfSingle(), so the
 * last ticked language cannot be cleared. save() writes the ticked set back on pause, resume,
 * destroy and drawer navigation, and starts DataService only when something changed since the last
 * save.
 */
package com.cyvalia.race;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.cyvalia.race.services.DataService;
import com.cyvalia.race.util.FlurryUtils;
import com.cyvalia.race.util.Navigation;
import com.cyvalia.race.util.Prefs;

public class SettingsRssActivity extends Activity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    CompoundButton mViewRssEn;
    CompoundButton mViewRssRu;
    CompoundButton mViewRssDe;
    CompoundButton mViewRssIt;
    CompoundButton mViewRssSp;
    CompoundButton mViewRssFr;
    /**
     * Holds the same six switches in a fixed order and is built in initView(). blockIfSingle()
     * walks this array, so it must be set before any checked-change listener can fire.
     */
    CompoundButton[] mViewRss;
    NavigationDrawerFragment navigationDrawerFragment;
    
    /**
     * Set by any switch change, then read and cleared by save(); it decides whether DataService is
     * started to refetch news.
     */
    boolean mUpdateNewsFeed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_rss);
        
        ((RoyalApplication) getApplication()).getTracker(
        		RoyalApplication.TrackerName.APP_TRACKER);
        
        // Prefs must be initialized before initView(), because its refresh() reads the stored
        // locales through Prefs.getInstance().
        Prefs.initializeInstance(this);
        findView();
        initView();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryUtils.stop(this);
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryUtils.start(this);
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        save();
        AppEventsLogger.deactivateApp(this);
        // Zero animation ids turn off the transition when this screen is left.
        overridePendingTransition(0, 0);
    }
    
    @Override
    protected void onResume() {
        save();
        super.onResume();
        AppEventsLogger.activateApp(this);
        refresh();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       boolean result = false;
       // The hardware menu key opens or closes the drawer instead of the options menu, and
       // returning true consumes it.
       if (keyCode == KeyEvent.KEYCODE_MENU) {
           navigationDrawerFragment.toggleDrawer();
           result = true;
       }
       else
           result = super.onKeyDown(keyCode, event);
       return result;
    }

    @Override
    protected void onDestroy() {
        save();
    	super.onDestroy();
    }

    private void findView() {
    	navigationDrawerFragment = (NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.settings_rss_navigation_drawer);
        mViewRssEn = (CompoundButton)findViewById(R.id.switch_rss_en);
        mViewRssRu = (CompoundButton)findViewById(R.id.switch_rss_ru);
        mViewRssDe = (CompoundButton)findViewById(R.id.switch_rss_de);
        mViewRssIt = (CompoundButton)findViewById(R.id.switch_rss_it);
        mViewRssSp = (CompoundButton)findViewById(R.id.switch_rss_sp);
        mViewRssFr = (CompoundButton)findViewById(R.id.switch_rss_fr);
    }
    
    private void initView() {
    	initNavigation();
    	
        // Tapping anywhere on a row flips its switch, except when blockIfSingle() has disabled
        // that switch as the last one ticked.
        findViewById(R.id.settings_rss_en_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewRssEn.isEnabled())
                    mViewRssEn.toggle();
                
                mUpdateNewsFeed = true;
            }
        });
        
        findViewById(R.id.settings_rss_ru_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewRssRu.isEnabled())
                    mViewRssRu.toggle();
                
                mUpdateNewsFeed = true;
            }
        });
        
        findViewById(R.id.settings_rss_de_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewRssDe.isEnabled())
                    mViewRssDe.toggle();
                
                mUpdateNewsFeed = true;
            }
        });
        
        findViewById(R.id.settings_rss_it_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewRssIt.isEnabled())
                    mViewRssIt.toggle();
            }
        });
        
        findViewById(R.id.settings_rss_sp_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewRssSp.isEnabled())
                    mViewRssSp.toggle();
                
                mUpdateNewsFeed = true;
            }
        });
        
        findViewById(R.id.settings_rss_fr_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewRssFr.isEnabled())
                    mViewRssFr.toggle();
                
                mUpdateNewsFeed = true;
            }
        });

        mViewRss = new CompoundButton[] { mViewRssEn, mViewRssRu, mViewRssDe, mViewRssIt, mViewRssSp, mViewRssFr };
        // refresh() runs before the change listeners are attached, so ticking the stored languages
        // here neither sets mUpdateNewsFeed nor triggers a feed update.
        refresh();

        for (CompoundButton checkbox : mViewRss) {
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    blockIfSingle();
                    mUpdateNewsFeed = true;
                }
            });
        }
        
        // Applies the single-selection lock once for the state loaded from Prefs, since no change
        // listener fired during refresh().
        blockIfSingle();
    }
    
	private void initNavigation() {
    	navigationDrawerFragment.init(findViewById(R.id.settings_rss_navigation_drawer), (DrawerLayout)findViewById(R.id.settings_rss_drawer_layout));
    	navigationDrawerFragment.showBackButton(true);
	}

    private void refresh() {
        Prefs prefs = Prefs.getInstance();
        String[] news = prefs.getNewsApiLocale();
        
        for (String n : news) {
            if (n.equals("none"))
                break;
            
            if (n.equals("en"))
                mViewRssEn.setChecked(true);
            else {
                if (n.equals("ru"))
                    mViewRssRu.setChecked(true);
                if (n.equals("de"))
                    mViewRssDe.setChecked(true);
                if (n.equals("it"))
                    mViewRssIt.setChecked(true);
                // The Spanish switch maps to the code "es", the same code save() writes.
                if (n.equals("es"))
                    mViewRssSp.setChecked(true);
                if (n.equals("fr"))
                    mViewRssFr.setChecked(true);
            }
            
        }
    }
    
    /**
     * Writes the ticked switches as semicolon-terminated codes in the fixed order en, ru, de, it,
     * es, fr. English and French give "en;fr;", and an empty selection is stored as "none;".
     */
    private void save() {
        boolean isNone = !mViewRssEn.isChecked() && !mViewRssRu.isChecked() && !mViewRssDe.isChecked() &&
                !mViewRssIt.isChecked() && !mViewRssSp.isChecked() && !mViewRssFr.isChecked();
        
        if (isNone) {
            Prefs.getInstance().setApiNewsLocale("none;");
        }
        else {
            StringBuilder str = new StringBuilder();
            if (mViewRssEn.isChecked())
                str.append("en;");
            if (mViewRssRu.isChecked())
                str.append("ru;");
            if (mViewRssDe.isChecked())
                str.append("de;");
            if (mViewRssIt.isChecked())
                str.append("it;");
            if (mViewRssSp.isChecked())
                str.append("es;");
            if (mViewRssFr.isChecked())
                str.append("fr;");
            
            Prefs.getInstance().setApiNewsLocale(str.toString());
        }
        
        // DataService is started only when a switch changed since the last save. The flag is then
        // cleared so repeated lifecycle saves do not refetch.
        if (mUpdateNewsFeed)
            startService(new Intent(this, DataService.class));
        
        mUpdateNewsFeed = false;
    }
    
    /**
     * Counts the ticked switches. With exactly one, that switch is disabled so the selection can
     * never become empty; otherwise all are enabled again. With only English ticked, English is
     * disabled; ticking Russian makes the count 2 and re-enables both.
     */
    private void blockIfSingle() {
        int count = 0;
        for (CompoundButton checkbox : mViewRss)
            if (checkbox.isChecked())
                count++;

        if (count == 1) {
            for (CompoundButton checkbox : mViewRss)
                if (checkbox.isChecked())
                    checkbox.setEnabled(false);
        }
        else {
            for (CompoundButton checkbox : mViewRss)
                checkbox.setEnabled(true);
        }
    }
	
	@Override
	public void onNavigationDrawerItemSelected(int position) {
		// Persists the selection before leaving, then stores the chosen drawer position and goes
		// to the main screen.
		save();
		Prefs.initializeInstance(this);
		Prefs.getInstance().setSelectedNavItem(position);
		Navigation.toMain(this);
		
	}
}
