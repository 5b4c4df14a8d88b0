package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.client.WebFront;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sur l'écran de chargement, quand la WebUI est en overlay, le fond vanilla n'est pas dessiné. */
@Mixin(targets = "net.minecraft.class_437")
public class LoadingBackgroundMixin {
    /**
     * Injected into the base screen class, so this runs for every screen's background; the check
     * below limits it to loading screens.
     */
    @Inject(method = "method_25420(Lnet/minecraft/class_332;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void telsavel$skipDirtOnLoading(class_332 context, CallbackInfo ci) {
        // Both conditions are needed: without the overlay, the vanilla background still draws.
        if (WebFront.isLoadingScreen((class_437) (Object) this) && WebFront.isOverlay()) {
            ci.cancel();
        }
    }
}
