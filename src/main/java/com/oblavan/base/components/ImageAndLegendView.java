/*
 * Vertical layout that shows an image with a text legend below it, both inflated from the
 * jdp_imageandlegend layout. The two child views are looked up once in the constructor, and the
 * setters pass their values straight to them.
 */
package com.oblavan.base.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.base.Settings;

/**
 * GUI Component to display an image with a descriptive legend underneath
 */
public class ImageAndLegendView extends LinearLayout
{
    ImageView image;
    TextView legend;
    
    /****************************************************************/
    /* CONSTRUCTORS
    /****************************************************************/
    public ImageAndLegendView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        image = null;
        legend = null;
        
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // attachToRoot is true, so the inflated views become children of this layout and the
        // findViewById calls below can find them.
        inflater.inflate( Settings.getLayoutId("jdp_imageandlegend"), this, true);
        image = (ImageView)findViewById( Settings.getResourceId("jdp_imageandlegendimage") );
        // The setters need both ids to exist in the inflated layout.
        legend = (TextView)findViewById( Settings.getResourceId("jdp_imageandlegendlegend") );
    }
    /****************************************************************/

                
    /****************************************************************/
    /* GETTERS and SETTERS
    /****************************************************************/
    public void setImageDrawable(Drawable d) {
        image.setImageDrawable(d);
    }
    public void setLegendText(String text) {
        legend.setText(text);
    }
    public void setLegendColor(int color) {
        // Takes a packed ARGB colour value, not a colour resource id.
        legend.setTextColor(color);
    }
    /****************************************************************/

}
