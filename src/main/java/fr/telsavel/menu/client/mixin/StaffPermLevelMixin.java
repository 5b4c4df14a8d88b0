package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.StaffPerms;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Le niveau de permission suit le statut affiché dans le panel staff ; hors staff,
 *  le niveau vanilla est conservé. */
@Mixin(class_3222.class)
public abstract class StaffPermLevelMixin {
    @Inject(method = "method_5691",
            at = @At("HEAD"), cancellable = true)
    private void telsavel$fromStaffPanel(
            CallbackInfoReturnable<Integer> cir) {
        // Founder or dev gives 4, admin or modo 3, designer or guide 2; any other status gives 0.
        int level = switch (
                StaffPerms.listedOf((class_3222) (Object) this)) {
            case FOUNDER, DEV -> 4;
            case ADMIN, MODO -> 3;
            case DESIGNER, GUIDE -> 2;
            default -> 0;
        };
        // Any listed level replaces the vanilla level, even a higher one. Only 0 keeps vanilla.
        if (level > 0) cir.setReturnValue(level);
    }
}
