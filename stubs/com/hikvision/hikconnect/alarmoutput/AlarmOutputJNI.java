// Stand-in for the alarm output native library, which can't be had: a pure-Java replacement that
// builds device requests and reads device replies in a plain text format of its own, the one the
// device stand-in (standin.DeviceServer) speaks. A request is lines: command, device key, then
// its arguments. A reply is lines: head result (1 is success), then its body.
package com.hikvision.hikconnect.alarmoutput;

import java.nio.charset.StandardCharsets;

public final class AlarmOutputJNI {

  public static final String GET_ABILITY = "GetAbility";
  public static final String GET_ALARM_OUTPUT = "GetAlarmOutput";
  public static final String SET_ALARM_OUTPUT = "SetAlarmOutput";

  private AlarmOutputJNI() {
  }

  public static byte[] createGetAbilityReq(String deviceKey) {
    return lines(GET_ABILITY, deviceKey);
  }

  public static byte[] createGetAlarmOutputReq(String deviceKey) {
    return lines(GET_ALARM_OUTPUT, deviceKey);
  }

  public static byte[] createSetAlarmOutputReq(String deviceKey, int outputNo, int enable) {
    return lines(SET_ALARM_OUTPUT, deviceKey, String.valueOf(outputNo), String.valueOf(enable));
  }

  public static int analyzeHeadResp(byte[] reply) {
    return Integer.parseInt(split(reply)[0]);
  }

  /** The bit mask of the outputs that are on, port 0 in the lowest bit. */
  public static int analyzeGetAlarmOutputResp(byte[] reply) {
    return Integer.parseInt(split(reply)[1]);
  }

  private static byte[] lines(String... lines) {
    return String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
  }

  private static String[] split(byte[] reply) {
    return new String(reply, StandardCharsets.UTF_8).split("\n", 2);
  }
}
