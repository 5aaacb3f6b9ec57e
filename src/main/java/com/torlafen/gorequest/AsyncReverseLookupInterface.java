package com.torlafen.gorequest;

import android.location.Address;

/**
 * Called on the UI thread with the reverse geocode result. The address may be null.
 */
public interface AsyncReverseLookupInterface {
	public void updateLocation(Address address);
}
