package app.phosphor.core.sim

/** What the aircraft is currently guided by. */
enum class Lateral { HEADING, DIRECT, ROUTE, LOCALIZER, HOLD }
