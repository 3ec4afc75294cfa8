package com.oblavan.base.components.portal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.AppManager;
import com.oblavan.base.FlipperActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity;
import com.oblavan.base.components.BackgroundScrollView;
import com.oblavan.base.components.ImageAndLegendView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.gamelogic.CircuitActions;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.SearchDownloader;
import com.oblavan.base.network.WebSerivceManager;
import com.quavadex.baladenigm.ui.ConnexionActivity;

import common.utils.MeasureUtils;
import common.utils.eventLogger.EventLogger;

import java.util.ArrayList;

/**
 * Portal page for one circuit, built from a CircuitShort. The constructor sets the fields, then
 * calls Inflate(), then updateUI(); subclasses override both and rely on that order.
 */
public class GameView extends LinearLayout {
	ViewGroup contentContainer;
	ImageAndLegendView viewOnMapButton;
	ImageAndLegendView actionButton;
	ViewGroup content;
	BackgroundScrollView bgScroll=null;
	TextView description;
	TextView title;
	ImageView icon;
	ImageView header;
	
	FlipperActivity activity;
	
	protected BagObject linkingBagObject=null;// not null if we come from a linked bag
	
	protected boolean playOrUpdate;//true if need to ask about play or update
	protected int fromPlayerId;
	
	CircuitActions actions;
	
	/**
	 * Restart needs the circuit downloaded, update only needs it owned, and delete needs it
	 * downloaded and not the single-game circuit. Share depends on no ownership. Items come out in
	 * that order, each also gated by its AppManager flag.
	 */
	public ArrayList<SideMenuTabActivity.DrawerMenuItem> getMenuItems() {
		ArrayList<SideMenuTabActivity.DrawerMenuItem> ret=new ArrayList<SideMenuTabActivity.DrawerMenuItem>();
		if(Settings.getInstance().isCircuitOwned(actions.circuit.ID)) {
			if(Settings.getInstance().isCircuitOwnedAndDownloaded(actions.circuit.ID)) {
				if(AppManager.SHOW_PORTAL_MENU_RESTART) {
					SideMenuTabActivity.DrawerMenuItem item=new SideMenuTabActivity.DrawerMenuItem("jdp_optionrestart", Settings.getString("jdp_Restart"), AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {
						public void perform() {
							restartDialog();
						}
					});
					ret.add(item);
				}
			}
			if(AppManager.SHOW_PORTAL_MENU_UPDATE) {
				SideMenuTabActivity.DrawerMenuItem item=new SideMenuTabActivity.DrawerMenuItem("jdp_optionupdate", Settings.getString("jdp_Update"), AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {
					public void perform() {
						updateDialog();
					}
				});
				ret.add(item);
			}
			if(Settings.getInstance().isCircuitOwnedAndDownloaded(actions.circuit.ID)) {
				if(AppManager.SHOW_PORTAL_MENU_DELETE) {
					// The circuit returned by getSingleGameID(false) never offers delete.
					if(AppManager.getInstance().getSingleGameID(false)!=actions.circuit.ID) {
						SideMenuTabActivity.DrawerMenuItem item=new SideMenuTabActivity.DrawerMenuItem("jdp_optiondelete", Settings.getString("jdp_Delete"), AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {
							public void perform() {
								deleteDialog();
							}
						});
						ret.add(item);
					}
				}
			}
		}
		if(AppManager.SHOW_PORTAL_MENU_SHARE) {
			SideMenuTabActivity.DrawerMenuItem item=new SideMenuTabActivity.DrawerMenuItem("jdp_optionshare", Settings.getString("jdp_Invitation"), AppManager.OPTIONS_ITEM_HEIGHT, new SideMenuTabActivity.DrawerAction() {
				public void perform() {
					actions.circuit.SendInvite(Settings.getInstance().topActivity());
				}
			});
			ret.add(item);
		}
		return ret;
	}
	
	
	/**
	 * The update prompt appears at most once per circuit. It is recorded as shown before the
	 * dialog opens, so either answer, or dismissing it, suppresses it next time. With no stored
	 * circuit, or no pending update, play starts directly.
	 */
	protected void play() {
		Circuit fullCircuit=null;
		if(actions.circuit!=null) {
			fullCircuit=Settings.getInstance().loadCircuit(actions.circuit.ID);
		}
		if(fullCircuit==null || fullCircuit.controller.updateAvailable<=0 || Settings.getInstance().isCircuitUpdateAlreadyShown(fullCircuit.ID)) {
			playCircuit();
		}else {
			Settings.getInstance().circuitUpdateShown(fullCircuit.ID);
			AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().topActivity());
			alert.setTitle("");
			alert.setMessage(Settings.getString("jdp_CircuitPlayUpdateAvailable"));
			alert.setNegativeButton(Settings.getString("jdp_Play"), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					  EventLogger.getInstance().addEvent("Update refused, when play");
					  dialog.cancel();
					  playCircuit();
				  }
			});
			alert.setPositiveButton(Settings.getString("jdp_Update"), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
						  EventLogger.getInstance().addEvent("Update accepted, when play");
					  dialog.cancel();
					  update();
				  }
			});
			alert.show();
		}
	}
	protected void playCircuit() {
		actions.actionPlay();
	}
	
	/**
	 * In the Quavadex app, a circuit with a non-empty price opens ConnexionActivity instead of
	 * downloading; price must not be null.
	 */
	protected void preDownload() {
		if(AppManager.getInstance().isAppQuavadex()) {
			if(!actions.circuit.price.equals("")) {
				ConnexionActivity.launchFrom(Settings.getInstance().topActivity());
			}else
				download();
		}else
			download();
	}
	protected void download() {
		actions.actionDownload();
	}
	
	public void restartDialog() {
		  AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().topActivity());
		  alert.setTitle(Settings.getString("jdp_Warning"));
		  alert.setMessage(Settings.getString("jdp_RestartWarning"));
		  alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  EventLogger.getInstance().addEvent("Restart canceled");
				  dialog.cancel();
			  }
		  });
		  alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  dialog.cancel();
				  restart();
			  }
		  });
		  alert.show();
	  }
	  protected void restart() {
  		actions.actionRestart();
	  }
	  
	  public void updateDialog() {
		  AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().topActivity());
		  alert.setTitle(Settings.getString("jdp_Warning"));
		  alert.setMessage(Settings.getString("jdp_UpdateWarning"));
		  alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  EventLogger.getInstance().addEvent("Update refused");
				  dialog.cancel();
			  }
		  });
		  alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  EventLogger.getInstance().addEvent("Update accepted");
				  dialog.cancel();
				  update();
			  }
		  });
		  alert.show();
	  }
	  /**
	   * Updating is a fresh download of the circuit.
	   */
	  protected void update() {
		  download();
	  }
	  
	  public void deleteDialog() {
		  AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().topActivity());
		  alert.setTitle(Settings.getString("jdp_Warning"));
		  alert.setMessage(Settings.getString("jdp_DeleteWarning"));
		  alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  EventLogger.getInstance().addEvent("Deletion canceled");
				  dialog.cancel();
			  }
		  });
		  alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  dialog.cancel();
				  delete();
			  }
		  });
		  alert.show();
	  }
	  /**
	   * Two exit paths. When hosted in a FlipperActivity, the LIBRARY_CHANGED broadcast goes out
	   * before the pop. Otherwise the engine's current flipper fragment is popped and
	   * OBJECT_CHANGED is fired instead.
	   */
	  protected void delete() {
		  EventLogger.getInstance().addEvent("Ask for circuit "+actions.circuit.ID+"deletion");
		  Settings.getInstance().deleteCircuit(actions.circuit.ID);
		Intent intent = new Intent();
		intent.setAction("com.oblavan.base.LIBRARY_CHANGED");
		if(activity!=null) {
			activity.sendBroadcast(intent);			  // send broadcast for other library to get it
			activity.pop(true); // quit straight
		}else {
			if(Settings.getInstance().engineActivity!=null) {
				Settings.getInstance().engineActivity.getCurrentlyShownFlipperFragment().pop(true);
			}
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
	  }	  
	
	/**
	 * An empty path clears the image and returns false; path must not be null. A downloaded
	 * circuit reads the drawable locally. Otherwise it is fetched from the server URL on another
	 * thread. In that case true only means a load was started, not that the image is there yet.
	 */
	protected boolean fetchImageView(ImageView iV, String path) {
		boolean ret=false;//tell if a image is loaded or not
		if(!path.equals("")) {
			if(Settings.getInstance().isCircuitOwnedAndDownloaded(actions.circuit.ID)) {
				iV.setImageDrawable(Settings.getInstance().getDPIDrawable(actions.circuit, path));
			}else {
				Settings.getInstance().drawableManager.fetchDrawableOnThread(CircuitDownloader.serverBaseUrlString+"/"+path, iV);
			}
			ret=true;
		}else {
			iV.setImageDrawable(null);
		}
		return ret;
	}

	/**
	 * Needs Inflate() to have run first, since every view used here is looked up there.
	 */
	public void updateUI() {
		title.setText(actions.circuit.title);
		description.setText(actions.circuit.description);
		fetchImageView(icon, actions.circuit.icon);
		// The header is hidden when the circuit has no header image path.
		boolean headerVisible=fetchImageView(header, actions.circuit.headerImage);
		header.setVisibility(headerVisible?View.VISIBLE:View.GONE);
	}
	
	protected SearchDownloader searchDownloader;
	public GameView(Context context, CircuitShort c, boolean playOrUpdate, int playerId, BagObject linkingBagObject) {
		super(context);
		
		this.linkingBagObject=linkingBagObject;
		this.playOrUpdate=playOrUpdate;
		fromPlayerId=playerId;
		
		// activity stays null for any other context, and delete() then takes its fallback path.
		if(FlipperActivity.class.isAssignableFrom(context.getClass())) {
			activity=(FlipperActivity)context;
		}
		
		actions=new CircuitActions(c, playerId);
		
		//check for update in background if circuit is downloaded
		if(actions.circuit!=null) {
			if(Settings.getInstance().isCircuitOwnedAndDownloaded(actions.circuit.ID)) {
				Circuit fullCircuit=Settings.getInstance().loadCircuit(actions.circuit.ID);
				if(fullCircuit!=null) {
					WebSerivceManager.getInstance().circuitCheckUpdate(fullCircuit, null);
				}
			}
		}
		
		// Must come after linkingBagObject and actions are set, because Inflate reads both.
		Inflate();
		
		updateUI();
	}
	
	protected void clickOwnedAndDownloadedcircuit() {
		if(playOrUpdate) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setMessage(Settings.getString("jdp_CircuitLinkPlayOrUpdate"));
			alert.setNegativeButton(Settings.getString("jdp_Play"), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					  dialog.cancel();
					  play();
				  }
			  });
			alert.setPositiveButton(Settings.getString("jdp_Update"), new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
					  dialog.cancel();
					  update();
				  }
			  });
			alert.show();
		}else {
			play();
		}
	}
	
	protected String getLayoutIdStr() {
		return "jdp_game";
	}
	public void Inflate() {
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(Settings.getLayoutId(getLayoutIdStr()), this);
        
        description=(TextView)findViewById(Settings.getResourceId("jdp_description"));
        title=(TextView)findViewById(Settings.getResourceId("jdp_title"));
        icon=(ImageView)findViewById(Settings.getResourceId("jdp_icon"));
        header=(ImageView)findViewById(Settings.getResourceId("jdp_header"));
        viewOnMapButton=(ImageAndLegendView)findViewById(Settings.getResourceId("jdp_viewonmap"));
        actionButton=(ImageAndLegendView)findViewById(Settings.getResourceId("jdp_action"));
        contentContainer=(ViewGroup)findViewById(Settings.getResourceId("jdp_content_container"));
        content=(ViewGroup)findViewById(Settings.getResourceId("jdp_content"));
        
        int gamePAgeMargin=AppManager.GAME_PAGE_MARGIN;
        // GAME_PAGE_MARGIN is in dp and converted to pixels, then applied to all four sides.
        int paddingPx=MeasureUtils.dipToPixel(gamePAgeMargin);
        content.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        
        // The map button shows only for a linked bag object that is annotated on the map.
        if(linkingBagObject!=null) {
        	if(linkingBagObject.controller.isMapAnnotated()) {
		        viewOnMapButton.setImageDrawable(Settings.getDrawable("jdp_circuitmapbutton"));
		        viewOnMapButton.setLegendText(Settings.getString("jdp_Localize"));
		        viewOnMapButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Settings.getInstance().engineActivity.showMap(true, true);
						Settings.getInstance().playedCircuit.controller.highlightAnnotations(linkingBagObject, null);
					}
				});
        	}else {
        		viewOnMapButton.setVisibility(GONE);
        	}
        }else {
        	viewOnMapButton.setVisibility(GONE);
        }
        
        actionButton.setImageDrawable(actions.getActionDrawable(false));
        actionButton.setLegendText(actions.getActionText());
        actionButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Ownership is checked at click time, so a download finished after inflation leads
				// to play.
				if(Settings.getInstance().isCircuitOwnedAndDownloaded(actions.circuit.ID)) {
					clickOwnedAndDownloadedcircuit();
				} else {
					preDownload();
				}
			}
		});
        
        bgScroll=new BackgroundScrollView(getContext(), Settings.getDrawable("jdp_bgscrolltop"), Settings.getDrawable("jdp_bgscrollmiddle"), Settings.getDrawable("jdp_bgscrollbottom"));
        if(bgScroll!=null) {
	        // Index 0 puts the background behind the container's other children.
	        contentContainer.addView(bgScroll, 0);
        }
        
        final ViewTreeObserver vto = content.getViewTreeObserver();
        // once measured, keep the header's aspect ratio and size the background to the content
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        	
			@Override
            public void onGlobalLayout() {
                	// Runs on every global layout pass, not only the first.
                	if(header.getDrawable()!=null) {
	            			int headerIntresecWidth=header.getDrawable().getIntrinsicWidth();
	            			int headerIntrinsecHeight=header.getDrawable().getIntrinsicHeight();
	            			int headerWidth=header.getMeasuredWidth();
	            			
	            			ViewGroup.LayoutParams params=header.getLayoutParams();
	            			
	            			// Height follows the drawable's aspect ratio. For example, a 1000×500
	            			// drawable shown 720 px wide gives 720*500/1000 = 360 px.
	            			int headerHeight=(int) (((float)headerWidth)*headerIntrinsecHeight/headerIntresecWidth);
	            			// Set only on a change: setLayoutParams asks for another layout pass, which
	            			// calls this listener again, endlessly.
	            			if (params.height!=headerHeight) {
	            				params.height=headerHeight;
	            				header.setLayoutParams(params);
	            			}
                	}
                
                int height=content.getMeasuredHeight();
            	if(bgScroll!=null) {
            		// The background height comes from bgScroll for the content's measured height,
            		// rather than being copied from it.
            		height= bgScroll.getBestHeightForMinHeight(height, -1);
            		ViewGroup.LayoutParams params=bgScroll.getLayoutParams();
            		if (params.height!=height) {
            			params.height=height;
            			bgScroll.setLayoutParams(params);
            		}
            	}
            }
            
        });
	}
}
