// Stand-in for Google Play services' exception of that name; not shipped in the plug-in's jar.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
