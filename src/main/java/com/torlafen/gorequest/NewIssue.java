/*
 * Screen where a user builds and submits an issue report: buttons open sub-screens (comments,
 * contact, issue picker, additional info, location map), and a photo button takes a camera shot or
 * a gallery pick into one working image file. All draft data lives on the shared GORequestApp
 * object, which setFields and displayLocation read to relabel buttons and move the embedded map.
 * The issue location follows GPS callbacks until it is overridden by dragging the map or by
 * picking a geotagged gallery photo, or until it is locked through a GPS lock state of 0 (none), 2
 * (pending) or 1 (locked). Submit adds a GenerateNewTaskFragment, and its reply in restResponse
 * records the issue locally, clears the draft and shows a completion dialog that may offer a
 * Facebook share.
 */
package com.torlafen.gorequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the location, address and site listener for the app object, which is pointed at this
 * activity between onResume and onPause. It is also the RestClientInterface whose restResponse
 * handles a submission's reply.
 */
public class NewIssue extends FragmentActivity
	implements
        AdapterView.OnItemSelectedListener,
		RestClientInterface,
		GOLocationListener,
		AsyncReverseLookupInterface {

    /**
     * Application object that holds every piece of draft state; each method reads or writes it, so
     * the draft survives this activity being recreated.
     */
    public GORequestApp ad;
    private Button comButton;
    private Button contButton;
    private Button issueButton;
    private Button additionalButton;
    private Button locationButton;
    private Button photoButton;
    /**
     * The photo button's themed background, captured once after setupButton recolours it, so
     * removing a photo can put it back.
     */
    private Drawable orgPhotoBackground;
    private Button submitButton;
    private TextView commentLabel;
    /**
     * Single working image file. The camera writes here, gallery picks are copied here and video
     * thumbnails are written here, so each new photo overwrites the last one. It is deleted after
     * a successful submit.
     */
    private File photoLocation;
    /**
     * Topic whose markers were last loaded. onResume reloads markers only when the app topic
     * differs, and the initial empty value matches an empty topic, so nothing is fetched until a
     * topic is chosen.
     */
    private String lastTopic="";
    private FragmentManager fmanager;
    /**
     * Looked up again by the tag "generateNewCase" in onCreate so a submission still in flight
     * across recreation is found again; restResponse removes it and sets this to null.
     */
    private GenerateNewTaskFragment generateNewTaskFragment=null;
    /**
     * Non-null while a submission is pending. Only this null-ness is saved, and
     * onRestoreInstanceState shows a fresh dialog from it.
     */
    private ProgressDialog progressDialog=null;
    /**
     * True between onResume and onPause. Site-change and site-error dialogs are shown only while
     * it is set.
     */
    private boolean isCurrentActivity=false; 
    /**
     * Text of the completion dialog. It stays non-empty until the user answers that dialog, so a
     * recreated screen shows the dialog again.
     */
    private String submittedMessage="";
    /**
     * True only when the reply carried all six Facebook fields and the share dialog can be
     * presented.
     */
    private boolean enableFBFeed;
    private Bundle fbShareParams;
    /**
     * Facebook lifecycle helper; each lifecycle method here forwards to it so a pending share
     * dialog's result can be matched.
     */
    private UiLifecycleHelper uiHelper;
    

    /**
     * Request codes for startActivityForResult. onActivityResult treats 4, 7 and 8 as photo or
     * video results and every other code as a form screen returning.
     */
    private static final int CHANGE_COMMENTS=1;
    private static final int CHANGE_CONTACT=2;
    private static final int CHANGE_ISSUE=3;
    private static final int CHANGE_PHOTO_CAMERA=4;
    private static final int CHANGE_LOCATION=5;
    private static final int CHANGE_ADDITIONALINFO=6;
    private static final int CHANGE_PHOTO_GALLERY=7;
    private static final int CHANGE_VIDEO_CAMERA=8;

    GoogleMap supportMap;

  	@Override
	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
  		
  	    // The helper gets the saved state so a share dialog pending before recreation can still be
  	    // tracked.
  	    uiHelper = new UiLifecycleHelper(this, null);
  	    uiHelper.onCreate(savedInstanceState);

        ad =  (GORequestApp) getApplication();
        ad.GOLog("New: onCreate");
        ad.setTitleColor(this);
    	setContentView(R.layout.new_issue);
    	
    	// Fixed file name, so there is only ever one draft photo on disk.
    	photoLocation = new File(ad.getAppDirectory(), "gorequestimage.jpg");

    	comButton = ((Button) findViewById(R.id.commentButton));
    	// Buttons that open another screen get a chevron (true); the photo and submit buttons pass
    	// false.
    	setupButton(comButton,true);
    	comButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(NewIssue.this, Comments.class);
            	startActivityForResult(intent, CHANGE_COMMENTS);
            }
        });
       	
    	contButton = ((Button) findViewById(R.id.contactButton));
    	setupButton(contButton,true);
    	contButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(NewIssue.this, Contact.class);
            	startActivityForResult(intent, CHANGE_CONTACT);
            }
        });

    	issueButton = ((Button) findViewById(R.id.issueButton));
    	setupButton(issueButton,true);
    	issueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(NewIssue.this, IssuePicker.class);
            	startActivityForResult(intent, CHANGE_ISSUE);
            }
        });
    	
    	additionalButton = ((Button) findViewById(R.id.additionalButton));
    	setupButton(additionalButton,true);
    	additionalButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(NewIssue.this, AdditionalInfo.class);
            	startActivityForResult(intent, CHANGE_ADDITIONALINFO);
            }
        });
 
    	locationButton = ((Button) findViewById(R.id.locationButton));
    	setupButton(locationButton,true);
       	locationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent = new Intent(NewIssue.this, LocationMap.class);
            	startActivityForResult(intent, CHANGE_LOCATION);
            }
        });
    	
    	photoButton = ((Button) findViewById(R.id.photoButton));
    	setupButton(photoButton,false);
    	orgPhotoBackground = photoButton.getBackground();
    	photoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	ad.GOLog("New: Photo onClick");
        		new AlertDialog.Builder(NewIssue.this)
        			.setTitle("Photo Source")
        			.setMessage("Use camera or pick photo from gallery?")
        			.setPositiveButton("Camera", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dlg, int which) {
        					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        					// EXTRA_OUTPUT makes the camera write the full-size image into
        					// photoLocation. When a camera returns only a small bitmap in the
        					// "data" extra instead, onActivityResult falls back to that.
        					Uri curUri = Uri.fromFile(photoLocation);
        					photoLocation.canWrite();
        					intent.putExtra(MediaStore.EXTRA_OUTPUT,curUri);
        	        		startActivityForResult(intent, CHANGE_PHOTO_CAMERA);
        				}
        			})
        			.setNegativeButton("Gallery", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dlg, int which) {
        					// Gallery pick of any image type; onActivityResult resolves the
        					// returned content URI to a file path and copies that file.
        					Intent intent = new Intent(Intent.ACTION_PICK);
        					intent.setType("image/*");
        	        		startActivityForResult(intent, CHANGE_PHOTO_GALLERY);
        				}
        			})
        		.show();

            } 
        });
    	
    	// The preview drawable is not kept across recreation (for example rotation), so it is
    	// rebuilt here from the saved photo metadata.
    	if (ad.isHasPhoto()) {
	        BitmapFactory.Options opt = new BitmapFactory.Options();
	        // Sample size that onActivityResult computed for the button, so the decode works at
	        // 1/n resolution instead of full size.
	        opt.inSampleSize = ad.getPhotoButtonSampleSize();
	        
	        Bitmap bm =  BitmapFactory.decodeFile(photoLocation.toString(),opt);
	        bm = ad.rotateBitmap(bm,ad.getPhotoExifOrientation());
		  	float scale = getResources().getDisplayMetrics().density;
		  	int buttonW, buttonH;
		  	// The button target is 100x120 dp in portrait and 105x125 dp in landscape, which is
		  	// 200x240 px at density 2.0.
		  	if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
		  		buttonW = (int) (105 * scale);
		  		buttonH = (int) (125 * scale);
		  	} else {
		  		buttonW = (int) (100 * scale);
		  		buttonH = (int) (120 * scale);
		  	}
	        int newWidth = bm.getWidth();
			int newHeight = bm.getHeight();
			// Only an image larger than the button in some dimension is scaled. A portrait-shaped
			// image is fitted to the button width and any other shape to the button height.
			// Example, density 2 in portrait (200x240 px): a 400x600 image gives 200/400 = 0.5, so
			// it becomes 200x300; a 600x400 image gives 240/400 = 0.6, so it becomes 360x240.
			if (newWidth > buttonW || newHeight > buttonH) {
				float bScale;
				if (newWidth < newHeight) {
					bScale = ((float) buttonW) / newWidth;
				} else {
					bScale = ((float) buttonH) / newHeight;
				}	
				Matrix matrix = new Matrix(); // CREATE A MATRIX FOR THE MANIPULATION
				matrix.postScale(bScale, bScale); // RESIZE THE BIT MAP
				// The scaled copy keeps DENSITY_NONE, so the copy is drawn at its pixel size
				// without density scaling.
				bm.setDensity(Bitmap.DENSITY_NONE);
		        bm = Bitmap.createBitmap(bm, 0, 0, newWidth, newHeight, matrix, true);
			}
	        
			BitmapDrawable drawable = new BitmapDrawable(null, bm);
			// TOP gravity anchors the bitmap to the top of the button instead of stretching it to
			// fill the background.
			drawable.setGravity(Gravity.TOP);
		    photoButton.setBackgroundDrawable(drawable);
    	}

    	fmanager = getSupportFragmentManager();
		// Non-null only when a submission was started before this activity was recreated.
		generateNewTaskFragment = (GenerateNewTaskFragment) fmanager.findFragmentByTag("generateNewCase");

    	Fragment fragment = fmanager.findFragmentById(R.id.map);
		SupportMapFragment supportmapfragment = (SupportMapFragment) fragment;
		// The map comes from the layout's SupportMapFragment; marker loading, camera moves and the
		// move listener all use this one instance.
		supportMap = supportmapfragment.getMap();
		
		// Debounce: each camera change cancels the pending timer and schedules MapMoved 2000 ms
		// later, so only a position held for 2 s is processed. The TimerTask runs on the timer's
		// own thread, so MapMoved posts to the UI thread. The moveCamera calls in displayLocation
		// also fire this listener.
		supportMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
	    {
	        @Override
	        public void onCameraChange(CameraPosition position)
	        {
	          ad.GOLog("NewIssue: onCameraChange: Map Moved - " + position.toString() );
	          if (mapMoveTimer != null) {
	        	  mapMoveTimer.cancel();
	        	  mapMoveTimer.purge();
	          }
	          mapMoveTimer = new Timer();
	          mapMoveTimer.schedule( 
	        		  new TimerTask( ) {
	        			  public void run( ) {
	        				  MapMoved();
	        			  }
	        		  }, 2000 );
	        }
	    });
		
		// Returning true consumes the click, so the map skips its default marker handling and only
		// the info window with the topic and location snippet opens.
		supportMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
		    
		    @Override
		    public boolean onMarkerClick(Marker marker) {
	    		marker.showInfoWindow();
		        return true;
		    }});
		
		
		submitButton = ((Button) findViewById(R.id.submitButton));
		setupButton(submitButton,false);
		submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// requiredFieldsNotEntered returns a message naming the missing fields; any
            	// non-empty message blocks the submit.
            	String errors = ad.requiredFieldsNotEntered();
            	if (errors.length() > 0 ) {
            		new AlertDialog.Builder(NewIssue.this)
        			.setTitle("Fields Required" )
        			.setMessage(errors)
        			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dlg, int which) {
        				}
        			})
        			.show();
            		return;
            	}

            	// The progress dialog is shown before the fragment starts; restResponse dismisses
            	// it and removes the fragment under the same "generateNewCase" tag that onCreate
            	// looks for.
            	displayProgressDialog();
            	generateNewTaskFragment = GenerateNewTaskFragment.newInstance(ad.isHasPhoto(), photoLocation.toString(), ad.getPhotoOrgWidth(), ad.getPhotoOrgHeight(), ad.getPhotoExifOrientation(),ad.getVideoFileName());
            	fmanager.beginTransaction().add(generateNewTaskFragment, "generateNewCase").commit();
           }
        });                      
    }
    
   /**
    * Recolours a button whose background is a StateListDrawable with GradientDrawable children at
    * indexes 0 and 2. Index 2 gets the button colour; index 0 gets the same colour at half alpha
    * by turning "#RRGGBB" into "#80RRGGBB". For example "#3366CC" becomes "#803366CC". That
    * rewrite expects the six-digit colour form.
    */
   private void setupButton(Button curButton, boolean addChevron) {
	   curButton.setTextColor(Color.parseColor(ad.getButtonTextColor()));
	   
	   StateListDrawable bgShape = (StateListDrawable) curButton.getBackground();   
	   DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) bgShape.getConstantState();
	   Drawable[] children = dcs.getChildren();
	   GradientDrawable target = (GradientDrawable) children[2];
	   target.setColor(Color.parseColor(ad.getButtonColor()));
	   target.setStroke(2,Color.parseColor(ad.getButtonBorderColor()));
	   GradientDrawable target1 = (GradientDrawable) children[0];
	   target1.setColor(Color.parseColor(ad.getButtonColor().replace("#", "#80")));
	   target1.setStroke(2,Color.parseColor(ad.getButtonBorderColor()));

	   if (addChevron) {
			// Draws a ">" shape from (0,0) to (5,5) to (0,10) in a 5x10 viewport, stroked 3 px
			// wide in the text colour, and places it as the button's right-hand drawable.
			Path p = new Path();  
			p.moveTo(0, 0);  
			p.lineTo(5, 5);
			p.lineTo(0, 10);
			ShapeDrawable sd = new ShapeDrawable(new PathShape(p, 5, 10));  
			sd.setIntrinsicHeight(10);
			sd.setIntrinsicWidth(5);

			sd.getPaint().setStrokeWidth(3);
			sd.getPaint().setColor(Color.parseColor(ad.getButtonTextColor()));
			sd.getPaint().setStyle(Paint.Style.STROKE);
			curButton.setCompoundDrawablesWithIntrinsicBounds(null, null, sd,null);
	   }

	}
 
    /**
     * Replaced on every camera change and cancelled in onDestroy.
     */
    private Timer mapMoveTimer;

    /**
     * Reads the map centre and rejects it when its latitude is below 15.0 or when no issue
     * location exists yet. A centre less than 2 metres from the issue location is also ignored, so
     * the camera move displayLocation makes to that same location does not count as a manual
     * override. Example: 1.5 m away is ignored, 2 m is processed.
     */
    private Runnable MapMovedUIThread = new Runnable() {
        public void run() {
        	LatLng curPos = supportMap.getCameraPosition().target;
        	Location curLocation = new Location("Lookup");
        	curLocation.setLongitude(curPos.longitude);
        	curLocation.setLatitude(curPos.latitude);
        	if (curPos.latitude < 15.0 ) {
        		ad.GOLog("MapMovedUIThread: INVALID new location = " + curLocation.toString() + ", ignoring." );
        	} else if (ad.getIssueLocation() == null) {
        		ad.GOLog("MapMovedUIThread: ISSUE LOCATION IS NULL, location = " + curLocation.toString() + ", ignoring." );
        	} else {
        		float distFromCur = 0;
        		if (ad.getIssueLocation() == null) {
        			distFromCur = 0;
        		} else {
        			distFromCur = curLocation.distanceTo(ad.getIssueLocation());
        		}
        		ad.GOLog("MapMovedUIThread: new location = " + curLocation.toString() + ", distance from Issue Location " + distFromCur);
        		if ( ad.getIssueLocation() == null || distFromCur >= 2 ) {
        			// If the map is a little bit different, don't bother reprocessing.
            		curLocation.setAccuracy(0);
            		curLocation.setTime(System.currentTimeMillis());
            		ad.GOLog("NewIssue: MapMovedUIThread: set lastLocation to " + curLocation.toString() );    		
            		// Location updates are dropped under the same condition onResume used to add
            		// them, so a locked or already overridden state is left untouched.
            		if(!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
            			ad.GOLog("NewIssue: MapMovedUIThread: no longer need GPS updates");
						ad.removeLocationNotification(NewIssue.this);
						ad.requireLocationUpdate(false);
            		}
        			ad.setLocationOverridden(true);
            		ad.setIssueLocation(curLocation);
            		// The reverse lookup reports back through updateLocation, which sets the issue
            		// address and redraws the location button.
            		new AsyncReverseLookup(getBaseContext(),ad,NewIssue.this,curLocation);
        		}
        	}
        }
    };
              
    /**
     * Called from the Timer thread; the map and views may only be touched on the UI thread.
     */
    private void MapMoved() {
    	runOnUiThread(MapMovedUIThread);
    }

    private void displayProgressDialog() {
        progressDialog =  ProgressDialog.show(NewIssue.this, "", "Sending information.\nPlease wait...", true);
    }
 
    /**
     * Registers this screen with the app. If the location is neither overridden nor locked, it
     * subscribes to GPS and copies the latest GPS address and location into the issue. It then
     * refreshes every field.
     */
    public void onResume () {
    	super.onResume();
	    uiHelper.onResume();
	    
    	ad.GOLog("New: onResume");
    	isCurrentActivity=true;
		ad.setNewIssueActivity(NewIssue.this);
		
		if(!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
	    	ad.addLocationNotification(NewIssue.this);
	    	ad.requireLocationUpdate(true);
	    	ad.setIssueAddress(ad.getGpsAddress());
	    	ad.setIssueLocation(ad.getGpsLocation());
		}

		setFields();

	    // The flag is set before the dialog opens and is kept on the app object, so the disclaimer
	    // appears at most once while that flag stays set.
	    if (!ad.isDisplayedDisclaimer() && ad.getDisclaimer().length() > 0) {
	    	ad.setDisplayedDisclaimer(true);
			new AlertDialog.Builder(NewIssue.this)
			.setMessage(ad.getDisclaimer() )
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
				}
			})
			.show();
	    }
	    
        // Markers are refetched only when the topic changed, for example after returning from the
        // issue picker.
        if(!lastTopic.equals(ad.getTopic())) {
            sameRequests();
        }
    }

   public void onDestroy () {
    	ad.GOLog("New: onDestroy");
    	// A pending map lookup must not run on the destroyed screen
    	if (mapMoveTimer != null)
    		mapMoveTimer.cancel();
    	super.onDestroy();
    	uiHelper.onDestroy();
    }
 
    /**
     * Mirrors onResume. saveData persists the draft each time the screen leaves the foreground,
     * and GPS updates are released only under the same condition they were requested.
     */
    public void onPause () {
    	ad.GOLog("New: onPause");
    	isCurrentActivity=false;
		ad.setNewIssueActivity(null);
		ad.saveData();
		if(!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
			ad.removeLocationNotification(NewIssue.this);
			ad.requireLocationUpdate(false);
		}
    	super.onPause();
    	uiHelper.onPause();
     }
    
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    	uiHelper.onSaveInstanceState(savedInstanceState);

    	
    	// Only whether a dialog existed is stored; a ProgressDialog cannot be parcelled, so a new
    	// one is shown on restore.
    	savedInstanceState.putBoolean("progressDialog", (progressDialog != null) );
    	savedInstanceState.putString("submittedMessage", submittedMessage );
    	savedInstanceState.putBoolean("enableFBFeed", enableFBFeed );
    	// fbShareParams is null until a submission succeeds; putBundle stores that null too.
    	savedInstanceState.putBundle("fbShareParams", fbShareParams );
     }
    
    /**
     * Runs after onCreate and before onResume, so the fields and any pending dialogs are restored
     * before onResume refreshes everything again.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
        	setFields();
        	
        	if(savedInstanceState.getBoolean("progressDialog")) {
            	displayProgressDialog();
            }

        	submittedMessage = savedInstanceState.getString("submittedMessage");
        	enableFBFeed =savedInstanceState.getBoolean("enableFBFeed");
        	fbShareParams = savedInstanceState.getBundle("fbShareParams");
        	
            // onSaveInstanceState always stores a string, initially empty, so a non-empty value
            // means the completion dialog had not been answered.
            if (submittedMessage.length() > 0) {
            	displaySubmittedMessage();
            }
    	}

        super.onRestoreInstanceState(savedInstanceState);
    }
    
    public void restResponse(JSONObject ret) {
    	ad.GOLog("New: back from rest with:" + ret.toString());
		// commitAllowingStateLoss lets the removal go through even when the reply arrives after
		// the activity state was saved, such as while it is in the background.
		fmanager.beginTransaction().remove(generateNewTaskFragment).commitAllowingStateLoss();
		generateNewTaskFragment = null;
		// The dialog may be missing or detached after recreation, so any failure to dismiss it is
		// ignored.
		try {
			progressDialog.dismiss();
		} catch (Exception ex) {}
		progressDialog=null;		
		// Defaults to 1, so a reply without an "error" field is treated as a failure.
		int err=1;
		try {
			err = ret.getInt("error");
		} catch (JSONException e) {}

		if (err == 0) {
			ad.resetGOLog();
			String displayId = "unknown";
			String url = "";
			String site = "";
			String status = "";
			String thumbnailFilename="";

			// Each reply field is optional; a missing one keeps its default, such as the id
			// "unknown".
			try {
				displayId = ret.getString("displayId");
			} catch (JSONException e) {}
			try {
				url = ret.getString("url");
			} catch (JSONException e) {}
			try {
				site = ret.getString("site");
			} catch (JSONException e) {}
			try {
				status = ret.getString("status");
			} catch (JSONException e) {}
			
			if(ad.isHasPhoto()) {
				try {
					// Thumbnail sample size targets about 90x110. Example: a 3000x4000 photo gives
					// 33 and 36, so it is decoded at 1/33, about 90x121. The PNG format ignores
					// the quality argument of 10.
					int wFactor = ad.getPhotoOrgWidth() / 90;
					int hFactor = ad.getPhotoOrgHeight() / 110;
					int sampleSize = Math.min(wFactor,hFactor);
					BitmapFactory.Options opt = new BitmapFactory.Options();
			        opt.inSampleSize = sampleSize;
					Bitmap bm =  BitmapFactory.decodeFile(photoLocation.toString(),opt);
					bm = ad.rotateBitmap(bm,ad.getPhotoExifOrientation());
					// The thumbnail file name embeds the display id, so each saved issue gets its
					// own private file; with no id it is "gorequestunknown.png".
					thumbnailFilename = "gorequest" + displayId + ".png";
					
					FileOutputStream out = openFileOutput(thumbnailFilename, Context.MODE_PRIVATE);
					bm.compress(Bitmap.CompressFormat.PNG, 10, out);
					out.flush();
					out.close();
				} catch (IOException ex) {
					ad.GOLog("New: restResponse: Unable to make thumbnail image, exception: " + ex.toString());
				}

			}

			// The issue is recorded in the local ExistingIssues store with today's date in M/d/yy
			// form and the thumbnail name, which stays empty when there was no photo or the
			// thumbnail failed.
			String curDate = DateFormat.format("M/d/yy", new Date()).toString();
			ExistingIssues existingIssues = new ExistingIssues(this);
			existingIssues.insert(displayId,url, site, status, ad.getTopic(), curDate, ad.getIssueAddress(),thumbnailFilename);
			existingIssues.close();

			// Clears the draft for the next report: the topic unless the user chose to remember
			// it, the location override, the GPS lock, the description, the photo metadata and the
			// working photo file.
			if (!ad.isRememberTopic() ) {
				ad.setTopic("");
				ad.setTopicRow(0);
			}
			if (ad.isLocationOverridden()) {
				ad.setLocationOverridden(false);
			}
			ad.setGPSLocked(0);
			ad.setDescription("");
			ad.saveData();

			ad.setHasPhoto(false);
			ad.setVideoFileName("");
			ad.setPhotoOrgWidth(0);
			ad.setPhotoOrgHeight(0);
			ad.setPhotoExifOrientation(0);
			ad.setPhotoButtonSampleSize(0);
			photoLocation.delete();

			// Every additional field is kept as a key but its value is blanked.
			Map<String, String> allAdditionalFields = ad.getAllAdditionalFields();
			for (Map.Entry<String, String> entry : allAdditionalFields.entrySet()) {
				ad.setAdditionalField(entry.getKey(), "");
			}
			String extraMsg=null;
			try {
				extraMsg = ret.getString("msg");
			} catch (JSONException e) {}
			// Server text uses "|" as a line separator; for example "Thanks|Ref 12" shows on two
			// lines. Without a "msg" field the issue number is shown.
			if (extraMsg == null || extraMsg.length() == 0) {
				submittedMessage = "Your issue number is " + displayId;
			} else {
				submittedMessage = extraMsg.replace("|","\n");
			}
			
			enableFBFeed = false;
			// Any missing Facebook field throws before enableFBFeed is set, so sharing is offered
			// only when all six fields exist and the share dialog can be presented.
			try {
				fbShareParams = new Bundle();
	    		fbShareParams.putString("name", ret.getString("fbName"));
	    		fbShareParams.putString("caption", ret.getString("fbCaption"));
	    		fbShareParams.putString("description", ret.getString("fbDescription"));
	    		fbShareParams.putString("picture", ret.getString("fbPicture"));
	    		fbShareParams.putString("link", ret.getString("fbLink"));
	    		fbShareParams.putString("shareMsg", ret.getString("fbShareMsg"));
	    		
                if (FacebookDialog.canPresentShareDialog(getApplicationContext(), 
                        FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                	enableFBFeed=true;
                } 
			} catch (JSONException e) {
				ad.GOLog(e.toString());
			}
			displaySubmittedMessage();

		} else {
			String errorStr = "Network error";
			try {
				errorStr = ret.getString("errorStr");
			} catch (JSONException e) {}

			new AlertDialog.Builder(NewIssue.this)
			.setTitle("Issue Submission Error")
			.setMessage("Your issue could not be submitted. \n" + errorStr)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
				}
			})
			.show();
	    }
   }
    
    /**
     * Records the topic first so repeated resumes don't refetch, and clears old markers even when
     * the topic is now empty.
     */
    private void sameRequests() {
        lastTopic=ad.getTopic();
        supportMap.clear();
        
        if (ad.getTopic().length() == 0) {
            return;
        }
          	
        String url;
		try {
			// The topic is URL-encoded as the classificationText query value.
			url = ad.getBaseURL()
			 + "?cmd=samerequests&classificationText="
			 + URLEncoder.encode(ad.getTopic(),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
    	
    	RestClient rest = new RestClient();
    	rest.connect(url,new RestClientInterface() {
        	public void GOLog( String msg ) {ad.GOLog(msg);}
        	// Each result's "locationCoord" holds "longitude,latitude", so index 1 is the
        	// latitude. Example "-122.4,37.8" gives LatLng(37.8, -122.4). A JSON error stops the
        	// loop, and markers added so far stay on the map.
        	public void restResponse(JSONObject ret) {
		        try {
		        	JSONArray results = ret.getJSONArray("results");
		    		
			        for (int i=0;i < results.length();i++) {
			        	JSONObject curItem = results.getJSONObject(i);
				        String location = curItem.getString("location");
				        String[] locParts = curItem.getString("locationCoord").split(",");

            			supportMap.addMarker(new MarkerOptions()
			        	.position(new LatLng(Double.parseDouble(locParts[1]),Double.parseDouble(locParts[0])))
			        	.title(ad.getTopic())
			        	.snippet(location)
			        	.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW)));
			        	
			        }
		        } catch (JSONException e) {}	        
		    }	
    	});     


        
    }

    /**
     * Shows the submitted text. When sharing is enabled it asks Yes or No; otherwise it shows a
     * single OK. Each button clears submittedMessage first so the dialog is not restored again.
     */
    private void displaySubmittedMessage() {	
	    AlertDialog.Builder builder = new AlertDialog.Builder(NewIssue.this)
		.setTitle("Issue Submitted");
	    if (enableFBFeed) {
			String shareMsg = fbShareParams.getString("shareMsg");
			if (shareMsg.length() == 0) {
				// A server that sends an empty share prompt gets a default question naming the
				// app.
				shareMsg = "Post to your Facebook News Feed that you used " + ad.getAppName();
			}
	    	builder.setMessage(submittedMessage + "\n\n" + shareMsg + "?" );
	    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dlg, int which) {
    				submittedMessage="";
    			    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(NewIssue.this)
            		.setName(fbShareParams.getString("name"))
            		.setApplicationName(ad.getAppName())
            		.setCaption(fbShareParams.getString("caption"))
            		.setDescription(fbShareParams.getString("description"))
            		.setPicture(fbShareParams.getString("picture"))
            		.setLink(fbShareParams.getString("link"))
            		.build();
    			    // The pending call is tracked so its outcome reaches onActivityResult; the
    			    // activity finishes there only on success, and an error shows a dialog and
    			    // leaves it open.
    			    uiHelper.trackPendingDialogCall(shareDialog.present());
    			}
    		});
	    	builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dlg, int which) {
    				submittedMessage="";
    				// Declining or acknowledging closes the screen; the draft was already cleared
    				// in restResponse.
    				finish();
    			}
    		});	    	
	    } else {
	    	builder.setMessage(submittedMessage);
			builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
    				submittedMessage="";
    				finish();
				}
			});
	    	
	    }
	    builder.show();
    }
    
    public void onActivityResult(final int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		//Return back from Facebook
	    uiHelper.onActivityResult(reqCode, resultCode, data, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	        	ad.GOLog(String.format("NewIssue: onActivityResult: Facebook Error: %s", error.toString()));
	        	new AlertDialog.Builder(NewIssue.this)
			    .setTitle("Error Posting to Facebook")
			    .setMessage(error.toString())
				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
					}
				})
				.show();
	        }
	
	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	        	ad.GOLog("NewIssue: onActivityResult: Facebook Success");
	            finish();
	        }
	    });
		 
		// Form screens (comments, contact, issue, location, additional info) all take this branch
		// whatever their result code, then refresh the location state and every field.
		if (reqCode != CHANGE_PHOTO_CAMERA && reqCode != CHANGE_PHOTO_GALLERY && reqCode != CHANGE_VIDEO_CAMERA) {
			// Coming back from the map with a manual location set means GPS notifications are no
			// longer wanted.
			if (reqCode == CHANGE_LOCATION && ad.isLocationOverridden()) {
	        	ad.removeLocationNotification(this);
			}

        	if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1  && ad.getGpsLocation() != null) {
        		ad.setIssueAddress(ad.getGpsAddress());
        		ad.setIssueLocation(ad.getGpsLocation());
        		// A pending lock (2) becomes locked (1) once the reading is accurate enough; a
        		// lower accuracy value is better. Example: needing 20 m, a 15 m reading locks and
        		// 30 m stays pending.
        		if (ad.getGPSLocked() == 2 && ad.getGpsLocation().getAccuracy() <= ad.getLockGPSAccuracy() ) {
        			ad.GOLog("New: onActivityResult: Accuracy good (got: " + ad.getGpsLocation().getAccuracy() + ", needed: " + ad.getLockGPSAccuracy() + "), lock GPS.");
        			ad.removeLocationNotification(this);
        			ad.requireLocationUpdate(false);
        			ad.setGPSLocked(1);
        		}
        	} 
		    setFields();
		} else if (resultCode != Activity.RESULT_OK) {
        	if (ad.isHasPhoto() ) {
        		new AlertDialog.Builder(this)
				.setTitle("Remove Photo?")
				.setMessage("Do you want to remove the Previous photo?.")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dlg, int which) { 
            	    	ad.setHasPhoto(false);
            	    	ad.setVideoFileName("");
            	    	ad.setPhotoOrgWidth(0);
            			ad.setPhotoOrgHeight(0);
            			ad.setPhotoExifOrientation(0);
            			ad.setPhotoButtonSampleSize(0);
            			photoButton.setBackgroundDrawable(null);
            			photoButton.setText("Add Photo");
            		 	photoButton.setBackgroundDrawable(orgPhotoBackground);
            		 	// If the GPS had been locked to the removed photo's reading, updates are
            		 	// requested again and the issue follows GPS. The lock state always returns
            		 	// to 0 unless the location was overridden.
            		 	if (!ad.isLocationOverridden() ) {
            		 		if (ad.getGPSLocked() == 1) {
                    			ad.GOLog("New: onActivityResult: user removed photo and gps was locked so reenable gps");
            		 			ad.addLocationNotification(NewIssue.this);
            		 			ad.requireLocationUpdate(true);
                    			ad.setIssueAddress(ad.getGpsAddress());
                    			ad.setIssueLocation(ad.getGpsLocation());
            		 		}
        					ad.setGPSLocked(0);
            		 	}
            		 	setFields();
					}
				})
				.setNeutralButton("No", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dlg, int which) {
					}
				})
			.show();
        	}

		} else {
		    // Video result: the content URI is resolved to a file path through the DATA column. A
		    // JPEG thumbnail is written into photoLocation, so the remaining steps treat it like a
		    // photo.
		    if (reqCode == CHANGE_VIDEO_CAMERA) {
		    	ad.GOLog("Video stored to: " + data.getData().toString());
				Uri selectedImage = data.getData();
				String[] projection = { MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media._ID, MediaStore.Video.VideoColumns.MIME_TYPE };
				Cursor cursor = this.getContentResolver().query(selectedImage, projection, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(projection[0]);
				String videoPath = cursor.getString(columnIndex);
				ad.setVideoFileName(videoPath); 
				
				Bitmap bitmapThumb=ThumbnailUtils.createVideoThumbnail(videoPath,MediaStore.Images.Thumbnails.MINI_KIND);
				try {
					FileOutputStream out = new FileOutputStream(photoLocation.toString());
					bitmapThumb.compress(Bitmap.CompressFormat.JPEG, 10, out);
					out.flush();
					out.close();		
				} catch (Exception ex) {
					ad.GOLog("Exception: " + ex);
				}
				
				cursor.close();
		    	
		    } else {
		    	// Any non-video result clears the video name so a new photo replaces an earlier
		    	// video.
		    	ad.setVideoFileName(""); 
		    }

			if(reqCode == CHANGE_PHOTO_GALLERY) {
				ad.GOLog("New: onActivityResult: back from selecting photo from gallery");
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String path = cursor.getString(columnIndex);
				cursor.close();
				// The picked file is copied byte for byte into photoLocation, and
				// try-with-resources closes both channels.
				try (FileChannel src = new FileInputStream(new File(path)).getChannel();
						FileChannel dst = new FileOutputStream(photoLocation).getChannel()) {
					dst.transferFrom(src, 0, src.size());
				} catch (Exception ex) {
					ad.GOLog("New: onActivityResult: Exception copying file:" + ex);
					// The working file doesn't hold the picked image, so it isn't taken as the photo
					return;
				}
						
				// Get exif from the gallery photo
				try {
				    // EXIF is read from the original gallery file. All four GPS tags are needed;
				    // "N" and "E" keep the sign and any other reference negates it, so an "S"
				    // latitude becomes negative.
				    ExifInterface exifInterface = new ExifInterface(path);
				    String latStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
				    String latRefStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
				    String lngStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
				    String lngRefStr = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
				    if (latStr == null || latRefStr == null || lngStr == null || lngRefStr == null) {
						ad.GOLog("New onActivityResult: Gallery photo does not have gps coordinates");
				    } else {
				    	Float lat;
				    	if (latRefStr.equals("N")) {
				    		lat = convertToDegree(latStr);
				    	} else {
				    		lat = 0f - convertToDegree(latStr);
				    	}

				    	Float lng;
				    	if (lngRefStr.equals("E")) {
				    		lng = convertToDegree(lngStr);
				    	} else {
				    		lng = 0f - convertToDegree(lngStr);
				    	}
	
				    	Location curLocation = new Location("Lookup");
				    	curLocation.setLongitude(lng);
				    	curLocation.setLatitude(lat);
				    	curLocation.setAccuracy(0);
				    	curLocation.setTime(System.currentTimeMillis());
						ad.GOLog("New: onActivityResult: Gallery photo has coordinates " + curLocation);
			    		// A geotagged photo counts as a manual override, so later GPS fixes no
			    		// longer move the issue location.
			    		ad.setLocationOverridden(true);
			    		ad.setIssueLocation(curLocation);
			    		new AsyncReverseLookup(getBaseContext(),ad,this,curLocation);
				    }
				} catch (Exception ex) {
					ad.GOLog("New: onActivityResult: Exception retrieving exif information:" + ex);
				}
			}

			int orgWidth=0;
	        BitmapFactory.Options opt = new BitmapFactory.Options();
	        // Only the image header is read, giving the original width and height used for the
	        // sample sizes here, in onCreate and in the restResponse thumbnail.
	        opt.inJustDecodeBounds = true;
	        try {
	        	BitmapFactory.decodeFile(photoLocation.toString(),opt);
	        	orgWidth = opt.outWidth;
	        	ad.setPhotoOrgWidth(opt.outWidth);
	        	ad.setPhotoOrgHeight(opt.outHeight);
	        } catch (Exception ex) {
	        	// Do nothing
	        }
	        
	        if (orgWidth == 0) {
				
	        	// Photo file could not be read; fall back to the bitmap returned in the intent data
	        	try {
	            	ad.GOLog("New: onActivityResult: photoLocation not set, look at data");
					// The "data" extra holds a small bitmap; it is written to photoLocation so the
					// steps that follow read the file as usual.
					if (data.hasExtra("data")) {
		            	ad.GOLog("New: onActivityResult: has data");
					    Bitmap bm = data.getParcelableExtra("data");
						FileOutputStream out = new FileOutputStream(photoLocation.toString());
						bm.compress(Bitmap.CompressFormat.JPEG, 10, out);
						out.flush();
						out.close();
			        	BitmapFactory.decodeFile(photoLocation.toString(),opt);
			        	ad.setPhotoOrgWidth(opt.outWidth);
			        	ad.setPhotoOrgHeight(opt.outHeight);
		            	ad.GOLog("New: onActivityResult: data width=" + opt.outWidth + ", height=" + opt.outHeight);
					}
	        	} catch (Exception ex) {
	        		ad.GOLog("New: onActivityResult: Exception getting data:" + ex);
	        	}
	        }
			
			// The EXIF orientation is saved so every later decode passes it to rotateBitmap; below
			// API 5 it stays 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			    PhotoOrientation photoOrientation = new PhotoOrientation(ad,photoLocation.toString());
			    ad.setPhotoExifOrientation(photoOrientation.getOrientation());
			} else {
				ad.setPhotoExifOrientation(0);
		    	ad.GOLog("NewIssue: onActivityResult: API is not sufficient to determine if needs to rotate");
			}

		  	float scale = getResources().getDisplayMetrics().density;
		  	int buttonW, buttonH;
		  	if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
		  		buttonW = (int) (105 * scale);
		  		buttonH = (int) (125 * scale);
		  	} else {
		  		buttonW = (int) (100 * scale);
		  		buttonH = (int) (120 * scale);
		  	}

	        // Integer sample size fitting the button. Example, density 2 in portrait (200x240): a
	        // 3264x2448 photo gives 16 and 10, so 10, decoding about 326x244. A photo smaller than
	        // the button gives 0, which BitmapFactory treats like 1.
	        int wFactor = ad.getPhotoOrgWidth() / buttonW;
	        int hFactor = ad.getPhotoOrgHeight() / buttonH;
	        
	        ad.setPhotoButtonSampleSize(Math.min(wFactor,hFactor));

	        BitmapFactory.Options opt1 = new BitmapFactory.Options();
	        opt1.inSampleSize = ad.getPhotoButtonSampleSize();
	        
	        ad.GOLog("NewIssue: onActivityResult: wFactor=" + wFactor + ", hFactor=" + hFactor + ",orgWidth=" + ad.getPhotoOrgWidth() + ",orgHeight=" + ad.getPhotoOrgHeight() + ",name=" + photoLocation.toString() );
	        Bitmap bm =  BitmapFactory.decodeFile(photoLocation.toString(),opt1);
	        if (bm == null) {
		    	ad.GOLog("NewIssue: onActivityResult: decodeFile = NULL");
	        } else {
	        	bm = ad.rotateBitmap(bm,ad.getPhotoExifOrientation());
		        if (bm == null) {
			    	ad.GOLog("NewIssue: onActivityResult: rotateBitmap = NULL, orientation=" + ad.getPhotoExifOrientation());
		        }
		        int newWidth = bm.getWidth();
				int newHeight = bm.getHeight();
				if (newWidth > buttonW || newHeight > buttonH) {
					float bScale;
					if (newWidth < newHeight) {
						bScale = ((float) buttonW) / newWidth;
					} else {
						bScale = ((float) buttonH) / newHeight;
					}	
					Matrix matrix = new Matrix(); // CREATE A MATRIX FOR THE MANIPULATION
					matrix.postScale(bScale, bScale); // RESIZE THE BIT MAP
					bm.setDensity(Bitmap.DENSITY_NONE);
			        bm = Bitmap.createBitmap(bm, 0, 0, newWidth, newHeight, matrix, true);
				}
		        BitmapDrawable drawable = new BitmapDrawable(null, bm);
				drawable.setGravity(Gravity.TOP);
			    photoButton.setBackgroundDrawable(drawable);
				ad.setHasPhoto(true);	 

			    // Photo taken while GPS drives the location. If accuracy is good and a lock
			    // already exists from an earlier photo, it goes back to pending and listens again
			    // so this photo gets a fresh reading; otherwise it locks now. Poor accuracy sets
			    // pending (2), which onAddressChanged or a later form return completes.
			    if (!ad.isLocationOverridden() &&  ad.getGpsLocation() != null) {
			    	ad.setIssueAddress(ad.getGpsAddress());
			    	ad.setIssueLocation(ad.getGpsLocation());
			    	// Check to see if the accuracy is met
			    	if ( ad.getGpsLocation().getAccuracy() <= ad.getLockGPSAccuracy() ) {
			    		ad.GOLog("New: onActivityResult: Back from Photo and Accuracy good (got: " + ad.getGpsLocation().getAccuracy() + ", needed: " + ad.getLockGPSAccuracy() + "), lock GPS.");
			    		if (ad.getGPSLocked() == 1) {
			    			ad.addLocationNotification(this);
			    			ad.requireLocationUpdate(true);
			    			ad.GOLog("New: onActivityResult: GPS was locked so enable GPS and wait for a good reading again.");
				    		ad.setGPSLocked(2);
			    		} else {
				    		ad.removeLocationNotification(this);
			    			ad.requireLocationUpdate(false);
			    			ad.GOLog("New: onActivityResult: Lock coordinates");
					    	ad.setGPSLocked(1);
			    		}
			    	} else {
			    		ad.GOLog("New: onActivityResult: Back from Photo and Accuracy not there yet, lock GPS when accuracy met. Need accuracy to be less than " + ad.getLockGPSAccuracy() + " but currently " + ad.getGpsLocation().getAccuracy());
			    		ad.setGPSLocked(2);
			    	}
		    	}
	        }
	    }
	}

	/**
	 * Builds Pictures/GORequest/GORequestVID_.mp4 in public external storage, creating the folder
	 * first. It returns null when the folder can't be made. The name is fixed, so each call gives
	 * the same file.
	 */
	private static File getOutputMediaFile() {
    	File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GORequest");
    	if (! mediaStorageDir.exists()){
        	if (! mediaStorageDir.mkdirs()){	        
        		return null;
        	}
        }	
    	File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "GORequestVID_" + ".mp4");
    	return mediaFile;
	}
   
	/**
	 * Converts an EXIF degrees, minutes, seconds string of three rationals to decimal degrees.
	 * Example "37/1,46/1,3000/100" gives 37 + 46/60 + 30/3600 = 37.775. A malformed string throws,
	 * which the caller's catch logs; a zero denominator yields an infinite or NaN value instead.
	 */
	private Float convertToDegree(String stringDMS){
	      Float result = null;
	      String[] DMS = stringDMS.split(",", 3);

	      String[] stringD = DMS[0].split("/", 2);
	      Double D0 = new Double(stringD[0]);
	      Double D1 = new Double(stringD[1]);
	      Double FloatD = D0/D1;

	      String[] stringM = DMS[1].split("/", 2);
	      Double M0 = new Double(stringM[0]);
	      Double M1 = new Double(stringM[1]);
	      Double FloatM = M0/M1;

	      String[] stringS = DMS[2].split("/", 2);
	      Double S0 = new Double(stringS[0]);
	      Double S1 = new Double(stringS[1]);
	      Double FloatS = S0/S1;
	     
	      result = new Float(
	    		  FloatD + (FloatM/60) + (FloatS/3600));
	     
	      return result;
	}
   
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * Relabels every button from the app state and then redraws the location. A " *" suffix marks
     * information that is still required.
     */
    private void setFields () {
    	// Set Comments label text
    	if (ad.getDescription().length() == 0 ) {
    		// In landscape with no photo, comments are marked required.
    		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE  && !ad.isHasPhoto() ) {
    			comButton.setText("Add Comments *");
    		} else {
    			comButton.setText("Add comments");
    		}
       	} else {
       		comButton.setText(ad.getDescription());
       	}

    	// With no stored contact details the placeholder is shown, starred if any of the four
    	// contact fields is required.
    	if(ad.getLastName().length() == 0 && ad.getLastEmail().length() == 0 && ad.getLastPhone().length() == 0) {
    		StringBuilder addInfo = new StringBuilder("Add contact information");
			if ( ad.getAdditionalFieldRequired("FirstName") || ad.getAdditionalFieldRequired("LastName") || ad.getAdditionalFieldRequired("Email") || ad.getAdditionalFieldRequired("Phone")) {
				addInfo.append(" *");
			}
			contButton.setText(addInfo.toString());
    	} else {
    		// Joins the details that are present with ", ", for example "Name: …, Phone: …" when
    		// there is no email. A star is added if a required one is empty.
    		String contactText="";
    		if (ad.getLastName().length() != 0) {
    			contactText = contactText + "Name: " + ad.getLastName();
       		}
    		if (ad.getLastEmail().length() != 0) {
           		if (contactText.length() != 0) {
           			contactText = contactText + ", ";
           		}
    			contactText = contactText + "Email: " + ad.getLastEmail();
       		}
    		if (ad.getLastPhone().length() != 0) {
           		if (contactText.length() != 0) {
           			contactText = contactText + ", ";
           		}
    			contactText = contactText + "Phone: " + ad.getLastPhone();
       		}
    		if ( 
    			( ( ad.getAdditionalFieldRequired("FirstName") || ad.getAdditionalFieldRequired("LastName") ) && ad.getLastName().length() == 0 ) 
    			|| ( ad.getAdditionalFieldRequired("Email") && ad.getLastEmail().length() == 0 ) 
    			|| ( ad.getAdditionalFieldRequired("Phone") && ad.getLastPhone().length() == 0 )
			) {
	    		contactText = contactText + " *";
			}
    		contButton.setText(contactText);
    	}

    	if (ad.getTopic().length() == 0) {
			issueButton.setText("Select Issue");
			additionalButton.setVisibility(View.GONE);
	    } else {
			issueButton.setText(ad.getTopic());
	    	// The additional-info button appears only for topics with parameters and stays
	    	// disabled while picklists load; onAdditionalInfoReady enables it.
	    	if (ad.topicHasParms(ad.getTopic()) ) {
		    	additionalButton.setVisibility(View.VISIBLE);
		    	additionalButton.setText(ad.getTopicAdditionalLabel(ad.getTopic()));
		    	additionalButton.setEnabled(!ad.isWaitingForPicklists());
	    	} else {
		    	additionalButton.setVisibility(View.GONE);
	    	}

	    }
    	
    	// Make sure comments not required if the photo was selected
    	if(ad.isHasPhoto()) {
    		photoButton.setText("");
    		if (commentLabel != null) {
    			commentLabel.setText("Comments");
    		}
    	} else {
    		if (commentLabel != null) {
    			commentLabel.setText("Comments *");
    		}
    	}
    	
        // Update the map and the location button text
    	displayLocation();
    }

    /**
     * Called when picklist loading completes; enables the button only once nothing is still
     * loading.
     */
    public void onAdditionalInfoReady () {
    	if (!ad.isWaitingForPicklists() ) {
   		 	additionalButton.setEnabled(true);
    	}
    }

    /**
     * Updates the map camera and the location button text. It returns true when a location is
     * still needed: the default-site case or an empty issue address.
     */
    boolean displayLocation() {
    	LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off and a single configured site, the map centres on the site's
        // default "lat,lng" and prompts for a location. A default not in exactly two parts falls
        // through to the normal display.
        if( ( lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ) && ad.getOnlySite().length() != 0) {
        	String defaultParts[] = ad.getDefaultLocation().split(",");
			if (defaultParts.length == 2) {
				ad.GOLog("displayLocation: set map to default location" );
				supportMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Float.parseFloat(defaultParts[0]),Float.parseFloat(defaultParts[1]))));
				locationButton.setText("Location *");
				return true;
			}
        }

    	String gpsRes;
		if (ad.isLocationOverridden()) {
	    	gpsRes = "Address manually set";
		} else if (ad.getGPSLocked() == 1) {
	    	gpsRes = "Using location of photo";
		} else {
			if (ad.getGpsLocation() == null) {
				gpsRes="No reading from GPS yet";
			} else if (ad.getGpsLocation().getAccuracy() == 0) {
		    	gpsRes = "";
			} else {
				// Metres to feet: a 10 m reading becomes 32.8, shown as "GPS accurate to 33 feet".
				double feetRes = ad.getGpsLocation().getAccuracy() * 3.2808339;
				gpsRes = String.format("GPS accurate to %.0f feet",feetRes);
			}
		}

		if (ad.getIssueLocation() != null) {
			ad.GOLog("displayLocation: set map to " + ad.getIssueLocation().getLatitude() + "," + ad.getIssueLocation().getLongitude() );
			supportMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(ad.getIssueLocation().getLatitude(),ad.getIssueLocation().getLongitude())));
		}
		
    	boolean waitingForGps=false;
		String lstr;
    	
    	if (ad.getIssueAddress().length() == 0 ) {
    		waitingForGps=true;
    		lstr = String.format("Location - Waiting for accurate GPS...\n%s",gpsRes);
   		} else {
    			// Shows the first comma-separated part of the address, plus the second part in
    			// portrait. Example "100 Main St, Springfield" shows "100 Main St,Springfield" in
    			// portrait and "100 Main St" in landscape.
    			String locationParts[] = ad.getIssueAddress().split(",");
        		int orientation = getResources().getConfiguration().orientation;
			    if ( locationParts.length > 1 ) {
			    	if ( orientation == Configuration.ORIENTATION_LANDSCAPE) { 
			    		lstr = String.format("%s\n%s",locationParts [0],gpsRes);
				    } else {
				    	lstr = String.format("%s,%s\n%s",locationParts [0],locationParts[1].trim(),gpsRes);
				    }
			    } else {
			    	lstr = String.format("%s\n%s",locationParts [0],gpsRes);
			    }
   		}
    	locationButton.setText(lstr);
        return waitingForGps;
	}

    /**
     * GPS fixes move the issue location only while neither overridden nor locked; the address
     * comes separately through onAddressChanged.
     */
    public void onLocationChanged(Location loc) {
		if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
	    	ad.GOLog("New: onLocationChanged: Received new location and GPS not locked.");
			ad.setIssueLocation(loc);
			displayLocation();
		} else {
	    	ad.GOLog("New: onLocationChanged: location overridden (" + ad.isLocationOverridden() +") or gps locked (" + ad.getGPSLocked() + ")");
		}
    }
    
    public void onAddressLookup(Location loc) {
    }
    
    /**
     * Completes a pending lock when the issue location's accuracy meets the threshold, copies the
     * GPS address while unlocked and not overridden, and always redraws the location.
     */
    public void onAddressChanged(Address adr) {
		if (!ad.isLocationOverridden() && ad.getGPSLocked() != 1) {
			if (ad.getGPSLocked() == 2 && ad.getIssueLocation() != null && ad.getIssueLocation().getAccuracy() <= ad.getLockGPSAccuracy() ) {
    			ad.GOLog("New: onAddressChanged: GPS Lock was Pending and received sufficient accuracy. Set GPS Locked.");
    			ad.removeLocationNotification(this);
    			ad.requireLocationUpdate(false);
    			ad.setGPSLocked(1);
			} else {
    			ad.GOLog("New: onAddressChanged: GPS was not locked (" + ad.getGPSLocked() + ")");
			}
			ad.setIssueAddress(ad.getGpsAddress());
		}
		displayLocation();
    }
    
    public void onCityChanged(Address adr) {
    	// We don't care if the new location is in a different city
    }
    
    /**
     * The notice appears only when the city really changed and this screen is in front. The
     * disclaimer is preferred over the site message as the extra text.
     */
    public void onSiteChanged( boolean cityChanged) {

    	if (cityChanged && isCurrentActivity) {
    		String msg = "City has changed and issue will now be sent to " + ad.getCityName();
    		String addlMsg = "";
    		if (ad.getDisclaimer().length() > 0 ) {
    			addlMsg = ad.getDisclaimer();
    		} else {
    			addlMsg = ad.getMessage();
    		}
    		if (addlMsg.length() > 0) {
    			msg += "\n\n" + addlMsg;
    		}
    		new AlertDialog.Builder(NewIssue.this)
    		.setMessage(msg)
    		.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dlg, int which) {
    			}
       		})
    		.show();
    	}
    }
    
    public void onSiteSelectError(String title,String msg,boolean fatal) {
    	// Copied to a final local so the dialog's click handler can read it.
    	final  boolean isFatal=fatal;
    	// In front, a fatal error waits for OK before closing; in the background a fatal error
    	// closes at once and a non-fatal one is dropped.
    	if (isCurrentActivity) {
			new AlertDialog.Builder(NewIssue.this)
			.setTitle(title)
			.setMessage(msg)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					if (isFatal) {
						finish();
					}
				}
			})
			.show();
		} else if (fatal ) {
			finish();
		}
    }
    
	public void onSiteSelectPickSite() {
	}

	public void GOLog(String msg) {
        ad.GOLog( msg );
    }
	
    public void updateLocation(Address result) {
        if (result != null) {
            String fullStreet = "";
            String locality = result.getLocality() == null ? "" : result.getLocality();
            if (result.getAddressLine(0) != null) {
            	fullStreet = result.getAddressLine(0) + ", " + locality;
            }
        	ad.setIssueAddress(fullStreet);
            displayLocation();
        }
    }
}
