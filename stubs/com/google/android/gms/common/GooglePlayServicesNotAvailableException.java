// Stand-in for Google Play services' GooglePlayServicesNotAvailableException (play-services-basement).
package com.google.android.gms.common;

/**
 * Unlike the library's class, it has no errorCode field and no constructor taking one.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {
}
