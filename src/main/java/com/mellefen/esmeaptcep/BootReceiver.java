/*
 * On any broadcast it calls NotificationJobService.schedule, but only while a non-empty token is
 * stored.
 */
package com.mellefen.esmeaptcep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        if (!new SecureStore(c).getToken().isEmpty()) {
            NotificationJobService.schedule(c);
        }
    }
}
