/*
 * Shows news items one per page in a swipeable pager, with the navigation drawer available and a
 * back arrow in place of the drawer icon. onCreate loads only the ids of all news into the static
 * mNews, which the static pager adapter reads for its page count and to build a NewsInfoFragment
 * for each page. The start page comes from the news id in the intent, or otherwise from the
 * position saved in preferences. Choosing a drawer entry saves that choice and returns to the main
 * screen at that index.
 */
package com.cyvalia.race;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbNews;
import com.cyvalia.race.util.FlurryUtils;
import com.cyvalia.race.util.Navigation;
import com.cyvalia.race.util.Prefs;

import java.util.List;

public class NewsInfoActivity extends FragmentActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks{
    public final static String PARAM_NEWS_ID = "news_id";
    
    NewsFragmentAdapter mAdapter;
    ViewPager mPager;
    /**
     * Static so that the static adapter can reach it; it has to be loaded before the adapter is
     * set, and every instance of this activity shares it.
     */
    static List<DbNews> mNews;
    
    private NavigationDrawerFragment navigationDrawerFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_info);
        
        ((RoyalApplication)getApplication()).getTracker(RoyalApplication.TrackerName.APP_TRACKER);
        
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
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        overridePendingTransition(0, 0);
    }
    
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Prefs has to be initialized before getInstance; the choice is saved so the main screen
        // can restore it.
        Prefs.initializeInstance(this);
        Prefs.getInstance().setSelectedNavItem(position);
        Navigation.toMain(this, position);
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent e){
        boolean returnValue = true;
        switch(keyCode){
            case KeyEvent.KEYCODE_MENU:
                // The menu key opens or closes the drawer and is consumed; every other key goes to
                // the default handling.
                navigationDrawerFragment.toggleDrawer();
                break;
            default:
                returnValue = super.onKeyDown(keyCode, e);
                break;
        }
        
        return returnValue;
    }

    public void updateNavigationList(int count) {
    	navigationDrawerFragment.updateNavigationList(count);
    }
    
    private void initNavigation(){
        navigationDrawerFragment.init(findViewById(R.id.news_info_navigation_drawer), 
                (DrawerLayout)findViewById(R.id.news_info_drawer_layout));
        // On this screen the Up arrow shows and the drawer indicator is hidden.
        navigationDrawerFragment.showBackButton(true);
    }
    
    private void findView(){
    	// The drawer is a framework fragment, hence getFragmentManager, while the pages use the
    	// support fragment manager.
    	navigationDrawerFragment = (NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.news_info_navigation_drawer);
    	mPager = (ViewPager)findViewById(R.id.pager);
    }
    
    private void initView(){
        initNavigation();
    	Prefs.initializeInstance(this);
    	mNews = new Db(this).getAllNewsOnlyId();
    	int currentPosition = 0;
    	
    	if(getIntent().getExtras() != null){
    		// Walks the id list, counting entries until the id matches: ids [9, 7, 4] with news id
    		// 4 give position 2.
    		int newsId = getIntent().getExtras().getInt(PARAM_NEWS_ID);
    		for(DbNews n : mNews){
                if(n.getId() == newsId){
                    break;
                }
                currentPosition++;
            }
    	}else{
    	    // setPrimaryItem stores the page position through setSelectedNewsId, so this value is
    	    // a pager position, not an id.
    	    currentPosition = Prefs.getInstance().getSelectedNewsId();
    	}
    	
    	int count = new Db(this).getNotReadNewsCount();
    	updateNavigationList(count);
    	
    	if(count > 0){
    	    String title = getString(R.string.navigation_menu_item_news);
            setTitle(title + " ( "+ count +" )");
        }
    	
    	mAdapter = new NewsFragmentAdapter(getSupportFragmentManager());
    	mPager.setAdapter(mAdapter);
    	mPager.setCurrentItem(currentPosition);
    }
       
    public static class NewsFragmentAdapter extends FragmentStatePagerAdapter {
        public NewsFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Reads the static list, so the count reflects whatever initView last loaded.
            return mNews.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets only the id and loads its own news from the database.
            return NewsInfoFragment.newInstance(mNews.get(position).getId());
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // The page on screen, not the neighbours the pager builds beside it.
            Prefs.getInstance().setSelectedNewsId(position);
        }
    }        
}
