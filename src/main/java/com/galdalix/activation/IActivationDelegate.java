/*
 * Declares queries for trial expiry, activation status, a machine ID and an activation code.
 */
package com.galdalix.activation;

public interface IActivationDelegate {
  public boolean isTrialExpired();
  public boolean isActivated();
  public String getMachineID();
  public String getActivationCode();
}
