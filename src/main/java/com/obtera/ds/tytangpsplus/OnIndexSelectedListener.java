/*
 * Single-method callback that is passed the index of a chosen entry.
 */
package com.obtera.ds.tytangpsplus;

public interface OnIndexSelectedListener {
	
	void onIndexSelected(int index);
	
}
