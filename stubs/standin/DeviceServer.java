// Stand-in for the server and its devices, which can't be had: one small program on the JDK's
// HttpServer, on loopback, that answers transmit and resetDevicePwd as RemoteDeviceClient calls
// them. It holds the devices given to it, with their alarm outputs' on/off state in memory, and
// answers each transmit as that device, in AlarmOutputJNI's plain format.
// Start it with: java -cp target/classes standin.DeviceServer PORT SERIAL:KEY:OUTPUTS ...
package standin;

import com.hikvision.hikconnect.alarmoutput.AlarmOutputJNI;
import com.hikvision.hikconnect.sdk.pre.http.bean.device.HcNetTransmitReq;
import com.hikvision.hikconnect.sdk.pre.http.bean.device.HcNetTransmitResp;
import com.hikvision.hikconnect.sdk.util.XmlUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class DeviceServer {

  /** The server's resultCode for a serial it holds no device for. */
  public static final int UNKNOWN_DEVICE = 2000;
  /** The device's head result for a request with a wrong device key. */
  public static final int WRONG_KEY = 2;
  /**
   * The device's head result for a request it can't carry out, and the server's resultCode for a
   * transmit it can't read.
   */
  public static final int BAD_REQUEST = 3;

  private static final class Device {
    final String key;
    final int outputs;
    int onMask;

    Device(String key, int outputs) {
      this.key = key;
      this.outputs = outputs;
    }
  }

  private final Map<String, Device> devices = new HashMap<>();

  private DeviceServer() {
  }

  public static void main(String[] args) throws IOException {
    String[] devices = new String[args.length - 1];
    System.arraycopy(args, 1, devices, 0, devices.length);
    start(Integer.parseInt(args[0]), devices);
    System.out.println("Device server stand-in on port " + args[0]);
  }

  /** Starts the server on loopback; each device is SERIAL:KEY:OUTPUTS. */
  public static HttpServer start(int port, String... devices) throws IOException {
    DeviceServer server = new DeviceServer();
    for (String device : devices) {
      String[] parts = device.split(":");
      server.devices.put(parts[0], new Device(parts[1], Integer.parseInt(parts[2])));
    }
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/api/device/", server::handle);
    http.start();
    return http;
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    Map<String, String> form = new HashMap<>();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    for (String pair : body.split("&")) {
      String[] nameValue = pair.split("=", 2);
      if (nameValue.length == 2) {
        form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
      }
    }
    Device device = devices.get(form.get("deviceSerial"));
    String reply;
    if (device == null) {
      reply = "{\"resultCode\":" + UNKNOWN_DEVICE + ",\"resultDes\":\"no such device\"}";
    } else if (exchange.getRequestURI().getPath().endsWith("/transmit")) {
      try {
        HcNetTransmitReq request = XmlUtils.fromXml(form.get("data"), HcNetTransmitReq.class);
        byte[] answer = answer(device, new String(Base64.getMimeDecoder().decode(request.content),
          StandardCharsets.UTF_8).split("\n"));
        HcNetTransmitResp resp = new HcNetTransmitResp();
        resp.content = Base64.getEncoder().encodeToString(answer);
        reply = "{\"resultCode\":0,\"data\":\"" + jsonEscape(XmlUtils.toXml(resp)) + "\"}";
      } catch (Exception e) {
        reply = "{\"resultCode\":" + BAD_REQUEST + ",\"resultDes\":\"" + jsonEscape(e.toString()) + "\"}";
      }
    } else {
      reply = "{\"resultCode\":0}";
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The device's reply to one request: its lines are command, key, then the arguments. */
  private static byte[] answer(Device device, String[] request) {
    String reply;
    int port = request.length == 4 ? Integer.parseInt(request[2]) : -1;
    if (request.length < 2 || !request[1].equals(device.key)) {
      reply = String.valueOf(WRONG_KEY);
    } else if (request[0].equals(AlarmOutputJNI.GET_ABILITY)) {
      reply = "1\n<?xml version=\"1.0\" encoding=\"UTF-8\"?><AlarmOutAbility><AlarmOutPortNum>"
        + device.outputs + "</AlarmOutPortNum></AlarmOutAbility>";
    } else if (request[0].equals(AlarmOutputJNI.GET_ALARM_OUTPUT)) {
      reply = "1\n" + device.onMask;
    } else if (request[0].equals(AlarmOutputJNI.SET_ALARM_OUTPUT) && port >= 0 && port < device.outputs) {
      int bit = 1 << port;
      device.onMask = request[3].equals("1") ? device.onMask | bit : device.onMask & ~bit;
      reply = "1";
    } else {
      reply = String.valueOf(BAD_REQUEST);
    }
    return reply.getBytes(StandardCharsets.UTF_8);
  }

  private static String jsonEscape(String text) {
    StringBuilder escaped = new StringBuilder();
    for (char c : text.toCharArray()) {
      if (c == '"' || c == '\\') {
        escaped.append('\\').append(c);
      } else if (c < 0x20) {
        escaped.append(String.format("\\u%04x", (int) c));
      } else {
        escaped.append(c);
      }
    }
    return escaped.toString();
  }
}
