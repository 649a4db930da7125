/*
 * Shows one node of a JSON category tree as a low panel strip, a grid or a list, and opens the
 * tapped child. onCreate finds the node from the "category" index path in the intent and passes
 * its auth option to Utility.checkForAuth with an AuthHandler. Only a message carrying "auth" true
 * builds the screen. The handler picks the layout and fills the shared categories array, either
 * from the node itself or from a feed downloaded by DownloadTask. init then builds views over that
 * array. Taps from every layout reach categoryClick, which appends the tapped position to the path
 * and starts the intent Utility.getIntent returns.
 */
package com.zenbevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderCategory extends Activity implements AdapterView.OnItemClickListener,
														 View.OnClickListener, 
														 View.OnTouchListener {
	/**
	 * Node for this screen from app.getCategory(category); read by the handler, the download task
	 * and init.
	 */
	private JSONObject infos;
	/**
	 * The prefix picks the view (lowpanel, grid, otherwise list); the trailing digit picks items
	 * per screen or columns.
	 */
	private String layout;
	private JSONObject layoutoption;
	private boolean isHome;

	
	/**
	 * Items on screen; a tapped view's position indexes into this array in categoryClick.
	 */
	private JSONArray categories;
	/**
	 * Index path from the root to this node; categoryClick copies it and appends a position for
	 * the child screen.
	 */
	private ArrayList<Integer> category;
	private String title;
	private JSONObject feed;
	private AppsBuilderApplication app;
    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);
    	app = (AppsBuilderApplication)getApplication();
    	// The "home" extra selects the home menu, the header and background keys, and, off
    	// tablets, the "categories" array instead of "child".
    	isHome = getIntent().getBooleanExtra("home", false);
    	category = new ArrayList<Integer>();
    	ArrayList<Integer> category_extra = getIntent().getIntegerArrayListExtra("category");
    	if (category_extra!=null)
    		category.addAll(category_extra);
    	infos = app.getCategory(category);
		JSONObject auth = null;
		// A missing "pageoption" throws JSONException, a missing "auth" gives null from
		// optJSONObject, and a null infos throws NullPointerException; each case leaves auth null.
		try {
				auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch(JSONException e) {
		    e.printStackTrace();
		} catch(NullPointerException n) {
		    n.printStackTrace();
		}
		//code for orientation
		if (app.noLandscape()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Nothing is drawn here; the screen is built only when the handler receives the auth
		// result.
		Handler handler = new AuthHandler(app);
		Utility.checkForAuth(this, auth, handler);
    }

    /**
     * Runs on the thread that created it, so it can build views; a message without an "auth" key
     * counts as a failure.
     */
    private class AuthHandler extends Handler {
    	AppsBuilderApplication app;
    	public AuthHandler(AppsBuilderApplication app) {
    		this.app = app;
    	}
    	@Override
    	public void handleMessage(Message msg) {
    		Bundle bundle = msg.getData();
    		//auth succeeded
    		if (bundle.containsKey("auth") && bundle.getBoolean("auth")) {
    	    	title = infos.optString("nome", null);
    	    	layout = infos.optString("layout", null);
    			layoutoption = infos.optJSONObject("layoutoption");
    			// The app-wide layout, defaulting to "list", is used when the node names none.
    			String glayout = app.getInfos().optString("layout", "list");
    			//if there is no layout for the category,
    			//if global layout is lowpanel, we use list layout
    			if (layout==null) {
    				if (glayout.startsWith("lowpanel"))
    					layout = "list";
    				else
    					layout = glayout;
    			}
    			try {
					if (isHome && !app.isTab()) {
						categories = infos.getJSONArray("categories");
						init();
					}
					else {	
						JSONObject option = infos.optJSONObject("option");
						boolean isFeeds = false;
						if (option!=null) {
							String type = option.optString("type", null);
							// The node is a feed only when option type is "xml" and urltype is
							// "feeds"; a missing urltype reads as an empty string and fails the
							// test.
							if (type!=null && type.equals("xml") && option.optString("urltype").equals("feeds"))
								isFeeds = true;
						}
						if (isFeeds) {
							String url = option.getString("url");
							// The download runs off the UI thread, and init runs later in
							// onPostExecute instead of here.
							new DownloadTask().execute(url);
						}
						else {
							categories = infos.getJSONArray("child");
							init();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
    		}
    		//auth failed
    		else {
				// The dialog's OK button finishes the activity.
				new AlertDialog.Builder(AppsBuilderCategory.this)
				.setTitle("AUTHENTICATION")
				.setMessage("Failed!!")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						AppsBuilderCategory.this.finish();
					}
				})
				.create()
				.show();

    		}
    		
    	}
    }
    /**
     * Fetches the feed items in the background, caches them under this node's path with
     * app.addTree, then builds the UI on the main thread.
     */
    private class DownloadTask extends AsyncTask<String, Integer, JSONArray> {



		protected void onPreExecute() {
        }
        
        protected JSONArray doInBackground(String... params) {
            JSONArray result = null;
            
            // Cleared first, so if the download or parsing fails the field is still null when init
            // runs.
            categories = null;
            
            try {
            	// The feed request gets the node and the current location.
            	feed = JSONManager.getFeed(getContext(), infos, Utility.getLocation(getContext()));
        		categories = feed.getJSONArray("items");
        		//caching
            	app.addTree(category, categories);
        		result = categories;
            }
			 catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				// The download failed, so feed is null.
				e.printStackTrace();
			}
            return result;

        }
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * init reads the categories field set in doInBackground, which is the same array as the
         * result passed here.
         */
        protected void onPostExecute(JSONArray categories) {
        	//show Feeds List
        	init();
        }
    }
    
    /**
     * Gives inner classes the activity, because inside them "this" is the inner instance.
     */
    private AppsBuilderCategory getContext() {
    	return this;
    }
	
    /**
     * Needs layout, layoutoption and categories already set, so it is called only from the handler
     * or from onPostExecute.
     */
    private void init() {
		//UI init
	  	LinearLayout emptyView = null;
		Display display = null;
		if (layout.startsWith("lowpanel")) {
			int lp_width=0;
			setContentView(R.layout.lowpanelview);
        	HorizontalScrollView scroll = (HorizontalScrollView)findViewById(R.id.lowpanel);
        	LayoutInflater mInflater = getLayoutInflater();
        	LinearLayout ll = new LinearLayout(this);
			display = getWindowManager().getDefaultDisplay();
			// Item width is screen width over 5 for names ending in "5", else over 4; on a 1080 px
			// screen that is 216 or 270 px.
			if (layout.endsWith("5"))
				lp_width = display.getWidth()/5;
			else 
				lp_width = display.getWidth()/4;
			try {
				for (int i = 0; i < categories.length(); i++) {
					JSONObject element = categories.getJSONObject(i);
					JSONObject option = element.optJSONObject("layoutoption");
					View view = mInflater.inflate(R.layout.lowpanelitem, ll, false);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(lp_width, ViewGroup.LayoutParams.MATCH_PARENT);
					view.setLayoutParams(lp);
			        TextView tv = (TextView)view.findViewById(R.id.title);
			        // The key's presence alone blanks the title, whatever its value.
			        if (option!=null && option.has("hideTitle")) {
			        	tv.setText("");
			        }
			        else
			        	tv.setText(element.getString("nome"));
					Utility.setFont(this, tv, "cat_title");
			        ImageView iv = (ImageView)view.findViewById(R.id.image);
					// A positive imgsize sets both image sides to that many pixels; zero or a
					// missing key keeps the layout's size.
					int imgsize = element.optInt("imgsize", 0);
					if (imgsize>0) {
						ViewGroup.LayoutParams limg = iv.getLayoutParams();
						limg.height = imgsize;
						limg.width = imgsize;
						iv.setLayoutParams(limg);
					}
					app.displayImage(element.getString("img"), this, iv);
					view.setOnClickListener(this);
					view.setOnTouchListener(this);
					view.setClickable(true);
					// The index stored here is what onClick reads back to open the item.
					view.setTag(i);
					ll.addView(view);
				}
				//no bg
				scroll.setBackgroundColor(Utility.getColor("000000", 0d));
				try {
					if (layoutoption!=null) {
						if (layoutoption.has("bgcolor")) {
							String bgcolor = layoutoption.getString("bgcolor");
							double bgalpha = layoutoption.optDouble("bgalpha", 1d);
							scroll.setBackgroundColor(Utility.getColor(bgcolor, bgalpha));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	        	// An exception while building items skips this line, so the strip stays empty.
	        	scroll.addView(ll);
			} catch (Exception e) {
				e.printStackTrace();
			}

    	}
        else if (layout.startsWith("grid")) {
        	setContentView(R.layout.gridview);
            GridView grid =(GridView)findViewById(R.id.list);
            grid.setOnItemClickListener(this);
            // The progress view sits in R.id.items and, as the grid's empty view, shows while the
            // adapter has no items.
            emptyView = (LinearLayout)getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)findViewById(R.id.items), false);
            ViewGroup root =(ViewGroup) findViewById(R.id.items);
            root.addView(emptyView);
            grid.setEmptyView(emptyView);
            AppsBuilderAdapter adapter = new AppsBuilderAdapter(this, categories, R.layout.griditem);
    		try {
    			if (layoutoption!=null) {
    				// bgscheme is an empty string when absent and is passed with the color to the
    				// adapter.
    				String scheme = layoutoption.optString("bgscheme");
    				if (layoutoption.has("bgcolor")) {
    					String bgcolor = layoutoption.getString("bgcolor");
    					double bgalpha = layoutoption.optDouble("bgalpha", 1d);
    					
    					adapter.setBgColor(Utility.getColor(bgcolor, bgalpha), scheme);
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}

            // Column count comes from the layout's last character: "grid3" gives 3, "grid4" gives
            // 4, anything else 2; the adapter gets the same count.
            if (layout.endsWith("3")) {
            	grid.setNumColumns(3);
            	adapter.setNumColumns(3);
            }
            else if (layout.endsWith("4")) {
            	grid.setNumColumns(4);
            	adapter.setNumColumns(4);
            }
            else {
            	grid.setNumColumns(2);
            	adapter.setNumColumns(2);
            }
            grid.setAdapter(adapter);

        }
        else {
        	//list
            setContentView(R.layout.listview);
            ListView listView =(ListView)findViewById(android.R.id.list);
            listView.setOnItemClickListener(this);
            AppsBuilderAdapter feedAdapter = new AppsBuilderAdapter(this, categories, R.layout.listitem);
    		try {
    			if (layoutoption!=null) {
    				String scheme = layoutoption.optString("bgscheme");
    				if (layoutoption.has("bgcolor")) {
    					String bgcolor = layoutoption.getString("bgcolor");
    					double bgalpha = layoutoption.optDouble("bgalpha", 1d);
    					
    					feedAdapter.setBgColor(Utility.getColor(bgcolor, bgalpha), scheme);
    				}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
            listView.setAdapter(feedAdapter);
            emptyView = (LinearLayout)getLayoutInflater().inflate(R.layout.progress_dialog, (ViewGroup)findViewById(R.id.items), false);
            ViewGroup root =(ViewGroup) findViewById(R.id.items);
            root.addView(emptyView);
        	listView.setEmptyView(emptyView);
        }
		// Only the grid and list paths create an empty view; a result of 0 from the brightness
		// check selects the dark progress drawable.
		if (emptyView != null) {
			ProgressBar progress = (ProgressBar)emptyView.findViewById(android.R.id.progress);
			if (Utility.getForeGroundColorBasedOnBGBrightness(this)==0)
				progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
			else
				progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
			TextView message = (TextView)emptyView.findViewById(R.id.message);
			Utility.setFont(this, message, "header2_title");
		}
	
        // A home screen uses the "header"/"bg" keys; other screens use "header2"/"bg2" and also
        // get Utility.setHeader.
        if (isHome)
    		Utility.setBackgrounds(this, "header", "bg", layoutoption);
        else {
    		Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
    		Utility.setHeader(this);
        }
        // title comes from "nome" and is null when absent, leaving the layout's own title text.
        if (title!=null) {
    		TextView t = (TextView)findViewById(R.id.title);
    		t.setText(title);
        }
        Utility.setAdv(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean active=true;
    	// Only the home screen has its own menu; its third item is visible only when
    	// app.isLogout() is true.
    	if (isHome) {
    		MenuInflater inflater = getMenuInflater();
    		inflater.inflate(R.menu.homemenu, menu);
    		if (app.isLogout())
    			menu.getItem(2).setVisible(true);
    		else
    			menu.getItem(2).setVisible(false);
    	}
    	else
    		active = super.onCreateOptionsMenu(menu);
        return active;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean active=true;
    	
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.reload:
    	 	// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing splash instance, so the
    	 	// app restarts from it.
    	 	Intent intent2 = new Intent(getBaseContext(),AppsBuilderSplash.class);
        	intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	 	startActivity(intent2);  
            return true;
        case R.id.info:
            // Shows the app-wide "info" text; if that key is missing the exception is printed and
            // the item still counts as handled.
            AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
            JSONObject infos = app.getInfos();
            try {
				String info = infos.getString("info");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(info);
				AlertDialog alert = builder.create();
				alert.show();
	            return true;
			} catch (Exception e) {
				e.printStackTrace();
			} 
            return true;
        case R.id.logout:
        	// The screen closes only when Utility.logout returns true; either way the item counts
        	// as handled.
        	if (Utility.logout(this))
        		finish();
        	break;
        default:
        	active = super.onOptionsItemSelected(item);
    	}
        return active;

    }
    
    public void categoryClick(int pos) {
    	// Cloned so this screen's own path stays the same; for example, path [2, 0] and a tap on 3
    	// give [2, 0, 3]. A null intent opens nothing.
    	ArrayList<Integer> category = (ArrayList<Integer>) this.category.clone();
    	category.add(pos);
		try {
			JSONObject element = categories.getJSONObject(pos);
			Intent intent = Utility.getIntent(this, element, category);
			if (intent!=null)
				startActivity(intent);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		categoryClick(position);
    }

	@Override
	public void onClick(View v) {
		// The tag is the item index set in init for low panel views.
		int position=(Integer)v.getTag();
		categoryClick(position);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.v("appsbuilder", "touch "+event.getAction());
	    // ACTION_DOWN is 0, so the first test always holds; the view turns white when action AND 5
	    // is 0, as for DOWN (0) and MOVE (2), and turns transparent for UP (1) and CANCEL (3).
	    if ( (event.getAction() & MotionEvent.ACTION_DOWN) <= 0 && 
	    		(event.getAction() & MotionEvent.ACTION_POINTER_1_DOWN) <= 0 ) {    
	    	v.setBackgroundColor(Color.WHITE);
	    }
	    else
	    	v.setBackgroundColor(Color.TRANSPARENT);
	    v.invalidate();
		// Returning false leaves the event unconsumed, so the click listener still fires.
		return false;
	}

}
