package com.sdk;

/**
 * Adds MQTT session settings. The class is Serializable through ConnectionDetails and no field is
 * transient, so username and password are serialized with the object.
 */
public class ConnectionDetailsMqtt extends ConnectionDetails {
    private int keepAliveTime;
    private String clientId;
    private String username;
    private String password;
    private String deviceId;

    /**
     * Get deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Get Keep Alive Time
     * @return Keep Alive Time in seconds
     */
    public int getKeepAliveTime() {
        return keepAliveTime;
    }

    /**
     * Get Client Id
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Get user name
     */

    public String getUserName() {
        return username;
    }

    /**
     * Get password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the <code>Client Id</code>
     * @param clientIdInput The client Id
     */
    public void setClientId(String clientIdInput) {
        clientId = clientIdInput;
    }

    /**
     * Sets the <code>Username</code>
     */
    public void setUserName(String uName) {
        username = uName;
    }

    /**
     * Sets the <code>Password</code>
     */
    public void setPassword(String passwordIn) {
        password = passwordIn;
    }


    /**
     * Sets the <code>DeviceID</code>
     * @param deviceIdentifier the DeviceId
     */
    public void setDeviceId(String deviceIdentifier) {
        deviceId = deviceIdentifier;
    }

    /**
     * Sets the <code>Keep Alive Time</code> in seconds
     * @param time time in seconds
     */
    public void setKeepAliveTime(int time) {
        // Stored without a range check. A zero or negative value is kept as given.
        keepAliveTime = time;
    }
}
