/*
 * A fragment that shows either one web page or HTML content ("web"), or a news feed browsed item
 * by item with prev/next buttons ("news"). onCreateView reads the arguments, looks up the category
 * JSON, inflates the matching layout and creates the AuthHandler. onActivityCreated passes the
 * page's auth option and that handler to Utility.checkForAuth. Content is built in init, which
 * runs only when the handler receives a message whose data has "auth" set to true. mWebView is
 * static, so whichever fragment last ran init is the one the static onBackPressed steps back in.
 */
package com.zenbevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import net.iharder.Base64;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentWebView extends Fragment implements View.OnClickListener {

	/**
	 * "news" selects the feed layout and menu. A missing argument becomes "web". Any other value
	 * inflates the web layout, but init then loads no content.
	 */
	private String feedType;
	
	/**
	 * Static so onBackPressed, itself static, can reach it. Each run of init overwrites it.
	 */
	private static WebView mWebView;

	/**
	 * The news items from the application feed, or an empty array when the feed is missing or
	 * malformed.
	 */
	private JSONArray items;

	/**
	 * A style element appended after each content item in show(). It is null when the feed could
	 * not be read.
	 */
	private String css;

	/**
	 * Position of the news item on screen. next() and prev() keep it within items, and it is saved
	 * in onSaveInstanceState.
	 */
	private int index;

	View view;

	private boolean isHome;

	AppsBuilderApplication app;
	/**
	 * Category JSON found from the "category" id list. onActivityCreated reads its pageoption.auth
	 * entry.
	 */
	JSONObject infos;

	/**
	 * Created in onCreateView, so it already exists when onActivityCreated hands it to
	 * Utility.checkForAuth.
	 */
	private Handler handler;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		app = ((AppsBuilderApplication) getActivity().getApplication());

		feedType = getArguments().getString("feedType");
		isHome = getArguments().getBoolean("home", false);
		if (feedType == null) {
			feedType = "web";
		}
		
		// Copying into a fresh list means getCategory gets an empty list rather than null when
		// there is no "category" argument.
		ArrayList<Integer> category = new ArrayList<Integer>();
		ArrayList<Integer> ids = getArguments().getIntegerArrayList("category");
		if (ids != null) {
			category.addAll(ids);
		}
		infos = app.getCategory(category);

		this.setLayout(inflater, container);
		
		// The home fragment uses the "header"/"bg" background keys. Every other fragment uses
		// "header2"/"bg2" and also sets the shared header.
		if (isHome) {
			Utility.setBackgrounds(getActivity(), view,"header", "bg",null);
		} else {
			Utility.setBackgrounds(getActivity(), view,"header2", "bg2",null);
			Utility.setHeader(getActivity(), view);
		}
		
		// The handler keeps the inflater, container and saved state, but only the saved state is
		// used, as the argument to init.
		handler = new AuthHandler(app,inflater,container,savedInstanceState);
	
		return view;
		
		
	}
	
	private class AuthHandler extends Handler {
		AppsBuilderApplication app;
		LayoutInflater inflater;
		ViewGroup container;
		Bundle savedInstanceState;
		public AuthHandler(AppsBuilderApplication app, LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			this.app = app;
			this.inflater = inflater;
			this.container = container;
			this.savedInstanceState = savedInstanceState;
		}
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// A missing "auth" key counts as a failure. The dialog's OK button only closes it, and
			// the fragment's view stays without content.
			if (b.containsKey("auth") && (b.getBoolean("auth"))) {
				init(savedInstanceState);
			} else {
				new AlertDialog.Builder(getActivity()).setTitle("AUTHENTICATION").setMessage("Failed!!").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
			}
		}
		
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// init restores this value through the saved state stored in the handler, so the news
		// position survives recreation.
		savedInstanceState.putInt("index", index);
	}

	private Activity getContext() {
		return getActivity();
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		JSONObject auth = null;
		// getJSONObject throws when "pageoption" is missing. The exception is logged and auth
		// stays null. optJSONObject also yields null when there is no "auth" entry.
		try {
			auth = infos.getJSONObject("pageoption").optJSONObject("auth");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Utility.checkForAuth(this.getActivity(), auth, handler);

		// Needed for onCreateOptionsMenu to be called at all. Only news fragments then inflate a
		// menu.
		setHasOptionsMenu(true);

	}

	protected void setLayout(LayoutInflater inflater,
			ViewGroup container) {
		// Must run before init, setToolbar and the background calls, which all look up views
		// inside view.
		if (feedType.equalsIgnoreCase("news")) {
			view = inflater.inflate(R.layout.newsview, container, false);
		} else {
			view = inflater.inflate(R.layout.webview, container, false);	
		}
	}
	
	
	/**
	 * Returns true when the back press was used to step back in the WebView history. Returns false
	 * so the caller handles it otherwise, also while no page has been set up yet.
	 */
	public static boolean onBackPressed() {
		if (mWebView == null || !mWebView.canGoBack()) {
			return false;
		} else {
			mWebView.goBack();
			return true;
		}
	}
	
	/**
	 * Button images come from the app-wide "style" object, not from the category. A missing key or
	 * view skips the remaining steps. For example, without "footer_next_img" the prev button is
	 * already wired but the next button is not.
	 */
	private void setToolbar() {
		AppsBuilderApplication app = (AppsBuilderApplication) getActivity()
				.getApplication();

		JSONObject infos = app.getInfos();
		try {
			JSONObject style = infos.getJSONObject("style");

			ImageButton prevButton = (ImageButton) view.findViewById(R.id.prev);
			Drawable d = app.getDrawable(getActivity(),style.getString("footer_prev_img"));
			prevButton.setBackgroundDrawable(d);
			prevButton.setVisibility(View.VISIBLE);
			prevButton.setOnClickListener(this);
			// onClick dispatches on these tags.
			prevButton.setTag("prev");
			ImageButton nextButton = (ImageButton) view.findViewById(R.id.next);
			d = app.getDrawable(getActivity(),style.getString("footer_next_img"));
			nextButton.setBackgroundDrawable(d);
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setOnClickListener(this);
			nextButton.setTag("next");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init(Bundle savedInstanceState) {
		AppsBuilderApplication app = (AppsBuilderApplication) getActivity()
				.getApplication();

		if (feedType.equalsIgnoreCase("news")) {
			mWebView = (WebView) view.findViewById(R.id.content);
			TextView t = (TextView) view.findViewById(R.id.title);
			String title = getArguments().getString("title");
			if (title != null) {
				t.setText(title);
			}
			// The saved index wins, then the "index" argument, then 0.
			if (savedInstanceState == null) {
				index = getArguments().getInt("index", 0);
			} else {
				index = savedInstanceState.getInt("index",
						getArguments().getInt("index", 0));
			}
			JSONObject feed = app.getFeed();
			try {
				// The inner catch covers app.getFeed() returning null. The outer one covers a
				// missing "items" or "infos". Either way items is left empty, and show() then only
				// logs.
				try {
					items = feed.getJSONArray("items");
					JSONObject infos = feed.getJSONObject("infos");
					// optString yields an empty string when the feed has no css, so the style
					// element is still built.
					css = "<style type='text/css'>" + infos.optString("css")
							+ "</style>";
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

			Utility.setWebViewOptions(getContext(),getContext(),mWebView);

			// The buttons are wired before the first item is shown.
			setToolbar();

			show(index);
		} else if (feedType.equalsIgnoreCase("web")) {
			mWebView = (WebView) view.findViewById(R.id.content);
			TextView t = (TextView) view.findViewById(R.id.title);
			String surl = null;

			ArrayList<Integer> category = new ArrayList<Integer>();
			ArrayList<Integer> ids = getArguments().getIntegerArrayList(
					"category");
			if (ids != null) {
				category.addAll(ids);
			}
			surl = getArguments().getString("url");
			String title = null;
			JSONObject option = null;
			JSONObject infos = app.getCategory(category);
			if (infos != null) {
				// With a category found, the title defaults to "" and is never null. "option" may
				// still be null.
				title = infos.optString("nome", "");
				option = infos.optJSONObject("option");
			}

			if (title != null) {
				t.setText(title);
			}
			Utility.setWebViewOptions(getActivity(),getActivity(),mWebView);
			// An explicit "url" argument wins over the category option. A value not starting with
			// "http" is made relative to baseurl, so "page.html" becomes baseurl + "/page.html".
			if (surl != null) {
				if (!surl.startsWith("http")) {
					surl = getString(R.string.baseurl) + "/" + surl;
				}
				mWebView.loadUrl(surl);
			} else {
				// For a "site" option with "cache" set, the page text is fetched off the UI thread
				// and loaded as HTML against baseurl. That URL is passed as is, without the
				// baseurl prefix. Without "cache", the URL gets the same prefix rule as above and
				// loads directly.
				if (option !=null && option.optString("type").equals("site")) {
					final String url = option.optString("url");
					if (option.optBoolean("cache")) {
						new AsyncTask<String, Void, String>() {

							@Override
							protected String doInBackground(
									String... params) {
								return Utility.getUrlContent(getActivity(),
										params[0]);
							}

							@Override
							protected void onPostExecute(String data) {
								// A fragment that has left its activity shows nothing.
								if (isAdded())
									mWebView.loadDataWithBaseURL(
											getString(R.string.baseurl), data,
											"text/html", "utf-8", null);
							}
						}.execute(url, null, null);
					} else {
						String surl2 = url;
						if (!surl2.startsWith("http")) {
							surl2 = getString(R.string.baseurl) + "/"
									+ surl2;
						}
						mWebView.loadUrl(surl2);
					}
				} else if (option != null){
					// inline content, Base64 encoded
					String content = option.optString("txt");
					// If decoding throws, the still-encoded text is loaded unchanged.
					try {
						content = new String(Base64.decode(content));
					} catch (IOException e) {
						e.printStackTrace();
					}
					mWebView.loadDataWithBaseURL(
							getString(R.string.baseurl), content,
							"text/html", "utf-8", null);
				}
			}
			// Runs for every web outcome, including when neither a url nor an option exists and
			// nothing is loaded.
			mWebView.clearHistory();
			

		}
		// Runs for every feed type, after the content branch.
		Utility.setAdv(getActivity(),view);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (feedType.equalsIgnoreCase("news")) {
			inflater.inflate(R.menu.newsmenu, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Non-news fragments return false so the item stays unhandled here.
		if (!feedType.equalsIgnoreCase("news")) {
			return false;
		}
		switch (item.getItemId()) {

		case R.id.share:
			try {
				String title = items.getJSONObject(index).getString("title");
				String link = items.getJSONObject(index).getString("link");

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("*/*");
				sharingIntent
						.putExtra(android.content.Intent.EXTRA_SUBJECT,
								"Look this");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html
						.fromHtml("<a href=\"" + link + "\">" + title + "</a>"));
				startActivity(Intent.createChooser(sharingIntent,
						"Share using apps-builder.com"));

			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * An item whose "show" is "content" has its HTML plus css loaded against baseurl. Any other
	 * item loads its "link". An out-of-range index or missing key is logged, and the previous page
	 * stays.
	 */
	private void show(int index) {
		try {
			mWebView.clearHistory();
			JSONObject item = items.getJSONObject(index);
			if (item.getString("show").equals("content")) {
				StringBuilder content = new StringBuilder();
				content.append(item.getString("content"));
				content.append(css);
				mWebView.loadDataWithBaseURL(getString(R.string.baseurl),
						content.toString(), "text/html", "utf-8", null);
			} else {
				mWebView.loadUrl(item.getString("link"));
			}
			mWebView.clearHistory();
		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		// The tags are set in setToolbar.
		if (tag.equals("next")) {
			next();
		} else if (tag.equals("prev")) {
			prev();
		}
	}

	private void next() {

		// Stops at the last item: with 5 items and index 4, nothing changes.
		if (index + 1 < items.length()) {
			index++;
			show(index);
		}

	}

	private void prev() {
		// Stops at the first item: at index 0, nothing changes.
		if (index - 1 >= 0) {
			index--;
			show(index);
		}
	}
}
