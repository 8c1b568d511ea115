// Stand-in for Sodium's ready-made value formatters.
package net.caffeinemc.mods.sodium.client.gui.options.control;

public final class ControlValueFormatterImpls {
    private ControlValueFormatterImpls() {
    }

    public static ControlValueFormatter percentage() {
        return ControlValueFormatter.percentage();
    }
}
