// Stand-in for the maker's data-request library: the base of a request. Async work runs on one
// shared executor and its result is posted to the main looper.
package com.ys.ezdatasource;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@SuppressWarnings("rawtypes")
public abstract class BaseDataRequest implements DataRequest {

  private static final Executor EXECUTOR = Executors.newCachedThreadPool();

  protected final Executor mExecutor = EXECUTOR;

  public Object rawLocal(Object param) throws Throwable {
    return null;
  }

  public Object rawRemote(Object param) throws Throwable {
    return null;
  }

  /** Runs rawRemote, rethrowing what it throws as the caller's own exception type. */
  @SuppressWarnings("unchecked")
  public <X extends Throwable> Object remote() throws X {
    try {
      return rawRemote(null);
    } catch (Throwable e) {
      throw (X) e;
    }
  }

  protected Object wrap(Object value) {
    return value;
  }

  protected void runOnUiThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
