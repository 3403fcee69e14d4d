/*
 * Runs every screen of a bottle-shooting game on one full-screen canvas, chosen by a byte state:
 * splash, logo, main menu, options, help, about, high scores, name entry, two confirmation
 * dialogs, pause and play. The constructor loads images and score records, then starts a thread
 * whose run loop does the timed or pending work for the current state, such as logo loading, sound
 * toggles, level updates and rebuilding the level on restart. Key, pointer and command callbacks
 * change state and selection. Pointer handlers map screen regions onto key presses, so keyPressed
 * holds most transitions. Scores and names live in two six-record stores, kept parallel and sorted
 * descending.
 */
package unnamed;

import com.tt.j2me.main.TTAppMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BottleShooterCanvas extends GameCanvasBase implements Runnable, CommandListener
{
	/**
	 * State codes held in state and returnState; paint, run, keyPressed and the pointer handlers
	 * each switch on them, and a code with no case in a switch is simply ignored there.
	 */
	private static final byte STATE_SPLASH = 0;
	private static final byte STATE_LOGO = 1;
	private static final byte STATE_MAIN_MENU = 2;
	private static final byte STATE_GAME = 3;
	private static final byte STATE_LIST = 4;
	private static final byte STATE_OPTIONS = 5;
	private static final byte STATE_HELP = 6;
	private static final byte STATE_ABOUT = 7;
	private static final byte STATE_QUIT_CONFIRM = 8;
	private static final byte STATE_PAUSE = 9;
	private static final byte STATE_HIGH_SCORES = 10;
	private static final byte STATE_NAME_ENTRY = 11;
	private static final byte STATE_RESTART_LOADING = 12;
	private static final byte STATE_CONFIRMATION = 13;

	/**
	 * Owning midlet, used here for the version property, vibration, platform requests and
	 * quitting.
	 */
	public TTAppMIDlet midlet;
	private StringTable stringTable;
	/**
	 * Built anew by run on each STATE_RESTART_LOADING pass and null before the first game, so
	 * anything in STATE_GAME depends on that pass having run first.
	 */
	private BottleShooterLevel playScreen;
	public ScoreStore scoreStore;
	private Image mainBackground;
	private Image splashImage;
	private Image logoImage;
	/**
	 * Titles indexed by screen: 0 is drawn on options, 2 on high scores and 3 on about; index 1 is
	 * loaded but not drawn here.
	 */
	private Image[] titleImages;
	private Image[] menuImages;
	private Image helpImage;
	private Image exitImage;
	private Image mainMenuImage;
	private Image vibrationImage;
	private Image[] pauseImages;
	private Image[] pauseHighlightImages;
	private Image fontImage;
	private Image oviImage;
	private Image oviPressImage;
	private Image onRadioImage;
	private Image offRadioImage;
	/**
	 * Highlighted menu art at the same index as menuImages; item i loads "menu" plus i+1, and its
	 * highlight repeats that digit, so item 2 loads menu3 and menu33.
	 */
	private Image[] menuSelectedImages;
	private Image menuTitleImage;
	private Image tabImage;
	private Image nameImage;
	private Image soundImage;
	private Image onImage;
	private Image offImage;
	/**
	 * Soft key art indexed by label group: 0 for Exit or No, 1 for Select or Yes, 2 for Pause, 3
	 * for Back or Clear, with the pressed form at the same index in softKeyPressedImages.
	 */
	private Image[] softKeyImages;
	private Image[] softKeyPressedImages;
	/**
	 * Chosen by drawSoftKeys on each paint and kept between calls, so a label that matches no
	 * group reuses whatever image the previous paint picked.
	 */
	private Image leftSoftKeyImage;
	private Image rightSoftKeyImage;
	private Image leftSoftKeyPressedImage;
	private Image rightSoftKeyPressedImage;
	private Image restartImage;
	private Image oviConformImage;

	/**
	 * When true, STATE_CONFIRMATION shows the store prompt and its keys open the store or return
	 * to options; when false it shows the restart prompt.
	 */
	private boolean oviRequested = false;
	/**
	 * Six scores kept in descending order after each sort and parallel to playerNames; sortScores
	 * swaps both arrays at the same indices so a name stays with its score.
	 */
	private static int [] scores;

	private int pointerX;
	private int pointerY;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Highlighted item of the current menu; -1 means nothing is highlighted, and moveSelection
	 * wraps it within the list length.
	 */
	private int selectedIndex;
	private boolean running;
	private boolean oviTouched;
	/**
	 * Set by pointerPressed inside a soft key region, read by drawSoftKeys to show pressed art,
	 * and required by pointerReleased before a soft key fires; both are cleared at the end of
	 * every release.
	 */
	public static boolean leftKeyPressed = false;
	public static boolean rightKeyPressed = false;
	private boolean initialized;
	/**
	 * Gates both the name-entry path when leaving from pause and the save in saveHighScore;
	 * restart and a successful save both clear it.
	 */
	public static boolean newHighScore = false;

	public static int topScore = 0;

	// Read by the game loop thread, which spins on it without a lock, so every write must reach it.
	private volatile byte state;
	/**
	 * Screen to go back to when Back, No or a right soft key is taken; menu handlers set it after
	 * switching state, and -1 means none is pending.
	 */
	private byte returnState;

	/**
	 * Counts run loop passes in STATE_LOGO; loading finishes once it reaches
	 * GameSettings.interval, and any key sets it to that limit at once.
	 */
	private int loadProgress;
	private String[] helpText;
	private String[] aboutText;
	private String[] optionItems;
	private String[] pauseItems;
	private String[] storedRecords;
	private static String[] playerNames;
	private static String[] storedScores;
	private static String[] mainMenuItems;
	private static String[] softKeyLabels;
	private static NameEntryScreen nameEntry;
	private Command backCommand;

	/**
	 * Requests set by input handlers and consumed by the run loop only while it is in the matching
	 * state, so the sound calls run on the loop thread.
	 */
	private boolean toggleSoundRequested;
	private boolean toggleVibrationRequested;
	private boolean stopMusicRequested;
	/**
	 * True between hideNotify and showNotify; while set the logo state makes no loading progress,
	 * and the flag keeps each notify from acting twice.
	 */
	private boolean hidden;

	/**
	 * Order matters here: assets load before setState(STATE_SPLASH), and the loop thread starts
	 * last, so run first sees loaded fields and the splash state.
	 */
	public BottleShooterCanvas(TTAppMIDlet midlet)
	{
		pointerX = 0;
		pointerY = 0;
		// -1 leaves no item highlighted until the user moves or taps.
		selectedIndex = -1;
		running = true;
		oviTouched = false;
		initialized = false;
		// -1 matches no case in paint, run or keyPressed, so nothing is drawn or handled until
		// setState runs below.
		state = -1;
		returnState = -1;
		loadProgress = 0;
		backCommand = new Command("Back", Command.BACK, 1);
		toggleSoundRequested = false;
		toggleVibrationRequested = false;
		stopMusicRequested = false;
		hidden = false;
		setFullScreenMode(true);
		addCommand(backCommand);
		setCommandListener(this);
		nameEntry = new NameEntryScreen(this);
		// A false result leaves initialized false, and keyPressed then ignores every key for the
		// life of the canvas.
		initialized = loadAssets(midlet);
		setState(STATE_SPLASH);
		SoundManager.getInstance();
		SoundManager.init();

		new Thread(this).start();
	}

	/**
	 * Loads every image and the score records, and fills the default option labels and names; any
	 * exception stops loading where it was and returns false.
	 */
	private boolean loadAssets(TTAppMIDlet midlet)
	{
		try
		{
			this.midlet = midlet;

			stringTable = new StringTable();
			scoreStore = new ScoreStore();

			screenWidth = getWidth();
			screenHeight = getHeight();

			// Six main menu items and five pause items, each with a normal and a highlighted image
			// loaded by the same name scheme.
			menuImages = new Image[6];
			menuSelectedImages = new Image[6];

			for(int i = 0; i < menuImages.length; i++)
			{
				menuImages[i] = ImageLoader.load("menu" + (i + 1));
				menuSelectedImages[i] = ImageLoader.load("menu" + (i + 1) + (i + 1));
			}

			pauseImages = new Image[5];
			pauseHighlightImages = new Image[5];

			for(int i = 0; i < pauseImages.length; i++)
			{
				pauseImages[i] = ImageLoader.load("pause" + (i + 1));
				pauseHighlightImages[i] = ImageLoader.load("pause" + (i + 1) + (i + 1));
			}

			menuTitleImage = ImageLoader.load("menutitle");
			restartImage = ImageLoader.load("restart");
			nameImage = ImageLoader.load("name");
			soundImage = ImageLoader.load("sound");
			vibrationImage = ImageLoader.load("vibration");
			mainMenuImage = ImageLoader.load("mainmenu");
			onImage = ImageLoader.load("on");
			offImage = ImageLoader.load("off");
			helpImage = ImageLoader.load("help");
			exitImage = ImageLoader.load("exit");
			fontImage = ImageLoader.load("font");
			oviImage = ImageLoader.load("ovi");
			oviConformImage = ImageLoader.load("oviconform");
			oviPressImage = ImageLoader.load("oviPress");
			tabImage = ImageLoader.load("tab");
			onRadioImage = ImageLoader.load("on_radio");
			offRadioImage = ImageLoader.load("off_radio");

			softKeyImages = new Image[4];

			for(int i = 0; i < softKeyImages.length; i++)
				softKeyImages[i] = ImageLoader.load("soft" + (i + 1));

			softKeyPressedImages = new Image[4];

			for(int i = 0; i < softKeyPressedImages.length; i++)
				softKeyPressedImages[i] = ImageLoader.load("soft" + (i + 1) + (i + 1));

			titleImages = new Image[4];

			for(int i = 0; i < titleImages.length; i++)
				titleImages[i] = ImageLoader.load("title" + (i + 1));

			// Six slots, filled by loadScores from the store or with defaults.
			scores = new int[6];
			scores[0] = 0;
			optionItems = new String[2];
			optionItems[0] = "Sound";
			optionItems[1] = "Vibration";
			// Six default names, written to the name store only when it holds no records yet.
			playerNames = new String[6];
			playerNames[0] = "ROY";
			playerNames[1] = "CLIVE";
			playerNames[2] = "JENNY";
			playerNames[3] = "CIARA";
			playerNames[4] = "EDWARD";
			playerNames[5] = "CINDY";

			// loadScores reads and writes both playerNames and scores, so it must follow their
			// allocation above.
			loadScores();

			splashImage = ImageLoader.load("splash");
			logoImage = ImageLoader.load("logo");

			storedRecords = null;
			// Appends the MIDlet-Version application property to the title drawn on the logo
			// screen.
			AppInfo.title += " " + this.midlet.getAppProperty("MIDlet-Version");

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Keeps the name and score stores in step with the arrays. An empty store is seeded with six
	 * defaults; otherwise the stored values replace them. Then scores and names are sorted
	 * together in descending order and the score store is rewritten through record ids 1 to 6.
	 */
	private void loadScores()
	{
		scoreStore.open("BottleShooterName");

		try
		{
			storedRecords = scoreStore.readRecords();
		}
		catch (Exception e)
		{
			storedRecords = null;
			System.out.println(" Exception: " + e);
		}

		if (storedRecords.length <= 0)
		{
			for (int i = 1; i <= 6; i++)
				scoreStore.addRecord(playerNames[i - 1]);
		}
		else
		{
			playerNames = storedRecords;
		}

		scoreStore.close();
		scoreStore.open("BottleShooterScore");
		storedRecords = scoreStore.readRecords();

		if (storedRecords.length <= 0)
		{
			for (int i = 1; i <= 6; i++)
			{
				// String concatenation gives "10" for i = 1 and "60" for i = 6, matching the 10 *
				// i kept in the array.
				scoreStore.addRecord(i + "0");
				scores[i - 1] = 10 * i;
			}
		}
		else
		{
			storedScores = storedRecords;

			for(int i = 0; i < 6; i++)
			{
				// Parses the first six stored scores in store order; their names were taken from
				// the name store above in the same order.
				scores[i] = Integer.parseInt(storedScores[i]);
			}
		}

		scoreStore.close();
		// With fresh defaults, 10 through 60 become 60, 50, 40, 30, 20, 10, and each name moves
		// with its score.
		sortScores(0, scores.length - 1);
		scoreStore.open("BottleShooterScore");
		storedRecords = scoreStore.readRecords();

		for (int i = 1; i <= 6; i++)
		{
			scoreStore.setRecord(i, "" + (scores[i - 1]));
			System.out.println("scoreArray - " + scores[i - 1]);
		}

		// Highest score after the sort.
		topScore = scores[0];
		scoreStore.close();
		scoreStore.open("BottleShooterName");
		storedRecords = scoreStore.readRecords();

		for (int i = 1; i < 6; i++)
		{
			scoreStore.setRecord(i, playerNames[i - 1]);
		}

		scoreStore.close();
	}

	/**
	 * Writes the volatile state and asks for a repaint; both the loop thread and the event
	 * callbacks call it.
	 */
	public final void setState(byte state)
	{
		this.state = state;
		repaint();
	}

	private void setReturnState(byte returnState)
	{
		this.returnState = returnState;
		repaint();
	}

	/**
	 * Draws the screen named by state, with play delegated to the level object; states without a
	 * case draw nothing.
	 */
	public final void paint(Graphics g)
	{
		switch(state)
		{
		case STATE_SPLASH:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			if(splashImage != null)
				g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

			break;
		case STATE_LOGO:
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);

			if(logoImage != null)
				g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

			// Size 0 is Font.SIZE_MEDIUM in MIDP.
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, 0));
			g.setColor(0);
			// The title is drawn four times in black at one-pixel diagonal offsets, then once in
			// white, which gives it an outline.
			g.drawString(AppInfo.title, screenWidth - 5 - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(0);
			g.drawString(AppInfo.title, screenWidth - 5 + 1, screenHeight + 1, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(0);
			g.drawString(AppInfo.title, screenWidth - 5 - 1, screenHeight + 1, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(0);
			g.drawString(AppInfo.title, screenWidth - 5 + 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(0xFFFFFF);
			g.drawString(AppInfo.title, screenWidth - 5, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

			break;
		case STATE_MAIN_MENU:
			drawMenu(g, mainMenuItems);
			break;
		case STATE_GAME:
			playScreen.paint(g);
			break;
		case STATE_HELP:
			// Help is a single image; the loaded helpText strings are not drawn.
			g.drawImage(helpImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			drawSoftKeys(g, null, softKeyLabels[4]);
			break;
		case STATE_OPTIONS:
			drawMenu(g, optionItems);
			drawSoftKeys(g, null, softKeyLabels[4]);
			break;
		case STATE_ABOUT:
			drawBackground(g);
			int len = aboutText.length;
			aboutText[0] = aboutText[0].replace('"', '\'');

			if(tabImage != null)
				g.drawImage(tabImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

			g.drawImage(titleImages[3], screenWidth / 2, 55, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0xFFFFFF);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			// Row i is drawn at y = 60 + 15 * i, so row 1 sits at 75 and row 3 at 105, each
			// centred horizontally.
			for(int i = 1; i < len; i++)
			{
				aboutText[i] = aboutText[i].replace('"', '\'');
				// Replaces '#' with character code 169.
				aboutText[i] = aboutText[i].replace('#', (char) 169);
				g.setColor(0xFFFFFF);
				g.drawString(aboutText[i], screenWidth / 2, 60 + 15 * i, Graphics.HCENTER | Graphics.TOP);
			}

			drawSoftKeys(g, null, softKeyLabels[4]);
			break;
		case STATE_QUIT_CONFIRM:
			drawBackground(g);
			drawTab(g);
			g.setColor(0xFF0000);

			// The prompt image sits 10 pixels below the top edge of the centred tab: y = h/2 -
			// tabH/2 + imgH/2 + 10 with vertical centring.
			if(returnState == STATE_MAIN_MENU)
				g.drawImage(exitImage, screenWidth / 2, screenHeight / 2 - tabImage.getHeight() / 2 + exitImage.getHeight() / 2 + 10, Graphics.HCENTER | Graphics.VCENTER);
			else
				g.drawImage(mainMenuImage, screenWidth / 2, screenHeight / 2 - tabImage.getHeight() / 2 + mainMenuImage.getHeight() / 2 + 10, Graphics.HCENTER | Graphics.VCENTER);

			drawSoftKeys(g, softKeyLabels[2], softKeyLabels[3]);
			break;
		case STATE_RESTART_LOADING:
			drawBackground(g);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.setColor(0xFFFFFF);
			g.drawString("Loading....", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
			break;
		case STATE_CONFIRMATION:
			drawBackground(g);
			drawTab(g);
			g.setColor(0xFF0000);

			if(oviRequested)
			{
				g.drawImage(oviConformImage, screenWidth / 2, screenHeight / 2 - tabImage.getHeight() / 2 + oviConformImage.getHeight() / 2 + 10, Graphics.HCENTER | Graphics.VCENTER);
			}
			else
			{
				g.drawImage(restartImage, screenWidth / 2, screenHeight / 2 - tabImage.getHeight() / 2 + restartImage.getHeight() / 2 + 10, Graphics.HCENTER | Graphics.VCENTER);
			}

			drawSoftKeys(g, softKeyLabels[2], softKeyLabels[3]);
			break;
		case STATE_NAME_ENTRY:
			g.setColor(0xF4E80A);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawBackground(g);

			if(fontImage != null)
				g.drawImage(fontImage, screenWidth / 2, screenHeight / 2 + 40, Graphics.HCENTER | Graphics.VCENTER);

			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
			g.setColor(0xFFFFFF);

			// Score comes from the level's static field, which stays set until a save, restart or
			// quit clears it.
			g.drawString("Your Score is : " + BottleShooterLevel.score, screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
			nameEntry.drawName(0, 80, g);
			drawSoftKeys(g, softKeyLabels[2], "Exit");
			break;
		case STATE_PAUSE:
			drawMenu(g, pauseItems);
			drawSoftKeys(g, null, null);
			break;
		case STATE_HIGH_SCORES:
			drawBackground(g);
			g.setColor(0xFF);

			if(tabImage != null)
				g.drawImage(tabImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

			g.drawImage(titleImages[2], screenWidth / 2, 55, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(nameImage, screenWidth / 2, screenHeight / 2 - tabImage.getHeight() / 2 + 60, Graphics.HCENTER | Graphics.VCENTER);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, 0));
			// Both stores are reopened and read on every paint of this screen, so the list always
			// shows what was last written.
			scoreStore.open("BottleShooterName");
			storedRecords = scoreStore.readRecords();

			if (storedRecords.length > 0)
			{
				playerNames = storedRecords;

				// Draws all records but the last, so with six records the top five rows show, and
				// the sixth slot is the one saveHighScore overwrites. Row i sits at y = 100 + 30 *
				// (i + 1), so the first at 130; names go at x 40 and scores at x 165.
				for (int i = 0; i < storedRecords.length - 1; i++)
				{
					g.setColor(0xFFFFFF);
					g.drawString(playerNames[i], 40, 100 + 30 * (i + 1), Graphics.TOP | Graphics.LEFT);
				}
			}

			scoreStore.close();
			scoreStore.open("BottleShooterScore");
			storedRecords = scoreStore.readRecords();

			if (storedRecords.length > 0)
			{
				for (int i = 0; i < storedRecords.length - 1; i++)
				{
					// A stored score of "0" is shown as an empty cell.
					if(storedRecords[i].equals("0"))
						storedRecords[i] = "";

					g.setColor(0xFFFFFF);
					g.drawString(storedRecords[i], 165, 100 + 30 * (i + 1), Graphics.TOP | Graphics.LEFT);
				}
			}

			scoreStore.close();
			drawSoftKeys(g, null, softKeyLabels[4]);
			break;
		default:
			break;
		}
	}

	public final void drawBackground(Graphics g)
	{
		g.drawImage(mainBackground, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws the background, a title for main menu and pause, then one row per item: main menu rows
	 * at y = 30 + 44 * (i + 1), so 74 for item 0 and 294 for item 5, and pause rows at 50 + 44 *
	 * (i + 1), 94 to 270.
	 */
	private void drawMenu(Graphics g, String[] itemArray)
	{
		drawBackground(g);

		if(state == STATE_MAIN_MENU || state == STATE_PAUSE)
		{
			if (menuTitleImage != null)
				g.drawImage(menuTitleImage, screenWidth / 2, 40, Graphics.HCENTER | Graphics.VCENTER);
		}

		final int itemCount = itemArray.length;

		for (int i = 0; i < itemCount; i++)
		{
			if (selectedIndex == i)
				g.setColor(0xFFFFFF);
			else
				g.setColor(0xF4E80A);

			// In the options state the whole panel is drawn on each pass of the item loop, with
			// labels at x = w/2 - tabW/4 and radio buttons at x = w/2 + tabW/4.
			if (state == STATE_OPTIONS)
			{
				if (tabImage != null)
					g.drawImage(tabImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

				if (menuImages[1] != null)
					g.drawImage(titleImages[0], screenWidth / 2, 55, Graphics.HCENTER | Graphics.VCENTER);

				if (soundImage != null)
					g.drawImage(soundImage, screenWidth / 2, screenHeight / 2 - 85, Graphics.HCENTER | Graphics.VCENTER);

				if (tabImage != null)
				{
					g.drawImage(onImage, screenWidth / 2 - tabImage.getWidth() / 4, screenHeight / 2 - 65, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(offImage, screenWidth / 2 - tabImage.getWidth() / 4, screenHeight / 2 - 30, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(offRadioImage, screenWidth / 2 + tabImage.getWidth() / 4, screenHeight / 2 - 65, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(offRadioImage, screenWidth / 2 + tabImage.getWidth() / 4, screenHeight / 2 - 30, Graphics.HCENTER | Graphics.VCENTER);

					if(oviTouched)
					{
						if(oviPressImage != null)
							g.drawImage(oviPressImage, screenWidth / 2, screenHeight / 2 + tabImage.getHeight() / 2 - oviPressImage.getHeight() / 2 - 5, Graphics.HCENTER | Graphics.VCENTER);
					}
					else
					{
						if(oviImage != null)
							g.drawImage(oviImage, screenWidth / 2, screenHeight / 2 + tabImage.getHeight() / 2 - oviImage.getHeight() / 2 - 5, Graphics.HCENTER | Graphics.VCENTER);
					}
				}

				g.setColor(0xF4E80A);

				// Sound rows sit at h/2 - 65 for on and h/2 - 30 for off; the filled radio marks
				// whichever matches SoundManager.
				if (SoundManager.getInstance().isEnabled())
					g.drawImage(onRadioImage, screenWidth / 2 + tabImage.getWidth() / 4, screenHeight / 2 - 65, Graphics.HCENTER | Graphics.VCENTER);
				else
					g.drawImage(onRadioImage, screenWidth / 2 + tabImage.getWidth() / 4, screenHeight / 2 - 30, Graphics.HCENTER | Graphics.VCENTER);

				if (vibrationImage != null)
					g.drawImage(vibrationImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

				g.setColor(0xFFFFFF);

				if (tabImage != null)
				{
					g.drawImage(onImage, screenWidth / 2 - tabImage.getWidth() / 4, screenHeight / 2 + 25, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(offImage, screenWidth / 2 - tabImage.getWidth() / 4, screenHeight / 2 + 60, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(offRadioImage, screenWidth / 2 + tabImage.getWidth() / 4, screenHeight / 2 + 25, Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(offRadioImage, screenWidth / 2 + tabImage.getWidth() / 4, screenHeight / 2 + 60, Graphics.HCENTER | Graphics.VCENTER);
				}

				g.setColor(0xF4E80A);

				// Vibration rows sit at h/2 + 25 for on and h/2 + 60 for off; the filled radio
				// follows the midlet setting.
				if (midlet.isVibrationEnabled())
					g.drawImage(onRadioImage, screenWidth / 2 + tabImage.getWidth() / 4, screenHeight / 2 + 25, Graphics.HCENTER | Graphics.VCENTER);
				else
					g.drawImage(onRadioImage, screenWidth / 2 + tabImage.getWidth() / 4, screenHeight / 2 + 60, Graphics.HCENTER | Graphics.VCENTER);
			}
			else
			{
				if(state == STATE_PAUSE)
				{
					if (selectedIndex == i)
						g.drawImage(pauseHighlightImages[i], screenWidth / 2, 50 + 44 * (i + 1), Graphics.HCENTER | Graphics.VCENTER);
					else
						g.drawImage(pauseImages[i], screenWidth / 2, 50 + 44 * (i + 1), Graphics.HCENTER | Graphics.VCENTER);
				}
				else
				{
					if (selectedIndex == i)
						g.drawImage(menuSelectedImages[i], screenWidth / 2, 30 + 44 * (i + 1), Graphics.HCENTER | Graphics.VCENTER);
					else
						g.drawImage(menuImages[i], screenWidth / 2, 30 + 44 * (i + 1), Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
	}

	public final void drawTab(Graphics g)
	{
		if (tabImage != null)
			g.drawImage(tabImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void refresh()
	{
		repaint();
	}

	/**
	 * Loop thread body. It spins while running with no sleep of its own except in splash and logo,
	 * doing per-state work; running is set false only on quitting.
	 */
	public final void run()
	{
		while (running)
		{
			switch(state)
			{
				case STATE_GAME:
					// Set when play resumes from pause, so sound is paused on the first game pass
					// after resuming.
					if (stopMusicRequested)
					{
						SoundManager.getInstance().pause();
						stopMusicRequested = false;
					}

					// Advances the level one step and repaints each pass.
					playScreen.update();
					repaint();
					break;
				case STATE_SPLASH:
					try
					{
						// Shows the splash for GameSettings.timeout milliseconds, then moves to
						// the logo.
						Thread.sleep(GameSettings.timeout);
						setState(STATE_LOGO);
					}
					catch (Exception e){}
					break;
				case STATE_LOGO:
					if(hidden == false)
					{
						try
						{
							// String tables are reloaded on every pass; once loadProgress reaches
							// GameSettings.interval, the background is loaded, the menu shown,
							// music resumed and the splash and logo images dropped.
							softKeyLabels = stringTable.load("softkey");
							pauseItems = stringTable.load("Pause");
							mainMenuItems = stringTable.load("mainmenu_full");

							if (loadProgress >= GameSettings.interval)
							{
								Thread.sleep(1);
								Thread.yield();

								mainBackground = ImageLoader.load("main_bg");
								setState(STATE_MAIN_MENU);
								SoundManager.getInstance().resume();
								logoImage = null;
								splashImage = null;
							}
							else
							{
								loadProgress++;
								Thread.sleep(1);
								Thread.yield();
							}
						}
						catch (Exception exception)	{}
					}
					break;
				case STATE_OPTIONS:
					if (toggleSoundRequested)
					{
						// Applies a pending sound toggle: init is called again, then sound resumes
						// or pauses to match isEnabled afterwards.
						SoundManager.getInstance().init();

						if (SoundManager.getInstance().isEnabled())
							SoundManager.getInstance().resume();
						else
							SoundManager.getInstance().pause();

						toggleSoundRequested = false;
						repaint();
					}

					break;
				case STATE_PAUSE:
					if (toggleVibrationRequested)
					{
						// A pending vibration request restarts sound by pausing and resuming it
						// when sound is enabled; the request is consumed either way.
						if(SoundManager.getInstance().isEnabled())
						{
							SoundManager.getInstance().pause();
							SoundManager.getInstance().resume();
						}

						toggleVibrationRequested = false;
					}

					break;
				case STATE_NAME_ENTRY:
					nameEntry.update();
					repaint();
					break;
				case STATE_QUIT_CONFIRM:
					if (newHighScore)
						repaint();

					break;
				case STATE_RESTART_LOADING:
					// Restart: builds a fresh level, resets score, newHighScore and selection,
					// then enters play. State changes only after playScreen is assigned, so paint
					// never sees STATE_GAME without a level.
					playScreen = null;
					playScreen = new BottleShooterLevel(this);

					BottleShooterLevel.score = 0;
					newHighScore = false;
					selectedIndex = 0;
					setState(STATE_GAME);
					SoundManager.getInstance().pause();
					// Level state 1 is the state hideNotify and the pointer handlers test for
					// before pausing or showing the top-right soft key.
					playScreen.setState((byte) 1);
					repaint();
					break;
			}
		}
	}

	/**
	 * Only sets the flag; the run loop acts on it while in STATE_PAUSE.
	 */
	public final void requestToggleVibration()
    {
        toggleVibrationRequested = true;
    }

	public final void setSelectedIndex(int index)
	{
		selectedIndex = index;
		repaint();
	}

	/**
	 * Wraps the selection: with length 6, UP from 0 gives 5 and DOWN from 5 gives 0. From -1, UP
	 * gives -2 and wraps to 5, while DOWN gives 0.
	 */
	private void moveSelection(int gameAction, int length)
	{
		switch(gameAction)
		{
			case Canvas.UP:
				selectedIndex--;
				if ( selectedIndex < 0)
					selectedIndex = length - 1;
				break;
			case Canvas.DOWN:
				selectedIndex++;
				if ( selectedIndex == length )
					selectedIndex = 0;
				break;
	   }
		repaint();
	}

	/**
	 * A held key repeats the full press handling.
	 */
	public final void keyRepeated(int keyCode)
	{
		keyPressed(keyCode);
		repaint();
	}

	/**
	 * Key codes as this class uses them: -6 is the left soft key, -7 is the right soft key, and
	 * KEY_NUM5 is treated like FIRE to select. Input is ignored until loadAssets has
	 * succeeded.
	 */
	public final void keyPressed(int keyCode)
	{
		if(initialized == false)
			return;

		int gameAction = getGameAction(keyCode);

		switch(state)
		{
			case STATE_SPLASH:
				break;
			case STATE_LOGO:
				// Any key finishes the logo load on the next loop pass.
				loadProgress = GameSettings.interval;
				break;
			case STATE_MAIN_MENU:
				// Items 0 to 5 are play, options, help, high scores, about and quit; whichever is
				// chosen, the return state becomes the main menu.
				if(gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
				{
					switch(selectedIndex)
					{
						case 0:
							setState(STATE_RESTART_LOADING);
							repaint();
							break;
						case 1:
							selectedIndex = 0;
							optionItems = stringTable.load("Option");
							setState(STATE_OPTIONS);
							break;
						case 2:
							helpText = stringTable.load("help");
							setState(STATE_HELP);
							break;
						case 3:
							selectedIndex = 0;
							setState(STATE_HIGH_SCORES);
							break;
						case 4:
							selectedIndex = 0;
							aboutText = stringTable.load("about_full");
							setState(STATE_ABOUT);
							break;
						case 5:
							selectedIndex = 0;
							setState(STATE_QUIT_CONFIRM);
							break;
					}

					// Runs after the state switch above, so Back on the new screen returns here.
					setReturnState(STATE_MAIN_MENU);
				}
				else if(gameAction == Canvas.UP || gameAction == Canvas.DOWN)
				{
					moveSelection(gameAction, mainMenuItems.length);
				}

				break;
			case STATE_GAME:
				// Keys during play go straight to the level, and the return state is marked as
				// play.
				playScreen.keyPressed(keyCode);
				setReturnState(STATE_GAME);
				break;
			case STATE_LIST:
				if (keyCode == -6)
				{
					selectedIndex = 0;
					setState(returnState);
					break;
				}

				if(gameAction == Canvas.UP || gameAction == Canvas.DOWN)
				{
					// this state keeps no item list of its own
					moveSelection(gameAction, ((Object[]) null).length);
					break;
				}
				// falls through to the shared back-key handling
			case STATE_ABOUT:
			case STATE_HELP:
			case STATE_HIGH_SCORES:
				// The right soft key clears any loaded help or about text, goes back to
				// returnState and then clears returnState.
				if(keyCode == -7)
				{
					if(helpText != null)
						helpText = null;

					if(aboutText != null)
						aboutText= null;

					selectedIndex = -1;
					setState(returnState);
					setReturnState((byte) -1);
				}
                break;
			case STATE_OPTIONS:
				// Only KEY_NUM5 selects here, not FIRE. Items 0 and 1 request a sound change only
				// when it differs from the current setting; items 2 and 3 do the same for
				// vibration, with one vibration pulse when turning it on.
				if (keyCode == Canvas.KEY_NUM5)
				{
					switch (selectedIndex)
					{
						case 0:
							if(SoundManager.getInstance().isEnabled() == false)
								toggleSoundRequested = true;

							break;
						case 1:
							if(SoundManager.getInstance().isEnabled() == true)
								toggleSoundRequested = true;

							break;
						case 2:
							if(midlet.isVibrationEnabled() == false)
							{
								midlet.toggleVibration();
								midlet.vibrate();
							}

							break;
						case 3:
							if(midlet.isVibrationEnabled())
								midlet.toggleVibration();

							break;
						// Item 4 opens the store confirmation instead of changing a setting.
						case 4:
							oviRequested = true;
							setState(STATE_CONFIRMATION);
							System.out.println("Ovi keypressed");
							repaint();
							break;
					}

					repaint();
				}
				else if (keyCode == -7 )
				{
					selectedIndex = -1;
					setState(returnState);
				}
                else if(gameAction == Canvas.UP || gameAction == Canvas.DOWN)
				{
					moveSelection(gameAction, optionItems.length);
				}

				break;
			case STATE_NAME_ENTRY:
				// Left soft key saves; an empty name becomes "?????" first. saveHighScore does
				// nothing when newHighScore is false, leaving this screen shown.
				if (keyCode == -6 )
				{
					if(NameEntryScreen.name.equals(""))
						NameEntryScreen.name = "?????";

					saveHighScore();
				}
				else if ( keyCode == -7 )
				{
					if(NameEntryScreen.name.equals("") == false)
					{
						NameEntryScreen.letterCount = 0;
						NameEntryScreen.nameBuffer.delete(0, NameEntryScreen.nameBuffer.length());
						NameEntryScreen.name = "";
					}

					setState(STATE_MAIN_MENU);
				}

				break;
			case STATE_QUIT_CONFIRM:
				// Yes: from play or pause it returns to the main menu and clears the score; from
				// any other return state it stops the loop and quits, skipping the repaint below.
				if (keyCode == -6 || gameAction == Canvas.FIRE )
				{
					if (returnState == STATE_PAUSE || returnState == STATE_GAME)
					{
						selectedIndex = -1;
						setState(STATE_MAIN_MENU);
						BottleShooterLevel.score = 0;
					}
					else
					{
						running = false;
						midlet.quit();
						return;
					}
				}
				else if (keyCode == -7)
				{
					// No: returns to the screen that asked, resuming sound when that screen was
					// play.
					selectedIndex = 0;

					if(returnState == STATE_GAME)
						SoundManager.getInstance().resume();

					selectedIndex = -1;
					setState(returnState);
					setReturnState((byte) -1);
				}
				break;
			case STATE_CONFIRMATION:
				// Yes on the store prompt opens the store address and quits; yes on the restart
				// prompt rebuilds the level through STATE_RESTART_LOADING.
				if(keyCode == -6)
				{
					if(oviRequested)
					{
						oviRequested = false;

						try
						{
							System.out.println("ovi store");
							midlet.platformRequest("http://store.ovi.mobi");
							running = false;
							midlet.quit();
						}
						catch (Exception e)
						{
							System.out.println("Exception : " + e.toString());
						}
					}
					else
					{
						setState(STATE_RESTART_LOADING);
						repaint();
					}
				}
				else if(keyCode == -7)
				{
					// No on the store prompt goes back to options; No on the restart prompt goes
					// back to returnState.
					if(oviRequested)
					{
						setState(STATE_OPTIONS);
						oviRequested = false;
						repaint();
					}
					else
					{
						setState(returnState);
						repaint();
					}
				}

				break;
			case STATE_PAUSE:
				// Pause items are resume, restart, options, help and exit, in that order; the
				// return state becomes pause for all of them.
				if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
				{
					switch (selectedIndex)
					{
						case 0:
							selectedIndex = 0;
							// Resume puts the level back in state 1, marks secondTicked, and asks
							// the loop to pause music on the next game pass.
							playScreen.secondTicked = true;
							playScreen.setState((byte) 1);
							setState(STATE_GAME);
							stopMusicRequested = true;
							break;
						case 1:
							setState(STATE_CONFIRMATION);
							repaint();
							break;
						case 2:
							selectedIndex = 0;
							optionItems = stringTable.load("Option");
							setState(STATE_OPTIONS);
							break;
						case 3:
							selectedIndex = 0;
							helpText = stringTable.load("help");
							setState(STATE_HELP);
							break;
						case 4:
							selectedIndex = 0;

							// Exit goes to name entry with a cleared name when there is a new high
							// score, otherwise to the quit prompt.
							if(newHighScore)
							{
								NameEntryScreen.nameBuffer.delete(0, NameEntryScreen.nameBuffer.length());
								NameEntryScreen.letterCount = 0;
								NameEntryScreen.name = "";
								setState(STATE_NAME_ENTRY);
							}
							else
							{
								setState(STATE_QUIT_CONFIRM);
							}
							break;
					}

					setReturnState(STATE_PAUSE);
				}
				else if(gameAction == Canvas.UP || gameAction == Canvas.DOWN)
				{
					moveSelection(gameAction, pauseItems.length);
				}

				break;
			case STATE_RESTART_LOADING:
				break;
		}

		repaint();
	}

	/**
	 * Stores the new entry in record 6, the lowest slot after the last sort, reads all scores
	 * back, sorts names and scores together and rewrites them. For example, 60, 50, 40, 30, 20, 10
	 * with a new 45 becomes 60, 50, 45, 40, 30, 20. Returns false and changes nothing when
	 * newHighScore is false.
	 */
	private boolean saveHighScore()
	{
		if (newHighScore)
		{
			if(NameEntryScreen.name.equals(""))
				NameEntryScreen.name = "?????";

			scoreStore.open("BottleShooterName");
			scoreStore.setRecord(6, NameEntryScreen.name);
			storedRecords = scoreStore.readRecords();
			playerNames = storedRecords;
			scoreStore.close();
			scoreStore.open("BottleShooterScore");
			scoreStore.setRecord(6, BottleShooterLevel.score + "");
			storedRecords = scoreStore.readRecords();
			storedScores = storedRecords;

			// Parses every stored score into the array, which holds six slots.
			for (int i = 0; i < storedRecords.length; i++)
				scores[i] = Integer.parseInt(storedRecords[i]);

			scoreStore.close();
			sortScores(0, scores.length - 1);
			scoreStore.open("BottleShooterScore");
			storedRecords = scoreStore.readRecords();

			for (int i = 1; i <= 6; i++)
				scoreStore.setRecord(i, "" + (scores[i - 1]));

			scoreStore.close();
			topScore = scores[0];
			scoreStore.open("BottleShooterName");
			storedRecords = scoreStore.readRecords();

			for (int i = 1; i < 6; i++)
				scoreStore.setRecord(i, playerNames[i - 1]);

			scoreStore.close();
			// Resets name entry, score and flag, then shows the high score table with the main
			// menu as the return state.
			selectedIndex = 0;
			NameEntryScreen.letterCount = 0;
			NameEntryScreen.nameBuffer.delete(0, NameEntryScreen.nameBuffer.length());
			NameEntryScreen.name = "";
			newHighScore = false;
			BottleShooterLevel.score = 0;

			setReturnState(STATE_MAIN_MENU);
			setState(STATE_HIGH_SCORES);

			return true;
		}

		return false;
	}

	/**
	 * A press only highlights and arms; the action happens in pointerReleased. Regions here mirror
	 * those in the release handler.
	 */
	public final void pointerPressed(int x, int y)
	{
		pointerX = x;
		pointerY = y;

		System.out.println(" X:" + x);
		System.out.println(" Y:" + y);

		switch (state)
		{
			case STATE_MAIN_MENU:
				// Bands are relative to a quarter of the screen height and overlap, so the first
				// test that matches wins. With height 320 the quarter is 80, and a tap at y 160
				// falls in both the item 2 band (130 to 180) and the item 3 band (155 to 230), so
				// item 2 is chosen.
				if ((pointerX > (55) && pointerX <= (screenWidth - 90)) && (pointerY > (screenHeight / 4 - 20) && pointerY < (screenHeight / 4 + 5)))
				{
					selectedIndex = 0;
					setSelectedIndex(selectedIndex);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 90)) && (pointerY > (screenHeight / 4 + 25) && pointerY < (screenHeight / 4 + 50)))
				{
					selectedIndex = 1;
					setSelectedIndex(selectedIndex);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 90)) && (pointerY > (screenHeight / 4 + 50) && pointerY < (screenHeight / 4 + 100)))
				{
					selectedIndex = 2;
					setSelectedIndex(selectedIndex);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 90)) && (pointerY > (screenHeight / 4 + 75) && pointerY < (screenHeight / 4 + 150)))
				{
					selectedIndex = 3;
					setSelectedIndex(selectedIndex);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 90)) && (pointerY > (screenHeight / 4 + 100) && pointerY < (screenHeight / 4 + 200)))
				{
					selectedIndex = 4;
					setSelectedIndex(selectedIndex);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 90)) && (pointerY > (screenHeight / 4 + 125) && pointerY < (screenHeight / 4 + 250)))
				{
					selectedIndex = 5;
					setSelectedIndex(selectedIndex);
				}

				break;
			case STATE_PAUSE:
				if ((pointerX > (55) && pointerX <= (screenWidth - 100)) && (pointerY > (screenHeight / 4) && pointerY < (screenHeight / 4 + 30)))
				{
					selectedIndex = 0;
					setSelectedIndex(selectedIndex);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 100)) && (pointerY > (screenHeight / 4 + 45) && pointerY < (screenHeight / 4 + 75)))
				{
					selectedIndex = 1;
					setSelectedIndex(selectedIndex);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 100)) && (pointerY > (screenHeight / 4 + 90) && pointerY < (screenHeight / 4 + 120)))
				{
					selectedIndex = 2;
					setSelectedIndex(selectedIndex);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 100)) && (pointerY > (screenHeight / 4 + 135) && pointerY < (screenHeight / 4 + 165)))
				{
					selectedIndex = 3;
					setSelectedIndex(selectedIndex);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 100)) && (pointerY > (screenHeight / 4 + 180) && pointerY < (screenHeight / 4 + 210)))
				{
					selectedIndex = 4;
					setSelectedIndex(selectedIndex);
				}

				break;
			case STATE_OPTIONS:
				System.out.println("x : " +pointerX +"y : "+pointerY);

				// Touching the store button only switches it to its pressed image; selection
				// happens on release.
				if(pointerX > (60) && pointerX <= (140) && pointerY > (242) && pointerY < (270))
				{
					oviTouched = true;
				}

				break;
			case STATE_GAME:
				// Taps in the top 100 pixels are not passed to the level, leaving that strip for
				// the top-right soft key.
				if (pointerY > 100)
					playScreen.pointerPressed(pointerX, pointerY);

				break;
			case STATE_NAME_ENTRY:
				nameEntry.handleTap(x, y);
				break;
			default:
				break;
		}
		// Arms the soft keys: the top-right 100 by 60 area while the level is in state 1, fixed
		// rectangles in the two dialogs, and bottom strips elsewhere, with the right one only for
		// name entry and play.
		if (state == STATE_GAME && playScreen.getState() == 1)
		{
			if (pointerX > (screenWidth - 100) && pointerX <= (screenWidth) && pointerY > 0 && pointerY < (60))
			{
				rightKeyPressed = true;
				System.out.println("press");
			}

			System.out.println("out press");
		}
		else if(state == STATE_QUIT_CONFIRM  || state == STATE_CONFIRMATION)
		{
			if (pointerX > (60) && pointerX <= (110) && pointerY > (240) && pointerY < (270))
				leftKeyPressed = true;

			if (pointerX > (130) && pointerX <= (180) && pointerY > (240) && pointerY < (270))
				rightKeyPressed = true;
		}
		else
		{
			if (pointerX > (10) && pointerX <= (90) && pointerY > (290) && pointerY < (310))
				leftKeyPressed = true;

			if (state == STATE_NAME_ENTRY || state == STATE_GAME)
			{
				if (pointerX > (165) && pointerX <= (245) && pointerY > (280) && pointerY < (310))
					rightKeyPressed = true;
			}
		}

		repaint();
	}

	/**
	 * Releases act only inside the same regions as pointerPressed; a soft key fires only when its
	 * flag was armed by the press, so a press and release must both land on it.
	 */
	protected final void pointerReleased(int x, int y)
	{
		pointerX = Math.abs(x);
		pointerY = Math.abs(y);

		switch (state)
		{
			case STATE_SPLASH:
				break;
			case STATE_LOGO:
				// A tap anywhere on the logo acts as a key and skips the rest of loading.
				if(pointerX > 0 && pointerX <= screenWidth && pointerY > 0 && pointerY < screenHeight)
					keyPressed(Canvas.KEY_NUM5);

				break;
			case STATE_MAIN_MENU:
				if ((pointerX > (55) && pointerX <= (screenWidth - 90)) && (pointerY > (screenHeight / 4 - 20) && pointerY < (screenHeight / 4 + 5)))
				{
					selectedIndex = 0;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 90)) && (pointerY > (screenHeight / 4 + 25) && pointerY < (screenHeight / 4 + 50)))
				{
					selectedIndex = 1;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 90)) && (pointerY > (screenHeight / 4 + 50) && pointerY < (screenHeight / 4 + 100)))
				{
					selectedIndex = 2;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 90)) && (pointerY > (screenHeight / 4 + 75) && pointerY < (screenHeight / 4 + 150)))
				{
					selectedIndex = 3;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 90)) && (pointerY > (screenHeight / 4 + 100) && pointerY < (screenHeight / 4 + 200)))
				{
					selectedIndex = 4;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 90)) && (pointerY > (screenHeight / 4 + 125) && pointerY < (screenHeight / 4 + 250)))
				{
					selectedIndex = 5;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}

				break;
			case STATE_PAUSE:
				if ((pointerX > (55) && pointerX <= (screenWidth - 100)) && (pointerY > (screenHeight / 4) && pointerY < (screenHeight / 4 + 30)))
				{
					selectedIndex = 0;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 100)) && (pointerY > (screenHeight / 4 + 45) && pointerY < (screenHeight / 4 + 75)))
				{
					selectedIndex = 1;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
					// Clears the highlight after choosing restart, so the pause menu shows no
					// highlight if the user comes back to it.
					selectedIndex = -1;
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 100)) && (pointerY > (screenHeight / 4 + 90) && pointerY < (screenHeight / 4 + 120)))
				{
					selectedIndex = 2;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 100)) && (pointerY > (screenHeight / 4 + 135) && pointerY < (screenHeight / 4 + 165)))
				{
					selectedIndex = 3;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}
				else if ((pointerX > (55) && pointerX <= (screenWidth - 100)) && (pointerY > (screenHeight / 4 + 180) && pointerY < (screenHeight / 4 + 210)))
				{
					selectedIndex = 4;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}

				break;
			case STATE_OPTIONS:
				// Fixed pixel bands for the sound on, sound off, vibration on and vibration off
				// rows; each sets the index and replays KEY_NUM5.
				if ((pointerX > (screenWidth / 3 - 50) && pointerX <= (screenWidth - screenWidth / 3 + 25)) && (pointerY > (78) && pointerY < (106)))
				{
					System.out.println("S ON");
					selectedIndex = 0;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}

				if ((pointerX > (screenWidth / 3 - 50) && pointerX <= (screenWidth - screenWidth / 3 + 25)) && (pointerY > (116) && pointerY < (144)))
				{
					System.out.println("S OFF");
					selectedIndex = 1;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}

				if ((pointerX > (screenWidth / 3 - 50) && pointerX <= (screenWidth - screenWidth / 3 + 25)) && (pointerY > (170) && pointerY < (196)))
				{
					System.out.println("V ON");
					selectedIndex = 2;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}

				if ((pointerX > (screenWidth / 3 - 50) && pointerX <= (screenWidth - screenWidth / 3 + 25)) && (pointerY > (207) && pointerY < (232)))
				{
					System.out.println("V OFF");
					selectedIndex = 3;
					setSelectedIndex(selectedIndex);
					keyPressed(Canvas.KEY_NUM5);
				}

				// The store button sets its flag and item 4 before replaying KEY_NUM5.
				if(pointerX > (50) && pointerX <= (155) && pointerY > (240) && pointerY < (272))
				{
					System.out.println("OVI");
					oviRequested = true;
					selectedIndex = 4;
					keyPressed(Canvas.KEY_NUM5);
				}

				break;
			case STATE_GAME:
				playScreen.pointerReleased(x, y);
				break;
			default:
				break;
		}

		if (state == STATE_GAME && playScreen.getState() == 1)
		{
			if (pointerX > (screenWidth - 100) && pointerX <= (screenWidth) && pointerY > 0 && pointerY < (60) && rightKeyPressed)
				keyPressed(-7);
		}
		else if(state == STATE_QUIT_CONFIRM  || state == STATE_CONFIRMATION)
		{
			// Release rectangles in the dialogs are 5 pixels inside the press ones on each side,
			// so the release must land nearer the middle of the button.
			if (pointerX > (65) && pointerX <= (105) && pointerY > (245) && pointerY < (265) && leftKeyPressed)
				keyPressed(-6);

			if (pointerX > (135) && pointerX <= (175) && pointerY > (245) && pointerY < (265) && rightKeyPressed)
				keyPressed(-7);
		}
		else
		{
			if (pointerX > (10) && pointerX <= (90) && pointerY > (280) && pointerY < (310) && leftKeyPressed)
				keyPressed(-6);

			if (state == STATE_NAME_ENTRY || state == STATE_GAME)
			{
				if (pointerX > (160) && pointerX <= (245) && pointerY > (280) && pointerY < (310) && rightKeyPressed)
					keyPressed(-7);
			}
		}

		// Cleared on every release, so a press that drifts off a button never fires later.
		leftKeyPressed = false;
		rightKeyPressed = false;
		oviTouched = false;
	}

    /**
     * Any drag clears the highlight; during play, a drag below y 200 calls shutdown on the level.
     */
    protected final void pointerDragged(int x, int y)
    {
        if(state == STATE_GAME)
        {
            if (y > 200)
                playScreen.shutdown();
        }

        setSelectedIndex(-1);
    }

	/**
	 * Maps each label to an image group by case-insensitive text; a null label hides that side,
	 * and a label matching no group keeps the previous image.
	 */
	public final void drawSoftKeys(Graphics g, String leftLabel, String rightLabel)
	{
		g.setColor(0xffffff);

		if(leftLabel != null)
		{
			if (softKeyImages[1] != null && (leftLabel.equalsIgnoreCase("Select") || leftLabel.equalsIgnoreCase("Yes")))
			{
				leftSoftKeyImage = softKeyImages[1];
				leftSoftKeyPressedImage = softKeyPressedImages[1];
			}
			else if (softKeyImages[0] != null && (leftLabel.equalsIgnoreCase("Exit") || leftLabel.equalsIgnoreCase("No")))
			{
				leftSoftKeyImage = softKeyImages[0];
				leftSoftKeyPressedImage = softKeyPressedImages[0];
			}
			else if (softKeyImages[2] != null && leftLabel.equalsIgnoreCase("Pause"))
			{
				leftSoftKeyImage = softKeyImages[2];
				leftSoftKeyPressedImage = softKeyPressedImages[2];
			}
			else if(softKeyImages[3] != null && (leftLabel.equalsIgnoreCase("Back") || leftLabel.equalsIgnoreCase("Clear")))
			{
				leftSoftKeyImage = softKeyImages[3];
				leftSoftKeyPressedImage = softKeyPressedImages[3];
			}
		}
		else
		{
			leftSoftKeyImage = null;
		}

		if(rightLabel != null)
		{
			if (softKeyImages[1] != null && (rightLabel.equalsIgnoreCase("Select") || rightLabel.equalsIgnoreCase("Yes")))
			{
				rightSoftKeyImage = softKeyImages[1];
				rightSoftKeyPressedImage = softKeyPressedImages[1];
			}
			else if (softKeyImages[0] != null && (rightLabel.equalsIgnoreCase("Exit") || rightLabel.equalsIgnoreCase("No")))
			{
				rightSoftKeyImage = softKeyImages[0];
				rightSoftKeyPressedImage = softKeyPressedImages[0];
			}
			else if (softKeyImages[2] != null && rightLabel.equalsIgnoreCase("Pause"))
			{
				rightSoftKeyImage = softKeyImages[2];
				rightSoftKeyPressedImage = softKeyPressedImages[2];
			}
			else if(softKeyImages[3] != null && (rightLabel.equalsIgnoreCase("Back") || rightLabel.equalsIgnoreCase("Clear")))
			{
				rightSoftKeyImage = softKeyImages[3];
				rightSoftKeyPressedImage = softKeyPressedImages[3];
			}
		}
		else
		{
			rightSoftKeyImage = null;
		}

		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, 0));

		// Pressed art is drawn while the matching pointer flag is set. Exit, No, Select and Yes go
		// bottom-left at x 40, 50 pixels above the bottom edge, or in the corner during name
		// entry; Pause goes top-left; Back and Clear go at the bottom.
		if (leftSoftKeyImage != null)
		{
			if (leftKeyPressed)
			{
				if (leftSoftKeyPressedImage == softKeyPressedImages[0] || leftSoftKeyPressedImage == softKeyPressedImages[1])
				{
					if(state == STATE_NAME_ENTRY)
						g.drawImage(leftSoftKeyPressedImage, 5, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					else
						g.drawImage(leftSoftKeyPressedImage, 40, (screenHeight - leftSoftKeyPressedImage.getHeight()) - 50, Graphics.TOP | Graphics.LEFT);
				}
				else if (leftSoftKeyPressedImage == softKeyPressedImages[2])
				{
					g.drawImage(leftSoftKeyPressedImage, 5, 0, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawImage(leftSoftKeyPressedImage, 40, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			else
			{
				if (leftSoftKeyImage == softKeyImages[0] || leftSoftKeyImage == softKeyImages[1])
				{
					if(state == STATE_NAME_ENTRY)
						g.drawImage(leftSoftKeyImage, 5, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					else
						g.drawImage(leftSoftKeyImage, 40, (screenHeight - leftSoftKeyPressedImage.getHeight()) - 50, Graphics.TOP | Graphics.LEFT);
				}
				else if (leftSoftKeyImage == softKeyImages[2])
				{
					g.drawImage(leftSoftKeyImage, 5, 0, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawImage(leftSoftKeyImage, 40, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}

		if (rightSoftKeyImage != null)
		{
			if (rightKeyPressed)
			{
				// On the right, Pause sits in the top-right corner 20 pixels down; Back and Clear
				// have only a pressed image drawn.
				if(rightSoftKeyPressedImage == softKeyPressedImages[0] || rightLabel.equalsIgnoreCase("No") || rightSoftKeyPressedImage == softKeyPressedImages[1])
				{
					if(state == STATE_NAME_ENTRY)
						g.drawImage(rightSoftKeyPressedImage, screenWidth - 5, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
					else
						g.drawImage(rightSoftKeyPressedImage, screenWidth - 5 - 30, (screenHeight - rightSoftKeyPressedImage.getHeight()) - 50, Graphics.TOP | Graphics.RIGHT);
				}
				else if (rightSoftKeyPressedImage == softKeyPressedImages[2])
				{
					g.drawImage(rightSoftKeyPressedImage, screenWidth, 20, Graphics.TOP | Graphics.RIGHT);
				}
				else
				{
					g.drawImage(rightSoftKeyPressedImage, screenWidth - 5 - 10, screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			else
			{
				if(rightSoftKeyImage == softKeyImages[0] || rightLabel.equalsIgnoreCase("No") || rightSoftKeyImage == softKeyImages[1])
				{
					if(state == STATE_NAME_ENTRY)
						g.drawImage(rightSoftKeyImage, screenWidth - 5, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
					else
						g.drawImage(rightSoftKeyImage, screenWidth - 5 - 30, (screenHeight - rightSoftKeyImage.getHeight()) - 50, Graphics.TOP | Graphics.RIGHT);
				}
				else if(rightSoftKeyImage == softKeyImages[2])
				{
					g.drawImage(rightSoftKeyImage, screenWidth, 20, Graphics.TOP | Graphics.RIGHT);
				}
			}
		}
	}

	/**
	 * Quicksort in descending order over scores[low..high], swapping playerNames at the same
	 * indices. Tracing [10, 60, 30]: the pivot 60 swaps slots 0 and 1, giving [60, 10, 30], then
	 * the sort of slots 1 to 2 swaps 10 and 30, giving [60, 30, 10].
	 */
	private static void sortScores(int low, int high)
	{
		int i = low;
		int j = high;
		int pivot = scores[low + (high - low) / 2];

		while (i <= j)
		{
			// The scans stop at elements equal to the pivot, which are then swapped too; i and j
			// both move after each swap, so equal runs still shrink.
			while (scores[i] > pivot)
			{
				i++;
			}

			while (scores[j] < pivot)
			{
				j--;
			}

			if (i <= j)
			{
				int temp = scores[i];
				String tempName = playerNames[i];
				scores[i] = scores[j];
				playerNames[i] = playerNames[j];
				scores[j] = temp;
				playerNames[j] = tempName;
				i++;
				j--;
			}
		}

		if (low < j)
			sortScores(low, j);

		if (i < high)
			sortScores(i, high);
	}

	/**
	 * Sound resumes on return except in play, logo and splash; play stays paused until resumed
	 * from the pause menu.
	 */
	public final void showNotify()
	{
		if(hidden)
		{
			if(state != STATE_GAME && state != STATE_LOGO && state != STATE_SPLASH)
				SoundManager.getInstance().resume();

			hidden = false;
		}
	}

	/**
	 * Going to the background while the level is in state 1 switches to the pause screen, and
	 * sound is paused in every state.
	 */
	public final void hideNotify()
	{
		if(hidden == false)
		{
			hidden = true;

			if(state == STATE_GAME && playScreen.getState() == 1)
				setState(STATE_PAUSE);

			SoundManager.getInstance().pause();
		}
	}

	/**
	 * Handles the single Back command. On the main menu it picks quit, on pause it picks resume,
	 * and in play it forwards the left soft key to the level in states 4, 5 and 7 or the right
	 * soft key in state 1. On every other screen it acts as the right soft key, which is Back or
	 * No there.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if(state == STATE_MAIN_MENU || state == STATE_SPLASH || state == STATE_LOGO || state == STATE_PAUSE || state == STATE_GAME )
		{
			if(state == STATE_MAIN_MENU)
			{
				selectedIndex = 5;
				keyPressed(Canvas.KEY_NUM5);
			}
			else if(state == STATE_PAUSE)
			{
				selectedIndex = 0;
				keyPressed(Canvas.KEY_NUM5);
			}
			else if(state == STATE_GAME && (playScreen.getState() == 4 || playScreen.getState() == 5 || playScreen.getState() == 7))
			{
				playScreen.keyPressed(-6);
			}
			else if(state == STATE_GAME && playScreen.getState() == 1)
			{
				selectedIndex = 0;
				playScreen.keyPressed(-7);
			}
		}
		else
		{
			keyPressed(-7);
		}
	}
}
