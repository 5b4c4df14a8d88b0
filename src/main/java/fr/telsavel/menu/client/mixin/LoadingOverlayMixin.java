package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.client.WebFront;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remplace le rendu des écrans de chargement par celui de la WebUI quand
 * {@link WebFront#drawLoadingFullscreen} le prend en charge.
 */
@Mixin(targets = {
        "net.minecraft.class_412", "net.minecraft.class_434",
        "net.minecraft.class_435", "net.minecraft.class_3928"})
public class LoadingOverlayMixin {
    @Inject(method = "method_25394(Lnet/minecraft/class_332;IIF)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void telsavel$replaceLoadingHud(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // Called on every frame of any of the four loading screens, before the check, so it runs
        // even when vanilla renders.
        WebFront.markJoinSession();
        if (!WebFront.drawLoadingFullscreen(context)) return; // sinon : rendu vanilla
        // Best effort: a failure here is swallowed, and the vanilla render is still cancelled.
        try { ((class_437) (Object) this).method_57734(context, mouseX, mouseY, delta); }
        catch (Throwable t) { /* non critique */ }
        // Cancelled only after the WebUI has drawn; a false return leaves vanilla untouched.
        ci.cancel();
    }
}
