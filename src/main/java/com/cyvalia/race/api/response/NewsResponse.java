/*
 * Parses a news JSON body into DbNews items, one per Data.items entry, with the same checks as the
 * calendar parser: an empty body, a result other than OK, or a missing or empty item array leaves
 * getNews returning null. Each item has its fields copied and is then passed to RssHtmlUtil.fix
 * before being added.
 */
package com.cyvalia.race.api.response;

import android.text.TextUtils;

import com.cyvalia.race.model.DbNews;
import com.cyvalia.race.util.Date;
import com.cyvalia.race.util.Logger;
import com.cyvalia.race.util.RssHtmlUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsResponse extends BaseResponse {
	public static final String TAG_ID = "id";
	public static final String TAG_TITLE = "title";
	public static final String TAG_DESC = "description";
	public static final String TAG_LINK = "link";
	public static final String TAG_PUB_DTS = "pub_date";
	public static final String TAG_SYNC_DTS = "sync_date";

	protected List<DbNews> mNews;
	public List<DbNews> getNews() {
		return mNews;
	}

	public NewsResponse(String jsonString) {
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
							mNews = new ArrayList<DbNews>();
							JSONObject jsonItem = null;
							int iLen = jsonDataArray.length();
							for (int i = 0; i < iLen; i++) {
								jsonItem = jsonDataArray.getJSONObject(i);
								mNews.add(toNews(jsonItem));
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// Only logged, so entries parsed before the failing one stay in mNews.
			Logger.error("Failed parse news response. " + e.toString());
		}
	}
	
	protected DbNews toNews(JSONObject jsonItem)
			throws JSONException {
		DbNews result = new DbNews();
		result.setId(getInt(jsonItem, TAG_ID));
        result.setTitle(getString(jsonItem, TAG_TITLE));
        result.setDescription(getString(jsonItem, TAG_DESC));
		result.setLink(getString(jsonItem, TAG_LINK));
		// Both dates come from date-time strings; a missing key hands null to
		// Date.fromIsoDateTime.
		result.setPubDt(Date.fromIsoDateTime(getString(jsonItem, TAG_PUB_DTS)));
		result.setAddDt(Date.fromIsoDateTime(getString(jsonItem, TAG_SYNC_DTS)));
		
		// Called after every field is set, so it receives the complete item.
		RssHtmlUtil.fix(result);
		
		return result;
	}
}
