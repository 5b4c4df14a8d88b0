package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.client.WebFront;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Redirige vers la WebUI, à l'ouverture d'un écran ({@code method_1507}), les écrans
 * que {@link WebFront#tryRedirect} prend en charge.
 */
@Mixin(targets = "net.minecraft.class_310")
public class FrontRedirectMixin {
    @Inject(method = "method_1507(Lnet/minecraft/class_437;)V", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void telsavel$redirectFront(class_437 screen, CallbackInfo ci) {
        // Null screens reach tryRedirect too. Only a true result stops the vanilla screen change.
        if (WebFront.tryRedirect(screen)) ci.cancel();
    }
}
