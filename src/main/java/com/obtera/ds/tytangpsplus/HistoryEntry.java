/*
 * Holds one user token as plain public fields; the strings start empty rather than null, and the
 * five permission flags start false until they are set.
 */
package com.obtera.ds.tytangpsplus;

/**
 * One user token (server "history" list or a new "token"); validDate is epoch seconds as text.
 */
public class HistoryEntry {
    public String token = "";
    public String validDate = "";
    public String tokenStatus = "";
    public String userName = "";
    public boolean armPermission;
    public boolean alarmPermission;
    public boolean valetPermission;
    public boolean hijackPermission;
    public boolean gpsPermission;
}
