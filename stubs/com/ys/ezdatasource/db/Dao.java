// Stand-in for the maker's data-request library: stores one model class in its own SQLite table,
// made when missing, with a column per instance field, keyed by the field marked @PrimaryKey.
package com.ys.ezdatasource.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class Dao<T> {

  private final SQLiteDatabase database;
  private final Class<T> modelClass;
  private final String table;
  private final List<Field> fields = new ArrayList<>();
  private Field key;

  Dao(SQLiteDatabase database, Class<T> modelClass) {
    this.database = database;
    this.modelClass = modelClass;
    this.table = modelClass.getSimpleName();
    StringBuilder columns = new StringBuilder();
    for (Field field : modelClass.getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
        continue;
      }
      field.setAccessible(true);
      fields.add(field);
      columns.append(columns.length() == 0 ? "" : ", ").append(field.getName())
        .append(field.getType() == int.class ? " INTEGER" : " TEXT");
      if (field.isAnnotationPresent(PrimaryKey.class)) {
        key = field;
        columns.append(" PRIMARY KEY");
      }
    }
    database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
  }

  /** The first row whose columns equal all of the query's values, or null. */
  public T selectOne(Query query) {
    StringBuilder where = new StringBuilder();
    List<String> args = new ArrayList<>();
    for (String column : query.equalities.keySet()) {
      where.append(where.length() == 0 ? "" : " AND ").append(column).append(" = ?");
      args.add(String.valueOf(query.equalities.get(column)));
    }
    try (Cursor cursor = database.query(table, null, where.length() == 0 ? null : where.toString(),
        args.toArray(new String[0]), null, null, null, "1")) {
      if (!cursor.moveToFirst()) {
        return null;
      }
      T model = modelClass.getDeclaredConstructor().newInstance();
      for (Field field : fields) {
        int index = cursor.getColumnIndexOrThrow(field.getName());
        field.set(model, field.getType() == int.class ? cursor.getInt(index) : cursor.getString(index));
      }
      return model;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Inserts the model, or replaces the row with the same key. */
  public void insertOrUpdate(T model) {
    ContentValues values = new ContentValues();
    for (Field field : fields) {
      Object value = valueOf(field, model);
      if (value instanceof Integer) {
        values.put(field.getName(), (Integer) value);
      } else {
        values.put(field.getName(), value == null ? null : value.toString());
      }
    }
    database.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /** Deletes the model's row by its key; a null model deletes nothing. */
  public void delete(T model) {
    if (model != null) {
      database.delete(table, key.getName() + " = ?", new String[] {String.valueOf(valueOf(key, model))});
    }
  }

  private Object valueOf(Field field, T model) {
    try {
      return field.get(model);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
