package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.client.DisplayPersist;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Persistance du choix d'affichage vidéo : à la fermeture de l'écran vidéo
 * ({@code class_446}), {@link DisplayPersist} enregistre le choix.
 */
@Mixin(targets = "net.minecraft.class_446")
public class VideoOptionsSaveMixin {

    /**
     * Runs at HEAD of the close method, so the choice is saved before the screen goes away.
     */
    @Inject(method = "method_25419()V", at = @At("HEAD"), require = 0)
    private void telsavel$saveDisplay(CallbackInfo ci) {
        // A null client or any exception is ignored, so closing the screen never fails because of
        // saving.
        try {
            class_310 mc = class_310.method_1551();
            if (mc != null) DisplayPersist.onVideoScreenClosed(mc);
        } catch (Throwable t) { /* non critique */ }
    }
}
