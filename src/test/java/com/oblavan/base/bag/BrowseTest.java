/*
 * Plays the demo to its bag tab and walks through it: each kind of row opens its own view, the
 * tutorial keeps its gallery through recreation, a drawer item shows its object, and a keyword
 * search is run first needing every keyword, then any. The Bag helpers do the tapping, and
 * root(false) brings the flipper back to the top list between rows.
 */
package com.oblavan.base.bag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.oblavan.base.AppManager;
import com.oblavan.base.BagActivity;
import com.oblavan.base.components.ShowViewAcitivity;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.components.objects.HtmlObjectView;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.BagObject;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The bag's rows open their objects; the search bar finds objects by all or by any keyword. */
public class BrowseTest extends AppTest {

	@Test
	public void opensEachKindOfObject() {
		BagActivity bag = Bag.open();
		assertTrue(Bag.tap(bag, "Welcome letter") instanceof HtmlObjectView);
		bag.getEngineFlipperFragment().root(false);
		// Contacts and Favourites open nested lists, and their row counts come from the demo
		// circuit's data.
		assertEquals(4, ((BagObjectsView) Bag.tap(bag, "Contacts")).bagListView.getCount());
		bag.getEngineFlipperFragment().root(false);
		assertEquals(3, ((BagObjectsView) Bag.tap(bag, "Favourites")).bagListView.getCount());
		bag.getEngineFlipperFragment().root(false);
		assertTrue(Bag.tap(bag, "The clock clue") instanceof RiddleView);
		bag.getEngineFlipperFragment().root(false);
		assertTrue(Bag.tap(bag, "Harbour walk") instanceof GameView);
		bag.getEngineFlipperFragment().root(false);
		Bag.tap(bag, "How to play");
		// The tutorial row starts an activity instead of flipping the bag view, so it is taken
		// from the queue of started activities.
		Activity tutorial = Host.startNext();
		assertTrue(tutorial instanceof ShowViewAcitivity);
		OfflineMapGallery gallery = Host.find(tutorial.getWindow().getDecorView(), OfflineMapGallery.class);
		assertTrue(gallery != null);
		// Turned, the screen is rebuilt with the same gallery.
		tutorial.recreate();
		Host.idle(100);
		// The gallery found before recreate must still be attached afterwards, which a newly built
		// gallery would not show.
		assertTrue(gallery.isAttachedToWindow());
		// The menu box "Letter" is a drawer item that shows its object.
		Bag.menu("Letter");
		Activity box = Host.startNext();
		assertTrue(Host.find(box.getWindow().getDecorView(), HtmlObjectView.class) != null);
	}

	/**
	 * Types the keys into the root list's search field and fires the search action. The search
	 * swaps the list's adapter, so a different adapter object marks the results as ready, and the
	 * titles are then read from that same ListView. The wait's outcome is not asserted, so a
	 * timeout leaves the old rows to be read.
	 */
	private static List<String> search(BagActivity bag, String keys) {
		BagObjectsView root = (BagObjectsView) Bag.flipper(bag).getChildAt(0);
		ListView before = root.bagListView;
		Object adapter = before.getAdapter();
		android.widget.EditText field = Host.find(root, android.widget.EditText.class);
		field.setText(keys);
		field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		Host.waitFor(() -> before.getAdapter() != adapter, 20000);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < before.getCount(); i++) {
			titles.add(((BagObject) before.getItemAtPosition(i)).title);
		}
		return titles;
	}

	@Test
	public void searchesWithAllOrAnyKeywords() {
		BagActivity bag = Bag.open();
		// The keys differ in case and order from the titles, yet both tile pieces match.
		assertEquals(List.of("Tile piece A", "Tile piece B"), search(bag, "PIECE tile"));
		// With this static flag false, an object needs only one keyword, so the search widens to
		// titles holding either word; containsAll leaves order and extra rows free.
		AppManager.BAG_SEARCH_RETURNS_OBJECTS_CONTAINING_ALL_KEYWORDS = false;
		List<String> any = search(bag, "piece tile");
		assertTrue(any.toString(), any.containsAll(List.of("Broken tile", "Tile piece A", "Tile piece B", "Puzzle pieces")));
	}
}
