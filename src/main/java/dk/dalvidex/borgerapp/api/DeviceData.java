/*
 * Holds DeviceInfo, the platform and OS version strings that the request bodies embed.
 */
package dk.dalvidex.borgerapp.api;

import com.google.gson.annotations.SerializedName;

public final class DeviceData {

    public final static class DeviceInfo {
        @SerializedName("Platform")
        public String platform;

        @SerializedName("OSVersion")
        public String osVersion;
    }
}
