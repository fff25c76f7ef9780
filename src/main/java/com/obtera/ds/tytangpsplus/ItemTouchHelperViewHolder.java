/*
 * Declares the calls a row gets when a gesture picks it up and lets it go.
 */
package com.obtera.ds.tytangpsplus;

/**
 * A row told by SimpleItemTouchHelperCallback when its drag starts and ends.
 */
public interface ItemTouchHelperViewHolder
{
    void onItemSelected();

    void onItemClear();
}
