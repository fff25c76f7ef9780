/*
 * Public static strings with three package names and the preferences file name; they are not
 * final, so any code can reassign them.
 */
package com.obtera.ds.tytangpsplus;

public class PackageNames
{
	public static String parkPackageName =
			"com.obtera.ds.tytangpsplus.park";
	public static String historyNewPackageName =
			"com.obtera.ds.tytangpsplus.historyNew";
	public static String trakeycarHistoryPackageName =
			"com.obtera.ds.trakeycar.history";
	public static String PREFS_NAME =
			"com.obtera.ds.tytangpsplus";
}
