/*
 * Covers the gallery grid, its full-screen viewer with share, info and save, and the contact list.
 * app() writes four categories plus two that point at a lost.json that is never written, a gallery
 * of three items whose data fields are a dash-formatted date, a slash-formatted date and an
 * unparseable word, and the PNGs those items and the phone icon need. Tests open categories by
 * position, wait for background loads, and inspect started intents, dialogs, toasts and the
 * content resolver's inserts through Robolectric shadows. viewer() and savedDate() chain the grid,
 * the viewer and the save menu item so that each save check starts from a fresh gallery.
 */
package com.zenbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbevia.ViewLibrary.ImageViewTouch;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The gallery, its full-screen viewer and the contact list. */
public class GalleryTest extends AppTest {

	@Before
	public void app() throws Exception {
		// Indexes used by the tests: 0 grid gallery, 1 slider gallery, 2 contacts, 3 and 4 a grid
		// and a slider gallery whose feed is missing.
		write("apps/1.json", "{'layout':'list','layoutoption':{},'categories':["
				+ "{'nome':'Photos','option':{'type':'xml','urltype':'gallery','url':'/gallery.json'}},"
				+ "{'nome':'Show','layout':'slider','option':{'type':'xml','urltype':'gallery','url':'/gallery.json'}},"
				+ "{'nome':'Call us','option':{'type':'contact','values':["
				+ "{'type':'phone','name':'Phone','value':'555'},{'type':'sms','name':'Sms','value':'556'},"
				+ "{'type':'mail','name':'Mail','value':'a@b.c'},{'type':'map','name':'Map','value':'Rome'},"
				+ "{'type':'web','name':'Site','value':'http://localhost:38080/'}]}},"
				+ "{'nome':'Lost','option':{'type':'xml','urltype':'gallery','url':'/lost.json'}},"
				+ "{'nome':'Lost show','layout':'slider','option':{'type':'xml','urltype':'gallery','url':'/lost.json'}}]}");
		// The three data fields test save's date parsing: one in each accepted form and one that
		// can't be parsed.
		write("gallery.json", "{'items':["
				+ "{'title':'Dash','description':'one','data':'2024-01-02 03:04:05','link':'/1','content':'/img/1.png','thumb':'/img/1.png'},"
				+ "{'title':'Slash','description':'two','data':'2024/01/02 03:04:05','link':'/2','content':'/img/2.png','thumb':'/img/2.png'},"
				+ "{'title':'Bad','description':'three','data':'soon','link':'/3','content':'/img/3.png','thumb':'/img/3.png'}]}");
		// The phone contact's icon is read from the default category images, so it must exist for
		// the contact row to show an image.
		for (String image : new String[] {"img/1", "img/2", "img/3", "images/default/category/phone"})
			write(image + ".png", png());
	}

	@Test
	public void theGalleryShowsThumbsAndOpensTheViewer() throws Exception {
		Activity gallery = open(0);
		// A grid gallery uses R.id.list, not android.R.id.list as the list pages do.
		GridView grid = (GridView) gallery.findViewById(R.id.list);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(3, grid.getNumColumns());
		assertEquals(3, grid.getAdapter().getCount());
		// Getting the view of position 2 starts its thumbnail load; the wait shows the image
		// arrives.
		ImageView thumb = (ImageView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.image);
		waitFor(() -> thumb.getDrawable() != null);
		tap(grid, 1);
		Intent viewer = shadowOf(gallery).getNextStartedActivity();
		// Tapping opens the viewer with the tapped index and all items passed as a string, which
		// is why a title can be found in it.
		assertEquals(AppsBuilderGalleryView2.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, viewer.getIntExtra("index", -1));
		assertTrue(viewer.getStringExtra("items").contains("Slash"));

		Activity slider = open(1);
		// A slider gallery opens the viewer at item 0 without a tap.
		waitFor(() -> shadowOf(slider).peekNextStartedActivity() != null);
		assertEquals(0, shadowOf(slider).getNextStartedActivity().getIntExtra("index", -1));

		// a gallery that can't be downloaded shows no images, as a grid or a slider
		for (int category = 3; category <= 4; category++) {
			Activity lost = open(category);
			// The grid page keeps its grid id, while the slider page uses the list id; either way
			// the adapter ends up empty and no viewer starts.
			AdapterView<?> none = (AdapterView<?>) lost.findViewById(category == 3 ? R.id.list : android.R.id.list);
			waitFor(() -> none.getAdapter() != null);
			assertEquals(0, none.getAdapter().getCount());
			assertNull(shadowOf(lost).getNextStartedActivity());
		}
	}

	/** Opens the viewer at index, as the gallery does, and waits for its images. */
	private Activity viewer(int index) throws Exception {
		// Each call opens a new gallery, so the viewer's state never carries over between calls.
		Activity gallery = open(0);
		waitFor(() -> ((GridView) gallery.findViewById(R.id.list)).getAdapter() != null);
		tap((GridView) gallery.findViewById(R.id.list), index);
		Activity viewer = start(shadowOf(gallery).getNextStartedActivity());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager);
		// The viewer's loading dialog is a static field of AppsBuilderGalleryView2; the pages are
		// ready once the pager has children and that dialog is hidden.
		waitFor(() -> pager.getChildCount() > 0 && !AppsBuilderGalleryView2.dialog.isShowing());
		assertEquals(index, pager.getCurrentItem());
		return viewer;
	}

	private long savedDate(int index) throws Exception {
		Activity viewer = viewer(index);
		// Save writes the current image to the media store and shows a "saved" toast.
		shadowOf(viewer).clickMenuItem(R.id.save);
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(viewer.getContentResolver()).getInsertStatements();
		// Inserts from earlier saves in the same test stay recorded, so the last one is the one
		// this save made.
		ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
		ContentValues values = insert.getContentValues();
		assertEquals(index == 0 ? "Dash" : index == 1 ? "Slash" : "Bad", values.getAsString(MediaStore.Images.Media.TITLE));
		// DATE_TAKEN is the item's data parsed as milliseconds, which
		// saveReadsTheDateInEitherFormElseNow compares.
		return values.getAsLong(MediaStore.Images.Media.DATE_TAKEN);
	}

	@Test
	public void theViewerShowsEachImageAndSharesAndSavesIt() throws Exception {
		Activity viewer = viewer(1);
		ViewGroup pager = (ViewGroup) viewer.findViewById(R.id.view_pager);
		// Every page the pager has built holds a loaded image.
		for (int i = 0; i < pager.getChildCount(); i++)
			assertTrue(((ImageViewTouch) pager.getChildAt(i).findViewById(R.id.image)).getDrawable() != null);
		assertEquals("Photos", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
		shadowOf(viewer).clickMenuItem(R.id.info);
		// Info shows the current item's title in a dialog.
		assertEquals("Slash", shadowOf(dialog()).getMessage().toString());
		shadowOf(viewer).clickMenuItem(R.id.share);
		Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Slash", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		((ViewPager) pager).setCurrentItem(2);
		shadowOf(viewer).clickMenuItem(R.id.info);
		assertEquals("Bad", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void saveReadsTheDateInEitherFormElseNow() throws Exception {
		// The dash and slash forms both yield the same instant, read with the device's time zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05").getTime(), savedDate(0));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-01-02 03:04:05").getTime(), savedDate(1));
		// "soon" can't be parsed, so save falls back to the current time, allowed here to be up to
		// a minute off.
		assertTrue(Math.abs(System.currentTimeMillis() - savedDate(2)) < 60000);
	}

	@Test
	public void contactsShowTheirIconsAndOpenTheirAddresses() throws Exception {
		Activity contacts = open(2);
		ListView list = (ListView) contacts.findViewById(android.R.id.list);
		assertEquals("Call us", ((TextView) contacts.findViewById(R.id.title)).getText().toString());
		// Row 0 is the phone entry; its description shows the value.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals("555", ((TextView) row.findViewById(R.id.description)).getText().toString());
		waitFor(() -> ((ImageView) row.findViewById(R.id.image)).getDrawable() != null);
		// The order follows the values array: phone becomes a tel URI, sms an sms URI, mail
		// mailto, map a maps query on the value, and web keeps the value as is.
		String[] addresses = {"tel:555", "sms:556", "mailto:a@b.c", "http://maps.google.com/?q=Rome", "http://localhost:38080/"};
		for (int i = 0; i < addresses.length; i++) {
			tap(list, i);
			Intent intent = shadowOf(contacts).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(addresses[i], intent.getDataString());
		}
		// a device with no app for the address opens nothing
		shadowOf(contacts.getApplication()).checkActivities(true);
		// With unresolved activities checked, the tap finds no app for the address; the contact
		// page must stay open.
		tap(list, 0);
		assertFalse(contacts.isFinishing());
	}
}
