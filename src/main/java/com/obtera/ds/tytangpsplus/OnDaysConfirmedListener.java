/*
 * Callback run after route-history day choices are confirmed and written back.
 */
package com.obtera.ds.tytangpsplus;

public interface OnDaysConfirmedListener {
	
	void onConfirmed();
	
}
