/*
 * After the vanilla HUD render returns, the leg timer and then the boost HUD are drawn on the same
 * context, so both sit on top of what vanilla drew.
 */
package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.client.BoostHud;
import fr.telsavel.menu.client.LegTimerHud;

import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Rend le minuteur leg et la HUD de boost par-dessus la HUD vanilla.
 */
@Mixin(targets = "net.minecraft.class_329")
public class LegTimerHudMixin {

    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V",
            at = @At("RETURN"), require = 0)
    private void telsavel$legTimer(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        LegTimerHud.render(context);
        // Drawn after the leg timer, the boost HUD covers it wherever the two overlap.
        BoostHud.render(context);
    }
}
