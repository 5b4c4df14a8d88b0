/*
 * Targets two input classes at once: after each per-tick input update returns,
 * CineCamera.clearInput gets the input object to neutralise movement during a cinematic.
 */
package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.client.CineCamera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Neutralise les entrées de mouvement pendant la cinématique. */
@Mixin(targets = {"net.minecraft.class_743", "net.minecraft.class_744"})
public class CineInputMixin {
    @Inject(
            method = "method_3129(ZF)V", at = @At("RETURN"), require = 0)
    private void telsavel$cineInput(CallbackInfo ci) {
        // Running at RETURN matters, because clearing before the update would be overwritten by
        // the values it computes.
        CineCamera.clearInput(this);
    }
}
