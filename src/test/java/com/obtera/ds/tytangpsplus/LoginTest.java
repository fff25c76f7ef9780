package com.obtera.ds.tytangpsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest extends AppTest {
    @Test
    public void emailLoginWithPushedCodeOpensHome() {
        MainActivity activity = login();
        assertTrue(CommonUtils.isLoggedIn(activity));
        assertEquals(EMAIL, CommonUtils.userEmail);
        assertFalse(CommonUtils.sessionId.isEmpty()); // the session the stand-in gave in its 100 answer
        assertTrue(CommonUtils.isFirstRun);            // the licence was accepted at start, so Home asks no more
        assertNull(dialog(R.string.STR_LICENCE_AGREEMENT_TEXT));
    }
}
