/*
 * Shows a login form and signs the user in through the web service. launchFrom logs an event and
 * starts the activity; onCreate fills the labels from Settings strings, hides the web view and
 * wires the close, sign-up and connect buttons. Connect hides the keyboard, shows a progress
 * dialog and sends the typed email and password to WebSerivceManager.login. The handler dismisses
 * the dialog and either shows the returned error text or records the login with LocalLoginManager
 * and finishes the activity.
 */
package com.oblavan.base.components.portal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.LocalLoginManager;
import com.oblavan.base.Settings;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.base.network.WebServiceHandler;
import com.oblavan.factory.Furet2Manager;

import common.utils.eventLogger.EventLogger;

public class GenericConnexionActivity extends Activity {

	protected EditText inputEmail;
	protected EditText inputPassword;
	protected TextView error;
	
	/**
	 * Logs the start before sending the intent, which names this class directly.
	 */
	public static void launchFrom(Activity currentActivity)
	{
		Intent intent= new Intent();
		intent.setClass(currentActivity, GenericConnexionActivity.class);
      	EventLogger.getInstance().addEvent("Start GenericConnexion");

		currentActivity.startActivity(intent);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//layout page connexion
		super.onCreate(savedInstanceState);
		
		this.setContentView(Settings.getLayoutId("jdp_connexion"));
		
		//textes
		TextView title= (TextView)findViewById(Settings.getResourceId("jdp_toptext"));
		title.setText(Settings.getString("jdp_ConnexionLong"));
		
		TextView login= (TextView)findViewById(Settings.getResourceId("jdp_labelemail"));
		login.setText(Settings.getString("jdp_Login"));
		
		TextView password= (TextView)findViewById(Settings.getResourceId("jdp_labelpassword"));
		password.setText(Settings.getString("jdp_Password"));
		
		//webview
		WebView webView= (WebView)findViewById(Settings.getResourceId("jdp_cwebview"));
		webView.setVisibility(View.GONE);

		//controlers
		inputEmail = (EditText) findViewById(Settings.getResourceId("jdp_editemail"));
		inputPassword = (EditText) findViewById(Settings.getResourceId("jdp_editpassword"));

		error= (TextView)findViewById(Settings.getResourceId("jdp_error"));
		// Cleared so the error line is empty until a login attempt fails.
		error.setText("");
		
		 Button close= (Button )findViewById(Settings.getResourceId("jdp_btnclose"));
		 close.setText(Settings.getString("jdp_Close"));
	 	 close.setOnClickListener(new View.OnClickListener() {
	 			@Override
	 			public void onClick(View v) {
		 			finish();								
	 			}
	 		});
		 
		Button signup= (Button )findViewById(Settings.getResourceId("jdp_btnsignup"));
		 signup.setText(Settings.getString("jdp_RegisterShort"));
		 signup.setOnClickListener(new View.OnClickListener() {
		 	 			@Override
		 	 			public void onClick(View v) {
		 	 				// Sign-up only acts in the Furet2 variant; elsewhere the button does
		 	 				// nothing.
		 	 				if(AppManager.getInstance().isFuret2()){
		 	 					Furet2Manager.getInstance().goSignUp();
		 	 				}
		 	 			}
		 	 		});	
		 
		 
		Button connect= (Button )findViewById(Settings.getResourceId("jdp_btnconnect"));
		 connect.setText(Settings.getString("jdp_ConnexionShort"));
		 connect.setOnClickListener(new View.OnClickListener() {
		 			@Override
		 			public void onClick(View v) {

		 				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		 				imm.hideSoftInputFromWindow(inputEmail.getWindowToken(), 0);
		 					 				
		 				// The dialog is indeterminate and stays until the login handler dismisses
		 				// it.
		 				final ProgressDialog progDialog = ProgressDialog.show(GenericConnexionActivity.this, "",Settings.getString("jdp_Wait") , true);

		 				//run login
		 				WebSerivceManager.getInstance().login(inputEmail.getText().toString(), inputPassword.getText().toString(), new WebServiceHandler(){

		 					@Override
		 					public void result(Object res, String error) {
		 						
		 						progDialog.dismiss();
   							 	// A non-null error string means the login failed; it is shown in
   							 	// the form and the activity stays open for another attempt.
   							 	if (error!=null)
		 	 					{
		 							GenericConnexionActivity.this.error.setText(error);		 							
		 	 					}
		 	 					else
		 	 					{
		 	 						// The credentials are read again from the fields when the
		 	 						// reply arrives, then stored before the activity closes.
		 	 						LocalLoginManager.getInstance().loggedIn(inputEmail.getText().toString(), inputPassword.getText().toString());
		  	 						finish();
		 	 					}
		 					}
		 					
		 				});
  			}
		 		});
		
	}

}
