package app.phosphor.core.sim

/** How a vectoring turn resolves. [LEFT]/[RIGHT] let the player force "turn left heading zero-seven-zero." */
enum class Turn { SHORTEST, LEFT, RIGHT }
