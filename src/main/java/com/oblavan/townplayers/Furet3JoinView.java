/*
 * Join screen for a game. It inflates its layout and sends keyword searches through a
 * SearchDownloader, which calls back setSearchResult on this view. A null result shows an
 * unreachable-server toast and an empty one shows a no-results toast. Otherwise the first circuit
 * opens as a GameView pushed onto the hosting FlipperActivity. The join button opens a dialog
 * whose typed session key becomes a search too. The constructor can start a search at once when
 * keywords are given, and it stores the circuit link id and player id that the GameView later
 * receives.
 */
package com.oblavan.townplayers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.oblavan.base.AppManager;
import com.oblavan.base.FlipperActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitSearchable;
import com.oblavan.base.network.SearchDownloader;

import java.util.ArrayList;

public class Furet3JoinView extends LinearLayout implements CircuitSearchable {
	
	/**
	 * Set only when the constructing context is a FlipperActivity; the toasts and the pushed
	 * GameView both use it.
	 */
	private FlipperActivity activity;
	
	protected SearchDownloader searchDownloader;
	protected Button joinButton;
	/**
	 * Both are -1 from the short constructor; fromCircuitLinkId is compared with the found
	 * circuit's ID.
	 */
	protected int fromCircuitLinkId;
	protected int fromPlayerId;
	
	protected void searchLaunch(String keyword) {
		// Passes this view as the CircuitSearchable, so results come back through setSearchResult.
		searchDownloader.searchOnThread(keyword, this);
	}
	public void setSearchResult(ArrayList<CircuitShort> circuits) {
		if(circuits==null) {
			final Toast toast = Toast.makeText(activity, Settings.getString("jdp_CantReachServer"), Toast.LENGTH_SHORT);
            toast.show();
		}
		else if(circuits.size()==0) {
			final Toast toast = Toast.makeText(activity, Settings.getString("jdp_NoResults"), Toast.LENGTH_SHORT);
            toast.show();
		}
		else {
			// Only the first circuit is used when a search returns several.
			final CircuitShort c = circuits.get(0);
			// The flag is true when the found circuit is the linked one, for example
			// fromCircuitLinkId 12 and c.ID 12.
			activity.push(new GameView(activity, c, (c.ID == fromCircuitLinkId), fromPlayerId, null), true);
		}
	}
	
	public Furet3JoinView(Context context, ArrayList<CircuitShort> currentList, boolean byCircuit) {
		// With null keywords no search starts, and both ids default to -1.
		this(context, currentList, byCircuit, null, true, -1, -1);
	}
	public Furet3JoinView(Context context, ArrayList<CircuitShort> currentList, boolean byCircuit, String keywords, final boolean showKeyboard, int circuitLinkId, int playerId) {
		super(context);
		
		fromCircuitLinkId = circuitLinkId;
		fromPlayerId = playerId;
		
		// The check accepts FlipperActivity and any subclass, and the cast runs only when it
		// passes.
		if(FlipperActivity.class.isAssignableFrom(context.getClass())) activity = (FlipperActivity)context;

		final String service = Context.LAYOUT_INFLATER_SERVICE;
		final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(service);
		layoutInflater.inflate(Settings.getLayoutId("jdp_f3_join"), this);
		
		this.searchDownloader = new SearchDownloader();
		
		// A search started here runs while the join button is still being wired below.
		if(keywords != null) {
			searchLaunch(keywords);
		}
		
		joinButton = (Button)this.findViewById(Settings.getResourceId("jdp_joinbtn"));
		joinButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Furet3JoinView.this.AskSessionKey();
			}
		});
		
		// INVISIBLE hides the button but keeps its space in the layout.
		if (!AppManager.FURET3_SHOW_JOIN_BUTTON) {
			joinButton.setVisibility(INVISIBLE);
		}
		
		View joinbottomtext = this.findViewById(Settings.getResourceId("jdp_joinbottomtext"));
		if (!AppManager.FURET3_SHOW_CATALOG) {
			joinbottomtext.setVisibility(INVISIBLE);
		}
	}
	
	protected void AskSessionKey() {
		// The dialog and its field use the portal activity as context, not the context this view
		// was built with.
		final AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().portalActivity);

		alert.setTitle(Settings.getString("jdp_JoinSessionId"));
		alert.setMessage("");

		// Set an EditText view to get user input 
		final EditText input = new EditText(Settings.getInstance().portalActivity);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		alert.setView(input);

		alert.setPositiveButton(Settings.getString("jdp_Submit"), new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.cancel();
			final String value = input.getText().toString();
			// The typed key gets the "@SESS" prefix and goes through the same search path as
			// keywords; an empty field sends "@SESS" alone.
			searchLaunch("@SESS" + value);
		  }
		});

		alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    dialog.cancel();
		  }
		});

		AlertDialog dialog = alert.show();
		// Once the field gains focus, the soft keyboard is forced visible on the dialog's window.
		input.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
	}
}
