/*
 * Drives AdvertisersActivity under Robolectric against stored pages, media links and a wishlist
 * row. It checks the advertiser list, the stats row written on open, the result returned on a tap
 * or back, the options menu for each issue, and the navigator's auto-hide. Each test opens the
 * activity through open(), which waits until the list has an adapter, because the advertisers
 * arrive after setup.
 */
package com.galtero;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galtero.ui.PageNavigator;
import com.solvilor.hotelmanagement.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvertisersActivityTest extends AppTestSupport {
	@Before
	public void storeIssuePages() throws Exception {
		// Each pair is a page id and its sequential number, all in issue 5. These ids are what the
		// result intents return, for example 503 for the third portrait row and 505 for the second
		// landscape row.
		int[][] pages = {{501, 3}, {502, 7}, {503, 12}, {504, 2}, {505, 6}};
		for (int[] p : pages) sql("INSERT INTO pages (id, mid, iid, sequential_page) VALUES (?, 7, 5, ?)", p[0], p[1]);
		// Audio exists only for issue 5 and video only for issue 6, so the menu test can show each
		// item for one issue and hide it for the other.
		sql("INSERT INTO medialinks (issueid, type, url) VALUES (5, 'audio', 'http://127.0.0.1/a.mp3')");
		sql("INSERT INTO medialinks (issueid, type, url) VALUES (6, 'video', 'http://127.0.0.1/v.mp4')");
		// Only issue 5 is wishlisted; the menu test expects the wishlist item visible for 5 and
		// hidden for 6.
		sql("INSERT INTO wishlist (issueid) VALUES (5)");
		// The publisher website URL is read from the downloaded issue list, so setup waits until
		// issue 5 is in it.
		waitForIssueList();
	}

	private AdvertisersActivity open(int issueId) throws Exception {
		// Page 501 is the page the screen was opened from; both the stats row and a back press
		// report it.
		Intent intent = new Intent(app(), AdvertisersActivity.class).putExtra("issueId", issueId).putExtra("pageId", 501);
		final AdvertisersActivity a = Robolectric.buildActivity(AdvertisersActivity.class, intent).setup().get();
		// waitFor gives up after about three seconds without failing, so a list that never loads
		// shows up later as an empty rows() result or a null adapter.
		waitFor(() -> list(a).getAdapter() != null);
		return a;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.advertiser_list);
	}

	private static String rows(Activity a) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list(a).getAdapter();
		// The null check makes rows() return an empty string, not throw, when no adapter was set.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			sb.append(((TextView) adapter.getView(i, null, list(a))).getText()).append(';');
		}
		return sb.toString();
	}

	private static Menu menu(Activity a) {
		// A PopupMenu supplies a real Menu to fill, because the test calls the activity's menu
		// callbacks directly.
		Menu menu = new PopupMenu(a, null).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void listsAdvertisersAndReportsTheMenuOpen() throws Exception {
		AdvertisersActivity a = open(5);
		assertEquals("Harbor Hotel;Blue Lagoon Spa;Coastline Cars;", rows(a));
		// Only the first stats row is checked; the open() call above is what inserted it.
		Cursor c = app().getDatabaseHelper().getReadableDB().rawQuery("SELECT name, pageid FROM stats", null);
		assertTrue(c.moveToFirst());
		assertEquals("advertisersMenuOpen", c.getString(0));
		assertEquals(501, c.getInt(1));
		c.close();
		// Row 2 is the third advertiser; its click finishes the activity with page 503 taken from
		// the adapter's page-id array.
		list(a).getAdapter().getView(2, null, list(a)).performClick();
		assertTrue(a.isFinishing());
		assertEquals(503, shadowOf(a).getResultIntent().getIntExtra("pageId", 0));
		assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("issueId", 0));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsTheLandscapeList() throws Exception {
		AdvertisersActivity a = open(5);
		// The landscape configuration gives two advertisers instead of three, and its second row
		// maps to page 505.
		assertEquals("Harbor Hotel;Coastline Cars;", rows(a));
		list(a).getAdapter().getView(1, null, list(a)).performClick();
		assertEquals(505, shadowOf(a).getResultIntent().getIntExtra("pageId", 0));
	}

	@Test
	public void advertisersWithoutStoredPagesStillList() throws Exception {
		// With no stored pages, the advertiser names still come from the download.
		sql("DELETE FROM pages");
		AdvertisersActivity a = open(5);
		assertEquals("Harbor Hotel;Blue Lagoon Spa;Coastline Cars;", rows(a));
	}

	@Test
	public void noAdvertisersOrAFailedDownloadLeaveTheListEmpty() throws Exception {
		// Issues 6 and 8 cover the no-advertiser and failed-download cases, where no adapter is
		// ever set. open() returns once its wait times out, and settle() lets late work finish
		// before the null check.
		for (int issueId : new int[] {6, 8}) {
			AdvertisersActivity a = open(issueId);
			settle();
			assertNull(list(a).getAdapter());
		}
	}

	@Test
	public void menuShowsWhatTheIssueHasAndOpensIt() throws Exception {
		AdvertisersActivity a = open(5);
		Menu menu = menu(a);
		// The top level holds a single item with a submenu. menu.findItem is used below to reach
		// the items inside it.
		assertEquals(1, menu.size());
		assertTrue(menu.findItem(R.id.mi_moreactions).getSubMenu().findItem(R.id.mi_audio).isVisible());
		assertFalse(menu.findItem(R.id.mi_video).isVisible());
		assertTrue(menu.findItem(R.id.global_wishlist).isVisible());
		assertTrue(menu.findItem(R.id.mi_publisher_website).isVisible());
		shadowOf(a).clickMenuItem(R.id.mi_publisher_website);
		// The publisher URL comes from the issue list served locally on port 18765.
		assertEquals("http://127.0.0.1:18765/site/issue5", shadowOf(a).getNextStartedActivity().getDataString());
		shadowOf(a).clickMenuItem(R.id.mi_audio);
		Intent audio = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, audio.getAction());
		assertEquals("http://127.0.0.1/a.mp3", audio.getDataString());

		// Issue 6 has video but no audio, no wishlist row and no publisher site, so every
		// visibility check flips.
		AdvertisersActivity other = open(6);
		menu = menu(other);
		assertFalse(menu.findItem(R.id.mi_audio).isVisible());
		assertTrue(menu.findItem(R.id.mi_video).isVisible());
		assertFalse(menu.findItem(R.id.global_wishlist).isVisible());
		assertFalse(menu.findItem(R.id.mi_publisher_website).isVisible());
		shadowOf(other).clickMenuItem(R.id.mi_video);
		assertEquals("http://127.0.0.1/v.mp4", shadowOf(other).getNextStartedActivity().getDataString());
	}

	@Test
	public void backEndsWithTheIssueAndPage() throws Exception {
		AdvertisersActivity a = open(5);
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("issueId", 0));
		assertEquals(501, shadowOf(a).getResultIntent().getIntExtra("pageId", 0));
	}

	@Test
	public void navigatorHidesAfterTheDelayAndATapShowsIt() throws Exception {
		AdvertisersActivity a = open(5);
		PageNavigator nav = (PageNavigator) a.findViewById(R.id.advertisers_buttons);
		// The portrait auto-hide delay is more than 2900 ms and at most 3100 ms: the navigator is
		// still visible after the first wait and gone after the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertEquals(View.VISIBLE, nav.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.GONE, nav.getVisibility());
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A 100-pixel drag is not taken as a tap and leaves the navigator hidden; the down/up pair
		// in one place afterwards shows it again.
		for (int i = 0; i < 5; i++) a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10 + i * 20, 10, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 110, 10, 0));
		assertEquals(View.GONE, nav.getVisibility());
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(View.VISIBLE, nav.getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void navigatorStaysWhenItsOrientationDelayIsShort() throws Exception {
		AdvertisersActivity a = open(5);
		// In landscape the navigator is still visible after five seconds of idle time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(View.VISIBLE, a.findViewById(R.id.advertisers_buttons).getVisibility());
	}
}
