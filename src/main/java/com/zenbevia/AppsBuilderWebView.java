/*
 * Screen for one category page, found by the "category" list of integers in the intent. onCreate
 * reads the category's "pageoption.auth" and passes it to Utility.checkForAuth, and nothing is
 * built until AuthHandler receives a success message. AuthHandler then reads "feedType" and calls
 * init. For "news", init shows feed items one at a time with prev and next buttons, as in
 * AppsBuilderNewsView. For "web", it loads a URL from the intent, a site URL from the category
 * option (fetched in the background when cached), or base64 "txt" HTML. feedType and mWebView stay
 * null until then, which is why the menu and back handling check them.
 */
package com.zenbevia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import net.iharder.Base64;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderWebView extends Activity implements View.OnClickListener {
    private WebView mWebView;
    private JSONArray items;
	private int index;
	private String css;
	/**
	 * Set from the "home" extra; picks the "header"/"bg" background pair instead of
	 * "header2"/"bg2".
	 */
	private boolean isHome;
	/**
	 * Stays null until authentication succeeds; onCreateOptionsMenu relies on this.
	 */
	private String feedType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppsBuilderApplication application = (AppsBuilderApplication) getApplication();
		
		ArrayList<Integer> category = new ArrayList<Integer>();
		ArrayList<Integer> c = getIntent().getIntegerArrayListExtra("category");
		if (c != null)
			category.addAll(c);
		
		// Null until init runs after authentication; onBackPressed checks for this.
		mWebView = null;
		
		JSONObject data = application.getCategory(category);
		JSONObject auth = null;
		try {
			try {
				// Same null handling as the splash: a missing "pageoption" or "auth" leaves auth
				// null.
				auth = data.optJSONObject("pageoption").getJSONObject("auth");
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The splash sets noLandscape when the layout option "rotate" is false.
		if (application.noLandscape()) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// The bundle is handed to the handler so init can restore the saved index once
		// authentication succeeds.
		Handler handler = new AuthHandler(application, savedInstanceState);
		Utility.checkForAuth(AppsBuilderWebView.this, auth, handler);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("index", index);
	}

	private Activity getContext() {
		return this;
	}
	
	private void setToolbar() {
		AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		JSONObject infos = app.getInfos();
		try {
			JSONObject style = infos.getJSONObject("style");
			
			ImageButton img = (ImageButton)findViewById(R.id.prev);
			Drawable dimg = app.getDrawable(this, style.getString("footer_prev_img"));
			img.setBackgroundDrawable(dimg);
			img.setVisibility(View.VISIBLE);
			img.setOnClickListener(this);
			img.setTag("prev");
			
			
			ImageButton img1 = (ImageButton)findViewById(R.id.next);
			dimg = app.getDrawable(this, style.getString("footer_next_img"));
			img1.setBackgroundDrawable(dimg);
			img1.setVisibility(View.VISIBLE);
			img1.setOnClickListener(this);
			img1.setTag("next");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void init(Bundle savedInstanceState) {
		AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		String title = null;
		
		// Only "news" and "web" (in any case) build a layout; for any other value only setAdv
		// runs.
		if (feedType.equalsIgnoreCase("news")) {
			setContentView(R.layout.newsview);
			
			mWebView = (WebView)findViewById(R.id.content);
			
			TextView t = (TextView)findViewById(R.id.title);
			
			title = getIntent().getStringExtra("title");
			if (title != null) {
				t.setText(title);
			}
			if (savedInstanceState == null) {
				index = getIntent().getIntExtra("index", 0);
			} else {
				// The saved index wins over the intent extra after recreation.
				index = savedInstanceState.getInt("index", getIntent().getIntExtra("index", 0));
			}
			JSONObject feed = app.getFeed();
			
			try {
				// NullPointerException covers an application with no feed, and JSONException
				// covers a feed without "items" or "infos"; both leave an empty items array and a
				// null css.
				try {
					items = feed.getJSONArray("items");
					JSONObject infos = feed.getJSONObject("infos");
					css = "<style type='text/css'>" + infos.optString("css") + "</style>";
				} catch (NullPointerException e) {
					items = new JSONArray();
					css = null;
					e.printStackTrace();
				}
			} catch (JSONException e) {
				items = new JSONArray();
				css = null;
				e.printStackTrace();
			}
			Utility.setBackgrounds(this, "header2", "bg2", null);
			Utility.setWebViewOptions(getContext(), getContext(), mWebView);
			Utility.setHeader(this);
			setToolbar();
			// Runs after setToolbar and the WebView options, with items and css already set.
			show(index);
			
			
		} else if (feedType.equalsIgnoreCase("web")) {
			setContentView(R.layout.webview);
			mWebView = (WebView)findViewById(R.id.content);
			
			TextView t = (TextView)findViewById(R.id.title);
			ArrayList<Integer> category = new ArrayList<Integer>();
			ArrayList<Integer> c = getIntent().getIntegerArrayListExtra("category");
			isHome = getIntent().getBooleanExtra("home", false);
			if (c != null)
				category.addAll(c);
			
			String surl = getIntent().getStringExtra("url");
			JSONObject option = null;
			JSONObject layoutoption = null;

			// When getCategory returns null, title, option and layoutoption stay null, and only
			// the "url" extra can load a page.
			JSONObject item = app.getCategory(category);
			if (item != null) {
				title = item.optString("nome", "");
				option = item.optJSONObject("option");
				layoutoption = item.optJSONObject("layoutoption");
			}
			
			Utility.setWebViewOptions(this, this, mWebView);
			// Order of sources: the "url" extra first, then an option of type "site", then any
			// other option as base64 "txt".
			if (surl != null) {
				String url = surl;
				if (!url.startsWith("http")) {
					// For example, "page.html" becomes baseurl + "/page.html"; values starting
					// with "http", which includes "https", are used as they are.
					url = getString(R.string.baseurl) + "/" + url;
				}
				// The intent title replaces the category's "nome"; if the extra is absent, title
				// is null and the text view is left unchanged.
				title = getIntent().getStringExtra("title");
				boolean cache = getIntent().getBooleanExtra("cache", false);
				if (!cache) {
					mWebView.loadUrl(url);			
				} else {
					// With "cache" set, the page is fetched off the UI thread and loaded as data
					// with baseurl as its base, so relative links resolve against it.
					new AsyncTask<String, Void, String>() {
						@Override
					   	protected String doInBackground(String... params) {
							return Utility.getUrlContent(AppsBuilderWebView.this, params[0]);
					   	}
						@Override
		   				protected void onPostExecute(String data) {
		   					mWebView.loadDataWithBaseURL(getString(R.string.baseurl), data, "text/html", "utf-8", null);
		   				}
					}.execute(url, null, null);
				}
			} else if (option != null && option.optString("type").equals("site")) {
				String url = option.optString("url");
				// In the cached path the url goes to getUrlContent unchanged, without the base URL
				// prefix added below.
				if (option.optBoolean("cache")) {
					new AsyncTask<String, Void, String>() {
						@Override
					   	protected String doInBackground(String... params) {
							return Utility.getUrlContent(AppsBuilderWebView.this, params[0]);
					   	}
						@Override
		   				protected void onPostExecute(String data) {
		   					mWebView.loadDataWithBaseURL(getString(R.string.baseurl), data, "text/html", "utf-8", null);
		   				}
					}.execute(url, null, null);
				} else {
					if (!url.startsWith("http")) {
						url = getString(R.string.baseurl) + "/" + url;
					}
					mWebView.loadUrl(url);
				}
			} else if (option != null) {
				String content = option.optString("txt");
				try {
					// If decoding throws IOException, content keeps the encoded text; new String
					// uses the platform default charset.
					content = new String(Base64.decode(content));
				} catch (IOException e) {
					e.printStackTrace();
				}
				mWebView.loadDataWithBaseURL(getString(R.string.baseurl), content, "text/html", "utf-8", null);
			}
			
			if (title != null) {
				t.setText(title);
			}
			
			mWebView.clearHistory();
			// A home page gets the "header"/"bg" backgrounds and skips setHeader.
			if (isHome) {
				Utility.setBackgrounds(this, "header", "bg", layoutoption);
			} else {
				Utility.setBackgrounds(this, "header2", "bg2", layoutoption);
				Utility.setHeader(this);
			}
		}
		
		// Runs for every feedType, after either branch.
		Utility.setAdv(this);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present. Until auth
		// succeeds feedType is null, and there is no menu.
		if (!"news".equalsIgnoreCase(feedType))
			return false;
		
		getMenuInflater().inflate(R.menu.newsmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.share:
				try {
					// Shares the current item; a missing key or an empty items array ends in the
					// catch.
					String title = items.getJSONObject(index).getString("title");
					String link = items.getJSONObject(index).getString("link");
					
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("*/*");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Look this");
					sharingIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<a href=\"" + link + "\">" + title + "</a>"));
					startActivity(Intent.createChooser(sharingIntent, "Share using apps-builder.com"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void show(int index) {
		try {
			// A NullPointerException is caught alongside JSONException, so a failed lookup only
			// logs.
			try {
				mWebView.clearHistory();
				JSONObject item = items.getJSONObject(index);
				if (item.getString("show").equals("content")) {
					StringBuilder content = new StringBuilder(item.getString("content"));
					content.append(css);
					mWebView.loadDataWithBaseURL(getString(R.string.baseurl), content.toString(), "text/html", "utf-8", null);
				} else {
					mWebView.loadUrl(item.getString("link"));
				}
				mWebView.clearHistory();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public void onBackPressed() {
        // Before authentication succeeds there is no WebView, so back simply finishes.
        if(mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		if (tag.equals("next")) {
			next();
		} else 
		if (tag.equals("prev")) {
			prev();
		}
	}
	
	private void next() {
		// With 3 items and index 2, 3 < 3 fails and nothing changes.
		if ((index + 1) < items.length()) {
			index++;
			show(index);
		}
	}
	
	private void prev() {
		// At index 0 prev does nothing.
		if ((index - 1) >= 0) {
			index--;
			show(index);
		}
	}
	
	@SuppressLint("HandlerLeak") 
	private class AuthHandler extends Handler {
		AppsBuilderApplication app;
		Bundle savedInstanceState;
		public AuthHandler(AppsBuilderApplication app, Bundle savedInstanceState) {
			this.app = app;
			this.savedInstanceState = savedInstanceState;
		}
    	@Override
        public void handleMessage(Message msg) {
    		Bundle bundle = msg.getData();
    		if (bundle.containsKey("auth") && bundle.getBoolean("auth")) {
    	    	// feedType is read only here, so init always sees the intent's value after a
    	    	// successful check.
    	    	feedType = getIntent().getStringExtra("feedType");
    	    	init(savedInstanceState);
    		} else {
            	// On failure the user can only close the screen, because OK finishes the activity.
            	AlertDialog alertDialog = new AlertDialog.Builder(
                		AppsBuilderWebView.this).setTitle("AUTHENTICATION").setMessage("Failed!!").setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
            	alertDialog.show();
            }
        }
    }
}
