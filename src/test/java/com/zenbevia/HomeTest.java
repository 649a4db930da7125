/*
 * Follows the start of the app from the splash to the home page. app() writes an app with a header
 * image, an info text, a red layoutoption background, one feeds category pointing at cats.json and
 * one grid3 category with two children. launch() goes through the splash with app id 1, so each
 * test sees that description; the tests then check the device and push registrations recorded in
 * devices.log and push.log, the home list and its colours, the pages its rows open, the home menu,
 * and a grid home with rotate false. rotateFalseKeepsPagesPortraitAndSubPagesShowBack writes its
 * own description before launching, replacing the one from app().
 */
package com.zenbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;

/** Launch, push registration and the home page, from the splash. */
public class HomeTest extends AppTest {

	@Before
	public void app() throws Exception {
		// bgcolor FF0000 with bgalpha 1 gives an opaque red for alternate rows; style header
		// supplies the header background.
		write("apps/1.json", "{'layout':'list','info':'About us','images':['/img/h.png'],"
				+ "'style':{'header':'/img/h.png'},"
				+ "'layoutoption':{'bgcolor':'FF0000','bgalpha':1},"
				+ "'categories':[{'nome':'News','descrizione':'Latest','img':'/img/n.png','option':{'type':'xml','urltype':'feeds','url':'/cats.json'}},"
				+ "{'nome':'Shop','descrizione':'','img':'','layout':'grid3','option':{},'child':[{'nome':'A'},{'nome':'B'}]}]}");
		// The feeds category lists these entries as sub-categories; "Sub" is a contact page.
		write("cats.json", "{'items':[{'nome':'Sub','descrizione':'d','option':{'type':'contact','values':[]}}]}");
		write("img/h.png", png());
		write("img/n.png", png());
	}

	@Test
	public void launchRegistersTheDeviceAndOpensTheHomePage() throws Exception {
		Activity home = launch();
		assertTrue(home instanceof AppsBuilderCategory);
		// The page launched from the splash is marked as the home page by its "home" extra.
		assertTrue(home.getIntent().getBooleanExtra("home", false));
		// Device registration is sent in the background; the log gets a line for app id 1 that
		// includes the device model.
		waitFor(() -> read("devices.log").contains("model="));
		assertTrue(read("devices.log").startsWith("id=1&"));
		assertNotNull(home.findViewById(R.id.header).getBackground());

		// an app with no layoutoption opens too
		write("apps/1.json", "{'categories':[]}");
		assertTrue(launch() instanceof AppsBuilderCategory);
	}

	@Test
	public void anEmptyIdDoesNothingAndAnUnknownOneShowsTheError() throws Exception {
		// An empty id starts nothing, even after waiting and draining the main looper.
		Activity splash = splash();
		answer("");
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(splash).getNextStartedActivity());
		splash = splash();
		// Only app 1 exists, so id 7 fails to load and shows an error dialog.
		answer("7");
		waitFor(() -> dialog().isShowing() && shadowOf(dialog()).getMessage() != null);
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Error Loading the App"));
	}

	@Test
	public void theNextLaunchSendsThePushRegistration() throws Exception {
		launch();
		String regId = GCMRegistrar.getRegistrationId(org.robolectric.RuntimeEnvironment.getApplication());
		// The first launch registers with push messaging but does not yet send the id.
		assertTrue(regId.startsWith("551952836883"));
		assertFalse(read("push.log").contains("regid"));
		launch();
		// The next launch sends it with the app id; colons in the id are URL-encoded as %3A.
		waitFor(() -> read("push.log").contains("id=1&regid=" + regId.replace(":", "%3A")));
	}

	@Test
	public void theHomePageListsCategoriesAndOpensTheirPages() throws Exception {
		Activity home = launch();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("News", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// Title comes from nome and description from descrizione.
		assertEquals("Latest", ((TextView) row.findViewById(R.id.description)).getText().toString());
		ImageView image = (ImageView) row.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null);
		// the second row gets the colour of layoutoption
		assertEquals(0xFFFF0000, ((android.graphics.drawable.ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());

		tap(list, 1);
		Activity shop = start(shadowOf(home).getNextStartedActivity());
		GridView grid = (GridView) shop.findViewById(R.id.list);
		// A grid3 layout gives the child page three columns, titled with the category's name.
		assertEquals(3, grid.getNumColumns());
		assertEquals("Shop", ((TextView) shop.findViewById(R.id.title)).getText().toString());

		tap(list, 0);
		// The feeds page downloads cats.json before it sets up its list, hence the wait for the
		// list.
		Activity news = start(shadowOf(home).getNextStartedActivity());
		waitFor(() -> news.findViewById(android.R.id.list) != null);
		ListView feeds = (ListView) news.findViewById(android.R.id.list);
		assertEquals(1, feeds.getAdapter().getCount());
		// Tapping a sub-category opens its screen by option type, with its name as title.
		tap(feeds, 0);
		Intent contact = shadowOf(news).getNextStartedActivity();
		assertEquals(AppsBuilderContact.class.getName(), contact.getComponent().getClassName());
		assertEquals("Sub", contact.getStringExtra("title"));

		// a feeds page that can't be downloaded lists nothing
		write("cats.json", "gone");
		tap(list, 0);
		Activity gone = start(shadowOf(home).getNextStartedActivity());
		waitFor(() -> gone.findViewById(android.R.id.list) != null);
		// When cats.json can't be read, the page still builds its list, with no rows.
		assertEquals(0, ((ListView) gone.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void theHomeMenuReloadsAndShowsInfo() throws Exception {
		Activity home = launch();
		shadowOf(home).clickMenuItem(R.id.info);
		// Info shows the app's info text.
		assertEquals("About us", shadowOf(dialog()).getMessage().toString());
		shadowOf(home).clickMenuItem(R.id.reload);
		// Reload goes back to the splash to download the app again.
		assertEquals(AppsBuilderSplash.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Logout is hidden for this app.
		assertFalse(menu(home).findItem(R.id.logout).isVisible());
	}

	@Test
	public void rotateFalseKeepsPagesPortraitAndSubPagesShowBack() throws Exception {
		// A grid4 home, one lowpanel5 category with two children, and rotate false in
		// layoutoption.
		write("apps/1.json", "{'layout':'grid4','layoutoption':{'rotate':false},"
				+ "'categories':[{'nome':'Panel','layout':'lowpanel5','option':{},'child':[{'nome':'A','img':''},{'nome':'B','img':''}]}]}");
		Activity home = launch();
		assertEquals(4, ((GridView) home.findViewById(R.id.list)).getNumColumns());
		tap((GridView) home.findViewById(R.id.list), 0);
		Activity panel = start(shadowOf(home).getNextStartedActivity());
		// rotate false locks the pages opened from home to portrait.
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, panel.getRequestedOrientation());
		android.view.ViewGroup row = (android.view.ViewGroup) ((android.view.ViewGroup) panel.findViewById(R.id.lowpanel)).getChildAt(0);
		assertEquals(2, row.getChildCount());
		// lowpanel5 fits five buttons across, so each is a fifth of the display width.
		assertEquals(panel.getWindowManager().getDefaultDisplay().getWidth() / 5, row.getChildAt(0).getLayoutParams().width);
		row.getChildAt(1).performClick();
		// A child's intent carries its path through the tree: category 0, child 1.
		assertEquals(java.util.Arrays.asList(0, 1), shadowOf(panel).getNextStartedActivity().getIntegerArrayListExtra("category"));
		android.view.View back = panel.findViewById(R.id.back);
		// Pages below the home show a back button that finishes them.
		assertEquals(android.view.View.VISIBLE, back.getVisibility());
		back.performClick();
		assertTrue(panel.isFinishing());
	}
}
