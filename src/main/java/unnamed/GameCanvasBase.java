package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Base of the game's full-screen canvas.
 */
public abstract class GameCanvasBase extends Canvas {
}
