/*
 * Builds a bottom bar with one equal-width tab for each entry of the app's "categories" array, and
 * swaps the fragment in realtabcontent when a tab is tapped. showTab turns a tab's index into an
 * Intent through Utility.getIntent. It then maps that activity's class name to a fragment class by
 * replacing "AppsBuilder" with "AppsBuilderFragment", so com.zenbevia.AppsBuilderFeed becomes
 * com.zenbevia.AppsBuilderFragmentFeed. The categories field is filled in onCreate and read by
 * every later showTab.
 */
package com.zenbevia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home of "lowpanel" apps: a bottom row with one item per top-level category, and above it the
 * page of the chosen one, as the fragment named like the activity Utility.getIntent picks.
 */
public class AppsBuilderTabView extends FragmentActivity implements View.OnClickListener {

	/**
	 * Stays null when the app's infos have no "categories" array, because getJSONArray then
	 * throws; no tab is added in that case.
	 */
	private JSONArray categories;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabview);
		AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		LinearLayout tabs = (LinearLayout) findViewById(R.id.lowpanel);
		try {
			categories = app.getInfos().getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				JSONObject category = categories.getJSONObject(i);
				View tab = getLayoutInflater().inflate(R.layout.lowpanelitem, tabs, false);
				// Width 0 with weight 1 splits the row evenly, so four categories get a quarter
				// each.
				tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				((TextView) tab.findViewById(R.id.title)).setText(category.optString("nome"));
				app.displayImage(category.optString("img"), this, (ImageView) tab.findViewById(R.id.image));
				// onClick casts this Integer back to the category's index.
				tab.setTag(i);
				tab.setOnClickListener(this);
				tabs.addView(tab);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On a recreation the fragment manager restores the shown fragment, and calling showTab
		// again would replace it with the first tab.
		if (savedInstanceState == null && tabs.getChildCount() > 0)
			showTab(0);
	}

	@Override
	public void onClick(View tab) {
		showTab((Integer) tab.getTag());
	}

	private void showTab(int position) {
		// A path of one step, the top-level index, passed as the "category" extra.
		ArrayList<Integer> path = new ArrayList<Integer>();
		path.add(position);
		try {
			Intent intent = Utility.getIntent(this, categories.getJSONObject(position), path);
			// getIntent gives null for an option type it does not know, and the tab then keeps the
			// current page.
			if (intent == null)
				return;
			String name = intent.getComponent().getClassName().replace("AppsBuilder", "AppsBuilderFragment");
			Bundle args = intent.getExtras();
			// Extras are never null here, since getIntent always adds "category", "title" and
			// "slider".
			args.putBoolean("home", true);
			Fragment fragment = Fragment.instantiate(this, name, args);
			getSupportFragmentManager().beginTransaction().replace(R.id.realtabcontent, fragment).commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A web page in the tab steps back in its history first.
	 */
	@Override
	public void onBackPressed() {
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		// The key is consumed only when a web fragment is shown and its onBackPressed reports that
		// it handled the key.
		if (shown instanceof AppsBuilderFragmentWebView && AppsBuilderFragmentWebView.onBackPressed())
			return;
		super.onBackPressed();
	}
}
