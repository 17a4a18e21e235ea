// Stand-in for Google Play services' GooglePlayServicesRepairableException (play-services-basement).
package com.google.android.gms.common;

/**
 * Unlike the library's class, it extends Exception directly, with no status code or repair intent.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
