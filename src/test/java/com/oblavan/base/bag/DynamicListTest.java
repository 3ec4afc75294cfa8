package com.oblavan.base.bag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.oblavan.base.BagActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.NavBarView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.gamelogic.DynamicListManager;
import com.oblavan.stubserver.GameServer;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Timer;

/** An object toggled in and out of the dynamic list "My list", the list exported, its logs sent. */
public class DynamicListTest extends AppTest {

	private static List<?> queue() {
		return ReflectionHelpers.getField(DynamicListManager.getInstance(), "logstoBeSent");
	}

	@Test
	public void togglesExportsAndSendsLogs() {
		BagActivity bag = Bag.open();
		BagObject myList = Settings.getInstance().playedCircuit.controller.getObjectWithId(28);
		// The singleton outlives earlier tests in this JVM: their logs and requests are not this app's.
		queue().clear();
		ReflectionHelpers.setField(DynamicListManager.getInstance(), "currentlySentLogs", null);
		// Nor is its minute's timer: this test ticks by itself.
		Timer timer = ReflectionHelpers.getField(DynamicListManager.getInstance(), "tickTimer");
		if (timer != null) {
			timer.cancel();
		}
		Bag.tap(bag, "Welcome letter");
		View toggle = Host.find(bag.getWindow().getDecorView(), NavBarView.class).getFirstButtonWithTag("dynamiclist28");
		toggle.performClick();
		assertEquals(0, DynamicListManager.getInstance().getListObjects(myList).size());
		assertEquals(1, queue().size());
		toggle.performClick();
		// Toggled twice, the list is as before; only the last change waits to be sent.
		assertEquals(List.of(Settings.getInstance().playedCircuit.controller.getObjectWithId(7)), DynamicListManager.getInstance().getListObjects(myList));
		assertEquals(1, queue().size());
		assertEquals(1, ((DynamicListManager.DynamicListLog) queue().get(0)).action);
		Bag.menu("My places");
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("Letter", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("My list", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The minute's tick posts the logs; the server records them and answers OK, and they are dropped.
		GameServer server = Host.server();
		ReflectionHelpers.callInstanceMethod(DynamicListManager.getInstance(), "tick");
		assertTrue(Host.waitFor(() -> queue().isEmpty(), 20000));
		assertEquals("[7]", server.dynLists.values().iterator().next().toString());
	}
}
