/*
 * Shows a downloaded JSON feed for one app category as a list or a grid, and sends taps on its
 * items to a browser, an in-app web view or a news reader. onCreateView reads the category
 * settings from the application and builds the views. onActivityCreated then hands AuthHandler to
 * Utility.checkForAuth, and only a granted result starts DownloadTask. Its onPostExecute stores
 * the feed and items fields and fills the adapter. Click positions index the items field, which
 * the search dialog replaces with its filtered array before giving it to the adapter.
 */
package com.zenbevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentFeed extends Fragment implements AdapterView.OnItemClickListener{
		
	/**
	 * Root view inflated by setLayout; setData, the handler and onCreateView look up children
	 * inside it.
	 */
	protected View view;
	
	protected ProgressBar progressBar;
	protected TextView progressMessage;
		
	/**
	 * Progress layout that the list or grid shows while its adapter has no rows; after a download
	 * its bar is hidden and its message says "Item empty...".
	 */
	protected LinearLayout emptyView;
	
	/**
	 * Category settings from the application, read for title, layout and options and passed whole
	 * to JSONManager.getFeed.
	 */
	protected JSONObject infos;
	
	private JSONObject option;
	
	/**
	 * Set by AuthHandler from the "slider" argument; when true, a finished download opens the
	 * first item instead of listing them.
	 */
	protected boolean slider;
	
	protected AppsBuilderAdapter feedAdapter;	
	
	/**
	 * url and add come from the "option" object and stay null when missing; a non-null add picks
	 * the other menu and is the page the add item opens.
	 */
	protected String title, layout, url, add;
	
	/**
	 * Array that click positions index: the full feed items after a download, or the filtered
	 * subset after a search.
	 */
	protected JSONArray items;
	
	/**
	 * Whole downloaded object; search always filters its full "items" array, so an earlier search
	 * never narrows the next one.
	 */
	protected JSONObject feed;
	
	private Handler handler;
	
	protected boolean showImage;
	
	private JSONObject layoutoption;	
	
	/**
	 * Copy of the "category" argument, left empty when the argument is absent.
	 */
	private ArrayList<Integer> category;
	
	/**
	 * Chooses the "header"/"bg" backgrounds instead of "header2"/"bg2" plus the shared header.
	 */
	private boolean isHome;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
		category = new ArrayList<Integer>();
		ArrayList<Integer> c = getArguments().getIntegerArrayList("category");
		isHome = getArguments().getBoolean("home", false);
		if(c!=null)
			category.addAll(c);
		
		infos = app.getCategory(category);
		if(infos!=null){
		    title = infos.optString("nome","");
		    // Defaults: layout "list" and images shown, so a category without these keys gets an
		    // image list.
		    layout = infos.optString("layout", "list");
		    option = infos.optJSONObject("option");
		    layoutoption = infos.optJSONObject("layoutoption");			
		    url = option.optString("url", null);
		    add = option.optString("add", null);
		    showImage = option.optBoolean("img", true);		    
		}
		
		feed = null;
		
		// The adapter must exist before setLayout, which sets its item layout, keys and colours.
		feedAdapter = new AppsBuilderAdapter(getActivity(), null, R.layout.feedlistitem);
		feedAdapter.setImageKey("thumb", false, 70);
		
		setLayout(inflater, container);
		
		if(title!=null){
			TextView t = (TextView) view.findViewById(R.id.title);
			t.setText(title);
		}
		
		if(isHome){
			Utility.setBackgrounds(getActivity(), view, "header", "bg", layoutoption);
		}
		else{
			Utility.setBackgrounds(getActivity(), view, "header2", "bg2", layoutoption);
			Utility.setHeader(getActivity(), view);
		}
		
		// Created on the UI thread, so its messages and the init call they trigger run there; it
		// must exist before onActivityCreated passes it to checkForAuth.
		handler = new AuthHandler();
		
		
		return view;
	}

	/**
	 * Uses the same ids as setLayout, chosen by layout prefix, so for example "grid2" also goes to
	 * the GridView.
	 */
	protected void setData(JSONArray items) {
		feedAdapter.setItems(items);
		if(layout.startsWith("grid")){
			GridView gridView = (GridView) view.findViewById(R.id.list);
			gridView.setAdapter(feedAdapter);
		}
		else{
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			listView.setAdapter(feedAdapter);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		JSONObject auth = null;
		try {
			// A missing "pageoption" throws, is caught, and leaves auth null, which is still
			// passed on.
			auth = this.infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Utility.checkForAuth(getActivity(), auth, handler);
		setHasOptionsMenu(true);
	}
	
	/**
	 * Both branches add the progress layout to the R.id.items container and register it as the
	 * empty view, so it shows until data arrives. Subclasses may change layout before calling
	 * this.
	 */
	protected void setLayout(LayoutInflater inflater, ViewGroup container){

		if(layout.startsWith("grid")){			
			view = inflater.inflate(R.layout.gridview, container, false);
			feedAdapter.setLayout(R.layout.feedgriditem);
			feedAdapter.setTitleKeys("title", null);
			feedAdapter.setDescriptionKeys("description", null);
			GridView gridView = (GridView) view.findViewById(R.id.list);
			gridView.setOnItemClickListener(this);
			gridView.setHorizontalSpacing(10);
			emptyView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)view.findViewById(R.id.items), false);
			ViewGroup root = (ViewGroup) view.findViewById(R.id.items);
			root.addView(emptyView);			
			gridView.setEmptyView(emptyView);
		}
		else{			
			view = inflater.inflate(R.layout.listview, container, false);
			feedAdapter.setTitleKeys("title", "feed_title");
			feedAdapter.setDescriptionKeys("description", "feed_desc");
			
			JSONObject layoutoption = infos.optJSONObject("layoutoption");
			if(layoutoption!=null){
				try {
					String bgscheme = layoutoption.optString("bgscheme");
					if(layoutoption.has("bgcolor")){
						String bgcolor = layoutoption.getString("bgcolor");
						// The alpha defaults to 1.0 and is combined with bgcolor; without bgcolor
						// the adapter keeps its own colours.
						double opacity = layoutoption.optDouble("bgalpha", 1.0);
						feedAdapter.setBgColor(Utility.getColor(bgcolor, opacity), bgscheme);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			listView.setOnItemClickListener(this);
			feedAdapter.setShowImage(showImage);
			emptyView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)view.findViewById(R.id.items), false);
			ViewGroup root = (ViewGroup) view.findViewById(R.id.items);
			root.addView(emptyView);
			listView.setEmptyView(emptyView);
		}
		
		progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress);	
		// A result of 0 picks the dark progress drawable, any other value the light one.
		if(Utility.getForeGroundColorBasedOnBGBrightness(getActivity())==0)
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
		else
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
		
		progressMessage = (TextView) emptyView.findViewById(R.id.message);
		Utility.setFont(getActivity(), progressMessage, "feed_title");
	}
	
	/**
	 * Each call starts a new task, so refresh downloads again and each finished task replaces feed
	 * and items.
	 */
	public void init(){
		DownloadTask downloadTask =  new DownloadTask();
		downloadTask.execute(url);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A page to add (add not null) selects a different menu resource.
		if(add!=null)
			inflater.inflate(R.menu.feedmenu1, menu);
		else
			inflater.inflate(R.menu.feedmenu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			init();
			return true;
		// Shows a text prompt; OK filters the feed items case-insensitively against title,
		// description, content and data. For example "rome" keeps an item whose description
		// contains "Rome". The break adds an item once even if several keys match, and an empty
		// entry restores the full list.
		case R.id.search:
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Search");
			final EditText input = new EditText(getActivity());
			alert.setView(input);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  String value = input.getText().toString();
			  JSONObject feed = AppsBuilderFragmentFeed.this.feed;
			  try{
			  if(feed!=null){
				  if(value.length()==0)
					  items = AppsBuilderFragmentFeed.this.feed.getJSONArray("items");
				  else{					  
					  items = new JSONArray();
					  JSONArray itemsorig = AppsBuilderFragmentFeed.this.feed.getJSONArray("items");					  
					  for(int i=0;i<itemsorig.length();i++){
						  JSONObject it = itemsorig.getJSONObject(i);
						  String[] keys = new String[]{"title","description","content","data"};
						  for(int j=0;j<keys.length;j++){
							  if(it.optString(keys[j], "").toLowerCase().contains(value.toLowerCase())){
								  items.put(it);
								  break;
							  }
						  }
					  }					  
				  }
				  setData(items);
			  }
			  }
			  catch(Exception e){
				  e.printStackTrace();
			  }
			  }
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
			    // Canceled.
			  }
			});
			alert.show();
			return true;
		case R.id.add:
			// Opens the add page in the in-app web view under the category title.
			Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
			intent.putExtra("title", title);
			intent.putExtra("feedType", "web");
			intent.putExtra("type", "url");
			intent.putExtra("url", add);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		try {
            AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
					JSONObject item = items.getJSONObject(position);
					// Items without "show" open inside the app; "none" ignores the tap.
					String show = item.optString("show", "insidelink");
					if(show.equals("none"))
						return;
					else if(show.equals("link")){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						String content = item.optString("content","");
						// A non-empty content is used as the MIME type of the item's link.
						if(content.length()>0)
							intent.setDataAndType(Uri.parse(item.getString("link")), content);
						else
							intent.setData(Uri.parse(item.getString("link")));						
						startActivity(intent);
					}
					else if(show.equals("insidelink")){
						Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
						intent.putExtra("url", item.getString("link"));
						intent.putExtra("feedType", "web");
						intent.putExtra("title", item.getString("title"));
						// The "cache" flag comes from the category option, not from the item.
						intent.putExtra("cache", option.optBoolean("cache", false));
						startActivity(intent);
					}
					else if(app.isTab() && slider){
						Bundle bundle = new Bundle();
						bundle.putString("feedType", "news");
						bundle.putInt("index", Utility.indexOf(feed.getJSONArray("items"), item));
						bundle.putString("title", title);
						bundle.putBoolean("home", true);
						bundle.putIntegerArrayList("category", getArguments().getIntegerArrayList("category"));
						FragmentManager fm = getFragmentManager();
						String fragmentName = getActivity().getPackageName()+".AppsBuilderFragmentWebView";
						
						app.setFeed(feed);
						FragmentTransaction ft = fm.beginTransaction();
						Fragment fragment = Fragment.instantiate(getActivity(), fragmentName, bundle);
						ft.add(R.id.realtabcontent, fragment);
						ft.commit();
		            }
					else{
						Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
						app.setFeed(feed);						
						intent.putExtra("index", Utility.indexOf(feed.getJSONArray("items"), item));
						intent.putExtra("feedType", "news");
						intent.putExtra("title", title);
						startActivity(intent);
					}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e1){
			e1.printStackTrace();
		}
	}

	private Activity getContext() {
		return getActivity();
	}

	/**
	 * Fetches the category feed off the UI thread and hands the result back to the fragment.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray>{

		// The fragment's feed and items change only in onPostExecute, on the UI thread.
		private JSONObject feed;

		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected JSONArray doInBackground(String... s) {
			
			// A failed fetch leaves items null and the adapter gets null.
			JSONArray items = null;
			
			try {
				
				// The request is built from the category settings and the current location.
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
			// Both fields are replaced together, so search and click handling see the same
			// download.
			AppsBuilderFragmentFeed.this.feed = feed;
			items = result;
			// In slider mode the first item (position 0) is opened at once instead of the list
			// being shown. onItemClick indexes the items field, which has just been filled.
			if(slider)
				onItemClick(null, null, 0, 0);
			else
				setData(result);
			// The empty view now shows the message instead of the spinner whenever the adapter has
			// no rows.
			progressBar.setVisibility(View.INVISIBLE);
			progressMessage.setText("Item empty...");
		}
		}
	
	/**
	 * Handles the answer from Utility.checkForAuth on the UI thread.
	 */
	private class AuthHandler extends Handler {

        public AuthHandler(){ 	       
        }

        @Override
        public void handleMessage(Message msg) {
     	  
     	  Bundle bundle = msg.getData();

     	  // A missing "auth" key counts as a failure and shows the dialog.
     	  if(bundle.containsKey("auth") && bundle.getBoolean("auth")){
     		  Utility.setAdv(getActivity(), view);
     		  init();
     		  // Setting slider after init still takes effect: the task's onPostExecute also runs
     		  // on this thread, so it cannot run until this method returns.
     		  slider = false;
    	      if(getArguments().getBoolean("slider", false))
	    	    	  slider = true;
     	  }
     	  else {
     		  AlertDialog.Builder alert_dialog = new AlertDialog.Builder(getActivity());
  	          alert_dialog.setTitle( "AUTHENTICATION" )
  	            .setMessage("Failed!!")
  	            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

  	              public void onClick(DialogInterface dialog, int which) {
  	              }

  	            });
  	          AlertDialog dialog = alert_dialog.create();
  	          dialog.show();
     	  }
     	  
     	   
        }
    }

}
