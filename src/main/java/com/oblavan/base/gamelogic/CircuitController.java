/*
 * Keeps one circuit's play state: the objects the player holds (shown ones in bagObjects,
 * invisible ones in hiddenObjects), the gold, map and compass objects, map annotations with a
 * lazily built filtered list, riddle history, user parameters, queues of remote objects and the
 * state of AR challenges. addObjectInBag is the main entry point: it routes each incoming object
 * by type into a gold total, a map annotation, a riddle unlock, offline map lists or the bag
 * lists, and returns a RewardReport; init feeds the circuit's starting objects through it. Lookups
 * search the bag lists first, then the circuit's riddles. writeExternal and readExternal persist
 * the state as a versioned stream that refers to objects by internalID and riddles by ID, so the
 * circuit's lookup tables must already be filled when reading.
 */
package com.oblavan.base.gamelogic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity;
import com.oblavan.base.components.ShowEngineFlipperViewAcitivity;
import com.oblavan.base.components.portal.GameRateActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.F3Player;
import com.oblavan.base.data.F3Role;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.base.network.WebServiceHandler;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import common.utils.Strings;
import common.utils.eventLogger.EventLogger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openudid.OpenUDID_manager;

public class CircuitController implements Externalizable {
    private static final long serialVersionUID = 1L;
	/**
	 * Owning circuit; every lookup of riddles, objects, players and roles goes through it, and
	 * several methods compare it with Settings' playedCircuit to decide whether UI events fire.
	 */
	Circuit circuit;
	/**
	 * First map-like object received, of either the offline maps type or the displayable map type;
	 * later map objects do not replace it.
	 */
	public BagObject map;
	/**
	 * Kept ordered by BagObjectController.getOrderedInsertIndexOjObject on each insert; hidden
	 * parents move here from hiddenObjects when a child arrives.
	 */
	public ArrayList<BagObject> bagObjects;
	/**
	 * Holds stored objects that are not listed: empty directories and jigsaws, dynamic puzzle
	 * pieces, menu options, answer helps, and orphans whose parentID is Integer.MAX_VALUE.
	 */
	public ArrayList<BagObject> hiddenObjects;
	/**
	 * Parallel to offlineMapsIcons and offlineMapsTitles: the entry at index i of each describes
	 * the same map image, so all three must grow together.
	 */
	public ArrayList<String> offlineMaps;
	public ArrayList<String> offlineMapsIcons;
	public ArrayList<String> offlineMapsTitles;
	protected ArrayList<MapAnnotation> mapAnnotations;
	/**
	 * First gold object stored; any later gold object adds its value to this one instead of being
	 * stored.
	 */
	public BagObject gold;
	public BagObject compass;
	public CircuitRiddle firstPaidRiddle;
	public CircuitRiddle lastPlayedRiddle;
	public CircuitRiddle lastConcludedRiddle;
	/**
	 * Timer of a pending delayed save, or null when none is scheduled; save() and saveWithDelay()
	 * both cancel it before going on.
	 */
	Timer saveTimer = null;
	public ArrayList<CircuitRiddle> playedHistory;
	public ArrayList<UserParameter> parameters;
	/**
	 * fromARAnswerId and fromARRiddleId name the AR challenge that opened the riddles in
	 * openedARRiddles; both are -1 when no challenge is open.
	 */
	int fromARAnswerId;
	int fromARRiddleId;
	ArrayList<CircuitRiddle> openedARRiddles;
	/**
	 * Index into circuit.f3Players by ID, -1 when no player is chosen; f3PlayerConfirmed is 0
	 * until the user confirms or picks a player, then 1.
	 */
	public int f3PlayerId;
	public int f3PlayerConfirmed;
	/**
	 * Remote objects waiting to be sent; f3SentObject moves each into f3RemoteObjectIdsSent, while
	 * f3RemoteObjectIdsReceived lets f3ReceivedObjects drop duplicates.
	 */
	public ArrayList<BagObject> f3RemoteObjectsToSend;
	public ArrayList<Integer> f3RemoteObjectIdsSent;
	public ArrayList<Integer> f3RemoteObjectIdsReceived;
	public int updateAvailable;
	public ArrayList<Integer> wantedOfflineMapIndexes = null;
	public boolean helMenuReminderShown = false;
	
	/**
	 * Set when a map object arrives; checkUpdateMapIntentNeed clears it and refreshes the map tab
	 * once, so batch callers reset it, add all objects, then check a single time.
	 */
	public Boolean updateMapIntentNeed = false;

	public CircuitController(Circuit c) {
		circuit = c;
		defaults();
	}

	/**
	 * Called by the constructor and by readObject; fields it does not touch (compass, the riddle
	 * references) keep their Java defaults or earlier values.
	 */
	private void defaults() {
		map = null;
		gold = null;
		offlineMaps = new ArrayList<String>();
		offlineMapsIcons = new ArrayList<String>();
		offlineMapsTitles = new ArrayList<String>();
		bagObjects = new ArrayList<BagObject>();
		hiddenObjects = new ArrayList<BagObject>();
		mapAnnotations = new ArrayList<MapAnnotation>();
		playedHistory = new ArrayList<CircuitRiddle>();
		parameters = new ArrayList<UserParameter>();
		fromARAnswerId = -1;
		fromARRiddleId = -1;
		openedARRiddles = new ArrayList<CircuitRiddle>();
		f3PlayerId = -1;
		f3PlayerConfirmed = 0;
		f3RemoteObjectsToSend = new ArrayList<BagObject>();
		f3RemoteObjectIdsSent = new ArrayList<Integer>();
		f3RemoteObjectIdsReceived = new ArrayList<Integer>();
		updateAvailable = 0;
	}

	/**
	 * Does nothing, not even the riddle unlock, when the circuit has no starting objects. Each
	 * starting object goes through addObjectInBag, and the map tab is refreshed once at the end
	 * rather than per object. Example: starting gold objects worth 10 and 5; the first is stored
	 * and becomes gold, the second finds gold set and raises it to 15.
	 */
	public void init() {
		BagObject o;

		if (circuit.startingObjects == null) {
			return;
		}

		updateMapIntentNeed = false;
		
		Iterator<?> iterator = circuit.startingObjects.iterator();
		while (iterator.hasNext()) {
			o = (BagObject) iterator.next();
			addObjectInBag(o);
			// addObjectInBag does not assign gold itself, so the first gold object is recorded
			// here right after it is stored.
			if ((gold == null) && (o.type == BagObject.OBJECT_TYPE_GOLD)) {
				gold = o;
			}
		}

		checkUpdateMapIntentNeed();
		
		CircuitRiddle riddle;
		// Guarantees a playable start: if every riddle is locked, the first in circuit order is
		// unlocked; with no riddles nothing happens.
		if (circuit.riddles.size() > 0) {
			boolean oneRiddleUnlocked = false;
			int nb = circuit.riddles.size();
			for (int i = 0; i < nb; i++) {
				riddle = circuit.riddles.get(i);
				if (!riddle.controller.isLocked()) {
					oneRiddleUnlocked = true;
					break;
				}
			}
			if (!oneRiddleUnlocked) {
				riddle = circuit.riddles.get(0);
				riddle.controller.unlock();
			}
		}
	}

	/**
	 * Cancels any pending delayed save first, so a scheduled task cannot write again after this
	 * direct save.
	 */
	public void save() {
		if (saveTimer != null) {
			saveTimer.cancel();
			saveTimer.purge();
			saveTimer = null;
		}
		Settings.getInstance().saveCircuitProgress(circuit);
	}

	/**
	 * The task runs at once on the Timer's own thread and calls save(), which cancels that same
	 * timer, so the 5000 ms period does not lead to further runs. A second call before it runs
	 * cancels the first timer and schedules anew.
	 */
	public void saveWithDelay() {
		if (saveTimer != null) {
			saveTimer.cancel();
			if (saveTimer != null) {
				saveTimer.purge();
			}
		}
		saveTimer = new Timer();
		saveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				save();
			}
		}, 0, 5000);
	}

	/**
	 * Opens the URL held by the jdp_AppRateURL string through an ACTION_VIEW intent started from
	 * the engine activity, after logging the event.
	 */
	public void viewInGooglePlay() {
		final Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(Settings.getString("jdp_AppRateURL")));
		EventLogger.getInstance().addEvent("View app in Google Play");
		Settings.getInstance().engineActivity.startActivity(i);
	}

    /**
     * With BACK_GAME_MENU_QUIT the portal switches to its search tab and the engine activity
     * closes. Otherwise, outside diversity scan mode, an app with a single game ID above 0
     * relaunches that game when a different circuit is being played.
     */
    protected void actionAfterRatingDeclined() {
        if (AppManager.BACK_GAME_MENU_QUIT) {
            if (Settings.getInstance().portalActivity != null) {
                Settings.getInstance().portalActivity.selectSearchTab();
            }
            Settings.getInstance().engineActivity.finish();
        } else {
            if (!AppManager.MODE_DIVERSITY_SCAN) {
                int singleGameID = AppManager.getInstance().getSingleGameID();
                if (singleGameID > 0) {
                    if (Settings.getInstance().playedCircuit.ID != singleGameID) {
                        Settings.getInstance().launchGame(singleGameID, null, false);
                    }
                }
            }
        }
    }

    /**
     * With store rating invitations turned off, this goes straight to the declined path. Yes opens
     * the store page and does not run the declined path; No runs it.
     */
    public void inviteRating() {
		if (AppManager.INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY) {
			AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);

			alert.setTitle("");
			alert.setMessage(Settings.getString("jdp_GoAppStore"));

			alert.setPositiveButton(Settings.getString("jdp_Yes"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					viewInGooglePlay();
				}
			});

			alert.setNegativeButton(Settings.getString("jdp_No"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
                    actionAfterRatingDeclined();
				}
			});

			alert.show();
		} else {
            actionAfterRatingDeclined();
		}
	}

	/**
	 * Concluded riddles keep their state; every other riddle is relocked.
	 */
	public void relockAll() {
		CircuitRiddle riddle;
		int nb = circuit.riddles.size();
		for (int i = 0; i < nb; i++) {
			riddle = circuit.riddles.get(i);
			if (!riddle.controller.isConcluded()) {
				riddle.controller.relock();
			}
		}
	}

	/**
	 * Dereferences gold directly, so a gold object must be in the bag before calling; listeners
	 * learn of the change through the GOLD_CHANGED event.
	 */
	public void addGold(int v) {
		gold.value += v;
		ActivityReceiver.fireEvent("com.oblavan.base.GOLD_CHANGED");
	}

	/**
	 * Returns the location held by the first sharp separated part of the
	 * location description, formatted as <latitude>|<longitude>, or null.
	 */
	public Location getLocationFromString(String latlon) {
		// Example: "48.85|2.35#Meet here" gives latitude 48.85 and longitude 2.35; "Meet here"
		// alone splits into one part and yields null. A pair that is not numeric throws
		// NumberFormatException.
		String[] desc = latlon.split("#");
		String[] coordinates = desc[0].split("\\|");
		Location location = null;
		if (coordinates.length == 2) {
			location = new Location("");
			location.setLatitude(Double.parseDouble(coordinates[0]));
			location.setLongitude(Double.parseDouble(coordinates[1]));
		}
		return location;
	}

	/**
	 * Returns the fake location held by the fifth sharp separated part of the
	 * location description, formatted as <latitude>|<longitude>, or null.
	 */
	public Location getFakeLocationFromString(String latlon) {
		// Example: "1|2#a#b#c#48.86|2.36" yields 48.86, 2.36. String.split drops trailing empty
		// parts, so "1|2#a#b#c#" has only four parts and yields null.
		Location location = null;
		String[] desc = latlon.split("#");
		if (desc.length >= 5) {
			String[] coordinates = desc[4].split("\\|");
			if (coordinates.length == 2) {
				location = new Location("");
				location.setLatitude(Double.parseDouble(coordinates[0]));
				location.setLongitude(Double.parseDouble(coordinates[1]));
			}
		}
		return location;
	}

	/**
	 * Routes one object by type and returns what the player gained. Special types change state
	 * elsewhere and are not stored; the rest go into bagObjects or hiddenObjects, or under a
	 * parent. The flag updateMapIntentNeed is set for map objects but not acted on here.
	 */
	public RewardReport addObjectInBag(BagObject o) {
		RewardReport reward = new RewardReport();
		// A remote object that did not come from another player is queued for sending; a
		// remote-only one stops here with an empty report, after being marked as added.
		if (o.controller.isRemote() && !o.controller.isSentByAnotherPlayer()) {
			f3SendObject(o);
			if (o.controller.isRemoteOnly()) {
				o.controller.addedToBag();
				return reward;
			}
		}
		boolean addIt = true;
		// With a gold object already held, the value is merged into it and nothing is stored;
		// otherwise the object falls through and is stored. The report carries the value in both
		// cases.
		if (o.type == BagObject.OBJECT_TYPE_GOLD) { // Gold unit
			if (gold != null) {
				gold.value += o.value;
				addIt = false;
			}
			reward.gold = o.value;
		} else if (o.type == BagObject.OBJECT_TYPE_WIN) {
			// Win and fail objects are never stored, and this method takes no further action for
			// them.
			addIt = false;
		} else if (o.type == BagObject.OBJECT_TYPE_FAIL) {
			addIt = false;
		} else if (o.type == BagObject.OBJECT_TYPE_ADD_POINTS) { // PointsType
			// The html holds the points as an integer for the riddle named by referenceID; an
			// unknown riddle is skipped, while non-numeric html throws NumberFormatException.
			addIt = false;
			CircuitRiddle riddle = getRiddleWithId(o.referenceID);
			if (riddle != null)
				riddle.controller.addPoints(Integer.parseInt(o.html));
		} else if (o.type == BagObject.OBJECT_TYPE_MAP_ANNOTATION) { // MapAnnotationAnswer
			// The answer may be null here; addAnnotationAnswer then places the annotation from the
			// html alone.
			addIt = false;
			RiddleAnswer answer = getAnswerWithId(o.referenceID);
			addAnnotationAnswer(answer, o);
			reward.annotations = 1;
		} else if (o.type == BagObject.OBJECT_TYPE_MAP_ANNOTATION_OBJECT) { // MapAnnotationObject
			// Only an object found in the circuit's full object table gets an annotation and
			// counts in the report.
			addIt = false;
			BagObject object = getXmlObjectWithId(o.referenceID);
			if (object != null) {
				addAnnotationObject(object, o);
				reward.annotations = 1;
			}
		} else if (o.type == BagObject.OBJECT_TYPE_UNLOCK) { // Unlock riddle
			// The riddle is dereferenced without a null check, so referenceID must name an
			// existing riddle.
			addIt = false;
			CircuitRiddle riddleToUnlock = getRiddleWithId(o.referenceID);
			riddleToUnlock.controller.unlock();
			reward.unlocks = 1;
			reward.unlockedRiddle = riddleToUnlock;
		} else if (o.type == BagObject.OBJECT_TYPE_OFFLINE_MAPS) { // Offline map
			// Becomes the map when none is held. If the held map is of another type, this object
			// is not stored, but its images still join the offline lists. Example: html
			// "a.jpg|b.jpg" appends two entries to each of the three parallel lists, both with
			// this object's icon and title.
			if (map == null) {
				map = o;
			} else if (map.type != BagObject.OBJECT_TYPE_OFFLINE_MAPS) {
				addIt = false;
			}
			String[] maps = o.html.split("\\|");
			int nb = maps.length;
			String mapImg;
			for (int i = 0; i < nb; i++) {
				mapImg = maps[i];
				offlineMaps.add(mapImg);
				offlineMapsIcons.add(o.icon);
				offlineMapsTitles.add(o.title);				
			}
			updateMapIntentNeed = true;
		} else if ((o.type == BagObject.OBJECT_TYPE_COMPASS) && (o.html.length() == 0)) { // Compass
			if (compass == null) {
				compass = o;
			} else {
				addIt = false;
			}
		} else if (o.type == BagObject.OBJECT_TYPE_MAP) { // Displayable localized map
			// The first displayable map wins and later ones are not stored, but the map tab is
			// still flagged for refresh.
			if (map == null) {
				map = o;
			} else {
				addIt = false;
			}
			updateMapIntentNeed = true;
		}
		if (addIt) {
			// For a child, the parent is found by searching the bag lists. A parent found in
			// hiddenObjects, such as an empty directory, moves to bagObjects at its ordered place
			// now that it has content. With no parent found, only parentID Integer.MAX_VALUE keeps
			// the object, in hiddenObjects; any other orphan is dropped from both lists.
			if (o.parentID > 0) {
				BagObject parent = getObjectWithId(o.parentID);
				if (parent != null) {
					parent.controller.addObject(o);
					reward.objects = 1;
					if (hiddenObjects.contains(parent)) {
						bagObjects.add(BagObjectController.getOrderedInsertIndexOjObject(parent, bagObjects), parent);
						hiddenObjects.remove(parent);						
					}
					reward.resetViews = 1;
				} else {
					if (o.parentID == Integer.MAX_VALUE) {
						hiddenObjects.add(o);
					}
				}
			} else {
				boolean hidden = false;
				BagObject additionalObject = null;
				// Empty directories and jigsaws stay hidden until a child arrives through the
				// parent branch above.
				if ((o.type == BagObject.OBJECT_TYPE_DIRECTORY) || (o.type == BagObject.OBJECT_TYPE_JIGSAW_PUZZLE)) {
					if (o.controller.childCount() == 0) {
						hidden = true;
					}
				} else if (o.type == 15) { // dynamic puzzle piece
					RiddleAnswer answer = getAnswerWithId(o.referenceID);
					if (answer != null) {
						if (!answer.canShowDynPuzzlePieces()) {
							hidden = true;
						}
					} else {
						hidden = true;
					}
				}  else if (o.type == BagObject.OBJECT_TYPE_DYNAMIC_PUZZLE_PIECE) {
					// A dynamic piece is always hidden. The object that contains it is marked
					// unviewed; if it was hidden, it is taken out of hiddenObjects and passed
					// through addObjectInBag again after this piece is stored, so it is not listed
					// twice.
					hidden = true;
					BagObject linkAnswer = findObjectDynPuzzleContaining(o);
					if (linkAnswer != null) {
						reward.objects = 1;
						linkAnswer.controller.resetViewed();
						if (hiddenObjects.contains(linkAnswer)) {
							additionalObject = linkAnswer;
							hiddenObjects.remove(linkAnswer);					
						}
					}
				} else if (o.type == BagObject.OBJECT_TYPE_MENU_OPTION) { // menu box
					// Menu options and answer helps are kept only in hiddenObjects;
					// getAdditionalMenuItems and getAnswerHelpObject find them there.
					hidden = true;
				} else if (o.type == BagObject.OBJECT_TYPE_ANSWER_HELP) {
					hidden = true;
				}
				if (!hidden) {
					bagObjects.add(BagObjectController.getOrderedInsertIndexOjObject(o, bagObjects), o);
					reward.objects = 1;					
				} else {
					hiddenObjects.add(o);		
				}
				if (additionalObject != null) {
					addObjectInBag(additionalObject);
				}
			}
		}
		// Every object that reaches this point is marked as added, whether or not it was stored.
		o.controller.addedToBag();
		return reward;
	}
	
	/**
	 * Builds one drawer item per hidden menu option. The target object is looked up by referenceID
	 * only when the item is tapped, so it must be in the bag lists by then; a returned view is
	 * shown in the flipper, while a null view means the controller handled it itself.
	 */
	public ArrayList<SideMenuTabActivity.DrawerMenuItem> getAdditionalMenuItems(final Activity activity) {
		ArrayList<SideMenuTabActivity.DrawerMenuItem> ret = new ArrayList<SideMenuTabActivity.DrawerMenuItem>();
		for (final BagObject o: hiddenObjects) {
			if (o.type == BagObject.OBJECT_TYPE_MENU_OPTION) {
				SideMenuTabActivity.DrawerMenuItem item = new SideMenuTabActivity.DrawerMenuItem(o.icon, o.shortTitle, AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {
					@Override
					public void perform() {
						View v = o.circuit.controller.getObjectWithId(o.referenceID).controller.launchActivityOrGetViewToPush(activity, true);
						if (v != null) {
							ShowEngineFlipperViewAcitivity.showView(v, activity);
						}
					}
				});
				ret.add(item);
			}
		}
		return ret;
	}

	/**
	 * Retrieve the custom map annotation description of map annotation. The
	 * object's description might have several parts seperated by sharp
	 * characters. The first part is the location.
	 * 
	 * @param mapAnnotationObject
	 * @return Returns the custom map annotation description or null.
	 */
	public String getCustomMapAnnotationDescription(BagObject mapAnnotationObject) {
		// With no sharp in the html, the result is null, which addMapAnnotation turns into an
		// empty subtitle.
		String[] split = mapAnnotationObject.html.split("#");
		return (split.length > 1) ? split[1] : null;
	}

	/**
	 * The location comes from the annotation html, or for a circuit link from the linked circuit's
	 * coordinates. The title comes from the annotation title, then the riddle title for a riddle
	 * link, then the linked title, the linked short title, and last the annotation's short title.
	 * The icon prefers the annotation's own, then the linked object's.
	 */
	public void addAnnotationObject(BagObject linkedObject, BagObject annotationObject) {
		String loctitle;
		String customDesc;
		Location loc = getLocationFromString(annotationObject.html);
		if ((loc == null) && (linkedObject.type == BagObject.OBJECT_TYPE_LINK_CIRCUIT)) { // circuit
			loc = new Location("");
			loc.setLatitude(linkedObject.linkedCircuit.latitude);
			loc.setLongitude(linkedObject.linkedCircuit.longitude);
		}
		Location fakeLoc = getFakeLocationFromString(annotationObject.html);
		if (annotationObject.title.length() > 0) {
			loctitle = annotationObject.title;
		} else if (linkedObject.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) { // question as object
			loctitle = getRiddleWithId(linkedObject.referenceID).title;
		} else if (linkedObject.title.length() > 0) {
			loctitle = linkedObject.title;
		} else if (linkedObject.shortTitle.length() > 0) {
			loctitle = linkedObject.shortTitle;
		} else {
			loctitle = annotationObject.shortTitle;
		}
		customDesc = getCustomMapAnnotationDescription(annotationObject);
		String iconDesc = "";
		if (annotationObject.icon.length() > 0) {
			iconDesc = annotationObject.icon;
		} else if (linkedObject.icon.length() > 0) {
			iconDesc = linkedObject.icon;
		}
		addMapAnnotation(null, linkedObject, loc, fakeLoc, loctitle, customDesc,
				annotationObject.asset, iconDesc);
	}

	/**
	 * Without a location in the html, a GPS position or GPS compass answer supplies the first of
	 * its goal locations; otherwise the location stays null and the annotation gets no
	 * coordinates. The title falls back to the answer's riddle title, then "", and only the
	 * annotation's own icon is used.
	 */
	public void addAnnotationAnswer(RiddleAnswer linkedAnswer, BagObject annotationObject) {
		String loctitle;
		String customDesc;
		Location loc = getLocationFromString(annotationObject.html);
		if ((loc == null) && (linkedAnswer != null)
				&& ((linkedAnswer.type == RiddleAnswer.ANSWER_TYPE_GPS_POSITION) || (linkedAnswer.type == RiddleAnswer.ANSWER_TYPE_GPS_COMPASS))) {
			loc = linkedAnswer.controller.getGoalLocations().get(0);
		}
		Location fakeLoc = getFakeLocationFromString(annotationObject.html);
		if (annotationObject.title.length() > 0) {
			loctitle = annotationObject.title;
		} else if (linkedAnswer != null) {
			loctitle = linkedAnswer.circuitRiddle.title;
		} else {
			loctitle = "";
		}
		customDesc = getCustomMapAnnotationDescription(annotationObject);
		String iconDesc = "";
		if (annotationObject.icon.length() > 0) {
			iconDesc = annotationObject.icon;
		}
		addMapAnnotation(linkedAnswer, null, loc, fakeLoc, loctitle,
				customDesc, annotationObject.asset, iconDesc);
	}

    /**
     * The fake location defaults to the real one, so both coordinate pairs are always set together
     * when a location exists. The type is chosen from which link is present: 2 with an object, 0
     * with only an answer, 1 with neither. After adding, the object's cache and the filtered list
     * are refreshed, and the played circuit's map is notified and recentered.
     */
    public void addMapAnnotation(RiddleAnswer answer, BagObject object,
            Location location, Location fakeLocation, String title,
            String subTitle,  String customImage, String icon) {
    	if (customImage == null) {
    		customImage = "";
    	}
        MapAnnotation annotation = new MapAnnotation();
        if (fakeLocation == null) {
            fakeLocation = location;
        }
        if (location != null) {
            annotation.setLatLon(location.getLatitude(), location.getLongitude(), fakeLocation.getLatitude(), fakeLocation.getLongitude());
        }
        annotation.title = title;
        annotation.subTitle = (subTitle == null) ? "" : subTitle;
        if (object == null) {
            if (answer == null) {
                annotation.type = 1;
            } else {
                annotation.type = 0;
            }
        } else {
            annotation.type = 2;
            annotation.canShowMapPointer = object.controller.annotationCanShowMapPointer();
            annotation.canShowMapDistance = object.controller.annotationCanShowMapDistance();
        }
        annotation.object = object;
        annotation.answer = answer;
        annotation.customImage = customImage;
        annotation.descImage = icon;
        mapAnnotations.add(annotation);
        if (object != null) {
            object.controller.updateMapAnnotationCache(annotation);
        }
        resetFilteredMapAnnotationsCache();
        if (circuit == Settings.getInstance().playedCircuit) {
            ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
            Settings.getInstance().engineActivity.requestMapRecenter();
        }
    }

    public int getFilteredMapAnnotationsCount() {
    	return getFilteredMapAnnotations().size();
    }

    /**
     * Lazily built list of the annotations that are not filtered out; null means it must be
     * rebuilt. Callers get this list itself, so any change to mapAnnotations or to a filter must
     * go through resetFilteredMapAnnotationsCache.
     */
    ArrayList<MapAnnotation> _filteredAnnotationsCache = null;
    public ArrayList<MapAnnotation> getFilteredMapAnnotations() {
        if (_filteredAnnotationsCache == null) {
            _filteredAnnotationsCache = new ArrayList<MapAnnotation>(16);
            for (MapAnnotation annotation : mapAnnotations) {
                if (!annotation.isFilteredOut()) {
                    _filteredAnnotationsCache.add(annotation);
                }
            }
        }
        return _filteredAnnotationsCache;
    }

    /**
     * Notifies only when a built list existed; if nobody read the filtered list since the last
     * reset, no event fires.
     */
    public void resetFilteredMapAnnotationsCache() {
        if (_filteredAnnotationsCache != null) {
            _filteredAnnotationsCache = null;
            if (circuit == Settings.getInstance().playedCircuit) {
                ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
                Settings.getInstance().engineActivity.requestMapRecenter();
            }
        }
    }

    /**
     * The filtered list is dropped whenever filterOut reports a change, so clearing already clear
     * filters costs nothing.
     */
    public void resetMapAnnotationFilters() {
        for (MapAnnotation annotation : mapAnnotations) {
            if (annotation.filterOut(false)) {
                resetFilteredMapAnnotationsCache();
            }
        }
    }

    /**
     * Linear search by ID; returns the matching object, or null when none matches.
     */
    public static BagObject arrayContainsObjectID(ArrayList<BagObject> objects, int objectID) {
        for (BagObject o : objects) {
            if (o.ID  == objectID) {
                return o;
            }
        }
        return null;
    }

    /**
     * Keeps visible only the annotations whose object is in the given list; answer-only
     * annotations have no object and are always filtered out. Each filter change drops the
     * filtered list.
     */
    public void filterMapAnnotationsBasedOnShowingOnlyTheseObjects(ArrayList<BagObject> showOnlyThesObjects) {
        // Filters map annotations
        int i = mapAnnotations.size();
        while (i-- > 0) {
            MapAnnotation annotation = mapAnnotations.get(i);
            if ((annotation.object == null) || (arrayContainsObjectID(showOnlyThesObjects, annotation.object.ID) == null)) {
                if (annotation.filterOut(true)) {
                    resetFilteredMapAnnotationsCache();
                }
            } else if (annotation.filterOut(false)) {
                resetFilteredMapAnnotationsCache();
            }
        }
    }
    
	public boolean isMapAnnotated(CircuitRiddle riddle) {
		int nb = mapAnnotations.size();
		for (int i = 0; i < nb; i++) {
			MapAnnotation mapAnnotation = mapAnnotations.get(i);
			if (mapAnnotation.isForRiddle(riddle)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only top-level entries are removed; an object held inside a container is left where it is.
	 */
	public void consumeBagObject(BagObject o) {
		bagObjects.remove(o);
		hiddenObjects.remove(o);
	}

	/**
	 * Asks each top-level object's controller, visible ones first, then hidden ones, and returns
	 * the first match, or null.
	 */
	public BagObject getObjectWithId(int objectID) {
		BagObject object;
		Iterator<BagObject> iterator = bagObjects.iterator();
		while (iterator.hasNext()) {
			object = iterator.next();
			BagObject o = object.controller.getObjectWithId(objectID);
			if (o != null) {
				return o;
			}
		}
		iterator = hiddenObjects.iterator();
		while (iterator.hasNext()) {
			object = iterator.next();
			BagObject o = object.controller.getObjectWithId(objectID);
			if (o != null) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Reads the circuit's table of all objects, so it finds objects whether or not they are in the
	 * bag.
	 */
	public BagObject getXmlObjectWithId(int objectID) {
		return circuit.allObjectsByID.get(objectID);
	}

	public CircuitRiddle getRiddleWithId(int riddleID) {
		CircuitRiddle riddle;
		Iterator<?> iterator = circuit.riddles.iterator();

		while (iterator.hasNext()) {
			riddle = (CircuitRiddle) iterator.next();
			if (riddle.ID == riddleID) {
				return riddle;
			}
		}

		return null;
	}

	public RiddleAnswer getAnswerWithId(int answerID) {
		CircuitRiddle riddle;
		RiddleAnswer answer;
		Iterator<?> iterator = circuit.riddles.iterator();

		while (iterator.hasNext()) {
			riddle = (CircuitRiddle) iterator.next();
			answer = riddle.controller.getAnswerWithId(answerID);
			if (answer != null) {
				return answer;
			}
		}

		return null;
	}

	/**
	 * Scans riddles in circuit order, starting after fromRiddle (matched by ID), for one with
	 * solved 0 that is unlocked; null fromRiddle scans from the start. Example: with riddles A, B,
	 * C and fromRiddle B, only C is checked. There is no wrap-around, and an unknown fromRiddle
	 * yields null.
	 */
	public CircuitRiddle getNextUnsolvedUnlockedRiddle(CircuitRiddle fromRiddle) {
		CircuitRiddle riddle;
		int nb = circuit.riddles.size();
		boolean fromFind = false;
		if (fromRiddle == null) {
			fromFind = true;
		}
		for (int i = 0; i < nb; i++) {
			riddle = circuit.riddles.get(i);
			if (fromFind) {
				if ((riddle.controller.solved == 0) && (!riddle.controller.isLocked())) {
						return riddle;
				}
			} else {
				if (riddle.ID == fromRiddle.ID) {
					fromFind = true;
				}
			}
		}

		return null;
	}

	/**
	 * Like getNextUnsolvedUnlockedRiddle but for locked riddles; fromRiddle is dereferenced, so it
	 * must not be null, and the search does not wrap around.
	 */
	public CircuitRiddle getNextLockedRiddle(CircuitRiddle fromRiddle) {
        CircuitRiddle riddle;
		int nb = circuit.riddles.size();
		boolean fromFind = false;
		for (int i = 0; i < nb; i++) {
			riddle = circuit.riddles.get(i);
			if (fromFind && riddle.controller.isLocked()) {
				return riddle;
			} else {
				if (riddle.ID == fromRiddle.ID) {
					fromFind = true;
				}
			}
		}

		return null;
	}

	public UserParameter getUserParameter(String name) {
		UserParameter parameter;
		Iterator<UserParameter> iterator = parameters.iterator();

		while (iterator.hasNext()) {
			parameter = iterator.next();
			if (parameter.name.equals(name)) {
				return parameter;
			}
		}

		return null;
	}

	/**
	 * Index 0 is for a count of 0, index 1 for 1, and index 2 for any other count, negatives
	 * included. A non-empty custom circuit text at that index wins; otherwise a localized string
	 * is used. Example: 5 gives index 2, and with only two custom texts the result falls back to
	 * jdp_ManyGoldPiece.
	 */
	public String getGoldCustomText(int nb) {
		int i = 2;
		if (nb == 1) {
			i = 1;
		}
		if (nb == 0) {
			i = 0;
		}
		String s;
		if (circuit.customGoldTexts.length > i) {
			s = circuit.customGoldTexts[i];
			if (!s.equals("")) {
				return s;
			}
		}
		if (i == 0) {
			s = Settings.getString("jdp_ZeroGoldPiece");
		} else if (i == 1) {
			s = Settings.getString("jdp_OneGoldPiece");
		} else {
			s = Settings.getString("jdp_ManyGoldPiece");
		}
		return s;
	}

	/**
	 * Gives the literal "(null)" for a missing value, matching the default of the player tags in
	 * replaceTags.
	 */
	public String stringOrNull(String ret) {
		if (ret == null) {
			return "(null)";
		}
		return ret;
	}

	/**
	 * Two passes: the fixed tags are replaced first, then each [UDPARAM=name] tag. [OS] is always
	 * "1", [DATEMD5] is the md5 of today's date as yyyy-MM-dd, and the player tags stay "(null)"
	 * without a current player. Example: with a parameter score of value 12, "[UDPARAM=score]"
	 * becomes "12"; an unknown name is replaced by the name itself.
	 */
	public String replaceTags(String s) {
		String toReturn = s;
		String[] searchList = { "[PO]", "[GAMEID]", "[OS]", "[APP]", "[UDID]", "[DATEMD5]", "[F3ROLE]", "[F3PHONE]", "[F3EMAIL]", "[F3NAME]", "[F3PSEUDO]" };
		String[] replaceList = new String[searchList.length];
		replaceList[0] = (gold != null) ? ("" + gold.value) : "0";
		replaceList[1] = "" + circuit.ID;
		replaceList[2] = "1";
		replaceList[3] = ""+AppManager.getInstance().search_application;
		replaceList[4] = "" + OpenUDID_manager.getOpenUDID();
		Date now = new Date();
		String formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(now);
		replaceList[5] = "" + Strings.md5(formattedDate);
		replaceList[6] = "(null)";
		replaceList[7] = "(null)";
		replaceList[8] = "(null)";
		replaceList[9] = "(null)";
		replaceList[10] = "(null)";
		F3Player player = f3Player();
		if (player != null) {
			replaceList[6] = stringOrNull(player.getRole());
			replaceList[7] = stringOrNull(player.getPhone());
			replaceList[8] = stringOrNull(player.getMail());
			replaceList[9] = stringOrNull(player.getName());
			replaceList[10] = stringOrNull(player.getPseudo());
		}
		toReturn = Strings.replaceEach(toReturn, searchList, replaceList, false, 1);

	    Pattern pattern = Pattern.compile("\\[UDPARAM=([^\\]]*)]");
	    Matcher matcher = pattern.matcher(toReturn);
	    StringBuffer sb = new StringBuffer();
	    while(matcher.find()) {
	    	String paramName = matcher.group(1);
	    	UserParameter param = getUserParameter(paramName);
		    if (param != null) {
		    	// Image parameters get the current time in milliseconds appended as a query, so
		    	// each call yields a new URL.
		    	if (param.isImage()) {
			    	matcher.appendReplacement(sb, Matcher.quoteReplacement(param.value + "?t=" + System.currentTimeMillis()));
		    	} else {
		    		matcher.appendReplacement(sb, Matcher.quoteReplacement(param.value));
		    	}
		    } else {
	    		matcher.appendReplacement(sb, paramName);
		    }
	    }
	    matcher.appendTail(sb);
	    return sb.toString();
	}

	/**
	 * Does nothing without a gold object. <nbpo/> becomes the count, <nbpo_s/> the zero, one or
	 * many form (zero for any count of 0 or less), and <nbpo_po/> the custom or localized gold
	 * text. Example: with gold 1, "<nbpo/> <nbpo_po/>" becomes "1 " followed by the text at index
	 * 1.
	 */
	public String replaceGoldTags(String s) {
		String toReturn = s;
		if (gold != null) {
			String form;
			if (gold.value <= 0) {
				form = Settings.getString("jdp_FormZero");
			} else if (gold.value == 1) {
				form = Settings.getString("jdp_FormOne");
			} else {
				form = Settings.getString("jdp_FormMany");
			}
			String customPO = getGoldCustomText(gold.value);
			if (customPO == null) {
				customPO = "";
			}
			toReturn = toReturn.replaceAll("<nbpo/>", "" + gold.value)
					.replaceAll("<nbpo_s/>", form);
			toReturn = toReturn.replaceAll("<nbpo_po/>", Matcher.quoteReplacement("" + customPO));
		}
		return toReturn;
	}

	/**
	 * Each <sound src="x"/> becomes a button whose lang attribute holds JeuDePiste.playSound('x'),
	 * with $1 carrying the src. Only a double-quoted src followed by optional spaces before "/>"
	 * matches.
	 */
	public String replaceSoundTags(String s) {
		Pattern pattern = Pattern.compile("<sound src=\"([^\"]*)\"([ ]*)/>");
		Matcher matcher = pattern.matcher(s);
		String toReturn = matcher
				.replaceAll("<center><br /><div id=\"sound\" class=\"activebutton\" lang=\"JeuDePiste.playSound('$1');\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" "
						+ "ontouchcancel=\"javascript:cancel(this); return true;\" "
						+ "ontouchmove=\"javascript:cancel(this); return true;\""
						+ ">"
						+ Settings.getString("jdp_PlaySound")
						+ "</div><br /></center>");
		return toReturn;
	}

	/**
	 * Each <consume>text</consume> becomes a consume button labelled with text. The lazy match
	 * handles several tags in one string, but because . does not match line breaks, a tag spanning
	 * lines stays unchanged.
	 */
	public String replaceConsumeTags(String s) {
		Pattern pattern = Pattern.compile("<consume>(.*?)</consume>");
		String toReturn = pattern
				.matcher(s)
				.replaceAll(
						"<center><br /><div id=\"consume\" class=\"activebutton\" lang=\"JeuDePiste.consume();\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" "
								+ "ontouchcancel=\"javascript:cancel(this); return true;\" "
								+ "ontouchmove=\"javascript:cancel(this); return true;\""
								+ ">" + "$1" + "</div><br /></center>");
		return toReturn;
	}

	/**
	 * Returns the entry after q, or null when q is not in the history or is its last entry.
	 */
	public CircuitRiddle nextQuestionInHistory(CircuitRiddle q) {
		int index = playedHistory.indexOf(q);
		if ((index >= 0) && (index < playedHistory.size() - 1)) {
			return playedHistory.get(index + 1);
		}
		return null;
	}

	/**
	 * Returns the entry before q; at index 0 there is none. For a riddle not yet in the history,
	 * the latest entry is returned, so going back from an unrecorded riddle lands on the last one
	 * played.
	 */
	public CircuitRiddle previousQuestionInHistory(CircuitRiddle q) {
		int index = playedHistory.indexOf(q);
		if ((index >= 0) && (index >= 1)) {
			return playedHistory.get(index - 1);
		}
		if ((index < 0) && (playedHistory.size() > 0)) {
			return playedHistory.get(playedHistory.size() - 1);
		}
		return null;
	}

	/**
	 * The history holds each riddle once, in the order of first play.
	 */
	public void addQuestionToHistory(CircuitRiddle q) {
		if (!playedHistory.contains(q)) {
			playedHistory.add(q);
		}
	}

	public boolean hasHistoryPrevious(CircuitRiddle q) {
		CircuitRiddle sQ = previousQuestionInHistory(q);
		return (sQ != null);
	}

	/**
	 * Also true when q is the last entry of the history but still has next riddles, since
	 * jumpHistoryNext then moves on through directNextRiddle.
	 */
	public boolean hasHistoryNext(CircuitRiddle q) {
		CircuitRiddle sQ = nextQuestionInHistory(q);
		return (sQ != null) || (playedHistory.contains(q) && (q.controller.getNextRiddles().size() > 0));
	}

	public void jumpHistoryPrevious(CircuitRiddle q) {
		CircuitRiddle sQ = previousQuestionInHistory(q);
		if (sQ != null) {
			Settings.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(sQ, true);
		}
	}

	/**
	 * When the riddle tab is not shown, this pops the current flipper fragment instead of moving
	 * through riddles.
	 */
	public void jumpHistoryNext(CircuitRiddle q) {
		if (!Settings.getInstance().engineActivity.isRiddleTabShown()) {
			Settings.getInstance().engineActivity.getCurrentlyShownFlipperFragment().pop(Settings.getInstance().engineActivity.isActive());
		} else {
			CircuitRiddle sQ = nextQuestionInHistory(q);
			if (sQ != null) {
				Settings.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(sQ, Settings.getInstance().engineActivity.isActive());
			} else {
				q.controller.directNextRiddle();
			}
		}
	}

	private void readObject(ObjectInputStream ois)
			throws NotActiveException, IOException, ClassNotFoundException {
		defaults();
		ois.defaultReadObject();
	}

	/**
	 * Reads the layout written by writeExternal. The first int is the version, and each later
	 * block is read only when the version is at least the one that added it, so older saves load
	 * with empty lists or the current values. circuit must already be set and its lookup tables
	 * filled.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		
		int internalID, nb, i, riddleID, internalID1;
				
		bagObjects = new ArrayList<BagObject>();
		nb = in.readInt();
		BagObject o;
		for (i = 0; i < nb; i++) {
			internalID = in.readInt();
			// An internalID missing from the circuit's table puts null into the list.
			o = circuit.allObjectsByInternalID.get(internalID);
			bagObjects.add(o);
		}
		hiddenObjects = new ArrayList<BagObject>();
		nb = in.readInt();
		for (i = 0; i < nb; i++) {
			internalID = in.readInt();
			o = circuit.allObjectsByInternalID.get(internalID);
			hiddenObjects.add(o);
		}
		offlineMaps = new ArrayList<String>();
		if (version >= 1) {
			nb = in.readInt();
			for (i = 0; i < nb; i++) {
				offlineMaps.add(in.readUTF());
			}
		}
		MapAnnotation.restoredCircuit = circuit;
		mapAnnotations = new ArrayList<MapAnnotation>();
		nb = in.readInt();
		for (i = 0; i < nb; i++) {
			MapAnnotation mA = new MapAnnotation();
			mA.readExternal(in);
			mapAnnotations.add(mA);
		}
		internalID = in.readInt();
		// -1 marks a missing reference, matching what writeExternal writes for null.
		if (internalID >= 0) {
			gold = circuit.allObjectsByInternalID.get(internalID);
		} else {
			gold = null;
		}
		internalID = in.readInt();
		if (internalID >= 0) {
			map = circuit.allObjectsByInternalID.get(internalID);
		} else {
			map = null;
		}
		internalID = in.readInt();
		if (internalID >= 0) {
			compass = circuit.allObjectsByInternalID.get(internalID);
		} else {
			compass = null;
		}
		{
			riddleID = in.readInt();
			if (riddleID >= 0) {
				firstPaidRiddle = circuit.controller.getRiddleWithId(riddleID);
			} else {
				firstPaidRiddle = null;
			}
		}
		if (version >= 2) {
			{
				riddleID = in.readInt();
				if (riddleID >= 0) {
					lastPlayedRiddle = circuit.controller.getRiddleWithId(riddleID);
				} else {
					lastPlayedRiddle = null;
				}
			}
			{
				riddleID = in.readInt();
				if (riddleID >= 0) {
					lastConcludedRiddle = circuit.controller.getRiddleWithId(riddleID);
				} else {
					lastConcludedRiddle = null;
				}
			}
		}
		playedHistory = new ArrayList<CircuitRiddle>();
		if (version >= 3) {
			nb = in.readInt();
			CircuitRiddle r;
			for (i = 0; i < nb; i++) {
				internalID1 = in.readInt();
				// History entries whose riddle no longer exists are skipped, while the AR block
				// below adds whatever getRiddleWithId returns, null included.
				r = getRiddleWithId(internalID1);
				if (r != null) {
					playedHistory.add(r);
				}
			}
		}
		parameters = new ArrayList<UserParameter>();
		if (version >= 4) {
			nb = in.readInt();
			UserParameter p;
			for (i = 0; i < nb; i++) {
				p = new UserParameter();
				p.readExternal(in);
				parameters.add(p);
			}
		}
		// Saves before version 5 start with empty remote queues; f3PlayerId, f3PlayerConfirmed and
		// updateAvailable keep their current values unless version 6 or 7 supplies them.
		f3RemoteObjectsToSend = new ArrayList<BagObject>();
		f3RemoteObjectIdsSent = new ArrayList<Integer>();
		f3RemoteObjectIdsReceived = new ArrayList<Integer>();
		if (version >= 5) {
			BagObject o1;
			nb = in.readInt();
			for (i = 0; i < nb; i++) {
				internalID1 = in.readInt();
				o1 = circuit.allObjectsByInternalID.get(internalID1);
				f3RemoteObjectsToSend.add(o1);
			}
			nb = in.readInt();
			for (i = 0; i < nb; i++) {
				f3RemoteObjectIdsSent.add(Integer.valueOf(in.readInt()));
			}
			nb = in.readInt();
			for (i = 0; i < nb; i++) {
				f3RemoteObjectIdsReceived.add(Integer.valueOf(in.readInt()));
			}
		}
		if (version >= 6) {
			f3PlayerId = in.readInt();
			f3PlayerConfirmed = in.readInt();
		}
		if (version >= 7) {
			updateAvailable = in.readInt();
		}
		offlineMapsIcons = new ArrayList<String>();
		offlineMapsTitles = new ArrayList<String>();
		if (version >= 8) {
			nb = in.readInt();
			for (i = 0; i < nb; i++) {
				offlineMapsIcons.add(in.readUTF());
			}
			nb = in.readInt();
			for (i = 0; i < nb; i++) {
				offlineMapsTitles.add(in.readUTF());
			}
		} else {
			// Saves before version 8 have no icons or titles, so one empty string per offline map
			// keeps the three lists aligned.
			for (i = 0; i < offlineMaps.size(); i++) {
				offlineMapsIcons.add("");
				offlineMapsTitles.add("");
			}
		}
		openedARRiddles = new ArrayList<CircuitRiddle>();
		if (version >= 9) {
			fromARRiddleId = in.readInt();
			fromARAnswerId = in.readInt();
			nb = in.readInt();
			for (i = 0; i < nb; i++) {
				openedARRiddles.add(getRiddleWithId(in.readInt()));
			}
		}
	}

	/**
	 * Always writes version 9, and the order of fields must match readExternal exactly. Objects
	 * are stored by internalID, riddles by ID, and null references as -1. A new field needs a
	 * higher version written here and a matching gated read at the end of readExternal.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		int nb = 0, i;
		out.writeInt(9); // version
		BagObject o;
		nb = bagObjects.size();
		out.writeInt(nb);
		for (i = 0; i < nb; i++) {
			o = bagObjects.get(i);
			out.writeInt(o.internalID);
		}
		nb = hiddenObjects.size();
		out.writeInt(nb);
		for (i = 0; i < nb; i++) {
			o = hiddenObjects.get(i);
			out.writeInt(o.internalID);
		}
		nb = offlineMaps.size();
		out.writeInt(nb);
		for (i = 0; i < nb; i++) {
			out.writeUTF(offlineMaps.get(i));
		}
		nb = mapAnnotations.size();
		out.writeInt(nb);
		for (i = 0; i < nb; i++) {
			MapAnnotation mA = mapAnnotations.get(i);
			mA.writeExternal(out);
		}
		if (gold != null) {
			out.writeInt(gold.internalID);
		} else {
			out.writeInt(-1);
		}
		if (map != null) {
			out.writeInt(map.internalID);
		} else {
			out.writeInt(-1);
		}
		if (compass != null) {
			out.writeInt(compass.internalID);
		} else {
			out.writeInt(-1);
		}
		{
			if (firstPaidRiddle != null) {
				out.writeInt(firstPaidRiddle.ID);
			} else {
				out.writeInt(-1);
			}
		}
		{
			if (lastPlayedRiddle != null) {
				out.writeInt(lastPlayedRiddle.ID);
			} else {
				out.writeInt(-1);
			}
		}
		{
			if (lastConcludedRiddle != null) {
				out.writeInt(lastConcludedRiddle.ID);
			} else {
				out.writeInt(-1);
			}
		}
		CircuitRiddle r;
		nb = playedHistory.size();
		out.writeInt(nb);
		for (i = 0; i < nb; i++) {
			r = playedHistory.get(i);
			out.writeInt(r.ID);
		}
		UserParameter p;
		nb = parameters.size();
		out.writeInt(nb);
		for (i = 0; i < nb; i++) {
			p = parameters.get(i);
			p.writeExternal(out);
		}

		BagObject o1;
		nb = f3RemoteObjectsToSend.size();
		out.writeInt(nb);
		for (i = 0; i < nb; i++) {
			o1 = f3RemoteObjectsToSend.get(i);
			out.writeInt(o1.internalID);
		}
		nb = f3RemoteObjectIdsSent.size();
		out.writeInt(nb);
		for (i = 0; i < nb; i++) {
			out.writeInt(f3RemoteObjectIdsSent.get(i));
		}
		nb = f3RemoteObjectIdsReceived.size();
		out.writeInt(nb);
		for (i = 0; i < nb; i++) {
			out.writeInt(f3RemoteObjectIdsReceived.get(i));
		}
		out.writeInt(f3PlayerId);
		out.writeInt(f3PlayerConfirmed);
		out.writeInt(updateAvailable);
		nb = offlineMapsIcons.size();
		out.writeInt(nb);
		for (i = 0; i < nb; i++) {
			out.writeUTF(offlineMapsIcons.get(i));
		}
		nb = offlineMapsTitles.size();
		out.writeInt(nb);
		for (i = 0; i < nb; i++) {
			out.writeUTF(offlineMapsTitles.get(i));
		}
		out.writeInt(fromARRiddleId);
		out.writeInt(fromARAnswerId);
		nb = openedARRiddles.size();
		out.writeInt(nb);
		for (i = 0; i < nb; i++) {
			out.writeInt(openedARRiddles.get(i).ID);
		}
	}

	/**
	 * Joins the IDs of all hidden objects, not only puzzle pieces. Example: IDs 4 and 7 with ","
	 * give "4,7"; an empty list gives "".
	 */
	public String getDynPuzzlePieceObjectIds(String separator) {
		String toret = "";
		int nb = hiddenObjects.size();
		for (int i = 0; i < nb; i++) {
			if (i > 0) {
				toret += separator;
			}
			BagObject obj = hiddenObjects.get(i);
			toret += obj.ID;
		}
		return toret;		
	}

	/**
	 * Visible objects are searched before hidden ones; null when no container holds the piece.
	 */
	public BagObject findObjectDynPuzzleContaining(BagObject puzzlePiece) {
		BagObject toret = null;

		Iterator<BagObject> iterator = bagObjects.iterator();
		BagObject object;
		
		while (iterator.hasNext()) {
			object = iterator.next();
			toret = object.controller.findObjectDynPuzzleContaining(puzzlePiece);
			if (toret != null) {
				return toret;
			}
		}
		

		iterator = hiddenObjects.iterator();
		while (iterator.hasNext()) {
			object = iterator.next();
			toret = object.controller.findObjectDynPuzzleContaining(puzzlePiece);
			if (toret != null) {
				return toret;
			}
		}
		
		return toret;
	}

	/**
	 * Shows the end-of-circuit dialog; OK leads to game rating or to the rating invitation. With
	 * isFuret2, the completion report is sent right after the dialog is shown, without waiting for
	 * OK.
	 */
	public void NoMoreriddles() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);

		alert.setTitle("");
		alert.setMessage(Settings.getString("jdp_NoMoreRiddle"));

		alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				if (AppManager.getInstance().isFuret2()) {
					GameRateActivity.rateGame(circuit.ID);
				} else {
					inviteRating();
				}
			}
		});
		alert.show();
		
		if (AppManager.getInstance().isFuret2()) {
			f2GameCompletedSend();
		}
	}

	/**
	 * Sent at most once: the flag on the circuit is set only after both the login renewal and the
	 * played call succeed, so a failure leaves it at 0 and a later call retries.
	 */
	public void f2GamePlayedSend() {
		if (circuit.gamePlayedSent == 0) {
			WebSerivceManager.getInstance().loginRenew(new WebServiceHandler() {

				@Override
				public void result(Object res, String error) {
					if (error == null) {
						WebSerivceManager.getInstance().gamePlayed(circuit.f2_id, new WebServiceHandler() {

							@Override
							public void result(Object res, String error) {
								if (error == null) {
									circuit.gamePlayedSent = 1;
								}
							}
						});
					}
				}
				
			});
		}
	}

	/**
	 * Same once-only pattern as f2GamePlayedSend, setting gameCompletedSent on success.
	 */
	public void f2GameCompletedSend() {
		if (circuit.gameCompletedSent == 0) {
			WebSerivceManager.getInstance().loginRenew(new WebServiceHandler() {

				@Override
				public void result(Object res, String error) {
					if (error == null) {
						WebSerivceManager.getInstance().gameCompleted(circuit.f2_id, new WebServiceHandler() {

							@Override
							public void result(Object res, String error) {
								if (error == null) {
									circuit.gameCompletedSent = 1;
								}
							}
						});
					}
				}
				
			});
		}
	}

	
	
	/**
	 * A session ID of -1 means the circuit has no f3 session.
	 */
	public boolean isFuret3() {
		return (circuit.f3SessionId != -1);
	}
	
	/**
	 * Returns the role whose ID matches the current player's roleID; null without a player or a
	 * matching role.
	 */
	public F3Role f3Role() {
		F3Role ret = null;
		F3Player player = f3Player();
		if (player != null) {
			for (F3Role role: circuit.f3Roles) {
				if (role.ID == player.roleID) {
					ret = role;
					break;
				}
			}
		}
		return ret;
	}
	
	public F3Player f3Player(int playerId) {
		F3Player ret = null;
		for (F3Player player: circuit.f3Players) {
			if (player.ID == playerId) {
				ret = player;
				break;
			}
		}
		return ret;
	}
	
	public F3Player f3Player() {
		return f3Player(f3PlayerId);
	}
	
	protected void yesIam() {
		f3PlayerConfirmed = 1;
	}
	
	/**
	 * Lists every player's pick name in f3Players order, so the tapped index maps straight back to
	 * the list. The dialog cannot be cancelled, so the user must pick, which sets the player and
	 * confirms it.
	 */
	protected void noIamNot() {
		int nb = circuit.f3Players.size();
		CharSequence []items = new CharSequence[nb];
		int i = 0;
		for (F3Player player: circuit.f3Players) {
			items[i] = player.getPickName();
			++i;
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);
		alert.setTitle(Settings.getString("jdp_PickPlayer"));
		alert.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	dialog.cancel();
		    	F3Player player = circuit.f3Players.get(item);
		    	f3PlayerId = player.ID;
		    	f3PlayerConfirmed = 1;
		    }
		});
		alert.setCancelable(false);
		alert.show();
	}
	
	/**
	 * Runs only while unconfirmed. Without a current player it goes straight to the picker;
	 * otherwise Yes confirms and No opens the picker.
	 */
	public void checkConfirmPlayer() {
		if (f3PlayerConfirmed == 0) {
			F3Player f3Player = f3Player();
			if (f3Player == null) {
				noIamNot();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);

				alert.setTitle("");
				alert.setMessage(String.format(Settings.getString("jdp_ConfirmPlayer"), f3Player.getPickName()));

				alert.setPositiveButton(Settings.getString("jdp_Yes"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						yesIam();
					}
				});

				alert.setNegativeButton(Settings.getString("jdp_No"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						noIamNot();
					}
				});

				alert.show();
			}
		}
	}
	
	/**
	 * Moves an object from the send queue to the list of sent IDs once it has been sent.
	 */
	public void f3SentObject(BagObject o) {
		f3RemoteObjectsToSend.remove(o);
		f3RemoteObjectIdsSent.add(Integer.valueOf(o.ID));
	}
	
	public void f3SendObject(BagObject o) {
		f3RemoteObjectsToSend.add(o);
	}
	
	
	/**
	 * The flag is cleared even when nothing is refreshed, because no engine activity exists or
	 * another circuit is playing.
	 */
	public void checkUpdateMapIntentNeed() {
		if (updateMapIntentNeed) {
			updateMapIntentNeed = false;
			if (Settings.getInstance().engineActivity != null) {
				if (Settings.getInstance().playedCircuit == circuit) {
					Settings.getInstance().engineActivity.updateMapTabIntent();
				}
			}
		}
	}
	
	/**
	 * Objects already in the received ID list are skipped. Each new one goes through
	 * addObjectInBag, and its report is merged into one total. The map tab is refreshed once for
	 * the batch, and a popup appears only when objects or gold were gained.
	 */
	public void f3ReceivedObjects(ArrayList<BagObject> objects) {
		if (objects.size() > 0) {
			RewardReport toret = new RewardReport();
			
			updateMapIntentNeed = false;
			
			for (BagObject o: objects) {
				boolean alreadyIn = (f3RemoteObjectIdsReceived.indexOf(Integer.valueOf(o.ID)) >= 0);
				if (!alreadyIn) {
					f3RemoteObjectIdsReceived.add(Integer.valueOf(o.ID));
					RewardReport report = addObjectInBag(o);
					CircuitRiddleController.addRewardReport(toret, report, o);
				}
			}
			
			checkUpdateMapIntentNeed();
			
			if ((toret.objectsList.size() > 0) || (toret.gold > 0)) {
				showIllustratedPopupRemoteObjectsReceived(toret);
			}
		}
	}
	
	/**
	 * Shows the popup through the last played riddle, so one must have been played.
	 */
	public void showIllustratedPopupRemoteObjectsReceived(RewardReport report) {
		lastPlayedRiddle.controller.rcvRemoteObjects(report, true);
	}
	
    /**
     * Bounds cover the highlighted annotations, or all filtered ones, using real or fake
     * positions; null when there are none. With minSize above 0, each axis narrower than minSize
     * degrees is widened by half the gap on each side. Example: one point at latitude 48.0 with
     * minSize 0.01 gets 48.005 and 47.995 added.
     */
    public LatLngBounds getHighlightedAnnoationsOrAllBounds(double minSize, boolean useFakeLocations) {
        ArrayList<MapAnnotation> annotations = getHighlightedAnnotationsOrAll();
        LatLngBounds ret = null;
        int nb = annotations.size();
        if (nb >  0) {
            if (useFakeLocations) {
                ret = new LatLngBounds(annotations.get(0).getFakeLatLng(), annotations.get(0).getFakeLatLng());
                for (int i = 1; i < nb; i++) {
                    ret = ret.including(annotations.get(i).getFakeLatLng());
                }
            } else {
                ret = new LatLngBounds(annotations.get(0).getLatLng(), annotations.get(0).getLatLng());
                for (int i = 1; i < nb; i++) {
                    ret = ret.including(annotations.get(i).getLatLng());
                }
            }
        }
        if ((ret != null) && (minSize > 0)) {
            double latitudeWidth = Math.abs(ret.northeast.latitude - ret.southwest.latitude);
            double longitudeWidth = Math.abs(ret.northeast.longitude - ret.southwest.longitude);
            double minWidth = minSize;
            if (latitudeWidth < minWidth) {
            	ret = ret.including(new LatLng(ret.northeast.latitude + 0.5 * (minWidth - latitudeWidth), ret.northeast.longitude));
            	ret = ret.including(new LatLng(ret.southwest.latitude - 0.5 * (minWidth - latitudeWidth), ret.southwest.longitude));
            }
            if (longitudeWidth < minWidth) {
            	ret = ret.including(new LatLng(ret.northeast.latitude, ret.northeast.longitude + 0.5 * (minWidth - longitudeWidth)));
            	ret = ret.including(new LatLng(ret.southwest.latitude, ret.southwest.longitude - 0.5 * (minWidth - longitudeWidth)));
            }
        }
        return ret;
    }

    public Boolean hasHighlitedAnnoations() {
        for (MapAnnotation annotation: mapAnnotations) {
            if (annotation.toBeHighlighted) {
                return true;
            }
        }
        return false;
    }

    /**
     * With no highlight, this returns the filtered list itself, not a copy; otherwise it returns a
     * new list of the highlighted annotations in mapAnnotations order.
     */
    public ArrayList<MapAnnotation> getHighlightedAnnotationsOrAll() {
        Boolean highlight = false;
        for (MapAnnotation annotation: mapAnnotations) {
            if (annotation.toBeHighlighted) {
                highlight = true;
                break;
            }
        }
        ArrayList<MapAnnotation> ret;
        if (!highlight) {
            ret = getFilteredMapAnnotations();
        } else {
            ret = new ArrayList<MapAnnotation>();
            for (MapAnnotation annotation: mapAnnotations) {
                if (annotation.toBeHighlighted) {
                    ret.add(annotation);
                }
            }
        }
        return ret;
    }

    protected Location lastPlayedGeoloc = null;
    protected Location lastBagPOIOrderGeoloc = null;
    
    /**
     * A LINK_RIDDLE object supplies a riddle ID, and an explicit riddle overrides it. Without a
     * known position the result is "". Otherwise the nearest matching annotation gives the text:
     * under 1000 m as whole metres, under 10000 m as km with one decimal in the default locale,
     * else whole km. Examples: 742.6 gives "742m", 2345 gives "2.3km", 12500 gives "12km".
     */
    public String getDistanceText(BagObject o, CircuitRiddle r) {
            int objectID = -1;
            int riddleID = -1;
            if (o != null) {
                objectID = o.ID;
                if (o.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) { // question
                    riddleID = o.referenceID;
                }
            }
            if (r != null) {
                riddleID = r.ID;
            }
            updateLastPlayedGeoloc();
            if (lastPlayedGeoloc != null) {
                ArrayList<MapAnnotation> annotations = getMapAnnotationsLinkingObjectOrRiddle(objectID, riddleID, false);
                float closestDistance = Float.MAX_VALUE;
                for (MapAnnotation annotation: annotations) {
                    float distance = lastPlayedGeoloc.distanceTo(annotation.getLocation());
                    if (distance < closestDistance) {
                        closestDistance = distance;
                    }
                }
                return (closestDistance < 1000) ? ("" + ((int) closestDistance) + "m") : ((closestDistance < 10000) ? String.format("%.1fkm", (closestDistance / 1000f)) : ("" + ((int) (closestDistance / 1000f)) + "km"));
            }
        return "";
    }

    public void highlightAnnotations(BagObject o, CircuitRiddle r) {
        // The reset fires the change event itself when a highlight existed, so this fires it only
        // otherwise; either way the played circuit gets exactly one event.
        if (!highlightAnnotationsReset()) {
            if (circuit == Settings.getInstance().playedCircuit) {
                ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
            }
        }
        int objectID = -1;
        int riddleID = -1;
        if (o != null) {
            objectID = o.ID;
            if (o.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) { // question
                riddleID = o.referenceID;
            }
        }
        if (r != null) {
            riddleID = r.ID;
        }
        ArrayList<MapAnnotation> annotations = getMapAnnotationsLinkingObjectOrRiddle(objectID, riddleID, false);
        for (MapAnnotation annotation: annotations) {
            // Each match is moved to the end of mapAnnotations, so highlighted annotations come
            // last in its order; the filtered list is dropped each time.
            annotation.toBeHighlighted = true;
            mapAnnotations.remove(annotation);
            mapAnnotations.add(annotation);
            resetFilteredMapAnnotationsCache();
        }
        if (circuit == Settings.getInstance().playedCircuit) {
            Settings.getInstance().engineActivity.requestMapRecenter();
        }
    }

    /**
     * Clear highlight of any annotation
     * 
     */
    public Boolean highlightAnnotationsReset() {
        // Returns true when any annotation was highlighted; only then are the filtered list
        // dropped and the event fired.
        Boolean changed = false;
        for (MapAnnotation annotation: mapAnnotations) {
            if (annotation.toBeHighlighted) {
                changed = true;
            }
            annotation.toBeHighlighted = false;
        }
        if (changed) {
            resetFilteredMapAnnotationsCache();
            if (circuit == Settings.getInstance().playedCircuit) {
                ActivityReceiver.fireEvent("com.oblavan.base.ANNOTATIONS_CHANGED");
            }
            return true;
        }
        return false;
    }

    /**
     * An annotation matches when its object has objectID, when its object is a riddle link to
     * riddleID, or when its answer belongs to riddleID; callers pass -1 to leave a criterion
     * unused. An annotation meeting both object tests is added twice, and with stopAtFirstCatch
     * the list holds only the first match.
     */
    public ArrayList<MapAnnotation> getMapAnnotationsLinkingObjectOrRiddle(int objectID, int riddleID, boolean stopAtFirstCatch) {
        ArrayList<MapAnnotation> ret = new ArrayList<MapAnnotation>();
        for (MapAnnotation annotation :mapAnnotations) {
            if (annotation.object != null) {
                if (annotation.object.ID == objectID) {
                    ret.add(annotation);
                    if (stopAtFirstCatch) {
                        return ret;
                    }
                }
                if (annotation.object.type == BagObject.OBJECT_TYPE_LINK_RIDDLE) { // question
                    if (annotation.object.referenceID == riddleID) {
                        ret.add(annotation);
                        if (stopAtFirstCatch) {
                            return ret;
                        }
                    }
                }
            }
            if (annotation.answer != null) {
                if (annotation.answer.circuitRiddle.ID == riddleID) {
                    ret.add(annotation);
                    if (stopAtFirstCatch) {
                        return ret;
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * The top level is reordered first, then each object orders its own children.
     */
    public void reorderObjects() {
    	int nb = bagObjects.size();
    	reorderObjectsInArray(bagObjects);
    	
    	for (int i = 0; i < nb; i++) {
    		BagObject o = bagObjects.get(i);
    		o.controller.reorderObjects();
    	}
    }

    /**
     * Runs only when the circuit orders the bag by distance. A reorder happens on the first call
     * and whenever the position differs at all from the last one used; the list caches of every
     * list object are then dropped so they rebuild in the new order.
     */
    public void reorderObjectsIfNeeded() {
    	if (circuit.bagOrderPoiDistance > 0) {
    		updateLastPlayedGeoloc();
    		if ((lastBagPOIOrderGeoloc == null)
    				|| (lastBagPOIOrderGeoloc.getLatitude() != lastPlayedGeoloc.getLatitude())
    				|| (lastBagPOIOrderGeoloc.getLongitude() != lastPlayedGeoloc.getLongitude())) {
    			lastBagPOIOrderGeoloc = lastPlayedGeoloc;
	    		reorderObjects();
	
	        	ArrayList<BagObject> lists = getLists();
	        	for (BagObject list: lists) {
	        		list.controller.objectsListCache = null;
	        	}
	    	}    			
    	}
    }

	/**
	 * A null current location leaves the previous position in place, so lastPlayedGeoloc holds the
	 * last known fix.
	 */
	protected void updateLastPlayedGeoloc() {
		int bagOrderPoiDistance = circuit.bagOrderPoiDistance;
		Location l = AppManager.getInstance().currentBestLocation;
		if (l != null) {
			lastPlayedGeoloc = l;
		}
	}

	/**
	 * Rebuilds by ordered insertion into a new list, then refills the same list object, so anyone
	 * holding a reference to it sees the new order.
	 */
	public void reorderObjectsInArray(ArrayList<BagObject> a) {
		ArrayList<BagObject> newA = new ArrayList<BagObject>();
		for (BagObject o: a) {
			newA.add(BagObjectController.getOrderedInsertIndexOjObject(o, newA), o);
		}
		a.clear();
		a.addAll(newA);
	}
   
	protected BagObject getFirstHelpAnswerObjectForThisTutorial(BagObject tutoObject) {
		BagObject toret;
		
		for (BagObject obj: hiddenObjects) {
			toret = obj.controller.getFirstHelpAnswerObjectForThisTutorial(tutoObject);
			if (toret != null) {
				return toret;
			}
		}
		
		return null;
	}
	
	protected BagObject _firstTutorialObjectCache = null;
	protected boolean _needUpdateFirstTutorialObjectCache = true;
	/**
	 * Picks the first tutorial object, searching visible objects before hidden ones, that has no
	 * help answer object among the hidden objects. The labelled block lets the inner loop leave
	 * the hidden search at the first hit.
	 */
	public BagObject getFirstTutorialObject() {
		if (_needUpdateFirstTutorialObjectCache) {
			_firstTutorialObjectCache = null;
			BagObject toret;
			for (BagObject object: bagObjects) {
				toret = object.controller.getFirstTutorialObject();
				if (toret != null) {
					if (getFirstHelpAnswerObjectForThisTutorial(toret) == null) {
						_firstTutorialObjectCache = toret;
						break;
					}
				}
			}
			
next:
			if (_firstTutorialObjectCache == null) {
				Iterator<BagObject> iterator;
				BagObject object;
				iterator = hiddenObjects.iterator();
				while (iterator.hasNext()) {
					object = iterator.next();
					toret = object.controller.getFirstTutorialObject();
					if (toret != null) {
						if (getFirstHelpAnswerObjectForThisTutorial(toret) == null) {
							_firstTutorialObjectCache = toret;
							break next;
						}
					}
				}
			}
		}
		return _firstTutorialObjectCache;
	}
	
	/**
	 * A tutorial is due when the "tutos" preferences hold no showTuto entry for its ID (default
	 * -1) and the object has not been viewed.
	 */
	public boolean shouldLaunchTutorial() {
		BagObject tutorialObject = getFirstTutorialObject();
		if (tutorialObject != null) {
			SharedPreferences prefs = Settings.getInstance().applicationContext.getSharedPreferences("tutos", Context.MODE_PRIVATE);
			int tutoShown = prefs.getInt("showTuto" + tutorialObject.ID, -1);
			return ((tutoShown == -1) && (!tutorialObject.controller.isViewed()));
		}
		return false;
	}
	
	/**
	 * Records the tutorial as shown with a synchronous commit before launching it, so
	 * shouldLaunchTutorial returns false afterwards.
	 */
	public void launchTutorial(Context context) {
		BagObject tutorialObject = getFirstTutorialObject();
		if (tutorialObject != null) {
			SharedPreferences prefs = Settings.getInstance().applicationContext.getSharedPreferences("tutos", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("showTuto" + tutorialObject.ID, 1);
			editor.commit();			
			tutorialObject.controller.launchActivityOrGetViewToPush(context);
		}
	}
	
	/**
	 * Times are in seconds, compared with currentTimeMillis divided by 1000; a startTime of 0 or
	 * less means the circuit is not a race.
	 */
	public boolean isRace() {
		return (circuit.startTime > 0);
	}
	
	/**
	 * A non-race is always started; a race starts once the current second is past startTime.
	 */
	public boolean isRaceStarted() {
		return (!isRace()) || ((System.currentTimeMillis() / 1000L) - circuit.startTime > 0);
	}

	public boolean isRaceOver() {
		// An endTime at or before startTime means the race has no end, so it is never over.
		return isRace() && !(circuit.endTime <= circuit.startTime) && ((System.currentTimeMillis() / 1000L) - circuit.endTime > 0);
	}
	
	/**
	 * The localized string takes the end date and then the time, both formatted in the default
	 * locale.
	 */
	public String getRaceOverText() {
		String s = Settings.getString("jdp_RaceOver");
		Date date = new Date();
		date.setTime((long)circuit.endTime*1000);
		return String.format(s, DateFormat.getDateInstance().format(date), DateFormat.getTimeInstance().format(date));
	}
	
	public String getRaceNotStartedText() {
		String s = Settings.getString("jdp_RaceNotStarted");
		Date date = new Date();
		date.setTime((long)circuit.startTime*1000);
		return String.format(s, DateFormat.getDateInstance().format(date), DateFormat.getTimeInstance().format(date));
	}
	
	public boolean isTopColorDefault() {
		return (circuit.topColor == 0xFE000000);
	}
	
	/**
	 * The target riddle is unlocked first, and getRiddleWithId must find it. The opened list is
	 * cleared only when both the riddle and answer IDs differ from the current AR origin. The
	 * origin is then recorded, and the riddle is added once and shown.
	 */
	public void launchARChallenge(int goRiddleId, int fromARRiddleIdParam, int fromARAnswerIdParam) {
		CircuitRiddle goRiddle = getRiddleWithId(goRiddleId);
		goRiddle.controller.unlock();
		if ((fromARRiddleIdParam != fromARRiddleId)
			&& (fromARAnswerIdParam != fromARAnswerId)) {
			openedARRiddles.clear();
		}
		
		fromARRiddleId = fromARRiddleIdParam;
		fromARAnswerId = fromARAnswerIdParam;
		if (!openedARRiddles.contains(goRiddle)) {
			openedARRiddles.add(goRiddle);				
		}
		Settings.getInstance().engineActivity.showRiddleAnimatedCurrentFlipper(goRiddle, false);
	}
	
	/**
	 * Ignored unless both IDs match the current origin. When the last opened riddle closes, the
	 * origin returns to -1.
	 */
	public void closeARChallenge(int riddleId, int fromARRiddleIdParam, int fromARAnswerIdParams) {
		if ((fromARRiddleIdParam != fromARRiddleId) || (fromARAnswerIdParams != fromARAnswerId)) {
			return;
		}
		CircuitRiddle riddle = getRiddleWithId(riddleId);
		if (riddle == null) {
			Log.e("JDP", "closeARChallenge riddle not found riddleId=" + riddleId);
		} else {
			openedARRiddles.remove(riddle);
			if (openedARRiddles.size() == 0) {
				fromARAnswerId = -1;
				fromARRiddleId = -1;
			}				
		}
	}

	/**
	 * 0 for an unknown or unconcluded riddle; a concluded riddle with solved at 1 or less gives
	 * -1, otherwise the total points of its answers.
	 */
	public int getARChallengePointsForRiddleId(int riddleId) {
		CircuitRiddle riddle = getRiddleWithId(riddleId);
		if (riddle == null) {
			Log.e("JDP", "getARChallengePointsForRiddleId riddle not found riddleId=" + riddleId);
		} else {
			if (riddle.controller.isConcluded()) {
				return (riddle.controller.solved <= 1) ? -1 : riddle.controller.getAnswersTotalPoints();
			}
		}
		return 0;
	}
	
	/**
	 * Returns the AR origin riddle ID for a riddle opened by a challenge, else -1.
	 */
	public int geARChallengePendingRiddleId(CircuitRiddle riddle) {
		return (openedARRiddles.contains(riddle)) ? fromARRiddleId : -1;
	}
	
	public BagObject getAnswerHelpObject(int answerID) {
		BagObject obj;
		BagObject toret;
		int nb = hiddenObjects.size();
		for (int i = 0; i < nb; i++) {
			obj = hiddenObjects.get(i);
			toret = obj.controller.getAnswerHelpObject(answerID);
			if (toret != null) {
				return toret;			
			}
		}
		
		return null;
	}

	/**
	 * Built on first call from visible objects, then hidden ones, and reused on later calls.
	 */
	private ArrayList<BagObject> _dynamicListsCache = null;
	public ArrayList<BagObject> getDynamicLists() {
		if (_dynamicListsCache == null) {
			_dynamicListsCache = new ArrayList<BagObject>();
			ArrayList<BagObject> dynamicLists;
			for (BagObject object: bagObjects) {
				dynamicLists = object.controller.getDynamicLists();
				if ((dynamicLists != null) && (dynamicLists.size() > 0)) {
					_dynamicListsCache.addAll(dynamicLists);
				}
			}
			for (BagObject object: hiddenObjects) {
				dynamicLists = object.controller.getDynamicLists();
				if ((dynamicLists != null) && (dynamicLists.size() > 0)) {
					_dynamicListsCache.addAll(dynamicLists);
				}
			}
		}
		return _dynamicListsCache;
	}

	// lists
	private ArrayList<BagObject> _listsCache = null;
	/**
	 * Same caching as getDynamicLists; reorderObjectsIfNeeded walks this list to drop each list
	 * object's own cache.
	 */
	public ArrayList<BagObject> getLists() {
		if (_listsCache == null) {
			_listsCache = new ArrayList<BagObject>();
			ArrayList<BagObject> lists;
			for (BagObject object: bagObjects) {
				lists = object.controller.getLists();
				if ((lists != null) && (lists.size() > 0)) {
					_listsCache.addAll(lists);
				}
			}
			for (BagObject object: hiddenObjects) {
				lists = object.controller.getLists();
				if ((lists != null) && (lists.size() > 0)) {
					_listsCache.addAll(lists);
				}
			}
		}
		return _listsCache;
	}
}
