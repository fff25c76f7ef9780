/*
 * Mutable holder without logic; address and label start as empty strings rather than null, and the
 * five permission flags start false until set.
 */
package com.obtera.ds.tytangpsplus;

/**
 * One user of a vehicle (server "users" list): address is account_id, label is user_name, and
 * the permissions are active = arm, locked = alarm, visible = valet, selected = hijack,
 * connected = gps.
 */
public class DeviceState {
    public String address = "";
    public String label = "";
    public boolean active;
    public boolean locked;
    public boolean visible;
    public boolean selected;
    public boolean connected;
}
