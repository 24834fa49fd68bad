/*
 * Runs each DeviceRepository request once and prints the results. It stores, reads and deletes a
 * CAS row, saves a noise cancelling level for channel 1 and reads channels 1 and 2, switches an
 * alarm output on, lists the outputs, and then resets the device password. The database steps use
 * Robolectric's application. The server steps need DeviceServer listening at device_server_url and
 * holding device DEMO1 with key demo-key; otherwise they throw YSNetSDKException.
 */
package unnamed;

import com.hikvision.hikconnect.sdk.pre.model.device.CasDeviceInfo;
import com.hikvision.hikconnect.sdk.pre.model.device.DeviceAlarmOutputInfo;
import com.hikvision.hikconnect.sdk.pre.model.device.NoiseCancellingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: the app hands in its context and calls each request, against the server stand-in
 * started with device DEMO1:demo-key:4 (see README). Run with
 * mvn test -Dtest=DeviceRepositoryExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRepositoryExample {

  @Test
  public void run() throws Exception {
    // Must come first, because both the database and the server client read the context from
    // AppContextHolder.
    AppContextHolder.getInstance().context = RuntimeEnvironment.getApplication();

    CasDeviceInfo casDeviceInfo = new CasDeviceInfo();
    casDeviceInfo.deviceSerial = "DEMO1";
    DeviceRepository.saveCasDeviceInfo(casDeviceInfo).get();
    System.out.println("stored CAS info: " + DeviceRepository.getCasDeviceInfo("DEMO1").get().deviceSerial);
    DeviceRepository.deleteCasDeviceInfo("DEMO1").get();
    // Prints null, because a missing serial reads back as null, as DeviceRepositoryLocalTest
    // checks.
    System.out.println("after delete: " + DeviceRepository.getCasDeviceInfo("DEMO1").get());

    NoiseCancellingInfo noiseCancelling = new NoiseCancellingInfo();
    noiseCancelling.deviceSerial = "DEMO1";
    noiseCancelling.channelNo = 1;
    noiseCancelling.level = 2;
    DeviceRepository.saveNoiseCancelling(noiseCancelling).get();
    // Channel 2 was never saved, so it prints the default level 3 that DeviceRepositoryLocalTest
    // expects.
    System.out.println("noise cancelling level, channel 1: " + DeviceRepository.getNoiseCancellingLevel("DEMO1", 1).get()
        + ", channel 2: " + DeviceRepository.getNoiseCancellingLevel("DEMO1", 2).get());

    // outputNo counts from 0, so output 1 is the second of the four ports and the listing prints
    // "Alarm Output 2: on" with the other three off.
    DeviceRepository.setAlarmOutput("DEMO1", 1, true, "demo-key").get();
    for (DeviceAlarmOutputInfo output : DeviceRepository.getAlarmOutputs("DEMO1", "demo-key").get()) {
      System.out.println(output.name + ": " + (output.enabled ? "on" : "off"));
    }
    DeviceRepository.resetDevicePassword("DEMO1").get();
    System.out.println("device password reset");
  }
}
