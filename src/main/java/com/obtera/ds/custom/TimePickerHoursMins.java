/*
 * A TimePicker that always shows a 24-hour clock, set after the parent constructor so it overrides
 * whatever the layout attributes asked for.
 */
package com.obtera.ds.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/**
 * The parking meter's duration picker: hours and minutes, so always in 24-hour mode (no AM/PM).
 */
public class TimePickerHoursMins extends TimePicker
{
    public TimePickerHoursMins(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setIs24HourView(true);
    }
}
