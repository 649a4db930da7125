/*
 * Plays the entries of an audio feed through the application's shared MediaPlayer on a
 * fragment-based feed screen. It reuses AppsBuilderFragmentFeed for setup, forces a list layout
 * and downloads with its own DownloadTask. A tap resets the player, loads the item's "content"
 * address and prepares it asynchronously. onPrepared starts playback, shows the media controller
 * if the fragment is still attached, and posts an ongoing notification. The MediaPlayerControl
 * methods map the controller's buttons onto the player, with start and pause re-posting and
 * cancelling that notification.
 */
package com.zenbevia;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.MediaController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderFragmentAudio extends AppsBuilderFragmentFeed 
	implements MediaPlayer.OnPreparedListener,MediaController.MediaPlayerControl 
{
	/**
	 * Static, so every instance shares one controller and player; each onCreate replaces the
	 * controller and re-reads the player from the application.
	 */
	private static AppsBuilderMediaController controller;
	private static MediaPlayer player;
	/**
	 * Title of the item last tapped, used in the notification texts.
	 */
	private Object titlePlaying;
	/**
	 * Set by notificationShow; pause cancels through it, so it relies on a notification having
	 * been posted before.
	 */
	private static NotificationManager mNotificationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppsBuilderApplication app=(AppsBuilderApplication)getContext().getApplication();
        player=app.getPlayer();
		controller = new AppsBuilderMediaController(getActivity());
		// First anchored to the activity's header; onPrepared re-anchors it to the fragment view's
		// header.
		controller.setAnchorView(getActivity().findViewById(R.id.header));
		controller.setMediaPlayer(this);
	}
	
	protected void setLayout(LayoutInflater inflater,ViewGroup container)
	{
		// Set before the base builds its views, so audio feeds always use the list layout whatever
		// the category says.
		layout="list";
		super.setLayout(inflater,container);
	}
	
	public void init() 
	{
		new DownloadTask().execute(this.url);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		try {
			// Each tap resets the player, stopping any current track; a missing "content" or
			// "title" or a bad data source is caught and printed.
			JSONObject it=items.getJSONObject(position);
			String url=it.getString("content");
			titlePlaying=it.get("title");
			Log.v("appsbuilder","playing "+url);
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(getActivity(), Uri.parse(url));
			player.setOnPreparedListener(this);
			// Returns at once; playback begins in onPrepared, registered just above.
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) 
	{
		if (add!=null)
			inflater.inflate(R.menu.audiomenu1, menu);
		else
			inflater.inflate(R.menu.audiomenu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection is then passed on to the superclass as well.
		switch (item.getItemId()) {
		case R.id.showplayer:
			controller.show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	private Activity getContext()
	{
		return getActivity();
	}
    
	private class DownloadTask extends AsyncTask<String, Integer, JSONArray> 
	{
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected JSONArray doInBackground(String... u) 
		{
			// The items field, which onItemClick reads, is set in onPostExecute.
			JSONArray items=null;
			try {
				// Sets the base feed field on the background thread; items is assigned only in
				// onPostExecute.
				feed=JSONManager.getFeed(getContext(),infos,Utility.getLocation(getContext()));
				items=feed.getJSONArray("items");
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				// The download failed, so feed is null.
				e.printStackTrace();
			}
			return items;
		}
	
		protected void onProgressUpdate(Integer... progress) {
		}
	
		@Override
		protected void onPostExecute(JSONArray items) {
			AppsBuilderFragmentAudio.this.items=items;
			setData(items);
			progressBar.setVisibility(View.INVISIBLE);
			progressMessage.setText("Item empty...");
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		// A tab left before the stream was ready shows no controls; the notification still lets
		// the player be stopped.
		if (isAdded()) {
			controller.setEnabled(true);
			controller.setAnchorView(view.findViewById(R.id.header));
			controller.show(2500);
		}
		notificationShow();
	}

	private void notificationShow() {
		// The view's activity, which stays usable after this fragment has left it.
		Context context = view.getContext();
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager =  (NotificationManager) context.getSystemService(ns);
		int icon = R.drawable.icon;        
		CharSequence tickerText = "Playing "+titlePlaying;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = "STOP #Playing " + titlePlaying;
		Intent notificationIntent = new Intent(context, AppsBuilderAudioService.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, 
				notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// Ongoing and no-clear keep the notification until it is cancelled by id.
		notification.flags|= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		// The id that pause and AppsBuilderAudioService cancel.
		mNotificationManager.notify(AppsBuilderApplication.NOTIFICATION_AUDIO, notification);		
	}

	@Override
	public void start() {
		player.start();
		notificationShow();
	}

	@Override
	public void pause() {
		player.pause();
		mNotificationManager.cancel(AppsBuilderApplication.NOTIFICATION_AUDIO);
	}

	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public void seekTo(int i) {
		player.seekTo(i);
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// Buffering progress is not reported.
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return player.getAudioSessionId();
	}
}
