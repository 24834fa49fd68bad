// Stand-in for the maker's data-request library: one connection to an SQLite database.
package com.ys.ezdatasource.db;

import android.database.sqlite.SQLiteDatabase;

public class DbSession {

  private final SQLiteDatabase database;

  public DbSession(SQLiteDatabase database) {
    this.database = database;
  }

  public <T> Dao<T> dao(Class<T> modelClass) {
    return new Dao<>(database, modelClass);
  }

  public void beginTransaction() {
    database.beginTransaction();
  }

  public void commit() {
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  public void rollback() {
    database.endTransaction();
  }

  public void release() {
    database.close();
  }
}
