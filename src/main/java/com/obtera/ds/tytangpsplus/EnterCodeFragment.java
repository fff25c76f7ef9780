/*
 * Shows a numeric PIN pad that either guards a screen or changes the app code, depending on the
 * static defineMode flag. In guard mode, OK or a successful biometric prompt calls
 * dispatchPendingAction. That method picks a goTo method by the static actionMode, which compares
 * code with CommonUtils.useCodeValue and either navigates or counts a failure. In define mode,
 * pressOk collects three entries in enteredCodes (old code, new code, confirmation) and saves the
 * new code only when the old one is right and the other two agree. Callers must set defineMode and
 * actionMode before onActivityCreated, because setupButtons and initBiometric read them there.
 */
package com.obtera.ds.tytangpsplus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.Vector;

import biometric.ViewCallback;

public class EnterCodeFragment extends Fragment implements ViewCallback {
	
	/**
	 * Define-mode entries in order: index 0 is the old code, 1 the new code, 2 the confirmation.
	 * The list is cleared whenever a round fails.
	 */
	Vector<String> enteredCodes = new Vector<String>();
	/**
	 * Static, so every instance shares it and it keeps its value until some caller changes it.
	 * When true, pressOk defines a new code instead of checking one, and biometrics are turned
	 * off.
	 */
	public static boolean defineMode = false;
	/**
	 * Picks both the titles and the target of dispatchPendingAction. A value of -1 matches no
	 * case, so a correct code then leads nowhere.
	 */
	public static int actionMode = -1;
	AlertDialog dialog = null;
	
	/**
	 * Static so that cancelBiometric can reach the prompt without an instance. Each successful
	 * initBiometric replaces it.
	 */
	static biometric.BiometricAuthenticator biometricPrompt;
	
	/**
	 * Digits typed so far, at most 9. The goTo methods compare it exactly with the stored code.
	 */
	String code = "";
	/**
	 * Counts wrong codes for the life of this instance and is never reset here. Reaching 3
	 * triggers the lockout paths.
	 */
	int failCount = 0;
	
	ImageView logoView;
	TextView activeCarView;
	TextView titleView;
	TextView pinDisplay;
	ImageView digit0View;
	ImageView digit1View;
	ImageView digit2View;
	ImageView digit3View;
	ImageView digit4View;
	ImageView digit5View;
	ImageView digit6View;
	ImageView digit7View;
	ImageView digit8View;
	ImageView digit9View;
	ImageView deleteView;
	ImageView okView;
	TextView leftButton;
	
	/**
	 * Writes the static field, so the new mode applies to every instance, not just this one.
	 */
	public void setActionMode(int mode) {
		actionMode = mode;
	}

	public void onModeChanged(int mode) {
		//do nothing!
	}
	
	/**
	 * Gives a short buzz on each key press unless the ringer is silent. Any exception is printed
	 * and swallowed so the caller's key handling still continues.
	 */
	public static void vibrateFeedback() {
		try {
			AudioManager audio = (AudioManager)MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
			if(audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
				Vibrator vibrator = (Vibrator)MainActivity.instance.getSystemService(Context.VIBRATOR_SERVICE);
				if(vibrator != null)
					vibrator.cancel();
				// Android pattern format: wait 10 ms, vibrate 45 ms, then pause 100 ms. Repeat
				// index -1 plays it once.
				long [] pattern = {10L, 45L, 100L};
				vibrator.vibrate(pattern, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the protected action for the current actionMode. Each target checks that code equals
	 * CommonUtils.useCodeValue. Values not listed, such as -1, do nothing.
	 */
	void dispatchPendingAction() {
		// Called from pressOk in guard mode and from onAuthenticationSuccessful.
		switch(actionMode) {
			case 3:
				goToMenuMain();
				break;
			case 4:
				goToMap();
				break;
			case 5:
				goToParkmeter();
				break;
			case 6:
				goToEditVehicle();
				break;
			case 2:
				goToHijack();
				break;
			case 7:
				goToValet();
				break;
			case 9:
				goToUsers();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment onResume()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		try {
			// Applies the app locale before inflating so that the layout's strings resolve in that
			// language.
			CommonUtils.setLocale(MainActivity.instance, CommonUtils.appLocale);
		} catch (Exception e) {
			e.printStackTrace();
		}
        
		View view = null;
		// If inflation throws, the error is printed and null is returned, leaving the fragment
		// without a view.
		try {
			view = inflater.inflate(R.layout.fragment_enter_code, container, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment onDestroy()");
		// Stops a biometric prompt that may still be showing once this screen is destroyed.
		cancelBiometric();
	}
	
	static void cancelBiometric() {
		if(!CommonUtils.useBiometric)
			return;
		try {
			if(biometricPrompt != null) {
				biometricPrompt.cancelAuthentication();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment onPause()");
		// Dismisses the tracked dialog, if there is one, when the screen pauses.
		if(dialog != null) {
			dialog.cancel();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment onActivityCreated()");
		
		// Views are looked up through the activity rather than a fragment view, so this works only
		// once the layout is attached to the activity.
		logoView = (ImageView)getActivity().findViewById(R.id.imageView_enter_code_logo);
		activeCarView = (TextView)getActivity().findViewById(R.id.textView_enter_code_active_car);
		titleView = (TextView)getActivity().findViewById(R.id.textView_enter_code_title);
		pinDisplay = (TextView)getActivity().findViewById(R.id.textView_enter_code_dspin);
		leftButton = (TextView)getActivity().findViewById(R.id.textView_enter_code_left_button);
		digit0View = (ImageView)getActivity().findViewById(R.id.imageView_num0);
		digit1View = (ImageView)getActivity().findViewById(R.id.imageView_num1);
		digit2View = (ImageView)getActivity().findViewById(R.id.imageView_num2);
		digit3View = (ImageView)getActivity().findViewById(R.id.imageView_num3);
		digit4View = (ImageView)getActivity().findViewById(R.id.imageView_num4);
		digit5View = (ImageView)getActivity().findViewById(R.id.imageView_num5);
		digit6View = (ImageView)getActivity().findViewById(R.id.imageView_num6);
		digit7View = (ImageView)getActivity().findViewById(R.id.imageView_num7);
		digit8View = (ImageView)getActivity().findViewById(R.id.imageView_num8);
		digit9View = (ImageView)getActivity().findViewById(R.id.imageView_num9);
		deleteView = (ImageView)getActivity().findViewById(R.id.imageView_num_del);
		okView = (ImageView)getActivity().findViewById(R.id.imageView_num_ok);
		
		// Order matters: setupButtons needs the views found above, and the biometric prompt starts
		// only after the keypad is ready.
		setupButtons();
		initBiometric();
		
		// Reminds the user in guard mode that the default code is still in use.
		if(CommonUtils.useCodeValue.equalsIgnoreCase(CommonUtils.defaultAppCode) && !defineMode) {
			Toast.makeText(MainActivity.instance, MainActivity.instance.getResources().getString(
					R.string.STR_ENTER_PIN_CODE_DEFAULT_CODE), Toast.LENGTH_SHORT).show();
		}
	}
	
	void setupButtons() {
		try {
			logoView.setVisibility(View.GONE);
			updateDisplay();
			
			leftButton.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					pressCancel();
				}
			});
			
			boolean fingerEnabled = CommonUtils.useBiometric;
			// Modes 3 and 5 hide Cancel. INVISIBLE keeps its layout space so the keypad does not
			// shift.
			if (actionMode == 3 || actionMode == 5) {
				leftButton.setVisibility(View.INVISIBLE);
			}
			
			try {
				// Define mode starts a fresh three-step round and shows its step title. Guard mode
				// shows the mode title on top and a fixed title below it.
				if(defineMode) {
					enteredCodes.clear();
					String s = MainActivity.instance.getResources().getString(
							R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE);
					activeCarView.setText(s);
					updateTitle();
				} else {
					activeCarView.setText(this.getModeTitle());
					titleView.setText(MainActivity.instance.getResources().getString(
							R.string.STR_ENTER_CODE_TITLE_GO_TO_APP_MAIN_MENU));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
			// Each digit key passes its own character to appendDigit. The ten listeners differ
			// only in that string.
			digit0View.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					appendDigit("0");
				}
			});
			
			digit1View.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					appendDigit("1");
				}
			});
			
			digit2View.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					appendDigit("2");
				}
			});
			
			digit3View.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					appendDigit("3");
				}
			});
			
			digit4View.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					appendDigit("4");
				}
			});
			
			digit5View.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					appendDigit("5");
				}
			});
			
			digit6View.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					appendDigit("6");
				}
			});
			
			digit7View.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					appendDigit("7");
				}
			});
			
			digit8View.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					appendDigit("8");
				}
			});
		
			digit9View.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					appendDigit("9");
				}
			});
			
			deleteView.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					pressDelete();
				}
			});
			
			okView.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View view) {
					pressOk();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Sits outside the try, so it still runs when setting up a view fails.
		checkDefaultCode();
	}
	
	/**
	 * When the stored code is still the default, that default is pre-filled as the old code and
	 * the title and display are reset. Define mode then skips straight to the new-code step.
	 * Example: if useCodeValue equals defaultAppCode, enteredCodes becomes [default] and the next
	 * OK stores the new code at index 1.
	 */
	void checkDefaultCode() {
		try {
			if(CommonUtils.useCodeValue.equalsIgnoreCase(CommonUtils.defaultAppCode)) {
				enteredCodes.add(CommonUtils.defaultAppCode);
				updateTitle();
				code = "";
				updateDisplay();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	String getModeTitle() {
		String s = "";
		// Modes 4, 5 and any unlisted value give an empty title.
		switch(actionMode) {
			case 3:
				s = MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_GO_TO_APP_MAIN_MENU);
				break;
			case 6:
				s = MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_EDIT_VEHICLE);
				break;
			case 2:
				s = MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_HIJACK);
				break;
			case 7:
				s = MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_VALET);
				break;
			case 9:
				s = MainActivity.instance.getResources().getString(R.string.STR_ENTER_CODE_TITLE_USERS);
				break;
			default:
				break;
		}
		return s;
	}
	
	void updateDisplay() {
		// Masks the input with one asterisk per digit, so "427" shows as "***". An empty code
		// gives an empty display.
		String dis = "";
		if(code.length() > 0) {
			for(int i=0; i<code.length(); i++)
				dis = dis + "*";
		}
		pinDisplay.setText(dis);
	}
	
	/**
	 * Input is capped at 9 digits. Extra presses still vibrate and reset Navigator.screenIndex,
	 * but change nothing.
	 */
	void appendDigit(String digit) {
		vibrateFeedback();
		Navigator.screenIndex = 0;
		if(code.length() < 9) {
			code = code + digit;
			updateDisplay();
		}
	}
	
	/**
	 * Removes only the last digit. On an empty code it still vibrates but changes nothing.
	 */
	void pressDelete() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment pressDel()");
		vibrateFeedback();
		Navigator.screenIndex = 0;
		
		if(code.length() > 0) {
			code = code.substring(0, code.length() - 1);
			updateDisplay();
		}
	}
	
	/**
	 * Stops any biometric prompt first so it doesn't outlive the screen, then leaves through
	 * Navigator.handleBack.
	 */
	void pressCancel() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment pressCancel()");
		cancelBiometric();
		Navigator.handleBack(getActivity());
	}
	
	void pressOk() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment pressOk()");
		vibrateFeedback();
		Navigator.screenIndex = 0;
		
		// OK on an empty code is ignored in both modes.
		if(code.length() < 1)
			return;
		
		if(defineMode) {
			// Steps 0 and 1 only store the entry, first the old code and then the new one. Entries
			// shorter than 4 digits are silently ignored and stay in code for editing.
			if(enteredCodes.size() == 0) {
				if(isCodeLongEnough()) {
					enteredCodes.add(code);
					updateTitle();
					code = "";
					updateDisplay();
				}
			} else if(enteredCodes.size() == 1) {
				if(isCodeLongEnough()) {
					enteredCodes.add(code);
					updateTitle();
					code = "";
					updateDisplay();
				}
			} else {
				// Third entry, the confirmation: all checks run only here, once three entries
				// exist.
				if(isCodeLongEnough()) {
					enteredCodes.add(code);
					updateTitle();
					//check old
					if(!isOldCodeCorrect()) {
						showOldCodeIncorrectError();
						enteredCodes.clear();
						code = "";
						updateDisplay();
						updateTitle();
						failCount++;
						checkDefaultCode();
					} else if(codesMatch()) {
						saveAppCode();
					} else {
						showDifferentCodesError();
						enteredCodes.clear();
						code = "";
						updateDisplay();
						updateTitle();
						checkDefaultCode();
					}
				}
			}
		} else {
			// Guard mode: the typed code is checked by whichever target actionMode selects.
			dispatchPendingAction();
		}
	}
	
	void showOldCodeIncorrectError() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage(R.string.STR_ENTER_CODE_ERROR_OLD_CODE_INCORRECT);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// OK leaves the screen once failCount has reached 3; below that the user
						// may try again.
						if(failCount >= 3) {
							Navigator.handleBack(getActivity());
						}
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	void showDifferentCodesError() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage(R.string.STR_ENTER_CODE_ERROR_INFO_DIFFERENT_CODES);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	void showResetCodeError() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setMessage(R.string.STR_ENTER_CODE_ERROR_INFO_RESET_CODE);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		// Not cancelable, so the user can leave it only through OK, which always runs
		// performResetAction.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						performResetAction();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	void performResetAction() {
		// Escape route after three wrong codes. Modes 3 to 5 close the activity, 2 calls
		// initHomeView, 6 and 9 go to the main screen, and 7 goes to the more screen. Other modes
		// do nothing.
		switch(actionMode) {
		case 3:
		case 4:
		case 5:
			getActivity().finish();
			break;
		case 2:
			MainActivity.instance.initHomeView();
			break;
		case 6:
		case 9:
			Navigator.showMain(MainActivity.instance, false, false);
			break;
		case 7:
			Navigator.showMore(MainActivity.instance);
			break;
		default:
			break;
		}
	}
	
	boolean canUseBiometric() {
		// Biometrics are never offered in define mode, so a new code always has to be typed.
		// Otherwise each platform check must pass, and the first one that fails ends the test.
		if(defineMode)
			return false;
		if(!biometric.BiometricChecks.isSdkVersionSupported()) {
			return false;
		}
		if(!biometric.BiometricChecks.isPermissionGranted(MainActivity.instance)) {
			return false;
		}
		if(!biometric.BiometricChecks.hasBiometricCapability(MainActivity.instance)) {
			return false;
		}
		if(!biometric.BiometricChecks.isHardwareSupported(MainActivity.instance)) {
			return false;
		}
		return true;
	}

	void updateTitle() {
		try {
			if(defineMode) {
				String s = "";
				if(enteredCodes.size() == 0)
					s = MainActivity.instance.getResources().getString(
							R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE_OLD_CODE);
				else if(enteredCodes.size() == 1)
					s = MainActivity.instance.getResources().getString(
						R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE_FIRST_CODE);
				else if(enteredCodes.size() == 2)
					s = MainActivity.instance.getResources().getString(
						R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE_SECOND_CODE);
				titleView.setText(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean isCodeLongEnough() {
		try {
			// Valid lengths are 4 to 9, given the cap in appendDigit.
			if(code.length() >= 4)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	boolean isOldCodeCorrect() {
		try {
			// Compares entry 0 with the stored code, ignoring case. An empty list returns false.
			if(enteredCodes.size() > 0) {
				String oldCode = enteredCodes.get(0);
				if(oldCode.equalsIgnoreCase(CommonUtils.useCodeValue))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	boolean codesMatch() {
		try {
			// Compares the new code at index 1 with its confirmation at index 2, ignoring case.
			// pressOk calls this only once three entries exist.
			if(enteredCodes.size() >= 2) {
				String newCode = enteredCodes.get(1);
				String confirmedCode = enteredCodes.get(2);
				if(newCode.equalsIgnoreCase(confirmedCode))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	void saveAppCode() {
		try {
			// The static value is set before saveSettings so that the saved settings include the
			// new code. A toast then shows the new code and the screen goes back.
			CommonUtils.useCodeValue = enteredCodes.get(1);
			CommonUtils.saveSettings(MainActivity.instance);
			
			String msg = getResources().getString(R.string.STR_SETTINGS_DEFINE_APP_CODE_SUCCESS) +
					" " + CommonUtils.useCodeValue;
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
			
			Navigator.handleBack(getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void goToMenuMain() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment tryGoToMenuMain");
		try {
			// Exact, case-sensitive comparison. Unlike the other targets, a third failure here
			// closes the activity at once instead of showing the reset dialog.
			if(code.equals(CommonUtils.useCodeValue)) {	
				
				MainActivity.instance.initHomeView();
				
			} else {
				Toast.makeText(getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				failCount++;
				if(failCount >= 3) {
					getActivity().finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void goToMap() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment tryGoToMap");
		try {
			if(code.equals(CommonUtils.useCodeValue)) {
				// The home view is initialised first, then the map is opened. The last argument
				// depends on CommonUtils.keepAliveEnabled.
				MainActivity.instance.initHomeView();
				MainActivity.instance.openScreen(
						CarMapFragment.followLocation, 
						-1, 
						CommonUtils.keepAliveEnabled ? MapsOsmFragment.routeHistoryMode : CarMapFragment.spareFlag);
			} else {
				Toast.makeText(getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				failCount++;
				if(failCount >= 3) {
					showResetCodeError();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void goToParkmeter() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment tryGoToParkmeter");
		try {
			if(code.equals(CommonUtils.useCodeValue)) {
				MainActivity.instance.initHomeView();
				Navigator.showParkingMeter(MainActivity.instance, false);
				// After the parking meter opens, handleIntentCommand runs and then
				// openedFromIntent is cleared.
				MainActivity.instance.handleIntentCommand(false, false, false, true);
				MainActivity.openedFromIntent = false;
			} else {
				Toast.makeText(getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				failCount++;
				if(failCount >= 3) {
					showResetCodeError();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void goToEditVehicle() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment tryGoToEditVehicle");
		try {
			if(code.equals(CommonUtils.useCodeValue)) {	
				Navigator.showEditCar(MainActivity.instance, false);
			} else {
				Toast.makeText(getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				failCount++;
				if(failCount >= 3) {
					showResetCodeError();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void goToHijack() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment tryGoToHijack");
		try {
			if(code.equals(CommonUtils.useCodeValue)) {
				MainActivity.instance.openHijackMenu();
			} else {
				Toast.makeText(getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				failCount++;
				if(failCount >= 3) {
					showResetCodeError();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void goToValet() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterPasswordFragment tryGoToValet");
		try {
			if(code.equals(CommonUtils.useCodeValue)) {
				Navigator.showOnDisplay(MainActivity.instance);
			} else {
				Toast.makeText(getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				failCount++;
				if(failCount >= 3) {
					showResetCodeError();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void goToUsers() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterPasswordFragment tryGoToUsers");
		try {
			if(code.equals(CommonUtils.useCodeValue)) {
				Navigator.showUsers(MainActivity.instance);
			} else {
				Toast.makeText(getActivity(), R.string.STR_INCORRECT_CODE, Toast.LENGTH_SHORT).show();
				failCount++;
				if(failCount >= 3) {
					showResetCodeError();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBiometricAuthenticationNotSupported() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationNotSupported()");
	}

	@Override
	public void onBiometricAuthenticationNotAvailable() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationNotAvailable()");
	}

	@Override
	public void onBiometricAuthenticationPermissionNotGranted() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationPermissionNotGranted()");
	}

	@Override
	public void onBiometricAuthenticationInternalError(String error) {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationInternalError(): " + error);
	}

	@Override
	public void onAuthenticationFailed() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationFailed()");
	}

	@Override
	public void onAuthenticationCancelled() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationCancelled()");
	}

	@Override
	public void onAuthenticationSuccessful() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationSuccessful()");
		// Copying the stored code into code makes the target's equals check pass, so biometric
		// success runs dispatchPendingAction exactly as a correct PIN would.
		code = CommonUtils.useCodeValue;
		dispatchPendingAction();
	}

	@Override
	public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationHelp(): " + helpString);
	}

	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString) {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationError(): [" + errorCode + "] " + errString);
		// On lockout the prompt is cancelled, and the PIN pad stays usable.
		if(errorCode == androidx.biometric.BiometricPrompt.ERROR_LOCKOUT) {
			try {
				if(biometricPrompt != null) {
					biometricPrompt.cancelAuthentication();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSdkVersionNotSupported() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onSdkVersionNotSupported()");
	}

	void initBiometric() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment initBiometric()");
		// Nothing is built when biometrics are off in settings. A prompt is built and started only
		// when canUseBiometric also passes.
		if(!CommonUtils.useBiometric) {
			return;
		}
		if(canUseBiometric()) {
			biometric.BiometricAuthenticator.Builder builder = new biometric.BiometricAuthenticator.Builder(MainActivity.instance);
			builder.setTitle(MainActivity.instance.getResources().getString(R.string.STR_BIOMETRIC_TITLE));
			builder.setSubtitle(MainActivity.instance.getResources().getString(R.string.STR_BIOMETRIC_SUBTITLE));
			builder.setDescription(MainActivity.instance.getResources().getString(R.string.STR_BIOMETRIC_DESCRIPTION));
			builder.setNegativeButtonText(MainActivity.instance.getResources().getString(R.string.STR_BIOMETRIC_NEGATIVE_BUTTON));
			// Kept in the static field so that cancelBiometric and onAuthenticationError can
			// cancel it. This fragment receives the results as its ViewCallback.
			biometricPrompt = builder.build();
	        biometricPrompt.authenticate(this);
		}
	}
}
