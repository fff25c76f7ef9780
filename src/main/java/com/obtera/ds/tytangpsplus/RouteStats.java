/*
 * Plain holder for a distance, a duration, and title, subtitle and unit texts, all starting at
 * zero or empty.
 */
package com.obtera.ds.tytangpsplus;

public class RouteStats
{
    float distance;
    float duration;
    String title;
    String subtitle;
    String unit;

    public RouteStats()
    {
        distance = 0;
        duration = 0;
        title = "";
        subtitle = "";
        unit = "";
    }
}
