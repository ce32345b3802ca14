/*
 * Robolectric tests of how UscBroadcastReciever reacts to BOOT_COMPLETED. Two fake packages each
 * declare a BootService answering the com.bellalia.start_on_boot action. Each test writes default
 * shared preferences, triggers the receiver, and then drains the services it started into a
 * package-to-"fg"-extra map. That map is compared with the expected foreground or background
 * choice for each package.
 */
package com.bellalia.scmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UscBroadcastRecieverTest {

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void declareServices() {
        // Registering the intent filter as well as the service lets a query for that action
        // resolve both packages.
        for (String pkg : new String[] {"com.a", "com.b"}) {
            ComponentName service = new ComponentName(pkg, pkg + ".BootService");
            shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.bellalia.start_on_boot"));
        }
    }

    SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    // Sends BOOT_COMPLETED as Android does, to the receiver the manifest registers.
    Map<String, String> boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only queued until the main looper runs, so without idling started()
        // would find no services.
        shadowOf(Looper.getMainLooper()).idle();
        return started();
    }

    Map<String, String> started() {
        Map<String, String> started = new HashMap<>();
        // Each getNextStartedService call removes the intent it returns, so a later call sees only
        // newer starts; a missing "fg" extra maps to null.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            started.put(intent.getComponent().getPackageName(), intent.getStringExtra("fg"));
        return started;
    }

    @Test
    public void bootStartsEveryDeclaredServiceInTheForeground() {
        assertEquals(Map.of("com.a", "true", "com.b", "true"), boot());
    }

    @Test
    public void perPackageSettingsChooseBackgroundAndForceFgWins() {
        settings().putBoolean("force_bg_com.a", true)
                .putBoolean("force_bg_com.b", true).putBoolean("force_fg_com.b", true).commit();
        assertEquals(Map.of("com.a", "false", "com.b", "true"), boot());
    }

    @Test
    public void startAppsOnBootFalseStartsNothing() {
        settings().putBoolean("start_apps_on_boot", false).commit();
        assertEquals(Map.of(), boot());
    }

    @Test
    public void oneFailingStartOrPreOreoForceFgDoesNotStopTheNext() {
        // Refuses only the first foreground start, and below Oreo throws NoSuchMethodError for
        // every foreground start.
        ContextWrapper device = new ContextWrapper(app) {
            boolean failed;

            @Override
            public ComponentName startForegroundService(Intent service) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) throw new NoSuchMethodError();
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("start refused");
                }
                return super.startForegroundService(service);
            }
        };
        // onReceive is called directly so the receiver uses this wrapper's overrides; one refused
        // start and one accepted start leave exactly one service.
        new UscBroadcastReciever().onReceive(device, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, started().size());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        settings().putBoolean("force_fg_com.a", true).commit();
        new UscBroadcastReciever().onReceive(device, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The queue was drained at the earlier check, so only the second boot's starts appear:
        // com.a still records "true" despite the thrown error.
        assertEquals(Map.of("com.a", "true", "com.b", "false"), started());
    }
}
