/*
 * A mutable tally of reward results: counters start at zero, with the unlocked riddle, gained
 * objects and gold keyed by player ID string.
 */
package com.oblavan.base.gamelogic;

import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;

import java.util.ArrayList;
import java.util.HashMap;

public class RewardReport {
	public int resetViews = 0;
	public int unlocks = 0;
	public int annotations = 0;
	public int objects = 0;
	public int gold = 0;
	public CircuitRiddle unlockedRiddle = null;
	public ArrayList<BagObject> objectsList = new ArrayList<BagObject>();
	public HashMap<String, Integer> goldByPlayerId = new HashMap<String,Integer>();
}
