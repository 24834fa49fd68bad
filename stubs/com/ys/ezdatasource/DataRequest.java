// Stand-in for the maker's data-request library (not served by any registry): a request that a
// caller runs synchronously or asynchronously.
package com.ys.ezdatasource;

public interface DataRequest<T, E extends Throwable> {

  T get() throws E;

  T localRemote() throws E;

  T remoteLocal() throws E;

  void asyncGet(AsyncListener<T, E> listener);

  void asyncGet(AsyncFlowListener<T, E> listener);

  void asyncRemote(AsyncListener<T, E> listener);
}
