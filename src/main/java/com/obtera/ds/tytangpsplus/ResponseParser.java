/*
 * Decodes a device response made of "##" followed by hex byte pairs, checks its length and
 * checksum, and turns the tagged items inside it into HTML text, shared status flags and position
 * values. parseResponse drives everything: it resets the static fields, fills dataBytes, and
 * consumes one item after another from its front. Items 8 and 10 go to readItemList and item 25 to
 * parseBlePairedList; afterwards buildHtml picks which collected fragments form the result. Unless
 * the call is silent, parseResponse then records the event through HistoryManager and starts
 * sounds, notifications and display updates chosen from the flags. All results live in static
 * fields that hold until the next parseResponse call, so parses must not overlap, and buildHtml
 * and findFirstKnownKey need a prior parseResponse to have created eventMessages.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
import com.obtera.ds.ble.DebugLog;
import android.content.res.Resources;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Every member is static, so the class acts as one shared parser whose fields describe the most
 * recently parsed response.
 */
public class ResponseParser {

    /**
     * Local date from item 6 as yyyy-MM-dd after conversion to the default time zone, or empty
     * when the response had no item 6; a locator save prefers it over the caller's date.
     */
    static String dateText;
    /**
     * Local time from item 6 as HH:mm, set together with dateText and empty otherwise.
     */
    static String timeText;
    /**
     * Fragments collected during a parse, keyed either by an event code of 1000 or more or by the
     * small index number from item 11, which is stored with empty text. Insertion order matters
     * because buildHtml walks the keys in that order; a repeated put keeps the key's first
     * position and only replaces its text. Null until parseResponse first runs.
     */
    static LinkedHashMap<Integer, String> eventMessages;
    /**
     * Decoded bytes of the current response, used as a queue: every reader takes index 0 and then
     * removes it. A branch that takes more or fewer bytes than its item holds makes the next
     * header be read from the wrong place. The parse loop stops once one byte or fewer remain,
     * which in a well-formed message is the trailing checksum.
     */
    static Vector<Integer> dataBytes = new Vector<>();
    /**
     * Names read by readItemList; entry k belongs with entry k of itemTypes.
     */
    static Vector<String> itemNames = new Vector<>();
    /**
     * Type byte for each name in itemNames, in the same order.
     */
    static Vector<Integer> itemTypes = new Vector<>();

    /**
     * Serial built by readItemList from bytes minus 48, so ASCII digit bytes become the matching
     * digit characters.
     */
    static String serialDigits = "";
    /**
     * Result HTML; items append to it while parsing, but buildHtml output replaces it once parsing
     * succeeds.
     */
    static String html = "";
    /**
     * Follows html, and in silent mode it is returned wrapped in a body with a transparent
     * background.
     */
    static String htmlHistory = "";
    /**
     * Item count announced by the last payload read with readItemList.
     */
    static int itemCount = 0;
    /**
     * Degrees from the last item 3 or 6 in the response; 0 when neither was present.
     */
    static float latitude = 0.0f;
    static float longitude = 0.0f;
    /**
     * Every item 5 text in arrival order. eventMessages keeps only the last one under key 1008,
     * while this keeps all of them for the fallback branch of buildHtml.
     */
    static Vector<String> infoMessages = new Vector<>();
    /**
     * Set by items 9, 14, 16 and 17; it selects the alarm notification branch, which wins over
     * every other branch.
     */
    static boolean flagAlarm = false;
    /**
     * Set by items 3 and 6.
     */
    static boolean flagPosition = false;
    /**
     * Set by item 5 codes 6 and 10.
     */
    static boolean flagPositionError = false;
    /**
     * Set by item 5 codes 9, 11 and 13 and by items 9, 14, 16, 17 and 23. When set,
     * showOnDisplayEvent receives false in the position and default branches.
     */
    static boolean flagAttention = false;
    /**
     * Set by item 23; it also drops the speed line of an item 3 that follows in the same response.
     */
    static boolean flagSpeedLimit = false;
    /**
     * Set by item 5 codes 9 and 11.
     */
    static boolean flagWarning = false;
    /**
     * Set only by item 5 code 9; it is passed to history and selects playTtsLowVoltage.
     */
    static boolean flagCritical = false;
    /**
     * Time from item 16 or 17: four big-endian bytes of seconds multiplied by 1000. It stays 0
     * when absent, which formatDateTime shows as an all-zero placeholder.
     */
    static long alarmTimeUTC = 0;
    /**
     * Set by item 1.
     */
    static boolean flagStatus = false;
    /**
     * Set by item 5 code 15; it leads to playTtsUsbConnected or playPcProgrammerConnected plus a
     * notification.
     */
    static boolean flagUsbConnected = false;
    /**
     * Set when item 11 carries index 1; while a position request is pending, this lets the
     * position be saved for the locator.
     */
    static boolean flagInputOn = false;
    /**
     * Set when item 11 carries index 4; together with flagStatus it selects its own path in the
     * position branch.
     */
    static boolean flagAux = false;
    /**
     * Set by item 5 code 1; it leads to markErrorByCommandId with false and to
     * showSmsResponseInfo.
     */
    static boolean flagIgnitionOn = false;
    /**
     * Set by item 27, which also records event 1020.
     */
    static boolean flagRemoteCommand = false;

    /**
     * Computes a one-byte checksum of a hex string with the rule parseResponse checks: add every
     * byte, complement, keep the low eight bits. For "050B0101" the sum is 5+11+1+1 = 18 and ~18 &
     * 255 = 237, returned as "ed" because toHexByte yields lowercase. An odd-length string returns
     * "00" instead, and a pair that is not hex makes parseInt throw NumberFormatException to the
     * caller.
     */
    static String checksumHex(String str) {
        int num = 0;
        if (str.length() % 2 != 0) {
            return "00";
        }
        int i = 0;
        while (i < str.length() - 1) {
            num += Integer.parseInt(str.substring(i, i + 2), 16);
            i += 2;
        }
        // The mask keeps the value in 0..255, so toHexByte returns exactly two digits here.
        return toHexByte((~num) & 255);
    }

    /**
     * Maps an alarm source code from 0 to 20 to its string resource; codes 10 to 20 use the
     * resources suffixed 0A to 14. Any other code, including a negative one, returns the
     * unknown-source text. The parameter i is reused to carry the resource ID to the single
     * getString call after the switch.
     */
    public static String getAlarmSourceText(Context context, int i) {
        // Fetched before the switch so the default branch can return it directly.
        String strStatusSystem = context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE_UNKNOWN);
        Resources resources;
        switch (i) {
            case 0:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_00;
                break;
            case 1:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_01;
                break;
            case 2:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_02;
                break;
            case 3:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_03;
                break;
            case 4:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_04;
                break;
            case 5:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_05;
                break;
            case 6:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_06;
                break;
            case 7:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_07;
                break;
            case 8:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_08;
                break;
            case 9:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_09;
                break;
            case 10:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_0A;
                break;
            case 11:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_0B;
                break;
            case 12:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_0C;
                break;
            case 13:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_0D;
                break;
            case 14:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_0E;
                break;
            case 15:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_0F;
                break;
            case 16:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_10;
                break;
            case 17:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_11;
                break;
            case 18:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_12;
                break;
            case 19:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_13;
                break;
            case 20:
                resources = context.getResources();
                i = R.string.STR_SMS_RESP_ALARM_SOURCE_14;
                break;
            default:
                return strStatusSystem;
        }
        strStatusSystem = resources.getString(i);
        return strStatusSystem;
    }

    /**
     * Joins the CommonUtils date and time texts with a space. A time of 0 means no time was
     * decoded and gives a fixed all-zero placeholder instead.
     */
    public static String formatDateTime(long time) {
        if (time == 0) {
            return "0000.00.00 00:00:00";
        }
        return CommonUtils.formatDate(time) + " " + CommonUtils.formatTime(time);
    }

    /**
     * Returns the first key in insertion order that lies in 1..14, or -1 when there is none. Only
     * item 11 stores keys that small, since all other items use codes of 1000 or more, so this
     * finds the first index number reported. It never returns 0, so the iItem > 0 test in
     * buildHtml amounts to a match check. It throws NullPointerException if parseResponse has not
     * yet created eventMessages.
     */
    public static int findFirstKnownKey() {
        if (eventMessages.size() > 0) {
            for (Integer num : eventMessages.keySet()) {
                switch (num.intValue()) {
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
                    case 14:
                        return num.intValue();
                    default:
                }
            }
        }
        return -1;
    }

    /**
     * Decodes a paired-device payload and only writes it to the debug log; nothing is stored. Byte
     * 0 is the paired count, bytes 1..6 a MAC printed as colon-separated hex, and bytes 7..10 a
     * serial in hex. Byte 11 is a name length followed by that many UTF-8 name bytes, and then
     * each entry has a type byte, a name length and the name bytes. A payload shorter than its
     * counts claim throws inside the try and is caught and logged, so the caller goes on
     * unaffected.
     */
    static void parseBlePairedList(Vector<Integer> vector) {
        DebugLog.info(MainActivity.LOG_TAG, "Parser parseBLEPairedListOld()");
        try {
            int pairedNumber = vector.get(0).intValue();
            String strMac = "";
            for (int i = 0; i < 6; i++) {
                strMac = strMac + String.format("%02X", vector.get(i + 1));
                if (i < 5) {
                    strMac = strMac + ":";
                }
            }
            String strSn = "";
            for (int i = 0; i < 4; i++) {
                strSn = strSn + String.format("%02X", vector.get(i + 7));
            }
            int nameLength = vector.get(11).intValue();
            byte[] bytes = new byte[nameLength];
            for (int i = 0; i < nameLength; i++) {
                bytes[i] = vector.get(i + 12).byteValue();
            }
            String strModuleName = new String(bytes, "UTF-8");
            DebugLog.info(MainActivity.LOG_TAG, "---");
            DebugLog.info(MainActivity.LOG_TAG, "strMAC: " + strMac);
            DebugLog.info(MainActivity.LOG_TAG, "strSN: " + strSn);
            DebugLog.info(MainActivity.LOG_TAG, "strModuleName: " + strModuleName);
            DebugLog.info(MainActivity.LOG_TAG, "---");
            DebugLog.info(MainActivity.LOG_TAG, "pairedNumber: " + pairedNumber);
            if (pairedNumber > 0) {
                // The entry list starts after the 12 fixed bytes and the module name; with
                // nameLength 5 the first entry's type byte is at index 17.
                int listStart = nameLength + 12;
                int offset = 0;
                int itemIndex = 0;
                int guard = 0;
                // Logs entries until pairedNumber is reached or 51 have been logged, because guard
                // reaches 50 only after 50 earlier entries.
                while (true) {
                    int type = vector.get(listStart + offset).intValue();
                    offset++;
                    int itemNameLength = vector.get(listStart + offset).intValue();
                    offset++;
                    DebugLog.info(MainActivity.LOG_TAG, "namelength: " + itemNameLength);
                    byte[] nameBytes = new byte[itemNameLength];
                    for (int i = 0; i < itemNameLength; i++) {
                        nameBytes[i] = vector.get(listStart + offset).byteValue();
                        offset++;
                    }
                    String strName = new String(nameBytes, "UTF-8");
                    DebugLog.info(MainActivity.LOG_TAG, "type: " + type + "   namelength: " + itemNameLength + "   name: " + strName);
                    if (++itemIndex >= pairedNumber) {
                        break;
                    }
                    // upper bound on the number of listed entries
                    if (guard >= 50) {
                        break;
                    }
                    guard++;
                }
            }
            DebugLog.info(MainActivity.LOG_TAG, "---");
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.debug(MainActivity.LOG_TAG, "Parser parseBLEPairedListOld() Exception:" + e.toString());
        }
    }

    /**
     * Consumes a payload from the front of dataBytes by its own embedded counts, not by the item's
     * parNumber. It reads a serial-digit count, that many digit bytes, an item count, and then a
     * name length, the name bytes and one type byte for each item. Example: 02 31 32 01 03 41 42
     * 37 05 gives serialDigits "12", itemCount 1, itemNames ["AB7"] and itemTypes [5]. It returns
     * false when the serial count is below 1 or a name length is below 1; bytes taken before that
     * are already gone, and parseResponse then rejects the response.
     */
    static boolean readItemList(Context context, String hex) {
        int itemNumber = dataBytes.get(0);
        dataBytes.remove(0);
        if (itemNumber <= 0) {
            return false;
        }
        serialDigits = "";
        for (int i = 0; i < itemNumber; i++) {
            int digitByte = dataBytes.get(0);
            dataBytes.remove(0);
            // Subtracting 48 turns ASCII '0'..'9' into 0..9; any other byte is appended as its
            // difference, so 65 becomes "17".
            serialDigits += digitByte - 48;
        }
        itemCount = dataBytes.get(0);
        dataBytes.remove(0);
        // Both lists are cleared so that they describe only this payload; with a count below 1
        // they stay empty and the method still succeeds.
        if (itemCount < 1) {
            itemNames.clear();
            itemTypes.clear();
        } else {
            itemNames.clear();
            itemTypes.clear();
            for (int i = 0; i < itemCount; i++) {
                int item_name_length = dataBytes.get(0);
                dataBytes.remove(0);
                if (item_name_length < 1) {
                    return false;
                }
                String item_name = "";
                for (int j = 0; j < item_name_length; j++) {
                    int nameByte = dataBytes.get(0);
                    dataBytes.remove(0);
                    // Bytes outside '0'..'9' are appended as characters. Digit bytes are appended
                    // as their numeric value, which prints as the same digit, so the name reads as
                    // plain ASCII.
                    if (nameByte < 48 || nameByte > 57) {
                        item_name += new StringBuilder(1).append((char) nameByte).toString();
                    } else {
                        item_name += nameByte - 48;
                    }
                }
                itemNames.add(item_name);
                int itemType = dataBytes.get(0);
                dataBytes.remove(0);
                itemTypes.add(itemType);
            }
        }
        return true;
    }


    /**
     * Parses one response and returns its HTML. It returns "" when there is no "##" marker, and
     * also, after calling showParserError, when the length, a byte, the checksum or an item is
     * malformed. A null strSMS returns "" after the reset without an error. After "##" comes a hex
     * length byte L, then L-1 bytes: items of the form id, length, payload, followed by a
     * checksum. silent suppresses device-type changes, callbacks, history, sounds and
     * notifications, and wraps the HTML instead. pShowState decides whether item 5 code 5 is
     * shown.
     */
    public static String parseResponse(Context context, String strSMS, int sendCommandSourceID, boolean silent, String strCarName, String strLocatorDate, String strLocatorTime, String sendCommandID, final boolean pShowState, String deviceID, long timeStamp, String strErrorText) {
        // Every result field is reset first so that flags and texts from an earlier response never
        // leak into this one; the branches at the end test these flags directly.
        flagAlarm = false;
        flagPosition = false;
        flagPositionError = false;
        flagAttention = false;
        flagWarning = false;
        flagCritical = false;
        alarmTimeUTC = 0;
        flagStatus = false;
        flagUsbConnected = false;
        flagInputOn = false;
        flagAux = false;
        flagSpeedLimit = false;
        flagIgnitionOn = false;
        flagRemoteCommand = false;
        latitude = 0.0f;
        longitude = 0.0f;
        dateText = "";
        timeText = "";
        dataBytes.clear();
        itemNames.clear();
        itemTypes.clear();
        serialDigits = "";
        itemCount = 0;
        html = "";
        htmlHistory = "";
        eventMessages = new LinkedHashMap<>();
        infoMessages = new Vector<>();
        // html is empty at this point, so a null input yields "".
        if (strSMS == null) {
            return html;
        }

        Vector<String> substrings = new Vector<>();
        substrings.clear();

        int iBegin = strSMS.indexOf("##");
        // check if data contain "##" indicating valid data from device
        if (iBegin < 0) {
            return "";
        }

        // The history copy keeps the "##" marker and all text after it, including anything past
        // the decoded bytes.
        String strCodeForHistory = strSMS.substring(iBegin);
        String strToParse = strSMS.substring(iBegin + 2);

        //   PARSE BYTES AND STORE THEM
        dataBytes.clear();

        // parse message length
        int iMessageLength = -1;
        try {
            // The first hex pair is L, which counts itself, the item bytes and the checksum;
            // "##05..." gives L = 5 and four more bytes to read.
            iMessageLength = Integer.parseInt(strToParse.substring(0, 2), 16);
            strToParse = strToParse.substring(2);
        } catch (Exception e) {
            // a missing length is reported as a parser error below
        }

        // An L of 0 or less, including the -1 left by a failed parse, skips straight to the parser
        // error at the end of the method.
        if (iMessageLength > 0) {

            boolean bytesRead = true;
            // Reads L-1 hex pairs, and parseInt accepts either letter case. Running out of
            // characters makes substring throw, which is handled like a bad digit. Characters
            // after the L-1 pairs are ignored.
            for (int ii = 0; ii < iMessageLength - 1; ii++) {
                try {
                    int iTokenValue = Integer.parseInt(strToParse.substring(0, 2), 16);
                    dataBytes.add(iTokenValue);
                    strToParse = strToParse.substring(2);
                } catch (Exception e) {
                    // a malformed byte makes the whole response invalid
                    bytesRead = false;
                    break;
                }
            }

            // Fewer than two bytes cannot hold a header plus checksum; this case, like a bad byte,
            // falls through to the error at the end.
            if (bytesRead && dataBytes.size() >= 2) {

                // check checksum
                int iSum = iMessageLength;
                for (int i = 0; i < iMessageLength - 2; i++) {
                    iSum += dataBytes.get(i);
                }
                if ((~iSum & 0xFF) != dataBytes.get(dataBytes.size() - 1)) {
                    showParserError(context, strSMS, html + "\n CRC error", sendCommandSourceID, silent, strLocatorDate, strLocatorTime, strErrorText);
                    return "";
                }

                // PARSE ITEMS
                int iIndexNo = -1;
                // Set only by item 5 codes 9 and 11, and used for a notification in the final
                // default branch.
                String strNotification = null;
                int iCommandExecutionResult = -1;
                String strTemp = "";
                boolean flagConfigRead = false;
                boolean flagConfigWrite = false;
                boolean parseError = false;

                // Each pass takes a two-byte header, the item id and its payload length, and the
                // matching branch consumes the payload. A branch that finds too few bytes or a
                // length other than its fixed one sets parseError and leaves the loop at once.
                parseLoop:
                while (dataBytes.size() > 1) {
                    int parSN = dataBytes.get(0);
                    dataBytes.remove(0);
                    int parNumber = dataBytes.get(0);
                    dataBytes.remove(0);

                    switch (parSN) {
                        case 1: {
                            DebugLog.debug(MainActivity.LOG_TAG, "Parser parseResponse status pojazdu");
                            DebugLog.debug(MainActivity.LOG_TAG, "Parser parseResponse status pojazdu data.size(): " + dataBytes.size());
                            DebugLog.debug(MainActivity.LOG_TAG, "Parser parseResponse status pojazdu parNumber: " + parNumber);
                            // The item 1 payload has a variable length: position 0 is a system
                            // state, 1 an extra-info flag and 2..6 further states. Bytes after
                            // position 6 are consumed and ignored.
                            if (dataBytes.size() < parNumber) {
                                parseError = true;
                                break parseLoop;
                            }
                            String strDataTemp = "";
                            // Logs a hex dump first; get by index removes nothing, so the bytes
                            // are still there for the loop below.
                            for (int i = 0; i < parNumber; i++) {
                                strDataTemp += String.format("%02X ", dataBytes.get(i));
                            }
                            DebugLog.debug(MainActivity.LOG_TAG, "Parser parseResponse status pojazdu data: " + strDataTemp);
                            strTemp = "";
                            // Position 0 starts a fresh strTemp with the caption, so the caption
                            // line exists even when the state is outside 1..11.
                            for (int position = 0; position < parNumber; position++) {
                                int iState = dataBytes.get(0);
                                dataBytes.remove(0);
                                switch (position) {
                                    case 0:
                                        strTemp = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM) + "</font></b> ";
                                        switch (iState) {
                                            case 1:
                                                strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_01);
                                                break;
                                            case 2:
                                                strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_02);
                                                break;
                                            case 3:
                                                strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_03);
                                                break;
                                            case 4:
                                                strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_04);
                                                break;
                                            case 5:
                                                strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_05);
                                                break;
                                            case 6:
                                                strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_06);
                                                break;
                                            case 7:
                                                strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_07);
                                                break;
                                            case 8:
                                                strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_08);
                                                break;
                                            case 9:
                                                strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_09);
                                                break;
                                            case 10:
                                                strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_0A);
                                                break;
                                            case 11:
                                                strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_SYSTEM_0B);
                                                break;
                                        }
                                        strTemp += "</br>";
                                        break;
                                    case 1:
                                        if (iState == 1) {
                                            strTemp += "<b>" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_INFORM_DODATK_1) + "</b></br>";
                                        }
                                        break;
                                    // For positions 2..6 the caption appears for any non-zero
                                    // state, but a text only for 1 or 2. Positions 4, 5 and 6
                                    // share the AUX_1 and AUX_2 texts.
                                    case 2:
                                        if (iState > 0) {
                                            strTemp += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POKRYWY) + "</font></b> ";
                                        }
                                        if (iState == 1) {
                                            strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POKRYWY_1) + "</br>";
                                        } else if (iState == 2) {
                                            strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POKRYWY_2) + "</br>";
                                        }
                                        break;
                                    case 3:
                                        if (iState > 0) {
                                            strTemp += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_ZAPLON) + "</font></b> ";
                                        }
                                        if (iState == 1) {
                                            strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_ZAPLON_1) + "</br>";
                                        } else if (iState == 2) {
                                            strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_ZAPLON_2) + "</br>";
                                        }
                                        break;
                                    case 4:
                                        if (iState > 0) {
                                            strTemp += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_AUX) + "</font></b> ";
                                        }
                                        if (iState == 1) {
                                            strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_AUX_1) + "</br>";
                                        } else if (iState == 2) {
                                            strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_AUX_2) + "</br>";
                                        }
                                        break;
                                    case 5:
                                        if (iState > 0) {
                                            strTemp += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_AUX2) + "</font></b> ";
                                        }
                                        if (iState == 1) {
                                            strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_AUX_1) + "</br>";
                                        } else if (iState == 2) {
                                            strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_AUX_2) + "</br>";
                                        }
                                        break;
                                    case 6:
                                        if (iState > 0) {
                                            strTemp += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_AUX3) + "</font></b> ";
                                        }
                                        if (iState == 1) {
                                            strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_AUX_1) + "</br>";
                                        } else if (iState == 2) {
                                            strTemp += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_AUX_2) + "</br>";
                                        }
                                        break;
                                }
                            }
                            html += strTemp;
                            htmlHistory += strTemp;
                            // Only the first item that sets a code decides the result; every
                            // branch below repeats this check.
                            if (iCommandExecutionResult < 0) {
                                iCommandExecutionResult = 1002;
                            }
                            // buildHtml takes the final text from eventMessages, not from html.
                            eventMessages.put(1002, strTemp);
                            flagStatus = true;
                            break;
                        }
                        case 2: {
                            // Fixed three-byte payload: a high byte, a low byte and a state byte.
                            if (dataBytes.size() < parNumber || parNumber != 3) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iVoltageHigh = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iVoltageLow = dataBytes.get(0);
                            dataBytes.remove(0);
                            // The two bytes count hundredths of a volt: 0x04 and 0xD2 give 1234,
                            // shown as "12.34V" with the default locale's decimal separator.
                            String strStatusPowerVoltage = String.format("%.2f", Float.valueOf(((iVoltageHigh * 256) + iVoltageLow) * 0.01f)) + "V";
                            int iPowerState = dataBytes.get(0);
                            dataBytes.remove(0);
                            String strPower = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POWER_VOLTAGE) + "</font></b> " + strStatusPowerVoltage + "</br>";
                            strPower += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POWER) + "</font></b> ";
                            if (iPowerState == 1) {
                                strPower += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POWER_1);
                            } else if (iPowerState == 2) {
                                strPower += context.getResources().getString(R.string.STR_SMS_RESP_STATUS_POWER_2);
                            }
                            // The text always ends with a break, even when the state is neither 1
                            // nor 2 and no state text was added.
                            strTemp = strPower + "</br>";
                            html += strTemp;
                            htmlHistory += strTemp;
                            if (iCommandExecutionResult < 0) {
                                iCommandExecutionResult = 1000;
                            }
                            eventMessages.put(1000, strTemp);
                            break;
                        }
                        case 3: {
                            // Fixed seven-byte payload: three latitude bytes, three longitude
                            // bytes and one speed byte.
                            if (dataBytes.size() < parNumber || parNumber != 7) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iLat1 = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iLat2 = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iLat3 = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iLon1 = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iLon2 = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iLon3 = dataBytes.get(0);
                            dataBytes.remove(0);
                            // When CommonUtils.connectionRetryCount is non-zero, the speed byte goes
                            // through CommonUtils.toMiles and the mph unit string is used below. Item
                            // 23 follows the same rule.
                            int iSpeed = CommonUtils.connectionRetryCount == 0 ? dataBytes.get(0) : CommonUtils.toMiles(dataBytes.get(0));
                            dataBytes.remove(0);
                            // Each coordinate is a 24-bit unsigned value spread over 2^24 =
                            // 16777216 steps. Latitude falls from +90 at raw 0 toward -90, and
                            // longitude rises from -180 at raw 0 toward +180. Raw 0x800000
                            // (8388608) gives 0 for both.
                            float fLatitude = (iLat1 * 65536 + iLat2 * 256 + iLat3) * -180.0f / 1.6777216E7f + 90.0f;
                            float fLongitude = (iLon1 * 65536 + iLon2 * 256 + iLon3) * 360.0f / 1.6777216E7f - 180.0f;
                            String strUnit = (CommonUtils.connectionRetryCount == 0 ? context.getResources().getString(R.string.STR_SMS_RESP_GPS_CAR_SPEED_UNIT) : context.getResources().getString(R.string.STR_SPEED_UNIT_MPH));
                            String strDegree = context.getResources().getString(R.string.STR_SMS_RESP_GPS_DEGREE);
                            String strPosition = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_GPS_POSITION) + "</font></b></br>";
                            strPosition += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_GPS_LATITUDE) + "</font></b> " + String.format("%.6f", Float.valueOf(fLatitude)) + strDegree + "</br>";
                            strTemp = strPosition + "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_GPS_LONGITUDE) + "</font></b> " + String.format("%.6f", Float.valueOf(fLongitude)) + strDegree + "</br>";
                            // flagSpeedLimit can be true here only if an item 23 came earlier in
                            // this response, since it was reset at the start; in that case the
                            // speed line is left out.
                            if (!flagSpeedLimit) {
                                strTemp += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_GPS_CAR_SPEED) + "</font></b> " + iSpeed + " " + strUnit + "</br>";
                            }
                            html += strTemp;
                            htmlHistory += strTemp;
                            flagPosition = true;
                            latitude = fLatitude;
                            longitude = fLongitude;
                            if (iCommandExecutionResult < 0) {
                                iCommandExecutionResult = 1003;
                            }
                            eventMessages.put(1003, strTemp);
                            break;
                        }
                        case 4: {
                            // Fixed six-byte payload: two type bytes, major and minor version, and
                            // two product-code bytes.
                            if (dataBytes.size() < parNumber || parNumber != 6) {
                                parseError = true;
                                break parseLoop;
                            }
                            //  identification
                            int iTypeHigh = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iTypeLow = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iVersionMajor = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iVersionMinor = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iProductCode1 = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iProductCode2 = dataBytes.get(0);
                            dataBytes.remove(0);
                            // The type is big-endian, so 0x01 and 0xFF give 511, shown as "DS511".
                            // Each version part is zero-padded to two digits, so 1 and 5 give
                            // "0105".
                            int iDeviceType = iTypeHigh * 256 + iTypeLow;
                            String strSoftwareVersion = (iVersionMajor < 10 ? "0" : "") + iVersionMajor + (iVersionMinor < 10 ? "0" : "") + iVersionMinor;

                            VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
                            //  during automatic checking, skip that code block, to NOT check kind of device immediately
                            if (activeVehicle != null && !silent) {
                                DebugLog.info(MainActivity.LOG_TAG, "   deviceType:" + iDeviceType);
                                // packetSize changes only when it differs from the reported type:
                                // type 511 stores 511 and any other type stores 512. Settings are
                                // then saved, and HomeFragment's special mode follows whether the
                                // type is 511.
                                if (activeVehicle.packetSize != iDeviceType) {
                                    activeVehicle.packetSize = iDeviceType != 511 ? 512 : 511;
                                    CommonUtils.saveSettings(MainActivity.instance);
                                    HomeFragment homeFragment = HomeFragment.instance;
                                    if (homeFragment != null) {
                                        homeFragment.setSpecialMode(iDeviceType == 511);
                                    }
                                }
                            }

                            String strModel = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_SOFT_VERSION_DEVICE_TYPE) + "</font></b> DS" + iDeviceType + "</br>";
                            strModel += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_SOFT_VERSION_VERSION) + "</font></b> " + strSoftwareVersion + "</br>";
                            // toHexString gives lowercase without padding, so values up to 15 get
                            // a leading zero: 0x0A and 0x3C give "0a3c".
                            String strCode1 = "" + Integer.toHexString(iProductCode1);
                            String strCode2 = "" + Integer.toHexString(iProductCode2);
                            if (iProductCode1 <= 15) {
                                strCode1 = "0" + strCode1;
                            }
                            if (iProductCode2 <= 15) {
                                strCode2 = "0" + strCode2;
                            }
                            strTemp = strModel + "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_SOFT_VERSION_PRODUCT_CODE) + "</font></b> " + strCode1 + strCode2 + "</br>";
                            html += strTemp;
                            htmlHistory += strTemp;
                            if (iCommandExecutionResult < 0) {
                                iCommandExecutionResult = 1004;
                            }
                            eventMessages.put(1004, strTemp);
                            break;
                        }
                        case 5: {
                            // Item 5 consumes exactly one byte whatever parNumber says, and
                            // requires only that one byte is left.
                            if (dataBytes.size() < 1) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iInfo = dataBytes.get(0);
                            dataBytes.remove(0);
                            // Code 13 sets flagAttention and falls through to default, so code 13,
                            // code 14 and unknown codes all get empty text.
                            switch (iInfo) {
                                case 1:
                                    strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_1);
                                    flagIgnitionOn = true;
                                    break;
                                case 15:
                                    strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_F);
                                    flagUsbConnected = true;
                                    break;
                                case 5:
                                    strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_5);
                                    break;
                                case 6:
                                    strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_6);
                                    flagPositionError = true;
                                    break;
                                case 7:
                                    strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_7);
                                    break;
                                case 9:
                                    strNotification = context.getResources().getString(R.string.STR_SMS_RESP_INFO_9);
                                    flagAttention = true;
                                    flagWarning = true;
                                    flagCritical = true;
                                    strTemp = strNotification;
                                    break;
                                case 10:
                                    strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_A);
                                    flagPositionError = true;
                                    break;
                                case 11:
                                    strNotification = context.getResources().getString(R.string.STR_SMS_RESP_INFO_B);
                                    flagAttention = true;
                                    flagWarning = true;
                                    strTemp = strNotification;
                                    break;
                                case 12:
                                    strTemp = context.getResources().getString(R.string.STR_SMS_RESP_INFO_C);
                                    break;
                                case 13:
                                    flagAttention = true;
                                default:
                                    strTemp = "";
                                    break;
                            }
                            // Only non-empty texts get a break, so empty codes add nothing
                            // visible.
                            if (strTemp.length() > 0) {
                                strTemp += "</br>";
                            }
                            // Codes 13 and 14 add nothing to the output or to eventMessages. Code
                            // 5 is shown only when pShowState is true and never sets the result.
                            // Every other code, even one with empty text, writes key 1008,
                            // replacing an earlier info text there, and is appended to
                            // infoMessages.
                            if (!(iInfo == 13 || iInfo == 14)) {
                                if (iInfo == 5) {
                                    if (pShowState) {
                                        html += strTemp;
                                        htmlHistory += strTemp;
                                        eventMessages.put(1008, strTemp);
                                        infoMessages.add(strTemp);
                                    }
                                } else {
                                    html += strTemp;
                                    htmlHistory += strTemp;
                                    eventMessages.put(1008, strTemp);
                                    infoMessages.add(strTemp);
                                }
                                if (iInfo != 5 && iCommandExecutionResult < 0) {
                                    iCommandExecutionResult = 1008;
                                }
                            }
                            break;
                        }
                        case 6: {
                            // Fixed eleven-byte payload: latitude and longitude as in item 3, then
                            // the year as an offset from 2000, month, day, hour and minute, all in
                            // UTC.
                            if (dataBytes.size() < parNumber || parNumber != 11) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iLat1 = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iLat2 = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iLat3 = dataBytes.get(0);
                            dataBytes.remove(0);
                            float fLatitude = (iLat1 * 65536 + iLat2 * 256 + iLat3) * -180.0f / 1.6777216E7f + 90.0f;
                            int iLon1 = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iLon2 = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iLon3 = dataBytes.get(0);
                            dataBytes.remove(0);
                            float fLongitude = (iLon1 * 65536 + iLon2 * 256 + iLon3) * 360.0f / 1.6777216E7f - 180.0f;
                            int iYear = dataBytes.get(0) + 2000;
                            dataBytes.remove(0);
                            int iMonth = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iDay = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iHour = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iMinute = dataBytes.get(0);
                            dataBytes.remove(0);
                            String strMonth = (iMonth < 10 ? "0" : "") + iMonth;
                            String strDay = (iDay < 10 ? "0" : "") + iDay;
                            String strHour = (iHour < 10 ? "0" : "") + iHour;
                            String strMinute = (iMinute < 10 ? "0" : "") + iMinute;
                            String strDegree = context.getResources().getString(R.string.STR_SMS_RESP_GPS_DEGREE);

                            // The fields are set with month minus one because Calendar months
                            // start at 0. The zone then switches to the device default, so the
                            // same instant reads as local time; in a zone one hour ahead of UTC,
                            // hour 23 reads as hour 0 of the next day.
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeZone(TimeZone.getTimeZone("GMT+0:00"));
                            calendar.set(iYear, iMonth - 1, iDay, iHour, iMinute, 0);
                            // reading the fields makes the calendar resolve the UTC time before the zone changes
                            calendar.get(Calendar.YEAR);
                            calendar.get(Calendar.MONTH);
                            calendar.get(Calendar.DAY_OF_MONTH);
                            calendar.get(Calendar.HOUR_OF_DAY);
                            calendar.get(Calendar.MINUTE);
                            calendar.get(Calendar.SECOND);
                            TimeZone zone = TimeZone.getDefault();
                            calendar.setTimeZone(zone);
                            calendar.get(Calendar.YEAR);
                            calendar.get(Calendar.MONTH);
                            calendar.get(Calendar.DAY_OF_MONTH);
                            calendar.get(Calendar.HOUR_OF_DAY);
                            calendar.get(Calendar.MINUTE);
                            calendar.get(Calendar.SECOND);
                            // Adding 1 brings the local month back to 1..12 for display; each part
                            // is then zero-padded to two digits.
                            int iLocalYear = calendar.get(Calendar.YEAR);
                            int iLocalMonth = calendar.get(Calendar.MONTH) + 1;
                            int iLocalDay = calendar.get(Calendar.DAY_OF_MONTH);
                            int iLocalHour = calendar.get(Calendar.HOUR_OF_DAY);
                            int iLocalMinute = calendar.get(Calendar.MINUTE);
                            calendar.get(Calendar.SECOND);
                            String strLocalMonth = (iLocalMonth < 10 ? "0" : "") + iLocalMonth;
                            String strLocalDay = (iLocalDay < 10 ? "0" : "") + iLocalDay;
                            String strLocalHour = (iLocalHour < 10 ? "0" : "") + iLocalHour;
                            String strLocalMinute = (iLocalMinute < 10 ? "0" : "") + iLocalMinute;

                            String strLastPosition = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_OSTATNIA_POZYCJA_GPS) + "</font></b></br>";
                            strLastPosition += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_OSTATNIA_POZYCJA_GPS_SZER) + "</font></b> " + String.format("%.6f", Float.valueOf(fLatitude)) + strDegree + "</br>";
                            strLastPosition += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_OSTATNIA_POZYCJA_GPS_DLUG) + "</font></b> " + String.format("%.6f", Float.valueOf(fLongitude)) + strDegree + "</br>";
                            strLastPosition += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_OSTATNIA_POZYCJA_GPS_DATA) + "</font></b> ";
                            strLastPosition += iYear + "-" + strMonth + "-" + strDay + "  " + strHour + ":" + strMinute + " (UTC), ";
                            strTemp = strLastPosition + iLocalYear + "-" + strLocalMonth + "-" + strLocalDay + "  " + strLocalHour + ":" + strLocalMinute + " (" + zone.getID() + ")</br>";
                            html += strTemp;
                            htmlHistory += strTemp;
                            // The local form is kept so that a locator save in the position branch
                            // can use it.
                            dateText = iLocalYear + "-" + strLocalMonth + "-" + strLocalDay;
                            timeText = strLocalHour + ":" + strLocalMinute;
                            flagPosition = true;
                            latitude = fLatitude;
                            longitude = fLongitude;
                            if (iCommandExecutionResult < 0) {
                                iCommandExecutionResult = 1005;
                            }
                            eventMessages.put(1005, strTemp);
                            break;
                        }
                        case 7: {
                            // Fixed three-byte payload: one alarm code for each of three memory
                            // slots.
                            if (dataBytes.size() < parNumber || parNumber != 3) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iAlarm1 = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iAlarm2 = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iAlarm3 = dataBytes.get(0);
                            dataBytes.remove(0);
                            strTemp = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW) + "</font></b></br>";
                            // strTemp grows over the three slots, each pass appending "(n): " and
                            // that slot's text. Codes 0..18 have texts; any other code leaves just
                            // the slot label.
                            for (int slot = 0; slot < 3; slot++) {
                                int iAlarm = slot == 0 ? iAlarm1 : slot == 1 ? iAlarm2 : iAlarm3;
                                String strAlarm = strTemp + "<b><font color=\"#ffffff\">(" + (slot + 1) + "):</font></b> ";
                                switch (iAlarm) {
                                    case 0:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_00);
                                        break;
                                    case 1:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_01);
                                        break;
                                    case 2:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_02);
                                        break;
                                    case 3:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_03);
                                        break;
                                    case 4:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_04);
                                        break;
                                    case 5:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_05);
                                        break;
                                    case 6:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_06);
                                        break;
                                    case 7:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_07);
                                        break;
                                    case 8:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_08);
                                        break;
                                    case 9:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_09);
                                        break;
                                    case 10:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_0A);
                                        break;
                                    case 11:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_0B);
                                        break;
                                    case 12:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_0C);
                                        break;
                                    case 13:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_0D);
                                        break;
                                    case 14:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_0E);
                                        break;
                                    case 15:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_0F);
                                        break;
                                    case 16:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_10);
                                        break;
                                    case 17:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_11);
                                        break;
                                    case 18:
                                        strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_PAMIEC_ALARMOW_12);
                                        break;
                                }
                                strTemp = strAlarm + "</br>";
                            }
                            html += strTemp;
                            htmlHistory += strTemp;
                            if (iCommandExecutionResult < 0) {
                                iCommandExecutionResult = 1006;
                            }
                            eventMessages.put(1006, strTemp);
                            break;
                        }
                        case 8:
                            // Needs at least five payload bytes, and readItemList then decides how
                            // many it actually consumes. A false result or too little data is a
                            // parse error. The stored text is empty, so this item adds nothing to
                            // the output.
                            if (dataBytes.size() >= parNumber && parNumber >= 5 && readItemList(context, strSMS)) {
                                html = "" + html;
                                if (iCommandExecutionResult < 0) {
                                    iCommandExecutionResult = 1007;
                                }
                                eventMessages.put(1007, "");
                                strTemp = "";
                                flagConfigWrite = true;
                                break;
                            }
                            parseError = true;
                            break parseLoop;
                        case 9: {
                            // Fixed one-byte payload holding the alarm source code.
                            if (dataBytes.size() < parNumber || parNumber != 1) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iAlarmSource = dataBytes.get(0);
                            dataBytes.remove(0);
                            String strAlarmSource = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE) + "</font></b> ";

                            if (!silent) {
                                if (iAlarmSource == 7) {
                                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEx2XML 'Wyzwolono alarm' alarmSource: maska");
                                } else if (iAlarmSource == 11) {
                                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEx2XML 'Wyzwolono alarm' alarmSource: stacyjka");
                                } else {
                                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEx2XML 'Wyzwolono alarm' alarmSource:" + iAlarmSource);
                                }
                            }

                            // getAlarmSourceText turns codes outside 0..20 into the unknown-source
                            // text, so every value gives a line.
                            strTemp = strAlarmSource + getAlarmSourceText(context, iAlarmSource) + "</br>";
                            html += strTemp;
                            htmlHistory += strTemp;
                            flagAlarm = true;
                            flagAttention = true;
                            if (iCommandExecutionResult < 0) {
                                iCommandExecutionResult = 1001;
                            }
                            eventMessages.put(1001, strTemp);
                            break;
                        }
                        case 10:
                            // Handled like item 8 but recorded as event 1009 and sets
                            // flagConfigRead.
                            if (dataBytes.size() >= parNumber && parNumber >= 5 && readItemList(context, strSMS)) {
                                htmlHistory = "" + htmlHistory;
                                html = "" + html;
                                if (iCommandExecutionResult < 0) {
                                    iCommandExecutionResult = 1009;
                                }
                                eventMessages.put(1009, "");
                                strTemp = "";
                                flagConfigRead = true;
                                break;
                            }
                            parseError = true;
                            break parseLoop;
                        case 11:
                            // One-byte index stored as its own key with empty text; buildHtml uses
                            // these small keys to choose what to show. Index 1 also sets
                            // flagInputOn and index 4 sets flagAux, and the last index received is
                            // passed to history.
                            if (dataBytes.size() < parNumber || parNumber != 1) {
                                parseError = true;
                                break parseLoop;
                            }
                            iIndexNo = dataBytes.get(0);
                            dataBytes.remove(0);
                            eventMessages.put(iIndexNo, "");
                            if (iIndexNo == 1) {
                                flagInputOn = true;
                            } else if (iIndexNo == 4) {
                                flagAux = true;
                            }
                            break;
                        // These ids consume no payload: the next header is read from the byte
                        // right after their length byte.
                        case 12:
                        case 13:
                        case 15:
                            break;
                        case 14: {
                            // One-byte state. 0 records 1012 with the IMMO_ALARM_END text and 1
                            // records 1011 with IMMO_ALARM_START. Any other value gives empty text
                            // but still sets the alarm flags.
                            if (dataBytes.size() < parNumber || parNumber != 1) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iImmoState = dataBytes.get(0);
                            dataBytes.remove(0);
                            String strImmoAlarm;
                            if (iImmoState == 0) {
                                strImmoAlarm = "" + context.getResources().getString(R.string.STR_SMS_RESP_IMMO_ALARM_END);
                                if (iCommandExecutionResult < 0) {
                                    iCommandExecutionResult = 1012;
                                }
                            } else if (iImmoState == 1) {
                                strImmoAlarm = "" + context.getResources().getString(R.string.STR_SMS_RESP_IMMO_ALARM_START);
                                if (iCommandExecutionResult < 0) {
                                    iCommandExecutionResult = 1011;
                                }
                            } else {
                                strImmoAlarm = "";
                            }
                            strTemp = strImmoAlarm + "</br>";
                            html += strTemp;
                            htmlHistory += strTemp;
                            flagAlarm = true;
                            flagAttention = true;
                            // strTemp always holds at least "</br>", so key 1001 is always written
                            // here.
                            if (strTemp.length() > 0) {
                                eventMessages.put(1001, strTemp);
                            }
                            break;
                        }
                        case 16: {
                            // Fixed six-byte payload: alarm source code, a time-kind byte, then a
                            // four-byte big-endian count of seconds.
                            if (dataBytes.size() < parNumber || parNumber != 6) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iAlarmType = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iTimeType = dataBytes.get(0);
                            dataBytes.remove(0);
                            long iAlarmTime3 = dataBytes.get(0);
                            dataBytes.remove(0);
                            long iAlarmTime2 = dataBytes.get(0);
                            dataBytes.remove(0);
                            long iAlarmTime1 = dataBytes.get(0);
                            dataBytes.remove(0);
                            long iAlarmTime0 = dataBytes.get(0);
                            dataBytes.remove(0);

                            DebugLog.debug(MainActivity.LOG_TAG, "Parser parseHEX2HTML() alarmTime3:" + iAlarmTime3);
                            DebugLog.debug(MainActivity.LOG_TAG, "Parser parseHEX2HTML() alarmTime2:" + iAlarmTime2);
                            DebugLog.debug(MainActivity.LOG_TAG, "Parser parseHEX2HTML() alarmTime1:" + iAlarmTime1);
                            DebugLog.debug(MainActivity.LOG_TAG, "Parser parseHEX2HTML() alarmTime0:" + iAlarmTime0);

                            // The bytes combine most significant first and are scaled to
                            // milliseconds: 00 00 0E 10 give 3600 seconds, so alarmTimeUTC is
                            // 3600000. The long operands keep a top byte of 0x80 or more from
                            // turning negative.
                            alarmTimeUTC = ((iAlarmTime3 << 24) + (iAlarmTime2 << 16) + (iAlarmTime1 << 8) + iAlarmTime0) * 1000L;

                            DebugLog.debug(MainActivity.LOG_TAG, "Parser parseHEX2HTML() alarmTimeUTC:" + alarmTimeUTC);
                            DebugLog.debug(MainActivity.LOG_TAG, "Parser parseHEX2HTML() timeStamp:" + timeStamp);

                            String strAlarm = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_ALARM_TIME) + "</font></b> ";
                            // Time kind 0 shows the unknown-time text, kind 2 adds a trailing "
                            // *", and any other value prints the time plainly.
                            if (iTimeType == 0) {
                                strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_ALARM_TIME_UNKNOWN) + "</br>";
                            } else if (iTimeType == 2) {
                                strAlarm += formatDateTime(alarmTimeUTC) + " *</br>";
                            } else {
                                strAlarm += formatDateTime(alarmTimeUTC) + "</br>";
                            }
                            strAlarm += "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_ALARM_SOURCE) + "</font></b> ";

                            if (!silent) {
                                if (iAlarmType == 7) {
                                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEx2XML 'Wyzwolono alarm' alarmSource: maska");
                                } else if (iAlarmType == 11) {
                                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEx2XML 'Wyzwolono alarm' alarmSource: stacyjka");
                                } else {
                                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEx2XML 'Wyzwolono alarm' alarmSource:" + iAlarmType);
                                }
                            }

                            strTemp = strAlarm + getAlarmSourceText(context, iAlarmType) + "</br>";
                            html += strTemp;
                            htmlHistory += strTemp;
                            flagAlarm = true;
                            flagAttention = true;
                            if (iCommandExecutionResult < 0) {
                                iCommandExecutionResult = 1001;
                            }
                            eventMessages.put(1001, strTemp);
                            break;
                        }
                        case 17: {
                            // Same layout as item 16, but the first byte is a state, 1 or 0,
                            // instead of an alarm source.
                            if (dataBytes.size() < parNumber || parNumber != 6) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iAlarmType = dataBytes.get(0);
                            dataBytes.remove(0);
                            int iTimeType = dataBytes.get(0);
                            dataBytes.remove(0);
                            long iAlarmTime3 = dataBytes.get(0);
                            dataBytes.remove(0);
                            long iAlarmTime2 = dataBytes.get(0);
                            dataBytes.remove(0);
                            long iAlarmTime1 = dataBytes.get(0);
                            dataBytes.remove(0);
                            long iAlarmTime0 = dataBytes.get(0);
                            dataBytes.remove(0);

                            // Same big-endian seconds-to-milliseconds conversion as item 16.
                            alarmTimeUTC = ((iAlarmTime3 << 24) + (iAlarmTime2 << 16) + (iAlarmTime1 << 8) + iAlarmTime0) * 1000L;

                            String strAlarm = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_SMS_RESP_ALARM_TIME) + "</font></b> ";
                            if (iTimeType == 0) {
                                strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_ALARM_TIME_UNKNOWN) + "</br>";
                            } else if (iTimeType == 2) {
                                strAlarm += formatDateTime(alarmTimeUTC) + " *</br>";
                            } else {
                                strAlarm += formatDateTime(alarmTimeUTC) + "</br>";
                            }

                            // Only states 0 and 1 add text and set 1012 or 1011; other values
                            // leave just the time line.
                            if (iAlarmType == 0) {
                                strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_IMMO_ALARM_END);
                                if (iCommandExecutionResult < 0) {
                                    iCommandExecutionResult = 1012;
                                }
                            } else if (iAlarmType == 1) {
                                strAlarm += context.getResources().getString(R.string.STR_SMS_RESP_IMMO_ALARM_START);
                                if (iCommandExecutionResult < 0) {
                                    iCommandExecutionResult = 1011;
                                }
                            }
                            strTemp = strAlarm + "</br>";
                            html += strTemp;
                            htmlHistory += strTemp;
                            flagAlarm = true;
                            flagAttention = true;
                            if (strTemp.length() > 0) {
                                eventMessages.put(1001, strTemp);
                            }
                            break;
                        }
                        case 23: {
                            // Fixed two-byte payload holding two speed limits.
                            if (dataBytes.size() < parNumber || parNumber != 2) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iSpeedLimit1 = CommonUtils.connectionRetryCount == 0 ? dataBytes.get(0) : CommonUtils.toMiles(dataBytes.get(0));
                            dataBytes.remove(0);
                            int iSpeedLimit2 = CommonUtils.connectionRetryCount == 0 ? dataBytes.get(0) : CommonUtils.toMiles(dataBytes.get(0));
                            dataBytes.remove(0);

                            String strUnit = CommonUtils.connectionRetryCount == 0 ? context.getResources().getString(R.string.STR_SMS_RESP_GPS_CAR_SPEED_UNIT) : context.getResources().getString(R.string.STR_SPEED_UNIT_MPH);
                            String strTitle0 = context.getResources().getString(R.string.STR_DETAILS_SPEED_LIMIT_0);
                            String strLimitLine1 = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_DETAILS_SPEED_LIMIT_1) + "</font></b> ";
                            strLimitLine1 = strLimitLine1 + iSpeedLimit1 + " " + strUnit;
                            String strLimitLine2 = "<b><font color=\"#ffffff\">" + context.getResources().getString(R.string.STR_DETAILS_SPEED_LIMIT_2) + "</font></b> ";
                            strLimitLine2 = strLimitLine2 + iSpeedLimit2 + " " + strUnit;

                            // The lines inside this block are separated by "<br>", and the block
                            // ends with "</br>" like the other items.
                            strTemp = strTitle0;
                            strTemp += "<br>";
                            strTemp += strLimitLine1;
                            strTemp += "<br>";
                            strTemp += strLimitLine2;
                            strTemp += "</br>";

                            html += strTemp;
                            htmlHistory += strTemp;
                            // flagSpeedLimit then affects a following item 3, the announcement
                            // choice and the position branch.
                            flagSpeedLimit = true;
                            flagAttention = true;
                            if (iCommandExecutionResult < 0) {
                                iCommandExecutionResult = 1013;
                            }
                            if (strTemp.length() > 0) {
                                eventMessages.put(1013, strTemp);
                            }
                            break;
                        }
                        case 24: {
                            // One-byte status passed to settingsStore.onProgress with the command
                            // ID unless silent; it produces no text, flag or event.
                            if (dataBytes.size() < parNumber || parNumber != 1) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iPairStatus = dataBytes.get(0);
                            dataBytes.remove(0);
                            if (!silent && CommonUtils.settingsStore != null) {
                                DebugLog.info(MainActivity.LOG_TAG, "parseHEX BLE_PAIR_STATUS  sendCommandID:" + sendCommandID + "   pairStatus:" + iPairStatus);
                                CommonUtils.settingsStore.onProgress(iPairStatus, sendCommandID);
                            }
                            break;
                        }
                        case 25: {
                            // Variable-length list: exactly parNumber bytes are moved into a
                            // separate vector, so decoding errors inside parseBlePairedList cannot
                            // shift dataBytes.
                            if (dataBytes.size() < parNumber) {
                                parseError = true;
                                break parseLoop;
                            }
                            Vector<Integer> paired_list = new Vector<>();
                            for (int ii = 0; ii < parNumber; ii++) {
                                paired_list.add(Integer.valueOf(dataBytes.get(0).intValue()));
                                dataBytes.remove(0);
                            }
                            parseBlePairedList(paired_list);
                            break;
                        }
                        case 26: {
                            // One-byte value passed to settingsStore.onSuccess unless silent; it
                            // produces no text.
                            if (dataBytes.size() < parNumber || parNumber != 1) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iValue = dataBytes.get(0).intValue();
                            dataBytes.remove(0);
                            if (!silent) {
                                StatusCallback stateListener = CommonUtils.settingsStore;
                                if (stateListener != null) {
                                    stateListener.onSuccess(iValue, sendCommandID);
                                }
                            }
                            break;
                        }
                        case 27: {
                            // One-byte value passed to settingsStore.onFailure unless silent. It
                            // also marks event 1020, which the history call and the notification
                            // branch then report.
                            if (dataBytes.size() < parNumber || parNumber != 1) {
                                parseError = true;
                                break parseLoop;
                            }
                            int iValue = dataBytes.get(0).intValue();
                            dataBytes.remove(0);
                            flagRemoteCommand = true;
                            if (!silent) {
                                StatusCallback stateListener = CommonUtils.settingsStore;
                                if (stateListener != null) {
                                    stateListener.onFailure(iValue, sendCommandID);
                                }
                            }
                            if (iCommandExecutionResult < 0) {
                                iCommandExecutionResult = 1020;
                            }
                            break;
                        }
                        case 28: {
                            // Removes exactly parNumber bytes so that the next header lines up.
                            if (dataBytes.size() < parNumber) {
                                parseError = true;
                                break parseLoop;
                            }
                            Vector<Integer> name = new Vector<>();
                            for (int ii = 0; ii < parNumber; ii++) {
                                name.add(Integer.valueOf(dataBytes.get(0).intValue()));
                                dataBytes.remove(0);
                            }
                            break;
                        }
                        // Unknown ids are logged and their parNumber payload bytes skipped, so the
                        // items after them still parse.
                        default:
                            DebugLog.debug(MainActivity.LOG_TAG, "  ??????????????????????????????????????????????????");
                            DebugLog.debug(MainActivity.LOG_TAG, "Parser parseHEX2HTML () - nieznany parametr: 0x" + String.format("%02X", Integer.valueOf(parSN)));
                            DebugLog.debug(MainActivity.LOG_TAG, "  ??????????????????????????????????????????????????");

                            if (dataBytes.size() < parNumber) {
                                parseError = true;
                                break parseLoop;
                            }
                            for (int ii = 0; ii < parNumber; ii++) {
                                dataBytes.remove(0);
                            }
                            break;
                    }
                }

                // A parse error discards everything collected so far: the caller gets "" even if
                // earlier items were decoded and flags set.
                if (parseError) {
                    showParserError(context, strSMS, html, sendCommandSourceID, silent, strLocatorDate, strLocatorTime, strErrorText);
                    return "";
                }

                // The per-item html built above is replaced here; the result is whatever buildHtml
                // selects from eventMessages and infoMessages.
                String strHtml = buildHtml();
                htmlHistory = strHtml;
                html = strHtml;

                // Silent parses stop here with no history, sound, notification or display change,
                // and empty output is returned without the wrapper.
                if (silent) {
                    if (strHtml.length() > 0) {
                        htmlHistory = "<body style=\"background-color:transparent;\">" + htmlHistory + "</body>";
                    }
                    return htmlHistory;
                }

                //  PROCESS RESPONSE and SAVE it to HISTORY

                int nID;

                // History is written only when some item set a result. The ID returned by
                // addOrUpdateItem goes to every notification and display call below; with no
                // result the ID is 0.
                if (iCommandExecutionResult >= 0) {
                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- save to history event eventID:" + iCommandExecutionResult + "   deviceID:" + deviceID);
                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML() addHistoryItem \n carNameEvent: " + strCarName + "\n eventID: " + iCommandExecutionResult + "\n EventName: " + HistoryManager.instance.getEventTitle(context, iCommandExecutionResult) + "\n strCodeForHistory: " + strCodeForHistory);
                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- save to history isGetCarPositionState:" + CommonUtils.isCarPositionRequested);

                    boolean isRemoteCommandEvent = iCommandExecutionResult == 1020;

                    nID = HistoryManager.instance.addOrUpdateItem(
                            context,
                            iCommandExecutionResult,
                            iIndexNo,
                            strCodeForHistory,
                            strCarName,
                            strLocatorDate,
                            strLocatorTime,
                            isRemoteCommandEvent,
                            sendCommandID,
                            CommonUtils.isCarPositionRequested,
                            flagCritical,
                            deviceID,
                            timeStamp
                    );
                } else {
                    nID = 0;
                }

                // With CommonUtils.debugTtsEnabled the announce calls run; otherwise only the say
                // calls run, and only for warnings and USB connection. Code 9 sets both
                // flagWarning and flagCritical, and the !flagCritical check keeps it from being
                // announced twice.
                if (CommonUtils.debugTtsEnabled) {    // SHOW TOAST + ADD VOICE SAY
                    // flagWarning can also come from item 5 code 11, flagUsbConnected comes from
                    // code 15, and flagSpeedLimit from item 23.
                    if (flagCritical) {
                        CommonUtils.playTtsLowVoltage(context, strCarName);
                    }
                    if (flagWarning && !flagCritical) {
                        CommonUtils.playTtsPowerChange(context, strCarName);
                    }
                    if (flagUsbConnected) {
                        CommonUtils.playTtsUsbConnected(context, strCarName);
                    }
                    if (flagSpeedLimit) {
                        CommonUtils.playTtsSpeedLimit(context, strCarName);
                    }
                } else {    //  ONLY ADD VOICE SAY, WITHOUT showing a TOAST
                    if (flagWarning) {
                        CommonUtils.playBeep3(context);
                    }
                    if (flagUsbConnected) {
                        CommonUtils.playPcProgrammerConnected(context);
                    }
                }

                // Item 5 code 1 marks the history entry of sendCommandID as not an error and shows
                // the response info.
                if (flagIgnitionOn) {    //   if response is about IGNITION ON state
                    HistoryManager.instance.markErrorByCommandId(context, sendCommandID, false);
                    CommonUtils.showSmsResponseInfo();
                }

                // This notification is independent of the branch chosen below, so a USB connection
                // can be reported together with an alarm.
                if (flagUsbConnected) {
                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- flagUSBConnected");
                    CommonUtils.showNotification(context, strCarName, context.getString(R.string.STR_NOTIFICATION_PC_PROGRAMMER_CONNECTED_TITLE), false, CommonUtils.useVibrations, false, deviceID, nID);
                    MainActivity.showOnDisplayEvent(context, false, nID);
                }

                String strTitle;
                // Exactly one of the following branches runs, in this order: alarm, remote
                // command, position, position error, items 10, 8, and the default.
                if (flagAlarm) {
                    boolean bAlarmSound;
                    boolean bAutoCancel;
                    // The choice goes by iCommandExecutionResult, which is the first item's code.
                    // If, for example, an item 1 came before an item 14 or 17, the alarm is
                    // handled as a regular one with siren and a notification that does not
                    // auto-cancel.
                    if (iCommandExecutionResult != 1011 && iCommandExecutionResult != 1012) {
                        DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- flagAlarm");
                        CommonUtils.playSirene(context);
                        CommonUtils.saveSirenePreference(context, true);
                        strTitle = context.getString(R.string.STR_NOTIFICATION_ALARM_TITLE);
                        bAlarmSound = true;
                        bAutoCancel = false;
                    } else {
                        DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- flagImmoAlarm");
                        // 1011 sounds the siren and keeps the notification; 1012 is silent and
                        // auto-cancels.
                        if (iCommandExecutionResult == 1011) {
                            CommonUtils.playSirene(context);
                            CommonUtils.saveSirenePreference(context, true);
                            strTitle = context.getString(R.string.STR_NOTIFICATION_IMMO_ALARM_TITLE);
                            bAlarmSound = true;
                            bAutoCancel = false;
                        } else {
                            strTitle = context.getString(R.string.STR_NOTIFICATION_IMMO_ALARM_END_TITLE);
                            bAlarmSound = false;
                            bAutoCancel = true;
                        }
                    }
                    CommonUtils.showNotification(context, strCarName, strTitle, bAlarmSound, CommonUtils.useVibrations, bAutoCancel, deviceID, nID);
                    MainActivity.showOnDisplayEvent(context, false, nID);
                } else if (flagRemoteCommand) {
                    // A failure from item 27 notifies with the title of event 1020, without alarm
                    // sound, auto-cancelling.
                    strTitle = HistoryManager.instance.getEventTitle(context, 1020);
                    CommonUtils.showNotification(context, strCarName, strTitle, false, CommonUtils.useVibrations, true, deviceID, nID);
                    MainActivity.showOnDisplayEvent(context, true, nID);
                } else if (flagPosition) {
                    // Within the position branch, a speed limit comes first, then item 1 together
                    // with index 4, then the plain position handling.
                    if (flagSpeedLimit) {
                        DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- flagPosition && flagSpeedLimit");
                        strTitle = HistoryManager.instance.getEventTitle(context, 1013);
                        // Uses the title of event 1013, without alarm sound, auto-cancelling.
                        CommonUtils.showNotification(context, strCarName, strTitle, false, CommonUtils.useVibrations, true, deviceID, nID);
                        MainActivity.showOnDisplayEvent(context, false, nID);
                    } else if (flagStatus && flagAux) {
                        DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- flagPosition && flagStatus");
                        CommonUtils.isAppInForeground = false;
                        MainActivity.showOnDisplayEvent(context, true, nID);
                    } else {
                        DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML() --- flagPosition");

                        CommonUtils.isAppInForeground = false;

                        boolean isGetCarPositionStatePrev = CommonUtils.isCarPositionRequested;
                        DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML() --- isGetCarPositionState:" + CommonUtils.isCarPositionRequested);

                        // A pending position request is fulfilled only when item 11 reported index
                        // 1 in the same response; the request flag is cleared and saved before the
                        // position is stored.
                        if (CommonUtils.isCarPositionRequested && flagInputOn) {
                            CommonUtils.isCarPositionRequested = false;
                            CommonUtils.saveSettings(context);

                            // RouteStats fields are reused here: duration carries latitude,
                            // distance longitude, title the car name, subtitle the device ID and
                            // unit the date text.
                            RouteStats locatorItemToSave = new RouteStats();
                            locatorItemToSave.duration = latitude;
                            locatorItemToSave.distance = longitude;
                            locatorItemToSave.title = strCarName;
                            locatorItemToSave.subtitle = deviceID;

                            // Prefers the item 6 local date and time as "date, time" and falls
                            // back to the caller's locator date and time when either is empty.
                            String strDate = (dateText != null && dateText.length() > 0 && timeText != null && timeText.length() > 0 ? dateText + ", " + timeText : strLocatorDate + ", " + strLocatorTime);
                            locatorItemToSave.unit = strDate;

                            DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML() locatorItemToSave.dateAndTime: " + locatorItemToSave.unit);

                            MainActivity.saveReceivedPositionForLocator(context, locatorItemToSave);
                        }

                        // Looks at the entry at index 0 of historyItems: event 102 or an alarm
                        // event moves display mode 2 to 1, and event 1003 or 1005 triggers a
                        // display update.
                        if (HistoryManager.historyItems.size() > 0) {
                            HistoryManager.HistoryItem item = HistoryManager.historyItems.get(0);
                            DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- flagPosition +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ TEST item.eventID:" + item.eventId);

                            if ((item.eventId == 102 || CommonUtils.isAlarmEvent(item.eventId)) && HomeFragment.displayMode == 2) {
                                HomeFragment.displayMode = 1;
                            }
                            if (item.eventId == 1003 || item.eventId == 1005) {
                                MainActivity.showOnDisplayEvent(context, !flagAttention, nID);
                            }
                        }
                        // Uses the request state captured before it may have been cleared above,
                        // so a request answered by this response still sets display mode 1.
                        if (isGetCarPositionStatePrev) {
                            HomeFragment.displayMode = 1;
                        }
                    }
                } else if (flagPositionError) {
                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- flagPositionError");

                    CommonUtils.isAppInForeground = false;

                    // A position error ends any pending position request and saves that.
                    CommonUtils.isCarPositionRequested = false;
                    CommonUtils.saveSettings(context);

                    MainActivity.showOnDisplayEvent(context, true, nID);
                } else if (flagConfigRead) {
                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- flagConfigRead");
                } else if (flagConfigWrite) {
                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- flagConfigWrite");
                } else {
                    DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- no flag");

                    // While a position request is pending, only display mode 3 is reset to 1.
                    // Otherwise a text from item 5 code 9 or 11 becomes a notification, and the
                    // display is updated.
                    if (CommonUtils.isCarPositionRequested) {
                        DebugLog.debug(MainActivity.LOG_TAG, "parseHEX2XML --- no flag  isGetCarPositionState");
                        if (HomeFragment.displayMode == 3) {
                            HomeFragment.displayMode = 1;
                        }
                    } else {
                        if (strNotification != null) {
                            MainActivity activity = MainActivity.instance;
                            // The notification appears only when MainActivity.instance is null or
                            // paused; a visible activity just gets the display update.
                            if (activity == null || activity.paused) {
                                CommonUtils.showNotification(context, strCarName, strNotification, true, CommonUtils.useVibrations, true, deviceID, nID);
                            }
                        }
                        MainActivity.showOnDisplayEvent(context, !flagAttention, nID);
                    }
                }

                // The command acknowledgement vibrates only when CommonUtils.isSirenSmsEnabled returns
                // false.
                if (!CommonUtils.isSirenSmsEnabled(context)) {
                    CommonUtils.vibrateCommandAck(context);
                }

                // Returns the buildHtml output; htmlHistory holds the same text without a wrapper.
                return html;
            }
        }

        // Reached when L is not positive, a byte failed to parse, or fewer than two bytes were
        // read.
        showParserError(context, strSMS, html, sendCommandSourceID, silent, strLocatorDate, strLocatorTime, strErrorText);
        return "";
    }

    /**
     * Parses without a car name, device ID, command ID or error text, always in silent mode, so
     * only the wrapped HTML comes back. Its own silent argument is passed on as pShowState and so
     * only decides whether item 5 code 5 appears.
     */
    static String parseResponseSimple(Context context, String strSMS, String strLocatorDate, String strLocatorTime, boolean silent, long timeStampMillis)
    {
        return parseResponse(context, strSMS, -1, true, "", strLocatorDate, strLocatorTime, null, silent, null, timeStampMillis, null);
    }

    /**
     * Chooses the final text by the first index key (1..14) that item 11 stored in eventMessages.
     * Key 4 gives every entry except that key, in insertion order; key 1 gives only the 1003, 1005
     * and 1008 texts; any other index gives only the 1008 text. With no index, all infoMessages
     * come first, then every other entry except 1008, which infoMessages already holds. Example:
     * item 5 code 6 then item 1 gives the info text then the status text; with a leading index 2
     * it gives only the info text.
     */
    public static String buildHtml()
    {
        String strHtml = "";
        String strDiagInfo = "";
        String strItem = "";
        int iItem = 0;
        // nCount serves only the empty check; an empty map yields "".
        int nCount = eventMessages.size();
        if (nCount > 0) {

            iItem = findFirstKnownKey();

            if (iItem > 0) {
                if (iItem == 4) {
                    for (Integer num : eventMessages.keySet()) {
                        if (num.intValue() != iItem) {
                            strHtml += eventMessages.get(num);
                        }
                    }
                } else if (iItem == 1) {
                    for (Integer num : eventMessages.keySet()) {
                        if (num.intValue() == 1003 || num.intValue() == 1005 || num.intValue() == 1008) {
                            strHtml += eventMessages.get(num);
                        }
                    }
                } else {
                    for (Integer num : eventMessages.keySet()) {
                        if (num.intValue() == 1008) {
                            strHtml += eventMessages.get(num);
                        }
                    }
                }
            } else {
                if (infoMessages != null && infoMessages.size() > 0) {
                    Iterator<String> it = infoMessages.iterator();
                    while (it.hasNext()) {
                        strDiagInfo += it.next();
                    }
                }
                for (Integer num : eventMessages.keySet()) {
                    strItem = eventMessages.get(num);
                    if (num.intValue() != 1008) {
                        strHtml += strItem;
                    }
                }
                // Info texts are placed ahead of the other entries whatever their arrival order.
                strHtml = strDiagInfo + strHtml;
            }
        }
        return strHtml;
    }

    /**
     * Reports a rejected response through ServerApi.showNetworkError with code "666" and the
     * caller's error text, and moves display mode 2 back to 1. Does nothing when silent.
     * Exceptions are logged, not thrown.
     */
    static void showParserError(Context context, String strSMS, String strItem, int sendCommandSourceID, boolean silent, String strLocatorDate, String strLocatorTime, String strErrorText) {
        if (!silent) {
            try {
                DebugLog.debug(MainActivity.LOG_TAG, "Parser showParserErrorMessage() pStrSMS:" + strSMS);
                ServerApi.showNetworkError("666", strErrorText);

                if (HomeFragment.displayMode == 2) {
                    HomeFragment.displayMode = 1;
                }
            } catch (Exception ex) {
                DebugLog.debug(MainActivity.LOG_TAG, "Parser showParserErrorMessage() Exception:" + ex.toString());
                ex.printStackTrace();
            }
        }

    }

    /**
     * Formats a value as lowercase hex with a leading zero for values up to 15, so 0..255 always
     * gives two digits: 10 gives "0a" and 237 gives "ed".
     */
    static String toHexByte(int i) {
        String hexString = Integer.toHexString(i);
        if (i <= 15) {
            return "0" + hexString;
        }
        return hexString;
    }


}
