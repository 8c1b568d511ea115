// Stand-in for Sodium's older options API: what applying an option asks of the game.
package net.caffeinemc.mods.sodium.client.gui.options;

public enum OptionFlag {
    REQUIRES_RENDERER_RELOAD
}
