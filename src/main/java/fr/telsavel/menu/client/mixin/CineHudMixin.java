package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.client.CineCamera;

import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rendu de la cinématique à la place de la HUD quand CineCamera le prend en charge. */
@Mixin(targets = "net.minecraft.class_329")
public class CineHudMixin {
    /**
     * When renderCinema reports it drew the frame, the whole vanilla HUD is skipped for that
     * frame. Otherwise the vanilla HUD renders as usual.
     */
    @Inject(method = "method_1753(Lnet/minecraft/class_332;Lnet/minecraft/class_9779;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void telsavel$cineHud(class_332 g, class_9779 dt, CallbackInfo ci) {
        if (CineCamera.renderCinema(g)) ci.cancel();
    }
}
