/*
 * Supplies a TLS-capable MQTT client by reading a CA certificate from the connection details; each
 * reconnect in the parent session then builds its client through the overridden factory method
 * using that certificate.
 */
package com.sdk;

import com.valradex.MQTTsClient;

import java.security.cert.Certificate;

//extend the IoStreamMQTT by adding a CA certificate for TLS
public class IoStreamTlsMQTT extends IoStreamMQTT{
  private Certificate ca;
  public IoStreamTlsMQTT(ConnectionDetails connectionDetails, int mode) throws IoStreamException {
    super(connectionDetails, mode);
    
    // The parent constructor only checks for MQTT details, so details that lack the TLS
    // certificate are rejected here with code 2.
    if(!(connectionDetails instanceof ConnectionDetailsTlsMqtt))
    {
      IoStreamException e = new IoStreamException(2);
      throw e;
    }
    this.ca = ((ConnectionDetailsTlsMqtt)connectionDetails).getCertificate();
  }
  
  @Override
  protected void renewMqttClientInstance()
  {
      this.setMqttClient(new MQTTsClient(this.ca));
  }
}
