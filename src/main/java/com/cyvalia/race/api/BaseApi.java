package com.cyvalia.race.api;

import android.content.Context;

import com.cyvalia.race.util.Logger;
import com.cyvalia.race.util.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds one shared HttpClient and the endpoint URLs. mHttpIsOk belongs to the instance and each
 * toString/toStream call overwrites it, so read it straight after the call that set it.
 */
public class BaseApi {
	// The system property race.api.server replaces the scheme, host and port, e.g. to reach a
	// stand-in at http://127.0.0.1:8089.
	protected final String mHost = System.getProperty("race.api.server", "http://sportsdata.example") + "/api";
	protected final String mInitUrl = mHost + "/init/init.php";
	protected final String mCalendarUrl = mHost + "/calendar/calendar.php";
	protected final String mResultUrl = mHost + "/results/results.php";
	protected final String mPilotUrl = mHost + "/drivers/drivers.php";
	protected final String mTeamUrl = mHost + "/commands/commands.php";
	protected final String mNewsUrl = mHost + "/news/news.php";
    protected boolean mHttpIsOk = false;
	protected HttpClient mHttpClient = null;
	protected String mLanguage = null;
	
	protected BaseApi(){
		mHttpClient = new DefaultHttpClient();
	}
	
	/**
	 * Only this constructor reads the locale from Prefs. With the no-arg constructor mLanguage
	 * stays null and POSTs go out with no language parameter.
	 */
	protected BaseApi(Context context){
		mHttpClient = new DefaultHttpClient();
		Prefs.initializeInstance(context);
		mLanguage = Prefs.getInstance().getLocale();
	}
	
	public boolean isHttpOk(){
		return mHttpIsOk;
	}

    /**
     * Only status 200 sets mHttpIsOk. Any other status, or a 200 with no entity, returns ""
     * without reading the body; the body is consumed so that the client's connection is released.
     * Lines are joined with no separator.
     */
    protected String toString(HttpResponse httpResponse)
            throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
		mHttpIsOk = false;
        mHttpIsOk = (httpResponse.getStatusLine().getStatusCode() == 200);
        Logger.debug("http code " + httpResponse.getStatusLine().getStatusCode());
        if (mHttpIsOk) {
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				InputStream inputStream = null;
				try {
					inputStream = httpEntity.getContent();
					BufferedReader bufferedReader = new BufferedReader(
							new InputStreamReader(inputStream));
					String line = null;
					while ((line = bufferedReader.readLine()) != null) {
						stringBuilder.append(line);
					}
				} catch (IOException e) {
					Logger.error(e.toString());
					mHttpIsOk = false;
					throw e;
				} finally {
					// Closing the content stream releases the connection, also after a failed read.
					if (inputStream != null)
						inputStream.close();
				}
			}
		} else if (httpResponse.getEntity() != null) {
			httpResponse.getEntity().consumeContent();
		}
        return stringBuilder.toString();
    }
    
    /**
     * Returns null on a non-200 status, whose body is consumed, or a missing entity. Otherwise the
     * content stream goes to the caller unread.
     */
    protected InputStream toStream(HttpResponse httpResponse)
            throws IOException {
		mHttpIsOk = false;
        mHttpIsOk = (httpResponse.getStatusLine().getStatusCode() == 200);
        Logger.debug("http code " + httpResponse.getStatusLine().getStatusCode());
        if (mHttpIsOk) {
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				try {
					return httpEntity.getContent();
				} catch (IOException e) {
					Logger.error(e.toString());
					mHttpIsOk = false;
					throw e;
				}
			}
		} else if (httpResponse.getEntity() != null) {
			httpResponse.getEntity().consumeContent();
		}
        return null;
    }
    
    /**
     * The language is appended as a query string, so url must not already contain '?'.
     */
    protected HttpPost getHttpPostObject(String url)
    {
    	if (mLanguage != null){
	    	return new HttpPost(url + "?language=" + mLanguage);
    	} else {
	    	return new HttpPost(url);
    	}
    }
    
    protected HttpGet getHttpGetObject(String url)
    {
    	return new HttpGet(url);
    }
}
