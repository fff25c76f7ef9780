/*
 * Screen for adding or editing a user's five permission flags for the active vehicle. Views are
 * bound in onActivityCreated, and ticking a checkbox copies its state into the static editedUser
 * and recomputes whether Save is enabled by comparing it with originalUser. Save builds a JSON
 * body from the checkboxes and passes it to ServerApi, and delete asks for confirmation first. The
 * three CodeCallback methods turn server status strings into toasts, error dialogs, a snapshot
 * refresh or navigation. Callers must set isAddMode, and in edit mode both static users, before
 * the fragment reaches onActivityCreated.
 */
package com.obtera.ds.tytangpsplus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Registers itself in CommonUtils as both bleController and navigationController, so the
 * UpdateCallback, StatusListener and CodeCallback methods below are routed to the visible
 * instance.
 */
public class UserEditFragment extends Fragment implements UpdateCallback, StatusListener, CodeCallback {

	TextView activeCarText;
	TextView titleText;
	EditText userNameField;
	CheckBox armCheckBox;
	CheckBox alarmCheckBox;
	CheckBox valetCheckBox;
	CheckBox hijackCheckBox;
	CheckBox gpsCheckBox;
	Button deleteButton;
	Button saveButton;

	/**
	 * Read only by initViews, updateSaveButton and saveUser, so changing it after the views are
	 * bound does not redo the layout. In add mode Save is never disabled by updateSaveButton.
	 */
	boolean isAddMode = false;
	/**
	 * Baseline for isModified. It is static so another screen can set it before navigating here,
	 * and it is replaced by a copy of editedUser when status "620" arrives.
	 */
	public static DeviceState originalUser = null;
	/**
	 * Working copy that the toggle handlers mutate. In edit mode it must be non-null before
	 * initViews, or the exception at editedUser.label skips checkbox seeding, the delete listener
	 * and the initial Save state.
	 */
	public static DeviceState editedUser = null;

	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so onResume creates a fresh one each
	 * time instead of reusing this field.
	 */
	Timer refreshTimer;

	/**
	 * Registration happens before initViews so callbacks fired during or after setup reach this
	 * instance. initViews needs the activity's view hierarchy, which is in place by this point.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onActivityCreated()");

		CommonUtils.bleController = this;
		CommonUtils.navigationController = this;

		initViews();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	/**
	 * Locale is applied before inflating so string resources in the layout resolve in the app
	 * language. If inflation throws, null is returned and the fragment has no view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onCreateView()");


		if (MainActivity.instance != null)    CommonUtils.setLocale(MainActivity.instance, CommonUtils.appLocale);

		View rootView = null;

		try {
			rootView = inflater.inflate(R.layout.fragment_user_edit, container, false);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onCreateView() Exception" + e.toString());
		}

		return rootView;
	}


	/**
	 * The first tick comes 1000 ms after resume, and later ticks come every 500 ms.
	 */
	@Override
	public void onResume() {
		super.onResume();

		try {
			refreshTimer = new Timer();
			refreshTimer.schedule(new RefreshTimeTask(), 1000, 500);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// TIMER
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/**
	 * The empty catch covers the case where onResume failed to create the timer. The field is not
	 * cleared here, and onDestroy cancels it again, which Timer tolerates.
	 */
	@Override
	public void onPause() {
		super.onPause();

		try {
			refreshTimer.cancel();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onLoggedStateChanged(boolean isLogged) {
	}

	/**
	 * Errors from clearing the shared vehicle list are only printed.
	 */
	@Override
	public void onLogout() {
		Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment receiveLogout");
		try {
			MainActivity.remoteVehicles.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the active-vehicle selection and then redraws the header text. Failures are
	 * printed and not rethrown.
	 */
	@Override
	public void onUpdate() {
		try {
			CommonUtils.updateActiveCarIfOnlyOne(MainActivity.instance);
			styleActiveCarText();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTokenReceived(String token) {
	}

	/**
	 * "620" shows a success toast and re-snapshots the user, so isModified turns false. "623"
	 * shows a dialog with the typed name and returns to the user list. Any other status is shown
	 * raw in a toast. A null status throws inside the try and is only logged.
	 */
	@Override
	public void onCodeCleared(String status) {
		Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onUserEdit() status: " + status);

		try {
			if (status.equalsIgnoreCase("620")) {        // ok
				String alertText = MainActivity.instance.getResources().getString(R.string.STR_USERS_EDIT_USER_STATUS_OK);
				Toast.makeText(MainActivity.instance, alertText, Toast.LENGTH_SHORT).show();

				// update original user
				originalUser = UsersFragment.copyUser(editedUser);

				updateSaveButton();
			} else if (status.equalsIgnoreCase("623")) { // error
				String alertText = getString(R.string.STR_USERS_EDIT_USER_STATUS_ERROR_USER_NOT_EXIST).replace("#user_name#", getTypedUserName());
				showErrorDialog(alertText);
				goBack();
			} else {
				Toast.makeText(MainActivity.instance, status, Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onUserEdit() Exception:" + e);
		}
	}

	/**
	 * On "610" the JSON must hold a "token" object. Its parsed entry and backMode are stored in
	 * UserTokenQrFragment statics, and then the QR screen opens. If parsing throws after the
	 * toast, the catch logs it and no navigation happens. "611" to "613" put the typed name into
	 * the dialog text, while "614" and "615" use fixed text.
	 */
	@Override
	public void onCodePair(String status, String json) {
		Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onUserTokenGenerated() status: " + status + "   json:" + json);

		try {
			if (status.equalsIgnoreCase("610")) {        // ok
				String alertText = MainActivity.instance.getResources().getString(R.string.STR_USERS_ADD_TOKEN_STATUS_OK);
				Toast.makeText(MainActivity.instance, alertText, Toast.LENGTH_SHORT).show();

				JSONObject containerObject = new JSONObject(json);
				JSONObject tokenObject = containerObject.getJSONObject("token");
				UserTokenQrFragment.tokenEntry = ServerApi.parseUserHistory(tokenObject);
				UserTokenQrFragment.backMode = 2;

				Navigator.showUserTokenQr(MainActivity.instance);
			} else if (status.equalsIgnoreCase("611")) { // error
				String alertText = getString(R.string.STR_USERS_ADD_TOKEN_STATUS_ERROR_WRONG_NAME).replace("#user_name#", getTypedUserName());
				showErrorDialog(alertText);
			} else if (status.equalsIgnoreCase("612")) { // error
				String alertText = getString(R.string.STR_USERS_ADD_TOKEN_STATUS_ERROR_USER_NAME_ALREADY_EXIST).replace("#user_name#", getTypedUserName());
				showErrorDialog(alertText);
			} else if (status.equalsIgnoreCase("613")) { // error
				String alertText = getString(R.string.STR_USERS_ADD_TOKEN_STATUS_ERROR_USER_TOKEN_EXIST_AND_NOT_CONSUMED).replace("#user_name#", getTypedUserName());
				showErrorDialog(alertText);
			} else if (status.equalsIgnoreCase("614")) { // error
				String alertText = getString(R.string.STR_USERS_ADD_TOKEN_STATUS_ERROR_TOKENS_NUMBER_EXCEED);
				showErrorDialog(alertText);
			} else if (status.equalsIgnoreCase("615")) { // error
				String alertText = getString(R.string.STR_USERS_ADD_TOKEN_STATUS_ERROR_NO_PERMISSION);
				showErrorDialog(alertText);
			} else {
				Toast.makeText(MainActivity.instance, status, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onUserTokenGenerated() Exception:" + e);
		}
	}

	/**
	 * "630" shows a toast and leaves the screen. "631" keeps the user here with an error dialog
	 * naming the typed user. Other statuses are toasted verbatim.
	 */
	@Override
	public void onCodeEntered(String status) {
		Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onUserDelete() status: " + status);
		try {
			if (status.equalsIgnoreCase("630")) {        // user deleted
				String alertText = MainActivity.instance.getResources().getString(R.string.STR_USERS_DELETE_USER_STATUS_OK);
				Toast.makeText(MainActivity.instance, alertText, Toast.LENGTH_SHORT).show();
				goBack();
			} else if (status.equalsIgnoreCase("631")) { // error
				String alertText = getString(R.string.STR_USERS_DELETE_USER_STATUS_ERROR).replace("#user_name#", getTypedUserName());
				showErrorDialog(alertText);
			} else {
				Toast.makeText(MainActivity.instance, status, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onUserDelete() Exception:" + e);
		}
	}

	/**
	 * Each toggle handler copies one checkbox into one DeviceState flag: arm to active, alarm to
	 * locked, valet to visible, hijack to selected, gps to connected. The same pairing must be
	 * kept in initViews and isModified, or Save enables on the wrong comparisons.
	 */
	void onGpsToggled() {
		try {
			editedUser.connected = gpsCheckBox.isChecked();
			updateSaveButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Alarm checkbox maps to locked. A null editedUser in add mode throws here and is only
	 * printed.
	 */
	void onAlarmToggled() {
		try {
			editedUser.locked = alarmCheckBox.isChecked();
			updateSaveButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hijack checkbox maps to selected.
	 */
	void onHijackToggled() {
		try {

			editedUser.selected = hijackCheckBox.isChecked();
			updateSaveButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Valet checkbox maps to visible.
	 */
	void onValetToggled() {
		try {
			editedUser.visible = valetCheckBox.isChecked();
			updateSaveButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Arm checkbox maps to active.
	 */
	void onArmToggled() {
		try {

			editedUser.active = armCheckBox.isChecked();
			updateSaveButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * In edit mode Save is enabled only while some flag differs. For example, original
	 * active=true, untick arm, active=false, so Save is enabled; tick it again and Save is
	 * disabled. In add mode the button is left as is.
	 */
	void updateSaveButton() {
		if (!isAddMode) {
			try {
				saveButton.setEnabled(isModified());
			} catch (Exception e) {
				e.printStackTrace();
				Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment init() Exception: " + e);
			}
		}
	}

	/**
	 * Only the five booleans are compared. The name cannot change in edit mode because its field
	 * is disabled. Both static users must be non-null.
	 */
	boolean isModified() {
		if (editedUser.active != originalUser.active)    return true;
		if (editedUser.locked != originalUser.locked)    return true;
		if (editedUser.visible != originalUser.visible)    return true;
		if (editedUser.selected != originalUser.selected)    return true;
		if (editedUser.connected != originalUser.connected)    return true;

		return false;
	}

	/**
	 * Unregisters this fragment as navigation controller before switching to the users list.
	 * bleController is left pointing here.
	 */
	public void goBack() {
		Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment backPressed()");

		CommonUtils.navigationController = null;

		Navigator.showUsers(MainActivity.instance);
	}

	/**
	 * Views are looked up through getActivity() rather than the inflated root, so this only works
	 * once the fragment's view is attached to the activity. Checkbox and Save listeners are set in
	 * both modes, and the delete listener only in edit mode.
	 */
	void initViews() {
		try {
			activeCarText = (TextView) getActivity().findViewById(R.id.textView_userEdit_active_car);

			titleText = (TextView) getActivity().findViewById(R.id.textView_userEdit_title);

			TextView userNameTitle = (TextView) getActivity().findViewById(R.id.textView_userEdit_user_name_title);

			userNameField = (EditText) getActivity().findViewById(R.id.editText_userEdit_user_name);

			armCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_userEdit_permission_arm);
			alarmCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_userEdit_permission_alarm);
			valetCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_userEdit_permission_valet);
			hijackCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_userEdit_permission_hijack);
			gpsCheckBox = (CheckBox) getActivity().findViewById(R.id.checkBox_userEdit_permission_gps);

			deleteButton = (Button) getActivity().findViewById(R.id.button_userEdit_delete_user);
			saveButton = (Button) getActivity().findViewById(R.id.button_userEdit_add_save_user);

			armCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onArmToggled();
				}
			});

			alarmCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onAlarmToggled();
				}
			});

			valetCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onValetToggled();
				}
			});

			hijackCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onHijackToggled();
				}
			});

			gpsCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onGpsToggled();
				}
			});

			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					saveUser();
				}
			});

			// if adding
			if (isAddMode) {
				// Add mode starts with an empty name, hides delete and relabels Save. The
				// checkboxes keep their layout defaults.
				titleText.setText(getString(R.string.STR_USERS_ADD_USER_TITLE));
				userNameField.setText("");
				deleteButton.setVisibility(View.GONE);

				saveButton.setText(getString(R.string.STR_DODAJ));
			}

			// if editing
			else {
				// Edit mode seeds the checkboxes from editedUser, so if it equals originalUser,
				// isModified starts false and Save starts disabled.
				titleText.setText(getActivity().getString(R.string.STR_USERS_EDIT_USER_TITLE));
				userNameField.setText(editedUser.label);

				userNameField.setEnabled(false);

				armCheckBox.setChecked(editedUser.active);
				alarmCheckBox.setChecked(editedUser.locked);
				valetCheckBox.setChecked(editedUser.visible);
				hijackCheckBox.setChecked(editedUser.selected);
				gpsCheckBox.setChecked(editedUser.connected);

				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onDeleteClicked();
					}
				});

				saveButton.setText(getString(R.string.STR_SAVE));
			}

			// Runs after both branches so the header and the initial Save state are set whichever
			// mode was chosen.
			styleActiveCarText();

			updateSaveButton();

		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment init() Exception: " + e);
		}
	}

	/**
	 * Redraws the header only on API level 25 (N_MR1) and above and only while an activity
	 * instance exists. Otherwise the text is left untouched.
	 */
	void styleActiveCarText() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && MainActivity.instance != null)
			MainActivity.instance.refreshActiveCarInfo(activeCarText, null);
	}

	/**
	 * Runs on the Timer's background thread and posts its body to the UI thread. The body only
	 * logs, and only while the activity's paused flag is set.
	 */
	class RefreshTimeTask extends TimerTask {
		@Override
		public void run() {
			if (MainActivity.instance != null) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (MainActivity.instance.paused) {
								Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment refreshCurrentTimeViewTask");
							}
						} catch (Exception e) {
							e.printStackTrace();
							Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment refreshCurrentTimeViewTask() Exception:" + e.toString());
						}
					}
				});
			}
		}
	}

	/**
	 * Add mode rejects a blank name after trimming. For example, "  " trims to length 0, so a
	 * toast is shown and nothing is sent. Edit mode sends without validation.
	 */
	void saveUser() {
		Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onClick_AddSaveUser()");
		try {
			// add user
			if (isAddMode) {
				if (userNameField.getText().toString().trim().length() < 1) {
					String alertText = MainActivity.instance.getResources().getString(R.string.STR_CAR_EDIT_PLEASE_FILL_ALL_FIELDS);
					Toast.makeText(MainActivity.instance, alertText, Toast.LENGTH_SHORT).show();
					return;
				}

				String strJSON = buildAddUserJson();
				Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onClick_AddSaveUser() strJSON: " + strJSON);
				ServerApi.instance.serverUserAdd(MainActivity.instance, strJSON);
			} else {    // edit user
				String strJSON = buildEditUserJson();
				Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onClick_AddSaveUser() strJSON: " + strJSON);
				ServerApi.instance.serverUserEdit(MainActivity.instance, strJSON);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onClick_AddSaveUser() Exception: " + e);
		}
	}

	/**
	 * Produces {"user":{"user_name":"...","permissions":{"arm":"1","alarm":"0",...}}}, where each
	 * flag is the string "1" or "0". Values come from the checkboxes, not editedUser, so no user
	 * object is needed. Any exception yields an empty string.
	 */
	String buildAddUserJson() {

		String strJSON = "";
		try {
			String armPermission = "";
			String alarmPermission = "";
			String valetPermission = "";
			String hijackPermission = "";
			String gpsPermission = "";

			JSONObject objUser = new JSONObject();
			JSONObject objPermission = new JSONObject();

			if (armCheckBox.isChecked())    armPermission = "1";
			else    armPermission = "0";
			if (alarmCheckBox.isChecked())    alarmPermission = "1";
			else    alarmPermission = "0";
			if (valetCheckBox.isChecked())    valetPermission = "1";
			else    valetPermission = "0";
			if (hijackCheckBox.isChecked())    hijackPermission = "1";
			else    hijackPermission = "0";
			if (gpsCheckBox.isChecked())    gpsPermission = "1";
			else    gpsPermission = "0";

			objPermission.put("arm", armPermission);
			objPermission.put("alarm", alarmPermission);
			objPermission.put("valet", valetPermission);
			objPermission.put("hijack", hijackPermission);
			objPermission.put("gps", gpsPermission);

			objUser.put("user_name", userNameField.getText().toString().trim());
			objUser.put("permissions", objPermission);

			JSONObject pSend = new JSONObject();
			pSend.put("user", objUser);
			strJSON = pSend.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "Network createAddUserJSON() Exception: " + e);

		}

		return strJSON;
	}

	/**
	 * Same shape as the add body plus "account_id" taken from editedUser.address. If editedUser is
	 * null the exception leaves the result as an empty string.
	 */
	String buildEditUserJson() {    // edit user

		String strJSON = "";
		try {
			String armPermission = "";
			String alarmPermission = "";
			String valetPermission = "";
			String hijackPermission = "";
			String gpsPermission = "";

			JSONObject objUser = new JSONObject();
			JSONObject objPermission = new JSONObject();

			if (armCheckBox.isChecked())    armPermission = "1";
			else    armPermission = "0";
			if (alarmCheckBox.isChecked())    alarmPermission = "1";
			else    alarmPermission = "0";
			if (valetCheckBox.isChecked())    valetPermission = "1";
			else    valetPermission = "0";
			if (hijackCheckBox.isChecked())    hijackPermission = "1";
			else    hijackPermission = "0";
			if (gpsCheckBox.isChecked())    gpsPermission = "1";
			else    gpsPermission = "0";

			objPermission.put("arm", armPermission);
			objPermission.put("alarm", alarmPermission);
			objPermission.put("valet", valetPermission);
			objPermission.put("hijack", hijackPermission);
			objPermission.put("gps", gpsPermission);

			objUser.put("user_name", userNameField.getText().toString().trim());
			objUser.put("account_id", editedUser.address);
			objUser.put("permissions", objPermission);

			JSONObject pSend = new JSONObject();
			pSend.put("user", objUser);
			strJSON = pSend.toString();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "Network createAddUserJSON() Exception: " + e);

		}

		return strJSON;
	}

	/**
	 * Returns the trimmed field text, or an empty string when the field has not been bound yet, so
	 * dialog text substitution never receives null.
	 */
	String getTypedUserName() {
		String userName = "";
		try {
			if (userNameField != null)    userName = userNameField.getText().toString().trim();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return userName;
	}

	/**
	 * Shows a message with a single OK button that only dismisses. Touching outside is blocked
	 * after show(), and nothing is shown when no activity instance exists.
	 */
	void showErrorDialog(final String message) {
		Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment showAlertAddUserError() " + message + ", " + message);

		try {
			if (MainActivity.instance != null) {
				AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.instance)
						.setTitle("")
						.setMessage(message)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();

				alertDialog.setCanceledOnTouchOutside(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment showAlertAddUserError() Exception:" + e);
		}
	}

	void onDeleteClicked() {
		Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment onClick_DeleteUser()");

		// The account id comes from editedUser.address, the same value buildEditUserJson sends as
		// account_id.
		String userName = editedUser.label;
		String accountId = editedUser.address;
		String vehicleName = CommonUtils.activeVehicleName;

		confirmDeleteUser(userName, accountId, vehicleName);
	}

	/**
	 * Fills "#user_name#" and "#vehicle_name#" in the question. A null name or vehicle name makes
	 * replace throw, so no dialog appears. "Yes" reads CommonUtils.activeVehicleId at click time,
	 * and "No" just closes.
	 */
	void confirmDeleteUser(final String userName, final String accountId, String vehicleName) {
		Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment showAlertDeleteUser() " + userName + ", " + accountId + ", " + vehicleName);

		try {
			if (MainActivity.instance != null) {
				String alertText = MainActivity.instance.getString(R.string.STR_USERS_DELETE_USER_QUESTION).replace("#user_name#", userName).replace("#vehicle_name#", vehicleName);

				new AlertDialog.Builder(MainActivity.instance)
						.setTitle("")
						.setMessage(alertText)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								doDeleteUser(accountId, CommonUtils.activeVehicleId);
							}
						})
						.setNegativeButton(android.R.string.no, null).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "UserEditFragment showAlertDeleteUser() Exception:" + e);
		}
	}

	/**
	 * Exceptions from the server call are logged and do not reach the dialog click handler.
	 */
	void doDeleteUser(String accountId, String vehicleId) {
		try {
			ServerApi.instance.serverUserDelete(MainActivity.instance, accountId, vehicleId);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "UsersEditFragment doDeleteUser() Exception:" + e);
		}
	}
}
