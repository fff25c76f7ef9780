/*
 * Starting the app with no session must land on the login/register screen, which is found by its
 * fragment tag prefix.
 */
package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void launchWithoutLoginOpensLoginScreen() {
        MainActivity activity = startApp();
        assertTrue(Navigator.hasFragmentWithPrefix(activity, "LoginRegisterFragment2"));
    }
}
