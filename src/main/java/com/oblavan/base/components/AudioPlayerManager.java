/*
 * Shows a bottom-anchored dialog that plays one sound file through an AudioPlayerCustomView, with
 * two buttons that switch the sound between the loudspeaker and the earpiece. playSound builds the
 * view, buttons and dialog, so it must run before UpdateButtonState, FORCE_AUDIO_MODE_NORMAL or
 * soundCompleted, which all use what it creates. While the dialog is open, the custom view holds a
 * back reference to this manager. Dismissing or cancelling the dialog both lead to onDestroy,
 * which stops playback, drops that reference and calls audioPlayerManagerListener.soundOver at
 * most once per dialog.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;

//------------------------------------------------------------------------------------------------------------------------------------
/**
 * 
 * An audio player manager to encapsulate the custom alert dialog used to play
 * sound with earpiece mode. 
 * 
 */
public class AudioPlayerManager
{
	//--------------------------------------------------------------------------------------------------------------------------------
	AudioPlayerCustomView audioView;
	/**
	 * Exactly one of these shows the selected stroke at a time, following the view's current audio
	 * mode.
	 */
	ImageButton audioRouteEar, audioRouteSpeaker;
	/**
	 * Fixed at construction; when true, soundCompleted closes the dialog.
	 */
	protected boolean	dismissPopupWhenSoundDone;
    /**
     * Optional callback; soundOver fires whenever the dialog closes, whether by dismissal, cancel
     * or soundCompleted.
     */
    public 	AudioPlayerManagerListener audioPlayerManagerListener = null;
	/**
	 * Null until playSound inflates it; FORCE_AUDIO_MODE_NORMAL looks up the button bar inside it.
	 */
	View dialogCustomView = null;
	/**
	 * Non-null only while a dialog is open; onDestroy sets it to null, so repeated teardown and
	 * late soundCompleted calls do nothing.
	 */
	protected AlertDialog audioDialog;

	
	//--------------------------------------------------------------------------------------------------------------------------------
	public AudioPlayerManager(boolean dismissPopupWhenSoundDone_)
	{
		dismissPopupWhenSoundDone = dismissPopupWhenSoundDone_;
	}

	//--------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Play sound in a dialog.
	 */
	public void playSound(String soundURL, Activity activity, boolean showTranslucentBlackBackground) {
		// open the player in a dialog
		dialogCustomView = activity.getLayoutInflater().inflate(Settings.getLayoutId("jdp_audioplayer"), null);

		// hide buttons if necessary
		if (AppManager.getInstance().forceAudioModeNormal) {
			// INVISIBLE rather than GONE, so the hidden button bar still takes up its space in the
			// layout.
			dialogCustomView.findViewById(Settings.getResourceId("jdp_audiobuttons")).setVisibility(View.INVISIBLE);
		}

		// setup audio view
		audioView = ((AudioPlayerCustomView)dialogCustomView.findViewById(Settings.getResourceId("jdp_audioview")));
		// The app's default route is applied before the path is set and before playback starts.
		audioView.changeAudioMode(AppManager.getInstance().defaultAudioMode());
		audioView.setAudioPath("content://"+AppManager.PACKAGE_BASE+Settings.getInstance().getFilesDirectory(soundURL));

		audioView.requestFocus();
		// Playback is posted to the view's queue and runs one second later, after the dialog below
		// has been created and shown.
		audioView.postDelayed(new Runnable(){
			@Override
			public void run () {
				audioView.play();
			}
		},1000); // start playing after a short delay

		// Back reference from the view to this manager; onDestroy clears it.
		audioView.audioPlayerManagerToWarn = this;

		// setup audio button state
		audioRouteSpeaker = (ImageButton)dialogCustomView.findViewById(Settings.getResourceId("jdp_audiospeakerbutton"));
		audioRouteSpeaker.setImageResource(Settings.getDrawableId("jdp_speaker"));
		audioRouteSpeaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the route that is already active does nothing; only a real change
				// switches the mode and repaints the buttons.
				if (!audioView.isAudioModeStreamMusic()) {
					audioView.changeAudioMode(AudioManager.STREAM_MUSIC);
					UpdateButtonState();
				}
			}
		});
		audioRouteEar = (ImageButton)dialogCustomView.findViewById(Settings.getResourceId("jdp_audioearbutton"));
		audioRouteEar.setImageResource(Settings.getDrawableId("jdp_ear"));
		audioRouteEar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioView.isAudioModeStreamMusic()) {
					// The earpiece route is chosen by passing AudioManager.MODE_NORMAL; any mode
					// other than the music stream shows as earpiece in UpdateButtonState.
					audioView.changeAudioMode(AudioManager.MODE_NORMAL);
					UpdateButtonState();
				}
			}
		});
		// Paints the starting selection to match the mode set earlier in this method.
		UpdateButtonState();
		// setup dialog
		audioDialog = new
				AlertDialog.Builder(activity)
				.setView(dialogCustomView)
				.create();
		// The window is adjusted after create() and before show(): it sits at the bottom and fills
		// the parent.
		Window window = audioDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		// With no dim, the activity behind shows through unchanged.
		if (!showTranslucentBlackBackground)
			window.setDimAmount(0.0f);
		window.setLayout(android.view.WindowManager.LayoutParams.FILL_PARENT, android.view.WindowManager.LayoutParams.FILL_PARENT);
		audioDialog.setTitle(null);
		audioDialog.setCancelable(true);
		// Cancel and dismiss both call onDestroy, and a cancelled dialog is dismissed too; the
		// null check in onDestroy turns the second call into a no-op.
		audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onDestroy();
			}
		});
		audioDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onDestroy();
			}
		});
		audioDialog.show();
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Button visual state update
	 */
	protected void UpdateButtonState() {
		// The selection follows the view's actual mode, not the button that was last clicked.
		if (audioView.isAudioModeStreamMusic()) {
			buttonState(audioRouteSpeaker, 1);
			buttonState(audioRouteEar, 0);
			audioRouteSpeaker.invalidate();
			audioRouteEar.invalidate();
		}
		else {
			buttonState(audioRouteSpeaker, 0);
			buttonState(audioRouteEar, 1);
			audioRouteSpeaker.invalidate();
			audioRouteEar.invalidate();
		}
	}

	
	//--------------------------------------------------------------------------------------------------------------------------------
	protected void buttonState(ImageButton button, int state) {
		// State 0 gives a zero-width stroke (unselected); any other value gives a 5-pixel stroke
		// (selected). Both use the same vertical gradient, and each call allocates a new drawable.
		if (state == 0) {
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0xffdddddd,0xffffffff});
			gd.setStroke(0, 0xffffffff);
			button.setBackgroundDrawable(gd);
		}
		else {
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {0xffdddddd,0xffffffff});
			gd.setStroke(5, 0xFF3377FF);
			button.setBackgroundDrawable(gd);
		}
	}	

	//--------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Stops playback and notifies the listener once the dialog is closed.
	 */
	protected void onDestroy() {
		if (audioDialog == null)
			return;
		// The field is cleared first, so a second call from the cancel-then-dismiss sequence
		// returns at the check above.
		audioDialog = null;
		audioView.stopPlayback();
		audioView.audioPlayerManagerToWarn = null;
		if (audioPlayerManagerListener!=null) {
			audioPlayerManagerListener.soundOver();
		}
	}

	//--------------------------------------------------------------------------------------------------------------------------------
	public void FORCE_AUDIO_MODE_NORMAL() {
		// The app-wide flag also hides the buttons in every later playSound call; the current
		// audio mode is not changed here.
		AppManager.getInstance().forceAudioModeNormal = true;
		dialogCustomView.findViewById(Settings.getResourceId("jdp_audiobuttons")).setVisibility(View.INVISIBLE);
	}

	//--------------------------------------------------------------------------------------------------------------------------------
	public void soundCompleted() {
		// Dismissing runs the dismiss listener, which calls onDestroy and then soundOver.
		if (dismissPopupWhenSoundDone && audioDialog != null)
			audioDialog.dismiss();
	}
}
