/*
 * Builds a demo state and captures it, with no assertions. It seeds two vehicles, one of them
 * armed, logs in, makes the first vehicle active from the list and goes back to Home. Once Home
 * has faded in, it prints the visible text and the icon ids of Home's view tree and renders the
 * window into a PNG file.
 */
package com.obtera.ds.tytangpsplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (README "Start"), not part of the test run: the backend stand-in seeded with one account and two
 * vehicles, MainActivity started and logged in through the app's own login, then what the home screen shows is
 * printed and the screen is written to target/home.png.
 */
public class AppStart extends AppTest {
    @Test
    public void start() throws Exception {
        // Vehicle names and plates can be replaced through system properties such as start.car1;
        // otherwise the defaults are used.
        String[][] cars = {{"1001", System.getProperty("start.car1", "Blue Octavia"), System.getProperty("start.plate1", "WX 1234A")},
                {"1002", System.getProperty("start.car2", "Red Fabia"), System.getProperty("start.plate2", "KR 5678B")}};
        for (String[] c : cars) server.addVehicle(EMAIL, c[0], c[1], c[2]);
        server.vehicle("1001").armed = true;
        System.out.println("Backend stand-in " + server.url() + ": account " + EMAIL + " / " + PASSWORD
                + ", vehicles " + cars[0][1] + " (" + cars[0][2] + ", armed), " + cars[1][1] + " (" + cars[1][2] + ")");
        MainActivity activity = login();
        activity.findViewById(R.id.imageView_button4_Cars).performClick();   // the vehicles list (the app fetches it there)
        waitFor(() -> activity.findViewById(R.id.linearLayout_car_item) != null);
        // The select-a-vehicle dialog may not appear, so it is confirmed only when it is the
        // latest dialog and still showing.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);                 // "select a vehicle"
        activity.findViewById(R.id.linearLayout_car_item).performClick();    // the first vehicle becomes active
        activity.findViewById(R.id.imageView_button1_home).performClick();
        // An alpha of 1 means Home's fade-in has finished, so the capture never shows a
        // half-transparent screen.
        waitFor(() -> home(activity) != null && home(activity).getView() != null && home(activity).getView().getAlpha() == 1f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the fade-in's end and the status refresh
        System.out.println("Home screen:");
        print(home(activity).getView());
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the PNG matches the emulated screen.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/home.png");
        // PNG is lossless, so the quality of 100 is ignored; the relative path resolves against
        // the working directory.
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    private static Fragment home(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("HomeFragment");
    }

    private static void print(View v) {
        // Hidden views and their whole subtrees are skipped. Text views print only text that is
        // not empty, image views print only when they have an id, and groups recurse into their
        // children in order.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText().toString().replace('\n', ' '));
        else if (v instanceof ImageView && v.getId() != View.NO_ID)
            System.out.println("  [icon " + v.getResources().getResourceEntryName(v.getId()) + "]");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
