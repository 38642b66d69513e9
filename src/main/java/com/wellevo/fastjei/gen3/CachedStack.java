package com.wellevo.fastjei.gen3;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * An {@link ItemStack} plus a snapshot of its count and tag, so a cached result can be checked
 * for staleness.
 */
public record CachedStack(ItemStack stack, int count, @Nullable CompoundTag tag) {
    public static CachedStack of(final ItemStack stack) {
        final CompoundTag tag = stack.m_41783_();
        // A null tag stays null; untouched() compares the stack's current tag against this stored
        // one.
        return new CachedStack(stack, stack.m_41613_(), tag == null ? null : tag.m_6426_());
    }

    /** Whether the stack is still exactly as it was when cached; false if checking fails. */
    public boolean untouched() {
        try {
            // Objects.equals counts two null tags as equal. Any failure while reading the stack
            // counts as changed, so the caller recomputes instead of reusing.
            return this.stack.m_41613_() == this.count && Objects.equals(this.stack.m_41783_(), this.tag);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns the stored snapshot, not the stack's current tag.
     */
    @Nullable
    public CompoundTag tag() {
        return this.tag;
    }
}
