/*
 * Callback for an on/off change, flagging whether it was interrupted.
 */
package com.obtera.ds.ble;

public interface StateListener {
    void onToggle(boolean on, boolean interrupted);
}
