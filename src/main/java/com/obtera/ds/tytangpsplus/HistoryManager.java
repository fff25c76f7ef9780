/*
 * Keeps the app's event history as a static, newest-first list of HistoryItem records, capped at
 * 10,000 and stored as one Gson JSON string plus the next item id in SharedPreferences (encrypted
 * from API 23). The constructor registers the singleton and loads the stored data. The static
 * helpers reach the store through that instance and MainActivity.instance, so the constructor must
 * run first. New events enter through addItem or addOrUpdateItem, which skip duplicates or merge
 * by command id before addItemAndSave inserts the item, advances the id counter, re-sorts by
 * timeMillis and rewrites the whole list. Read flags and error marks are changed in place on the
 * shared objects and then saved the same way.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class HistoryManager {

    /**
     * Set only by the constructor. markAllAsRead and markItemAsRead save through it, and the
     * exception that follows when no manager exists is caught and logged in those methods.
     */
    public static HistoryManager instance;

    /**
     * Shared list with the newest item at index 0; its initial capacity matches the 10,000 cap.
     * loadHistory and the pre-API-24 sort assign a new list object, so a reference held across
     * those calls goes stale.
     */
    public static ArrayList<HistoryItem> historyItems = new ArrayList<>(10_000);

    /**
     * Id for the next added item, saved as key_itemID. loadHistory defaults it to 1 when nothing
     * is stored, so ids start at 1. clearAll does not reset it.
     */
    public static int nextItemId = 0;

    /**
     * Publishes itself as instance before loading, so the static helpers can save as soon as
     * construction ends.
     */
    HistoryManager(Context context) {

        instance = this;

        loadHistory(context);

    }



    /**
     * Compares o2 with o1, which gives descending timeMillis: newest first. sortByDateAndTime uses
     * it on API 24 and up.
     */
    public class HistoryDateComparator implements Comparator<HistoryItem> {
        @Override
        public int compare(HistoryItem o1, HistoryItem o2) {
            return Long.compare(o2.timeMillis, o1.timeMillis);
        }
    }



    /**
     * One history entry. Gson writes and reads all its public fields as the stored JSON. It is an
     * inner class, so code builds it with instance.new.
     */
    public class HistoryItem {
        public int itemId = 0;
        public int eventId = 0;
        /**
         * -1 means no ack type was given. addOrUpdateItem marks items with ack types 1 to 13 as
         * read.
         */
        public int ackType = -1;
        public String date = "";
        public String time = "";
        /**
         * Event payload. The literal "error" marks a failed command (set by markErrorByCommandId),
         * and an empty value makes isAlertItem return false.
         */
        public String hexCode = "";
        /**
         * Filled only when addOrUpdateItem merges a 1003 or 1005 event into an existing item. It
         * then holds that item's older hexCode, or an empty string when the older value was
         * "error".
         */
        public String previousHexCode = "";
        public String carName = "";
        public boolean wasRead = false;
        public boolean isVoltageLowAlert = false;
        /**
         * Key that addOrUpdateItem merges on and that markErrorByCommandId and isCommandPending
         * search by.
         */
        public String commandId = "";
        public boolean isGpsForLocator = false;
        public String deviceId = "";
        /**
         * The only sort key. The date and time strings are compared for duplicates but never used
         * for ordering.
         */
        public long timeMillis = 0;

        HistoryItem(int vEventId, int vAckType, String vDate, String vTime, String vHexCode, String vPreviousHexCode,
                    String vCarName, boolean vWasRead,
                    String vCommandId, boolean vIsGPSForLocator, boolean vIsVoltageLowAlert, String vDeviceId, int vItemID, long vTimeMillis) {

            eventId = vEventId;
            ackType = vAckType;
            date = vDate;
            time = vTime;
            hexCode = vHexCode;
            previousHexCode = vPreviousHexCode;

            carName = vCarName;
            wasRead = vWasRead;
            isVoltageLowAlert = vIsVoltageLowAlert;

            commandId = vCommandId;
            isGpsForLocator = vIsGPSForLocator;
            deviceId = vDeviceId;
            itemId = vItemID;
            timeMillis = vTimeMillis;

        }
    }








    /**
     * True only when the event id is in the fixed set below and hexCode is non-null, non-empty and
     * not "error". Example: eventId 1001 with hexCode "error" gives false, and eventId 104 gives
     * false whatever its payload.
     */
    public static boolean isAlertItem(HistoryItem historyItem) {

        boolean result = false;

        if (historyItem.eventId == 102 ||
                historyItem.eventId == 103 ||
                historyItem.eventId == 201 ||
                historyItem.eventId == 1000 ||
                historyItem.eventId == 1001 ||
                historyItem.eventId == 1002 ||
                historyItem.eventId == 1003 ||
                historyItem.eventId == 1004 ||
                historyItem.eventId == 1005 ||
                historyItem.eventId == 1006 ||
                historyItem.eventId == 1008 ||
                historyItem.eventId == 1010 ||
                historyItem.eventId == 1011 ||
                historyItem.eventId == 1012 ||
                historyItem.eventId == 1013 ||
                historyItem.eventId == 1014 ||
                historyItem.eventId == 1015 ||
                historyItem.eventId == 1016 ||
                historyItem.eventId == 1017 ||
                historyItem.eventId == 1018 ||
                historyItem.eventId == 1019 ||
                historyItem.eventId == 1020 ||
                historyItem.eventId == 1021 ||
                historyItem.eventId == 1022 ||
                historyItem.eventId == 1023


        ) {

            if ( historyItem != null &&
                    historyItem.hexCode != null &&
                    historyItem.hexCode.length() > 0 &&
                    historyItem.hexCode.compareTo("error") != 0 )
                result = true;

        }

        return result;
    }




    /**
     * Sets every item to read and saves once, using MainActivity.instance as the context. Any
     * exception is logged and swallowed, which can leave the flags changed in memory but not
     * saved.
     */
    public static void markAllAsRead() {

        Logger.logDebug(MainActivity.LOG_TAG, "History setAllAsRead()");

        try {

                if ( historyItems != null ) {

                    for (HistoryItem historyItem : historyItems) {

                        historyItem.wasRead = true;

                    }


                    instance.saveHistory(MainActivity.instance);

                }

        } catch (Exception ex) {

            ex.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! History Exception !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        }

    }



    /**
     * Static variant of markAsReadAndSave. It changes the first item with the given id and saves
     * only if that item was unread. It returns silently when the list is empty, the id is absent
     * or the item is already read.
     */
    public static void markItemAsRead(int historyItemID) {

        Logger.logDebug(MainActivity.LOG_TAG, "History setAsRead() historyItemID:"+historyItemID);

        try {

                if ( historyItems.size() < 1 )
                    return;

                int indexOfItemID = -1;

                for (int i = 0; i < historyItems.size(); i++) {

                    HistoryItem historyItem = historyItems.get(i);

                    if (historyItem.itemId == historyItemID) {

                        indexOfItemID = i; break;

                    }

                }

                Logger.logDebug(MainActivity.LOG_TAG, "History setAsRead() indexOfItemID:" + indexOfItemID);

                if ( indexOfItemID < 0 )
                    return;


                HistoryItem historyItem = historyItems.get(indexOfItemID);

                if ( historyItem.wasRead )
                    return;

                historyItem.wasRead = true;

                // Stores the same object back. The flag was already changed in place, so the list
                // itself does not change here.
                historyItems.set(indexOfItemID, historyItem);


                instance.saveHistory(MainActivity.instance);

            
        } catch (Exception ex) {

            ex.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! History Exception !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

        }

    }






    /**
     * Returns an empty string for every event id; neither argument is read.
     */
    public String getDescription(Context context, int eventID) {

        return "";

    }





    /**
     * Records a command issued from the app as an already read item, stamped with the current time
     * and CommonUtils.activeVehicleId, and returns the id it was given. Example: with nextItemId 7
     * the item gets id 7, addItemAndSave raises the counter to 8, and 7 is returned.
     */
    public int addItem(Context context,
                           int eventID,
                           int aCKType,
                           String carName,
                           String panelCommandID) {

        // yyyy-MM-dd and HH:mm:ss strings in the device's default time zone. These are the string
        // forms that the duplicate check in addOrUpdateItem compares.
        SimpleDateFormat formatterDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat formatterTime = new SimpleDateFormat("HH:mm:ss");

        Calendar currentCal = Calendar.getInstance();

        Date currentDate = new Date();
        currentCal.setTime(currentDate);
        // Same instant as currentDate in milliseconds, used as the item's sort key.
        long currentDateLong = currentCal.getTimeInMillis();


        String hexCode = "";
        // Starts as null here, unlike the empty-string default in the field declaration.
        String previousHexCode = null;
        boolean wasRead = true;
        String eventDate = formatterDate.format(currentDate);
        String eventTime = formatterTime.format(currentDate);
        boolean gpsForLocator = false;
        boolean lowVoltageAlert = false;
        String commandID = panelCommandID;
        String deviceID = CommonUtils.activeVehicleId;


        HistoryItem currentHistoryItem = instance.new HistoryItem(eventID, aCKType, eventDate, eventTime, hexCode, previousHexCode,
                carName, wasRead, commandID, gpsForLocator, lowVoltageAlert, deviceID, nextItemId, currentDateLong);



        // Read before addItemAndSave increments the counter, so the returned id is the one stored
        // in the new item.
        int queueIDForCommand = nextItemId;

        addItemAndSave(context, currentHistoryItem);


        return queueIDForCommand;

    }



    /**
     * Handles an incoming event in one of three ways: ignores it when an identical item exists,
     * merges it into the first item with the same command id, or inserts it as new. It returns
     * nextItemId - 1, the last id handed out. A skip or a merge assigns no new id, so the result
     * need not be the matched item's id.
     */
    public int addOrUpdateItem(Context context,
                                     int eventID,
                                     int aCKType,
                                     String hexCode,
                                     String carName,
                                     String eventDate, String eventTime,
                                     boolean wasRead,
                                     String commandID,
                                     boolean isGPSForLocator, boolean isVoltageLowAlert, String deviceID, long timeMillis) {

        Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem eventID:"+eventID+",  ACKtype:"+aCKType);
        Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem hexCode:"+hexCode);
        Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem carName:"+carName);
        Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem dateLocal time:"+eventDate+" "+eventTime);
        Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem wasRead:"+wasRead);
        Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem commandID:"+commandID);
        Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem isGPSForLocator:"+isGPSForLocator);
        Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem isVoltageLowAlert:"+isVoltageLowAlert);
        Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem deviceID:"+deviceID);

        Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem historyItemIDForNextSave:"+nextItemId);


        // An item counts as a duplicate when event id, date string, time string and car name all
        // match. For position events 1003 and 1005 the command id must also match, ignoring case,
        // so two positions in the same second for different commands are both kept.
        if ( historyItems.size() > 0 ) {

            for (int i = 0; i < historyItems.size(); i++) {

                try {

                    HistoryItem historyItem = historyItems.get(i);

                    if (historyItem.eventId == eventID && historyItem.date.compareTo(eventDate) == 0 && historyItem.time.compareTo(eventTime) == 0 && historyItem.carName.compareTo(carName) == 0) {

                        if ( historyItem.eventId == 1003 ||
                                historyItem.eventId == 1005 ) {

                            if ( historyItem.commandId.equalsIgnoreCase(commandID) == false ) {
                                continue;
                            }

                        }


                        Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem - ITEM ALREADY EXIST - cancel add");

                        return (nextItemId - 1);

                    }


                } catch (Exception e) {

                    e.printStackTrace();

                    Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem - Exception !!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                    // A failing comparison, for example on a null date or car name, ends the
                    // duplicate scan, and the event is then handled as not a duplicate.
                    break;
                }

            }

        }


        HistoryItem currentHistoryItem;


        try {

            // Ack types 1 to 13 always produce a read item, overriding the caller's wasRead; any
            // other value keeps it.
            switch (aCKType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    wasRead = true;
                    break;
            }


            // Built with id nextItemId. On the merge path it only supplies values and is never
            // stored, and the counter does not advance.
            currentHistoryItem = instance.new HistoryItem(eventID, aCKType, eventDate, eventTime, hexCode, null,
                    carName, wasRead, commandID, isGPSForLocator, isVoltageLowAlert, deviceID, nextItemId, timeMillis);


            // Only a non-null command id without "crc=" can merge. A null id, or one containing
            // "crc=", always inserts a new item.
            if ( commandID != null &&
                    ( commandID == null || commandID.indexOf("crc=") < 0 ) ) {

                int idxToUpdate = -1;

                boolean itemFound = false;

                if ( historyItems.size() > 0 ) {

                    for ( int ii = 0; ii < historyItems.size(); ii++ ) {

                        HistoryItem queueItem = historyItems.get(ii);

                        // Items with a null or different command id are skipped. The comparison is
                        // exact and case-sensitive, and the break below means only the first match
                        // is merged.
                        if (
                                ( queueItem.commandId == null ||
                                        currentHistoryItem.commandId == null ||
                                        queueItem.commandId.compareTo(currentHistoryItem.commandId) != 0) ) {

                            continue;
                        }

                        // For position events, the old payload moves to previousHexCode and the
                        // item takes the new event id, date, time, car name, payload and locator
                        // flag. Its id, read flag, ack type and timeMillis stay the same, so its
                        // place in the sorted list does not change.
                        if ( currentHistoryItem.eventId == 1003 ||
                                currentHistoryItem.eventId == 1005 ) {

                            String previousPositionHexCode = "";

                            if ( queueItem.hexCode != null &&
                                    queueItem.hexCode.compareTo("error") == 0 ) {
                                queueItem.previousHexCode = previousPositionHexCode;
                            }
                            else {
                                queueItem.previousHexCode = queueItem.hexCode;
                            }

                            queueItem.eventId = currentHistoryItem.eventId;
                            queueItem.date = currentHistoryItem.date;
                            queueItem.time = currentHistoryItem.time;
                            queueItem.carName = currentHistoryItem.carName;
                            queueItem.hexCode = currentHistoryItem.hexCode;
                            queueItem.isGpsForLocator = currentHistoryItem.isGpsForLocator;

                        }
                        else {

                            // Other events replace only the payload, keeping the original event
                            // id, time and read state.
                            queueItem.hexCode = currentHistoryItem.hexCode;

                        }


                        idxToUpdate = ii;

                        itemFound = true;

                        break;
                    }

                    Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem idxToUpdate:" + idxToUpdate);

                    if ( idxToUpdate >= 0 ) {

                        HistoryItem queueItemToUpdate = historyItems.get(idxToUpdate);

                        // Puts back the same object; the merge already happened in place.
                        historyItems.set(idxToUpdate, queueItemToUpdate);


                        // Sort and save run under the manager lock, as in addItemAndSave.
                        synchronized (this) {

                            sortByDateAndTime();

                            saveHistory(context);

                        }

                        // The badge is refreshed again after the try block, so a merge refreshes
                        // it twice.
                        if ( MainActivity.instance != null )
                            MainActivity.instance.refreshUnreadEventsBadge();

                    }

                }

                // Reached when the list is empty or no item had the same command id.
                if ( itemFound == false ) {

                    Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem itemFound:" + itemFound);

                    addItemAndSave(context, currentHistoryItem);

                }

            }
            else {

                addItemAndSave(context, currentHistoryItem);

            }


        } catch (Exception ex) {

            ex.printStackTrace();

            Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItem Exception:" + ex.toString());

        }


        // Runs for every call that was not a duplicate, including when the store step threw.
        try {

            if ( MainActivity.instance != null )
                MainActivity.instance.refreshUnreadEventsBadge();

        } catch (Exception ex) {

            ex.printStackTrace();

        }


        return (nextItemId - 1);

    }





    /**
     * Inserts the item, advances nextItemId, re-sorts and saves. The list is capped at 10,000:
     * when full, the last element is dropped first, and after the previous sort that element is
     * the oldest.
     */
    private void addItemAndSave(Context context, HistoryItem historyItem) {

        Logger.logDebug(MainActivity.LOG_TAG, "History addHistoryItemAndSave() histItemID:"+historyItem.itemId+"   context:"+context);


        if ( historyItems.size() >= 10_000 ) {

            historyItems.remove(historyItems.size() - 1);

        }


        // Index 0 is only provisional. The sort that follows moves the item by timeMillis, so an
        // item with an older timestamp ends up further down.
        historyItems.add(0, historyItem);


        // The item must already carry the current nextItemId; addItem and addOrUpdateItem build it
        // that way, which keeps ids unique.
        nextItemId++;


        synchronized (this) {

            sortByDateAndTime();

            saveHistory(context);

        }

    }



    /**
     * Saves the empty list together with the unchanged nextItemId, so later ids continue rather
     * than restarting at 1.
     */
    public void clearAll(Context context) {

        historyItems.clear();

        saveHistory(context);


        try {

            if ( MainActivity.instance != null )
                MainActivity.instance.refreshUnreadEventsBadge();

        } catch (Exception ex) {

            ex.printStackTrace();

        }

    }




    /**
     * Maps an event id to a title from string resources. Several ids share a title: 104 and 116,
     * 105 and 117, 1015 and 1022, 1016 and 1023. Unknown ids return "?". Known ids return an empty
     * string when the context is null or the lookup fails.
     */
    public String getEventTitle(Context context, int eventID) {

        String result = "?";

        int stringResourceId = 0;


        switch (eventID) {

            case 100: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_CAR_STOP;
                break;
            case 101: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_CAR_STOP_END;
                break;
            case 102: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_GPS;
                break;
            case 103: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_STATUS;
                break;
            case 104:
            case 116: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_LOCK;
                break;
            case 105:
            case 117: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_UNLOCK;
                break;
            case 106: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_SERVICE;
                break;
            case 107: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_SERVICE_OFF;
                break;
            case 2001: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_JOKER;
                break;
            case 118: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_BLE_START_PAIR;
                break;
            case 119: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_BLE_DELETE_PAIRED;
                break;
            case 120: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_AUX2_ON;
                break;
            case 121: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_AUX2_OFF;
                break;    
            case 122: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_AUX3_ON;
                break;   
            case 123: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_AUX3_OFF;
                break;      
            case 110: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_AUX_ON;
                break;
            case 111: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_AUX_OFF;
                break;
            case 115: stringResourceId = R.string.STR_HISTORY_COMMAND_NAME_LOCALIZE_LIGHTS;
                break;

            case 200: stringResourceId = R.string.STR_HISTORY_PUSH_VEHICLE_ADDED;
                break;
            case 201: stringResourceId = R.string.STR_HISTORY_PUSH_VEHICLE_ADDED_BY_USER;
                break;

            case 202: stringResourceId = R.string.STR_HISTORY_PUSH_VEHICLE_REMOVED;
                break;
            case 203: stringResourceId = R.string.STR_HISTORY_PUSH_VEHICLE_MODIFIED;
                break;

            case 1000: stringResourceId = R.string.STR_HISTORY_SMS_ACCUMULATOR_VOLTAGE;
                break;
            case 1001: stringResourceId = R.string.STR_HISTORY_SMS_ALARM;
                break;
            case 1002: stringResourceId = R.string.STR_HISTORY_SMS_CAR_STATUS;
                break;
            case 1003: stringResourceId = R.string.STR_HISTORY_SMS_POZYCJA;
                break;
            case 1004: stringResourceId = R.string.STR_HISTORY_SMS_SOFTWARE_VERSION;
                break;
            case 1005: stringResourceId = R.string.STR_HISTORY_SMS_LAST_GPS_POSITION;
                break;
            case 1006: stringResourceId = R.string.STR_HISTORY_SMS_MEMORY;
                break;
            case 1007: stringResourceId = R.string.STR_HISTORY_SMS_CONFIG_CONFIRMATION;
                break;
            case 1008: stringResourceId = R.string.STR_HISTORY_SMS_INFO;
                break;
            case 1010: stringResourceId = R.string.STR_HISTORY_SMS_OTHER;
                break;
            case 1011: stringResourceId = R.string.STR_HISTORY_SMS_IMMO_ALARM;
                break;
            case 1012: stringResourceId = R.string.STR_HISTORY_SMS_IMMO;
                break;
            case 1013: stringResourceId = R.string.STR_HISTORY_SMS_SPEED_LIMIT;
                break;
            case 1014: stringResourceId = R.string.STR_HISTORY_SMS_GEOFENCE_ALERT;
                break;
            case 1015:
            case 1022:
                stringResourceId = R.string.STR_HISTORY_PUSH_SUBSCRIPTION_EXPIRE_SOON;
                break;
            case 1016:
            case 1023:
                stringResourceId = R.string.STR_HISTORY_PUSH_SUBSCRIPTION_EXPIRED;

                    break;
            case 1017: stringResourceId = R.string.STR_HISTORY_PUSH_SUBSCRIPTION_RENEWED;
                    break;
            case 1018: stringResourceId = R.string.STR_HISTORY_SMS_MESSAGE;
                    break;
            case 1019: stringResourceId = R.string.STR_HISTORY_SMS_CONNECTION_LOST;
                    break;
            case 1020: stringResourceId = R.string.STR_HISTORY_SMS_BLE_PAIR_FINISHED_EVENT;
                    break;
            case 1021: stringResourceId = R.string.STR_HISTORY_SMS_BLE_CHANGED;
                    break;
            default:
                    // Returns before the lookup, so unknown ids keep the "?" placeholder.
                    return result;

        }

        result = getResourceString(context, stringResourceId);

        return result;

    }






    /**
     * Linear search for the position of the first item with the id. Returns -1 when the id is
     * absent or the list is empty.
     */
    int indexOfItemId(int historyItemID) {

        if ( historyItems != null && historyItems.size() > 0 ) {

            for (int i = 0; i < historyItems.size(); i++) {

                HistoryItem queueItem = historyItems.get(i);
                if (queueItem.itemId == historyItemID) {

                    return i;

                }

            }

        }

        return -1;

    }


    /**
     * Returns an empty string when context is null or the lookup throws, for example for an id
     * with no resource. A failure is only logged.
     */
    String getResourceString(Context context, int stringResourceId) {

        String result = "";


        try {

            if (context != null) {

                result = context.getResources().getString(stringResourceId);

            }

        } catch (Exception ex) {

            Logger.logDebug(MainActivity.LOG_TAG, "getStringFromResources Exception");

        }

        return result;

    }



    // True when a status request (event 103) with the given command id is in the history
    boolean isCommandPending(String commandID) {

        if ( historyItems.size() > 0 ) {

            synchronized (this) {

                for ( int i = 0; i < historyItems.size(); i++ ) {

                    HistoryItem queueItem = historyItems.get(i);

                    // The match on commandId is exact and case-sensitive and also requires event
                    // 103. Items with a null commandId are skipped.
                    if (
                            ( queueItem.commandId != null &&
                                            commandID.compareTo(queueItem.commandId) == 0) &&
                                    queueItem.eventId == 103
                            ) {

                            return true;

                    }

                }

            }

        }

        return false;

    }



    /**
     * Marks the first item whose commandId equals errorCommandId as failed: it becomes read and
     * its hexCode becomes "error", which isAlertItem then rejects. Only that first item is changed
     * and saved. If none matches, nothing is saved and no sound or vibration plays.
     */
    public void markErrorByCommandId(Context context, String errorCommandId, boolean vibrateAndPlay) {

        Logger.logDebug(MainActivity.LOG_TAG, "History markErrorInHistoryWithCommandID:" + errorCommandId);


        if (errorCommandId == null)
            return;



        if (historyItems.size() > 0) {

            synchronized (this) {

                for (int i = 0; i < historyItems.size(); i++) {

                    HistoryItem historyItem = historyItems.get(i);

                    if (historyItem.commandId == null ||
                            errorCommandId.compareTo(historyItem.commandId) != 0)
                        continue;


                    historyItem.wasRead = true;

                    historyItem.hexCode = "error";


                    // Only items flagged as locator requests reset
                    // CommonUtils.isCarPositionRequested; others leave it untouched.
                    if (historyItem.isGpsForLocator) {

                        CommonUtils.isCarPositionRequested = false;

                    }

                    historyItems.set(i, historyItem);

                    saveHistory(context);


                    // Vibration and sound come after the save, and only when the caller asks for
                    // them.
                    if (vibrateAndPlay) {

                        CommonUtils.vibrateCommandFail(context);

                        CommonUtils.playCommandFail(context);

                    }

                    break;
                }

            }

        }

    }



    /**
     * Replaces the in-memory list and counter with the stored ones, under the manager lock. On API
     * 23 and up it checks the plain preferences first: a non-zero key_itemID there means plain
     * data exists, which is loaded from that store and then migrated; otherwise the encrypted
     * store is read. Below API 23 only the plain store is used. Errors are logged and may leave
     * the list empty.
     */
    void loadHistory(Context context) {

        synchronized (this) {

            try {

                if ( historyItems != null )
                    historyItems.clear();


                SharedPreferences itemListForLoad;

                boolean historyGsonForLoadWasSaved = false;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                    itemListForLoad = context.getSharedPreferences(PackageNames.historyNewPackageName, Context.MODE_PRIVATE);

                    int lastItemID = itemListForLoad.getInt("key_itemID", 0);

                    Logger.logDebug(MainActivity.LOG_TAG, "History newLoadHistory() historyItemIDForNextSave:" + nextItemId);

                    if (lastItemID != 0) {


                        Logger.logDebug(MainActivity.LOG_TAG, "History newLoadHistory() use SharedPreferences");

                        historyGsonForLoadWasSaved = true;

                    }
                    else {

                        Logger.logDebug(MainActivity.LOG_TAG, "History newLoadHistory() use EncryptedSharedPreferences");


                        // The master key alias is created in the Android keystore on first use and
                        // reused on later calls.
                        String mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);


                        itemListForLoad = EncryptedSharedPreferences.create(
                                PackageNames.trakeycarHistoryPackageName,
                                mainKeyAlias,
                                context,
                                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

                    }

                }
                else {

                    Logger.logDebug(MainActivity.LOG_TAG, "History newLoadHistory() use SharedPreferences, API < 23 or EncryptedSharedPreferences disabled");


                    itemListForLoad = context.getSharedPreferences(PackageNames.historyNewPackageName, Context.MODE_PRIVATE);

                }


                String historyItemsAsGSON = itemListForLoad.getString("key_history_gson", "");


                // Defaults to 1 when the key is absent, so the first item in a fresh store gets id
                // 1.
                nextItemId = itemListForLoad.getInt("key_itemID", 1);


                // An empty string keeps the cleared list. Otherwise Gson builds a new list object
                // that replaces the static reference.
                if (historyItemsAsGSON.length() > 0) {

                    Type collectionType = new TypeToken<ArrayList<HistoryItem>>() {}.getType();

                    historyItems = new Gson().fromJson(historyItemsAsGSON, collectionType);

                }


                // Data found in plain preferences is moved to the encrypted store and then removed
                if (historyGsonForLoadWasSaved) {

                    Logger.logDebug(MainActivity.LOG_TAG, "History newLoadHistory() clear SharedPreferences");


                    // saveHistory always writes the encrypted store on API 23 and up, and that is
                    // the only case in which this flag can be true.
                    saveHistory(context);


                    SharedPreferences deleteHistoryListPref =
                            context.getSharedPreferences(PackageNames.historyNewPackageName, Context.MODE_PRIVATE);


                    // commit writes synchronously. Once the plain file is empty, key_itemID reads
                    // 0 there, so later loads take the encrypted branch.
                    deleteHistoryListPref.edit().clear().commit();
                
                }


            } catch (Exception ex) {

                ex.printStackTrace();

                Logger.logDebug(MainActivity.LOG_TAG, "History newLoadHistory() Exception:" + ex.toString());

            }

        }

    }




    /**
     * Serializes the whole list into one JSON string and writes it with nextItemId, under the
     * manager lock. On API 23 and up it always writes the encrypted store; below that, the plain
     * one. apply() returns before the data reaches disk. Exceptions, such as those from key
     * creation, are logged and the save is skipped.
     */
    void saveHistory(Context context) {

        Logger.logDebug(MainActivity.LOG_TAG, "History newSaveHistory()");


        synchronized (this) {

            long timeBegin = System.currentTimeMillis();


            SharedPreferences itemListForSavePref;


            try {

                // EncryptedSharedPreferences needs API 23, so older devices write the plain file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                    String mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);


                    itemListForSavePref = EncryptedSharedPreferences.create(
                            PackageNames.trakeycarHistoryPackageName,
                            mainKeyAlias,
                            context,
                            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

                }
                else {

                    itemListForSavePref = context.getSharedPreferences(PackageNames.historyNewPackageName, Context.MODE_PRIVATE);
                    
                }


                SharedPreferences.Editor itemListForSavePrefEditor = itemListForSavePref.edit();


                String historyItemsAsGSON = new Gson().toJson(historyItems);


                itemListForSavePrefEditor.putInt("key_itemID", nextItemId);

                itemListForSavePrefEditor.putString("key_history_gson", historyItemsAsGSON);


                itemListForSavePrefEditor.apply();

            } catch (Exception ex) {

                ex.printStackTrace();

                Logger.logDebug(MainActivity.LOG_TAG, "History newSaveHistory() Exception:" + ex.toString());

            }


            // Elapsed time only feeds the debug log; the cost grows with the list, which can reach
            // 10,000 items.
            long timeEnd = System.currentTimeMillis();
            Logger.logDebug(MainActivity.LOG_TAG, "History newSaveHistory() take: " + (timeEnd - timeBegin) + " ms");

        }

    }



    /**
     * Marks the first unread item with the given id as read and saves. An id of 0 returns at once,
     * and items with that id that are already read are passed over.
     */
    void markAsReadAndSave(Context context, int vHistoryItemID) {

        Logger.logDebug(MainActivity.LOG_TAG, "History setAsReadWithItemID:" + vHistoryItemID);

        if (vHistoryItemID == 0)
            return;


        try {

            if (historyItems.size() > 0) {

                for (int i = 0; i < historyItems.size(); i++) {

                    HistoryItem queueItem = historyItems.get(i);

                    if (queueItem.itemId == vHistoryItemID && !queueItem.wasRead) {

                        queueItem.wasRead = true;

                        historyItems.set(i, queueItem);


                        saveHistory(context);

                        break;

                    }

                }

            }


        } catch (Exception ex) {

            ex.printStackTrace();

        }

    }





    /**
     * Orders the list newest first by timeMillis and leaves lists of 0 or 1 items alone. API 24
     * and up sorts in place with HistoryDateComparator. Older versions build a new list and
     * replace the static reference. Exceptions are only logged.
     */
    void sortByDateAndTime() {

        synchronized (this) {

            try {

                if ( historyItems == null || historyItems.size() <= 1 )
                    return;


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // List.sort is available from API 24, so older versions use the manual
                    // selection below.
                    historyItems.sort(new HistoryDateComparator());

                }

                else {

                    Logger.logDebug(MainActivity.LOG_TAG, "History sortHistoryItemsByDateAndTime() old API");


                    // Collects every item in newest-first order; at the end it becomes
                    // historyItems.
                    ArrayList<HistoryItem> unreadItems = new ArrayList<>(10_000);

                    // Same object as historyItems, so the loop empties the original list as it
                    // moves items out.
                    ArrayList<HistoryItem> itemsToSort = historyItems;


                    int currentListSize = itemsToSort.size();


                    // Repeatedly take the oldest item and put it at the front, giving newest first
                    for (int i = 0; i < currentListSize; i++) {

                        long lowestDateInMillis;
                        int idxOfItemWithLowestDateTime;

                        lowestDateInMillis = itemsToSort.get(0).timeMillis;
                        idxOfItemWithLowestDateTime = 0;


                        for (int x = 1; x < itemsToSort.size(); x++) {

                            // The <= test picks the last of equal timestamps, and since each pick
                            // goes to the front, ties keep their original relative order. Example:
                            // times [5, 9, 2] yield 2, then 5, then 9, giving [9, 5, 2].
                            if (itemsToSort.get(x).timeMillis <= lowestDateInMillis) {

                                lowestDateInMillis = itemsToSort.get(x).timeMillis;

                                idxOfItemWithLowestDateTime = x;

                            }

                        }



                        unreadItems.add(0, itemsToSort.get(idxOfItemWithLowestDateTime));


                        if ( itemsToSort.size() <= 0 )
                            break;

                        itemsToSort.remove(idxOfItemWithLowestDateTime);

                    }


                    historyItems = unreadItems;

                }


            } catch (Exception ex) {

                Logger.logDebug(MainActivity.LOG_TAG, "History sortHistoryItemsByDateAndTime() Exception:" + ex.toString());

            }


        }


    }



}
