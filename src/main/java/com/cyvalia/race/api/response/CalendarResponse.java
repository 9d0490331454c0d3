/*
 * Turns a calendar JSON body into DbCalendar items, one per Data.items entry. parse checks the
 * body and result through the base class, then toCalendarItem copies the plain fields and derives
 * the race start text from the date range, time and gmt values.
 */
package com.cyvalia.race.api.response;

import android.text.TextUtils;

import com.cyvalia.race.model.DbCalendar;
import com.cyvalia.race.util.Date;
import com.cyvalia.race.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarResponse extends BaseResponse {
	protected final String TAG_CALENDAR_ID = "id";
	protected final String TAG_CALENDAR_CITY = "city";
	protected final String TAG_CALENDAR_GMT = "gmt";
	protected final String TAG_CALENDAR_FLAG = "flag";
	protected final String TAG_CALENDAR_NAME = "name";
	protected final String TAG_CALENDAR_TIME = "time";
	protected final String TAG_CALENDAR_DATE = "date";
	protected final String TAG_CALENDAR_TRACK_NAME = "trackname";
	protected final String TAG_CALENDAR_TRACK_LENGTH = "tracklength";
	protected final String TAG_CALENDAR_LAPS = "laps";
	protected final String TAG_CALENDAR_IMAGE = "img";
	
	protected final String TAG_CALENDAR_COUNTRY = "country";
	protected final String TAG_CALENDAR_DATE_TIME = "date_time";
	protected final String TAG_CALENDAR_CIRCUIT_NAME = "circuit_name";
	protected final String TAG_CALENDAR_CIRCUIT_IMAGE = "circuit_image";
	protected final String TAG_CALENDAR_CIRCUIT_LEN = "circuit_length";
	protected final String TAG_CALENDAR_CIRCUIT_COUNT = "circuit_count";
	
	/**
	 * Stays null when the body is empty, the result is not OK, or Data.items is missing or empty.
	 */
	protected List<DbCalendar> mCalendarItems;

	public List<DbCalendar> getCalendarItems() {
		return mCalendarItems;
	}

	public CalendarResponse(String jsonString) {
		parse(jsonString);
	}

	protected void parse(String jsonString) {
		try {
			// An empty body, as toString returns for a 200 without content, skips parsing
			// entirely.
			if (jsonString != null && !TextUtils.isEmpty(jsonString)) {
				super.parse(jsonString);
	
				if (isOk()) {
					JSONObject jsonDataObject = getJsonObject(mRootJsonObj, TAG_DATA);
					if (jsonDataObject != null) {
						JSONArray jsonDataArray = getJsonArray(jsonDataObject, TAG_DATA_ITEMS);
						if (jsonDataArray != null && jsonDataArray.length() != 0) {
							mCalendarItems = new ArrayList<DbCalendar>();
							JSONObject jsonItem = null;
							for (int i = 0, len = jsonDataArray.length(); i < len; i++) {
								jsonItem = jsonDataArray.getJSONObject(i);
								mCalendarItems.add(toCalendarItem(jsonItem));
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// Only logged, so the list keeps the entries added before the failing one.
			Logger.error("Failed parse calendar response. " + e.toString());
		}
	}

	protected DbCalendar toCalendarItem(JSONObject jsonItem)
			throws JSONException {
		DbCalendar result = new DbCalendar();
		result.setId(getInt(jsonItem, TAG_CALENDAR_ID));
		// The country is taken from the name key.
		result.setRaceCountry(getString(jsonItem, TAG_CALENDAR_NAME));
		result.setRaceCity(getString(jsonItem, TAG_CALENDAR_CITY));
		
		String periodDts = getString(jsonItem, TAG_CALENDAR_DATE);
		if (periodDts != null) {
			// The first two hyphen-separated pieces become start and end dates; with fewer than
			// two pieces neither dates nor race start are set.
			String[] periods = periodDts.split("-");
			if (periods.length >= 2) {
				result.setPeriodStartDt(Date.fromCalendarDate(periods[0].trim()));
				result.setPeriodEndDt(Date.fromCalendarDate(periods[1].trim()));
				String time = getString(jsonItem, TAG_CALENDAR_TIME);
				String gmt = getString(jsonItem, TAG_CALENDAR_GMT);
				// A missing or blank time defaults to midnight so a race start can still be built.
				if (time == null || TextUtils.isEmpty(time.trim())){
					time = "00:00:00";
				}
				if (time != null && gmt != null) {
					// the hour offset is the second space-separated token, with an optional sign
					String[] gmtParts = gmt.split(" ");
					if (gmtParts.length > 1) {
						gmt = gmtParts[1].trim();
						if (gmt.length() > 0) {
							try {
								// Signs are stripped before parsing and reapplied from the first
								// character only; a non-numeric offset leaves the race start
								// unset.
								int hour =	Integer.parseInt(gmt.replace("+", "").replace("-", ""));
								if (gmt.charAt(0) == '-'){
									hour *= -1;
								}
						        // Uses the period end date; %+03d writes a sign and two digits, so
						        // hour 3 with time 14:00:00 gives "<end date> 14:00:00 GMT+03:00",
						        // and hour -5 gives GMT-05:00.
						        String RaceStartDts = String.format("%s %s GMT%+03d:00", Date.toIsoDate(result.getPeriodEndDt()), time.trim(), hour);
								result.setRaceStartDts(RaceStartDts);
							} catch (NumberFormatException e) {
								Logger.error("Failed parse calendar gmt. " + e.toString());
							}
						}
					}
				}
			} else {
				Logger.error("Failed parse calendar date. " + periodDts);
			}
		}
		result.setFlagHttp(getString(jsonItem, TAG_CALENDAR_FLAG));
		result.setTrackName(getString(jsonItem, TAG_CALENDAR_TRACK_NAME));
		result.setTrackLength(getInt(jsonItem, TAG_CALENDAR_TRACK_LENGTH));
		result.setLapsCount(getInt(jsonItem, TAG_CALENDAR_LAPS));
		result.setTrackImageHttp(getString(jsonItem, TAG_CALENDAR_IMAGE));
		return result;
	}
}
