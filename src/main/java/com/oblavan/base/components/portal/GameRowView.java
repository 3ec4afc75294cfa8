/*
 * A list row that shows a circuit's icon, title, trimmed description and action button, plus a map
 * shortcut when the row is linked from a bag object. The constructor inflates the row layout and
 * caches its child views. setCircuit rebinds all of them, so a row can be reused for another
 * circuit. The icon comes from a local drawable when one is found, otherwise from a background
 * fetch under the server base URL.
 */
package com.oblavan.base.components.portal;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.ImageAndLegendView;
import com.oblavan.base.components.ReassembledImageFactory;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.gamelogic.CircuitActions;
import com.oblavan.base.network.CircuitDownloader;

import common.utils.MeasureUtils;

public class GameRowView extends RelativeLayout {
	ImageView image;
	TextView title;
	TextView resume;
	ImageButton circuitAction;
	CircuitActions actions;
	ImageAndLegendView viewOnMap;
	/**
	 * Kept so the next setCircuit call can remove the previous listener from the description view.
	 */
	private View.OnLayoutChangeListener resumeLayoutListener;
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewGroup.LayoutParams lp = getLayoutParams();
		// Applies the fixed row height from LIST_CIRCUIT_CELL_HEIGHT, in dp, once the row is
		// attached, replacing whatever height the parent set.
		lp.height = MeasureUtils.dipToPixel(AppManager.LIST_CIRCUIT_CELL_HEIGHT);
		setLayoutParams(lp);		
	}

	public GameRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(Settings.getLayoutId("jdp_gamesrow"), this, true);
		// set references
		image = (ImageView) findViewById(Settings.getResourceId("jdp_icon"));
		title = (TextView) findViewById(Settings.getResourceId("jdp_toptext"));
		resume = (TextView) findViewById(Settings.getResourceId("jdp_bottomtext"));
		circuitAction = (ImageButton) findViewById(Settings.getResourceId("jdp_actionbutton"));
		viewOnMap = (ImageAndLegendView) findViewById(Settings.getResourceId("jdp_viewonmap"));
	}

	public void setCircuit(final CircuitShort c, final BagObject linkingBagObject) {
		// A new CircuitActions is built on each bind, so the action button always follows the
		// current circuit.
		actions = new CircuitActions(c, -1);
		// Cancels any fetch still pending for this image view before the placeholder is shown.
		Settings.getInstance().drawableManager.cancelDrawableOnThread(image);
		
		image.setImageDrawable(Settings.getDrawable("jdp_nullimage"));
		
		this.setBackgroundDrawable(new BitmapDrawable(ReassembledImageFactory.getInstance().getListCircuitCellBackgroundImage(null)));
				
		
		// An empty icon path keeps the placeholder. A linked row looks in the bag object's
		// circuit; otherwise a local copy is tried only for owned, downloaded circuits. Each miss
		// falls back to a server fetch.
		if (!c.icon.equals("")) {
			if (linkingBagObject != null) {
				Drawable d = Settings.getInstance().getDPIDrawable(linkingBagObject.circuit, c.icon); 
				if (d != null) {
					image.setImageDrawable(d);
				} else {
					Settings.getInstance().drawableManager.fetchDrawableOnThread(CircuitDownloader.serverBaseUrlString + "/" + c.icon, image);
				}
			} else {
				if (Settings.getInstance().isCircuitOwnedAndDownloaded(c.ID)) {
					Drawable d = Settings.getInstance().getDPIDrawable(c, c.icon);
					if (d != null) {
						image.setImageDrawable(d);
					} else {
						Settings.getInstance().drawableManager.fetchDrawableOnThread(CircuitDownloader.serverBaseUrlString + "/" + c.icon, image);
					}
				} else {		
					Settings.getInstance().drawableManager.fetchDrawableOnThread(CircuitDownloader.serverBaseUrlString + "/" + c.icon, image);
				}
			}
		}
		title.setText(c.title);

		/// Limit the description to the lines that fit in the view height
		String description = c.description;
		// Newlines become spaces so the description flows as one paragraph.
		description = description.replace('\n', ' ');
		resume.setText(description);
		final TextView fResume = resume; 
		// Removes the previous bind's listener so rebinding a row does not add listeners one on
		// top of another.
		fResume.removeOnLayoutChangeListener(resumeLayoutListener);
		resumeLayoutListener = new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Integer division keeps only whole lines: a 100 px view with 32 px lines gives 3,
				// so a half-visible fourth line is not drawn.
				int linesCount = fResume.getHeight() / fResume.getLineHeight();
				fResume.setMaxLines(linesCount);
			}
		};
		fResume.addOnLayoutChangeListener(resumeLayoutListener);
		
		
		// Special link circuits show neither the map shortcut nor the action button.
		if (c.isSpecialLinkCircuit()) {
			viewOnMap.setVisibility(View.GONE);
			circuitAction.setVisibility(View.GONE);
		} else {

			// The map shortcut starts hidden. It is shown only for a linked row whose controller
			// is map-annotated and allows a pointer or a distance.
			viewOnMap.setVisibility(View.GONE);
			
			circuitAction.setVisibility(View.VISIBLE);
			
			if (linkingBagObject != null) {
				if ((linkingBagObject.controller.canShowMapPointer() || linkingBagObject.controller.canShowMapDistance()) && linkingBagObject.controller.isMapAnnotated()) {
					viewOnMap.setVisibility(View.VISIBLE);
					if (linkingBagObject.controller.canShowMapPointer()) {
						viewOnMap.setImageDrawable(Settings.getDrawable("jdp_viewonmap"));
						viewOnMap.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// switch display to map
								Settings.getInstance().engineActivity.showMap(true, true);
								// then highlight icons corresponding to bag object
								Settings.getInstance().playedCircuit.controller.highlightAnnotations(linkingBagObject, null);
							}
						});
					} else {
						// Distance-only case: no icon, no click, just the legend.
						viewOnMap.setImageDrawable(null);
						viewOnMap.setOnClickListener(null);
					}
					if (linkingBagObject.controller.canShowMapDistance()) {
						// With distance allowed, the legend is filled from the linked circuit's
						// controller.
						viewOnMap.setLegendText(linkingBagObject.circuit.controller.getDistanceText(linkingBagObject, null));
					} else {
						viewOnMap.setLegendText("");
					}
				}
			}
			// The button's icon and click handler both come from the CircuitActions built above.
			circuitAction.setImageDrawable(actions.getActionDrawable(true));
			circuitAction.setOnClickListener(actions.getActionClickListener());
		}		
	}	
}
