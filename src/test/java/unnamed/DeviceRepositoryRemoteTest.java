/*
 * Runs DeviceRepository's server requests against DeviceServer on loopback, using the port from
 * device_server_url. The server holds one device, DS1, with key key1 and three alarm outputs, and
 * it is started before and stopped after each test. The tests check the output listing, that a
 * later read sees changes made by setAlarmOutput, and that a wrong device key gives
 * HCNetSDKException with the device's code. They also check that an unknown device gives
 * YSNetSDKException with UNKNOWN_DEVICE, and that no server gives NO_ANSWER.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static unnamed.DeviceRepositoryLocalTest.awaitOnMainThread;

import android.net.Uri;
import android.os.Looper;

import com.hikvision.hikconnect.sdk.exception.HCNetSDKException;
import com.hikvision.hikconnect.sdk.pre.model.device.DeviceAlarmOutputInfo;
import com.hikvision.hikconnect.sdk.restful.exception.YSNetSDKException;
import com.sun.net.httpserver.HttpServer;
import com.ys.ezdatasource.AsyncFlowListener;
import com.ys.ezdatasource.AsyncListener;
import com.ys.ezdatasource.From;
import com.ys.ezdatasource.Null;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.DeviceServer;

/** The remote requests against the server and device stand-in, at the address the app is set to. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRepositoryRemoteTest {

  private HttpServer server;

  @Before
  public void startServer() throws Exception {
    AppContextHolder.getInstance().context = RuntimeEnvironment.getApplication();
    // Only the port is taken from the URL; DeviceServer always binds to loopback, so the URL's
    // host must resolve there for requests to connect.
    int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.device_server_url)).getPort();
    // The spec is SERIAL:KEY:OUTPUTS, so DS1 has key key1 and outputs 0 to 2, all off at start.
    server = DeviceServer.start(port, "DS1:key1:3");
  }

  @After
  public void stopServer() {
    // Frees the port for the next test's server; a delay of 0 does not wait for open exchanges to
    // finish.
    server.stop(0);
  }

  /**
   * Writes one "outputNo name enabled;" entry per output, for example "0 Alarm Output 1 false;",
   * so order and every field are compared in one assertion.
   */
  private static String describe(ArrayList<DeviceAlarmOutputInfo> outputs) {
    StringBuilder text = new StringBuilder();
    for (DeviceAlarmOutputInfo output : outputs) {
      text.append(output.outputNo).append(' ').append(output.name).append(' ').append(output.enabled).append(';');
    }
    return text.toString();
  }

  @Test
  public void alarmOutputsListEachPortInOrder() throws Exception {
    // None of the three outputs is on yet: names count from 1 while outputNo counts from 0.
    assertEquals("0 Alarm Output 1 false;1 Alarm Output 2 false;2 Alarm Output 3 false;",
        describe(DeviceRepository.getAlarmOutputs("DS1", "key1").get()));
  }

  @Test
  public void alarmOutputSetIsSeenByGetAlarmOutputs() throws Exception {
    // Port 0 on, then port 2 on, then port 0 off takes the device's mask from 1 to 5 to 4, so only
    // bit 2, "Alarm Output 3", reads true.
    assertSame(Null.INSTANCE, DeviceRepository.setAlarmOutput("DS1", 0, true, "key1").get());
    DeviceRepository.setAlarmOutput("DS1", 2, true, "key1").get();
    DeviceRepository.setAlarmOutput("DS1", 0, false, "key1").get();
    AtomicReference<String> delivered = new AtomicReference<>();

    // Any onLocal call would make awaitOnMainThread return "local" and fail, so this checks that
    // the outputs arrive only as a remote result, on the main thread.
    DeviceRepository.getAlarmOutputs("DS1", "key1").asyncGet(
        new AsyncFlowListener<ArrayList<DeviceAlarmOutputInfo>, Exception>() {
          @Override
          public void onLocal(ArrayList<DeviceAlarmOutputInfo> result) {
            delivered.set("local");
          }

          @Override
          public void onRemote(ArrayList<DeviceAlarmOutputInfo> result) {
            delivered.set(describe(result) + (Looper.myLooper() == Looper.getMainLooper()));
          }

          @Override
          public void onError(Exception error) {
            delivered.set(error.toString());
          }
        });

    assertEquals("0 Alarm Output 1 false;1 Alarm Output 2 false;2 Alarm Output 3 true;true",
        awaitOnMainThread(delivered));
  }

  @Test
  public void alarmOutputsWithWrongDeviceKeyThrowDeviceError() throws Exception {
    try {
      // The server still answers resultCode 0 here; the wrong key shows only in the device's head
      // result, which must surface as HCNetSDKException.
      DeviceRepository.getAlarmOutputs("DS1", "wrong").get();
      fail();
    } catch (HCNetSDKException e) {
      // The device's head result, WRONG_KEY (2), is passed on unchanged as the error code.
      assertEquals(DeviceServer.WRONG_KEY, e.getErrorCode());
    }
  }

  @Test
  public void devicePasswordReset() throws Exception {
    assertSame(Null.INSTANCE, DeviceRepository.resetDevicePassword("DS1").get());
  }

  @Test
  public void unknownSerialReachesOnError() throws Exception {
    AtomicReference<Object> delivered = new AtomicReference<>();

    // For an unknown serial the server answers resultCode 2000 (UNKNOWN_DEVICE), which must reach
    // onError as the error code.
    DeviceRepository.resetDevicePassword("NONE").asyncGet(new AsyncListener<Null, YSNetSDKException>() {
      @Override
      public void onResult(Null result, From from) {
        delivered.set(result);
      }

      @Override
      public void onError(YSNetSDKException error) {
        delivered.set(error.getErrorCode());
      }
    });

    // delivered holds an Object so that either onResult's Null or onError's Integer code ends the
    // wait; only the Integer passes the assertion.
    assertEquals(DeviceServer.UNKNOWN_DEVICE, awaitOnMainThread(delivered));
  }

  @Test
  public void noServerAnsweringThrowsServerError() throws Exception {
    // With the server stopped the connection fails with IOException, which RemoteDeviceClient
    // reports as NO_ANSWER (-1).
    server.stop(0);
    try {
      DeviceRepository.resetDevicePassword("DS1").get();
      fail();
    } catch (YSNetSDKException e) {
      assertEquals(RemoteDeviceClient.NO_ANSWER, e.getErrorCode());
    }
  }
}
