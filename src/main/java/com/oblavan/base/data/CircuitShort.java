/*
 * Holds the summary of a circuit that lists and cards display: price, genre, difficulty, ratings,
 * location, display flags and identifiers. It is filled either by copying a full Circuit or from
 * defaults() followed by Java deserialization. The display helpers turn these values into text
 * through Settings.getString keys. They also consult Settings and AppManager to decide what a
 * subtitle or button says depending on whether the circuit is owned and downloaded. The f2 helpers
 * derive a difficulty index from ratings and map it to text and a color, and SendInvite starts a
 * share activity with the title filled into localized templates.
 */
package com.oblavan.base.data;

import android.content.Context;
import android.content.Intent;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;

import common.utils.Misc;
import common.utils.eventLogger.EventLogger;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.regex.Matcher;

public class CircuitShort implements Serializable {

	private static final long serialVersionUID = 1L;
	public int ID;
	public String title;
	public String price;
	public String icon;
	public String description;
	public String genre;
	public int difficulty;
	public String author;
	public String authorURL;
	public String sponsor;
	public String beneficiary;
	public String openingImage;
	public double latitude,longitude;
	public int versionNb;
	public int formatVersion;
	public String extID;
	public int test;
	
	public int firstPaidQuestionId;
	public int openingDuration;
	public int reset;
	public int showUnlock;
	public int needGPS;
	public double startTime;
	public double endTime;
	
	
	
	public int showMapPointerInLists;
	public int gamePlayedSent,gameCompletedSent;


	public int specialHighlight;
		
	public int f2_id;
	public int f2_user_id;
	public int f2_genre;
	public int f2_difficulty;
	public String f2_user_name;
	public double f2_date;
	
	public int difficulty_rating;
	public int difficulty_ratings_count;
	public int rating;
	public int ratings_count;
	
	public int showMapDistanceInLists ;

	
	public int  f3SessionId ;
	public int  f3ScenarioId; 
	public int f3ScenarioCircuitId;
	public int noRiddleTab;

	public int gameStartOnMap;
	public int bagOrderPoiDistance;
	public int canManageMaps;
	
	public int  homeObjectId;
	public int hideFooter;
	public int showRiddlesList;
	public int showMapButtonOnlyOnAnnotatedItems;
	public String headerImage;
	
	public int startingTab;
	public int showNavbarMapButton;

	
	public CircuitShort()
	{
		defaults();
	}
	
	/**
	 * Copies every field from the full circuit without calling defaults(); the string fields point
	 * to the circuit's own String objects.
	 */
	public CircuitShort(Circuit circuit)
	{
		// copy all values from the full circuit
		ID= circuit.ID;
		title= circuit.title;
		price= circuit.price;
		icon= circuit.icon;
		description= circuit.description;
		genre= circuit.genre;
		difficulty= circuit.difficulty;
		author= circuit.author;
		authorURL= circuit.authorURL;
		sponsor= circuit.sponsor;
		beneficiary= circuit.beneficiary;
		openingImage= circuit.openingImage;
		latitude= circuit.latitude;
		longitude= circuit.longitude;
		versionNb=circuit.versionNb;
		formatVersion=circuit.formatVersion;
		firstPaidQuestionId=circuit.firstPaidQuestionId;
		openingDuration=circuit.openingDuration;
		reset=circuit.reset;
		showUnlock=circuit.showUnlock;
		needGPS=circuit.needGPS;
		startTime=circuit.startTime;
		endTime=circuit.endTime;


		extID=circuit.extID;
		test=circuit.test;
		specialHighlight=circuit.specialHighlight;
		
		f2_id=circuit.f2_id;
		f2_user_id=circuit.f2_user_id;
		f2_genre=circuit.f2_genre;
		f2_difficulty=circuit.f2_difficulty;
		f2_user_name=circuit.f2_user_name;
		f2_date=circuit.f2_date;
		
		difficulty_rating=circuit.difficulty_rating;
		difficulty_ratings_count=circuit.difficulty_ratings_count;
		rating=circuit.rating;
		ratings_count=circuit.ratings_count;
		gamePlayedSent=circuit.gamePlayedSent;
		gameCompletedSent=circuit.gameCompletedSent;
		
		f3SessionId=circuit.f3SessionId;
		f3ScenarioId=circuit.f3ScenarioId;
		f3ScenarioCircuitId=circuit.f3ScenarioCircuitId;
		noRiddleTab=circuit.noRiddleTab; 
		
		gameStartOnMap=circuit.gameStartOnMap;
		bagOrderPoiDistance=circuit.bagOrderPoiDistance;
		canManageMaps=circuit.canManageMaps;
		showMapPointerInLists=circuit.showMapPointerInLists;
		showMapDistanceInLists=circuit.showMapDistanceInLists;
		homeObjectId=circuit.homeObjectId;
		hideFooter=circuit.hideFooter;
		showRiddlesList=circuit.showRiddlesList;
		showMapButtonOnlyOnAnnotatedItems=circuit.showMapButtonOnlyOnAnnotatedItems;
		headerImage=circuit.headerImage;
		
		startingTab=circuit.startingTab;
		showNavbarMapButton=circuit.showNavbarMapButton;


	}
	
	/**
	 * difficulty starts at 3, the level difficultyText also falls back to. Most numeric flags
	 * start at 0, except reset, showUnlock, needGPS, canManageMaps, showMapPointerInLists,
	 * showMapDistanceInLists and showRiddlesList, which start at 1. The f2 and f3 identifiers,
	 * firstPaidQuestionId and specialHighlight start at -1.
	 */
	protected void defaults()
	{
		title="";
		price="";
		icon="";
		description="";
		genre="";
		difficulty=3;
		author="";
		authorURL="";
		sponsor="";
		beneficiary="";
		openingImage="";
		longitude=0;
		latitude=0;
		versionNb=0;
		formatVersion=0;
		firstPaidQuestionId=-1;
		openingDuration=0;
		reset=1;
		showUnlock=1;
		needGPS=1;
		endTime=0;
		startTime=0;
		extID="";
		test=0;
		specialHighlight=-1;
		
		f2_id=-1;
		f2_user_id=-1;
		f2_genre=-1;
		f2_difficulty=-1;
		f2_user_name="";
		f2_date=0;
		
		rating=0;
		ratings_count=0;
		difficulty_rating=0;
		difficulty_ratings_count=0;
		gameCompletedSent=0;
		gamePlayedSent=0;
		
		f3SessionId=-1 ;
		f3ScenarioId=-1; 
		f3ScenarioCircuitId=-1;
		bagOrderPoiDistance=0;
		gameStartOnMap=0;
		noRiddleTab=0;
		canManageMaps=1;
		showMapPointerInLists=1;
		showMapDistanceInLists=1;
		homeObjectId=0;
		hideFooter=0;
		showRiddlesList=1;
		showMapButtonOnlyOnAnnotatedItems=0;

		headerImage="";
		startingTab=0;
		showNavbarMapButton=0;


	}

	/**
	 * Setting defaults before defaultReadObject means any field the stream does not carry keeps
	 * its default value rather than zero or null.
	 */
	private void readObject( ObjectInputStream in) throws NotActiveException, IOException, ClassNotFoundException
	{
		defaults();
		in.defaultReadObject();
	}
	
	/**
	 * Levels 1 to 5 each have their own key; any other value, such as 0 or 6, shows the level 3
	 * text.
	 */
	public String difficultyText()
	{
		String ret;
		switch(difficulty)
		{
		case 1:
			ret=Settings.getString("jdp_Difficulty1");
			break;
		case 2:
			ret=Settings.getString("jdp_Difficulty2");
			break;
		case 3:
			ret=Settings.getString("jdp_Difficulty3");
			break;
		case 4:
			ret=Settings.getString("jdp_Difficulty4");
			break;
		case 5:
			ret=Settings.getString("jdp_Difficulty5");
			break;
		default:
			ret=Settings.getString("jdp_Difficulty3");
		}
		return ret;
	}
	
	/**
	 * Three cases: owned but not fully downloaded shows the download text; owned and downloaded
	 * shows genre and difficulty; otherwise the price comes first. For example, an unowned circuit
	 * with price "", genre "Quest" and difficulty 2 gives the free text, then " - Quest - ", then
	 * the level 2 text.
	 */
	public String subtitle()
	{
		String ret;
		if (Settings.getInstance().isCircuitOwned(ID))
		{
			if (Settings.getInstance().isCircuitOwnedAndDownloaded(ID)==false)
			{	
				// finish the download !
				ret=Settings.getString("jdp_CompletedDownload");
			} else
			{
				ret =genre + " - " + difficultyText();
			}
		} else
		{
			String tmp;
			tmp=price;
			if (tmp.length()==0)  tmp=Settings.getString("jdp_Free");
			ret = tmp + " - " + genre + " - " + difficultyText();
		}
		return ret;
	}
	
	
	/**
	 * A downloaded circuit always shows play; every other case shows install, except the
	 * connection text described below.
	 */
	public String buttonText()
	{
		String ret="";	
		if (Settings.getInstance().isCircuitOwnedAndDownloaded(ID))
		{
			ret=Settings.getString("jdp_Play");
		}else if (AppManager.getInstance().isAppQuavadex())
		{
			// When isAppQuavadex() holds, a non-empty price shows the connection text instead of
			// install.
			if (price.equals("")==false)
			{
				ret=Settings.getString("jdp_ConnexionShort");
			} else
			{
				ret=Settings.getString("jdp_Install");
			}
		} else
		{
			ret=Settings.getString("jdp_Install");
		}
		return ret;
	}
	
	
	/**
	 * A non-empty authorURL that does not start with "http" counts as special: "abc" gives true,
	 * while "" or an "https" prefix gives false.
	 */
	public boolean isSpecialLinkCircuit()
	{
		return (authorURL.length()>0&&authorURL.startsWith("http")==false);
	}

	/**
	 * With no difficulty ratings, f2_difficulty is returned unchanged, so the default -1 passes
	 * through. Otherwise the rating is scaled by 0.04 and floored, then capped at 3: a rating of
	 * 60 gives 2, and a rating of 101 gives 4, which is capped to 3.
	 */
	public int getF2DifficultyIdx()
	{
		int ret=f2_difficulty;
		if (difficulty_ratings_count>=1)
		{
			ret=(int) Math.floor(difficulty_rating*(double)0.04f);
			if (ret>3) ret=3;
		}
		return ret;
	}
	/**
	 * Scales the rating by 0.05, so a rating of 80 gives about 4.0.
	 */
	public float getQualityRating()
	{
		return rating*0.05f;
	}
	
	/**
	 * The four indices map to levels 1, 2, 4 and 5, skipping level 3. Any other index, such as -1,
	 * leaves the empty string.
	 */
	public String getf2DifficultyText()
	{
		String ret="";
		int difficulty_idx=getF2DifficultyIdx();
		
		switch(difficulty_idx)
		{
		case 0:
			ret=Settings.getString("jdp_Difficulty1");
			break;
		case 1:
			ret=Settings.getString("jdp_Difficulty2");
			break;
		case 2:
			ret=Settings.getString("jdp_Difficulty4");
			break;
		case 3:
			ret=Settings.getString("jdp_Difficulty5");
			break;
		}
		return ret;
	}
	
	/**
	 * Each index from 0 to 3 maps to its own constant; any other index returns 0.
	 */
	public static int getf2DifficultyColor(int difficulty_idx)
	{
		int ret=0;
		switch(difficulty_idx)
		{
		case 0:
			ret=0xff8dc63f;
			break;
		case 1:
			ret=0xffd3da1b;
			break;
		case 2:
			ret=0xfff7991d;
			break;
		case 3:
			ret=0xfff33908;
			break;
		}
		return ret;
	}

	public int getf2DifficultyColor()
	{
		int difficulty_idx=getF2DifficultyIdx();
		return getf2DifficultyColor(difficulty_idx);
	}
	
	/**
	 * Only genres 0, 1, 1000 and 1001 have an image name; any other value returns null.
	 */
	public String getf2GenreImage()
	{
		String ret=null;
		switch (f2_genre)
		{
		case 0:
			ret="jdp_f2_genre_0";
			break;
		case 1:
			ret="jdp_f2_genre_1";
			break;
		case 1000:
			ret="jdp_f2_genre_1000";
			break;
		case 1001:
			ret="jdp_f2_genre_1001";
			break;
		}
		return ret;
	}
	
	/**
	 * Only the first "%@" is replaced. quoteReplacement keeps any "$" or backslash in the user
	 * name literal instead of treating it as a group reference.
	 */
	public String getf2CreatedBy()
	{
		String ret=Settings.getString("jdp_GameBy");
		ret=ret.replaceFirst("%@", Matcher.quoteReplacement(f2_user_name));
		return ret;
	}
	
	/**
	 * Logs the event first, then fills the title into both the topic and body templates through
	 * String.format before starting the send activity built by Misc.newSendIntent.
	 */
	public void SendInvite(Context context)
	{
		EventLogger.getInstance().addEvent("Send an invitation");
		String object=String.format(Settings.getString("jdp_InvitationTopic"), title);
		String body=String.format(Settings.getString("jdp_InvitationBody"), title);
		Intent i = Misc.newSendIntent(context,object,body);
		context.startActivity(i);		
	}

	public String toString()
	{
		return "{"+ super.toString() + ", CircuitShort, ID=" + ID + ", title=" + title + "}";
	}

}
