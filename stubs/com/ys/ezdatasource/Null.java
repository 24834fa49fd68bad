// Stand-in for the maker's data-request library: the result of a request that gives no value.
package com.ys.ezdatasource;

public final class Null {

  public static final Null INSTANCE = new Null();

  private Null() {
  }
}
