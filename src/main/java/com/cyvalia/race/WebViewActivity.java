/*
 * Shows the web page named by the web_url extra in a WebView with JavaScript, zoom and
 * wide-viewport layout, and keeps every followed link inside that view. Resource loads of
 * YouTube's get_video_info endpoint are intercepted: the video id is pulled out and handed to an
 * external app through a vnd.youtube intent. When the page requests full screen (for example HTML5
 * video), the activity's content is swapped for a black container holding the page's view, and the
 * back key or onHideCustomView swaps it back. The back key first leaves full screen, then steps
 * back in web history, then closes the activity.
 */
package com.cyvalia.race;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.AppEventsLogger;
import com.cyvalia.race.util.FlurryUtils;
import com.cyvalia.race.util.Logger;
import com.cyvalia.race.youtube.VideoEnabledWebChromeClient;
import com.cyvalia.race.youtube.VideoEnabledWebView;

public class WebViewActivity extends Activity {

	public final static String PARAM_WEB_URL = "web_url";

	private WebView mViewWeb;
	
	/**
	 * Saved by onShowCustomView so onHideCustomView can make it the content view again.
	 */
	private RelativeLayout mContentView;
	private FrameLayout mCustomViewContainer;
	private VideoEnabledWebChromeClient webChromeClient;
	/**
	 * Non-null exactly while full-screen content is shown; the back key and onShowCustomView both
	 * branch on it.
	 */
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private VideoEnabledWebView webView;
	
	/**
	 * Kept so the back key can call onHideCustomView directly.
	 */
	private MyWebChromeClient mWebChromeClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		findView();
		initView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryUtils.stop(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryUtils.start(this);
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
		// Passing 0 for both animations removes the transition when leaving.
		this.overridePendingTransition(0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Back priority: leave full screen, else go back in page history, else close the
			// activity.
			if (mCustomView != null) 
				mWebChromeClient.onHideCustomView();
			else
			{
				if (mViewWeb.canGoBack())
					mViewWeb.goBack();
				else
					super.onBackPressed();				
			}
			
			handled = true;

		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	// ============================================================================

	private void findView() {
		mViewWeb = (WebView) findViewById(R.id.webView);
	}

	private void initView() {
		// getExtras() must be non-null here, because the intent is expected to carry the URL
		// string extra.
		String url = getIntent().getExtras().getString(PARAM_WEB_URL);

		Logger.debug("start load " + url + " link");

		WebSettings webSettings = mViewWeb.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);	     	
		mViewWeb.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mViewWeb.setVerticalScrollbarOverlay(true);
		
		mWebChromeClient = new MyWebChromeClient();
		mViewWeb.setWebChromeClient(mWebChromeClient);
		mViewWeb.setWebViewClient( new CustomWebViewClient());

		mViewWeb.loadUrl(url);
	}    
	
	private class CustomWebViewClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true keeps navigation inside the
            // activity instead of opening a browser.
            view.loadUrl(url);
            return true;

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Only this exact http prefix is intercepted; all other resources, including https
            // ones, take the default path.
            if (url.startsWith("http://www.youtube.com/get_video_info?")) {
                try {
                    String videoId = null;
                    // The prefix is stripped and the query is split on '&', and the first
                    // parameter starting with video_id is used; "el=embedded&video_id=abc&x=1"
                    // gives "abc".
                    for (String param : url.replace("http://www.youtube.com/get_video_info?", "").split("&")) {
                        if (param.startsWith("video_id")) {
                            // A video_id parameter without '=' throws
                            // ArrayIndexOutOfBoundsException, which the outer catch swallows, so
                            // nothing is launched.
                            videoId = param.split("=")[1];
                            break;
                        }
                    }
                    if (videoId == null) {
                        return;
                    }
                    // If no installed app handles the vnd.youtube scheme, the
                    // ActivityNotFoundException is swallowed and the page carries on.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                    intent.putExtra("VIDEO_ID", videoId);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                } catch (Exception ex) {
                }
            } else {
                super.onLoadResource(view, url);
            }
        }
    }
	
	private class MyWebChromeClient extends WebChromeClient {

        /**
         * One match-parent params object, shared by the full-screen container and the view placed
         * in it.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view,  CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The activity's root layout, found by the id wev_activity, is hidden and saved before
            // being replaced.
            mContentView = (RelativeLayout) findViewById(R.id.wev_activity);
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(WebViewActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // Replacing the content view detaches the normal layout, WebView included, until
            // onHideCustomView restores mContentView.
            setContentView(mCustomViewContainer);
        }

        @Override
        public void onHideCustomView() {
            // With nothing shown this returns at once, so a repeated call from the back key or the
            // WebView does nothing.
            if (mCustomView == null) {
                return;
            } else {
                mCustomView.setVisibility(View.GONE);
                mCustomViewContainer.removeView(mCustomView);
                // Cleared before the callback, so the next back press falls through to web
                // history.
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                // Tells the WebView the full-screen view is gone, so the page can leave its
                // full-screen state.
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                setContentView(mContentView);
            }
        }
    }
}
