/*
 * Shared setup and helpers for the app's Robolectric tests. Before each test it starts
 * BackendServer, points ServerApi at it, starts the Facebook and Firebase SDKs and stores a push
 * token. After each test it ends every activity it started and clears the SDKs' static instances.
 * The app's requests run on threads while their results are posted to the main looper, so the
 * helpers don't simply idle: waitFor keeps advancing the looper clock in small steps until a
 * condition holds or 15 seconds pass. The higher-level helpers build on it to get past the first
 * dialogs, log in and navigate.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Base of the app's tests: the backend stand-in on loopback with the app pointed at it, the FCM token the app
 * stores (prefs "MainActivity"), and what the host does: running the main looper while the app's request
 * threads answer, and handing the stand-in's pushes to FirebaseMessageService as Firebase would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * The token that issueToken stores; deliver also uses it as the RemoteMessage recipient.
     */
    static final String TOKEN = "fcm-token-of-this-phone";
    static final String EMAIL = "driver@example.com", PASSWORD = "secret1";
    BackendServer server;
    Context context;
    /**
     * Holds every controller that startApp creates, so stopBackend can destroy those activities
     * and stop their timers.
     */
    final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        KeyStoreStandIn.install();
        ShadowChoreographer.setPaused(true); // frames follow the test's clock: the app's endless blinks never let idle() end
        server = BackendServer.start();
        // Set before any activity starts, so every request the app makes goes to this server.
        ServerApi.serverUrl = server.url();
        context = RuntimeEnvironment.getApplication();
        FacebookSdk.setExecutor(task -> { }); // Facebook's SDK as its init provider starts it on a phone, without its network work
        FacebookSdk.sdkInitialize(context);
        FacebookSdk.setCacheDir(context.getCacheDir()); // its own executor would set it; the map screen reads it
        // Stored before the app starts, so the app reads it as a token that has already been
        // issued.
        issueToken(TOKEN);
        // Guarded because FirebaseApp keeps its apps statically, and a second initializeApp under
        // the same name throws.
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context); // as FirebaseInitProvider does on a phone
        server.addAccount(EMAIL, PASSWORD);
    }

    /** Keeps a token where firebase-iid keeps the one the push service issued for the app's sender (as before onNewToken). */
    void issueToken(String token) throws IOException {
        new File(context.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile(); // else its store reads as restored and clears
        // The entry is keyed by the sender id from resources and holds the token as JSON with the
        // current timestamp. commit writes it synchronously, so the app finds it at once.
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + context.getString(R.string.gcm_defaultSenderId) + "|*",
                        "{\"token\":\"" + token + "\",\"appVersion\":\"1\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();
    }

    /** Ends each started app as Android does when the user leaves it (pause, stop, destroy): its timers stop with it. */
    @After
    public void stopBackend() {
        for (ActivityController<MainActivity> app : started)
            if (!app.get().isDestroyed()) app.pause().stop().destroy();
        server.stop();
        FirebaseApp.clearInstancesForTest(); // Firebase's statics hold this test's application
        FirebaseInstanceId.clearInstancesForTest();
    }

    /** Runs the main looper (and its clock) until the condition holds; the app's requests run on threads. */
    void waitFor(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time, while each pass moves the looper clock on by 100
        // ms; the 10 ms sleep gives the request threads time to answer.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Waits until the screen (Navigator tags it by class name) is resumed: screens take their answer slots in onResume. */
    void waitForScreen(MainActivity activity, Class<?> screen) {
        waitFor(() -> {
            androidx.fragment.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName());
            // A screen that is found but not yet resumed still counts as not ready.
            return f != null && f.isResumed();
        });
    }

    /** Hands every push the stand-in sent to the app's FirebaseMessageService; returns how many. */
    int deliverPushes() {
        int n = 0;
        // Pushes are delivered in the order the server gives them; a count of 0 lets a waitFor
        // around this call keep polling.
        for (Map<String, String> data : server.takePushes()) {
            deliver(data);
            n++;
        }
        return n;
    }

    /** Hands one push to the app's FirebaseMessageService as Firebase would, and runs what it posted. */
    static void deliver(Map<String, String> data) {
        // A fresh service instance handles each push, and the idle afterwards runs whatever
        // onMessageReceived posted to the main thread.
        Robolectric.setupService(FirebaseMessageService.class)
                .onMessageReceived(new RemoteMessage.Builder(TOKEN).setData(data).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm set for this receiver through one of these contexts' AlarmManagers, or null. */
    static ShadowAlarmManager.ScheduledAlarm scheduledAlarm(Class<?> receiver, Context... contexts) {
        // Searches the AlarmManager of every given context and returns the first alarm whose
        // PendingIntent targets the receiver's class; alarms without a PendingIntent are skipped.
        for (Context c : contexts)
            for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
                if (a.operation != null && receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        return null;
    }

    /** Starts the app as the launcher does; the licence agreement is accepted on first start (tests run behind it). */
    MainActivity startApp() {
        // setup takes the activity through create, start and resume; the 2-second idle then lets
        // its start-up work and dialogs come up.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Both dialogs are answered only while CommonUtils.isFirstRun reads false, and answer
        // waits for each one, so a dialog that never appears times the test out.
        if (!CommonUtils.isFirstRun) {
            answer(R.string.STR_LICENCE_AGREEMENT_TEXT, AlertDialog.BUTTON_POSITIVE);   // the licence agreement: accept
            answer(R.string.STR_FIRST_START_APP_INFO, AlertDialog.BUTTON_POSITIVE);     // the first-start information: OK
        }
        return controller.get();
    }

    /** The showing dialog with this text, or null (the battery prompt of a start may come at any time). */
    AlertDialog dialog(int text) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // Matched by message text rather than taken as the latest dialog, because another
            // dialog may show in between.
            if (d instanceof AlertDialog && d.isShowing()
                    && context.getString(text).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        return null;
    }

    /** Waits for the dialog with this text and presses one of its buttons. */
    void answer(int text, int button) {
        waitFor(() -> dialog(text) != null);
        AlertDialog d = dialog(text);
        d.getButton(button).performClick();
        // Waiting for the dialog to close keeps the next step from finding the same dialog again.
        waitFor(() -> !d.isShowing());
    }

    /**
     * Presses a button on whichever dialog showed last, then runs the main looper once, without
     * waiting for anything.
     */
    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the app's own login screen: e-mail, password, the pushed verification code. */
    MainActivity login() {
        MainActivity activity = startApp();
        logInOnLoginScreen(activity, EMAIL, PASSWORD);
        return activity;
    }

    /** Logs in on the e-mail login screen once it is up (the screen before it may still be fading out): code pushed, Home. */
    void logInOnLoginScreen(MainActivity a, String email, String password) {
        waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(LoginRegisterFragment2.class.getSimpleName());
            // Also requires the account login panel to be shown, since the screen can be resumed
            // before that panel appears.
            return f != null && f.isResumed() && f.requireView().findViewById(R.id.linearLayout_login_with_tytangps_account).isShown();
        });
        ((EditText) view(a, LoginRegisterFragment2.class, R.id.editText_login)).setText(email);
        ((EditText) view(a, LoginRegisterFragment2.class, R.id.editText_password)).setText(password);
        view(a, LoginRegisterFragment2.class, R.id.button_login).performClick();
        // Login finishes only after its pushed code is delivered; reaching Home then shows that it
        // succeeded.
        waitFor(() -> deliverPushes() > 0);
        waitFor(() -> Navigator.hasFragmentWithPrefix(a, "HomeFragment"));
    }

    /** Holds a press-and-hold button as a finger would: down, until the hold has done its work, up. */
    void hold(View button, BooleanSupplier fired) {
        waitFor(() -> button.getWidth() > 0 && button.isEnabled()); // drawn (the touch is checked against its bounds) and enabled
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t and the point 5,5 inside the button, which makes them
        // a single touch sequence.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The button stays pressed, with the looper running, until the caller's condition reports
        // that the hold has fired.
        waitFor(fired);
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The code gate with the stored default code: its dialog's No goes on to the keypad, where 0000 is typed. */
    void passCodeGate(MainActivity activity) {
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        waitForScreen(activity, EnterCodeFragment.class);
        // Typed on the decor view, which contains the resumed EnterCodeFragment.
        typeCode(activity.getWindow().getDecorView(), "0000");
    }

    /** Holds Home's hijack button and passes the app-code gate. */
    void openHijack(MainActivity activity) {
        // The dialog that was showing before the hold; a different latest dialog means the hold
        // opened the code gate.
        Dialog before = ShadowDialog.getLatestDialog();
        hold(activity.findViewById(R.id.relativeLayout_hijack), () -> ShadowDialog.getLatestDialog() != before);
        passCodeGate(activity);
        waitFor(() -> Navigator.hasFragmentWithPrefix(activity, "HijackFragment"));
    }

    /** Presses the digits and OK on the keypad shown in view (a code screen or the app-code lock). */
    static void typeCode(View view, String code) {
        int[] keys = {R.id.imageView_num0, R.id.imageView_num1, R.id.imageView_num2, R.id.imageView_num3, R.id.imageView_num4,
                R.id.imageView_num5, R.id.imageView_num6, R.id.imageView_num7, R.id.imageView_num8, R.id.imageView_num9};
        // Each digit picks its key by c - '0', so '7' presses imageView_num7.
        for (char c : code.toCharArray()) view.findViewById(keys[c - '0']).performClick();
        view.findViewById(R.id.imageView_num_ok).performClick();
    }

    /** The More tab (its screen shown), then one of its entries. */
    MainActivity fromMore(MainActivity activity, int entry) {
        activity.findViewById(R.id.imageView_button5_More).performClick();
        waitForScreen(activity, MoreFragment.class);
        // Asserting visibility catches a More fragment that is resumed but hidden behind another
        // tab.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(MoreFragment.class.getSimpleName()).isVisible());
        activity.findViewById(entry).performClick();
        return activity;
    }

    /** A view of the screen tagged with its class name (screens share some ids). */
    static View view(MainActivity activity, Class<?> screen, int id) {
        // requireView throws when the screen has no view, and a missing tag throws a
        // NullPointerException; either one fails the test.
        return activity.getSupportFragmentManager().findFragmentByTag(screen.getSimpleName()).requireView().findViewById(id);
    }

    static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(MainActivity activity, int id) {
        View v = activity.findViewById(id);
        // Returns null for a missing id or for a view that is not a TextView, so a caller can tell
        // that apart from empty text.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }
}
