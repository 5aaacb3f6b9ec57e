/*
 * Shows the names from getMultipleSites as a list and returns the chosen entry's site string as
 * the "site" extra with RESULT_OK. When there are no sites the screen closes at once without
 * setting a result. Back is disabled, so otherwise the screen ends only when an entry is picked.
 */
package com.torlafen.gorequest;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class PickSite extends ListActivity {
	private GORequestApp ad;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		ad = (GORequestApp)getApplication();

        setContentView(R.layout.pick_site);
        ad.GOLog("PickSite: onCreate");
		GOSite[] sites = ad.getMultipleSites();
        if (sites != null) {
            // Names are kept parallel to the sites array, so list position i maps back to sites[i]
            // in onListItemClick.
            String[] sitenames = new String[sites.length];
            for (int i=0; i<sites.length; i++)
            	sitenames[i] = sites[i].name;

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
    			this,
    			android.R.layout.simple_list_item_1,
    			sitenames);
            // Bind to our new adapter.
            setListAdapter(adapter);
        }
        else
			finish();
    }

    public void onListItemClick(ListView parent, View v, int position, long id) {
        
    	String site = "";
		// Any exception here is swallowed; if it comes before site is assigned, RESULT_OK is still
		// returned with site "".
		try {
			GOSite[] sites = ad.getMultipleSites();
	    	site = sites[position].site;
			ad.getSiteForLocation(site);
		} catch (Exception e) {}
		
		Intent i = new Intent();
		i.putExtra("site", site);
		setResult(RESULT_OK, i);
    	
        finish();
    }
    
    /* Disable the back button */
    @Override
    public void onBackPressed() {
    	// Returning without calling super means back never closes this screen.
    	return;
    }

}
