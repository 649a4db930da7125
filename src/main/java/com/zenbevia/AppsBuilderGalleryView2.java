/*
 * A full-screen pager activity that shows the images of the items passed in as a JSON string, one
 * ItemFragment per item. onCreate fills the static context, items, app and dialog fields, which
 * the static ItemFragment and its DownloadTask read, so onCreate must run before any slide is
 * created. index follows the visible page and survives recreation. The options menu acts on that
 * item: share its link, show its title, or save its image as a media entry.
 */
package com.zenbevia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbevia.ViewLibrary.ImageViewTouch;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsBuilderGalleryView2 extends FragmentActivity implements
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	/**
	 * Used by the slide tasks as the Context for the application's image calls.
	 */
	private static AppsBuilderGalleryView2 context;
	/**
	 * Parsed in onCreate. If the "items" extra fails to parse, this keeps its earlier value.
	 */
	private static JSONArray items;
	/**
	 * One dialog shared by every slide. Each slide's task shows it before downloading and
	 * dismisses it when done, so the first task to finish hides it even while others still run.
	 */
	public static ProgressDialog dialog;
	private static AppsBuilderApplication app;
	private AwesomePagerAdapter awesomeAdapter;
	ViewPager pager;
	/**
	 * The item that share, info and save act on. It is kept current by the page listener.
	 */
	private int index;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.galleryview);

		String title = getIntent().getStringExtra("title");
		if (title != null) {
			TextView t = (TextView) findViewById(R.id.title);
			t.setText(title);
		}

		app = (AppsBuilderApplication) getApplication();
		context = this;

		dialog = ProgressDialog.show(getContext(), "",
				"Loading. Please wait...", true);

		// The saved index wins, then the "index" extra, then 0.
		if (savedInstanceState == null) {
			index = getIntent().getIntExtra("index", 0);
		} else {
			index = savedInstanceState.getInt("index", getIntent()
					.getIntExtra("index", 0));
		}
		try {
			items = new JSONArray(getIntent().getStringExtra("items"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		pager = (ViewPager) findViewById(R.id.view_pager);
		awesomeAdapter = new AwesomePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(awesomeAdapter);
		pager.setOnPageChangeListener(changeListener);

		Utility.setAdv(this);
		Utility.setBackgrounds(this, "header2", "bg2", null);
		Utility.setHeader(this);
		// Called after the adapter is set, so the pager opens on the restored or requested item.
		pager.setCurrentItem(index);
	}

	/**
	 * A single slide. It holds the position given by newInstance and loads that item's image.
	 */
	public static class ItemFragment extends Fragment {

		private Drawable mIcon;
		private int mNum;
		ImageViewTouch im;
		private JSONArray items;
		private AppsBuilderApplication app;

		public static ItemFragment newInstance(int num) {
			ItemFragment f = new ItemFragment();

			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);

			return f;
		}

		/**
		 * When creating, retrieve this instance's number from its arguments.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Without arguments the slide shows item 1. items and app come from the activity's
			// static fields.
			mNum = getArguments() != null ? getArguments().getInt("num") : 1;
			items = getItems();
			app = getApp();

		}

		/**
		 * Inflates the slide and loads its image in the background.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.galleryslide, container, false);
			im = (ImageViewTouch) v.findViewById(R.id.image);
			// Every creation of the view starts a new download, so a recreated slide fetches its
			// image again.
			new DownloadTask().execute(mNum);
			return v;
		}

		private class DownloadTask extends AsyncTask<Integer, Integer, String> {

			@Override
			protected void onPreExecute() {
				dialog.show();
			}

			@Override
			protected String doInBackground(Integer... pos) {

				String url = null;
				int position = pos[0];
				try {
					String content = items.getJSONObject(position).getString(
							"content");
					// The bitmap is recycled at once. Only the stored image path for the item's
					// "content" goes back to the UI thread. Any failure returns a null path.
					Bitmap b = app.getImage(context, content);
					b.recycle();
					url = app.getImagePath(context, content);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return url;
			}

			@Override
			protected void onProgressUpdate(Integer... progress) {

			}

			@Override
			protected void onPostExecute(String url) {
				mIcon = Drawable.createFromPath(url);

				im.setImageDrawable(mIcon);
				// Dismissed whether or not the image loaded.
				dialog.dismiss();
			}
		}
	}

	/**
	 * ItemFragment reads this shared state through the accessors here.
	 */
	public static AppsBuilderApplication getApp() {
		return app;
	}

	public static JSONArray getItems() {
		return items;
	}

	@Override
	protected void onDestroy() {
		// The shared dialog belongs to this window.
		dialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("index", index);
	}

	/**
	 * Both listener callbacks only track index. Swiping updates it through changeListener.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		index = position;

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		index = position;
		pager.setCurrentItem(index);

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.imagemenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share:

			try {
				// The same share flow as in the web fragment. Any failure is logged, and the item
				// still counts as handled.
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

			return true;
		// Shows the current item's title in an alert. If the title cannot be read, the alert shows
		// an empty message.
		case R.id.info:
			String info = "";
			try {
				info = items.getJSONObject(index).getString("title");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(info);
			AlertDialog alertDialog = builder.create();

			alertDialog.show();
			return true;

		case R.id.save:
			try {
				String title = items.getJSONObject(index).getString(
						"title");
				String desc = items.getJSONObject(index).getString(
						"description");
				String data = items.getJSONObject(index).getString(
						"data");
				String link = items.getJSONObject(index).getString(
						"content");

				Date d;
				// An empty "data" value means now. Otherwise "yyyy-MM-dd HH:mm:ss" is tried first,
				// then "yyyy/MM/dd HH:mm:ss". A value matching neither pattern also falls back to
				// the current time.
				if (data.equals("")) {
					d = new Date();
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					try {
						d = sdf.parse(data);
					} catch (Exception e) {
						e.printStackTrace();
						d = null;
					}
					if (d == null) {
						sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

						try {
							d = sdf.parse(data);
						} catch (Exception e) {
							e.printStackTrace();
							d = null;
						}
					}
					if (d == null) {
						d = new Date();
					}
				}

				// The path is looked up from the item's "content", the same key the slide used to
				// load the image. The date goes to saveMediaEntry in milliseconds. The "saved"
				// toast appears only if nothing threw.
				String path = app.getImagePath(this, link);
				Utility.saveMediaEntry(this, path, title, desc, d.getTime(), 0,
						null);

				Toast.makeText(this, "saved", Toast.LENGTH_LONG).show();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;

		}
		// Menu items other than share, info and save go to the base class.
		return super.onOptionsItemSelected(item);
	}

	private AppsBuilderGalleryView2 getContext() {
		return this;
	}

	/**
	 * Builds a new ItemFragment for each position. The count is read from the static items array.
	 */
	public class AwesomePagerAdapter extends FragmentStatePagerAdapter {

		public AwesomePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return items.length();
		}

		@Override
		public Fragment getItem(int position) {
			return ItemFragment.newInstance(position);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}
	}

	public ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() {

		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		// Keeps index on the visible page, so the menu acts on the image on screen.
		public void onPageSelected(int position) {
			index = position;
		}
	};

}
