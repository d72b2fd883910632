package com.zalvono.mybatis;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

/**
 * An interface used in object that are mapped to database tables with hybrid columns. The JSONColumnable objects will persist a JSON encoded string value
 * in a database column that holds all non-pojo fields of the object.
 */
public interface JSONColumnable {
  /**
   * Serializes all non-annotated JSON Column fields to a String for persisting to the database.
   *
   * @return JSON String representation of the non-JSONColumn annotated fields
   * @throws IllegalAccessException
   * @throws NoSuchFieldException
   * @throws JsonProcessingException
   */
  @JsonIgnore
  default String getDataToDatabase() throws IllegalAccessException, NoSuchFieldException, JsonProcessingException {
    // The @JsonIgnore above keeps this getter out of Jackson output. Otherwise writing the object
    // would call this method and embed its own JSON string.
    return JSONColumnService.getDataToDatabase(this);
  }

  /**
   * Deserializes the {@code dbString} JSON encoded String field from the database to the object.
   *
   * @param dbString the JSON encoded String from the database.
   * @throws NoSuchFieldException
   * @throws IllegalAccessException
   * @throws IOException
   */
  @JsonIgnore
  default void setDataFromDatabase(String dbString) throws NoSuchFieldException, IllegalAccessException, IOException {
    // Updates this instance in place: the "data" map contents and the internal column values are
    // replaced from dbString.
    JSONColumnService.setDataFromDatabase(this, dbString);
  }
}
