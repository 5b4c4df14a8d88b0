package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.client.CineCamera;
import fr.telsavel.menu.client.WebPause;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Redirige le menu pause vers la WebUI à l'ouverture d'un écran
 * ({@code method_1507}). Pendant une cinématique, l'ouverture d'un écran demande
 * d'abord à passer la cinématique.
 */
@Mixin(targets = "net.minecraft.class_310")
public class PauseRedirectMixin {
    @Inject(method = "method_1507(Lnet/minecraft/class_437;)V", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void telsavel$redirectPause(class_437 screen, CallbackInfo ci) {
        // Écran ouvert en cinématique = SKIP (et non un écran lancé par-dessus)
        if (screen != null && CineCamera.active()
                && CineCamera.requestSkip()) {
            // A skip request consumes the open: the requested screen is not shown.
            ci.cancel();
            return;
        }
        // Null screens never request a skip, so closing a screen during a cinematic still goes
        // through WebPause.
        if (WebPause.tryRedirect(screen)) ci.cancel();
    }
}
