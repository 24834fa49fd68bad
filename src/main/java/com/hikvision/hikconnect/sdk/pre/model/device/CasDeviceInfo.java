/*
 * The serial is the only column, so saving the same serial again keeps one row, as
 * DeviceRepositoryLocalTest checks.
 */
package com.hikvision.hikconnect.sdk.pre.model.device;

import com.ys.ezdatasource.db.PrimaryKey;

/** A device's stored CAS information, one row per device serial. */
public class CasDeviceInfo {

  @PrimaryKey
  public String deviceSerial;
}
