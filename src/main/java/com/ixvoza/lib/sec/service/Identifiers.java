/*
 * Immutable holder of four identifier strings. The constructor stores them as given, with no
 * checks or defaults, so any of them may be null, and each getter returns its field unchanged.
 */
package com.ixvoza.lib.sec.service;

/**
 * The device, install, SIM and roaming identifiers sent as headers with every request.
 */
public final class Identifiers {
    private final String deviceId;
    private final String installId;
    private final String simId;
    private final String simRoaming;

    public Identifiers(String deviceId, String installId, String simId, String simRoaming) {
        this.deviceId = deviceId;
        this.installId = installId;
        this.simId = simId;
        this.simRoaming = simRoaming;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getInstallId() {
        return installId;
    }

    public String getSimId() {
        return simId;
    }

    /** Null unless the device was roaming. */
    public String getSimRoaming() {
        return simRoaming;
    }
}
