/*
 * Edits the reporter's name, email and phone used for new requests. onCreate fills the three
 * fields from values held in the GORequestApp object. onResume rebuilds each hint and marks the
 * required ones. onPause writes the field text back to that object, so whatever was typed appears
 * again on the next visit, and GenerateNewCase sends it as fullName, email and phone.
 */
package com.torlafen.gorequest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class Contact extends Activity {
	private GORequestApp ad;
	private EditText nameField;
	private EditText emailField;
	private EditText phoneField;
	private TextView reqText;

//------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ad = (GORequestApp)getApplication();
		setContentView(R.layout.contact);
		ad.setTitleColor(this);
		
		nameField  = (EditText) findViewById(R.id.nameField);
		emailField = (EditText) findViewById(R.id.emailField);
		phoneField = (EditText) findViewById(R.id.phoneField);
		reqText    = (TextView) findViewById(R.id.reqfld);

		nameField.setText(ad.getLastName());
		emailField.setText(ad.getLastEmail());
		phoneField.setText(ad.getLastPhone());
		
		// Set colors
		ad.setBorderColor(nameField);
		ad.setBorderColor(emailField);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // hasRequired becomes true as soon as any hint gets the " *" marker, and it decides
	    // whether the required-field note reqText is shown or removed from the layout. The name
	    // hint is starred when either FirstName or LastName is required, because this one field
	    // carries both.
	    boolean hasRequired = false;
	    StringBuilder curStr = new StringBuilder ("Your name");
	    if(ad.getAdditionalFieldRequired("FirstName") ||
	       ad.getAdditionalFieldRequired("LastName")) {
	        curStr.append (" *");
	        hasRequired = true;
	    }
	    nameField.setHint(curStr.toString());
	    
	    curStr = new StringBuilder ("Email address for notifications");
        if(ad.getAdditionalFieldRequired("Email")) {
            curStr.append (" *");
            hasRequired = true;
        }
        emailField.setHint(curStr.toString());
        
        curStr = new StringBuilder ("Phone # if we need to contact you");
        if(ad.getAdditionalFieldRequired("Phone")) {
            curStr.append (" *");
            hasRequired = true;
        }
        phoneField.setHint(curStr.toString());
        
        reqText.setVisibility(hasRequired ? View.VISIBLE : View.GONE);
	}

//------------------------------------------------------------------------------------------
	@Override
	public void onPause() {
		// Runs on every pause, before super.onPause(), so typed text is kept even when the user
		// leaves without submitting anything.
		ad.setLastName(nameField.getText().toString());
		ad.setLastEmail(emailField.getText().toString());
		String phone = phoneField.getText().toString();
		ad.setLastPhone(phone);
		super.onPause();
	}
}
