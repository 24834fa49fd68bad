/*
 * Builds server calls and runs each one synchronously over HttpURLConnection. DeviceApi creates
 * one Call per endpoint with its form fields. Call.execute URL-encodes and posts the form, reads
 * the whole body as JSON, and turns I/O or JSON failures into YSNetSDKException with NO_ANSWER. A
 * nonzero resultCode becomes a YSNetSDKException carrying that code and resultDes, and only after
 * both checks does the endpoint's parse see the reply. AppContextHolder must hold a context before
 * construction, because the server address is read from a string resource at that point.
 */
package unnamed;

import com.hikvision.hikconnect.sdk.pre.http.bean.device.TransmissionResp;
import com.hikvision.hikconnect.sdk.restful.exception.YSNetSDKException;
import com.ys.ezdatasource.BaseRepository;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The server's device API for one request of a repository, at the address in the
 * device_server_url string. Each call posts a form and reads a JSON reply whose resultCode is 0
 * on success.
 */
public class RemoteDeviceClient {

  /** The error code of a YSNetSDKException when no server answered or its reply was unreadable. */
  public static final int NO_ANSWER = -1;

  /**
   * Bound once, at construction, to the address read from the resource at that time.
   */
  public final DeviceApi api;

  public RemoteDeviceClient(BaseRepository repository) {
    api = new DeviceApi(AppContextHolder.getInstance().context.getString(R.string.device_server_url));
  }

  public static class DeviceApi {

    /**
     * Paths that begin with a slash are appended directly, so a trailing slash here would produce
     * a double slash in every URL.
     */
    private final String serverUrl;

    DeviceApi(String serverUrl) {
      this.serverUrl = serverUrl;
    }

    /** Relays body to the device; the reply's data is the device's answer as XML. */
    public Call<TransmissionResp> transmit(String deviceSerial, String body, int cmd) {
      // Posts deviceSerial, data (the body) and cmd as decimal text; parse keeps only the reply's
      // data, which is "" when the field is missing.
      return new Call<TransmissionResp>(serverUrl + "/api/device/transmit",
          "deviceSerial", deviceSerial, "data", body, "cmd", String.valueOf(cmd)) {
        @Override
        protected TransmissionResp parse(JSONObject reply) {
          TransmissionResp resp = new TransmissionResp();
          resp.data = reply.optString("data");
          return resp;
        }
      };
    }

    public Call<JSONObject> resetDevicePwd(String deviceSerial) {
      // Returns the whole reply JSON, which execute has already checked has resultCode 0.
      return new Call<JSONObject>(serverUrl + "/api/device/resetDevicePwd",
          "deviceSerial", deviceSerial) {
        @Override
        protected JSONObject parse(JSONObject reply) {
          return reply;
        }
      };
    }
  }

  public abstract static class Call<T> {

    private final String url;
    /**
     * Names and values alternate, so the length must be even: with an odd length, execute throws
     * ArrayIndexOutOfBoundsException when it reads the value for the last name.
     */
    private final String[] form;

    /** form holds the posted fields' names and values, in turn. */
    Call(String url, String... form) {
      this.url = url;
      this.form = form;
    }

    /**
     * Called only after the reply has passed the resultCode check, so implementations need not
     * check it again.
     */
    protected abstract T parse(JSONObject reply);

    public T execute() throws YSNetSDKException {
      JSONObject reply;
      try {
        StringBuilder body = new StringBuilder();
        // Only the values are URL-encoded and the names are appended as they are: deviceSerial "A
        // B" and cmd 5 give "deviceSerial=A+B&cmd=5".
        for (int i = 0; i < form.length; i += 2) {
          body.append(i == 0 ? "" : "&").append(form[i]).append('=')
            .append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        // Must be set before getOutputStream so that the connection sends a request body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the stream completes the request body before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // getInputStream throws IOException for an HTTP error status, which the catch below
        // reports as NO_ANSWER.
        try (InputStream in = connection.getInputStream()) {
          byte[] buffer = new byte[4096];
          // read blocks until at least one byte arrives or the stream ends (-1), so the loop stops
          // only at end of stream.
          for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
          }
        }
        // A body that is not a JSON object, such as an HTML error page, throws JSONException and
        // is also reported as NO_ANSWER.
        reply = new JSONObject(text.toString("UTF-8"));
      } catch (IOException | JSONException e) {
        throw new YSNetSDKException(e.toString(), NO_ANSWER);
      }
      // A reply without a resultCode counts as a failure with code NO_ANSWER, not as success.
      int resultCode = reply.optInt("resultCode", NO_ANSWER);
      if (resultCode != 0) {
        // resultDes becomes the message, or "" when it is missing; for example, resultCode 2000
        // with "no such device" for an unknown serial.
        throw new YSNetSDKException(reply.optString("resultDes"), resultCode);
      }
      return parse(reply);
    }
  }
}
