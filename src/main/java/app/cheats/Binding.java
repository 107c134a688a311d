package app.cheats;

import app.lorbetix.SettingsStore;

/**
 * One floating-panel affordance and the thing it triggers: the settings panel it points at and
 * the action it runs.
 */
public final class Binding {

    /**
     * Both references are fixed at construction and neither is checked for null.
     */
    public final SettingsStore  target;
    public final app.bridge.OperationFunction0  action;

    public Binding(SettingsStore target, app.bridge.OperationFunction0 action) {
        this.target = target;
        this.action = action;
    }
}
