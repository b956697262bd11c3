/*
 * At the very start of class_1541.method_6971, before its own body runs, hands the class_1541
 * instance to MirrorMod.onSourceTntExplode.
 */
package com.example.mirrormod.mixin;

import com.example.mirrormod.MirrorMod;

import net.minecraft.class_1541;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1541.class)
public abstract class TntEntityMixin {
    @Inject(method = "method_6971", at = @At("HEAD"))
    private void mirrormod$sourceExploded(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not itself declared as a
        // class_1541.
        MirrorMod.onSourceTntExplode((class_1541) (Object) this);
    }
}
