/*
 * Stand-in for Google Play services' "repairable" exception: no Google Play services on this
 * machine; the stand-ins here do not throw it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
