/*
 * Checked exception whose errorCode is fixed at construction and read back unchanged by
 * getErrorCode, as the remote test does to recognise a wrong device key.
 */
package com.hikvision.hikconnect.sdk.exception;

/** A device's own error, carried with the code the device answered. */
public class HCNetSDKException extends Exception {

  private final int errorCode;

  public HCNetSDKException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
