/*
 * Shows the site's information HTML in a WebView, with the city name as the title and the app
 * version underneath. A double tap on the footer image sends debug information to the server and
 * confirms it with a toast.
 */
package com.torlafen.gorequest;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Information extends Activity {
	private GORequestApp ad;
	private WebView browser;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ad = (GORequestApp)getApplication();
		super.onCreate(savedInstanceState);
		ad.setTitleColor(this);
		setContentView(R.layout.information);
		
		browser = (WebView)findViewById(R.id.webkit);
		
		// The true argument also clears disk files, so the page is built only from the HTML string
		// loaded next.
		browser.clearCache(true);
		browser.loadData(ad.getSiteInformation(), "text/html", "UTF-8");
		
		setTitle(ad.getCityName());
		
		TextView ver = (TextView) findViewById (R.id.ver);
		// Shows the app version with the debug version appended after a dot.
		ver.setText("Version: " + ad.getAppVersion() + "." + ad.getDebugVersion());
		
		ImageView footer = (ImageView) findViewById (R.id.footer);
		footer.setOnTouchListener(new View.OnTouchListener() {
            // Tap state lives in the listener, so it carries over between touches and starts over
            // only with a new activity.
            int numTaps = 0;
            long lastTime = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    long eTime = event.getEventTime();
                    
                    // See if the time between these events is greater than 1 second
                    if ((eTime - lastTime) > 1000) {
                        numTaps = 0;
                    }
                    
                    numTaps++;
                    lastTime = eTime;
                    
                    // Only the second tap of a run sends. With taps at 0, 600 and 1200 ms, the
                    // count reaches 2 and sends, then reaches 3 without sending again until a gap
                    // of more than a second resets it.
                    if (numTaps == 2) {
                        ad.sendCrashToServer("Manual send from Information footer", "");
                        Toast.makeText(getBaseContext(), "Debug Information sent", Toast.LENGTH_LONG).show();
                    }
                }
                // Returning false leaves the touch unconsumed.
                return (false);
            }
		});
	}

}
