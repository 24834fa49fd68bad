// Stand-in for the maker's data-request library: receives an async result on the main thread.
package com.ys.ezdatasource;

public interface AsyncListener<T, E extends Throwable> {

  void onResult(T result, From from);

  void onError(E error);
}
