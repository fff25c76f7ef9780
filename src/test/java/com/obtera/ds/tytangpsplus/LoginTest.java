package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void emailLoginWithPushedCodeOpensHome() {
        MainActivity activity = login();
        assertTrue(CommonUtils.isLoggedIn(activity));
    }
}
