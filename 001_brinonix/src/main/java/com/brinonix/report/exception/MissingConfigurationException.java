package com.brinonix.report.exception;

/** Exception thrown when a required item of configuration is missing. */
public class MissingConfigurationException extends RuntimeException {
  /**
   * Unchecked, so it can surface from any call without a throws clause.
   */
  public MissingConfigurationException() {super();}
  public MissingConfigurationException(String s) {super(s);}
  public MissingConfigurationException(String s, Throwable t) {super(s, t);}
  public MissingConfigurationException(Throwable t) {super(t);}
}
