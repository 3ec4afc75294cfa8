/*
 * Shows a horizontally paged gallery of offline map images, keeping at most three OfflineMapView
 * children alive: the current page and its left and right neighbours, which are built stopped and
 * with touch turned off. Drag offsets reported by the current view through the
 * TouchImageViewDelegate callbacks slide the three views with an elastic curve and page once the
 * drag or its projected fling passes two thirds of the width. Every page change goes through
 * update(), which wraps the index, reuses neighbours where it can and refreshes the controls. In
 * mode 0 a bottom button bar hides itself after a delay, mode 1 shows a tutorial overlay, and mode
 * 2 allows swiping only when the played circuit's canManageMaps is positive.
 */
package com.oblavan.base.components.imagezoom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblavan.base.Settings;
import com.oblavan.base.components.ShowViewAcitivity;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.gamelogic.MapAnnotation;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import common.utils.DipHelper;
import common.utils.Misc;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class OfflineMapGallery extends FrameLayout implements
		TouchImageViewDelegate,ShowViewAcitivity.EnclosingActivitySettable {
	/**
	 * Redraws on every update reported by a child view, whether or not the zoom changed.
	 */
	@Override
	public void touchImageViewUpdated(boolean zoomChanged) {
		invalidate();
	}
	/**
	 * Cached neighbour pages; update() keeps them stopped with touch off and slides one in to
	 * become current when the index moves by one.
	 */
	OfflineMapView leftOfflineMapView;
    OfflineMapView rightOfflineMapView;

    /**
     * Pending auto-hide of the bar; a new Timer replaces any earlier one so that only the latest
     * delay applies.
     */
    Timer hideBarTimer = null;

	/**
	 * One gallery page: a '@'-separated url whose first part names the image file under the files
	 * directory and whose further parts, when at least seven are present, give corner coordinates
	 * read by requestRecenter(); canBeSaved decides whether the save button shows.
	 */
	public static class OfflineMapGalleryImageDefinition {
		protected String _url;
		protected boolean _canBeSaved;
		String[] _imageUrlParams = null;;

		public OfflineMapGalleryImageDefinition(String url, boolean canBeSaved) {
			_url = url;
			_canBeSaved = canBeSaved;
		}

		public boolean canBeSaved() {
			return _canBeSaved;
		}

		public String getUrl() {
			return _url;
		}
		
		/**
		 * Splits once and caches the parts, so later calls return the same array.
		 */
		public String[] getImageUrlParams()
		{
			if (_imageUrlParams==null)
				_imageUrlParams = _url.split("@");
				
 			return _imageUrlParams;
		}
	};

	/**
	 * -1 means the gallery size has not been captured; setOriginalSize() fills these on the first
	 * drag, and until then neighbours are kept invisible.
	 */
	int originalWidth = -1;
	int originalHeight = -1;
	
	/**
	 * 0 adds the button bar, 1 adds the tutorial overlay, and 2 limits swiping in
	 * unusedTouchMoveOffset().
	 */
	int mode;
	/**
	 * One slot per image, null until scroll() stores the current view's matrix for that index;
	 * createOfflineMapView() passes the slot back so a revisited page starts from it.
	 */
	List<Matrix> saveMatrixes; 
	// Swipe speed examination
	protected float xSpeed = 0.0f; // pixels per millisecond
	/**
	 * Raw drag offset at the last sample, stored before the elastic curve is applied.
	 */
	protected float previousXOffset = 0.0f;
	/**
	 * 0 makes the next sample fall outside the 300 ms window and restart speed tracking.
	 */
	protected long lastXOffsetTime = 0;
	/**
	 * Drag distance that triggers a page change, set to 66% of the captured width.
	 */
	protected float xLimit = 0.0f;
	
	/**
	 * Set through setEnclosingActivity(); the tutorial's bottom button finishes it on the last
	 * page.
	 */
	Activity enclosingActivity = null;
    
	List<OfflineMapGalleryImageDefinition> imageUrls;

	OfflineMapView currentOfflineMapView;
	int currentIndex;

	View bar;

	TextView barLabel;
	Button left;
	Button save;
	Button right;

	View tutoOverlay;
	ImageButton tutoLeft;
	ImageButton tutoRight;
	Button tutoBottom;

	/**
	 * startIndex may lie outside the list, because update() wraps it into range; the list is read
	 * at index 0 before any page is built, so it must not be empty.
	 */
	public OfflineMapGallery(Context context,
			List<OfflineMapGalleryImageDefinition> urls,
			String backgroundImage,int mode,  int startIndex) {
		super(context);
		
		this.mode = mode;
		
		// Filled with one null per image so scroll() can later set() by index.
		saveMatrixes = new ArrayList<Matrix>();
		
		// création de toutes les captures des zooms !
		this.imageUrls = urls;
		for (int i=0;i<imageUrls.size();i++)
		{
			saveMatrixes.add(null);
		}
		
		currentOfflineMapView = null;
		currentIndex = startIndex;

		BitmapDrawable bd;

		// A file in the files directory wins over a drawable resource of the same name; the
		// background is added first so it stays behind everything later brought to front.
		if (backgroundImage != null && backgroundImage.length() > 0) {
			File file = Settings.getInstance()
					.getFilesDirectory(backgroundImage);
			if (file.exists()) {
				bd = (BitmapDrawable) Drawable.createFromPath(file.getPath());
			} else {
				bd = (BitmapDrawable) Settings.getDrawableOrNull(backgroundImage);
			}

			if (bd != null) {
				ImageView iV = new ImageView(context);
				iV.setImageDrawable(bd);
				FrameLayout.LayoutParams params = new LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				iV.setLayoutParams(params);
				iV.setScaleType(ScaleType.CENTER_CROP);

				this.addView(iV);
			}
		}

		// Bar part
		if ((mode==0) && ((imageUrls.size()> 1)|| (imageUrls.get(0).canBeSaved()))) {
			// The bar appears in mode 0 when there is more than one page to switch between or the
			// single page can be saved.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			bar = inflater
					.inflate(Settings.getLayoutId("jdp_gallerybuttonbar"), null);

			barLabel = (TextView) bar
					.findViewById(Settings.getResourceId("jdp_gallerystatus"));
			left = (Button) bar
					.findViewById(Settings.getResourceId("jdp_galleryleftbutton"));
			save = (Button) bar
					.findViewById(Settings.getResourceId("jdp_gallerysavebutton"));
			right = (Button) bar
					.findViewById(Settings.getResourceId("jdp_galleryrightbutton"));

			// 60 dip
			FrameLayout.LayoutParams params = new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					DipHelper.dipToPixel(60.0f), Gravity.BOTTOM);
			bar.setLayoutParams(params);

			this.addView(bar);
			// Each arrow click resets the 3 s hide delay, while update() makes the bar visible
			// again.
			hideBarWithDelay(3000);
			left.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					scroll(-1);
					hideBarWithDelay(3000);
				}
			});
			right.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					scroll(+1);
					hideBarWithDelay(3000);

				}
			});
			save.setText(Settings.getString("jdp_SavePicture"));
			save.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					savePictureToLibrary();
				}
			});

			// With several pages the save button is moved to the right edge and the right arrow
			// placed to its left; with one page the save button is centred and the right arrow
			// kept at the edge.
			if (imageUrls.size() > 1) {
				RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) save
						.getLayoutParams();
				rparams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
				rparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				save.setLayoutParams(rparams);

				RelativeLayout.LayoutParams rparams1 = (RelativeLayout.LayoutParams) right
						.getLayoutParams();
				rparams1.addRule(RelativeLayout.LEFT_OF, save.getId());
				rparams1.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				right.setLayoutParams(rparams1);
			} else {
				RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams) save
						.getLayoutParams();
				rparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rparams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				save.setLayoutParams(rparams);

				RelativeLayout.LayoutParams rparams1 = (RelativeLayout.LayoutParams) right
						.getLayoutParams();
				rparams1.removeRule(RelativeLayout.LEFT_OF);
				rparams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				right.setLayoutParams(rparams1);

			}

		}
		
		// Tutorial parts
		if (mode==1) {
			// The tutorial overlay covers the whole gallery; its arrows page without touching the
			// bar timer.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			tutoOverlay = inflater
					.inflate(Settings.getLayoutId("jdp_gallerytutooverlay"),
							null);

			tutoLeft = (ImageButton) tutoOverlay
					.findViewById(Settings.getResourceId("jdp_tutoleftbutton"));

			tutoRight = (ImageButton) tutoOverlay
					.findViewById(Settings.getResourceId("jdp_tutorightbutton"));

			tutoBottom = (Button) tutoOverlay
					.findViewById(Settings.getResourceId("jdp_tutobottombutton"));

			tutoLeft.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					scroll(-1);
				}
			});

			tutoRight.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					scroll(+1);
				}
			});

			tutoBottom.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// On the last page the bottom button closes the enclosing activity when one
					// was set; on other pages it advances.
					if (currentIndex == (imageUrls.size() - 1)) {
						if (enclosingActivity!=null)
							enclosingActivity.finish();
					} else {
						scroll(+1);
					}
				}
			});

			FrameLayout.LayoutParams params = new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			tutoOverlay.setLayoutParams(params);
			this.addView(tutoOverlay);
		}


		// Builds the first page and its neighbours and sets the controls for startIndex.
		update();
	}
	
	/**
	 * Reloads the current page's image file by its first url part and hands its bitmap and the
	 * full url to Misc.
	 */
	@SuppressWarnings("deprecation")
	private void savePictureToLibrary()
	{
		Misc.savePictureToLibrary(this.getContext(), ((BitmapDrawable) Drawable.createFromPath(Settings.getInstance().getFilesDirectory(imageUrls.get(currentIndex).getImageUrlParams()[0]).getPath())).getBitmap(), imageUrls.get(currentIndex).getUrl(),true);		
	}
	
	/**
	 * Cancels and purges before dropping the reference, so a pending hide cannot fire after a new
	 * delay is set.
	 */
	protected void cancelHideBarTimer() {
		if (hideBarTimer != null) {
			hideBarTimer.cancel();
			if (hideBarTimer != null)
				hideBarTimer.purge();
			hideBarTimer = null;
		}
	}

	/**
	 * TimerTask runs on a background thread, so the hide is posted to the engine activity's UI
	 * thread before the view is changed.
	 */
	protected void hideBarWithDelay(long delay) {
		if (bar != null) {
			cancelHideBarTimer();

			hideBarTimer = new Timer();
			hideBarTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Settings.getInstance().engineActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bar.setVisibility(View.GONE);
						}
					});
				}
			}, delay);
		}

	}

	/**
	 * Clicking a map view shows a hidden bar for 3 s or hides a visible one at once.
	 */
	protected void toggleBar() {
		if (bar != null) {
			cancelHideBarTimer();

			if (bar.getVisibility() == View.GONE) {
				bar.setVisibility(View.VISIBLE);
				hideBarWithDelay(3000);
			} else {
				bar.setVisibility(View.GONE);
			}
		}
	}
	
	public void annotationsChanged()
	{
		if (currentOfflineMapView!=null) {
			currentOfflineMapView.annotationsChanged();
		}
	}

	/**
	 * Only moves when the current index is absent (indexOf gives -1) or already first (0); for
	 * example with indexes [3, 5], current 4 jumps to 3, while current 5 stays.
	 */
	public void wantedIndexes(ArrayList<Integer> indexes)
	{
		int find = indexes.indexOf(this.currentIndex);
		if (find<=0) {
			int newIndex = indexes.get(0);
			if (newIndex!=this.currentIndex)
			{
				this.currentIndex = newIndex;
				update();				
			}
		}
	}
	
	public int getCurrentIndex()
	{
		return this.currentIndex;
	}

	/**
	 * Only the current page is started or stopped, since the neighbours are already stopped.
	 */
	public void pause(boolean paused) {
		if (currentOfflineMapView != null) {
			if (paused)
				currentOfflineMapView.onStop();
			else
				currentOfflineMapView.onStart();
		}
	}

	/**
	 * Stops the bar timer and destroys and removes all three cached pages.
	 */
	public void onDestroy() {
		cancelHideBarTimer();
		if (currentOfflineMapView != null) {
			currentOfflineMapView.onDestroy();
			this.removeView(currentOfflineMapView);
		}
		if (leftOfflineMapView != null) {
			leftOfflineMapView.onDestroy();
			this.removeView(leftOfflineMapView);
		}
		if (rightOfflineMapView != null) {
			rightOfflineMapView.onDestroy();
			this.removeView(rightOfflineMapView);
		}
	}

	/**
	 * Saves the current view's matrix under the old index before moving, so coming back restores
	 * it; update() wraps the new index.
	 */
	protected void scroll(int inc) {
		if (currentOfflineMapView!=null) {
			// stockage changement
			saveMatrixes.set(currentIndex, currentOfflineMapView.getMatrix());
		}
		currentIndex += inc;
		update();
	}

	/**
	 * An active view is started at once; a cached neighbour only has touch turned off. Adding at
	 * child position 0 places it below the background until setInitialLeftRightOffsets() brings it
	 * to front.
	 */
	protected OfflineMapView createOfflineMapView(final int index, boolean activeNotCached) {
		OfflineMapView ret = new OfflineMapView(getContext(), imageUrls.get(index).getImageUrlParams(),saveMatrixes.get(index));
		ret.indexInGallery = index;
		ret.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
			if (activeNotCached)
				ret.onStart();
			else
				ret.setTouchActive(false);		
		ret.delegate = this;

		// Each view's click toggles the bar.
		this.addView(ret, 0);

		ret.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleBar();
			}
		});

		return ret;
	}

	/**
	 * Reuses views when the index moves by one. Moving forward from 2 to 3: the current view (2)
	 * becomes left and the old left (1) is destroyed, then the right view (3) becomes current, and
	 * only a new right (4) is built.
	 */
	protected void update() {
		// Wrap the index, then reuse or rebuild the current, left and right views

		while (currentIndex >= imageUrls.size()) {
			currentIndex -= imageUrls.size();
		}

		// Together with the loop above this wraps any offset, such as 4 pages and index -1 giving
		// 3.
		while (currentIndex < 0) {
			currentIndex += imageUrls.size();
		}

		// Moving back: the current view sits one to the right of the new index.
		if (currentOfflineMapView != null) {
			if (currentOfflineMapView.indexInGallery == currentIndex + 1) {
				// The current becomes the right offset one
				if (rightOfflineMapView != null) {
					rightOfflineMapView.onDestroy();
					this.removeView(rightOfflineMapView);
				}
				rightOfflineMapView = currentOfflineMapView;
				rightOfflineMapView.onStop();
				rightOfflineMapView.setTouchActive(false);
				currentOfflineMapView = null;	
			}
		} 

		if (currentOfflineMapView != null) {
			if (currentOfflineMapView.indexInGallery == currentIndex - 1) {
				// The current becomes the left offset one
				if (leftOfflineMapView!= null) {
					leftOfflineMapView.onDestroy();
					this.removeView(leftOfflineMapView);
				}
				leftOfflineMapView = currentOfflineMapView;
				leftOfflineMapView.onStop();
				leftOfflineMapView.setTouchActive(false);

				currentOfflineMapView = null;
			}
		} 

		// Promotion runs after the demotions above, so the slot it fills is usually already empty.
		if (rightOfflineMapView != null) {
			if (rightOfflineMapView.indexInGallery == currentIndex) {
				// The current is destroyed, the right becomes current
				if (currentOfflineMapView != null) {
					currentOfflineMapView.onDestroy();
					this.removeView(currentOfflineMapView);
				}
				currentOfflineMapView = rightOfflineMapView;		
				currentOfflineMapView.onStart();
				currentOfflineMapView.setTouchActive(true);
				rightOfflineMapView = null;
			}
		} 

		if (leftOfflineMapView != null) {
			if (leftOfflineMapView.indexInGallery == currentIndex) {
				// The current is destroyed, the left becomes current
				if (currentOfflineMapView != null) {
					currentOfflineMapView.onDestroy();
					this.removeView(currentOfflineMapView);
				}
				currentOfflineMapView = leftOfflineMapView;
				currentOfflineMapView.onStart();
				currentOfflineMapView.setTouchActive(true);

				leftOfflineMapView = null;
			}
		} 

		// After a jump of more than one page, or a wrap from one end to the other, nothing is
		// adjacent and all three views are dropped and rebuilt.
		if (rightOfflineMapView != null) {
			if (rightOfflineMapView.indexInGallery != currentIndex + 1) {
				// The right one is destroyed entirely
				rightOfflineMapView.onDestroy();
				this.removeView(rightOfflineMapView);
				rightOfflineMapView = null;
			}
		}

		if (leftOfflineMapView != null) {
			if (leftOfflineMapView.indexInGallery != currentIndex - 1) {
				// The left one is destroyed entirely
				leftOfflineMapView.onDestroy();
				this.removeView(leftOfflineMapView);
				leftOfflineMapView = null;
			}
		}

		if (currentOfflineMapView != null) {
			if (currentOfflineMapView.indexInGallery != currentIndex) {
				// Current is discarded
				currentOfflineMapView.onDestroy();
				this.removeView(currentOfflineMapView);
				currentOfflineMapView = null;
			}
		}

		if (currentOfflineMapView == null) {
			currentOfflineMapView = createOfflineMapView(
					currentIndex, true);
		}

		// Neighbours are built only inside the list, so the first and last pages have no
		// wrap-around neighbour.
		if (leftOfflineMapView == null && currentIndex > 0) {
			leftOfflineMapView = createOfflineMapView(currentIndex - 1, false);
		}

		if (rightOfflineMapView == null && currentIndex < imageUrls.size() - 1) {
			rightOfflineMapView = createOfflineMapView(currentIndex + 1, false);
		}

		// Places the new views and restores the front-to-back order.
		setInitialLeftRightOffsets();

		// The bar is shown on each page change; the arrow handlers then restart its hide delay.
		if (bar != null) {
			bar.setVisibility(View.VISIBLE);
			if (imageUrls.size() > 1) {
				// The label reads, for example, "2 / 5" on the second of five pages and is left
				// unchanged for a single page.
				barLabel.setText((currentIndex + 1) + " / " + (imageUrls.size()));
			}

			if (currentIndex == 0) {
				left.setVisibility(View.INVISIBLE);
			} else {
				left.setVisibility(View.VISIBLE);
			}

			if (currentIndex == imageUrls.size() - 1) {
				right.setVisibility(View.INVISIBLE);
			} else {
				right.setVisibility(View.VISIBLE);
			}

			if (imageUrls.get(currentIndex).canBeSaved()) {
				save.setVisibility(View.VISIBLE);
			} else {
				save.setVisibility(View.INVISIBLE);
			}
		}

		if (tutoOverlay != null) {
			if (currentIndex == 0) {
				tutoLeft.setEnabled(false);
				tutoLeft.setImageDrawable(Settings
						.getDrawable("jdp_tutoleftbuttondisabled"));
			} else {
				tutoLeft.setEnabled(true);
				tutoLeft.setImageDrawable(Settings
						.getDrawable("jdp_tutoleftbutton"));
			}

			if (currentIndex == imageUrls.size() - 1) {
				tutoRight.setEnabled(false);
				tutoRight.setImageDrawable(Settings
						.getDrawable("jdp_tutorightbuttondisabled"));
			} else {
				tutoRight.setEnabled(true);
				tutoRight.setImageDrawable(Settings
						.getDrawable("jdp_tutorightbutton"));
			}

			tutoBottom
					.setText(currentIndex == (imageUrls.size() - 1) ? Settings
							.getString("jdp_TutoQuit") : Settings
							.getString("jdp_TutoSkip"));
		}
	}

	/**
	 * Runs only once: freezes every page at the gallery's measured pixel size so that later
	 * margins shift the views sideways rather than shrink them.
	 */
	void setOriginalSize() {
		if (originalWidth < 0) {
			originalWidth = getWidth();
			originalHeight = getHeight();

			if (currentOfflineMapView != null) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) currentOfflineMapView.getLayoutParams();
				params.width = originalWidth;
				params.height = originalHeight;
				currentOfflineMapView.setLayoutParams(params);
			}

			if (leftOfflineMapView != null) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) leftOfflineMapView.getLayoutParams();
				params.width = originalWidth;
				params.height = originalHeight;
				leftOfflineMapView.setLayoutParams(params);
				leftOfflineMapView.setVisibility(View.VISIBLE);
			}

			if (rightOfflineMapView != null) {
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rightOfflineMapView.getLayoutParams();
				params.width = originalWidth;
				params.height = originalHeight;
				rightOfflineMapView.setLayoutParams(params);
				rightOfflineMapView.setVisibility(View.VISIBLE);
			}

			// For a 1080 px wide gallery the page-change threshold becomes 712.8 px.
			xLimit = (float) (originalWidth * 0.66);
		}
	}

	@Override
	public void click(MotionEvent rawEvent) {
	}

	/**
	 * Receives the horizontal drag offset the current view did not use for panning; y is ignored.
	 */
	@Override
	public void unusedTouchMoveOffset(float x, float y) {
		// In mode 2 swiping works only while the played circuit's canManageMaps is positive.
		if (mode!=2 || Settings.getInstance().playedCircuit.canManageMaps>0) {

		long time = System.currentTimeMillis();
		// Samples within 300 ms update a smoothed speed in px/ms, 70% new and 30% old; for example
		// 40 px in 10 ms gives 4 px/ms. A slower sample resets the speed to zero.
		if ((time - lastXOffsetTime) < 300) {
			float newXSpeed = (x - previousXOffset) / (time - lastXOffsetTime);
			xSpeed = (newXSpeed * 0.7f) + (xSpeed * 0.3f);
			previousXOffset = x;
			lastXOffsetTime = time;

		} else {
			lastXOffsetTime = time;
			previousXOffset = x;
			xSpeed = 0.0f;
		}

		if (currentOfflineMapView != null) {
			int toScroll = 0;
			setOriginalSize();

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) currentOfflineMapView.getLayoutParams();

			// Past the threshold toward an existing page, the offset is zeroed so the page changes
			// from a centred layout; at the first or last page the resistance drops from 0.8 to
			// 0.04.
			float elasticResistance = 0.8f;
			if (x > 0.0) {
				if (currentIndex > 0) {
					if (x > xLimit) {
						x = 0.0f;
						toScroll = -1;
					}
				} else {
					// Elastic gesture
					elasticResistance *= 0.05f;
				}
			} else {
				if (currentIndex < imageUrls.size() - 1) {
					if (x < -xLimit) {
						x = 0.0f;
						toScroll = +1;
					}
				} else {
					// Elastic gesture
					elasticResistance *= 0.05f;
				}
			}

			// Logarithmic damping relative to width: on a 1000 px gallery a 500 px drag gives
			// ln(1.5) × 0.8 ≈ 324 px, and only about 16 px at an end page.
			float X = x / originalWidth;
			X = Math.signum(X) * (float) (Math.log(Math.abs(X) + 1) * elasticResistance);
			x = X * originalWidth;

			params.leftMargin = (int) x;
			params.rightMargin = -(int) x;

			currentOfflineMapView.setLayoutParams(params);

			// Neighbours move faster than the current page: with x 324 and xLimit 660 the factor
			// is 1 + 162/660 ≈ 1.25, so xSide is about 403, and the left neighbour sits at 403 −
			// width.
			float xSide = x;
			xSide *= (1 + ((Math.abs(x) * 0.5f) / xLimit));

			if (leftOfflineMapView != null) {
				FrameLayout.LayoutParams paramsLeft = (FrameLayout.LayoutParams) leftOfflineMapView
						.getLayoutParams();

				paramsLeft.leftMargin = (int) xSide - originalWidth;
				paramsLeft.rightMargin = -(int) xSide - originalWidth;

				leftOfflineMapView.setLayoutParams(paramsLeft);
			}

			if (rightOfflineMapView != null) {
				FrameLayout.LayoutParams paramsRight = (FrameLayout.LayoutParams) rightOfflineMapView
						.getLayoutParams();

				paramsRight.leftMargin = (int) xSide + originalWidth;
				paramsRight.rightMargin = -(int) xSide + originalWidth;

				rightOfflineMapView.setLayoutParams(paramsRight);
			}

			// Scrolls last, after the layouts were reset by the zeroed offset.
			if (toScroll != 0)
				scroll(toScroll);
		}
	}
	}

	/**
	 * Called when the drag ends: the pages snap back, then the last raw offset is projected 100 ms
	 * ahead, so offset 400 at 4 px/ms gives 800 and pages back if xLimit is 660.
	 */
	@Override
	public void touchMoveOver() {
		setInitialLeftRightOffsets();

		if (xSpeed != 0.0f) {
			// Speed test

			float xAfterDelay = previousXOffset + (xSpeed * 100);

			// Positive offsets mean a drag to the right and open the previous page; negative ones
			// open the next.
			if (currentIndex > 0) {
				if (xAfterDelay > xLimit) {
					scroll(-1);
				}
			}

			if (currentIndex < imageUrls.size() - 1) {
				if (xAfterDelay < -xLimit) {
					scroll(+1);
				}
			}
		}

		// Reset swipe speed tracking
		lastXOffsetTime = 0;
		previousXOffset = 0;
		xSpeed = 0.0f;
	}

	/**
	 * Centres the current page and parks the neighbours one full width to each side; the bar and
	 * tutorial are brought to front last so they stay above the maps.
	 */
	protected void setInitialLeftRightOffsets() {
		if (currentOfflineMapView != null) {
			currentOfflineMapView.setVisibility(View.VISIBLE);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) currentOfflineMapView
					.getLayoutParams();
			params.leftMargin = 0;
			params.rightMargin = 0;
			currentOfflineMapView.setLayoutParams(params);
			currentOfflineMapView.bringToFront();
		}

		// Before the width is known the neighbours are hidden, since at match-parent size they
		// would cover the current page.
		if (originalWidth < 0) {
			if (leftOfflineMapView != null)
				leftOfflineMapView.setVisibility(View.INVISIBLE);
			if (rightOfflineMapView != null)
				rightOfflineMapView.setVisibility(View.INVISIBLE);
		} else {
			int dist = originalWidth;

			if (leftOfflineMapView != null) {
				FrameLayout.LayoutParams paramsLeft = (FrameLayout.LayoutParams) leftOfflineMapView
						.getLayoutParams();
				paramsLeft.width = originalWidth;
				paramsLeft.height = originalHeight;
				paramsLeft.leftMargin = -dist;
				paramsLeft.rightMargin = dist;
				leftOfflineMapView.setLayoutParams(paramsLeft);
				leftOfflineMapView.bringToFront();
			}

			if (rightOfflineMapView != null) {
				FrameLayout.LayoutParams paramsRight = (FrameLayout.LayoutParams) rightOfflineMapView
						.getLayoutParams();
				paramsRight.width = originalWidth;
				paramsRight.height = originalHeight;
				paramsRight.leftMargin = dist;
				paramsRight.rightMargin = -dist;
				rightOfflineMapView.setLayoutParams(paramsRight);
				rightOfflineMapView.bringToFront();
			}
		}

		if (bar != null)
			bar.bringToFront();

		if (tutoOverlay != null)
			tutoOverlay.bringToFront();
	}

	/**
	 * Picks the page whose four corners contain the most highlighted annotations, or all when none
	 * are highlighted, then asks that page's view to recenter.
	 */
	public void requestRecenter() {
		Circuit c = Settings.getInstance().playedCircuit;
		ArrayList<MapAnnotation> annotations = c.controller.getHighlightedAnnotationsOrAll();

		
		// Both bests start at the current page with count 0 and a huge span, so if no page holds
		// any annotation the page with the narrowest longitude span still wins.
		int bestPageIndex = currentIndex;
		double bestPageLongitudeDistance = 1000000.0f;
		int bestPageAnnotationsInCount = 0;
				
		for (int i=0;i<imageUrls.size();i++)
		{
			String[] imageUrlParams = this.imageUrls.get(i).getImageUrlParams();
			int nbParams = imageUrlParams.length;
			// Parts 1 to 6 are latitude and longitude pairs for the bottom-left, bottom-right and
			// top-right corners; pages with fewer than seven parts are skipped.
			if (nbParams>=7)
			{
				LatLng bottomLeft = new LatLng(Double.valueOf(imageUrlParams[1]), Double.valueOf(imageUrlParams[2]));
				LatLng bottomRight = new LatLng(Double.valueOf(imageUrlParams[3]), Double.valueOf(imageUrlParams[4]));
				LatLng topRight = new LatLng(Double.valueOf(imageUrlParams[5]), Double.valueOf(imageUrlParams[6]));
				LatLngBounds bounds = new LatLngBounds(bottomLeft, bottomLeft);
				bounds = bounds.including(topRight);
				// The top-left corner is the bottom-right one mirrored through the centre:
				// bottom-left (10,10), top-right (20,20) and bottom-right (10,20) give centre
				// (15,15) and top-left (20,10).
				double topLeftLongitude = bounds.getCenter().longitude - (bottomRight.longitude - bounds.getCenter().longitude);
				double topLeftLaitude = bounds.getCenter().latitude -(bottomRight.latitude - bounds.getCenter().latitude);
				LatLng topLeft = new LatLng(topLeftLaitude, topLeftLongitude);
				bounds = bounds.including(bottomRight);
				bounds = bounds.including(topLeft);				
				int annotationsInCount = 0;
				for (MapAnnotation annotation : annotations)
				{
					if (bounds.contains(annotation.getLatLng()))
					{
						annotationsInCount++;
					}
				}
				double longitudeDistane = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude);
				// More annotations win; on equal counts the smaller longitude span wins, favouring
				// the more detailed page.
				if (annotationsInCount>bestPageAnnotationsInCount)
				{
					bestPageAnnotationsInCount = annotationsInCount;
					bestPageIndex = i;
					bestPageLongitudeDistance = longitudeDistane;
				}
				else if (annotationsInCount==bestPageAnnotationsInCount) {
					if (longitudeDistane<bestPageLongitudeDistance)
					{
						bestPageAnnotationsInCount = annotationsInCount;
						bestPageIndex = i;
						bestPageLongitudeDistance = longitudeDistane;						
					}
				}
			}
		}
		
		
		// update() runs only on a change, so the current view is kept when it is already best.
		if (bestPageIndex!=currentIndex)
		{
			this.currentIndex = bestPageIndex;
			update();
		}
		
		if (currentOfflineMapView != null) {
			currentOfflineMapView.requestRecenter();
		}
	}

	public void hideCallout() {
		if (currentOfflineMapView != null) {
			currentOfflineMapView.removeCallout();
		}
	}

	/**
	 * The index is wrapped by update(); unlike scroll(), the current view's matrix is not stored
	 * first.
	 */
	public void showMap(int mapIndex) {
		this.currentIndex = mapIndex;
		update();
	}
	
	@Override
	public void setEnclosingActivity(Activity activity) {
		enclosingActivity = activity;
	}

}
