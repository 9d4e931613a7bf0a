/*
 * Maps each carrier table column to its SQL name; toString returns that name, and declaration
 * order sets cursor indexes.
 */
package com.ixvoza.cloud.application.database;

public enum CarrierColumn {

  ID("_id"),
  NAME("name"),
  OPCO("OpCo"),
  COUNTRY("Country"),
  ICC("ICC"),
  TENANT_ID("tenantId"),
  LANGUAGE("lang");

  private final String columnName;

  CarrierColumn(String column) {
    columnName = column;
  }

  @Override
  public String toString() {
    return columnName;
  }

}
