/*
 * Drives screen changes in a single-activity app by swapping one fragment at a time into the
 * fragment_container view, and decides where the back key leads. Each show method resets
 * screenIndex, builds a fresh fragment (the radar screen reuses a cached one) and sets static mode
 * flags on that fragment's class before the transaction. Most of them also register the fragment
 * in a CommonUtils controller slot, then commit a replace tagged with the class simple name.
 * handleBack later finds the visible screen by those same tags and reads the static flags to pick
 * the next screen, so tags, flags and the order of its checks form one contract. Shared state is
 * static: the transition style, the cached radar fragment, screenIndex and the throttle timestamp
 * used by canNavigate.
 */
package com.obtera.ds.tytangpsplus;

import android.os.Build;
import android.os.Handler;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

/**
 * Stateless apart from its static fields, so every caller in the app shares one navigation state
 * and one cached radar fragment.
 */
public class Navigator {
    /**
     * Applied through setTransition to every transaction in this class, on top of any custom
     * animations a method sets.
     */
    static int transitionStyle = FragmentTransaction.TRANSIT_FRAGMENT_FADE;

    /**
     * Cached radar screen reused by showRadar across visits. handleBack removes it from the
     * manager and sets it back to null, so the next showRadar builds a new one.
     */
    static RadarFragment locatorFragment;

    /**
     * Reset to 0 by the navigation methods before they switch screens.
     */
    public static int screenIndex = 0;

    /**
     * Wall-clock milliseconds of the last navigation canNavigate let through. Starting at 0 means
     * the first check always passes.
     */
    static long lastCheckTime = 0;

    /**
     * Home screen. Does nothing when the activity has no fragment_container view or when
     * canNavigate rejects the call; in those cases screenIndex and the controller slots stay as
     * they were. The two flags only matter together: animate=false ignores popAnimation.
     */
    public static void showMain(FragmentActivity activity, boolean animate, boolean popAnimation) {
        // findViewById returns null when the activity's layout lacks the container, so this guard
        // keeps the replace below from targeting a missing view.
        FrameLayout layout = activity.findViewById(R.id.fragment_container);
        if (layout == null) {
            return;
        }
        if (!canNavigate())
            return;
        screenIndex = 0;

        HomeFragment fragment = new HomeFragment();
        // Other code pushes updates through CommonUtils.updateController, so it is pointed at the
        // new screen before the transaction runs.
        CommonUtils.updateController = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (animate) {
            int enter = R.anim.enter;
            int exit = R.anim.exit;
            // Example: animate=true, popAnimation=true uses pop_enter/pop_exit, which handleBack
            // avoids by passing false for both flags.
            if (popAnimation) {
                enter = R.anim.pop_enter;
                exit = R.anim.pop_exit;
            }
            // The two-argument form sets only the enter and exit animations; pop animations stay
            // unset, and none of these transactions are added to the back stack anyway.
            transaction.setCustomAnimations(enter, exit);
        }
        transaction.replace(R.id.fragment_container, fragment, HomeFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        // commit() is asynchronous: the fragment is attached on a later pass of the main thread.
        // Calling it after the activity has saved its state throws IllegalStateException.
        transaction.commit();

        if (MainActivity.instance != null) {
            // The four booleans select the first of four tabs. showCars, showHistory and showMore
            // select the second, third and fourth.
            MainActivity.instance.setTabSelection(true, false, false, false);
        }
    }

    /**
     * The PIN-entry screen in define mode. The class-wide defineMode flag is set to true here and
     * to false in showAdminEdit, and handleBack's mode 8 branch reads it. updateController is not
     * touched, so it still points at the previous screen.
     */
    public static void showEnterCode(FragmentActivity activity, int appCode) {
        screenIndex = 0;
        EnterCodeFragment fragment = new EnterCodeFragment();
        EnterCodeFragment.defineMode = true;
        fragment.setActionMode(appCode);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, EnterCodeFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Details of one vehicle. The static expanded flag is read by handleBack: true sends back to
     * the history list, false sends back home.
     */
    public static void showDetails(FragmentActivity activity, VehicleInfo carInfo, boolean expanded) {
        screenIndex = 0;
        DetailsFragment fragment = new DetailsFragment();
        CommonUtils.updateController = fragment;
        // The data is handed over before commit, that is, before the fragment has a view, so the
        // fragment must keep it until its view is created.
        fragment.setItemDetails(carInfo);
        DetailsFragment.expanded = expanded;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, DetailsFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * adminMode is class-wide, so it is set before the fragment is built and keeps its value until
     * the next call.
     */
    public static void showEditCar(FragmentActivity activity, boolean adminMode) {
        screenIndex = 0;
        EditCarFragment.adminMode = adminMode;
        EditCarFragment fragment = new EditCarFragment();
        CommonUtils.updateController = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, EditCarFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Opens the PIN-entry screen in non-define mode inside the view whose id is dialogAction,
     * which need not be fragment_container. fragmentID goes to setActionMode and assignMethod to
     * onModeChanged. If an EnterCode screen is already visible, it is reconfigured in place
     * instead of being replaced.
     */
    public static void showAdminEdit(FragmentActivity activity, int assignMethod, int dialogAction, int fragmentID) {
        screenIndex = 0;
        // Same tag as showEnterCode and the replace below, so a screen opened by either method is
        // found here.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EnterCodeFragment.class.getSimpleName());

        if (fragment != null && fragment.isVisible()) {
            // The cast is guarded because any fragment carrying this tag is assumed to be an
            // EnterCodeFragment; a failure is only logged.
            try {
                EnterCodeFragment enterCodeFragment = (EnterCodeFragment) fragment;
                EnterCodeFragment.defineMode = false;
                enterCodeFragment.setActionMode(fragmentID);
                enterCodeFragment.onModeChanged(assignMethod);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The in-place update needs no transaction, so the method stops here.
            return;
        }

        EnterCodeFragment enterCodeFragment = new EnterCodeFragment();
        EnterCodeFragment.defineMode = false;
        enterCodeFragment.setActionMode(fragmentID);
        // Both setters run before the fragment is attached, so they must not depend on its view.
        enterCodeFragment.onModeChanged(assignMethod);

        // If commit throws, for example because the activity state is already saved, the same
        // transaction is retried once from a posted Runnable.
        try {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(dialogAction, enterCodeFragment, enterCodeFragment.getClass().getSimpleName());
            transaction.setTransition(transitionStyle);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();

            try {
                // The no-argument Handler binds to the calling thread's Looper and throws on a
                // thread without one, which the outer catch logs.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a later pass of the looper with the same captured fragment and
                        // container id. Nothing catches a second failure here.
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        transaction.replace(dialogAction, enterCodeFragment, enterCodeFragment.getClass().getSimpleName());
                        transaction.setTransition(transitionStyle);
                        transaction.commit();
                    }
                });
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * This list screen clears navigationController, while showAddUser and showEditUser set it to
     * the edit screen.
     */
    public static void showUsers(FragmentActivity activity) {
        screenIndex = 0;
        UsersFragment fragment = new UsersFragment();
        CommonUtils.updateController = fragment;
        CommonUtils.navigationController = null;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, UsersFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Like showUsers: registers the fragment for updates and clears navigationController.
     */
    public static void showUserTokenQr(FragmentActivity activity) {
        screenIndex = 0;
        UserTokenQrFragment fragment = new UserTokenQrFragment();
        CommonUtils.updateController = fragment;
        CommonUtils.navigationController = null;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, UserTokenQrFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Like showUsers: registers the fragment for updates and clears navigationController.
     */
    public static void showUsersHistory(FragmentActivity activity) {
        screenIndex = 0;
        UsersHistoryFragment fragment = new UsersHistoryFragment();
        CommonUtils.updateController = fragment;
        CommonUtils.navigationController = null;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, UsersHistoryFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showAddUser(FragmentActivity activity) {
        screenIndex = 0;
        UserEditFragment fragment = new UserEditFragment();
        // isAddMode is an instance field, unlike most flags here, so it is set on this fragment
        // before commit. showEditUser differs only in setting it to false.
        fragment.isAddMode = true;
        CommonUtils.updateController = fragment;
        CommonUtils.navigationController = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, UserEditFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    public static void showEditUser(FragmentActivity activity) {
        screenIndex = 0;
        UserEditFragment fragment = new UserEditFragment();
        fragment.isAddMode = false;
        CommonUtils.updateController = fragment;
        CommonUtils.navigationController = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, UserEditFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Shares the LoginRegisterFragment2 class and tag with showNewLoginView. This variant sets
     * isRegisterMode to true and fills the alarmController slot, which the login variant leaves
     * alone. Back from either one goes to settings.
     */
    public static void showRegisterLogin(FragmentActivity activity) {
        screenIndex = 0;
        LoginRegisterFragment2 fragment = new LoginRegisterFragment2();
        LoginRegisterFragment2.isRegisterMode = true;
        CommonUtils.alarmController = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, LoginRegisterFragment2.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Guarded by canNavigate like showMain and showHistory. A rejected call changes no state.
     */
    public static void showCars(FragmentActivity activity) {
        if (!canNavigate())
            return;
        screenIndex = 0;
        CarsFragment fragment = new CarsFragment();
        CommonUtils.updateController = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, CarsFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
        if (MainActivity.instance != null) {
            MainActivity.instance.setTabSelection(false, true, false, false);
        }
    }

    /**
     * Selects the third tab. handleBack reaches it from HistorySetTimeFragment and from expanded
     * details.
     */
    public static void showHistory(FragmentActivity activity) {
        if (!canNavigate())
            return;
        screenIndex = 0;
        HistoryFragment fragment = new HistoryFragment();
        CommonUtils.updateController = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, HistoryFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
        if (MainActivity.instance != null) {
            MainActivity.instance.setTabSelection(false, false, true, false);
        }
    }

    /**
     * Shows ValetFragment; handleBack returns from it to the More screen.
     */
    public static void showOnDisplay(FragmentActivity activity) {
        screenIndex = 0;
        ValetFragment fragment = new ValetFragment();
        CommonUtils.updateController = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, ValetFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Shows HistorySetTimeFragment; back from it leads to the history list. Map screens in mode 4
     * come back here.
     */
    public static void showLocator(FragmentActivity activity) {
        screenIndex = 0;
        HistorySetTimeFragment fragment = new HistorySetTimeFragment();
        CommonUtils.updateController = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, HistorySetTimeFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Reuses locatorFragment if one is cached. showAnimation=true calls
     * RadarFragment.saveCarPosition before the transaction; handleBack passes false to skip it.
     */
    public static void showRadar(FragmentActivity activity, boolean showAnimation) {
        screenIndex = 0;
        if (locatorFragment == null) {
            locatorFragment = new RadarFragment();
        }
        if (showAnimation) {
            RadarFragment.saveCarPosition(activity, false, false, null);
        }

        CommonUtils.updateController = locatorFragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        // getClass() of a plain RadarFragment gives "RadarFragment", the tag handleBack looks for.
        transaction.replace(R.id.fragment_container, locatorFragment, locatorFragment.getClass().getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * The four-argument setCustomAnimations also sets pop animations, unlike the two-argument form
     * in showMain and showAux.
     */
    public static void showParkingMeter(FragmentActivity activity, boolean animate) {
        screenIndex = 0;
        ParkingmeterFragment fragment = new ParkingmeterFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        }
        transaction.replace(R.id.fragment_container, fragment, ParkingmeterFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Fills both statusController and updateController with the settings screen. Back from login,
     * register and language screens lands here.
     */
    public static void showSettings(FragmentActivity activity) {
        screenIndex = 0;
        AccountSettingsFragment fragment = new AccountSettingsFragment();
        CommonUtils.statusController = fragment;
        CommonUtils.updateController = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, AccountSettingsFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Picks the OSM-based map when CommonUtils.keepAliveEnabled is true, otherwise CarMapFragment,
     * and stores the arguments in static fields of the chosen class. mapMode is what handleBack
     * later reads. Example: keepAliveEnabled=false, openMap(a, true, 3, false) sets
     * followLocation=true and spareCounter=3, so back later calls showRadar. historyMode is used
     * only by the OSM branch.
     */
    public static void openMap(FragmentActivity activity, boolean trackMode, int mapMode, boolean historyMode) {
        screenIndex = 0;

        Logger.logDebug(MainActivity.LOG_TAG, "Navigator openMap");
        FragmentTransaction transaction;

        if (CommonUtils.keepAliveEnabled) {
            Logger.logDebug(MainActivity.LOG_TAG, "Navigator openMap OSM");
            MapsOsmFragment osmFragment = new MapsOsmFragment();
            MapsOsmFragment.routeTrackMode = trackMode;
            MapsOsmFragment.routeHistoryMode = historyMode;
            MapsOsmFragment.mapTypeCode = mapMode;
            // Cleared on every open. In mode 3, back from the OSM map does nothing until the
            // fragment sets this flag to true.
            MapsOsmFragment.startupDelayDone = false;
            transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, osmFragment, MapsOsmFragment.class.getSimpleName());
        } else {
            Logger.logDebug(MainActivity.LOG_TAG, "Navigator openMap 1");
            CarMapFragment carMapFragment = new CarMapFragment();
            CarMapFragment.followLocation = trackMode;
            CarMapFragment.spareCounter = mapMode;
            transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, carMapFragment, CarMapFragment.class.getSimpleName());
        }
        // Shared tail: the transition and commit apply to whichever branch built the transaction.
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Back from Help goes to More; back from About comes here.
     */
    public static void showHelp(FragmentActivity activity) {
        screenIndex = 0;
        HelpFragment fragment = new HelpFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, HelpFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * The only screen whose back press leads to Help.
     */
    public static void showAbout(FragmentActivity activity) {
        screenIndex = 0;
        AboutFragment fragment = new AboutFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, AboutFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Back from this screen goes home.
     */
    public static void showHijack(FragmentActivity activity) {
        screenIndex = 0;
        HijackFragment fragment = new HijackFragment();
        CommonUtils.updateController = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, HijackFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Not guarded by canNavigate, unlike the other tab screens. It is the target of many back
     * presses in handleBack.
     */
    public static void showMore(FragmentActivity activity) {
        screenIndex = 0;
        MoreFragment fragment = new MoreFragment();
        CommonUtils.updateController = fragment;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, MoreFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
        if (MainActivity.instance != null) {
            MainActivity.instance.setTabSelection(false, false, false, true);
        }
    }

    /**
     * Login mode of the shared LoginRegisterFragment2. No controller slot is updated.
     */
    public static void showNewLoginView(FragmentActivity activity) {
        screenIndex = 0;
        LoginRegisterFragment2 fragment = new LoginRegisterFragment2();
        LoginRegisterFragment2.isRegisterMode = false;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, LoginRegisterFragment2.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Back from this screen goes to settings.
     */
    public static void showLoginChoose(FragmentActivity activity) {
        screenIndex = 0;
        LoginRegisterFragment fragment = new LoginRegisterFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, LoginRegisterFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * showAsLocked is stored in the class-wide isAuxLocked flag. handleBack reads it: locked
     * returns to More, unlocked returns home. The animation flags work as in showMain.
     */
    public static void showAux(FragmentActivity activity, boolean animate, boolean popAnimation, boolean showAsLocked) {
        screenIndex = 0;
        AuxFragment fragment = new AuxFragment();
        CommonUtils.updateController = fragment;
        AuxFragment.isAuxLocked = showAsLocked;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (animate) {
            int enter = R.anim.enter;
            int exit = R.anim.exit;
            if (popAnimation) {
                enter = R.anim.pop_enter;
                exit = R.anim.pop_exit;
            }
            transaction.setCustomAnimations(enter, exit);
        }
        transaction.replace(R.id.fragment_container, fragment, AuxFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Back from this screen goes to settings.
     */
    public static void showLanguage(FragmentActivity activity) {
        screenIndex = 0;
        LanguageFragment fragment = new LanguageFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment, LanguageFragment.class.getSimpleName());
        transaction.setTransition(transitionStyle);
        transaction.commit();
    }

    /**
     * Returns false when the press was handled here, including branches that deliberately do
     * nothing, and true when the caller should treat it as unhandled. That means the home screen,
     * no known tag found, or an unlisted EnterCode or EnterPassword mode. Checks run in a fixed
     * order and the first tag found with isVisible() true wins, so each tag must match the one its show
     * method used.
     */
    public static boolean handleBack(FragmentActivity activity) {
        Logger.logDebug(MainActivity.LOG_TAG, "Navigator pressBack()");

        // An open route-days dialog takes the press before any screen check, so back first closes
        // the dialog and leaves the map in place. If hide throws, the error is logged and the
        // screen checks run as usual.
        try {
            if (MapsOsmFragment.routeDaysDialog != null && RouteHistoryDaysDialog.isVisible) {
                MapsOsmFragment.routeDaysDialog.hide();
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Fragment baseFragment = null;

        // Each lookup uses the tag its show method gave the fragment. A fragment that is added but
        // not visible is skipped.
        FragmentManager fm = activity.getSupportFragmentManager();

        baseFragment = fm.findFragmentByTag(AboutFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            showHelp(activity);
            return false;
        }
        baseFragment = fm.findFragmentByTag(AuxFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            // Reads the flag from the last showAux call, not from this fragment instance.
            if (AuxFragment.isAuxLocked)
                showMore(activity);
            else
                showMain(activity, false, false);
            return false;
        }
        baseFragment = fm.findFragmentByTag(CarsFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            showMain(activity, false, false);
            return false;
        }
        baseFragment = fm.findFragmentByTag(EditCarFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            ((EditCarFragment) baseFragment).onBackPressed();
            return false;
        }
        baseFragment = fm.findFragmentByTag(UsersFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            ((UsersFragment) baseFragment).onBackPressed();
            return false;
        }
        baseFragment = fm.findFragmentByTag(UserEditFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            ((UserEditFragment) baseFragment).goBack();
            return false;
        }
        baseFragment = fm.findFragmentByTag(UsersHistoryFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            ((UsersHistoryFragment) baseFragment).backPressed();
            return false;
        }
        baseFragment = fm.findFragmentByTag(UserTokenQrFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            ((UserTokenQrFragment) baseFragment).handleBackPressed();
            return false;
        }
        baseFragment = fm.findFragmentByTag(EnterCodeFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {

            // Biometric prompt is cancelled before any branch, including the default one that
            // returns true.
            EnterCodeFragment.cancelBiometric();
            // Maps the mode passed to setActionMode to the screen that opened the PIN entry.
            // Example: actionMode 9 leads to showCars, 1 to a non-admin showEditCar, 7 to
            // showMore, 2 or 4 to showMain.
            switch (EnterCodeFragment.actionMode) {
                case 1: {
                    showEditCar(activity, false);
                    break;
                }
                case 6:
                case 9: {
                    showCars(activity);
                    break;
                }
                case 8: {
                    // When leaving define mode with protection on and the entered code equal to
                    // the default code, protection is switched off and saved before settings
                    // opens.
                    if (EnterCodeFragment.defineMode && CommonUtils.isAppCodeProtected && CommonUtils.useCodeValue.equalsIgnoreCase(CommonUtils.defaultAppCode)) {
                        CommonUtils.isAppCodeProtected = false;
                        CommonUtils.saveSettings(MainActivity.instance);
                    }
                    showSettings(activity);
                    break;
                }
                case 7: {
                    showMore(activity);
                    break;
                }
                case 2:
                case 4: {
                    showMain(activity, false, false);
                   break;
                }
                default: {
                    // Unlisted modes return true without navigating, leaving the press to the
                    // caller.
                    return true;
                }
            }
            return false;
        }
        baseFragment = fm.findFragmentByTag(EnterPasswordFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            // Same mapping as the EnterCode branch for modes 6, 7, 2 and 4. Every other value
            // returns true.
            switch (EnterPasswordFragment.screenMode) {
                case 6: {
                    showCars(activity);
                    return false;
                }
                case 7: {
                    showMore(activity);
                    return false;
                }
                case 2:
                case 4: {
                    showMain(activity, false, false);
                    return false;
                }
                default: {
                    return true;
                }
            }
        }
        baseFragment = fm.findFragmentByTag(HistorySetTimeFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            showHistory(activity);
            return false;
        }
        baseFragment = fm.findFragmentByTag(HelpFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            showMore(activity);
            return false;
        }
        baseFragment = fm.findFragmentByTag(HijackFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            showMain(activity, false, false);
            return false;
        }
        baseFragment = fm.findFragmentByTag(HistoryFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            showMain(activity, false, false);
            return false;
        }
        baseFragment = fm.findFragmentByTag(HomeFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
           // The home screen has no screen to go back to, so the press is left to the caller.
           return true;
        }
        baseFragment = fm.findFragmentByTag(LoginRegisterFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            Logger.logDebug(MainActivity.LOG_TAG, "Navigator pressBack() - openSettings from LoginRegisterChooseFragment");
            showSettings(activity);
            return false;
        }
        baseFragment = fm.findFragmentByTag(LoginRegisterFragment2.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            Logger.logDebug(MainActivity.LOG_TAG, "Navigator pressBack() - openSettings from LoginFragment");
            showSettings(activity);
            return false;
        }
        baseFragment = fm.findFragmentByTag(RegisterFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            Logger.logDebug(MainActivity.LOG_TAG, "Navigator pressBack() - openSettings from RegisterFragment");
            showSettings(activity);
            return false;
        }
        baseFragment = fm.findFragmentByTag(LanguageFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            Logger.logDebug(MainActivity.LOG_TAG, "Navigator pressBack() - openSettings from LanguageFragment");
            showSettings(activity);
            return false;
        }


        // Checked before the two map fragments that openMap creates, and sends back straight home.
        baseFragment = fm.findFragmentByTag(MapFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            Logger.logDebug(MainActivity.LOG_TAG, "Navigator pressBack() MapsFragment.class");
            showMain(activity, false, false);
            return false;
        }

        baseFragment = fm.findFragmentByTag(CarMapFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            Logger.logDebug(MainActivity.LOG_TAG, "Navigator pressBack() MapsFragment2.class");
            // spareCounter holds openMap's mapMode: 1 shows collapsed details of history item 0, 2
            // shows expanded details of the pending history item, 3 the radar, 4 the locator. Any
            // other value navigates nowhere but still reports the press as handled. These branches
            // use MainActivity.instance instead of the activity argument.
            switch (CarMapFragment.spareCounter) {
                case 1: {
                    VehicleInfo carInfo = HistoryFragment.buildHistoryItem(MainActivity.instance, 0);
                    showDetails(MainActivity.instance, carInfo, false);
                    break;
                }
                case 2: {
                    // With an empty history list, back is consumed and the map stays on screen.
                    if (HistoryManager.historyItems.size() == 0) {
                        return false;
                    }
                    for (int i = 0; i < HistoryManager.historyItems.size(); i++) {
                        // The first item whose itemId equals pendingItemId wins. If none matches,
                        // nothing navigates and the press is still consumed.
                        if (HistoryFragment.pendingItemId == HistoryManager.historyItems.get(i).itemId) {
                            VehicleInfo carInfo = HistoryFragment.buildHistoryItem(MainActivity.instance, i);
                            showDetails(MainActivity.instance, carInfo, true);
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    showRadar(MainActivity.instance, false);
                    break;
                }
                case 4: {
                    showLocator(MainActivity.instance);
                    break;
                }
            }
            return false;
        }
        baseFragment = fm.findFragmentByTag(MapsOsmFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            Logger.logDebug(MainActivity.LOG_TAG, "Navigator pressBack() MapsOSMFragment.class");
            // Same mapping as the CarMapFragment branch, keyed on mapTypeCode.
            switch (MapsOsmFragment.mapTypeCode) {
                case 1: {
                    VehicleInfo carInfo = HistoryFragment.buildHistoryItem(MainActivity.instance, 0);
                    showDetails(MainActivity.instance, carInfo, false);
                    break;
                }
                case 2: {
                    if (HistoryManager.historyItems.size() == 0) {
                        return false;
                    }
                    for (int i = 0; i < HistoryManager.historyItems.size(); i++) {
                        if (HistoryFragment.pendingItemId == HistoryManager.historyItems.get(i).itemId) {
                            VehicleInfo carInfo = HistoryFragment.buildHistoryItem(MainActivity.instance, i);
                            showDetails(MainActivity.instance, carInfo, true);
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    // Until the OSM fragment reports its startup delay as done, back in mode 3 is
                    // swallowed and the map stays.
                    if (MapsOsmFragment.startupDelayDone) {
                        showRadar(MainActivity.instance, false);
                    }

                    break;
                }
                case 4: {
                    showLocator(MainActivity.instance);
                    break;
                }
            }
            return false;
        }
        baseFragment = fm.findFragmentByTag(MoreFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            showMain(activity, false, false);
            return false;
        }
        baseFragment = fm.findFragmentByTag(ParkingmeterFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            showMore(activity);
            return false;
        }
        baseFragment = fm.findFragmentByTag(ParkingMeterSetFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            showParkingMeter(activity, false);
            return false;
        }
        baseFragment = fm.findFragmentByTag(ValetFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            showMore(activity);
            return false;
        }
        baseFragment = fm.findFragmentByTag(AccountSettingsFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            showMore(activity);
            return false;
        }
        baseFragment = fm.findFragmentByTag(RadarFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            Logger.logDebug(MainActivity.LOG_TAG, "Navigator pressBack() RadarFragment.class");
            // While a car-position request is pending and the network is up, back is swallowed and
            // the radar stays on screen.
            if (CommonUtils.isCarPositionRequested && CommonUtils.isNetworkAvailable(activity))
                return false;

            try {
                Logger.logDebug(MainActivity.LOG_TAG, "Navigator - press Back - try programatically close Radar fragment");
                // Removes the cached radar through MainActivity.instance's manager and drops the
                // cache. A failure is only logged, and showMore below replaces the container
                // either way.
                FragmentTransaction transaction = MainActivity.instance.getSupportFragmentManager().beginTransaction();
                transaction.remove(locatorFragment);
                transaction.commit();
                locatorFragment = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            showMore(activity);
            return false;
        }
        baseFragment = fm.findFragmentByTag(DetailsFragment.class.getSimpleName());
        if (baseFragment != null && baseFragment.isVisible()) {
            // Reads the flag from the last showDetails call.
            if (DetailsFragment.expanded) {
                showHistory(activity);
            } else {
                showMain(activity, false, false);
            }
            return false;
        }
        // None of the known tags is visible, so the press is left to the caller.
        return true;
    }

    static boolean canNavigate() {
        // Ignores navigation requests repeated within 600 ms on old Android versions
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            long timeNow = System.currentTimeMillis();
            // Example: lastCheckTime=1000, a call at 1400 gives 400 < 600 and is refused without
            // updating the timestamp, so a call at 1650 gives 650 and passes, storing 1650. On
            // newer versions the check is skipped and every call passes.
            if (timeNow - lastCheckTime < 600) {
                return false;
            } else {
                lastCheckTime = timeNow;
            }
        }
        return true;
    }


    // Returns whether any added fragment's toString() starts with the given prefix
    public static boolean hasFragmentWithPrefix(FragmentActivity activity, String name) {
        // Looks at all fragments held by the activity's support manager, visible or not, unlike
        // handleBack. Any exception is logged and reported as false.
        try {
            List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
            // A null or empty list falls through to false.
            if (fragments != null && fragments.size() > 0) {
                for (int i = 0; i < fragments.size(); i++) {
                    // Null entries in the list are skipped before toString is called.
                    if (fragments.get(i) != null && fragments.get(i).toString().startsWith(name)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
