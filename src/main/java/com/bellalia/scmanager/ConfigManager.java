/*
 * Holds one eagerly created shared instance; its context stays null until init is called, and get
 * never triggers that call.
 */
package com.bellalia.scmanager;

import android.content.Context;

public class ConfigManager {

    static ConfigManager instance = new ConfigManager();

    Context context;

    public static ConfigManager get() {
        return instance;
    }

    // Keeps the application context for the app's configuration.
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }
}
