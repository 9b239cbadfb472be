package com.sdk;

/**
 * Connection details of a device reached over TCP, on Ethernet or WiFi. The bearer is
 * BEARER_ETHERNET until it is set.
 */
public class ConnectionDetailsEthernet extends ConnectionDetails {

    public ConnectionDetailsEthernet() {
        setBearer(BEARER_ETHERNET);
    }
}
