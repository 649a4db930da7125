/*
 * Covers the tabbed home that lowpanel apps open: AppsBuilderTabView shows a row of tab buttons in
 * R.id.lowpanel and the page of the chosen tab as a fragment in R.id.realtabcontent. Each test
 * launches, taps tabs through show(), which drains the main looper so the fragment swap is
 * committed and then waits for the page's list, and reads views through find() and shown(). app()
 * writes seven categories, folded into four tabs and a "more" tab, plus one feed used by the rss,
 * audio and gallery tabs; openPages() and two tests write their own app descriptions before
 * launching. The tabs field holds the launched screen for the helpers.
 */
package com.zenbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The tabbed home of "lowpanel" apps and the page of each kind inside a tab. */
public class TabTest extends AppTest {

	private static final String BASE = "http://localhost:38080";
	/**
	 * Set by open(); every helper below reads it, so open() or openPages() must run first.
	 */
	private AppsBuilderTabView tabs;

	@Before
	public void app() throws Exception {
		// Seven categories, so tabs 0 to 3 are Home, News, Radio and Photos and tab 4 is "more"
		// with Site, Text and Call.
		write("apps/1.json", "{'layout':'lowpanel','info':'About','style':{},'categories':["
				+ "{'nome':'Home','layout':'grid3','option':{},'child':[{'nome':'A','option':{'type':'contact'}},{'nome':'B'}]},"
				+ "{'nome':'News','option':{'type':'xml','urltype':'rss','url':'/feed.json','add':'/add.html'}},"
				+ "{'nome':'Radio','option':{'type':'xml','urltype':'audio','url':'/feed.json'}},"
				+ "{'nome':'Photos','option':{'type':'xml','urltype':'gallery','url':'/feed.json'}},"
				+ "{'nome':'Site','option':{'type':'site','url':'page.html'}},{'nome':'Text','option':{'type':'txt'}},{'nome':'Call'}]}");
		// Paris's content is an mp3, so the audio tab can play it while the rss tab reads the same
		// feed.
		write("feed.json", "{'infos':{'css':''},'items':["
				+ "{'title':'Rome','description':'','show':'content','content':'<p>Rome</p>','link':'/rome.html'},"
				+ "{'title':'Paris','description':'','show':'web','content':'" + BASE + "/paris.mp3','link':'/paris.html'},"
				+ "{'title':'In','description':'','link':'/in.html'},"
				+ "{'title':'Out','description':'','show':'link','content':'text/html','link':'" + BASE + "/out.html'}]}");
		write("page.html", "<i>page</i>");
	}

	private void open() throws Exception {
		tabs = (AppsBuilderTabView) launch();
	}

	private Fragment shown() {
		// The fragment the tab screen shows at the moment.
		return tabs.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** Taps the tab and waits for its page to fill the view of that id. */
	private Fragment show(int tab, int id) throws Exception {
		((ViewGroup) tabs.findViewById(R.id.lowpanel)).getChildAt(tab).performClick();
		// Tapping a tab commits the fragment swap on the main looper, so it must be drained before
		// shown() sees the new page.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment page = shown();
		// Pages whose view of that id is not an AdapterView, such as web pages, are taken at once;
		// lists wait for their adapter.
		waitFor(() -> !(page.getView().findViewById(id) instanceof AdapterView)
				|| ((AdapterView<?>) page.getView().findViewById(id)).getAdapter() != null);
		return page;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(Fragment page, int id) {
		// The cast is unchecked; a wrong view type fails only where the caller uses it.
		return (T) page.getView().findViewById(id);
	}

	@Test
	public void tabsShowTheirPagesAndFoldTheRestIntoMore() throws Exception {
		open();
		ViewGroup row = (ViewGroup) tabs.findViewById(R.id.lowpanel);
		// Seven categories fold into five tab buttons, the last titled "more".
		assertEquals(5, row.getChildCount());
		assertEquals("more", ((TextView) row.getChildAt(4).findViewById(R.id.title)).getText().toString());
		// The first tab is shown at launch; its grid fills after the page is created.
		waitFor(() -> shown() != null && ((AdapterView<?>) find(shown(), R.id.list)).getAdapter() != null);
		assertTrue(shown() instanceof AppsBuilderFragmentCategory);
		GridView home = find(shown(), R.id.list);
		assertEquals(3, home.getNumColumns());
		// Child A has a contact option, so tapping it starts the contact activity.
		tap(home, 0);
		assertEquals(AppsBuilderContact.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		shadowOf(tabs).clickMenuItem(R.id.info);
		assertEquals("About", shadowOf(dialog()).getMessage().toString());

		Fragment more = show(4, android.R.id.list);
		// The "more" tab lists the three folded categories.
		assertEquals(3, ((AdapterView<?>) find(more, android.R.id.list)).getAdapter().getCount());
		assertTrue(show(1, android.R.id.list) instanceof AppsBuilderFragmentFeed);
	}

	@Test
	public void aFeedTabSearchesAndOpensItsItems() throws Exception {
		open();
		Fragment feed = show(1, android.R.id.list);
		AdapterView<?> list = find(feed, android.R.id.list);
		assertEquals(4, list.getAdapter().getCount());
		// The search box belongs to the tab screen but filters the shown feed.
		search(tabs, "paris");
		assertEquals(1, ((AdapterView<?>) find(feed, android.R.id.list)).getAdapter().getCount());
		tap(list, 0);
		// The filtered row still opens with the item's index in the whole feed.
		assertEquals(1, shadowOf(tabs).getNextStartedActivity().getIntExtra("index", -1));
		search(tabs, "");
		tap(list, 2);
		Intent inside = shadowOf(tabs).getNextStartedActivity();
		assertEquals("/in.html", inside.getStringExtra("url"));
		// An item without show opens the in-app web page with cache off.
		assertFalse(inside.getBooleanExtra("cache", true));
		tap(list, 3);
		Intent out = shadowOf(tabs).getNextStartedActivity();
		assertEquals(BASE + "/out.html", out.getDataString());
		assertEquals("text/html", out.getType());
		shadowOf(tabs).clickMenuItem(R.id.add);
		assertEquals("/add.html", shadowOf(tabs).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void anAudioTabPlaysItsItems() throws Exception {
		open();
		Fragment radio = show(2, android.R.id.list);
		// Paris's mp3 gets one second of media info so the player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tabs, Uri.parse(BASE + "/paris.mp3")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		search(tabs, "paris");
		tap(find(radio, android.R.id.list), 0);
		waitFor(() -> ((AppsBuilderApplication) tabs.getApplication()).getPlayer().isPlaying());
		NotificationManager notifications = (NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification ticker names the track.
		assertEquals("Playing Paris", shadowOf(notifications).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO).tickerText.toString());
		shadowOf(tabs).clickMenuItem(R.id.showplayer);

		// a track still loading when its tab is left plays on, with its notification
		notifications.cancelAll();
		tap(find(radio, android.R.id.list), 0);
		((ViewGroup) tabs.findViewById(R.id.lowpanel)).getChildAt(0).performClick();
		tabs.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> ((AppsBuilderApplication) tabs.getApplication()).getPlayer().isPlaying());
		// The track plays and its notification is posted even though its page is gone.
		assertNotNull(shadowOf(notifications).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO));
	}

	@Test
	public void aGalleryTabOpensTheViewer() throws Exception {
		open();
		Fragment photos = show(3, R.id.list);
		GridView grid = find(photos, R.id.list);
		// A gallery inside a tab uses four columns.
		assertEquals(4, grid.getNumColumns());
		tap(grid, 2);
		Intent viewer = shadowOf(tabs).getNextStartedActivity();
		assertEquals(AppsBuilderGalleryView2.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the tapped index.
		assertEquals(2, viewer.getIntExtra("index", -1));
	}

	@Test
	public void tabsWhoseFeedIsMissingShowNothing() throws Exception {
		// Four tabs whose feed is missing: rss list, audio, gallery slider and feeds list.
		write("apps/1.json", "{'layout':'lowpanel','categories':["
				+ "{'nome':'News','option':{'type':'xml','urltype':'rss','url':'/gone.json'}},"
				+ "{'nome':'Radio','option':{'type':'xml','urltype':'audio','url':'/gone.json'}},"
				+ "{'nome':'Show','layout':'slider','option':{'type':'xml','urltype':'gallery','url':'/gone.json'}},"
				+ "{'nome':'More','option':{'type':'xml','urltype':'feeds','url':'/gone.json'}}]}");
		open();
		for (int tab = 0; tab < 4; tab++)
			assertEquals(0, ((AdapterView<?>) find(show(tab, android.R.id.list), android.R.id.list)).getAdapter().getCount());
		// The slider gallery doesn't start a viewer when it has no items.
		assertNull(shadowOf(tabs).getNextStartedActivity());
	}

	/** An app of five tabs: a slider feed, web pages and contacts. */
	private void openPages() throws Exception {
		// The text tab carries its HTML Base64-encoded, as in FeedTest.
		String txt = Base64.getEncoder().encodeToString("<b>hi</b>".getBytes("UTF-8"));
		write("img/b.png", png());
		// Five categories, so no "more" tab; the first tab is a slider rss that opens its news
		// page right away.
		write("apps/1.json", "{'layout':'lowpanel','style':{'footer_prev_img':'/img/b.png','footer_next_img':'/img/b.png'},'categories':["
				+ "{'nome':'Slides','layout':'slider','option':{'type':'xml','urltype':'rss','url':'/feed.json'}},"
				+ "{'nome':'Site','option':{'type':'site','url':'page.html'}},"
				+ "{'nome':'Cached','option':{'type':'site','url':'page.html','cache':true}},"
				+ "{'nome':'Text','option':{'type':'txt','txt':'" + txt + "'}},"
				+ "{'nome':'Call','option':{'type':'contact','values':[{'type':'phone','name':'P','value':'555'},{'type':'map','name':'M','value':'Rome'}]}}]}");
		open();
	}

	@Test
	public void webTabsLoadTheirPagesAndNewsSteps() throws Exception {
		openPages();
		// A slider feed tab shows the news page in a web fragment, not a list.
		waitFor(() -> shown() instanceof AppsBuilderFragmentWebView);
		WebView news = find(shown(), R.id.content);
		// An empty css still adds an empty style block after the content.
		assertEquals("<p>Rome</p><style type='text/css'></style>", shadowOf(news).getLastLoadDataWithBaseURL().data);
		find(shown(), R.id.next).performClick();
		// Paris has show web and its link is loaded as given.
		assertEquals("/paris.html", shadowOf(news).getLastLoadedUrl());
		shadowOf(tabs).clickMenuItem(R.id.share);
		Intent share = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing from the tab screen uses the shown item's title as its text.
		assertEquals("Paris", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		WebView site = find(show(1, R.id.content), R.id.content);
		assertEquals(BASE + "/page.html", shadowOf(site).getLastLoadedUrl());
		shadowOf(site).pushEntryToHistory(BASE + "/page.html");
		shadowOf(site).pushEntryToHistory(BASE + "/link.html");
		// With history in the site page, back goes back in the WebView once and the tab screen
		// stays.
		tabs.onBackPressed();
		assertEquals(1, shadowOf(site).getGoBackInvocations());
		assertFalse(tabs.isFinishing());

		WebView cached = find(show(2, R.id.content), R.id.content);
		// The cached page arrives from a background fetch and is loaded as data.
		waitFor(() -> shadowOf(cached).getLastLoadDataWithBaseURL() != null);
		assertEquals("<i>page</i>", shadowOf(cached).getLastLoadDataWithBaseURL().data);
		WebView text = find(show(3, R.id.content), R.id.content);
		assertEquals("<b>hi</b>", shadowOf(text).getLastLoadDataWithBaseURL().data);

		// a news page with no feed shows nothing
		((AppsBuilderApplication) tabs.getApplication()).setFeed(null);
		// A news fragment made with no feed must still show without throwing, even when next is
		// clicked.
		Bundle args = new Bundle();
		args.putString("feedType", "news");
		tabs.getSupportFragmentManager().beginTransaction()
				.replace(R.id.realtabcontent, Fragment.instantiate(tabs, AppsBuilderFragmentWebView.class.getName(), args)).commit();
		shadowOf(Looper.getMainLooper()).idle();
		find(shown(), R.id.next).performClick();
	}

	@Test
	public void webTabsLeftOrBackedOutEarlyLoadNothing() throws Exception {
		// Vault asks for a code through pageoption auth; Cached fetches in the background; Text
		// has no txt.
		write("apps/1.json", "{'layout':'lowpanel','categories':["
				+ "{'nome':'Vault','pageoption':{'auth':{'type':'code'}},'option':{'type':'site','url':'page.html'}},"
				+ "{'nome':'Cached','option':{'type':'site','url':'page.html','cache':true}},{'nome':'Text','option':{'type':'txt'}}]}");
		open();
		// the cached page arrives only after its tab was left
		PausedExecutorService background = new PausedExecutorService();
		// AsyncTasks now run on this executor only when runAll is called, so the fetch result can
		// be held back.
		ShadowPausedAsyncTask.overrideExecutor(background);
		WebView cached = find(show(1, R.id.content), R.id.content);
		// The fetch runs, but its result reaches the page only when the main looper runs.
		background.runAll();
		((ViewGroup) tabs.findViewById(R.id.lowpanel)).getChildAt(2).performClick();
		// The tab is switched before that, so the result arrives for a page that is no longer
		// shown.
		tabs.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		// The page that was left loads nothing.
		assertNull(shadowOf(cached).getLastLoadDataWithBaseURL());

		show(0, R.id.content);
		// no web page is set up yet, as in a new process
		Field webView = AppsBuilderFragmentWebView.class.getDeclaredField("mWebView");
		webView.setAccessible(true);
		// mWebView is static, so clearing it resets it for every page, as when the process starts
		// fresh.
		webView.set(null, null);
		// With no web view, back closes the tab screen instead of going back in a page.
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void aContactTabOpensTheAddresses() throws Exception {
		openPages();
		Fragment call = show(4, android.R.id.list);
		AdapterView<?> list = find(call, android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		tap(list, 0);
		// The phone entry becomes a tel URI and the map entry a maps query.
		assertEquals("tel:555", shadowOf(tabs).getNextStartedActivity().getDataString());
		tap(list, 1);
		assertEquals("http://maps.google.com/?q=Rome", shadowOf(tabs).getNextStartedActivity().getDataString());
		assertNotNull(((TextView) find(call, R.id.title)).getText());
		// From here taps on addresses no app can handle must leave the tab screen open.
		shadowOf(tabs.getApplication()).checkActivities(true);
		tap(list, 0);
		assertFalse(tabs.isFinishing());
	}
}
