// Stand-in for Minecraft's JukeboxBlockEntity: one record slot and whether it plays.
package net.minecraft;

public class class_2619 extends class_2586 implements class_1263 {
    private class_1799 record = class_1799.field_8037;
    private boolean playing;

    public class_2619(class_2338 pos, class_2680 state) {
        super(pos);
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot == 0 ? record : class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        if (slot != 0) return;
        record = stack;
        if (stack.method_7960()) playing = false;
    }

    @Override
    public void method_5448() {
        method_5447(0, class_1799.field_8037);
    }

    public void method_49212() {
        playing = !record.method_7960();
    }

    @Override
    public void method_11014(class_2487 nbt) {
        record = nbt.method_10573("RecordItem", 10) ? class_1799.method_7915(nbt.method_10562("RecordItem")) : class_1799.field_8037;
        // Only the disc and the playing flag are read and written, unlike Minecraft, which also
        // keeps RecordStartTick and TickCount.
        playing = nbt.method_10577("IsPlaying");
    }

    @Override
    protected void writeNbt(class_2487 nbt) {
        if (!record.method_7960()) nbt.method_10566("RecordItem", record.method_7953(new class_2487()));
        nbt.method_10556("IsPlaying", playing);
    }
}
