/*
 * Opens a circuit page from a link intent. It reads the id query parameter, starts a background
 * search for "@ID" plus that id and shows a wait layout. When setSearchResult is called back, it
 * replaces the content with a GameView, or a GameViewF2 when isFuret2() is true, for the first
 * result. With no portal running, it hands the intent to PortalActivity and finishes.
 */
package com.oblavan.base.components.portal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.oblavan.base.AppManager;
import com.oblavan.base.PortalActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitSearchable;
import com.oblavan.base.network.SearchDownloader;

import java.util.ArrayList;

public class GameViewActivity extends Activity implements CircuitSearchable{
	ProgressBar wait;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app's screens take the portal as their root: a link opened with no portal running starts
        // the portal, as the launcher would, and the portal opens this page again over it.
        if (Settings.getInstance().portalActivity==null) {
        	startActivity(new Intent(this, PortalActivity.class).putExtra("page", getIntent()));
        	finish();
        	return;
        }
        
        // Needs intent data with a numeric id parameter; parseInt throws otherwise. For id=42 the
        // search string is "@ID42".
        int circuitid=Integer.parseInt(getIntent().getData().getQueryParameter("id"));
     
    	 final SearchDownloader searchDownloader=new SearchDownloader();
     	searchDownloader.searchOnThread("@ID"+circuitid, this);
     	
     	setContentView(Settings.getLayoutId("jdp_wait"));
    	wait=(ProgressBar)findViewById(Settings.getResourceId("jdp_waitbar"));
        
    }
    
    /**
     * Null means the server could not be reached and an empty list means no match; otherwise only
     * the first circuit is shown and the wait bar is replaced.
     */
    public void setSearchResult(ArrayList<CircuitShort> list) {
    	if(wait!=null) {
			wait.setVisibility(View.GONE);
		}
    	if(list==null) {
    		Toast toast=Toast.makeText(this, Settings.getString("jdp_CantReachServer"), Toast.LENGTH_SHORT);
    		toast.show();
    	}else if(list.size()==0) {
    		Toast toast=Toast.makeText(this, Settings.getString("jdp_NoResults"), Toast.LENGTH_SHORT);
    		toast.show();
    	}else {
    		CircuitShort circuit=list.get(0);
    		GameView gameView;
    		if(AppManager.getInstance().isFuret2()) {
    			// false skips the play-or-update question, -1 is the player id, and null leaves no
    			// linking bag, so the map button is hidden.
    			gameView=new GameViewF2(this, circuit, false, -1, null);
    		}else {
    			gameView=new GameView(this, circuit, false, -1, null);
    		}
    		setContentView(gameView);
    	}
    }
}
