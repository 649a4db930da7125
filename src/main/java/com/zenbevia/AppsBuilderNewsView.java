/*
 * Shows one feed item at a time in a WebView and steps through the "items" array of the
 * application's feed with prev and next buttons. onCreate builds the layout through init, reads
 * the feed and its CSS, wires the toolbar, then calls show for the starting index. The current
 * index is kept in a field that next, prev and the share menu all read, and it is saved in
 * onSaveInstanceState so that recreation returns to the same item. Back first walks the WebView's
 * own history and only then closes the screen.
 */
package com.zenbevia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderNewsView extends Activity implements View.OnClickListener {
	private WebView mWebView;
	private JSONArray items;
	/**
	 * Position of the shown item in items; next and prev only change it when the new value stays
	 * within 0 to items.length()-1.
	 */
	private int index;
	/**
	 * Style block appended to every item rendered inline by show.
	 */
	private String css;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run first: setContentView inside init has to happen before the findViewById calls
		// for the title and the toolbar.
		init();
		AppsBuilderApplication app = (AppsBuilderApplication)getApplication();
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			TextView t = (TextView)findViewById(R.id.title);
			t.setText(title);
		}
		if (savedInstanceState == null) {
			index = getIntent().getIntExtra("index", 0);
		} else {
			// After recreation the saved index wins, and the intent extra is only the fallback
			// when the bundle lacks the key.
			index = savedInstanceState.getInt("index", getIntent().getIntExtra("index", 0));
		}
		JSONObject feed = app.getFeed();
		
		try {
			items = feed.getJSONArray("items");
			JSONObject infos = feed.getJSONObject("infos");
			// For example, an infos "css" of "p{color:red}" gives "<style
			// type='text/css'>p{color:red}</style>"; a missing key adds an empty block.
			css = "<style type='text/css'>" + infos.optString("css") + "</style>";
		} catch (Exception e) {
			// With no feed, or one that lacks "items" or "infos", items is left empty and css null.
			items = new JSONArray();
			css = null;
			e.printStackTrace();
		}
		
		setToolbar();		
		Utility.setAdv(this);
		Utility.setBackgrounds(this, "header2", "bg2", null);
		// Runs last because show needs items, css and the configured WebView.
		show(index);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("index", index);
	}
	
	private void setToolbar() {
		AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		JSONObject infos = app.getInfos();
		try {
			JSONObject style = infos.getJSONObject("style");
			
			ImageButton img = (ImageButton)findViewById(R.id.prev);
			Drawable dimg = app.getDrawable(this, style.getString("footer_prev_img"));
			img.setBackgroundDrawable(dimg);
			img.setOnClickListener(this);
			// onClick tells the two buttons apart by this tag string.
			img.setTag("prev");
			
			
			ImageButton img1 = (ImageButton)findViewById(R.id.next);
			dimg = app.getDrawable(this, style.getString("footer_next_img"));
			img1.setBackgroundDrawable(dimg);
			img1.setOnClickListener(this);
			img1.setTag("next");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void init() {
		
		setContentView(R.layout.newsview);
		
		mWebView = (WebView)findViewById(R.id.content);
		Utility.setWebViewOptions(this, this, mWebView);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.newsmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.share:
				try {
					// Shares the item at the current index; a missing "title" or "link" ends in
					// the catch and nothing is sent.
					String title = items.getJSONObject(index).getString("title");
					String link = items.getJSONObject(index).getString("link");
					
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("*/*");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Look this");
					// Html.fromHtml turns the anchor into styled text, so the link travels with
					// the title as its label.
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
			// Clearing history around each load keeps the previous item's pages out of the back
			// stack that onBackPressed walks.
			mWebView.clearHistory();
			JSONObject item = items.getJSONObject(index);
			// A "show" of "content" renders the item's HTML inline with the feed CSS; any other
			// value loads the item's "link" URL.
			if (item.getString("show").equals("content")) {
				StringBuilder content = new StringBuilder(item.getString("content"));
				content.append(css);
				mWebView.loadDataWithBaseURL(getString(R.string.baseurl), content.toString(), "text/html", "utf-8", null);
			} else {
				mWebView.loadUrl(item.getString("link"));
			}
			mWebView.clearHistory();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
    @Override
    public void onBackPressed() {
        // Steps back through pages opened inside the item before leaving the activity.
        if(mWebView.canGoBack()) {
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
		// With 3 items and index 2, 3 < 3 fails, so the last item stays shown.
		if ((index + 1) < items.length()) {
			index++;
			show(index);
		}
	}
	
	private void prev() {
		// At index 0 nothing happens.
		if ((index - 1) >= 0) {
			index--;
			show(index);
		}
	}
}
