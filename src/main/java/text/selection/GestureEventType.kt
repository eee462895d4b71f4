/*
 * Lists four gesture event kinds: Up, Drag, Timeout and Cancel.
 */
package text.selection

public enum class GestureEventType { Up, Drag, Timeout, Cancel }
