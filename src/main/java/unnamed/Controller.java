/*
 * Contract for per-step behaviours that can be reset, remapped and filter sprites.
 */
package unnamed;

public interface Controller {

	void step();

	void reset();

	Controller remap(Sprite[] sprites);
	
	boolean accepts(Sprite other);
}
