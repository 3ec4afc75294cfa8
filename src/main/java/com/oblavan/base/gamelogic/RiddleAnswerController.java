/*
 * Tracks one player's progress on a single riddle answer and drives the whole answering flow for
 * it. answerButtonClicked picks an input path by answer type: an inline text or choice dialog, a
 * dedicated activity, an AR launch or an immediate result. Results come back through rightAnswer,
 * wrongAnswer or webResult, which count attempts, show a plain or "advanced" popup, and then hand
 * off to the proceed methods that close the answer, notify the riddle controller and fire
 * ANSWER_OVER_INTENT. The over, attempts, points, answerTestTime and state counters are shared by
 * all of these steps, and writeExternal/readExternal persist them in a fixed order. pendingDialog
 * always refers to the dialog currently on screen, so dismissUI can close it.
 */
package com.oblavan.base.gamelogic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Vibrator;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.Settings;
import com.oblavan.base.components.WaitingView;
import com.oblavan.base.components.objects.OverlayCameraObjectActivity;
import com.oblavan.base.components.panorama.PanoramaCalibrageActivity;
import com.oblavan.base.components.riddles.AnswerLocationActivity;
import com.oblavan.base.components.riddles.AnswerLocationCompassActivity;
import com.oblavan.base.components.riddles.AnswerLocationUnlockActivity;
import com.oblavan.base.components.riddles.ClickableImageAnswerActivity;
import com.oblavan.base.components.riddles.ClickableImageController;
import com.oblavan.base.components.riddles.ClickableSimpleImageAnswerActivity;
import com.oblavan.base.components.riddles.ColouringAnswerActivity;
import com.oblavan.base.components.riddles.DynPuzzleAnswerActivity;
import com.oblavan.base.components.riddles.MemoryAnswerActivity;
import com.oblavan.base.components.riddles.PuzzleAnswerActivity;
import com.oblavan.base.components.riddles.WebAnswerActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.qualcomm.vuforia.Vec2F;
import com.qualcomm.vuforia.samples.VideoPlayback.app.VideoPlayback.VideoPlayback;

import common.utils.MeasureUtils;
import common.utils.Misc;
import common.utils.Point2D;
import common.utils.Strings;

import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the five counters written in writeExternal are persisted; answer, pendingDialog and the
 * zoneRects cache live only in memory.
 */
public class RiddleAnswerController implements Externalizable
{
	private static final long	serialVersionUID	= 1;
	
	/**
	 * NONE skips every popup and goes straight to the outcome. POPUP_RETRY offers a Retry button
	 * that reopens the answer input. POPUP_INFO only shows the message while attempts remain.
	 */
	public enum WrongUserInterfaceType
	{
		NONE, POPUP_RETRY, POPUP_INFO
	};
	
	/**
	 * Zero or less means the answer is still open. The proceed methods set it to 1 when the answer
	 * concludes, and both of them and isOpened check over <= 0, so any outcome after that is
	 * ignored.
	 */
	public int					over;
	
	/**
	 * Counts every right submission and every wrong one that comes without an error string;
	 * doesItRemainAttempts compares it with answer.maxAttempts.
	 */
	public int					attempts;
	
	/**
	 * Set to answer.pointsReward on the first right outcome and passed to answerOver; it stays 0
	 * when the answer closes because attempts ran out.
	 */
	public int					points;
	
	/**
	 * Epoch milliseconds of the last counted submission, passed to answerOver as the completion
	 * time.
	 */
	public long					answerTestTime;

	/**
	 * Free-form string persisted by writeExternal; a null value is written as an empty string.
	 */
	public String state;
	
	/**
	 * The dialog currently shown by this controller, or null; the dismiss listener installed in
	 * setPendingDialog clears it.
	 */
	private Dialog				pendingDialog	= null;
	
	// cached rectangles of the image map zones
	private ArrayList<RectF>	zoneRects		= null;
	/**
	 * Riddle answer definition whose type, correctAnswers, choices, description and maxAttempts
	 * drive every decision here.
	 */
	RiddleAnswer				answer;
		
	public RiddleAnswerController(RiddleAnswer answer)
	{
		this.answer = answer;
		defaults();
	}
	
	/**
	 * Leaves state untouched, so the constructor keeps state null until a replay reset or
	 * deserialization sets it.
	 */
	private void defaults()
	{
		points = 0;
		attempts = 0;
		over = 0;
		answerTestTime = 0;
	}
	
	/**
	 * Setting answer.maxAttempts to 0 makes doesItRemainAttempts always true and the attempts
	 * suffix empty, so a replayed riddle allows unlimited tries.
	 */
	public void resetForReplay()
	{
		this.answer.maxAttempts = 0;
		attempts = 0;
		points = 0;
		over = 0;
		state="";
	}
	
	/**
	 * Each correct answer is parsed as "lat|lon|accuracy"; the pipe is escaped because split takes
	 * a regex. For example "48.85|2.35|30" gives a goal with a 30 m radius. An entry with fewer
	 * than three fields or a non-number throws.
	 */
	public ArrayList<Location> getGoalLocations()
	{
		int nb = answer.correctAnswers.size();
		ArrayList<Location> locations = new ArrayList<Location>();
		for (int i = 0; i < nb; i++)
		{
			// lat | lon | accuracy
			String[] coordinates = answer.correctAnswers.get(i).split("\\|");
			Location location = new Location("");
			location.setLatitude(Double.parseDouble(coordinates[0]));
			location.setLongitude(Double.parseDouble(coordinates[1]));
			location.setAccuracy(Float.parseFloat(coordinates[2]));
			locations.add(location);
		}
		return locations;
	}
	
	/**
	 * Entries have six pipe-separated fields, and the fourth field names the riddle that the zone
	 * unlocks. Unlike getGoalLocations, the result is filtered against the circuit's current
	 * progress.
	 */
	public ArrayList<LocationUnlockZone> getOpenedGoalLocations()
	{
		int nb = answer.correctAnswers.size();
		ArrayList<LocationUnlockZone> locations = new ArrayList<LocationUnlockZone>();
		for (int i = 0; i < nb; i++)
		{
			// lat | lon | accuracy | riddle id | audio | text
			String[] coordinates = answer.correctAnswers.get(i).split("\\|");
			Location location = new Location("");
			location.setLatitude(Double.parseDouble(coordinates[0]));
			location.setLongitude(Double.parseDouble(coordinates[1]));
			location.setAccuracy(Float.parseFloat(coordinates[2]));
			LocationUnlockZone zone = new LocationUnlockZone();
			zone.location = location;
			zone.riddleId = Integer.parseInt(coordinates[3]);
			zone.audio = coordinates[4];
			zone.text = coordinates[5];
			// only zones of other riddles not concluded yet
			CircuitRiddle riddle = answer.circuitRiddle.circuit.controller.getRiddleWithId(zone.riddleId);
			// A zone is kept only if its riddle exists, is not concluded yet and is not the riddle
			// this answer belongs to.
			if (riddle != null && !riddle.controller.isConcluded() && riddle.ID != answer.circuitRiddle.ID)
				locations.add(zone);
		}
		return locations;
	}
	
	/**
	 * Returns 1 when the device is strictly inside the goal's accuracy radius, and -1 when it is
	 * farther than both accuracies added together. In between, the result is 0 (uncertain). With a
	 * goal accuracy of 30 and a device accuracy of 20, a distance of 25 gives 1, 40 gives 0 and 60
	 * gives -1.
	 */
	public static int match(Location l, Location lDevice)
	{
		float dist = l.distanceTo(lDevice);
		return dist < l.getAccuracy() ? 1 : (dist > l.getAccuracy() + lDevice.getAccuracy()) ? -1 : 0;
	}
	
	/**
	 * Returns 1 as soon as any goal matches. It returns -1 only when every goal reports -1, which
	 * includes an empty goal list, because allGoalsDone starts true. Any uncertain goal without a
	 * hit makes it 0.
	 */
	public int isCorrectLocation(Location l)
	{
		ArrayList<Location> goals = getGoalLocations();
		int toReturn = 0;
		int nb = goals.size();
		boolean done = false;
		boolean allGoalsDone = true;
		for (int i = 0; i < nb; i++)
		{
			Location goal = goals.get(i);
			int check = match(goal, l);
			if (check == 1)
			{
				done = true;
				toReturn = 1;
				break;
			}
			else
			{
				if (check != -1)
					allGoalsDone = false;
			}
		}
		if (!done && allGoalsDone)
		{
			toReturn = -1;
		}
		return toReturn;
	}
	
	/**
	 * The dialog must be non-null. The identity check in the listener stops an older dialog being
	 * dismissed late from clearing a newer dialog that has already replaced it.
	 */
	private void setPendingDialog(Dialog dialog)
	{
		pendingDialog = dialog;
		pendingDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (pendingDialog == dialog)
					pendingDialog = null;
			}
		});
	}
	
	/**
	 * Title gets the remaining-attempts suffix, so the player sees the count before submitting.
	 */
	private void answerWithTextEntry()
	{
		// launch an editbox dialog
		AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);
		
		alert.setTitle(answer.title + getAttemptsTextSuffix());
		alert.setMessage("");
		
		// Set an EditText view to get user input
		final EditText input = new EditText(Settings.getInstance().engineActivity);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		alert.setView(input);
		
		alert.setPositiveButton(Settings.getString("jdp_Submit"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The entry dialog is closed before evaluation, so the result popup opened by
				// rightAnswer or wrongAnswer becomes the new pendingDialog.
				dialog.cancel();
				String value = input.getText().toString();
				
				// A negative answer index makes the right message use description segment 0 and
				// the wrong message use segment 1.
				if (isCorrectTextAnswer(value))
					rightAnswer(true, false,-1);
				else
					wrongAnswer(true,-1);
			}
		});
		
		alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.cancel();
			}
		});
		
		final AlertDialog dialog = alert.show();
		setPendingDialog(dialog);
		
		// shows keyboard
		input.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
	}
	
	/**
	 * Closes only the dialog tracked in pendingDialog; dialogs created without setPendingDialog
	 * stay open.
	 */
	public void dismissUI()
	{
		if (pendingDialog != null)
			pendingDialog.dismiss();
	}

	/**
	 * Both sides are lowercased, trimmed and passed through Strings.removeAccents before an exact
	 * comparison against each correct answer. For example " Paris " matches a correct answer
	 * "paris". An empty correctAnswers list always gives false.
	 */
	private boolean isCorrectTextAnswer(String textAnswer)
	{
		// tester toutes les reponses
		String testText = Strings.removeAccents(textAnswer.toLowerCase().trim());
		int nb = answer.correctAnswers.size();
		for (int i = 0; i < nb; i++)
		{
			String correctText = Strings.removeAccents(answer.correctAnswers.get(i).toLowerCase().trim());
			if (correctText.equals(testText))
				return true;
		}
		return false;
	}
	
	/**
	 * Index 0 of the list is Cancel, and choice i sits at i + 1. Tapping index 2 with choices [A,
	 * B] selects B (choiceIndex 1); tapping Cancel gives -1 and does nothing. The choice index is
	 * forwarded so each choice can have its own description message.
	 */
	private void answerWithItemList()
	{
		// ask for a selection in the list
		final int nb = answer.choices.size();
		CharSequence[] items = new CharSequence[nb + 1]; // +1 : cancel
		String choice;
		
		items[0] = Settings.getString("jdp_Cancel");
		for (int i = 0; i < nb; i++)
		{
			choice = answer.choices.get(i);
			items[i + 1] = choice;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);
		// getAttemptsTTitle returns null when attempts are unlimited, so the generic prompt is
		// used instead.
		String title = getAttemptsTTitle();
		if (title == null)
			title = Settings.getString("jdp_MakeChoice");
		alert.setTitle (title );
		alert.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
				
				int choiceIndex = which - 1; // because of cancel item
				if (choiceIndex >= 0 && choiceIndex < nb)
				{
					String value = answer.choices.get(choiceIndex);
					if (isCorrectTextAnswer(value))
						rightAnswer(true, false,choiceIndex );
					else
						wrongAnswer(true, choiceIndex);
				}
			}
		});
		setPendingDialog(alert.show());
	}
	
	public void answerButtonClicked()
	{
		// already solved riddle that can always be retried: reset before replaying
		if (this.answer.circuitRiddle.controller.wasAlreadySolvedWhenStarted && this.answer.circuitRiddle.possibleRetry == 1)
		{
			this.resetForReplay();
		}
		
		switch (answer.type)
		{
			case RiddleAnswer.ANSWER_TYPE_TEXT_ENTRY :
				answerWithTextEntry();
				break;
			case RiddleAnswer.ANSWER_TYPE_GPS_POSITION :
				AnswerLocationActivity.launch(answer);
				break;
			case RiddleAnswer.ANSWER_TYPE_CHOICES :
				answerWithItemList();
				break;
			case RiddleAnswer.ANSWER_TYPE_NEXT :
				// showOnlyCustomUI is true here, so a popup appears only when description segment
				// 0 is non-blank; otherwise the answer concludes at once.
				rightAnswer(true, true,-1);
				break;
			case RiddleAnswer.ANSWER_TYPE_GPS_COMPASS : // boussole
				AnswerLocationCompassActivity.launch(answer);
				break;
			case RiddleAnswer.ANSWER_TYPE_BUY :
				answer.circuitRiddle.controller.tipDialog();
				break;
			case RiddleAnswer.ANSWER_TYPE_WEB :
				WebAnswerActivity.launch(answer);
				break;
			case RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE :
				ClickableImageAnswerActivity.launch(answer);
				break;
			case RiddleAnswer.ANSWER_TYPE_PUZZLE :
				PuzzleAnswerActivity.launch(answer);
				break;
			case RiddleAnswer.ANSWER_TYPE_SIMPLE_CLUE :
			{
				// Once the clue has been used, pressing again just shows the right message again
				// and changes no counters.
				if (this.over > 0)
				{
					String message = getRightAnswerMessage(-1);
					advancedBravoWrongPopupMsg(Settings.getInstance().engineActivity, message, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (dialog != null)
								dialog.cancel();
						}
					});
				}
				else
					rightAnswer(true, true,-1);
			}
				break;
			case RiddleAnswer.ANSWER_TYPE_AR_CHECK :
				this.launchAR();
				break;
			case RiddleAnswer.ANSWER_TYPE_PUZZLE_DYNAMIC : // DYN PUZZLE
				DynPuzzleAnswerActivity.launch(answer,true);
				break;
			case RiddleAnswer.ANSWER_TYPE_PARAMETER : // USER param -> dialog
				answerUserParam();
				break;
			case RiddleAnswer.ANSWER_TYPE_GPS_UNLOCK :
				AnswerLocationUnlockActivity.launch(answer);
				break;
			case RiddleAnswer.ANSWER_TYPE_ADVANCED_RA :
				this.launchAR();
				break;
			case RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_JSON : // panorama test
			{
				// The first correct answer carries the background description. A panorama opens
				// calibration with its JSON text, a simple image opens the simple clickable
				// activity, and any other background does nothing.
				String backgroundData =this.answer.correctAnswers.get(0);
				ClickableImageController controller = new ClickableImageController(backgroundData,"");
				if (controller.isPanorama())
				{
					String pd = ((JSONObject)controller.getBackground()).toString();
					PanoramaCalibrageActivity.playPanoramaCalibrage(pd,answer);
				}
				else
					if (controller.isSimpleImage())
					{
						ClickableSimpleImageAnswerActivity.launch(answer);
					}
			}
				break;
			case RiddleAnswer.ANSWER_TYPE_MEMORY_GAME :
				MemoryAnswerActivity.launch(answer);
				break;
			case RiddleAnswer.ANSWER_TYPE_COLOURIING_GAME :
				ColouringAnswerActivity.launch(answer);	
				break;
		}
	}	
	
	/**
	 * pure is true when there is no first correct answer, when it is empty, or when it does not
	 * end with ".xml". For example "targets.xml" gives false and "video.mp4" gives true.
	 */
	public void launchAR()
	{
		boolean pure = false;
		if (answer.correctAnswers.size() == 0)
			pure = true;
		else
		if (answer.correctAnswers.get(0).length()==0)
			pure = true;
		else
		if (!answer.correctAnswers.get(0).endsWith(".xml"))
			pure = true;
		VideoPlayback.launch(answer,true,pure);			
	}

	/**
	 * Defaults to the device size. A first correct answer of "640|480" overrides it with 640 by
	 * 480, while a single field keeps the default.
	 */
	public Vec2F getWithoutARTargetSize()
	{
		Vec2F ret = new Vec2F(MeasureUtils.getDeviceWidth(),MeasureUtils.getDeviceHeight());
		if (answer.correctAnswers.size() > 0)
		{
			String [] split = answer.correctAnswers.get(0).split("\\|");
			if (split.length > 1)
				ret = new Vec2F(Float.parseFloat(split[0]),Float.parseFloat(split[1]));
		}
		return ret;
	}
	
	/**
	 * Only the exact, case-sensitive strings "OK" and "KO" count, as right and wrong with popups.
	 * Null or anything else returns false and changes nothing.
	 */
	public boolean webResult(String result) // call it once got result
	{
		boolean res = false;
		if (result != null)
		{
			if (result.equals("OK"))
			{
				rightAnswer( true, false,-1);
				res = true;
			}
			else if (result.equals("KO"))
			{
				wrongAnswer(true,-1);
				res = true;
			}
		}
		return res;
	}
	
	// call when elem image ready
	public void userParamImage(Bitmap bitmap)
	{
		UserParameter up = getUserParameter();
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		
		String baseDirectoryString = "circuit" + this.answer.circuitRiddle.circuit.ID;
		File baseDirectory = Settings.getInstance().engineActivity.getFileStreamPath(baseDirectoryString);
		
		File file = new File(baseDirectory, "files/" + up.value2);
		
		// create directories
		File subDirectory = file.getParentFile();
		
		// mkdirs also creates any missing parent folders, so a nested value2 path works.
		if (!subDirectory.exists())
			subDirectory.mkdirs();
			
		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			// The inner finally closes the stream even when the write fails; the outer catches
			// then only log the error.
			try
			{
				fos.write(bytes.toByteArray());
				fos.flush();
			}
			finally
			{
				fos.close();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// If the answer is still open, a captured image counts as a right answer without any
		// popup.
		up.captured();
		if (this.isOpened())
			this.rightAnswer(false, false, -1);
	}
	
	/**
	 * A text parameter opens an edit dialog prefilled with the current entry. An image parameter
	 * opens the camera overlay. Any other kind does nothing.
	 */
	protected void answerUserParam()
	{
		final UserParameter up = getUserParameter();
		if (up.isText())
		{
			// launch an editbox dialog
			AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);
			
			alert.setTitle(up.param0);
			alert.setMessage("");
			
			// Set an EditText view to get user input
			final EditText input = new EditText(Settings.getInstance().engineActivity);
			input.setText(up.getEntryText());
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			input.setImeOptions(EditorInfo.IME_ACTION_DONE);
			
			alert.setView(input);
			
			alert.setPositiveButton(Settings.getString("jdp_Submit"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
					// The typed text is stored even when the answer is already closed; only the
					// right-answer step depends on isOpened.
					up.value = input.getText().toString();
					if (isOpened())
						rightAnswer(false, false,-1);
				}
			});
			
			alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
				}
			});
			
			final AlertDialog dialog = alert.show();
			setPendingDialog(dialog);
			
			// shows keyboard
			input.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
		}
		else if (up.isImage())
		{
			// launch the camera
			Settings.getInstance().currentAnswer = answer;
			OverlayCameraObjectActivity.launch(Settings.getInstance().engineActivity,up.param0,"",true,true,true,false);
		}
	}
	
	/**
	 * The parameter is looked up by the first correct answer. When none exists, a new one is built
	 * from this answer and added to the circuit's parameter list; otherwise the existing one is
	 * refreshed from this answer. The method always returns a non-null value.
	 */
	public UserParameter getUserParameter()
	{
		UserParameter up = answer.circuitRiddle.circuit.controller.getUserParameter(answer.correctAnswers.get(0));
		
		if (up == null)
		{
			up = new UserParameter(answer);
			answer.circuitRiddle.circuit.controller.parameters.add(up);
			up.isImage();
		}
		else
			// refresh from the answer
			up.updateWithAnswer(answer);
		
		return up;
	}
	
	/**
	 * Buying a tip concludes only BUY answers, silently; other types ignore the purchase.
	 */
	public void tipBought(BagObject tip) { if (answer.type == RiddleAnswer.ANSWER_TYPE_BUY) rightAnswer( false,false,-1); }

	/**
	 * The description is split on '#' and the segment at index i is returned, or null when it is
	 * blank or out of range. With "Bravo!#Try again#", index 2 is null because split drops
	 * trailing empty segments. Callers must pass a non-negative index.
	 */
	public String getDescriptionFromIndex(int i)
	{
		String description = null;
		String[] descriptions = this.getDescriptionArray();
		if (i < descriptions.length)
			description = descriptions[i].trim().equals("") ? null : descriptions[i];
		return description;
	}
	
	private String[] getDescriptionArray()
	{
		return answer.description.split("#");
	}

	/**
	 * Web, clickable-image, zone and puzzle answers always use segment 1. Other types use the
	 * given index, or 0 when it is negative. For a text answer with "Well done#Nope", the right
	 * message is "Well done".
	 */
	public String getRightAnswerCustomMessage(int index)
	{
		String msg;
		if (answer.type == RiddleAnswer.ANSWER_TYPE_WEB || answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE || answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE || answer.type == RiddleAnswer.ANSWER_TYPE_PUZZLE)
			index = 1;
		else
		if (index < 0)
			index = 0; // use 0 if no index given
				
		msg = this.getDescriptionFromIndex(index);
		return msg;
	}
	
	public String getRightAnswerMessage(int index)
	{
		// Falls back to the localized "jdp_Bravo" string when no custom segment exists.
		String msg = getRightAnswerCustomMessage(index);
		if (msg == null)
			msg = Settings.getString("jdp_Bravo");
		return msg;
	}
	
	/**
	 * Choice answers read the segment at the chosen index, web, clickable-image, zone and puzzle
	 * answers read segment 2, and the rest read segment 1. A missing segment falls back to a
	 * GPS-specific message for the two GPS types and to a generic one otherwise.
	 */
	public String getWrongAnswerMessage(int answerIndex)
	{
		String msg;
		if (answer.type == RiddleAnswer.ANSWER_TYPE_CHOICES)
			answerIndex = answerIndex; // use index for custom msg
		else
		if (answer.type == RiddleAnswer.ANSWER_TYPE_WEB || answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE || answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE || answer.type == RiddleAnswer.ANSWER_TYPE_PUZZLE)
			answerIndex = 2;
		else
			answerIndex = 1;
				
		msg = this.getDescriptionFromIndex(answerIndex);
		if (msg == null)
		{
			if (answer.type == RiddleAnswer.ANSWER_TYPE_GPS_POSITION || answer.type == RiddleAnswer.ANSWER_TYPE_GPS_COMPASS)
				msg = Settings.getString("jdp_GpsNo");
			else
				msg = Settings.getString("jdp_WrongAnswer");
		}
		return msg;
	}
	
	/**
	 * A message is "advanced" only by its vibrate_on or vibrate_off prefix; its other fields are
	 * handled by advancedBravoWrongPopupMsg.
	 */
	protected boolean isAdvancedBravoWrongPopupMsg(String msg)
	{
		return msg.startsWith("vibrate_on")|| msg.startsWith("vibrate_off");
	}
	
	/**
	 * Shows a full-screen, transparent, non-cancelable WaitingView dialog with progress max 50. It
	 * is not stored in pendingDialog, so dismissUI does not close it.
	 */
	protected void funckingTest(Activity activity,String text)
	{
		WaitingView progress = new WaitingView(activity, text, Settings.getDrawableOrNull("jdp_downloadbgimage"), Settings.getDrawableOrNull("jdp_downloadfrontimage"));
		progress.setProgressBarMax(50);

		final Dialog dlg = new Dialog(activity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(progress);

		Window window = dlg.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		window.setGravity(Gravity.CENTER);
		window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		dlg.setTitle(null);
		dlg.setCancelable(false);
	
		dlg.show();
	}
	
	// advanced bravo/wrong popup: message like "vibrate_on|image.png|sound.mp3|backgroundimage.png"
	protected void advancedBravoWrongPopupMsg(Context finalContext,String msg,final DialogInterface.OnClickListener listener)
	{
		if (isAdvancedBravoWrongPopupMsg(msg))
		{
			if (msg.startsWith("vibrate_on"))
			{
				Vibrator v = (Vibrator) finalContext.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(500);
			}
			// Fields are read by position: 1 is the image, 2 the sound and 3 the background.
			// Missing or empty fields are skipped independently.
			String[] components = msg.split("\\|");
			if (components.length >= 3)
			{
				String soundPath = components[2];
				if (soundPath.length() > 0)
					Misc.playSound(finalContext, soundPath, false);
			}
			if (components.length >= 2)
			{
				String imagePath = components[1];
				if (imagePath.length() > 0)
				{
					Drawable bgD = null;
					ImageView iView = null;
					if (components.length >= 4)
					{
						String bgImagePath = components[3];
						if (bgImagePath.length() > 0)
						{
							bgD = Settings.getInstance().getDPIDrawable(this.answer.circuitRiddle.circuit, bgImagePath);
							iView = new ImageView(finalContext);
							iView.setImageDrawable(bgD);
							iView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							iView.setPadding(0, 0, 0, 0);
						}
					}
					Drawable drawable = Settings.getInstance().getDPIDrawable(this.answer.circuitRiddle.circuit, imagePath);
			
					float dw = MeasureUtils.getDeviceMinSize();
					if (drawable != null)
					{
						float dwidth = drawable.getIntrinsicWidth();
						float dheight = drawable.getIntrinsicHeight();

						// image
						ImageView iv = new ImageView(finalContext);
						iv.setImageDrawable(drawable);
						iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
						// popup
						Dialog dialog = new Dialog(finalContext);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					
						dialog.setCancelable(false);
						// The popup cannot be cancelled, so tapping the image is the only way on;
						// it stops the sound and passes the current pendingDialog to the listener.
						iv.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v) 
							{
								Misc.stopSound();
								listener.onClick( pendingDialog,0);
							}
						});
			
						setPendingDialog(dialog);
						if (iView != null)
						{
							FrameLayout.LayoutParams mainparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
							mainparams.setMargins(0, 0, 0, 0);
							pendingDialog.addContentView(iView, mainparams);
						}
						// The image is 80% of the device's smaller side wide, and its height keeps
						// the aspect ratio. With a minimum size of 1000 and a 400 by 200 drawable,
						// it is laid out at 800 by 400.
						FrameLayout.LayoutParams mainparams = new FrameLayout.LayoutParams((int) (dw * 0.8f), (int) (dheight * dw * 0.8f / dwidth), Gravity.CENTER);
						mainparams.setMargins(0, 0,0, 0);
						pendingDialog.addContentView(iv, mainparams);
						pendingDialog.setTitle(null);
						pendingDialog.show();
					
						// Window size and background are set after show.
						Window window = pendingDialog.getWindow();
						window.setGravity(Gravity.CENTER);
						window.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
						window.setBackgroundDrawableResource(android.R.color.transparent);
					
						// Returning here skips the delayed fallback below, so the listener runs
						// only once, from the tap.
						return;
					}
				}
			}
			// no image: call the listener after 500 ms on the UI thread
			Settings.getInstance().engineActivity.runOnUiThread(new Runnable() { @Override public void run() {
				// The Handler is created inside runOnUiThread, so it binds to the main looper and
				// the delayed listener runs on the UI thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() { public void run() {
					listener.onClick( null,0);
				}
				}, 500);
			}
			});
		}
		else
		{
			// Plain messages get a non-cancelable alert whose only button forwards to the
			// listener.
			AlertDialog.Builder alert = new AlertDialog.Builder(finalContext);
			alert.setTitle("");
			alert.setMessage(msg);
					
			alert.setPositiveButton(Settings.getString("jdp_OK"), listener);
			alert.setCancelable(false);
			setPendingDialog( alert.show());
		}
	}
	
	/**
	 * Uses the engine activity as context and closes the answer on success.
	 */
	public void rightAnswer( boolean showUI,boolean showOnlyCustomUI, int answerIndex)
	{
		rightAnswer(null,  showUI, showOnlyCustomUI , answerIndex,true);
	}
	
	/**
	 * Uses index -1, so this checks description segment 0, or segment 1 for web, clickable-image,
	 * zone and puzzle answers.
	 */
	public boolean hasAnAdvancedBravoPopup()
	{
		String rmsg = getRightAnswerMessage(-1);
		return isAdvancedBravoWrongPopupMsg(rmsg);
	}
	
	/**
	 * A right answer also increments attempts, so the remaining-attempts text stays consistent.
	 * The outcome is handed on only after the popup is acknowledged. With overActive false, points
	 * are awarded but over stays 0, so the answer remains open and can conclude again.
	 */
	public void rightAnswer(Context context,final boolean showUI,boolean showOnlyCustomUI, final int answerIndex,final boolean overActive)
	{
		final Context fincalContext = context == null ? Settings.getInstance().engineActivity : context;
		
		// counted here as used by getAttemptsTextSuffix
		attempts++;
		answerTestTime = new Date().getTime();
		
		if (showUI)
			if (showOnlyCustomUI && getRightAnswerCustomMessage(answerIndex) == null)
				proceedRightAnswerToRiddleController(fincalContext,overActive);
			else
				advancedBravoWrongPopupMsg(fincalContext, getRightAnswerMessage(answerIndex), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (dialog != null)
							dialog.cancel();
						proceedRightAnswerToRiddleController(fincalContext,overActive);
					}
				});
		else
			proceedRightAnswerToRiddleController(fincalContext,overActive);
	}
		
	public void wrongAnswer(boolean showUI, int answerIndex ) { wrongAnswer(showUI, answerIndex ,null); }

	/**
	 * A true showUI maps to POPUP_RETRY and false to NONE, with the default context.
	 */
	public void wrongAnswer(boolean showUI,int answerIndex,String error ) {wrongAnswer(null,showUI ? RiddleAnswerController.WrongUserInterfaceType.POPUP_RETRY : RiddleAnswerController.WrongUserInterfaceType.NONE ,answerIndex,error);}
	
	public void wrongAnswer(Context context,final WrongUserInterfaceType showUI,int answerIndex,String error)
	{
		if (context == null)
			context = Settings.getInstance().engineActivity;
			
		final Context fincalContext = context;

		// An error string replaces the wrong-answer message but does not use up an attempt or
		// update the test time.
		if (error ==null)
		{
			attempts++;
			answerTestTime = new Date().getTime();
		}
			
		if (showUI != WrongUserInterfaceType.NONE)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			
			alert.setTitle("");
			String message = (error !=null ? error : getWrongAnswerMessage(answerIndex)) ; // error treated as wrong answer (but do not decrease remaining fails count!!! )
				
			// While attempts remain, nothing is handed to the riddle controller, so the answer
			// stays open for another try.
			if (doesItRemainAttempts())
			{
				// The help reminder is added once per circuit, on exactly the third attempt, and
				// only to plain alert messages, since it would break an advanced message's field
				// format.
				if (attempts == 3 && !answer.circuitRiddle.circuit.controller.helMenuReminderShown)
					if (answer.circuitRiddle.controller.canDisplayHelpMenuReminder())
						if (!isAdvancedBravoWrongPopupMsg(message))
						{
							this.answer.circuitRiddle.circuit.controller.helMenuReminderShown = true;
							message += "\n" + Settings.getString("jdp_RememberHelpMenu");
						}
				if (showUI == WrongUserInterfaceType.POPUP_RETRY)
				{
					if (isAdvancedBravoWrongPopupMsg(message))
					{
						advancedBravoWrongPopupMsg(fincalContext, message, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
							if (dialog != null)
								dialog.cancel();
							// Retry re-enters answerButtonClicked, which reopens the same input
							// path for this answer type.
							answerButtonClicked();
						}
						});
					}
					else
					{
						alert.setPositiveButton( Settings.getString("jdp_Retry"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
								answerButtonClicked();
							}
						});
						
						alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); }
						});
				
						alert.setMessage(message);
				
						setPendingDialog(alert.show());
					}
				}
				else
					advancedBravoWrongPopupMsg(fincalContext, message, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { if (dialog != null) dialog.cancel(); }
					});
			}
			else
				advancedBravoWrongPopupMsg(fincalContext, message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { if (dialog != null) dialog.cancel(); proceedWrongAnswerToRiddleController(fincalContext); }
				});
		}
		else
			proceedWrongAnswerToRiddleController(fincalContext);
	}

	private void proceedRightAnswerToRiddleController(Context context)
	{
		// Same as the two-argument form with overActive true.
		proceedRightAnswerToRiddleController(context, true);
	}
	
	private void proceedRightAnswerToRiddleController(Context context, boolean overActive)
	{
		// The over guard makes this act only once per opening, so duplicate right outcomes do not
		// report points twice.
		if (over <= 0)
		{
			this.points = answer.pointsReward;
			if (overActive)
				over = 1;
			// A riddle solved before this session is not reported again. Instead, the circuit
			// jumps to the next riddle, except for zone answers. The ANSWER_OVER_INTENT event
			// carrying the answer ID fires in both cases.
			if (!answer.circuitRiddle.controller.wasAlreadySolvedWhenStarted)
			{ 
				answer.circuitRiddle.controller.answerOver(context,points,answerTestTime);
			}
			else
				if (answer.type != RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE)
					answer.circuitRiddle.circuit.controller.jumpHistoryNext(answer.circuitRiddle); // already solved: jump to the next one
			ActivityReceiver.fireEvent( "com.oblavan.base.ANSWER_OVER_INTENT",answer.ID);	
		}
	}

	/**
	 * Returns true when attempts still remain, meaning the answer stays open for a retry. It
	 * returns false when this call closes the answer or when it was already over. Closing reports
	 * the current points, which are 0 unless an earlier non-closing right answer set them.
	 */
	private boolean proceedWrongAnswerToRiddleController(Context context)
	{
		boolean ret = false;
	
		if (over <= 0)
		{
			if (!doesItRemainAttempts())
			{
				this.over = 1; // no attempt left
				answerTestTime = new Date().getTime();			

				if (!answer.circuitRiddle.controller.wasAlreadySolvedWhenStarted)
				{
					answer.circuitRiddle.controller.answerOver(context,points,answerTestTime);
				}
				else
					if (answer.type != RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE)
						answer.circuitRiddle.circuit.controller.jumpHistoryNext(answer.circuitRiddle); // already solved: jump to the next one

				ActivityReceiver.fireEvent( "com.oblavan.base.ANSWER_OVER_INTENT",answer.ID);	
			}
			else ret = true;
		}
		return ret;
	}

	/**
	 * A maxAttempts of zero or less means unlimited. With max 3, two attempts leave one more try
	 * and three leave none.
	 */
	public boolean doesItRemainAttempts()
	{
		return attempts < answer.maxAttempts || answer.maxAttempts <= 0;
	}
	
	/**
	 * With max 3 and 1 attempt, remain is 2 and the plural form is used. Once attempts exceed the
	 * maximum, remain goes negative but still takes the zero form.
	 */
	public String getAttemptsTextSuffix()
	{
		String s;
		if (answer.maxAttempts <= 0)
			s = "";
		else
		{
			int remain = answer.maxAttempts - attempts;
			String form ;
			if (remain <= 0)
				form= Settings.getString("jdp_FormZero");
			else
			if (remain == 1)
				form = Settings.getString("jdp_FormOne");
			else
				form =Settings.getString("jdp_FormMany");
				
			s= " (" + String.format(Settings.getString("jdp_RemainingAttempts"), remain,form) + ")";
		}
		return s;
	}
	
	/**
	 * Same text as getAttemptsTextSuffix without the parentheses, but null rather than empty when
	 * attempts are unlimited, so callers can supply their own title.
	 */
	public String getAttemptsTTitle()
	{
		String s;
		if (answer.maxAttempts <= 0)
			s = null;
		else
		{
			int remain = answer.maxAttempts - attempts;
			String form ;
			if (remain <= 0)
				form= Settings.getString("jdp_FormZero");
			else
			if (remain == 1)
				form = Settings.getString("jdp_FormOne");
			else
				form =Settings.getString("jdp_FormMany");
					
			s= String.format(Settings.getString("jdp_RemainingAttempts"), remain,form);
		}
		return s;
	}

	/**
	 * Simple clues always report closed. Other types are open only while over <= 0 and attempts
	 * remain.
	 */
	public boolean isOpened() {  return over <= 0 && answer.type != RiddleAnswer.ANSWER_TYPE_SIMPLE_CLUE ? doesItRemainAttempts() : false;  }

	public ArrayList<RiddleAnswer> getZones()
	{
		// Zones exist only for clickable-image answers; every other type gets null.
		return answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE ? answer.circuitRiddle.controller.getZones(answer) : null;
	}

	/**
	 * The first correct answer is parsed once as a JSON array of objects with tlx, tly, brx and
	 * bry values, and the list is then cached. Corners are swapped as needed, so
	 * {"tlx":"0.8","tly":"0.1","brx":"0.2","bry":"0.3"} becomes the rectangle 0.2,0.1,0.8,0.3. A
	 * parse error keeps the rectangles read so far. Non-zone types return null and are not cached.
	 */
	public ArrayList<RectF> getZoneRects()
	{
		if (zoneRects == null)
		{
			if (answer.type == RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE)
			{
				zoneRects = new ArrayList<RectF>();
			
				try
				{
					JSONObject jsonObj = null;
					JSONArray jsonArray = new JSONArray(answer.correctAnswers.get(0));
					for (int i = 0; i < jsonArray.length(); i++)
					{
						jsonObj = jsonArray.getJSONObject(i);
						String tlxV = jsonObj.getString("tlx");
						String tlyV = jsonObj.getString("tly");
						String brxV = jsonObj.getString("brx");
						String bryV = jsonObj.getString("bry");
						
						float tmpFloatTlx = Float.valueOf(tlxV);
						float tmpFloatTly = Float.valueOf(tlyV);
						float tmpFloatBrx = Float.valueOf(brxV);
						float tmpFloatBry = Float.valueOf(bryV);
						
						PointF tl = new PointF(tmpFloatTlx, tmpFloatTly);
						PointF br = new PointF(tmpFloatBrx, tmpFloatBry);
						if (tl.x > br.x)
						{
							float tmp = tl.x;
							tl.x = br.x;
							br.x = tmp;
						}
						if (tl.y > br.y)
						{
							float tmp = tl.y;
							tl.y = br.y;
							br.y = tmp;
						}

						RectF rect = new RectF(tl.x,tl.y,br.x,br.y);
				
						zoneRects.add(rect);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		return zoneRects;
	}
	
	/**
	 * The position must use the same units as the stored rectangles. RectF.contains includes the
	 * left and top edges but excludes the right and bottom ones, so a zero-width zone is never
	 * hit.
	 */
	public boolean zoneRectsHit(Point2D posRatio)
	{
		ArrayList<RectF> zoneRects = getZoneRects();
		for(RectF rect : zoneRects)
		{
			if (rect.contains((float) posRatio.x, (float) posRatio.y))
				return true;
		}
		return false;
	}

	private void readObject(ObjectInputStream ois) throws NotActiveException, IOException, ClassNotFoundException
	{
		// Counters are reset first so that any field missing from the stream keeps its default
		// value.
		defaults();
		ois.defaultReadObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The write order here must match readExternal exactly. A null state is written as an
		// empty string, and this also replaces the field itself.
		out.writeInt(1); // version
		out.writeInt(over);
		out.writeInt(attempts);
		out.writeInt(points);
		out.writeLong(answerTestTime);
		if (state == null)
			state ="";
		out.writeUTF(state);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int version = in.readInt();
		over = in.readInt();
		attempts = in.readInt();
		points = in.readInt();
		answerTestTime = in.readLong();
		state = null;
		// A stream whose version is below 1 has no state field, so state is left null.
		if (version >= 1)
			state = in.readUTF();
	}

	public BagObject getAnswerHelpObject()
	{
		// The help object is looked up on the circuit controller by this answer's ID.
		return this.answer.circuitRiddle.circuit.controller.getAnswerHelpObject(this.answer.ID);
	}

}
