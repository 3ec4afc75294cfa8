/*
 * Reads custom extimg tags out of page HTML and turns each image into one of three things: a
 * background for the root view, an overlay pinned to a corner or edge of the root view, or one of
 * three pieces of a scrolling background. While placing overlays it records flags and heights for
 * the top and bottom overlays, which other code can read. It can also add a map button in the
 * bottom-right corner. It then resizes the web view, its container and any scrolling background to
 * the page's content height. Call setupImages before monitorWebView so bgScroll is already built
 * when the height checks run.
 */
package com.oblavan.base.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;

import common.utils.MeasureUtils;
import common.utils.Strings;
import common.utils.eventLogger.EventLogger;

public class WebviewOverlayManager {
	Context context;
	ViewGroup rootView;
	WebView webView;
	Circuit circuit; //with this, and with the URL of our images, we can use Settings.getDPIDrawable
	
	public BackgroundScrollView bgScroll;
	
	public boolean topOverlay;
	public boolean topCornerOverlay;
	public boolean topRightOverlay;
	/**
	 * Height in pixels of the tallest top-anchored overlay, counting both corner and full-width
	 * images.
	 */
	public float topOverlayHeight=0;
	/**
	 * Counts only full-width images aligned "top", not top-corner images.
	 */
	public float topOverlayHeaderHeight=0;
	public boolean overlay;
	public float bottomOverlayHeight=0;
	
	BagObject _mapAnnotatedObject=null;
	CircuitRiddle _mapAnnotatedRiddle=null;
	
	/**
	 * Last value returned by getContentHeight, before density scaling; 0 means no height has been
	 * applied yet.
	 */
	int currentWebviewHeight=0;
	
	public WebviewOverlayManager(Context c, ViewGroup v, WebView wv, Circuit cc)
	{
		context=c;
		rootView=v;
		webView=wv;
		circuit=cc;
		
	}
	
	/**
	 * The scrolling background is built only when all three pieces are present; otherwise bgScroll
	 * stays null and checkWebViewSize sizes only the web view and its container.
	 */
	protected void setBgScroll(Drawable bgScrollTop, Drawable bgScrollRepeat, Drawable bgScrollBottom)
	{
		bgScroll=null;
		if (bgScrollTop!=null && bgScrollRepeat!=null && bgScrollBottom!=null)
			bgScroll=new BackgroundScrollView(context, bgScrollTop, bgScrollRepeat, bgScrollBottom);
	}
	
	public void setupImages(String html)
	{
		FrameLayout.LayoutParams params;

		// Only these three fields are reset; the corner flags, topOverlayHeaderHeight and
		// bottomOverlayHeight keep earlier values and can only grow.
		overlay = false;
		topOverlay = false;
		topOverlayHeight = 0;
		
		
		Drawable bgScrollTop=null;
		Drawable bgScrollRepeat=null;
		Drawable bgScrollBottom=null;
		int currentIdx=0;
		// The loop ends through the break once no further "<extimg" is found after currentIdx.
		while (currentIdx>=0) {
			int start=html.indexOf("<extimg", currentIdx);
			if (start<0) break;
			// Skips the tag name plus one space, so the attributes start right after "<extimg ".
			currentIdx=start+"<extimg ".length();
			// Each opening tag needs a matching closing tag; otherwise end is -1 and substring
			// throws.
			int end=html.indexOf("</extimg>", currentIdx);
			String paramsStr=html.substring(currentIdx, end); //without the </extimg> tag
			
			String src=Strings.extractParamFromString(paramsStr, "src");
			if (src!=null && src.length()>0)
			{
				Drawable d=Settings.getInstance().getDPIDrawable(circuit, src);
				// The value from MeasureUtils.getDeviceMinSize serves as the screen width in every
				// size calculation below.
				float screenWidth=(float) MeasureUtils.getDeviceMinSize();
				if (d!=null) {
					float imageWidth=d.getIntrinsicWidth();
					float imageHeight=d.getIntrinsicHeight();
					String order=Strings.extractParamFromString(paramsStr, "order");
					if (order!=null && order.equals("back"))
					{
						rootView.setBackgroundDrawable(d);
					} else if (order!=null && order.equals("front"))
					{
						overlay = true;
						ImageView imageView = new ImageView(context);
						imageView.setImageDrawable(d);
						imageView.setScaleType(ScaleType.FIT_XY);
						params=null;
						
						// Corner images are 30% of the screen width and keep their aspect ratio,
						// e.g. width 720 gives cornerWidth 216, and a 200x100 image gives
						// cornerHeight 108.
						float cornerWidth=.3f*screenWidth;
						float cornerHeight=cornerWidth*imageHeight/imageWidth;
						
						String align=Strings.extractParamFromString(paramsStr, "align");
						if (align==null) align="";
						// Only the two top corners set topOverlay and the corner flags; bottom
						// corners change no flags.
						if (align.equals("topleft")) {
							params=new FrameLayout.LayoutParams((int)cornerWidth, (int)cornerHeight, Gravity.TOP|Gravity.LEFT);
							topOverlay = true;
							topCornerOverlay = true;
							topRightOverlay = false;
							if (cornerHeight>topOverlayHeight) topOverlayHeight=cornerHeight;
						} else if (align.equals("topright")) {
							params=new FrameLayout.LayoutParams((int)cornerWidth, (int)cornerHeight, Gravity.TOP|Gravity.RIGHT);
							topOverlay = true;
							topCornerOverlay = true;
							topRightOverlay = true;
							if (cornerHeight>topOverlayHeight) topOverlayHeight=cornerHeight;
						} else if (align.equals("bottomright")) {
							params=new FrameLayout.LayoutParams((int)cornerWidth, (int)cornerHeight, Gravity.BOTTOM|Gravity.RIGHT);
						} else if (align.equals("bottomleft")) {
							params=new FrameLayout.LayoutParams((int)cornerWidth, (int)cornerHeight, Gravity.BOTTOM|Gravity.LEFT);
						} else if (align.equals("top")) {
							// Full-width images scale to the screen width, e.g. width 720 and a
							// 360x90 image give a height of 180.
							float height=screenWidth*imageHeight/imageWidth;
							params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int) height, Gravity.TOP);
							topOverlay = true;
							if (height>topOverlayHeight) topOverlayHeight=height;
							if (height>topOverlayHeaderHeight) topOverlayHeaderHeight=height;
						} else if (align.equals("bottom")) {
							float height=screenWidth*imageHeight/imageWidth;
							params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int) (screenWidth*imageHeight/imageWidth), Gravity.BOTTOM);
							if (height>bottomOverlayHeight) bottomOverlayHeight=height;
						}
						// An unknown align leaves params null, so the image is not added, although
						// overlay has already been set true.
						if (params!=null) {
							imageView.setLayoutParams(params);
							rootView.addView(imageView);
						}
					} else { //if it's not back and not front, it might be bgscroll
						String align=Strings.extractParamFromString(paramsStr, "align");
						if (align==null) align="";
						// If a piece appears more than once, the last tag wins.
						if (align.equals("bgscrolltop")) bgScrollTop=d; 
						else if (align.equals("bgscrollrepeat")) bgScrollRepeat=d;
						else if (align.equals("bgscrollbottom")) bgScrollBottom=d;
					}
				}
			}
		}
		setBgScroll(bgScrollTop,bgScrollRepeat,bgScrollBottom);
	}
	
	/**
	 * Stores the annotated object and riddle for viewOnMap and picks the pointer icon when either
	 * one is set. Each call adds another button to rootView.
	 */
	public void setMapButton(BagObject mapAnnotatedObject, CircuitRiddle mapAnnotatedRiddle)
	{
		_mapAnnotatedObject=mapAnnotatedObject;
		_mapAnnotatedRiddle=mapAnnotatedRiddle;
		String drawablePath;
		if (_mapAnnotatedObject==null && _mapAnnotatedRiddle==null)
			drawablePath="jdp_pagemapbutton";
		else
			drawablePath="jdp_pagemappointerbutton";
		ImageButton b=new ImageButton(context);
		b.setImageDrawable(Settings.getDrawable(drawablePath));
		b.setScaleType(ScaleType.FIT_CENTER);
		// A fully transparent background, so only the icon shows.
		b.setBackgroundColor(0x00000000);
		b.setOnClickListener(new android.view.View.OnClickListener(){
			@Override
			public void onClick(View v) {
				EventLogger.getInstance().addEvent("Open map");
				viewOnMap();
			}
		});
        
		// The button size comes from dip constants converted to pixels for this device.
		int bWidth = MeasureUtils.dipToPixel(AppManager.GAME_PAGE_MAP_BUTTON_WIDTH);
		int bHeight = MeasureUtils.dipToPixel(AppManager.GAME_PAGE_MAP_BUTTON_HEIGHT);
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(bWidth, bHeight);
		params.gravity=Gravity.BOTTOM|Gravity.RIGHT;
		params.setMargins(0, 0, 0, 0);
		b.setPadding(0, 0, 0, 0);
		b.setLayoutParams(params);
		rootView.addView(b);
	}
	
	/**
	 * Shows the map first, then highlights the stored annotations, but only when at least one of
	 * them is set.
	 */
	protected void viewOnMap() {
		Settings.getInstance().engineActivity.showMap(true,true);
		if (_mapAnnotatedObject!=null || _mapAnnotatedRiddle!=null)
			Settings.getInstance().playedCircuit.controller.highlightAnnotations(_mapAnnotatedObject,_mapAnnotatedRiddle);
	}
	
	
	public void monitorWebView(final ViewGroup webViewCont) {
		
		// Resetting to 0 makes the first height that is read differ from the stored value, so it
		// is applied.
		currentWebviewHeight=0;
		//some explanation for this whole process: the WebView does not always report its correct height on its first redraw. 
		//in this case we resort to OnPreDrawListener.
		//In other cases, it does report its correct height, so we don't rely on one listener alone. However,
		//there is also no guarantee that at some point, the WebView will not redraw itself on its own a second time
		//without prompting it in some way. To avoid this last scenario, we also listen to OnGlobalLayoutListener
		//and we perform a last sanity check after a short delay.
		
		final ViewTreeObserver viewTreeObserver = webView.getViewTreeObserver();
		viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
            @Override
            public boolean onPreDraw() {
                checkWebViewSize(webViewCont);
                // This listener stays attached until getContentHeight has returned something other
                // than 0.
                if (currentWebviewHeight>0) {
                	//if we got a height change, don't check again --> this is not necessary
                	webView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                // Returning false cancels this draw pass, so the next pass runs with the layout
                // params that were just set.
                return false;
            }
        });
		
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                checkWebViewSize(webViewCont);
                // This listener runs once; the two delayed checks at 500 and 1000 ms catch height
                // changes that happen after the first layout.
                webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                webViewCont.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        checkWebViewSize(webViewCont);
                    }}
                , 500);
                webViewCont.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        checkWebViewSize(webViewCont);
                    }}
                , 1000);
            }
        });
	}
	
	/**
	 * Acts only when the unscaled content height differs from the last one seen, e.g. 600 at
	 * density 2 becomes 1200 pixels, and reading 600 again does nothing. When a scrolling
	 * background exists, the height it returns from getBestHeightForMinHeight is applied to the
	 * background, the web view and the container alike.
	 */
	public void checkWebViewSize(ViewGroup webViewCont) {
		float webScale=webView.getResources().getDisplayMetrics().density;
		int height=webView.getContentHeight();
		if (height!=currentWebviewHeight) {
			currentWebviewHeight=height;
			// The compound assignment casts the scaled float back to int, dropping any fraction.
			height*=webScale;
			if (bgScroll!=null) {
				height=bgScroll.getBestHeightForMinHeight(height,-1);
				ViewGroup.LayoutParams params=bgScroll.getLayoutParams();
				params.height=height;
				bgScroll.setLayoutParams(params);				
			}
			ViewGroup.LayoutParams params=webView.getLayoutParams();
			params.height=height;
			webView.setLayoutParams(params);
			
			params=webViewCont.getLayoutParams();
			params.height=height;
			webViewCont.setLayoutParams(params);
		}
	}	
}
