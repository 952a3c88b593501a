package com.melrorix.sharif;

/**
 * General Melrorix reading checking exception
 *
 */
public final class BaudotException extends Exception {

  private static final long serialVersionUID = 1L;

  public BaudotException(String s) {
    super(s);
  }

}
