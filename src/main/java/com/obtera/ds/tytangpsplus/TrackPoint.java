/*
 * Plain holder for one timestamped latitude/longitude fix with an integer status.
 */
package com.obtera.ds.tytangpsplus;

public class TrackPoint {
    long time;
    float latitude;
    float longitude;
    int status;
}
