/*
 * Turns each batch of fused-provider fixes that arrives by broadcast into WLLocation objects and
 * passes them, in the order the batch lists them, to the one GEOService that LocationUtils holds.
 */
package com.lordanex.wokkalokkanew;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.lordanex.wokkalokkanew.location.LocationUtils;

/**
 * Receives the fused provider's fixes and hands each to the tracking GEOService.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
    static final String ACTION_PROCESS_UPDATES = "com.lordanex.wokkalokkanew.action.PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are dropped, and extractResult yields null when the
        // intent carries no location result.
        if (!ACTION_PROCESS_UPDATES.equals(intent.getAction())) return;
        LocationResult result = LocationResult.extractResult(intent);
        if (result == null) return;
        // getInstance builds the shared holder on first use, so a broadcast that arrives before
        // tracking was set up still finds a GEOService.
        GEOService geoService = LocationUtils.Companion.getInstance(context).getGeoService();
        for (Location location : result.getLocations()) {
            geoService.processLocation(new WLLocation(location));
        }
    }
}
