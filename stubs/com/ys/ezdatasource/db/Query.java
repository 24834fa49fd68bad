// Stand-in for the maker's data-request library: equalities that a Dao selects rows by.
package com.ys.ezdatasource.db;

import java.util.LinkedHashMap;
import java.util.Map;

public class Query {

  final Map<String, Object> equalities = new LinkedHashMap<>();

  public Query equalTo(String field, Object value) {
    equalities.put(field, value);
    return this;
  }
}
