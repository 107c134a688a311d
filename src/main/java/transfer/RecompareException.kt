package transfer

/** The stored unit changed since it was compared; the peer must compare again. */
class RecompareException : Exception()
