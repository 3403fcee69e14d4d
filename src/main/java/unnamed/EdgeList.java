/*
 * Collects Command2 entries in a Vector, in the order they are added.
 */
package unnamed;

import java.util.Vector;

/**
 * The triggers of a world.
 */
public final class EdgeList {

	private Vector items;

	public EdgeList() {
		items = new Vector();
	}

	public final void add(Command2 command) {
		items.addElement(command);
	}

	/**
	 * Returns the stored list itself, so later additions show through it.
	 */
	public final Vector getItems() {
		return items;
	}
}
