/*
 * Holds the runtime state of one bag object: its ordered child objects, viewed and added counters,
 * and saved puzzle pieces. It also decides what happens when the object is opened. Depending on
 * the object type it returns a view to push or launches an activity, then marks the object read
 * and fires OBJECT_CHANGED. Most queries (lookup by ID, keyword search, lists, help and tutorial
 * objects) walk the tree depth-first through each child's controller. State is persisted through a
 * versioned Externalizable format whose child references are resolved against the circuit's
 * objects. Several derived values (map annotation, display options, search text, export text) are
 * computed once and cached in fields.
 */
package com.oblavan.base.gamelogic;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.ReassembledImageFactory;
import com.oblavan.base.components.ShowViewAcitivity;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.components.objects.HtmlObjectView;
import com.oblavan.base.components.objects.ImagePuzzleActivity;
import com.oblavan.base.components.objects.OverlayCameraObjectActivity;
import com.oblavan.base.components.panorama.PanoramaCalibrageActivity;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GameViewF2;
import com.oblavan.base.components.riddles.DynPuzzleAnswerActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;

import common.utils.HtmlUtils;
import common.utils.Misc;
import common.utils.Strings;

import java.io.Externalizable;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;

public class BagObjectController implements Externalizable {
	/**
	 * Kept sorted by order (and optionally by distance) when filled through addObject;
	 * readExternal instead restores the saved order as-is.
	 */
	public ArrayList<BagObject> childObjects;
	/**
	 * 0 means unseen; readStart sets it to 1 and resetViewed puts it back to 0.
	 */
	public int viewed;
	public int added; //nombre de fois que l'objet a été ajouté
	/**
	 * Persisted from format version 2 onward; older streams restore an empty list.
	 */
	public ArrayList<PuzzlePieceLocation> puzzlePieces;
	public ArrayList<BagObject> objectsListCache=null;

	BagObject object;
	private static final long serialVersionUID = 1L;

	public BagObjectController(BagObject o){
		object=o;
		defaults();
	}

	private void defaults() {
		childObjects = new ArrayList<BagObject>();
		puzzlePieces=new ArrayList<PuzzlePieceLocation>();
		viewed=0;
		added=0;
	}

	/**
	 * Requires all three conditions: IMAGE type, a non-empty asset, and html that is either empty
	 * or carries the "no_html" marker. Any other html text makes the object render through
	 * HtmlObjectView instead of the gallery. html is dereferenced, so it is expected to be
	 * non-null.
	 */
	public boolean isImageOnly(){
		return (object.type == BagObject.OBJECT_TYPE_IMAGE)
			&& (object.asset != null && object.asset.length()>0) 
			&& (object.html.length() == 0 || object.html.indexOf("no_html")>=0 );
	}

	public ArrayList<String> getFadingSlideTitles(){
		ArrayList<String> ret=null;

		// The offset 17 skips the 16-character start marker plus one separator, and endIdx-1 drops
		// the separator before the end marker. For "fadingslideSTART#A#B#fadingslideEND", endIdx
		// is 21, the substring (17,20) is "A#B" and the titles are ["A","B"].
		int startIdx=object.html.indexOf("fadingslideSTART");
		if (startIdx>=0){
			int endIdx=object.html.indexOf("fadingslideEND", startIdx);
			// Also rejects a missing end marker (endIdx -1) and an empty span, so the method
			// returns null rather than an empty list in those cases.
			if (endIdx-1>startIdx+17){
				String[] split = object.html.substring(startIdx+17,endIdx-1).split("#");
				ret= new ArrayList<String>();
				ret.addAll(Arrays.asList(split));
			}
		}
		return ret;
	}

	public boolean getFadingSlideShowReality(){
		return object.html.indexOf("dont_show_reality")<0;
	}

	public ArrayList<String> getAssets(){
		ArrayList<String> ret= new ArrayList<String>();
		// String.split drops trailing empty entries, so "a##" yields a single-element list.
		String[] split = object.asset.split("#");
		ret.addAll(Arrays.asList(split));

		return ret;
	}

	public void addObject(BagObject o) {
		// Inserting at the computed index keeps childObjects ordered. Resetting viewed then marks
		// this object and every ancestor unseen again.
		childObjects.add(getOrderedInsertIndexOjObject(o, childObjects),o);
		resetViewed();
	}

	public void addedToBag(){
		added++;
	}

	public boolean isViewed(){
		return viewed>0;
	}
	
	/**
	 * Returns true only on the first transition from unseen to seen. Callers use this to fire
	 * OBJECT_CHANGED once instead of on every opening.
	 */
	public boolean readStart(){
		boolean started=true;
		if (viewed<=0){
			viewed=1;
		}else{
			started=false;
		}
		return started;
	}

	public void resetViewed(){
		viewed=0;
		//si l'objet a un parent, on blanchit aussi le parent
		if (object.parentID!=0){
			BagObject parent = object.circuit.controller.getObjectWithId(object.parentID);
			if (parent !=null){
				parent.controller.resetViewed();
			}
		}
	}

	/**
	 * réservé pour les cas où l'objet mène à la récup d'une view pour être poussée ou 
	 * au lancement d'une activité
	 * @param context
	 * @return la view à pousser, ou null
	 */
	public View launchActivityOrGetViewToPush(Context context) {
		return launchActivityOrGetViewToPush(context, false);
	}
	
	/**
	 * Each branch either builds a view to return, or launches something and sets read. Any
	 * non-null view also counts as read, and read objects go through readStart.
	 */
	public View launchActivityOrGetViewToPush(Context context, boolean fullscreen) {
		View addView=null;
		Boolean read=false;
		// A directory is shown as an image slideshow only when it has children and every child is
		// image-only. A single non-image child switches it to a list view.
		if (object.type==BagObject.OBJECT_TYPE_DIRECTORY){
			//test de tous les enfants
			boolean diaporama=true;
			for (BagObject cO : childObjects){
				if (!cO.controller.isImageOnly()){ 
					diaporama=false;
					break;
				}
			}
			//un dossier vide n'est pas un diaporama
			if (childObjects.size()==0){
				diaporama=false;
			}
			if (diaporama){								
				ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition> imageUrls = new ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition>();
				for (BagObject cO : childObjects){
					OfflineMapGallery.OfflineMapGalleryImageDefinition item = new OfflineMapGallery.OfflineMapGalleryImageDefinition(cO.asset, cO.controller.canBeSaved());
					imageUrls.add(item);	
				}

				// Create a simple animated gallery from the urls
				final OfflineMapGallery gal = new OfflineMapGallery(context, imageUrls, null, 0, 0);   
				addView=gal;
			}else{
				BagObjectsView objectsView = new BagObjectsView(context, childObjects); 
				addView=objectsView;
			}
		}else if (object.type==BagObject.OBJECT_TYPE_LIST){
			// List contents come from DynamicListManager, not from childObjects.
			BagObjectsView objectsView = new BagObjectsView(context, DynamicListManager.getInstance().getListObjects(object)); 
			addView=objectsView;
		}else		
			if (object.type==BagObject.OBJECT_TYPE_GOLD || object.type==BagObject.OBJECT_TYPE_IMAGE){	

				//on regarde si c'est juste une image ou une image avec texte
				if (object.controller.isImageOnly()) {

					ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition> imageUrls = new ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition>();
					OfflineMapGallery.OfflineMapGalleryImageDefinition item = new OfflineMapGallery.OfflineMapGalleryImageDefinition(object.asset, canBeSaved());
					imageUrls.add(item);								

					// Create a simple animated gallery from the urls
					final OfflineMapGallery gal = new OfflineMapGallery(context, imageUrls, null, 0, 0);   
					addView=gal;

				} else {
					HtmlObjectView objectView = new HtmlObjectView(context, object, fullscreen);
					addView=objectView;
				}	
			} else if (object.type == BagObject.OBJECT_TYPE_BLENDING_IMAGE){
				// No view is returned here, so read must be set explicitly for the launched camera
				// overlay to count as reading.
				read=true;
				ArrayList<String> titles = getFadingSlideTitles();
				String titlesChain="";
				if (titles!=null){
					titlesChain = Strings.join(titles, "#");
				}
				// The booleans passed to the overlay activity come from markers in html
				// ("camera_shot", "scale_crop", and the absence of "dont_show_reality").
				OverlayCameraObjectActivity.launch(context, object.asset, titlesChain, getFadingSlideShowReality(), object.html.contains("camera_shot"), false, object.html.contains("scale_crop"));
			} else if (object.type == BagObject.OBJECT_TYPE_JIGSAW_PUZZLE){
				read=true;
				ImagePuzzleActivity.launch(this);
			} else 		
				if (object.type == BagObject.OBJECT_TYPE_MAP || object.type == BagObject.OBJECT_TYPE_OFFLINE_MAPS){
					read=true;
					// html holds '|'-separated offline map names. Only names found in the
					// circuit's offlineMaps become indexes. The indexes are stored on the circuit
					// controller and the event is fired before the map is shown, and only if at
					// least one name matched.
					if (object.type == BagObject.OBJECT_TYPE_OFFLINE_MAPS){
						ArrayList<Integer> pages = new ArrayList<Integer>();
						String[] maps = object.html.split("\\|");
						for (String mapImg : maps){
							int index = object.circuit.controller.offlineMaps.indexOf(mapImg);
							if (index>=0){
								pages.add(index);
							}
						}
						if (pages.size()>0){
							object.circuit.controller.wantedOfflineMapIndexes = pages;
							ActivityReceiver.fireEvent("com.oblavan.base.OFFLINEMAP_INDEXES_INTENT");
						}
					}
					Settings.getInstance().engineActivity.showMap(true, true);
				} else if (object.type == BagObject.OBJECT_TYPE_REASSEMBLED_IMAGE){
					// read is not set here, but the returned gallery makes it true at the end.
					ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition> imageUrls = new ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition>();
					String imageUrl = ReassembledImageFactory.getReassembledImageUrl(object);
					imageUrls.add(new OfflineMapGallery.OfflineMapGalleryImageDefinition(imageUrl, true));
					final OfflineMapGallery gal = new OfflineMapGallery(context, imageUrls, null, 0, 0);
					addView=gal;
				} else if (object.type == BagObject.OBJECT_TYPE_PANORAMA){
					read=true;
					PanoramaCalibrageActivity.playPanoramaCalibrage(object.html, null);
				} else if (object.type == BagObject.OBJECT_TYPE_LINK_RIDDLE){
					read=true;
					CircuitRiddle riddle = object.circuit.controller.getRiddleWithId(object.referenceID);
					// A locked riddle is unlocked only when html carries "force_unlock"; otherwise
					// it is pushed still locked.
					if (riddle.controller.isLocked() && isForceUnlock()){
						riddle.controller.unlock();
					}
					Settings.getInstance().engineActivity.pushRiddleCurrentFlipper(riddle);
				} else if (object.type == BagObject.OBJECT_TYPE_TUTORIAL){
					read=true;
					final ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition> imageUrls = new ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition>();
					// Tutorial pages come from '|'-separated image names in html. The gallery is
					// shown directly in ShowViewAcitivity, so null is returned, and context must
					// be an Activity for the cast.
					String[] images = object.html.split("\\|");
					for (int i = 0; i<images.length; i++){
						String image = images[i];
						imageUrls.add(new OfflineMapGallery.OfflineMapGalleryImageDefinition(image, false));
					}
					final OfflineMapGallery gal = new OfflineMapGallery(context, imageUrls, object.asset, 1, 0);
					ShowViewAcitivity.showView(gal, (Activity)context);

				} else if (object.type == BagObject.OBJECT_TYPE_LINK_CIRCUIT){
					//furet2 jouable en intégré
					if (AppManager.getInstance().isFuret2()) {
						addView=new GameViewF2(context, object.linkedCircuit, false, -1, object);
					} else {
						addView=new GameView(context, object.linkedCircuit, false, -1, object);
					}
				
				} else if ((object.type == BagObject.OBJECT_TYPE_LINK_ANSWER) ||
						(object.type == BagObject.OBJECT_TYPE_DYNAMIC_PUZZLE_PIECE)){
					RiddleAnswer lInlineAnswer = null;
					BagObject objectLink = null;
					// A puzzle piece does not reference the answer itself; the circuit is searched
					// for the link-answer object whose puzzle contains it, and that object's
					// referenceID gives the answer.
					if (object.type == BagObject.OBJECT_TYPE_DYNAMIC_PUZZLE_PIECE){
						objectLink=object.circuit.controller.findObjectDynPuzzleContaining(object);
						if (objectLink!=null){
							lInlineAnswer=object.circuit.controller.getAnswerWithId(objectLink.referenceID);
						}
					}else{
						lInlineAnswer = object.circuit.controller.getAnswerWithId(object.referenceID);
					}
					if (lInlineAnswer != null){
						if (lInlineAnswer.type == RiddleAnswer.ANSWER_TYPE_PUZZLE_DYNAMIC){
							// Opened directly from the link, this object is marked read. Opened
							// from a piece, the containing link object is marked read instead,
							// while the piece itself stays unread.
							if (objectLink==null){	
								read=true;
							}else{
								if (objectLink.controller.readStart()){
									ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
								}	
							}
							DynPuzzleAnswerActivity.launch(lInlineAnswer, false);
						}else if (lInlineAnswer.type == RiddleAnswer.ANSWER_TYPE_AR_CHECK || lInlineAnswer.type == RiddleAnswer.ANSWER_TYPE_ADVANCED_RA){
							read=true;
							lInlineAnswer.controller.launchAR();
						}
					}
				}
		// Any returned view means the object was displayed, so it counts as read even in branches
		// that did not set read.
		if (addView!=null){
			read=true;
		}
		if (read){
			if (readStart()){
				ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");	
			}			
		}
		return addView;
	}

	public boolean isForceUnlock(){
		return object.html.contains("force_unlock");
	}
	
	/**
	 * Unlike isImageOnly, saving needs an explicit "can_be_saved" marker in html.
	 */
	public boolean canBeSaved(){
		return object.type == BagObject.OBJECT_TYPE_IMAGE &&  				//image only
				(object.asset != null && object.asset.length()>0) &&	//and not empty
				object.html.contains("can_be_saved");					//and html contains can be saved				
	}

	/**
	 * Depth-first, checking this object before its children in child order. It returns the first
	 * match, or null if no object in the subtree has the ID.
	 */
	public BagObject getObjectWithId(int objectID){
		BagObject result=null;
		
		//target object is not the this one
		if (object.ID!=objectID){
			for (BagObject obj:childObjects){
				result = obj.controller.getObjectWithId(objectID);
				if (result!=null){
					break;
				}
			}
		}else{//target==this
			result=object;
		}		
		return result;
	}

	public int childCount(){
		return childObjects.size();
	}

	public ArrayList<String> childAssets(){
		ArrayList<String> toReturn = new ArrayList<String>();
		for (BagObject object:childObjects){
			toReturn.add(object.asset);
		}
		return toReturn;
	}
	
	private void readObject(ObjectInputStream ois) throws NotActiveException, IOException, ClassNotFoundException {
		defaults();
		ois.defaultReadObject();
	}

	
	/**
	 * Walks backwards from the end past every element with a higher order. For orders [1,3,5],
	 * inserting order 4 passes 5, stops at 3 and returns 2, giving [1,3,4,5].
	 */
	public static int getOrderedInsertIndexOjObject(BagObject object, ArrayList<BagObject> list){
		int toReturn = list.size();
		while(toReturn > 0){
			BagObject o;
			o = list.get(toReturn - 1);
			if (o.order < object.order){
				break;
			}else if (o.order == object.order){
				// Distance ordering is skipped when the circuit disables it or no location was
				// played yet. The new object then goes right after the last element of equal
				// order.
				if (o.circuit.bagOrderPoiDistance <=0){
					return toReturn;
				}
				Location lastLocation = object.circuit.controller.lastPlayedGeoloc;
				if (lastLocation == null){
					return toReturn;
				}
				
				//recherche dans la liste
				float distanceObject=-1;
				// Objects without a map annotation get distance -1. An unannotated object is
				// therefore placed after the nearest preceding unannotated one, while annotated
				// elements never satisfy -1 <= d for it.
				if (object.controller.isMapAnnotated()){
					distanceObject = lastLocation.distanceTo(object.controller.getFirsMapAnnotationObject().getLocation());
				}
				int j=toReturn;
				//on recherche l'ordre dans le tableau d'origine
				while (j-- > 0) {
					BagObject other;
					other = list.get(j);
					
					float loopDistance = -1;
					if (other.controller.isMapAnnotated()){
						loopDistance = lastLocation.distanceTo(other.controller.getFirsMapAnnotationObject().getLocation());
					}
					// The scan continues past the equal-order run. The object is inserted right
					// after the first earlier element whose distance is not greater than its own,
					// and unannotated elements (-1) always qualify.
					if (loopDistance <= distanceObject){
						return j+1;
					}					
				}
			}
			
			toReturn--;			
		}
		return toReturn;
	}

	/////////////////Accéder aux ressources propres du bagObject/////////////////
	public Drawable getIconDrawable(){
		Drawable toReturn;
		// An empty icon name falls back to the app's default bag icon resource, or to the generic
		// app icon when that resource id is 0. icon is expected to be non-null.
		if (!object.icon.equals("")){
			toReturn = Settings.getInstance().getDPIDrawable(object.circuit, object.icon);
		}else{
			int defaultBagIconId = Settings.getDrawableId("jdp_defaultbagicon");
			if (defaultBagIconId != 0){
				toReturn = Settings.getInstance().applicationContext.getResources().getDrawable(defaultBagIconId);
			}else{
				toReturn = Settings.getDrawable("jdp_icon");
			}
		}
		return toReturn;
	}

	public Drawable getObjectBackground(){
		Drawable toReturn;
		// The asset is loaded as a file from the circuit's files directory; without an asset the
		// circuit's first background screen is used.
		if (!object.asset.equals("")){
			toReturn = Drawable.createFromPath(Settings.getInstance().getFilesDirectory(object.circuit, object.asset).getPath());
		}else{
			toReturn = Settings.getInstance().getBackgroundScreen0(object.circuit);

		}
		return toReturn;
	}
	
	//version versionnée de Externalizable
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The write order is the format: version, viewed, added, child count and child internal
		// IDs, then one block per version. New fields must be appended at the end with a higher
		// version, and readExternal must read them in the same order.
		final int version=3;
		out.writeInt(version);
		
		out.writeInt(this.viewed);
		out.writeInt(this.added);		
		int nb = childObjects.size();
		out.writeInt(nb);
		for (int i=0 ; i< nb; i++){
			BagObject o=childObjects.get(i);
			// Children are stored as internal IDs, not objects, so readExternal can point back at
			// the circuit's existing instances.
			out.writeInt(o.internalID);
		}
		
		//version1
		out.writeInt(object.value);
		
		//version2
		nb = puzzlePieces.size();
		out.writeInt(nb);
		for (int i=0 ; i< nb; i++){
			PuzzlePieceLocation piece = puzzlePieces.get(i);
			piece.writeExternal(out);
		}
		
		//version3
		out.writeInt(object.type2);
	}

	@Override
	public void readExternal( final ObjectInput in ) throws IOException, ClassNotFoundException {
		// The version gates the trailing blocks. A version-0 stream leaves value and type2
		// untouched and restores no puzzle pieces.
		final int version = in.readInt();
		
		this.viewed = in.readInt();
		this.added = in.readInt();
		this.childObjects = new ArrayList<BagObject>();
		int nb = in.readInt();
		for (int i=0 ; i< nb; i++){
			int internalID = in.readInt();
			// Needs object and its circuit's allObjectsByInternalID to be filled before reading.
			// Whatever the lookup returns for each ID is added as-is, in saved order.
			BagObject o = object.circuit.allObjectsByInternalID.get(internalID);
			this.childObjects.add(o);
		}
		
		//version 1
		if (version>=1){
			object.value = in.readInt();
		}
		
		this.puzzlePieces = new ArrayList<PuzzlePieceLocation>(); 
		//version 2
		if (version >=2){
			nb = in.readInt();
			for (int i=0 ; i< nb; i++){
				PuzzlePieceLocation piece = new PuzzlePieceLocation();
				piece.readExternal(in);
				this.puzzlePieces.add(piece);
			}
		}
		//version 3
		if (version>=3){
			object.type2 = in.readInt();
		}
		
	}
	
	public BagObject findObjectDynPuzzleContaining(BagObject puzzlePiece){
		BagObject toret=null;
		Boolean found=false;
		// The piece is matched by a literal substring of the first correct answer's JSON. For
		// piece ID 12 the text must contain object_id":"12" exactly, with no spaces.
		if (object.type==BagObject.OBJECT_TYPE_LINK_ANSWER){
			RiddleAnswer lInlineAnswer=object.circuit.controller.getAnswerWithId(object.referenceID);
			if ((lInlineAnswer!=null) && (lInlineAnswer.type==RiddleAnswer.ANSWER_TYPE_PUZZLE_DYNAMIC)){
				String json = lInlineAnswer.correctAnswers.get(0);
				if (json.contains("object_id\":\""+puzzlePiece.ID+"\"")){
					found=true;
				}
			}
		}
		// Only link-answer objects can match themselves. Otherwise children are searched
		// depth-first and the first hit is returned, or null.
		if (!found){
			for (BagObject l:childObjects){
				toret=l.controller.findObjectDynPuzzleContaining(puzzlePiece);
				if (toret!=null) break;
			}
		}else{
			toret=object;
		}
		return toret;
	}

	public boolean isSentByAnotherPlayer() {
		return object.fromF3PlayerId > -2;
	}

	public boolean isRemote() {
		return object.remoteDestF3RoleId!=0;
	}

	public boolean isRemoteOnly() {
		return object.remoteType== 1;
	}

	/**
	 * Built on first use from '|'-separated IDs, with empty segments skipped. Changes to
	 * mustOwnObjectIds afterwards are not picked up.
	 */
	private ArrayList<Integer> mustOwnObjectIdsArrCache=null;
	public boolean someRewardConditions(){
		boolean result=true;
		
		if (mustOwnObjectIdsArrCache==null){
			mustOwnObjectIdsArrCache = new ArrayList<Integer>();
			String[] mustOwnObjectIds;
			if (object.mustOwnObjectIds!=null && object.mustOwnObjectIds.length()>0){
				mustOwnObjectIds = object.mustOwnObjectIds.split("\\|");
				for (String idStr:mustOwnObjectIds){
					if (idStr.length()>0){
						mustOwnObjectIdsArrCache.add(Integer.parseInt(idStr));
					}
				}
			}
		}
		for (Integer objectIdNumb:mustOwnObjectIdsArrCache){	

			// Every listed ID must be present in the circuit's object tree; one missing ID fails
			// the check immediately.
			if  (object.circuit.controller.getObjectWithId(objectIdNumb.intValue())==null){
				result = false;
				return result;
			}
		}
		
		// With no gold object the gold test passes. Otherwise the value must be at least goldMin,
		// and at most goldMax when goldMax is positive. With value 5 and goldMin 3, goldMax 0
		// passes but goldMax 4 fails.
		if (!(object.circuit.controller.gold==null || (object.circuit.controller.gold.value>=object.goldMin &&
				(object.goldMax<=0 || object.circuit.controller.gold.value<=object.goldMax)))){
			result = false;
			return result;			
		}
		
		// The role restriction applies only in Furet3 circuits with a positive mustBeF3RoleId and
		// a known player; in every other case the check passes.
		if ((!(object.circuit.controller.isFuret3()) || (object.mustBeF3RoleId<=0) ||
				(object.circuit.controller.f3Player()==null) || (object.circuit.controller.f3Player().roleID==object.mustBeF3RoleId))){
			result = true;
		} else result = false;	
		return result;
	}

	/**
	 * Tri-state: 0 not computed yet, 1 annotated (firstMapAnnotationCache set), -1 known not
	 * annotated.
	 */
	protected int isMapAnnotatedCache=0;
	protected MapAnnotation firstMapAnnotationCache=null;
	public void resetMapAnnotationCache(){
		isMapAnnotatedCache=0;
		firstMapAnnotationCache=null;
	}
	/**
	 * Only the first annotation registered is kept; later ones return false while the state is
	 * already 1.
	 */
	public Boolean updateMapAnnotationCache(MapAnnotation annotation){
		Boolean changed=false;
		if (isMapAnnotatedCache!=1){
			firstMapAnnotationCache=annotation;
			isMapAnnotatedCache=1;
			changed=true;
		}
		return changed;

	}
	public boolean isMapAnnotated(){
		if (isMapAnnotatedCache==0){			
			getFirsMapAnnotationObject();
		}		
		return (isMapAnnotatedCache==1);
	}
	
	protected MapAnnotation getFirsMapAnnotationObject(){
		if (isMapAnnotatedCache==0){
			int riddleID=-1;
			// Riddle link objects also count as annotated through annotations on their referenced
			// riddle; -1 means no riddle to match.
			if (object.type==BagObject.OBJECT_TYPE_LINK_RIDDLE){
				riddleID=object.referenceID;
			}
			ArrayList<MapAnnotation> annotations = object.circuit.controller.getMapAnnotationsLinkingObjectOrRiddle(object.ID, riddleID,true);
			if (annotations.size()>0){
				isMapAnnotatedCache=1;
				firstMapAnnotationCache=annotations.get(0);
			}else{
				isMapAnnotatedCache=-1;
				firstMapAnnotationCache=null;
			}
		}
		return firstMapAnnotationCache;
	}
	
	///////////////////////////////////
	//Options
	//////////////////////////////////
	int _showMapPointer=-1;
	int _showMapDistance=-1;
	protected void setOptionsCache(){
		
		MapAnnotation a = getFirsMapAnnotationObject();
		if (a!=null){
			if (a.canShowMapPointer>=0){
				_showMapPointer=a.canShowMapPointer;
			}else{
				_showMapPointer=object.circuit.showMapPointerInLists;
			}
			if (a.canShowMapDistance>=0){
				_showMapDistance=a.canShowMapDistance;
			}else{
				_showMapDistance=object.circuit.showMapDistanceInLists;
			}
		}else{
			_showMapPointer=object.circuit.showMapPointerInLists;
			_showMapDistance=object.circuit.showMapDistanceInLists;
		}
	}
	public boolean canShowMapPointer(){
		if (_showMapPointer == -1){
			setOptionsCache();
		}
		return (_showMapPointer > 0);
	}
	
	public boolean canShowMapDistance(){
		if (_showMapDistance == -1){
			setOptionsCache();
		}
		return (_showMapDistance > 0);
	}
	
	//return -1 if not found
	public int annotationCanShowMapPointer(){
		int toReturn=-1;
		
		String[] split = object.html.split("#");
		// Reads the third '#'-separated html field. For "a#b#1#0" it returns 1, and the next
		// method returns the fourth field, 0. A non-numeric field makes parseInt throw.
		if (split.length>=3 && split[2].length()>0){
			toReturn=Integer.parseInt(split[2]);
		}	
		return toReturn;
	}
	//return -1 if not found
	public int annotationCanShowMapDistance(){
		int toReturn=-1;
		
		String[] split = object.html.split("#");
		if (split.length>=4 && split[3].length()>0){
			toReturn=Integer.parseInt(split[3]);
		}	
		return toReturn;
	}

	/*search*/
	String stringForSearchCache=null;
	protected String getStringForSearch(){
		// Built once from short title, title and entity-decoded html, then reused for every
		// search.
		if (stringForSearchCache==null){
			stringForSearchCache=Misc.stringforSearch(object.shortTitle+" "+object.title+" "+HtmlUtils.replaceHtmlEntities(object.html));
		}
		return stringForSearchCache;
	}

	/**
	 * retourne les objets conformes a la recherche
	 * 
	 * @param keywords
	 * @param searchInLists cherche aussi dans le contenu des listes
	 * @return
	 */
	public ArrayList<BagObject> searchInObjects(String[] keywords, boolean searchInLists){
		ArrayList<BagObject> ret = null;
		
		int found=0;
		// When all keywords are required, every keyword is counted. Otherwise the loop stops at
		// the first hit, and one match is enough.
		for (String keyword : keywords){
			if (getStringForSearch().contains(keyword)){
				found++;
				if (!(AppManager.BAG_SEARCH_RETURNS_OBJECTS_CONTAINING_ALL_KEYWORDS)){
					break;
				}

			}
		}
		if (AppManager.BAG_SEARCH_RETURNS_OBJECTS_CONTAINING_ALL_KEYWORDS){
			if (found<keywords.length) found=0;
		}
		// This object comes first, followed by matches from its children in child order. The
		// result is null, not empty, when nothing matches.
		if (found > 0){ 
			ret = new ArrayList<BagObject>();
			BagObject searchedObject = object;
			ret.add(searchedObject);
		}
		int nb=childObjects.size();			

		//we keep iterating over the list of children objects
		for (int i=0 ; i< nb; i++){
			BagObject obj=childObjects.get(i);
			ArrayList<BagObject> res = obj.controller.searchInObjects(keywords, searchInLists);
			if (res != null){
				if (ret == null){
					ret = new ArrayList<BagObject>();
				}
				ret.addAll(res);
			}
		}
		if (searchInLists){
			//we also have to look into the lists (the association list content <==> list)
			ArrayList<BagObject> listObjects = DynamicListManager.getInstance().getListObjects(object);
			
			for (BagObject o : listObjects){
					// List members already collected are skipped, which avoids re-searching
					// objects that are both children and list members.
					if (ret != null && ret.contains(o)){
						continue;
					}
					ArrayList<BagObject> res = o.controller.searchInObjects(keywords, searchInLists);
					if (res != null) {
						if (ret == null) {
							ret = new ArrayList<BagObject>();
						}
						ret.addAll(res);
					}
				}
		}
		return ret;
	}

	public static ArrayList<BagObject> searchInObjects(Circuit c, String[] keywords, ArrayList<BagObject> objects, boolean searchInLists){
		ArrayList<BagObject> ret=null;
		int nb=objects.size();			
		
		//we keep iterating over the list of children objects
		for (int i=0 ; i< nb; i++){
			BagObject obj=objects.get(i);
			ArrayList<BagObject> res = obj.controller.searchInObjects(keywords, searchInLists);
			if (res != null){
				if (ret == null){
					ret = new ArrayList<BagObject>();
				}
				for (BagObject searchResultObject : res){
					// Results are merged without duplicates. When the circuit orders by distance,
					// each result is inserted at its ordered index rather than appended.
					if (!ret.contains(searchResultObject)){
						if (c.bagOrderPoiDistance>0){
							ret.add(getOrderedInsertIndexOjObject(searchResultObject, ret), searchResultObject);
						}else{
							ret.add(searchResultObject);
						}
					}
				}
			}
		}
		return ret;
	}

	public void reorderObjects() {
		int nb = childObjects.size();
		if (nb > 0){
			// The circuit controller sorts this level, then each child reorders its own subtree.
			object.circuit.controller.reorderObjectsInArray(childObjects);

			for (int i=0 ; i< nb; i++){
				BagObject o = childObjects.get(i);
				o.controller.reorderObjects();
			}
		}			
		
	}

	protected BagObject getFirstHelpAnswerObjectForThisTutorial(BagObject tutoObject){
		BagObject toReturn=null;
		// A help object is linked to a tutorial by html holding the tutorial's ID as text.
		// Children are scanned from last to first, so a match in a later child wins.
		if (object.type==BagObject.OBJECT_TYPE_ANSWER_HELP && object.html.equalsIgnoreCase(""+tutoObject.ID)){
			toReturn = object;
		}else{

			int i=childObjects.size();
			while (i-- >0) {
				BagObject o = childObjects.get(i);
				toReturn = o.controller.getFirstHelpAnswerObjectForThisTutorial(tutoObject);
				if (toReturn!=null) break;
			}
		}
		return toReturn;
	}

	public BagObject getFirstTutorialObject(){
		BagObject toReturn=null;
		if (object.type==BagObject.OBJECT_TYPE_TUTORIAL){
			toReturn = object;
		}else{
			for(BagObject o:childObjects){
				toReturn = o.controller.getFirstTutorialObject();
				if (toReturn!=null) break;
			}
		}
		return toReturn;
	}

	public BagObject getAnswerHelpObject(int answerID){
		BagObject toReturn=null;
		// Same backwards scan as above, matching referenceID against the answer ID.
		if (object.type==BagObject.OBJECT_TYPE_ANSWER_HELP && object.referenceID==answerID){
			toReturn = object;
		}else{

			int i=childObjects.size();
			while (i-- >0) {
				BagObject o = childObjects.get(i);
				toReturn = o.controller.getAnswerHelpObject(answerID);
				if (toReturn!=null) break;
			}
		}
		return toReturn;
	}

	public BagObject getAnswerHelpTutoObject(){
		if (object.type==BagObject.OBJECT_TYPE_ANSWER_HELP){
			try{
				// Any failure, such as non-numeric html, ends in null like a non-help object does.
				int tutoObjectID = Integer.parseInt(object.html);
				return object.circuit.controller.getObjectWithId(tutoObjectID);
			}catch(Exception e){}
		}
		return null;
	}

	/////////////////////////////////////////////////
	//DynamicList handling
	/////////////////////////////////////////////////
	
	public boolean isList(){
		return (object.type==BagObject.OBJECT_TYPE_LIST);
	}
	
	public boolean isDynamicList(){
		return isList() && object.html.contains("dynamic_list");
	}

	String _exportTextCache=null;
	public String getExportText(){
		if (_exportTextCache == null){
			// The empty string is cached when markers are missing, so the lookup runs only once.
			// 12 is the length of "exportSTART#", so the text starts right after the start marker.
			_exportTextCache = "";
			int start = object.html.indexOf("exportSTART#");
			if (start >=0){
				int end = object.html.indexOf("#exportEND", start+12);
				if (end>=0){
					_exportTextCache = object.html.substring(start+12,end);
				}
			}
		}
		return _exportTextCache;
	}	

	String _exportShareTitleCache=null;
	public String getExportShareTitle(){
		if (_exportShareTitleCache == null){
			_exportShareTitleCache = "";
			// 22 is the length of "exportsharetitleSTART#". A missing or empty share title falls
			// back to the export text.
			int start = object.html.indexOf("exportsharetitleSTART#");
			if (start >=0){
				int end = object.html.indexOf("#exportsharetitleEND", start+22);
				if (end>=0){
					_exportShareTitleCache = object.html.substring(start+22,end);
				}
			}
			if (_exportShareTitleCache.length()==0){
				_exportShareTitleCache = getExportText();
			}
		}
		return _exportShareTitleCache;
	}	
	
	
	public ArrayList<BagObject> getDynamicLists(){
		ArrayList<BagObject> ret=null;
		// Returns this object when it is a dynamic list, followed by dynamic lists found in the
		// subtree. The result is null when there are none.
		if (isDynamicList()){
			if (ret==null){
				ret = new ArrayList<BagObject>();				
			}
			BagObject listObject=object;
			ret.add(listObject);
		}
		
		for (BagObject o : childObjects){
			ArrayList<BagObject> dynamicLists = o.controller.getDynamicLists();
			if (dynamicLists!=null && dynamicLists.size()>0){
				if (ret==null){
					ret = new ArrayList<BagObject>();
				}
				ret.addAll(dynamicLists);
			}
		}
		
		return ret;
	}
	
	
	public ArrayList<BagObject> getLists(){
		ArrayList<BagObject> ret=null;
		if (isList()){
			if (ret==null){
				ret = new ArrayList<BagObject>();				
			}
			BagObject listObject=object;
			ret.add(listObject);
		}
		
		for (BagObject o : childObjects){
			ArrayList<BagObject> lists = o.controller.getLists();
			if (lists!=null && lists.size()>0){
				if (ret==null){
					ret = new ArrayList<BagObject>();
				}
				ret.addAll(lists);
			}
		}
		
		return ret;
	}

	
	public boolean isInList(BagObject val){
		boolean result=false;
		// Checks whether this object's ID appears among the objects DynamicListManager associates
		// with val.
		ArrayList<BagObject> listObjects = DynamicListManager.getInstance().getListObjects(val);
		for (BagObject o : listObjects){
			if (o.ID==this.object.ID){
				result=true;
				break;
			}
		}
		return result;
	}

	/**
	 * state selects add or remove of this object for val. save is passed through, and the
	 * manager's changed flag is returned.
	 */
	public boolean setInList(boolean state, BagObject val, boolean save){
		boolean changed=false;
		if (state){
			changed=DynamicListManager.getInstance().addObjectToList(object,val,save);		
		}else{
			changed=DynamicListManager.getInstance().removeObjectFromList(object,val,save);		
		}
		return changed;
	}
	
	public Drawable getDynamicListButtonDrawable(BagObject list, boolean inNavbar){
		Drawable ret = null;
		ArrayList<String> assets = getAssets();
		
		//ordre des assets: navbar, navbar actif, hors navbar, hors navbar actif
		int idx;
		// The call is made on the list's controller with this object, and it picks among four
		// assets. For example, a positive check inside the navbar selects index 1, so getAssets
		// must yield at least idx+1 entries.
		if (list.controller.isInList(object)){
			if (inNavbar){
				idx=1;
			}else{
				idx=3;
			}
		}else{
			if (inNavbar){
				idx=0;
			}else{
				idx=2;
			}
		}
		
		String asset;
		asset=assets.get(idx);
		if (asset!=null && asset.length()>0){
			ret = Settings.getInstance().getCurrentCircuitDrawable(asset);
		}
		return ret;
	}

}
