package fr.telsavel.menu.client.mixin;

import fr.telsavel.menu.NoclipCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Dans {@code method_5773()} du joueur, appelle {@link NoclipCommand#beforeMove} juste
 * après la première écriture du champ {@code field_5960}.
 */
@Mixin(targets = "net.minecraft.class_1657")
public class NoclipPlayerTickMixin {

    /**
     * ordinal = 0 picks the first PUTFIELD of field_5960 in method_5773. Shift AFTER runs the hook
     * once that write is done, so beforeMove can override the value.
     */
    @Inject(method = "method_5773()V",
            at = @At(value = "FIELD", target = "Lnet/minecraft/class_1297;field_5960:Z",
                     opcode = org.objectweb.asm.Opcodes.PUTFIELD, ordinal = 0,
                     shift = At.Shift.AFTER),
            require = 0)
    private void telsavel$noclipAfterReset(CallbackInfo ci) {
        NoclipCommand.beforeMove(this);
    }
}
