/*
 * Models one map point tied to either a riddle answer or a bag object, with real coordinates plus
 * a separate fake pair. The Location, LatLng and PointLocation views are built lazily from those
 * fields, and setLatLon clears them so they are rebuilt. getMarker picks an image from the
 * highlight flag, the object's viewed count and the riddle's solved state, then sizes it for a
 * 48dp box anchored at bottom centre. getMarkerAnimator turns that drawable into bitmaps for map
 * markers, and okAction and showDialog send a tap to either the object or the riddle. Instances
 * persist through a versioned Externalizable format.
 */
package com.oblavan.base.gamelogic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;

import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import common.utils.MeasureUtils;
import common.utils.Misc;
import common.utils.PointLocation;
import common.utils.animations.AnimationHelper;
import common.utils.animations.MarkerAnimator;
import common.utils.animations.ResizedBitmapDescriptors;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;

public class MapAnnotation implements Externalizable {

	private static final long serialVersionUID = 1L;

	public static Circuit restoredCircuit = null;

	/**
	 * Pixel size of 48dp, shared by all instances and computed on first use; -1 means not yet
	 * computed.
	 */
	static int _maxSize = -1;
	/**
	 * Holds the distance to positionForDistanceCache only; -1 means no distance has been computed
	 * since the last setLatLon.
	 */
	float distanceCache = -1;
	Location positionForDistanceCache = null;
	LatLng latLngCache = null;
	LatLng fakeLatLngCache = null;
	Location locationCache = null;
	PointLocation pointLocationCache = null;
	PointLocation fakePointLocationCache = null;
	/**
	 * The drawable last returned by getMarker, kept so the next call can stop its animation before
	 * replacing it.
	 */
	Drawable marker = null;

	/**
	 * Set by getMarker to the chosen image name and passed to ResizedBitmapDescriptors with the
	 * drawable, so getMarker must run first.
	 */
	protected String markerId = "";

	public boolean _filteredOut = false;

	private double latitude = 0;
	private double fakeLatitude = 0;
	private double longitude = 0;
	private double fakeLongitude = 0;
	public String title = "";

	public String subTitle = "";
	public int type = 0;
	public RiddleAnswer answer = null;
	public BagObject object = null;
	public String customImage = "";
	public String descImage = "";
	public boolean toBeHighlighted = false;

	/**
	 * Both stay -1 unless data written with version 4 or later sets them.
	 */
	public int canShowMapPointer = -1;
	public int canShowMapDistance = -1;

	/**
	 * Recomputes only when the latitude or longitude of l differs from the cached position. A copy
	 * of l is kept, and the distance is measured from the real coordinates, not the fake ones.
	 */
	public float getDistance(Location l) {
		if(positionForDistanceCache == null || (positionForDistanceCache.getLatitude() != l.getLatitude()) || (positionForDistanceCache.getLongitude() != l.getLongitude()) ) {
			positionForDistanceCache = new Location(l);
			distanceCache = getLocation().distanceTo(l);
		}
		return distanceCache;
	}

	public LatLng getLatLng() {
		// Will not support fake coordinates
		if(latLngCache == null) {
			latLngCache = new LatLng(latitude,longitude);
		}
		return latLngCache;
	}

	public LatLng getFakeLatLng() {
		if(fakeLatLngCache == null) {
			fakeLatLngCache = new LatLng(fakeLatitude,fakeLongitude);
		}
		return fakeLatLngCache;
	}

	public Location getLocation() {
		if(locationCache == null) {
			locationCache = new Location("");
			locationCache.setLatitude(latitude);
			locationCache.setLongitude(longitude);
		}
		return locationCache;
	}

	public PointLocation getPointLocation() {
		if(pointLocationCache == null) {
			pointLocationCache = new PointLocation(latitude, longitude);
		}
		return pointLocationCache;
	}

	public PointLocation getFakePointLocation() {
		if(fakePointLocationCache == null) {
			fakePointLocationCache = new PointLocation(fakeLatitude, fakeLongitude);
		}
		return fakePointLocationCache;
	}

	/**
	 * Every derived cache is cleared here; without this, getters would keep returning the old
	 * coordinates.
	 */
	public void setLatLon(double lat, double lon, double flat, double flon) {
		this.latitude = lat;
		this.longitude = lon;
		this.fakeLatitude = flat;
		this.fakeLongitude = flon;
		locationCache = null;
		latLngCache = null;
		pointLocationCache = null;
		fakePointLocationCache = null;
		fakeLatLngCache = null;
		positionForDistanceCache = null;
		distanceCache = -1;
	}

	// Returns true if our answer belongs to the given riddle,
	// or if our object (type 24) references that riddle

	public boolean isForRiddle(CircuitRiddle prevRiddle) {
		// The answer case compares riddle references, while the object case compares IDs and so
		// needs prevRiddle to be non-null.
		if( (answer != null && answer.circuitRiddle == prevRiddle) ||
				(object != null && object.type == BagObject.OBJECT_TYPE_LINK_RIDDLE && prevRiddle.ID == object.referenceID)) {
			return true;
		}
		return false;
	}

	// The answer and the object are written as IDs.
	// On reload, they are looked up in the static restoredCircuit
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// 1 : added object
		// 2 : added desc image
		// 3 : fake GPS
		// 4 : added can show map pointer & distance
		out.writeInt(4);
		// The write order must match readExternal field for field, because the stream carries no
		// field names.
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeDouble(fakeLatitude);
		out.writeDouble(fakeLongitude);
		out.writeUTF(title);
		out.writeUTF(subTitle);
		out.writeInt(type);
		// A missing answer or object is written as -1, and readExternal treats any negative ID as
		// none.
		if(answer != null) {
			out.writeInt(answer.ID);
		}
		else
		{
			out.writeInt(-1);
		}
		if(object != null) {
			out.writeInt(object.ID);
		}
		else
		{
			out.writeInt(-1);
		}
		out.writeUTF(customImage);
		out.writeUTF(descImage);
		out.writeInt(canShowMapPointer);
		out.writeInt(canShowMapDistance);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
	ClassNotFoundException {
		// The version decides which fields follow. For example, data written at version 2 has no
		// fake pair, so the fake coordinates copy the real ones, and the two canShowMap fields
		// keep their current values.
		int version = in.readInt();

		latitude = in.readDouble();
		longitude = in.readDouble();
		if(version >= 3) {
			fakeLatitude = in.readDouble();
			fakeLongitude = in.readDouble();
		}
		else
		{
			fakeLatitude = latitude;
			fakeLongitude = longitude;
		}
		title = in.readUTF();
		subTitle = in.readUTF();
		type = in.readInt();
		int answerID = in.readInt();
		if(answerID >= 0) {
			// restoredCircuit must be assigned before deserialising, or this lookup fails.
			answer = restoredCircuit.allAnswers.get(answerID);
		}
		else
		{
			answer = null;
		}
		// Both are reset first so that version 0 data, which holds neither an object ID nor
		// customImage, leaves them empty instead of stale.
		customImage = "";
		object = null;
		if(version >= 1) {
			int objectID = in.readInt();
			if(objectID >= 0) {
				object = restoredCircuit.controller.getXmlObjectWithId(objectID);
			}

			customImage = in.readUTF();
		}

		descImage = "";
		if(version >= 2) {
			descImage = in.readUTF();
		}

		// Below version 4 these fields keep whatever the instance already held, which is -1 for a
		// new one.
		if(version >= 4) {
			canShowMapPointer = in.readInt();
			canShowMapDistance = in.readInt();
		}

	}

	/**
	 * The object wins over the answer when both are set, the same priority showDialog uses.
	 */
	public void okAction(final Context context) {
		if(object != null) {
			Misc.pushObject(object.ID,true, context);
		} else if (answer != null) {
			Settings.getInstance().showRiddle(answer.circuitRiddle.ID);
		}
	}

	public String getSnippet() {
		return subTitle;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Returns false and shows nothing when the title is null or empty. Otherwise the dialog offers
	 * to view the object, to jump to the riddle, or just an OK button when neither is set.
	 */
	public boolean showDialog(final Context context) {
		boolean ret = false;
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		if(getTitle() != null && !getTitle().equals("")) {
			ret = true;
			dialog.setTitle(getTitle());
			if(object != null) {
				dialog.setMessage(getSnippet() + "\n\n" + Settings.getString("jdp_OKToViewObject"));
				dialog.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Misc.pushObject(object.ID, true, context);
					}
				});
			}
			else if (answer != null) {
				dialog.setMessage(getSnippet() + "\n\n" + Settings.getString("jdp_OKToJump"));
				dialog.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Settings.getInstance().showRiddle(answer.circuitRiddle.ID);
					}
				});
			}
			else
			{
				dialog.setMessage(getSnippet());

				dialog.setNegativeButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			}
			dialog.show();
		}
		return ret;
	}

	public Drawable getMarker(int offset) {
		return getMarker(offset,false);
	}

	/**
	 * Passes forMapV2 as true so the animation is not started here; the AnimationDrawable reaches
	 * MarkerAnimator only when the marker is animated.
	 */
	public MarkerAnimator getMarkerAnimator() {
		Drawable d = getMarker(0,true);
		List<BitmapDescriptor> bitmaps = ResizedBitmapDescriptors.getInstance().getBitmaps(markerId, d, getMaxPixelsSize(), getMaxPixelsSize());
		return new MarkerAnimator(null, bitmaps, (d instanceof AnimationDrawable ? (AnimationDrawable)d : null));
	}

	public static int getMaxPixelsSize() {
		if(_maxSize == -1) {
			_maxSize = MeasureUtils.dipToPixel(48);
		}
		return _maxSize;
	}

	/**
	 * Any animation from the previous call is stopped first, because the drawable is rebuilt on
	 * each call.
	 */
	protected Drawable getMarker(int offset, boolean forMapV2) {

		if(marker != null) {
			if(marker instanceof AnimationDrawable) {
				((AnimationDrawable)marker).stop();
			}
		}

		final int maxPixelsSize = getMaxPixelsSize();

		Drawable result = null;

		if(customImage.length() > 0) {
			// customImage holds up to four '#'-separated variants: default, viewed/solved, highlighted/failed, highlighted
			String[] assets = customImage.split("#");
			// For example, with "a#b#c#d" a riddle answer gives "a" when unsolved, "b" when solved
			// is 2, "c" for any other solved value, and "d" when highlighted. The answer check
			// runs after the object check, so it overrides when both are set. An index that is
			// absent keeps the earlier choice.
			String customImageResult = assets[0];
			if(assets.length > 1) {
				if(object != null) {
					if(toBeHighlighted) {
						if(assets.length > 2) {
							customImageResult = assets[2];
						}
					} else
					if(object.controller.viewed > 0) {
						customImageResult = assets[1];
					} else
					{
						customImageResult = assets[0];
					}
				}
				if(answer != null) {
					if(toBeHighlighted) {
						if(assets.length > 3) {
							customImageResult = assets[3];
						}
					} else
					if (answer.circuitRiddle.controller.solved == 0) {
						customImageResult = assets[0];
					} else if (answer.circuitRiddle.controller.solved == 2) {
						customImageResult = assets[1];
					} else {
						if(assets.length > 2) {
							customImageResult = assets[2];
						}
					}
				}
			}

			markerId = customImageResult;

			// Names ending in .anim are loaded as circuit animations. Outside map v2 they are
			// started 500 ms later by a Handler created on the engine activity's UI thread.
			if(customImageResult.endsWith(".anim")) {
				final AnimationDrawable animation = AnimationHelper.getCircuitAnimation(Settings.getInstance().playedCircuit, customImageResult);

				result = animation;
				if(!forMapV2) {
					Settings.getInstance().engineActivity.runOnUiThread(new Runnable() {
						public void run() {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									animation.start();
								}
							}, 500);
						}
					});
				}
				// The width becomes maxPixelsSize and the height keeps the aspect ratio, with the
				// bottom edge at y=0 and the image centred on x=0. For example, with 96 px and a
				// 40x60 frame, nb2 is 144 and the bounds are (-48,-144,48,0).
				int nb2 = (int) ((float)result.getBounds().height() * maxPixelsSize / (float)result.getBounds().width());
				result.setBounds((int)-(maxPixelsSize * 0.5f), (int)-(nb2 * 1.0f), (int)(maxPixelsSize * 0.5f), (int)(nb2 * 0.0f));
			} else {
				result = Settings.getInstance().getCurrentCircuitDrawable(customImageResult);
				int nb2 = (int) ((float)result.getIntrinsicHeight() * maxPixelsSize / (float)result.getIntrinsicWidth());
				result.setBounds((int)-(maxPixelsSize * 0.5f), (int)-(nb2 * 1.0f), (int)(maxPixelsSize * 0.5f), (int)(nb2 * 0.0f));
			}
		}
		else
		{
				// For an object, a missing highlight asset or a zero viewed count falls back to
				// the default object marker. For an answer, solved 2 gives green, any other
				// non-zero value gives red, and 0 falls through to blue.
				String markerPath = null;
				if(object != null) {
					if(toBeHighlighted) {
						markerPath = getAssetPathIfExists("jdp_objecthighlightmarker.anim");
					}
					else
					if(object.controller.viewed > 0) {
						markerPath = getDrawablePathIfExists("jdp_objectviewedmarker");
					}
					if(markerPath == null) {
						markerPath = getDrawablePathIfExists("jdp_objectdefaultmarker");
					}
				}
				if(answer != null) {
					if(toBeHighlighted) {
						markerPath = getAssetPathIfExists("jdp_highlightmarker.anim");
					} else
					if(answer.circuitRiddle.controller.solved != 0) {
						if( answer.circuitRiddle.controller.solved == 2) {
							markerPath = getDrawablePathIfExists("jdp_greenmarker");
						} else {
							markerPath = getDrawablePathIfExists("jdp_redmarker");
						}
					}
				}

				// The blue marker is the last fallback; jdp_bluemarker must resolve, since
				// markerPath is used below without a null check.
				if(markerPath == null) {
					markerPath = getDrawablePathIfExists("jdp_bluemarker");
				}

				markerId = markerPath;
				if(markerPath.endsWith(".anim")) {
					// Unlike the customImage branch, no circuit is passed here.
					final AnimationDrawable animation = AnimationHelper.getCircuitAnimation(null, markerPath);

					if(!forMapV2) {
						Settings.getInstance().engineActivity.runOnUiThread(new Runnable() {
							public void run() {
								new Handler().postDelayed(new Runnable() {
									public void run() {
										animation.start();
									}
								}, 500);
							}
						});
					}

					result = animation;
					int nb2 = (int) ((float)result.getBounds().height() * maxPixelsSize / (float)result.getBounds().width());
					result.setBounds((int)-(maxPixelsSize * 0.5f), (int)-(nb2 * 1.0f), (int)(maxPixelsSize * 0.5f), (int)(nb2 * 0.0f));
				} else {
					result = Settings.getDrawable(markerPath);
					int nb2 = (int) ((float)result.getIntrinsicHeight() * maxPixelsSize / (float)result.getIntrinsicWidth());
					result.setBounds((int)-(maxPixelsSize * 0.5f), (int)-(nb2 * 1.0f), (int)(maxPixelsSize * 0.5f), (int)(nb2 * 0.0f));
				}
		}
		// Stored so that the next call can stop it.
		marker = result;
		return marker;
	}

	/**
	 * Returns the name itself when Settings maps it to a positive drawable ID, and null otherwise.
	 */
	protected String getDrawablePathIfExists(String resource_id) {
		if(Settings.getDrawableId(resource_id) <= 0) {
			return null;
		}
		else
		{
			return resource_id;
		}
	}

	protected String getAssetPathIfExists(String resource_id) {
		try {
			// Only the root of the assets folder is listed, and an IOException counts as absent.
			if(!Arrays.asList(Settings.getInstance().applicationContext.getResources().getAssets().list("")).contains(resource_id)) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return resource_id;
	}


	public boolean isFilteredOut() {
		return _filteredOut;
	}

	/**
	 * Returns true only when the flag actually changes, so callers can tell whether anything needs
	 * redrawing.
	 */
	public boolean filterOut(boolean b) {
		if(b != _filteredOut) {
			_filteredOut = b;
			return true;
		}
		return false;
	}

}
