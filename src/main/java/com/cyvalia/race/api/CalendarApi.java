/*
 * Fetches the race calendar with one POST, whose language parameter comes from the stored locale
 * read at construction, and wraps a 200 body in a CalendarResponse.
 */
package com.cyvalia.race.api;

import android.content.Context;

import com.cyvalia.race.api.response.CalendarResponse;
import com.cyvalia.race.util.Logger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class CalendarApi extends BaseApi {
	public CalendarApi(Context context){
		super(context);
	}
	
	public CalendarResponse getData() throws IOException
	{
		CalendarResponse result = null;
		HttpPost httpPost = getHttpPostObject(mCalendarUrl);
        try {
            HttpResponse httpResponse = mHttpClient.execute(httpPost);
            String jsonString = toString(httpResponse);
            // Set by the toString call above; any other status returns null, and IOExceptions are
            // logged and rethrown.
            if (mHttpIsOk)
            {
            	result = new CalendarResponse(jsonString);
            }
            return result;
        } catch (IOException e) {
            Logger.error("Init calendar error. " + e.toString());
            throw e;
        }
	}
}
