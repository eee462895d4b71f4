/*
 * Declares an empty class with no members and no declared supertype.
 */
package com.quabevan.model.devices.locks

class Callisto
