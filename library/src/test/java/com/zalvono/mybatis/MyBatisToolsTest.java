package com.zalvono.mybatis;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class MyBatisToolsTest {
  @Test
  public void columns() {
    assertEquals("u.id AS u_id, u.name AS u_name", MyBatisTools.columns("u", "id", "name"));
    assertEquals("", MyBatisTools.columns("u"));
    assertEquals("count(u.id) AS u_id, u.name AS u_name", MyBatisTools.columnsWithFunctions("u", "count(id)", "name"));
  }

  @Test
  public void order() {
    List<String> ordered = MyBatisTools.order(List.of("bb", "a", "ccc"), List.of(3, 4, 1, 2), String::length);
    assertEquals(List.of("ccc", "a", "bb"), ordered);
  }
}
