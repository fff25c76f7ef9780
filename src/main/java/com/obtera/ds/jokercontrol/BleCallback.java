/*
 * Static constants and a shared registry, never instantiated. It holds string UUIDs for a GATT
 * service, its characteristic, the device-name characteristic and the notification descriptor,
 * plus a byte filter for scan results. A map from UUID to display name keeps the first name
 * registered for each UUID.
 */
package com.obtera.ds.jokercontrol;

import java.util.HashMap;

/**
 * GATT attributes of a joker fob for BluetoothLeService, and a registry of the UUIDs it has seen.
 * The fob's service is the counterpart of BleController's phone service cab33fa1-...-28a614b77eee
 * in the fob's cab3?fa3-...-ccc family (its bond UUID cab34fa3-41dc-12b3-0945-28a614b76ccc);
 * its command characteristic is BleController's.
 */
public class BleCallback {
    /**
     * The standard Client Characteristic Configuration descriptor of GATT.
     */
    static String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
    static String nameUuid = "00002a00-0000-1000-8000-00805f9b34fb";
    static String tytanServiceUuid = "cab33fa3-41dc-12b3-0945-28a614b77ccc";
    static String tytanCharacteristicUuid = "8216ddc9-3bdc-c188-9f4d-23d210215809";
    /** tytanServiceUuid as advertised (AD type 0x07), least significant byte first. */
    static int[] advertisingFilter = {0xcc, 0x7c, 0xb7, 0x14, 0xa6, 0x28, 0x45, 0x09, 0xb3, 0x12, 0xdc, 0x41, 0xa3, 0x3f, 0xb3, 0xca};
    static HashMap<String, String> names = new HashMap<>();

    /**
     * First registration wins: register(u, "A") followed by register(u, "B") leaves "A" stored.
     */
    static void register(String uuid, String name) {
        if (!names.containsKey(uuid)) {
            names.put(uuid, name);
        }
    }
}
