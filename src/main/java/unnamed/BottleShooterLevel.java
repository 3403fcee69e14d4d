/*
 * Runs one screen of a bottle-shooting game on a MIDP canvas. It builds a physics world from level
 * resources, lines bottles up in five columns, lets the player fling a ball from the cannon by
 * dragging upward, and awards points when the ball breaks a bottle. The host canvas is expected to
 * call update once per frame, paint to draw, and the key and pointer handlers on input. update
 * advances the world, animations, hit checks and a 90-tick countdown, then moves state to 5 (lost
 * screen) or 7 (level-cleared screen), where keyPressed retries, advances or hands control back to
 * the canvas. Score, saved score, countdown, tick counter and level number are static, so every
 * instance shares them.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BottleShooterLevel {

    /**
     * Public so outside code can clear it; when false, the next update re-syncs lastSecond to the
     * current clock second instead of ticking.
     */
    public boolean secondTicked = false;
    /**
     * Running total that carries over from level to level; paint shows it and saveHighScore
     * compares it with the stored records.
     */
    public static int score = 0;
    /**
     * Score held when the current level began; the retry key restores it.
     */
    private static int savedScore = 0;
    private Image levelClearedImage;
    private Image lostImage;
    private Image mainImage;
    private Image nextImage;
    private Image tryImage;
    private Image mainPressedImage;
    private Image nextPressedImage;
    private Image tryPressedImage;
    private Image headerImage;
    /**
     * Supplies only the spawn position for each loaded ball; this class never adds it to the
     * world.
     */
    private Sprite cannon;
    /**
     * The ball waiting in or fired from the cannon; replaced by each loadBall call.
     */
    private Sprite loadedBall = null;
    /**
     * Press position from pointerPressed; pointerReleased measures the drag from it and zeroes
     * pressY afterwards.
     */
    private int pressX = 0;
    private int pressY = 0;
    private int animCounter = 0;
    /**
     * One delay counter per break animation: index 0 for five-point bottles, up to index 4 for
     * nine-point bottles.
     */
    private int[] animCounters = {0, 0, 0, 0, 0};
    /**
     * True from a launch until the shot ends, either by a bottle hit or by the shot animation
     * wrapping to frame 0.
     */
    private boolean fired = false;
    /**
     * Guard for loadBall; it must be cleared before a new ball can be spawned.
     */
    private boolean ballLoaded = false;
    /**
     * Wall-clock time and the derived second within a 100-second cycle, used by update to drive
     * the countdown.
     */
    private long nowMillis;
    private long millisInSecond;
    private long lastSecond;
    private long currentSecond;
    private boolean firstFrame = true;
    /**
     * Last drag vector in pixels, passed unchanged to the ball's nudge.
     */
    private int dragDx = 0;
    private int dragDy = 0;
    /**
     * Counts visits in the fired loop of update between shot-sprite frame steps.
     */
    private int waitFrames = 0;
    /**
     * Score needed when the countdown runs out; starts at 20 and is raised by keyPressed before
     * each next level.
     */
    private int targetScore = 20;
    /**
     * Remaining ticks, reset to 90 by loadLevel; paint draws it as a bar 2 px per tick.
     */
    private static int countdown = 90;
    /**
     * Updates since the last countdown tick; more than 100 forces a tick even if no clock second
     * was seen.
     */
    private static int tickCounter = 0;
    /**
     * Level being played; target movement in update starts only above 2.
     */
    public static int levelNumber = 0;

    private BottleShooterCanvas canvas;

    /**
     * Needs BottleShooterCanvas.screenWidth and screenHeight set beforehand, because the columns
     * field initializer runs before this body and the cannon is centred from the same values.
     */
    public BottleShooterLevel(BottleShooterCanvas canvasObj) {
        // Save reference to game canvas
        canvas = canvasObj;
        // load images
        levelClearedImage = ImageLoader.load("level_cleared");
        lostImage = ImageLoader.load("lost");
        mainImage = ImageLoader.load("main");
        nextImage = ImageLoader.load("next");
        tryImage = ImageLoader.load("try");
        mainPressedImage = ImageLoader.load("main1");
        nextPressedImage = ImageLoader.load("next1");
        tryPressedImage = ImageLoader.load("try1");
        headerImage = ImageLoader.load("header");
        // Cannon created
        cannonCloner = Polygon.createPoint(10);
        cannon = new Sprite(BottleShooterCanvas.screenWidth / 2 - 7,
                BottleShooterCanvas.screenHeight - 25, cannonCloner, false);
        cannon.disableInteractive(false);
        int balls = 60;
        int ball = 40;
        // Five slots, one per bottle column, filled by placeBottles by template index.
        stackBalls = new Sprite[5];
        // create normal ball shape
        FixedVector[] normalBallShape = new FixedVector[4];
        normalBallShape[0] = new FixedVector(-81920, -122880);
        normalBallShape[1] = new FixedVector(-81920, 122880);
        normalBallShape[2] = new FixedVector(81920, 122880);
        normalBallShape[3] = new FixedVector(81920, -122880);
        normalBallCloner = new Polygon(normalBallShape);
        // level created
        levelNumber = 1;
        // for storing current score for next level
        savedScore = 0;
        // loadLevel reads stackBalls and normalBallCloner, so it has to stay after their setup.
        loadLevel();
    }

    /**
     * Rebuilds the level: the background resource becomes a new world, the bottles resource
     * supplies templates for placeBottles, and a target body is parked off screen. It resets the
     * countdown to 90 and loads the first ball, but leaves score, targetScore and levelNumber to
     * the caller.
     */
    private void loadLevel() {
        background = new PhysResource("/levels/bg.phy");
        bottles = new PhysResource("/levels/bottles.phy");
        // Assigned straight to the field so placeBottles, which adds bodies to world, already sees
        // it.
        world = new PhysicsWorld(ContactPool.readWorld(background));
        bottleTemplates = ContactPool.readWorld(bottles).getBodies();
        placeBottles();
        // Called after placeBottles so worldBalls includes the bottles just added.
        setWorld(world);
        animCounter = 0;
        dropping = false;
        currentSecond = 0;
        targetFrames = 0;
        // Parked at (-500,-500), away from the playfield; on levels 1 and 2 nothing moves it from
        // there.
        targetBall = new Sprite(-500, -500,
                normalBallCloner, false);
        if (targetBall != null) {
            if (world == null) {
                System.out.println("world id null");
            } else {
                world.addBody(targetBall);
            }
        }
        // Starting with dropping true and targetFrames 100, already over 60, makes the first
        // update on levels above 2 remove the parked body and pick a column straight away.
        dropping = true;
        targetFrames = 100;
        fired = false;
        ballLoaded = false;
        countdown = 90;
        // ballLoaded was cleared just above, so loadBall's guard does not skip the spawn.
        loadBall();
        SoundManager.getInstance().stop();
        // Track 3 restarts whenever bottles are placed, here and on the refill in update.
        SoundManager.getInstance().play(3);
    }

    /**
     * Load a ball
     */
    private void loadBall() {
        // Keeps at most one waiting ball; callers clear ballLoaded first to force a new one.
        if (ballLoaded) {
            return;
        }
        // update treats any body whose shape has exactly one point as a shot ball, and this one
        // joins that group.
        loadedBall = new Sprite(cannon.getPosition().getX(),
                cannon.getPosition().getY(),
                Polygon.createPoint(20), true);
        // Stays inert until pointerReleased activates and nudges it.
        loadedBall.setActive(false);
        world.addBody(loadedBall);
        world.shotSprite.setFrame(0);
        // Re-read the body list so the fire and hit loops in update see the new ball.
        worldBalls = world.getBodies();
        // Re-arms pointer launches and reopens hit detection in update, which stays blocked while
        // hitTriggered is set.
        canShoot = true;
        hitTriggered = false;
        ballLoaded = true;
    }

    /**
     * Creates bottles at their columns
     */
    private void placeBottles() {
        // Maps each template to a column by its point count: 9 to column 0, 8 to 1, 5 to 2, 6 to
        // 3, 7 to 4; x comes from the column and y from the template. Templates with any other
        // count are skipped. stackBalls is indexed by template position and has five slots, so the
        // bottles resource must hold at most five bodies.
        if (bottleTemplates != null && bottleTemplates.length > 0) {
            for (int i = 0; i < bottleTemplates.length; i++) {
                if (bottleTemplates[i] == null) {
                    continue;
                }
                int pts = bottleTemplates[i].getPoints().length;
                Sprite tmp = null;
                // Every appear animation is drawn at the same height, 10 px above mid-screen,
                // centred on its column.
                int randY = BottleShooterCanvas.screenHeight / 2 - 10;
                switch (pts) {
                    case 5:
                        tmp = new Sprite(columns[2], bottleTemplates[i].getPosition().getY(),
                                bottleTemplates[2].getShape(),
                                false);
                        world.appearSprites[0].setPosition(columns[2] - (world.appearSprites[0].getWidth() / 2), randY);
                        // Frame 0 shows the intact bottle; the hit code in update switches it to
                        // frame 1.
                        world.bottleSprite5.setFrame(0);
                        break;
                    case 6:
                        tmp = new Sprite(columns[3], bottleTemplates[i].getPosition().getY(),
                                bottleTemplates[3].getShape(),
                                false);
                        world.appearSprites[1].setPosition(columns[3] - (world.appearSprites[1].getWidth() / 2), randY);
                        world.bottleSprite6.setFrame(0);
                        break;
                    case 7:
                        tmp = new Sprite(columns[4], bottleTemplates[i].getPosition().getY(),
                                bottleTemplates[4].getShape(),
                                false);
                        world.appearSprites[2].setPosition(columns[4] - (world.appearSprites[2].getWidth() / 2), randY);
                        world.bottleSprite7.setFrame(0);
                        break;
                    case 8:
                        tmp = new Sprite(columns[1], bottleTemplates[i].getPosition().getY(),
                                bottleTemplates[1].getShape(),
                                false);
                        world.appearSprites[3].setPosition(columns[1] - (world.appearSprites[3].getWidth() / 2), randY);
                        world.bottleSprite8.setFrame(0);
                        break;
                    case 9:
                        tmp = new Sprite(columns[0], bottleTemplates[i].getPosition().getY(),
                                bottleTemplates[0].getShape(),
                                false);
                        world.appearSprites[4].setPosition(columns[0] - (world.appearSprites[4].getWidth() / 2), randY);
                        world.bottleSprite9.setFrame(0);
                        break;
                }
                // Recorded bottles are what update scans for remaining bottles and for collisions.
                if (tmp != null) {
                    stackBalls[i] = tmp;
                    stackBalls[i].disableInteractive(false);
                    world.addBody(tmp);
                }
            }
            // Starts the appear animation that update steps through; it is not set when there are
            // no templates.
            world.appearing = true;
        }
        // The repaint request runs even when nothing was placed.
        canvas.refresh();
    }

    /**
     * Paints content on Canvas
     *
     * @param g paramater to paint
     */
    public final void paint(Graphics g) {
        canvas.drawBackground(g);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        if (state == 1) {
            if (world != null) {
                world.paint(g);
            }
            // countdown bar
            g.setColor(0xFFFFFF);
            g.drawRoundRect(28, 3, 183, 13, 5, 5);
            g.setColor(0xF4E80A);
            // Width is countdown*2: a fresh 90 fills 180 px inside the 183 px outline, and each
            // tick takes 2 px off until the bar vanishes at 0.
            g.fillRoundRect(30, 5, countdown * 2, 10, 5, 5);
            // score and header
            g.drawImage(headerImage, headerImage.getWidth() / 2,
                    headerImage.getHeight() / 2 + 20, Graphics.HCENTER
                    | Graphics.VCENTER);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                    Font.SIZE_SMALL));
            // Goal score beside the header, with the current score drawn below it at y 38.
            g.drawString("" + targetScore, headerImage.getWidth() / 2
                    + 10, headerImage.getHeight() / 2, Graphics.RIGHT
                    | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.drawString("" + score, headerImage.getWidth() / 2 + 8, 38, Graphics.RIGHT
                    | Graphics.TOP);
            // Right softkey label; keyPressed treats key -7 in state 1 as leaving play for canvas
            // state 9.
            canvas.drawSoftKeys(g, null, "Pause");

        } else if (state == 5) {
            canvas.drawTab(g);
            g.drawImage(lostImage, BottleShooterCanvas.screenWidth / 2,
                    BottleShooterCanvas.screenHeight / 2 - 50, Graphics.HCENTER
                    | Graphics.VCENTER);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                    Font.SIZE_LARGE));
            g.drawString("" + score, BottleShooterCanvas.screenWidth / 2,
                    BottleShooterCanvas.screenHeight / 2 - 35,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawString("" + BottleShooterCanvas.topScore,
                    BottleShooterCanvas.screenWidth / 2,
                    BottleShooterCanvas.screenHeight / 2 + 20,
                    Graphics.HCENTER | Graphics.TOP);
            // softkeys
            if (BottleShooterCanvas.leftKeyPressed) {
                g.drawImage(mainPressedImage, 5, BottleShooterCanvas.screenHeight
                        - 5, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(mainImage, 5, BottleShooterCanvas.screenHeight
                        - 5, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (BottleShooterCanvas.rightKeyPressed) {
                g.drawImage(tryPressedImage, BottleShooterCanvas.screenWidth
                        - 5, BottleShooterCanvas.screenHeight - 5, Graphics.BOTTOM
                        | Graphics.RIGHT);
            } else {
                g.drawImage(tryImage, BottleShooterCanvas.screenWidth
                        - 5, BottleShooterCanvas.screenHeight - 5, Graphics.BOTTOM
                        | Graphics.RIGHT);
            }
        } else if (state == 7) {
            canvas.drawTab(g);
            g.drawImage(levelClearedImage, BottleShooterCanvas.screenWidth / 2,
                    BottleShooterCanvas.screenHeight / 2 - 50, Graphics.HCENTER
                    | Graphics.VCENTER);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                    Font.SIZE_LARGE));
            g.drawString("" + score, BottleShooterCanvas.screenWidth / 2,
                    BottleShooterCanvas.screenHeight / 2 - 35,
                    Graphics.HCENTER | Graphics.TOP);
            g.drawString("" + BottleShooterCanvas.topScore,
                    BottleShooterCanvas.screenWidth / 2,
                    BottleShooterCanvas.screenHeight / 2 + 20,
                    Graphics.HCENTER | Graphics.TOP);
            // softkeys
            if (BottleShooterCanvas.leftKeyPressed) {
                g.drawImage(mainPressedImage, 5, BottleShooterCanvas.screenHeight
                        - 5, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(mainImage, 5, BottleShooterCanvas.screenHeight
                        - 5, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (BottleShooterCanvas.rightKeyPressed) {
                g.drawImage(nextPressedImage, BottleShooterCanvas.screenWidth
                        - 5, BottleShooterCanvas.screenHeight - 5, Graphics.BOTTOM
                        | Graphics.RIGHT);
            } else {
                g.drawImage(nextImage, BottleShooterCanvas.screenWidth
                        - 5, BottleShooterCanvas.screenHeight - 5, Graphics.BOTTOM
                        | Graphics.RIGHT);
            }
        }
    }

    /**
     * Sets state of gameplay
     *
     * @param state
     */
    public final void setState(byte state) {
        // Any byte is stored; paint, keyPressed and update act only on the values they test.
        this.state = state;
    }

    /**
     * Gets gameplay state
     *
     * @return state
     */
    public final byte getState() {
        return state;
    }

    /**
     * Sets current world
     *
     * @param world to set
     */
    private void setWorld(PhysicsWorld world) {
        if (world != null) {
            this.world = world;
            worldBalls = world.getBodies();
        }
    }

    /**
     * Handles key pressed events of Gameplay
     *
     * @param keyCode of key pressed
     */
    public final void keyPressed(int keyCode) {
        canvas.getGameAction(keyCode);
        if (state == 1) {
            if (keyCode == -7) {
                // right key
                saveHighScore();
                canvas.setState((byte) 9);
                canvas.setSelectedIndex(-1);
                canvas.requestToggleVibration();
            }
        } else if (state == 5
                || state == 4) {
            if (keyCode == -6) {
                // main
                saveHighScore();
                // newHighScore decides whether the canvas moves to state 11 or back to state 2.
                if (BottleShooterCanvas.newHighScore) {
                    canvas.setState((byte) 11);
                } else {
                    canvas.setState((byte) 2);
                }
                SoundManager.getInstance().stop();
                SoundManager.getInstance().playMenuMusic();
            } else if (keyCode == -7 && state != 4) {
                // play again
                score = savedScore;
                loadLevel();
                state = 1;
            }
        } else if (state == 7) {
            if (keyCode == -6) {
                // main
                clearLevel();
                saveHighScore();
                if (BottleShooterCanvas.newHighScore) {
                    canvas.setState((byte) 11);
                } else {
                    canvas.setState((byte) 2);
                }
                SoundManager.getInstance().stop();
                SoundManager.getInstance().playMenuMusic();
            }
            // Checked separately from -6, but a key code can match only one of the two.
            if (keyCode == -7) {
                // next
                clearLevel();
                // New goal is the current score plus 10 per finished level: clearing level 1 with
                // 25 sets 35 for level 2, and clearing level 2 with 38 sets 38 + 20 = 58.
                targetScore = score + (10 * levelNumber);
                levelNumber++;
                // The score at the start of the new level, restored if the player retries it.
                savedScore = score;
                loadLevel();
                state = 1;
            }
        }
        // Repaints after every key, handled or not.
        canvas.refresh();
    }

    /**
     * Handles pointer pressed
     *
     * @param x x position of pointer
     * @param y y position of pointer
     */
    public final void pointerPressed(int x, int y) {
        // Only records the press; the shot is decided on release.
        if (state == 1) {
            pressX = x;
            pressY = y;
        }
    }

    /**
     * Resets the canvas selection
     */
    public final void shutdown() {
        // Clears only the canvas selection; world and static scores stay as they are.
        canvas.setSelectedIndex(-1);
    }
    private Random r = new Random();
    private Polygon normalBallCloner;
    private int targetFrames = 0;

    /**
     * Handles pointer released
     *
     * @param x x position of pointer
     * @param y y position of pointer
     */
    public final void pointerReleased(int x, int y) {
        if (state == 1) {
            if (!canShoot) {
                return;
            }
            // pressY is zeroed after each qualifying release, so a second release without a new
            // press fails this check.
            if (this.pressY > 100) {
                dragDx = x - pressX;
                dragDy = y - pressY;
                // launch ball
                if (dragDy < 0) {
                    if (Math.abs(dragDy) > 30 && loadedBall != null) {
                        if (loadedBall != null) {
                            // Resets the intact frame of the bottle type that matches the loaded
                            // ball's point count, for counts 5 to 9.
                            int pts = loadedBall.getPoints().length;
                            switch (pts) {
                                case 5:
                                    world.bottleSprite5.setFrame(0);
                                    break;
                                case 6:
                                    world.bottleSprite6.setFrame(0);
                                    break;
                                case 7:
                                    world.bottleSprite7.setFrame(0);
                                    break;
                                case 8:
                                    world.bottleSprite8.setFrame(0);
                                    break;
                                case 9:
                                    world.bottleSprite9.setFrame(0);
                                    break;
                            }
                        }
                        if (loadedBall != null) {
                            // Activation comes first so the nudge acts on a live body.
                            loadedBall.setActive(true);
                            loadedBall.nudge(FixedVector.fromInts(
                                    dragDx, dragDy));
                        }
                        fired = true;
                        if (world != null) {
                            // Refreshes worldBalls after the launch.
                            setWorld(world);
                        }

                        // Blocks further launches until loadBall re-arms.
                        canShoot = false;
                    }
                }
                pressY = 0;
            }
        }
    }
    /**
     * True while targetBall is in place; on levels above 2 it is removed after more than 60
     * updates.
     */
    private boolean dropping = false;
    /**
     * Set by loadBall and cleared on launch, so only one ball is in flight at a time.
     */
    private boolean canShoot = false;
    /**
     * Last value of r.nextInt() % 8, in the range -7..7 because Java's remainder keeps the sign of
     * the dividend.
     */
    private int randomInt = 0;
    /**
     * Five x positions 50 px apart around the screen centre, computed when the object is built; a
     * width of 240 gives 20, 70, 120, 170, 220.
     */
    private int[] columns = {
        BottleShooterCanvas.screenWidth / 2 - 100,
        BottleShooterCanvas.screenWidth / 2 - 50,
        BottleShooterCanvas.screenWidth / 2,
        BottleShooterCanvas.screenWidth / 2 + 50,
        BottleShooterCanvas.screenWidth / 2 + 100,};

    /**
     * Updates the world, then sleeps 20 ms
     */
    public final void update() {
        if (state == 1) {
            if (world != null) {
                world.step();
                // check if all balls are cleared
                boolean balls = false;
                // balls ends up true if any bottle slot is still filled.
                if (stackBalls != null) {
                    for (int i = 0; i < stackBalls.length; i++) {
                        if (stackBalls[i] != null) {
                            balls = true;
                        }
                    }
                }
                // Refills only when all five break animations are over and every slot is empty.
                if (!world.breaking5 && !world.breaking6 && !world.breaking7 && !world.breaking8 && !world.breaking9) {
                    if (!balls) {
                        placeBottles();
                        SoundManager.getInstance().stop();
                        SoundManager.getInstance().play(3);
                    }
                }
                // After a launch the shot sprite steps one frame per seven visits: waitFrames
                // counts 0 to 6, then the frame advances and the counter resets. A bottle hit
                // clears fired first, so reaching the wrap back to frame 0 means no hit; all
                // single-point bodies are then removed and a fresh ball is loaded.
                if (fired) {
                    // show fire
                    for (int i = 0; i < worldBalls.length; i++) {
                        if (worldBalls[i] != null) {
                            if (worldBalls[i].getPoints().length == 1) {
                                if (ballLoaded) {
                                    if (waitFrames > 5) {
                                        world.shotSprite.nextFrame();
                                        if (world.shotSprite.getFrame() == 0) {
                                            // remove loaded and pending balls
                                            for (int j = 0; j < worldBalls.length; j++) {
                                                if (worldBalls[j] != null) {
                                                    if (worldBalls[j].getPoints().length == 1) {
                                                        world.removeBody(worldBalls[j]);
                                                    }
                                                }
                                            }
                                            ballLoaded = false;
                                            fired = false;
                                            loadBall();
                                            setWorld(world);
                                            // Leaves the loop because worldBalls was just
                                            // replaced; waitFrames is not reset on this path.
                                            break;
                                        }
                                        waitFrames = 0;
                                    } else {
                                        waitFrames++;
                                    }
                                }
                            }
                        }
                    }
                }
                // animate bottles
                if (world.appearing) {
                    if (animCounter > 3) {
                        for (int i = 0; i < world.appearSprites.length; i++) {
                            if (world.appearSprites != null) {
                                world.appearSprites[i].nextFrame();
                                if (i == world.appearSprites.length - 1) {
                                    if (world.appearSprites[i].getFrame() == 0) {
                                        world.appearing = false;
                                    }
                                }
                                animCounter = 0;
                            }
                        }
                    } else {
                        animCounter++;
                    }
                }
                // DISINTEGRATE 5 SIDED
                if (world.breaking5) {
                    if (animCounters[0] > 5) {
                        world.breakSprite5.nextFrame();
                        if (world.breakSprite5.getFrame() == 0) {
                            world.breaking5 = false;
                            animCounters[0] = 0;
                        }
                    } else {
                        animCounters[0]++;
                    }
                }
                // DISINTEGRATE 6 SIDED
                if (world.breaking6) {
                    if (animCounters[1] > 5) {
                        world.breakSprite6.nextFrame();
                        if (world.breakSprite6.getFrame() == 0) {
                            world.breaking6 = false;
                            animCounters[1] = 0;
                        }
                    } else {
                        animCounters[1]++;
                    }
                }
                // DISINTEGRATE 7 SIDED
                if (world.breaking7) {
                    if (animCounters[2] > 5) {
                        world.breakSprite7.nextFrame();
                        if (world.breakSprite7.getFrame() == 0) {
                            world.breaking7 = false;
                            animCounters[2] = 0;
                        }
                    } else {
                        animCounters[2]++;
                    }
                }
                // DISINTEGRATE 8 SIDED
                if (world.breaking8) {
                    if (animCounters[3] > 5) {
                        world.breakSprite8.nextFrame();
                        if (world.breakSprite8.getFrame() == 0) {
                            world.breaking8 = false;
                            animCounters[3] = 0;
                        }
                    } else {
                        animCounters[3]++;
                    }
                }
                // DISINTEGRATE 9 SIDED
                if (world.breaking9) {
                    if (animCounters[4] > 5) {
                        world.breakSprite9.nextFrame();
                        if (world.breakSprite9.getFrame() == 0) {
                            world.breaking9 = false;
                            animCounters[4] = 0;
                        }
                    } else {
                        animCounters[4]++;
                    }
                }
                // detect hits
                if (!hitTriggered) {
                    if (worldBalls != null) {
                        ballScan:
                        for (int i = 0; i < worldBalls.length; i++) {
                            if (worldBalls[i] != null) {
                                int pts = worldBalls[i].getPoints().length;
                                if (pts == 1) {
                                    if (targetBall != null) {
                                        if (ContactSolver.collide(targetBall, worldBalls[i]) != null) {
                                            if (!hitTriggered) {
                                                if (hitTimer > 5) {
                                                    hitTriggered = true;
                                                    hitTimer = 0;
                                                    // The unlabelled break ends the ballScan loop
                                                    // itself, since it is the innermost loop.
                                                    break;
                                                } else {
                                                    hitTimer++;
                                                }
                                            }
                                        }
                                    }
                                    // break bottles
                                    if (world.shotSprite.getFrame() >= 5) {
                                        if (stackBalls != null) {
                                            if (stackBalls.length > 0) {
                                                for (int j = 0; j < stackBalls.length; j++) {
                                                    if (stackBalls[j] != null) {
                                                        if (worldBalls[i] != null) {
                                                            if (ContactSolver.collide(stackBalls[j], worldBalls[i]) != null) {
                                                                if (!stackBalls[j].isInteractive()) {
                                                                    if (worldBalls[i].getPosition().getY() < BottleShooterCanvas.screenHeight / 2 + 10) {
                                                                        int pts2 = stackBalls[j].getPoints().length;
                                                                        // Points equal the bottle's point count minus four:
                                                                        // 5 gives 1 and 9 gives 5. While a type's breaking
                                                                        // flag is set, a second hit on that type changes its
                                                                        // frame but adds no points.
                                                                        switch (pts2) {
                                                                            case 5:
                                                                                world.bottleSprite5.setFrame(1);
                                                                                // add points
                                                                                if (!world.breaking5) {
                                                                                    world.breaking5 = true;
                                                                                    score += 1;
                                                                                }
                                                                                break;
                                                                            case 6:
                                                                                world.bottleSprite6.setFrame(1);
                                                                                // add points
                                                                                if (!world.breaking6) {
                                                                                    world.breaking6 = true;
                                                                                    score += 2;
                                                                                }
                                                                                break;
                                                                            case 7:
                                                                                world.bottleSprite7.setFrame(1);
                                                                                // add points
                                                                                if (!world.breaking7) {
                                                                                    world.breaking7 = true;
                                                                                    score += 3;
                                                                                }
                                                                                break;
                                                                            case 8:
                                                                                world.bottleSprite8.setFrame(1);
                                                                                // add points
                                                                                if (!world.breaking8) {
                                                                                    world.breaking8 = true;
                                                                                    score += 4;
                                                                                }
                                                                                break;
                                                                            case 9:
                                                                                world.bottleSprite9.setFrame(1);
                                                                                // add points
                                                                                if (!world.breaking9) {
                                                                                    world.breaking9 = true;
                                                                                    score += 5;
                                                                                }
                                                                                break;
                                                                        }
                                                                        // remove balls from world
                                                                        if (stackBalls[j] != null) {
                                                                            // The bottle leaves the world and its slot is nulled
                                                                            // below, which is what lets the refill check see an
                                                                            // empty row.
                                                                            world.removeBody(stackBalls[j]);
                                                                        }
                                                                        canvas.midlet.vibrate();
                                                                        SoundManager.getInstance().stop();
                                                                        SoundManager.getInstance().play(2);
                                                                        stackBalls[j] = null;
                                                                        // remove loaded and pending balls
                                                                        for (int k = 0; k < worldBalls.length; k++) {
                                                                            if (worldBalls[k] != null) {
                                                                                if (worldBalls[k].getPoints().length == 1) {
                                                                                    world.removeBody(worldBalls[k]);
                                                                                    break;
                                                                                }
                                                                            }
                                                                        }
                                                                        ballLoaded = false;
                                                                        fired = false;
                                                                        // Parks the shot sprite off screen until the next
                                                                        // launch.
                                                                        world.shotSprite.setPosition(-50, -50);
                                                                        loadBall();
                                                                        break ballScan;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // up balls
                if (levelNumber > 2) {
                    if (worldBalls != null) {
                        if (dropping) {
                            if (targetFrames > 60) {
                                if (targetBall != null) {
                                    world.removeBody(targetBall);
                                    dropping = false;
                                }
                                targetFrames = 0;
                            } else {
                                targetFrames++;
                            }
                        }
                        if (!dropping) {
                            if (normalBallCloner != null) {
                                if (r != null) {
                                    // Only 1 to 5 create a new body at columns[0] to columns[4],
                                    // 25 px above mid-screen. For any other value the previous
                                    // targetBall object is kept, and the check below adds it to
                                    // the world again.
                                    randomInt = (r.nextInt() % 8);
                                    System.out.println("mRandomInt " + randomInt);
                                    switch (randomInt) {
                                        case 1:
                                            targetBall = new Sprite(columns[0], BottleShooterCanvas.screenHeight / 2 - 25,
                                                    normalBallCloner, false);
                                            targetFrames = 0;
                                            dropping = true;
                                            break;
                                        case 2:
                                            targetBall = new Sprite(columns[1], BottleShooterCanvas.screenHeight / 2 - 25,
                                                    normalBallCloner, false);
                                            targetFrames = 0;
                                            dropping = true;
                                            break;
                                        case 3:
                                            targetBall = new Sprite(columns[2], BottleShooterCanvas.screenHeight / 2 - 25,
                                                    normalBallCloner, false);
                                            targetFrames = 0;
                                            dropping = true;
                                            break;
                                        case 4:
                                            targetBall = new Sprite(columns[3], BottleShooterCanvas.screenHeight / 2 - 25,
                                                    normalBallCloner, false);
                                            targetFrames = 0;
                                            dropping = true;
                                            break;
                                        case 5:
                                            targetBall = new Sprite(columns[4], BottleShooterCanvas.screenHeight / 2 - 25,
                                                    normalBallCloner, false);
                                            targetFrames = 0;
                                            dropping = true;
                                            break;
                                    }
                                    if (targetBall != null) {
                                        if (world == null) {
                                            System.out.println("world id null");
                                        } else {
                                            world.addBody(targetBall);
                                            targetFrames = 0;
                                            dropping = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The wall clock modulo 100000 ms, divided by 1000, gives a second from 0 to 99. A
                // tick happens when that second is exactly one past lastSecond, for example 41 to
                // 42, or after more than 100 updates without one.
                nowMillis = System.currentTimeMillis();
                millisInSecond = nowMillis % 100000;
                currentSecond = millisInSecond / 1000;
                if (firstFrame) {
                    firstFrame = false;
                    lastSecond = currentSecond;
                }
                // At second 0 the reference is reset, so the 99-to-0 wrap does not tick by itself
                // and counting resumes from 0 to 1.
                if ((currentSecond == 0) || !secondTicked) {
                    lastSecond = currentSecond;
                    secondTicked = true;
                }
                // A jump of two or more seconds between calls fails the equality test, which
                // leaves the tickCounter fallback.
                if ((currentSecond == lastSecond + 1) || (tickCounter > 100)) {
                    lastSecond = currentSecond;
                    tickCounter = 0;
                    // When a tick finds countdown already at 0 the level ends: a score below
                    // targetScore loses (state 5), and a score equal to or above it clears (state
                    // 7), so score 20 against target 20 clears.
                    if (countdown > 0) {
                        countdown--;
                    } else {
                        // check end of level
                        if (targetScore > score) {
                            state = 5;
                        } else {
                            state = 7;
                        }
                        SoundManager.getInstance().stop();
                        SoundManager.getInstance().play(1);
                    }
                }
                tickCounter++;
            }

            try {
                // The pause runs on the caller's thread, so update both advances and paces the
                // game loop.
                Thread.sleep(20);
                Thread.yield();
            } catch (Exception ex) {
                System.out.println("Exception occured in thread sleep : " + ex);
            }
        }
    }

    /**
     * Clears level and world references
     */
    private void clearLevel() {
        if (worldBalls != null) {
            for (int i = 0; i < worldBalls.length; i++) {
                if (worldBalls[i] != null) {
                    world.removeBody(worldBalls[i]);
                    worldBalls[i] = null;
                }
            }
        }
        worldBalls = null;
        targetBall = null;
        world = null;
        background = null;
        bottles = null;
    }

    /**
     * Flags a new high score when the score beats one of the stored scores
     */
    private void saveHighScore() {
        int[] highScoresCloner = new int[5];
        canvas.scoreStore.open("BottleShooterScore");
        String[] scores = canvas.scoreStore.readRecords();
        if (scores.length > 0) {
            for (int i = 0; i < highScoresCloner.length; i++) {
                highScoresCloner[i] = Integer.parseInt(scores[i]);
                if (score > highScoresCloner[i]) {
                    BottleShooterCanvas.newHighScore = true;
                    break;
                }
            }
        }
        canvas.scoreStore.close();
    }
    /**
     * Current state of gameplay
     */
    private byte state;
    /**
     * Held from loadLevel until clearLevel drops them.
     */
    private PhysResource background;
    private PhysResource bottles;
    /**
     * Currently open simulation world
     */
    private PhysicsWorld world;
    /**
     * Shapes of all currently loaded balls
     **/
    private Sprite[] worldBalls;
    /**
     * Bottle bodies read from the bottles resource
     */
    private Sprite[] bottleTemplates;
    /**
     * Bottles placed in the level
     */
    private Sprite[] stackBalls;
    /**
     * Targetball
     */
    private Sprite targetBall;
    /**
     * Point shape given to the cannon Sprite in the constructor.
     */
    private Polygon cannonCloner;
    /**
     * Set once a shot has touched targetBall on enough updates; blocks hit detection until the
     * next loadBall.
     */
    private boolean hitTriggered = false;
    /**
     * Contact updates counted toward hitTriggered; reset to 0 only when the trigger fires.
     */
    private int hitTimer = 0;
}
