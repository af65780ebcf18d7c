/*
 * Enumerates five states; declaration order fixes each value's ordinal.
 */
package app.phosphor.core.sim

enum class Status { ACTIVE, HANDED_OFF, LANDED, DEPARTED, REMOVED }
