/*
 * Reads the updated field of an init body when its result is OK; getLastUpdateDts returns it, or
 * null when the key is missing, the result is not OK, or the JSON is invalid, since parse errors
 * are only logged.
 */
package com.cyvalia.race.api.response;

import com.cyvalia.race.util.Logger;

import org.json.JSONException;

public class InitResponse extends BaseResponse {
	protected final String TAG_UPDATED = "updated";
	protected String mUpdated;

	public InitResponse(String jsonString) {
		parse(jsonString);
	}

	protected void parse(String jsonString) {
		try {
			super.parse(jsonString);

			if (isOk()) {
				mUpdated = getString(mRootJsonObj, TAG_UPDATED);
			}
		} catch (JSONException e) {
			Logger.error("Failed parse init response. " + e.toString());
		}
	}

	public String getLastUpdateDts() {
		return mUpdated;
	}
}
