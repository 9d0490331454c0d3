/*
 * Posts to the init endpoint and wraps a 200 body in an InitResponse; other statuses give null and
 * IOExceptions are logged and rethrown.
 */
package com.cyvalia.race.api;

import com.cyvalia.race.api.response.InitResponse;
import com.cyvalia.race.util.Logger;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * With no constructor here, the no-argument base constructor leaves mLanguage null, so the POST
 * carries no language parameter.
 */
public class InitApi extends BaseApi {
	public InitResponse init() throws IOException
	{
		InitResponse result = null;
		HttpPost httpPost = getHttpPostObject(mInitUrl);
        try {
            HttpResponse httpResponse = mHttpClient.execute(httpPost);
            String jsonString = toString(httpResponse);
            if (mHttpIsOk)
            {
            	result = new InitResponse(jsonString);
            }
            return result;
        } catch (IOException e) {
            Logger.error("Init api error. " + e.toString());
            throw e;
        }
	}
}
