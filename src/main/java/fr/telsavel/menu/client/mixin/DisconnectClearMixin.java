package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.client.WebFront;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepte l'écran de déconnexion : il n'est pas affiché, et l'état de déconnexion
 * de la WebUI est appliqué sur le thread du client, avec la raison capturée.
 */
@Mixin(targets = "net.minecraft.class_310")
public class DisconnectClearMixin {
    @Inject(method = "method_1507(Lnet/minecraft/class_437;)V", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void telsavel$interceptDisconnect(class_437 screen, CallbackInfo ci) {
        // A null screen, or any other screen, falls through to the normal screen change.
        if (screen == null || !WebFront.isDisconnectedScreen(screen)) return;
        // The reason is read now, while the screen is at hand; the queued task captures only the
        // string.
        final String reason = WebFront.extractDisconnectReason(screen);
        // The disconnect screen is never shown, and the WebUI state change is queued onto the
        // client thread.
        ci.cancel();
        ((class_310) (Object) this).execute(() -> WebFront.enterDisconnectState(reason));
    }
}
