/*
 * Fetches teams with one POST carrying the stored locale, building a TeamResponse only for status
 * 200.
 */
package com.cyvalia.race.api;

import android.content.Context;

import com.cyvalia.race.api.response.TeamResponse;
import com.cyvalia.race.util.Logger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

public class TeamApi extends BaseApi {
	public TeamApi(Context context){
		super(context);
	}
	
	public TeamResponse getTeams() throws IOException
	{
		TeamResponse result = null;
		HttpPost httpPost = getHttpPostObject(mTeamUrl);
        try {
            HttpResponse httpResponse = mHttpClient.execute(httpPost);
            String jsonString = toString(httpResponse);
            if (mHttpIsOk)
            {
            	result = new TeamResponse(jsonString);
            }
        } catch (IOException e) {
            // Unlike the other API classes, the IOException is only logged, so a network failure
            // and a non-200 status both reach the caller as null.
            Logger.error("Init team error. " + e.toString());
        }
        return result;
	}
}
