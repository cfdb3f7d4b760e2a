/*
 * Stand-in for Google Play services' ActivityRecognition (not on a Robolectric phone): the client
 * it hands out is PhoneActivity. Registered in robolectric.properties.
 */
package org.brineto.enerfy.stubs;

import android.content.Context;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ActivityRecognition.class)
public class ShadowActivityRecognition {

    /**
     * The context is ignored here.
     */
    @Implementation
    protected static ActivityRecognitionClient getClient(Context context) {
        return PhoneActivity.client();
    }
}
