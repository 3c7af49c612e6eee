/*
 * Holds the server addresses that requests and browser links are built from, both compile-time
 * constants.
 */
package com.zalnero.micmobile.utils;

public class AppConstants {

    // Every screen posts its forms here: the stand-in server of stubs/ on this machine.
    public static final String RootURL = "https://localhost:8443/";

    // Opened in the browser by the menu's "MIC HD".
    public static final String MICHDRootURL = RootURL + "michd";
}
