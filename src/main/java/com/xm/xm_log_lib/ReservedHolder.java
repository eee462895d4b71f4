/*
 * Declares an empty final class with no fields or methods.
 */
package com.xm.xm_log_lib;

public final class ReservedHolder {
}
