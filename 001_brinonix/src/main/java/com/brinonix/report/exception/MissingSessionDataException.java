package com.brinonix.report.exception;

/** Exception thrown when a required item of session data is missing. */
public class MissingSessionDataException extends RuntimeException {
  /**
   * Unchecked, so it can surface from any call without a throws clause.
   */
  public MissingSessionDataException() {super();}
  public MissingSessionDataException(String s) {super(s);}
  public MissingSessionDataException(String s, Throwable t) {super(s, t);}
  public MissingSessionDataException(Throwable t) {super(t);}
}
