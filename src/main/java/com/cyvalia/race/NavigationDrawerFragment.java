/*
 * Hosts the navigation drawer: it builds a list of five fixed menu entries, ties an action-bar
 * toggle to a DrawerLayout the host passes in, and reports taps to the host activity through
 * NavigationDrawerCallbacks. The host must implement that interface, or onAttach fails. The host
 * must also call init once the views exist, because the toggle, the drawer layout and the drawer
 * view are set only there. onCreateView builds the list, init binds the drawer, and selectMenuItem
 * closes the drawer before passing the tapped position to the host. updateNavigationList rewrites
 * the news entry's label, with its unread count, in place.
 */
package com.cyvalia.race;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvalia.race.adapters.NavigationAdapter;
import com.cyvalia.race.adapters.NavigationItem;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment{
    protected DrawerLayout          mViewDrawerLayout;
    protected ListView              mViewDrawerListView;
    /**
     * The drawer pane itself; openDrawer, closeDrawer and isDrawerOpen all address it, so it has
     * to be the child of mViewDrawerLayout that acts as the drawer.
     */
    protected View                  mViewDrawerView;
    /**
     * Created in init; onOptionsItemSelected and showBackButton dereference it, so neither may run
     * before init.
     */
    protected ActionBarDrawerToggle mViewDrawerToggle;
    protected NavigationAdapter     mAdapter;
    /**
     * Held only between onAttach and onDetach; selectMenuItem checks it for null, so taps arriving
     * after detach are dropped.
     */
    protected NavigationDrawerCallbacks mCallbacks;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so that a tap on the home icon reaches onOptionsItemSelected, where the toggle
        // can open the drawer.
        setHasOptionsMenu(true);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View drawerView = inflater.inflate(R.layout.fragment_navigation, container, false);
        // Has to be set before createNavigationListView, which does nothing while the list view is
        // null.
        mViewDrawerListView = (ListView)drawerView.findViewById(R.id.navigation_menu);
        createNavigationListView();
        
        return drawerView;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        try{
            // The cast enforces the host contract: a host without the interface fails here with a
            // clear message rather than at the first tap.
            mCallbacks = (NavigationDrawerCallbacks)activity;
        }catch(ClassCastException e ){
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-icon tap to open or close the drawer; any other item falls
        // through to the default handling.
        return mViewDrawerToggle.onOptionsItemSelected( item )
            || super.onOptionsItemSelected( item );
    }
    
    public void init(View fragment, DrawerLayout layout){
        mViewDrawerView = fragment;
        mViewDrawerLayout = layout;
        mViewDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        
        // The home button is enabled so that taps on the app icon arrive as option items for the
        // toggle created below.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setHomeButtonEnabled( true );
        
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        mViewDrawerToggle = new ActionBarDrawerToggle(
                getActivity(), /* host Activity */
                mViewDrawerLayout, /* DrawerLayout object */
                R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open, /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close /* "close drawer" description for accessibility */
        ){
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        
        // Defer code dependent on restoration of previous instance state.
        mViewDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mViewDrawerToggle.syncState();
            }
        });
        // Registering the toggle as the drawer listener keeps its indicator in step with drags as
        // well as with icon taps.
        mViewDrawerLayout.setDrawerListener(mViewDrawerToggle);
    }
    
    public boolean isDrawerOpen(){
        // The null check lets callers such as toggleDrawer ask before init has run; openDrawer and
        // closeDrawer have no such check and need init first.
        return mViewDrawerLayout != null && mViewDrawerLayout.isDrawerOpen(mViewDrawerView);
    }
    
    public void openDrawer(){
       mViewDrawerLayout.openDrawer(mViewDrawerView);
    }
    
    public void closeDrawer(){
        mViewDrawerLayout.closeDrawer(mViewDrawerView);
    }
    
    public void toggleDrawer(){
        if(isDrawerOpen()){
            closeDrawer();
        }else{
            openDrawer();
        }
    }
    
    public void createNavigationListView(){
        if(mViewDrawerListView != null ){
            mViewDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                    // The position is the row index, which is also the index into
                    // getNavigationListData; for example, 3 is the news entry.
                    selectMenuItem( position );
                }
            });
            // Uses the action bar's themed context, so the host activity must have an action bar
            // when this runs.
            mAdapter = new NavigationAdapter(getActionBar().getThemedContext(), R.layout.navigation_list_item,
                    getNavigationListData(), mViewDrawerListView);
            mViewDrawerListView.setAdapter( mAdapter );
        }
    }
    
    /**
     * Builds the entries in a fixed order: calendar 0, pilots 1, teams 2, news 3, settings 4, and
     * hosts act on these indices. The news label carries the unread count from the database: 4
     * unread adds " ( 4 ) " to the label, while 0 leaves it bare.
     */
    public NavigationItem[] getNavigationListData(){
        List<NavigationItem> items = new ArrayList<NavigationItem>();
        
        String newsText = getString(R.string.navigation_menu_item_news);
        int newsCount = new Db(getActivity()).getNotReadNewsCount(); 
        if(newsCount > 0){
            newsText = newsText + " ( " + newsCount + " ) ";
        }        
        items.add(new NavigationItem(getString(R.string.navigation_menu_item_calender), R.drawable.icon_256_red_caln, R.drawable.icon_256_wht_caln));
        items.add(new NavigationItem(getString(R.string.navigation_menu_item_pilots), R.drawable.icon_256_red_pilot, R.drawable.icon_256_wht_pilot));
        items.add(new NavigationItem(getString(R.string.navigation_menu_item_teams), R.drawable.icon_256_red_team, R.drawable.icon_256_wht_team));
        items.add(new NavigationItem(newsText, R.drawable.icon_256_red_news, R.drawable.icon_256_wht_news));
        items.add(new NavigationItem(getString(R.string.navigation_menu_item_settings), R.drawable.icon_256_red_sett, R.drawable.icon_256_wht_sett));
        
        return items.toArray(new NavigationItem[items.size()]);
    }    
    
    /**
     * Does nothing until the adapter exists. Index 3 is the news entry from getNavigationListData,
     * and the label is formatted the same way there, so both paths show the same text;
     * notifyDataSetChanged redraws the row.
     */
    public void updateNavigationList(int newsCount){
        if(mAdapter != null){
            Logger.debug("update news count in navigation");
            String text = getString(R.string.navigation_menu_item_news);
            if(newsCount > 0){
                text = text + " ( " + newsCount + " ) ";
            }
            mAdapter.getItem(3).setText(text);
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Marks the row checked, closes the drawer, then informs the host; each step is skipped if its
     * object is missing.
     */
    protected void selectMenuItem(int position) {
        if ( mViewDrawerListView != null ) {
            mViewDrawerListView.setItemChecked( position, true );
        }

        if ( mViewDrawerLayout != null ) {
            mViewDrawerLayout.closeDrawer( mViewDrawerView );
        }

        if ( mCallbacks != null ) {
            mCallbacks.onNavigationDrawerItemSelected( position );
        }
    }
    
    protected ActionBar getActionBar() {
        return getActivity().getActionBar();
    }        
  
    /**
     * Passing true shows the Up arrow and hides the drawer icon, and false does the reverse; the
     * toggle must already exist from init.
     */
    protected void showBackButton(boolean show) {
        getActionBar().setDisplayHomeAsUpEnabled(show);
        mViewDrawerToggle.setDrawerIndicatorEnabled(!show);
    }
    
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
