/*
 * A plain, mutable record of every argument that a later showNotification call needs; deviceId and
 * commandId tie it to its device and its command.
 */
package com.obtera.ds.tytangpsplus;

/**
 * A notification held back while CommonUtils.disableNotifications is set, one per device; shown
 * later through CommonUtils.showNotification.
 */
public class PendingNotification {
    public String carName;
    public String content;
    public boolean isOngoing;
    public boolean useVibrations;
    public boolean isCommandConfirmation;
    public String deviceId;
    public int commandId;
    public long timestamp;

    /**
     * Copies each argument unchanged and checks none of them, so null strings stay null.
     */
    public PendingNotification(String carName, String content, boolean isOngoing, boolean useVibrations,
            boolean isCommandConfirmation, String deviceId, int commandId, long timestamp) {
        this.carName = carName;
        this.content = content;
        this.isOngoing = isOngoing;
        this.useVibrations = useVibrations;
        this.isCommandConfirmation = isCommandConfirmation;
        this.deviceId = deviceId;
        this.commandId = commandId;
        this.timestamp = timestamp;
    }
}
