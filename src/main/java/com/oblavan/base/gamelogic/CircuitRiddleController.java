/*
 * Tracks one riddle's play state (lock, score, outcome, reading start time) and turns that state
 * into rewards, dialogs and navigation to the next riddle. Answers report in through answerOver,
 * which decides win or fail from special win/fail rewards or from the point total, and win, fail
 * and skip all funnel into conclude. conclude hops to the UI thread and runs delayedConclude,
 * which grants rewards, unlocks the next riddle, shows the reward list or a message, and then
 * moves on through contextOrNextRiddle. Tip buying and remotely received objects reuse the same
 * reward-list dialog state, while the circuit controller holds the bag, gold, saving and the other
 * riddles. The persisted part of the state is written and read by writeExternal and readExternal
 * in a fixed field order.
 */
package com.oblavan.base.gamelogic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.townplayers.Furet3Manager;

import common.utils.Misc;
import common.utils.eventLogger.EventLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

public class CircuitRiddleController  implements Externalizable  {

	private static final long serialVersionUID = 1L;
	public int points;
	public int gold;
	/**
	 * Lock state: 1 means never unlocked, 0 unlocked, 2 relocked after having been unlocked;
	 * isLocked treats any positive value as locked.
	 */
	private int lock;
	/**
	 * Outcome code: 0 unsolved, 2 won, 1 skipped, -1 failed; isConcluded and getStatusImagePath
	 * read it.
	 */
	public int solved;
	/**
	 * Zero means reading has not started yet; readStarts only sets it while it is still zero.
	 */
	public long readStartTime;		
	/**
	 * Riddles unlocked by the latest reward round; giveRewards clears it, while starting rewards
	 * and delayedConclude append to it.
	 */
	public ArrayList<CircuitRiddle> unlockedRiddles;
	public boolean wasAlreadySolvedWhenStarted;
	
	/**
	 * Cached result of getCounDownSpecialFailReward; a null result is recomputed on each call.
	 */
	private BagObject counDownSpecialFailReward=null;
	
	CircuitRiddle riddle;

	public CircuitRiddleController(CircuitRiddle _p_riddle) {
		riddle=_p_riddle;
		defaults();		
	}
	
	private void defaults() {		
		gold=0;
		solved=0;
		points=0;
		lock=1;
		readStartTime=0;
		wasAlreadySolvedWhenStarted=false;
		unlockedRiddles=new ArrayList<CircuitRiddle>();		
	}
	
	/**
	 * Starting rewards are given only on the move from 1 to 0, so a riddle relocked to 2 and then
	 * unlocked again does not pay them twice.
	 */
	public void unlock() {
		if (lock!=0) {
			//only unlocks start reward for the first unlock
			if (lock==1) {
				giveStartingRewards();
			}
			
			lock=0;
		}
	}

	public boolean isLocked() {
		return (lock>0);
	}
	
	/**
	 * The first call stamps the start time and asks every parameter-type answer for its user
	 * parameter; later calls do nothing, so the countdown and duration checks keep the first start
	 * time.
	 */
	public void readStarts()
	{
		if (readStartTime==0)
		{		
			readStartTime=(new Date()).getTime();
			for (int i=0;i<riddle.answers.size();i++) {
				RiddleAnswer loopAnswer= riddle.answers.get(i);
				if (loopAnswer.type==RiddleAnswer.ANSWER_TYPE_PARAMETER) {		
					 loopAnswer.controller.getUserParameter();
				}
			}	
		}
	}
	
	/**
	 * Picks the fail reward that acts as a countdown: it has no point bounds and no upper duration
	 * (durationMax<=durationMin). Among several, the smallest durationMin wins and ties keep the
	 * earlier one; e.g. durations 120 and 60 give the 60 one.
	 */
	public BagObject getCounDownSpecialFailReward() {
		if (counDownSpecialFailReward==null) {
			BagObject loopReward;
			int nb=riddle.rewards.size();
			for (int i=0;i<nb;i++) {		
				loopReward=riddle.rewards.get(i);
				if ((loopReward.type==BagObject.OBJECT_TYPE_FAIL)
						&& (loopReward.pointsMax==0)
						&& (loopReward.pointsMin==0)
						&& (loopReward.durationMax<=loopReward.durationMin))
						{
				
					if (counDownSpecialFailReward!=null) {
						if (loopReward.durationMin<counDownSpecialFailReward.durationMin) {
							counDownSpecialFailReward=loopReward;
						}
					} else {
						counDownSpecialFailReward=loopReward;
					}
				}	
						
			}		
		}
		return counDownSpecialFailReward;
	}
	
	public long getCountDownRemainingTime() {
		return getCountDownRemainingTime((new Date()).getTime());
	}
	
	/**
	 * 
	 * @return remaining time in millis. return -2 if there is no countdown object with a special behavior. return -1 if countDown is over. 
	 */
	public long getCountDownRemainingTime(long _p_currentTime) {
		long retVal;
		BagObject cd=getCounDownSpecialFailReward();
		if (cd!=null) {
			// durationMin is in seconds, so it is scaled to millis. E.g. durationMin 60 and 30000
			// ms read leave 30000; at 70000 ms the result is -10000, clamped to -1. An exact 0
			// stays 0.
			long readTime=_p_currentTime-readStartTime;
			retVal=(cd.durationMin*1000)-readTime;
			if (retVal<-1) retVal=-1;		
		} else {
			retVal=-2;
		}
		return retVal;
	}

	
	public void addPoints(int _p_points) {
		points+=_p_points;
	}
	
	public boolean isRewardValid(BagObject _p_reward, long _p_currentTime) {
		return isRewardValid(_p_reward, _p_currentTime, points);
	}	

	/**
	 * Durations are in seconds and points compare against the passed score, not the field. A max
	 * that is not above its min counts as no max. E.g. pointsMin 10, pointsMax 0, durationMin 30,
	 * durationMax 0: 12 points after 40 s passes; 12 points after 20 s fails; a negative read time
	 * also passes the minimum. The reward's own controller condition must hold too.
	 */
	public boolean isRewardValid(BagObject _p_reward, long _p_currentTime, int _p_points) {
		long readTime=_p_currentTime-readStartTime;
		return (
				((_p_reward.pointsMax<=_p_reward.pointsMin) || (_p_points<_p_reward.pointsMax)) // points < pmax ou pmax n'est pas définit
				&& (_p_points>=_p_reward.pointsMin) // points >= pmin
				&& ((_p_reward.durationMax<=_p_reward.durationMin) || (readTime<_p_reward.durationMax*1000)) // duree < dmax ou dmax n'est pas définite
				&& ((readTime>=_p_reward.durationMin*1000) || (readTime<0)) //duree >= dmin ou on a pas encore commencé a lire
				&& (_p_reward.controller.someRewardConditions())
				);
	}		
	
	
	/**
	 * Lists the end rewards (type2 0) that a given score would earn at a given time, without
	 * granting them.
	 */
	public ArrayList<BagObject> rewardsForPoints(int _p_points, long _p_currentTime) {
		ArrayList<BagObject> ret=new ArrayList<BagObject>();
		
		BagObject loopReward;		
		int nb=riddle.rewards.size();
		for (int i=0;i<nb;i++) {		
			loopReward=riddle.rewards.get(i);
			if (loopReward.type2==0 && (isRewardValid(loopReward, _p_currentTime, _p_points))) {
				ret.add(loopReward);
			}
		}
		return ret;
		
	}
		
	/**
	 * Merges one granted reward into a running total. Gold is also grouped by sender, and senders
	 * with an id of zero or less share the key "-1"; e.g. 5 gold from id 0 and 3 from id -4 give
	 * "-1" -> 8. The source is listed only when it added objects.
	 */
	public static void addRewardReport(RewardReport _p_sumReport, RewardReport _p_newReport, BagObject _p_rewardSource) {
		if (_p_newReport.gold>0) {
			_p_sumReport.gold+=_p_newReport.gold;
			int playerId=_p_rewardSource.fromF3PlayerId;
			if (playerId<=0) {
				playerId=-1;
			}
			String key=playerId+"";
			if (_p_sumReport.goldByPlayerId.get(key)==null) {
				_p_sumReport.goldByPlayerId.put(key, 0);
			}
			_p_sumReport.goldByPlayerId.put(key, _p_sumReport.goldByPlayerId.get(key)+_p_newReport.gold);
		}
		_p_sumReport.objects+=_p_newReport.objects;
		if (_p_newReport.objects>0) {
			_p_sumReport.objectsList.add(_p_rewardSource);
		}
		_p_sumReport.resetViews+=_p_newReport.resetViews;
		_p_sumReport.annotations+=_p_newReport.annotations;
		_p_sumReport.unlocks+=_p_newReport.unlocks;
	}
	
	/** 
	 * 
	 * @returns objects unlocked when this answer is answered correctly
	 */
	public RewardReport giveRewards(long _p_currentTime) {
		unlockedRiddles.clear();
		RewardReport report=new RewardReport();
		BagObject loopReward;		
		int nb=riddle.rewards.size();
		riddle.circuit.controller.updateMapIntentNeed=false;
		
		for (int i=0;i<nb;i++) {		
			loopReward=riddle.rewards.get(i);			
			if (loopReward.type2==0 && (isRewardValid(loopReward, _p_currentTime))) {
				RewardReport newReport=riddle.circuit.controller.addObjectInBag(loopReward);	
				addRewardReport(report, newReport, loopReward);
				if (newReport.unlocks==1) {
					unlockedRiddles.add(newReport.unlockedRiddle);
				}
			}					
		}	
		riddle.circuit.controller.checkUpdateMapIntentNeed();
		if (report.gold!=0) {			
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");		
		}
		if ((report.objects>0) || (report.resetViews>0)) {		
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");		
		}
		if (report.annotations>0) {			
			ActivityReceiver.fireEvent("com.oblavan.base.MAP_SET_MAP_ANNOTATIONS_REGION_INTENT");		
		}
		return report;
	}	
	
	/**
	 * Same point and condition checks as isRewardValid but with no duration test, since starting
	 * rewards are given before reading begins.
	 */
	public boolean isStartingRewardValid(BagObject _p_reward) {
		return (( (_p_reward.pointsMax<=_p_reward.pointsMin) || (points<_p_reward.pointsMax) ) // points < pmax ou pmax n'est pas définit
				&& (points>=_p_reward.pointsMin) // points >= pmin
				&& (_p_reward.controller.someRewardConditions())
				);
	}		
	
	/**
	 * Grants the starting rewards (type2 1) using the same map-intent bracket and events as
	 * giveRewards. It sums the reports directly, so no per-sender gold or object list is kept, and
	 * unlockedRiddles is appended to without being cleared first.
	 */
	public void giveStartingRewards() {
		RewardReport report=new RewardReport();
		BagObject loopReward;		
		int nb=riddle.rewards.size();
		riddle.circuit.controller.updateMapIntentNeed=false;
		
		for (int i=0;i<nb;i++) {		
			loopReward=riddle.rewards.get(i);			
			if (loopReward.type2==1 && (isStartingRewardValid(loopReward))) {
				RewardReport newReport=riddle.circuit.controller.addObjectInBag(loopReward);	
				report.gold+=newReport.gold;
				report.objects+=newReport.objects;
				report.annotations+=newReport.annotations;
				report.unlocks+=newReport.unlocks;
				report.resetViews+=newReport.resetViews;
				if (newReport.unlocks==1) {
					unlockedRiddles.add(newReport.unlockedRiddle);
				}
			}					
		}	
		riddle.circuit.controller.checkUpdateMapIntentNeed();
		if (report.gold!=0) {			
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");		
		}	
		
		if ((report.objects>0) || (report.resetViews>0)) {		
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");		
		}		
		
		if (report.annotations>0) {			
			ActivityReceiver.fireEvent("com.oblavan.base.MAP_SET_MAP_ANNOTATIONS_REGION_INTENT");	
		}
	}

	public boolean isConcluded() {
		return (solved!=0);
	}


	/**
	 * Only an unlocked riddle moves to 2; a never-unlocked riddle keeps 1 so its starting rewards
	 * still fire on first unlock.
	 */
	public void relock() {
		if (lock <= 0)
			lock=2;
	}
	
	

	/**
	 * Saves only when the last played riddle actually changes. A riddle already solved is reset
	 * for replay, and wasAlreadySolvedWhenStarted records that. When the riddle was opened from
	 * AR, the answer with the stored AR answer id gets a simulated button click.
	 */
	public void played() {

		if (riddle.circuit.controller.lastPlayedRiddle!=riddle) {
			riddle.circuit.controller.lastPlayedRiddle=riddle;
			riddle.circuit.controller.saveWithDelay();		
		}
		
		if (riddle.circuit.controller.isFuret3()) {		
			Furet3Manager.getInstance().init();
			riddle.circuit.controller.checkConfirmPlayer();
		}
		
		wasAlreadySolvedWhenStarted=(solved!=0);
		if (wasAlreadySolvedWhenStarted) {
			resetForReplay();
		}
				
		if (riddle.circuit.controller.fromARRiddleId==riddle.ID) {			
			RiddleAnswer answerAR=getAnswerWithId(riddle.circuit.controller.fromARAnswerId);		 
			if (answerAR!=null) {
				answerAR.controller.answerButtonClicked();		
			} else {
				Log.e("JDP", "played answer not found answerId="+riddle.circuit.controller.fromARAnswerId);
			}
		} 		
	}

	/**
	 * Resets only when possibleRetry is 1: points go to zero and each answer resets, but solved is
	 * left unchanged.
	 */
	public void resetForReplay() {
		if (riddle.possibleRetry==1) {
			points=0;
			for (RiddleAnswer answer : riddle.answers) {
				answer.controller.resetForReplay();				
			}

		}
	}

	/**
	 * 0 for a riddle conclusion or bought tip, where Continue moves on; 1 for remotely received
	 * objects, where Continue only closes.
	 */
	int currentlyShownRewardType;
	/**
	 * Items of the reward list dialog, with a Continue entry always last. Kept non-null until
	 * Continue is chosen, so the list can be shown again after the user opens an object.
	 */
	RewardItem currentlyShownRewardItems[]=null;
	/**
	 * Set while the list dialog is up, so repeated calls do not stack dialogs.
	 */
	boolean rewardsShown=false;
	/**
	 * Tip whose purchase is completed by tipBought only once its confirmation popup is closed.
	 */
	BagObject pendingTip=null;
	
	/**
	 * Shows the current reward items as a list dialog, once at a time. The builder is shown on the
	 * UI thread, and the dialog is kept as tipDialog too when a tip is pending, so closePopups can
	 * finish the purchase.
	 */
	public void showCurrentlyActiveRewardItems(final Context _p_context) {
		if (currentlyShownRewardItems!=null) {
			if (!rewardsShown) {
				rewardsShown=true;		
				AlertDialog.Builder builder = new AlertDialog.Builder(_p_context);
				


				final RewardItem[] items=currentlyShownRewardItems;
				ListAdapter adapter=new ArrayAdapter<RewardItem>(_p_context,
				        android.R.layout.select_dialog_item, android.R.id.text1,
				        items) {
				    public View getView(int position, View convertView,
				                                ViewGroup parent) {          
				    	View v=super.getView(position, convertView, parent);
				        TextView tv = (TextView)v.findViewById(android.R.id.text1);
				        Drawable d=items[position].drawable;
				        if (d!=null) {
				        	
				        
				        // Icons are scaled to 32 dp high, keeping the aspect ratio. E.g. a 64x48
				        // drawable at density 2 gets newh 64 and neww 64*64/48 = 85.3, so bounds
				        // 85x64.
				        float w=d.getIntrinsicWidth();
				        float h=d.getIntrinsicHeight();			     
				        float newh= 32 * _p_context.getResources().getDisplayMetrics().density;
				        float neww= w*newh/h;
				         d.setBounds(0,0,(int)neww,(int)newh );  
				     tv.setCompoundDrawables(d, null, null, null); 
				     // 5 dp rounded to the nearest pixel; density 1.5 gives 7.5+0.5 = 8.
				     final int dp5 = (int) (5 * _p_context.getResources().getDisplayMetrics().density + 0.5f);
				     tv.setCompoundDrawablePadding(dp5);
				        } else {
				        	tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				        }
				     
				        return v;
				    }
				};
				
				String title;
				if (currentlyShownRewardType==0) {
					title=Settings.getString("jdp_NewInBag");
				} else {
					title=Settings.getString("jdp_ReceivedObjects");
				}
				
				builder.setTitle(title)
	                    .setAdapter(adapter
			    	    , new DialogInterface.OnClickListener() {
			    	        public void onClick(DialogInterface dialog, int position) {              	
				    	        ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");
				    	        rewardsShown=false;
				    	        // Continue is the last item and clears the dialog state. For type
				    	        // 0 it then finishes a pending tip or moves to the context or next
				    	        // riddle. Other items open their object when objectID is not
				    	        // negative, and their items are kept so the list can come back.
				    	        if (position==items.length-1) {
				    	        	tipDialog=null;
				    	        	illustratedDialog=null;
				    	        	currentlyShownRewardItems=null;
				    	        	if (currentlyShownRewardType==0) {
				    	        		if (pendingTip!=null) {
					    	        		tipBought(pendingTip);
					    	        	} else {
					    	        		contextOrNextRiddle();	     	        		
					    	        	}
				    	        	}
				    	        	pendingTip=null;
				    	        } else {
				    	        	RewardItem item=items[position];
				    	        	if (item.objectID>=0) {
				    	        		Misc.pushObject(item.objectID, _p_context);
				    	        	}			        	
				    	        }
			    	        }
			    		});
				Activity act=(Activity)_p_context;    		
				act.runOnUiThread(new Runnable() {
		    	    @Override
		    	    public void run() {					
		    	    	AlertDialog dialog=builder.show();
		    	    	illustratedDialog=dialog;
		    	    	if (pendingTip!=null) {
		    	    		tipDialog=dialog;
		    	    	}
		    	    }
		    	});   
		 
			}
		}
	}
	
	AlertDialog tipDialog=null;
	AlertDialog illustratedDialog=null;
	
	

	private Timer delayTimer=null;

	/**
	 * The timer runs its task at once and cancels itself on the first run, so delayedConclude runs
	 * a single time, on the engine activity's UI thread, after the current call returns.
	 */
	private void conclude(final Context _p_context, final long _p_currentTime) {
		if (riddle.circuit.illustratedPopups>0) {
			 ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");
		}

		delayTimer=new Timer();

			delayTimer.schedule(new TimerTask() {
			    @Override
			    public void run() {
			    	 delayTimer.cancel();
			    	 delayTimer.purge();
			    	 delayTimer=null;
					 Settings.getInstance().engineActivity.runOnUiThread(new Runnable() {
						    @Override
						    public void run() {									
						    	delayedConclude(_p_context, _p_currentTime);									    	
						    }
					});	    		                            
			    }                
			}, 0, 50);  
	}


	/**
	 * An open tip popup is dismissed and its purchase completed here, because its Continue or OK
	 * click will no longer happen. Then any reward list is dropped, and every answer dismisses its
	 * own UI.
	 */
	public void closePopups() {
		ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");
		if (tipDialog!=null) {
			tipDialog.dismiss();
			tipBought(pendingTip);
			tipDialog=null;	    	        
			currentlyShownRewardItems=null;
			pendingTip=null;
			illustratedDialog=null;
		}
		
		if (illustratedDialog!=null) {
			illustratedDialog.dismiss();
			illustratedDialog=null;
			currentlyShownRewardItems=null;
		}		
		rewardsShown=false;	
		
		for (RiddleAnswer answer : riddle.answers) {
			answer.controller.dismissUI();				
		}		
	}
	
	///////// Remote/////////////
	
	public void rcvRemoteObjects(final RewardReport _p_report, boolean _p_withDelay) {
		if (!_p_withDelay) {			    	
			ArrayList<RewardItem> tmpItems=new ArrayList<RewardItem>(); 
					
			RewardItem goldItem;
			String text;
			if (_p_report.gold>0) {
				if (riddle.circuit.controller.gold!=null) {
					// One gold line per sender key; the "-1" key parses to -1, which is not
					// positive, so that line gets no sender name.
					for (Map.Entry<String, Integer> pairs : _p_report.goldByPlayerId.entrySet()) {
				    	int playerId=Integer.parseInt(pairs.getKey());
				        // quoteReplacement keeps any $ or \ in the custom gold text literal in
				        // replaceFirst.
				        text=Settings.getString("jdp_NewGold").replaceFirst("\\[PO\\]", Matcher.quoteReplacement(riddle.circuit.controller.getGoldCustomText(pairs.getValue()))).replaceFirst("\\[N\\]", pairs.getValue()+"");
				        if (playerId>0) {
				        	text+=" ("+String.format(Settings.getString("jdp_SentFrom"), riddle.circuit.controller.f3Player(playerId).getPickName())+")";
				        }
				        goldItem=new RewardItem(text, riddle.circuit.controller.gold.controller.getIconDrawable(), riddle.circuit.controller.gold.ID);
						tmpItems.add(goldItem);        
					}	                			
				}			
			}
			
			Drawable d;	
			String rewardText;
			for (BagObject object : _p_report.objectsList) {
				d=object.controller.getIconDrawable();
				rewardText=object.shortTitle;
				if (object.fromF3PlayerId>0) {
					String playerName=String.format(Settings.getString("jdp_SentFrom"), riddle.circuit.controller.f3Player(object.fromF3PlayerId).getPickName());
					rewardText+=" ("+playerName+")";
				}
				tmpItems.add(new RewardItem(rewardText, d, object.ID));	
			}
			tmpItems.add(new RewardItem(Settings.getString("jdp_Continue"), null, -1));
			currentlyShownRewardItems=new RewardItem[tmpItems.size()];
			int i=0;
			for (RewardItem item : tmpItems) {
				currentlyShownRewardItems[i]=item;
				i++;				
			}
			currentlyShownRewardType=1;
			showCurrentlyActiveRewardItems(Settings.getInstance().engineActivity);		        	
		} else {	
			closePopups();
			currentlyShownRewardItems=null;
			pendingTip=null;
			final Timer tmpTimer=new Timer();
			tmpTimer.schedule(new TimerTask() {
			    @Override
			    public void run() {
			    	tmpTimer.cancel();
			    	tmpTimer.purge();
			    	Settings.getInstance().engineActivity.runOnUiThread(new Runnable() {
						 @Override
						 public void run() {		
							 rcvRemoteObjects(_p_report, false);
			    	 			}
			    	});
			    }
			},50); 
		}
	}	
	
	/**
	 * Relocks the circuit first, then grants the end rewards. If no reward unlocked a riddle, the
	 * next locked one is unlocked here and added to unlockedRiddles, so getNextRiddles can offer
	 * it.
	 */
	private void delayedConclude(Context _p_context, long _p_currentTime) {
		riddle.circuit.controller.relockAll();
		
		riddle.circuit.controller.lastConcludedRiddle=riddle;
		
		RewardReport report=giveRewards(_p_currentTime);
		
		if (report.unlocks==0) { // sinon le nextRiddle a déjà été unlocké
			CircuitRiddle nextRiddle = riddle.circuit.controller.getNextLockedRiddle(riddle);			
			if (nextRiddle != null) {
				nextRiddle.controller.unlock();
				unlockedRiddles.add(nextRiddle);
			}
		}
		
		ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
		riddle.circuit.controller.saveWithDelay();
		
		
		Settings.getInstance().engineActivity.refreshCurrentFlipper();
    	
    	// inform is the plain message text; its being non-empty also decides whether any popup
    	// appears at all, illustrated or not.
    	String inform="";
	    	RewardItem goldItem;
	    	String text;
	    	if (report.gold>0) {	    		
				if (inform.length()>0) {inform+=" ";}
	        	inform+=String.format(Settings.getString("jdp_WinGold"), report.gold, riddle.circuit.controller.getGoldCustomText(report.gold));	        	
			}
	    	
	    	if (report.objects>0) {				
			if (inform.length()>0) {inform+=" ";}
	    		if (report.objects==1) {
		    		inform+=Settings.getString("jdp_WinOneObject");
		    	} else {
		    		inform+=String.format(Settings.getString("jdp_WinManyObjects"), report.objects);
		    	}
	    		if (Settings.getInstance().bagActivity!=null) {
	    			Settings.getInstance().bagActivity.getEngineFlipperFragment().root(false);
	    		}
	    		
	    	}
	    	    	
		    if (inform.length()>0) {
		    		closePopups();	
			    	
			    	if (riddle.circuit.illustratedPopups>0) {							    	
			    		currentlyShownRewardItems=null;
			    		pendingTip=null;
			    		
			    		ArrayList<RewardItem> tmpItems=new ArrayList<RewardItem>(); 
						
						Drawable d;
						int nb=report.objectsList.size();
						if (report.gold>0) {
							if (riddle.circuit.controller.gold!=null) {
						        text=Settings.getString("jdp_NewGold").replaceFirst("\\[PO\\]", Matcher.quoteReplacement(riddle.circuit.controller.getGoldCustomText(report.gold))).replaceFirst("\\[N\\]", report.gold+"");
								goldItem=new RewardItem(text, riddle.circuit.controller.gold.controller.getIconDrawable(), riddle.circuit.controller.gold.ID);
								tmpItems.add(goldItem);			                			
							}			
						}
						BagObject object;
						for (int i=0;i<nb;i++) {					
							object=report.objectsList.get(i);	
							d=object.controller.getIconDrawable();
							
							// A link-riddle object is listed under the title of the riddle it
							// refers to, looked up by referenceID in the object's own circuit.
							if (object.type==BagObject.OBJECT_TYPE_LINK_RIDDLE) {
								CircuitRiddle linkedRiddle=object.circuit.controller.getRiddleWithId(object.referenceID);
								tmpItems.add(new RewardItem(linkedRiddle.title, d, object.ID));
							} else {
								tmpItems.add(new RewardItem(object.shortTitle, d, object.ID));
							}
							
						}	
						tmpItems.add(new RewardItem(Settings.getString("jdp_Continue"), null, -1));
						currentlyShownRewardItems=new RewardItem[tmpItems.size()];
						int i=0;
						for (RewardItem item : tmpItems) {
							currentlyShownRewardItems[i]=item;
							i++;
						}
						currentlyShownRewardType=0;
						showCurrentlyActiveRewardItems(Settings.getInstance().engineActivity);								        
				    	
					} else {
			    	
				    	// Plain message mode: OK closes the dialog and moves to the context or
				    	// next riddle.
				    	AlertDialog.Builder builder = new AlertDialog.Builder(_p_context);    				    	
					     builder.setMessage(inform)
					            .setCancelable(true)
					            .setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int id) {
					                    dialog.cancel();
					                    contextOrNextRiddle();
						    	     		 ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");				                         
					                }
					            });    				            
					     AlertDialog alert11 = builder.create();    	
					     alert11.show();				    		
					}
				} else {
			    	// No gold and no objects: nothing to show, so it goes straight on.
			    	contextOrNextRiddle();
		    	
		    	    ActivityReceiver.fireEvent("com.oblavan.base.RIDDLE_OVER_INTENT");

				}	        

	}

	/**
	 * The unlock trick shows a locked, unconcluded riddle as playable. Concluded riddles show
	 * "jdp_done" only when won (solved 2); skips (1) and failures (-1) give "jdp_donebut".
	 */
	public String getStatusImagePath(boolean _p_unlockTrick) {
		
		if (!isConcluded()) {
			if (isLocked() && !_p_unlockTrick) {
				return "jdp_lock";					
			} else {	
				return "jdp_play";
			}				
		} else {
			if (solved<=1) {
				return "jdp_donebut";
			} else {
				return "jdp_done";
			}				
		}	
					
	}
	
	/**
	 * Returns all click-image-zone answers that come after the given answer in list order,
	 * including ones separated by other types; an answer not in the list gives an empty result.
	 */
	public ArrayList<RiddleAnswer> getZones(RiddleAnswer _p_answer) {		
		ArrayList<RiddleAnswer> ret=new ArrayList<RiddleAnswer>();
		RiddleAnswer loopAnswer;
		Boolean add=false;
		for (int i=0;i<riddle.answers.size();i++) {
			loopAnswer= riddle.answers.get(i);			
			if (add && (loopAnswer.type==RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE)) {
				ret.add(loopAnswer);				
			}
			if (_p_answer==loopAnswer) {
				add=true;
			}
		}	
		return ret;
	}
	
	/**
	 * Keeps only riddles from the latest reward round that are now unlocked and still unsolved.
	 */
	public ArrayList<CircuitRiddle> getUnlockedUnsolvedRiddles() {
		ArrayList<CircuitRiddle> unlockedUnsolvedRiddles=new ArrayList<CircuitRiddle>();
		CircuitRiddle unlockedRiddle;
		int nb=unlockedRiddles.size();
		for (int i=0;i<nb;i++) {
			unlockedRiddle=unlockedRiddles.get(i);
			if (!unlockedRiddle.controller.isLocked() && unlockedRiddle.controller.solved==0) {
				unlockedUnsolvedRiddles.add(unlockedRiddle);
			}
		}
		return unlockedUnsolvedRiddles;	
	}

	/**
	 * A non-blank htmlAnswer means a context page is shown first; otherwise it goes straight to
	 * the next riddle.
	 */
	public void contextOrNextRiddle() {		
	 	 if (riddle.htmlAnswer.trim().length()>0) {
	 		 Settings.getInstance().engineActivity.pushRiddleContextCurrentFlipper(riddle);
		 } else {

			 nextRiddle();
		 }
	}
	
	/**
	 * Outside the riddles activity the flipper is just rooted. Otherwise a pending AR challenge
	 * riddle takes priority and is unlocked and shown. Failing that, the choice is delegated to
	 * the last concluded riddle's controller, which may not be this one.
	 */
	public void nextRiddle() {
		Activity riddleActivity=Settings.getInstance().riddlesActivity;
		Activity currentlyShownEngineActivity=Settings.getInstance().engineActivity.getCurrentActivity();
		if (currentlyShownEngineActivity!=riddleActivity) {
			Settings.getInstance().engineActivity.rootCurrentFlipper(true);
		} else {
		
			int challengeRiddleId=riddle.circuit.controller.geARChallengePendingRiddleId(riddle);
			
			if (challengeRiddleId>=0) {
				
				CircuitRiddle riddleAR=riddle.circuit.controller.getRiddleWithId(challengeRiddleId);
				if (riddleAR==null) {
					Log.e("JDP", "nextRiddle challenge riddle not found riddleId="+challengeRiddleId);
				} else {
					riddleAR.controller.unlock();		
					Settings.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(riddleAR);
				}
			} else {
				if (riddle.circuit.controller.lastConcludedRiddle!=null) {
					riddle.circuit.controller.lastConcludedRiddle.controller.directNextRiddle();	
				} else {
					
					directNextRiddle();
				}
			}		
		}
	}
	
	/**
	 * 
	 * @return the unlocked unsolved riddles, or else the next unsolved unlocked riddle
	 */
	public ArrayList<CircuitRiddle> getNextRiddles() {
		// Falls back to the circuit's next unsolved unlocked riddle only when the latest round
		// unlocked none that are still open.
		ArrayList<CircuitRiddle> toret=getUnlockedUnsolvedRiddles();		
		if (toret.size()==0) {						
			CircuitRiddle nextRiddle = riddle.circuit.controller.getNextUnsolvedUnlockedRiddle(riddle);
			if (nextRiddle != null) {
				toret.add(nextRiddle);				
			}			
		}
		return toret;
	}
	
	/**
	 * With several candidates a chooser is shown, 0 or 1 candidates are handled directly, and none
	 * means the circuit's end of riddles.
	 */
	public void directNextRiddle() {
		
		if (!Settings.getInstance().engineActivity.isRiddleTabShown()) {

			Settings.getInstance().engineActivity.getCurrentlyShownFlipperFragment().pop(Settings.getInstance().engineActivity.isActive());
			
		} else {		
			CircuitRiddle nextRiddle;
			ArrayList<CircuitRiddle> unlockedUnsolvedRiddles=getNextRiddles();
			
			int nb=unlockedUnsolvedRiddles.size();
			if (nb>1) {						
				boolean mapButton=false;
				for (int i=0;i<nb;i++) {
					nextRiddle=unlockedUnsolvedRiddles.get(i);
					if (nextRiddle.controller.isMapAnnotated()) {
						mapButton=true;
						break;
					}
				}
				
				final boolean mapButtonFinal=mapButton;
				
				int j=0;
				CharSequence[] items;
				if (mapButtonFinal) {
					// Layout is [map?, riddles..., Cancel]. E.g. nb 3 with map gives 5 entries;
					// after the click index is shifted down by one, map becomes -1 and Cancel
					// becomes 3, which the size check ignores.
					items=new CharSequence[nb+2];
					items[j]=Settings.getString("jdp_NextRiddleOnMap");
					j++;
				} else {
					items=new CharSequence[nb+1];
				}
				for (int i=0;i<nb;i++) {
					nextRiddle=unlockedUnsolvedRiddles.get(i);
					items[j]=nextRiddle.title;
					j++;
				}	
				
				items[j]=Settings.getString("jdp_Cancel");
				j++;
				AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);
				alert.setTitle(Settings.getString("jdp_NextRiddle"));
			
				final ArrayList<CircuitRiddle> finalList=unlockedUnsolvedRiddles;			
			
				alert.setItems(items, new DialogInterface.OnClickListener() {
		    	    public void onClick(DialogInterface dialog, int item) {
		    	    	dialog.cancel();
		    	    	if (mapButtonFinal) {
		    	    		item--;
		    	    	}
		    	    	
		    	    	if (item<0) {
		    	    		// map
		    	    		Settings.getInstance().engineActivity.showMap(true, true);
		    	    			
		    	    	} else if (item<finalList.size()){		    	    	
		    	    		CircuitRiddle selectedRiddle=	finalList.get(item);    	    		
		    	    		EventLogger.getInstance().addEvent("Go to next riddle : "+selectedRiddle.ID);

		    	    		Settings.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(selectedRiddle);
		    	    	}
		    	    }
		    	});
				alert.show();					
			} else if (nb>0) {  
				Settings.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(unlockedUnsolvedRiddles.get(0));
			} else {
				NoMoreriddles();
			}
		}
		    	 
	}
	
	public void NoMoreriddles() {	
		riddle.circuit.controller.NoMoreriddles();
	}
	
	/**
	 * History is recorded only on the first conclusion, so replays do not add it again; the same
	 * holds in fail and skip.
	 */
	public void win(Context _p_context, long _p_currentTime) {
		if (solved==0) {
			riddle.circuit.controller.addQuestionToHistory(riddle);
		}
		solved=2;	
		conclude(_p_context, _p_currentTime);
	}
	
	public void fail(Context _p_context, long _p_currentTime) {
		if (solved==0) {
			riddle.circuit.controller.addQuestionToHistory(riddle);
		}
		solved=-1;
		conclude(_p_context, _p_currentTime);
	}
	
	
	/**
	 * For the first GPS unlock answer, existing unlock rewards are replaced by one unlock per
	 * opened goal zone. These are added to the riddle's reward list from the last zone back, so
	 * conclude can unlock them. It uses the current time rather than a passed one.
	 */
	private void skip(Context _p_context) {
		if (solved==0) {
			riddle.circuit.controller.addQuestionToHistory(riddle);
			//unlock all next opened
			
			RiddleAnswer loopAnswer;
			for (int i=0;i<riddle.answers.size();i++) {
				loopAnswer= riddle.answers.get(i);
				if (loopAnswer.type==RiddleAnswer.ANSWER_TYPE_GPS_UNLOCK) {
					ArrayList<LocationUnlockZone>	goals=loopAnswer.controller.getOpenedGoalLocations();
					int nb=goals.size();
					LocationUnlockZone zone;
					if (nb>0) {
						removeAllUnlockRewards();
					}
					nb--;
					while (nb>=0) {									
						zone=goals.get(nb);
						
						String title="engine unlock id "+zone.riddleId;
						BagObject unlock=new BagObject(riddle.circuit, BagObject.OBJECT_TYPE_UNLOCK, 0, title, title, "");						
						unlock.ID=-1;
						unlock.createInternalID();	
						unlock.referenceID=zone.riddleId;
						riddle.rewards.add(unlock);
						nb--;
					}
					
					
					break;
				}
				
			}
		}
		solved=1;				
		conclude(_p_context, (new Date()).getTime());
	}
	
	/**
	 * Only an unsolved riddle fails on timeout; a concluded one is left as is.
	 */
	public void timerOver(Context _p_context, long _p_currentTime) {
		if (solved==0) {
			fail(_p_context, _p_currentTime);
		}
	}
	
	public void skipDialog() {
		skipDialog(Settings.getInstance().engineActivity);	
	}
	
	/**
	 * Asks for confirmation only while unsolved; OK skips the riddle.
	 */
	public void skipDialog(final Activity _p_activity) {			
		if (solved==0) {

			AlertDialog.Builder alert = new AlertDialog.Builder(_p_activity);

	    	alert.setTitle(Settings.getString("jdp_Warning"));
	    	alert.setMessage(Settings.getString("jdp_SkipConfirm"));
	    	
	    	alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    		  dialog.cancel();	            
	    	  }
	    	});
	    	
	    	alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
	    	  public void onClick(DialogInterface dialog, int whichButton) {
	    		  dialog.cancel();
	    		  skip(_p_activity);
	    	  }
	    	});
	    	alert.show();	
		}
	}

	/**
	 * A tip counts as open while its controller's added flag is zero.
	 */
	public ArrayList<BagObject> getOpenedTips() {		
		ArrayList<BagObject> openedTips=new ArrayList<BagObject>();
		int nb=riddle.tips.size();
		BagObject tip;		
		for (int i=0;i<nb;i++) {
			tip=riddle.tips.get(i);
			if (tip.controller.added==0) {
				openedTips.add(tip);
			}	
		}
		return openedTips;
	}
	
	/**
	 * Only the first buy-type answer is told about the bought tip.
	 */
	private void tipBought(BagObject _p_tip) {			
		int nb=riddle.answers.size();
		RiddleAnswer answer;		
		for (int i=0;i<nb;i++) {
			answer=riddle.answers.get(i);
			if (answer.type==RiddleAnswer.ANSWER_TYPE_BUY) {
				answer.controller.tipBought(_p_tip);
				break;
			}	
		}
	}
	
	/**
	 * Pays for the tip, then adds it to the bag inside the map-intent bracket. When the tip adds
	 * an object or a map annotation, the purchase is confirmed by a popup and tipBought waits for
	 * it through pendingTip. Otherwise tipBought runs at once.
	 */
	public void tipBuy(final BagObject _p_tip) {
		riddle.circuit.controller.addGold(-_p_tip.value);
		riddle.circuit.controller.updateMapIntentNeed=false;
		RewardReport report=riddle.circuit.controller.addObjectInBag(_p_tip);
		riddle.circuit.controller.checkUpdateMapIntentNeed();
		ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		if ((report.objects>0) || (report.resetViews>0)) {		
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");		
		}
		String message=null;
		if (report.objects>0) {
			message=Settings.getString("jdp_TipPurchased");
		} else if (report.annotations>0) {
			message=Settings.getString("jdp_TipMapPurchased");	
		}								
		if (message!=null) {
			pendingTip=_p_tip;
			if (riddle.circuit.illustratedPopups>0) {								    	
	    		currentlyShownRewardItems=null;
	    		currentlyShownRewardItems=new RewardItem[2];
	    		int i,j;
	    		BagObject object;
	    		j=0;
	    		// A map-annotation tip is shown with the circuit's map object instead of the tip
	    		// itself.
	    		if (report.annotations>0) {
	    			object=riddle.circuit.controller.map;
	    		} else {
	    			object=_p_tip;
	    		}
				Drawable d=object.controller.getIconDrawable();
				currentlyShownRewardItems[j]=new RewardItem(object.shortTitle, d, object.ID);
				j++;									
				
				currentlyShownRewardItems[j]=new RewardItem(Settings.getString("jdp_Continue"), null, -1);
				i=j;
				i++;
				currentlyShownRewardType=0;
				showCurrentlyActiveRewardItems(Settings.getInstance().engineActivity);								        
		    	
			} else {
	            AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);
		    	alert.setTitle(Settings.getString("jdp_Success"));							    	
	            alert.setMessage(message);
	            alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
	            	public void onClick(DialogInterface dialog, int whichButton) {
	            		dialog.cancel();		    	        
	            		tipBought(_p_tip);
	            	}
	            });
	            tipDialog=alert.show();
	        }		        		        	
		} else {			
			tipBought(_p_tip);
		}
	}
	
	/**
	 * Offers only the first open tip. It reports when none are left or when gold is short, and
	 * otherwise asks before buying.
	 */
	public void tipDialog() {
		if (solved==0) {

			AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);
			
			ArrayList<BagObject> openedTips=getOpenedTips();

			final BagObject tip;
	
			if (openedTips.size()<=0) {	    	
		    	alert.setTitle(Settings.getString("jdp_Oops"));
		    	alert.setMessage(Settings.getString("jdp_NoMoreTips"));
		    	alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
		    	  public void onClick(DialogInterface dialog, int whichButton) {
		    		  dialog.cancel();	            
		    	  }
		    	});		    	
			} else {		
				tip=openedTips.get(0);
				
				if (tip.value>riddle.circuit.controller.gold.value) {
			    	alert.setTitle(Settings.getString("jdp_Oops"));
			    	alert.setMessage(String.format(Settings.getString("jdp_TipNeedGold"), riddle.circuit.controller.getGoldCustomText(2)));
			    	alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			    	  public void onClick(DialogInterface dialog, int whichButton) {
			    		  dialog.cancel(); 	            
			    	  }
			    	});
				} else {
			    	alert.setTitle(Settings.getString("jdp_Warning"));
			    	alert.setMessage(String.format(Settings.getString("jdp_TipBuyConfirm"), tip.shortTitle, tip.value, riddle.circuit.controller.getGoldCustomText(tip.value)));
			    	
			    	alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
			    	  public void onClick(DialogInterface dialog, int whichButton) {
			    		  dialog.cancel();	            
			    	  }
			    	});
			    	
			    	alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			    	  public void onClick(DialogInterface dialog, int whichButton) {
			    		  dialog.cancel();
			    		  tipBuy(tip);
			    	  }
			    	});
				}
			}
	    	alert.show();	
		}		
	}


	public boolean isMapAnnotated() {
		return riddle.circuit.controller.isMapAnnotated(riddle);
	}

	
	/**
	 * 
	 * @return 1 to win, -1 to fail, 0 to do nothing
	 */
	protected int doesItWinWithSpecialObject(long _p_currentTime) {
		BagObject loopReward;		
		int nb=riddle.rewards.size();
		for (int i=0;i<nb;i++) {		
			loopReward=riddle.rewards.get(i);
			if ( (loopReward.type==BagObject.OBJECT_TYPE_WIN) && isRewardValid(loopReward, _p_currentTime)) {
				return 1;			
			} else if ( (loopReward.type==BagObject.OBJECT_TYPE_FAIL) && isRewardValid(loopReward, _p_currentTime)) {
				return -1;			
			}
			
		}	
		return 0;
	}
	protected ArrayList<RiddleAnswer> getOpenedAnswers() {
		ArrayList<RiddleAnswer> openedAnswers=new ArrayList<RiddleAnswer>();
		int nb=riddle.answers.size();
		RiddleAnswer answer;		
		for (int i=0;i<nb;i++) {			
			answer=riddle.answers.get(i);
			if (answer.controller.isOpened()) {
				openedAnswers.add(answer);
			}
		}
		return openedAnswers;
	}
	private int getAnswersMaxPoints() {
		int toRet=0;
		int nb=riddle.answers.size();
		RiddleAnswer answer;		
		for (int i=0;i<nb;i++) {			
			answer=riddle.answers.get(i);
			toRet+=answer.pointsReward;		
		}
		return toRet;
	}

	/**
	 * Special win or fail rewards decide first. Otherwise, once no answer is open, the riddle is
	 * won if points reach the sum of the answers' pointsReward and failed if not; e.g. rewards 2
	 * and 3 give 5, and 4 points fail. A still-unsolved riddle refreshes the flipper.
	 */
	public void answerOver(Context _p_context, int _p_points,long _p_currentTime) {
		if (solved==0) {
			addPoints(_p_points);
			int objectWinReport=doesItWinWithSpecialObject(_p_currentTime);
			if (objectWinReport==1) {
				win(_p_context, _p_currentTime);
			} else if (objectWinReport==-1) {
				fail(_p_context, _p_currentTime);								
			} else {

				ArrayList<RiddleAnswer> openedAnswers=getOpenedAnswers();
				if (openedAnswers.size()<=0) {
					if (points>=getAnswersMaxPoints()) {
						win(_p_context, _p_currentTime);
					} else {
						fail(_p_context, _p_currentTime);
					}
				} 
			}
			if (solved==0) {
				/*
				 * We need to refresh helpMenuReminder extraMenu
				 */
		Settings.getInstance().engineActivity.refreshCurrentFlipper();
			}
		}
	}
	/**
	 * Shown only while unsolved, and only if a tip remains or the riddle is not compulsory.
	 */
	public boolean canDisplayHelpMenuReminder() {		
		return (solved==0) && ( ((getOpenedTips().size()>0) || (riddle.compulsory==0)));
	}
	
	/**
	 * Linear search; returns the first answer with that ID, or null.
	 */
	public RiddleAnswer getAnswerWithId(int answerID) {
		RiddleAnswer answer;
		Iterator<?> it = riddle.answers.iterator();
		while (it.hasNext()) {
			answer= (RiddleAnswer)it.next();
			if (answer.ID==answerID) return answer;
		}
		return null;
	}
	
	
	/**
	 * Walks backwards so removing an entry does not shift the indices still to be visited.
	 */
	public void removeAllUnlockRewards() {
		int nb=riddle.rewards.size()-1;
		BagObject o;
		while (nb>=0) {
			o=riddle.rewards.get(nb);
			if (o.type==BagObject.OBJECT_TYPE_UNLOCK) {
				riddle.rewards.remove(nb);				
			}
			nb--;
		}		
	}

	private void readObject(ObjectInputStream ois) throws NotActiveException, IOException, ClassNotFoundException {
		    	defaults();
		    	ois.defaultReadObject();		
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(0);
		out.writeInt(points);
		out.writeInt(gold);
		out.writeInt(lock);	
		out.writeInt(solved);	
		out.writeLong(readStartTime);	
		int nb=unlockedRiddles.size();
		out.writeInt(nb);
		CircuitRiddle riddle;
		for (int i=0;i<nb;i++) {
			riddle=unlockedRiddles.get(i);
			out.writeInt(riddle.ID);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
	ClassNotFoundException {
		in.readInt();
		points = in.readInt();
		gold = in.readInt();
		lock=in.readInt();	
		solved=in.readInt();				
		readStartTime=in.readLong();
		unlockedRiddles=new ArrayList<CircuitRiddle>();
		int nb=in.readInt();
		int riddleID;
		CircuitRiddle unlockedRiddle;
		for (int i=0;i<nb;i++) {
			riddleID=in.readInt();				
			unlockedRiddle=riddle.circuit.controller.getRiddleWithId(riddleID);	
			unlockedRiddles.add(unlockedRiddle);
		}
	}

	/**
	 * Sums the points each answer currently holds, unlike getAnswersMaxPoints, which sums each
	 * answer's pointsReward.
	 */
	public int getAnswersTotalPoints() {
		int toret=0;
		for (int i=0;i<riddle.answers.size();i++) {
			RiddleAnswer loopAnswer= riddle.answers.get(i);
			toret+=loopAnswer.controller.points;			
		}
		return toret;
	}

}
