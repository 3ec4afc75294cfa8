/*
 * Puts a picture behind the audio player's controls and lets a MediaController drive playback,
 * with the controller's start mapped onto the inherited play.
 */
package com.oblavan.base.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.MediaController;

/**
 * AudioPlayerCustomView with a picture behind its controls, driven through MediaPlayerControl
 * like a VideoView.
 */
public class AudioPlayerView extends AudioPlayerCustomView implements MediaController.MediaPlayerControl {

	private ImageView imageView;

	public AudioPlayerView(Context context) {
		super(context);
	}

	public AudioPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageDrawable(Drawable drawable) {
		if (imageView == null) {
			imageView = new ImageView(getContext());
			// Index 0 makes the image the first child, so it is drawn beneath the controls; it is
			// created only on the first call.
			addView(imageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		imageView.setImageDrawable(drawable);
	}

	public void setMediaController(MediaController controller) {
		// The controller then calls back this view's MediaPlayerControl methods.
		controller.setMediaPlayer(this);
	}

	@Override
	public void start() {
		play();
	}
}
