/*
 * Holds two mutable static settings shared across the program; the class cannot be instantiated.
 */
package unnamed;

public final class GameSettings {
	
	private GameSettings(){}
	public static int timeout = 3000;
	public static int interval = 300;
}
