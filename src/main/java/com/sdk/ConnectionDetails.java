package com.sdk;

import java.io.Serializable;

/**
 * Plain holder for connection settings. Setters store values as given, with no validation.
 */
public class ConnectionDetails  implements Serializable {

    /**
     * BearerIn may be specified to:
     * - BEARER_ETHERNET: Ethernet access.
     * - BEARER_WIFI: WiFi access.
     * - BEARER_RS485: serial 485 access.
     */

    public static final String BEARER_ETHERNET = "01";
    /**
     * Bearer codes are two-character strings. Codes 04 and 05 are defined further down in the same
     * code space.
     */
    public static final String BEARER_WIFI = "02";
    public static final String BEARER_RS485 = "03";
    private String bearer;
    private String hostName;
    private int portNumber;
    private int mode;


    public String getBearer() {
        return bearer;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return portNumber;
    }

    /**
     * Sets the <code>Bearer</code>
     * @param BearerIn set to {@value #BEARER_ETHERNET} for Ethernet ,{@value #BEARER_WIFI} for WiFi , {@value #BEARER_RS485} for RS485
     */
    public void setBearer(String BearerIn) {
        bearer = BearerIn;
    }

    /**
     * Sets the<code>TCP Server Host Name</code> to connect to
     * @param HostIn Name of the host
     */
    public void setHostName(String HostIn) {
        hostName = HostIn;
    }

    /**
     * Sets the <code>TCP Server Port Number</code> to connect to
     * @param PortIn  port number
     */
    public void setPort(int PortIn) {
        portNumber = PortIn;
    }

    /**
     * Continues the bearer codes 01 to 03 declared above.
     */
    public static final String BEARER_MQTT_OVER_ETHERNET = "04";
    public static final String BEARER_MQTT_TLS_OVER_ETHERNET = "05";

}
