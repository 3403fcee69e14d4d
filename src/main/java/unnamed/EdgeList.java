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

	public EdgeList(EdgeList source) {
		this();
		for (int i = 0; i < source.items.size(); ++i) {
			items.addElement(source.items.elementAt(i));
		}
	}

	public final void add(Command2 command) {
		items.addElement(command);
	}

	public final Vector getItems() {
		return items;
	}
}
