/*
 * Variant of the circuit page that adds rating, difficulty, date, author and comments views. It
 * supplies its own layout name, finds the extra views after the base Inflate() and fills them
 * after the base updateUI(). Both overrides run from the base constructor, before this class's
 * constructor body.
 */
package com.oblavan.base.components.portal;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.oblavan.base.Settings;
import com.oblavan.base.components.WebViewActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.factory.Furet2Manager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * These fields have no initializers, so the values Inflate() sets during the base constructor are
 * not reset afterwards.
 */
public class GameViewF2 extends GameView {
	RatingBar bar;
	ImageView status;
	TextView bottomText;
	TextView dateText;
	TextView subtitle;
	Button commentsButton;
	
	public void updateUI() {
		super.updateUI();
		subtitle.setText(actions.circuit.getf2CreatedBy());
		bar.setRating(actions.circuit.getQualityRating());
		bottomText.setText(actions.circuit.getf2DifficultyText());
		status.setBackgroundColor(actions.circuit.getf2DifficultyColor());
		
		// f2_date is in seconds and is scaled to milliseconds: 1.5 gives 1500. The date is
		// formatted as yyyy-MM-dd in the default time zone.
		Date date=new Date((long)(actions.circuit.f2_date*1000.0));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String formattedDate = format.format(date);
		
		dateText.setText(formattedDate);
		
		commentsButton.setText(Settings.getString("jdp_Comments"));
		// Replaces the icon the base updateUI() loaded with a drawable resource looked up by the
		// genre image name.
		icon.setImageResource(Settings.getDrawableId(actions.circuit.getf2GenreImage()));
	}
	
	protected String getLayoutIdStr() {
		return "jdp_f2_game";
	}
	public void Inflate() {
		super.Inflate();
		
        bar=(RatingBar)findViewById(Settings.getResourceId("jdp_ratingbar"));
        status=(ImageView)findViewById(Settings.getResourceId("jdp_status"));
        bottomText=(TextView)findViewById(Settings.getResourceId("jdp_bottomtext"));
        dateText=(TextView)findViewById(Settings.getResourceId("jdp_datetext"));
        subtitle=(TextView)findViewById(Settings.getResourceId("jdp_subtitle"));
        commentsButton=(Button)findViewById(Settings.getResourceId("jdp_comments"));
        
        commentsButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The web page for f2_id opens only when goSignInIfNeeded returns false; activity
				// may be null here if the context was not a FlipperActivity.
				if(!Furet2Manager.getInstance().goSignInIfNeeded(activity)) {
					WebViewActivity.showUrl("http://factory.gamestudio.example/game/viewmobile?gameid="+actions.circuit.f2_id);
				}
			}
		});
	}

	public GameViewF2(Context context, CircuitShort c, boolean playOrUpdate, int playerId, BagObject linkingBagObject) {
		super(context, c, playOrUpdate, playerId, linkingBagObject);
	}
}
