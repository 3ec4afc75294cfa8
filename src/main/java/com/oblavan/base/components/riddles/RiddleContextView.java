/*
 * Builds the scrollable web page shown for a riddle's context text, with a next-riddle button, and
 * offers the drawer actions that fit the riddle's solved state. The constructor inflates the
 * layout, prepares the WebView and its JavaScript bridge, and rewrites the riddle HTML through the
 * circuit controller. It then wraps that HTML in a sized body and loads it from the circuit's
 * files directory. Page scripts call back through RiddleContextJavascriptInterface into showButton
 * and next, and next hands control to the riddle controller.
 */
package com.oblavan.base.components.riddles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.oblavan.base.AppManager;
import com.oblavan.base.RiddlesActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity.DrawerAction;
import com.oblavan.base.SideMenuTabActivity.DrawerMenuItem;
import com.oblavan.base.components.WebviewOverlayManager;
import com.oblavan.base.data.CircuitRiddle;

import common.utils.M;
import common.utils.MeasureUtils;
import common.utils.Misc;

import java.io.File;
import java.util.ArrayList;

public class RiddleContextView  extends LinearLayout
{
	ArrayList<Integer> buttonStates;
	WebView webView;
	ViewGroup webViewCont;
	ScrollView scrollView;
	CircuitRiddle riddle;
	RiddlesActivity activity;
	protected FrameLayout rootView;

	View jdp_contextwebviewover;

	public static final boolean NATIVE_BUTTONS = false;
    WebviewOverlayManager overlayManager;

	public RiddleContextView(Context context, CircuitRiddle r)
	{
		super(context);

		// Uses an exact class match, so a subclass of RiddlesActivity leaves activity null.
		if ( context.getClass().equals( RiddlesActivity.class ))
			activity = (RiddlesActivity) context;

		riddle = r;

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		layoutInflater.inflate(Settings.getLayoutId("jdp_riddlecontext"), this);

		webView = (WebView) findViewById(Settings.getResourceId("jdp_contextwebview"));
		webViewCont = (ViewGroup) findViewById(Settings.getResourceId("jdp_webviewcont"));

		scrollView = (ScrollView) findViewById(Settings.getResourceId("jdp_scrollroot"));

		rootView = (FrameLayout) findViewById(Settings.getResourceId("jdp_contextroot"));

		jdp_contextwebviewover = findViewById(Settings.getResourceId("jdp_contextwebviewover"));
		// Returns false, so this overlay's listener never consumes a touch.
		jdp_contextwebviewover.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				return false;
			}
		});

		// The overlay carries the answer HTML as plain text, so accessibility services can read it
		// even though the visible text lives inside the web view.
		jdp_contextwebviewover.setContentDescription( Html.fromHtml(riddle.htmlAnswer).toString() );

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		
		webSettings.setBuiltInZoomControls(false);
		webSettings.setPluginState(WebSettings.PluginState.ON );
		webSettings.setAllowFileAccess(true);
		// Page scripts reach RiddleContextJavascriptInterface through the global JeuDePiste, as
		// the next button's lang attribute shows.
		webView.addJavascriptInterface(new RiddleContextJavascriptInterface(this), "JeuDePiste");
		webView.setWebChromeClient(new WebChromeClient() 
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) 
			{
				Log.d( "JDP console", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId() );
				return true;
			}});

		File circuitFilesDirectory = Settings.getInstance().getFilesDirectory( riddle.circuit );
		String html = riddle.htmlAnswer;

		// Gold, sound and generic tags are expanded by the circuit controller, in this order,
		// before any markup is added.
		html = riddle.circuit.controller.replaceGoldTags(html);
		html = riddle.circuit.controller.replaceSoundTags(html);
		html = riddle.circuit.controller.replaceTags(html);

		// The button's click action is kept as script text in the lang attribute; touch events
		// call the page functions pressed, released and cancel.
		String nextButton = "<div align='center' id=\"buttonnext\" class=\"activebutton\" lang=\"JeuDePiste.next();\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" ontouchcancel=\"javascript:cancel(this); return true;\" ontouchmove=\"javascript:cancel(this); return true;\">"+Settings.getString("jdp_NextRiddle")+"</div>";

		// Hidden images make the pressed and disabled button images load with the page.
		html += "<img src=\""+Settings.getInstance().getButtonPressedImageProviderUrl(riddle.circuit)+"\" style=\"display:none\"/>";
		html += "<img src=\""+Settings.getInstance().getButtonDisabledImageProviderUrl(riddle.circuit)+"\" style=\"display:none\"/>";

		rootView.setBackgroundDrawable(Settings.getInstance().getBackgroundScreen1(riddle.circuit));

		overlayManager = new WebviewOverlayManager( getContext(), rootView, webView, riddle.circuit );
		overlayManager.setupImages( html );

        // The background scroll view sits below the top header: its top margin is the header
        // height and its offsetHeight is that amount negated. It is inserted at index 0 so it
        // stays behind the web view.
        if ( overlayManager.bgScroll != null ) {
            FrameLayout.LayoutParams prm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            prm.setMargins(0, (int) overlayManager.topOverlayHeaderHeight, 0, 0);
            overlayManager.bgScroll.setLayoutParams(prm);
            overlayManager.bgScroll.offsetHeight = -(int) overlayManager.topOverlayHeaderHeight;

            webViewCont.addView(overlayManager.bgScroll, 0);
        }

		// A map button appears when the circuit has a map and either the circuit does not restrict
		// it to annotated items or this riddle is annotated; the riddle itself is passed only when
		// annotated.
		if ( riddle.circuit.controller.map != null && ( riddle.circuit.showMapButtonOnlyOnAnnotatedItems == 0 || riddle.controller.isMapAnnotated() ))
		{
			overlayManager.setMapButton( null, riddle.controller.isMapAnnotated() ? riddle : null );
		}

		String titleHtml = "<br><center><b>"+riddle.title+"</b></center><br>";
		// With an overlay, the centred title is dropped and only a line break remains.
		if ( overlayManager.overlay )
			titleHtml = "<br>";
		// adjust margins for html overlay

		int overlayMargin1 = 5;
		int overlayMargin2 = 5;
		// Margins are at least 5, raised to the overlay heights converted to dp. A 40 dp bottom
		// overlay gives margin-bottom 40px, while a 3 dp top overlay keeps 5px.
		if ( MeasureUtils.pixelToDip(overlayManager.bottomOverlayHeight) > overlayMargin2 ) overlayMargin2 = MeasureUtils.pixelToDip( overlayManager.bottomOverlayHeight );
		if ( MeasureUtils.pixelToDip(overlayManager.topOverlayHeight) > overlayMargin1 ) overlayMargin1 = MeasureUtils.pixelToDip( overlayManager.topOverlayHeight );

		// The first %@ marker is replaced by the next button; without one, the button is appended
		// after two line breaks.
		int i = html.indexOf("%@");
		if ( !NATIVE_BUTTONS )
			nextButton = "<center>" + nextButton + "</center>";
		if (i >= 0) 
		{
			html = html.substring(0, i) + nextButton + html.substring(i + 2);
		} else {
			html += "<br /><br />" + nextButton;
		}

		// The body width is the device's smaller screen side in dp, with a transparent background
		// so the circuit background on rootView shows through.
		html = "<body style=\"width:"+( MeasureUtils.pixelToDip(MeasureUtils.getDeviceMinSize()))+"px;align:center;margin:auto;background-color:transparent;\"><script type=\"text/javascript\">var elem;</script><div align='right'></div>"+titleHtml+"<div style=\"margin-top:"+overlayMargin1+"px; margin-bottom:"+overlayMargin2+"px;align:center\">" + html + "</div>" + "<br /><br /><br />" + "</body>";

		html = Settings.getInstance().getHtmlHead(riddle.circuit)+html;

		webView.setWebViewClient(new RiddleContextWebViewClient());
		
		overlayManager.monitorWebView( webViewCont );

		// Using the circuit files directory in a content URL as the base lets relative image and
		// sound paths in the HTML resolve to that circuit's files.
		webView.loadDataWithBaseURL("content://"+AppManager.PACKAGE_BASE+circuitFilesDirectory.getPath()+"/", html, "text/html", "utf-8", "" );

		webView.setBackgroundColor(0x00000000);

        riddle.controller.readStarts();
	}

	/**
	 * Places a native next-riddle button inside the web view. It is centred horizontally by
	 * starting at half of the web view width minus the button width, set vertically at the
	 * page-supplied offset, and calls next on click.
	 */
	public void showButton( int index, int offset )
	{
		Button xnextButton = new Button(getContext());

		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams( M.d(162.0F), M.d(42.0F), (webView.getWidth()-M.d(162.0F))/2, M.d( offset ) );
		xnextButton.setLayoutParams( params );
		xnextButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);

		xnextButton.setText(Settings.getString("jdp_NextRiddle"));

		xnextButton.setTextColor(Color.WHITE);
		xnextButton.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(riddle.circuit));
		xnextButton.setOnClickListener( new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				next();
			}
		} );

		// Swaps the background between pressed and normal images on down, up and cancel, then
		// returns false so the click listener still fires.
		xnextButton.setOnTouchListener( new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				Button button = (Button) v;
				switch ( event.getAction() )
				{
				case MotionEvent.ACTION_DOWN:
					button.setBackgroundDrawable(Settings.getInstance().getButtonPressedImage(riddle.circuit) );
					break;
				case MotionEvent.ACTION_UP:
					button.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(riddle.circuit));
					break;
				case MotionEvent.ACTION_CANCEL:
					button.setBackgroundDrawable(Settings.getInstance().getButtonNormalImage(riddle.circuit));
					break;
				}
				return false;
			}
		} );

		webView.addView( xnextButton );
	}

	private class RiddleContextWebViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			// Rechecks the web view's size against the overlays once the page finishes loading.
			overlayManager.checkWebViewSize( webViewCont );
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Link handling is delegated to Misc with the riddles activity held in Settings, not
			// this view's activity field.
			return Misc.shouldOverrideUrlLoading( Settings.getInstance().riddlesActivity, view, url );
		}

	}

	public void next()
	{
		riddle.controller.nextRiddle();
	}
	
	/**
	 * Builds drawer actions from the riddle state: skip only while unsolved and not compulsory,
	 * next only once solved, and buy only while unsolved with at least one opened tip. An unsolved
	 * optional riddle with two opened tips gets skip and buy; a solved one gets only next.
	 */
	public ArrayList<DrawerMenuItem> getMenuItems() 
	{
		ArrayList<DrawerMenuItem> ret = new ArrayList<DrawerMenuItem>();

		if ( riddle.controller.solved == 0 && riddle.compulsory == 0 )
		{
			DrawerMenuItem skipItem = new DrawerMenuItem(
					"jdp_optionskip", 
					Settings.getString("jdp_Skip"), 
					AppManager.OPTIONS_ITEM_HEIGHT, 
					new DrawerAction() { public void perform() { riddle.controller.skipDialog(); }} );

			ret.add(skipItem);
		}

		if ( riddle.controller.solved != 0 )
		{
			DrawerMenuItem nextItem = new DrawerMenuItem(
					"jdp_optionnextriddle", 
					Settings.getString("jdp_NextRiddle"), 
					AppManager.OPTIONS_ITEM_HEIGHT, 
					new DrawerAction() { public void perform() { riddle.controller.nextRiddle(); }} );

			ret.add(nextItem);
		}

		if ( riddle.controller.solved == 0 && riddle.controller.getOpenedTips().size() > 0 )
		{
			// display buy item
			DrawerMenuItem buyItem = new DrawerMenuItem(
					"jdp_optionbuyindoce", 
					Settings.getString("jdp_Buy"), 
					AppManager.OPTIONS_ITEM_HEIGHT, 
					new DrawerAction() { public void perform() { riddle.controller.tipDialog(); }} );

			ret.add(buyItem);
		}
		
		return ret;
	}
}
