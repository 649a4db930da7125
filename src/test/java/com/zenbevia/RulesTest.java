/*
 * Tests the rules the pages rest on by calling them directly: AppsBuilderApplication's category
 * tree and tab folding, Utility's mapping from category options to screens and its colours, and
 * AppsBuilderAdapter's grid padding and row colours. setUp takes the test application and builds a
 * bare Activity that is used only as a Context, so no screen or network is involved. Each test
 * first sets the infos it needs on the application, because the tree, tab folding and foreground
 * colour all read from it.
 */
package com.zenbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the pages rest on: the category tree, tab folding, the screen table and colours. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private AppsBuilderApplication app;
	private Activity activity;

	@Before
	public void setUp() {
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
		// The activity is built but never created; it only serves as a Context.
		activity = Robolectric.buildActivity(Activity.class).get();
	}

	private static JSONObject json(String text) throws Exception {
		// Test JSON is written with single quotes, which are all turned into double quotes, so a
		// value can't contain an apostrophe.
		return new JSONObject(text.replace('\'', '"'));
	}

	private static ArrayList<Integer> path(Integer... indexes) {
		// Returns an ArrayList because getIntegerArrayListExtra gives one back and the path is
		// compared with it.
		return new ArrayList<Integer>(Arrays.asList(indexes));
	}

	private static JSONObject categories(int count) throws Exception {
		JSONArray categories = new JSONArray();
		for (int i = 0; i < count; i++)
			categories.put(json("{'nome':'c" + i + "'}"));
		// moreimg is the image the folded "more" tab takes.
		return json("{'style':{'moreimg':'/more.png'}}").put("categories", categories);
	}

	@Test
	public void categoryPathsWalkTheChildren() throws Exception {
		app.setInfos(json("{'categories':[{'nome':'a'},{'nome':'b','child':[{'nome':'b0'}]}]}"));
		// An empty path yields the infos object itself.
		assertSame(app.getInfos(), app.getCategory(path()));
		assertEquals("b0", app.getCategory(path(1, 0)).getString("nome"));
		// A path past the end of a children array, or into a category without children, yields
		// null instead of throwing.
		assertNull(app.getCategory(path(1, 5)));
		assertNull(app.getCategory(path(0, 0)));
		// addTree hangs the array under the category at the path, so "x" is then reached one level
		// deeper.
		app.addTree(path(1, 0), new JSONArray("[{\"nome\":\"x\"}]"));
		assertEquals("x", app.getCategory(path(1, 0, 0)).getString("nome"));
	}

	@Test
	public void tabsFoldMoreThanFiveCategoriesIntoMore() throws Exception {
		app.setInfos(categories(7));
		app.setTab(true);
		JSONArray tabs = app.getInfos().getJSONArray("categories");
		// Seven categories become five tabs: the first four and a "more" tab holding c4, c5 and
		// c6, so its child 2 is c6.
		assertEquals(5, tabs.length());
		JSONObject more = tabs.getJSONObject(4);
		assertEquals("more", more.getString("nome"));
		assertEquals("/more.png", more.getString("img"));
		assertEquals("c6", more.getJSONArray("child").getJSONObject(2).getString("nome"));
		// A second call on already folded infos keeps five tabs.
		app.setTab(true);
		assertEquals(5, app.getInfos().getJSONArray("categories").length());

		app.setInfos(categories(5));
		// With exactly five categories nothing is folded and c4 stays the fifth tab.
		app.setTab(true);
		assertEquals("c4", app.getInfos().getJSONArray("categories").getJSONObject(4).getString("nome"));
	}

	private String screen(String option) throws Exception {
		// The category sits at path [2] and uses the slider layout, so its extras can be checked.
		Intent intent = Utility.getIntent(activity, json("{'nome':'n','layout':'slider','option':" + option + "}"), path(2));
		return intent == null ? null : intent.getComponent().getShortClassName();
	}

	@Test
	public void eachOptionOpensItsScreen() throws Exception {
		// With no type the category opens as a category page, as does the feeds type.
		assertEquals(".AppsBuilderCategory", screen("{}"));
		assertEquals(".AppsBuilderCategory", screen("{'type':'xml','urltype':'feeds'}"));
		assertEquals(".AppsBuilderAudio", screen("{'type':'xml','urltype':'audio'}"));
		assertEquals(".AppsBuilderGallery", screen("{'type':'xml','urltype':'gallery'}"));
		assertEquals(".AppsBuilderFeed", screen("{'type':'xml','urltype':'rss'}"));
		assertEquals(".AppsBuilderWebView", screen("{'type':'site'}"));
		assertEquals(".AppsBuilderWebView", screen("{'type':'txt'}"));
		assertEquals(".AppsBuilderContact", screen("{'type':'contact'}"));
		// An unknown type maps to no intent.
		assertNull(screen("{'type':'game'}"));
		Intent intent = Utility.getIntent(activity, json("{'nome':'n','layout':'slider','option':{'type':'txt'}}"), path(2));
		assertEquals("web", intent.getStringExtra("feedType"));
		assertEquals(path(2), intent.getIntegerArrayListExtra("category"));
		assertEquals("n", intent.getStringExtra("title"));
		// txt opens the web page with feedType web; the path, name and slider layout travel as
		// extras.
		assertTrue(intent.getBooleanExtra("slider", false));
	}

	@Test
	public void coloursFromTheStyle() throws Exception {
		// An alpha of 0.5 becomes 0x80 in the top byte in front of the RGB; 0 gives full
		// transparency.
		assertEquals(0x80FF8000, Utility.getColor("FF8000", 0.5));
		assertEquals(0x00000000, Utility.getColor("000000", 0d));
		app.setInfos(json("{}"));
		// With no style the foreground is black; a light background also gives black and a dark
		// one white, returned as RGB without alpha.
		assertEquals(0x000000, Utility.getForeGroundColorBasedOnBGBrightness(activity));
		app.setInfos(json("{'style':{'bgcolor':'F0F0F0'}}"));
		assertEquals(0x000000, Utility.getForeGroundColorBasedOnBGBrightness(activity));
		app.setInfos(json("{'style':{'bgcolor':'202040'}}"));
		assertEquals(0xFFFFFF, Utility.getForeGroundColorBasedOnBGBrightness(activity));
	}

	private int background(AppsBuilderAdapter adapter, int position) {
		GridView parent = new GridView(activity);
		// The adapter's row view holds its colour as a ColorDrawable background.
		ColorDrawable color = (ColorDrawable) adapter.getView(position, null, parent).getBackground();
		return color.getColor();
	}

	@Test
	public void gridsPadToWholeRowsAndRowsTakeTheirColours() throws Exception {
		app.setInfos(json("{}"));
		JSONArray items = categories(5).getJSONArray("categories");
		AppsBuilderAdapter grid = new AppsBuilderAdapter(activity, items, R.layout.griditem);
		grid.setNumColumns(2);
		// Five items in two columns are padded to six so the last row is whole.
		assertEquals(6, grid.getCount());
		grid.setBgColor(Color.RED, "alternate");
		// With "alternate" the colour goes to every other row: positions 0 and 1 are clear, 2 and
		// 3 red, 4 clear again.
		assertEquals(Color.TRANSPARENT, background(grid, 1));
		assertEquals(Color.RED, background(grid, 2));
		assertEquals(Color.RED, background(grid, 3));
		assertEquals(Color.TRANSPARENT, background(grid, 4));
		grid.setBgColor(Color.RED, "");
		// With an empty style the grid colours position 0.
		assertEquals(Color.RED, background(grid, 0));

		AppsBuilderAdapter list = new AppsBuilderAdapter(activity, items, R.layout.listitem);
		// A list layout is not padded.
		assertEquals(5, list.getCount());
		list.setBgColor(Color.BLUE, "");
		// With an empty style the list leaves row 0 clear and colours row 1; "full" colours every
		// row.
		assertEquals(Color.TRANSPARENT, background(list, 0));
		assertEquals(Color.BLUE, background(list, 1));
		list.setBgColor(Color.BLUE, "full");
		assertEquals(Color.BLUE, background(list, 0));
	}
}
