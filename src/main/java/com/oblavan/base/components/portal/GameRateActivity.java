/*
 * Collects a quality star rating and a difficulty rating for one circuit and sends them when the
 * screen is destroyed. rateGame starts the screen from the engine activity with the circuit id.
 * onCreate looks up the matching CircuitShort, fills the labels with Settings strings, and wires
 * the close, comments and invite buttons. onDestroy first renews the login; in that callback it
 * posts each rating the user set and copies the server's returned average and count back into the
 * shared CircuitShort.
 */
package com.oblavan.base.components.portal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.oblavan.base.Settings;
import com.oblavan.base.components.DifficultyRatingView;
import com.oblavan.base.components.WebViewActivity;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.base.network.WebServiceHandler;
import com.oblavan.factory.Furet2Manager;

import common.utils.eventLogger.EventLogger;

import java.util.HashMap;

public class GameRateActivity extends Activity {

	// the circuit id to rate
	protected int _circuitId;
	/**
	 * Looked up once in onCreate and then read by the button handlers and updated by the rating
	 * callbacks.
	 */
	protected CircuitShort _circuitShort;
	// the rating bars
	protected RatingBar _ratingBar;
	protected DifficultyRatingView _difficultyRatingBar;

	/**
	 * Shows a game rate screen
	 * 
	 * @param circuitId
	 *            the circuit id we have to rate
	 */
	public static void rateGame(int circuitId) {
		Intent intent = new Intent();
		intent.setClass(Settings.getInstance().engineActivity, GameRateActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("circuitId", circuitId);
		intent.putExtras(bundle);
		EventLogger.getInstance().addEvent("Start GameRate");
		Settings.getInstance().engineActivity.startActivity(intent);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Launched without extras, the lookup below receives -1.
		_circuitId = -1;
		if (getIntent().getExtras() != null) {
			_circuitId = getIntent().getExtras().getInt("circuitId");
		}
		_circuitShort = Settings.getInstance().GetCircuitShort(_circuitId);

		setContentView(Settings.getLayoutId("jdp_gamerate"));
		TextView text;
		text = (TextView) findViewById(Settings.getResourceId("jdp_title"));
		text.setText(Settings.getString("jdp_RateTitle"));
		text = (TextView) findViewById(Settings.getResourceId("jdp_qualitytitle"));
		text.setText(Settings.getString("jdp_RateQualityTitle"));
		text = (TextView) findViewById(Settings.getResourceId("jdp_difficultytitle"));
		text.setText(Settings.getString("jdp_RateDifficultyTitle"));
		Button b;
		b = (Button) findViewById(Settings.getResourceId("jdp_close_button"));
		b.setText(Settings.getString("jdp_Close"));
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		b = (Button) findViewById(Settings.getResourceId("jdp_comments"));
		b.setText(Settings.getString("jdp_Comments"));
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The comments page opens only when goSignInIfNeeded returns false.
				if (!Furet2Manager.getInstance().goSignInIfNeeded(GameRateActivity.this)) {
					WebViewActivity.showUrl("http://games.example/game/viewmobile?gameid=" + _circuitShort.f2_id);
				}
			}
		});
		b = (Button) findViewById(Settings.getResourceId("jdp_invite_button"));
		b.setText(Settings.getString("jdp_Invitation"));
		b.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				_circuitShort.SendInvite(GameRateActivity.this);
			}
		});
		_ratingBar = (RatingBar) findViewById(Settings.getResourceId("jdp_ratingbar"));
		_difficultyRatingBar = (DifficultyRatingView) findViewById(Settings.getResourceId("jdp_difficultyratingbar"));
	}

	@Override
	public void onDestroy() {
		// renew the login before posting the ratings
		WebSerivceManager.getInstance().loginRenew(new WebServiceHandler() {
			public void result(Object res, String error) {
				// if user set a rating we have to post it to server
				if (_ratingBar.getRating() > 0) {
					// Stars are turned into a percentage: 3.5 out of 5 gives 70.
					WebSerivceManager.getInstance().rateQuality((_ratingBar.getRating() * 100f) / 5f, _circuitId, new WebServiceHandler() {
						public void result(Object res, String error) {
							// The circuit's rating and count change only on success; on error the
							// earlier values stay.
							if (error == null) {
								HashMap<String, Object> resultMap = (HashMap<String, Object>) res;
								_circuitShort.rating = (Integer) resultMap.get("rating");
								_circuitShort.ratings_count = (Integer) resultMap.get("ratingsCount");
							}
						}
					});
				}
				// if user set a difficulty we have to post it to server
				if (_difficultyRatingBar.getRating() >= 0) {
					WebSerivceManager.getInstance().rateDifficulty(_difficultyRatingBar.getRating(), _circuitId, new WebServiceHandler() {
						public void result(Object res, String error) {
							if (error == null) {
								HashMap<String, Object> resultMap = (HashMap<String, Object>) res;
								_circuitShort.difficulty_rating = (Integer) resultMap.get("rating");
								_circuitShort.difficulty_ratings_count = (Integer) resultMap.get("ratingsCount");
							}
						}
					});
				}
			}
		});
		// Runs at once, without waiting for the network callbacks above, and only when the rated
		// circuit is the one being played.
		if (Settings.getInstance().playedCircuit.ID == _circuitId) {
			Settings.getInstance().playedCircuit.controller.inviteRating();
		}
		super.onDestroy();
	}

}
