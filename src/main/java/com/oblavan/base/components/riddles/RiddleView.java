/*
 * Shows one riddle of a circuit: the constructor turns the riddle's question HTML into a page with
 * one answer button per non-image-zone answer and loads it into a WebView that can call back
 * through the JeuDePiste JavaScript interface. The state of each button (0 disabled, 1 answer, 2
 * next riddle) is kept in buttonStates, and refresh() recomputes it from the riddle controller and
 * pushes changes into the page as injected JavaScript. answer() routes button codes to the
 * controllers, including a help dialog, and getMenuItems() offers the same actions in a side
 * drawer. A self-reposting runnable drives the countdown, with a looping tick sound and an end
 * gong, while updateChronoCoinSide() decides which bar views carry the chrono and which carry the
 * coin count.
 */
package com.oblavan.base.components.riddles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity;
import com.oblavan.base.SideMenuTabActivity.DrawerAction;
import com.oblavan.base.SideMenuTabActivity.DrawerMenuItem;
import com.oblavan.base.components.WebviewOverlayManager;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;

import common.utils.M;
import common.utils.MeasureUtils;
import common.utils.Misc;
import common.utils.Strings;
import common.utils.animations.AnimationHelper;
import common.utils.eventLogger.EventLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

public class RiddleView extends LinearLayout {

	/**
	 * Created in setupImages, which the constructor calls before reading any overlay flag or
	 * height from it.
	 */
	WebviewOverlayManager overlayManager;
	/**
	 * When false, answer buttons are written into the HTML as divs; the native Button path
	 * (showButton, updateButton) is only used when other code calls it.
	 */
	static public final boolean NATIVE_BUTTONS = false;
	
	WebView webView;
	
	CircuitRiddle riddle;
	protected FrameLayout rootView; 

	View riddleBar;
	View riddleBarLeft;
	View riddleBarRight;
	ImageView coin;
	ImageView actualCoinImage;
	/**
	 * coin, coinCount, clock and countdown are the fixed views, while the actual* fields point at
	 * whichever pair currently plays the coin or the chrono role; updateChronoCoinSide swaps them.
	 */
	TextView coinCount;
	TextView actualCoinLabel;
	TextView countdown;
	TextView actualChronoLabel;
	ImageView clock;
	ImageView actualChronoImage;
	View jdp_webviewover;
		
	View riddleNavBar;
	int riddleAnswerButtonState = 1;
	ViewGroup webViewCont;
	ScrollView scrollView;
	ArrayList<Button> pendingButtons;
	ArrayList<Button> buttons;
	/**
	 * One entry per answer that is not a click-image-zone answer, in answer order, so its index
	 * differs from the answer index once an image-zone answer is skipped.
	 */
	ArrayList<Integer> buttonStates;
	Timer navBarTimer = null; 
	/**
	 * Starts true although the nav bar is set GONE in the constructor, so the first showNavBar
	 * call does not fade it in until hideNavBar has run.
	 */
	protected boolean navBarShown = true;
	
	/**
	 * null means the question HTML has not been searched yet; an empty string means it was
	 * searched and holds no tick sound.
	 */
	String ticTacSoundPath = null;
	MediaPlayer mpTicTac = null;

	public RiddleView (Context context, CircuitRiddle riddle) {
		super (context);
		
		
		this.riddle = riddle;
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		li.inflate(Settings.getLayoutId("jdp_riddle"), this);	
		
		// Commons
		rootView = (FrameLayout) findViewById(Settings.getResourceId("jdp_riddleroot"));
		
		riddleBar = findViewById(Settings.getResourceId("jdp_riddlebar"));
		riddleBarLeft = findViewById (Settings.getResourceId("jdp_riddlebarleft"));
		riddleBarRight = findViewById (Settings.getResourceId("jdp_riddlebarright"));
		coin = (ImageView) findViewById (Settings.getResourceId("jdp_riddlecoinicon"));
		actualCoinImage = coin;
		actualCoinLabel = coinCount = (TextView)findViewById (Settings.getResourceId("jdp_riddlecoincount"));
		actualChronoLabel = countdown = (TextView)findViewById (Settings.getResourceId("jdp_riddlecountdown"));
		actualChronoImage = clock = (ImageView) findViewById (Settings.getResourceId("jdp_riddleclock"));

		jdp_webviewover = findViewById(Settings.getResourceId("jdp_webviewover"));
		
		// Returning false lets touches pass through this overlay to the views beneath it.
		jdp_webviewover.setOnTouchListener (new OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        return false;
		    }
		});
		// Gives the overlay the plain text of the question as its accessibility description.
		jdp_webviewover.setContentDescription (Html.fromHtml(riddle.htmlQuestion).toString());
	
		// @FIXME : use style instead
		riddleBarLeft.setBackgroundColor (0x00000000);
		riddleBarRight.setBackgroundColor (0x00000000);
		
		riddleNavBar = findViewById (Settings.getResourceId("jdp_riddlenavbar"));
		riddleNavBar.setVisibility (View.GONE);
		
		pendingButtons = new ArrayList<Button>();
		buttons = new ArrayList<Button>();
		
		webView = (WebView)findViewById(Settings.getResourceId("jdp_riddlewebview"));
	
		webViewCont = (ViewGroup) findViewById (Settings.getResourceId("jdp_webviewcont"));
		scrollView = (ScrollView) findViewById (Settings.getResourceId("jdp_scrollroot"));
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setLightTouchEnabled (false);
		settings.setPluginState (WebSettings.PluginState.ON);
		settings.setAllowFileAccess(true);

		// Page scripts reach this view through the global JeuDePiste object, as used by the lang
		// attributes of the generated buttons.
		webView.addJavascriptInterface (new RiddleJavascriptInterface (this), "JeuDePiste");
		
	    webView.setWebChromeClient (new WebChromeClient() {

	    	public boolean onConsoleMessage (ConsoleMessage cm) {
	            Log.d("JDP console", cm.message() + " -- From line "
	                                 + cm.lineNumber() + " of "
	                                 + cm.sourceId() );
	            // Returning true marks the console message as handled after it is copied to the
	            // log.
	            return true;
	        }
	    	        	
	    });
	    
		File fp = Settings.getInstance().getFilesDirectory(riddle.circuit);
		String html = riddle.htmlQuestion;
		int nb = riddle.answers.size();
		int type;
		String newHtml;
		int index;
		buttonStates = new ArrayList<Integer>();
		
		// Each button consumes the first remaining %@ placeholder, or is appended after a line
		// break when none is left; e.g. question A %@ B with two buttons gives A [button0] B then
		// a break and [button1].
		for (int i=0; i<nb; i++) {
			newHtml = null;
			RiddleAnswer ra = riddle.answers.get(i);
			
			if (ra.type!=RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE) {
				index = html.indexOf ("%@");
				
				type = ra.type;
				// Clue and parameter answers are always clickable (state 1); other answers depend
				// on whether the riddle is still open or retryable and whether the answer is
				// opened.
				if (type!=RiddleAnswer.ANSWER_TYPE_SIMPLE_CLUE && type!=RiddleAnswer.ANSWER_TYPE_PARAMETER) {
					// When the riddle is unsolved or a retry is allowed, the button answers;
					// otherwise it becomes a next riddle button (state 2).
					if ((riddle.controller.solved==0) || (riddle.possibleRetry!=0)) {
						if (ra.controller.isOpened()==false) {
							buttonStates.add (0);
							if (NATIVE_BUTTONS==false) {
								// The id button+i uses the answer index i, which refresh relies on
								// to find this element again.
								newHtml = "<center><br /><div id=\"button"+i+"\" class=\"unactivebutton\">"+ra.title+"</div><br /></center>";
							}
						}
						else {
							buttonStates.add (1);
							if (NATIVE_BUTTONS==false) {
								// The lang attribute carries the JeuDePiste call for this answer,
								// and the touch handlers are the page's pressed, released and
								// cancel functions.
								newHtml = "<center><br /><div id=\"button"+i+"\" class=\"activebutton\" lang=\"JeuDePiste.answer("+i+");\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" ontouchcancel=\"javascript:cancel(this); return true;\" ontouchmove=\"javascript:cancel(this); return true;\">"+ra.title+"</div><br /></center>";
							}
						}
					}
					else {
						buttonStates.add (2);						
						if (NATIVE_BUTTONS==false) {
							newHtml = "<center><br /><div id=\"button"+i+"\" class=\"activebutton\" lang=\"JeuDePiste.next();\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" ontouchcancel=\"javascript:cancel(this); return true;\" ontouchmove=\"javascript:cancel(this); return true;\">"+Settings.getString("jdp_NextRiddle")+"</div><br /></center>";
						}
					}
				}
				else {
					buttonStates.add (1);
					if (NATIVE_BUTTONS==false) {
						newHtml = "<center><br /><div id=\"button"+i+"\" class=\"activebutton\" lang=\"JeuDePiste.answer("+i+");\" ontouchstart=\"javascript:pressed(this); return true;\" ontouchend=\"javascript:released(this); return false;\" ontouchcancel=\"javascript:cancel(this); return true;\" ontouchmove=\"javascript:cancel(this); return true;\">"+ra.title+"</div><br /></center>";
					}
				}
				
				if (index>=0) {
					html = html.substring (0, index)+newHtml+html.substring (index+2);
				}
				else {
					html += "<br />"+newHtml;
				}
			}
		}
		
		// Tag replacement runs after the buttons are inserted so tags inside button titles are
		// replaced too.
		html = riddle.circuit.controller.replaceGoldTags (html);
		html = riddle.circuit.controller.replaceSoundTags (html);
		
		// @FIXME @TODO : find out if simple %@ could exist in the HTML aswell!
		html = riddle.circuit.controller.replaceTags (html);
		
		if (riddle.circuit.controller.gold!=null) {
			// An empty coinImage keeps the coin icon from the layout.
			if (riddle.circuit.coinImage.length()>0) {
				coin.setImageDrawable (Drawable.createFromPath (Settings.getInstance().getFilesDirectory (riddle.circuit, riddle.circuit.coinImage).getPath()));
			}
			actualCoinLabel.setText (""+riddle.circuit.controller.gold.value);
		}
		
		// In order to preload them and display then instantly on press
		html += "<img src=\""+Settings.getInstance().getButtonPressedImageProviderUrl (riddle.circuit)+"\" style=\"display:none\"/>";
		html += "<img src=\""+Settings.getInstance().getButtonDisabledImageProviderUrl (riddle.circuit)+"\" style=\"display:none\"/>";
		
		riddle.controller.readStarts();
		rootView.setBackgroundDrawable (Settings.getInstance().getBackgroundScreen0 (riddle.circuit));
		// Must run before the overlay checks below, because it is what creates overlayManager.
		setupImages (riddle.htmlQuestion);
        String spaces, title;
        
        title = "<br><center><b>"+riddle.title+"</b></center><br>";
        spaces = "";
        
        // With an overlay the centered title and top spacing are dropped and only a line break is
        // kept.
        if (overlayManager.overlay==true||overlayManager.topCornerOverlay) {
	        spaces = "";
	        title = "<br>";
        }
        else {
        	spaces = "<div><br><br></div>";
        }

        // Each margin is the larger of 5 and the overlay height converted by pixelToDip; e.g. a
        // converted bottom overlay of 60 gives a 60px bottom margin, one of 3 keeps 5.
        int bottomMargin = 5;
        int topMargin = 5;

        int bottomOverlayHeightDp = MeasureUtils.pixelToDip(overlayManager.bottomOverlayHeight);
        if (bottomOverlayHeightDp > bottomMargin) bottomMargin = bottomOverlayHeightDp;

        int topOverlayHeightDp = MeasureUtils.pixelToDip(overlayManager.topOverlayHeight);
        if (topOverlayHeightDp > topMargin) topMargin = topOverlayHeightDp;

        // The body width follows the device's smaller dimension, converted the same way, and the
        // question sits in the rootpt div under the optional title.
        html = "<style type=\"text/css\">"
                + "#rootpt { margin:5px; }"
                + "</style>"
                + "<body style=\"width:" + (MeasureUtils.pixelToDip(MeasureUtils.getDeviceMinSize()) + 0) +
                "px;margin-left:auto;margin-right:auto;margin-top:"+ topMargin +"px;" +
                " margin-bottom:" + bottomMargin +"px;" +
                "align:center;background-color:transparent;\">" +
                "<script type=\"text/javascript\">var elem;"
                + "</script>"
                + spaces +
                title +
                "<div id=\"rootpt\" style=\"align:center\">"+
                html +
                "</div>" +
                "<br><br>"+
                "</body>";

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        
        html = Settings.getInstance().getHtmlHead(riddle.circuit)+html;
        
        webView.setWebViewClient(new RiddleWebViewClient());
        webView.setFocusableInTouchMode(false);
        
        overlayManager.monitorWebView (webViewCont);
        
        // The base URL points at the circuit's files directory, so relative paths in the riddle
        // HTML resolve against it.
        webView.loadDataWithBaseURL ("content://"+AppManager.PACKAGE_BASE+fp.getPath()+"/", html, "text/html", "utf-8", "");

		// @FIXME : read this from the timer values
		actualChronoLabel.setText("");
		actualChronoImage.setVisibility(View.GONE);
		// The countdown is only started for unsolved riddles; updateCountDown then keeps itself
		// going through countdownRunnable.
		if (riddle.controller.solved==0) {
			updateCountDown();
		}
		
		webView.setBackgroundColor(Color.TRANSPARENT);

		Log.d("WEBVIEW", "Is harware accelerated ? " + webView.isHardwareAccelerated());

		EventLogger.getInstance().addEvent("Entering riddle "+riddle.ID);
	}
	
	/**
	 * Cancels any pending nav bar timer and fades the bar in only when it is marked hidden.
	 */
	public void showNavBar() {
		if (navBarTimer!=null) {
			navBarTimer.cancel();
			navBarTimer.purge();
		}

		if (navBarShown==false) {
			navBarShown = true;
			AnimationHelper.fadeIn (riddleNavBar);
		}
	}
	
	/**
	 * Cancels and drops the timer, then fades the bar out on the UI thread, so it can be called
	 * from a timer thread; without an Activity context the flag changes but no fade runs.
	 */
	public void hideNavBar() {
		
		if (navBarTimer!=null) {
			navBarTimer.cancel();
			navBarTimer.purge();
			
			navBarTimer = null;
		}
		
		if (navBarShown==true) {
			navBarShown = false;
			if (this.getActivity()!=null) {
				this.getActivity().runOnUiThread (new Runnable() {
		         		@Override
		         		public void run() {
		         			AnimationHelper.fadeOut (riddleNavBar);
		         		}
				});
			}
		}
	}
	
	/**
	 * Rechecks the web content size against the overlays once the page has loaded, and hands link
	 * clicks to Misc.
	 */
	private class RiddleWebViewClient extends WebViewClient {
		
		public void onPageFinished (WebView view, String url) {
			
			overlayManager.checkWebViewSize (webViewCont);
		}
		
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			
			return Misc.shouldOverrideUrlLoading ((Activity)getContext(), view, url);
		}
		
	}
    
    /**
     * Sets up a native button from its state in buttonStates; index addresses both buttons and
     * buttonStates, so both lists must hold that button's entry at the same position.
     */
    private void updateButton (final int index) {
    	
    	Button b = buttons.get(index);
    	int state = buttonStates.get(index);
    	
    	final RiddleAnswer ra = riddle.answers.get(index);
    	
    	b.setTypeface (Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
    	
    	if (state==0) {							        		
    		// out

    		b.setText (ra.title);
    		b.setTextColor (0xff999999);
    		b.setBackgroundDrawable (Settings.getInstance().getButtonDisabledImage (riddle.circuit));
    		
    		// A disabled button gets no click listener and keeps any touch listener set earlier.
    		b.setOnClickListener(null);
    	}
    	else if (state==1) {
    		// clickable
    		b.setText (ra.title);
    		b.setTextColor (0xffffffff);
    		b.setBackgroundDrawable (Settings.getInstance().getButtonNormalImage (riddle.circuit));
    		
    		b.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick (View v) {
    				answer (index);
    			}
    		});

    		// Swaps the pressed and normal images on touch, and returns false so the click
    		// listener still fires.
    		b.setOnTouchListener(new OnTouchListener() {
    		    @Override
    		    public boolean onTouch (View v, MotionEvent event) {
    		        Button btn = (Button)v;
    		        switch (event.getAction()) {
    		            case MotionEvent.ACTION_DOWN: {
    		            	btn.setBackgroundDrawable (Settings.getInstance().getButtonPressedImage (riddle.circuit));
    		                break;
    		            }
    		            case MotionEvent.ACTION_UP: {
    		            	btn.setBackgroundDrawable (Settings.getInstance().getButtonNormalImage (riddle.circuit));
    		                break;
    		            }
    		            case MotionEvent.ACTION_CANCEL: {
    		            	btn.setBackgroundDrawable (Settings.getInstance().getButtonNormalImage (riddle.circuit));
    		                break;
    		            }
    		        }
    		        return false;
    		    }
    		});
    	}
    	else if (state==2) {
    		b.setText (Settings.getString("jdp_NextRiddle"));
    		b.setTextColor (0xffffffff);
    		b.setBackgroundDrawable (Settings.getInstance().getButtonNormalImage (riddle.circuit));
    		
    		b.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick (View v) {
    				next();
    			}
    		});

    		b.setOnTouchListener(new OnTouchListener() {
    		    @Override
    		    public boolean onTouch (View v, MotionEvent event) {
    		        Button btn = (Button)v;
    		        switch (event.getAction()) {
    		            case MotionEvent.ACTION_DOWN: {
    		            	btn.setBackgroundDrawable (Settings.getInstance().getButtonPressedImage (riddle.circuit));
    		                break;
    		            }
    		            case MotionEvent.ACTION_UP: {
    		            	btn.setBackgroundDrawable (Settings.getInstance().getButtonNormalImage (riddle.circuit));
    		                break;
    		            }
    		            case MotionEvent.ACTION_CANCEL: {
    		            	btn.setBackgroundDrawable (Settings.getInstance().getButtonNormalImage (riddle.circuit));
    		                break;
    		            }
    		        }
    		        return false;
    		    }
    		});
    	}
}
 
    /**
     * Buttons must be shown in index order from 0, because updateButton reads buttons.get(index)
     * right after this add.
     */
    public void showButton (final int index, int y) {
    	Button b = new Button (getContext());
    	
    	AbsoluteLayout.LayoutParams params;
    	
    	// The button is placed at the given y, with an x offset of half the WebView width left
    	// over after the button width.
    	params = new AbsoluteLayout.LayoutParams (M.d(162.0F), M.d(42.0F), (webView.getWidth()-M.d(162.0F))/2, M.d (y));
    	b.setLayoutParams (params);

    	buttons.add (b);
    	
    	updateButton (index);
    	
    	pendingButtons.add (b);
    	
    	// Pending buttons are attached to the WebView at once and the pending list is emptied.
    	addPendingButtons();
    }
    
    public void next() {
    	riddle.controller.nextRiddle();
    }
    
    /**
     * Non-negative indexes are answer positions; -1 skip, -2 next riddle and -3 help are special
     * codes, and each click is logged first.
     */
    public void answer (int index) {
    	
		switch (index) {
		case -2:
			EventLogger.getInstance().addEvent("Clicked button : next");
			break;
		case -1:
			EventLogger.getInstance().addEvent("Clicked button : skip");
			break;
		case -3:
			EventLogger.getInstance().addEvent("Clicked button : help");
			break;
		default:
			EventLogger.getInstance().addEvent("Clicked button : answer");
			break;
		}
		
		if (index>=0) {
		
			RiddleAnswer ra = riddle.answers.get (index);
			ra.controller.answerButtonClicked();
			
		}
		else {
			if (index==-1) {
				riddle.controller.skipDialog();
			}
			else if (index==-2) {
				next();
			}
			else if (index==-3) {
				
		    	// The help dialog lists only the actions that apply, followed by Cancel.
		    	final CharSequence[] items;

		    	int actionCount = 0;
		    	
		    	int skip = -1;
		    	int buyOpenIndice = -1;
		    	int next = -1;
		    	
		    	// Each offered action takes the next slot in actionCount; unoffered actions stay
		    	// at -1 and so never match a tapped item.
		    	if ((riddle.controller.solved==0) && (riddle.compulsory==0)) {
		    		skip = actionCount++;
		    	}
		    	int nbTips = riddle.controller.getOpenedTips().size();
		    	if ((riddle.controller.solved==0) && (nbTips>0)) {
		    		buyOpenIndice = actionCount++;
		    	}

		    	if (riddle.controller.solved!=0) {
		    		next = actionCount++;
		    	}

		    	// One extra slot is for Cancel; e.g. an unsolved, non-compulsory riddle with
		    	// opened tips gives Skip at 0, Buy at 1, Cancel at 2 and actionCount 2.
		    	items = new CharSequence[actionCount+1];
		    	int index2 = 0;
		    	if (skip>=0) {
		    		skip = index2;
		    		items[index2++] = Settings.getString("jdp_Skip");
		    	}
		    	final int skipFinal = skip;
		    	if (buyOpenIndice>=0) {
		    		buyOpenIndice = index2;
		    		items[index2++] = Settings.getString("jdp_BuyIndice");
		    	}
		    	final int buyOpenIndiceFinal = buyOpenIndice;
		    	if (next>=0) {
		    		next = index2;
		    		items[index2++] = Settings.getString("jdp_NextRiddle");
		    	}
		    	final int nextFinal = next;
		    	items[index2++] = Settings.getString("jdp_Cancel");
		    	
		    	final int actionCountFinal = actionCount;

	    		AlertDialog.Builder alert;
	    		alert = new AlertDialog.Builder (getContext());
		    	
		    	alert.setTitle (Settings.getString("jdp_MakeChoice"));
		    	alert.setItems (items, new DialogInterface.OnClickListener() {
		    	    public void onClick (DialogInterface dialog, int item) {
		    	    	dialog.cancel();
		    	    	// Cancel sits at position actionCount, so tapping it only closes the
		    	    	// dialog.
		    	    	if (item<actionCountFinal) {
		    	    		if (item==skipFinal) {
		    	    			riddle.controller.skipDialog();
		    	    		}
		    	    		if (item==buyOpenIndiceFinal) {
		    	    			riddle.controller.tipDialog();
		    	    		}
		    	    		if (item==nextFinal) {
		    	    			riddle.controller.nextRiddle();
		    	    		}
		    	    	}
		    	    }
		    	});
		    	
		    	AlertDialog dlgAlert = alert.create();
		    	dlgAlert.show();
			}
		}
    }

	/**
	 * Builds the drawer entries in the order next riddle, information, skip, buy; next and
	 * information need a solved riddle, skip and buy an unsolved one.
	 */
	public ArrayList<SideMenuTabActivity.DrawerMenuItem> getMenuItems() {
		ArrayList<SideMenuTabActivity.DrawerMenuItem> ret = new ArrayList<SideMenuTabActivity.DrawerMenuItem>();

		if (riddle.controller.solved!=0) {
			DrawerMenuItem mi;

			mi = new DrawerMenuItem ("jdp_optionnextriddle", Settings.getString("jdp_NextRiddle"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
				@Override
				public void perform() {
					riddle.controller.nextRiddle();
				}
			});
			ret.add (mi);
		}

		// Information is offered only when the riddle has non-blank answer HTML and is solved; its
		// action pushes the riddle context through whichever of the two activity types hosts this
		// view.
		if ((riddle.htmlAnswer.trim().length()>0) && (riddle.controller.solved!=0)) {
			DrawerMenuItem mi = new DrawerMenuItem (null, Settings.getString("jdp_Information"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
				@Override
				public void perform() {
					Activity activity = getActivity();
					if (activity!=null) {
						if (activity instanceof EngineActivity) {
							((EngineActivity)activity).getCurrentlyShownFlipperFragment().pushRiddleContext (riddle);
						}
						else if (activity instanceof JDPActivity) {
							((JDPActivity)activity).getEngineFlipperFragment().pushRiddleContext (riddle);
						}
					}
				}
			});
			ret.add (mi);
		}
		
		// Compulsory riddles cannot be skipped, matching the help dialog.
		if ((riddle.controller.solved==0) && (riddle.compulsory==0)) {
			DrawerMenuItem mi = new DrawerMenuItem ("jdp_optionskip", Settings.getString("jdp_Skip"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
				@Override
				public void perform() {
					riddle.controller.skipDialog();
				}
			});
			ret.add (mi);
		}


		if ((riddle.controller.solved==0) && (riddle.controller.getOpenedTips().size()>0)) {
			DrawerMenuItem mi = new DrawerMenuItem ("jdp_optionbuyindoce", Settings.getString("jdp_Buy"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
				@Override
				public void perform() {
					riddle.controller.tipDialog();
				}
			});
			ret.add (mi);
		}

		return ret;
	}
	
	public void addPendingButtons() {
		
    	int nb = pendingButtons.size();
    	
    	Button b;
    	
    	for (int i=0; i<nb; i++) {
    		b = pendingButtons.get(i);
    		webView.addView (b);
    	}
    	
    	pendingButtons.clear();
	}

	public void gotVisible() {
		riddle.controller.showCurrentlyActiveRewardItems (getContext());
	}

	/**
	 * Stops and frees the tick player; also run when the view leaves its window, so the sound does
	 * not outlive the view.
	 */
	public void byeBye() {
	   	if (mpTicTac!=null) {
    		mpTicTac.stop();
    		mpTicTac.release();
    		mpTicTac = null;
    	}
	}

	public void refresh() {
		refresh (false);
	}
	
	
	/**
	 * Recomputes each button's state and only emits JavaScript for buttons whose state changed;
	 * index walks buttonStates while i keeps the answer index used in the element id.
	 */
	public void refresh(boolean force) {
		
		int nb = riddle.answers.size();
		RiddleAnswer ra;
		int state;
		
		String injectJS = "";
		
		int index = 0;
		for (int i=0; i<nb; i++) {
			ra = riddle.answers.get(i);
			
			if (ra.type!=RiddleAnswer.ANSWER_TYPE_CLICK_IMAGE_ZONE) {
				
				state = buttonStates.get(index);
				int buttonState;
				
				if (ra.type!=RiddleAnswer.ANSWER_TYPE_SIMPLE_CLUE && ra.type!=RiddleAnswer.ANSWER_TYPE_PARAMETER) {
					if ((riddle.controller.solved==0) || (riddle.possibleRetry!=0)) {
						if (ra.controller.isOpened()==false) {
							buttonState = 0;
						}
						else {
							buttonState = 1;
						}
					}
					else {
						// A riddle that becomes solved with no retry first disables its answer
						// button, then refresh(true) after 2000 ms turns it into a next riddle
						// button; e.g. state 1 goes to 0 now, and to 2 two seconds later.
						if (state==2) {
							buttonState = 2;
						}
						else {
							if (force==true) {
								buttonState = 2;
							}
							else {
								buttonState = 0;
								
								postDelayed (new Runnable() {
									
									@Override
									public void run() {
										refresh(true);
									}
									
								}, 2000);
							}
						}
					}
				}
				else {
					buttonState = 1;
				}
				
				
				// Changes to state 1 only update buttonStates; the page element is left as it is.
				if (state!=buttonState) {
					
					buttonStates.set (index, buttonState);
					
					// If we have to update the button UI
					if (buttonState==0) {
						injectJS += "elem=(document.getElementById(\"button"+i+"\")); if (elem) { elem.ontouchstart=function(){}; elem.className='unactivebutton'; } ";
					}
					else if (buttonState==2) {
						injectJS += "elem=(document.getElementById(\"button"+i+"\")); if (elem) { elem.innerHTML='"+Settings.getString("jdp_NextRiddle")+"'; elem.lang='JeuDePiste.next();'; elem.ontouchstart=function(){pressed(this); return true;}; elem.className='activeButton'; } ";
					}
				}
				
				index++;
			}
		}
		
		if (riddle.circuit.controller.gold!=null) {
			actualCoinLabel.setText (""+riddle.circuit.controller.gold.value);
		}
		
		if (injectJS.length()>0) {
			// All changes run in one anonymous function, reusing the elem variable declared in the
			// page's script.
			webView.loadUrl ("javascript:(function() {"+injectJS+"})()");
		}
		
	}
	
	/**
	 * Creates the overlay manager for the question HTML, then places the optional scrolling
	 * background, map button and bar ordering.
	 */
	protected void setupImages (String text) {
		
        overlayManager = new WebviewOverlayManager (getContext(), rootView, webView, riddle.circuit);
        overlayManager.setupImages (text);
        
        if (overlayManager.bgScroll!=null) {
        	FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams (FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        	// The background starts below the top overlay header, and its negative offsetHeight
        	// compensates for that margin.
        	ll.setMargins(0, (int) overlayManager.topOverlayHeaderHeight, 0, 0);
        	overlayManager.bgScroll.setLayoutParams (ll);
        	overlayManager.bgScroll.offsetHeight = -(int)overlayManager.topOverlayHeaderHeight;
        	// Index 0 puts the background behind the other children of the web view container.
        	webViewCont.addView (overlayManager.bgScroll, 0);
        }
        
        if (riddle.circuit.controller.map!=null) {

        	// The map button appears on every riddle unless the circuit restricts it to annotated
        	// ones; the riddle itself is passed only when it is annotated.
        	if ((riddle.circuit.showMapButtonOnlyOnAnnotatedItems==0) || (riddle.controller.isMapAnnotated())) {
        		overlayManager.setMapButton (null, (riddle.controller.isMapAnnotated()) ? riddle : null);
        	}
        }

        riddleNavBar.bringToFront();

        updateChronoCoinSide();
        
        if (overlayManager.topCornerOverlay) {
        	riddleBar.bringToFront();
        	riddleBar.setBackgroundColor (Color.TRANSPARENT);
        }

	}

    /**
     * The chrono shows whenever the controller reports a remaining time of 0 or more.
     */
    protected boolean mustShowChrono () {
    	
    	boolean showChrono = false;
    	
    	long currentTime = new Date().getTime();
		long timeremaining = (riddle.controller.getCountDownRemainingTime (currentTime));
		if (timeremaining>=0) {showChrono = true;}
    	
    	return showChrono;
    }
    
    /**
     * Chooses which view pair shows the chrono and which the coin count, swapping their contents
     * when the roles change, then hides the coin side when the circuit has no gold.
     */
    protected void updateChronoCoinSide () {

        boolean showChrono = mustShowChrono();
        boolean puttoleftbar;

    	// auto smart positionning
        if (overlayManager.topCornerOverlay==true) {
        	// With a top-right overlay the clock views are hidden, so a running chrono is moved
        	// into the coin views to stay visible.
        	if (overlayManager.topRightOverlay==true) {
        		countdown.setVisibility(View.INVISIBLE);
        		clock.setVisibility(View.INVISIBLE);
        		coinCount.setVisibility(View.VISIBLE);
        		coin.setVisibility(View.VISIBLE);
        		riddleBarLeft.setBackgroundColor (0x88ffffff);
        		riddleBarRight.setBackgroundColor (Color.TRANSPARENT);
        		if (showChrono==true) {
        			puttoleftbar = false;
        		}
        		else {
        			puttoleftbar = true;
        		}
        	}
        	else {
        		// With the other corner the coin views are hidden, so a running chrono stays in
        		// the clock views and the coin count moves into the hidden coin views.
        		countdown.setVisibility(View.VISIBLE);
        		clock.setVisibility(View.VISIBLE);
        		coinCount.setVisibility(View.INVISIBLE);
        		coin.setVisibility(View.INVISIBLE);
        		riddleBarLeft.setBackgroundColor (Color.TRANSPARENT);
        		riddleBarRight.setBackgroundColor (0x88ffffff);
        		if (showChrono==true) {
        			puttoleftbar = true;
        		}
        		else {
        			puttoleftbar = false;
        		}
        		
        	}
        }
        else {
    		puttoleftbar = true;
        }
        
        
        if (puttoleftbar==true) {
        	// Comparing the current chrono image avoids swapping twice when the roles are already
        	// in place.
        	if (actualChronoImage!=clock) {
        		actualChronoImage = clock;
        		actualChronoLabel = countdown;
        		actualCoinImage = coin;
        		actualCoinLabel = coinCount;
        		reverseChronoCoinPos();
        	}
        }
        else {
        	if (actualChronoImage!=coin) {
        		actualChronoImage = coin;
        		actualChronoLabel = coinCount;
        		actualCoinImage = clock;
        		actualCoinLabel = countdown;
        		reverseChronoCoinPos();
        	}
        }
        
        if (riddle.circuit.controller.gold==null) {
        	actualCoinImage.setVisibility (View.INVISIBLE);
        	actualCoinLabel.setText ("");
        	
        	if (puttoleftbar==true) {
        		riddleBarLeft.setBackgroundColor (Color.TRANSPARENT);
        	}
        	else {
        		riddleBarRight.setBackgroundColor (Color.TRANSPARENT);
        	}
        }
    }
    
    /**
     * Called after the actual* fields are reassigned, so it moves text and images from the old
     * role's views into the new ones.
     */
    protected void reverseChronoCoinPos() {
    	CharSequence tmpStr = actualChronoLabel.getText();
    	actualChronoLabel.setText(actualCoinLabel.getText());
    	Drawable tmpDrawable = actualChronoImage.getDrawable();
    	actualChronoImage.setImageDrawable(actualCoinImage.getDrawable());
    	actualCoinLabel.setText(tmpStr);
    	actualCoinImage.setImageDrawable(tmpDrawable);
    }
	
	protected Activity getActivity () {
		return (this.getContext() instanceof Activity) ? (Activity)this.getContext() : null;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		byeBye();
	}

    // ----------------------------------------------------------------------------------------------------------------
    // Timer
    // ----------------------------------------------------------------------------------------------------------------

    private void dismissAnswersUI() {
        riddle.controller.closePopups();
    }

    /**
     * Reposts itself every 100 ms while the riddle is unsolved; when the view is not shown it
     * skips the update and only reposts, so the countdown resumes once visible.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (riddle.controller.solved==0) {
                if (isShown()) {
                    updateCountDown();
                }
                else {
                    RiddleView.this.postDelayed(countdownRunnable, 100);
                }
            }
        }
    };

	/**
	 * Shows the remaining time in whole seconds and schedules the next tick, or handles the end of
	 * time when the controller returns -1.
	 */
	private void updateCountDown () {

		// If the timer is not over
		long currentTime = new Date().getTime(); 
		long timeremaining = (riddle.controller.getCountDownRemainingTime (currentTime));
		
		if (timeremaining>=0) {
			// Seconds are rounded up, so 1500 ms shows 2 and 0 ms shows 0.
			int seconds = (int) Math.ceil (timeremaining/1000.0);
			actualChronoLabel.setText (""+seconds);
			riddleBar.setVisibility (View.VISIBLE);
			actualChronoImage.setVisibility (View.VISIBLE);
			
			// Refresh after 100 ms
			postDelayed(countdownRunnable, 100);
			
			// The question HTML is searched for the tick sound only once, and an empty string
			// records that none was found.
			if (ticTacSoundPath==null) {
		    	ticTacSoundPath = Strings.findTagSrcAttributeInHtml (riddle.htmlQuestion, "chronotictac");
		    	if (ticTacSoundPath==null) {
		    		ticTacSoundPath = "";
		    	}
			}
			
			// The looping player is created only once, when a tick sound exists and no player is
			// running yet.
			if ((ticTacSoundPath.length()>0) && (mpTicTac==null)) {
		    	mpTicTac = MediaPlayer.create (getContext(), Uri.parse ("content://"+AppManager.PACKAGE_BASE+Settings.getInstance().getFilesDirectory (ticTacSoundPath)));
		    	mpTicTac.setLooping (true);
		    	mpTicTac.start();
			}
		}
		else {
			// Negative values other than -1 neither update the display nor repost the runnable, so
			// the countdown stops.
			if (timeremaining==-1) {
		    	// The timer is over
		    	actualChronoLabel.setText ("0");
				riddleBar.setVisibility (View.VISIBLE);
				actualChronoImage.setVisibility (View.VISIBLE);
		    	
		    	// Open answer popups are closed before the controller handles the timeout, then
		    	// the tick stops and the gong, if present, plays once.
		    	dismissAnswersUI();
		    	riddle.controller.timerOver(getContext(), currentTime);
		    	
		    	if (mpTicTac!=null) {
		    		mpTicTac.stop();
		    		mpTicTac.release();
		    		mpTicTac = null;
		    	}
		    	
		    	String soundPath = Strings.findTagSrcAttributeInHtml (riddle.htmlQuestion, "chronogong");
		    	if ((soundPath!=null) && (soundPath.length()>0)) {
		    		Misc.playSound (getContext(), soundPath, false);
		    	}
			}
		}
	}
}
