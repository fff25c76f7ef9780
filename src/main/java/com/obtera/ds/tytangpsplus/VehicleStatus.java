/*
 * Holds one vehicle's state as public mutable fields, with defaults set in a package-private
 * constructor. The class also decides whether the active vehicle is ready for use. isVehicleReady
 * reads MainActivity.getActiveVehicle() and combines the paired, ready, online and moving flags,
 * widening the test when CommonUtils.bleAutoConnect is on.
 */
package com.obtera.ds.tytangpsplus;

import java.util.Vector;

public class VehicleStatus
{ // status of a vehicle
    public String nickname;
    public String vehicleName = "";
    public String plateNumber = "";
    public String brandName = "";
    public String colorName = "";
    public String ownerName = "";

    public boolean valetMode;
    public boolean locked;
    public boolean armed;
    public boolean geofenceInside;
    public boolean geofenceAlarm;
    public boolean notifyEnabled;
    public boolean sirenOn;
    public boolean online;
    public boolean vehicleConnected;
    public int subscriptionDays;
    public boolean auxOutput;
    public boolean isLocked;
    public boolean hasPosition;
    public boolean blocked;
    public String lastTrack;
    public long timestamp;
    public String accuVoltage;
    public int level;
    public int speed;
    public boolean paired;
    public boolean ready;
    public int errorCode;

    public boolean tracking;
    public int linkMode;
    public int retryCount;
    public String statusText;
    public int packetSize = 512;

    public Vector<Object> messageQueue = new Vector<>();

    public boolean stopped;
    public boolean engineRunning;
    public boolean alarmEnabled;

    public String address;
    public boolean moving;
    public boolean atHome;

    public boolean inService;

    public String imei;
    public int batteryLevel;

    public boolean wakeup;
    public boolean commandAllowed;

    public boolean trackingOn;
    public boolean fenceAvailable;
    public boolean canNotify;

    public boolean flagSet;
    public int mode;

    public int signal;

    /**
     * The defaults describe an available vehicle: connected, ready, locked, commands allowed,
     * notifications on, and subscriptionDays 999. linkMode, mode and signal start at 1.
     */
    VehicleStatus()
    {
        messageQueue.clear();

        statusText = "";
        linkMode = 1;
        retryCount = 0;

        paired = false;
        online = false;
        errorCode = 0;
        valetMode = false;
        armed = false;
        geofenceInside = false;
        geofenceAlarm = false;
        notifyEnabled = true;
        sirenOn = false;
        vehicleConnected = true;
        subscriptionDays = 999;
        ready = true;
        auxOutput = false;
        locked = true;
        lastTrack = "";
        engineRunning = false;
        hasPosition = true;
        alarmEnabled = false;
        blocked = false;
        accuVoltage = "";
        stopped = false;
        speed = 0;
        timestamp = 0;
        tracking = false;
        isLocked = false;
        address = "";
        moving = false;
        atHome = false;
        inService = false;
        imei = "";
        mode = 1;
        level = 0;
        wakeup = false;
        commandAllowed = true;
        trackingOn = false;
        nickname = "";
        signal = 1;
        batteryLevel = 0;
        fenceAvailable = false;
        canNotify = true;

        flagSet = false;
    }

    public static boolean isVehicleReady()
    {
        try
        {
            VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
            if (activeVehicle != null)
            {
                boolean isUserReady = false;
                // online || (!online && moving) reduces to online || moving, so a paired, ready
                // vehicle that is offline but moving counts as ready.
                if (activeVehicle.paired && activeVehicle.ready && (activeVehicle.online || (!activeVehicle.online && activeVehicle.moving))) isUserReady = true;

                // With auto-connect on, two more routes succeed when the vehicle is online or
                // moving: wakeup with commandAllowed, or fenceAvailable with canNotify. Without
                // auto-connect, only the paired-and-ready route counts.
                if (CommonUtils.bleAutoConnect)
                {
                    if (isUserReady || (activeVehicle.wakeup && activeVehicle.commandAllowed && (activeVehicle.online || (!activeVehicle.online && activeVehicle.moving))))
                    {
                        isUserReady = true;
                    } else if (activeVehicle.fenceAvailable && activeVehicle.canNotify)
                    {
                        if (activeVehicle.online)
                        {
                            isUserReady = true;
                        } else if (!activeVehicle.online && activeVehicle.moving)
                        {
                            isUserReady = true;
                        }
                    }
                }
                // A null active vehicle or any exception leads to false.
                return isUserReady;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
