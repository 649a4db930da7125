/*
 * Shows one node of the app's category tree as a list, grid or low-panel screen. onCreateView
 * finds the node from the "category" index path in the arguments, chooses a layout from the node
 * or the app-wide setting, and inflates it. onActivityCreated then passes the node's auth option
 * and an AuthHandler to Utility.checkForAuth. When the handler gets a successful result, it fills
 * the shared categories array from the node's "categories" or "child" entries, or from a feed
 * loaded on a background task, and init binds that array to an adapter. Tapping an item extends
 * the index path by the item's position and starts the screen Utility.getIntent returns for it.
 */
package com.zenbevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentCategory extends Fragment 
														implements AdapterView.OnItemClickListener,
																View.OnClickListener,
																View.OnTouchListener{
	
	private View view;
	/**
	 * Index path from the tree root to this node, copied from the arguments; an absent argument
	 * leaves it empty.
	 */
	private ArrayList<Integer> category;
	private AppsBuilderApplication app;
	private boolean isHome;
	private Handler handler;
	private JSONObject infos;
	private JSONObject feed;
	/**
	 * Items shown on screen. It is set by AuthHandler or DownloadTask before init reads it, and
	 * categoryClick looks items up in it by position.
	 */
	private JSONArray categories;
	private String title,layout;
	private JSONObject layoutoption;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) { 
		
		app = (AppsBuilderApplication) getActivity().getApplication();
		
		isHome = getArguments().getBoolean("home",false);
		
		category = new ArrayList<Integer>();
		
		ArrayList<Integer> c = getArguments().getIntegerArrayList("category");
		if(c != null) category.addAll(c);
		infos = app.getCategory(category);
		
		// Null fallbacks let the code below tell an absent "nome" or "layout" from a present one.
		title = infos.optString("nome",null);
		layout = infos.optString("layout",null);
		layoutoption = infos.optJSONObject("layoutoption");
		String glayout = app.getInfos().optString("layout","list");
		// A node without its own layout takes the app-wide one (default "list"), except that a
		// "lowpanel" one becomes "list". A global "grid3" gives "grid3", and a global "lowpanel2"
		// gives "list".
		if(layout == null){
			if(glayout.startsWith("lowpanel")){
				layout = "list";
			}else{
				layout = glayout;
			}
		}
		
		// Must run before the background and title steps, which search the inflated view.
		setLayout(inflater,container);
		
		
		// The home screen styles with the "header"/"bg" keys; other screens use "header2"/"bg2"
		// and also get the shared header.
		if(isHome){
			Utility.setBackgrounds(getActivity(), view, "header" , "bg", layoutoption);
		}else{
			Utility.setBackgrounds(getActivity(), view, "header2" , "bg2", layoutoption);
			Utility.setHeader(getActivity(),view);
		}
		
		if(title != null){
			TextView t = (TextView) view.findViewById(R.id.title);
			t.setText(title);
		}
		
		
		// Created here so onActivityCreated can give it to checkForAuth; the inflater and
		// container it keeps are not read by handleMessage.
		handler = new AuthHandler(app,inflater,container);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		// If "pageoption" is missing, the exception is printed and checkForAuth still runs with a
		// null auth.
		JSONObject auth = null;
		try {
			JSONObject pageoption = infos.getJSONObject("pageoption");
			auth = pageoption.optJSONObject("auth");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Utility.checkForAuth(getActivity(),auth,handler);
		
		setHasOptionsMenu(true);
	}
	
	/**
	 * Only the layout's prefix matters here; any value not starting with "lowpanel" or "grid" gets
	 * the list view.
	 */
	protected void setLayout(LayoutInflater inflater,ViewGroup container){
		if(layout.startsWith("lowpanel"))view = inflater.inflate(R.layout.lowpanelview,container,false);
		else if(layout.startsWith("grid"))view = inflater.inflate(R.layout.gridview,container,false);
		else view = inflater.inflate(R.layout.listview,container,false);
	}

	/**
	 * Needs categories to be set first. The low-panel branch binds nothing. Grid and list each
	 * build an adapter, apply any background colour, and add a progress view to R.id.items as the
	 * empty view, so it shows while the adapter has no rows.
	 */
	private void init(){
		
		LinearLayout emptyView = null;
		
		if(layout.startsWith("lowpanel")){
			
		}else if(layout.startsWith("grid")){
			GridView gridView = (GridView) view.findViewById(R.id.list);
			gridView.setOnItemClickListener(this);
			AppsBuilderAdapter adapter = new AppsBuilderAdapter(getActivity(),categories,R.layout.griditem);
			if(layoutoption != null){
				try {
					String bgscheme = layoutoption.optString("bgscheme");
					if(layoutoption.has("bgcolor")){
						String bgcolor = layoutoption.getString("bgcolor");
						// A missing "bgalpha" keeps the colour fully opaque.
						double opacity = layoutoption.optDouble("bgalpha",1.0);
						adapter.setBgColor(Utility.getColor(bgcolor,opacity), bgscheme);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Column count comes from the layout's last character: "grid3" gives 3, "grid4" gives
			// 4, and any other grid gives 2. The adapter is told the same count as the view.
			if(layout.endsWith("3")){
				gridView.setNumColumns(3);
				adapter.setNumColumns(3);
			}else if(layout.endsWith("4")){
				gridView.setNumColumns(4);
				adapter.setNumColumns(4);
			}else{
				gridView.setNumColumns(2);
				adapter.setNumColumns(2);
			}
			gridView.setAdapter(adapter);
			
			emptyView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) view.findViewById(R.id.items), false);
		
			ViewGroup root = ((ViewGroup) view.findViewById(R.id.items));
			root.addView(emptyView);
			
			gridView.setEmptyView(emptyView);
		}else{
			ListView listView = (ListView) view.findViewById(android.R.id.list);
			listView.setOnItemClickListener(this);
			
			AppsBuilderAdapter adapter = new AppsBuilderAdapter(getActivity(),categories,R.layout.listitem);
			if(layoutoption != null){
				try {
					String bgscheme = layoutoption.optString("bgscheme");
					if(layoutoption.has("bgcolor")){
						String bgcolor = layoutoption.getString("bgcolor");
						double opacity = layoutoption.optDouble("bgalpha",1.0);
						adapter.setBgColor(Utility.getColor(bgcolor,opacity), bgscheme);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			listView.setAdapter(adapter);
			
			emptyView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup) view.findViewById(R.id.items), false);
		
			ViewGroup root = ((ViewGroup) view.findViewById(R.id.items));
			
			root.addView(emptyView);
			
			listView.setEmptyView(emptyView);
		}
		
		if(emptyView != null){
			ProgressBar p = (ProgressBar)emptyView.findViewById(android.R.id.progress);
			// A result of 0 from the brightness check selects the dark spinner drawable; any other
			// value selects the normal one.
			if(Utility.getForeGroundColorBasedOnBGBrightness(getActivity()) == 0){
				p.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
			}else{
				p.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
			}
			
			TextView message = (TextView)emptyView.findViewById(R.id.message);
			Utility.setFont(getActivity(), message, "header2_title");
		}
	
		Utility.setAdv(getActivity(), view);
	}
	
	@Override  
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Only the home screen adds the menu holding the reload and info items.
		if(isHome){
			inflater.inflate(R.menu.homemenu, menu);  
		}else{
			super.onCreateOptionsMenu(menu, inflater);
		}
	}  

	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  
	    boolean ret = true;
	    switch (item.getItemId()) {  
	    case R.id.reload:
	    	// Reload goes back to the splash screen, and CLEAR_TOP drops the activities above it
	    	// when it is already in the stack.
	    	Intent i = new Intent(getActivity().getBaseContext(), AppsBuilderSplash.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
	    	break;
	    case R.id.info:
	    	AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
			JSONObject infos = app.getInfos();
			try {
				// getString throws if the app info has no "info" key; the exception is printed and
				// no dialog opens.
				String info = infos.getString("info");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(info);
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	break;
	    default:
	    	ret = super.onOptionsItemSelected(item);  
	    }  
	    return ret;  
	}
	
	
	public void categoryClick(int position){
		// The clone keeps this screen's own path unchanged. For example, path [1,4] and position 2
		// give [1,4,2] for the child screen.
		ArrayList<Integer> cat = (ArrayList<Integer>) category.clone();
		cat.add(position);
		try {
			JSONObject elem = categories.getJSONObject(position);
			Intent i = Utility.getIntent(getActivity(),elem,cat);
			// A null intent from Utility.getIntent means the tap starts nothing.
			if(i != null)startActivity(i);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View itemView, int position, long id) {
		categoryClick(position);
	}
	
	@Override
	public void onClick(View v) {
		// The tapped view's tag must hold its Integer position.
		int position = (Integer) v.getTag();
		categoryClick(position);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.v("appsbuilder", "touch "+event.getAction());
		if((event.getAction() & MotionEvent.ACTION_DOWN) > 0 || (event.getAction() & MotionEvent.ACTION_POINTER_DOWN) > 0 ){
			v.setBackgroundColor(Color.TRANSPARENT);
		}else{
			v.setBackgroundColor(Color.WHITE);
		} 
		v.invalidate();
		// Returning false leaves the event unconsumed, so other handlers still receive it.
		return false;
	}
	
	private Activity getContext() {
		return getActivity();
	}
	
	/**
	 * Receives the auth check result. It builds content only when the message data holds "auth"
	 * set to true.
	 */
	private class AuthHandler extends Handler{
		
		AppsBuilderApplication app;
		LayoutInflater inflater; 
		ViewGroup container;
		
		public AuthHandler(AppsBuilderApplication app, LayoutInflater inflater, ViewGroup container) {
			this.app = app;
			this.inflater = inflater;
			this.container = container;
		}
		
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if(bundle.containsKey("auth") && bundle.getBoolean("auth") == true){
				try {
					// The home screen outside tab mode lists the root "categories". Other screens
					// list the node's "child" entries unless its option describes a feed.
					if(isHome && !app.isTab()){
						categories = infos.getJSONArray("categories");
						
						init();
					}else{
						JSONObject option = infos.optJSONObject("option");
						boolean isFeeds = false;
						if(option != null){
							String type = option.optString("type",null);
							// A feed needs both type "xml" and urltype "feeds"; any other option
							// is treated as plain children.
							if(type != null && type.equals("xml") && option.optString("urltype").equals("feeds")) isFeeds = true;
						}
						
						if(isFeeds){
							// The URL passed in is not read by doInBackground, which fetches
							// through JSONManager.getFeed using this node's infos and the current
							// location.
							new DownloadTask().execute(option.getString("url"));
						}else{
							categories = infos.getJSONArray("child");
							init();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				 // Any other result shows a failure dialog whose OK button only closes it.
				 new AlertDialog.Builder(getActivity())
				 	.setTitle("AUTHENTICATION")
				    .setMessage("Failed!!")
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
				    .create()
				    .show();
			}
		}
	}
	
	/**
	 * Loads feed items off the main thread, stores them in categories, and builds the screen when
	 * done.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {
	     
		@Override
		protected void onPreExecute() {
		}
		
	    protected JSONArray doInBackground(String... urls) {
	    	JSONArray array = null;
	    	// categories is cleared first, so a failed download leaves it null when init runs.
	    	categories = null;
	    	
	    	try {
	    		feed = JSONManager.getFeed(getContext(),infos,Utility.getLocation(getContext()));
				categories = feed.getJSONArray("items");
				
				// Registers the downloaded items with the application under this node's index
				// path.
				app.addTree(category, categories);
				array = categories;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				// The download failed, so feed is null.
				e.printStackTrace();
			}
	    	
	    	return array;
	    }

	    protected void onProgressUpdate(Integer... progress) {
	    }

	    /**
	     * Runs on the main thread whatever the result; init reads the categories field rather than
	     * the result.
	     */
	    protected void onPostExecute(JSONArray result) {
	    	init();
	    }
	}
}
