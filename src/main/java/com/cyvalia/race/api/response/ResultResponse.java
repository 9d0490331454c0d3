/*
 * Flattens a results body into one list of DbResult: each Data.items entry is a race with a
 * race_id and a results array, and every element of that array becomes a DbResult tagged with the
 * race id and carrying a DbPilot built from the same JSON object. Races without a results array
 * add nothing.
 */
package com.cyvalia.race.api.response;

import android.text.TextUtils;

import com.cyvalia.race.model.DbPilot;
import com.cyvalia.race.model.DbResult;
import com.cyvalia.race.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultResponse extends BaseResponse {
	protected final String TAG_RESULT_RACE_ID = "race_id";
	protected final String TAG_RESULT_RESULTS = "results";
	protected final String TAG_RESULT_TEAM_ID = "idT";
	
	protected final String TAG_RESULT_PILOT_BIRTHDAY = "birthday";
	protected final String TAG_RESULT_PILOT_DEBUT = "debut";
	protected final String TAG_RESULT_PILOT_COUNTRY = "country";
	protected final String TAG_RESULT_PILOT_ID = "idD";
	protected final String TAG_RESULT_PILOT_NAME = "name";
	protected final String TAG_RESULT_PILOT_PHOTO = "photo";
	
	protected final String TAG_RESULT_RACE_POINTS = "pointsrace";
	protected final String TAG_RESULT_QUALIFICATION = "qualification";
	protected final String TAG_RESULT_RACE_POSITION = "race";
	
	protected final String TAG_RESULT_IMG = "img";
	
	/**
	 * Null when parsing stops before the item array; an item array whose races all lack results
	 * gives an empty list instead.
	 */
	protected List<DbResult> mResultItems;

	public List<DbResult> getResultItems() {
		return mResultItems;
	}

	public ResultResponse(String jsonString) {
		parse(jsonString);
	}

	protected void parse(String jsonString) {
		try {
			if (jsonString != null && !TextUtils.isEmpty(jsonString)) {
				super.parse(jsonString);
	
				if (isOk()) {
					JSONObject jsonDataObject = getJsonObject(mRootJsonObj, TAG_DATA);
					if (jsonDataObject != null) {
						JSONArray jsonDataArray = getJsonArray(jsonDataObject, TAG_DATA_ITEMS);
						if (jsonDataArray != null && jsonDataArray.length() != 0) {
							mResultItems = new ArrayList<DbResult>();
							JSONObject jsonItem = null, jsonResultItem = null;
							JSONArray jsonItemDetail = null;
							DbResult iResult;
							int calendarId, iLen = jsonDataArray.length(), jLen;
							for (int i = 0; i < iLen; i++) {
								jsonItem = jsonDataArray.getJSONObject(i);
								// A missing race_id gives calendar id 0.
								calendarId = getInt(jsonItem, TAG_RESULT_RACE_ID);

								jsonItemDetail = getJsonArray(jsonItem, TAG_RESULT_RESULTS);
								if (jsonItemDetail != null){
									jLen = jsonItemDetail.length();
								    // For example two races with three results each yield six
								    // entries, kept in race order.
								    for (int j = 0; j < jLen; j++) {
								    	jsonResultItem = jsonItemDetail.getJSONObject(j);
								    	iResult = toResult(jsonResultItem);
								    	iResult.setCalendarId(calendarId);
								    	iResult.setPilot(toPilot(jsonResultItem));
										mResultItems.add(iResult);
								    }
								}
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// Only logged, so the results added before the failing element remain in the list.
			Logger.error("Failed parse result response. " + e.toString());
		}
	}

	protected DbResult toResult(JSONObject jsonItem)
			throws JSONException {
		DbResult result = new DbResult();
		// All five numbers default to 0 when missing or not integers, so 0 points and a missing
		// points field look the same.
		result.setPilotId(getInt(jsonItem, TAG_RESULT_PILOT_ID));
		result.setTeamId(getInt(jsonItem, TAG_RESULT_TEAM_ID));
		result.setPoints(getInt(jsonItem, TAG_RESULT_RACE_POINTS));
		result.setQualification(getInt(jsonItem, TAG_RESULT_QUALIFICATION));
		result.setRacePosition(getInt(jsonItem, TAG_RESULT_RACE_POSITION));
		return result;
	}
	
	protected DbPilot toPilot(JSONObject jsonItem)
			throws JSONException {
		DbPilot result = new DbPilot();
		// Reads the same idD and idT keys as toResult, so the pilot and its result share pilot and
		// team ids.
		result.setId(getInt(jsonItem, TAG_RESULT_PILOT_ID));
		result.setTeamId(getInt(jsonItem, TAG_RESULT_TEAM_ID));
		result.setName(getString(jsonItem, TAG_RESULT_PILOT_NAME));
		result.setBirthday(getString(jsonItem, TAG_RESULT_PILOT_BIRTHDAY));
		result.setDebut(getString(jsonItem, TAG_RESULT_PILOT_DEBUT));
		result.setCountry(getString(jsonItem, TAG_RESULT_PILOT_COUNTRY));
		result.setPhotoHttp(getString(jsonItem, TAG_RESULT_PILOT_PHOTO));
		return result;
	}

}
