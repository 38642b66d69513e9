// Stands in for JEI's search indexes.
package mezz.jei.gui.search;

public enum ElementSearchIndex {
    NAME,
    TOOLTIP
}
