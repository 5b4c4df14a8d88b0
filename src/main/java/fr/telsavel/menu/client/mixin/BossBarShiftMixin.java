/*
 * Moves the boss bars 46 units down by saving and translating the draw state at the start of their
 * render method, then restoring it when that method returns.
 */
package fr.telsavel.menu.client.mixin;

import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Décale les BOSSBAR de +46px vers le bas.
 */
@Mixin(targets = "net.minecraft.class_337")
public class BossBarShiftMixin {

    @Inject(method = "method_1796(Lnet/minecraft/class_332;)V", at = @At("HEAD"), require = 0)
    private void telsavel$push(class_332 context, CallbackInfo ci) {
        context.method_51448().method_22903();
        context.method_51448().method_46416(0.0F, 46.0F, 0.0F);
    }

    @Inject(method = "method_1796(Lnet/minecraft/class_332;)V", at = @At("RETURN"), require = 0)
    private void telsavel$pop(class_332 context, CallbackInfo ci) {
        // Restoring here keeps the 46-unit offset out of later HUD drawing; Mixin places this
        // before every return of the method.
        context.method_51448().method_22909();
    }
}
