/*
 * Reacts to broadcasts by starting, after boot, every service in any package that declares the
 * action "com.bellalia.start_on_boot". A broadcast with an action first runs
 * ConfigManager.get().init(context), then stops unless the "start_apps_on_boot" preference allows
 * it. Per-package preferences and the API level choose a foreground or background start, and that
 * choice also travels to the service as a string extra "fg".
 */
package com.bellalia.scmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UscBroadcastReciever extends BroadcastReceiver {


    static Logger log = LoggerFactory.getLogger(UscBroadcastReciever.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("onReceive UscBroadcastReciever");

        try {
            if (intent.getAction() == null)
                return;

            log.debug("onReceive UscBroadcastReciever: " + intent.getAction());

            ConfigManager.get().init(context);

            // A missing key reads as true, so boot start is on by default.
            boolean start_apps_on_boot = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("start_apps_on_boot", true);

            if (!start_apps_on_boot) {
                log.debug("start_apps_on_boot false");
                return;
            }

            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

                PackageManager packageManager = context.getPackageManager();
                Intent startintent = new Intent("com.bellalia.start_on_boot");

                // This finds every service, in any package, that declares the action
                // "com.bellalia.start_on_boot". An empty list starts nothing.
                List<ResolveInfo> startList = packageManager.queryIntentServices(startintent, 0);

                log.debug("onReceive UscBroadcastReciever: " + startList.size());

                for (ResolveInfo resolveInfo : startList) {
                    try {
                        log.debug("starting " + resolveInfo.serviceInfo.packageName);
                        Intent startServiceIntent = new Intent();
                        startServiceIntent.setClassName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name);

                        // If both force keys are set, the foreground key wins because it is
                        // checked first.
                        boolean forcefg = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_fg_" + resolveInfo.serviceInfo.packageName, false);
                        boolean forcebg = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_bg_" + resolveInfo.serviceInfo.packageName, false);

                        boolean fg = false;

                        if (forcefg) {
                            fg = true;
                        } else if (forcebg) {
                            fg = false;
                        } else {
                            // With neither key set, the API level decides: on API 25 fg stays
                            // false and startService is used, while on O (26) and above fg becomes
                            // true.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                fg = false;
                            } else {
                                fg = true;
                            }
                        }

                        // The extra holds the text "true" or "false", not a boolean, so a
                        // receiving service must read it as a string.
                        startServiceIntent.putExtra("fg", Boolean.toString(fg));

                        // The repeated SDK check means startForegroundService, which exists only
                        // from O, is never called below it; a forced foreground start on an older
                        // device sends "true" but uses startService.
                        if (fg && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            log.debug("starting fg " + resolveInfo.serviceInfo.packageName);
                            context.startForegroundService(startServiceIntent);
                        } else {
                            log.debug("starting bg " + resolveInfo.serviceInfo.packageName);
                            context.startService(startServiceIntent);
                        }

                    } catch (Exception e) {
                        // A failure for one service is logged and the loop goes on to the next.
                        log.error("", e);
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure, such as from init or the query, is logged here instead of leaving
            // onReceive.
            log.error("", e);
        }
    }

}
