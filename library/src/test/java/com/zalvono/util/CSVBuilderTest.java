/*
 * Tests a CSV writer that appends to a StringBuilder: a header fixes the column count, each line
 * then takes fields up to that count, and every header name and field is wrapped in double quotes.
 */
package com.zalvono.util;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class CSVBuilderTest {
  @Test
  public void linesAndQuoting() {
    StringBuilder out = new StringBuilder();
    new CSVBuilder(out).addInfoLine("Report, \"raw\"").emptyLine().header("name", "count", "ok")
                       .startLine().addStringField("say \"hi\", bye").addIntegerField(3).addBooleanField(null).endLine()
                       .startLine().addLongField(7L).endLine();
    // Info lines go out unquoted, quotes inside a field are doubled, a null boolean becomes "",
    // and endLine pads short lines, so 7 gets two empty fields.
    assertEquals("Report, \"raw\"\n\n\"name\",\"count\",\"ok\"\n\"say \"\"hi\"\", bye\",\"3\",\"\"\n\"7\",\"\",\"\"\n",
        out.toString());
  }

  @Test
  public void columnLimits() {
    StringBuilder out = new StringBuilder();
    CSVBuilder csv = new CSVBuilder(out);
    // Until a header names columns, lines are refused, and so is an empty header.
    assertThrows(IndexOutOfBoundsException.class, csv::startLine);
    assertThrows(IndexOutOfBoundsException.class, () -> csv.header());

    CSVBuilder.LineBuilder line = csv.header("a").startLine().addDoubleField(1.5);
    assertThrows(IndexOutOfBoundsException.class, () -> line.addStringField("b"));
    line.endLine();
    // The same line builder starts a fresh line after endLine; SECONDS writes as its name, then as
    // ordinal 3.
    line.addEnumNameField(TimeUnit.SECONDS).endLine();
    line.addEnumOrdinalField(TimeUnit.SECONDS).endLine();
    assertEquals("\"a\"\n\"1.5\"\n\"SECONDS\"\n\"3\"\n", out.toString());

    // A null header clears the columns again.
    csv.header((String[]) null);
    assertThrows(IndexOutOfBoundsException.class, csv::startLine);
  }
}
