/*
 * Lets the user set the issue location on a map, either by following GPS updates, by dragging the
 * map, or by typing an address. Camera changes are debounced with a two-second Timer; once the map
 * settles, its centre becomes the issue location in manual mode, and a reverse lookup fills in the
 * address through updateLocation. An entered address goes through AsyncLookup to updateAddress,
 * which moves the camera. The issue location, address and override flag are held in the shared
 * GORequestApp object. onResume registers for location notifications and onPause removes them, and
 * isCurrentActivity decides whether dialogs may be shown.
 */
package com.torlafen.gorequest;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

public class LocationMap extends FragmentActivity implements GOLocationListener, 
	AsyncLookupInterface, AsyncReverseLookupInterface {

    /**
     * Menu item ids, passed to menu.add and matched again in onOptionsItemSelected.
     */
    static final private int GPS_ID = 2;
    static final private int ADDRESS_ID = 3;

    /**
     * Map taken from the layout's fragment; every camera read and move in this screen goes through
     * it.
     */
    GoogleMap supportMap;
	/**
	 * Shared application object holding the issue location and address, the GPS values and the
	 * override flag, read and written throughout this screen.
	 */
	private GORequestApp ad;
    /**
     * True between onResume and onPause; onSiteSelectError and onSiteChanged show dialogs only
     * while it is set.
     */
    private boolean isCurrentActivity = false;
	private TextView instructions;
	/**
	 * Debounce timer for camera moves, replaced on each significant move so that only the last
	 * move reaches MapMoved.
	 */
	private Timer mapMoveTimer;
	private LatLng lastLatLng;
	
	@Override
	public void onCreate(Bundle bundle) {
		
		ad = (GORequestApp)getApplication();
		super.onCreate(bundle);

	    setContentView(R.layout.location_map);
		ad.GOLog("LocationMap: onCreate");
		ad.setTitleColor(this);

		instructions = (TextView)findViewById(R.id.txt);

		Drawable image = getResources().getDrawable(R.drawable.marker);
		image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());

		FragmentManager fmanager = getSupportFragmentManager();
        Fragment fragment = fmanager.findFragmentById(R.id.map);
        SupportMapFragment supportmapfragment = (SupportMapFragment)fragment;
        supportMap = supportmapfragment.getMap();
        
        /* Register event for camera position change */
        supportMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
            	
               	// The camera target is wrapped in a Location so distanceTo can give metres to the
               	// current issue location.
               	Location curLocation = new Location("Lookup");
            	curLocation.setLongitude(position.target.longitude);
               	curLocation.setLatitude(position.target.latitude);
            	float theDistance = 0;
				// With no issue location the distance stays 0, but the null test below still
				// schedules a lookup.
				if (ad.getIssueLocation() == null)
					theDistance = 0;
				else
					theDistance = curLocation.distanceTo(ad.getIssueLocation());
            	ad.GOLog("LocationMap: onCameraChanged: new location = " + curLocation.toString() +
        			", distance from Issue Location = " + theDistance);

            	// if the map has moved significantly (or there is no issue location yet),
            	// look up the address once the map has stopped moving
            	if (theDistance > 2 || ad.getIssueLocation() == null) {
            		// cancel any pending lookup
    	            if (mapMoveTimer != null) {
    	            	// Cancelling and purging drops the earlier task, so rapid drags restart
    	            	// the 2000 ms wait: pans at 0 s and 1.5 s give one lookup at 3.5 s.
    	            	mapMoveTimer.cancel();
    	            	mapMoveTimer.purge();
    	            }
    	            // A cancelled Timer accepts no new tasks, so a fresh one is needed for each
    	            // schedule.
    	            mapMoveTimer = new Timer();
    	            mapMoveTimer.schedule(new TimerTask() {
    	                @Override
    	                public void run() {
    	                	// Runs on the Timer's own thread, not the UI thread.
    	                	MapMoved();
                	}
    	            }, 2000);
                }
            }
        });

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ad.GOLog("LocationMap: onResume");
	    isCurrentActivity = true;

		/* If we have a location, display it */
		if (ad.getIssueLocation() != null) {
			ad.GOLog("LocationMap: onResume: setting overlay to adLastLocation:" + ad.getIssueLocation());
			newLocation(ad.getIssueLocation());
		}
		else {
			if (ad.getGpsLocation() == null && ad.getOnlySite().length() != 0) {
				// we don't have a location (GPS) but we do have a site - default to the center
				String[] defaultParts = ad.getDefaultLocation().split(",");
				// Only a two-part value is used, for example "45.5,-73.6" gives latitude 45.5 and
				// longitude -73.6; a part that is not a number makes Float.parseFloat throw
				// NumberFormatException.
				if (defaultParts.length == 2) {
					ad.GOLog("displayLocation: set map to default location");
					supportMap.moveCamera(CameraUpdateFactory.newLatLng(
						new LatLng(Float.parseFloat(defaultParts[0]),Float.parseFloat(defaultParts[1]))));
				}
			}
		}

		// request notifications of location updates
		ad.addLocationNotification(this);
		// Both this and the registration above are undone in onPause, so GPS updates reach
		// onLocationChanged only while the screen is showing.
		ad.requireLocationUpdate(true);
		setTitle();

	}

	private void setTitle() {
		/* Show the current mode in the title and instructions */
		if (!ad.isLocationOverridden()) {
			setTitle("Location - GPS Updates");
			instructions.setText("Accept position from GPS. Drag map to the Issue Location or press Menu to enter address");
		} else {
			setTitle("Location - Manual Mode");
			instructions.setText("Drag map to the Issue Location. Press Menu to use GPS Location or enter address");
		}
	}
	
	@Override 
	public void onPause() {
		ad.GOLog("LocationMap: onPause");
	    // Cleared first so that site dialogs stop once the screen is paused.
	    isCurrentActivity = false;
		ad.removeLocationNotification(this);
		ad.requireLocationUpdate(false);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// A pending map lookup must not run once the screen is gone
		if (mapMoveTimer != null)
			mapMoveTimer.cancel();
		super.onDestroy();
	}
	
    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	menu.add(0, GPS_ID, 0, "Use GPS Location");
    	menu.add(0, ADDRESS_ID, 0, "Enter Address");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (GPS_ID): {
        		// Back to GPS mode: the GPS location and address, which may be null, are copied
        		// into the issue fields. The camera moves only when a fix exists, and the flag is
        		// cleared first so that onLocationChanged's override check passes.
        		ad.setLocationOverridden(false);
        		ad.setIssueLocation(ad.getGpsLocation());
        		ad.setIssueAddress(ad.getGpsAddress());
        		if (ad.getGpsLocation() != null)
        			onLocationChanged(ad.getGpsLocation());
        		setTitle();
                return true;
            }
            case (ADDRESS_ID): {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                final EditText input = new EditText(this);
                input.setHint("Enter address");
                alert.setView(input);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	// The trimmed text goes to AsyncLookup together with this activity as its
                    	// listener.
                    	String value = input.getText().toString().trim();
                    	new AsyncLookup(getBaseContext(), ad, LocationMap.this, value);
                    }
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	dialog.cancel();
                    }
                });
                alert.show();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void MapMoved() {
  			// Map and view calls must happen on the UI thread, so the timer thread posts the work
  			// there.
  			runOnUiThread(MapMovedUIThread);
    }
    
    private Runnable MapMovedUIThread = new Runnable() {
        @Override
        public void run() {
        	
            // Reads the camera when the timer fires, not when it was scheduled, so the final
            // resting point is used.
            LatLng curPos = supportMap.getCameraPosition().target;
            lastLatLng = curPos;
			Location curLocation = new Location("Lookup");
			curLocation.setLongitude(curPos.longitude);
			curLocation.setLatitude(curPos.latitude);
			// reject implausibly low latitudes
			if (curPos.latitude < 15)
				ad.GOLog("LocationMap: MapMovedUIThread: INVALID new location = " + curLocation.toString() + ", ignoring.");
			else {
				// Reached only for latitude 15 or more; for example 14.9 is logged and ignored,
				// leaving the issue location unchanged. Accuracy 0 and the current time stamp this
				// manual fix.
				curLocation.setAccuracy(0);
				curLocation.setTime(System.currentTimeMillis());
				ad.GOLog("LocationMap: MapMovedUIThread: set lastLocation to " +
					curLocation.toString());
				// Once overridden, later GPS updates in onLocationChanged no longer move the
				// camera.
				ad.setLocationOverridden(true);
				ad.setIssueLocation(curLocation);
				// The address is filled in later by the reverse lookup result.
				new AsyncReverseLookup(getBaseContext(), ad, LocationMap.this, curLocation);
			}
        }
	};

	@Override
	public void updateAddress(Address address) {
	    // A null address shows "Address not found" and leaves the issue location and mode
	    // unchanged.
	    if (address != null) { // sucessful lookup
	    	
	    	// TODO: consider setting the precision to the size of the entered location
        	Location curLocation = new Location("Lookup");
        	curLocation.setLongitude(address.getLongitude());
        	curLocation.setLatitude(address.getLatitude());
        	curLocation.setAccuracy(0);
        	curLocation.setTime(System.currentTimeMillis());
			ad.GOLog("LocationMap: updateAddress: set lastLocation to " +
				curLocation.toString());
			ad.setLocationOverridden(true);
			ad.setIssueLocation(curLocation);

    		// Falls back to an empty string when the first address line is null, so neither
    		// setIssueAddress nor the toast gets null.
    		String fullStreet = "";
            if (address.getAddressLine(0) != null)
            	fullStreet = address.getAddressLine(0);
			ad.setIssueAddress(fullStreet);
	    	
			// The camera move fires onCameraChange, but the distance to the issue location just
			// set is about 0, so no reverse lookup follows.
			newLocation(curLocation);
			
			// display the address as clarification
			// TODO: consider putting this into the view, similar to GPS address
			Toast.makeText(getApplicationContext(),
				fullStreet,
				Toast.LENGTH_LONG).show();
			setTitle();
	    }
	    else {
			ad.GOLog("LocationMap: updateAddress: address lookup failed");
			Toast.makeText(getApplicationContext(),
				"Address not found",
				Toast.LENGTH_LONG).show();	    
	    }
	}

	@Override
	public void updateLocation (Address result){
		// A null result is ignored, so the previous issue address stays.
		if (result != null) {
			// display the address as clarification
			String locality = "";
			String fullStreet = "";
			if (result.getLocality() != null)
				locality = result.getLocality();
            if (result.getAddressLine(0) != null)
            	fullStreet = result.getAddressLine(0) + (locality.length() > 0 ? ", " + locality : "");
            ad.setIssueAddress(fullStreet);
            Toast.makeText(getBaseContext(),
            	"Location: " +
            	ad.getIssueAddress(),
            	Toast.LENGTH_LONG).show();
            setTitle();
		}
	}

	// not used
	public void onAddressLookup(Location loc) {
	}
	public void onAddressChanged(Address adr){
	}
	public void onCityChanged(Address adr){
	}
	public void onSiteSelectPickSite(){}

	// show the site selection error, closing the screen if it is fatal
	public void onSiteSelectError(String title, String msg, boolean fatal){
		// Copied into a final local so the anonymous click listener can read it.
		final boolean isFatal = fatal;
		// A dialog only while visible; otherwise a fatal error closes the screen at once and a
		// non-fatal one is dropped.
		if (isCurrentActivity) {
			new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(msg)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which){
					if (isFatal)
						finish();
				}
			})
			.show();
		}
		else if (fatal)
			finish();
	}
	

    public void newLocation(Location location) {
    	lastLatLng = new LatLng(location.getLatitude(), location.getLongitude());
    	// moveCamera jumps without animation and still fires the camera-change listener above.
    	supportMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
    }

    // we will be receiving notifications of location updates from the GPS
	@Override
	public void onLocationChanged(Location loc) {
		// apply them to the map unless the location was set manually
		if (!ad.isLocationOverridden())
			newLocation(loc);
	}

	// if the city has changed alert the user to the fact that the issue will
	// now be sent to a different city
	@Override
	public void onSiteChanged(boolean cityChanged){
		// The dialog appears only for a city change while the screen is visible. The disclaimer
		// takes precedence over the general message, and when both are empty only the city line is
		// shown.
		if (cityChanged) {
	    	if (isCurrentActivity) {
                String msg = "City has changed and issue will now be sent to "+ad.getCityName();
                String msg2;
                if (ad.getDisclaimer().length() > 0)
                	msg2 = ad.getDisclaimer();
                else
                	msg2 = ad.getMessage();
                if (msg2.length() > 0)
                    msg += "\n\n" + msg2;
                new AlertDialog.Builder(this)
                .setMessage(msg)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which){
                      // do nothing
                    }
                })
                .show();
			}
	    }
	}

}
