package com.zenbevia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers shared by the pages: the app server (auth, device and push registration, pages),
 * the screen each category opens, and the styling read from the app's "style".
 */
public class Utility {

	/**
	 * With no auth the handler gets "auth" true at once. Otherwise the credentials saved for this
	 * app are checked with the server, and with none saved a dialog asks for the fields auth's
	 * "type" names. A success saves them, a failure forgets them.
	 */
	public static void checkForAuth(final Activity context, JSONObject auth, final Handler handler) {
		if (auth == null) {
			answer(handler, true);
			return;
		}
		SharedPreferences saved = credentials(context);
		if (saved.contains("user")) {
			askServer(context, handler, saved.getString("user", ""), saved.getString("pwd", ""), saved.getString("code", ""));
			return;
		}
		final String type = auth.optString("type");
		final EditText user = field(context, "user");
		final EditText pwd = field(context, "password");
		pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final EditText code = field(context, "code");
		LinearLayout fields = new LinearLayout(context);
		fields.setOrientation(LinearLayout.VERTICAL);
		if (type.equals("userpwd"))
			fields.addView(user);
		if (type.equals("userpwd") || type.equals("pwd"))
			fields.addView(pwd);
		if (type.equals("code"))
			fields.addView(code);
		new AlertDialog.Builder(context)
		.setTitle("Login")
		.setView(fields)
		.setCancelable(false)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				askServer(context, handler, user.getText().toString(), pwd.getText().toString(), code.getText().toString());
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answer(handler, false);
			}
		})
		.create().show();
	}

	private static EditText field(Context context, String hint) {
		EditText field = new EditText(context);
		field.setHint(hint);
		return field;
	}

	private static SharedPreferences credentials(Activity context) {
		int id = ((AppsBuilderApplication) context.getApplication()).getIDApp();
		return context.getSharedPreferences("auth" + id, Context.MODE_PRIVATE);
	}

	private static void askServer(final Activity context, final Handler handler, final String user, final String pwd, final String code) {
		new Thread(new Runnable() {
			public void run() {
				boolean auth = false;
				try {
					String id = String.valueOf(((AppsBuilderApplication) context.getApplication()).getIDApp());
					byte[] reply = download(context, "/auth", form("id", id, "user", user, "pwd", pwd, "code", code));
					auth = new JSONObject(new String(reply, "UTF-8")).optBoolean("auth");
				} catch (Exception e) {
					e.printStackTrace();
				}
				SharedPreferences.Editor saved = credentials(context).edit();
				if (auth)
					saved.putString("user", user).putString("pwd", pwd).putString("code", code).commit();
				else
					saved.clear().commit();
				answer(handler, auth);
			}
		}).start();
	}

	private static void answer(Handler handler, boolean auth) {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putBoolean("auth", auth);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * Forgets the credentials saved for this app, so its pages ask again.
	 */
	public static boolean logout(Activity context) {
		credentials(context).edit().clear().commit();
		return true;
	}

	/**
	 * The page a category opens, from its option: no type, a category page of its "child"; xml,
	 * by urltype; site and txt, a web page; contact, the contact list; any other type, null.
	 */
	public static Intent getIntent(Activity context, JSONObject element, ArrayList<Integer> category) {
		JSONObject option = element.optJSONObject("option");
		String type = option == null ? null : option.optString("type", null);
		Intent intent;
		if (type == null)
			intent = new Intent(context, AppsBuilderCategory.class);
		else if (type.equals("xml")) {
			String urltype = option.optString("urltype");
			if (urltype.equals("feeds"))
				intent = new Intent(context, AppsBuilderCategory.class);
			else if (urltype.equals("audio"))
				intent = new Intent(context, AppsBuilderAudio.class);
			else if (urltype.equals("gallery"))
				intent = new Intent(context, AppsBuilderGallery.class);
			else
				intent = new Intent(context, AppsBuilderFeed.class);
		} else if (type.equals("site") || type.equals("txt")) {
			intent = new Intent(context, AppsBuilderWebView.class);
			intent.putExtra("feedType", "web");
		} else if (type.equals("contact"))
			intent = new Intent(context, AppsBuilderContact.class);
		else
			return null;
		intent.putExtra("category", category);
		intent.putExtra("title", element.optString("nome"));
		intent.putExtra("slider", element.optString("layout").equals("slider"));
		return intent;
	}

	/**
	 * The app's "style", empty where it has none.
	 */
	private static JSONObject style(Activity context) {
		JSONObject style = ((AppsBuilderApplication) context.getApplication()).getInfos().optJSONObject("style");
		return style == null ? new JSONObject() : style;
	}

	public static void setBackgrounds(Activity context, String headerKey, String bgKey, JSONObject layoutoption) {
		setBackgrounds(context, pageRoot(context), headerKey, bgKey, layoutoption);
	}

	/**
	 * The style's headerKey image becomes the header's background, and the layoutoption's "bg"
	 * or else the style's bgKey image the page's. An absent key leaves the view as it is.
	 */
	public static void setBackgrounds(Activity context, View root, String headerKey, String bgKey, JSONObject layoutoption) {
		AppsBuilderApplication app = (AppsBuilderApplication) context.getApplication();
		String header = style(context).optString(headerKey);
		View headerView = root.findViewById(R.id.header);
		if (header.length() > 0 && headerView != null)
			headerView.setBackgroundDrawable(app.getDrawable(context, header));
		String bg = layoutoption == null ? "" : layoutoption.optString("bg");
		if (bg.length() == 0)
			bg = style(context).optString(bgKey);
		if (bg.length() > 0)
			root.setBackgroundDrawable(app.getDrawable(context, bg));
	}

	private static View pageRoot(Activity context) {
		return ((ViewGroup) context.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Shows the Back button where the device has no back key; it does what the key does.
	 */
	public static void setHeader(Activity context) {
		setHeader(context, pageRoot(context));
	}

	/**
	 * The same for a page inside a tab.
	 */
	public static void setHeader(final Activity context, View root) {
		View button = root.findViewById(R.id.back);
		if (!((AppsBuilderApplication) context.getApplication()).isBackPhysicalAvailable() && button != null) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					context.onBackPressed();
				}
			});
		}
	}

	/**
	 * Colour and size from the style's entry of that name, {"color": "RRGGBB", "size": 18}.
	 */
	public static void setFont(Activity context, TextView view, String name) {
		JSONObject font = style(context).optJSONObject(name);
		if (font == null)
			return;
		if (font.has("color"))
			view.setTextColor(getColor(font.optString("color"), 1d));
		if (font.has("size"))
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) font.optDouble("size"));
	}

	/**
	 * "RRGGBB" with an alpha from 0 to 1 as an ARGB colour.
	 */
	public static int getColor(String rgb, double alpha) {
		return ((int) Math.round(alpha * 255) << 24) | Integer.parseInt(rgb, 16);
	}

	/**
	 * Black (0x000000) on a bright style "bgcolor", or where there is none, white on a dark one.
	 */
	public static int getForeGroundColorBasedOnBGBrightness(Activity context) {
		String bgcolor = style(context).optString("bgcolor");
		int color = bgcolor.length() == 0 ? 0xFFFFFF : Integer.parseInt(bgcolor, 16);
		int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
		return brightness > 128 ? 0x000000 : 0xFFFFFF;
	}

	/**
	 * Ads: the code names no ad network, and none is rebuilt here. This stand-in leaves the page as
	 * it is.
	 */
	public static void setAdv(Activity context) {
	}

	public static void setAdv(Activity context, View root) {
	}

	/**
	 * JavaScript on, and links open inside the view.
	 */
	public static void setWebViewOptions(Context context, Activity activity, WebView webView) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
	}

	/**
	 * The page as text. A copy is kept in the cache folder and returned when the fetch fails;
	 * null with neither.
	 */
	public static String getUrlContent(Activity context, String url) {
		File file = cache(context, url, true);
		try {
			return file == null ? null : new String(read(new FileInputStream(file)), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The newest location any enabled provider knows, or null.
	 */
	public static Location getLocation(Activity context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime()))
				best = location;
		}
		return best;
	}

	public static void registerDevice(Activity context) {
		String id = context.getString(R.string.id_app);
		try {
			download(context, "/device", form("id", id, "device", Build.DEVICE, "model", Build.MODEL, "os", Build.VERSION.RELEASE));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the push registration id to the app server; true when it took it.
	 */
	public static boolean register(Context context, String regId) {
		try {
			download(context, "/push", form("id", context.getString(R.string.id_app), "regid", regId));
			GCMRegistrar.setRegisteredOnServer(context, true);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The position of item in array, the same object, or -1.
	 */
	public static int indexOf(JSONArray array, Object item) {
		for (int i = 0; i < array.length(); i++)
			if (array.opt(i) == item)
				return i;
		return -1;
	}

	/**
	 * Adds the image file at path to MediaStore.Images with these details, copying its bytes in.
	 */
	public static void saveMediaEntry(Activity context, String path, String title, String description,
			long dateTaken, int orientation, Location location) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		if (location != null) {
			values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
			values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
		}
		Uri image = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		OutputStream out = context.getContentResolver().openOutputStream(image);
		out.write(read(new FileInputStream(path)));
		out.close();
	}

	/**
	 * The app server's answer to url, relative to baseurl unless it starts with "http": a GET, or
	 * a POST of the form when there is one. A failure or an error status throws.
	 */
	static byte[] download(Context context, String url, String form) throws IOException {
		if (!url.startsWith("http"))
			url = context.getString(R.string.baseurl) + (url.startsWith("/") ? "" : "/") + url;
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (form != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			return read(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static String form(String... pairs) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		return form.toString();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	/**
	 * The cache folder's copy of url, fetched when fresh is asked for or there is none yet; a
	 * failed fetch keeps the copy there was. Null without a copy.
	 */
	static File cache(Context context, String url, boolean fresh) {
		File file = new File(context.getCacheDir(), Integer.toHexString(url.hashCode()));
		if (fresh || !file.exists()) {
			try {
				byte[] data = download(context, url, null);
				File part = File.createTempFile("part", null, context.getCacheDir());
				FileOutputStream out = new FileOutputStream(part);
				out.write(data);
				out.close();
				part.renameTo(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file.exists() ? file : null;
	}
}
