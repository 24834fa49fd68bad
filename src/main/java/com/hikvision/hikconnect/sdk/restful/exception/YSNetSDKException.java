/*
 * errorCode is the reply's resultCode, or RemoteDeviceClient.NO_ANSWER (-1) when no readable reply
 * came back; getErrorCode returns it unchanged.
 */
package com.hikvision.hikconnect.sdk.restful.exception;

/** A server call that failed, carried with the server's error code. */
public class YSNetSDKException extends Exception {

  private final int errorCode;

  public YSNetSDKException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
