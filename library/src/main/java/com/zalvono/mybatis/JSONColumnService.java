package com.zalvono.mybatis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.zalvono.lang.ReflectionTools;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JSONColumnService {
  @Inject
  @Named("DatabaseObjectMapper")
  public static ObjectMapper objectMapper;

  /**
   * Serialize an object annotated with the JSONColumnable interface to JSON and all JSONColumn fields will be ignored
   * from the serialization process.
   *
   * @param object the object to serialize to a database JSON column
   * @return a String representing all non-JSONColumn annotated fields
   * @throws IllegalAccessException
   * @throws NoSuchFieldException
   * @throws JsonProcessingException
   */
  public static String getDataToDatabase(Object object) throws IllegalAccessException, NoSuchFieldException, JsonProcessingException {
    // The class must have a public field named "data" holding a Map. getField finds only public
    // fields, otherwise NoSuchFieldException is thrown.
    Map<String, Object> fromInstance = (Map<String, Object>) object.getClass().getField("data").get(object);
    Map<String, Object> forDatabase = new LinkedHashMap<>();
    forDatabase.put("data", fromInstance);
    // Each internal data column becomes a top-level key next to "data". LinkedHashMap keeps "data"
    // as the first key in the written JSON.
    List<Field> fields = ReflectionTools.internalDataColumns(object.getClass());
    for (Field field : fields) {
      Object value = field.get(object);
      forDatabase.put(field.getName(), value);
    }

    return objectMapper.writeValueAsString(forDatabase);
  }

  /**
   * Set the database JSON text field from the database to the object annotated with the JSONColumnable interface.
   *
   * @param object   the object that will have all non-JSONColumn annotated fields set from the JSON text parameter.
   * @param dbString the JSON text from the database.
   * @throws NoSuchFieldException
   * @throws IllegalAccessException
   * @throws IOException
   */
  public static void setDataFromDatabase(Object object, String dbString) throws NoSuchFieldException, IllegalAccessException, IOException {
    // The stored JSON is read into a new instance of the same class, and its values are then
    // copied field by field into the given object.
    ObjectReader objectReader = objectMapper.readerFor(object.getClass());

    Object result = objectReader.readValue(dbString);
    List<Field> fields = ReflectionTools.internalDataColumns(object.getClass());
    for (Field field : fields) {
      // Final fields can't be set, so Map and Collection values are copied into the existing instances instead
      if ((field.getModifiers() & Modifier.FINAL) == Modifier.FINAL) {
        if (Map.class.isAssignableFrom(field.getType())) {
          Map<Object, Object> sourceMap = (Map<Object, Object>) result.getClass().getField(field.getName()).get(result);
          Map<Object, Object> targetMap = (Map<Object, Object>) field.get(object);

          // Entries already in the target map are kept unless the JSON holds the same key. The
          // final map is merged into, not replaced.
          targetMap.putAll(sourceMap);
        } else if (Collection.class.isAssignableFrom(field.getType())) {
          Collection<Object> sourceCollection = (Collection<Object>) result.getClass().getField(field.getName()).get(result);
          Collection<Object> targetCollection = (Collection<Object>) field.get(object);

          targetCollection.addAll(sourceCollection);
        }
      } else {
        field.set(object, result.getClass().getField(field.getName()).get(result));
      }

    }
    // Unlike the final maps above, "data" is cleared first, so it ends up holding exactly the
    // stored entries and nothing left over from before.
    Map<String, Object> fromInstance = (Map<String, Object>) object.getClass().getField("data").get(object);
    fromInstance.clear();
    fromInstance.putAll((Map<String, Object>) result.getClass().getField("data").get(result));
  }

}
