/*
 * Holds the game's title in a changeable static field; instances cannot be made.
 */
package unnamed;

public final class AppInfo {

	public static String title = "Bottle Shooter";

	private AppInfo() {
	}
}
