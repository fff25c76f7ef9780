/*
 * Plain data holder for one vehicle, with fields only and no methods. The coordinates and the
 * three flags are package-private; the other fields are public.
 */
package com.obtera.ds.tytangpsplus;

public class VehicleInfo {

    public int id;
    public int eventCode;

    public String name;
    public String owner;
    public String phone;
    public String plate;
    public String model;


    float latitude;
    float longitude;


    boolean isActive;
    boolean isLocked;
    boolean isAlarmOn;


    public long timestamp;
    public int speed;
    public String note;
    public String address;

}
