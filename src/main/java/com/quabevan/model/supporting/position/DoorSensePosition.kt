/*
 * Pairs a door position with a lock position as one reading.
 */
package com.quabevan.model.supporting.position

class DoorSensePosition(val doorPosition: DoorPosition, val lockPosition: LockPosition) : MechanismPosition() {

}
