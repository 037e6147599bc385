/*
 * Turns each in-app location broadcast into a post. It reads the Location from the extra keyed by
 * LocationUpdatesService.EXTRA_LOCATION, converts it with Utils and sends it using the application
 * context.
 */
package com.example.burnairmap.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.example.burnairmap.service.LocationUpdatesService;
import com.example.burnairmap.utils.Utils;

/**
 * Receives the fixes that LocationUpdatesService broadcasts and hands them on to be posted.
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Location location = intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION);
        Utils.sendLocationToWeb(context.getApplicationContext(), Utils.convertDeviceLocationToBurnAirLocation(location));
    }
}
