package com.lorrafen.apps.agaveshared.model;

public class Rule {
  public static String[] stateNames = {"", "IDLE", "THEN", "ELSE"};

  private String title;
  private String pathName;
  private String label;
  /**
   * A new rule starts with level "0", status "unknown", mode "idle" and all flags false.
   */
  private String level = "0";
  private String status = "unknown";

  /**
   * These are Boolean wrappers and the setters accept null. Unboxing a null from the getters
   * throws NullPointerException.
   */
  private Boolean enabled = false;
  private Boolean visible = false;
  private Boolean triggered = false;

  private String mode = "idle";
  private String action;
  private String value;
  private String target;

  public Rule() { }

  /**
   * The label is copied through getDisplayLabel, so an unlabeled rule's path name becomes the
   * copy's label. Renaming the copy's path later does not change that label.
   */
  public Rule(Rule other) {
    setTitle(other.getTitle());
    setPathName(other.getPathName());
    setLevel(other.getLevel());
    setStatus(other.getStatus());
    setEnabled(other.getEnabled());
    setVisible(other.getVisible());
    setTriggered(other.getTriggered());
    setMode(other.getMode());
    setAction(other.getAction());
    setValue(other.getValue());
    setTarget(other.getTarget());
    setLabel(other.getDisplayLabel());
  }

  public Boolean getVisible() {
    return visible;
  }

  public void setVisible(Boolean enabled) {
    this.visible = enabled;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Returns the same field as getTitle.
   */
  public String getTitleText() {
    return title;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  /**
   * Falls back to the path name while no label is set.
   */
  public String getDisplayLabel() {
    if(label == null) return getPathName();
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getPathName() {
    return pathName;
  }

  public void setPathName(String pathName) {
    this.pathName = pathName;
  }

  public String getLevel() {
    return level;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public Boolean getTriggered() {
    return triggered;
  }

  public void setTriggered(Boolean triggered) {
    this.triggered = triggered;
  }

  public String getMode() {
    return mode;
  }

  public void setMode(String mode) {
    this.mode = mode;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}
