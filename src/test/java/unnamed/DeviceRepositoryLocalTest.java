/*
 * Checks DeviceRepository's database requests under Robolectric: CAS info get, save, delete and
 * async get, and noise cancelling levels per channel. Each test first hands in the application
 * context, then drives requests through get, localRemote, remoteLocal or asyncGet. Results are
 * compared with row counts read directly from device.db. awaitOnMainThread is shared with
 * DeviceRepositoryRemoteTest for results that arrive through the main looper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.hikvision.hikconnect.sdk.pre.model.device.CasDeviceInfo;
import com.hikvision.hikconnect.sdk.pre.model.device.NoiseCancellingInfo;
import com.ys.ezdatasource.AsyncListener;
import com.ys.ezdatasource.From;
import com.ys.ezdatasource.Null;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeviceRepositoryLocalTest {

  @Before
  public void handInContext() {
    // Requests open device.db through this context, so it must be set before any test body runs.
    AppContextHolder.getInstance().context = RuntimeEnvironment.getApplication();
  }

  /** Runs the main looper until an async callback has set result, and returns it. */
  static <T> T awaitOnMainThread(AtomicReference<T> result) throws InterruptedException {
    // Polls up to 500 times at 10 ms, about five seconds in all. Idling the paused main looper
    // runs the callback the request posted there. On timeout it returns null, which makes the
    // caller's assertEquals fail.
    for (int i = 0; i < 500 && result.get() == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return result.get();
  }

  private static long rows(String table) {
    // Opens a separate connection to the file named by DbSessionHelper.DATABASE_NAME; table is the
    // model's simple class name, for example "CasDeviceInfo".
    SQLiteDatabase database = RuntimeEnvironment.getApplication()
        .openOrCreateDatabase(DbSessionHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
    try {
      return DatabaseUtils.queryNumEntries(database, table);
    } finally {
      // Closed in finally so that counting never leaves a connection open for the next test.
      database.close();
    }
  }

  private static CasDeviceInfo casDeviceInfo(String serial) {
    CasDeviceInfo info = new CasDeviceInfo();
    info.deviceSerial = serial;
    return info;
  }

  private static NoiseCancellingInfo noiseCancelling(String serial, int channelNo, int level) {
    NoiseCancellingInfo info = new NoiseCancellingInfo();
    info.deviceSerial = serial;
    info.channelNo = channelNo;
    info.level = level;
    return info;
  }

  @Test
  public void casDeviceInfoMissingRowGivesNull() throws Exception {
    // A serial that was never saved reads back as null rather than throwing.
    assertNull(DeviceRepository.getCasDeviceInfo("NONE").get());
  }

  @Test
  public void casDeviceInfoSavedTwiceKeepsOneRow() throws Exception {
    // A save returns the shared Null.INSTANCE rather than null, which is why assertSame is used.
    assertSame(Null.INSTANCE, DeviceRepository.saveCasDeviceInfo(casDeviceInfo("DS1")).get());
    // Saving the same serial a second time, through localRemote this time, must replace the row
    // rather than add one.
    DeviceRepository.saveCasDeviceInfo(casDeviceInfo("DS1")).localRemote();

    assertEquals(1, rows("CasDeviceInfo"));
    assertEquals("DS1", DeviceRepository.getCasDeviceInfo("DS1").remoteLocal().deviceSerial);
  }

  @Test
  public void casDeviceInfoDeletedAndMissingSerialIsNoError() throws Exception {
    DeviceRepository.saveCasDeviceInfo(casDeviceInfo("DS1")).get();
    DeviceRepository.saveCasDeviceInfo(casDeviceInfo("DS2")).get();

    assertSame(Null.INSTANCE, DeviceRepository.deleteCasDeviceInfo("DS1").get());
    // Deleting a serial that has no row still returns Null.INSTANCE instead of throwing.
    assertSame(Null.INSTANCE, DeviceRepository.deleteCasDeviceInfo("NONE").remoteLocal());

    // DS1 is gone while DS2 is untouched, so the delete matched only the given serial.
    assertNull(DeviceRepository.getCasDeviceInfo("DS1").get());
    assertEquals("DS2", DeviceRepository.getCasDeviceInfo("DS2").get().deviceSerial);
  }

  @Test
  public void casDeviceInfoAsyncGetDeliversOnMainThread() throws Exception {
    DeviceRepository.saveCasDeviceInfo(casDeviceInfo("DS1")).get();
    AtomicReference<String> delivered = new AtomicReference<>();

    // The callback runs later on the main looper, and both branches set delivered, so an error
    // also ends the wait and shows up in the failure message.
    DeviceRepository.getCasDeviceInfo("DS1").asyncGet(new AsyncListener<CasDeviceInfo, Exception>() {
      @Override
      public void onResult(CasDeviceInfo result, From from) {
        // Packs serial, source and thread check into one string, "DS1 LOCAL true" when all is
        // right, so a single assertion checks all three.
        delivered.set(result.deviceSerial + " " + from + " " + (Looper.myLooper() == Looper.getMainLooper()));
      }

      @Override
      public void onError(Exception error) {
        delivered.set(error.toString());
      }
    });

    assertEquals("DS1 LOCAL true", awaitOnMainThread(delivered));
  }

  @Test
  public void noiseCancellingLevelSavedPerSerialAndChannel() throws Exception {
    // Channel 1 is saved twice, 5 and then 0, so the table keeps two rows and the later level
    // wins.
    DeviceRepository.saveNoiseCancelling(noiseCancelling("DS1", 1, 5)).get();
    DeviceRepository.saveNoiseCancelling(noiseCancelling("DS1", 2, 1)).get();
    DeviceRepository.saveNoiseCancelling(noiseCancelling("DS1", 1, 0)).get();

    assertEquals(2, rows("NoiseCancellingInfo"));
    // Level 0 reads back as 0, so zero is not treated as a missing value.
    assertEquals(Integer.valueOf(0), DeviceRepository.getNoiseCancellingLevel("DS1", 1).get());
    assertEquals(Integer.valueOf(1), DeviceRepository.getNoiseCancellingLevel("DS1", 2).localRemote());
  }

  @Test
  public void noiseCancellingLevelDefaultsToThree() throws Exception {
    // A stored -1 reads back as 3, the same as channel 2, which was never saved.
    DeviceRepository.saveNoiseCancelling(noiseCancelling("DS1", 1, -1)).get();

    assertEquals(Integer.valueOf(3), DeviceRepository.getNoiseCancellingLevel("DS1", 1).get());
    assertEquals(Integer.valueOf(3), DeviceRepository.getNoiseCancellingLevel("DS1", 2).get());
  }
}
