package org.libsdl.app;

/** Told by the driver and DXVK managers when an imported package is in place; both need a restart. */
public final class GameSettingsView {
    private GameSettingsView() {}

    public static void driverImported() {
        PortMenuView.askRestartIfChanged();
    }

    public static void dxvkImported() {
        PortMenuView.askRestartIfChanged();
    }
}
