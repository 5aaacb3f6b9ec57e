/*
 * Callback receiving a geocoded address, possibly null, once lookup finishes.
 */
package com.torlafen.gorequest;

import android.location.Address;

public interface AsyncLookupInterface {
	
    public void updateAddress(Address address);
}
