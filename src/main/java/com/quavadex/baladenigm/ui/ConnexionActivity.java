/*
 * Login screen that syncs a user's purchased walks. It shows localized labels and an HTML blurb,
 * and on Connect it sends the entered email and password through
 * BaladenigmWebServices.connectAndGetGames. Each returned walk not yet owned is turned into a
 * small circuit XML document, parsed with CircuitXMLHandler and recorded as owned in Settings. A
 * dialog then reports how many were added and closes the screen when dismissed, and a
 * library-changed broadcast goes out if any were added. On error the message is shown inline and
 * the screen stays open.
 */
package com.quavadex.baladenigm.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitXMLHandler;
import com.quavadex.baladenigm.logic.BaladenigmWebServices;
import com.quavadex.baladenigm.logic.BaladenigmWebServicesHandler;

import common.utils.eventLogger.EventLogger;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ConnexionActivity extends Activity {

	protected TextView error;
	protected EditText inputEmail;
	protected EditText inputPassword;
	
	/**
	 * Logs the start event before launching, so the event log records each request to open this
	 * screen.
	 */
	public static void launchFrom(Activity activity) {
		Intent intent = new Intent();
		intent.setClass(activity, ConnexionActivity.class);
		
		EventLogger.getInstance().addEvent("Start ConnexionActivity");
		
		activity.startActivity(intent);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(Settings.getLayoutId("jdp_connexion"));
		
		TextView topText = (TextView )findViewById(Settings.getResourceId("jdp_toptext"));
		topText.setText(Settings.getString("jdp_ConnexionLong"));

		TextView labelEmail = (TextView )findViewById(Settings.getResourceId("jdp_labelemail"));
		labelEmail.setText(Settings.getString("jdp_Login"));
		
		TextView labelPassword = (TextView )findViewById(Settings.getResourceId("jdp_labelpassword"));
		labelPassword.setText(Settings.getString("jdp_Password"));
		
		WebView ce = (WebView )findViewById(Settings.getResourceId("jdp_cwebview"));
		// Transparent background so the layout shows through; setLayerType exists only from API
		// 11, hence the version check.
		ce.setBackgroundColor(0x0);
		if (Build.VERSION.SDK_INT >= 11) {
			ce.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		Log.d("ConnexionHtml", Settings.getString("jdp_ConnexionHtml"));
		ce.loadDataWithBaseURL("content://" + AppManager.PACKAGE_BASE + "/", Settings.getString("jdp_ConnexionHtml"), "text/html", "utf-8", "");
		
		inputEmail = (EditText)findViewById(Settings.getResourceId("jdp_editemail"));
		inputPassword = (EditText)findViewById(Settings.getResourceId("jdp_editpassword"));
		error = (TextView )findViewById(Settings.getResourceId("jdp_error"));
		error.setText("");

		Button btnSignUp = (Button )findViewById(Settings.getResourceId("jdp_btnsignup"));	
		// Sign-up is not offered here; only connect and close are available.
		btnSignUp.setVisibility(View.GONE);
		
		Button btnClose = (Button )findViewById(Settings.getResourceId("jdp_btnclose"));
		btnClose.setText(Settings.getString("jdp_Close"));
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button btnConnect = (Button )findViewById(Settings.getResourceId("jdp_btnconnect"));
		btnConnect.setText(Settings.getString("jdp_ConnexionShort"));
		btnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        // Hide the keyboard before the blocking progress dialog appears.
		        imm.hideSoftInputFromWindow(inputEmail.getWindowToken(), 0);

				// Indeterminate dialog, dismissed as the first step of resultGames whether the
				// reply is a success or an error.
				final ProgressDialog progDialog = ProgressDialog.show(ConnexionActivity.this, "", Settings.getString("jdp_Wait"), true);
				BaladenigmWebServices.getInstance().connectAndGetGames(inputEmail.getText().toString(), inputPassword.getText().toString(), new BaladenigmWebServicesHandler() {

					@Override
					public void resultCode(int code, String error) {
						// connectAndGetGames reports only through resultGames, so this callback
						// just logs.
						Log.d("BALADENIGM","resultCode error="+error);
					}

					@Override
					public void resultGames(JSONArray games, String error) {
						progDialog.dismiss();
						if (error == null) {
							ConnexionActivity.this.error.setText("");
							Log.d("BALADENIGM","resultGames games.length()="+games.length()+" error="+error);
							int nb = 0;
		            		for (int i=0; i < games.length(); i++) {
		            			// If reading the entry fails, id stays -1 and the entry is
		            			// skipped; if only the title is missing, the id is kept and the
		            			// default title is used.
		            			int id = -1; 
		            			String title = null;
		            			try {
		            				JSONObject jsonObject = games.getJSONObject(i);
		            				id = Integer.parseInt(jsonObject.getString("id"));
		            				title = jsonObject.getString("title");
		            			} catch (JSONException e) {
		            				e.printStackTrace();
		            			}
		            			if (title == null || title.length() == 0) {
		            				title = Settings.getString("jdp_DefaultCircuitTitle");
		            			}
		            			// Already-owned walks are skipped, so repeating the sync counts
		            			// only newly added ones.
		            			if (id > 0 && !Settings.getInstance().isCircuitOwned(id)) {
		            				try {
		            					// keep the title inside its CDATA section
		            					String safeTitle = String.valueOf(title).replace("]]>", "]]]]><![CDATA[>");
		            					// Only id, ext_id ("fakeextid" plus the id) and the title
		            					// vary per walk. Every other attribute and element is the
		            					// same for all walks, and the description comes from the
		            					// jdp_DefaultCircuitDescription string.
		            					String xml = "<?xml version='1.0' encoding='UTF-8'?><circuit format_version='5' version='0' id='"+
		            											id+"' test='0' special_highlight='-1' first_paid_question_id='0' need_gps='1' reset='1' show_unlock='1' " +
		            											"latitude='48.802330' longitude='2.129823' start_time='0' end_time='0' ext_id='fakeextid"+id+"' language='fr' difficulty='5' opening_duration='0'>" +
		            											"<title><![CDATA["+safeTitle+"]]></title>" +
		            											"<icon><![CDATA[verazane/logoiphone.png]]></icon><price><![CDATA[]]></price>" +
		            											"<description><![CDATA["+Settings.getString("jdp_DefaultCircuitDescription")+"]]></description>" +
		            											"<genre><![CDATA[Tutoriel]]></genre>" +
		            											"<author><![CDATA[walkstudio]]></author><author_url><![CDATA[]]></author_url><sponsor><![CDATA[]]></sponsor><beneficiary><![CDATA[walkstudio]]></beneficiary><list_background_image><![CDATA[]]></list_background_image><question_background_image><![CDATA[]]></question_background_image><answer_background_image><![CDATA[]]></answer_background_image><opening_image><![CDATA[verazane/Com_ca_marche/image/default.png]]></opening_image><in_app_purchase><![CDATA[]]></in_app_purchase></circuit>";
		            					
		            					XMLReader xr;
		            					xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();		
		            					CircuitXMLHandler circuitXMLHandler = new CircuitXMLHandler();
		            					xr.setContentHandler(circuitXMLHandler);
		            					// Parsing fills circuitXMLHandler.circuit, which is
		            					// wrapped as a CircuitShort and saved as owned; nb grows
		            					// only after the save, so a parse failure leaves the walk
		            					// out of the count.
		            					xr.parse(new InputSource(new StringReader(xml)));

			            				CircuitShort c = new CircuitShort(circuitXMLHandler.circuit);
			            				Settings.getInstance().circuitOwned(c);
			            				nb++;
			            				
		            				} catch (ParserConfigurationException e) {
		            					e.printStackTrace();
		            				} catch (SAXException e) {
		            					e.printStackTrace();
		            				} catch (IOException e) {
		            					e.printStackTrace();
		            				}
		            			} 
		            		}
		            		String message;
		            		// Pick the message by count: 0 and 1 have their own strings, and e.g.
		            		// nb = 3 fills the plural format's placeholder with 3.
		            		if (nb == 0 ) {
	            				message = Settings.getString("jdp_SynchroDoneNone");
		            		} else if (nb == 1 ) {
		            			message = Settings.getString("jdp_SynchroDoneOne");
		            		} else {
		            			message = String.format(Settings.getString("jdp_SynchroDonePlural"), nb);
		            		}
		            		AlertDialog.Builder alert = new AlertDialog.Builder(ConnexionActivity.this);
		            		alert.setTitle("");
		            		alert.setMessage(message);
		            		alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
		            			@Override
		            			public void onClick(DialogInterface dialog, int whichButton) {
		            				dialog.cancel();
		            				// Closing the dialog also closes the login screen, returning
		            				// to the caller.
		            				finish();
		            		      }
		            		});
		            		alert.show();

		            		// Notify listeners of LIBRARY_CHANGED only when at least one walk was
		            		// added.
		            		if (nb > 0) {
			            		Intent intent = new Intent();
			            		intent.setAction("com.oblavan.base.LIBRARY_CHANGED");
			            		sendBroadcast(intent);
		            		}
						} else {
							// On error the activity stays open with the message shown, so the user
							// can correct the input and retry.
							ConnexionActivity.this.error.setText(error);
							Log.d("BALADENIGM","error="+error);
						}
					}
				});
			}
		});
	
	}
	
}
