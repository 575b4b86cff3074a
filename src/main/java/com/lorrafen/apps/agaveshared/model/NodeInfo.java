/*
 * Plain holder of a node's address, type, id and position as public fields.
 */
package com.lorrafen.apps.agaveshared.model;

public class NodeInfo {
  public String address;
  public int type;
  public int id;
  public int position;
}
