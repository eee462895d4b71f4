/*
 * A single SecureRandom instance shared across the whole program.
 */
package com.quabevan.util;

import java.security.SecureRandom;

public class Random {

  public static final SecureRandom secureRandom = new SecureRandom();
}
