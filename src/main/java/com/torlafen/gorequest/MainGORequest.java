/*
 * The home screen of the app builds a paged grid of icon buttons from the application object's
 * JSON button list and checks at startup that Google Play Services and GPS are available. It keeps
 * a progress dialog up until site information arrives. onCreate registers the activity for
 * GOLocationListener callbacks and, when there is no GPS fix and no fixed site, starts two delayed
 * fallback tasks. onResume and onSiteChanged rebuild the pages through adjustView, which refills
 * allPages for IconPagerAdapter to serve to the ViewPager. progressDialog, isCurrentActivity and
 * contactServerOnResume are shared between the lifecycle methods and the callbacks.
 */
package com.torlafen.gorequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainGORequest extends Activity implements GOLocationListener {
	/**
	 * PICK_SITE and VIEW_ISSUE are request codes, and START_NEW_ISSUE is a result code, so
	 * PICK_SITE and START_NEW_ISSUE can both be 1 without clashing. INFORMATION_ID and SITE_ID are
	 * menu item ids.
	 */
	private static final int PICK_SITE=1;
	private static final int INFORMATION_ID=2;
	private static final int SITE_ID=3;
	private static final int trackId=1;
	private static final int START_NEW_ISSUE=1;
	private static final int VIEW_ISSUE=2;
	private GORequestApp ad;
	private FrameLayout mainV=null;
	/**
	 * Set only while building a button whose action is "track". If several such buttons exist, the
	 * field keeps the last one.
	 */
	private Badge badge=null;
	/**
	 * Supplies statusChangedCount for the number shown on the track badge.
	 */
	private ExistingIssues helper=null;

	private IconPagerAdapter theAdapter;
	private ViewPager theViewPager;
	private LinePageIndicator indicator;
    /**
     * Pages built by adjustView and handed out by IconPagerAdapter. Each adjustView call clears
     * the list and rebuilds it from scratch.
     */
    ArrayList <LinearLayout> allPages = new ArrayList<LinearLayout>(); 

	
	/**
	 * True between onResume and onPause. It decides whether site callbacks show dialogs and
	 * rebuild the view, or leave that to the next onResume.
	 */
	boolean isCurrentActivity=false;

	private EnsureGPS ensureGPS=null;
	/**
	 * Cleared when Play Services is missing or when GPS is off with no fixed site. A "new" button
	 * then shows a dialog instead of opening NewIssue.
	 */
	private boolean allowNewButton=true;
	/**
	 * Set in onPause so the next onResume asks for site information again. onActivityResult clears
	 * it when PickSite returns, so that return does not trigger a second request.
	 */
	private boolean contactServerOnResume=false;

	/**
	 * Runs as a two-minute watchdog. It sleeps on a background thread, then checks the fix on the
	 * UI thread, and if there is still none it reports the problem and shows a dialog that closes
	 * the activity.
	 */
	private class NeverGPS extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onProgressUpdate(Void... progress) {
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The check runs only after the sleep, so a fix that arrives at any point within the
			// two minutes means nothing is shown.
			if (ad.getGpsLocation()==null) {
				ad.sendCrashToServer("NeverGPS: never received GPS location", "");
				new AlertDialog.Builder(MainGORequest.this)
				.setTitle("Unable to Run Application")
				.setMessage("This product requires the use of the GPS and we never received a GPS position.")
				.setCancelable(false)
				.setNeutralButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						finish();
					}
				}).show();
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			// 120000 ms is two minutes. onDestroy cancels the task with interruption, so this
			// sleep can end early.
			SystemClock.sleep(120000);
			return null;
		}
	}
	private NeverGPS neverGPS=null;

	
	 @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // Must come before setContentView. It enables the title-bar spinner that onResume turns
         // on and the site callbacks turn off.
         requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
         setTitle(R.string.app_name);
         ad=(GORequestApp)getApplication();
         ad.GOLog("Main: onCreate");
         ad.setMainRunning(true);
         helper = new ExistingIssues(this);
         setContentView(R.layout.main);
         // The adapter is attached while allPages is still empty, so the pager shows nothing until
         // adjustView fills the list and notifies the adapter.
         theAdapter    = new IconPagerAdapter();
 		 theViewPager  = (ViewPager) findViewById(R.id.horizontalTop);
 		 theViewPager.setAdapter(theAdapter);
 		 indicator=(LinePageIndicator)findViewById(R.id.pageIndicator);
 		 indicator.setStrokeWidth(10.0f);
 		 indicator.setLineWidth(50.0f);
 		 // The selected line uses the icon colour and other lines are opaque black. adjustView
 		 // sets the selected colour again after each rebuild.
 		 indicator.setSelectedColor(Color.parseColor(ad.getIconColor()));
 		 indicator.setUnselectedColor(0xFF000000);
 		 indicator.setViewPager(theViewPager);
         // Without Play Services the activity never registers for location notifications. The
         // dialog's only button finishes the activity.
         if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext())!=ConnectionResult.SUCCESS) {
        	ad.GOLog("Main: onCreate: GooglePlayServices is not available");
			allowNewButton=false;
			new AlertDialog.Builder(this)
 			.setTitle("Unable to Run Application")
 			.setMessage("This product requires that Google Play Services is installed.  Please install Google Play Services.")
 			.setCancelable(false)
 			.setNeutralButton("Close", new DialogInterface.OnClickListener() {
 				public void onClick(DialogInterface dlg, int which) {
 					finish();
 				}
 			}).show();
         }
         else {
      	   LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
      	   // GPS being off is fatal only when no fixed site is configured. With a fixed site,
      	   // startup continues and allowNewButton stays true.
      	   if (lm==null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        	  ad.GOLog("Main: onCreate: GPS Not enabled");
        	  if (ad.getOnlySite().length()==0) {
        		  allowNewButton=false;
				  new AlertDialog.Builder(this)
	     			.setTitle("Unable to Run Application")
	     			.setMessage("This product requires the use of the GPS.  You must enable the GPS.")
	     			.setCancelable(false)
	     			.setNeutralButton("Close", new DialogInterface.OnClickListener() {
	     				public void onClick(DialogInterface dlg, int which) {
	     					finish();
	     				}
	     			}).show();
				  // Returning here skips registering as a listener, so none of the callbacks below
				  // will reach this activity.
				  return;
        	  }
           }
   		   // Registered here and removed in onDestroy.
   		   ad.addLocationNotification(this);
           // An empty base URL is taken as no site loaded yet. The dialog stays up until
           // removeProgressDialog runs from onSiteChanged, onSiteSelectPickSite or
           // onSiteSelectError.
           if (ad.getBaseURL().length()==0) {
        	   displayProgressDialog();
           }
   		   // The fallbacks start only when there is no fix and no fixed site. EnsureGPS tries
   		   // last-known locations after 15 seconds, and NeverGPS gives up after 120 seconds.
   		   if (ad.getGpsLocation()==null) {
   			if (ad.getOnlySite().length()==0) {
   				ensureGPS = new EnsureGPS();
   				ensureGPS.execute();
   				neverGPS = new NeverGPS();
   				neverGPS.execute();
   		   	}
   		   }
	       // With a fixed site, site information is requested at once instead of waiting for a
	       // location.
	       if (ad.getOnlySite().length()>0 && !ad.getDidSite()) {
	    	   ad.getSiteForLocation();
	       }
         }
     }
	 
	 
	private ProgressDialog progressDialog=null;
	 /**
	  * The second line of the message depends on whether a fixed site is configured.
	  */
	 private void displayProgressDialog() {
		 String msg;
		 if (ad.getOnlySite().length()>0) {
			 msg="Retrieving site information";
		 }
		 else {
			 msg="Waiting for GPS";
		 }
		 progressDialog = ProgressDialog.show(this, "", "Initializing application...\n"+msg, true);
	 }
	 /**
	  * dismiss can throw if the window has already gone, so the exception is swallowed. Nulling
	  * the field makes repeated calls harmless.
	  */
	 private void removeProgressDialog() {
		 if (progressDialog!=null) {
			 try {
				 progressDialog.dismiss();
			 } 
			 catch (Exception e) {
			 }
			 progressDialog=null;
		 }
	 }
	 /**
	  * Updates appear only on GPS-driven startup. With a fixed site the message stays "Retrieving
	  * site information".
	  */
	 private void messageProgressDialog(String msg) {
		 if (progressDialog!=null && ad.getOnlySite().length()==0) {
			 progressDialog.setMessage("Initializing application...\n"+msg);
		 }
	 }
	 
	 /**
	  * cancel(true) interrupts the sleeping tasks. A cancelled AsyncTask does not run
	  * onPostExecute, so neither fallback acts after the activity is gone.
	  */
	 public void onDestroy() {
		 ad.GOLog("Main: onDestroy");
		 ad.removeLocationNotification(this);
		 if (ensureGPS!=null) {
			 ensureGPS.cancel(true);
			 ensureGPS=null;
		 }
		 if (neverGPS!=null) {
			 neverGPS.cancel(true);
			 neverGPS=null;
		 }
		 ad.done();
		 super.onDestroy();
		 
	 }
 
	 public void onPause() {
		super.onPause();
		ad.GOLog("Main: onPause");
		// Makes the next onResume fetch site information again, unless PickSite returns first and
		// clears the flag.
		contactServerOnResume=true;
		isCurrentActivity=false;
		// Location updates are needed only while this screen is visible. onResume turns them back
		// on.
		ad.requireLocationUpdate(false);
	 }
	 public void onResume() {
		 super.onResume();
         ad.GOLog("Main: onResume");
		 isCurrentActivity=true;
		 ad.requireLocationUpdate(true);
		 if (contactServerOnResume) {
			 ad.getSiteForLocation();
		 }
		 // While no site has been chosen, the spinner is shown and a passive last-known fix
		 // younger than 180 seconds is fed to the app. A fix taken 100 seconds ago is forwarded,
		 // while one taken 200 seconds ago is ignored. Any exception, for example a
		 // SecurityException from the location manager, is swallowed.
		 if (!ad.getDidSite()) {
      	   setProgressBarIndeterminateVisibility(true);
           long curClock = System.currentTimeMillis();
           try {
        	   LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
        	   Location ploc=null;
        	   if (lm!=null) {
        		   ploc=lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        	   }
        	   if (ploc!=null) {
            	   long diffInSecs=TimeUnit.MILLISECONDS.toSeconds(curClock-ploc.getTime());
            	   if (diffInSecs<180) {
            		   ad.GOLog("Main: onResume: calling onLocationChanged: PASSIVE_PROVIDER: "+ploc.toString()+" at: "+diffInSecs+" seconds ago");
            	       ad.onLocationChanged(ploc);
            	   }
        	   }
           }
           catch (Exception e) {
           }
		 }
         // Rebuilds every page on each resume, so changes to the buttons, colours or badge count
         // made elsewhere appear on return.
         adjustView();
	 }
	 public boolean onCreateOptionsMenu(Menu menu) {
 		// "Change Agency" is offered only when more than one site is available.
 		if (ad.getMultipleSites()!=null && ad.getMultipleSites().length>1) {
 			menu.add(0, SITE_ID, 0, "Change Agency");
 		}
		menu.add(0, INFORMATION_ID, 0, "Information");
		return super.onCreateOptionsMenu(menu);
	 }
	 public boolean onOptionsItemSelected(MenuItem item) {
		 boolean res=true;
		 switch(item.getItemId()) {
		 case INFORMATION_ID:
			 Intent in = new Intent(this, Information.class);
			 startActivity(in);
			 break;
		 case SITE_ID:
			 in = new Intent(this, PickSite.class);
			 // Opens PickSite for a result; onActivityResult then clears contactServerOnResume.
			 startActivityForResult(in, PICK_SITE);
			 break;
		 default:
			 res=super.onOptionsItemSelected(item);
		 }
		 return(res);
		}
	 
	 public void onClick(View v) {
		}
	 
	 /**
	  * Lays out the buttons from the screen size. rowHeight is iconSize + textHeight + 25, and
	  * iconsPerRow is width/190 capped at 3, so a width of 480 gives 2 and 720 gives 3.
	  * rowsPerPage is (height − 40 − logoHeight)/rowHeight + 1. For a height of 1280, a logo of
	  * 200 and a rowHeight of 300 that is 1040/300 + 1 = 4. On a screen narrower than 190 pixels
	  * iconsPerRow is 0, so onColumn never equals it and every button goes into one row.
	  */
	 private void adjustView() {
		 allPages.clear();
         DisplayMetrics displaymetrics = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
 		 int screenHeight = displaymetrics.heightPixels;
 		 int screenWidth  = displaymetrics.widthPixels;

 		 // sample two-line label used to measure the label height
 		 TextView textView =  new TextView(this);
 		 textView.setPadding(10, 1, 10, 1);
 		 // The sample label uses the same padding, two lines and bold typeface as the real button
 		 // labels, so its measured height matches theirs.
 		 textView.setText("1\n2");
 		 textView.setLines(2);
 		 textView.setTypeface(null, Typeface.BOLD);

 		 // find height of textView
 		 int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
 		 int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
 		 textView.measure(widthMeasureSpec, heightMeasureSpec);
 		 int textHeight = textView.getMeasuredHeight();
 		
 		 // figure out height of row
 		 int rowHeight=ad.getIconSize()+textHeight+25;
 		 
 		 // figure out the number of icons per row, allowing for padding
 		 int iconsPerRow=screenWidth/190;
 		 if (iconsPerRow>3) {
 			 iconsPerRow=3;
 		 }
 		 int rowsPerPage=(screenHeight-40-ad.getLogoHeight())/rowHeight+1;
 		 
 		 ad.GOLog("adjustView: screenHeight="+screenHeight+", screenWidth="+screenWidth+", density="+displaymetrics.density+
 				 ", textHeight="+textHeight+", logoHeight="+ad.getLogoHeight()+", rowHeight="+rowHeight+", iconSize="+ad.getIconSize()+
 				 ",iconsPerRow="+iconsPerRow+
 				 ", rowsPerPage="+rowsPerPage);

 		 // setup our background.  Could be a color or an image with transparency
 		 ViewPager horizontalTop = (ViewPager)findViewById(R.id.horizontalTop);
 		 // The background image is read from the app's files directory and drawn with the
 		 // configured alpha. Otherwise a plain colour is used.
 		 if (ad.getBackgroundImage().length()!=0) {
 			 Bitmap bMap = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath()+"/"+ad.getBackgroundImage());
 	    	 Drawable theImage = new BitmapDrawable(bMap);
 	    	 theImage.setAlpha(ad.getBackgroundAlpha());
 	    	 horizontalTop.setBackgroundDrawable(theImage);
 		 }
 		 else {
 			horizontalTop.setBackgroundColor(Color.parseColor(ad.getBackgroundColor()));
 		 }

 		 // color the title bar to match the icons
 		 View titleBar = (View)getWindow().findViewById(android.R.id.title).getParent();
 		 titleBar.setBackgroundColor(Color.parseColor(ad.getIconColor()));
 		  
 		 JSONArray buttons=ad.getButtons();
 		 // With a null button list no pages are built, and allPages stays empty after the clear
 		 // above.
 		 if (buttons!=null) {
 			 LinearLayout curPage=new LinearLayout(this);
 			 curPage.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
 			 curPage.setOrientation(LinearLayout.VERTICAL);
 			 curPage.setGravity(Gravity.CENTER_HORIZONTAL);
 			 
 			 int onColumn=0;
 			 boolean needScrollBar=false;
 			 // onRow starts at 1 on the first page but at 0 on later pages. The first page is
 			 // therefore closed after rowsPerPage − 1 full rows, and later pages after rowsPerPage
 			 // rows.
 			 int onRow=1;

 			 ImageView theImage=new ImageView(this);
 			 // Any failure while loading the logo, such as a null bitmap reaching getWidth, is
 			 // swallowed. The page is then built without the logo, although the tap listener is
 			 // still attached.
 			 try {
 				 // With a tagline, a frame 200 pixels high holds the logo at the top and the
 				 // tagline text at the bottom.
 				 if (ad.getTagline().length()!=0) {
 					 FrameLayout flay = new FrameLayout(this);
 					 FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, 200);
 					 flay.setLayoutParams(lp);
 					 FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
 					 lp2.setMargins(0, 0, 0, 20);
 					 lp2.gravity= Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					 theImage.setLayoutParams(lp2);
 					 Bitmap bMap = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath()+"/"+ad.getLogoFilename());
 					 theImage.setImageBitmap(bMap);
 					 theImage.setBackgroundColor(Color.parseColor(ad.getLogoBackgroundColorWithAlpha()));
 					 flay.addView(theImage);
 					 TextView tv = new TextView(this);
 					 tv.setText(ad.getTagline());
 					 tv.setTextColor(Color.parseColor(ad.getIconLabelTextColor()));
 					 FrameLayout.LayoutParams lpt = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
 					 lpt.gravity = Gravity.BOTTOM;
 					 lpt.setMargins(0, 0, 0, 20);
 					 tv.setLayoutParams(lpt);
 					 tv.setGravity(Gravity.CENTER | Gravity.BOTTOM);
 					 flay.addView(tv);
 					 curPage.addView(flay);
 				 }
 				 else {
 					 // The logo is scaled to the configured height while keeping its aspect ratio,
 					 // then shrunk to fit the screen width minus 10. A 400×100 logo with a logo
 					 // height of 150 gives xScale 1.5 and a width of 600. On a 480-wide screen
 					 // xScale becomes 470/600 ≈ 0.78, giving about 117×470.
 					 Bitmap bMap = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath()+"/"+ad.getLogoFilename());
 					 int orgWidth=bMap.getWidth();
 					 int orgHeight=bMap.getHeight();
 					 int lheight=ad.getLogoHeight();
					 float xScale = (float)lheight / orgHeight;
					 int newWidth = (int)( orgWidth * xScale );
					 int newHeight=lheight;
					 if (newWidth>(screenWidth-10)) {
						 xScale = (screenWidth-10.0f) / newWidth;
						 newHeight = (int)( newHeight * xScale );
						 newWidth=screenWidth-10;
						 ad.GOLog("adjustView: new logo width wider than screen. newWidth="+newWidth+", screenWidth="+screenWidth+", xScale="+xScale+", newHeight="+newHeight+", newWidth="+newWidth);
					 }

					 ad.GOLog("adjustView: orgWidth="+orgWidth+", orgHeight="+orgHeight+", logoHeight="+newHeight+", newWidth="+newWidth);
 					 theImage.setImageBitmap(bMap);
 					 theImage.setBackgroundColor(Color.parseColor(ad.getLogoBackgroundColorWithAlpha()));
 					 theImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
 					 FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(newWidth, newHeight);
	 				 theImage.setLayoutParams(lp2);
	 				 theImage.setAdjustViewBounds(true);
 					 curPage.addView(theImage);
 				 }
 			 }
 			 catch (Exception e) {
 			 }
 			 // triple tap on the logo opens the access key dialog
 			 theImage.setOnTouchListener(new View.OnTouchListener() {
 				 Dialog dl;
 				 int numTaps=0;
 				 long lastTime=0;
 				 EditText keyField;
 				 public boolean onTouch(View v, MotionEvent event) {
 					 if (event.getAction()==MotionEvent.ACTION_DOWN) {
 						 long eTime = event.getEventTime();
 						 long diff = eTime-lastTime;
 						 if (diff>1000) {
 							 numTaps=0;
 						 }
 						 numTaps++;
 						 lastTime=eTime;
 						 ad.GOLog("Main: Taps = "+numTaps);
 						 if (numTaps==3) {
 							 try {
	 							 dl = new Dialog(MainGORequest.this);
	 							 dl.setTitle("Enter Key");
	 							 dl.setContentView(R.layout.key_dialog);
	 							 keyField=(EditText)dl.findViewById(R.id.keyfield);
	 							 keyField.setText(ad.getAccessKey());
	 					  		 Button ok = (Button)dl.findViewById(R.id.okButton);
	 							 ok.setOnClickListener(new Button.OnClickListener() {
	 								public void onClick(View v) {
	 									String key = keyField.getText().toString();
	 									ad.GOLog("Main: New key entered");
	 									ad.setAccessKey(key);
	 									dl.dismiss();
	 									// A new access key can change which site applies, so site
	 									// information is requested again.
	 									ad.getSiteForLocation();
	 								}
	 					  		 });
	 							 dl.show();
 							 }
 							 catch (Exception e) {
 								ad.GOLog("Main: setOnTouchListener: Exception "+e.toString());
 							 }
 						 }
 					 }
 					 return(false);
 				 }
 			});
 			 
 			 //	setup buttons
 			 LinearLayout curRow=new LinearLayout(this);
 			 curRow.setLayoutParams(new LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT));
 			 curRow.setOrientation(LinearLayout.HORIZONTAL);
 			 // Each entry is a JSON object read through its "icon", "text" and "action" keys. A
 			 // bad entry is caught below, and its partly built cell is still added to the row.
 			 for (int i=0;i<buttons.length();i++) {
 				 LinearLayout iconLabelPair = new LinearLayout(this);
 				 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1.0f);
 				 lp.gravity = Gravity.CENTER_HORIZONTAL;
 				 iconLabelPair.setLayoutParams(lp);
 				 iconLabelPair.setOrientation(LinearLayout.VERTICAL);
 				 iconLabelPair.setPadding(10,10,10,5);
 				 iconLabelPair.setGravity(Gravity.CENTER_HORIZONTAL);
 				 
 				 RelativeLayout iconContainer = new RelativeLayout(this);
 				 // The 1.0f weight spreads the icon containers evenly across the row.
 				 LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(ad.getIconSize(), ad.getIconSize(),1.0f);
 				 ilp.gravity = Gravity.CENTER_HORIZONTAL;
 				 iconContainer.setLayoutParams(ilp);
 				 iconContainer.setBackgroundResource(R.drawable.rounded_corner);
 				 GradientDrawable bgShape = (GradientDrawable)iconContainer.getBackground();
 				 bgShape.setColor(Color.parseColor(ad.getIconColor()));
 				 
 				 ImageView iconView = new ImageView(this);
 				 iconView.setLayoutParams(new LayoutParams(ad.getIconSize(), ad.getIconSize()));
 				 try {
 					 JSONObject cur = buttons.getJSONObject(i);
					 String iconName= cur.getString("icon");
	 				 Bitmap bMap = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath()+"/"+iconName);
	 				 iconView.setImageBitmap(bMap);
 					 iconContainer.setClickable(true);
 					 // Only the index is kept. The listener reads ad.getButtons() again at click
 					 // time, so it resolves against the list current at that moment.
 					 iconContainer.setOnClickListener(new  iconOnClickListener(i));
 					 // Gives press feedback by holding alpha at 0.5 on down, through fillAfter,
 					 // and restoring 1.0 on up or cancel. Returning false lets the click listener
 					 // still fire.
 					 iconContainer.setOnTouchListener(new View.OnTouchListener() {
 						   public boolean onTouch(View v, MotionEvent motionEvent) {
 				                 switch (motionEvent.getAction()) {
 				                     case MotionEvent.ACTION_DOWN: {
 							                  AlphaAnimation  alpha = new AlphaAnimation(0.5F, 0.5F);
 							                  alpha.setDuration(0);
 							                  alpha.setFillAfter(true);
 							                  v.startAnimation(alpha);
 							                  break;
 				                     }
 				                     case MotionEvent.ACTION_CANCEL:
 				                     case MotionEvent.ACTION_UP: {
 							                 AlphaAnimation  alpha = new AlphaAnimation(1.0f, 1.0f);
 							                 alpha.setDuration(0);
 							                 alpha.setFillAfter(true);
 							                 v.startAnimation(alpha);
 					                         break;
 				                     }
 				                 }
 				                 return false;
 				               }
 					 			 });
 					 iconContainer.addView(iconView);
 					 iconLabelPair.addView(iconContainer);
 					 TextView buttonLabel=new TextView(this);
 					 buttonLabel.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
 					 buttonLabel.setPadding(10, 1, 10, 1);
 					 buttonLabel.setGravity(Gravity.CENTER);
 					 buttonLabel.setText(cur.getString("text"));
 					 buttonLabel.setLines(2);
 					 buttonLabel.setTextColor(Color.parseColor(ad.getIconLabelTextColor()));
 					 buttonLabel.setTypeface(null, Typeface.BOLD);
 					 buttonLabel.setBackgroundResource(R.drawable.textrounded_corner);
 					 GradientDrawable bbgShape = (GradientDrawable)buttonLabel.getBackground();
 					 bbgShape.setColor(Color.parseColor(ad.getIconLabelBackgroundColorWithAlpha()));
 					 iconLabelPair.addView(buttonLabel);
 					 
 					 // The badge size is iconSize/6 + 1, placed two sizes in from the right edge
 					 // and one size down. An iconSize of 120 gives size 21 at x = 78, y = 21.
 					 if (cur.getString("action").equals("track")) { 
 						 int badgeSize=ad.getIconSize()/6+1;
 						 int badgeX=ad.getIconSize()-(badgeSize*2);
 						 int badgeY=badgeSize;
 						 badge = new Badge(this,badgeSize);
 						 badge.setPosition(badgeX, badgeY);
 						 iconContainer.addView(badge);
 						 int numStatusChanged=helper.statusChangedCount();
 						 badge.setCount(numStatusChanged);
 					 }
 				 } catch (JSONException e) {
 				 }
 				 catch (Exception e) {
					};
 				 curRow.addView(iconLabelPair);
 				 onColumn++;
 				 // row full? start a new row, and a new page once the page is full
 				 if (onColumn==iconsPerRow) {
 					 curPage.addView(curRow);
 					 curRow=new LinearLayout(this);
 					 curRow.setLayoutParams(new LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT));
 					 curRow.setOrientation(LinearLayout.HORIZONTAL);
 					 onColumn=0;
 					 onRow++;
 					 if (onRow==rowsPerPage) {
 						 allPages.add(curPage);
 						 curPage = new LinearLayout(this);
 						 curPage.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
 						 curPage.setOrientation(LinearLayout.VERTICAL);
 						 onRow=0;
 						 needScrollBar=true;
 					 }
 				 }
 			 }
 			 // A partly filled last row is still added. A later page that received no rows has
 			 // onRow 0 and is dropped. With 6 buttons, 3 per row and rowsPerPage 3, the first page
 			 // closes after 2 rows, and the empty next page is never added.
 			 if (onColumn>0) {
 				 curPage.addView(curRow);
 				 onRow++;
 			 }
 			 if (onRow>0) {
				 allPages.add(curPage);
 			 }
 			 // Because getItemPosition returns POSITION_NONE, this notification makes the pager
 			 // discard its old page views and instantiate the new ones.
 			 theAdapter.notifyDataSetChanged();
 			 indicator.setSelectedColor(Color.parseColor(ad.getIconColor()));
 			 // The indicator is visible only if at least one page break occurred.
 			 indicator.setVisibility(needScrollBar?LinearLayout.VISIBLE:LinearLayout.GONE);
 		 }
	 }
	 
	 
	 public void onLocationChanged(Location loc) {
	 }
	 /**
	  * Progress text changes only while the startup dialog is showing.
	  */
	 public void onAddressLookup(Location loc) {
	     if (progressDialog!=null) {
	    	 messageProgressDialog("Waiting for Location");
	     }
	 }
	 public void onCityChanged(Address address) {
	     if (progressDialog!=null) {
	    	 messageProgressDialog("Retrieving site information");
	     }
	 }
	 public void onAddressChanged(Address address) {
	 }
	
	 
	 /**
	  * The progress dialog is always removed first. A visible activity shows the error and
	  * finishes on Close only if the error is fatal. A hidden activity finishes at once on a fatal
	  * error and drops a non-fatal one.
	  */
	 public void onSiteSelectError(String title, String msg, boolean fatal) {
		 final boolean isFatal=fatal;
		 removeProgressDialog();
		 if (isCurrentActivity) {
			new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(msg)
			.setCancelable(false)
			.setNeutralButton("Close", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					if (isFatal) {
						finish();
					}
				}
		 	}).show();
		 }
		 else if (fatal) {
			 finish();
		 }
	 }
	 /**
	  * Closes any PickSite already open before starting a fresh one, so only one picker is on the
	  * stack.
	  */
	 public void onSiteSelectPickSite() {
   		 try {
   			 finishActivity(PICK_SITE);
   		 }
   		 catch (Exception e) {
   		 }
		 removeProgressDialog();
		 setProgressBarIndeterminateVisibility(false);
		 Intent in = new Intent(this, PickSite.class);
		 startActivityForResult(in, PICK_SITE);
	 }
	 
	 /**
	  * The view is rebuilt here only while visible; otherwise onResume rebuilds it. The site
	  * message is shown only when the city changed, the screen is visible and the message is
	  * non-empty.
	  */
	 public void onSiteChanged(boolean cityChanged) {
   		 try {
   			 finishActivity(PICK_SITE);
   		 }
   		 catch (Exception e) {
   		 }
		 removeProgressDialog();
		 setProgressBarIndeterminateVisibility(false);
		 ad.GOLog("Main: onSiteChanged, calling adjustView");
		 if (isCurrentActivity) {
			 adjustView();
		 }
		 // notify user of new site if there is one
		 if (cityChanged && isCurrentActivity && ad.getMessage().length()>0) {
			 new AlertDialog.Builder(this)
				.setMessage(ad.getMessage())
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
					}
			 	}).show();
		 }
	 }
	 

	    /**
	     * A result from PickSite stops the following onResume from requesting site information
	     * again. A ViewIssue that returns START_NEW_ISSUE opens NewIssue.
	     */
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	       if (requestCode==PICK_SITE) {
	    	  contactServerOnResume=false;
	       }
	       if (requestCode==VIEW_ISSUE) {
	    	   if (resultCode==START_NEW_ISSUE) {
	    		   Intent in = new Intent(this, NewIssue.class);
	    		   startActivity(in);
	    	   }
	       }
	       super.onActivityResult(requestCode, resultCode, data);
	    }

	 /**
	  * Maps a button's action to an activity. "new" opens NewIssue if allowed and "track" opens
	  * TrackIssues. Any other action string is passed as the "URL" extra, with the label as
	  * "topic", to ViewIssue for a result.
	  */
	 private class iconOnClickListener implements View.OnClickListener {
		 int buttonIndex;
		 public iconOnClickListener(int i) {
			 buttonIndex=i;
		 }
		 public void onClick(View v) {
			 JSONArray buttons=ad.getButtons();
			 try {
				 JSONObject cur = buttons.getJSONObject(buttonIndex);
				 String action=cur.getString("action");
				 String title=cur.getString("text");
				 Intent in;
				 if (action.equals("new")) {
					 if (allowNewButton) {
						 in = new Intent(MainGORequest.this, NewIssue.class);
						 startActivity(in);
					 }
					 else {
			 			new AlertDialog.Builder(MainGORequest.this)
						.setTitle("Unable to Create a Request")
						.setMessage("You must enable the GPS to create a request.")
						.setCancelable(false)
						.setNeutralButton("Close", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
							}
					 	}).show();
					 }
				 }
				 else if (action.equals("track")) {
					 in = new Intent(MainGORequest.this, TrackIssues.class);
					 startActivity(in);
				 }
				 else {
	                 in = new Intent(MainGORequest.this, ViewIssue.class);
	                 in.putExtra("URL", action);
	                 in.putExtra("topic", title);
					 MainGORequest.this.startActivityForResult(in, VIEW_ISSUE);
				 }
			 } catch (JSONException e) {
			 }
			 catch (Exception e) {
			 }
		 }
	 }

	
	 /**
	  * Acts as a 15-second fallback when no fix has arrived. It tries the last known location from
	  * the passive, GPS and network providers in that order and forwards the first non-null one to
	  * the app. Each lookup's exceptions are swallowed so the next provider is still tried.
	  */
	 private class EnsureGPS extends AsyncTask<Void, Void, Void> {
			@Override
			protected void onProgressUpdate(Void... progress) {
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (ad.getGpsLocation()==null) {
					LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
					if (lm!=null) {
						try {
							Location loc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
							if (loc!=null) {
								ad.GOLog("EnsureGPS: calling onLocationChanged with Passive provider");
								ad.onLocationChanged(loc);
								return;
							}
						}
						catch (Exception e) {
						}
						try {
							Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (loc!=null) {
								ad.GOLog("EnsureGPS: calling onLocationChanged with GPS provider");
								ad.onLocationChanged(loc);
								return;
							}
						}
						catch (Exception e) {
						}
						try {
							Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if (loc!=null) {
								ad.GOLog("EnsureGPS: calling onLocationChanged with Network provider");
								ad.onLocationChanged(loc);
							}
						}
						catch (Exception e) {
						}
					}
				}
			}
			@Override
			protected Void doInBackground(Void... params) {
				// 15000 ms is 15 seconds. onDestroy may interrupt this sleep through cancel(true).
				SystemClock.sleep(15000);
				return null;
			}
		}

	  /**
	   * Serves the LinearLayout pages in allPages. Each page object is itself the view added to
	   * the pager, so isViewFromObject compares by identity. POSITION_NONE forces every page to be
	   * recreated after adjustView swaps them all. saveState returns null, so the pager restores
	   * no page state.
	   */
	  private class IconPagerAdapter extends PagerAdapter {

		    @Override
		    public int getCount() {
		      return(allPages.size());
		    }

		    @Override
		    public Object instantiateItem(View container, int position) {
		      LinearLayout curLayout=allPages.get(position);
		      ((ViewPager)container).addView(curLayout, 0);
		      return curLayout;
		    }

		    @Override
		    public void destroyItem(View container, int position, Object view) {
		      ((ViewPager)container).removeView((LinearLayout)view);
		    }

		    @Override 
			public int getItemPosition(Object object) { return POSITION_NONE; }

		    @Override
		    public boolean isViewFromObject(View view, Object object) {
		      return(view==object);
		    }

		    @Override
		    public void finishUpdate(ViewGroup container) {}

		    @Override
		    public void restoreState(Parcelable state, ClassLoader loader) {}

		    @Override
		    public Parcelable saveState() {
		      return(null);
		    }

		    @Override
		    public void startUpdate(ViewGroup container) {}
		  }

}
