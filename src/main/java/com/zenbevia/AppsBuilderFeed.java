/*
 * Shows one category's feed as a list or grid and opens its items on tap. onCreate reads the
 * category path and "home" flag from the intent, looks up the category settings through the
 * application, and passes any "auth" page option to Utility.checkForAuth. AuthHandler then gets
 * the result, and only on success reads title, layout and options, builds the adapter, lays out
 * the screen and starts a DownloadTask. The task fetches the feed off the UI thread and hands its
 * "items" to setData, or in slider mode opens the first item. Search filters the cached feed, and
 * each tap is routed by the item's "show" field.
 */
package com.zenbevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class AppsBuilderFeed extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * The last downloaded feed object; search filters its "items", and news-mode taps hand it to
	 * the application.
	 */
	protected JSONObject feed;
	/**
	 * The array the adapter currently shows; onItemClick indexes it by position, so it must match
	 * what is on screen.
	 */
	protected JSONArray items;
	protected AppsBuilderAdapter feedAdapter;
	protected boolean showImage;
	protected LinearLayout emptyView;
	protected ProgressBar progressBar;
	protected TextView progressMessage;
	protected String layout;
	protected String title;
	protected String url;
	/**
	 * Address from the category's "add" option; when non-null, feedmenu1 is used and R.id.add
	 * opens it in the web view.
	 */
	protected String add;
	protected JSONObject infos;
	private JSONObject option;
	private JSONObject layoutoption;
	private boolean slider;
	private ArrayList<Integer> category;
	private boolean isHome;
	private ArrayList<Integer> categoryExtra;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppsBuilderApplication app=(AppsBuilderApplication)getApplication();
        category=new ArrayList<Integer>();
        // Null when the intent carries no "category" list, in which case category stays empty for
        // getCategory.
        categoryExtra=getIntent().getIntegerArrayListExtra("category");
        isHome=getIntent().getBooleanExtra("home",false);
        if (categoryExtra!=null)
        	category.addAll(categoryExtra);
        this.infos=app.getCategory(category);
        JSONObject auth=null;
		// A missing "pageoption" makes optJSONObject return null, and a missing "auth" throws
		// JSONException; both catches leave auth null.
		try {
			auth = infos.optJSONObject("pageoption").getJSONObject("auth");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (app.noLandscape())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		// Layout and download wait for this handler's message, since layout, option and
		// feedAdapter are set only there.
		Handler handler=new AuthHandler(app);
		Utility.checkForAuth(this,auth,handler);
	}

    /**
     * Attaches the adapter to the view that setLayout created, so layout must not change between
     * the two calls.
     */
    protected void setData(JSONArray items)
    {
		feedAdapter.setItems(items);
		if (layout.startsWith("grid"))
		{
			GridView gridView = (GridView) findViewById(R.id.list);
			gridView.setAdapter(feedAdapter);
		} else 
		{
			ListView listView = (ListView) findViewById(android.R.id.list);
			listView.setAdapter(feedAdapter);
		}
    }
    
    /**
     * Needs layout and feedAdapter set first, as AuthHandler does. Any layout beginning with
     * "grid", such as "grid" or "grid2", gets the grid; anything else gets the list.
     */
    protected void setLayout()
    {
    	// This local hides the emptyView field, which this method leaves unchanged.
    	LinearLayout emptyView;
    	if (layout.startsWith("grid"))
    	{
    		setContentView(R.layout.gridview);
    		feedAdapter.setLayout(R.layout.feedgriditem);
    		feedAdapter.setTitleKeys("title",null);
    		feedAdapter.setDescriptionKeys("description",null);
    		GridView gridView = (GridView) findViewById(R.id.list);
    		gridView.setOnItemClickListener(this);
    		gridView.setHorizontalSpacing(10);
    		feedAdapter.setShowImage(showImage);
    		// The progress view becomes the empty view, so the spinner shows until the adapter has
    		// items.
    		emptyView = (LinearLayout) getLayoutInflater().inflate(R.layout.progress_dialog,
    				(ViewGroup) findViewById(R.id.items), false);
    		((ViewGroup)(findViewById(R.id.items))).addView(emptyView);
    		gridView.setEmptyView(emptyView);
    	} else {
    		setContentView(R.layout.listview);
    		// List items get fallback font keys feed_title and feed_desc.
    		feedAdapter.setTitleKeys("title","feed_title");
    		feedAdapter.setDescriptionKeys("description","feed_desc");
    		JSONObject layoutoption=infos.optJSONObject("layoutoption");
    		if (layoutoption!=null)
			{
				try {
					String bgscheme=layoutoption.optString("bgscheme");
					if (layoutoption.has("bgcolor"))
					{
						String bgcolor=layoutoption.getString("bgcolor");
						// Without "bgalpha" the color is fully opaque (1).
						double opacity=layoutoption.optDouble("bgalpha",1);
						feedAdapter.setBgColor(Utility.getColor(bgcolor,opacity),bgscheme);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
    		ListView listView = (ListView) findViewById(android.R.id.list);
    		listView.setOnItemClickListener(this);
    		feedAdapter.setShowImage(showImage);
    		emptyView = (LinearLayout) getLayoutInflater()
    				.inflate(R.layout.progress_dialog, (ViewGroup) findViewById(R.id.items), false);
    		((ViewGroup)(findViewById(R.id.items))).addView(emptyView);
    		listView.setEmptyView(emptyView);
    	}
    	progressBar = (ProgressBar) emptyView.findViewById(android.R.id.progress);
    	// The dark spinner is used when Utility returns 0 for this screen's background; otherwise
    	// the other variant.
    	if (Utility.getForeGroundColorBasedOnBGBrightness(this)==0)
    		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo_dark));
    	else
    		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_medium_holo));
    	progressMessage = (TextView) emptyView.findViewById(R.id.message);
    	Utility.setFont(this,progressMessage,"feed_title");
    }

	public void init() 
	{
		// Each call starts a fresh download; refresh calls it again, and the results replace feed
		// and items when they arrive.
		new DownloadTask().execute(url);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		if (add!=null)
			inflater.inflate(R.menu.feedmenu1, menu);
		else
			inflater.inflate(R.menu.feedmenu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			init();
			break;
		case R.id.search:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Search");
			final EditText input = new EditText(this);
			alert.setView(input);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
					JSONArray itemsorig;
					// Feed is null until a download succeeds, and then OK does nothing.
					JSONObject feed=AppsBuilderFeed.this.feed;
					try {
						if (feed!=null)
						{
							// An empty query restores the full item list.
							if (value.length()==0)
								items=AppsBuilderFeed.this.feed.getJSONArray("items");
							else
							{
								items=new JSONArray();
								itemsorig=AppsBuilderFeed.this.feed.getJSONArray("items");
								// Case-insensitive substring match on title, description, content
								// or data; e.g. "rain" matches a title "Rainy day". The break adds
								// an item once even if several keys match.
								for (int i=0;i<itemsorig.length();i++)
								{
									JSONObject it=itemsorig.getJSONObject(i);
									String keys[]={"title","description","content","data"};
									for (int j=0;j<keys.length;j++)
										if (it.optString(keys[j], "").toLowerCase().contains(value.toLowerCase()))
										{
											items.put(it);
											break;
										}
								}
							}
							// Items now holds the filtered copy, so tap positions refer to it.
							setData(items);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			alert.show();
			break;
		case R.id.add:
			Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
			intent.putExtra("title",title);
			intent.putExtra("feedType","web");
			intent.putExtra("type","url");
			intent.putExtra("url",add);
			startActivity(intent);
			break;
		default:
		   	return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		try {
			AppsBuilderApplication app=(AppsBuilderApplication)getApplication();
			JSONObject item=items.getJSONObject(position);
			// Without a "show" value the item opens in the in-app web view; "none" ignores the
			// tap.
			String show=item.optString("show","insidelink");
			if (show.equals("none"))
				return;
			if (show.equals("link"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String content=item.optString("content","");
				// The item's "link" is opened, with a non-empty content as its MIME type.
				if (content.length()>0)
					intent.setDataAndType(Uri.parse(item.getString("link")),content);
				else
					intent.setData(Uri.parse(item.getString("link")));
				startActivity(intent);
			} else 
			if (show.equals("insidelink"))
			{
				Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
				intent.putExtra("url",item.getString("link"));
				intent.putExtra("feedType", "web");
				intent.putExtra("title",item.getString("title"));
				// Whether the web view caches follows the category's option "cache", false by
				// default.
				intent.putExtra("cache", option.optBoolean("cache",false));
				startActivity(intent);
			} else 
			{
				Intent intent = new Intent(getContext(), AppsBuilderWebView.class);
				app.setFeed(feed);
				// The index is looked up in the feed's full "items" because items may be a
				// filtered copy.
				intent.putExtra("index",Utility.indexOf(feed.getJSONArray("items"),item));
				intent.putExtra("feedType", "news");
				intent.putExtra("title", title);
				startActivity(intent);
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private Activity getContext()
	{
		return this;
	}
    
	/**
	 * Receives the checkForAuth result: a bundle with "auth" true continues setup, and anything
	 * else shows a failure dialog whose OK closes the activity.
	 */
	private class AuthHandler extends Handler {
		AppsBuilderApplication app;
		
		public AuthHandler(AppsBuilderApplication app)
		{
			super();
			this.app=app;
		}
		
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle=msg.getData();
			if (bundle.containsKey("auth") && bundle.getBoolean("auth"))
			{
				if (infos!=null)
		        {
		        	title=infos.optString("nome","");
		        	layout=infos.optString("layout","list");
		        	option=infos.optJSONObject("option");
		        	layoutoption=infos.optJSONObject("layoutoption");
			 		// Option is read without a null check, so a category with infos needs an
			 		// "option" object. A missing "url" or "add" leaves the field null.
			 		url=option.optString("url",null);
					add=option.optString("add",null);
					showImage=option.optBoolean("img",true);
		        }
				// Cleared so search does nothing until the new download completes.
				feed=null;
				feedAdapter = new AppsBuilderAdapter(AppsBuilderFeed.this,null,R.layout.feedlistitem);
				feedAdapter.setImageKey("thumb", false,70);
				setLayout();
				if (title!=null)
				{
					TextView t=(TextView)findViewById(R.id.title);
					t.setText(title);
				}
				// Home screens use the "header"/"bg" backgrounds; others use "header2"/"bg2" plus
				// the shared header.
				if (isHome)
					Utility.setBackgrounds(AppsBuilderFeed.this,"header","bg",layoutoption);
				else
				{
					Utility.setBackgrounds(AppsBuilderFeed.this,"header2","bg2",layoutoption);
					Utility.setHeader(AppsBuilderFeed.this);
				}
				Utility.setAdv(AppsBuilderFeed.this);
				init();
				// Setting slider after init is enough because onPostExecute runs later on this
				// same UI thread, after handleMessage returns.
				slider=false;
				if (getIntent().getBooleanExtra("slider",false))
					slider=true;
			} else {
        		new AlertDialog.Builder(AppsBuilderFeed.this).setTitle("AUTHENTICATION").setMessage("Failed!!")
        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog,int which) {
        				finish();
        			}
        		}).create().show();
			}
		}
	}
	
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> 
	{
		// The activity's feed and items change only in onPostExecute, on the UI thread, so the
		// list stays usable while the download runs.
		private JSONObject feed;

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected JSONArray doInBackground(String... u) 
		{
			JSONArray items=null;
			try {
				// The request is built from infos and the device location; the string argument is
				// not read.
				feed=JSONManager.getFeed(getContext(),infos,Utility.getLocation(getContext()));
				items=feed.getJSONArray("items");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				// The download failed, so feed is null.
				e.printStackTrace();
			}
			// Returns null when the download fails, the feed has no "items" array or the JSON
			// fails to parse.
			return items;
		}
	
		protected void onProgressUpdate(Integer... progress) {
		}
	
		@Override
		protected void onPostExecute(JSONArray items) {
			AppsBuilderFeed.this.feed=feed;
			AppsBuilderFeed.this.items=items;
			// In slider mode the first item opens directly instead of showing the list, when
			// there is one.
			if (slider && items!=null)
				onItemClick(null,null,0,0);
			else
				setData(items);
			// After every load the spinner hides and the empty view's text changes, which is
			// visible only when there are no items.
			progressBar.setVisibility(View.INVISIBLE);
			progressMessage.setText("Item empty..."); 
		}
	}
}
