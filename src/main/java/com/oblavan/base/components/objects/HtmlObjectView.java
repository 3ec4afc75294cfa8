/*
 * Displays a bag object's content: its HTML in a WebView, or its background image when it has no
 * HTML. The constructor inflates the layout, configures the WebView (JavaScript, file access, a
 * script bridge, console logging and a custom client), sets the background and calls refresh.
 * refresh passes the object's HTML through the circuit controller's tag replacers and builds
 * overlays with WebviewOverlayManager. It then wraps the content in a centered body whose margins
 * fit the overlays, and loads it with a base URL inside the circuit's files directory. The class
 * also supplies a "view on map" menu item and a consume flow: page script opens a confirmation
 * dialog, and the object is consumed only after the flipper pops this view.
 */
package com.oblavan.base.components.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity;
import com.oblavan.base.components.WebviewOverlayManager;
import com.oblavan.base.data.BagObject;

import common.utils.MeasureUtils;
import common.utils.Misc;

import java.io.File;
import java.util.ArrayList;

public class HtmlObjectView extends LinearLayout {    

    BagObject object;
    ImageView backImage;
    Button savePicture;
    WebView webView;
    ViewGroup webViewCont;
    ScrollView scrollView;
    WebviewOverlayManager overlayManager;
    ArrayList<Button> buttons;
    FrameLayout rootView;
    protected boolean fullscreen = false; 
    
    ////////////////////////////////////
    // Getters & Setters
    ////////////////////////////////////
    public BagObject getBagObject() {
        return object;
    }
    
    ////////////////////////////////////
    // Toolbar Items
    ////////////////////////////////////
    public ArrayList<SideMenuTabActivity.DrawerMenuItem> getMenuItems()
    {
        // The list comes back empty when the object is not map annotated.
        ArrayList<SideMenuTabActivity.DrawerMenuItem> ret = new ArrayList<SideMenuTabActivity.DrawerMenuItem>();
        if(object.controller.isMapAnnotated())
        {
            SideMenuTabActivity.DrawerMenuItem item = new SideMenuTabActivity.DrawerMenuItem("jdp_optionviewonmap",
                                      Settings.getString("jdp_NextRiddleOnMap"),
                                     AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {

                @Override
                public void perform() {
                    Settings.getInstance().engineActivity.showMap(true, true);
                    // null is passed for the riddle, so only this object's annotations are
                    // highlighted.
                    Settings.getInstance().playedCircuit.controller.highlightAnnotations(object, null);
                    }
                    
            });
            ret.add(item);
        }
        return ret;
    }
    
    ////////////////////////////////////
    // consume
    ////////////////////////////////////
    public void consumeConfirm()
    {
       // The result of pop(true) gates consumption: only when the flipper actually pops is the
       // object consumed and OBJECT_CHANGED broadcast.
       if(Settings.getInstance().engineActivity.getCurrentlyShownFlipperFragment().pop(true))
       {
           object.circuit.controller.consumeBagObject(object);
           ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
       }
    }
    public void consumeDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);

        alert.setTitle(Settings.getString("jdp_Warning"));
        alert.setMessage(Settings.getString("jdp_ConfirmConsume"));

        alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
          }
        });
        
        alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              // The dialog is closed before consuming, because consuming pops this view.
              dialog.cancel();
              consumeConfirm();
            }
          });
        
        alert.show();
    }    
        
    ////////////////////////////////////
    // Constructor(s)
    ////////////////////////////////////
    public HtmlObjectView(Context context, BagObject bagObject, boolean isFullscreen) {
        super(context);
        object = bagObject;
        fullscreen = isFullscreen;
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(Settings.getLayoutId("jdp_bagobjecthtml"), this);
        buttons = new ArrayList<Button>();
        backImage = (ImageView)findViewById(Settings.getResourceId("jdp_backimage"));
        savePicture = (Button)findViewById(Settings.getResourceId("jdp_savepicturebutton"));
        savePicture.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) {
                savePictureToLibrary();
            }
        });
        webView = (WebView)findViewById(Settings.getResourceId("jdp_objectwebview"));
        webViewCont = (ViewGroup)findViewById(Settings.getResourceId("jdp_webviewcont"));
        
        scrollView = (ScrollView)findViewById(Settings.getResourceId("jdp_scrollroot"));
        rootView = (FrameLayout)findViewById(Settings.getResourceId("jdp_objectrootview"));
        webView.setBackgroundColor(Color.BLACK);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the bridge added below to be reachable.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        // Exposes the bridge to page script as a global object under this name, so pages can call
        // playSound, video and consume.
        webView.addJavascriptInterface(new HtmlObjectJavascriptInterface(this), "JeuDePiste");
        
        webView.setWebChromeClient(new WebChromeClient() {
            // Console messages are written to the debug log, and returning true marks them as
            // handled.
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
              Log.d("JDP console", consoleMessage.message() + " -- From line "
                                   + consoleMessage.lineNumber() + " of "
                                   + consoleMessage.sourceId() );
              return true;
            }
        });
        
        webView.setWebViewClient(new HtmlObjectWebViewClient());
        
        // This transparent color replaces the black set above, so the root background set next
        // shows through the page.
        webView.setBackgroundColor(0x00000000);
        rootView.setBackgroundDrawable(Settings.getInstance().getBackgroundScreen0(object.circuit));   
        
        refresh();
    }   

    ////////////////////////////////////
    // refresh
    ////////////////////////////////////
    public void refresh()
    {
        // The path to this directory forms the base URL at load time, so relative paths in the
        // HTML resolve inside the circuit's files.
        File circuitFilesDirectory = Settings.getInstance().getFilesDirectory(object.circuit);

        
        String html = object.html;
        // Empty HTML, or HTML containing the no_html marker, takes the image branch instead.
        if (html.length() > 0 && html.indexOf("no_html") < 0)     // an object with no_html in its html actually has no html
        {
            backImage.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // The replacers run in a fixed order: gold, sound and consume tags first, then the
            // generic tags.
            html = object.circuit.controller.replaceGoldTags(html);
            html = object.circuit.controller.replaceSoundTags(html);
            html = object.circuit.controller.replaceConsumeTags(html);
            html = object.circuit.controller.replaceTags(html);
            // The pressed and disabled button images are added as hidden img tags, so the page
            // requests them without showing them.
            html += "<img src=\"" + Settings.getInstance().getButtonPressedImageProviderUrl(object.circuit) + "\" style=\"display:none\"/>";
            html += "<img src=\"" + Settings.getInstance().getButtonDisabledImageProviderUrl(object.circuit) + "\" style=\"display:none\"/>";
            
            // A new overlay manager is built on every refresh and reads the rewritten HTML.
            overlayManager = new WebviewOverlayManager(getContext(), rootView, webView, object.circuit);
            overlayManager.setupImages(html);
            
            // When the overlay manager provides a scrolling background, it is placed below the
            // header height and offset upward by the same amount. It is inserted at index 0 so it
            // sits behind the WebView.
            if(overlayManager.bgScroll != null)
            {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0,(int)overlayManager.topOverlayHeaderHeight,0,0);
                overlayManager.bgScroll.setLayoutParams(params);
                overlayManager.bgScroll.offsetHeight = -(int)overlayManager.topOverlayHeaderHeight;
                webViewCont.addView(overlayManager.bgScroll, 0);
            }
            
            // The map button needs a circuit map and a view that is not fullscreen. It also needs
            // either the showMapButtonOnlyOnAnnotatedItems setting to be 0 or the object to be map
            // annotated. The object itself is passed only when it is annotated.
            if(object.circuit.controller.map != null && !fullscreen
            && (object.circuit.showMapButtonOnlyOnAnnotatedItems==0 || object.controller.isMapAnnotated()))
            { 
                overlayManager.setMapButton(object.controller.isMapAnnotated()?object:null, null);
            }

            // Adapt the margins to the overlays
            int topMarginDp = 5;
            int bottomMarginDp = 5; // a margin
            // Each margin is at least 5 dp and grows to the overlay height. For example, if the
            // bottom overlay converts to 50 dp, the bottom margin becomes 50.
            if(MeasureUtils.pixelToDip(overlayManager.bottomOverlayHeight) > bottomMarginDp)
                bottomMarginDp = MeasureUtils.pixelToDip(overlayManager.bottomOverlayHeight);
            if(MeasureUtils.pixelToDip(overlayManager.topOverlayHeight) > topMarginDp)
                topMarginDp = MeasureUtils.pixelToDip(overlayManager.topOverlayHeight);

            // The body width is the device's smaller side in dip, so the content width matches in
            // both orientations. With a minimum side of 360 dp the body gets width:360px and is
            // centered by its auto margins.
            int coeffPortrait = MeasureUtils.pixelToDip(MeasureUtils.getDeviceMinSize());

            html = "<style type=\"text/css\">#rootpt { margin:5px; }</style><body style=\"width:"+(coeffPortrait+0)+"px;margin-left:auto;margin-right:auto;margin-top:" + topMarginDp + "px; margin-bottom:"+bottomMarginDp+"px;align:center;background-color:transparent;\"><br /><div id=\"rootpt\" style=\"align:center\">" + html + "</div></body>";
            
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            // The circuit's HTML head is prepended outside the generated style and body.
            html = Settings.getInstance().getHtmlHead(object.circuit) + html;
            overlayManager.monitorWebView(webViewCont);
            
            webView.loadDataWithBaseURL("content://" + AppManager.PACKAGE_BASE + circuitFilesDirectory.getPath() + "/", html , "text/html", "utf-8", "");
        }
        else
        {
            backImage.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            backImage.setImageDrawable(object.controller.getObjectBackground());
        }
        // This check runs on the rewritten HTML in the WebView branch and on the raw object HTML
        // in the image branch. A "can_be_saved" marker in either case shows the save button.
        if (html.indexOf("can_be_saved") >= 0)
        {
            savePicture.setVisibility(View.VISIBLE);
        }
        else
        {
            savePicture.setVisibility(View.GONE);
        }
    }
    
    private void savePictureToLibrary()
    {
        // The object background is cast to a BitmapDrawable, and its bitmap is saved together with
        // the object's asset value.
        Misc.savePictureToLibrary(getContext(),((BitmapDrawable)object.controller.getObjectBackground()).getBitmap(), object.asset, true);       
    }
    
    private class HtmlObjectWebViewClient extends WebViewClient 
    {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Once the page has loaded, the overlay manager rechecks the WebView size against the
            // container.
            overlayManager.checkWebViewSize(webViewCont);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URL handling is handed to Misc. A true result means the WebView does not load the
            // URL itself.
            return Misc.shouldOverrideUrlLoading((Activity)getContext(), view, url);
        }
    }
}
