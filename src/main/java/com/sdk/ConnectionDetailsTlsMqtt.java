package com.sdk;

import java.security.cert.Certificate;

public class ConnectionDetailsTlsMqtt extends ConnectionDetailsMqtt {

    /**
     * Not transient, so the certificate is serialized together with the connection details.
     */
    private Certificate certificate;

    /**
     * Sets the MQTT Server Certificate
     * @param certificate
     */
    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    /**
     *
     * @return the MQTT Server Certificate
     */
    public Certificate getCertificate() {
        return certificate;
    }
}
