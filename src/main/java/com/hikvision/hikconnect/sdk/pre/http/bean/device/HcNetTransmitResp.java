/*
 * XmlUtils.toXml leaves a null content out of the XML, and fromXml leaves content null when the
 * element is absent.
 */
package com.hikvision.hikconnect.sdk.pre.http.bean.device;

/** The XML the server relays back from a transmit: the device reply, Base64 encoded. */
public class HcNetTransmitResp {

  public String content;
}
