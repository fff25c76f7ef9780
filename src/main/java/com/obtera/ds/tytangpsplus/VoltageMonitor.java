/*
 * Compound view for choosing a voltage-monitor mode and threshold, which converts that choice to
 * and from a four-character config string. The constructor inflates the layout and wires click
 * handlers that show or hide sub-panels. It also starts a background loop that drives auto-repeat
 * on the plus and minus images. The voltage is kept in tenths in voltageTenths, and button steps
 * reach it through handler.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VoltageMonitor extends RelativeLayout {
	/**
	 * Bound to the looper of the thread that constructs the view, so steps posted from the
	 * background loop run on that thread.
	 */
	Handler handler = new Handler();
	boolean running = true;
	/**
	 * Selected voltage in tenths of a volt, e.g. 120 is 12.0 V; the step methods keep it within
	 * 60..295.
	 */
	int voltageTenths = 120;
	boolean minusPressed = false;
	boolean plusPressed = false;
	/**
	 * Consecutive 50 ms loop ticks the matching button has been held; reset to 0 on the first tick
	 * after release.
	 */
	int plusHoldTicks = 0;
	int minusHoldTicks = 0;
	ImageView voltagePlus;
	ImageView voltageMinus;
	TextView voltageValue;
	CheckBox monitorEnable;
	LinearLayout settingsLayout;
	LinearLayout setLayout;
	RadioButton radio12V;
	RadioButton radio24V;
	RadioButton radioCustom;
	RadioButton radioOnlyVoltage;
	RadioButton radioVoltageAndThreshold;
	LinearLayout pickerLayout;

	public VoltageMonitor(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VoltageMonitor(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the inflated layout to this view is what lets the findViewById calls below
		// find its children.
		inflater.inflate(R.layout.voltage_set, this, true);
		voltagePlus = (ImageView)findViewById(R.id.imageView_voltage_plus);
		voltageMinus = (ImageView)findViewById(R.id.imageView_voltage_minus);
		voltageValue = (TextView)findViewById(R.id.textView_voltage_value);
		monitorEnable = (CheckBox)findViewById(R.id.checkBox_voltMonitor_enable_monit);
		settingsLayout = (LinearLayout)findViewById(R.id.linearLayout_voltMonitor_settings);
		setLayout = (LinearLayout)findViewById(R.id.linearLayout_voltMonitor_set);
		radio12V = (RadioButton)findViewById(R.id.radioButton_12V);
		radio24V = (RadioButton)findViewById(R.id.radioButton_24V);
		radioCustom = (RadioButton)findViewById(R.id.radioButton_voltMonit_custom);
		radioOnlyVoltage = (RadioButton)findViewById(R.id.radioButton_voltMonitor_only_voltage);
		radioVoltageAndThreshold = (RadioButton)findViewById(R.id.radioButton_voltMonitor_voltage_and_threshold);
		pickerLayout = (LinearLayout)findViewById(R.id.linearLayout_voltage_picker);
		try {

			monitorEnable.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onEnableToggled();
				}
			});

			radioOnlyVoltage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectOnlyVoltage();
				}
			});

			radioVoltageAndThreshold.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectVoltageAndThreshold();
				}
			});

			radio12V.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select12V();
				}
			});

			radio24V.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select24V();
				}
			});

			radioCustom.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectCustom();
				}
			});

			voltagePlus.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Pressing only marks the button as held. One step happens on release, and
					// holdTick adds repeats while the button stays down, so a long press also gets
					// one last step on lift.
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							plusPressed = true;
							break;
						case MotionEvent.ACTION_CANCEL:
							plusPressed = false;
							break;
						case MotionEvent.ACTION_UP:
							plusPressed = false;
							increaseVoltage();
							break;
					}
					return false;
				}
			});

			voltageMinus.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							minusPressed = true;
							break;
						case MotionEvent.ACTION_CANCEL:
							minusPressed = false;
							break;
						case MotionEvent.ACTION_UP:
							minusPressed = false;
							decreaseVoltage();
							break;
					}
					return false;
				}
			});

			// Runs about every 50 ms until running is cleared in onDetachedFromWindow. It only
			// touches the pressed flags and counters, and leaves view changes to the handler
			// posts.
			new Thread(new Runnable() {
				public void run() {
					try {
						while (running) {
							holdTick();
							Thread.currentThread().sleep(50);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

			onVoltageChanged();
			setVoltage(12f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Once a button has been held for more than 14 ticks (about 0.75 s), it steps on every even
	 * tick, about every 100 ms; the first repeat lands on tick 16.
	 */
	void holdTick() {
		if(plusPressed) {
			plusHoldTicks++;
			if(plusHoldTicks > 14 && plusHoldTicks % 2 == 0)
				increaseVoltage();
		} else {
			plusHoldTicks = 0;
		}
		if(minusPressed) {
			minusHoldTicks++;
			if(minusHoldTicks > 14 && minusHoldTicks % 2 == 0)
				decreaseVoltage();
		} else {
			minusHoldTicks = 0;
		}
	}

	void decreaseVoltage() {
		// Posted so the field and the TextView change on the handler's thread even when this is
		// called from the background loop.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Clamps at 60 tenths (6.0 V): from 61 it goes to 60, and from 60 it stays at 60.
				if(voltageTenths - 1 > 60)
					voltageTenths--;
				else
					voltageTenths = 60;
				updateVoltageText();
				onVoltageChanged();
			}
		});
	}

	void increaseVoltage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Clamps at 295 tenths (29.5 V).
				if(voltageTenths + 1 < 295)
					voltageTenths++;
				else
					voltageTenths = 295;
				updateVoltageText();
				onVoltageChanged();
			}
		});
	}


	/**
	 * Each threshold handler unchecks the two sibling buttons itself, so only the clicked one
	 * stays checked; only the custom choice shows the picker.
	 */
	void select12V() {
		radio24V.setChecked(false);
		radioCustom.setChecked(false);
		pickerLayout.setVisibility(GONE);
	}

	void select24V() {
		radio12V.setChecked(false);
		radioCustom.setChecked(false);
		pickerLayout.setVisibility(GONE);
	}

	void selectCustom() {
		radio12V.setChecked(false);
		radio24V.setChecked(false);
		pickerLayout.setVisibility(VISIBLE);
	}

	/**
	 * Enabling always resets the mode to voltage-only and hides the threshold panel.
	 */
	void onEnableToggled() {
		if(monitorEnable.isChecked()) {
			settingsLayout.setVisibility(VISIBLE);
			radioOnlyVoltage.setChecked(true);
			selectOnlyVoltage();
		} else {
			settingsLayout.setVisibility(GONE);
		}
	}

	float getVoltage() {
		return voltageTenths * 1f / 10f;
	}

	/**
	 * Encodes the UI for setVoltageMonitorConfig. The first character is the threshold (0 12V, 1
	 * 24V, 2 custom), the second is the mode (0 off, 1 voltage only, 2 with threshold), and the
	 * last two are a lowercase hex byte for a custom voltage.
	 */
	String getVoltageMonitorConfig() {
		try {
			if (monitorEnable.isChecked() == false)
				return "0000";
			if (radioOnlyVoltage.isChecked())
				return "0100";
			if (radioVoltageAndThreshold.isChecked()) {
				if (radio12V.isChecked())
					return "0200";
				else if (radio24V.isChecked())
					return "1200";
				else {
					if (radioCustom.isChecked()) {
						// Stored offset by 4.0 V: 12.0 V is 120 tenths, 120 - 40 = 80 = 0x50,
						// giving "2250". The 60..295 range maps to 0x14..0xff, so it is always two
						// digits after padding.
						int value = voltageTenths - 40;
						String v = Integer.toHexString(value);
						if (v.length() < 2)
							v = "0" + v;
						return "22" + v;
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Reached when threshold mode has no threshold button checked, when no mode is checked, or
		// after an exception.
		return "0000";
	}

	void selectOnlyVoltage() {
		radioVoltageAndThreshold.setChecked(false);
		setLayout.setVisibility(GONE);
	}

	/**
	 * Threshold mode always starts from the 12V choice with the picker hidden.
	 */
	void selectVoltageAndThreshold() {
		radioOnlyVoltage.setChecked(false);
		setLayout.setVisibility(VISIBLE);
		radio12V.setChecked(true);
		radio24V.setChecked(false);
		radioCustom.setChecked(false);
		pickerLayout.setVisibility(GONE);
	}

	void updateVoltageText() {
		// Uses the default locale's decimal separator, e.g. 120 becomes "12.0V".
		voltageValue.setText(String.format("%.1f", voltageTenths * 1f / 10f)+"V");
		voltageValue.invalidate();
	}

	void onVoltageChanged() {

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		running = false;
	}

	void setVoltage(float voltage) {
		// Truncates toward zero, e.g. 12.0f gives 120.
		voltageTenths = (int)(voltage * 10f);
		updateVoltageText();
		onVoltageChanged();
	}

	/**
	 * Inverse of getVoltageMonitorConfig. A null or empty string disables monitoring. A shorter
	 * non-empty string throws in substring before any view changes and is only logged. An unknown
	 * mode character leaves the views unchanged.
	 */
	void setVoltageMonitorConfig(String cfg) {
		Logger.logDebug(MainActivity.LOG_TAG, "VoltageMonitor setVoltageMonitorConfig:"+cfg);
		try {
			if (cfg == null || (cfg != null && cfg.length() < 1)) {
				monitorEnable.setChecked(false);
				settingsLayout.setVisibility(GONE);
				return;
			}
			Logger.logDebug(MainActivity.LOG_TAG, "VoltageMonitor cfg.substring(0, 1):"+cfg.substring(0, 1));
			Logger.logDebug(MainActivity.LOG_TAG, "VoltageMonitor cfg.substring(1, 2):"+cfg.substring(1, 2));
			Logger.logDebug(MainActivity.LOG_TAG, "VoltageMonitor cfg.substring(2, 4):"+cfg.substring(2, 4));
			String voltStr = cfg.substring(2, 4);
			String heatModeStr = cfg.substring(1, 2);
			String voltThresh = cfg.substring(0, 1);
			if (heatModeStr.compareTo("0") == 0) {
				monitorEnable.setChecked(false);
				settingsLayout.setVisibility(GONE);
			} else if (heatModeStr.compareTo("1") == 0) {
				monitorEnable.setChecked(true);
				settingsLayout.setVisibility(VISIBLE);
				radioOnlyVoltage.setChecked(true);
				radioVoltageAndThreshold.setChecked(false);
				setLayout.setVisibility(GONE);
			} else if (heatModeStr.compareTo("2") == 0) {
				monitorEnable.setChecked(true);
				settingsLayout.setVisibility(VISIBLE);
				radioOnlyVoltage.setChecked(false);
				radioVoltageAndThreshold.setChecked(true);
				setLayout.setVisibility(VISIBLE);
				if (voltThresh.compareTo("0") == 0) {
					radio12V.setChecked(true);
					radio24V.setChecked(false);
					radioCustom.setChecked(false);
					pickerLayout.setVisibility(GONE);
				} else if (voltThresh.compareTo("1") == 0) {
					radio12V.setChecked(false);
					radio24V.setChecked(true);
					radioCustom.setChecked(false);
					pickerLayout.setVisibility(GONE);
				} else if (voltThresh.compareTo("2") == 0) {
					radio12V.setChecked(false);
					radio24V.setChecked(false);
					radioCustom.setChecked(true);
					pickerLayout.setVisibility(VISIBLE);
					// Undoes the offset: "50" is 80, and 80 * 0.1 + 4.0 = 12.0 V.
					float v = (float)(Long.parseLong(voltStr, 16) * 0.1 + 4.0);
					setVoltage(v);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
