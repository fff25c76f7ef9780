/*
 * Callback interface that reports a code being entered, a code being cleared, or an old and new
 * code pair.
 */
package com.obtera.ds.tytangpsplus;

public interface CodeCallback {
    void onCodeEntered(String code);
    void onCodeCleared(String code);
    void onCodePair(String oldCode, String newCode);
}
