/*
 * Stand-in for Google Cloud Messaging's client (play-services-gcm is not served here).
 * The app only declares a field of this type.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
