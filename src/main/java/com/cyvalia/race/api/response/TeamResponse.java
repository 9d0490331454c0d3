/*
 * Turns a server response string into a list of team records, each carrying up to two nested pilot
 * records. The constructor runs parse at once, which hands the string to the base class and then
 * walks the "items" array under "Data". Each entry goes through toTeamItem, which calls
 * toPilotItem for the id_d1 and id_d2 objects. The result is kept in mTeamItems and read back
 * through getTeamItems.
 */
package com.cyvalia.race.api.response;

import android.text.TextUtils;

import com.cyvalia.race.model.DbPilot;
import com.cyvalia.race.model.DbTeam;
import com.cyvalia.race.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamResponse extends BaseResponse {
	
	protected final String TAG_TEAM_BOLID_NAME = "bolid_name";
	protected final String TAG_TEAM_COUNTRY = "country";
	protected final String TAG_TEAM_FLAG = "flag";
	protected final String TAG_TEAM_HEADQUARTERS = "headquarters";
	protected final String TAG_TEAM_ID = "id";
	protected final String TAG_TEAM_LOGO = "logo";
	protected final String TAG_TEAM_NAME = "name";
	protected final String TAG_TEAM_ENGINE = "engine";
	protected final String TAG_TEAM_MOTOR = "motor";
	protected final String TAG_TEAM_PILOT_1 = "id_d1";
	protected final String TAG_TEAM_PILOT_2 = "id_d2";

	protected final String TAG_TEAM_PILOT_BIRTHDAY = "birthday";
	protected final String TAG_TEAM_PILOT_COUNTRY = "country";
	protected final String TAG_TEAM_PILOT_DEBUT = "debut";
	protected final String TAG_TEAM_PILOT_ID = "id";
	protected final String TAG_TEAM_PILOT_NAME = "name";
	protected final String TAG_TEAM_PILOT_PHOTO = "photo";

	/**
	 * Stays null unless the response is OK and has a non-empty items array, so an empty array
	 * leaves it null rather than an empty list.
	 */
	protected List<DbTeam> mTeamItems;
	
	/**
	 * Parsing happens here, so the object is already populated, or left with null items, once it
	 * is constructed.
	 */
	public TeamResponse(String response) {
		parse(response);
	}
	
	public List<DbTeam> getTeamItems() {
		return mTeamItems;
	}

	@Override
	protected void parse(String result) {
		try {
			if(result != null && !TextUtils.isEmpty(result)) {
				// The base class handles the string before isOk and mRootJsonObj are used below.
				super.parse(result);
				if(isOk()) {
					JSONObject jsonDataObj = getJsonObject(mRootJsonObj, "Data");
					if(jsonDataObj != null) {
						JSONArray jsonArray = getJsonArray(jsonDataObj, "items");
						if(jsonArray != null && jsonArray.length() != 0) {
							mTeamItems = new ArrayList<DbTeam>();
							// If an element is not an object, getJSONObject throws and parsing
							// stops, but teams already added stay in the list. For example, with
							// three items where the second is a number, the list holds one team.
							for (int i = 0, iLen = jsonArray.length();i < iLen;i++) {
								final JSONObject jsonItem = jsonArray.getJSONObject(i);
								mTeamItems.add(toTeamItem(jsonItem));
							}
						}
					}
				}	
			}				
		} catch (JSONException e) {
			// Only JSONException is caught here; it is logged and not rethrown.
			Logger.error("Failed parse team response. " + e.toString());
		}
	}
	
	protected DbTeam toTeamItem(JSONObject jsonObj) throws JSONException {
		DbTeam item = new DbTeam();
		item.setBolidName(getString(jsonObj, TAG_TEAM_BOLID_NAME));
		item.setCountry(getString(jsonObj, TAG_TEAM_COUNTRY));
		item.setFlagHttp(getString(jsonObj, TAG_TEAM_FLAG));
		item.setHeadquarters(getString(jsonObj, TAG_TEAM_HEADQUARTERS));
		item.setId(getInt(jsonObj, TAG_TEAM_ID));
		item.setLogoHttp(getString(jsonObj, TAG_TEAM_LOGO));
		item.setName(getString(jsonObj, TAG_TEAM_NAME));
		item.setEngine(getString(jsonObj, TAG_TEAM_ENGINE));
		item.setMotor(getString(jsonObj, TAG_TEAM_MOTOR));
		
		// Each pilot takes the team id as its teamId, and the team also stores the pilot id on its
		// own. When the key is missing, the pilot and its id stay unset.
		JSONObject jsonPilot1 = getJsonObject(jsonObj, TAG_TEAM_PILOT_1);
		if(jsonPilot1 != null) {
			DbPilot pilot = toPilotItem(jsonPilot1);
			pilot.setTeamId(item.getId());
			item.setPilot1(pilot);
			item.setIdPilot1(pilot.getId());
		}
		
		JSONObject jsonPilot2 = getJsonObject(jsonObj, TAG_TEAM_PILOT_2);
		if(jsonPilot2 != null) {
			DbPilot pilot = toPilotItem(jsonPilot2);
			pilot.setTeamId(item.getId());
			item.setPilot2(pilot);
			item.setIdPilot2(pilot.getId());
		}
		
		return item;
	}
	
	protected DbPilot toPilotItem(JSONObject jsonObj) throws JSONException {
		DbPilot item = new DbPilot();
		item.setBirthday(getString(jsonObj, TAG_TEAM_PILOT_BIRTHDAY));
		item.setCountry(getString(jsonObj, TAG_TEAM_PILOT_COUNTRY));
		item.setDebut(getString(jsonObj, TAG_TEAM_PILOT_DEBUT));
		item.setId(getInt(jsonObj, TAG_TEAM_PILOT_ID));
		item.setName(getString(jsonObj, TAG_TEAM_PILOT_NAME));
		item.setPhotoHttp(getString(jsonObj, TAG_TEAM_PILOT_PHOTO));
		return item;
	}

}
