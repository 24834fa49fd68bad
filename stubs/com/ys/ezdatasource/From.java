// Stand-in for the maker's data-request library: where a result came from.
package com.ys.ezdatasource;

public enum From {
  LOCAL,
  REMOTE
}
