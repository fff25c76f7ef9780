/*
 * Receives the action code chosen in EditVehicleBlePairDialog.
 */
package com.obtera.ds.tytangpsplus;

public interface PairActionListener {
    void onPairAction(int pairAction);
}
