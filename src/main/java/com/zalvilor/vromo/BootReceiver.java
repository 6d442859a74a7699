package com.zalvilor.vromo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Religa o KeepAliveService no boot e quando o alarme de revive (REVIVE_ACTION) dispara.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        String a = i.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(a) || KeepAliveService.REVIVE_ACTION.equals(a))
            ctx.startForegroundService(new Intent(ctx, KeepAliveService.class));
    }
}
