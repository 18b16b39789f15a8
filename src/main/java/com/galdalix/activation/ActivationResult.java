/*
 * Carries an activation outcome as two flags, validity and OCR permission, with an optional
 * message.
 */
package com.galdalix.activation;

public class ActivationResult {
  
  private boolean valid;
  private boolean allowOCR;
  private String message;
  
  public ActivationResult() {
  }
  
  public ActivationResult(boolean valid, boolean allowOCR) {
    this.valid = valid;
    this.allowOCR = allowOCR;
  }
  
  public final boolean isValid() {
    return valid;
  }
  
  public final boolean isAllowOCR() {
    return allowOCR;
  }
  
  public final boolean isPartiallyValid() {
    return valid || allowOCR;
  }
  
  public final String getMessage() {
    return message;
  }
  
  public final void setMessage(String message) {
    this.message = message;
  }

  /**
   * Merges in place by OR-ing each flag, so a flag already set is never cleared; the message is
   * left as it is and this object is returned for chaining.
   */
  public final ActivationResult combineWith(ActivationResult ar) {
    valid = valid || ar.valid;
    allowOCR = allowOCR || ar.allowOCR;
    return this;
  }

  @Override
  public final String toString() {
    return "[ActivationResult: valid:" + valid + ", allowOCR:" + allowOCR + "]";
  }
  
}
