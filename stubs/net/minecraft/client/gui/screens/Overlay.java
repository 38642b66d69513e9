// Stands in for Minecraft's overlay, such as the loading screen.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
