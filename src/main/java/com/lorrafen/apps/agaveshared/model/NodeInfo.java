package com.lorrafen.apps.agaveshared.model;

/**
 * Plain mutable holder with public fields and no checks.
 */
public class NodeInfo {
  public String label;
  public int kind;
  public int number;
  public int index;
}
