package com.brinonix.report.exception;

/**
 * LicenseUnavailableException. BrinoNix Reporting exception thrown when no
 * license is available.
 */
public class LicenseUnavailableException extends Exception {
  /**
   * Checked, so every caller must catch or declare this exception, unlike the missing-data
   * exceptions.
   */
  public LicenseUnavailableException() {super();}
  public LicenseUnavailableException(String message, Throwable cause) {super(message, cause);}
  public LicenseUnavailableException(String message) {super(message);}
  public LicenseUnavailableException(Throwable cause) {super(cause);}
}
