package com.oblavan.base.answers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.oblavan.base.EngineActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity.DrawerMenuItem;
import com.oblavan.base.components.riddles.RiddleJavascriptInterface;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The demo circuit played from the portal; a riddle opened from the drawer's riddles list and answered. */
public abstract class AnswerTest extends AppTest {

	protected EngineActivity engine;

	/** Opens the riddle titled title and presses its answer button index; returns the screen of that type it starts. */
	protected <T extends Activity> T answer(String title, int index, Class<T> screenType) {
		if (engine == null) {
			engine = (EngineActivity) Host.play(Host.launch(), "Demo trail");
		}
		engine.showRiddlesMenu();
		ListView list = (ListView) engine.findViewById(Settings.getResourceId("jdp_side_drawer"));
		ListAdapter items = list.getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((DrawerMenuItem) items.getItem(i)).text.equals(title)) {
				list.performItemClick(null, i, i);
			}
		}
		Host.idle(1000);
		WebView page = Host.find(Host.find(engine.getWindow().getDecorView(), RiddleView.class), WebView.class);
		((RiddleJavascriptInterface) shadowOf(page).getJavascriptInterface("JeuDePiste")).answer(index);
		Host.idle(100);
		T screen = next(screenType);
		Host.idle(300);
		return screen;
	}

	/** The next activity of that type the app started, created; others started before it are passed over. */
	protected static <T extends Activity> T next(Class<T> type) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (i.getComponent().getClassName().equals(type.getName())) {
				return type.cast(Host.startActivity(i));
			}
		}
		return null;
	}

	/** The message of the latest dialog, after pressing its positive button. */
	protected static String confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		return message;
	}
}
