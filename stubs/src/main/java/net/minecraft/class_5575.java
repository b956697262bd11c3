// Stand-in for Minecraft's TypeFilter: picks the objects of one type.
package net.minecraft;

public interface class_5575<B, T extends B> {
    /** null when the object is not of this type. */
    T downcast(B object);
}
