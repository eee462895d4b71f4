/*
 * Unity inherits everything from Lock and declares nothing further.
 */
package com.quabevan.model.devices.locks

import com.quabevan.model.Lock

class Unity : Lock()
