package com.oblavan.base.bag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.webkit.WebView;
import android.widget.VideoView;

import com.oblavan.base.BagActivity;
import com.oblavan.base.components.AudioPlayerActivity;
import com.oblavan.base.components.AudioPlayerCustomView;
import com.oblavan.base.components.AudioPlayerView;
import com.oblavan.base.components.MediaPlayerActivity;
import com.oblavan.base.components.objects.HtmlObjectJavascriptInterface;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A bag page's sound plays in the audio player dialog and its video in the media player. */
public class MediaTest extends AppTest {

	@Test
	public void playsSoundAndVideoOfAPage() {
		// Robolectric's media player knows every source as one second long.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		BagActivity bag = Bag.open();
		WebView page = Host.find(Bag.tap(bag, "Welcome letter"), WebView.class);
		HtmlObjectJavascriptInterface bridge = (HtmlObjectJavascriptInterface) shadowOf(page).getJavascriptInterface("JeuDePiste");
		bridge.playSound("c9001/bell.mp3");
		Host.idle(1500);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		AudioPlayerCustomView player = Host.find(dialog.getWindow().getDecorView(), AudioPlayerCustomView.class);
		assertTrue(player.isPlaying());
		Host.idle(1500);
		assertFalse(player.isPlaying());
		dialog.dismiss();

		bridge.video("c9001/clip.mp4");
		Host.idle(100);
		Activity video = Host.startNext();
		assertTrue(video instanceof MediaPlayerActivity);
		assertNotNull(Host.find(video.getWindow().getDecorView(), VideoView.class));

		// The full-screen sound player (its playSound has no caller in the tree): the layout's player plays.
		AudioPlayerActivity.playSound("c9001/bell.mp3");
		Activity sound = Host.startNext();
		Host.idle(1100);
		assertTrue(Host.find(sound.getWindow().getDecorView(), AudioPlayerView.class).isPlaying());
	}
}
