package com.zenbevia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the splash starts on API 7 and below, where push registration is not available.
 * It binds to nothing.
 */
public class MyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
