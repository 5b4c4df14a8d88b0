/*
 * Stops the mouse from turning the view while CineCamera.suppressLook() is true, by cancelling the
 * look update before any of its code runs.
 */
package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.client.CineCamera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Coupe le mouvement de vue (souris) pendant la cinématique. */
@Mixin(targets = "net.minecraft.class_312")
public class CineMouseMixin {
    /**
     * cancellable = true is what allows ci.cancel(), and require = 0 lets the game load even if
     * the target is not found.
     */
    @Inject(
            method = "method_1606(D)V", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void telsavel$cineLook(CallbackInfo ci) {
        if (CineCamera.suppressLook()) ci.cancel();
    }
}
