/*
 * RemoteDeviceClient's transmit fills data from the reply's data field, or an empty string when
 * that field is missing.
 */
package com.hikvision.hikconnect.sdk.pre.http.bean.device;

/** The server's reply to a transmit; data holds the HcNetTransmitResp XML. */
public class TransmissionResp {

  public String data;
}
