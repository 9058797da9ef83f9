/*
 * Passes power-save mode changes to native code. One shared instance owns one receiver, which
 * registerEventReceiver attaches to BaseApplication.s_instance and unregisterEventReceiver
 * detaches again. On each broadcast the receiver reads the current mode and forwards it.
 */
package com.powermanagement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melneria.utils.BaseApplication;

public class PowerManager {

    private static final PowerManager s_instance = new PowerManager();

    /**
     * The same receiver object must reach both registerReceiver and unregisterReceiver, which is
     * why it is one final field.
     */
    private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries no mode, so the mode is read from the system service each
            // time.
            android.os.PowerManager powerManager = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
            handlePowerSaveModeChanged(powerManager.isPowerSaveMode());
        }
    };

    public static PowerManager instance() {
        return s_instance;
    }

    /**
     * Receives power-save mode changes on the running activity until unregisterEventReceiver.
     */
    public void registerEventReceiver() {
        BaseApplication.s_instance.registerReceiver(m_receiver, new IntentFilter(android.os.PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
    }

    public void unregisterEventReceiver() {
        // Android throws IllegalArgumentException for a receiver that is not registered, so each
        // call must follow a registerEventReceiver.
        BaseApplication.s_instance.unregisterReceiver(m_receiver);
    }

    // Implemented in native code.
    native public static void handlePowerSaveModeChanged(boolean powerSaveMode);
}
