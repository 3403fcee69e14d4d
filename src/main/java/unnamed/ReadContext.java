package unnamed;

/**
 * User state handed through the readers and kept by a world and its controllers.
 */
public interface ReadContext {

	/**
	 * copy serves a cloned controller; derive serves one just read.
	 */
	ReadContext copy();

	ReadContext derive();

	ReadContext snapshot();
}
