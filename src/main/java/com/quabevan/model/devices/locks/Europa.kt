/*
 * Declares Europa as a bodyless Lock subclass that adds no members.
 */
package com.quabevan.model.devices.locks

import com.quabevan.model.Lock

class Europa : Lock()
