/*
 * Holds the resource paths of five audio clips in a shared array.
 */
package unnamed;

public final class SoundPaths {

	public static final String[] paths;

	static {
		paths = new String [] {"/media/mainbg.amr", "/media/levelcleared.amr", "/media/break.amr", "/media/newbottles.amr", "/media/swipe.amr"};
	}
}
