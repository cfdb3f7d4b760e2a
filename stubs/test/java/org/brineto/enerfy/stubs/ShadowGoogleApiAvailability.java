/*
 * Stand-in for Google Play services' availability check: Play services (not on a Robolectric phone)
 * counts as installed and up to date. Registered in robolectric.properties.
 */
package org.brineto.enerfy.stubs;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    /**
     * Always SUCCESS here, whatever the device.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
