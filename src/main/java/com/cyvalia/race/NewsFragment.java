/*
 * Shows the stored news list, fetches fresh news from the news API on a swipe or when storage is
 * empty, and lets the user open an item or mark everything read. onCreateView reads the database
 * and starts NewsAsyncTaskLoader only if it holds no news. The loader fetches every configured
 * language in the background, replaces the stored news while keeping their read flags, then
 * rebuilds the list on the UI thread. mNewsLoader is non-null while a fetch is pending, which
 * stops a second swipe from starting another. Every rebuild recomputes showMarkIcon and refreshes
 * the title, the host's drawer count and the mark-all icon, so the host must be MainActivity.
 */
package com.cyvalia.race;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvalia.race.adapters.NewsAdapter;
import com.cyvalia.race.api.NewsApi;
import com.cyvalia.race.api.response.NewsResponse;
import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbNews;
import com.cyvalia.race.util.BounceListView;
import com.cyvalia.race.util.Logger;
import com.cyvalia.race.util.Navigation;
import com.cyvalia.race.util.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends Fragment implements Updatable, View.OnClickListener
{
    /**
     * Static, so its value outlives this fragment and is shared by all instances; it is true when
     * any shown item is unread, and it picks the red or the white icon.
     */
    private static boolean            showMarkIcon = true;
    private View mViewActionMark;
    private SwipeRefreshLayout        mViewSwipeLayout;
    private BounceListView            mViewList;
    private View                      mViewRoot;
    private NewsAdapter               mAdapter;
    private NewsAsyncTaskLoader       mNewsLoader;
    /**
     * First visible row, saved when an item is opened and restored in onResume so the list returns
     * to where the user left it.
     */
    private int						  lastPosition = 0;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
         Logger.debug("create news fragment");
         mViewRoot = inflater.inflate( R.layout.fragment_news, container, false );
         
         findView();
         initView();     
         updateNewsTitle();
         
         Db db = new Db(mViewRoot.getContext());
         List<DbNews> news = db.getAllNews();
         Logger.debug("take " + news.size() + " news form db");
         // An empty table triggers a fetch; otherwise the stored news show at once, and new data
         // comes only from a swipe.
         if(news.size() == 0){
             mNewsLoader = new NewsAsyncTaskLoader(mViewRoot.getContext());
             mNewsLoader.execute();
         }else{
        	 updateList(news);
         }
         setHasOptionsMenu(true);
         
         return mViewRoot;
    }
    
    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
    }
    
    @Override
    public void onPause() {
        if(mNewsLoader != null){
            // Cancels a pending fetch so it cannot rebuild the list after the fragment has left
            // the screen.
            mNewsLoader.cancel(true);
            mNewsLoader = null;
            // A cancelled loader never reaches onPostExecute, which would hide the spinner.
            mViewSwipeLayout.setRefreshing(false);
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
        // Reloads from the database because read flags may have changed while a detail screen was
        // open.
        updateList(new Db(mViewRoot.getContext()).getAllNews());
        mViewList.setSelection(lastPosition);
        super.onResume();
    }
    
    @Override
    public void update(){}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        Logger.debug("create news action bar");
        inflater.inflate(R.menu.menu_news, menu);
        for(int i = 0; i < menu.size(); i++){
            MenuItem item = menu.getItem(i);
            // Only the mark-all item has a custom action view, and its clicks go to onClick below.
            if(item.getItemId() == R.id.action_mark_enable){
                mViewActionMark = item.getActionView();
                if(mViewActionMark != null){
                    mViewActionMark.setOnClickListener(this);
                    // Paints the icon now, because a list built before the menu existed could not
                    // reach this view.
                    showBolideActionBar();
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    public void showBolideActionBar(){
    	// Does nothing until the options menu has created the action view.
    	if(mViewActionMark != null){
    		ImageView i = (ImageView)mViewActionMark.findViewById(R.id.action_mark_img);
    		i.setImageResource((showMarkIcon ? R.drawable.bolide_red : R.drawable.bolide_wht));
    	}
    }
    
    private void findView(){
        mViewList = (BounceListView)mViewRoot.findViewById(R.id.news_list);
        mViewSwipeLayout = (SwipeRefreshLayout)mViewRoot.findViewById(R.id.news_swipe_container);
    }
    
    private void initView(){
        mViewSwipeLayout.setColorScheme(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        
        mViewSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe is ignored while a fetch is already running.
                if(mNewsLoader == null){
                    mViewSwipeLayout.setRefreshing(true);
                    mNewsLoader = new NewsAsyncTaskLoader(mViewRoot.getContext());
                    mNewsLoader.execute();
                }
            }
        });
    }
    
    private void updateNewsTitle(){
    	int count = new Db(mViewRoot.getContext()).getNotReadNewsCount(); 
    	Logger.debug(count + " unread news");
    	String title = getString(R.string.navigation_menu_item_news);
        if(count > 0){
            title = title + " ( " + count + " )";
        }
        // The host cast means this fragment works only inside MainActivity; the same count is also
        // passed to the drawer label.
        getActivity().setTitle(title);
        
        ((MainActivity)getActivity()).updateNavigationList(count);
        
    }
    
    private void updateList(List<DbNews> data){
        Logger.debug("update news list");
        
        // Starts false and flips on the first unread item: three items with only the last one
        // unread still give the red icon, and an empty list leaves it false.
        showMarkIcon = false;
        for(DbNews n : data){
        	if(!n.isRead()){
        		showMarkIcon = true;
        		break;
        	}
        }
        
        updateNewsTitle();
        showBolideActionBar();
        
        mAdapter = new NewsAdapter(mViewRoot.getContext(), R.layout.news_list_item, data);
        mViewList.setAdapter(mAdapter);
        mViewList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,int i, long l) {
				// Saved before leaving for the detail screen so that onResume can scroll back to
				// it.
				lastPosition = mViewList.getFirstVisiblePosition();
				
				DbNews n = mAdapter.getItem(i);
				// The read flag is stored before navigating, so the detail screen and the counts
				// already see it.
				n.setRead(true);
				new Db(mAdapter.getContext()).update(n);
				mAdapter.notifyDataSetChanged();
				// The row id, not the position, is handed on as the news id.
				Navigation.toNewsInfo(mViewRoot.getContext(), false, (int)l);
			}
        });
    }

	@Override
	public void onClick(View view) {
		// Storage, adapter, drawer label, title and icon are all reset here, because no list
		// rebuild follows this click.
		new Db(mViewRoot.getContext()).markAllNewsAsRead();
		mAdapter.markAllRead();
		((MainActivity)getActivity()).updateNavigationList(0);
		getActivity().setTitle(R.string.navigation_menu_item_news);
		showMarkIcon = false;
		showBolideActionBar();
	}
                
    /**
     * Runs one fetch; a new instance is created for each fetch, since an AsyncTask can run only
     * once.
     */
    protected class NewsAsyncTaskLoader extends AsyncTask< Void, Void, NewsResponse >{
        Context mContext;
        
        public NewsAsyncTaskLoader(Context context) {
            mContext = context;
        }
        
        @Override
        protected void onPreExecute() {
            // Shows the spinner for the startup fetch too, which does not pass through onRefresh.
            mViewSwipeLayout.setRefreshing(true);
        }

        @Override
        protected NewsResponse doInBackground( Void... args ){
            NewsResponse newsResponse = null;
        	try {
        		String[] langs = Prefs.getInstance().getNewsApiLocale();
        	    // With no languages there is nothing to fetch: an empty OK response avoids the
        	    // failure toast and leaves storage untouched.
        	    if(langs == null || langs.length == 0){
        	        newsResponse = new NewsResponse("{\"result\":\"OK\",\"Data\": []}");
        	    }else{
                    List<DbNews> news = new ArrayList<DbNews>(); 
        	        // Results from all languages are merged, so two languages with 5 and 3 items
        	        // give 8 news. newsResponse keeps only the last answer, so a failed language
        	        // stops the loop and the check below skips the write.
        	        for(String lang : langs){
                        newsResponse = new NewsApi(mContext).getData(lang);
            	        if(newsResponse != null && newsResponse.isOk()){
            	            List<DbNews> temp = newsResponse.getNews(); 
            	            if(temp != null && temp.size() > 0){
            	                news.addAll(newsResponse.getNews());
            	            }
            	        }else{
            	            // A failed language leaves the stored news as they are, and is reported.
            	            break;
            	        }
        	        }
        	        // Storage is replaced only when every language answered OK.
        	        if(newsResponse != null && newsResponse.isOk()){
        	            updateDb(news);
        	        }
        	    }
            } catch (IOException e) {
                e.printStackTrace();
                // A network error is reported as a null response, which onPostExecute turns into
                // the failure toast.
                newsResponse = null;
            }
            
            return newsResponse;
        }

        @Override
        protected void onPostExecute(NewsResponse response){
            // Clearing mNewsLoader here lets the next swipe start a fetch.
            mViewSwipeLayout.setRefreshing(false);
            mNewsLoader = null;
            
            if(response == null || !response.isOk()){
                Toast toast = Toast.makeText(mContext, R.string.connection_fail, Toast.LENGTH_LONG); 
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP, 0, 200);
                toast.show();
            }
        	// The list is rebuilt even after a failure, showing whatever storage holds.
        	updateView();
        }
        
        protected void updateDb(List<DbNews> feeds){
        	Db db = new Db(mContext);
        	if(db.getNewsCount() == 0){
        		db.addAllNews(feeds);
        	}else{
        		for(DbNews n : feeds){
        			n.setRead(db.isRead(n.getId()));
        		}
        	}
        	db.deleteAllNews();
        	db.addAllNews(feeds);
        }
        
        protected void updateView(){
        	// getActivity returns null once the fragment is detached, and then the rebuild is
        	// skipped.
        	Activity activity = getActivity();
        	if(activity != null){
        		activity.runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    				    updateList(new Db(mContext).getAllNews());
    				}
    			});
        	}
        }
    }
}
