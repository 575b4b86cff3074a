/*
 * Public-field holder pairing a name and a path with a TargetType kind; each enum constant carries
 * a label string.
 */
package com.lorrafen.apps.agaveshared.model;

public class Target {
  public String name;
  public String path;
  public TargetType kind;

  public enum TargetType {
    NONE(""),
    NODE("Node"),
    SCENE("Scene"),
    PROGRAM("Program"),
    VARIABLE("Variable"),
    CLIMATE("Climate"),
    ELK("Elk");

    private final String label;

    TargetType(String name) {
      label = name;
    }
  }

}
