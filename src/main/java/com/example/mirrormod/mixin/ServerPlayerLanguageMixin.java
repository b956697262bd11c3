/*
 * At the end of class_3222.method_14213, stores the language string from the incoming class_2803
 * in ModLang under the player's UUID. ModLang later uses it to pick which bundle each player's
 * messages come from.
 */
package com.example.mirrormod.mixin;

import com.example.mirrormod.ModLang;

import net.minecraft.class_2803;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3222.class)
public abstract class ServerPlayerLanguageMixin {
    @Inject(method = "method_14213", at = @At("TAIL"))
    private void mirrormod$rememberLanguage(class_2803 packet, CallbackInfo ci) {
        class_3222 self = (class_3222) (Object) this;
        ModLang.rememberPlayerLanguage(self.method_5667(), packet.comp_266());
    }
}
