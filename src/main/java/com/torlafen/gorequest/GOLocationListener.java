package com.torlafen.gorequest;

import android.location.Address;
import android.location.Location;

/**
 * Screens registered with GORequestApp.addLocationNotification hear of new GPS fixes, address
 * lookups and the result of each site lookup.
 */
public interface GOLocationListener {
	public void onLocationChanged(Location loc);

	public void onAddressLookup(Location loc);

	public void onAddressChanged(Address address);

	public void onCityChanged(Address address);

	public void onSiteChanged(boolean cityChanged);

	public void onSiteSelectError(String title, String msg, boolean fatal);

	public void onSiteSelectPickSite();
}
