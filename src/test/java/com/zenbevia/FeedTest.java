/*
 * Drives the feed list, news reader, web pages and audio player through the app as a user would.
 * Before each test, app() writes an app description whose categories are opened by their position
 * in the array, together with the feed, page, audio and image files those categories point at.
 * Each test opens a category, waits with waitFor for the background load to fill the screen, then
 * checks views, started intents and WebView loads through Robolectric shadows. gone.json is never
 * written, so the three categories that point at it stand for a download that fails.
 */
package com.zenbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Feeds, the news reader, web pages and audio, opened from the home page. */
public class FeedTest extends AppTest {

	/**
	 * Prefix that relative links are resolved against; the news reader's base URL and the pages'
	 * loaded URLs are compared with it.
	 */
	private static final String BASE = "http://localhost:38080";

	@Before
	public void app() throws Exception {
		// The txt category carries its HTML Base64-encoded, so the Text page showing "<b>hi</b>"
		// proves it is decoded before loading.
		String txt = Base64.getEncoder().encodeToString("<b>hi</b>".getBytes("UTF-8"));
		// Tests open categories by index: 0 News, 1 Empty, 2 Site, 3 Cached, 4 Text, 5 Radio, 6
		// Slides, and 7 to 9 are a list, a slider and an audio page that all point at the missing
		// gone.json.
		write("apps/1.json", "{'layout':'list','images':['/img/prev.png','/img/next.png'],"
				+ "'style':{'footer_prev_img':'/img/prev.png','footer_next_img':'/img/next.png'},'layoutoption':{},'categories':["
				+ "{'nome':'News','option':{'type':'xml','urltype':'rss','url':'/feed.json','add':'/add.html'}},"
				+ "{'nome':'Empty','option':{'type':'xml','urltype':'rss','url':'/empty.json'}},"
				+ "{'nome':'Site','option':{'type':'site','url':'page.html'}},"
				+ "{'nome':'Cached','option':{'type':'site','url':'page.html','cache':true}},"
				+ "{'nome':'Text','option':{'type':'txt','txt':'" + txt + "'}},"
				+ "{'nome':'Radio','option':{'type':'xml','urltype':'audio','url':'/audio.json'}},"
				+ "{'nome':'Slides','layout':'slider','option':{'type':'xml','urltype':'rss','url':'/feed.json'}},"
				+ "{'nome':'Gone','option':{'type':'xml','urltype':'rss','url':'/gone.json'}},"
				+ "{'nome':'Gone slides','layout':'slider','option':{'type':'xml','urltype':'rss','url':'/gone.json'}},"
				+ "{'nome':'Gone radio','option':{'type':'xml','urltype':'audio','url':'/gone.json'}}]}");
		// Each item picks a different tap outcome: show content opens the news reader, show web
		// and no show open web pages, show link hands the link to another app with content as its
		// MIME type, and show none does nothing. Paris's data field contains "rome", so a search
		// for "ROME" matches two items. The infos css is appended to the reader's HTML as a style
		// block.
		write("feed.json", "{'infos':{'css':'p{}'},'items':["
				+ "{'title':'Rome trip','description':'d','content':'<p>Rome</p>','show':'content','link':'/rome.html','thumb':'/img/t.png'},"
				+ "{'title':'Paris','description':'','data':'rome 2024','show':'web','link':'http://localhost:38080/paris.html'},"
				+ "{'title':'Out','description':'','show':'link','content':'text/html','link':'http://localhost:38080/out.html'},"
				+ "{'title':'In','description':'','link':'/in.html'},"
				+ "{'title':'Inert','description':'','show':'none','link':'/inert.html'}]}");
		// A feed that downloads but has no items, for the empty message of category 1.
		write("empty.json", "{'items':[]}");
		write("page.html", "<i>page</i>");
		// Only song.mp3 later gets media info, and only "Song" matches the search "song", so the
		// one track tapped is the one that can play.
		write("audio.json", "{'items':[{'title':'Harbour Blues','description':'','content':'http://localhost:38080/blues.mp3'},"
				+ "{'title':'Song','description':'','content':'http://localhost:38080/song.mp3'}]}");
		// The footer and thumbnail images must exist as real PNGs so their loads succeed.
		for (String image : new String[] {"prev", "next", "t"})
			write("img/" + image + ".png", png());
	}

	/**
	 * The feed fills its list from a background download, so this waits until the adapter is set
	 * before handing the list back.
	 */
	private static ListView list(Activity page) throws Exception {
		ListView list = (ListView) page.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void theFeedListsSearchesAndOpensItsItems() throws Exception {
		// Category 0 is News; its list shows all five items in feed order.
		Activity feed = open(0);
		ListView list = list(feed);
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Rome trip", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title)).getText().toString());
		// The search ignores case and also looks at the data field: "ROME" keeps "Rome trip" and
		// Paris, whose data contains "rome".
		search(feed, "ROME");
		assertEquals(2, list.getAdapter().getCount());
		search(feed, "paris");
		// After filtering to Paris the tapped row is position 0, yet the intent carries index 1,
		// the item's place in the whole feed, which the reader needs to find it.
		tap(list, 0);
		assertEquals(1, shadowOf(feed).getNextStartedActivity().getIntExtra("index", -1));
		search(feed, "");
		assertEquals(5, list.getAdapter().getCount());

		// "In" has no show value, so it opens a web page inside the app with its link passed on as
		// written, not resolved against BASE.
		tap(list, 3);
		Intent inside = shadowOf(feed).getNextStartedActivity();
		assertEquals("web", inside.getStringExtra("feedType"));
		assertEquals("/in.html", inside.getStringExtra("url"));
		// "Out" has show link: an outside intent whose data is the link and whose type is the
		// item's content, here text/html.
		tap(list, 2);
		Intent out = shadowOf(feed).getNextStartedActivity();
		assertEquals(Uri.parse(BASE + "/out.html"), out.getData());
		assertEquals("text/html", out.getType());
		tap(list, 4);
		assertNull(shadowOf(feed).getNextStartedActivity());
		tap(list, 0);
		Intent news = shadowOf(feed).getNextStartedActivity();
		assertEquals("news", news.getStringExtra("feedType"));
		assertEquals(0, news.getIntExtra("index", -1));

		// The add menu item opens the category's add URL.
		shadowOf(feed).clickMenuItem(R.id.add);
		assertEquals("/add.html", shadowOf(feed).getNextStartedActivity().getStringExtra("url"));
		// while a refresh that fails is still out, the list keeps working
		write("feed.json", "broken");
		// The sleep lets the refresh request get under way before the list is tapped.
		shadowOf(feed).clickMenuItem(R.id.refresh);
		Thread.sleep(500);
		tap(list, 0);
		// The tap still reaches the old first item while the broken refresh is pending.
		assertEquals(0, shadowOf(feed).getNextStartedActivity().getIntExtra("index", -1));
		// Once the broken feed fails to parse, the list ends up with no rows.
		waitFor(() -> list.getAdapter().getCount() == 0);
		write("feed.json", "{'items':[{'title':'Fresh','description':''}]}");
		// A later refresh with a valid feed replaces the list again, here with one item.
		shadowOf(feed).clickMenuItem(R.id.refresh);
		waitFor(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void anEmptyOrMissingFeedSaysSo() throws Exception {
		// Category 1 has no items; 7, 8 and 9 are a list, a slider and an audio page whose feed is
		// missing. Each hides the progress view, shows "Item empty..." and starts nothing, so the
		// slider doesn't open a reader.
		for (int category : new int[] {1, 7, 8, 9}) {
			Activity feed = open(category);
			waitFor(() -> feed.findViewById(android.R.id.progress).getVisibility() == View.INVISIBLE);
			TextView message = (TextView) feed.findViewById(R.id.message);
			assertEquals("Item empty...", message.getText().toString());
			assertNull(shadowOf(feed).getNextStartedActivity());
		}
	}

	@Test
	public void aSliderFeedOpensItsFirstItemAtOnce() throws Exception {
		Activity slides = open(6);
		// peek waits for the intent without taking it, so getNextStartedActivity can still read it
		// on the next line.
		waitFor(() -> shadowOf(slides).peekNextStartedActivity() != null);
		// A slider category with items opens the reader at item 0 without any tap.
		Intent first = shadowOf(slides).getNextStartedActivity();
		assertEquals("news", first.getStringExtra("feedType"));
		assertEquals(0, first.getIntExtra("index", -1));
	}

	@Test
	public void theNewsReaderStepsThroughTheItems() throws Exception {
		Activity feed = open(0);
		tap(list(feed), 0);
		// The reader gets the feed through the application, so it is started from the intent the
		// tapped list produced.
		Activity reader = start(shadowOf(feed).getNextStartedActivity());
		WebView web = (WebView) reader.findViewById(R.id.content);
		assertEquals(BASE, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		// A content item is loaded as data: its content followed by the feed's css in a style tag,
		// against BASE.
		assertEquals("<p>Rome</p><style type='text/css'>p{}</style>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		View prev = reader.findViewById(R.id.prev);
		assertNotNull(prev.getBackground());
		// On the first item prev stays put; the same HTML is loaded again rather than wrapping to
		// the end.
		prev.performClick();
		assertEquals("<p>Rome</p><style type='text/css'>p{}</style>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		reader.findViewById(R.id.next).performClick();
		// Paris has show web, so its absolute link is loaded as a URL.
		assertEquals(BASE + "/paris.html", shadowOf(web).getLastLoadedUrl());
		// Five clicks from index 1 would pass the last item, index 4, so the reader stops on
		// "Inert" and loads its link as written.
		for (int i = 0; i < 5; i++)
			reader.findViewById(R.id.next).performClick();
		assertEquals("/inert.html", shadowOf(web).getLastLoadedUrl());

		shadowOf(reader).clickMenuItem(R.id.share);
		// Share starts a chooser; the ACTION_SEND intent it wraps holds the current item's title
		// in its text.
		Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Inert"));

		// AppsBuilderNewsView started directly at index 1 reads the same feed and opens Paris.
		Intent intent = new Intent(reader, AppsBuilderNewsView.class).putExtra("index", 1);
		Activity newsView = start(intent);
		WebView other = (WebView) newsView.findViewById(R.id.content);
		assertEquals(BASE + "/paris.html", shadowOf(other).getLastLoadedUrl());
		newsView.findViewById(R.id.prev).performClick();
		assertTrue(shadowOf(other).getLastLoadDataWithBaseURL().data.startsWith("<p>Rome</p>"));

		// with no feed the readers show nothing
		((AppsBuilderApplication) reader.getApplication()).setFeed(null);
		// Both readers are started again with no feed; clicking next must not throw.
		start(reader.getIntent()).findViewById(R.id.next).performClick();
		start(intent).findViewById(R.id.next).performClick();
	}

	@Test
	public void webPagesLoadTheirUrlCacheOrText() throws Exception {
		// Category 2 loads its relative url resolved against BASE, and the category name becomes
		// the title.
		Activity site = open(2);
		WebView web = (WebView) site.findViewById(R.id.content);
		assertEquals(BASE + "/page.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("Site", ((TextView) site.findViewById(R.id.title)).getText().toString());
		// With two history entries the first back press goes back in the WebView and the activity
		// stays; the second finds no history and finishes.
		shadowOf(web).pushEntryToHistory(BASE + "/page.html");
		shadowOf(web).pushEntryToHistory(BASE + "/link.html");
		site.findViewById(R.id.back).performClick();
		assertFalse(site.isFinishing());
		site.findViewById(R.id.back).performClick();
		assertTrue(site.isFinishing());

		Activity text = open(4);
		assertEquals("<b>hi</b>", shadowOf((WebView) text.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data);

		// A cached page is fetched in the background and loaded as data, so the test waits for
		// that load rather than a URL.
		Activity cached = open(3);
		WebView page = (WebView) cached.findViewById(R.id.content);
		waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertEquals("<i>page</i>", shadowOf(page).getLastLoadDataWithBaseURL().data);

		// A url without a leading slash is still resolved against BASE.
		Intent intent = new Intent(cached, AppsBuilderWebView.class).putExtra("feedType", "web").putExtra("url", "in.html");
		Activity fromUrl = start(intent);
		assertEquals(BASE + "/in.html", shadowOf((WebView) fromUrl.findViewById(R.id.content)).getLastLoadedUrl());
	}

	@Test
	public void audioPlaysWithItsNotificationUntilStopped() throws Exception {
		Activity radio = open(5);
		// Robolectric's media player needs info for a source before it can prepare it; here
		// song.mp3 gets one second of duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio, Uri.parse(BASE + "/song.mp3")), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ListView tracks = list(radio);
		// Searching "song" leaves one row, so tapping position 0 plays "Song".
		search(radio, "song");
		tap(tracks, 0);
		AppsBuilderApplication app = (AppsBuilderApplication) radio.getApplication();
		// Playback goes through the application's player and starts after an asynchronous prepare,
		// hence the wait.
		waitFor(() -> app.getPlayer().isPlaying());
		NotificationManager notifications = (NotificationManager) radio.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification playing = shadowOf(notifications).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO);
		// The audio notification's ticker is "Playing " followed by the track title.
		assertEquals("Playing Song", playing.tickerText.toString());
		((AppsBuilderAudio) radio).pause();
		// Pausing removes the notification; start resumes playback for the next steps.
		assertNull(shadowOf(notifications).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO));
		((AppsBuilderAudio) radio).start();
		shadowOf(radio).clickMenuItem(R.id.showplayer);

		// Starting the notification's content intent opens a screen that finishes at once, stops
		// the player and removes the notification.
		Activity stop = start(shadowOf(playing.contentIntent).getSavedIntent());
		assertTrue(stop.isFinishing());
		assertFalse(app.getPlayer().isPlaying());
		assertNull(shadowOf(notifications).getNotification(AppsBuilderApplication.NOTIFICATION_AUDIO));
	}
}
