package com.obtera.ds.tytangpsplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A disabled SeekBar used as a timed command button. After startCommand it fills over 700 ms in 30
 * ms ticks. It then calls onIndexSelected on the following tick, resets, and shows empty.
 */
public class ProgressBarButtons extends SeekBar {

    // Listeners
    OnIndexSelectedListener listener = null;

    int tickCount = 0;
    boolean running = false;
    boolean commandPending = false;
    int command;
    /**
     * This field is static, so all instances share one timer. start() on any bar cancels the
     * previous timer, and only the bar started last keeps ticking.
     */
    private static Timer tickTimer;
    // Timer started by this bar, and whether it was stopped when the bar left the window
    private Timer ownTimer;
    private boolean timerStopped = false;
    int idleTicks = 0;

    public ProgressBarButtons(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

    }

    @SuppressLint("NewApi")
    public void start(OnIndexSelectedListener callback) {
        Logger.logDebug(MainActivity.LOG_TAG, "ProgressbarButtons initLogsFilePath()");

        // Store listener object
        this.listener = callback;

        // Stop previous timer
        try {
            if (tickTimer != null) {
                tickTimer.cancel();
                tickTimer = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Tick every 30 ms
        tickTimer = new Timer();
        ownTimer = tickTimer;
        // The first tick comes after 10 ms, then one every 30 ms. Ticks run on the UI thread
        // through MainActivity.instance and are skipped while it is null.
        tickTimer.schedule(new ProgressTickTask(), 10, 30);

        this.setEnabled(false);
        this.applyStyle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timerStopped && tickTimer == null && listener != null) {
            start(listener);
        }
        timerStopped = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        if (tickTimer != null && tickTimer == ownTimer) {
            tickTimer.cancel();
            tickTimer = null;
            timerStopped = true;
        }
        super.onDetachedFromWindow();
    }

    class ProgressTickTask extends TimerTask{
        @Override
        public void run() {
            try {
                if (MainActivity.instance != null) {
                    MainActivity.instance.runOnUiThread(new Runnable() {
                        public void run(){
                            onTick();
                        }
                    });
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    void onTick()
    {
        int progressValue = 0;

        // Emulate Command request
        if (commandPending) {
            commandPending = false;
            // call Command request on Activity or Fragment that should be processed
            listener.onIndexSelected(command);
            this.reset();
            // reset() has just set tickCount to 0, so this is 0 and the bar empties on the same
            // tick the listener runs.
            progressValue = (tickCount * 30) * getMax() / 700;
            this.setProgress(progressValue);
            this.invalidate();
        }

        if (running) {

            // Re-apply the style on the second tick
            if (++tickCount == 2) {
                applyStyle();
            }

            // Check to run command
            if ((tickCount * 30) >= 700) {
                if (listener == null) {
                    // Without a listener the method returns before drawing, and tickCount keeps
                    // growing on each tick.
                    return;
                }
                // Set full width and mark the command as pending
                progressValue = getMax();
                Logger.logDebug(MainActivity.LOG_TAG, System.currentTimeMillis()+" ProgressBarButtons onTick call doCommand:"+command);
                // The callback waits one tick so the full bar is drawn before the command runs.
                commandPending = true;
            }
            else {
                progressValue = (tickCount * 30) * getMax() / 700;
            }

        }
        else {
            // Process for succeeded command ...
            if (idleTicks > 0) {
                // After reset, idleTicks is 5, so the bar is redrawn five more times at 0. After
                // that, idle ticks do nothing.
                --idleTicks;
            }
            else {
                return;
            }

            progressValue = (tickCount * 30) * getMax() / 700;
        }

        this.setProgress(progressValue);
        this.invalidate();
    }

    public void reset() {
        // -1 marks that no command is selected.
        command = -1;
        tickCount = 0;
        running = false;
        idleTicks = 5;
    }

    @SuppressLint("NewApi")
    public void applyStyle() {
        int lastProgress = this.getProgress();

        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Set rounded corners to progress filling bar
                float[] rounded_corners = new float[]{1, 1, 1, 1, 1, 1, 1, 1};
                ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(rounded_corners, null, null));
                pgDrawable.getPaint().setColor(getResources().getColor(R.color.progress_bar_button_color));
                ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
                this.setProgressDrawable(progress);
                this.setBackground(getResources().getDrawable(R.drawable.button_progress_horizontal));
            } else {
                this.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_progress_horizontal_2));
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Force a redraw of the progress
        this.setProgress(0);
        this.setProgress(lastProgress);
        this.invalidate();
    }

    /**
     * Calling this again while running restarts the fill from 0 with the new command.
     */
    public void startCommand(int indexCommand) {
        command = indexCommand;
        tickCount = 0;
        running = true;
    }

}
