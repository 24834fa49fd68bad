/*
 * XmlUtils maps content to and from a content child element under an HcNetTransmitReq root.
 */
package com.hikvision.hikconnect.sdk.pre.http.bean.device;

/** The XML body of a transmit: the device request, Base64 encoded. */
public class HcNetTransmitReq {

  public String content;
}
