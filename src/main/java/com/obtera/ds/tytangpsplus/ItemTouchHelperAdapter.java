/*
 * Declares the two row changes that a touch-helper callback forwards, each by adapter position.
 */
package com.obtera.ds.tytangpsplus;

/**
 * A list adapter whose rows SimpleItemTouchHelperCallback moves by drag.
 */
public interface ItemTouchHelperAdapter
{
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
