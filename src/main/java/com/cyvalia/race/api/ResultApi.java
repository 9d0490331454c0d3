/*
 * Fetches race results with one POST carrying the stored locale and wraps a 200 body in a
 * ResultResponse; other statuses give null.
 */
package com.cyvalia.race.api;

import android.content.Context;

import com.cyvalia.race.api.response.ResultResponse;
import com.cyvalia.race.util.Logger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class ResultApi extends BaseApi {
	public ResultApi(Context context){
		super(context);
	}
	
	public ResultResponse getResult() throws IOException
	{
		ResultResponse result = null;
		HttpPost httpPost = getHttpPostObject(mResultUrl);
        try {
            HttpResponse httpResponse = mHttpClient.execute(httpPost);
            String jsonString = toString(httpResponse);
            // Must follow toString, which sets mHttpIsOk for this response.
            if (mHttpIsOk)
            {
            	result = new ResultResponse(jsonString);
            }
            return result;
        } catch (IOException e) {
            // Logged and rethrown, so the caller sees both connection and body-read failures.
            Logger.error("Init result error. " + e.toString());
            throw e;
        }
	}
}
