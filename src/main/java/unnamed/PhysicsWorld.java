/*
 * Draws every body of the world each frame, picking its picture by how many points its shape has:
 * one point is the ball, five to nine points are bottles, and any other count is outlined in
 * white. All the sprites are built once in the constructor, and each body kind shares a single
 * sprite, which is moved onto every body of that kind as it is drawn. The appear and break
 * animations are painted after the bodies, each only while its flag is set. A break sprite is
 * painted wherever drawBottle last placed it, so with two bottles of the same side count, it sits
 * on the one drawn last.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's world and how it looks: each bottle body is drawn with the animation of its side
 * count, the ball with the shot animation, and a target box by its outline.
 */
public final class PhysicsWorld extends ContactPool {

	/**
	 * Centred on each one-point body by paint through draw.
	 */
	javax.microedition.lcdui.game.Sprite shotSprite;

	/**
	 * Five sprites that paint together while appearing is set; paint does not position them.
	 */
	javax.microedition.lcdui.game.Sprite[] appearSprites = new javax.microedition.lcdui.game.Sprite[5];

	javax.microedition.lcdui.game.Sprite bottleSprite5;

	javax.microedition.lcdui.game.Sprite bottleSprite6;

	javax.microedition.lcdui.game.Sprite bottleSprite7;

	javax.microedition.lcdui.game.Sprite bottleSprite8;

	javax.microedition.lcdui.game.Sprite bottleSprite9;

	javax.microedition.lcdui.game.Sprite breakSprite5;

	javax.microedition.lcdui.game.Sprite breakSprite6;

	javax.microedition.lcdui.game.Sprite breakSprite7;

	javax.microedition.lcdui.game.Sprite breakSprite8;

	javax.microedition.lcdui.game.Sprite breakSprite9;

	/**
	 * When set, paint draws all five appear sprites over the bodies.
	 */
	boolean appearing;

	/**
	 * Each breaking flag paints the break sprite of its side count, at the spot drawBottle last
	 * gave it.
	 */
	boolean breaking5;

	boolean breaking6;

	boolean breaking7;

	boolean breaking8;

	boolean breaking9;

	public PhysicsWorld(ContactPool world) {
		super(world);
		// The shot sheet has eight 40x40 frames; bottles, their break and appear sheets 24x56.
		shotSprite = animation("shot", 40, 40);
		// One image is shared by five separate Sprite objects, so each can keep its own frame and
		// position.
		Image appear = ImageLoader.load("appear");
		for (int i = 0; i < appearSprites.length; ++i) {
			appearSprites[i] = new javax.microedition.lcdui.game.Sprite(appear, 24, 56);
		}
		bottleSprite5 = animation("bottle5", 24, 56);
		bottleSprite6 = animation("bottle6", 24, 56);
		bottleSprite7 = animation("bottle7", 24, 56);
		bottleSprite8 = animation("bottle8", 24, 56);
		bottleSprite9 = animation("bottle9", 24, 56);
		breakSprite5 = animation("break5", 24, 56);
		breakSprite6 = animation("break6", 24, 56);
		breakSprite7 = animation("break7", 24, 56);
		breakSprite8 = animation("break8", 24, 56);
		breakSprite9 = animation("break9", 24, 56);
	}

	private static javax.microedition.lcdui.game.Sprite animation(String name, int frameWidth, int frameHeight) {
		return new javax.microedition.lcdui.game.Sprite(ImageLoader.load(name), frameWidth, frameHeight);
	}

	/**
	 * Bodies come first, then the appear sprites and break sprites, so those animations sit on top
	 * of the bottles.
	 */
	public final void paint(Graphics g) {
		for (int i = 0; i < bodyCount; ++i) {
			Sprite body = bodies[i];
			FixedVector[] points = body.getPoints();
			int x = body.getPosition().getX();
			int y = body.getPosition().getY();
			// A body with seven points, for example, draws bottleSprite7 and carries breakSprite7
			// along to the same spot.
			switch (points.length) {
				case 1:
					draw(g, shotSprite, x, y);
					break;
				case 5:
					drawBottle(g, bottleSprite5, breakSprite5, x, y);
					break;
				case 6:
					drawBottle(g, bottleSprite6, breakSprite6, x, y);
					break;
				case 7:
					drawBottle(g, bottleSprite7, breakSprite7, x, y);
					break;
				case 8:
					drawBottle(g, bottleSprite8, breakSprite8, x, y);
					break;
				case 9:
					drawBottle(g, bottleSprite9, breakSprite9, x, y);
					break;
				default:
					g.setColor(0xFFFFFF);
					// k starts at the last point, so the first segment closes the outline: with
					// four points the lines run 3 to 0, 0 to 1, 1 to 2 and 2 to 3.
					for (int j = 0, k = points.length - 1; j < points.length; k = j++) {
						g.drawLine(points[k].getX(), points[k].getY(), points[j].getX(), points[j].getY());
					}
					break;
			}
		}
		if (appearing) {
			for (int i = 0; i < appearSprites.length; ++i) {
				appearSprites[i].paint(g);
			}
		}
		paintIf(g, breaking5, breakSprite5);
		paintIf(g, breaking6, breakSprite6);
		paintIf(g, breaking7, breakSprite7);
		paintIf(g, breaking8, breakSprite8);
		paintIf(g, breaking9, breakSprite9);
	}

	/**
	 * Centres the animation on x, y and draws it.
	 */
	private static void draw(Graphics g, javax.microedition.lcdui.game.Sprite sprite, int x, int y) {
		// Sprite width and height are one frame's size, so a 40x40 shot frame at (100, 80) gets
		// its top-left corner at (80, 60).
		sprite.setPosition(x - sprite.getWidth() / 2, y - sprite.getHeight() / 2);
		sprite.paint(g);
	}

	/**
	 * Draws a bottle and keeps its kind's break animation on it, so the break shows where the
	 * bottle stood.
	 */
	private static void drawBottle(Graphics g, javax.microedition.lcdui.game.Sprite bottle, javax.microedition.lcdui.game.Sprite breaking, int x, int y) {
		draw(g, bottle, x, y);
		// Break sheets use the same 24x56 frames as the bottles, so sharing the top-left corner
		// lines the two up exactly.
		breaking.setPosition(bottle.getX(), bottle.getY());
	}

	private static void paintIf(Graphics g, boolean shown, javax.microedition.lcdui.game.Sprite sprite) {
		if (shown) {
			sprite.paint(g);
		}
	}
}
