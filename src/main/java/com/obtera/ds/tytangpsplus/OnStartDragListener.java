package com.obtera.ds.tytangpsplus;

/**
 * Marks the screen that owns a drag-sortable list (CarsFragment); nothing calls it.
 */
public interface OnStartDragListener
{
}
