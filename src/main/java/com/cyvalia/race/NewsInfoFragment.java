/*
 * Shows one news item, loaded from the database by the id in its arguments, and marks it read once
 * the user has actually seen it. The pager's visibility hint drives this: setUserVisibleHint marks
 * the item when its page becomes visible, and onDestroy marks it if the page was ever visible.
 * After each change the title and the drawer count are refreshed, which requires the host to be
 * NewsInfoActivity.
 */
package com.cyvalia.race;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvalia.race.model.Db;
import com.cyvalia.race.model.DbNews;
import com.cyvalia.race.util.Date;
import com.cyvalia.race.util.Logger;
import com.cyvalia.race.util.Navigation;

public class NewsInfoFragment extends Fragment implements View.OnClickListener{
    private TextView mViewTitle;
    private TextView mViewDate;
    private TextView mViewDesc;
    private TextView mViewLink;
    private View     mViewRoot;
    private int mNewsId;
    /**
     * Set from the visibility hint and never reset to false, so a page that was shown once is
     * still marked read when it is destroyed.
     */
    private boolean mIsVisible = false;
    DbNews mNews;
    
	public static NewsInfoFragment newInstance(int newsId) {
		NewsInfoFragment f = new NewsInfoFragment();
        Bundle args = new Bundle();
        args.putInt(NewsInfoActivity.PARAM_NEWS_ID, newsId);
        f.setArguments(args);
		return f;
	}
	
	@Override
	public void onDestroy(){
		if(!mIsVisible){
			super.onDestroy();
		}else{
			// Covers a page that became visible before its news was loaded, when
			// setUserVisibleHint had nothing to mark yet.
			if(mNews != null && !mNews.isRead()){
	            mNews.setRead(true);
	            new Db(mViewRoot.getContext()).update(mNews);
	        }
			super.onDestroy();
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		mViewRoot = inflater.inflate( R.layout.fragment_news_info, container, false );
		
		// Without arguments the id falls back to 0.
		mNewsId = getArguments() != null ? getArguments().getInt(NewsInfoActivity.PARAM_NEWS_ID) : 0;
    	findView();
    	initView();
    	
    	// Captures a visibility hint that was delivered before the view existed.
    	mIsVisible = getUserVisibleHint();
    	updateNewsTitle();
    	setHasOptionsMenu(true);
		
		return mViewRoot;
	}
	
	@Override
	public void onClick(View view){
		if(view.getId() == R.id.news_info_link || view.getId() == R.id.news_info_title){
			// The link text is the target, so tapping the title opens the same address as tapping
			// the link.
			String url = mViewLink.getText().toString();
			Navigation.toWebView(mViewRoot.getContext(), false, url);
		}
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			mIsVisible = true;
			// If the hint arrives before onCreateView, mNews is still null, and marking waits for
			// onDestroy.
			if(mNews != null && !mNews.isRead()){
	            mNews.setRead(true);
	            new Db(mViewRoot.getContext()).update(mNews);
	            updateNewsTitle();
	        }
		}
	}
	
	private void updateNewsTitle(){
    	int count = new Db(mViewRoot.getContext()).getNotReadNewsCount(); 
    	Logger.debug(count + " unread news");
    	String title = getString(R.string.navigation_menu_item_news);
        if(count > 0){
            title = title + " ( " + count + " )";
        }
        // Recounts from storage so the title and the drawer reflect the item just marked read.
        getActivity().setTitle(title);
        ((NewsInfoActivity)getActivity()).updateNavigationList(count);
	}
	
	private void findView(){
	    mViewTitle = (TextView)mViewRoot.findViewById(R.id.news_info_title);
	    mViewDate = (TextView)mViewRoot.findViewById(R.id.news_info_date);
	    mViewDesc = (TextView)mViewRoot.findViewById(R.id.news_info_desc);
	    mViewLink = (TextView)mViewRoot.findViewById(R.id.news_info_link);
	}
	
	private void initView(){
	    Db db = new Db(mViewRoot.getContext());
	    mNews = db.getNewsById(mNewsId);
	    // If no news matches the id, the views stay empty and no click listeners are set, so taps
	    // do nothing.
	    if(mNews != null){
	    	mViewTitle.setText(mNews.getTitle());
		    mViewDate.setText(Date.toCalendarDateTime(mNews.getPubDt()));
		    mViewDesc.setText(mNews.getDescription());
		    mViewLink.setText(mNews.getLink());
		    mViewLink.setOnClickListener(this);
		    mViewTitle.setOnClickListener(this);
	    }
	}
}
