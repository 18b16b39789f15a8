/*
 * Declares one operation that makes a studio panel active.
 */
package com.galdalix.studiostub;

public interface IStudioPanel {
  public void setActive();
}
