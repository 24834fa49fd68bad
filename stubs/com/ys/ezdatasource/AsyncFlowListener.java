// Stand-in for the maker's data-request library: receives an async result on the main thread,
// told apart by where it came from.
package com.ys.ezdatasource;

public interface AsyncFlowListener<T, E extends Throwable> {

  void onLocal(T result);

  void onRemote(T result);

  void onError(E error);
}
