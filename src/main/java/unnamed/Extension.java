package unnamed;

/**
 * User data carried by a world object; a copied world asks for a copy of it.
 */
public interface Extension {

	/**
	 * A copy of this object's data for the copied world.
	 */
	Extension copy();

	Extension newInstance();
}
