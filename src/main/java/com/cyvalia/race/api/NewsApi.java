/*
 * Fetches up to TOTAL_COUNT news items in a language the caller passes and wraps a 200 body in a
 * NewsResponse; other statuses give null and IOExceptions are logged and rethrown.
 */
package com.cyvalia.race.api;

import android.content.Context;

import com.cyvalia.race.api.response.NewsResponse;
import com.cyvalia.race.util.Logger;
import com.cyvalia.race.util.Prefs;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class NewsApi extends BaseApi {
	public static final int TOTAL_COUNT = 100;
	
	public NewsApi(Context context){
		super(context);
		// Replaces the locale that the super constructor stored in mLanguage with the default news
		// locale.
		Prefs.initializeInstance(context);
		mLanguage = Prefs.getInstance().getApiNewsDefaultLocale();
	}
	
	public NewsResponse getData(String defaultApiLanguage) throws IOException
	{
		NewsResponse result = null;
		// The URL is built here rather than by getHttpPostObject, so the argument's language is
		// sent, not mLanguage.
		HttpPost httpPost = new HttpPost(mNewsUrl + "?language=" + defaultApiLanguage + "&limit=" + String.valueOf(TOTAL_COUNT));
        try {
            HttpResponse httpResponse = mHttpClient.execute(httpPost);
            String jsonString = toString(httpResponse);
            if (mHttpIsOk)
            {
            	result = new NewsResponse(jsonString);
            }
            return result;
        } catch (IOException e) {
            Logger.error("Init calendar error. " + e.toString());
            throw e;
        }
	}
}
