package com.rallezo.app;

import org.godotengine.godot.GodotActivity;

/** The app's start: the Godot host activity that loads the UI's plug-ins. */
public class LauncherActivity extends GodotActivity {
}
