/*
 * initDbSession opens or creates device.db in private mode through the held context and wraps it
 * in a DbSession. getDbSession returns that session, or null if initDbSession has not run.
 */
package unnamed;

import android.content.Context;

import com.ys.ezdatasource.BaseRepository;
import com.ys.ezdatasource.db.DbSession;

/** Opens a session on the application's device database for one request of a repository. */
public class DbSessionHelper {

  /**
   * DeviceRepositoryLocalTest opens this same name to count rows, so both must refer to the same
   * file.
   */
  public static final String DATABASE_NAME = "device.db";

  private DbSession dbSession;

  public DbSessionHelper(BaseRepository repository) {
  }

  public void initDbSession() {
    dbSession = new DbSession(AppContextHolder.getInstance().context
      .openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null));
  }

  public DbSession getDbSession() {
    return dbSession;
  }
}
