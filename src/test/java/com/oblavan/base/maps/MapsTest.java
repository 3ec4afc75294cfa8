package com.oblavan.base.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.oblavan.base.AppManager;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.Mapv2SearchActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.imagezoom.LocationImageView;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.components.objects.HtmlObjectView;
import com.oblavan.base.components.riddles.AnswerLocationCompassActivity;
import com.oblavan.base.components.riddles.RiddleJavascriptInterface;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Maps and location, with Robolectric's LocationManager as the GPS. */
public class MapsTest extends AppTest {

	static Location fix(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static void gps(Location l) {
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Host.idle(300);
	}

	static CircuitRiddle riddle(int id) {
		return Settings.getInstance().playedCircuit.controller.getRiddleWithId(id);
	}

	/** Opens the riddle's page and taps its first answer button; returns the answer screen it starts. */
	static Activity answer(Activity engine, int riddleId) {
		View screen = engine.getWindow().getDecorView();
		RiddleView shown = Host.find(screen, RiddleView.class);
		assertTrue(Settings.getInstance().showRiddle(riddleId));
		assertTrue(Host.waitFor(() -> Host.find(screen, RiddleView.class) != shown, 20000));
		WebView page = Host.find(Host.find(screen, RiddleView.class), WebView.class);
		((RiddleJavascriptInterface) shadowOf(page).getJavascriptInterface("JeuDePiste")).answer(0);
		Host.idle(300);
		return Host.startNext();
	}

	static AlertDialog okLatestDialog(String message) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(d);
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(1500);
		return d;
	}

	static GoogleMap map(Activity a) {
		return ((MapFragment) a.getFragmentManager().findFragmentById(Settings.getResourceId("jdp_mapfragmentv2"))).getMap();
	}

	static Marker markerAt(GoogleMap map, double lat, double lon) {
		for (Marker m : map.getMarkers()) {
			LatLng p = m.getOptions().getPosition();
			if (Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lon) < 1e-6) {
				return m;
			}
		}
		return null;
	}

	/** The view with that tag, also inside tab contents (which findViewWithTag does not enter). */
	static View tagged(View v, String tag) {
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = tagged(((ViewGroup) v).getChildAt(i), tag);
			if (found != null) {
				return found;
			}
		}
		return tag.equals(v.getTag()) ? v : null;
	}

	static View tagged(Activity a, String tag) {
		return tagged(a.getWindow().getDecorView(), tag);
	}

	/** The demo's engine, once the tutorial it offers at first start is left aside. */
	static Activity play() {
		Activity engine = Host.play(Host.launch(), "Demo trail");
		Host.idle(500);
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		return engine;
	}

	/** The game map shows the annotations and the player; an info window opens its object; recentre. */
	@Test
	public void gameMap() {
		Activity engine = play();
		// With no map, the map button shows "map unavailable"; back hides it.
		BagObject gameMap = Settings.getInstance().playedCircuit.controller.map;
		Settings.getInstance().playedCircuit.controller.map = null;
		tagged(engine, "gomap").performClick();
		Host.idle(500);
		engine.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(((EngineActivity) engine).getMapFragment());
		// Turned, the engine is rebuilt with the message's fragment.
		engine.recreate();
		Host.idle(500);
		engine = Settings.getInstance().engineActivity;
		View message = engine.getFragmentManager().findFragmentByTag("FragmentNoMap").getView();
		assertEquals(Settings.getString("jdp_MapUnavailable"),
				((TextView) message.findViewById(Settings.getResourceId("jdp_bigmessage"))).getText().toString());
		Settings.getInstance().playedCircuit.controller.map = gameMap;
		gps(fix(48.8600, 2.3400, 10));
		tagged(engine, "gomap").performClick();
		Host.idle(500);
		GoogleMap map = map(engine);
		// Annotations 10, 11 and 13, and the player's position.
		assertTrue(Host.waitFor(() -> map.getMarkers().size() == 4, 20000));
		assertNotNull(markerAt(map, 48.8600, 2.3400));
		gps(fix(48.8700, 2.3500, 10));
		assertNotNull(markerAt(map, 48.8700, 2.3500));
		engine.findViewById(Settings.getResourceId("jdp_mypositionbutton")).performClick();
		assertEquals(48.87, map.getCameraPosition().target.latitude, 1e-6);
		markerAt(map, 48.8611, 2.3364).showInfoWindow();
		assertTrue(map.clickInfoWindow());
		Host.idle(1000);
		assertNotNull(Host.find(engine.getWindow().getDecorView(), HtmlObjectView.class));
	}

	/** The GPS answer warns when location is off, waits on an uncertain fix, and is right inside the goal. */
	@Test
	public void gpsAnswer() {
		Activity engine = play();
		LocationManager lm = (LocationManager) engine.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals(null, answer(engine, 2));
		assertEquals(Settings.getString("jdp_LocationOff"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Activity screen = answer(engine, 2);
		// 120 m from the goal (50 m) with 100 m accuracy: uncertain, the distance is shown.
		gps(fix(48.8584 + 120 / 111195.0, 2.2945, 100));
		assertFalse(screen.isFinishing());
		assertTrue(Host.texts(screen.getWindow().getDecorView()).contains("120 m"));
		gps(fix(48.8584, 2.2946, 10));
		assertTrue(screen.isFinishing());
		okLatestDialog("You made it!");
		assertTrue(riddle(2).controller.isConcluded());
	}

	/** The compass points to the goal while far, the Submit of a far fix is wrong, arriving is right. */
	@Test
	public void compassAnswer() {
		Activity engine = play();
		AnswerLocationCompassActivity screen = (AnswerLocationCompassActivity) answer(engine, 5);
		Location far = fix(48.8500, 2.3376, 10);
		gps(far);
		assertFalse(screen.isFinishing());
		Location goal = riddle(5).answers.get(0).controller.getGoalLocations().get(0);
		assertEquals(far.bearingTo(goal), lastImage(screen.getWindow().getDecorView()).getRotation(), 0.01);
		SeekBar slide = screen.findViewById(Settings.getResourceId("jdp_seek"));
		shadowOf(slide).getOnSeekBarChangeListener().onProgressChanged(slide, 95, true);
		// The menu, cancelled, opens again on the next slide.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		menu.cancel();
		Host.idle(100);
		shadowOf(slide).getOnSeekBarChangeListener().onProgressChanged(slide, 95, true);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != menu);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(screen.isFinishing());
		okLatestDialog("Keep looking.");
		assertFalse(riddle(5).controller.isConcluded());
		screen = (AnswerLocationCompassActivity) answer(engine, 5);
		gps(fix(48.8606, 2.3376, 10));
		okLatestDialog("Found!");
		assertTrue(riddle(5).controller.isConcluded());
	}

	static ImageView lastImage(View v) {
		ImageView found = v instanceof ImageView && v.getVisibility() == View.VISIBLE ? (ImageView) v : null;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageView child = lastImage(((ViewGroup) v).getChildAt(i));
			found = child != null ? child : found;
		}
		return found;
	}

	/** Reaching the zone shows its text once and unlocks its riddle. */
	@Test
	public void zoneUnlocksItsRiddleOnce() {
		Activity engine = play();
		assertTrue(riddle(21).controller.isLocked());
		Activity screen = answer(engine, 14);
		gps(fix(48.8530, 2.3499, 10));
		AlertDialog zone = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		gps(fix(48.8531, 2.3499, 10));
		assertTrue(zone == ShadowAlertDialog.getLatestDialog());
		okLatestDialog("The cathedral zone opens the last riddle.");
		assertTrue(screen.isFinishing());
		// The riddle concludes, and gives its unlock, on a timer of its own.
		assertTrue(Host.waitFor(() -> !riddle(21).controller.isLocked(), 20000));
		assertTrue(riddle(14).controller.isConcluded());
	}

	/** After riddle 4 the map is the offline map, with the player's position and the maps menu. */
	@Test
	public void offlineMaps() {
		Activity engine = play();
		answer(engine, 4);
		assertTrue(Host.waitFor(() -> Settings.getInstance().playedCircuit.controller.offlineMaps.size() == 2, 20000));
		tagged(engine, "gomap").performClick();
		Host.idle(1000);
		OfflineMapGallery gallery = Host.find(engine.getWindow().getDecorView(), OfflineMapGallery.class);
		assertNotNull(gallery);
		gps(fix(48.8550, 2.3500, 10));
		LocationImageView player = player(gallery);
		assertEquals(View.VISIBLE, player.getVisibility());
		gps(fix(48.8700, 2.3500, 10));
		assertEquals(View.INVISIBLE, player.getVisibility());
		tagged(engine, "mapsbutton").performClick();
		ListView menu = engine.findViewById(Settings.getResourceId("jdp_side_drawer"));
		assertEquals(2, menu.getAdapter().getCount());
		menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
		Host.idle(1000);
		assertEquals(1, gallery.getCurrentIndex());
	}

	static LocationImageView player(View v) {
		if (v instanceof LocationImageView && ((LocationImageView) v).annotation == null) {
			return (LocationImageView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			LocationImageView p = player(((ViewGroup) v).getChildAt(i));
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	/** The portal's map shows the server's games; an info window opens the game's page. */
	@Test
	public void searchMap() {
		TabActivity portal = (TabActivity) Host.launch();
		tagged(portal, "circuitsmapbutton").performClick();
		Host.idle(500);
		Mapv2SearchActivity search = (Mapv2SearchActivity) portal.getLocalActivityManager().getCurrentActivity();
		GoogleMap map = map(search);
		assertTrue(Host.waitFor(() -> markerAt(map, 43.2951, 5.3740) != null, 20000));
		markerAt(map, 43.2951, 5.3740).showInfoWindow();
		assertTrue(map.clickInfoWindow());
		ShadowLooper.runUiThreadTasks();
		assertTrue(Host.texts(Host.find(search.getWindow().getDecorView(), GameView.class)).contains("Harbour walk"));
	}

	/** isCorrectLocation: inside a goal, clearly outside every goal, and uncertain when the radii overlap. */
	@Test
	public void correctLocation() {
		RiddleAnswer answer = new RiddleAnswer(null);
		answer.correctAnswers.add("48.8584|2.2945|50");
		answer.correctAnswers.add("48.8700|2.2945|10");
		double metre = 1 / 111195.0;
		assertEquals(1, answer.controller.isCorrectLocation(fix(48.8584 + 30 * metre, 2.2945, 100)));
		assertEquals(0, answer.controller.isCorrectLocation(fix(48.8584 + 80 * metre, 2.2945, 40)));
		assertEquals(-1, answer.controller.isCorrectLocation(fix(48.8584 + 200 * metre, 2.2945, 40)));
		// Clearly out of the first goal but uncertain for the second.
		assertEquals(0, answer.controller.isCorrectLocation(fix(48.8700 - 30 * metre, 2.2945, 40)));
	}

	/** isBetterLocation: newer, more accurate and other-provider fixes. */
	@Test
	public void betterLocation() {
		Location best = fix(48.85, 2.35, 50);
		Location later = fix(48.85, 2.35, 500);
		later.setTime(best.getTime() + 3 * 60000);
		assertTrue(AppManager.isBetterLocation(later, best));
		assertFalse(AppManager.isBetterLocation(best, later));
		Location sharper = fix(48.85, 2.35, 20);
		sharper.setTime(best.getTime() - 60000);
		assertTrue(AppManager.isBetterLocation(sharper, best));
		Location newer = fix(48.85, 2.35, 150);
		newer.setTime(best.getTime() + 1000);
		assertTrue(AppManager.isBetterLocation(newer, best));
		newer.setProvider(LocationManager.NETWORK_PROVIDER);
		assertFalse(AppManager.isBetterLocation(newer, best));
		// The running app keeps the better of the device's fixes (the GPS gives one every 30 s).
		gps(best);
		Location vague = fix(48.86, 2.36, 900);
		vague.setTime(best.getTime() + 1000);
		vague.setElapsedRealtimeNanos(31000000000L);
		gps(vague);
		assertEquals(best, AppManager.getInstance().currentBestLocation);
		later.setElapsedRealtimeNanos(62000000000L);
		gps(later);
		assertEquals(later, AppManager.getInstance().currentBestLocation);
	}
}
