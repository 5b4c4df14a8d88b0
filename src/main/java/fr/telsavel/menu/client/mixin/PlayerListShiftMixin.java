/*
 * Swaps the vanilla TAB list for TabHud's by drawing it with the given width and cancelling the
 * vanilla method; the scoreboard and objective arguments go unused.
 */
package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.client.TabHud;

import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remplace la liste TAB vanilla par celle de {@link TabHud}.
 */
@Mixin(targets = "net.minecraft.class_355")
public class PlayerListShiftMixin {

    @Inject(method = "method_1919(Lnet/minecraft/class_332;ILnet/minecraft/class_269;Lnet/minecraft/class_266;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void telsavel$tabHud(class_332 context, int width, class_269 scoreboard,
                                    class_266 sidebarObjective, CallbackInfo ci) {
        // If TabHud.render throws, ci.cancel() is never reached, so the vanilla list is drawn as a
        // fallback.
        try {
            TabHud.render(context, width);
            ci.cancel();
        } catch (Throwable t) { /* vanilla en repli */ }
    }
}
