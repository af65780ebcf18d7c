/*
 * Two-value enum separating arrivals from departures.
 */
package app.phosphor.core.sim

enum class Flight { ARRIVAL, DEPARTURE }
