/*
 * An ImageView tied to a PointLocation, with a MapAnnotation and Point2D position, that takes its
 * view id from a shared counter and caches its width and height.
 */
package com.oblavan.base.components.imagezoom;

import android.content.Context;
import android.widget.ImageView;

import com.oblavan.base.gamelogic.MapAnnotation;

import common.utils.Point2D;
import common.utils.PointLocation;

public class LocationImageView extends ImageView{
	/**
	 * Each constructor increments this and uses the new value as the view id, so the first view
	 * gets 1.
	 */
	public static int ID = 0;
	
	public Point2D position = null;
	
	/**
	 * Size cached by getWidthCustom/getHeightCustom once it is non-zero
	 */
	public int rememberWidth = 0;
	public int rememberHeight = 0;
	public boolean initialized = false;
	
	public MapAnnotation annotation;
	
	public PointLocation location;
	public String toString() {
		return "[LocationImageView Id="+getId()+" "+super.toString()+"]";
	}
	
	public LocationImageView(Context context, PointLocation l) {
		super(context);
		
		location = l;
		ID++;
		setId(ID);
	}

	public int getWidthCustom(){
		// Zero is re-read on every call until the width is non-zero; after that, later size
		// changes are ignored.
		if( rememberWidth == 0 ){
			this.rememberWidth = super.getWidth();
		}
		return this.rememberWidth;
	}
	public int getHeightCustom(){
		if( rememberHeight == 0 ){
			this.rememberHeight = super.getHeight();
		}
		return this.rememberHeight;
	}
}
