package com.appyet.ads;

/**
 * Stand-in for the ad service (stubs/): the app keeps its ad slots, and this loads no ad into them.
 */
public class AdHelper {
}
