/*
 * Holds the details of a failure: a message, the stack trace as text, the exception type name and
 * a fatal flag. All four are set once in the constructor and only read afterwards.
 */
package org.torrevio.commons.integration.dataaccess.dao;

public class ServerFailure {

  private final String message;
  private final String stackTraceString;
  private final String exceptionType;
  /**
   * Stored exactly as passed; the constructor checks nothing, so any of the three strings may be
   * null.
   */
  private final boolean fatal;

  public ServerFailure(String message, String stackTraceString, String exceptionType, boolean fatal) {
    this.message = message;
    this.stackTraceString = stackTraceString;
    this.exceptionType = exceptionType;
    this.fatal = fatal;
  }

  public String getMessage() {
    return message;
  }

  public String getStackTraceString() {
    return stackTraceString;
  }

  public String getExceptionType() {
    return exceptionType;
  }

  public boolean isFatal() {
    return fatal;
  }

}
