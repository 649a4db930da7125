/*
 * An AppsBuilderFeed screen that shows a feed's items as an image gallery and opens
 * AppsBuilderGalleryView2 when an item is tapped. init starts DownloadTask, which fetches the feed
 * in the background. On the UI thread it then stores the feed on the activity, picks the item
 * layout, and either fills the adapter or, for a "slider" intent, jumps straight to the viewer at
 * item 0.
 */
package com.zenbevia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderGallery extends
		AppsBuilderFeed {


	/**
	 * Set from the "slider" intent extra. When true, the grid is skipped and the viewer opens once
	 * the items arrive.
	 */
	private boolean slider;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slider = false;
		if (getIntent().getBooleanExtra("slider", false)) {
			slider = true;
		}
	}
	
	@Override
	public void init() {
		new DownloadTask().execute(url);
	}

	@Override
	protected void setLayout() {
		// Assigned before super.setLayout() runs. Defaults to "grid". Grid layouts get three
		// columns with spacing 10.
		layout = infos.optString("layout", "grid");
		super.setLayout();
		if (layout.startsWith("grid")) {
			feedAdapter.setLayout(R.layout.galleryitem);
			GridView gridView = (GridView) findViewById(R.id.list);
			gridView.setNumColumns(3);
			gridView.setHorizontalSpacing(10);
			gridView.setVerticalSpacing(10);
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			JSONArray items = feed.getJSONArray("items");
			Intent intent = new Intent(getContext(),
					AppsBuilderGalleryView2.class);
			// The whole items array travels as a JSON string, with the tapped position and title.
			// The parent and view arguments are unused, so onPostExecute can call this with nulls.
			intent.putExtra("items", items.toString());
			intent.putExtra("index", position);
			intent.putExtra("title", title);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private Activity getContext() {
		return this;
	}

	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {

		// The activity's feed changes only in onPostExecute, on the UI thread.
		private JSONObject feed;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONArray doInBackground(String... surl) {

			JSONArray items = null;

			try {
				// The feed comes from JSONManager using the category infos and the current
				// location. The execute() argument is not read.
				feed = JSONManager.getFeed(getContext(), infos,
						Utility.getLocation(getContext()));
				items = feed.getJSONArray("items");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				// The download failed, so feed is null.
				e.printStackTrace();
			}

			return items;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(JSONArray items) {
			// Assigned even when the download failed.
			AppsBuilderGallery.this.feed = feed;
			// Grids with fewer than 20 items switch to the galleryitemlow item layout. A failed
			// download gives no items: an empty grid, and no viewer for a slider.
			if (layout.startsWith("grid") && items != null && items.length()<20) {
				feedAdapter.setLayout(R.layout.galleryitemlow);
			}
			if (slider && items != null) {
				onItemClick(null, null, 0, 0);
			} else {
				setData(items);
			}
		}

	}

}
