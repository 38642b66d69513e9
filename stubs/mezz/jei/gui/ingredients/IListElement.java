// Stands in for JEI's ingredient list element.
package mezz.jei.gui.ingredients;

public interface IListElement<V> {
    V getIngredient();
}
