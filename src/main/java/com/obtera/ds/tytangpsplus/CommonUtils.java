/*
 * Holds the app's process-wide state in static fields, together with the helpers that read and
 * change it: persisted settings, dialogs, notifications, sounds, vibrations, permissions,
 * shortcuts and small formatting routines. loadSettings fills the fields from a preferences store,
 * and on Android M and later it first moves a plain file's values into the encrypted store.
 * saveSettings, nextCommandId, isLoggedIn, logout and the vehicle-list helpers write the fields
 * back, so a field changed elsewhere survives a restart only once one of those save paths runs.
 * Dialog helpers build on MainActivity.instance and record shown alerts in openDialogs, so that
 * dismissAllDialogs or a repeated global-information code can close them. Sound helpers go through
 * soundManager, which initAnalytics must create first, and keep the last player in beepPlayer or
 * alarmPlayer so that it can be stopped. Many methods catch and log their own exceptions and
 * return a neutral value instead of throwing.
 */
package com.obtera.ds.tytangpsplus;

import static com.obtera.ds.tytangpsplus.MainActivity.LOG_TAG;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.google.gson.Gson;
import com.obtera.ds.ble.BLEJokerMovingService;
import com.obtera.ds.ble.BleController;
import com.obtera.ds.ble.PairedVehicle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtils
{

	public static int screenWidth;
	public static int screenHeight;
	public static boolean isLocatorActive;
	public static String serverMessage;

	public static boolean keepAliveEnabled = true;
	/**
	 * saveSettings writes the offline vehicle list only while this is true, and it clears the flag
	 * before writing. An unchanged list is therefore not serialised again on every save.
	 */
	public static boolean offlineVehiclesDirty = false;
	public static long lastCommandTime = 0;
	public static boolean wasLoggedIn = false;

	public static int lastRequestCode = 0;

	public static boolean isSyncing = false;

	public static int connectionRetryCount = 0;

	/**
	 * While true, showNotification stores each request in pendingNotifications instead of posting
	 * it.
	 */
	public static boolean disableNotifications = false;
	/**
	 * Each queued PendingNotification is stamped with this value. A queued entry for a device is
	 * replaced only after this value moves past the entry's stamp.
	 */
	public static long lastNotificationTime = 0;

	public static boolean showEventAfterResume = false;
	public static int showEventAfterResumeHistoryItemId = 0;
	public static boolean showEventAfterResumeShouldHide = false;
	/**
	 * Holds the last player returned by the beep helpers that keep one; each of them overwrites
	 * this reference. stopSound stops and releases it.
	 */
	public static MediaPlayer beepPlayer = null;
	/**
	 * Holds the looping siren started by playSirene. stopSoundAlarm, and through it stopSirene,
	 * stop and release it.
	 */
	public static MediaPlayer alarmPlayer = null;
	/**
	 * Runs SireneOffTask 60 seconds after playSirene. A new siren cancels the old timer before
	 * scheduling a fresh one.
	 */
	static Timer sireneTimer = null;

    /**
     * Saved locator positions, persisted under indexed keys. The RouteStats fields are reused:
     * duration holds the latitude, distance the longitude, subtitle the vehicle id, title the
     * vehicle name and unit the date-and-time string.
     */
    public static Vector<RouteStats> savedPositions = new Vector<RouteStats>();
	/**
	 * isCommandAllowed permits its listed commands only while this is 0.
	 */
	public static long lastCommandBlockUntil = 0;

	public static VehicleStatus lastActiveVehicle = null;
	public static String pendingMessage = null;

	public static boolean recentlyConnected = false;

	public static boolean isAppInForeground = false;

	public static boolean isAppBackground = false;

	/**
	 * Compared against VehicleStatus.ownerName; updateActiveCarIfOnlyOne stores the single remote
	 * vehicle's ownerName here.
	 */
	public static String activeVehicleId = "";
	/**
	 * Most recent alert built by showSuccessAlert, showErrorAlert or showGlobalInformationAlert.
	 * Each call overwrites it, and openDialogs keeps the whole set.
	 */
	static AlertDialog currentDialog;

	public static String activeVehicleName = "";
	/**
	 * Holds a linkMode value, as updateActiveCarIfOnlyOne stores it; loadSettings defaults it to 1
	 * when nothing is saved.
	 */
	public static int activeVehicleAuxIcon = 0;
	/**
	 * When true, updateShortcuts adds the aux on and aux off shortcuts; when false, it disables
	 * any pinned aux shortcuts.
	 */
	public static boolean activeVehicleAuxEnabled = false;

	public static boolean isPhoneOnline = false;

	public static String userEmail = "";
	/**
	 * saveSettings writes this under key_password, but loadSettings does not read it back and
	 * always resets it to empty.
	 */
	public static String userPassword = "";

 	public static String sessionId = "";

	/**
	 * updatePhoneName replaces this with the sanitised manufacturer and model. It stays Android
	 * until then, or whenever the model yields nothing usable.
	 */
	public static String phoneName = "Android";
	public static String lastSmsText = "";
	public static String lastGlobalInfo = "";

	public static int lastLoginMethod = 0; // 0 - e-mail, 1 - Google, 2 - Facebook
	/**
	 * isLoggedIn reports false unless this is true, whichever login method is selected.
	 */
	public static boolean isLoginMethodSavedOnServer = false;

    public static boolean locatorEnabled = false;
    public static boolean isBleDiscovering = false;

	/**
	 * clearReferences sets nine of these callbacks to null; settingsStore and shortcutController
	 * are not touched there.
	 */
	public static ProfileCallback eventController = null;
	public static StatusListener2 commandController = null;
	public static StatusListener bleController = null;
	public static UserStatusCallback locatorService = null;
	public static RegisterListener alarmController = null;
	public static StringCallback statusController = null;
	public static BooleanCallback notificationController = null;
	public static CodeCallback navigationController = null;
	public static StatusCallback settingsStore = null;
	public static BitmapCallback shortcutController = null;
	public static UpdateCallback updateController = null;
    public static boolean isCarPositionRequested = false;
    /**
     * Language code chosen by loadSettings from the saved value, from the phone's country, or from
     * the en fallback. setLocale changes it, but only saveSettings persists it.
     */
    public static String appLocale = "en";
	/**
	 * Bound to the main looper, so dialogs and toasts posted from background threads run on the UI
	 * thread.
	 */
	static Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * App code read from key_use_code. While it still equals defaultAppCode (case ignored),
     * checkAppCodeAndNavigate shows the default-code info dialog before the admin screen.
     */
    static String useCodeValue = "";

	public static boolean isAppCodeProtected = false;
	public static String defaultAppCode = "0000";
	public static boolean useAccelerometer = false;
	public static int smsCounter = 0;
	/**
	 * When no date is stored, loadSettings seeds this from getCurrentDateTime, so it is never
	 * empty after a load.
	 */
	public static String smsCounterDate = "";
	public static boolean useVibrations = true;
	public static boolean useSirene = true;
	public static float radarCalibration = 0;
	public static boolean isFirstRun = false;
	/**
	 * Sequence number for outgoing commands. nextCommandId keeps it between 1 and 65536 and
	 * persists it after each step.
	 */
	public static int commandId = 1;
	public static int longPressCounter = 0;
	public static long gpsWaitStartTime = 0;
	public static int locatorArrow = 9;

	public static long lastSyncTime = 0;
	public static int historyFilter = 0;
	/**
	 * The initializers for notchFix, useBiometric and askPeriodicallyForEvents differ from the
	 * defaults loadSettings uses (false, false and true). When nothing is stored, the load default
	 * is what holds after the first load.
	 */
	public static boolean notchFix = true;
	public static boolean useBiometric = true;
	public static boolean isOfflineMode = false;
	public static boolean askPeriodicallyForEvents = false;
	public static boolean bleAutoConnect = true;
	public static boolean jokerManualAuthNotifications = true;
	/**
	 * loadSettings uses 60 as its default, so 30 holds only until the first load.
	 */
	public static int jokerManualAuthDisconnectSeconds = 30;
	public static boolean isDebugAudioEnabled = false;
	public static boolean debugTtsEnabled = false;
	// debug TTS pitch and rate in steps of 0.02 (ScaleFragment); 50 is the normal 1.0
	public static int maxRetryCount = 50, retryAttempt = 50;
	static boolean isSettingsLoaded = false;

	/**
	 * Result of the previous isLoggedIn call. A change from true to false is treated as a logout
	 * and clears both vehicle lists.
	 */
	static boolean lastLoggedInState = false;

	/**
	 * Set by initAnalytics. Every play helper dereferences it, so it must exist before any sound
	 * is played.
	 */
	public static SoundManager soundManager;
	/**
	 * sanitizePhoneName replaces each character of this string with a hyphen.
	 */
	static String invalidPhoneNameChars = "\"\u201e\u201d\u201a\u2019&=|%'+";
	/**
	 * loadSettings reads this with default 1; only saveAnimationType writes it, not saveSettings.
	 * historyFilter likewise has its own writer, saveHistoryFilter.
	 */
	static int vehicleInfoAnimationType;
	static boolean isRemovingMissingVehicles = false;

	/**
	 * Alerts keyed by name: successN, errorN, or a global-information code. The map is created
	 * lazily, and only dismissAllDialogs empties it.
	 */
	static HashMap<String, AlertDialog> openDialogs = null;
	/**
	 * The single dialog tracked by showConfirmDialog. It is not registered in openDialogs, so
	 * dismissAllDialogs leaves it open.
	 */
	static AlertDialog currentPopupDialog = null;

	/**
	 * Notifications held back while disableNotifications is true, at most one per device id.
	 */
	static HashMap<String, PendingNotification> pendingNotifications = null;
	/**
	 * Last Vibrator used. Each vibrate helper cancels it before starting its own pattern, so two
	 * patterns never overlap.
	 */
	static Vibrator vibrator = null;
	/**
	 * Guard for playBeep3, so only one of its worker threads is inside the play call at a time.
	 */
	static boolean isPlayingBeep = false;
	/**
	 * playTts replaces this with a new engine on every call, and the init listener reads this
	 * field when it runs.
	 */
	static TextToSpeech tts = null;

	/**
	 * Maps a global-information code to its message template: 10 is added, 13 added by a user, 12
	 * modified and 11 removed. Any other code gives null. parseGlobalInformation checks the same
	 * four codes.
	 */
	static String getVehicleEventText(Context context, String code) {
        if (code.compareTo("10") == 0) {
            return context.getResources().getString(R.string.STR_GLOBAL_INFORMATION_VEHICLE_ADDED);
        }
        else if (code.compareTo("13") == 0) {
            return context.getResources().getString(R.string.STR_GLOBAL_INFORMATION_VEHICLE_ADDED_BY_USER);
        }
        else if (code.compareTo("12") == 0) {
            return context.getResources().getString(R.string.STR_GLOBAL_INFORMATION_VEHICLE_MODIFIED);
        }
        else if (code.compareTo("11") == 0) {
            return context.getResources().getString(R.string.STR_GLOBAL_INFORMATION_VEHICLE_REMOVED);
        }
        return null;
    }


	/**
	 * Fills the static fields from preferences. Locking on both the class and the passed context
	 * keeps a load and a save from interleaving; a null context returns at once. An exception is
	 * logged, and fields already read keep their new values.
	 */
	public static synchronized void loadSettings(Context context)
	{
		Logger.logDebug(LOG_TAG, "Common settingsLoad() context: " + context);
		if (context == null) {
			return;
		}
		synchronized(context) {
			try {

				boolean setSaveEnabled = false;

				SharedPreferences sp = null;
				// On M and later, the plain file is used only if it still holds key_email. The
				// NOT_EXIST sentinel tells a missing key apart from a stored value, so even an
				// empty stored email starts the migration.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					sp = context.getSharedPreferences("com.obtera.ds.tytangpsplus", Activity.MODE_PRIVATE);
					if (!sp.getString("key_email", "NOT_EXIST").equalsIgnoreCase("NOT_EXIST")) {
						setSaveEnabled = true;
					} else {
						String secretKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
						// Otherwise the encrypted store is opened with the MasterKeys key, the
						// same way saveSettings, saveAnimationType and saveHistoryFilter open it.
						sp = EncryptedSharedPreferences.create("com.obtera.ds.trakeycar", secretKey, context, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
					}
				} else {
					sp = context.getSharedPreferences("com.obtera.ds.tytangpsplus", Activity.MODE_PRIVATE);
				}

				// Only the first count indexed entries are read, so keys left at higher indexes by
				// an earlier, longer list are ignored. For a count of 2, the keys ending in 0 and
				// 1 are read.
				int locatorSavedPositionsCount = sp.getInt("key_locatorSavedPositionsCount", 0);
				if (locatorSavedPositionsCount == 0) {
					savedPositions.clear();
				}
				else {
					savedPositions.clear();
					for (int i = 0; i < locatorSavedPositionsCount; i++) {
						RouteStats savedPosition = new RouteStats();
						savedPosition.duration = sp.getFloat("key_saved_latitude"+i, 0);
						savedPosition.distance = sp.getFloat("key_saved_longitude"+i, 0);
						savedPosition.subtitle = sp.getString("key_saved_vehicleID"+i, "");
						savedPosition.title = sp.getString("key_saved_vehicleName"+i, "");
						savedPosition.unit = sp.getString("key_locator_saved_dateAndTime"+i, "");
						savedPositions.add(savedPosition);
					}
				}
				activeVehicleId = sp.getString("key_activeVehicleID", "");
				activeVehicleName = sp.getString("key_activeVehicleName", "");
				activeVehicleAuxEnabled = sp.getBoolean("key_activeVehicleAuxEnabled", false);
				activeVehicleAuxIcon = sp.getInt("key_activeVehicleAuxIcon", 1);
				userEmail = sp.getString("key_email", "");
				// userPassword is empty after every load, whatever saveSettings last wrote under
				// key_password.
				userPassword = "";

				sessionId = sp.getString("key_session_id", "");

				lastLoginMethod = sp.getInt("key_last_login_method", 0);

				isLoginMethodSavedOnServer = sp.getBoolean("key_is_login_method_saved_on_server", false);

				// With no saved locale, the phone's country code in lower case is used if
				// LanguageFragment.languageCodes lists it; a phone country of PL gives pl when pl
				// is listed. Otherwise the code falls back to en.
				appLocale = sp.getString("appLocaleKey", null);
				String phoneLocale = java.util.Locale.getDefault().getCountry().toLowerCase();
				if (appLocale == null) {
					Logger.logDebug(LOG_TAG, "appLocale == null");
					if (phoneLocale != null) {
						for (int i = 0; i < LanguageFragment.languageCodes.length; i++) {
							if (phoneLocale.equals(LanguageFragment.languageCodes[i] )) {
								appLocale = phoneLocale;
								Logger.logDebug(LOG_TAG, "appLocale found:" + appLocale);
								break;
							}
						}
					}
				}
				if (appLocale == null) {
					appLocale = "en";
				}

				// Written back at once with commit, so a locale chosen from the phone's country is
				// already stored for later loads even before saveSettings runs.
				sp.edit().putString("appLocaleKey", appLocale).commit();

				useCodeValue = sp.getString("key_use_code", defaultAppCode);
				isAppCodeProtected = sp.getBoolean("key_is_app_code_protected", false);

				useAccelerometer = sp.getBoolean("key_use_accel", false);
				smsCounter = sp.getInt("key_sms_counter", 0);
				smsCounterDate = sp.getString("key_sms_counter_date", "");
				// An empty stored date is replaced with the current date and time, such as a value
				// shaped yyyy-MM-dd, HH:mm:ss.
				if (smsCounterDate.length() < 1) {
					smsCounterDate = getCurrentDateTime();
				}
				useVibrations = sp.getBoolean("key_use_vibrations", true);
				useSirene = sp.getBoolean("key_use_sirene", true);
				radarCalibration = sp.getFloat("key_radar_calibrate_val", 0);

				isFirstRun = sp.getBoolean("key_first_run_flag", false);
				commandId = sp.getInt("key_sendCommandID", 1);
				longPressCounter = sp.getInt("key_long_press_counter", 0);
				gpsWaitStartTime = sp.getLong("key_gpswaitstarttime_counter", 0);
				locatorArrow = sp.getInt("key_locatorArrow", 9);
				showEventAfterResume = sp.getBoolean("key_showEventAfterResume", false);
				showEventAfterResumeHistoryItemId = sp.getInt("key_showEventAfterResumeHistItemID", 0);
				showEventAfterResumeShouldHide = sp.getBoolean("key_showEventAfterResumeShouldHide", false);
				askPeriodicallyForEvents = sp.getBoolean("key_askPeriodicallyForEvents", true);
				historyFilter = sp.getInt("key_history_filter", 0);
				notchFix = sp.getBoolean("key_notch_fix", false);
				useBiometric = sp.getBoolean("key_use_biometric", false);

				// Only saveAnimationType writes this key.
				vehicleInfoAnimationType = sp.getInt("key_vehicle_info_change_animation_type", 1);

				// vehicles kept for use without internet
				MainActivity.pendingCode = sp.getString("key_vehicles_offline_saved_crc", "");
				// The offline list is rebuilt from scratch: it is cleared first, then each stored
				// JSON entry is parsed with Gson. An empty or unparsable entry is skipped without
				// stopping the loop, so a stored list of 3 with one broken entry loads 2.
				int vehiclesOfflineCount = sp.getInt("key_vehicles_offline_count", 0);
				MainActivity.localVehicles.clear();
				if (vehiclesOfflineCount > 0) {
					for (int i = 0; i < vehiclesOfflineCount; i++) {
						String json_vehicle = sp.getString("key_vehicle_offline__"+i, "");
						try {
							if (json_vehicle.length() > 0) {
								VehicleStatus obj = new Gson().fromJson(json_vehicle, VehicleStatus.class);
								if (obj != null) {
									MainActivity.localVehicles.add(obj);
								}
							}
						}
						catch(Exception ee) {
							ee.printStackTrace();
							Logger.logDebug(LOG_TAG, "Common settingsLoad() load offline vehicles Exception: " + ee);
						}
					}
				}

				// BLE

				BleController.advertiseTxPowerLevel = sp.getInt("key_ble_power_tx", 0);

				try {
					// A positive count replaces the paired list with the stored entries, logging
					// and skipping each bad one. A count of 0 empties the list and resets
					// BleController.jokerTriggered.
					int bleDevicesCount = sp.getInt("key_ble_ble_devices_count", 0);
					if (bleDevicesCount > 0) {
						MainActivity.bleDevices.clear();
						for (int i = 0; i < bleDevicesCount; i++) {
							try {
								String json = sp.getString("key_ble_device_in_vehicle_"+i, "");
								if (json.length() > 0) {
									PairedVehicle obj = new Gson().fromJson(json, PairedVehicle.class);
									if (obj != null) {
										MainActivity.bleDevices.add(obj);
									}
									else {
										Logger.logDebug(LOG_TAG, "can't load BLE device:" + json);
									}
								}
								else {
									Logger.logDebug(LOG_TAG, "can't load BLE device, json length = 0");
								}
							}
							catch(Exception ee) {
								ee.printStackTrace();
								Logger.logDebug(LOG_TAG, "Common settingsLoad() load BLEDeviceInVehicle Exception: " + ee);
							}
						}
					}
					else {
						MainActivity.bleDevices.clear();
						BleController.jokerTriggered = false;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					Logger.logDebug(LOG_TAG, "Common settingsLoad() Exception:" + e.toString());
				}
				jokerManualAuthNotifications = sp.getBoolean("key_jokerManualAuthNotificationsEnabled", true);
				// The default here is 60 seconds, not the 30 of the field initializer.
				jokerManualAuthDisconnectSeconds = sp.getInt("key_debugJokerManAuthDisconnectTimeSeconds", 60);

				// Migration step. It runs only when the plain preferences file still held
				// key_email. By this point every field above has been read from that file into the
				// static fields, so saveSettings copies them into the store returned by
				// EncryptedSharedPreferences.create, and only after that is the plain file emptied.
				// If this moved above the reads, defaults would be saved. If the file were emptied before saving, the
				// old values would be lost. On the next load the sentinel check fails and the
				// other branch is taken.
				if (setSaveEnabled) {
					saveSettings(context);
					context.getSharedPreferences("com.obtera.ds.tytangpsplus", Activity.MODE_PRIVATE).edit().clear().commit();
				}


			}
			catch(Exception e) {
				e.printStackTrace();
				Logger.logDebug(LOG_TAG, "Common settingsLoad() end Exception:" + e.toString());
			}
		}
	}

	/**
	 * Returns a drawable for an event id, or -1 when none applies. For 110 and 111 the icon
	 * follows the active vehicle's linkMode through getDisplayIconResource; a linkMode outside 1
	 * to 9, or no active vehicle, gives -1.
	 */
	public static int getEventIconResource(int eventID) {
		int icon = -1;
		switch (eventID) {
			case 103: {
				icon = R.drawable.display_icon_status;
				break;
			}
			case 104:
			case 116: {
				icon = R.drawable.display_icon_lock;
				break;
			}
			case 105:
			case 117: {
				icon = R.drawable.display_icon_unlock;
				break;
			}
			case 110:
			case 111: {
				VehicleStatus v = MainActivity.getActiveVehicle();
				if (v != null) {
					if (v.linkMode >= 1 && v.linkMode <= 9) {
						icon = getDisplayIconResource(v.linkMode);
					}
				}
				break;
			}
			case 100: {
				icon = R.drawable.display_icon_hijack_on;
				break;
			}
			case 101: {
				icon = R.drawable.display_icon_hijack_off;
				break;
			}
			case 2001: {
				icon = R.drawable.display_icon_joker;
				break;
			}
		}
		return icon;
	}

	/**
	 * On API 23 and up this always writes to the store from EncryptedSharedPreferences.create,
	 * never the plain file. apply writes asynchronously, unlike the commit calls elsewhere. Null context returns without
	 * saving.
	 */
	public static synchronized void saveSettings(Context context) {

		Logger.logDebug(LOG_TAG, "Common settingsSave() " + context);
		if (context == null) {
			Logger.logDebug(LOG_TAG, "Common settingsSave() context == null, return");
			return;
		}

		Logger.logDebug(LOG_TAG, "Common settingsSave() email: " + userEmail);
		synchronized(context) {
			try {

				SharedPreferences sp = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String secretKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
					sp = EncryptedSharedPreferences.create("com.obtera.ds.trakeycar", secretKey, context, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
				} else {
					sp = context.getSharedPreferences("com.obtera.ds.tytangpsplus", Activity.MODE_PRIVATE);
				}
				Editor e = sp.edit();

				// loadSettings trusts this count to know how many indexed position keys to read,
				// so it must match the entries written below.
				e.putInt("key_locatorSavedPositionsCount", savedPositions.size());
				if (savedPositions.size() > 0) {
					for (int i = 0; i < savedPositions.size(); i++) {
						RouteStats savedPosition = savedPositions.get(i);
						e.putFloat("key_saved_latitude"+i, savedPosition.duration);
						e.putFloat("key_saved_longitude"+i, savedPosition.distance);
						e.putString("key_saved_vehicleID"+i, savedPosition.subtitle);
						e.putString("key_saved_vehicleName"+i, savedPosition.title);
						e.putString("key_locator_saved_dateAndTime"+i, savedPosition.unit);
					}
				}
				e.putString("key_vehicles_offline_saved_crc", MainActivity.pendingCode);
				e.putString("key_email", userEmail);
				e.putString("key_password", userPassword);
				e.putString("key_session_id", sessionId);
				e.putInt("key_last_login_method", lastLoginMethod);
				e.putBoolean("key_is_login_method_saved_on_server", isLoginMethodSavedOnServer);
				e.putString("key_activeVehicleID", activeVehicleId);
				e.putString("key_activeVehicleName", activeVehicleName);
				e.putBoolean("key_activeVehicleAuxEnabled", activeVehicleAuxEnabled);
				e.putInt("key_activeVehicleAuxIcon", activeVehicleAuxIcon);
				// Number of remote vehicles at save time; nothing in this class reads it back.
				e.putInt("carsNumber", MainActivity.remoteVehicles.size());
				e.putString("appLocaleKey", appLocale);
				e.putString("key_use_code", useCodeValue);
				e.putBoolean("key_is_app_code_protected", isAppCodeProtected);

				e.putBoolean("key_use_accel", useAccelerometer);
				e.putInt("key_sms_counter", smsCounter);
				e.putString("key_sms_counter_date", smsCounterDate);
				e.putBoolean("key_use_vibrations", useVibrations);
				e.putBoolean("key_use_sirene", useSirene);
				e.putFloat("key_radar_calibrate_val", radarCalibration);
				e.putBoolean("key_first_run_flag", isFirstRun);
				e.putInt("key_sendCommandID", commandId);
				e.putInt("key_long_press_counter", longPressCounter);
				e.putLong("key_gpswaitstarttime_counter", gpsWaitStartTime);
				e.putInt("key_locatorArrow", locatorArrow);
				// Saved under key_GetCarPositionState; loadSettings does not restore it.
				e.putBoolean("key_GetCarPositionState", isCarPositionRequested);
				e.putInt("key_showEventAfterResumeHistItemID", showEventAfterResumeHistoryItemId);
				e.putBoolean("key_showEventAfterResume", showEventAfterResume);
				e.putBoolean("key_showEventAfterResumeShouldHide", showEventAfterResumeShouldHide);
				e.putBoolean("key_askPeriodicallyForEvents", askPeriodicallyForEvents);
				e.putBoolean("key_notch_fix", notchFix);
				e.putBoolean("key_use_biometric", useBiometric);

				// The flag is cleared before the list is written, so the list is serialised once
				// per change. With no vehicles, the count is set to 0 and the CRC key to a single
				// space.
				if (offlineVehiclesDirty) {
					offlineVehiclesDirty = false;
					Logger.logDebug(LOG_TAG, "Common settingsSave() save offline vehicles list vehiclesOffline.size():" + MainActivity.localVehicles.size());
					if (MainActivity.localVehicles.size() > 0) {
						e.putInt("key_vehicles_offline_count", MainActivity.localVehicles.size());
						for (int i = 0; i < MainActivity.localVehicles.size(); i++) {
							VehicleStatus obj = MainActivity.localVehicles.get(i);
							String json = new Gson().toJson(obj);
							if (json != null) {
								e.putString("key_vehicle_offline__"+i, json);
							}
						}
						// The CRC written with the list is MainActivity.pendingToken. The
						// value written near the top of this method from pendingCode
						// is overwritten whenever this branch runs.
						e.putString("key_vehicles_offline_saved_crc", MainActivity.pendingToken);
					}
					else {
						e.putString("key_vehicles_offline_saved_crc", " ");
						e.putInt("key_vehicles_offline_count", 0);
					}
				}

				Logger.logDebug(LOG_TAG, "Common settingsSave() BLE vPairedBLEDevices.size():" + MainActivity.bleDevices.size());

				e.putInt("key_ble_power_tx", BleController.advertiseTxPowerLevel);

				// Paired BLE devices are written on every save, unlike the offline vehicles. Each
				// device is stored as Gson JSON under its index.
				if (MainActivity.bleDevices.size() > 0) {
					e.putInt("key_ble_ble_devices_count", MainActivity.bleDevices.size());
					Logger.logDebug(LOG_TAG, "Common settingsSave() jsonBLEDeviceInVehicle");
					for (int i = 0; i < MainActivity.bleDevices.size(); i++) {
						PairedVehicle device = MainActivity.bleDevices.get(i);
						String jsonBLEDeviceInVehicle = new Gson().toJson(device);
						Logger.logDebug(LOG_TAG, "[" + i + "] " + jsonBLEDeviceInVehicle);
						if (jsonBLEDeviceInVehicle != null) {
							e.putString("key_ble_device_in_vehicle_"+i, jsonBLEDeviceInVehicle);
						}
					}
				}
				else {
					// An empty list also blanks key_ble_bonded_devices and sets the count to 0.
					// Old indexed device keys remain, but loadSettings does not read them while
					// the count is 0.
					e.putString("key_ble_bonded_devices", "");
					e.putInt("key_ble_ble_devices_count", 0);
				}
				e.putInt("key_debugJokerManAuthDisconnectTimeSeconds", jokerManualAuthDisconnectSeconds);
				e.putBoolean("key_jokerManualAuthNotificationsEnabled", jokerManualAuthNotifications);
				e.apply();
			}
			catch(Exception e) {
				e.printStackTrace();
				Logger.logDebug(LOG_TAG, "Common settingsSave() Exception:" + e.toString());
			}
		}
	}

	/**
	 * Returns the name to show for the current login. Method 0 or any unknown value gives
	 * userEmail; methods 1 and 2 give the name CommunityLogin reports.
	 */
	static String getLoginName(Context context) {
		String email = userEmail;
		switch (lastLoginMethod) {
			case 1: {
				email = CommunityLogin.getGoogleUserName(context);
				break;
			}
			case 2: {
				email = CommunityLogin.getFacebookUserName();
				break;
			}
		}
		return email;
	}

	/**
	 * Writes only the animation type, with commit, so the value is stored when the method returns.
	 * It opens the same store as saveSettings but takes neither the class lock nor the context
	 * lock.
	 */
	public static void saveAnimationType(Context context) {
		// stores the vehicle info animation type
		try {
			SharedPreferences sp = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String secretKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
				sp = EncryptedSharedPreferences.create("com.obtera.ds.trakeycar", secretKey, context, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
			}
			else {
				sp = context.getSharedPreferences("com.obtera.ds.tytangpsplus", Activity.MODE_PRIVATE);
			}
			Editor e = sp.edit();
			e.putInt("key_vehicle_info_change_animation_type", vehicleInfoAnimationType);
			e.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Truncates toward zero: 100 km gives 100 / 1.609 = 62.15, returned as 62, and 1 km gives 0.
	 */
	static int toMiles(int kilometers) {
		return (int)(kilometers / 1.609f);
	}

	/**
	 * Like saveAnimationType, this persists one field with commit; historyFilter is not part of
	 * saveSettings.
	 */
	public static void saveHistoryFilter(Context context) {
		try {
			SharedPreferences sp = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String secretKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
				sp = EncryptedSharedPreferences.create("com.obtera.ds.trakeycar", secretKey, context, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
			}
			else {
				sp = context.getSharedPreferences("com.obtera.ds.tytangpsplus", Activity.MODE_PRIVATE);
			}
			Editor e = sp.edit();
			e.putInt("key_history_filter",  historyFilter);
			e.commit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike toMiles, nothing is truncated: 10 km gives about 6.215. The float 1.609f is widened
	 * to double for the division.
	 */
	static double toMilesExact(double kilometers) {
		return kilometers * 1/1.609f;
	}

	/**
	 * Shows an info dialog on MainActivity.instance and registers it as successN, where N is the
	 * map size plus one; with two alerts already tracked, the key is success3. Nothing happens
	 * when the activity is null. The dialog is shown directly, so the method must run on the UI
	 * thread.
	 */
	public static void showSuccessAlert(String message) {
		try {
			if (MainActivity.instance != null) {
				currentDialog = new AlertDialog.Builder(MainActivity.instance)
					.setTitle("")
					.setMessage(message)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.show();
				currentDialog.setCanceledOnTouchOutside(false);
				// The map shrinks only in dismissAllDialogs, so a number is not reused for the
				// same prefix until that clear.
				if (openDialogs == null) {
					openDialogs = new HashMap<String, AlertDialog>();
				}
				registerDialog(currentDialog, "success" + (openDialogs.size() + 1));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when no network is connected or when the type is neither Wi-Fi nor mobile, 1 for
	 * Wi-Fi and 2 for mobile data. A failed lookup also gives 0.
	 */
	public static int getNetworkType(Context context) {
		int result = 0; // Returns connection type. 0: none; 1: wifi; 2: mobile data
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
					result = 1;
				} else if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
					result = 2;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "getNetworkConnectionType EXCEPTION");
		}
		return result;
	}


	/**
	 * Tells the user the default code by placing defaultAppCode into #appCodeDefault#. Yes opens
	 * code entry for nextMenu; No goes straight to the admin editor for screen. Both buttons use
	 * MainActivity.instance, not the passed context.
	 */
	static void showAppCodeDialog(Context context, final int nextMenu, final int screen) {
		// info dialog
		try {
			Resources r = context.getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message = r.getString(R.string.STR_APP_CODE_DEFAULT_INFO)
					.replace("#appCodeDefault#", defaultAppCode);
			builder.setMessage(message);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Navigator.showEnterCode(MainActivity.instance, nextMenu);
				}
			});
			builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Navigator.showAdminEdit(MainActivity.instance, screen, R.id.fragment_container, nextMenu);
				}
			}).show();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances and persists commandId, then returns it as text. A value below 0 or above 65535 is
	 * first reset to 0, so 65535 yields 65536, the next call yields 1, and -5 yields 1. Every call
	 * runs a full saveSettings. If the block throws, the id is reset and 0 is returned.
	 */
	public static String nextCommandId(Context context)
	{
		try {
			if (commandId < 0 ) {
				commandId = 0;
			}
			if (commandId > 65535 ) {
				commandId = 0;
			}
			commandId++;
			saveSettings(context);
		}
		catch (Exception e) {
			e.printStackTrace();
			commandId =0;
		}
		return (commandId+"");
	}

	/**
	 * Like the other show*Alert wrappers below, this does nothing when MainActivity.instance is
	 * null and otherwise delegates to showErrorAlert.
	 */
	public static void showBluetoothDisabledAlert() {
		if (MainActivity.instance != null) {
			Resources r = MainActivity.instance.getResources();
			String message = r.getString(R.string.STR_BLUETOOTH_DISABLED_INFO);
			showErrorAlert(message);
		}
	}

	/**
	 * Reads a separate, unencrypted preferences file ending in .SMS, which saveSirenePreference
	 * writes; false when the flag was never set.
	 */
	public static boolean isSirenSmsEnabled(Context context) {
		SharedPreferences sp = context.getSharedPreferences("com.obtera.ds.tytangpsplus.SMS", Activity.MODE_PRIVATE);
		return sp.getBoolean("key_sms_sirene", false);
	}

	public static void showSmsResponseInfo() {
		if (MainActivity.instance != null) {
			Resources r = MainActivity.instance.getResources();
			String message = r.getString(R.string.STR_SMS_RESP_INFO_1);
			showErrorAlert(message);
		}
	}

	/**
	 * Fills #days#, #tytangps_link# and #unit# in the template chosen by isDistributor. If an
	 * exception occurs, the text built so far is returned.
	 */
	public static String getSubscriptionExpireSoonInfo(Context context, int days, boolean isHtml, boolean isDistributor) {
		String msg = "";
		try {
			if (isDistributor) {
				msg = context.getResources().getString(R.string.STR_DETAILS_SUBSCRIPTION_EXPIRE_SOON_DISTRIBUTOR);
			}
			else {
				msg = context.getResources().getString(R.string.STR_DETAILS_SUBSCRIPTION_EXPIRE_SOON);
			}
			msg = msg.replace("#days#", days + "");
			String link = "";
			// With isHtml the link becomes an anchor whose href and text are both the subscription
			// link string. Without it, <br> tags turn into newlines and the link stays bare text.
			if (isHtml) {
				link = "<a href=\"" + getSubscriptionLink(context) + "\">" + getSubscriptionLink(context) + "</a>";
			}
			else {
				msg = msg.replace("<br>", "\n");
				link = getSubscriptionLink(context);
			}
			msg = msg.replace("#tytangps_link#", link);
			// Only days equal to 1 takes the singular unit; any other value, including 0, takes
			// the plural.
			final String unit = days == 1 ? context.getResources().getString(R.string.STR_DETAILS_SUBSCRIPTION_EXPIRE_SOON_DAY) :
					context.getResources().getString(R.string.STR_DETAILS_SUBSCRIPTION_EXPIRE_SOON_DAYS);
			msg = msg.replace("#unit#", unit);
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "Common getSubscriptionExpireSoonInfo() EXCEPTION:" + e.toString());
		}
		return msg;
	}

	public static void showDemoAccountAlert() {
		if (MainActivity.instance != null) {
			Resources r = MainActivity.instance.getResources();
			String message = r.getString(R.string.STR_CANT_EXECUTE_DEMO_ACCOUNT);
			showErrorAlert(message);
		}
	}

	/**
	 * Notification variant of the expire-soon text: it has no link, and <br> is left as it is.
	 */
	public static String getSubscriptionExpireSoonNotificationInfo(Context context, int days) {
		String msg = "";
		try {
			msg = context.getResources().getString(R.string.STR_HISTORY_PUSH_SUBSCRIPTION_EXPIRE_SOON_DETAILS);
			msg = msg.replace("#days#", days + "");
			final String unit = days == 1 ? context.getResources().getString(R.string.STR_DETAILS_SUBSCRIPTION_EXPIRE_SOON_DAY) :
					context.getResources().getString(R.string.STR_DETAILS_SUBSCRIPTION_EXPIRE_SOON_DAYS);
			msg = msg.replace("#unit#", unit);
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "Common getSubscriptionExpireSoonNotificationInfo() EXCEPTION:" + e.toString());
		}
		return msg;
	}

	/**
	 * Uses a dialog while MainActivity.instance exists and a short toast otherwise, so the message
	 * appears even without the activity.
	 */
	public static void showDeviceBlockedAlert(Context context) {
		try {
			Resources r = context.getResources();
			String message = r.getString(R.string.STR_DEVICE_BLOCKED);

			if (MainActivity.instance != null) {
				showErrorAlert(message);
			}
			else {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same link rules as getSubscriptionExpireSoonInfo, without the day count.
	 */
	public static String getSubscriptionExpiredInfo(Context context, boolean isHtml, boolean isDistributor) {
		String str = "";
		try {
			if (isDistributor) {
				str = context.getResources().getString(R.string.STR_DETAILS_SUBSCRIPTION_EXPIRED_DISTRIBUTOR);
			}
			else {
				str = context.getResources().getString(R.string.STR_DETAILS_SUBSCRIPTION_EXPIRED);
			}
			String link = "";
			if (isHtml) {
				link = "<a href=\"" + getSubscriptionLink(context) + "\">" + getSubscriptionLink(context) + "</a>";
			}
			else {
				str = str.replace("<br>", "\n");
				link = getSubscriptionLink(context);
			}
			str = str.replace("#tytangps_link#", link);
		}
		catch(Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "Common getSubscriptionExpiredInfo() EXCEPTION:" + e.toString());
		}
		return str;
	}

	/**
	 * Same as showSuccessAlert, but with the alert icon and errorN keys.
	 */
	public static void showErrorAlert(String message) {
		Logger.logDebug(LOG_TAG, "Common showErrorAlert()");
		try {
			if (MainActivity.instance != null) {
				currentDialog = new AlertDialog.Builder(MainActivity.instance)
					.setTitle("")
					.setMessage(message)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.show();
				currentDialog.setCanceledOnTouchOutside(false);
				if (openDialogs == null) {
					openDialogs = new HashMap<String, AlertDialog>();
				}
				registerDialog(currentDialog, "error" + (openDialogs.size() + 1));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	static String getSubscriptionLink(Context context) {
		return context.getResources().getString(R.string.STR_DETAILS_SUBSCRIPTION_LINK);
	}

	/**
	 * Posts to the activity's UI thread, so it can be called from any thread. The new dialog is
	 * registered under code, and a dialog still tracked for the same code is dismissed first, so
	 * each code has at most one tracked alert.
	 */
	public static void showGlobalInformationAlert(String message, String code) {
		try {
			Logger.logDebug(LOG_TAG, "Common showGlobalInformationAlertAlert MainActivity.instance:" + MainActivity.instance);
            if (MainActivity.instance != null) {
                final String finalMessage = message;
                final String finalCode = code;
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (openDialogs != null) {
                            Logger.logDebug(LOG_TAG, "Common showGlobalInformationAlertAlert hmDialogs.size():" + openDialogs.size());
                        }
                        // Only the alert stored for this code is closed; alerts under other keys
                        // stay open.
                        if (openDialogs != null) {
                            if (openDialogs.size() > 0) {
                                AlertDialog d = openDialogs.get(finalCode);
                                if (d != null) {
                                    Logger.logDebug(LOG_TAG, "Common showGlobalInformationAlertAlert d != null - try d.dismiss()");
                                    d.dismiss();
                                }
                            }
                        }
                        currentDialog = new AlertDialog.Builder(MainActivity.instance)
                                .setTitle("")
                                .setMessage(finalMessage)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .show();
                        currentDialog.setCanceledOnTouchOutside(false);
                        registerDialog(currentDialog, finalCode);
                    }
                });
            }
		}
		catch(Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "Common showGlobalInformationAlertAlert() Exception:" + e.toString());
		}
	}

	/**
	 * Formats millis as HH:mm:ss with the formatter's default time zone. An input of 0 returns a
	 * fixed zero date-and-time string, not a time-only one.
	 */
	public static String formatTime(long millis) {
		if (millis == 0) {
			return "0000.00.00 00:00:00";
		}
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		TimeZone gmtTime = TimeZone.getTimeZone("GMT+0:00");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.setTimeZone(gmtTime);
		int year2 = cal.get(Calendar.YEAR);
		int month2 = cal.get(Calendar.MONTH);
		int day2 = cal.get(Calendar.DAY_OF_MONTH);
		int hour2 = cal.get(Calendar.HOUR_OF_DAY);
		int minute2 = cal.get(Calendar.MINUTE);
		int second2 = cal.get(Calendar.SECOND);
		cal.setTimeZone(TimeZone.getDefault());
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);
		String smonth = (month < 10 ? "0" : "") + month;
		String sday = (day < 10 ? "0" : "") + day;
		String shour = (hour < 10 ? "0" : "") + hour;
		String sminute = (minute < 10 ? "0" : "") + minute;
		return formatter.format(cal.getTime());
	}

	/**
	 * Posts a status-bar notification for a device event, or queues it while disableNotifications
	 * is set. The notification id comes from deviceID, so a newer event for the same device
	 * replaces the one shown. Tapping opens MainActivity; swiping sends historyItemID to
	 * NotificationBroadcastReceiver.
	 */
	static void showNotification(Context context, String deviceTitle, String eventDescription, boolean isAlarm,
			boolean useVibrations, boolean sound, String deviceID, int historyItemID) {
		Logger.logDebug(LOG_TAG, "Common showNotification() isAlarm:" + isAlarm + "  useVibrations:" + useVibrations
				+ "  sound:" + sound + "  deviceID:" + deviceID + "  historyItemID:" + historyItemID);
		try {
			if (disableNotifications) {
				Logger.logDebug(LOG_TAG, "Common showNotification disableNotifications");
				if (pendingNotifications == null) {
					pendingNotifications = new HashMap<String, PendingNotification>();
				}
				if (pendingNotifications.size() > 0) {
					PendingNotification pending = pendingNotifications.get(deviceID);
					// A queued entry for this device is kept if lastNotificationTime has not moved
					// past its stamp. For example, an entry stamped 500 blocks new ones while the
					// time is 500 and is replaced once the time reaches 600.
					if (pending != null && lastNotificationTime <= pending.timestamp) {
						return;
					}
				}
				pendingNotifications.put(deviceID, new PendingNotification(deviceTitle, eventDescription, isAlarm,
						useVibrations, sound, deviceID, historyItemID, lastNotificationTime));
				return;
			}

			// notification id is the numeric part of the device id
			int notificationId;
			try {
				// The first two characters are dropped: AB123 gives 123. Ids of length 2 or less,
				// or with a non-numeric rest, give 0 and so share one notification slot.
				if (deviceID.length() >= 2) {
					notificationId = Integer.parseInt(deviceID.substring(2));
				}
				else {
					notificationId = 0;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				notificationId = 0;
			}

			NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder builder;
			PendingIntent deleteIntent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On O and later the sound and vibration come from a high-importance channel that
				// is created only when it does not exist yet. Later calls do not change its
				// settings.
				String id = "default_channel_id";
				if (mNotifyMgr.getNotificationChannel(id) == null) {
					NotificationChannel mChannel = new NotificationChannel(id, "trakeyCar", NotificationManager.IMPORTANCE_HIGH);
					mChannel.enableVibration(true);
					long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
					mChannel.setVibrationPattern(pattern);
					mNotifyMgr.createNotificationChannel(mChannel);
				}
				builder = new NotificationCompat.Builder(context, id);

				Intent notifyIntent = new Intent(context, MainActivity.class);
				notifyIntent.setAction("android.intent.action.MAIN");
				notifyIntent.addCategory("android.intent.category.LAUNCHER");
				notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Request code 0 with no flags, so every notification reuses the same launch
				// PendingIntent.
				PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
				builder.setContentTitle(deviceTitle);
				builder.setSmallIcon(isAlarm ? R.drawable.ic_stat_alarm_small : R.drawable.ic_notification_small);
				builder.setContentText(eventDescription);
				builder.setDefaults(NotificationCompat.DEFAULT_ALL);
				builder.setAutoCancel(true);
				builder.setContentIntent(notifyPendingIntent);
				builder.setTicker(deviceTitle + " - " + eventDescription);
				if (sound) {
					builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				}
				if (useVibrations) {
					// Patterns alternate wait and on times in milliseconds, starting with a wait:
					// a 1500 ms delay, then three 200 ms pulses with 220 ms gaps. The alarm
					// pattern repeats that group three times, with 500 ms between groups.
					long[] pattern = {1500, 200, 220, 200, 220, 200};
					long[] patternAlarm = {1500, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200, 500, 200,
							220, 200, 220, 200};
					builder.setVibrate(isAlarm ? patternAlarm : pattern);
				}
				Intent swipeIntent = new Intent(context, NotificationBroadcastReceiver.class);
				swipeIntent.putExtra("action", "notificationSwipe");
				swipeIntent.putExtra("historyItemID", historyItemID);
				// The delete intent's request code is the notification id and it uses
				// FLAG_UPDATE_CURRENT. Each notification id therefore keeps its own delete intent,
				// and historyItemID is refreshed on every post.
				deleteIntent = PendingIntent.getBroadcast(context, notificationId, swipeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			else {
				builder = new NotificationCompat.Builder(context);
				builder.setSmallIcon(isAlarm ? R.drawable.ic_stat_alarm_small : R.drawable.ic_notification_small);
				builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify_72));
				builder.setContentTitle(deviceTitle);
				builder.setContentText(eventDescription);
				builder.setTicker(deviceTitle + " - " + eventDescription);
				builder.setAutoCancel(true);
				if (sound) {
					builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				}
				// Before O the first wait is 2000 ms instead of 1500.
				long[] pattern = {2000, 200, 220, 200, 220, 200};
				long[] patternAlarm = {2000, 200, 220, 200, 220, 200, 500, 200, 220, 200, 220, 200, 500, 200, 220,
						200, 220, 200};
				if (useVibrations) {
					builder.setVibrate(isAlarm ? patternAlarm : pattern);
				}
				Intent notifyIntent = new Intent(context, MainActivity.class);
				notifyIntent.setAction("android.intent.action.MAIN");
				notifyIntent.addCategory("android.intent.category.LAUNCHER");
				notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				builder.setContentIntent(PendingIntent.getActivity(context, 0, notifyIntent, 0));
				Logger.logDebug(LOG_TAG, "showNotification() historyItemID:" + historyItemID);
				Intent swipeIntent = new Intent(context, NotificationBroadcastReceiver.class);
				swipeIntent.putExtra("action", "notificationSwipe");
				swipeIntent.putExtra("historyItemID", historyItemID);
				deleteIntent = PendingIntent.getBroadcast(context, notificationId, swipeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			builder.setDeleteIntent(deleteIntent);
			mNotifyMgr.notify(notificationId, builder.build());
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.logInfo(LOG_TAG, "Common showNotification() Exception:" + e.toString());
		}
	}

	/**
	 * Counts unread items that HistoryManager.isAlertItem accepts.
	 */
	public static int countUnreadAlarms() {

		if (HistoryManager.historyItems.size() == 0) {
			return 0;
		}
		int ret = 0;
		for (int i = 0; i < HistoryManager.historyItems.size(); i++) {
			HistoryManager.HistoryItem hi = HistoryManager.historyItems.get(i);
			if (HistoryManager.isAlertItem(hi) ) {
				if (!hi.wasRead) {
					ret++;
				}
			}
		}
		return ret;
	}

	/**
	 * Posts the parking-meter notification on its own channel, titled from STR_PARKINGMETER_TITLE.
	 * Unlike showNotification, it is not held back by disableNotifications and has no try block,
	 * so failures reach the caller.
	 */
	static void showParkmeterNotification(Context context, String deviceTitle, String eventDescription, boolean useVibrations) {
		Logger.logDebug(LOG_TAG, "Common showParkmeterNotification()");

        NotificationManager mNotifyMgr =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder;
		String id = "trakeyCar_parkingmeter";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (mNotifyMgr.getNotificationChannel(id) == null) {
				Logger.logDebug(LOG_TAG, "Common showParkmeterNotification()  mChannel = new NotificationChannel(id, \"trakeyCar\", importance);");
				CharSequence name = context.getResources().getString(R.string.STR_PARKINGMETER_TITLE);
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel mChannel = new NotificationChannel(id, name, importance);
				mChannel.enableVibration(true);
				long[] pattern = {1500, 200, 220, 200, 220, 200};
				mChannel.setVibrationPattern(pattern);
				mNotifyMgr.createNotificationChannel(mChannel);
			}
			builder = new NotificationCompat.Builder(context, id);

			Intent notifyIntent = new Intent(context, MainActivity.class);
			notifyIntent.setAction("android.intent.action.MAIN");
			notifyIntent.addCategory("android.intent.category.LAUNCHER");
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
			builder.setContentTitle(deviceTitle);
			builder.setSmallIcon(R.drawable.ic_notification_small);
			builder.setContentText(eventDescription);
			builder.setDefaults(NotificationCompat.DEFAULT_ALL);
			builder.setAutoCancel(true);
			builder.setContentIntent(notifyPendingIntent);
			builder.setTicker(deviceTitle + " - " + eventDescription);
			if (useVibrations) {
				long[] pattern = {1500, 200, 220, 200, 220, 200};
				builder.setVibrate(pattern);
			}
		}
		else {
			builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.ic_notification_small);
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notify_72));
			builder.setContentTitle(deviceTitle);
			builder.setContentText(eventDescription);
			builder.setTicker(deviceTitle + " - " + eventDescription);
			builder.setAutoCancel(true);
			long[] pattern = {1500, 200, 220, 200, 220, 200};
			if (useVibrations) {
				builder.setVibrate(pattern);
			}
		}
		// This content intent, built through TaskStackBuilder with the launch-from-alarm extra, is
		// set on both branches and replaces the one set in the O branch.
		Intent notifyIntent = new Intent(context, MainActivity.class);
		notifyIntent.putExtra(ParkingmeterFragment.extraLaunchFromAlarm, true);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(MainActivity.class);
		stackBuilder.addNextIntent(notifyIntent);
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		// Fixed id, so each call replaces the previous parking-meter notification. It clashes with
		// showNotification only if a device id parses to 1001.
		int notificationId = 1001;
		mNotifyMgr.notify(notificationId, builder.build());
	}

	/**
	 * Counts unread history items whose eventId is 1010.
	 */
	public static int countUnreadBleEvents()
	{
		if (HistoryManager.historyItems.size() == 0) {
			return 0;
		}
		int ret = 0;
		for (int i = 0; i < HistoryManager.historyItems.size(); i++) {
			HistoryManager.HistoryItem hi = HistoryManager.historyItems.get(i);
			if (hi.eventId == 1010) {
				if (!hi.wasRead) {
					ret++;
				}
			}
		}
		return ret;
	}

	public static void showPermissionDeniedAlert(Context context) {
		Logger.logDebug(LOG_TAG, "Common showPermissionDeniedAlert()");
		try {
			Resources r = context.getResources();
			String message = r.getString(R.string.STR_PERMISSION_DENIED);
			if (MainActivity.instance != null) {
				showErrorAlert(message);
			} else {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false for every input.
	 */
	static boolean isSupportedDevice(String auxParam) {
		return false;
	}

	/**
	 * Shows a non-cancelable dialog, on the main thread through uiHandler, with the reset-SMS
	 * title and the no-success message; no speech is played. The context must be able to host a
	 * dialog.
	 */
	public static void playTtsSuccessAlert(Context context) {
		final Context finalContext = context;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(finalContext);
				builder.setTitle(R.string.STR_RESET_SMS_TITLE);
				builder.setMessage(R.string.STR_RESET_SMS_NO_SUCCESS);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setCancelable(false);
				AlertDialog d = builder.show();
				d.setCanceledOnTouchOutside(false);
			}
		});
	}

	/**
	 * Dismisses every tracked alert and empties openDialogs. A dismiss that throws is skipped, so
	 * the others still close. With no map yet, it only creates an empty one. Dialogs built without
	 * registerDialog are not affected.
	 */
	public static void dismissAllDialogs() {
		try {
			if (openDialogs == null) {
				openDialogs = new HashMap<String, AlertDialog>();
			}
			else {
				if (openDialogs.size() > 0) {
					Set<String> keys = openDialogs.keySet();
					for (String k : keys) {
						try {
							openDialogs.get(k).dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					openDialogs.clear();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same dialog as playTtsSuccessAlert, but with the success message.
	 */
	public static void showResetSmsSuccess(Context context) {
		final Context finalContext = context;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(finalContext);
				builder.setTitle(R.string.STR_RESET_SMS_TITLE);
				builder.setMessage(R.string.STR_RESET_SMS_SUCCESS);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setCancelable(false);
				AlertDialog d = builder.show();
				d.setCanceledOnTouchOutside(false);
			}
		});
	}

	/**
	 * Removes every notification this app has posted, the parking-meter one included.
	 */
	static void cancelAllNotifications(Context context) {
		try {
			NotificationManager mNotifyMgr =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.cancelAll();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static void showSubscriptionExpiredAlert() {
		if (MainActivity.instance != null) {
			Resources r = MainActivity.instance.getResources();
			String message = r.getString(R.string.STR_SUBSCRIPTION_EXPIRED_CANT_EXECUTE);
			showErrorAlert(message);
		}
	}

	/**
	 * Fetches the SoundManager singleton and initialises it with this context.
	 */
	public static void initAnalytics(Context context) {
		soundManager = SoundManager.getInstance();
		soundManager.init(context);
	}

	public static void showChooseActiveVehicleToast(Context context) {
		try {
			Resources r = context.getResources();
			String message = r.getString(R.string.STR_PLEASE_CHOICE_ACTIVE_VEHICLE);
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the listed ids can be allowed, and only while lastCommandBlockUntil is 0. Any other id,
	 * such as 1002, is always refused.
	 */
	public static boolean isCommandAllowed(int id) {
		switch (id) {
			case 1000:
			case 1001:
			case 1003:
			case 1005:
			case 1008:
			case 1011:
			case 1012:
			case 1013:
			case 1014:
			case 1015:
			case 1016:
			case 1017:
			case 1021: {
				return lastCommandBlockUntil == 0;
			}
			default: {
				return false;
			}
		}
	}

	/**
	 * Reads MainActivity.instance directly, so the activity must exist when this is called.
	 */
	public static void showVehiclesNotConfigured() {
		Resources r = MainActivity.instance.getResources();
		String message = r.getString(R.string.STR_VEHICLES_NOT_CONFIGURED);
		Toast.makeText(MainActivity.instance, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns false for the listed event ids and true for all others. For example, 103, which
	 * getEventIconResource maps to an icon, counts as restricted.
	 */
	public static boolean isEventRestricted(int eventId) {
		switch(eventId) {
			case 100:
			case 101:
			case 104:
			case 105:
			case 106:
			case 107:
			case 109:
			case 110:
			case 111:
			case 116:
			case 117:
			case 2001: {
				return false;
			}
			default: {
				return true;
			}
		}
	}

	/**
	 * A previous popup is hidden and dropped before the new one is shown, so at most one is
	 * tracked. With confirmAction, Yes calls ServerApi.instance.serverUpdateFirmware.
	 */
	public static void showConfirmDialog(String message, boolean confirmAction) {
		try {
			if (MainActivity.instance != null) {
				if (currentPopupDialog != null) {
					currentPopupDialog.hide();
					currentPopupDialog = null;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance)
						.setTitle("").setMessage(message)
						.setIcon(android.R.drawable.ic_dialog_info);
				if (confirmAction) {
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							ServerApi.instance.serverUpdateFirmware(MainActivity.instance);
						}
					}).setNegativeButton(android.R.string.no, null);
				}
				else {
					builder.setPositiveButton(android.R.string.ok, null);
				}
				currentPopupDialog = builder.show();
				currentPopupDialog.setCanceledOnTouchOutside(false);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the first history item's deviceId with the active vehicle's ownerName, ignoring
	 * case. An empty list, a missing active vehicle or an exception all give false.
	 */
	public static boolean isEventFromActiveVehicle() {
        boolean eventFromActiveVehicle = false;
		try {
            if (HistoryManager.historyItems == null || HistoryManager.historyItems.size() == 0) {
                return false;
            }
            HistoryManager.HistoryItem hi = HistoryManager.historyItems.get(0);
            VehicleStatus activeVehicle = MainActivity.getActiveVehicle();
            if (hi == null || activeVehicle == null) {
				return false;
			}
			if (hi.deviceId.equalsIgnoreCase(activeVehicle.ownerName)) {
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(LOG_TAG, "Common isEventFromActiveVehicle() Exception:" + e.toString());
        }


		return eventFromActiveVehicle;
	}

	public static void showFirmwareUpdateInProgress() {
		if (MainActivity.instance != null) {
			Resources r = MainActivity.instance.getResources();
			String message = r.getString(R.string.STR_UPDATE_FIRMWARE_IN_PROGRESS_CANT_EXECUTE);
			showErrorAlert(message);
		}
	}

	/**
	 * Ids 200 to 203 are also what parseGlobalInformation assigns to the added, added-by-user,
	 * removed and modified codes.
	 */
	public static boolean isAlarmEvent(int eventId) {
		switch (eventId) {
			case 200:
			case 201:
			case 202:
			case 203: {
				return true;
			}
			default: {
				return false;
			}
		}
	}

	/**
	 * Stops and releases the last beep player and drops the reference, so a second call does
	 * nothing. If stop throws, the reference is kept.
	 */
	public static void stopSound() {
		if (beepPlayer != null) {
			try {
				beepPlayer.stop();
				beepPlayer.release();
				beepPlayer = null;
			}
			catch (Exception e) {
				Logger.logDebug(LOG_TAG, "Common stopSound() Exception:" + e);
			}
		}
	}

	/**
	 * Decides the login state from the selected method and isLoginMethodSavedOnServer, with side
	 * effects. A false result resets lastLoginMethod to 0. The vehicle lists are cleared and
	 * settings saved either when the state falls from true to false or when not logged in while
	 * vehicles remain. lastLoggedInState then records this result.
	 */
	public static boolean isLoggedIn(Context context) {
		Logger.logDebug(LOG_TAG, "Common isLoggedWithChoosedLoginMethod() lastLoginMethod:" + lastLoginMethod);
		boolean loggedIn = false;
		switch (lastLoginMethod) {
			case 1: {
				loggedIn = CommunityLogin.isGoogleLoggedIn(context);
				break;
			}
			case 2: {
				loggedIn = CommunityLogin.isFacebookLoggedIn();
				break;
			}
			default: {
				// For method 0 or an unknown value, a non-empty userEmail counts as logged in.
				loggedIn = (userEmail != null && userEmail.length() > 0);
				break;
			}
		}
		loggedIn = loggedIn && isLoginMethodSavedOnServer;

		if (loggedIn == false) {
			lastLoginMethod = 0;
		}

		// Example: one call returns true, then isLoginMethodSavedOnServer becomes false. The next
		// call returns false, clears both lists and saves.
		if (lastLoggedInState && !loggedIn) {
			// logout
			lastLoginMethod = 0;
			MainActivity.remoteVehicles.clear();
			MainActivity.localVehicles.clear();
			saveSettings(context);
		}
		else {
			if (!loggedIn) {
				if ((MainActivity.remoteVehicles.size() > 0) || (MainActivity.localVehicles.size() > 0)) {
					lastLoginMethod = 0;
					MainActivity.remoteVehicles.clear();
					MainActivity.localVehicles.clear();
					saveSettings(context);
				}
			}
		}
		lastLoggedInState = loggedIn;
		return loggedIn;
	}

	public static void stopSoundAlarm() {
		if (alarmPlayer != null) {
			try {
				alarmPlayer.stop();
				alarmPlayer.release();
				alarmPlayer = null;
			}
			catch (Exception e) {
				Logger.logDebug(LOG_TAG, "Common stopSoundAlarm() Exception:" + e);
			}
		}
	}

	/**
	 * True when the active network is connected or still connecting, a looser test than
	 * getNetworkType's isConnected. A null context or a failed lookup gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
        boolean b = false;
		if (context != null) {
			try {
				ConnectivityManager connectivityManager
						= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				b = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * Stores the dialog under key, replacing any entry with that key without dismissing it.
	 */
	private static void registerDialog(AlertDialog d, String key) {
		try {
			if (openDialogs == null) {
				openDialogs = new HashMap<String, AlertDialog>();
			}
			openDialogs.put(key, d);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the credentials, session and login method and saves them. The vehicle lists are left
	 * for the next isLoggedIn call, which then sees a logged-out state and clears them.
	 */
	static void logout(Context context) {
		lastLoginMethod = 0;
		userPassword = "";
		userEmail = "";
		sessionId = "";
		saveSettings(context);
	}

	/**
	 * Selects the active vehicle automatically only when the remote list holds exactly one; with
	 * none or several, nothing changes. That vehicle's ownerName becomes activeVehicleId and its
	 * linkMode the aux icon, and then all settings are saved.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static void updateActiveCarIfOnlyOne(Context context) {
		Logger.logDebug(LOG_TAG, "Common updateActiveCarIfOnlyOne()");
		try {
			if (MainActivity.remoteVehicles.size() == 1) {
				try {
					Logger.logDebug(LOG_TAG, "Common updateActiveCarIfOnlyOne() vehicles.size() == 1");
					activeVehicleId = MainActivity.remoteVehicles.get(0).ownerName;
					activeVehicleName = MainActivity.remoteVehicles.get(0).vehicleName;
					activeVehicleAuxEnabled = VehicleStatus.isVehicleReady();
					activeVehicleAuxIcon = MainActivity.remoteVehicles.get(0).linkMode;
					saveSettings(context);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearReferences()
	{
		eventController = null;
		commandController = null;
		bleController = null;
		locatorService = null;
		alarmController = null;
		statusController = null;
		notificationController = null;
		navigationController = null;
		updateController = null;
	}

	/**
	 * Builds the phone name from manufacturer and model. Manufacturer Acme with model X1 gives
	 * Acme X1, while a model that already starts with Acme is kept as it is. An exception in this
	 * first step leaves Android.
	 */
	public static void updatePhoneName() {
		Logger.logDebug(LOG_TAG, "Common updatePhoneName");
		String phone = "Android";
		try {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			if (!model.startsWith(manufacturer)) {
				model = manufacturer + " " + model;
			}
			if (model != null) {
				phone = model;
				if (phone != null && phone.length() < 1) {
					phone = "Android";
				}
			}
			else {
				phone = "Android";
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		try {
			// Sanitising turns a name such as A&B into A-B. Trimming follows, and an empty result
			// falls back to Android.
			phone = sanitizePhoneName(phone);
			phone = phone.trim();
			if (phone.length() < 1) {
				phone = "Android";
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		phoneName = phone;

		Logger.logDebug(LOG_TAG, "updatePhoneName:" + phoneName);
	}

	/**
	 * Does nothing if the permission is already granted. In sync mode it requests the permission
	 * at once. In async mode it shows message through showSuccessAlert when a rationale is due,
	 * and otherwise requests. The result arrives in MainActivity's permission callback under
	 * requestCode. A null activity is caught and ignored.
	 */
	public static void checkPermission(String permission, int requestCode, boolean asyncMode, String message) {
		Logger.logDebug(LOG_TAG, "Common checkPermissions():" + permission);
		try {
			if (ContextCompat.checkSelfPermission(MainActivity.instance, permission) != PackageManager.PERMISSION_GRANTED) {

				if (!asyncMode) {
					ActivityCompat.requestPermissions(MainActivity.instance, new String[]{permission}, requestCode);
				}
				else {
					// When a rationale is due, only the message is shown and no request is made on
					// this call.
					if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.instance, permission)) {
						Logger.logDebug(LOG_TAG, "Common checkPermissions() shouldShowRequestPermissionRationale");
						// Show an explanation to the user *asynchronously* -- don't block
						// this thread waiting for the user's response!
						final String finalMessage = message;
						MainActivity.instance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showSuccessAlert(finalMessage);
							}
						});
					} else {
						Logger.logDebug(LOG_TAG, "Common checkPermissions() No explanation needed, we can request the permission.");
						ActivityCompat.requestPermissions(MainActivity.instance, new String[]{permission}, requestCode);
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the app already ignores battery optimisation, opens the general optimisation list;
	 * otherwise asks the system directly to exempt this package. Does nothing before M or without
	 * the activity.
	 */
	static void openBatterySettings() {
		Logger.logInfo(LOG_TAG, "Common openBatterySettings()");
		try {
			if (MainActivity.instance != null) {
				String packageName = MainActivity.instance.getPackageName();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					Intent intent = new Intent();
					PowerManager pm = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
					boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(packageName);
					if (isIgnoringBatteryOptimizations) {
						intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					} else {
						intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
						intent.setData(Uri.parse("package:" + packageName));
					}
					MainActivity.instance.startActivity(intent);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "Common checkBatteryBatteryOptimizations() Exception:" + e.toString());
		}
	}

	/**
	 * Removes saved positions whose vehicle id, stored in subtitle, matches no remote vehicle's
	 * ownerName, and saves only if something was removed. Nothing happens while the remote list is
	 * empty, so an empty list never wipes positions.
	 */
	static void removeMissingVehiclesFromSavedPositions(Context context)
	{
		try {
			// drop saved positions of vehicles that are no longer on the vehicle list
			if ((MainActivity.remoteVehicles.size() > 0) && savedPositions.size() > 0) {
				boolean deleted = false;
				for (int i = 0; i < savedPositions.size(); i++) {
					String vehicleId = savedPositions.get(i).subtitle;
					boolean found = false;
					for (int j = 0; j < MainActivity.remoteVehicles.size(); j++) {
						if (MainActivity.remoteVehicles.get(j).ownerName.compareTo(vehicleId) == 0) {
							found = true;
							break;
						}
					}
					if (!found) {
						deleted = true;
						savedPositions.remove(i);
						// Stepping back after a removal keeps the next entry from being skipped.
						// With positions A, B and C and vehicles A and C, B at index 1 is removed,
						// C moves to index 1 and is checked next.
						i--;
					}
				}
				if (deleted) {
					saveSettings(context);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// Placed outside the try, so the flag is reset after an exception too.
		isRemovingMissingVehicles = false;
	}

	/**
	 * Cancels the automatic siren stop without stopping the sound itself.
	 */
	public static void cancelSireneTimer() {
		if (sireneTimer != null) {
			sireneTimer.cancel();
			sireneTimer = null;
		}
	}

	static void openLocationSettings() {
		Logger.logInfo(LOG_TAG, "Common openLocationSettings()");
		try {
			if (MainActivity.instance != null) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				MainActivity.instance.startActivity(intent);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "Common openLocationSettings() Exception:" + e.toString());
		}
	}

	/**
	 * Rebuilds the dynamic shortcuts for the active vehicle; needs API 25 (N_MR1). With
	 * lateMessage set or no active vehicle name, all dynamic shortcuts are removed and every
	 * pinned one is disabled. Otherwise it adds lock and unlock shortcuts, plus aux on and off
	 * when activeVehicleAuxEnabled is true.
	 */
	static void updateShortcuts(Context context, boolean lateMessage) {
		// update app shortcuts
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}
		try {
			if (!lateMessage && activeVehicleName != null && activeVehicleName.length() > 0) {
				ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
				// first remove the existing ones
				shortcutManager.removeAllDynamicShortcuts();
				// The remote list is searched first, and the local list only when it has no match.
				VehicleStatus v = MainActivity.findRemoteActiveVehicle(context);
				if (v == null) {
					v = MainActivity.findLocalActiveVehicle();
				}
				if (v != null) {
					List<ShortcutInfo> shortcutList = new ArrayList<ShortcutInfo>();
					// Each shortcut starts ShortcutActivity in a fresh task and passes its action
					// name in the extra_shortcut extra.
					Intent intent = new Intent(context, ShortcutActivity.class).setAction(Intent.ACTION_RUN);
					intent.putExtra("com.obtera.ds.tytangpsplus.extra_shortcut", "shortcut_lock");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "id_lock")
							.setShortLabel(activeVehicleName)
							.setLongLabel(activeVehicleName)
							.setIcon(Icon.createWithResource(context, R.drawable.shortcut_icon_lock))
							.setIntent(intent)
							.build();
					shortcutList.add(shortcut);

					intent = new Intent(context, ShortcutActivity.class).setAction(Intent.ACTION_RUN);
					intent.putExtra("com.obtera.ds.tytangpsplus.extra_shortcut", "shortcut_unlock");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					shortcut = new ShortcutInfo.Builder(context, "id_unlock")
							.setShortLabel(activeVehicleName)
							.setLongLabel(activeVehicleName)
							.setIcon(Icon.createWithResource(context, R.drawable.shortcut_icon_unlock))
							.setIntent(intent)
							.build();
					shortcutList.add(shortcut);

					// Both aux shortcuts take their icon from the found vehicle's linkMode; a
					// value outside 1 to 6 falls back to icon 1.
					if (activeVehicleAuxEnabled) {
						intent = new Intent(context, ShortcutActivity.class).setAction(Intent.ACTION_RUN);
						intent.putExtra("com.obtera.ds.tytangpsplus.extra_shortcut", "shortcut_aux_on");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						String text = context.getString(R.string.STR_MORE_BUTTON_AUX_ON);
						shortcut = new ShortcutInfo.Builder(context, "id_aux_on")
								.setShortLabel(text + " " + activeVehicleName)
								.setLongLabel(text + " " + activeVehicleName)
								.setIcon(Icon.createWithResource(context, getShortcutAuxIconResource(v.linkMode)))
								.setIntent(intent)
								.build();
						shortcutList.add(shortcut);

						intent = new Intent(context, ShortcutActivity.class).setAction(Intent.ACTION_RUN);
						intent.putExtra("com.obtera.ds.tytangpsplus.extra_shortcut", "shortcut_aux_off");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						text = context.getString(R.string.STR_MORE_BUTTON_AUX_OFF);
						shortcut = new ShortcutInfo.Builder(context, "id_aux_off")
								.setShortLabel(text + " " + activeVehicleName)
								.setLongLabel(text + " " + activeVehicleName)
								.setIcon(Icon.createWithResource(context, getShortcutAuxIconResource(v.linkMode)))
								.setIntent(intent)
								.build();
						shortcutList.add(shortcut);
					}
					else {
						// The app cannot remove pinned shortcuts, so pinned aux shortcuts are
						// disabled with an explanatory message instead.
						if (shortcutManager.getPinnedShortcuts().size() > 0) {
							List<String> idList = new ArrayList<String>();
							for (ShortcutInfo pinnedShortcutInfo : shortcutManager.getPinnedShortcuts()) {
								if (pinnedShortcutInfo.getId().equalsIgnoreCase("id_aux_on") ||
										pinnedShortcutInfo.getId().equalsIgnoreCase("id_aux_off")) {
									idList.add(pinnedShortcutInfo.getId());
								}
							}
							if (idList.size() > 0) {
								Resources r = context.getResources();
								shortcutManager.disableShortcuts(idList, r.getString(R.string.STR_SHORTCUT_AUX_DISABLED_INFO));
							}
						}
					}
					if (shortcutList.size() > 0) {
						shortcutManager.addDynamicShortcuts(shortcutList);
					}
				}
				else {
					// No vehicle matches the active name, so no lock or unlock shortcut is added
					// and every pinned shortcut is disabled.
					if (shortcutManager.getPinnedShortcuts().size() > 0) {
						List<String> idList = new ArrayList<String>();
						for (ShortcutInfo pinnedShortcutInfo : shortcutManager.getPinnedShortcuts()) {
							idList.add(pinnedShortcutInfo.getId());
						}
						if (idList.size() > 0) {
							shortcutManager.disableShortcuts(idList);
						}
					}
				}
			}
			else {
				ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
				shortcutManager.removeAllDynamicShortcuts();
				if (shortcutManager.getPinnedShortcuts().size() > 0) {
					List<String> idList = new ArrayList<String>();
					for (ShortcutInfo pinnedShortcutInfo : shortcutManager.getPinnedShortcuts()) {
						idList.add(pinnedShortcutInfo.getId());
					}
					if (idList.size() > 0) {
						shortcutManager.disableShortcuts(idList);
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "Common updateShortcuts() Exception:" + e.toString());
		}
	}

	/**
	 * If the stored code still equals the default, shows the info dialog, which leads either to
	 * code entry or to the admin editor. Any other code goes straight to the admin editor.
	 */
	static void checkAppCodeAndNavigate(final int nextMenu, final int screen) {
		Logger.logDebug(LOG_TAG, "Common checkAppCodeAndDefineNewOrEnterCode() nextMenu:" + nextMenu);

		Logger.logDebug(LOG_TAG, "Common call ...AppCode...()");
		if (useCodeValue.equalsIgnoreCase(defaultAppCode)) {
			// show info about the default code
			showAppCodeDialog(MainActivity.instance, nextMenu, screen);
		}
		else {
			Navigator.showAdminEdit(MainActivity.instance, screen, R.id.fragment_container, nextMenu);
		}
	}

	/**
	 * Builds an HTML summary from JSON that holds ble_added and ble_removed string arrays: a title
	 * line, then, for each non-empty array, a white bold header and one line per name. If either
	 * key is missing or extra is not JSON, the result is empty. Example: one added name X with
	 * none removed gives the title, the added header and X, each followed by <br>.
	 */
	static String buildBleChangedMessage(String extra) {
		String message = "";
		try {
			JSONObject json = new JSONObject(extra);
			JSONArray bleAdded = json.getJSONArray("ble_added");
			JSONArray bleRemoved = json.getJSONArray("ble_removed");
			message = MainActivity.instance.getResources().getString(R.string.STR_DETAILS_BLE_CHANGED_TITLE)
					+ "<br>";
			if (bleAdded != null && bleAdded.length() > 0) {
				message += "<b><font color=\"#ffffff\">" + MainActivity.instance.getResources().getString(R.string.STR_DETAILS_BLE_CHANGED_ADDED) + "</font></b><br>";
				for (int i = 0; i < bleAdded.length(); i++) {
					message += bleAdded.getString(i) + "<br>";
				}
			}
			if (bleRemoved != null && bleRemoved.length() > 0) {
				message += "<b><font color=\"#ffffff\">" + MainActivity.instance.getResources().getString(R.string.STR_DETAILS_BLE_CHANGED_REMOVED) + "</font></b><br>";
				for (int i = 0; i < bleRemoved.length(); i++) {
					message += bleRemoved.getString(i) + "<br>";
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Sends the standard widget update broadcast to WidgetProvider, carrying the ids of all placed
	 * widget instances.
	 */
	static void updateWidget(Context context) {
		try {
			Intent intent = new Intent(context, WidgetProvider.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			// update all widget instances
			int[] ids = AppWidgetManager.getInstance(context)
					.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			context.sendBroadcast(intent);
		}
		catch(Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "Common updateWidget() Exception:" + e.toString());
		}
	}

	/**
	 * Returns false only when the remote list is empty, offline vehicles exist, the phone has no
	 * network and BLE is ready; in that case it tells the user that only BLE commands work. Every
	 * other case returns true, including a missing or paused activity.
	 */
	public static boolean checkOfflineVehicles(Context context) {
		if (MainActivity.instance == null || MainActivity.instance.paused) {
			return true;
		}
		if ((MainActivity.remoteVehicles != null) && (MainActivity.remoteVehicles.size() == 0) &&
				(MainActivity.localVehicles != null) && (MainActivity.localVehicles.size() > 0)) {
			// no internet, but BLE is ready
			if (!CommonUtils.isNetworkAvailable(context) && HomeFragment.isBleReady(context)) {
				if (MainActivity.instance != null && !MainActivity.instance.paused) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
					String info = context.getResources().getString(R.string.STR_PHONE_OFFLINE_ONLY_BLE_COMMANDS);
					builder.setTitle("");
					builder.setMessage(info);
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setPositiveButton(android.R.string.ok, null);
					AlertDialog d = builder.show();
					d.setCanceledOnTouchOutside(false);
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Turns a global-information push into a history entry and an alert. The code maps to event
	 * ids 200 to 203; an unknown code adds nothing and returns 0. Otherwise it returns whatever
	 * HistoryManager.addOrUpdateItem returns.
	 */
	static int parseGlobalInformation(Context context, String code, String vehicleName, String userName, String sDate, String deviceID) {
		Logger.logDebug(LOG_TAG, "Common parseGlobalInformation()");
        int ret = 0;
		try {
			long unix_timestamp = System.currentTimeMillis();
			// sDate holds Unix seconds, so 12 becomes 12000 ms. A null, empty or unparsable value
			// keeps the current time.
			if (sDate != null) {
				try {
					if (sDate.length() > 0) {
						unix_timestamp = Long.parseLong(sDate) * 1000;
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			String dateTimeFormat = "yyyy-MM-dd";
			String dateTimeFormat2 = "HH:mm:ss";
			SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
			SimpleDateFormat formatter2 = new SimpleDateFormat(dateTimeFormat2);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(unix_timestamp);
			String sDateLocal = formatter.format(cal.getTime());
			String sTimeLocal = formatter2.format(cal.getTime());

			int eventID = -1;
			if (code.compareTo("10") == 0) {
				eventID = 200;
			}
			else if (code.compareTo("13") == 0) {
				eventID = 201;
			}
			else if (code.compareTo("12") == 0) {
				eventID = 203;
			}
			else if (code.compareTo("11") == 0) {
				eventID = 202;
			}

			if (eventID > 0) {
				String message = getVehicleEventText(context, code);
				Logger.logDebug(LOG_TAG, "Common parseGlobalInformation eventID:" + eventID);
				Logger.logDebug(LOG_TAG, "Common parseGlobalInformation vehicleName:" + vehicleName);
				Logger.logDebug(LOG_TAG, "Common parseGlobalInformation dateLocal,time:" + sDateLocal + "," + sTimeLocal);
				Logger.logDebug(LOG_TAG, "Common parseGlobalInformation deviceID:" + deviceID);

				// The user name is kept only for code 13 (event 201), the added-by-user case.
				String userNameEvent = (eventID == 201 ? userName : "");
				ret = HistoryManager.instance.addOrUpdateItem(context, eventID, -1, userNameEvent, vehicleName, sDateLocal, sTimeLocal,
						true, null, false, false, deviceID, unix_timestamp);
				// A home display mode of 3 is switched to 1 whenever an entry is added here.
				if (HomeFragment.displayMode == 3) {
					HomeFragment.displayMode = 1;
				}
				if (message != null) {
					if (vehicleName == null) {
						vehicleName = "";
					}
					if (userName == null) {
						userName = "";
					}
					// Null names become empty strings before #car_name and #user_name are filled.
					message = message.replace("#car_name", vehicleName);
					message = message.replace("#user_name", userName);
					Logger.logDebug(LOG_TAG, "parseGlobalInformation message:" + message);
					if (message.length() > 0) {
						// Shown keyed by code, so a second push with the same code replaces the
						// first alert.
						CommonUtils.showGlobalInformationAlert(message, code);
					}
				}
			}
			else {
				Logger.logDebug(LOG_TAG, "parseGlobalInformation eventID <=0 ... !!!");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "Common parseGlobalInformation() EXCEPTION:" + e.toString());
		}
        return ret;
	}

	/**
	 * A single short pulse: wait 50 ms, vibrate 150 ms, then stay off for 300 ms; -1 means the
	 * pattern does not repeat. It vibrates in normal and vibrate ringer modes, not in silent, and
	 * only when useVibrations is set.
	 */
	public static void vibrateCommand(Context context) {
		Logger.logDebug(LOG_TAG, "Common vibrateCommand");
		try {
			if (vibrator != null) {
				vibrator.cancel();
			}
			// check vibrations enabled
			if (CommonUtils.useVibrations) {
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
					vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					long[] pattern = {50, 150, 300};
					vibrator.vibrate(pattern, -1);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On M and later, if the app is still subject to battery optimisation, offers a dialog whose
	 * settings button calls openBatterySettings. Runs on the UI thread, and does nothing without
	 * the activity.
	 */
	public static void checkBatteryOptimizations() {
		try {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						try {
							PowerManager pm = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								boolean isBatteryOptimizationsOn = !pm.isIgnoringBatteryOptimizations(MainActivity.instance.getPackageName());
								if (isBatteryOptimizationsOn) {
									String msg = MainActivity.instance.getResources().getString(R.string.STR_BATTERY_OPTIMIZATIONS_INFO);
									new AlertDialog.Builder(MainActivity.instance).setTitle("")
											.setMessage(msg)
											.setIcon(android.R.drawable.ic_dialog_info)
											.setPositiveButton(R.string.STR_BATTERY_OPTIMIZATIONS_SETTINGS_TITLE,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
															openBatterySettings();
														}
													}).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
														}
													}).show().setCanceledOnTouchOutside(false);
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							Logger.logDebug(LOG_TAG, "Common checkBatteryBatteryOptimizations() Exception:" + e.toString());
						}
					}
				});
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the looping siren only when useSirene is set and the ringer is in normal mode. Any
	 * previous stop timer is cancelled and a new SireneOffTask is scheduled 60 seconds ahead, so
	 * the latest call decides when the siren stops.
	 */
	public static void playSirene(Context context) {
		try {
			if (useSirene) {
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				}
				else {
					try {
						if (sireneTimer != null) {
							sireneTimer.cancel();
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
					// The returned player is kept in alarmPlayer so that stopSoundAlarm can end
					// it.
					sireneTimer = new Timer();
					sireneTimer.schedule(new SireneOffTask(context),  60 * 1000);
					alarmPlayer = soundManager.playSiren(R.raw.syrena, true, true);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Two pulses: wait 50 ms, then 150 ms on, 300 ms off, 150 ms on and 300 ms off, with the same
	 * ringer and setting checks as vibrateCommand.
	 */
	public static void vibrateCommandAck(Context context) {
		Logger.logDebug(LOG_TAG, "Common vibrateCommandAck");
		try {
			if (vibrator != null) {
				vibrator.cancel();
			}
			// check vibrations enabled
			if (CommonUtils.useVibrations) {
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
					vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					long[] pattern = {50, 150, 300, 150, 300};
					vibrator.vibrate(pattern, -1);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same dialog flow as checkBatteryOptimizations, with BLE-specific text.
	 */
	public static void checkBatteryOptimizationsBle() {
		try {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					public void run() {
						try {
							PowerManager pm = (PowerManager) MainActivity.instance.getSystemService(Context.POWER_SERVICE);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								boolean isBatteryOptimizationsOn = !pm.isIgnoringBatteryOptimizations(MainActivity.instance.getPackageName());
								// The dialog also appears when com.android.settingslib is still
								// optimised, even if this app itself is exempt.
								boolean isBatteryOptimizationsOnSystemBLE = !pm.isIgnoringBatteryOptimizations("com.android.settingslib");
								Logger.logDebug(LOG_TAG, "Common checkBatteryBatteryOptimizationsBLE() MainActivity.instance.getPackageName():" + MainActivity.instance.getPackageName());
								Logger.logDebug(LOG_TAG, "Common checkBatteryBatteryOptimizationsBLE() isBatteryOptimizationsOn:" + isBatteryOptimizationsOn);
								Logger.logDebug(LOG_TAG, "Common checkBatteryBatteryOptimizationsBLE() isBatteryOptimizationsOnSystemBLE:" + isBatteryOptimizationsOnSystemBLE);
								if (isBatteryOptimizationsOn || isBatteryOptimizationsOnSystemBLE) {
									String msg = MainActivity.instance.getResources().getString(R.string.STR_BATTERY_OPTIMIZATIONS_BLE_JOKER_INFO);
									new AlertDialog.Builder(MainActivity.instance).setTitle("")
											.setMessage(msg)
											.setIcon(android.R.drawable.ic_dialog_info)
											.setPositiveButton(R.string.STR_BATTERY_OPTIMIZATIONS_SETTINGS_TITLE,
													new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
															openBatterySettings();
														}
													}).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
														public void onClick(DialogInterface dialog, int whichButton) {
														}
													}).show().setCanceledOnTouchOutside(false);
								}
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							Logger.logDebug(LOG_TAG, "Common checkBatteryBatteryOptimizationsBLE() Exception:" + e.toString());
						}
					}
				});
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays only in normal ringer mode. The returned player replaces beepPlayer, so stopSound can
	 * end it.
	 */
	public static void playBeep(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
			beepPlayer = soundManager.play(R.raw.beep2_mp3,false, true);
		}
	}

	/**
	 * One long 1100 ms pulse after a 50 ms wait marks a failure, with the same checks as
	 * vibrateCommand.
	 */
	public static void vibrateCommandFail(Context context) {
		Logger.logDebug(LOG_TAG, "Common vibrateCommandFail");
		try {
			if (vibrator != null) {
				vibrator.cancel();
			}
			// check vibrations enabled
			if (CommonUtils.useVibrations) {
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
					vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					long[] pattern = {50, 1100, 300};
					vibrator.vibrate(pattern, -1);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls isLoggedIn, with its side effects. When the result is false and the activity exists,
	 * it posts a not-logged-in toast to the main thread.
	 */
	public static boolean checkLoggedIn(final Context context) {
		boolean isLogged = isLoggedIn(context);
		if (!isLogged) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (MainActivity.instance != null) {
						Resources r = context.getResources();
						String message = r.getString(R.string.STR_NOT_LOGGED);
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					}
				}
			});
			return false;
		}
		return true;
	}

	public static void playBeepJokerMoving(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
			beepPlayer = soundManager.play(R.raw.beep_joker_moving,false, true);
		}
	}

	/**
	 * A very short 50 ms pulse after a 20 ms wait, with the same checks as vibrateCommand.
	 */
	public static void vibrateMarkAsRead(Context context) {
		Logger.logDebug(LOG_TAG, "Common vibrateMarkAsRead");
		try {
			if (vibrator != null) {
				vibrator.cancel();
			}
			// check vibrations enabled
			if (CommonUtils.useVibrations) {
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
					vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					long[] pattern = {20, 50, 300};
					vibrator.vibrate(pattern, -1);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true exactly when isNetworkAvailable is true. Otherwise it shows the offline dialog
	 * while the activity is in front and returns false.
	 */
	public static boolean checkPhoneOnline(Context context) {
		if (isNetworkAvailable(context) && (isNetworkAvailable(context) || HomeFragment.isBleReady(context))) {
			return true;
		}
		if (MainActivity.instance != null && !MainActivity.instance.paused) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
			String info = context.getResources().getString(R.string.STR_PHONE_OFFLINE);
			builder.setTitle("");
			builder.setMessage(info);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setPositiveButton(android.R.string.ok, null);
			AlertDialog d = builder.show();
			d.setCanceledOnTouchOutside(false);
		}
		return false;
	}

	/**
	 * Plays on a new thread. While a thread is still inside the play call, isPlayingBeep makes
	 * further calls return at once.
	 */
	public static void playBeep3(Context context) {
		if (isPlayingBeep) {
			return;
		}
		isPlayingBeep = true;
		final Context finalContext = context;
		new Thread(new Runnable() {
			public void run() {
				try {
					AudioManager am = (AudioManager) finalContext.getSystemService(Context.AUDIO_SERVICE);
					int ringerMode = am.getRingerMode();
					if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
						beepPlayer = soundManager.play(R.raw.beep3_3x3_wav,false, true);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				isPlayingBeep = false;
			}
		}).start();
	}

	/**
	 * Same result as checkPhoneOnline: a dialog while the activity is in front, and false,
	 * whenever there is no network.
	 */
	public static boolean checkPhoneOnlineWithDialog(Context context) {
		if (!isNetworkAvailable(context)) {
			if (MainActivity.instance != null && !MainActivity.instance.paused) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
				String info = context.getResources().getString(R.string.STR_PHONE_OFFLINE);
				builder.setTitle("");
				builder.setMessage(info);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setPositiveButton(android.R.string.ok, null);
				AlertDialog d = builder.show();
				d.setCanceledOnTouchOutside(false);
			}
			return false;
		}
		return true;
	}

	/**
	 * Like playBeep, but with the bonded sound.
	 */
	public static void playBonded(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
			beepPlayer = soundManager.play(R.raw.bonded, false, true);
		}
	}

	public static void playCommandFail(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
			beepPlayer = soundManager.play(R.raw.command_fail,false, true);
		}
	}

	/**
	 * Runs checkPermission on a new thread with request code 1209 in sync mode, so a missing
	 * permission is requested directly without a rationale.
	 */
	public static void requestFineLocationPermission() {
		requestFineLocationPermissionAsync();
	}

	public static void requestFineLocationPermissionAsync() {
		new Thread(new Runnable() {
			public void run() {
				checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, 1209, false, "");
			}
		}).start();
	}

	public static void playConnectionLost(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
			beepPlayer = soundManager.play(R.raw.connection_lost,false, true);
		}
	}

	public static void requestWriteStoragePermission() {
		Logger.logInfo(LOG_TAG, "Common checkPermissionsWriteToExternalStorage()");
		new Thread(new Runnable() {
			public void run() {
				checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1210, false, "");
			}
		}).start();
	}

	/**
	 * Uses playAndForget, so beepPlayer is not replaced and stopSound cannot stop this sound.
	 */
	public static void playJokerManAuth(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = am.getRingerMode();
		if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
			soundManager.playAndForget(R.raw.joker_man_auth, false, true);
		}
	}

	/**
	 * Clears the SMS siren preference only if it was set, then stops the alarm player; sireneTimer
	 * is not cancelled here.
	 */
	public static void stopSirene(Context context)
	{
		if (CommonUtils.isSirenSmsEnabled(context)) {
			saveSirenePreference(context, false);
		}
		CommonUtils.stopSoundAlarm();
	}

	/**
	 * The ringer check and the play call run on a new thread, and any failure there is only
	 * printed.
	 */
	public static void playPcProgrammerConnected(final Context context) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					int ringerMode = am.getRingerMode();
					if (ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
						beepPlayer = soundManager.play(R.raw.pc_programmer_connected_wav,false, true);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		t.start();
	}

	/**
	 * Calls broadcastIntents on a new GcmKeepAlive; any exception is printed and ignored.
	 */
	public static void startBackgroundTask(Context context) {
		try {
			GcmKeepAlive task = new GcmKeepAlive();
			task.broadcastIntents(context);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only with debugTtsEnabled. Each call creates a new TextToSpeech engine, and once it
	 * reports success the text is queued with the Polish locale and with pitch and rate from
	 * ScaleFragment. A missing or unsupported language is only logged.
	 */
	static void playTts(final Context context, final String ttsString) {
		if (debugTtsEnabled) {
			Logger.logDebug(LOG_TAG, "SettingDebugFragment playTTS_()");
			tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					try {
						String msg = "";
						if (status == TextToSpeech.SUCCESS) {
							Logger.logDebug(LOG_TAG, "Common TextToSpeech.SUCCESS");
							// A fixed Polish locale is used whatever appLocale holds.
							Locale loc = new Locale("pl");
							int result = tts.setLanguage(loc);
							if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
								msg = "Common Error:  This Language is not supported";
								Logger.logDebug(LOG_TAG, msg);
							} else {
								Logger.logDebug(LOG_TAG, "TTS try speak");
								tts.setPitch(ScaleFragment.getScaleX());
								tts.setSpeechRate(ScaleFragment.getScaleY());
								tts.speak(ttsString, TextToSpeech.QUEUE_ADD, null);
							}
						} else {
							msg = "Common TextToSpeech FAIL";
							Logger.logDebug(LOG_TAG, msg);
						}
					}
					catch(Exception e){
						e.printStackTrace();
						Logger.logDebug(LOG_TAG, "Common playTTS_speedLimit Exception:" + e.toString());
					}
				}
			});
		}
	}

	/**
	 * Returns the text for the active vehicle line. With a network, and with remote vehicles
	 * present or no local ones, it shows name - plate of the active vehicle, or a hint: not logged
	 * in, no vehicles, or select one. isLoggedIn may run twice here, and each call can clear
	 * vehicle lists.
	 */
	public static String getActiveVehicleInfo(Context context) {
		String info = "";
		try {
			if (CommonUtils.isNetworkAvailable(context) && (MainActivity.remoteVehicles.size() > 0 || MainActivity.localVehicles.size() == 0)) {
				if (!isLoggedIn(context)) {
					return context.getResources().getString(R.string.STR_NOT_LOGGED);
				}
				VehicleStatus v = MainActivity.getActiveVehicle();
				if (v != null) {
					info = v.vehicleName + " - " + v.plateNumber;
				} else if (!isLoggedIn(context)) {
					info = context.getResources().getString(R.string.STR_NOT_LOGGED);
				} else if ((MainActivity.remoteVehicles.size() == 0)) {
					info = context.getResources().getString(R.string.STR_VEHICLES_MISSING);
				} else {
					info = context.getResources().getString(R.string.STR_SELECT_VEHICLE);
				}
			}
			else {
				Logger.logDebug(LOG_TAG, "Common getActiveVehicleInfo() offline");
				if (!isLoggedIn(context)) {
					Logger.logDebug(LOG_TAG, "Common getActiveVehicleInfo() TEST - not logged");
				}
				// Offline, local vehicles are shown only while BleController.isNotificationEnabled
				// is true; otherwise the missing-vehicles text is returned.
				if (MainActivity.localVehicles.size() > 0 && BleController.isNotificationEnabled) {
					VehicleStatus vActive = MainActivity.findLocalActiveVehicle();
					if (vActive != null) {
						info = vActive.vehicleName + " - " + vActive.plateNumber;
					} else {
						info = context.getResources().getString(R.string.STR_SELECT_VEHICLE);
					}
				}
				else {
					info = context.getResources().getString(R.string.STR_VEHICLES_MISSING);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "Common getActiveVehicleInfo() Exception:" + e.toString());
			info = "";
		}
		return info;
	}

	/**
	 * Each playTts* wrapper speaks a fixed sentence naming the vehicle, and only while debug TTS
	 * is on.
	 */
	static void playTtsBlePaired(Context context, String vehicleName) {
		if (debugTtsEnabled) {
			Logger.logDebug(LOG_TAG, "SettingDebugFragment playTTS_BLEPairedSuccessful()");
			final String text = "Sparowano telefon z urządzeniem Bluetooth Smart w pojeździe " + vehicleName + ".";
			playTts(context, text);
		}
	}

	/**
	 * Returns an empty string when the package info cannot be read.
	 */
	public static String getAppVersionName(Context context) {
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "Common call ...AppCode...()");
			version = "";
		}
		return version;
	}

	static void playTtsUsbConnected(Context context, String vehicleName) {
		if (debugTtsEnabled) {
			Logger.logDebug(LOG_TAG, "SettingDebugFragment playTTS_USBConnected()");
			String text = "Podłączono się do gniazda USB systemu alarmowego w pojeździe  " + vehicleName + ".";
			playTts(context, text);
		}
	}

	/**
	 * linkMode 1 to 6 each pick their own icon; any other value, such as 0 or 7, falls back to
	 * icon 1.
	 */
	static int getAuxIconResource(int linkMode) {
		int ret = R.drawable.aux_icon_1;
		switch (linkMode) {
			case 1: {
				ret = R.drawable.aux_icon_1;
				break;
			}
			case 2: {
				ret = R.drawable.aux_icon_2;
				break;
			}
			case 3: {
				ret = R.drawable.aux_icon_3;
				break;
			}
			case 4: {
				ret = R.drawable.aux_icon_4;
				break;
			}
			case 5: {
				ret = R.drawable.aux_icon_5;
				break;
			}
			case 6: {
				ret = R.drawable.aux_icon_6;
				break;
			}
		}
		return ret;
	}

	static void playTtsConnectionLost(Context context, String vehicleName) {
		if (debugTtsEnabled) {
			Logger.logDebug(LOG_TAG, "SettingDebugFragment playTTS_connectionLostAlert()");
			String text = "Brak połączenia z pojazdem " + vehicleName + ".";
			playTts(context, text);
		}
	}

	/**
	 * linkMode 1 to 9 each pick their own icon; any other value falls back to icon 1.
	 */
	static int getDisplayIconResource(int linkMode) {
		int ret = R.drawable.display_icon_1;
		switch (linkMode) {
			case 1: {
				ret = R.drawable.display_icon_1;
				break;
			}
			case 2: {
				ret = R.drawable.display_icon_2;
				break;
			}
			case 3: {
				ret = R.drawable.display_icon_3;
				break;
			}
			case 4: {
				ret = R.drawable.display_icon_4;
				break;
			}
			case 5: {
				ret = R.drawable.display_icon_5;
				break;
			}
			case 6: {
				ret = R.drawable.display_icon_6;
				break;
			}
			case 7: {
				ret = R.drawable.display_icon_7;
				break;
			}
			case 8: {
				ret = R.drawable.display_icon_8;
				break;
			}
			case 9: {
				ret = R.drawable.display_icon_9;
				break;
			}
		}
		return ret;
	}

	static void playTtsGeofenceAlert(Context context, String vehicleName) {
		if (debugTtsEnabled) {
			Logger.logDebug(LOG_TAG, "SettingDebugFragment playTTS_geofenceAlert()");
			String text = "Pojazd  " + vehicleName + " przekroczył strefę dżi ofens.";
			playTts(context, text);
		}
	}

	/**
	 * Shortcut icons for linkMode 1 to 6; any other value gives icon 1.
	 */
	static int getShortcutAuxIconResource(int linkMode) {
		int ret = R.drawable.shortcut_aux_icon_1;
		switch (linkMode) {
			case 1: {
				ret = R.drawable.shortcut_aux_icon_1;
				break;
			}
			case 2: {
				ret = R.drawable.shortcut_aux_icon_2;
				break;
			}
			case 3: {
				ret = R.drawable.shortcut_aux_icon_3;
				break;
			}
			case 4: {
				ret = R.drawable.shortcut_aux_icon_4;
				break;
			}
			case 5: {
				ret = R.drawable.shortcut_aux_icon_5;
				break;
			}
			case 6: {
				ret = R.drawable.shortcut_aux_icon_6;
				break;
			}
		}
		return ret;
	}

	static void playTtsLowVoltage(Context context, String vehicleName) {
		if (debugTtsEnabled) {
			Logger.logDebug(LOG_TAG, "SettingDebugFragment playTTS_lowAccuVoltage()");
			String text = "Niskie napięcie akumulatora w pojeździe  " + vehicleName + ".";
			playTts(context, text);
		}
	}

	/**
	 * Widget aux button backgrounds for linkMode 1 to 6; any other value gives the first
	 * background.
	 */
	static int getWidgetAuxBackground(int linkMode) {
		int ret = R.drawable.widget_button_aux1_bckg_selector;
		switch (linkMode) {
			case 1: {
				ret = R.drawable.widget_button_aux1_bckg_selector;
				break;
			}
			case 2: {
				ret = R.drawable.widget_button_aux2_bckg_selector;
				break;
			}
			case 3: {
				ret = R.drawable.widget_button_aux3_bckg_selector;
				break;
			}
			case 4: {
				ret = R.drawable.widget_button_aux4_bckg_selector;
				break;
			}
			case 5: {
				ret = R.drawable.widget_button_aux5_bckg_selector;
				break;
			}
			case 6: {
				ret = R.drawable.widget_button_aux6_bckg_selector;
				break;
			}
		}
		return ret;
	}

	static void playTtsPowerChange(Context context, String vehicleName) {
		if (debugTtsEnabled) {
			Logger.logDebug(LOG_TAG, "SettingDebugFragment playTTS_powerChange()");
			String text = "Zmiana napięcia zasilania w pojeździe  " + vehicleName + ".";
			playTts(context, text);
		}
	}

	/**
	 * Today's date as yyyy-MM-dd in the default locale and time zone.
	 */
	public static String getCurrentDate() {
		String dateTimeFormat = "yyyy-MM-dd";
		SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
		Calendar cal = Calendar.getInstance();
		Date d = new Date();
		cal.setTime(d);
		return formatter.format(d);
	}

	static void playTtsSpeedLimit(Context context, String vehicleName) {
		if (debugTtsEnabled) {
			Logger.logDebug(LOG_TAG, "SettingDebugFragment playTTS_speedLimit()");
			String text = "Pojazd " + vehicleName + " przekroczył ustawioną prędkość maksymalną.";
			playTts(context, text);
		}
	}

	/**
	 * The date and the time joined by a comma and a space, in the shape yyyy-MM-dd, HH:mm:ss.
	 */
	public static String getCurrentDateTime() {
		String dateTimeFormat = "yyyy-MM-dd";
		String dateTimeFormat2 = "HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
		SimpleDateFormat formatter2 = new SimpleDateFormat(dateTimeFormat2);
		Calendar cal = Calendar.getInstance();
		Date d = new Date();
		cal.setTime(d);
		return formatter.format(d) + ", " + formatter2.format(d);
	}

	/**
	 * Replaces every occurrence of each character in invalidPhoneNameChars with a hyphen, one
	 * character at a time. A null input throws inside the loop, and null is returned.
	 */
	static String sanitizePhoneName(String s) {
		try {
			for (int i = 0; i < invalidPhoneNameChars.length(); i++) {
				s = s.replace(invalidPhoneNameChars.substring(i, i + 1), "-");
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * The current time as HH:mm:ss in the default time zone.
	 */
	public static String getCurrentTime() {
		String dateTimeFormat2 = "HH:mm:ss";
		SimpleDateFormat formatter2 = new SimpleDateFormat(dateTimeFormat2);
		Calendar cal = Calendar.getInstance();
		Date d = new Date();
		cal.setTime(d);
		return formatter2.format(d);
	}

	/**
	 * Schedules the GCMKeepAliveReceiver broadcast 15 minutes ahead on the elapsed-realtime clock,
	 * waking the device. FLAG_CANCEL_CURRENT with request code 10123 replaces any earlier alarm.
	 * Before KitKat the alarm repeats, the first time after 2 seconds. From KitKat it is a single
	 * exact alarm, allowed while idle from M, so it fires once per call.
	 */
	public static void setKeepAliveAlarm(Context context) {
		Logger.logDebug(LOG_TAG, "Common setGCMKeepAlivePeriodAlarm() period:15 minutes");
		try {
			AlarmManager alarmManager= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent pi = null;
			pi = PendingIntent.getBroadcast(context, 10123,
						new Intent(context, GCMKeepAliveReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
			long time;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000,
							15 * 60000, pi);
			}
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					time = 15 * 60000;
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, pi);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					time = 15 * 60000;
					alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, pi);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the same instant as new Date().getTime(); the Calendar only wraps it.
	 */
	public static long getCurrentTimeMillis() {
		Calendar cal = Calendar.getInstance();
		Date d = new Date();
		cal.setTime(d);
		return cal.getTimeInMillis();
	}

	/**
	 * Switches the resources and the JVM default locale to the given language and sets appLocale,
	 * but saves nothing, so saveSettings must run for the choice to survive a restart. From API 17
	 * the layout direction follows the locale.
	 */
	public static void setLocale(Context context, String locale) {
		try {
			appLocale = locale;
			Locale myLocale = new Locale(locale);
			Resources res = context.getResources();
			Configuration conf = res.getConfiguration();
			conf.locale = myLocale;
			Locale.setDefault(myLocale);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				conf.setLayoutDirection(conf.locale);
			}
			res.updateConfiguration(conf, res.getDisplayMetrics());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(LOG_TAG, "Common setLocale() Exception:" + e.toString());
		}
	}

	/**
	 * The local date as yyyy-MM-dd. An input of 0 returns the fixed zero string instead.
	 */
	public static String formatDate(long millis) {
		if (millis == 0) {
			return "0000.00.00 00:00:00";
		}
		String dateTimeFormat = "yyyy-MM-dd";
		SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat);
		TimeZone gmtTime = TimeZone.getTimeZone("GMT+0:00");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.setTimeZone(gmtTime);
		int year2 = cal.get(Calendar.YEAR);
		int month2 = cal.get(Calendar.MONTH);
		int day2 = cal.get(Calendar.DAY_OF_MONTH);
		int hour2 = cal.get(Calendar.HOUR_OF_DAY);
		int minute2 = cal.get(Calendar.MINUTE);
		int second2 = cal.get(Calendar.SECOND);
		TimeZone defaultTime = TimeZone.getDefault();
		cal.setTimeZone(defaultTime);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH) + 1;
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);
		String smonth = "" + month;
		if (month < 10) {
			smonth = "0" + month;
		}
		String sday = "" + day;
		if (day < 10) {
			sday = "0" + day;
		}
		String shour = "" + hour;
		if (hour < 10) {
			shour = "0" + hour;
		}
		String sminute = "" + minute;
		if (minute < 10) {
			sminute = "0" + minute;
		}
		return formatter.format(cal.getTime());
	}

	/**
	 * Commits the siren-by-SMS flag to the separate .SMS file that isSirenSmsEnabled reads.
	 */
	public static void saveSirenePreference(Context context, boolean bEnabled) {
		SharedPreferences sp = context.getSharedPreferences("com.obtera.ds.tytangpsplus.SMS", Activity.MODE_PRIVATE);
		Editor e = sp.edit();
		e.putBoolean("key_sms_sirene", bEnabled);
		e.commit();
	}

}
