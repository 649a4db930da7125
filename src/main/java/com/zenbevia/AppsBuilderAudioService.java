/*
 * An activity with no layout, opened from the playback notification, that stops the application's
 * shared player, removes the notification with the same ID and finishes at once.
 */
package com.zenbevia;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public class AppsBuilderAudioService extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppsBuilderApplication app=(AppsBuilderApplication)getApplication();
		app.stopPlayer();
		String ns = Context.NOTIFICATION_SERVICE;
    	NotificationManager mNotificationManager = (NotificationManager)getSystemService(ns);
    	mNotificationManager.cancel(AppsBuilderApplication.NOTIFICATION_AUDIO);
    	finish();
	}

}
