package com.zenbevia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Loads images from the app server into a disk cache in the cache folder. One worker thread takes
 * the requests of displayImage by priority, 0 first, and in order within a priority.
 */
public class ImageManager {

	private final Context context;
	private final PriorityBlockingQueue<Request> queue = new PriorityBlockingQueue<Request>();
	// The url each view waits for; a recycled view forgets the one it waited for before.
	private final Map<ImageView, String> waiting = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private long requests;

	private static class Request implements Comparable<Request> {
		String url;
		Activity activity;
		ImageView view;
		int priority;
		long order;

		public int compareTo(Request other) {
			if (priority != other.priority)
				return priority < other.priority ? -1 : 1;
			return order < other.order ? -1 : (order == other.order ? 0 : 1);
		}
	}

	public ImageManager(Activity context) {
		this.context = context.getApplicationContext();
	}

	public void start() {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						load(queue.take());
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		worker.setDaemon(true);
		worker.start();
	}

	private void load(final Request request) {
		final Bitmap bitmap = getImage(request.activity, request.url);
		if (request.view == null || bitmap == null)
			return;
		request.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (request.url.equals(waiting.get(request.view)))
					request.view.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * Queues url; once loaded, its bitmap goes to view on the activity's UI thread if the view
	 * still waits for it. A null view only fetches it into the cache.
	 */
	public synchronized void displayImage(String url, Activity activity, ImageView view, int priority) {
		Request request = new Request();
		request.url = url;
		request.activity = activity;
		request.view = view;
		request.priority = priority;
		request.order = requests++;
		if (view != null)
			waiting.put(view, url);
		queue.add(request);
	}

	/**
	 * The image, downloaded on a cache miss; null on failure.
	 */
	public Bitmap getImage(Activity activity, String url) {
		File file = Utility.cache(context, url, false);
		return file == null ? null : BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * The path of the image's file in the cache.
	 */
	public String getImagePath(Activity activity, String url) {
		File file = Utility.cache(context, url, false);
		return file == null ? null : file.getPath();
	}
}
