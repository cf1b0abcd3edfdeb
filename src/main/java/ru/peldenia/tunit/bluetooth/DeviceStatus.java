/*
 * Holds the chip's mode, software version and FW mode as text. parseStatus fills the first three
 * from a status reply, and setFWMode stores the FW mode on its own.
 */
package ru.peldenia.tunit.bluetooth;

/**
 * The chip's last reported state. A status reply reads "Status MODE VERSION.SUBVERSION", for
 * example "Status spp 10.41"; numbers stay text and are read with Integer.valueOf.
 */
public class DeviceStatus {

    private String mode = "";
    private String softwareVersion = "";
    private String softwareSubversion = "";
    private String FWMode = "";

    /**
     * For "Status spp 10.41\0", the NULs are removed, the text is trimmed and split into [Status,
     * spp, 10.41], giving mode spp, version 10 and subversion 41. A reply with fewer than three
     * words, or with no dot in the version, throws ArrayIndexOutOfBoundsException.
     */
    public void parseStatus(String reply) {
        String[] parts = reply.replace("\0", "").trim().split(" ");
        mode = parts[1];
        String[] version = parts[2].split("\\.");
        softwareVersion = version[0];
        softwareSubversion = version[1];
    }

    public String getMode() {
        return mode;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getSoftwareSubversion() {
        return softwareSubversion;
    }

    public String getFWMode() {
        return FWMode;
    }

    public void setFWMode(String FWMode) {
        this.FWMode = FWMode;
    }
}
