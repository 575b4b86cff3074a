/*
 * Mutable model of a rule entry: a string id, a name and an optional label, a parent id, status
 * and running state, folder, enabled and startup flags, and last-run, last-finish and next-run
 * times kept as strings. The copy constructor clones another Rule through the setters, and
 * getDisplayLabel gives the label or, when none is set, the name.
 */
package com.lorrafen.apps.agaveshared.model;

public class Rule {
  public static String[] stateNames = {"", "IDLE", "THEN", "ELSE"};

  /**
   * Null until setId is called; getId and getIdText both read it.
   */
  private String id;
  private String name;
  private String label;
  /**
   * A new rule starts with parent id "0", status "unknown", running "idle" and all flags false.
   */
  private String parentId = "0";
  private String status = "unknown";

  /**
   * These flags are Boolean objects, so a setter given null stores null, and a caller that unboxes
   * the getter's result then throws NullPointerException.
   */
  private Boolean folder = false;
  private Boolean enabled = false;
  private Boolean runAtStartup = false;

  private String running = "idle";
  /**
   * The three time fields start null and are stored as given, without parsing.
   */
  private String lastRunTime;
  private String lastFinishTime;
  private String nextRunTime;

  public Rule() { }

  /**
   * The label is copied through getDisplayLabel, so an unlabeled rule's name becomes the
   * copy's label. Renaming the copy later does not change that label.
   */
  public Rule(Rule other) {
    // All references are shared with the source, but Strings and Booleans are immutable, so later
    // changes to either Rule do not reach the other.
    setId(other.getId());
    setName(other.getName());
    setParentId(other.getParentId());
    setStatus(other.getStatus());
    setFolder(other.getFolder());
    setEnabled(other.getEnabled());
    setRunAtStartup(other.getRunAtStartup());
    setRunning(other.getRunning());
    setLastRunTime(other.getLastRunTime());
    setLastFinishTime(other.getLastFinishTime());
    setNextRunTime(other.getNextRunTime());
    setLabel(other.getDisplayLabel());
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Returns the same field as getId.
   */
  public String getIdText() {
    return id;
  }

  public Boolean getFolder() {
    return folder;
  }

  public void setFolder(Boolean folder) {
    this.folder = folder;
  }

  public String getLastFinishTime() {
    return lastFinishTime;
  }

  public void setLastFinishTime(String lastFinishTime) {
    this.lastFinishTime = lastFinishTime;
  }

  public String getNextRunTime() {
    return nextRunTime;
  }

  public void setNextRunTime(String nextRunTime) {
    this.nextRunTime = nextRunTime;
  }

  public String getLastRunTime() {
    return lastRunTime;
  }

  public void setLastRunTime(String lastRunTime) {
    this.lastRunTime = lastRunTime;
  }

  /**
   * Falls back to the name while no label is set.
   */
  public String getDisplayLabel() {
    if(label == null) return getName();
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getParentId() {
    return parentId;
  }

  public void setParentId(String parentId) {
    this.parentId = parentId;
  }

  public Boolean getRunAtStartup() {
    return runAtStartup;
  }

  public void setRunAtStartup(Boolean runAtStartup) {
    this.runAtStartup = runAtStartup;
  }

  public String getRunning() {
    return running;
  }

  /**
   * Any string is stored; nothing here checks it against stateNames.
   */
  public void setRunning(String running) {
    this.running = running;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}
