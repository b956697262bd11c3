// Stand-in for Minecraft's SignBlockEntity: the text the sign editor wrote.
package net.minecraft;

public class class_2625 extends class_2586 {
    private String text = "";

    public class_2625(class_2338 pos, class_2680 state) {
        super(pos);
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void method_11014(class_2487 nbt) {
        text = nbt.method_10558("Text");
    }

    @Override
    protected void writeNbt(class_2487 nbt) {
        nbt.method_10582("Text", text);
    }
}
