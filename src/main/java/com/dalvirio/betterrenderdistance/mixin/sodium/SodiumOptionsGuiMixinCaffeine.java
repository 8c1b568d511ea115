package com.dalvirio.betterrenderdistance.mixin.sodium;

import com.dalvirio.betterrenderdistance.compat.sodium.BetterRenderDistanceSodiumOptionPage;

import java.util.List;

import net.caffeinemc.mods.sodium.client.gui.options.OptionPage;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the BRD option page to Sodium's Video Settings screen.
 *
 * Targets SodiumOptionsGUI by name via @Pseudo so the mixin is skipped when Sodium is absent.
 */
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/gui/SodiumOptionsGUI")
public abstract class SodiumOptionsGuiMixinCaffeine extends Screen {

	/**
	 * New pages are appended to this list, so it must be mutable.
	 */
	@Shadow
	@Final
	private List<OptionPage> pages;

	protected SodiumOptionsGuiMixinCaffeine(Component title) {
		super(title);
	}

	/**
	 * TAIL runs after the constructor has filled the pages list. remap is off because the target
	 * is Sodium's own constructor.
	 */
	@Inject(method = "<init>", at = @At("TAIL"), remap = false)
	private void brd$addInlinePage(Screen prevScreen, CallbackInfo ci) {
		// Skip if the page has already been added.
		for (OptionPage p : this.pages) {
			// Pages are matched by display name, so renaming the page in createPage means updating
			// this string too.
			if ("Better Render Distance".equals(p.getName().getString())) {
				return;
			}
		}

		this.pages.add(BetterRenderDistanceSodiumOptionPage.createPage());
	}
}
