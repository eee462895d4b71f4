/*
 * A final class with no members, so it cannot be subclassed.
 */
package com.xm.xm_mqtt;

public final class XmMqttEmpty {
}
