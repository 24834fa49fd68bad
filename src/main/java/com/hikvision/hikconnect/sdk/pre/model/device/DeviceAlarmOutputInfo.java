/*
 * Immutable value whose four fields are set once by the constructor. In the remote test outputNo
 * counts from 0 while the name counts from 1, so outputNo 0 is named "Alarm Output 1".
 */
package com.hikvision.hikconnect.sdk.pre.model.device;

/** One alarm output port of a device and whether it is on. */
public class DeviceAlarmOutputInfo {

  public final int outputNo;

  public final boolean supported;

  public final boolean enabled;

  public final String name;

  public DeviceAlarmOutputInfo(int outputNo, boolean supported, boolean enabled, String name) {
    this.outputNo = outputNo;
    this.supported = supported;
    this.enabled = enabled;
    this.name = name;
  }
}
