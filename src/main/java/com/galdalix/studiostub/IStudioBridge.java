/*
 * Declares a factory method that creates a studio panel.
 */
package com.galdalix.studiostub;

public interface IStudioBridge {
  public IStudioPanel createStudioPanel();
}
