// Stands in for Minecraft's item stack.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

public class ItemStack {
    public final String name;
    public int count;
    public CompoundTag tag;

    public ItemStack(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public CompoundTag m_41783_() {
        return tag;
    }

    public int m_41613_() {
        return count;
    }

    /**
     * Only the name; Minecraft's tooltips can hold further lines.
     */
    public List<String> getTooltipLines() {
        return List.of(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
