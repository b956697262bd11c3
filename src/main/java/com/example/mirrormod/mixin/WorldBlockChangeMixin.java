package com.example.mirrormod.mixin;

import com.example.mirrormod.MirrorMod;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1937.class)
public abstract class WorldBlockChangeMixin {
    /**
     * Runs at RETURN of setBlockState(pos, state, flags, maxUpdateDepth). Only a call that changed
     * the block in a server world is handed on.
     */
    @Inject(method = "method_30092", at = @At("RETURN"))
    private void mirrormod$blockChanged(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ() && (Object) this instanceof class_3218 world) {
            MirrorMod.mirrorExternalBlockChange(world, pos, state);
        }
    }
}
