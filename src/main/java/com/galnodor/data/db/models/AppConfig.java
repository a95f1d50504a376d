/*
 * One row of device settings that Room maps to app_config. Room writes the public fields directly
 * and reaches the private ones through their getter and setter pairs.
 */
package com.galnodor.data.db.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * The app settings kept on the device (a single row, see ConfigManager).
 */
@Entity(tableName = "app_config")
public class AppConfig {

    // Public: Room reads and writes these as fields.
    @PrimaryKey(autoGenerate = true)
    public int id;
    public boolean showPayInAppNotice;
    /**
     * Room reaches these private fields only through the matching getter and setter below, so each
     * field needs both.
     */
    private String payInApp;
    private String clientCPF;

    public AppConfig() {
    }

    public boolean showPayInAppNotice() {
        return showPayInAppNotice;
    }

    public void setShowPayInAppNotice(boolean showPayInAppNotice) {
        this.showPayInAppNotice = showPayInAppNotice;
    }

    public String getPayInApp() {
        return payInApp;
    }

    public void setPayInApp(String payInApp) {
        this.payInApp = payInApp;
    }

    public String getClientCPF() {
        return clientCPF;
    }

    public void setClientCPF(String clientCPF) {
        this.clientCPF = clientCPF;
    }
}
