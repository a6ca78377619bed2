// Stand-in for Google Play services' sign-in error when Play services are missing or out of date.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Carries no connection status code, unlike Play services' getConnectionStatusCode.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    public GooglePlayServicesAvailabilityException(String message, Intent intent) {
        super(message, intent);
    }
}
