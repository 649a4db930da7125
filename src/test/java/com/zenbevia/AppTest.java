package com.zenbevia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import server.AppServer;

/**
 * The stand-in app server on the baseurl port, serving a folder each test writes, and the app
 * driven from its splash as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private AppServer server;

	@Before
	public void startServer() throws IOException {
		server = new AppServer(AppServer.PORT, folder());
	}

	/** The folder the server serves: the one each test writes. */
	File folder() {
		return data.getRoot();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Writes a file the server serves; single quotes stand for double ones. */
	void write(String path, String text) throws IOException {
		write(path, text.replace('\'', '"').getBytes("UTF-8"));
	}

	void write(String path, byte[] bytes) throws IOException {
		File file = new File(data.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	/** A file of the server's folder, "" while there is none. */
	String read(String path) {
		try {
			return new String(Files.readAllBytes(new File(data.getRoot(), path).toPath()), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	static byte[] png() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Idles the main looper, with short sleeps, until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Types the texts into the latest dialog's fields, in order, and presses OK. */
	static void answer(String... texts) {
		AlertDialog dialog = dialog();
		View view = shadowOf(dialog).getView();
		for (int i = 0; i < texts.length; i++)
			((EditText) (view instanceof EditText ? view : ((ViewGroup) view).getChildAt(i))).setText(texts[i]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fresh start of the app: its process holds no app ID yet. */
	static Activity splash() {
		AppsBuilderApplication.id = 0;
		return Robolectric.buildActivity(AppsBuilderSplash.class).setup().get();
	}

	/** The app ID typed into the splash. */
	String id() {
		return "1";
	}

	/** Starts the splash, asks for the app and opens the page it starts, once it has its auth. */
	Activity launch() throws Exception {
		Activity splash = splash();
		answer(id());
		return follow(splash);
	}

	/** Launches the app and opens its list home page's category at that position. */
	Activity open(int category) throws Exception {
		Activity home = launch();
		tap((AdapterView<?>) home.findViewById(android.R.id.list), category);
		return start(shadowOf(home).getNextStartedActivity());
	}

	/** Builds the activity that from started next. */
	static Activity follow(Activity from) throws Exception {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return start(shadowOf(from).getNextStartedActivity());
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(page, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static Menu menu(Activity page) {
		Menu menu = new RoboMenu(page);
		page.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Searches the page's list from its menu. */
	static void search(Activity page, String text) {
		shadowOf(page).clickMenuItem(R.id.search);
		answer(text);
	}

	static void tap(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
