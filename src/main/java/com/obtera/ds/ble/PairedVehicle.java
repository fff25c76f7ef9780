/*
 * Mutable record of one vehicle's paired unit, with string identifiers and boolean feature flags,
 * all public and without behaviour, so callers read and write fields directly.
 */
package com.obtera.ds.ble;

/**
 * A vehicle's paired BLE unit with its flags; stored with Gson under key_ble_device_in_vehicle_N.
 */
public class PairedVehicle {
    public String bleName;
    public String centralId;
    public String bleAddress;
    public String vehicleId;
    public String vehicleName;
    public String bondId;
    public boolean isBleArmDisarmEnabled;
    public boolean isJokerEnabled;
    public boolean isJokerFunctionEnabled;
    public boolean isJokerManConfirm;
    public boolean isJokerMoving;
}
