/*
 * Holds a touch's start point and its start and end times, plus an integer value read and written
 * through accessors.
 */
package com.obtera.ds.tytangpsplus;

public class TouchState {

    float startX;
    float startY;
    long startTime;
    long endTime;

    private int value = 0;

    public int getValue() {
        return this.value;
    }

    public void setValue(int _value) {
        this.value = _value;
    }
}
