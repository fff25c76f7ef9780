/*
 * Collects a new vehicle's data with a captcha, or edits the active vehicle, depending on the
 * static adminMode when the view is created. onActivityCreated binds views and buttons. onResume
 * puts this fragment into the shared static listener slots and asks the server for a captcha or
 * the vehicle, and the answers return as callbacks that fill the form. Saving compares JSON
 * snapshots taken before and after copying the form. BLE pairing is tracked by bondAfterStartPair,
 * bonding and the static blePairProgressView, with a 27 s timeout that clears them.
 */
package com.obtera.ds.tytangpsplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ble.BleController;
import com.obtera.ds.ble.ProgressListener;
import com.obtera.ds.jokercontrol.JokerControlActivity;

/**
 * Adds a vehicle (adminMode: device number, DSPIN, name, description, captcha) or edits the active
 * one (name, description and, for its admin, the aux outputs, tracking, geofence, connection-lost
 * notice, speed limit and voltage monitor), deletes it and opens the BLE pair dialog. Server
 * answers arrive through UserStatusCallback (68 vehicle to edit, 44 removed), BitmapCallback (87
 * captcha, 55 add result), the static show* methods, and for BLE pairing through StatusCallback
 * (start-pair, end-pair, delete-paired status) and BleController's ProgressListener (bond result).
 */
public class EditCarFragment extends Fragment implements UpdateCallback, UserStatusCallback, BitmapCallback, PairActionListener, StatusCallback, ProgressListener {

	/** true opens the add form, false edits the active vehicle. Set by Navigator.showEditCar. */
	public static boolean adminMode = false;
	/** Non-null while the BLE pairing wait shows; MainActivity swallows Back meanwhile. */
	public static View blePairProgressView = null;

	/** The bond of a paired phone, sent with the delete-paired command. */
	static class BleDeviceEntry {
		String bondId;
	}

	/**
	 * Null until onResult delivers the vehicle. While null, saveVehicle does nothing and every
	 * onResume asks again; once set, typed edits survive later resumes.
	 */
	VehicleStatus vehicle = null;
	/**
	 * The finalResult of onResult. It decides whether the device settings show, whether they are
	 * copied on save, and whether the pair dialog offers another device.
	 */
	boolean isAdmin = false;
	/**
	 * True only for pair action 100; onProgress reads it to decide whether this phone bonds once
	 * the unit is waiting.
	 */
	boolean bondAfterStartPair = false;
	/**
	 * Set when sendBLE_Bond goes out and cleared by its result, by the end-pair status or by the
	 * timeout, so onChanged acts on at most one bond result per attempt.
	 */
	boolean bonding = false;
	EditVehicleBlePairDialog pairDialog = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment; it carries UI changes posted
	 * from callbacks and the pair timeout.
	 */
	Handler handler = new Handler();

	EditText deviceIdField;
	EditText dspinField;
	EditText nameField;
	EditText descriptionField;
	EditText captchaField;
	ImageView captchaImage;
	View captchaLayout;
	View settingsLayout;
	/**
	 * In every aux array, index 0, 1 and 2 are the AUX1, AUX2 and AUX3 rows.
	 */
	View[] auxLayouts = new View[3];
	CheckBox[] auxActiveBoxes = new CheckBox[3];
	EditText[] auxNameFields = new EditText[3];
	ImageView[] auxIconViews = new ImageView[3];
	EditText[] auxTimeFields = new EditText[3];
	/**
	 * Icon number per row, 1 to 6 after a tap, or whatever value setAuxIcon was last given.
	 */
	int[] auxIcons = {1, 1, 1};
	CheckBox trackingBox;
	CheckBox geofenceBox;
	CheckBox connectionLostBox;
	EditText speedLimitField;
	VoltageMonitor voltageMonitor;

	/**
	 * Fires 27 s after the wait opens unless a result closed it first; clearing bonding as well
	 * makes a bond result that arrives later be ignored.
	 */
	final Runnable pairTimeout = new Runnable() {
		@Override
		public void run() {
			bonding = false;
			hideBlePairProgress();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The locale is applied before inflating so the layout's strings come out in the app
		// language.
		if (MainActivity.instance != null) CommonUtils.setLocale(MainActivity.instance, CommonUtils.appLocale);

		View rootView = null;
		// If inflation throws, the exception is logged and null is returned, leaving the fragment
		// without a view.
		try {
			rootView = inflater.inflate(R.layout.fragment_edit_car, container, false);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onCreateView() Exception" + e.toString());
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onActivityCreated() adminMode:" + adminMode);

		// One try covers all the wiring, so an exception partway leaves the later views and
		// listeners unbound.
		try {
			View root = getView();
			deviceIdField = (EditText) root.findViewById(R.id.editText_edit_car_device_id);
			dspinField = (EditText) root.findViewById(R.id.editText_edit_car_dspin);
			nameField = (EditText) root.findViewById(R.id.editText_edit_car_name);
			descriptionField = (EditText) root.findViewById(R.id.editText_edit_car_description);
			captchaField = (EditText) root.findViewById(R.id.editText_edit_car_captcha);
			captchaImage = (ImageView) root.findViewById(R.id.imageView_edit_car_captcha);
			captchaLayout = root.findViewById(R.id.linearLayout_edit_car_captcha);
			settingsLayout = root.findViewById(R.id.linearLayout_edit_car_settings);
			trackingBox = (CheckBox) root.findViewById(R.id.checkBox_edit_car_tracking);
			geofenceBox = (CheckBox) root.findViewById(R.id.checkBox_edit_car_geofence);
			connectionLostBox = (CheckBox) root.findViewById(R.id.checkBox_edit_car_connection_lost);
			speedLimitField = (EditText) root.findViewById(R.id.editText_edit_car_speed_limit);
			voltageMonitor = (VoltageMonitor) root.findViewById(R.id.voltageMonitor_edit_car);

			// Each row lists its ids in the column order the loop reads: layout, active box, name,
			// icon, time.
			int[][] auxIds = {
				{R.id.linearLayout_edit_car_aux1, R.id.checkBox_edit_car_aux1_active, R.id.editText_edit_car_aux1_name, R.id.imageView_edit_car_aux1_icon, R.id.editText_edit_car_aux1_time},
				{R.id.linearLayout_edit_car_aux2, R.id.checkBox_edit_car_aux2_active, R.id.editText_edit_car_aux2_name, R.id.imageView_edit_car_aux2_icon, R.id.editText_edit_car_aux2_time},
				{R.id.linearLayout_edit_car_aux3, R.id.checkBox_edit_car_aux3_active, R.id.editText_edit_car_aux3_name, R.id.imageView_edit_car_aux3_icon, R.id.editText_edit_car_aux3_time}};
			for (int i = 0; i < 3; i++) {
				// A final copy of the row index for the click listener to capture.
				final int aux = i;
				auxLayouts[i] = root.findViewById(auxIds[i][0]);
				auxActiveBoxes[i] = (CheckBox) root.findViewById(auxIds[i][1]);
				auxNameFields[i] = (EditText) root.findViewById(auxIds[i][2]);
				auxIconViews[i] = (ImageView) root.findViewById(auxIds[i][3]);
				auxTimeFields[i] = (EditText) root.findViewById(auxIds[i][4]);
				// Each tap shows the next of the six aux icons.
				auxIconViews[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Cycles 1 to 6: icon 6 gives 6 % 6 + 1 = 1, and icon 2 gives 3.
						setAuxIcon(aux, auxIcons[aux] % 6 + 1);
					}
				});
			}

			((TextView) root.findViewById(R.id.textView_edit_car_title)).setText(adminMode ? R.string.STR_CAR_EDIT_ADD_VEHICLE_TITLE : R.string.STR_CAR_EDIT_EDIT_VEHICLE_TITLE);
			// Add mode shows the device number, DSPIN and captcha block and hides Delete; edit
			// mode does the reverse.
			root.findViewById(R.id.linearLayout_edit_car_add).setVisibility(adminMode ? View.VISIBLE : View.GONE);
			root.findViewById(R.id.button_edit_car_delete).setVisibility(adminMode ? View.GONE : View.VISIBLE);
			// Pairing is offered only when editing and BleController reports notifications
			// enabled; this is read once, when the view is created.
			root.findViewById(R.id.button_edit_car_ble).setVisibility(!adminMode && BleController.isNotificationEnabled ? View.VISIBLE : View.GONE);
			Button saveButton = (Button) root.findViewById(R.id.button_edit_car_save);
			saveButton.setText(adminMode ? R.string.STR_DODAJ : R.string.STR_SAVE);

			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (adminMode) addVehicle();
					else saveVehicle();
				}
			});
			root.findViewById(R.id.button_edit_car_delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					confirmDelete();
				}
			});
			root.findViewById(R.id.button_edit_car_ble).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showPairDialog();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onActivityCreated() Exception: " + e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registered on every resume, so the slots come back after JokerControlActivity took
		// settingsStore.
		CommonUtils.locatorService = this;
		CommonUtils.shortcutController = this;
		CommonUtils.settingsStore = this;
		BleController.stateListener = this;

		try {
			// Add mode asks for a fresh captcha on every resume; edit mode fetches only while no
			// vehicle has arrived.
			if (adminMode) ServerApi.instance.serverGetCaptchaAddVehicle(MainActivity.instance);
			else if (vehicle == null) ServerApi.instance.serverGetVehicleToEdit(MainActivity.instance, CommonUtils.activeVehicleId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by Navigator.handleBack: an open pair dialog closes first, else the vehicles list opens.
	 */
	public void onBackPressed() {
		// The dialog's static shown flag is checked as well, because pairDialog keeps its value
		// after the dialog closes.
		if (pairDialog != null && EditVehicleBlePairDialog.shown) {
			pairDialog.hide();
			return;
		}
		Navigator.showCars(MainActivity.instance);
	}

	/** A vehicles-list refresh (Navigator sets this screen as updateController) leaves the form as typed. */
	@Override
	public void onUpdate() {
	}

	void setAuxIcon(int aux, int icon) {
		auxIcons[aux] = icon;
		auxIconViews[aux].setImageResource(CommonUtils.getAuxIconResource(icon));
	}

	/**
	 * Trimmed text as an int, with 0 for blank or non-numeric input: " 12 " gives 12, while "1.5"
	 * or "" gives 0.
	 */
	static int readInt(EditText field) {
		try {
			return Integer.parseInt(field.getText().toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Text made only of whitespace counts as blank.
	 */
	static boolean isBlank(EditText field) {
		return field.getText().toString().trim().length() < 1;
	}

	void addVehicle() {
		Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment addVehicle()");
		try {
			// Device number, DSPIN and name are required; the description may be empty, and the
			// captcha isn't checked here.
			if (isBlank(deviceIdField) || isBlank(dspinField) || isBlank(nameField)) {
				Toast.makeText(MainActivity.instance, R.string.STR_CAR_EDIT_PLEASE_FILL_ALL_FIELDS, Toast.LENGTH_SHORT).show();
				return;
			}
			// The form travels in these VehicleStatus fields: the device number in ownerName, the
			// DSPIN in brandName, the name in vehicleName and the description in plateNumber.
			VehicleStatus car = new VehicleStatus();
			car.ownerName = deviceIdField.getText().toString().trim();
			car.brandName = dspinField.getText().toString().trim();
			car.vehicleName = nameField.getText().toString().trim();
			car.plateNumber = descriptionField.getText().toString().trim();
			// The captcha is passed separately; when the server sent no image, onBitmapReady has
			// already put "0000" in the field.
			ServerApi.instance.serverAddVehicle(MainActivity.instance, car, captchaField.getText().toString().trim());
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment addVehicle() Exception: " + e);
		}
	}

	void saveVehicle() {
		Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment saveVehicle()");
		// Nothing to save before onResult has delivered the vehicle.
		if (vehicle == null) return;
		try {
			if (isBlank(nameField)) {
				Toast.makeText(MainActivity.instance, R.string.STR_CAR_EDIT_PLEASE_FILL_ALL_FIELDS, Toast.LENGTH_SHORT).show();
				return;
			}
			vehicle.vehicleName = nameField.getText().toString().trim();
			vehicle.plateNumber = descriptionField.getText().toString().trim();
			// Reset before the first snapshot so the flag's old value can't make the two snapshots
			// differ, since both then see false.
			vehicle.stopped = false;
			// The device configuration is written (saveDeviceConfig, kept in stopped) only when
			// one of its settings changed, so a plain rename works while the device is offline.
			String before = ServerApi.instance.buildVehicleJSON(vehicle);
			// For a non-admin nothing below runs, the snapshots match, and stopped stays false.
			if (isAdmin) {
				// Each aux row maps to four VehicleStatus fields, the reverse of showVehicle. AUX1
				// maps to paired, statusText, linkMode and retryCount; AUX2 to wakeup, imei, mode
				// and level; AUX3 to fenceAvailable, nickname, signal and batteryLevel.
				vehicle.paired = auxActiveBoxes[0].isChecked();
				vehicle.statusText = auxNameFields[0].getText().toString().trim();
				vehicle.linkMode = auxIcons[0];
				vehicle.retryCount = readInt(auxTimeFields[0]);
				vehicle.wakeup = auxActiveBoxes[1].isChecked();
				vehicle.imei = auxNameFields[1].getText().toString().trim();
				vehicle.mode = auxIcons[1];
				vehicle.level = readInt(auxTimeFields[1]);
				vehicle.fenceAvailable = auxActiveBoxes[2].isChecked();
				vehicle.nickname = auxNameFields[2].getText().toString().trim();
				vehicle.signal = auxIcons[2];
				vehicle.batteryLevel = readInt(auxTimeFields[2]);
				vehicle.tracking = trackingBox.isChecked();
				vehicle.isLocked = geofenceBox.isChecked();
				vehicle.alarmEnabled = connectionLostBox.isChecked();
				vehicle.speed = readInt(speedLimitField);
				vehicle.lastTrack = voltageMonitor.getVoltageMonitorConfig();
			}
			// Example: an admin who only changes the speed limit from 90 to 100 gets different
			// JSON, so stopped becomes true. One who only renames gets equal JSON, because the
			// name was set before the first snapshot, so stopped is false.
			vehicle.stopped = !before.equals(ServerApi.instance.buildVehicleJSON(vehicle));
			ServerApi.instance.serverModifyVehicle(MainActivity.instance, vehicle);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment saveVehicle() Exception: " + e);
		}
	}

	/**
	 * Needs vehicle set and the views bound; the settings are filled even for a non-admin, whose
	 * settings layout just stays hidden.
	 */
	void showVehicle() {
		nameField.setText(vehicle.vehicleName);
		descriptionField.setText(vehicle.plateNumber);
		// Only the vehicle's admin (status 350) changes its device settings.
		settingsLayout.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
		auxActiveBoxes[0].setChecked(vehicle.paired);
		auxNameFields[0].setText(vehicle.statusText);
		// The icon numbers are taken from the vehicle here, so a save without taps sends them back
		// unchanged.
		setAuxIcon(0, vehicle.linkMode);
		// Numbers are shown as text and read back with readInt on save.
		auxTimeFields[0].setText("" + vehicle.retryCount);
		auxActiveBoxes[1].setChecked(vehicle.wakeup);
		auxNameFields[1].setText(vehicle.imei);
		setAuxIcon(1, vehicle.mode);
		auxTimeFields[1].setText("" + vehicle.level);
		auxActiveBoxes[2].setChecked(vehicle.fenceAvailable);
		auxNameFields[2].setText(vehicle.nickname);
		setAuxIcon(2, vehicle.signal);
		auxTimeFields[2].setText("" + vehicle.batteryLevel);
		// AUX2 and AUX3 rows show only on devices that have them.
		auxLayouts[1].setVisibility(vehicle.commandAllowed ? View.VISIBLE : View.GONE);
		auxLayouts[2].setVisibility(vehicle.canNotify ? View.VISIBLE : View.GONE);
		trackingBox.setChecked(vehicle.tracking);
		geofenceBox.setChecked(vehicle.isLocked);
		connectionLostBox.setChecked(vehicle.alarmEnabled);
		speedLimitField.setText("" + vehicle.speed);
		voltageMonitor.setVoltageMonitorConfig(vehicle.lastTrack);
	}

	void confirmDelete() {
		try {
			// #vehicleName# becomes the quoted name, so a vehicle named Car gives 'Car'.
			String text = getString(R.string.STR_CAR_EDIT_DELETE_QUESTION).replace("#vehicleName#", "'" + CommonUtils.activeVehicleName + "'");
			new AlertDialog.Builder(MainActivity.instance)
				.setTitle("")
				.setMessage(text)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ServerApi.instance.serverDeleteVehicle(MainActivity.instance, CommonUtils.activeVehicleId);
					}
				})
				.setNegativeButton(android.R.string.no, null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// --- server answers ---

	@Override
	public void onResult(VehicleStatus car, boolean finalResult, String msg) {
		Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onVehicleToEditResult() admin:" + finalResult + "   msg:" + msg);
		if (car == null) {
			// 352: the server does not know the vehicle; network and login errors were shown by
			// ServerApi already.
			if (msg == null) showVehicleRemovedError();
			return;
		}
		try {
			// saveVehicle later writes the form into this same object before sending it.
			vehicle = car;
			isAdmin = finalResult;
			showVehicle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStatus(String status) {
		// "removeOK" counts as the deletion done and opens the list; any other status is ignored.
		if ("removeOK".equals(status)) Navigator.showCars(MainActivity.instance);
	}

	/** The add-vehicle captcha; null when the server needs none, then "0000" is sent. */
	@Override
	public void onBitmapReady(final Bitmap bitmap) {
		// Posted through handler so the views change on its thread, whichever thread delivered the
		// answer.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					captchaLayout.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
					captchaField.setText(bitmap != null ? "" : "0000");
					if (bitmap != null) captchaImage.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Add result: 0 success, 1 failure (the captcha is then used up, so a new one is asked for). */
	@Override
	public void onIndexChanged(int result) {
		if (result == 0) {
			// The vehicles list reloading now shows showAddVehicleSuccess when it arrives.
			CommonUtils.recentlyConnected = true;
			Navigator.showCars(MainActivity.instance);
		} else if (adminMode) {
			// Only the add form has a captcha to renew.
			ServerApi.instance.serverGetCaptchaAddVehicle(MainActivity.instance);
		}
	}

	/**
	 * Static and based on MainActivity.instance rather than this fragment, so the show* methods
	 * work whether or not the screen is attached; any exception, such as a missing instance, is
	 * only printed.
	 */
	static void showAlert(int stringId, boolean isError) {
		try {
			String text = MainActivity.instance.getString(stringId);
			if (isError) CommonUtils.showErrorAlert(text);
			else CommonUtils.showSuccessAlert(text);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void showAddVehicleSuccess() {
		showAlert(R.string.STR_CAR_EDIT_ADD_VEHICLE_SUCCESS, false);
	}

	/**
	 * Reloads the vehicles with serverGetVehicles so the list shows the saved data, then opens it.
	 */
	static void showModifyVehicleSuccess() {
		showAlert(R.string.STR_CAR_EDIT_MODIFY_VEHICLE_SUCCESS, false);
		ServerApi.instance.serverGetVehicles(MainActivity.instance, 0);
		Navigator.showCars(MainActivity.instance);
	}

	static void showNameExistMessage() {
		showAlert(R.string.STR_CAR_EDIT_NAME_EXIST, false);
	}

	/**
	 * Same text as showNameExistMessage, but shown with error styling instead of success styling.
	 */
	static void showNameExistError() {
		showAlert(R.string.STR_CAR_EDIT_NAME_EXIST, true);
	}

	static void showPhoneNumberExistError() {
		showAlert(R.string.STR_CAR_EDIT_PHONE_NUMBER_EXIST, true);
	}

	/**
	 * The list opens after the alert, since the edited vehicle is gone.
	 */
	static void showVehicleRemovedError() {
		showAlert(R.string.STR_VEHICLE_PROBABLY_REMOVED, true);
		Navigator.showCars(MainActivity.instance);
	}

	static void showSetParameterFailError() {
		showAlert(R.string.STR_CAR_EDIT_SET_PARAMETER_FAIL, true);
	}

	static void showVehicleAddedMessage() {
		showAlert(R.string.STR_CAR_EDIT_VEHICLE_ALREADY_ADDED, false);
	}

	static void showDspinIncorrectError() {
		showAlert(R.string.STR_CAR_EDIT_DSPIN_INCORRECT, true);
	}

	static void showOtherAdminAddingError() {
		showAlert(R.string.STR_CAR_EDIT_OTHER_ADMIN_ADDING, true);
	}

	// --- BLE pairing ---

	void showPairDialog() {
		// A new dialog on each open; keeping the reference lets onBackPressed close it.
		pairDialog = new EditVehicleBlePairDialog(getActivity(), this);
		// Another device may be let in only by the vehicle's admin.
		if (!isAdmin) pairDialog.setVisibilityPairOtherButton(View.GONE);
		pairDialog.show();
	}

	/** 100 pairs this phone (or unpairs it when paired), 101 lets another device pair, 102 opens Joker Control. */
	@Override
	public void onPairAction(int pairAction) {
		Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onPairAction() " + pairAction);
		try {
			if (pairAction == 102) {
				CommonUtils.isAppBackground = true; // Joker Control opened from the app: the edited vehicle's title and pairing
				startActivityForResult(new Intent(getActivity(), JokerControlActivity.class), 102);
				return;
			}
			// Pair and unpair commands go through the server, so nothing is sent while offline.
			if (!CommonUtils.isNetworkAvailable(MainActivity.instance)) {
				CommonUtils.showErrorAlert(getString(R.string.STR_BLE_VEHICLE_EDIT_OFFLINE_INFO));
				return;
			}
			// One command id links the history entry, the server command and the statuses that
			// later return with it.
			String commandId = CommonUtils.nextCommandId(MainActivity.instance);
			// -1 when no paired unit is stored for the active vehicle; when one is stored, action
			// 100 unpairs instead of pairing.
			int index = BleController.getPairedIndexForVehicle(MainActivity.instance, CommonUtils.activeVehicleId);
			// Unpair adds history entry 119, sends the delete-paired command with the stored bond,
			// then removes the local entry. No wait is shown, and the answer only reaches
			// onSuccess.
			if (pairAction == 100 && index >= 0) {
				BleDeviceEntry device = new BleDeviceEntry();
				device.bondId = MainActivity.bleDevices.get(index).bondId;
				int historyPos = HistoryManager.instance.addItem(MainActivity.instance, 119, -1, MainActivity.getActiveVehicleId(), commandId);
				ServerApi.instance.deviceCommandBleDeletePaired(MainActivity.instance, commandId, historyPos, device, 119);
				BleController.unpairVehicleBLEDeviceAndSave(MainActivity.instance, CommonUtils.activeVehicleId);
				return;
			}
			// Action 100 bonds this phone after start-pair; 101 leaves the unit waiting for
			// another device.
			bondAfterStartPair = pairAction == 100;
			int historyPos = HistoryManager.instance.addItem(MainActivity.instance, 118, -1, MainActivity.getActiveVehicleId(), commandId);
			ServerApi.instance.deviceCommandBleStartPair(MainActivity.instance, commandId, historyPos);
			showBlePairProgress();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onPairAction() Exception: " + e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Joker Control closes with this extra once a fob's pairing started; its end comes as the
		// end-pair status.
		if (requestCode == 102 && data != null && "JC_DATA_PAIR_STARTED".equals(data.getStringExtra("com.obtera.ds.jokercontrol.jcdata")))
			showBlePairProgress();
	}

	void showBlePairProgress() {
		// One overlay at a time, so a second call neither stacks views nor schedules a second
		// timeout.
		if (blePairProgressView != null) return;
		FrameLayout layout = new FrameLayout(getActivity());
		layout.setBackgroundColor(0xCC000000);
		// Clickable so touches stop at the overlay instead of reaching the form beneath.
		layout.setClickable(true);
		layout.addView(new ProgressBar(getActivity()), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Added over the activity's content rather than into the fragment's layout;
		// hideBlePairProgress removes it from whatever parent holds it.
		getActivity().addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		blePairProgressView = layout;
		// The same 27 s that Joker Control waits for a pairing round trip.
		handler.postDelayed(pairTimeout, 27000);
	}

	void hideBlePairProgress() {
		// The timeout is cancelled even when no overlay is showing, so a stale pairTimeout can't
		// fire later.
		handler.removeCallbacks(pairTimeout);
		if (blePairProgressView == null) return;
		((ViewGroup) blePairProgressView.getParent()).removeView(blePairProgressView);
		blePairProgressView = null;
	}

	void showPairAlert(int stringId, String commandId) {
		// A non-null command id marks that command's history entry as an error.
		if (commandId != null) HistoryManager.instance.markErrorByCommandId(MainActivity.instance, commandId, true);
		CommonUtils.showSuccessAlert(MainActivity.instance.getString(stringId).replace("#vehicleName#", "'" + CommonUtils.activeVehicleName + "'"));
	}

	/** Start-pair status: 1 the unit waits for a device to bond, 3 busy, others failed. */
	@Override
	public void onProgress(int status, String commandId) {
		Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onBLEStartPairStatus() status:" + status);
		// Status 1 with action 100 keeps the wait open while this phone bonds; the bond result
		// comes to onChanged.
		if (status == 1 && bondAfterStartPair) {
			bonding = true;
			BleController.sendBLE_Bond(MainActivity.instance, CommonUtils.activeVehicleId);
			return;
		}
		// Every other case closes the wait: 3 shows the busy alert, other non-1 statuses the
		// failure alert, and 1 for action 101 closes it without any alert.
		hideBlePairProgress();
		if (status == 3) showPairAlert(R.string.STR_BLE_VEHICLE_EDIT_PAIR_ERROR_MODULE_BUSY, commandId);
		else if (status != 1) showPairAlert(R.string.STR_CAR_EDIT_BLE_PAIR_STATUS_FROM_SERVER_ERROR, commandId);
	}

	/** End-pair status (event 1020): 0xE9 paired, 0xEA list full, others failed. Shown only while waiting. */
	@Override
	public void onFailure(int status, String commandId) {
		Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onBLEEndPairStatus() status:" + status);
		// Statuses that arrive after the timeout, or when nothing is awaited, are dropped.
		if (blePairProgressView == null) return;
		hideBlePairProgress();
		bonding = false;
		// Success marks no history error; 0xEA and the other codes do, through commandId.
		if (status == 0xE9) showPairAlert(R.string.STR_JOKER_CONTROL_PAIRED_SUCCESS, null);
		else showPairAlert(status == 0xEA ? R.string.STR_BLE_VEHICLE_EDIT_PAIR_ERROR_LIST_FULL : R.string.STR_CAR_EDIT_BLE_PAIR_STATUS_FROM_SERVER_ERROR, commandId);
	}

	@Override
	public void onSuccess(int status, String commandId) {
		// The delete-paired status is only logged, since onPairAction already removed the local
		// entry.
		Logger.logDebug(MainActivity.LOG_TAG, "EditCarFragment onBLEDeletePairedDevice() status:" + status);
	}

	/** Bond result of this phone: 1 paired, 2 refused by the unit, 4 link lost while pairing. */
	@Override
	public void onChanged(final int status) {
		// Only the first result of an attempt counts, and none after the timeout or an end-pair
		// status.
		if (!bonding) return;
		bonding = false;
		// The unit's answer comes on a Bluetooth thread; the screen is changed on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				hideBlePairProgress();
				// Status 1 shows success; 2, 4 and any other value show the same failure alert.
				showPairAlert(status == 1 ? R.string.STR_JOKER_CONTROL_PAIRED_SUCCESS : R.string.STR_CAR_EDIT_BLE_PAIR_STATUS_FROM_SERVER_ERROR, null);
			}
		});
	}

	@Override
	public void onFinished() {
	}
}
