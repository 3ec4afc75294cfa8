/*
 * Builds one list row for a bag object: an icon, a status marker, a title and an optional map
 * button with a distance legend. The constructor inflates the row layout and keeps references to
 * its child views. setObject then fills those views for one object, and each branch sets
 * visibility explicitly so a reused row shows no leftovers from an earlier object. When the row is
 * attached to a window, its height is forced to the app's list cell height. For objects that link
 * to a riddle, the riddle's title and status image replace the object's own.
 */
package com.oblavan.base.components.objects;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.ImageAndLegendView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;

import common.utils.MeasureUtils;

public class BagObjectRowView extends RelativeLayout {

    ImageView image;
    ImageView status;
    TextView title;
    ImageAndLegendView viewOnMap;
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup.LayoutParams params = getLayoutParams();
        // The height is converted from dip to pixels. It is set here rather than in the
        // constructor because the row has no layout params of its own until a parent has added it.
        params.height = MeasureUtils.dipToPixel(AppManager.LIST_CELL_HEIGHT);
        setLayoutParams(params);
    }

    public BagObjectRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with attachToRoot true, so its children become children of this
        // RelativeLayout. Resource ids are resolved by name through Settings.
        layoutInflater.inflate(Settings.getLayoutId("jdp_bagrow"), this, true);
        image = (ImageView)findViewById(Settings.getResourceId("jdp_icon")); 
        status = (ImageView)findViewById(Settings.getResourceId("jdp_status")); 
        title = (TextView)findViewById(Settings.getResourceId("jdp_toptext"));
        viewOnMap = (ImageAndLegendView)findViewById(Settings.getResourceId("jdp_viewonmap"));
        
    }

    public void setObject(final BagObject bagObject) {
        // The background is replaced with a new drawable on every bind, using the circuit's list
        // cell image.
        this.setBackgroundDrawable(new BitmapDrawable(Settings.getInstance().getCircuitListCellBackgroundImage()));
        
        CircuitRiddle riddle = null;
        // 24: object linking to a riddle
        if (bagObject.type == BagObject.OBJECT_TYPE_LINK_RIDDLE)
        {
            // The riddle is looked up by the object's referenceID. Its title later replaces
            // shortTitle as the row text.
            riddle = bagObject.circuit.controller.getRiddleWithId(bagObject.referenceID);
            if(AppManager.DONT_SHOW_LINK_RIDDLE_STATE)
                status.setVisibility(View.INVISIBLE);
            else {
                status.setVisibility(View.VISIBLE);
                // The status image path depends on whether the object forces an unlock.
                status.setImageDrawable(Settings.getDrawable(riddle.controller.getStatusImagePath(bagObject.controller.isForceUnlock())));
            }
        }
        else
        {
            // Every other object shows the "to read" marker until it has been viewed.
            if (bagObject.controller.isViewed()) {
                status.setVisibility(View.INVISIBLE);
            } else {
                status.setVisibility(View.VISIBLE);
                status.setImageDrawable(Settings.getDrawable("jdp_toread"));
            }
        }
        image.setImageDrawable(bagObject.controller.getIconDrawable());
        // The map button appears only when the object can show a pointer or a distance and is also
        // map annotated. In every other case it is GONE, so it takes no space in the row.
        if(bagObject.controller.canShowMapPointer() || bagObject.controller.canShowMapDistance()) {
            if (bagObject.controller.isMapAnnotated()) {
                viewOnMap.setVisibility(View.VISIBLE);
                
                if(bagObject.controller.canShowMapPointer()) {
                    // This is an effectively final copy for the click listener. It stays null for
                    // objects that do not link to a riddle.
                    final CircuitRiddle finalRiddle = riddle;
                    viewOnMap.setImageDrawable(Settings.getDrawable("jdp_viewonmap"));
                    viewOnMap.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // A click opens the map first, then highlights the annotations for
                            // this object and its riddle.
                            Settings.getInstance().engineActivity.showMap(true, true);
                            Settings.getInstance().playedCircuit.controller.highlightAnnotations(bagObject, finalRiddle);
                        }
                    });
                } else {
                    // The image and listener are cleared because rows are reused. Without this, a
                    // recycled row could keep the previous object's click action.
                    viewOnMap.setImageDrawable(null);
                    viewOnMap.setOnClickListener(null);
                }
                if(bagObject.controller.canShowMapDistance()) {
                    // The distance text comes from the circuit controller; the second argument is
                    // passed as null.
                    String distanceTxt = bagObject.circuit.controller.getDistanceText(bagObject, null);
                    viewOnMap.setLegendText(distanceTxt);
                } else
                    viewOnMap.setLegendText("");
                
                
            } else {
                viewOnMap.setVisibility(View.GONE);
            }
        } else {
            viewOnMap.setVisibility(View.GONE); 
        }
        
        if (riddle != null) {
            title.setText(riddle.title);
        } else {
            title.setText(bagObject.shortTitle);     
        }
    }

}
