/*
 * The key column joins serial and channel, which gives one row per device channel: DS1 with
 * channel 2 gives the key "DS1_2".
 */
package com.hikvision.hikconnect.sdk.pre.model.device;

import com.ys.ezdatasource.db.PrimaryKey;

/** A channel's stored noise cancelling level, one row per device serial and channel. */
public class NoiseCancellingInfo {

  @PrimaryKey
  public String key;

  public String deviceSerial;

  public int channelNo;

  public int level;

  public int getLevel() {
    return level;
  }

  /**
   * Reads the fields as they are at the call, so call it again after changing deviceSerial or
   * channelNo; a null serial gives "null_1".
   */
  public void generateKey() {
    key = deviceSerial + "_" + channelNo;
  }
}
