/*
 * Checked exception thrown by path lookup and by condition and expression evaluation, with the
 * four usual Exception constructors.
 */
package org.brivefen.utils;

public class InvalidJsonPathException extends Exception {
  private static final long serialVersionUID = 6690581455542843454L;

  public InvalidJsonPathException() {
    super();
  }

  public InvalidJsonPathException(String msg) {
    super(msg);
  }

  public InvalidJsonPathException(Throwable cause) {
    super(cause);
  }

  public InvalidJsonPathException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
