package app.library

/** One timed lap of a [PhaseTimer2]; nothing records laps yet. */
class Lap
