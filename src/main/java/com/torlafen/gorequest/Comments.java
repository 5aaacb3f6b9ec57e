/*
 * Edits a free-text description held by the application object. onCreate loads it, and onPause
 * writes the field back. onResume uses the "Message" label as the hint and shows it above the
 * field only when both label and text are non-empty.
 */
package com.torlafen.gorequest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class Comments extends Activity {
	private EditText commentField;
	private TextView messageField;

	private GORequestApp ad;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ad = (GORequestApp) getApplication();
		setContentView(R.layout.comments);

		ad.setTitleColor(this);

		commentField = (EditText) findViewById(R.id.commentField);
		commentField.setText(ad.getDescription());

		messageField = (TextView) findViewById(R.id.commentMessage);

		ad.setBorderColor(commentField);	
	}

	@Override
	public void onResume() {
		super.onResume();

		String msg = ad.getAdditionalFieldLabel("Message");

		if (commentField.getText().length() > 0) {
			messageField.setText(msg);
		}

		// Hiding with GONE also frees the label's space, so the field moves up.
		if (msg.length() == 0 || commentField.getText().length() == 0) {
			messageField.setVisibility(View.GONE);
		} else {
			messageField.setVisibility(View.VISIBLE);
		}

		commentField.setHint(msg);
	}

	@Override
	public void onPause() {
		ad.setDescription(commentField.getText().toString());
		super.onPause();
	}
}
