package engine

/** The second (fallback) side of the launch backend BridgePlugin hands to its settings store; it holds no state. */
class Defaults
