package com.zenbevia;

import android.app.Activity;
import android.location.Location;

import org.json.JSONObject;

/**
 * Downloads the JSON documents of the app server: the app's description and the feeds.
 */
public class JSONManager {

	/**
	 * /apps/{id}.json for the application's app ID; null on any failure.
	 */
	public static JSONObject getAppJSON(Activity context) {
		AppsBuilderApplication app = (AppsBuilderApplication) context.getApplication();
		return get(context, "/apps/" + app.getIDApp() + ".json");
	}

	/**
	 * The feed at the category's option.url, with lat and lng added when a location is known;
	 * null on any failure.
	 */
	public static JSONObject getFeed(Activity context, JSONObject category, Location location) {
		String url = category.optJSONObject("option").optString("url");
		if (location != null)
			url += (url.contains("?") ? "&" : "?") + "lat=" + location.getLatitude() + "&lng=" + location.getLongitude();
		return get(context, url);
	}

	private static JSONObject get(Activity context, String url) {
		try {
			return new JSONObject(new String(Utility.download(context, url, null), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
