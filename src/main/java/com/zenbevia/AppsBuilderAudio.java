/*
 * A feed screen whose items are audio streams, played through the application's shared
 * MediaPlayer. init downloads the feed on a background task, and onPostExecute hands the items to
 * the list. A tap resets the player and prepares the item's "content" URL asynchronously.
 * onPrepared starts playback, shows the media controller and posts an ongoing notification whose
 * tap opens AppsBuilderAudioService, which stops the player. The activity is also the controller's
 * MediaPlayerControl, so the controller's buttons act on the shared player and on the
 * notification.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MediaController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderAudio extends AppsBuilderFeed implements MediaPlayer.OnPreparedListener,MediaController.MediaPlayerControl {

	/**
	 * Static like controller and the notification manager, so all instances share them and each
	 * onCreate overwrites them with its own.
	 */
	private static MediaPlayer player;
	private Object titlePlaying;
    private static AppsBuilderMediaController controller;
    private static NotificationManager mNotificationManager;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppsBuilderApplication app=(AppsBuilderApplication)getContext().getApplication();
		player=app.getPlayer();
        controller = new AppsBuilderMediaController(this);
        controller.setAnchorView(findViewById(R.id.header));
        controller.setMediaPlayer(this);
	}


    @Override
    protected void setLayout(){
        layout="list";
        // layout is assigned before the superclass builds the screen, so this feed always shows as
        // a list.
        super.setLayout();
    }
	
    @Override
    public void init() {
        new DownloadTask().execute(url);
    }



	@Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
		try {
		    
			// position indexes the items the list shows: the feed's, or those a search left.
			JSONObject it = items.getJSONObject(position);
			String url = it.getString("content");
			titlePlaying=it.get("title");
			Log.v("appsbuilder","playing "+url);
			// reset returns the player to idle from any state, including after stopPlayer's stop,
			// and setDataSource needs that state. prepareAsync returns at once, and onPrepared
			// starts playback later. Any exception thrown here, such as for a missing "content"
			// key or a bad URL, is logged and nothing plays.
			player.reset();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(this,Uri.parse(url));
			player.setOnPreparedListener(this);
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if(add != null)
        	inflater.inflate(R.menu.audiomenu1, menu);
        else
        	inflater.inflate(R.menu.audiomenu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.showplayer:
        	controller.show();
            break;
        default:
            break;
        }
        // The superclass still receives every item, showplayer included.
        return super.onOptionsItemSelected(item);
    }
	
	private Activity getContext() {
		return this;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		// A screen left before the stream was ready shows no controls; the notification still
		// lets the player be stopped.
		if (!isFinishing()) {
			controller.setEnabled(true);
			controller.setAnchorView(findViewById(R.id.header));
			controller.show(2500);
		}
        notificationShow();
	}
	private void notificationShow(){
        String ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) getSystemService(ns);
            
        int icon = R.drawable.icon;
        CharSequence tickerText = "Playing "+titlePlaying;
        long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
        
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText ="STOP #Playing "+titlePlaying;
        Intent notificationIntent = new Intent(this, AppsBuilderAudioService.class);
        // The notification opens AppsBuilderAudioService, which is an activity, so the
        // PendingIntent comes from getActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

        // These flags keep the notification until code cancels it, as pause and
        // AppsBuilderAudioService do; the fixed ID makes each post replace the previous one.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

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
        // Pausing removes the notification, and start posts it again.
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
        // The controller is told that nothing has been buffered.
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

    private class DownloadTask extends AsyncTask<String,Integer,JSONArray> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected JSONArray doInBackground(String... u) {
            JSONArray items=null;
            try {
                // Runs off the UI thread and assigns feed. The items field, which onItemClick
                // reads, is set in onPostExecute. On an error, null is passed to setData.
                feed = JSONManager.getFeed(getContext(),infos,Utility.getLocation(getContext()));
                items=feed.getJSONArray("items");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                // The download failed, so feed is null.
                e.printStackTrace();
            }
            return items;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // Runs on the UI thread, so the items field and the views change here; the message is
            // set whatever the result.
            items=result;
            setData(result);
            progressBar.setVisibility(View.INVISIBLE);
            progressMessage.setText("Item empty...");
        }

    }

}
