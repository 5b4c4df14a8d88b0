package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.client.TabHud;

import net.minecraft.class_1297;
import net.minecraft.class_2561;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Affiche le PSEUDO RP (fourni par TabHud) comme nom du joueur, à la place du nom réel.
 */
@Mixin(targets = "net.minecraft.class_1657")
public class NickNameTagMixin {

    /**
     * Replaces the returned name only when TabHud gives a non-empty nickname. Null or empty keeps
     * the vanilla name.
     */
    @Inject(method = "method_5477()Lnet/minecraft/class_2561;", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void telsavel$nickName(CallbackInfoReturnable<class_2561> cir) {
        // Any failure here falls back to the vanilla name instead of breaking callers that ask for
        // the player name.
        try {
            String rp = TabHud.nickOf(
                    ((class_1297) (Object) this).method_5667());
            if (rp != null && !rp.isEmpty()) cir.setReturnValue(class_2561.method_43470(rp));
        } catch (Throwable t) { /* retombe sur le nom vanilla */ }
    }
}
