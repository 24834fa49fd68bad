// Stand-in for the maker's data-request library: the base of a repository that builds requests.
package com.ys.ezdatasource;

public abstract class BaseRepository {

  protected BaseRepository() {
  }
}
