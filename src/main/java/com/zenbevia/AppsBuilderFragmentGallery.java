/*
 * Reuses the feed fragment to show a category's images, by default in a four-column grid, and
 * opens a gallery viewer at the tapped image. It overrides init so that its own DownloadTask runs.
 * That task stores the feed and fills the adapter without setting the items field, so onItemClick
 * reads the feed's full items array.
 */
package com.zenbevia;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentGallery extends AppsBuilderFragmentFeed {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = super.onCreateView(inflater, container, savedInstanceState);
				
		return view;
	}
	
	/**
	 * Redefined because DownloadTask is private to each class; the inherited init would run the
	 * feed version.
	 */
	@Override
	public void init(){
		DownloadTask downloadTask =  new DownloadTask();
		downloadTask.execute(url);
	}
	
	@Override
	protected void setLayout(LayoutInflater inflater, ViewGroup container){
		
		// Default becomes "grid": a category without "layout" gets a grid here, although
		// onCreateView had set "list".
		layout = infos.optString("layout", "grid");		
		super.setLayout(inflater, container);
		if(layout.startsWith("grid")){
			// Replaces the feed grid item and spacing from the base setup with gallery cells in
			// four columns.
			feedAdapter.setLayout(R.layout.galleryitem);
			GridView gridView = (GridView) view.findViewById(R.id.list);
			gridView.setNumColumns(4);
			gridView.setHorizontalSpacing(10);
			gridView.setVerticalSpacing(10);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		try {
			// The viewer gets every item as a JSON string plus the tapped position, so it can page
			// through all images.
			JSONArray items = feed.getJSONArray("items");
			Intent intent = new Intent(getContext(), AppsBuilderGalleryView2.class);
			intent.putExtra("items", items.toString());
			intent.putExtra("index", position);
			intent.putExtra("title", title);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Activity getContext() {
		return getActivity();
	}
	
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray>{

		// The fragment's feed changes only in onPostExecute, on the UI thread.
		private JSONObject feed;

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected JSONArray doInBackground(String... s) {
			
			JSONArray items = null;
			
			try {
				
				feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));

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

		// This is called when doInBackground() is finished
		@Override
		protected void onPostExecute(JSONArray result) {
			AppsBuilderFragmentGallery.this.feed = feed;
			// A slider opens the viewer at the first image, when there is one.
			if(slider && result != null)
				onItemClick(null, null, 0, 0);
			else
				setData(result);
			progressBar.setVisibility(View.INVISIBLE);
			// Both bar and message are hidden, so an empty gallery shows neither.
			progressMessage.setVisibility(View.INVISIBLE);
		}
		}	
}
