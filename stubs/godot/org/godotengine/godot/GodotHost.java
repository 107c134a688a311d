// Stand-in for the Godot engine's host interface (the engine is not part of this project): a type only.
package org.godotengine.godot;

public interface GodotHost {
}
