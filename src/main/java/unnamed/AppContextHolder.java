/*
 * A single shared instance whose context field starts out null. DbSessionHelper and
 * RemoteDeviceClient dereference it, so they throw NullPointerException until the app sets it.
 */
package unnamed;

import android.content.Context;

/** Holds the application context, which the app hands in before it makes any request. */
public class AppContextHolder {

  private static final AppContextHolder INSTANCE = new AppContextHolder();

  public Context context;

  public static AppContextHolder getInstance() {
    return INSTANCE;
  }
}
