/*
 * Base for the JSON response parsers: parse reads the root object and its result field, and the
 * getters read optional keys, giving null, 0 or false when a key is absent, so subclasses can walk
 * Data.items without checking each key first.
 */
package com.cyvalia.race.api.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse {
	protected final String TAG_RESULT = "result";
	protected final String TAG_DATA = "Data";
	protected final String TAG_DATA_ITEMS = "items";
	protected JSONObject mRootJsonObj;
	protected String mResult;

	protected void parse(String jsonString) throws JSONException {
		mRootJsonObj = new JSONObject(jsonString);
		// Must run before isOk, which reads mResult; invalid JSON throws from the JSONObject
		// constructor, leaving both fields unset.
		mResult = getString(mRootJsonObj, TAG_RESULT);
	}

	protected JSONObject getJsonObject(JSONObject objJsonObj, String tag)
			throws JSONException {
		if (objJsonObj.has(tag)) {
			return objJsonObj.getJSONObject(tag);
		} else {
			return null;
		}
	}

	protected int getInt(JSONObject jsonObj, String tag) {
		if (jsonObj.has(tag)) {
			try {
				return jsonObj.getInt(tag);
			} catch (JSONException e) {
				// A present value that cannot be read as an int also gives 0, so a missing field
				// and a real zero look the same.
				return 0;
			}
		} else {
			return 0;
		}
	}

	protected String getString(JSONObject jsonObj, String tag)
			throws JSONException {
		if (jsonObj.has(tag)) {
			return jsonObj.getString(tag).trim();
		} else {
			return null;
		}
	}

	protected boolean getBoolean(JSONObject jsonObj, String tag) {
		if (jsonObj.has(tag)) {
			try {
				return jsonObj.getBoolean(tag);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	protected JSONArray getJsonArray(JSONObject jsonObj, String tag)
			throws JSONException {
		if (jsonObj.has(tag)) {
			return jsonObj.getJSONArray(tag);
		} else {
			return null;
		}

	}

	public boolean isOk() {
		// A missing result key counts as success; any other text than exactly OK fails.
		return mResult == null || mResult.equals("OK");
	}
}
