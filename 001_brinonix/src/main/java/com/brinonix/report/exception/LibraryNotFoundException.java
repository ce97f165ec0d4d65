/*
 * Checked exception that only passes no argument, a message, a cause, or both to Exception,
 * keeping no state of its own.
 */
package com.brinonix.report.exception;

public class LibraryNotFoundException extends Exception {
  public LibraryNotFoundException() {}
  public LibraryNotFoundException(Throwable t) {super(t);}
  public LibraryNotFoundException(String message) {super(message);}
  public LibraryNotFoundException(String message, Throwable cause) {super(message, cause);}
}
