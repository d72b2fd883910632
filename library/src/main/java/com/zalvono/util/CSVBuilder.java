package com.zalvono.util;

/**
 * A CSV builder that makes it easy to create Strings of CSV data.
 */
public class CSVBuilder {
  private final StringBuilder builder;

  private int headerCount = 0;

  /**
   * Creates a new CSV Builder.
   *
   * @param builder the builder that will be updated.
   */
  public CSVBuilder(StringBuilder builder) {
    this.builder = builder;
  }

  /**
   * Info lines are written raw, without quoting or escaping, and need no header first.
   */
  public CSVBuilder addInfoLine(String info) {
    builder.append(info).append('\n');
    return this;
  }

  /**
   * Adds an empty line to the CSV.
   */
  public CSVBuilder emptyLine() {
    builder.append('\n');
    return this;
  }

  /**
   * Adds the header including the column names. The number of headers determines how many columns that each row of the
   * CSV will have.
   *
   * @param headers the column names.
   * @return This.
   */
  public CSVBuilder header(String... headers) {
    // A null array resets the column count to 0. An empty array also leaves it at 0 and makes
    // startLine throw.
    if (headers != null) {
      this.headerCount = headers.length;
      LineBuilder line = startLine();
      for (String header : headers) {
        line.addStringField(header);
      }

      line.endLine();
    } else {
      this.headerCount = 0;
    }

    return this;
  }

  /**
   * Starts a new line of CSV data.
   *
   * @return A builder for the new line.
   */
  public LineBuilder startLine() {
    // Every data line, including the header row itself, needs at least one column declared.
    if (headerCount == 0) {
      throw new IndexOutOfBoundsException("No header columns specified, cannot start data line");
    }

    return new LineBuilder(this);
  }

  /**
   * Quotes are doubled, as CSV readers expect, so a"b is written as "a""b".
   */
  private String escape(String string) {
    return string.replace("\"", "\"\"");
  }

  /**
   * Builds a single row of CSV data.
   */
  public class LineBuilder {
    private CSVBuilder parent;

    private int fieldCount = 0;

    private boolean firstField = true;

    private LineBuilder(CSVBuilder parent) {
      this.parent = parent;
    }

    public LineBuilder addBooleanField(Boolean field) {
      append(field == null ? "" : field.toString());
      return this;
    }

    public LineBuilder addDoubleField(Double field) {
      append(field == null ? "" : field.toString());
      return this;
    }

    public LineBuilder addEnumNameField(Enum<?> field) {
      append(field == null ? "" : field.name());
      return this;
    }

    public LineBuilder addEnumOrdinalField(Enum<?> field) {
      append(field == null ? "" : String.valueOf(field.ordinal()));
      return this;
    }

    public LineBuilder addFloatField(Float field) {
      append(field == null ? "" : field.toString());
      return this;
    }

    public LineBuilder addIntegerField(Integer field) {
      append(field == null ? "" : field.toString());
      return this;
    }

    public LineBuilder addLongField(Long field) {
      append(field == null ? "" : field.toString());
      return this;
    }

    /**
     * Passing a bare null to addStringField is ambiguous between the two overloads, which is why
     * endLine casts.
     */
    public LineBuilder addStringField(Object field) {
      append(field == null ? "" : field.toString());
      return this;
    }

    public LineBuilder addStringField(String field) {
      append(field == null ? "" : field);
      return this;
    }

    /**
     * Completes the line, filling any missing columns with empty fields.
     *
     * @return the CSV builder.
     */
    public CSVBuilder endLine() {
      // Missing columns are padded with empty quoted fields. With 3 headers and one field added,
      // the line is "x","","".
      if (fieldCount < headerCount) {
        for (int i = fieldCount; i < headerCount; i++) {
          addStringField((String) null);
        }
      }

      // The counters reset here, so the same LineBuilder can write another line afterwards.
      builder.append('\n');
      this.fieldCount = 0;
      this.firstField = true;
      return parent;
    }

    private void append(String value) {
      // The check runs before anything is appended, so an overflowing field leaves the line as it
      // was. A comma precedes every field except the first.
      if (fieldCount >= headerCount) {
        throw new IndexOutOfBoundsException("Attempted to add more fields in a line than there are header columns");
      } else if (!firstField) {
        builder.append(',');
      } else {
        firstField = false;
      }

      builder.append('"')
             .append(escape(value))
             .append('"');
      fieldCount++;
    }
  }
}
