// Stand-in for Minecraft's ChunkTicketType: a named kind of chunk ticket.
package net.minecraft;

import java.util.Comparator;

public class class_3230<T> {
    private final String name;

    private class_3230(String name) {
        this.name = name;
    }

    /** Tickets here never expire and are told apart by chunk alone, so only the name is kept. */
    public static <T> class_3230<T> method_20628(String name, Comparator<T> argumentComparator, int expiryTicks) {
        return new class_3230<>(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
