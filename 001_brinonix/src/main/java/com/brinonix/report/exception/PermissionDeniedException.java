package com.brinonix.report.exception;

/**
 * PermissionDeniedException. BrinoNix Reporting exception thrown when no
 * permission on object.
 */
public class PermissionDeniedException extends Exception {
  /**
   * Checked exception; methods that refuse access must declare it and callers must handle it.
   */
  public PermissionDeniedException() {super();}
  public PermissionDeniedException(String message) {super(message);}
  public PermissionDeniedException(Throwable cause) {super(cause);}
  public PermissionDeniedException(String message, Throwable cause) {super(message, cause);}
}
