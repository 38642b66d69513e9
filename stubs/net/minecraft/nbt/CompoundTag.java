// Stands in for Minecraft's compound tag.
package net.minecraft.nbt;

import java.util.*;

public record CompoundTag(Map<String, Object> values) {
    public CompoundTag() {
        this(new HashMap<>());
    }

    public CompoundTag m_6426_() {
        return new CompoundTag(new HashMap<>(values));
    }
}
