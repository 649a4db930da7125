/*
 * Drives sign-in through the app's dialogs against apps/2.json, with the accepted credentials
 * written to auth/2.properties. signIn waits for the "Login" dialog, checks its field count and
 * types the answers. signedIn chains splash, app ID, user and password, then waits for the list
 * home page.
 */
package com.zenbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;

/** Sign-in for the app and for pages, remembered until logout, checked by the server. */
public class AuthTest extends AppTest {

	/**
	 * The same input type checkForAuth gives the password field.
	 */
	private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

	/** Not the build's ID, so that sign-in has to ask about the app that was opened. */
	@Override
	String id() {
		return "2";
	}

	@Before
	public void app() throws Exception {
		write("auth/2.properties", "user=ann\npwd=secret\n");
		// The app itself asks for user and password, and its one category "Club" asks for a
		// password alone.
		write("apps/2.json", "{'layout':'list','layoutoption':{},'pageoption':{'auth':{'type':'userpwd'}},'categories':["
				+ "{'nome':'Club','pageoption':{'auth':{'type':'pwd'}},'option':{},'child':[{'nome':'A'}]}]}");
	}

	/** Waits for the sign-in dialog, checks how many fields it asks for and answers them. */
	private static void signIn(int fields, String... texts) throws Exception {
		waitFor(() -> dialog().isShowing() && "Login".equals(String.valueOf(shadowOf(dialog()).getTitle())));
		// The field count follows the auth type: "userpwd" gives 2, "pwd" and "code" give 1 each.
		assertEquals(fields, ((ViewGroup) shadowOf(dialog()).getView()).getChildCount());
		answer(texts);
	}

	private static void waitForTitle(String title) throws Exception {
		waitFor(() -> dialog().isShowing() && title.equals(String.valueOf(shadowOf(dialog()).getTitle())));
	}

	private Activity signedIn() throws Exception {
		Activity splash = splash();
		answer(id());
		signIn(2, "ann", "secret");
		Activity home = follow(splash);
		waitFor(() -> home.findViewById(android.R.id.list) != null);
		return home;
	}

	@Test
	public void theAppAsksForItsCredentials() throws Exception {
		Activity splash = splash();
		answer(id());
		waitForTitle("Login");
		assertEquals(PASSWORD, ((EditText) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(1)).getInputType());
		// An empty password is refused; answer() with no texts only presses OK on the failure
		// dialog, which must finish the splash.
		signIn(2, "ann", "");
		waitForTitle("AUTHENTICATION FAILURE");
		answer();
		assertTrue(splash.isFinishing());

		Activity home = signedIn();
		assertTrue(home instanceof AppsBuilderCategory);
		assertTrue(menu(home).findItem(R.id.logout).isVisible());

		((AppsBuilderApplication) home.getApplication()).checkForAuth(home, "pwd");
		// With a single field, the test expects the dialog's view to be the password field itself.
		assertEquals(PASSWORD, ((EditText) shadowOf(dialog()).getView()).getInputType());
	}

	@Test
	public void credentialsAreRememberedUntilLogout() throws Exception {
		Activity home = signedIn();
		tap((ListView) home.findViewById(android.R.id.list), 0);
		Activity club = start(shadowOf(home).getNextStartedActivity());
		waitFor(() -> club.findViewById(android.R.id.list) != null);
		// A second launch reaches the home page without another Login dialog, because the
		// credentials were saved.
		home = launch();
		assertTrue(home instanceof AppsBuilderCategory);

		shadowOf(home).clickMenuItem(R.id.logout);
		assertTrue(home.isFinishing());
		splash();
		answer(id());
		// After logout the saved credentials are gone, so a fresh start asks for both fields
		// again.
		signIn(2, "ann", "secret");
	}

	@Test
	public void aPageWithAuthShowsNothingUntilSignedIn() throws Exception {
		// Both pages ask for a code: Vault lists its child, and Site is a web page.
		write("apps/2.json", "{'layout':'list','layoutoption':{},'categories':["
				+ "{'nome':'Vault','pageoption':{'auth':{'type':'code'}},'option':{},'child':[{'nome':'A'}]},"
				+ "{'nome':'Site','pageoption':{'auth':{'type':'code'}},'option':{'type':'site','url':'page.html'}}]}");
		write("auth/2.properties", "code=42\n");
		Activity site = open(1);
		// The site page offers no menu items while it is not signed in.
		assertEquals(0, menu(site).size());
		Activity vault = open(0);
		signIn(1, "41");
		waitForTitle("AUTHENTICATION");
		assertEquals("Failed!!", shadowOf(dialog()).getMessage().toString());
		// After the wrong code the page never builds its list.
		assertNull(vault.findViewById(android.R.id.list));

		// The failed check stored nothing, so reopening asks again.
		vault = open(0);
		signIn(1, "42");
		// An effectively final copy for the lambda, since vault was reassigned.
		Activity page = vault;
		waitFor(() -> page.findViewById(android.R.id.list) != null);
	}
}
