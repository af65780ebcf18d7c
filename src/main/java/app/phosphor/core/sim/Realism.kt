/*
 * Two realism levels for a run; Settings defaults to APPROACH.
 */
package app.phosphor.core.sim

enum class Realism { APPROACH, PRO }
