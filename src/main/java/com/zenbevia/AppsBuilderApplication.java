/*
 * Holds process-wide state for the app's screens: the app description JSON with its nested
 * category tree, the current feed, a shared MediaPlayer, two image managers and a few UI flags.
 * Categories are addressed by a path of indices, each step entering the previous node's "child"
 * array. getCategory reads along such a path, and addTree grafts a downloaded subtree into the
 * same shared object. Every image method first calls createImageManager, so the first call starts
 * both managers with the Activity it receives. It also registers the device for push messages and
 * shows authentication and error dialogs.
 */
package com.zenbevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderApplication extends Application{

    // Notification IDs
    public static final int NOTIFICATION_AUDIO = 1;

    private ImageManager imageManager;
    private ImageManager bigImageManager;
	/**
	 * Static, so setIDApp writes one value shared by every instance even though it goes through
	 * this.
	 */
	public static int id;
	public void setIDApp(int nApp) {
		this.id = nApp;
	}
	public int getIDApp() {
		return this.id;
	}
	private View viewToShow;
	private JSONObject infos;
	private JSONObject feed;
	/**
	 * One player for the whole process, so playback outlives the screen that started it;
	 * AppsBuilderAudio gets it through getPlayer.
	 */
	private MediaPlayer player = new MediaPlayer();
	private AsyncTask<Void, Void, Void> mRegisterTask;
	public boolean isTab;
	public boolean noLandscape;
	private boolean logoutButton;

	public JSONObject getInfos() {
		return infos;
	}
	public void setInfos(JSONObject infos) {
		this.infos = infos;
	}

	public MediaPlayer getPlayer() {
		if (player == null)
			player = new MediaPlayer();
		return player;
	}

	public void stopPlayer() {
		// Only stops the player and keeps it; AppsBuilderAudio calls reset before reusing it, as a
		// stopped MediaPlayer needs before setDataSource.
		if (player != null)
			player.stop();

	}
	
	public void createImageManager(Activity context) {
		// Both managers are built with the first Activity passed in and kept for the life of the
		// process; later Activities do not replace them.
		if (imageManager == null) {
			imageManager = new ImageManager(context);
			imageManager.start();
		}
		if (bigImageManager == null) {
			bigImageManager = new ImageManager(context);
			bigImageManager.start();
		}
	}

	public void displayImage(String url,Activity context,ImageView image) {
		createImageManager(context);
		imageManager.displayImage(url, context, image,0);
	}

	public void fetchImage(String url,Activity context) {
		createImageManager(context);
		// Passes no ImageView and priority 2, where displayImage passes the target view and 0.
		imageManager.displayImage(url, context, null,2);
	}
	
	public View getViewToShow() {
		return viewToShow;
	}
	public void setViewToShow(View viewToShow) {
		this.viewToShow = viewToShow;
	}
	
	public Bitmap getImage(Activity context,String url) {
		createImageManager(context);
		return imageManager.getImage(context,url);
	}

	public String getImagePath(Activity context,String url) {
		createImageManager(context);
		return imageManager.getImagePath(context,url);
	}

	public Drawable getDrawable(Activity context,String url) {
		createImageManager(context);
		return new BitmapDrawable(getImage(context,url));
	}
	
	public void fetchImage(String url,Activity context,int priority) {
		createImageManager(context);
		imageManager.displayImage(url,context,null,priority);
	}
	
	public void fetchBigImage(String url,Activity context,int priority) {
		createImageManager(context);
		// Goes to the second manager rather than the one the thumbnails use.
		bigImageManager.displayImage(url,context,null,priority);
	}

	public JSONObject getCategory(ArrayList<Integer> position) {
		JSONObject result;
		// An empty or null path addresses the root, so infos itself is returned.
		if (position == null || position.size() == 0) return infos;
		try {
			JSONArray categories = infos.getJSONArray("categories");
			int i;
			// Example: the path [2, 0] enters categories[2].child, the loop stops with i = 1, and
			// the final lookup returns that array's element 0. A missing key or index gives null
			// through the JSONException catch, and a null infos gives null through the
			// NullPointerException catch.
			for (i=0; i<position.size()-1; i++)
				categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
			result = categories.getJSONObject(position.get(i));
		} catch (NullPointerException e) {
			e.printStackTrace();
			result = null;
		} catch (JSONException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
	
	public void addTree(ArrayList<Integer> position,JSONArray ncategories) {
		// An empty path does nothing, since the root has no parent to hold the new children.
		if (position == null || position.size() == 0) return;
		try {
			JSONArray categories = infos.getJSONArray("categories");
			int i;
			for (i=0; i<position.size()-1; i++)
				categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
			// put replaces any child array already there, and the change is made inside infos
			// itself, so later getCategory calls see it; unlike getCategory, only JSONException is
			// caught here.
			categories.getJSONObject(position.get(i)).put("child",ncategories);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isTab() {
		return isTab;
	}
	
	public boolean noLandscape(){
		
		return noLandscape;
		
	}
	public void setNoLandscape(boolean nlandscape){
		
		noLandscape=nlandscape;
		
	}
	
	public boolean isBackPhysicalAvailable() {
		return Build.VERSION.SDK_INT<16;
	}
	
	public void setTab(boolean istab) {
		isTab = istab;
		// Rewrites infos in place for a tab bar; a later setTab(false) stores the flag but leaves
		// the rewritten categories.
		if (isTab) {
			JSONArray tabcategories = new JSONArray();
			try {
				JSONArray categories = infos.getJSONArray("categories");
				// Needs a "style" object in infos; without one, getJSONObject throws before
				// anything is rewritten.
				String optionimg=infos.getJSONObject("style").optString("moreimg","");
				// Example: with 7 categories the tabs are 0 to 3 plus a synthetic "more" entry
				// holding 4, 5 and 6. The result has 5 entries, so a second call copies them
				// unchanged.
				if (categories.length() > 5) {
					int i;
					for (i=0; i<categories.length() && i<4; i++)
						tabcategories.put(categories.get(i));
					JSONArray morechilds = new JSONArray();
					for (i=4; i<categories.length(); i++)
						morechilds.put(categories.get(i));
					JSONObject more = new JSONObject();
					// The entry carries the same keys as a real category; "nome", "img" and
					// "imgsize" match the adapter's default title, image and size keys, so it
					// renders like any other row.
					more.put("nome","more");
					more.put("descrizione","");
					more.put("img",optionimg);
					more.put("imgsize","60");
					more.put("layout","list");
					more.put("option",new JSONObject());
					more.put("layoutoption",new JSONObject());
					more.put("pageoption",new JSONObject());
					more.put("child",morechilds);
					tabcategories.put(more);
				}
				else
					for (int i=0; i<categories.length(); i++)
						tabcategories.put(categories.get(i));
				infos.put("categories",tabcategories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
				
		}
	}
	
	public void setFeed(JSONObject f) {
		feed = f;
	}
	public JSONObject getFeed() {
		return feed;
	}

	public void setGCM(final Activity context,final String sender_id){
		GCMRegistrar.checkDevice(context);
		final String regId = GCMRegistrar.getRegistrationId(context);
		// register returns at once, and its result arrives outside this method.
		if (regId.equals("")) {
			// Registers the device with GCM.
			GCMRegistrar.register(context,sender_id);
		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				// Skips registration.
			} else {
				// Try to register again, but not in the UI thread.
				mRegisterTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						boolean registered =
								Utility.register(context,regId);
						// Registration with the app server failed, so
						// unregister the device from GCM.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						mRegisterTask = null;
					}

				};
				// mRegisterTask holds the running task until onPostExecute clears it.
				mRegisterTask.execute(null, null, null);
			}
		}

	}
	public boolean checkForAuth(Context context,String auth){

		EditText user = new EditText(context);
		user.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		user.setText("insert user");
		EditText pwd = new EditText(context);
		pwd.setText("insert pwd");
		pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		EditText code = new EditText(context);
		code.setText("insert code");
		code.setInputType(InputType.TYPE_CLASS_TEXT);
		// Returns true only for "none", compared ignoring case. Every other value returns false at
		// once, because show does not wait for the dialog, and the dialog's buttons do nothing.
		// The pwd and code dialogs each attach one field; the userpwd dialog attaches none.
		if (auth.equalsIgnoreCase("none"))
			return true;
		else if (auth.equalsIgnoreCase("userpwd")){
			new AlertDialog.Builder(context)
			.setTitle("")
			.setMessage("ciao a tutti")
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			})
			.create().show();
		}
		else if (auth.equalsIgnoreCase("pwd")){
			new AlertDialog.Builder(context)
			.setTitle("")
			.setMessage("ciao a tutti")
			.setView(pwd)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			})
			.create().show();
		}
		else if (auth.equalsIgnoreCase("code")){
			new AlertDialog.Builder(context)
			.setTitle("")
			.setMessage("ciao a tutti")
			.setView(code)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			})
			.create().show();
		}
		return false;
	}


	public void setLogout(boolean isLogoutAvaileable) {
		logoutButton=isLogoutAvaileable;
	}
	public boolean isLogout(){
		return logoutButton;
	}
	
	public static void ErrorNotify(final Activity context)
	{
		new AlertDialog.Builder(context)
		.setTitle("")
		.setIcon(context.getResources().getDrawable(android.R.drawable.ic_dialog_alert))
		.setMessage("Error retrieving data")
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// OK closes the calling activity; dismissing the dialog with back leaves the
				// activity open.
				context.finish();
			}
		})
		.create().show();
	}
}
