/*
 * Plain holder of Bluetooth connection fields; enabled and paired start false.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;

public class ConnectionInfo
{
	Context context;
	String name;
	boolean enabled=false;
	String address;
	boolean paired=false;
	String pinCode;
	boolean secure;
	String label;
}
