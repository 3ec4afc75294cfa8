/*
 * Drives riddle 6 through the shared answer helper to its web page, then gives the page's bridge a
 * failing result and then a passing one, checking the dialog each result raises and that the
 * riddle ends concluded.
 */
package com.oblavan.base.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.oblavan.base.Settings;
import com.oblavan.base.components.riddles.WebAnswerActivity;
import com.oblavan.base.components.riddles.WebAnswerJavascriptInterface;

import org.junit.Test;

/** The web answer page (type 8) of riddle 6; the page's JeuDePiste.webResult gives the answer. */
public class WebAnswerTest extends AnswerTest {

	/**
	 * Checks that the page loaded the circuit's answer URL before returning the bridge registered
	 * as JeuDePiste, so a wrong page fails here rather than at the result call.
	 */
	private static WebAnswerJavascriptInterface bridge(Activity page) {
		WebView web = (WebView) page.findViewById(Settings.getResourceId("jdp_webanswerview"));
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/upload/c9001/web/answer.html?game=9001"));
		return (WebAnswerJavascriptInterface) shadowOf(web).getJavascriptInterface("JeuDePiste");
	}

	@Test
	public void pageResultAnswersTheRiddle() {
		Activity page = answer("Web page", 0, WebAnswerActivity.class);
		bridge(page).webResult("KO");
		assertTrue(page.isFinishing());
		// Wrong: the message offers Retry, which opens the page again.
		assertEquals("The page says no.", confirm());
		// The retry starts a fresh page activity, and next() passes over any other started screens
		// to create it.
		page = next(WebAnswerActivity.class);
		bridge(page).webResult("OK");
		assertTrue(page.isFinishing());
		assertEquals("The page says yes.", confirm());
		assertTrue(Settings.getInstance().playedCircuit.controller.getRiddleWithId(6).controller.isConcluded());
	}
}
