/*
 * Stand-in for Google Play services' LocationServices (not on a Robolectric phone): the fused
 * location client it hands out is PhoneGps. Registered in robolectric.properties.
 */
package org.brineto.enerfy.stubs;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class ShadowLocationServices {

    /**
     * The context is ignored here.
     */
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return PhoneGps.client();
    }
}
