/*
 * Runs the front end of the game, from splash and language choice through login, menus, planet and
 * node maps, community screens and billing, as a state machine. The constructor registers states 0
 * to 50 from transitionTable, and navigateTo moves between them. canLeave resets the per-screen
 * fields, and canEnter fills the text, option labels, option targets and animKind for
 * getTargetState and queues layers. onUpdate then reads keys for getCurrentState, and onTransition
 * draws the layer ids that canEnter and onUpdate pass to addLayer. Server work follows one order:
 * write loader registers, move to loading state 25 and keep prepareRequest's id in pendingState,
 * so that onEvent can mark the result for state 25 to act on.
 */
import com.sellevan.microedition.game.GameScreen;
import com.sellevan.microedition.game.GameView;
import com.sellevan.microedition.game.ServerConnection;
import com.sellevan.microedition.game.StateMachine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFlowScreen extends StateMachine {
	/**
	 * Every state id from 0 to 50 plus -125 and -124. Rows 25 and 27 of the transition table use
	 * this array as both their entry list and their exit list, so the loading and error states may
	 * be entered from, and may leave to, any state including the two special ids.
	 */
	private final byte[] stateIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
			22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
			49, 50, -125, -124 };

	// For each state: the states it may be entered from, and the states it may leave to.
	private final byte[][][] transitionTable = {
			{ { -125 }, { 1, 22, -124, 27 } },
			{ { 27, 0, 12, 1 }, { 27, 25, 22, 12, -124, 50 } },
			{ { 27, 25, 3, 10, 26, 17, 18, 23, 4 }, { 27, 3, 4, 16, 18, 23, 25 } },
			{ { 27, 25, 11, 0, 23, 2, 10, 12, 14, 13, 21, 22 }, { 27, 25, 2, 10, 12, 14, 13, 21 } },
			{ { 26, 25, 2, 4, 5 }, { 27, 2, 5, 25, 4, 30 } },
			{ { -125, 25, 26, 4, 26, 30, 27, 48, 46, 49 }, { 27, 2, -124, 36, 4, 25 } },
			{ { 25, 27, 8, 18, 25, 7 }, { 27, 24, 7, 8, 18, 25 } },
			{ { 25, 6, 18 }, { 27, 11, 2, 25, 6, 18 } },
			{ { 25, 22, 28, 27, 6 }, { 27, 6, 25, 1, 28, 22, 9 } },
			{ { 25, 22, 28, 27, 6, 8 }, { 27, 6, 25, 1, 28, 22 } },
			{ { 3 }, { 27, 2 } },
			{ { 25, 7 }, { 27, 3 } },
			{ { 2, 27, 25, 3, 1, 19, 15 }, { 27, 3, 1, 19, 15, 2 } },
			{ { 3 }, { 27, 3 } },
			{ { 3 }, { 27, 3 } },
			{ { 12 }, { 27, 12 } },
			{ { 43, 38, 47, 25, 46, 32, 33, 2, 20, 27, 48, 49 }, { 27, 25, 17 } },
			{ { 16, 25, 27 }, { 27, 20, 2, 32, 33, 46, 25, 35, 37 } },
			{ { 25, 2, 24, 34, 6, 7 }, { 27, 2, 24, 34 } },
			{ { 12 }, { 27, 3, 12 } },
			{ { 17 }, { 27, 16 } },
			{ { 3 }, { 27, -124, 3 } },
			{ { 27, 25, 1, 0, 8, 9 }, { 27, 8, 28, 3 } },
			{ { 2 }, { 27, 3, 2 } },
			{ { 18 }, { 27, 6, 18, 25 } },
			{ stateIds, stateIds },
			{ { -125, 25 }, { 27, 2, 4, 5, 25 } },
			{ stateIds, stateIds },
			{ { 8, 29, 25, 22 }, { 27, 29, 8 } },
			{ { 27, 25, 28 }, { 25, 28, 27, 37 } },
			{ { 25, 4 }, { 27, 5 } },
			{ { 25, 5 }, { -124, 27, 25 } },
			{ { 25, 17 }, { 27, 25, 16 } },
			{ { 25, 17 }, { 27, 25, 16 } },
			{ { 18 }, { 27, 7, 18, 25 } },
			{ { 25, 17 }, { 27, 25, 16 } },
			{ { 5 }, { 27, 25 } },
			{ { 27, 25, 17 }, { 27, 25, 8, 38, 43 } },
			{ { 27, 41, 40, 39, 27, 25, 37 }, { 27, 42, 39, 41, 16, 25, 37 } },
			{ { 27, 25, 38, 40 }, { 27, 25, 38, 40 } },
			{ { 27, 25, 39 }, { 27, 38, 25, 39 } },
			{ { 27, 25, 38 }, { 27, 41, 25, 38 } },
			{ { 27, 25, 38 }, { 27, 25, 38 } },
			{ { 44, 27, 37, 25, 38 }, { 16, 27, 25, 38, 44 } },
			{ { 27, 25, 38, 43 }, { 43, 27, 25, 38 } },
			{ { 27, 25, 38, 43, 44, 41, 42 }, { 27, 25, 38 } },
			{ { 47, 25, 17 }, { 27, 25, 16, 47, 5 } },
			{ { 47, 46, 25, 17 }, { 25, 16, 47, 46, 27 } },
			{ { 25 }, { 27, 16, -124, 5 } },
			{ { 25 }, { 27, 16, 5, 25 } },
			{ { 1 }, { 27, 1, 25 } }
	};

	/**
	 * Font ids made by makeFontId, each with its own colour. The constructor binds them to the
	 * markup tags w, b, y, o and g, which is how text such as "<y>...</y>" in bodyText picks a
	 * colour. Only the white and blue bitmap fonts are loaded in the constructor; onShown loads
	 * yellow, red and green.
	 */
	private Integer whiteStyle;
	private Integer blueStyle;
	private Integer yellowStyle;
	private Integer redStyle;
	private Integer greenStyle;

	/**
	 * Id returned by loader.prepareRequest for the request now in flight. onEvent compares each
	 * event's id with it, so an event for an earlier request cannot change actionResult.
	 */
	private int pendingState;
	/**
	 * Request outcome: 0 once a request is sent, 1 when onEvent sees code 0 for pendingState, and
	 * 2 for any other code. onUpdate handles 2 before any state logic, routing by eventCode and
	 * then setting 1. The loading state 25 acts on 1 by dispatching on the state that sent the
	 * request.
	 */
	private byte actionResult;

	/**
	 * Layout metrics in pixels. The constructor sets small values and attach replaces most of them
	 * with larger ones, so any value derived from them has to be recomputed after attach, as
	 * attach does for the planet panel fields. listHeight is also the end point of the map slide
	 * in state 30, and mapHeight is the height of the map strip in states 4, 5 and 30.
	 */
	private int listHeight;
	private int mapHeight;
	private int marginX;
	private int marginTop;
	private int bottomBarHeight;
	private int sideInset;
	private int borderInset;
	private int borderThickness;
	private int rowHeight;
	private int buttonGap;
	private int lineSpacing;
	private int iconSize;
	private int titleHeight;
	/**
	 * Side of one square planet portrait. MainGame.background holds the portraits side by side, so
	 * portrait i is the region starting at x = portraitSize * i; with the value 20, planet 3
	 * starts at x = 60.
	 */
	private int portraitSize;
	private int labelInset;
	/**
	 * Height of the strip that layer 50 of state 4 clears and redraws for the scrolling tip.
	 */
	private int tickerHeight;

	/**
	 * Letter grid geometry for the entry states 8, 9, 29, 43 and 44. Cell i sits at column i % 9
	 * and row i / 9. After attach, cell 10 (column 1, row 1) is drawn 16 pixels right of cell 0
	 * and 15 pixels below it.
	 */
	private int gridCellWidth;
	private int gridCellHeight;
	private int gridOriginX;
	private int gridOriginY;
	/**
	 * Side of the highlight box drawn around a grid cell; the typed-text frame above the grid is 9
	 * * charSize wide.
	 */
	private int charSize;
	/**
	 * How states 2 and 3 draw their menu. 1 shows only the selected label. 3 also shows the labels
	 * before and after it, wrapping at both ends. The constructor sets 1.
	 */
	private int listStyle;
	private int gapSize;
	/**
	 * Pixel x,y pairs indexed by the node position values in MainGame.nodePositions. Position p is
	 * drawn at (levelPositions[2p], levelPositions[2p+1]), so position 2 gives (45, 26) with the
	 * constructor table and (60, 52) with the table from attach.
	 */
	private int[] levelPositions;
	/**
	 * 0 before attach and 50 after. When it is nonzero, state 2 also draws the faction picture and
	 * moves the faction text and flag down by this amount.
	 */
	private int flagOffset;
	private int textFlags;
	/**
	 * Pixel width allowed per character when sizing the ticker image, so a 20-character tip gets
	 * an image 120 pixels wide.
	 */
	private int tickerCharWidth;
	/**
	 * Bounds of the bottom panel that holds menu labels and share bars, derived from rowHeight,
	 * buttonGap and iconSize. With the constructor values it spans screenHeight - 34 to
	 * screenHeight - 11, which is 23 pixels high. After attach it spans screenHeight - 65 to
	 * screenHeight - 13, which is 52 pixels.
	 */
	private int planetTop;
	private int planetBottom;
	private int planetHeight;
	private int planetWidth;

	/**
	 * Main text of the current screen. In the entry states it is the text typed so far, and in
	 * states 0, 4 and 5 it names the splash frame or holds the current tip.
	 */
	private String bodyText;
	/**
	 * Title text; most full redraws draw it only when it is not empty.
	 */
	private String headerText;
	/**
	 * Name of the icon image drawn at the top of dialog screens; empty means no icon. In states 21
	 * to 23 a non-empty name also moves the text down by titleHeight.
	 */
	private String iconName;
	/**
	 * Text handed to the next screen. showError puts its message here before moving to state 27,
	 * and the reply handlers in state 25 fill it for states 11, 31 and 45.
	 */
	private String pendingText;
	/**
	 * Server message from object register 12 that the login prompt, state 28, shows after event
	 * code 40.
	 */
	private String errorText;
	/**
	 * Parallel arrays: confirming in a list state follows optionTargets[selectedIndex], and
	 * single-exit dialogs follow optionTargets[0]. canLeave clears optionLabels but not
	 * optionTargets, which is what lets the target set by showError reach the error state 27.
	 */
	private String[] optionLabels;
	private byte[] optionTargets;

	/**
	 * Its meaning depends on the state. In list and entry states it asks onUpdate to rebuild
	 * bodyText or the highlight. In state 4 it marks a map move in progress, which blocks further
	 * left and right presses until the move is drawn.
	 */
	private boolean redrawNeeded;
	/**
	 * Set false by canEnter when the data a screen needs has not been received. onUpdate then
	 * sends the request for that data instead of reading keys, and the reply handler in state 25
	 * navigates back.
	 */
	private boolean hasOptions;
	/**
	 * Lets onUpdate advance frameCounter and frameIndex; canLeave turns it off for every new
	 * screen.
	 */
	private boolean tickerActive;
	/**
	 * True only when the messaging class loads. It supplies bit 1 of the flags written to int
	 * register 2, and it decides whether state 46 goes on to the SMS state 47 or falls back to 16.
	 */
	private boolean smsSupported;

	/**
	 * Index of the highlighted option. In the grid entry states, -1 stands for the confirm button
	 * below the grid rather than a cell.
	 */
	private int selectedIndex;
	/**
	 * Cell highlighted before the last grid move. Layer 100 redraws its box in black before
	 * drawing the box for selectedIndex.
	 */
	private int previousIndex;
	private int blinkPhase;
	/**
	 * Grid width used for row moves in the entry states; canEnter sets 9 there.
	 */
	private int columnCount;
	/**
	 * Number of wrapped lines from splitLinesAt. It bounds markIndex in updateScroll and decides
	 * whether the scroll arrows are drawn.
	 */
	private int lineCount;
	/**
	 * Animation counters. While tickerActive is set, each update increments frameCounter, and when
	 * it equals framesPerStep, frameIndex advances modulo frameCount and the counter restarts at
	 * 0. On the splash, with 30 and 4, frameIndex first becomes 1 after 31 updates, because
	 * frameCounter starts at -1. State 4 reuses frameIndex as progress from 0 to scrollSteps.
	 */
	private int frameIndex;
	private int frameCount;
	private int frameCounter;
	private int framesPerStep;
	/**
	 * X position of the ticker image. The value screenWidth means the next tip should be built;
	 * otherwise the image moves left by 2 pixels each update.
	 */
	private int tickerOffset;
	private int tickerWidth;
	/**
	 * Index of the next tip to show from MainGame.tickerTexts, wrapping at the end of the list.
	 */
	private int tipIndex;
	/**
	 * Mode passed to drawButtonBar that picks which soft-key images appear, using the anim
	 * constants set in the constructor.
	 */
	private byte animKind;
	/**
	 * Code of the most recent event from onEvent, whatever its id; onUpdate reads it when
	 * actionResult is 2.
	 */
	private int eventCode;
	private Image tickerImage;
	/**
	 * The ticker layer is redrawn only when tickerPhase wraps to 0; with tickerPeriod 1 that
	 * happens every update.
	 */
	private int tickerPhase;
	private int tickerPeriod;
	/**
	 * getRunTime when the loading state was entered; state 25 gives up after 120000 of these
	 * units.
	 */
	private long idleStartTime;
	/**
	 * Selects a block of nine entries read by MainGame.loadText. Entry languageIndex * 9 is
	 * compared with the locale, + 1 is the label in the language list, + 2 and + 3 are the loading
	 * texts, and + 5 and + 6 are the messages for lost connections.
	 */
	private int languageIndex;
	/**
	 * Line spacing given to setLineSpacing after attach. The login prompt restores it after
	 * drawing its text with -1.
	 */
	private byte lineSpacingStyle;

	/**
	 * Map movement. In state 4, a move of (scrollDx, scrollDy) is spread over scrollSteps updates.
	 * In state 30, scrollDx instead counts how far the map has slid, growing by scrollSteps each
	 * update.
	 */
	private int scrollSteps;
	private int scrollDx;
	private int scrollDy;
	/**
	 * Offset that places the selected planet where planet 1 sits at rest: offset = -(planetCoords
	 * of selection - planetCoords of planet 1). For planet 3 at x 90 with planet 1 at x 30,
	 * mapOffsetX is -60.
	 */
	private int mapOffsetX;
	private int mapOffsetY;
	/**
	 * Vertical shift that centres planet 1 in the map strip: mapHeight / 2 - planetCoords[3].
	 */
	private int mapBaseY;

	/**
	 * State to go to after a billing message or a billing error. 0x10 is state 16. A billing reply
	 * to state 36 sets it to 5, and state 17 resets it to 16 when it offers the billing option.
	 */
	private byte errorTarget;
	/**
	 * True from construction until attach. States 22 and 50 treat the intro dialog as pending only
	 * while it and introShown are both false.
	 */
	private boolean firstRun;
	/**
	 * Static, so once the intro has been marked as shown it stays shown for later instances of
	 * this class.
	 */
	private static boolean introShown;

	/**
	 * Set when int register 1 reads -1, on event code -109, on a loading timeout, and on pause.
	 * States 3 and 36 send their requests only while it is set.
	 */
	boolean exitRequested;

	/**
	 * Column in the "arrows" image strip; drawArrow reads the region at dir * iconSize.
	 */
	private byte arrowUp, arrowRight, arrowDown, arrowLeft;
	/**
	 * animKind values. With drawButtonBar, -2 draws no soft keys, -1 draws b_yes alone, 1 draws
	 * b_yes and b_no, 2 draws b_yes and b_back, and 4 draws b_back alone.
	 */
	private byte animLoop, animStatic;
	private byte animLeft, animRight, animUp;

	/**
	 * Gives a readable name for a state id, with "unknown state" for any id outside the listed
	 * ones.
	 */
	public final String stateName(byte id) {
		switch (id) {
		default:
			return "unknown state";
		case 0:
			return "splash";
		case 1:
			return "language select";
		case 2:
			return "game menu";
		case 3:
			return "main menu";
		case 4:
			return "planet select";
		case 5:
			return "node select";
		case 6:
			return "campaign select";
		case 7:
			return "faction select";
		case 8:
			return "name input";
		case 9:
			return "MSISDN input";
		case 10:
			return "motd";
		case 11:
			return "welcome";
		case 12:
			return "settings";
		case 13:
			return "about";
		case 14:
			return "help";
		case 15:
			return "access code display";
		case 16:
			return "community validation";
		case 17:
			return "community";
		case 18:
			return "options";
		case 19:
			return "gamefx";
		case 20:
			return "leaderboard";
		case 21:
			return "exit prompt";
		case 22:
			return "sound prompt";
		case 23:
			return "logout prompt";
		case 24:
			return "campaign reset prompt";
		case 25:
			return "loading";
		case 26:
			return "debrief";
		case 27:
			return "error";
		case 28:
			return "login prompt";
		case 29:
			return "code input";
		case 30:
			return "planet loading";
		case 31:
			return "stage brief";
		case 32:
			return "stage ranking";
		case 33:
			return "stage award";
		case 34:
			return "faction reset prompt";
		case 35:
			return "retrieve billing info";
		case 36:
			return "checking billing to enter combat";
		case 37:
			return "Validate Game Room";
		case 38:
			return "Game Room Menu";
		case 39:
			return "M7 LeaderBoard Menu";
		case 40:
			return "M7 LeaderBoard Results";
		case 41:
			return "M7 Games Ratings";
		case 42:
			return "M7 Games Recommendation";
		case 43:
			return "M7 Enter Name";
		case 44:
			return "M7 Enter MSISDN";
		case 45:
			return "M7 Message";
		case 46:
			return "topup info";
		case 47:
			return "wma security topup";
		case 48:
			return "platform request";
		case 49:
			return "in game billing";
		case 50:
			return "connection prompt";
		case -125:
			return "entry";
		case -124:
			return "exit";
		}
	}

	/**
	 * Sets the fonts and pre-attach layout, registers the 51 rows of transitionTable as states 0
	 * to 50, loads the fonts and first splash frame, shares the image pool through MainGame and
	 * moves to the first state picked from MainGame.sceneId.
	 */
	public GameFlowScreen() {
		super("");
		whiteStyle = makeFontId(8, 0, 0xffffff);
		blueStyle = makeFontId(8, 0, 0x33ccff);
		yellowStyle = makeFontId(8, 1, 0xffcc00);
		redStyle = makeFontId(8, 1, 0xff6600);
		greenStyle = makeFontId(8, 1, 0x00cc33);

		// Layout used before attach; attach overwrites most of these values.
		listHeight = 180;
		mapHeight = 62;
		marginX = 14;
		marginTop = 5;
		bottomBarHeight = 20;
		sideInset = 20;
		borderInset = 0;
		borderThickness = 1;
		rowHeight = 45;
		buttonGap = 5;
		lineSpacing = 20;
		iconSize = 6;
		titleHeight = 16;
		portraitSize = 20;
		labelInset = 18;
		tickerHeight = 15;
		gridCellWidth = 12;
		gridCellHeight = 12;
		gridOriginX = 15;
		gridOriginY = 42;
		charSize = 12;
		listStyle = 1;
		gapSize = 5;
		levelPositions = new int[] { 25, 15, 25, 37, 45, 26, 65, 15, 65, 37, 85, 26, 105, 15, 105, 37 };
		flagOffset = 0;
		textFlags = GameView.defaultDrawFlags;
		tickerCharWidth = 6;
		// Derived from the three values above, so it must be computed after them; attach repeats
		// the same four lines after changing them.
		planetTop = GameView.screenHeight - rowHeight + buttonGap + iconSize;
		planetBottom = GameView.screenHeight - buttonGap - iconSize;
		planetHeight = planetBottom - planetTop;
		planetWidth = GameView.screenWidth - 2 * sideInset;
		bodyText = "";
		headerText = "";
		iconName = "";
		lineSpacingStyle = 0;
		scrollSteps = 10;
		scrollDx = 0;
		scrollDy = 0;
		mapOffsetX = 0;
		mapOffsetY = 0;
		mapBaseY = 0;
		blinkPhase = 0;
		frameIndex = 0;
		frameCount = 1;
		frameCounter = -1;
		framesPerStep = 1;
		tipIndex = 0;
		tickerPhase = 0;
		tickerPeriod = 1;
		languageIndex = 0;

		// State 16, community validation, is where billing screens return to unless a later step
		// changes this.
		errorTarget = 0x10;
		firstRun = true;
		// Starting at screenWidth makes the first ticker update build a tip image instead of
		// scrolling an image that does not exist yet.
		tickerOffset = GameView.screenWidth;

		arrowUp = 0;
		arrowRight = 1;
		arrowDown = 2;
		arrowLeft = 3;

		animLoop = -2;
		animStatic = -1;
		animLeft = 1;
		animRight = 2;
		animUp = 4;

		// Sets how many past states the machine keeps; state 7 looks back two states with
		// getPreviousState(2).
		setHistorySize(4);
		// Row s of the table becomes state s, so the rows must stay in id order; the entry and
		// exit lists are the from and to sets registered for that state.
		for (byte s = 0; s < transitionTable.length; s++) {
			addNode(s, transitionTable[s][0], transitionTable[s][1]);
		}

		// Text with no tag is drawn in white.
		setDefaultFont(whiteStyle);

		// After these calls, "<y>text</y>" in any drawn string selects the yellow font, and
		// likewise for w, b, o and g.
		registerTag("w", whiteStyle);
		registerTag("b", blueStyle);
		registerTag("y", yellowStyle);
		registerTag("o", redStyle);
		registerTag("g", greenStyle);

		loadBmfFont(whiteStyle, "white");
		loadBmfFont(blueStyle, "blue");
		// First splash frame; state 0 draws the image named "s" plus frameIndex.
		loadImage("s0");

		// The first instance publishes its image pool and later instances adopt it, so images
		// loaded once are kept across scenes.
		if (MainGame.imagePool == null) {
			MainGame.imagePool = imagePool;
		} else {
			imagePool = MainGame.imagePool;
		}

		// Picks the first state. States 26, 5 and 0 are the only rows whose entry list holds -125,
		// the id stateName calls "entry".
		if (MainGame.sceneId == 2) {
			navigateTo((byte) 26);
		} else {
			if (MainGame.sceneId == 3) {
				navigateTo((byte) 5);
			} else {
				navigateTo((byte) 0);
			}
		}

		// Class.forName throws unless the messaging API is present, so without it smsSupported
		// stays false and the trace is printed.
		try {
			Class.forName("javax.wireless.messaging.Message");
			smsSupported = true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs when the scene is joined to its loader. It prepares the save record and strings, reads
	 * the locale and stored credentials from object registers 2 to 4, and switches to the final
	 * layout.
	 */
	public final void attach(GameScreen prev, ServerConnection loader) {
		super.attach(prev, loader);
		resetKeysState();
		// Comes before the register reads below because it may clear the flags and rewrite the
		// saved record first.
		checkSaveData();
		// Flag 0x10 is the one loadStrings sets after reading a string table, so the table is
		// rebuilt from register 24 only when one was loaded before.
		if (MainGame.hasFlag(loader, (byte) 0x10)) {
			loadStrings();
		}
		loadMidi("TITLE");
		// The stored locale picks the language block; findLanguageIndex returns 0 when the locale
		// is null, empty or not found.
		MainGame.locale = ((String) loader.getObjectRegister(4));
		MainGame.loadText(0);
		languageIndex = findLanguageIndex(MainGame.locale);
		String property;
		// When int register 37 is 0 and the application property "_M7" is present and non-empty,
		// register 37 is set to 1 and sent.
		if ((loader.getIntRegister(37) == 0)
				&& ((property = MainGame.midlet.getAppProperty("_M7")) != null)
				&& (!property.equals(""))) {
			loader.setIntAndSend(37, 1, -1);
		}
		// From here on, states 22 and 50 no longer treat the intro as pending.
		firstRun = false;
		// Final layout. Every later draw uses these, and the planet panel bounds are recomputed
		// from the new rowHeight, buttonGap and iconSize, giving screenHeight - 65 to screenHeight
		// - 13.
		listHeight = 230;
		mapHeight = 110;
		marginX = 15;
		marginTop = 20;
		bottomBarHeight = 30;
		sideInset = 30;
		borderInset = 4;
		borderThickness = 2;
		rowHeight = 78;
		buttonGap = 5;
		lineSpacing = 20;
		iconSize = 8;
		titleHeight = 16;
		portraitSize = 20;
		labelInset = 18;
		gridCellWidth = 16;
		gridCellHeight = 15;
		// Centres a 128-pixel-wide grid: 9 columns of 16 pixels span 128.
		gridOriginX = (GameView.screenWidth - 128) / 2;
		gridOriginY = 80;
		gapSize = 10;
		levelPositions = new int[] { 30, 35, 30, 68, 60, 52, 90, 35, 90, 68, 120, 52, 150, 35, 150, 68 };
		flagOffset = 50;
		planetTop = GameView.screenHeight - rowHeight + buttonGap + iconSize;
		planetBottom = GameView.screenHeight - buttonGap - iconSize;
		planetHeight = planetBottom - planetTop;
		planetWidth = GameView.screenWidth - 2 * sideInset;
		MainGame.userName = ((String) loader.getObjectRegister(2));
		MainGame.verificationCode = ((String) loader.getObjectRegister(3));
		// Applies lineSpacingStyle now that the final layout is in place.
		setLineSpacing(lineSpacingStyle);
	}

	/**
	 * Resets the per-screen fields so that each canEnter case starts from the same defaults, and
	 * always returns true. hasOptions, optionTargets, animKind and pendingText are not reset, so a
	 * case that reads them must set them or rely on a value left by the screen before.
	 */
	protected final boolean canLeave() {
		iconName = "";
		bodyText = "";
		headerText = "";
		optionLabels = null;
		redrawNeeded = true;
		tickerActive = false;
		selectedIndex = 0;
		previousIndex = 0;
		columnCount = 0;
		lineCount = 0;
		frameIndex = 0;
		frameCount = 1;
		frameCounter = -1;
		framesPerStep = 1;
		scrollSteps = 10;
		scrollDx = 0;
		scrollDy = 0;
		tickerOffset = GameView.screenWidth;
		tipIndex = 0;
		// markIndex is the scroll line shared with updateScroll and the dialog layers; 0 starts
		// every new screen at the top.
		markIndex = 0;
		// Keys held while getCurrentState reports the splash are cleared, so a key press there
		// does not carry into the next screen.
		if (getCurrentState() == 0) {
			resetKeysState();
		}
		// When the source is the entry id -125, the update rate is set to 10 per second.
		if (getSourceState() == -125) {
			setUpdatesPerSecond(10);
		}
		return true;
	}

	/**
	 * Prepares the screen for getTargetState and queues its first layers, usually -100 for a full
	 * redraw. Several cases set hasOptions false when the data they need is missing, and onUpdate
	 * then requests that data.
	 */
	protected final boolean canEnter() {
		byte target = getTargetState();

		// The first entry after another scene sets flag 4 and claims sceneId 5. The splash does
		// not leave state 0 while hasFlags still reports flag 4.
		if (MainGame.sceneId != 5) {
			addFlags(4);
			MainGame.sceneId = 5;
		}

		switch (target) {
		// The splash steps through its frames every 30 updates. optionTargets[0] is where it goes
		// after the last frame: state 22 when flag 1 is set, as the login replies in state 25 do,
		// otherwise the language list.
		case 0:
			redrawNeeded = true;
			framesPerStep = 30;
			frameCount = 4;
			tickerActive = true;
			if (MainGame.hasFlag(loader, (byte) 1)) {
				optionTargets = new byte[] { 22 };
			} else {
				optionTargets = new byte[] { 1 };
			}
			break;

		case 1:
			selectedIndex = languageIndex;
			// A negative langCount means the language texts are not loaded yet; loadText(0) is
			// called before langCount is used as an array size.
			if (MainGame.langCount < 0) {
				MainGame.loadText(0);
			}
			optionLabels = new String[MainGame.langCount];
			// With one language there is nothing to choose, so the single row becomes a question
			// to connect; confirming still moves to state 50.
			if (MainGame.langCount == 1) {
				optionLabels[0] = "CONNECT TO\nSERVER NOW?";
			} else {
				for (int i = 0; i < MainGame.langCount; i++) {
					optionLabels[i] = MainGame.loadText(i * 9 + 1);
				}
			}
			if (MainGame.hasFlag(loader, (byte) 1)) {
				animKind = animRight;
			} else {
				animKind = animLeft;
			}
			addLayer((byte) -100);
			break;

		// The game menu needs a player name and int register 11 at 2. Otherwise hasOptions is
		// false, onUpdate requests with register 11 = 2, and state 25 stores the name and comes
		// back here.
		case 2:
			if ((MainGame.playerName != null) && (MainGame.playerName.length() > 0)
					&& (loader.getIntRegister(11) == 2)) {
				if (MainGame.hasFlag(loader, (byte) 2)) {
					// Flag 2 is the one the sound prompt and state 19 toggle; music plays only
					// while it is set.
					playMusic("TITLE");
				}
				optionLabels = new String[] { MainGame.getString((byte) 22), MainGame.getString((byte) 23),
						MainGame.getString((byte) 24), MainGame.getString((byte) 25) };
				optionTargets = new byte[] { 4, 16, 18, 23 };
				hasOptions = true;
				frameCount = 4;
				tickerActive = true;
				animKind = animStatic;
				headerText = MainGame.getString((byte) 48);
				addLayer((byte) -100);
				break;
			}
			hasOptions = false;
			break;

		case 3:
			// The main menu needs a login or offline mode; otherwise onUpdate sends the stored
			// credentials when exitRequested is set.
			if (!MainGame.loggedIn && !MainGame.offline) {
				hasOptions = false;
				break;
			}
			if (MainGame.hasFlag(loader, (byte) 2)) {
				playMusic("TITLE");
			}
			animKind = animStatic;
			hasOptions = true;
			optionLabels = new String[] { MainGame.getString((byte) 1), MainGame.getString((byte) 2),
					MainGame.getString((byte) 3), MainGame.getString((byte) 4), MainGame.getString((byte) 0) };
			// The first entry goes to the message of the day, state 10, when one exists, and
			// straight to the game menu otherwise; state 10 then leads on to 2.
			optionTargets = new byte[] {
					(MainGame.messageOfTheDay != null) && (MainGame.messageOfTheDay.length() > 0) ? (byte) 10 : (byte) 2, 12, 14,
					13, 21 };
			addLayer((byte) -100);
			break;

		case 4:
			// The planet map needs planet names and int register 11 at 3. Otherwise onUpdate
			// requests with register 11 = 3, and state 25 copies the map data into MainGame before
			// navigating back.
			if ((MainGame.planetNames != null) && (MainGame.planetNames.length > 0) && (loader.getIntRegister(11) == 3)) {
				headerText = MainGame.getString((byte) 40);
				// With no earlier choice (lastSelection -1), planet 1 is selected at offset 0.
				// Otherwise the map is shifted so the remembered planet sits where planet 1 would.
				if (MainGame.lastSelection == -1) {
					mapOffsetX = 0;
					mapOffsetY = 0;
					selectedIndex = 1;
				} else {
					selectedIndex = MainGame.lastSelection;
					mapOffsetX = 0 - (MainGame.planetCoords[selectedIndex * 2] - MainGame.planetCoords[2]);
					mapOffsetY = 0 - (MainGame.planetCoords[selectedIndex * 2 + 1] - MainGame.planetCoords[3]);
				}
				// mapBaseY centres planet 1 vertically. With mapHeight 110 and planetCoords[3] at
				// 40 it is 15.
				mapBaseY = mapHeight / 2 - MainGame.planetCoords[3];
				hasOptions = true;
				redrawNeeded = false;
				animKind = animRight;
				addLayer((byte) -100);
				break;
			}
			hasOptions = false;
			break;

		case 5:
			if (loader.getIntRegister(11) != 3) {
				hasOptions = false;
				break;
			}
			hasOptions = true;
			redrawNeeded = false;
			// Faction 1 starts on node 4, the last of the five nodes each planet has.
			if (MainGame.factionIndex == 1) {
				selectedIndex = 4;
			}
			animKind = animRight;
			headerText = MainGame.getString((byte) 41);
			// The node screen shows its first tip at once; MainGame.tickerTexts is an array, so
			// length 0 leaves bodyText empty.
			if (MainGame.tickerTexts.length > 0) {
				bodyText = MainGame.tickerTexts[0];
			}
			addLayer((byte) -100);
			break;

		case 6:
			optionLabels = new String[] { MainGame.getString((byte) 51), MainGame.getString((byte) 52) };
			if (MainGame.hasFlag(loader, (byte) 1)) {
				animKind = animRight;
			} else {
				animKind = animStatic;
			}
			headerText = MainGame.getString((byte) 12);
			// The campaign list opens on the stored world; its two labels come from strings 51 and
			// 52.
			selectedIndex = MainGame.worldIndex;
			addLayer((byte) -100);
			break;

		case 7:
			if (MainGame.worldIndex == 0) {
				optionLabels = new String[] { MainGame.getString((byte) 78), MainGame.getString((byte) 19) };
			} else {
				optionLabels = new String[] { MainGame.getString((byte) 16), MainGame.getString((byte) 17) };
			}
			animKind = animRight;
			headerText = MainGame.getString((byte) 13);
			selectedIndex = MainGame.factionIndex;
			addLayer((byte) -100);
			break;

		case 8:
		// Name entry (8) and code entry (29) share this 36-key grid. If object register 10 is a
		// String[] containing "_msisdn", optionTargets points to number entry, state 9, instead of
		// state 6.
		case 29: {
			optionLabels = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O",
					"P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "1", "2", "3", "4", "5", "6", "7", "8", "9",
					"0" };
			boolean needsNumber = false;
			if ((loader.getObjectRegister(10) != null) && (loader.getObjectRegister(10) instanceof String[])) {
				String[] props = (String[]) loader.getObjectRegister(10);
				for (int i = 0; i < props.length; i++) {
					if ((props[i] != null) && props[i].equals("_msisdn")) {
						needsNumber = true;
						break;
					}
				}
			}
			if (needsNumber) {
				optionTargets = new byte[] { 9 };
			} else {
				optionTargets = new byte[] { 6 };
			}
			if (target == 8) {
				bodyText = MainGame.userName;
				headerText = MainGame.getString((byte) 7);
			} else {
				bodyText = MainGame.verificationCode;
				headerText = MainGame.getString((byte) 46);
			}
			// Nine columns make 26 letters and 10 digits four rows: cells 0 to 8, 9 to 17, 18 to
			// 26 and 27 to 35.
			columnCount = 9;
			animKind = animRight;
			addLayer((byte) -100);
			// Layer -100 draws the frame and grid; layer 100 draws the highlight box around
			// selectedIndex.
			addLayer((byte) 100);
			break;
		}

		// Number entry uses a ten-key grid of nine columns, so the digit 0 sits alone on the
		// second row at index 9.
		case 9:
			optionTargets = new byte[] { 6 };
			optionLabels = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
			bodyText = MainGame.phoneNumber;
			headerText = MainGame.getString((byte) 71);
			columnCount = 9;
			animKind = animRight;
			addLayer((byte) -100);
			break;

		// Dialogs 10, 11, 13, 14 and 27 share one shape: set bodyText and icon, then layoutDialog
		// wraps the text and resets scrolling, and confirming follows optionTargets[0].
		case 10:
			bodyText = MainGame.messageOfTheDay;
			iconName = "i_message";
			optionTargets = new byte[] { 2 };
			layoutDialog();
			animKind = animStatic;
			addLayer((byte) -100);
			break;

		case 11:
			bodyText = pendingText;
			iconName = "i_message";
			optionTargets = new byte[] { 3 };
			layoutDialog();
			animKind = animStatic;
			addLayer((byte) -100);
			break;

		case 12:
			optionLabels = new String[] { MainGame.getString((byte) 28), MainGame.getString((byte) 29) };
			optionTargets = new byte[] { 19, 15 };
			// The language option is appended only when there is more than one language, with
			// target 1; confirming it returns to the language list.
			if (MainGame.langCount > 1) {
				String[] labels = new String[optionLabels.length + 1];
				System.arraycopy(optionLabels, 0, labels, 0, optionLabels.length);
				labels[(labels.length - 1)] = MainGame.getString((byte) 27);
				optionLabels = labels;
				byte[] targets = new byte[optionTargets.length + 1];
				System.arraycopy(optionTargets, 0, targets, 0, optionTargets.length);
				targets[(targets.length - 1)] = 1;
				optionTargets = targets;
			}
			animKind = animRight;
			headerText = MainGame.getString((byte) 2);
			addLayer((byte) -100);
			break;

		// The about text includes the application properties "JAD-Version" and "Release".
		case 13:
			iconName = "i_info";
			bodyText = MainGame.getString((byte) 31) + "\n\n" + "VER:"
					+ MainGame.midlet.getAppProperty("JAD-Version") + "\n\n"
					+ MainGame.midlet.getAppProperty("Release");
			optionTargets = new byte[] { 3 };
			layoutDialog();
			animKind = animStatic;
			addLayer((byte) -100);
			break;

		case 14:
			iconName = "i_info";
			bodyText = MainGame.getString((byte) 30);
			optionTargets = new byte[] { 3 };
			layoutDialog();
			animKind = animStatic;
			addLayer((byte) -100);
			break;

		// The access code screen needs a login. Without one, onUpdate sends int register 6 = 3
		// with the stored name and code, and the reply returns here when register 11 is 2.
		case 15:
			if (!MainGame.loggedIn) {
				hasOptions = false;
				break;
			}
			hasOptions = true;
			// Fills the first placeholder of string 34 with object register 3 in upper case,
			// coloured yellow.
			bodyText = MainGame.formatText(MainGame.getString((byte) 34),
					new String[] { "<y>" + loader.getObjectRegister(3).toString().toUpperCase() + "</y>" });
			iconName = "i_info";
			optionTargets = new byte[] { 12 };
			layoutDialog();
			animKind = animStatic;
			addLayer((byte) -100);
			break;

		// The community menu always has ranking (32) and awards (33). It adds the game room (37)
		// when MainGame.hasGameRoom is set, then one more row labelled by the first entry of
		// object register 13, leading to billing state 35. With both, the targets are {32, 33, 37,
		// 35}.
		case 17: {
			framesPerStep = 3;
			tickerActive = true;
			iconName = "i_alert";
			headerText = MainGame.getString((byte) 23);
			animKind = animRight;
			optionLabels = new String[] { MainGame.getString((byte) 49), MainGame.getString((byte) 50) };
			optionTargets = new byte[] { 32, 33 };
			if (MainGame.hasGameRoom) {
				String[] labels = new String[optionLabels.length + 1];
				System.arraycopy(optionLabels, 0, labels, 0, optionLabels.length);
				labels[(labels.length - 1)] = MainGame.getString((byte) 70);
				optionLabels = labels;
				byte[] targets = new byte[optionTargets.length + 1];
				System.arraycopy(optionTargets, 0, targets, 0, optionTargets.length);
				targets[(targets.length - 1)] = 37;
				optionTargets = targets;
			}
			String[] buf;
			if ((loader.getObjectRegister(13) != null)
					&& ((buf = (String[]) loader.getObjectRegister(13)).length > 0)) {
				String[] labels = new String[optionLabels.length + 1];
				System.arraycopy(optionLabels, 0, labels, 0, optionLabels.length);
				labels[(labels.length - 1)] = buf[0].toUpperCase();
				optionLabels = labels;
				byte[] targets = new byte[optionTargets.length + 1];
				System.arraycopy(optionTargets, 0, targets, 0, optionTargets.length);
				// Choosing the billing row returns to state 16 afterwards unless a later step
				// changes errorTarget.
				errorTarget = 0x10;
				targets[(targets.length - 1)] = 35;
				optionTargets = targets;
			}
			addLayer((byte) -100);
			break;
		}

		case 18:
			optionLabels = new String[] { MainGame.getString((byte) 38), MainGame.getString((byte) 37) };
			optionTargets = new byte[] { 34, 24 };
			animKind = animRight;
			headerText = MainGame.getString((byte) 24);
			addLayer((byte) -100);
			break;

		// One row whose label shows whether flag 2 is set (string 32) or not (string 33);
		// confirming flips the flag and relabels the row.
		case 19:
			optionLabels = new String[] { MainGame
					.getString(MainGame.hasFlag(loader, (byte) 2) ? (byte) 32 : (byte) 33) };
			animKind = animRight;
			headerText = MainGame.getString((byte) 28);
			addLayer((byte) -100);
			break;

		// States 21 to 23 draw their whole screen on any layer, so queuing -100 is enough.
		case 21:
			bodyText = MainGame.getString((byte) 5);
			iconName = "i_question";
			animKind = animLeft;
			addLayer((byte) -100);
			break;

		case 22:
			bodyText = MainGame.getString((byte) 6);
			iconName = "i_sound";
			animKind = animLeft;
			addLayer((byte) -100);
			break;

		case 23:
			bodyText = MainGame.getString((byte) 66);
			iconName = "i_question";
			animKind = animLeft;
			addLayer((byte) -100);
			break;

		// The loading screen cycles six 30-pixel spinner frames, one per update, and records its
		// start time for the two-minute limit in onUpdate.
		case 25:
			frameIndex = 0;
			frameCount = 6;
			tickerActive = true;
			idleStartTime = getRunTime();
			headerText = MainGame.loadText(languageIndex * 9 + 2);
			bodyText = MainGame.loadText(languageIndex * 9 + 3);
			animKind = animLoop;
			addLayer((byte) -100);
			break;

		// The debrief waits when int register 11 is 4; onUpdate then requests with register 11 =
		// 5, and the reply returns here. The portrait strip from object register 36 is decoded
		// only once, while MainGame.background is still null.
		case 26: {
			if (loader.getIntRegister(11) == 4) {
				hasOptions = false;
				break;
			}
			hasOptions = true;
			byte[] imageData = (byte[]) loader.getObjectRegister(36);
			if (MainGame.background == null) {
				if (imageData.length > 0) {
					MainGame.background = Image.createImage(imageData, 0, imageData.length);
				} else {
					MainGame.background = null;
				}
			}
			headerText = MainGame.planetName;
			animKind = animStatic;
			// Int register 17 values 3 and 4 add a yellow heading from strings 82 or 81. Five
			// labelled values from object registers 65, 63, 64 and int registers 16 and 27 follow.
			if (loader.getIntRegister(17) == 3) {
				bodyText = "<y>" + MainGame.getString((byte) 82) + "</y>\n\n";
			} else if (loader.getIntRegister(17) == 4) {
				bodyText = "<y>" + MainGame.getString((byte) 81) + "</y>\n\n";
			}
			bodyText = bodyText + "<b>" + MainGame.getString((byte) 26) + ":</b>\n<y>"
					+ loader.getObjectRegister(65) + "</y>\n";
			bodyText = bodyText + "<b>" + MainGame.getString((byte) 63) + ":</b>\n<y>"
					+ loader.getIntRegister(16) + "</y>\n";
			bodyText = bodyText + "<b>" + MainGame.getString((byte) 64) + ":</b>\n<y>"
					+ loader.getObjectRegister(63) + "</y>\n";
			bodyText = bodyText + "<b>" + MainGame.getString((byte) 65) + ":</b>\n<y>"
					+ loader.getObjectRegister(64) + "</y>\n";
			bodyText = bodyText + "<b>" + MainGame.getString((byte) 62) + ":</b>\n<y>"
					+ loader.getIntRegister(27) + "</y>";
			// The text box starts below the portrait and title, 2 * gapSize lower, and fills the
			// height down to the bottom bar.
			layoutBody(marginX, marginTop + portraitSize + 2 * gapSize, 0, 0, GameView.screenWidth - 2 * marginX,
					GameView.screenHeight - marginTop - bottomBarHeight - portraitSize - gapSize * 2, (byte) 20);
			animKind = animStatic;
			addLayer((byte) -100);
			break;
		}

		case 27:
			iconName = "i_alert";
			// The error dialog shows the message showError stored; its exit is the optionTargets
			// that showError set.
			bodyText = pendingText;
			layoutDialog();
			animKind = animStatic;
			addLayer((byte) -100);
			break;

		// Two rows: confirming the first goes to name entry (8) and the second to code entry (29).
		case 28:
			bodyText = errorText;
			iconName = "i_info";
			optionLabels = new String[] { MainGame.getString((byte) 45), MainGame.getString((byte) 46) };
			layoutDialog();
			optionTargets = new byte[] { 8, 29 };
			animKind = animStatic;
			addLayer((byte) -100);
			break;

		// The planet loading slide. onUpdate grows scrollDx by scrollSteps (1) each update until
		// it reaches listHeight. With a 176-pixel screen and listHeight 230, that is 54 updates,
		// and the map drawn at x = 176 - scrollDx moves from 0 to -54.
		case 30:
			frameIndex = 0;
			frameCount = 2;
			framesPerStep = 4;
			tickerActive = true;
			scrollDx = GameView.screenWidth;
			scrollSteps = 1;
			animKind = animLoop;
			addLayer((byte) -100);
			break;

		case 31:
			hasOptions = true;
			bodyText = pendingText;
			// Uses the planet picked in state 4; lastSelection must index planetNames.
			headerText = MainGame.planetNames[MainGame.lastSelection];
			layoutBody(marginX, marginTop + portraitSize + 2 * gapSize, 0, 0, GameView.screenWidth - 2 * marginX,
					GameView.screenHeight - marginTop - bottomBarHeight - portraitSize - 2 * gapSize, (byte) 20);
			animKind = animStatic;
			addLayer((byte) -100);
			break;

		case 32:
			// Ranking entries come in groups of three. Entry i is the name, entry i + 1 is a
			// faction key passed to getFactionIndex for the colour and also shown in blue, and
			// entry i + 2 is shown in that colour. The group {"A", "F11-RBA", "X"} gives "1. A,
			// <o>X</>" followed by the key on the next line.
			if ((MainGame.ranking != null) && (MainGame.ranking.length != 0)) {
				int rank = 1;
				bodyText = "<w>" + MainGame.getString((byte) 53) + ":</w>\n<b>" + MainGame.rank + "</b>\n\n"
						+ MainGame.getString((byte) 54) + "\n\n";
				for (int i = 0; i < MainGame.ranking.length; i += 3) {
					bodyText = bodyText + "<w>" + rank + ". " + MainGame.ranking[i] + ",</w> "
							+ getColorTag(MainGame.worldIndex, getFactionIndex(MainGame.worldIndex, MainGame.ranking[(i + 1)]))
							+ MainGame.ranking[(i + 2)] + "</>\n<b>" + MainGame.ranking[(i + 1)] + "</b>\n\n";
					rank++;
				}
			} else {
				bodyText = MainGame.getString((byte) 60);
			}
			headerText = "<y>" + getRegionLabel(MainGame.worldIndex) + "</y>";
			layoutDialog();
			animKind = animUp;
			addLayer((byte) -100);
			break;

		case 33:
			// Awards come in pairs of title and value; with an odd length the last entry is left
			// out because the loop runs length / 2 times.
			if ((MainGame.awards != null) && (MainGame.awards.length != 0)) {
				bodyText = "";
				for (int i = 0; i < MainGame.awards.length / 2; i++) {
					bodyText = bodyText + "<w>" + MainGame.awards[(i * 2)] + "</w>\n<b>" + MainGame.awards[(i * 2 + 1)]
							+ "</b>\n\n";
				}
			} else {
				bodyText = MainGame.getString((byte) 60);
			}
			headerText = MainGame.getString((byte) 50);
			layoutDialog();
			animKind = animUp;
			addLayer((byte) -100);
			break;

		case 34:
			bodyText = MainGame.getString((byte) 57);
			iconName = "i_question";
			layoutDialog();
			animKind = animLeft;
			addLayer((byte) -100);
			break;

		// Billing info has no screen of its own: onUpdate sends int register 6 = 1 at once, and
		// state 25 routes by the reply code.
		case 35:
			hasOptions = false;
			break;

		// Game room menu. Targets 39 and 41 send a request before moving, and target 42 moves
		// directly.
		case 38:
			headerText = MainGame.getString((byte) 70);
			animKind = animRight;
			optionLabels = new String[] { MainGame.getString((byte) 67), MainGame.getString((byte) 68),
					MainGame.getString((byte) 69) };
			optionTargets = new byte[] { 39, 41, 42 };
			addLayer((byte) -100);
			break;

		case 39:
			headerText = MainGame.getString((byte) 67);
			bodyText = MainGame.getString((byte) 12);
			animKind = animRight;
			optionLabels = new String[] { MainGame.getString((byte) 51), MainGame.getString((byte) 52) };
			addLayer((byte) -100);
			break;

		// Leaderboard entries come in pairs of name and value, numbered from 1, after the player's
		// own rank.
		case 40:
			headerText = MainGame.getString((byte) 67);
			if ((MainGame.leaderboardEntries != null) && (MainGame.leaderboardEntries.length != 0)) {
				int rank = 1;
				bodyText = MainGame.getString((byte) 53) + ":\n<b>" + MainGame.leaderboardRank + "</b>\n\n"
						+ MainGame.getString((byte) 54) + "\n\n";
				for (int i = 0; i < MainGame.leaderboardEntries.length; i += 2) {
					bodyText = bodyText + rank + ". " + MainGame.leaderboardEntries[i] + ",\n<b>"
							+ MainGame.leaderboardEntries[(i + 1)] + "</b>\n\n";
					rank++;
				}
			} else {
				bodyText = MainGame.getString((byte) 60);
			}
			layoutDialog();
			animKind = animUp;
			addLayer((byte) -100);
			break;

		// Rating from 1 to 10. Left and right change selectedIndex, and layer 0 redraws the number
		// with its arrows.
		case 41:
			headerText = MainGame.getString((byte) 68);
			bodyText = "<b>" + MainGame.getString((byte) 72) + "</b>";
			optionLabels = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
			animKind = animRight;
			addLayers(new byte[] { (byte) -100, 0 });
			break;

		// Game room name (43) and number (44) entry use the same grid logic as states 8 and 29;
		// only name entry sets a next target.
		case 43:
		case 44:
			if (target == 43) {
				optionLabels = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
						"O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "1", "2", "3", "4", "5", "6", "7",
						"8", "9", "0" };
				headerText = MainGame.getString((byte) 7);
				optionTargets = new byte[] { 44 };
			} else {
				optionLabels = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
				headerText = MainGame.getString((byte) 71);
				bodyText = "";
			}
			columnCount = 9;
			animKind = animRight;
			addLayer((byte) -100);
			addLayer((byte) 100);
			break;

		case 45:
			iconName = "i_info";
			bodyText = pendingText;
			layoutDialog();
			animKind = animStatic;
			addLayer((byte) -100);
			break;

		// Billing messages are built from object register 13. For 46 and 48 with at least two
		// entries, entries 0 and 1 are used, with the code from int register 7 when it is 0 or
		// more, and 48 also sets hasOptions. 47 needs at least four entries and shows 2 and 3. 49
		// needs two and shows 0 and 1. Any other case leaves the body empty.
		case 46:
		case 47:
		case 48:
		case 49: {
			String[] msgInfo = (String[]) loader.getObjectRegister(13);
			int err = loader.getIntRegister(7);
			StringBuffer msg = new StringBuffer();
			if ((target != 46 && target != 48) || (msgInfo == null) || (msgInfo.length < 2)) {
				if ((target == 47) && (msgInfo != null) && (msgInfo.length >= 4)) {
					msg.append("<b>").append(msgInfo[2]).append("</b>\n");
					msg.append(msgInfo[3]);
				} else if ((target == 49) && (msgInfo != null) && (msgInfo.length >= 2)) {
					msg.append("<b>").append(msgInfo[0]).append("</b>\n");
					if (err >= 0) {
						msg.append(MainGame.getString((byte) 18)).append(" : ").append(err).append("\n");
					}
					msg.append(msgInfo[1]);
				}
			} else {
				if (target == 48) {
					hasOptions = true;
				}
				msg.append("<b>").append(msgInfo[0]).append("</b>\n");
				if (err >= 0) {
					msg.append(MainGame.getString((byte) 18)).append(" : ").append(err).append("\n");
				}
				msg.append(msgInfo[1]);
			}
			bodyText = msg.toString();
			iconName = "i_message";
			// Wraps the text into the same box the dialog layers draw.
			setOrigin(GameView.halfScreenWidth, marginTop + titleHeight + gapSize);
			setContainer(-GameView.halfScreenWidth + marginX, 0, GameView.screenWidth - 2 * marginX,
					GameView.screenHeight - marginTop - bottomBarHeight - titleHeight - gapSize, 1);
			lineCount = splitLinesAt(bodyText, 17, textFlags);
			swapLineBuffers();
			markIndex = 0;
			animKind = animRight;
			addLayer((byte) -100);
			break;
		}

		case 50:
			// The connection prompt draws a dialog only before attach and before the intro has
			// been shown; otherwise onUpdate sends the connect request on its first update.
			if (firstRun && !introShown) {
				iconName = "i_alert";
				layoutDialog();
				animKind = animStatic;
				addLayer((byte) -100);
			}
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Called once per update. It advances the animation, handles a failed request first, and
	 * otherwise runs the key and request logic of the current state. Each branch that calls
	 * prepareRequest first moves to state 25 and sets actionResult to 0, which state 25 relies on.
	 */
	protected final void onUpdate() {
		// Example with framesPerStep 4 and frameCount 2 (state 30): frameIndex alternates between
		// 0 and 1 every 4 updates, and blinkPhase flips with it.
		if (tickerActive) {
			frameCounter++;
			if (frameCounter == framesPerStep) {
				frameIndex = ++frameIndex % frameCount;
				frameCounter = 0;
				blinkPhase = 1 - blinkPhase;
			}
		}

		// A failed request is routed by eventCode to an error dialog whose exit goes back to a
		// screen where the user can retry. For example, 80, 85 and 86 go back to name entry, 502
		// to ratings, and 95 to code entry. Most messages come from object register 12.
		if (actionResult == 2) {
			if (eventCode == 40) {
				errorText = ((String) loader.getObjectRegister(12));
				navigateTo((byte) 28);
			} else if ((eventCode == 80) || (eventCode == 85) || (eventCode == 86)) {
				showError((String) loader.getObjectRegister(12), (byte) 8);
			} else if ((eventCode == 501) || (eventCode == 510)) {
				showError((String) loader.getObjectRegister(12), (byte) 39);
			} else if (eventCode == 502) {
				showError((String) loader.getObjectRegister(12), (byte) 41);
			} else if (eventCode == 503) {
				showError((String) loader.getObjectRegister(12), (byte) 42);
			} else if ((eventCode == 508) || (eventCode == 509) || (eventCode == 510)) {
				showError((String) loader.getObjectRegister(12), (byte) 43);
			} else if (eventCode == 95) {
				showError((String) loader.getObjectRegister(12), (byte) 29);
			} else if (eventCode == 100) {
				// Code 100 switches to offline mode and returns to the language list, or to the
				// main menu when flag 1 is set.
				MainGame.offline = true;
				if (!MainGame.hasFlag(loader, (byte) 1)) {
					showError((String) loader.getObjectRegister(12), (byte) 1);
				} else {
					showError((String) loader.getObjectRegister(12), (byte) 3);
				}
			} else if ((eventCode == 400) || (eventCode == 401)) {
				showError((String) loader.getObjectRegister(12), errorTarget);
			} else if (eventCode == -121) {
				// Code -121 uses language entry 5 for its message. It returns to the main menu
				// with flag 1 set, otherwise to name entry when a string table has been loaded,
				// otherwise to the language list.
				MainGame.offline = true;
				if (MainGame.hasFlag(loader, (byte) 1)) {
					showError(MainGame.loadText(languageIndex * 9 + 5), (byte) 3);
				} else {
					if (MainGame.hasFlag(loader, (byte) 0x10)) {
						showError(MainGame.loadText(languageIndex * 9 + 5), (byte) 8);
					} else {
						showError(MainGame.loadText(languageIndex * 9 + 5), (byte) 1);
					}
				}
			} else if (eventCode == 500) {
				showError((String) loader.getObjectRegister(12), (byte) 1);
			} else if ((eventCode < 0) && (eventCode != -109)) {
				MainGame.offline = true;
				if (!MainGame.hasFlag(loader, (byte) 1)) {
					showError(MainGame.loadText(languageIndex * 9 + 6), (byte) 1);
				} else {
					showError(MainGame.loadText(languageIndex * 9 + 6), (byte) 3);
				}
			} else if (eventCode == -109) {
				exitRequested = true;
			}

			// Marks the failure as handled and skips the state logic for this update.
			actionResult = 1;
			return;
		}

		switch (getCurrentState()) {
		case 0:
			// Shows splash frames "s0" up to "s" + (frameCount - 2), one per step. When frameIndex
			// reaches frameCount - 1, it moves to optionTargets[0] once flag 4 is clear. With
			// frameCount 4, frames s0, s1 and s2 appear and the move happens at index 3.
			if (frameIndex < frameCount - 1) {
				if (frameCounter == 0) {
					bodyText = "s" + frameIndex;
					addLayer((byte) -100);
				}
			} else if (!hasFlags(getFlags(), 4)) {
				navigateTo(optionTargets[0]);
			}
			// The 335544320 keys leave this scene: sceneId 4 is stored and endScene(0) is called.
			if (keyPressed(335544320)) {
				MainGame.sceneId = 4;
				endScene(0);
				return;
			}
			break;

		case 1:
			// Confirming stores the locale from entry selectedIndex * 9 and the language block,
			// then moves to the connection prompt, state 50.
			if (keyPressed(704659472)) {
				MainGame.locale = (MainGame.loadText(selectedIndex * 9));
				languageIndex = selectedIndex;
				navigateTo((byte) 50);
			}
			if (keyPressed(335544320)) {
				if (MainGame.hasFlag(loader, (byte) 1)) {
					navigateTo((byte) 12);
				} else {
					MainGame.sceneId = 4;
					endScene(0);
				}
			}
			if (keyPressed(2097153)) {
				// Java keeps the sign of %, so moving up from 0 in a three-item list gives -1 % 3
				// = -1, and the test below wraps it to item 2.
				int previous = (selectedIndex = --selectedIndex % optionLabels.length);
				if (previous < 0) {
					selectedIndex = (optionLabels.length - 1);
				}
				redrawNeeded = true;
			}
			if (keyPressed(4194306)) {
				selectedIndex = ++selectedIndex % optionLabels.length;
				redrawNeeded = true;
			}
			// Rebuilds the list text with the selected row in the blue font and draws it with
			// layer -100.
			if (redrawNeeded) {
				bodyText = "";
				for (int i = 0; i < optionLabels.length; i++) {
					if (selectedIndex == i) {
						bodyText = bodyText + "<b>" + optionLabels[i] + "</>\n";
					} else {
						bodyText = bodyText + optionLabels[i] + "\n";
					}
				}
				redrawNeeded = false;
				addLayer((byte) -100);
			}
			break;

		case 2:
			// No profile yet: request it with int register 11 = 2 and wait in state 25, whose
			// handler for state 2 stores the player name and points.
			if (!hasOptions) {
				navigateTo((byte) 25);
				loader.setIntAndSend(11, 2, -1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
				return;
			}
			if (keyPressed(704659472)) {
				// Records the chosen row in MainGame before following its target.
				confirmSelection();
				navigateTo(optionTargets[selectedIndex]);
			}
			if (keyPressed(4194306)) {
				selectedIndex = ++selectedIndex % optionLabels.length;
				addLayer((byte) 0);
			}
			if (keyPressed(2097153)) {
				int previous = (selectedIndex = --selectedIndex % optionLabels.length);
				if (previous < 0) {
					selectedIndex = (optionLabels.length - 1);
				}
				addLayer((byte) 0);
			}
			break;

		case 3:
			// Int register 1 at -1 sets exitRequested, which is what lets the login request below
			// be sent.
			if (loader.getIntRegister(1) == -1) {
				exitRequested = true;
			}
			if (!hasOptions) {
				navigateTo((byte) 25);
				// Flags for int register 2: bit 1 when SMS is available, bit 2 when flag 1 is set.
				// For example, SMS without flag 1 gives 1, and both give 3.
				int flags = 0;
				if (smsSupported) {
					flags = 1;
				}
				if (MainGame.hasFlag(loader, (byte) 1)) {
					flags |= 2;
				}
				if (exitRequested) {
					loader.setIntAndSend(2, flags, -1);
					loader.setIntAndSend(6, 3, -1);
					loader.setObjectAndSend(2, MainGame.userName, 1);
					loader.setObjectAndSend(3, MainGame.verificationCode, 1);
					actionResult = 0;
					pendingState = loader.prepareRequest();
				}
				return;
			}

			if (keyPressed(704659472)) {
				MainGame.offline = false;
				confirmSelection();
				navigateTo(optionTargets[selectedIndex]);
			}

			if (keyPressed(4194306)) {
				selectedIndex = ++selectedIndex % optionLabels.length;
				addLayer((byte) 0);
			}

			if (keyPressed(2097153)) {
				int previous = (selectedIndex = --selectedIndex % optionLabels.length);
				if (previous < 0) {
					selectedIndex = (optionLabels.length - 1);
				}
				addLayer((byte) 0);
			}
			break;

		case 4: {
			if (!hasOptions) {
				navigateTo((byte) 25);
				loader.setIntAndSend(11, 3, -1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
				return;
			}

			// Each update copies the planet shares from object registers 52 and 53, and collects
			// as tips the values in register 38 whose key in register 43 equals "GAL". The two key
			// and value arrays must be the same length.
			MainGame.planetOrangeShares = (int[]) loader.getObjectRegister(52);
			MainGame.planetGreenShares = (int[]) loader.getObjectRegister(53);

			String[] tipKeys = (String[]) loader.getObjectRegister(43);
			String[] tipValues = (String[]) loader.getObjectRegister(38);
			Vector<String> planets = new Vector<String>();

			for (int i = 0; i < tipKeys.length; i++) {
				if (tipKeys[i].equals("GAL")) {
					planets.addElement(tipValues[i]);
				}
			}

			MainGame.tickerTexts = new String[planets.size()];
			planets.copyInto(MainGame.tickerTexts);

			// Confirming mid-move applies the remaining offset at once, so the slide in state 30
			// starts from the final map position.
			if (keyPressed(704659472)) {
				MainGame.lastSelection = selectedIndex;
				if (frameIndex != scrollSteps) {
					mapOffsetX += scrollDx;
					mapOffsetY += scrollDy;
					redrawNeeded = false;
				}
				navigateTo((byte) 30);
			}

			// Going back releases the request with requestSend and returns to the game menu.
			if (keyPressed(335544320)) {
				exitRequested = false;
				loader.requestSend();
				navigateTo((byte) 2);
			}

			int leftKey = 8388612;
			int rightKey = 16777224;

			// A move is accepted only when no other move is running. The map shifts by the
			// distance between the two planets. With planet 2 at x 40 and planet 1 at x 10, moving
			// left gives scrollDx 30, so the map slides right 3 pixels per update over 10 updates.
			if ((keyPressed(leftKey)) && (!redrawNeeded) && (selectedIndex > 0)) {
				scrollDx = (MainGame.planetCoords[(selectedIndex * 2)] - MainGame.planetCoords[(selectedIndex * 2 - 2)]);
				scrollDy = (MainGame.planetCoords[(selectedIndex * 2 + 1)] - MainGame.planetCoords[(selectedIndex * 2 - 1)]);
				selectedIndex -= 1;
				frameIndex = 0;
				redrawNeeded = true;
			}

			if ((keyPressed(rightKey)) && (!redrawNeeded) && (selectedIndex < MainGame.planetNames.length - 1)) {
				scrollDx = (MainGame.planetCoords[(selectedIndex * 2)] - MainGame.planetCoords[(selectedIndex * 2 + 2)]);
				scrollDy = (MainGame.planetCoords[(selectedIndex * 2 + 1)] - MainGame.planetCoords[(selectedIndex * 2 + 3)]);
				selectedIndex += 1;
				frameIndex = 0;
				redrawNeeded = true;
			}

			// Each update draws one step with layer -1, and the last step commits the offset. The
			// update after that redraws the map, label and share bars together and ends the move.
			if ((redrawNeeded) && (frameIndex < scrollSteps)) {
				frameIndex += 1;
				if (frameIndex == scrollSteps) {
					mapOffsetX += scrollDx;
					mapOffsetY += scrollDy;
				}
				addLayer((byte) -1);
			} else if ((redrawNeeded) && (frameIndex == scrollSteps)) {
				addLayers(new byte[] { -1, 0, 100 });
				redrawNeeded = false;
			}

			// When tickerOffset equals screenWidth, the next tip is rendered once into an image;
			// otherwise the image moves left 2 pixels per update. A 120-pixel image starts at
			// screenWidth - 2 and starts over once its offset reaches -120.
			if (MainGame.tickerTexts.length > 0) {
				tickerPhase = ++tickerPhase % tickerPeriod;
				if (tickerOffset == GameView.screenWidth) {
					bodyText = MainGame.tickerTexts[tipIndex];
					tipIndex = ++tipIndex % MainGame.tickerTexts.length;
					tickerOffset = GameView.screenWidth - 2;
					setOrigin(0, 0);
					tickerWidth = (tickerCharWidth * bodyText.length());
					try {
						tickerImage = Image.createImage(tickerWidth, selectFont(blueStyle, textFlags));
						// Points the inherited graphics field at the ticker image, so fillRect and
						// drawText render into it rather than onto the screen.
						graphics = tickerImage.getGraphics();
						setContainerSize(0, 0, tickerWidth, selectFont(blueStyle, textFlags));
						fillRect(0);
						drawText("<b>" + bodyText + "</b>");
					} catch (Exception ex) {
						showError("TICKER IMG FAILED", (byte) 3);
					}
				} else {
					tickerOffset -= 2;
					if (tickerOffset <= 0 - tickerWidth) {
						tickerOffset = GameView.screenWidth;
					}
				}
				if (tickerPhase == 0) {
					addLayer((byte) 50);
				}
			}
			return;
		}

		case 5: {
			if (!hasOptions) {
				navigateTo((byte) 25);
				loader.setIntAndSend(11, 3, -1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
				return;
			}
			// Like state 4, but with node shares from registers 33 and 34. Tips are those whose
			// key equals the first level code of the selected planet. Each planet owns five
			// consecutive entries of levelCodes, node names and node shares, starting at
			// lastSelection * 5.
			MainGame.nodeOrangeShares = ((int[]) loader.getObjectRegister(33));
			MainGame.nodeGreenShares = ((int[]) loader.getObjectRegister(34));
			String[] tipKeys = (String[]) loader.getObjectRegister(43);
			String[] tipValues = (String[]) loader.getObjectRegister(38);
			Vector<String> tips = new Vector<String>();
			for (int i = 0; i < tipKeys.length; i++) {
				if (tipKeys[i].equals(MainGame.levelCodes[(MainGame.lastSelection * 5)])) {
					tips.addElement(tipValues[i]);
				}
			}
			MainGame.tickerTexts = new String[tips.size()];
			tips.copyInto(MainGame.tickerTexts);
			if (keyPressed(704659472)) {
				exitRequested = false;
				loader.requestSend();
				// Planet 2 node 3 picks level code index 13. The billing check in state 36 then
				// sends this code.
				MainGame.levelCode = MainGame.levelCodes[(MainGame.lastSelection * 5 + selectedIndex)];
				navigateTo((byte) 36);
			}
			if (keyPressed(335544320)) {
				// Clearing planetNames makes state 4's canEnter find no data, so the map is
				// requested again.
				MainGame.planetNames = null;
				navigateTo((byte) 4);
			}
			// Node moves stay between 0 and 4 without wrapping, and each move redraws layer 0.
			if (keyPressed(8388612) && (selectedIndex > 0)) {
				selectedIndex -= 1;
				redrawNeeded = true;
			}
			if (keyPressed(16777224) && (selectedIndex < 4)) {
				selectedIndex += 1;
				redrawNeeded = true;
			}
			if (redrawNeeded) {
				redrawNeeded = false;
				addLayer((byte) 0);
			}
			if (MainGame.tickerTexts.length > 0) {
				tickerPhase = ++tickerPhase % tickerPeriod;
				if (tickerOffset == GameView.screenWidth) {
					bodyText = MainGame.tickerTexts[tipIndex];
					tipIndex = ++tipIndex % MainGame.tickerTexts.length;
					tickerOffset = GameView.screenWidth - 2;
					tickerWidth = (tickerCharWidth * bodyText.length());
					try {
						setOrigin(0, 0);
						tickerImage = Image.createImage(tickerWidth, selectFont(blueStyle, textFlags));
						graphics = tickerImage.getGraphics();
						setContainerSize(0, 0, tickerWidth, selectFont(blueStyle, textFlags));
						fillRect(0);
						drawText("<b>" + bodyText + "</b>");
					} catch (Exception ex) {
						showError("TICKER IMG FAILED", (byte) 3);
					}
				} else {
					tickerOffset -= 2;
					if (tickerOffset <= 0 - tickerWidth) {
						tickerOffset = GameView.screenWidth;
					}
				}
				if (tickerPhase == 0) {
					addLayer((byte) 50);
				}
			}
			return;
		}

		case 6:
			// Either vertical key toggles between the two campaigns; layer -1 redraws the picture
			// and then queues the label.
			if ((keyPressed(2097153)) || (keyPressed(4194306))) {
				selectedIndex = ++selectedIndex % 2;
				addLayer((byte) -1);
			}
			if (keyPressed(704659472)) {
				// With flag 1 set, the world change is sent at once with int register 11 = 1.
				// Otherwise the faction screen follows, and state 7 sends both names.
				if (MainGame.hasFlag(loader, (byte) 1)) {
					MainGame.worldIndex = selectedIndex;
					navigateTo((byte) 25);
					loader.setIntAndSend(11, 1, -1);
					loader.setObjectAndSend(29, getWorldName(MainGame.worldIndex), 1);
					actionResult = 0;
					pendingState = loader.prepareRequest();
				} else {
					MainGame.worldIndex = selectedIndex;
					navigateTo((byte) 7);
				}
			}
			if (keyPressed(335544320) && MainGame.hasFlag(loader, (byte) 1)) {
				navigateTo((byte) 18);
				return;
			}
			break;

		case 7:
			if ((keyPressed(2097153)) || (keyPressed(4194306))) {
				selectedIndex = ++selectedIndex % 2;
				addLayer((byte) -1);
			}

			if (keyPressed(704659472)) {
				MainGame.factionIndex = selectedIndex;
				navigateTo((byte) 25);
				loader.setObjectAndSend(29, getWorldName(MainGame.worldIndex), 1);
				loader.setObjectAndSend(30, getFactionName(MainGame.worldIndex, MainGame.factionIndex), 1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
			}

			if (!keyPressed(335544320)) {
				break;
			}
			if (MainGame.hasFlag(loader, (byte) 1)) {
				// Going back returns to the campaign list when it came two states before,
				// otherwise to the options screen.
				if (getPreviousState(2) == 6) {
					navigateTo((byte) 6);
				} else {
					navigateTo((byte) 18);
				}
			} else {
				navigateTo((byte) 6);
			}
			break;

		case 8:
		case 9:
			if (keyPressed(704659472)) {
				// selectedIndex -1 is the confirm button. An empty text shows string 9 and returns
				// to name entry; otherwise submitCredentials takes over.
				if (selectedIndex == -1) {
					if (bodyText.length() > 0) {
						if (getCurrentState() == 8) {
							MainGame.userName = bodyText;
							submitCredentials(false);
						} else if (getCurrentState() == 9) {
							MainGame.phoneNumber = bodyText;
							submitCredentials(true);
						}
					} else {
						showError(MainGame.getString((byte) 9), (byte) 8);
					}
				} else {
					// Otherwise the highlighted key is appended, up to 8 characters for a name or
					// 15 for a number.
					int max = 8;
					if (getCurrentState() == 9) {
						max = 15;
					}
					if (bodyText.length() < max) {
						bodyText = bodyText + optionLabels[selectedIndex];
						addLayer((byte) -1);
					}
				}
			}

			// The 335544320 keys delete one character, and with an empty text they go back to the
			// sound prompt, state 22.
			if (keyPressed(335544320)) {
				if (bodyText.length() > 0) {
					bodyText = bodyText.substring(0, bodyText.length() - 1);
					addLayer((byte) -1);
				} else {
					navigateTo((byte) 22);
				}
			}

			// Grid moves. Right and left step through the cells with wrap-around, and from the
			// button (-1) right gives cell 0. Up from the button goes to the last cell. Down from
			// the last row goes to the button. With 36 keys and 9 columns, cell 30 down gives -1
			// because 39 is not less than 36.
			if ((keyPressed(16777224)) || (keyPressed(8388612)) || (keyPressed(2097153)) || (keyPressed(4194306))) {
				previousIndex = selectedIndex;
				if (keyPressed(16777224)) {
					selectedIndex = ++selectedIndex % optionLabels.length;
				}
				if (keyPressed(8388612)) {
					int previous = (selectedIndex = --selectedIndex % optionLabels.length);
					if (previous < 0) {
						selectedIndex = (optionLabels.length - 1);
					}
				}
				if (keyPressed(2097153)) {
					if (selectedIndex == -1) {
						selectedIndex = (optionLabels.length - 1);
					} else if (selectedIndex >= columnCount) {
						selectedIndex -= columnCount;
					}
				}
				if ((keyPressed(4194306)) && (selectedIndex != -1)) {
					if (selectedIndex + columnCount >= optionLabels.length) {
						selectedIndex = -1;
					} else {
						selectedIndex += columnCount;
					}
				}
				redrawNeeded = true;
				addLayer((byte) 100);
				return;
			}
			break;

		case 10:
		case 11:
		case 13:
		case 14:
		case 27:
			// Scrolls the text and follows the single exit on confirm.
			updateScroll();
			if (keyPressed(704659472)) {
				navigateTo(optionTargets[0]);
				return;
			}
			break;

		case 12:
		case 18:
			if (keyPressed(704659472)) {
				navigateTo(optionTargets[selectedIndex]);
			}
			// Going back from options (18) leads to the game menu and from settings (12) to the
			// main menu.
			if (keyPressed(335544320)) {
				if (getCurrentState() == 18) {
					navigateTo((byte) 2);
				}
				if (getCurrentState() == 12) {
					navigateTo((byte) 3);
				}
			}
			if (keyPressed(4194306)) {
				selectedIndex = ++selectedIndex % optionLabels.length;
				redrawNeeded = true;
			}
			if (keyPressed(2097153)) {
				int previous = (selectedIndex = --selectedIndex % optionLabels.length);
				if (previous < 0) {
					selectedIndex = (optionLabels.length - 1);
				}
				redrawNeeded = true;
			}
			if (!redrawNeeded) {
				break;
			}
			bodyText = "";
			for (int i = 0; i < optionLabels.length; i++) {
				if (selectedIndex == i) {
					bodyText = bodyText + "<b>" + optionLabels[i] + "</>\n";
				} else {
					bodyText = bodyText + optionLabels[i] + "\n";
				}
			}
			addLayer((byte) 0);
			redrawNeeded = false;
			break;

		case 15:
			// Not logged in: send int register 6 = 3 with the stored name and code, and return
			// here from state 25 when register 11 is 2.
			if (!hasOptions) {
				navigateTo((byte) 25);
				loader.setIntAndSend(6, 3, -1);
				loader.setObjectAndSend(2, MainGame.userName, 1);
				loader.setObjectAndSend(3, MainGame.verificationCode, 1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
				return;
			}
			updateScroll();
			if (keyPressed(704659472)) {
				navigateTo(optionTargets[0]);
				return;
			}
			break;

		// Community validation has no screen: it requests with int register 11 = 100, and the
		// reply handler stores rank, ranking, awards and the game room flag before showing state
		// 17.
		case 16:
			navigateTo((byte) 25);
			loader.setIntAndSend(11, 100, -1);
			actionResult = 0;
			pendingState = loader.prepareRequest();
			return;

		case 17:
			if (keyPressed(704659472)) {
				navigateTo(optionTargets[selectedIndex]);
			}
			if (keyPressed(335544320)) {
				navigateTo((byte) 2);
			}
			if (keyPressed(4194306)) {
				selectedIndex = ++selectedIndex % optionLabels.length;
				redrawNeeded = true;
			}
			if (keyPressed(2097153)) {
				int previous = (selectedIndex = --selectedIndex % optionLabels.length);
				if (previous < 0) {
					selectedIndex = (optionLabels.length - 1);
				}
				redrawNeeded = true;
			}
			if (!redrawNeeded) {
				break;
			}
			bodyText = "";
			for (int i = 0; i < optionLabels.length; i++) {
				if (selectedIndex == i) {
					bodyText = bodyText + "<b>" + optionLabels[i] + "</>\n";
				} else {
					bodyText = bodyText + optionLabels[i] + "\n";
				}
			}
			redrawNeeded = false;
			// The community menu redraws its text layer 0 and layer 100.
			addLayers(new byte[] { 100, 0 });
			break;

		case 19:
			if (keyPressed(704659472)) {
				if (selectedIndex == 0) {
					// Flips flag 2 and relabels the single row to match.
					MainGame.setFlag(loader, (byte) 2, !(MainGame.hasFlag(loader, (byte) 2)));
					optionLabels[selectedIndex] = MainGame
							.getString(MainGame.hasFlag(loader, (byte) 2) ? (byte) 32 : (byte) 33);
				}
				redrawNeeded = true;
			}
			if (keyPressed(335544320)) {
				// Goes back to the state before this one, as recorded by the machine's history.
				navigateTo(getPreviousNode());
			}
			if (keyPressed(4194306)) {
				selectedIndex = ++selectedIndex % optionLabels.length;
				redrawNeeded = true;
			}
			if (keyPressed(2097153)) {
				int previous = (selectedIndex = --selectedIndex % optionLabels.length);
				if (previous < 0) {
					selectedIndex = (optionLabels.length - 1);
				}
				redrawNeeded = true;
			}
			if (!redrawNeeded) {
				break;
			}
			bodyText = "";
			for (int i = 0; i < optionLabels.length; i++) {
				if (selectedIndex == i) {
					bodyText = bodyText + "<b>" + optionLabels[i] + "</>\n";
				} else {
					bodyText = bodyText + optionLabels[i] + "\n";
				}
			}
			addLayer((byte) 0);
			redrawNeeded = false;
			break;

		case 21:
			if (keyPressed(704659472)) {
				// Confirming the exit prompt saves the record, then ends the scene with sceneId 4.
				initSaveData();
				MainGame.sceneId = 4;
				endScene(0);
			}
			if (keyPressed(335544320)) {
				navigateTo(getPreviousNode());
				return;
			}
			break;

		case 22: {
			redrawNeeded = false;
			if (keyPressed(704659472)) {
				// Either answer stores flag 2, the music flag. With no user in object register 1
				// the name entry follows. While the intro is still pending, the first answer only
				// marks it shown and stays here; otherwise the main menu follows.
				MainGame.setFlag(loader, (byte) 2, true);
				redrawNeeded = true;
			} else if (keyPressed(335544320)) {
				MainGame.setFlag(loader, (byte) 2, false);
				redrawNeeded = true;
			}
			if (!redrawNeeded) {
				break;
			}

			String user = (String) loader.getObjectRegister(1);
			if ((user == null) || (user.equals(""))) {
				navigateTo((byte) 8);
			} else {
				if ((firstRun) && (!introShown)) {
					introShown = true;
				} else {
					navigateTo((byte) 3);
				}
			}
			return;
		}

		case 23:
			if (keyPressed(704659472)) {
				navigateTo((byte) 3);
			}
			if (keyPressed(335544320)) {
				navigateTo((byte) 2);
				return;
			}
			break;

		case 24:
			// Resetting the campaign sends int register 11 = 1 with an empty world; the reply
			// returns to the campaign list.
			loader.setIntAndSend(11, 1, -1);
			loader.setObjectAndSend(29, "", 1);
			navigateTo((byte) 25);
			actionResult = 0;
			pendingState = loader.prepareRequest();
			return;

		case 25:
			// Give up waiting for the server after two minutes.
			if (getRunTime() - idleStartTime > 120000L) {
				exitRequested = true;
				MainGame.offline = true;
				if (!MainGame.hasFlag(loader, (byte) 1)) {
					showError(MainGame.loadText(languageIndex * 9 + 6), (byte) 1);
				} else {
					showError(MainGame.loadText(languageIndex * 9 + 6), (byte) 3);
				}
			} else if (actionResult == 1) {
				switch (getPreviousNode()) {
				case 2:
					MainGame.playerName = (String) loader.getObjectRegister(35);
					MainGame.points = loader.getIntRegister(13);
					navigateTo((byte) 2);
					break;

				case 3:
				case 15:
					// Reply 1 means no campaign has been chosen yet, so the campaign list follows.
					// Reply 2 is a full login: the profile, world and faction are copied and flag
					// 1 is set.
					if (loader.getIntRegister(11) == 1) {
						navigateTo((byte) 6);
					}
					if (loader.getIntRegister(11) == 2) {
						MainGame.loggedIn = true;
						MainGame.setFlag(loader, (byte) 1, true);
						MainGame.offline = false;
						MainGame.messageOfTheDay = (String) loader.getObjectRegister(20);
						MainGame.playerName = (String) loader.getObjectRegister(35);
						MainGame.points = loader.getIntRegister(13);
						MainGame.verificationCode = (String) loader.getObjectRegister(3);
						MainGame.worldIndex = getWorldIndex((String) loader.getObjectRegister(29));
						MainGame.factionIndex = getFactionIndex(MainGame.worldIndex, (String) loader.getObjectRegister(30));
						if (getPreviousNode() == 15) {
							navigateTo((byte) 15);
							break;
						}
						navigateTo((byte) 3);
					}
					break;

				case 4:
				case 5:
					// Copies the whole map data set at once, then returns to the map or node
					// screen. Their canEnter cases now find reply code 3 and the planet names.
					if (loader.getIntRegister(11) == 3) {
						MainGame.planetNames = (String[]) loader.getObjectRegister(31);
						MainGame.nodeNames = (String[]) loader.getObjectRegister(32);
						MainGame.nodeOrangeShares = (int[]) loader.getObjectRegister(33);
						MainGame.nodeGreenShares = (int[]) loader.getObjectRegister(34);
						MainGame.planetOrangeShares = (int[]) loader.getObjectRegister(52);
						MainGame.planetGreenShares = (int[]) loader.getObjectRegister(53);
						MainGame.levelCodes = (String[]) loader.getObjectRegister(39);
						MainGame.planetCoords = (int[]) loader.getObjectRegister(37);
						MainGame.nodePositions = (int[]) loader.getObjectRegister(59);
						MainGame.planetUnlocked = (int[]) loader.getObjectRegister(66);
						MainGame.planetValues = (int[]) loader.getObjectRegister(67);
						byte[] imageData = (byte[]) loader.getObjectRegister(36);
						if (MainGame.background == null) {
							if (imageData.length > 0) {
								MainGame.background = Image.createImage(imageData, 0, imageData.length);
							} else {
								MainGame.background = null;
							}
						}
						navigateTo(getPreviousNode());
					}
					break;

				case 6:
					// After a campaign change (reply 2), the stored portrait strip is dropped so
					// that the new one is decoded on the next map entry. The record is saved and
					// the game menu follows.
					if (loader.getIntRegister(11) == 2) {
						MainGame.factionIndex = getFactionIndex(getWorldIndex((String) loader.getObjectRegister(29)),
								(String) loader.getObjectRegister(30));
						MainGame.playerName = (String) loader.getObjectRegister(35);
						MainGame.points = loader.getIntRegister(13);
						MainGame.background = null;
						initSaveData();
						navigateTo((byte) 2);
						break;
					}
					if (loader.getIntRegister(11) == 1) {
						navigateTo((byte) 7);
					}
					break;

				case 7:
					if (loader.getIntRegister(11) == 2) {
						// A first login goes to the welcome message, state 11, with text from
						// object register 21. A user who already had flag 1 goes straight to the
						// game menu.
						int next = MainGame.hasFlag(loader, (byte) 1) ? 2 : 11;
						MainGame.setFlag(loader, (byte) 1, true);
						MainGame.loggedIn = true;
						MainGame.background = null;
						MainGame.playerName = (String) loader.getObjectRegister(35);
						MainGame.points = loader.getIntRegister(13);
						pendingText = (String) loader.getObjectRegister(21);
						initSaveData();
						navigateTo((byte) next);
					}
					break;

				case 8:
				case 9:
					// A reply other than 2 saves the record anyway and shows string 61, with the
					// dialog leading back to the campaign list.
					MainGame.verificationCode = (String) loader.getObjectRegister(3);
					if (loader.getIntRegister(11) == 2) {
						MainGame.setFlag(loader, (byte) 1, true);
						initSaveData();
						navigateTo((byte) 3);
						break;
					}
					initSaveData();
					showError(MainGame.getString((byte) 61), (byte) 6);
					GameView.log(MainGame.getString((byte) 61));
					break;

				case 16:
					if (loader.getIntRegister(11) == 100) {
						MainGame.rank = loader.getIntRegister(38);
						MainGame.ranking = (String[]) loader.getObjectRegister(22);
						MainGame.awards = (String[]) loader.getObjectRegister(23);
						MainGame.hasGameRoom = loader.getIntRegister(37) != 0;
						navigateTo((byte) 17);
					}
					break;

				case 24:
					navigateTo((byte) 6);
					break;

				case 26:
					navigateTo((byte) 26);
					break;

				case 29:
					MainGame.verificationCode = (String) loader.getObjectRegister(3);
					MainGame.setFlag(loader, (byte) 1, true);
					initSaveData();
					navigateTo((byte) 3);
					break;

				case 34:
					navigateTo((byte) 7);
					break;

				case 35: {
					// Billing replies. 200 and 203 show the message from object register 13 when
					// it has at least two entries. 204 needs two entries for state 49, 201 four
					// for state 46, and 202 three for state 48. Every other case returns to
					// errorTarget.
					if ((loader.getIntRegister(11) != 200) && (loader.getIntRegister(11) != 203)) {
						if (loader.getIntRegister(11) == 204) {
							String[] info = (String[]) loader.getObjectRegister(13);
							if ((info != null) && (info.length >= 2)) {
								navigateTo((byte) 49);
								break;
							}
							navigateTo(errorTarget);
							break;
						}
						if (loader.getIntRegister(11) == 201) {
							String[] info = (String[]) loader.getObjectRegister(13);
							if ((info != null) && (info.length >= 4)) {
								navigateTo((byte) 46);
								break;
							}
							navigateTo(errorTarget);
							break;
						}
						if (loader.getIntRegister(11) == 202) {
							String[] info = (String[]) loader.getObjectRegister(13);
							if ((info != null) && (info.length >= 3)) {
								navigateTo((byte) 48);
								break;
							}
							navigateTo(errorTarget);
							break;
						}
						navigateTo(errorTarget);
						break;
					}
					String[] msgInfo = (String[]) loader.getObjectRegister(13);
					int err = loader.getIntRegister(7);
					if ((msgInfo != null) && (msgInfo.length >= 2)) {
						StringBuffer msg = new StringBuffer();
						msg.append("<b>").append(msgInfo[0]).append("</b>\n");
						if (err >= 0) {
							msg.append(MainGame.getString((byte) 18)).append(" : ").append(err).append("\n");
						}
						msg.append(msgInfo[1]);
						showError(msg.toString(), errorTarget);
						break;
					}
					navigateTo(errorTarget);
					break;
				}

				case 36: {
					int code = loader.getIntRegister(11);
					// Any billing code here sets errorTarget to 5, so the billing screens return
					// to the node screen. Code 4 builds the brief: string 39, object register 46,
					// then name and value pairs from register 47. {"Foo", "3", "Bar", "7"} gives
					// "Foo: 3" and "Bar: 7", and an odd last entry is left out.
					boolean billingReply = (code == 200) || (code == 202) || (code == 201) || (code == 204);
					if (billingReply) {
						errorTarget = 5;
						navigateTo((byte) 35);
						break;
					}
					if (code == 4) {
						pendingText = MainGame.getString((byte) 39) + "\n\n" + ((String) loader.getObjectRegister(46))
								+ "\n\n";
						String[] info = (String[]) loader.getObjectRegister(47);
						if (info.length > 0) {
							pendingText = pendingText + MainGame.getString((byte) 56) + "\n\n";
						}
						for (int i = 0; i + 1 < info.length; i += 2) {
							pendingText = pendingText + info[i] + ": " + info[(i + 1)] + "\n";
						}
						navigateTo((byte) 31);
					}
					break;
				}

				case 37:
					// 400 means the game room needs registration: the message leads to the game
					// room menu, and the text from object register 71 is kept in pendingText. 401
					// leads to name entry for the game room.
					if (loader.getIntRegister(11) == 400) {
						pendingText = (String) loader.getObjectRegister(71);
						showError("<b>" + MainGame.getString((byte) 70) + "</b>\n\n" + MainGame.getString((byte) 75)
								+ "\n\n<y>" + MainGame.m7Name + "</y>", (byte) 38);
						break;
					}
					if (loader.getIntRegister(11) == 401) {
						navigateTo((byte) 43);
					}
					break;

				case 38:
					if (loader.getIntRegister(11) == 402) {
						navigateTo((byte) 39);
						break;
					}
					if (loader.getIntRegister(11) == 403) {
						navigateTo((byte) 41);
					}
					break;

				case 39:
					if (loader.getIntRegister(11) == 402) {
						MainGame.leaderboardEntries = (String[]) loader.getObjectRegister(74);
						MainGame.leaderboardRank = loader.getIntRegister(40);
						navigateTo((byte) 40);
						break;
					}
					if (loader.getIntRegister(11) == 400) {
						navigateTo((byte) 38);
					}
					break;

				case 41:
					if (loader.getIntRegister(11) == 403) {
						pendingText = "<b>" + MainGame.getString((byte) 68) + "</b>\n\n"
								+ ((String) loader.getObjectRegister(72));
						navigateTo((byte) 45);
						break;
					}
					if (loader.getIntRegister(11) == 400) {
						navigateTo((byte) 38);
					}
					break;

				case 42:
					if (loader.getIntRegister(11) == 404) {
						pendingText = "<b>" + MainGame.getString((byte) 69) + "</b>\n\n"
								+ ((String) loader.getObjectRegister(75));
						navigateTo((byte) 45);
						break;
					}
					if (loader.getIntRegister(11) == 400) {
						navigateTo((byte) 38);
					}
					break;

				case 44:
					if (loader.getIntRegister(11) == 400) {
						initSaveData();
						showError("<b>" + MainGame.getString((byte) 74) + "</b>\n\n"
								+ ((String) loader.getObjectRegister(71)), (byte) 38);
					}
					break;

				case 45:
					if (loader.getIntRegister(11) == 400) {
						navigateTo((byte) 38);
					}
					break;

				case 47: {
					String[] info = (String[]) loader.getObjectRegister(13);
					// With at least eight entries in object register 13, entries 6 and 7 become
					// the message; otherwise go straight to errorTarget.
					if (info.length >= 8) {
						showError("<b>" + info[6] + "</b>\n" + info[7], errorTarget);
						break;
					}
					navigateTo(errorTarget);
					break;
				}

				case 49: {
					String billStart = null;
					if (loader.getObjectRegister(14) != null) {
						billStart = (String) loader.getObjectRegister(14);
					}
					// Object register 14 equal to "1" shows the billing message; any other value
					// returns to state 49.
					if ((billStart != null) && billStart.equals("1")) {
						String[] msgInfo = (String[]) loader.getObjectRegister(13);
						int err = loader.getIntRegister(7);
						if ((msgInfo != null) && (msgInfo.length >= 2)) {
							StringBuffer msg = new StringBuffer();
							msg.append("<b>").append(msgInfo[0]).append("</b>\n");
							if (err >= 0) {
								msg.append(MainGame.getString((byte) 18)).append(" : ").append(err).append("\n");
							}
							msg.append(msgInfo[1]);
							showError(msg.toString(), errorTarget);
						}
						break;
					}
					navigateTo((byte) 49);
					break;
				}

				case 50:
					// After the connect reply, the string table is read and saved. Then the
					// settings screen follows with flag 1 set, and the sound prompt otherwise.
					loadStrings();
					initSaveData();
					if (MainGame.hasFlag(loader, (byte) 1)) {
						navigateTo((byte) 12);
						break;
					}
					navigateTo((byte) 22);
					break;

				default:
					break;
				}
			}
			// Layer 100 redraws the spinner frame each update.
			addLayer((byte) 100);
			return;

		case 26:
			// Without debrief data, request it with int register 11 = 5; the reply handler for 26
			// comes back here.
			if (!hasOptions) {
				navigateTo((byte) 25);
				loader.setIntAndSend(11, 5, -1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
				return;
			}
			updateScroll();
			if (keyPressed(704659472)) {
				navigateTo((byte) 5);
			}
			addLayer((byte) 0);
			return;

		case 28:
			if (keyPressed(704659472)) {
				navigateTo(optionTargets[selectedIndex]);
			}
			if (!keyPressed(2097153) && !keyPressed(4194306)) {
				break;
			}
			// The two rows toggle with either vertical key, and both layers are redrawn.
			selectedIndex = ++selectedIndex % 2;
			addLayers(new byte[] { -100, 0 });
			return;

		case 29:
			if (keyPressed(704659472)) {
				// Entering a code: a non-empty code is sent with int register 6 = 2. An empty one
				// shows string 43 through state 27 with a single exit back to code entry. Codes
				// are capped at 10 characters.
				if (selectedIndex == -1) {
					if (bodyText.length() > 0) {
						MainGame.verificationCode = bodyText;
						navigateTo((byte) 25);
						loader.setIntAndSend(6, 2, -1);
						loader.setObjectAndSend(3, MainGame.verificationCode, 1);
						actionResult = 0;
						pendingState = loader.prepareRequest();
					} else {
						pendingText = MainGame.getString((byte) 43);
						optionTargets = new byte[] { 29 };
						navigateTo((byte) 27);
					}
				} else if (bodyText.length() < 10) {
					bodyText = bodyText + optionLabels[selectedIndex];
					addLayer((byte) -1);
				}
			}
			if (keyPressed(335544320)) {
				if (bodyText.length() > 0) {
					bodyText = bodyText.substring(0, bodyText.length() - 1);
					addLayer((byte) -1);
				} else {
					navigateTo((byte) 28);
				}
			}
			if ((keyPressed(16777224)) || (keyPressed(8388612)) || (keyPressed(2097153)) || (keyPressed(4194306))) {
				previousIndex = selectedIndex;
				if (keyPressed(16777224)) {
					selectedIndex = ++selectedIndex % optionLabels.length;
				}
				if (keyPressed(8388612)) {
					int previous = (selectedIndex = --selectedIndex % optionLabels.length);
					if (previous < 0) {
						selectedIndex = (optionLabels.length - 1);
					}
				}
				if (keyPressed(2097153)) {
					if (selectedIndex == -1) {
						selectedIndex = (optionLabels.length - 1);
					} else if (selectedIndex >= columnCount) {
						selectedIndex -= columnCount;
					}
				}
				if ((keyPressed(4194306)) && (selectedIndex != -1)) {
					if (selectedIndex + columnCount >= optionLabels.length) {
						selectedIndex = -1;
					} else {
						selectedIndex += columnCount;
					}
				}
				redrawNeeded = true;
				addLayer((byte) 100);
				return;
			}
			break;

		case 30:
			// Slides until scrollDx reaches listHeight, then shows the nodes of the chosen planet.
			if (scrollDx < listHeight) {
				scrollDx += scrollSteps;
			} else {
				navigateTo((byte) 5);
			}
			addLayer((byte) -1);
			return;

		case 31:
			updateScroll();
			if (keyPressed(704659472)) {
				// Stores the chosen planet's name, sets sceneId 1 and ends this scene.
				MainGame.planetName = (MainGame.planetNames[MainGame.lastSelection]);
				MainGame.sceneId = 1;
				endScene(0);
				return;
			}
			break;

		case 32:
		case 33:
		case 40:
			updateScroll();
			if (keyPressed(335544320)) {
				if (getCurrentState() == 40) {
					navigateTo((byte) 39);
					return;
				}
				// Going back from ranking or awards returns to community validation, which fetches
				// the data again.
				if ((getCurrentState() != 32) && (getCurrentState() != 33)) {
					break;
				}
				navigateTo((byte) 16);
				return;
			}
			break;

		case 34:
			updateScroll();
			if (keyPressed(704659472)) {
				// Confirming the faction reset sends int register 11 = 1 with an empty faction;
				// the reply leads to the faction screen.
				loader.setIntAndSend(11, 1, -1);
				loader.setObjectAndSend(30, "", 1);
				navigateTo((byte) 25);
				actionResult = 0;
				pendingState = loader.prepareRequest();
			}
			if (keyPressed(335544320)) {
				navigateTo((byte) 18);
				return;
			}
			break;

		case 35:
			if (!hasOptions) {
				navigateTo((byte) 25);
				loader.setIntAndSend(6, 1, -1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
				return;
			}
			break;

		case 36:
			// The level request in register 40 is sent only once exitRequested is set, either from
			// int register 1 reading -1 or from pause.
			if (loader.getIntRegister(1) == -1) {
				exitRequested = true;
			}
			if (exitRequested) {
				loader.setIntAndSend(11, 4, -1);
				loader.setObjectAndSend(40, MainGame.levelCode, 1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
				navigateTo((byte) 25);
				return;
			}
			break;

		// Game room validation sends the stored game room name and number with int register 6 = 2.
		case 37:
			navigateTo((byte) 25);
			loader.setIntAndSend(6, 2, -1);
			loader.setObjectAndSend(69, MainGame.m7Name, 1);
			loader.setObjectAndSend(70, MainGame.m7Number, 1);
			actionResult = 0;
			pendingState = loader.prepareRequest();
			return;

		case 38:
			if (keyPressed(704659472)) {
				if (optionTargets[selectedIndex] == 39) {
					navigateTo((byte) 25);
					loader.setIntAndSend(11, 402, -1);
					actionResult = 0;
					pendingState = loader.prepareRequest();
				} else if (optionTargets[selectedIndex] == 41) {
					navigateTo((byte) 25);
					loader.setIntAndSend(11, 403, -1);
					actionResult = 0;
					pendingState = loader.prepareRequest();
				} else {
					navigateTo(optionTargets[selectedIndex]);
				}
			}
			if (keyPressed(335544320)) {
				navigateTo((byte) 16);
			}
			if (keyPressed(4194306)) {
				selectedIndex = ++selectedIndex % optionLabels.length;
				redrawNeeded = true;
			}
			if (keyPressed(2097153)) {
				int previous = (selectedIndex = --selectedIndex % optionLabels.length);
				if (previous < 0) {
					selectedIndex = (optionLabels.length - 1);
				}
				redrawNeeded = true;
			}
			if (!redrawNeeded) {
				break;
			}
			bodyText = "";
			for (int i = 0; i < optionLabels.length; i++) {
				if (selectedIndex == i) {
					bodyText = bodyText + "<b>" + optionLabels[i] + "</>\n";
				} else {
					bodyText = bodyText + optionLabels[i] + "\n";
				}
			}
			addLayer((byte) 0);
			redrawNeeded = false;
			break;

		case 39:
			if (keyPressed(704659472)) {
				// Sends the chosen world name in object register 73. Going back sends int register
				// 11 = 400, and that reply returns to the game room menu.
				navigateTo((byte) 25);
				loader.setObjectAndSend(73, getWorldName(selectedIndex), 1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
			}
			if (keyPressed(335544320)) {
				navigateTo((byte) 25);
				loader.setIntAndSend(11, 400, -1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
			}
			if (keyPressed(4194306)) {
				selectedIndex = ++selectedIndex % optionLabels.length;
				redrawNeeded = true;
			}
			if (keyPressed(2097153)) {
				int previous = (selectedIndex = --selectedIndex % optionLabels.length);
				if (previous < 0) {
					selectedIndex = (optionLabels.length - 1);
				}
				redrawNeeded = true;
			}
			if (!redrawNeeded) {
				break;
			}
			bodyText = "";
			for (int i = 0; i < optionLabels.length; i++) {
				if (selectedIndex == i) {
					bodyText = bodyText + "<b>" + optionLabels[i] + "</>\n";
				} else {
					bodyText = bodyText + optionLabels[i] + "\n";
				}
			}
			addLayer((byte) 0);
			redrawNeeded = false;
			break;

		case 41:
			if (keyPressed(704659472)) {
				navigateTo((byte) 25);
				// The rating sent in int register 39 is selectedIndex + 1, from 1 to 10.
				MainGame.rating = selectedIndex + 1;
				loader.setIntAndSend(39, MainGame.rating, -1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
			}
			if (keyPressed(16777224)) {
				selectedIndex = ++selectedIndex % optionLabels.length;
				addLayer((byte) 0);
			}
			if (keyPressed(8388612)) {
				int previous = (selectedIndex = --selectedIndex % optionLabels.length);
				if (previous < 0) {
					selectedIndex = (optionLabels.length - 1);
				}
				addLayer((byte) 0);
			}
			if (keyPressed(335544320)) {
				navigateTo((byte) 25);
				loader.setIntAndSend(11, 400, -1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
				return;
			}
			break;

		case 42:
			navigateTo((byte) 25);
			loader.setIntAndSend(11, 404, -1);
			actionResult = 0;
			pendingState = loader.prepareRequest();
			return;

		case 43:
		case 44:
			if (keyPressed(704659472)) {
				if (selectedIndex == -1) {
					if (getCurrentState() == 43) {
						// A name is accepted when it has 5 to 15 characters, and a number when it
						// has 1 to 15. An accepted number is sent together with the name. A
						// rejected entry shows an error whose exit returns to the same entry
						// state.
						if ((bodyText.length() <= 4) || (bodyText.length() >= 16)) {
							showError(MainGame.getString((byte) 44), (byte) 43);
						} else {
							MainGame.m7Name = bodyText;
							navigateTo((byte) 44);
						}
					} else if (getCurrentState() == 44) {
						if ((bodyText.length() <= 0) || (bodyText.length() > 15)) {
							showError(MainGame.getString((byte) 55), (byte) 44);
						} else {
							MainGame.m7Number = bodyText;
							loader.setIntAndSend(6, 2, -1);
							loader.setObjectAndSend(69, MainGame.m7Name, 1);
							loader.setObjectAndSend(70, MainGame.m7Number, 1);

							navigateTo((byte) 25);
							actionResult = 0;
							pendingState = loader.prepareRequest();
						}
					}
				} else {
					// Typing is capped at 15 characters for the name and 10 for the number.
					int max = 15;
					if (getCurrentState() == 44) {
						max = 10;
					}
					if (bodyText.length() < max) {
						bodyText = bodyText + optionLabels[selectedIndex];
						addLayer((byte) -1);
					}
				}
			}
			if (keyPressed(335544320)) {
				if (bodyText.length() > 0) {
					bodyText = bodyText.substring(0, bodyText.length() - 1);
					addLayer((byte) -1);
				} else {
					if (getCurrentState() == 43) {
						navigateTo((byte) 16);
					} else if (getCurrentState() == 44) {
						navigateTo((byte) 43);
					}
					// Leaving with an empty text clears both game room fields.
					MainGame.m7Name = "";
					MainGame.m7Number = "";
				}
			}
			if ((keyPressed(16777224)) || (keyPressed(8388612)) || (keyPressed(2097153)) || (keyPressed(4194306))) {
				previousIndex = selectedIndex;
				if (keyPressed(16777224)) {
					selectedIndex = ++selectedIndex % optionLabels.length;
				}
				if (keyPressed(8388612)) {
					int previous = (selectedIndex = --selectedIndex % optionLabels.length);
					if (previous < 0) {
						selectedIndex = (optionLabels.length - 1);
					}
				}
				if (keyPressed(2097153)) {
					if (selectedIndex == -1) {
						selectedIndex = (optionLabels.length - 1);
					} else if (selectedIndex >= columnCount) {
						selectedIndex -= columnCount;
					}
				}
				if ((keyPressed(4194306)) && (selectedIndex != -1)) {
					if (selectedIndex + columnCount >= optionLabels.length) {
						selectedIndex = -1;
					} else {
						selectedIndex += columnCount;
					}
				}
				redrawNeeded = true;
				addLayer((byte) 100);
				return;
			}
			break;

		case 45:
			updateScroll();
			if (keyPressed(704659472)) {
				navigateTo((byte) 25);
				loader.setIntAndSend(11, 400, -1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
				return;
			}
			break;

		case 46:
			updateScroll();
			if (keyPressed(704659472)) {
				// Without SMS support, the top-up info returns to community validation instead of
				// offering the SMS step.
				if (smsSupported) {
					navigateTo((byte) 47);
				} else {
					navigateTo((byte) 16);
				}
			} else if (keyPressed(335544320)) {
				navigateTo(errorTarget);
			}
			addLayer((byte) 100);
			return;

		case 47:
			updateScroll();
			if (keyPressed(704659472)) {
				int failed = 0;
				String mode = null;
				String[] msgInfo;
				// Needs at least six entries in object register 13: entries 2 and 3 are the texts
				// shown, and entries 4 and 5 the SMS address and text. Object register 14 set to
				// "-1" ends the scene after sending. Any other value reports "-2" in register 14
				// and waits for the reply in state 25.
				if (((msgInfo = (String[]) loader.getObjectRegister(13)) != null) && (msgInfo.length >= 6)) {
					headerText = msgInfo[2];
					bodyText = msgInfo[3];
					String address = msgInfo[4];
					String text = msgInfo[5];
					mode = (String) loader.getObjectRegister(14);
					try {
						new SmsSender(address, text).send();
					} catch (SecurityException e) {
						failed = 1;
						showError(MainGame.getString((byte) 76), errorTarget);
					} catch (Exception e) {
						e.printStackTrace();
						failed = 1;
					}
				} else {
					failed = 1;
				}
				if (failed == 0) {
					if ((mode != null) && (mode.equals("-1"))) {
						MainGame.sceneId = 4;
						endScene(0);
					} else {
						navigateTo((byte) 25);
						loader.setObjectAndSend(14, "-2", 1);
						actionResult = 0;
						pendingState = loader.prepareRequest();
					}
				} else {
					showError(MainGame.getString((byte) 77), errorTarget);
				}
				return;
			}
			if (keyPressed(335544320)) {
				navigateTo((byte) 46);
				return;
			}
			break;

		case 49:
			updateScroll();
			if (keyPressed(704659472)) {
				navigateTo((byte) 25);
				// Confirming in-game billing sends int register 6 = 7; the handler for 49 then
				// shows the message or returns here.
				loader.setIntAndSend(6, 7, -1);
				actionResult = 0;
				pendingState = loader.prepareRequest();
			} else if (keyPressed(335544320)) {
				navigateTo(errorTarget);
			}
			addLayer((byte) 100);
			break;

		case 48:
			updateScroll();
			if (keyPressed(704659472)) {
				String[] platParams = (String[]) loader.getObjectRegister(13);
				try {
					// Entry 2 of object register 13 is passed to platformRequest, and the scene
					// then ends with sceneId 4. If the request is refused, control returns to
					// errorTarget.
					MainGame.midlet.platformRequest(platParams[2]);
					MainGame.sceneId = 4;
					endScene(0);
				} catch (ConnectionNotFoundException e) {
					navigateTo(errorTarget);
				} catch (SecurityException e) {
					navigateTo(errorTarget);
				}
				return;
			}
			if (keyPressed(335544320)) {
				navigateTo(errorTarget);
				return;
			}
			break;

		case 50: {
			updateScroll();
			// While the intro is pending, it waits for a confirm. Then it sends int register 6 = 4
			// with the locale and the same flags as the main menu.
			if (firstRun && !introShown && !keyPressed(704659472)) {
				break;
			}

			if (!introShown) {
				introShown = true;
			}

			navigateTo((byte) 25);
			loader.setIntAndSend(6, 4, -1);
			loader.setObjectAndSend(4, MainGame.locale, 1);

			int flags = 0;
			if (smsSupported) {
				flags = 1;
			}
			if (MainGame.hasFlag(loader, (byte) 1)) {
				flags |= 2;
			}
			loader.setIntAndSend(2, flags, -1);
			actionResult = 0;
			pendingState = loader.prepareRequest();
			return;
		}

		default:
			// A state with no handler ends the scene with code -190.
			endScene(-190);
			break;
		}
	}

	/**
	 * Loads the remaining three bitmap fonts, and the images when no pool is shared yet.
	 */
	protected final void onShown() {
		loadBmfFont(yellowStyle, "yellow");
		loadBmfFont(redStyle, "red");
		loadBmfFont(greenStyle, "green");

		if (MainGame.imagePool == null) {
			loadImages();
		}
		clearFlags(-5);
	}

	/**
	 * Draws one layer for target. By convention -100 draws the whole screen and the others redraw
	 * parts: 0 the text or label, -1 the map or typed text, 50 the ticker, 100 the spinner,
	 * highlight or share bars. Several -100 cases have no break and fall through to the part
	 * layer, so a full redraw includes that part.
	 */
	protected final void onTransition(byte target, byte layer) {
		switch (target) {
		default:
			break;

		case 0:
			setOrigin(0, 0);
			setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
			fillRect(0);
			// bodyText holds "s" + frameIndex here, so each step draws the next splash frame
			// centred on the screen.
			drawImage(getImage(bodyText), GameView.halfScreenWidth, GameView.halfScreenHeight, (byte) 3);
			drawImage(getImage("b_no"), GameView.screenWidth, GameView.screenHeight, (byte) 40);
			break;

		case 1:
		case 12:
		case 17:
		case 18:
		case 19:
		case 38:
		case 39: {
			switch (layer) {
			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);
				drawButtonBar(graphics, animKind, GameView.screenHeight);
				setContainerSize(marginX, 0, GameView.screenWidth - 2 * marginX, GameView.screenHeight);
				if (headerText.length() > 0) {
					drawString(headerText, GameView.halfScreenWidth, marginTop, 17, textFlags);
				}
				setOrigin(GameView.halfScreenWidth, GameView.halfScreenHeight);
				// The text box starts 20 pixels below marginTop and ends above the bottom bar; the
				// text is drawn centred around the screen's middle.
				setContainerSize(-GameView.halfScreenWidth + marginX, -GameView.halfScreenHeight + marginTop + 20,
						GameView.screenWidth - 2 * marginX, GameView.screenHeight - (marginTop + bottomBarHeight + 20));
			case 0:
				fillRect(0);
				setOrigin(GameView.halfScreenWidth, GameView.halfScreenHeight);
				drawStringAt(bodyText, 3, textFlags);
				break;
			default:
				break;
			}

			break;
		}

		case 2:
			switch (layer) {
			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);
				drawButtonBar(graphics, animKind, rowHeight);
				drawString(headerText, GameView.halfScreenWidth, lineSpacing / 2, 3, textFlags);
				if (flagOffset != 0) {
					drawImage(getImage(String.valueOf(MainGame.worldIndex) + String.valueOf(MainGame.factionIndex) + "_pic"), 0,
							lineSpacing, (byte) 20);
				}

				drawImage(getImage(String.valueOf(MainGame.worldIndex) + String.valueOf(MainGame.factionIndex)), 12,
						flagOffset + lineSpacing, (byte) 17);
				drawString("<b>" + getFactionLabel(MainGame.worldIndex, MainGame.factionIndex) + "</b>\n<y>"
						+ MainGame.playerName + "\n" + MainGame.userName + "\n<b>" + MainGame.getString((byte) 26)
						+ "</>\n<y>" + MainGame.points, 22, flagOffset + lineSpacing, 20, textFlags);

				drawArrow(graphics, GameView.halfScreenWidth - iconSize / 2, planetTop - iconSize, arrowUp);
				drawArrow(graphics, GameView.halfScreenWidth - iconSize / 2, planetBottom, arrowDown);

				addLayer((byte) 0);
				break;
			case 0:
				setContainerSize(sideInset, planetTop, planetWidth, planetHeight);
				fillRect(0);
				// listStyle 3 draws three lines centred on the selection, wrapping so that item 0
				// shows the last item above it.
				if (listStyle == 1) {
					drawString("<b>" + optionLabels[selectedIndex], GameView.halfScreenWidth,
							planetTop + planetHeight / 2, 3, textFlags);
					break;
				}
				if (listStyle == 3) {
					String aboveLine;
					if (selectedIndex == 0) {
						aboveLine = optionLabels[(optionLabels.length - 1)];
					} else {
						aboveLine = optionLabels[(selectedIndex - 1)];
					}

					String buf = aboveLine + "\n<b>" + optionLabels[selectedIndex] + "</b>";
					String belowLine;
					if (selectedIndex == optionLabels.length - 1) {
						belowLine = buf + "\n" + optionLabels[0];
					} else {
						belowLine = buf + "\n" + optionLabels[(selectedIndex + 1)];
					}

					drawString(belowLine, GameView.halfScreenWidth, planetTop + planetHeight / 2, 3, textFlags);
				}
				break;
			default:
				break;
			}

			break;

		case 3:
			switch (layer) {
			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);
				drawButtonBar(graphics, animKind, rowHeight);
				drawImage(getImage("splash"), GameView.halfScreenWidth, 0, (byte) 17);
				drawArrow(graphics, GameView.halfScreenWidth - iconSize / 2, planetTop - iconSize, arrowUp);
				drawArrow(graphics, GameView.halfScreenWidth - iconSize / 2, planetBottom, arrowDown);
				addLayer((byte) 0);
				break;
			case 0:
				setOrigin(0, 0);
				setContainerSize(sideInset, planetTop, planetWidth, planetHeight);
				fillRect(0);
				if (listStyle == 1) {
					drawString("<b>" + optionLabels[selectedIndex], GameView.halfScreenWidth,
							planetTop + planetHeight / 2, 3, textFlags);
					break;
				}
				if (listStyle == 3) {
					String aboveLine;
					if (selectedIndex == 0) {
						aboveLine = optionLabels[(optionLabels.length - 1)];
					} else {
						aboveLine = optionLabels[(selectedIndex - 1)];
					}

					String buf = aboveLine + "\n<b>" + optionLabels[selectedIndex] + "</b>";
					String belowLine;
					if (selectedIndex == optionLabels.length - 1) {
						belowLine = buf + "\n" + optionLabels[0];
					} else {
						belowLine = buf + "\n" + optionLabels[(selectedIndex + 1)];
					}

					drawString(belowLine, GameView.halfScreenWidth, planetTop + planetHeight / 2, 3, textFlags);
				}
				break;
			default:
				break;
			}

			break;

		case 4:
			switch (layer) {
			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);
				drawString(headerText, GameView.halfScreenWidth, lineSpacing / 2, 3, textFlags);
				drawButtonBar(graphics, animKind, rowHeight);
				drawImage(getImage(MainGame.worldIndex + "0"), sideInset, planetTop + planetHeight / 2, (byte) 36);
				drawImage(getImage(MainGame.worldIndex + "1"), sideInset, planetTop + planetHeight / 2, (byte) 20);
				addLayers(new byte[] { -1, 0, 100 });
				break;
			case -1:
				setOrigin(0, lineSpacing);
				setContainerSize(0, 0, GameView.screenWidth, mapHeight);
				drawImage(getImage("map"), 0, 0, (byte) 20);
				for (int i = 0; i < MainGame.planetNames.length; i++) {
					int px;
					int py;
					if (frameIndex == scrollSteps) {
						// While a move runs, each planet is drawn part of the way: scrollDx *
						// frameIndex / scrollSteps. With scrollDx 30, step 4 of 10 adds 12 pixels.
						px = GameView.halfScreenWidth + mapOffsetX + MainGame.planetCoords[(i * 2)];
						py = -portraitSize / 2 + mapOffsetY + MainGame.planetCoords[(i * 2 + 1)] - 10;
					} else {
						px = GameView.halfScreenWidth + mapOffsetX + MainGame.planetCoords[(i * 2)]
								+ scrollDx * frameIndex / scrollSteps;
						py = -portraitSize / 2 + mapOffsetY + MainGame.planetCoords[(i * 2 + 1)]
								+ scrollDy * frameIndex / scrollSteps - 10;
					}
					// Portraits off either side are skipped. One reaching past the bottom is cut
					// to mapHeight - py rows, so with mapHeight 110, portrait size 20 and py 100,
					// only 10 rows are drawn.
					if ((px > 0) && (px < GameView.screenWidth) && (py < mapHeight)) {
						drawImageRegion(MainGame.background, -portraitSize / 2 + px, py + mapBaseY, portraitSize * i,
								0, portraitSize, py > mapHeight - portraitSize ? mapHeight - py : portraitSize,
								(byte) 20);
					}
				}
				break;
			case 0:
				setOrigin(0, lineSpacing);
				setContainerSize(0, 0, GameView.screenWidth, mapHeight);
				setOrigin(GameView.halfScreenWidth, lineSpacing + mapHeight / 2);

				drawString("<w>" + MainGame.planetNames[selectedIndex] + "\n" + MainGame.getString((byte) 89)
						+ MainGame.planetValues[selectedIndex], 0, 13, 3, textFlags);
				drawImage(getImage("cursor"), 0, -10, (byte) 3);
				if (MainGame.planetUnlocked[selectedIndex] == 0) {
					drawImage(getImage("ico_lock"), 15, 3, (byte) 40);
				}
				if (selectedIndex > 0) {
					drawArrow(graphics, -26, -13, arrowLeft);
				}
				if (selectedIndex < MainGame.planetNames.length - 1) {
					drawArrow(graphics, 26 - iconSize, -13, arrowRight);
				}
				break;

			case 50:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth + 100, tickerHeight);
				fillRect(0);
				if (tickerImage != null) {
					drawImage(tickerImage, tickerOffset, 3, (byte) 20);
				}
				break;

			case 100: {
				int px = sideInset + labelInset + gapSize;
				int py = planetTop + planetHeight / 2;
				setOrigin(0, 0);
				setContainerSize(sideInset + labelInset, planetTop, planetWidth - 2 * labelInset, planetHeight);
				fillRect(0);

				drawString("<o>" + MainGame.planetOrangeShares[selectedIndex], px, py - 11, 20, textFlags);
				drawString("<g>" + MainGame.planetGreenShares[selectedIndex], px, py + 2, 20, textFlags);

				// Grey full bars, then orange and green bars scaled from shares out of 100. A
				// share of 40 on a 100-pixel bar fills 40 pixels.
				graphics.setColor(3355443);
				graphics.fillRect(px + 33, py - 11, GameView.screenWidth - px - 33 - sideInset, 8);
				graphics.fillRect(px + 33, py + 3, GameView.screenWidth - px - 33 - sideInset, 8);

				graphics.setColor(16737792);
				graphics.fillRect(px + 33, py - 11, MainGame.planetOrangeShares[selectedIndex]
						* (GameView.screenWidth - px - 33 - sideInset) / 100, 8);
				graphics.setColor(52275);
				graphics.fillRect(px + 33, py + 3, MainGame.planetGreenShares[selectedIndex]
						* (GameView.screenWidth - px - 33 - sideInset) / 100, 8);
				break;
			}
			default:
				break;
			}

			break;

		case 5:
			switch (layer) {
			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);
				drawString(headerText, GameView.halfScreenWidth, lineSpacing / 2, 3, textFlags);
				drawButtonBar(graphics, animKind, rowHeight);
				drawImage(getImage(MainGame.worldIndex + "0"), sideInset, planetTop + planetHeight / 2, (byte) 36);
				drawImage(getImage(MainGame.worldIndex + "1"), sideInset, planetTop + planetHeight / 2, (byte) 20);
				addLayers(new byte[] { -1, 0, 100 });
				break;
			case 0:
				setOrigin(0, lineSpacing);
				setContainerSize(0, 0, GameView.screenWidth, mapHeight);
				drawImage(getImage("map"), 0, 0, (byte) 20);
				for (int i = 0; i < MainGame.nodePositions.length / MainGame.planetNames.length; i++) {
					String owner;
					// Node icon names are "n" plus owner plus highlight. The owner is "2" on a
					// locked planet or at exactly 50, "0" above 50 and "1" below. The highlight is
					// "1" for the selected node.
					if (MainGame.planetUnlocked[MainGame.lastSelection] == 0) {
						owner = "2";
					} else {
						owner = MainGame.nodeOrangeShares[(MainGame.lastSelection * 5 + i)] > 50 ? "0"
								: MainGame.nodeOrangeShares[(MainGame.lastSelection * 5 + i)] == 50 ? "2" : "1";
					}
					String highlight = selectedIndex == i ? "1" : "0";
					drawImage(getImage("n" + owner + highlight),
							levelPositions[(MainGame.nodePositions[(MainGame.lastSelection * 5 + i)] * 2)],
							levelPositions[(MainGame.nodePositions[(MainGame.lastSelection * 5 + i)] * 2 + 1)],
							(byte) 3);
				}

				drawString("<w>" + MainGame.nodeNames[(MainGame.lastSelection * 5 + selectedIndex)],
						GameView.halfScreenWidth, mapHeight - gapSize - 1, 3, textFlags);

				addLayer((byte) 100);
				break;

			case 50:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth + 100, lineSpacing);
				fillRect(0);
				if (tickerImage != null) {
					drawImage(tickerImage, tickerOffset, 3, (byte) 20);
				}
				break;

			case 100: {
				int px = sideInset + labelInset + gapSize;
				int py = planetTop + planetHeight / 2;
				setOrigin(0, 0);
				setContainerSize(sideInset + labelInset, planetTop, planetWidth - 2 * labelInset, planetHeight);
				fillRect(0);

				drawString("<o>" + MainGame.nodeOrangeShares[(MainGame.lastSelection * 5 + selectedIndex)], px,
						py - 11, 20, textFlags);
				drawString("<g>" + MainGame.nodeGreenShares[(MainGame.lastSelection * 5 + selectedIndex)], px,
						py + 2, 20, textFlags);

				graphics.setColor(3355443);
				graphics.fillRect(px + 33, py - 11, GameView.screenWidth - px - 33 - sideInset, 8);
				graphics.fillRect(px + 33, py + 3, GameView.screenWidth - px - 33 - sideInset, 8);

				graphics.setColor(16737792);
				graphics.fillRect(px + 33, py - 11, MainGame.nodeOrangeShares[(MainGame.lastSelection * 5 + selectedIndex)]
						* (GameView.screenWidth - px - 33 - sideInset) / 100, 8);
				graphics.setColor(52275);
				graphics.fillRect(px + 33, py + 3, MainGame.nodeGreenShares[(MainGame.lastSelection * 5 + selectedIndex)]
						* (GameView.screenWidth - px - 33 - sideInset) / 100, 8);
				break;
			}
			default:
				break;
			}

			break;

		case 6:
		case 7:
			switch (layer) {
			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);
				drawString(headerText, GameView.halfScreenWidth, lineSpacing / 2, 3, textFlags);
				drawButtonBar(graphics, animKind, rowHeight);
				// The campaign screen shows the picture of the highlighted world; the faction
				// screen keeps the picture of the chosen world.
				if (target == 6) {
					drawImage(getImage("campaign" + selectedIndex), 0, lineSpacing, (byte) 20);
				} else {
					drawImage(getImage("campaign" + MainGame.worldIndex), 0, lineSpacing, (byte) 20);
				}
				drawImage(getImage("versus"), GameView.halfScreenWidth, GameView.screenHeight - rowHeight,
						(byte) 33);

				drawArrow(graphics, GameView.halfScreenWidth - iconSize / 2, GameView.screenHeight - rowHeight
						+ buttonGap, arrowUp);
				drawArrow(graphics, GameView.halfScreenWidth - iconSize / 2,
						GameView.screenHeight - buttonGap - iconSize, arrowDown);

				addLayer((byte) -1);
				break;
			case -1:
				if (target == 6) {
					setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
					drawImage(getImage("campaign" + selectedIndex), 0, lineSpacing, (byte) 20);
					drawImage(getImage("versus"), GameView.halfScreenWidth, GameView.screenHeight - rowHeight,
							(byte) 33);
				}
				setContainerSize(sideInset, planetTop, planetWidth, planetHeight);
				fillRect(0);
				addLayer((byte) 0);
				break;
			case 0:
				drawString("<b>" + optionLabels[selectedIndex], GameView.halfScreenWidth, planetTop + planetHeight
						/ 2, 3, textFlags);
				break;
			default:
				break;
			}

			break;

		case 8:
		case 9:
		case 29:
		case 43:
		case 44: {
			int topY = 0;
			int padY = 0;
			switch (layer) {
			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);
				drawButtonBar(graphics, animKind, GameView.screenHeight);
				graphics.drawRect((GameView.screenWidth - 9 * charSize) / 2, gridOriginY - charSize - 1 - 2 * gapSize,
						9 * charSize, charSize * 2 + 2);

				drawString(headerText, GameView.halfScreenWidth, marginTop, 17, textFlags);
				drawString("<b>" + MainGame.getString((byte) 8) + "</>", GameView.halfScreenWidth,
						GameView.screenHeight - bottomBarHeight + 6, 17, textFlags);

				for (int i = 0; i < optionLabels.length; i++) {
					drawString("<b>" + optionLabels[i] + "</>", gridOriginX + i % 9 * gridCellWidth,
							gridOriginY + gridCellHeight + i / 9 * gridCellHeight, 17, textFlags);
				}

				addLayers(new byte[] { 0, 100 });
				break;

			case -1:
				// Clears the typed-text box in black, then falls through to layer 0 to draw the
				// text again.
				graphics.setColor(0);
				graphics.fillRect((GameView.screenWidth - 9 * charSize) / 2 + 1, gridOriginY - charSize - 2 * gapSize,
						9 * charSize - 2, charSize * 2);
			case 0:
				setContainerSize(0, 0, (GameView.screenWidth - 9 * charSize) / 2 + 9 * charSize,
						GameView.halfScreenHeight);
				if (bodyText != "") {
					drawString("<y>" + bodyText + "</>", GameView.halfScreenWidth,
							gridOriginY - charSize - 2 * gapSize + charSize + 1, 3, textFlags);
				}
				break;
			case 100:
				graphics.setColor(0);
				// Erases the old box in black and draws the new one in yellow. Index -1 means the
				// button box below the grid rather than a cell.
				if (previousIndex == -1) {
					graphics.drawRect(GameView.halfScreenWidth - 3 * charSize, GameView.screenHeight - bottomBarHeight
							- 1 + 6, 6 * charSize, charSize);
				} else {
					graphics.drawRect(gridOriginX - charSize / 2 + previousIndex % columnCount * gridCellWidth,
							gridOriginY + gridCellHeight - 1 + previousIndex / columnCount * gridCellHeight, charSize,
							charSize);
				}
				graphics.setColor(16763904);
				if (selectedIndex == -1) {
					graphics.drawRect(GameView.halfScreenWidth - 3 * charSize, GameView.screenHeight - bottomBarHeight
							- 1 + 6, 6 * charSize, charSize);
				} else {
					graphics.drawRect(gridOriginX - charSize / 2 + selectedIndex % columnCount * gridCellWidth,
							gridOriginY + gridCellHeight - 1 + selectedIndex / columnCount * gridCellHeight, charSize,
							charSize);
				}

				redrawNeeded = false;
				break;
			default:
				break;
			}

			break;
		}

		case 10:
		case 11:
		case 13:
		case 14:
		case 15:
		case 27:
		case 32:
		case 33:
		case 34:
		case 40:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50: {
			switch (layer) {
			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);
				drawButtonBar(graphics, animKind, GameView.screenHeight);
				if (!(headerText.equals(""))) {
					drawString(headerText, GameView.halfScreenWidth, marginTop, 17, textFlags);
				}

				if (!(iconName.equals("")) && (getImage(iconName) != null)) {
					drawImage(getImage(iconName), GameView.halfScreenWidth, marginTop, (byte) 17);
				}

			// Redraws the up and down scroll arrows from markIndex and lineCount, then the wrapped
			// body at the current scroll.
			case 0:
				setOrigin(0, 0);
				setContainerSize(GameView.halfScreenWidth, GameView.screenHeight - bottomBarHeight, iconSize,
						2 * iconSize + 2);
				fillRect(0);
				if (lineCount > 0) {
					if (markIndex > 0) {
						drawArrow(graphics, GameView.halfScreenWidth, GameView.screenHeight - bottomBarHeight,
								arrowUp);
					}
					if (markIndex < lineCount) {
						drawArrow(graphics, GameView.halfScreenWidth, GameView.screenHeight - bottomBarHeight
								+ iconSize + 2, arrowDown);
					}
				}

				setOrigin(GameView.halfScreenWidth, marginTop + titleHeight + gapSize);
				setContainerSize(-GameView.halfScreenWidth + marginX, 0, GameView.screenWidth - 2 * marginX,
						GameView.screenHeight - marginTop - bottomBarHeight - titleHeight - gapSize);
				fillRect(0);
				drawStringAt(bodyText, 17, textFlags | 0x4 | 0x2);
				break;
			default:
				break;
			}

			break;
		}

		case 21:
		case 22:
		case 23: {
			int iconHeight = 0;
			setOrigin(0, 0);
			setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
			fillRect(0);
			drawButtonBar(graphics, animKind, GameView.screenHeight);

			if (iconName.length() > 0) {
				iconHeight = titleHeight;
				if (getImage(iconName) != null) {
					drawImage(getImage(iconName), GameView.halfScreenWidth, marginTop, (byte) 17);
				}
			}
			setOrigin(GameView.halfScreenWidth, marginTop + gapSize + iconHeight);

			setContainerSize(-GameView.halfScreenWidth + marginX, 0, GameView.screenWidth - 2 * marginX,
					GameView.screenHeight - marginTop - bottomBarHeight - iconHeight - gapSize);
			drawStringAt(bodyText, 17, textFlags | 0x4);
			break;
		}

		case 25: {
			switch (layer) {
			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);
				drawButtonBar(graphics, animKind, GameView.screenHeight);

				drawImage(getImage("logo"), GameView.halfScreenWidth, 10, (byte) 17);
				drawString(headerText, GameView.halfScreenWidth + 18, GameView.halfScreenHeight, 3, textFlags);
				drawString(bodyText, GameView.halfScreenWidth, GameView.screenHeight - bottomBarHeight, 17, textFlags);
			case 100:
				// Draws spinner frame frameIndex from the "loading" strip of 30 by 30 frames:
				// frame 3 starts at x 90.
				drawImageRegion(getImage("loading"), GameView.halfScreenWidth - 50, GameView.halfScreenHeight - 15,
						frameIndex * 30, 0, 30, 30, (byte) 20);
				break;
			default:
				break;
			}

			break;
		}

		case 26:
		case 31: {
			switch (layer) {
			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);
				drawButtonBar(graphics, animKind, GameView.screenHeight);
				drawImageRegion(MainGame.background, GameView.halfScreenWidth - portraitSize / 2, marginTop,
						portraitSize * MainGame.lastSelection, 0, portraitSize, portraitSize, (byte) 20);

				if (!(headerText.equals(""))) {
					drawString(headerText, GameView.halfScreenWidth, marginTop + portraitSize, 17,
							GameView.defaultDrawFlags);
				}

			case 0:
				setOrigin(0, 0);
				setContainerSize(GameView.halfScreenWidth, GameView.screenHeight - bottomBarHeight, iconSize,
						2 * iconSize + 2);
				fillRect(0);
				if (lineCount > 0) {
					if (markIndex > 0) {
						drawArrow(graphics, GameView.halfScreenWidth, GameView.screenHeight - bottomBarHeight,
								arrowUp);
					}
					if (markIndex < lineCount) {
						drawArrow(graphics, GameView.halfScreenWidth, GameView.screenHeight - bottomBarHeight
								+ iconSize + 2, arrowDown);
					}
				}
				setOrigin(marginX, marginTop + portraitSize + 2 * gapSize);
				setContainerSize(0, 0, GameView.screenWidth - 2 * marginX, GameView.screenHeight - marginTop
						- bottomBarHeight - portraitSize - gapSize * 2);
				fillRect(0);
				drawStringAt(bodyText, 20, textFlags | 0x4 | 0x2);
				break;
			default:
				break;
			}

			break;
		}

		case 28: {
			switch (layer) {
			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);
				drawButtonBar(graphics, animKind, GameView.screenHeight);

				drawArrow(graphics, GameView.halfScreenWidth - iconSize / 2, GameView.screenHeight - rowHeight
						+ buttonGap, arrowUp);
				drawArrow(graphics, GameView.halfScreenWidth - iconSize / 2,
						GameView.screenHeight - buttonGap - iconSize, arrowDown);

				setOrigin(GameView.halfScreenWidth, marginTop);
				setContainerSize(-GameView.halfScreenWidth + marginX, 0, GameView.screenWidth - 2 * marginX,
						GameView.screenHeight - marginTop - bottomBarHeight);
				// The prompt text is drawn with spacing -1, and lineSpacingStyle is restored
				// before the option label is drawn.
				setLineSpacing((byte) -1);
				drawStringAt(bodyText, 17, textFlags | 0x4 | 0x2);
				setLineSpacing(lineSpacingStyle);
				setOrigin(0, 0);
				setContainerSize(sideInset, planetTop, planetWidth, planetHeight);
			case 0:
				fillRect(0);
				drawString("<b>" + optionLabels[selectedIndex], GameView.halfScreenWidth, planetTop + planetHeight
						/ 2, 3, textFlags);
				break;
			default:
				break;
			}

			break;
		}

		case 30: {
			switch (layer) {
			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);
				drawButtonBar(graphics, animKind, rowHeight);

				drawString("<b>" + MainGame.loadText(languageIndex * 9 + 2) + "\n"
						+ MainGame.loadText(languageIndex * 9 + 3), sideInset, planetTop + planetHeight / 2, 6,
						textFlags);

				setOrigin(0, lineSpacing);
			case -1:
				setContainerSize(0, 0, GameView.screenWidth, mapHeight);
				drawImage(getImage("map"), GameView.screenWidth - scrollDx, 0, (byte) 20);
				for (int i = 0; i < MainGame.planetNames.length; i++) {
					int px = GameView.halfScreenWidth + mapOffsetX + MainGame.planetCoords[(i * 2)];
					int py = -portraitSize / 2 + mapOffsetY + MainGame.planetCoords[(i * 2 + 1)];

					if ((px > 0) && (px < GameView.screenWidth) && (py < mapHeight)) {
						drawImageRegion(MainGame.background, -portraitSize / 2 + px, py + mapBaseY, portraitSize * i,
								0, portraitSize, py > mapHeight - portraitSize ? mapHeight - py : portraitSize,
								(byte) 20);
					}
				}
				// The four arrows point at the centre and move 2 pixels inward while frameIndex is
				// 0, so they pulse every 4 updates.
				int bounce = 0;
				if (frameIndex == 0) {
					bounce = 2;
				}

				drawArrow(graphics, GameView.halfScreenWidth - 20 + bounce, mapHeight / 2 - iconSize / 2,
						arrowRight);
				drawArrow(graphics, GameView.halfScreenWidth + 20 - iconSize - bounce, mapHeight / 2 - iconSize / 2,
						arrowLeft);

				drawArrow(graphics, GameView.halfScreenWidth - iconSize / 2, mapHeight / 2 - 20 + bounce, arrowDown);
				drawArrow(graphics, GameView.halfScreenWidth - iconSize / 2, mapHeight / 2 + 20 - iconSize - bounce,
						arrowUp);
				break;
			default:
				break;
			}

			break;
		}

		case 41: {
			switch (layer) {
			default:
				return;

			case -100:
				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				fillRect(0);

				drawButtonBar(graphics, animRight, GameView.screenHeight);

				drawString(headerText, GameView.halfScreenWidth, marginTop, 3, textFlags);

			case 0:
				setOrigin(GameView.halfScreenWidth, marginTop + titleHeight + gapSize);
				setContainerSize(-GameView.halfScreenWidth + marginX, 0, GameView.screenWidth - 2 * marginX,
						GameView.screenHeight - marginTop - bottomBarHeight - titleHeight);
				fillRect(0);
				drawStringAt(bodyText, 17, textFlags);

				setOrigin(0, 0);
				setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
				drawString("<w>" + optionLabels[selectedIndex] + "</w>", GameView.halfScreenWidth,
						GameView.halfScreenHeight + 30, 17, textFlags);
				drawArrow(graphics, GameView.halfScreenWidth - 12, GameView.halfScreenHeight + 30, arrowLeft);
				drawArrow(graphics, GameView.halfScreenWidth + 8, GameView.halfScreenHeight + 30, arrowRight);
			}

			break;
		}
		}
	}

	/**
	 * Draws one arrow from the "arrows" strip: dir * iconSize picks its column, so arrowLeft (3)
	 * starts at x 24 when iconSize is 8.
	 */
	public final void drawArrow(Graphics g, int x, int y, byte dir) {
		drawImageRegion(getImage("arrows"), x, y, dir * iconSize, 0, iconSize, iconSize, (byte) 20);
	}

	/**
	 * Sets the origin and container, wraps bodyText with splitLinesAt into lineCount lines, swaps
	 * the line buffers into use and scrolls back to the first line. Callers must set bodyText
	 * first.
	 */
	private void layoutBody(int xOrigin, int yOrigin, int x, int y, int w, int h, byte align) {
		setOrigin(xOrigin, yOrigin);
		setContainer(x, y, w, h, 1);
		lineCount = splitLinesAt(bodyText, align, textFlags);
		swapLineBuffers();
		markIndex = 0;
	}

	/**
	 * The standard dialog box: centred, below the title row, between the side margins and above
	 * the bottom bar.
	 */
	private void layoutDialog() {
		layoutBody(
				GameView.halfScreenWidth,
				marginTop + titleHeight + gapSize,
				-GameView.halfScreenWidth + marginX,
				0,
				GameView.screenWidth - 2 * marginX,
				GameView.screenHeight - marginTop - titleHeight - gapSize - bottomBarHeight,
				(byte) 17);
	}

	/**
	 * Moves markIndex one line per press, or five in help (state 14), and redraws layer 0 only
	 * when it changed. It is not moved down once it reaches lineCount, nor up once it is at 0.
	 */
	private void updateScroll() {
		short oldPos = markIndex;
		if (getCurrentState() == 14) {
			if ((keyPressed(2097153)) && (markIndex > 0)) {
				markIndex -= 5;
			}
			if ((keyPressed(4194306)) && (markIndex < lineCount)) {
				markIndex += 5;
			}
		} else {
			if ((keyPressed(2097153)) && (markIndex > 0)) {
				markIndex -= 1;
			}
			if ((keyPressed(4194306)) && (markIndex < lineCount)) {
				markIndex += 1;
			}
		}
		if (oldPos != markIndex) {
			addLayer((byte) 0);
		}
	}

	/**
	 * Maps world index 0 or 1 to the key sent to the server, and returns null for any other index.
	 */
	private String getWorldName(int world) {
		if (world == 0) {
			return "W1-GCW";
		}
		if (world == 1) {
			return "W2-CLW";
		}
		return null;
	}

	/**
	 * Returns the first language whose entry i * 9 equals key, and 0 when the key is null, empty
	 * or not found, or when langCount is -1.
	 */
	private int findLanguageIndex(String key) {
		if ((key != null) && (key.length() > 0) && (MainGame.langCount != -1)) {
			for (int i = 0; i < MainGame.langCount; i++) {
				if (MainGame.loadText(i * 9).equals(key)) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Server key for a world and faction pair, or null outside 0 and 1.
	 */
	private String getFactionName(int world, int faction) {
		if (world == 0) {
			if (faction == 0) {
				return "F11-RBA";
			}
			if (faction == 1) {
				return "F12-GEP";
			}
		}
		if (world == 1) {
			if (faction == 0) {
				return "F21-REP";
			}
			if (faction == 1) {
				return "F22-CIS";
			}
		}
		return null;
	}

	/**
	 * Inverse of getWorldName; -1 for an unknown key. key must not be null.
	 */
	private int getWorldIndex(String key) {
		if (key.equals("W1-GCW")) {
			return 0;
		}
		if (key.equals("W2-CLW")) {
			return 1;
		}
		return -1;
	}

	/**
	 * Inverse of getFactionName within one world, and -1 when the key does not belong to that
	 * world.
	 */
	private int getFactionIndex(int world, String key) {
		if (world == 0) {
			if (key.equals("F11-RBA")) {
				return 0;
			}
			if (key.equals("F12-GEP")) {
				return 1;
			}
		}
		if (world == 1) {
			if (key.equals("F21-REP")) {
				return 0;
			}
			if (key.equals("F22-CIS")) {
				return 1;
			}
		}
		return -1;
	}

	/**
	 * Label for the game menu. Both worlds pick between two strings; world 0 chooses by
	 * MainGame.factionIndex, while world 1 chooses by faction.
	 */
	private String getFactionLabel(int world, int faction) {
		String label;
		if (world == 0) {
			label = MainGame.factionIndex == 0 ? MainGame.getString((byte) 78) : MainGame.getString((byte) 19);
		} else {
			label = faction == 0 ? MainGame.getString((byte) 16) : MainGame.getString((byte) 17);
		}
		return label;
	}

	private String getRegionLabel(int world) {
		if (world == 0) {
			return MainGame.getString((byte) 51);
		}
		return MainGame.getString((byte) 52);
	}

	/**
	 * Returns "<o>" for faction 0 and "<g>" for any other value, in either world.
	 */
	private String getColorTag(int world, int faction) {
		String tag;
		if (world == 0) {
			tag = faction == 0 ? "<o>" : "<g>";
		} else {
			tag = faction == 0 ? "<o>" : "<g>";
		}
		return tag;
	}

	/**
	 * Fills a black bar of height y at the bottom of the screen and draws borderThickness nested
	 * outlines, each one pixel further in. It then places the corner images and the soft keys for
	 * mode: b_yes when mode is -1 to 2, b_back when mode is even, b_no when it is odd. In Java -1
	 * % 2 is -1, so -1 shows only b_yes, and -2 shows no keys.
	 */
	public final void drawButtonBar(Graphics g, byte mode, int y) {
		g.setColor(0);
		g.fillRect(0, GameView.screenHeight - y, GameView.screenWidth, y);
		g.setColor(3394815);
		for (int i = 0; i < borderThickness; i++) {
			g.drawRect(borderInset + i, GameView.screenHeight - y + borderInset + i, GameView.screenWidth - 1 - 2
					* borderInset - 2 * i, y - 1 - 2 * borderInset - 2 * i);
		}
		drawImage(getImage("h_leftcnr"), 0, GameView.screenHeight - y, (byte) 20);
		drawImage(getImage("h_rightcnr"), GameView.screenWidth, GameView.screenHeight - y, (byte) 24);
		if (mode > -2) {
			if (mode < 3) {
				drawImage(getImage("b_yes"), 0, GameView.screenHeight, (byte) 36);
			}
			if (mode % 2 == 0) {
				drawImage(getImage("b_back"), GameView.screenWidth, GameView.screenHeight, (byte) 40);
			}
			if (mode % 2 == 1) {
				drawImage(getImage("b_no"), GameView.screenWidth, GameView.screenHeight, (byte) 40);
			}
		}
	}

	/**
	 * Loads every image the screens draw, apart from the fonts and the splash frames named "s"
	 * plus a number.
	 */
	public final void loadImages() {
		loadImage("h_leftcnr");
		loadImage("h_rightcnr");
		loadImage("ico_lock");
		loadImage("n20");
		loadImage("n21");
		loadImage("logo");
		loadImage("splash");
		loadImage("campaign0");
		loadImage("campaign1");
		loadImage("00_pic");
		loadImage("01_pic");
		loadImage("10_pic");
		loadImage("11_pic");
		loadImage("map");
		loadImage("loading");
		loadImage("versus");
		loadImage("cursor");
		loadImage("arrows");
		loadImage("b_no");
		loadImage("b_yes");
		loadImage("b_back");
		loadImage("00");
		loadImage("01");
		loadImage("10");
		loadImage("11");
		loadImage("a00");
		loadImage("a01");
		loadImage("a10");
		loadImage("a11");
		loadImage("n00");
		loadImage("n01");
		loadImage("n10");
		loadImage("n11");
		loadImage("i_question");
		loadImage("i_alert");
		loadImage("i_message");
		loadImage("i_info");
		loadImage("i_sound");
	}

	/** Keeps the option confirmed in a menu. */
	private void confirmSelection() {
		MainGame.selectedIndex = selectedIndex;
	}

	/**
	 * Shows str in the error dialog, state 27, whose only exit is stateId; the text and target are
	 * stored before navigating so that canEnter for 27 can read them.
	 */
	private void showError(String str, byte stateId) {
		pendingText = str;
		optionTargets = new byte[] { stateId };
		navigateTo((byte) 27);
	}

	/**
	 * Reads 91 modified-UTF strings from object register 24 into MainGame.stringTable. A failed
	 * read only prints its trace, so a short stream leaves the later entries null. Flag 0x10 is
	 * set once non-empty data has been read.
	 */
	private void loadStrings() {
		byte[] data = (byte[]) loader.getObjectRegister(24);
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
		MainGame.stringTable = new String[91];
		for (int i = 0; i < 91; i++) {
			try {
				MainGame.stringTable[i] = input.readUTF();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if ((data != null) && (data.length > 0) && (!MainGame.hasFlag(loader, (byte) 0x10))) {
			MainGame.setFlag(loader, (byte) 0x10, true);
		}
	}

	/**
	 * Writes record 1 of the "SWData" store with saveScript and a fixed int array; it is called
	 * after each reply whose results are meant to persist.
	 */
	private void initSaveData() {
		saveScript("SWData", 1, new int[] { 12, -1, 69, 1, 70, 1, 24, 3, 1, 1, 2, 1, 3, 1, 4, 1 });
	}

	/**
	 * When loadRecord returns -92, the flags are cleared, a new record is written and read back.
	 * The stored game room name and number are then taken from object registers 69 and 70.
	 */
	private void checkSaveData() {
		int id;
		if ((id = loadRecord("SWData", 1)) == -92) {
			System.out.println("init");
			MainGame.clearFlags(loader);
			initSaveData();
			loadRecord("SWData", 1);
		}
		MainGame.m7Name = (String) loader.getObjectRegister(69);
		MainGame.m7Number = (String) loader.getObjectRegister(70);
	}

	/**
	 * Only the event whose id matches pendingState sets actionResult: code 0 gives 1, and any
	 * other code gives 2. eventCode is updated for every event.
	 */
	protected final void onEvent(int id, int code, byte reason) {
		if (id == pendingState) {
			if (code == 0) {
				actionResult = 1;
			} else {
				actionResult = 2;
			}
		}
		eventCode = code;
	}

	public final void pause() {
		// The first start can reach here between the scene's creation and its attach.
		if (loader == null) {
			return;
		}
		// Clears held keys and queues a full redraw; int register 1 at -1 also sets exitRequested.
		resetKeysState();
		addLayer((byte) -100);
		if (loader.getIntRegister(1) == -1) {
			exitRequested = true;
		}
	}

	/**
	 * Sends the data that name or number entry needs and then the login request. If object
	 * register 10 lists "_msisdn" and no number has been entered yet, it moves to number entry and
	 * sends nothing. Otherwise register 11 gets one entry per listed property, the phone number at
	 * the "_msisdn" slot and "" elsewhere. Register 9 gets the application property named by each
	 * entry of register 8, or "".
	 */
	private void submitCredentials(boolean includeNumber) {
		boolean appCreds = false;
		boolean needNumber = false;
		int idx = -1;
		String[] props = null;
		String[] vals = null;
		if ((loader.getObjectRegister(8) != null) && ((loader.getObjectRegister(8) instanceof String[]))) {
			appCreds = true;
			vals = (String[]) loader.getObjectRegister(8);
		}
		if ((loader.getObjectRegister(10) != null) && ((loader.getObjectRegister(10) instanceof String[]))) {
			props = (String[]) loader.getObjectRegister(10);
			for (int i = 0; i < props.length; i++) {
				if ((props[i] == null) || (!props[i].equals("_msisdn")))
					continue;
				needNumber = true;
				idx = i;
				break;
			}
		}
		if (props != null) {
			if ((needNumber) && (!includeNumber)) {
				navigateTo((byte) 9);
				return;
			}
			String[] content = new String[props.length];
			for (int i = 0; i < content.length; i++) {
				if (i == idx) {
					content[i] = MainGame.phoneNumber;
				} else {
					content[i] = "";
				}
			}
			loader.setObjectAndSend(11, content, 2);
		}
		if (appCreds) {
			String[] currentProps = new String[vals.length];
			for (int i = 0; i < vals.length; i++) {
				String val = null;
				String key = vals[i];
				if (key != null) {
					val = MainGame.midlet.getAppProperty(key);
				}
				if (val != null) {
					currentProps[i] = val;
				} else {
					currentProps[i] = "";
				}
			}
			loader.setObjectAndSend(9, currentProps, 2);
		}
		// True unless a number is needed and was not supplied, a case already returned above when
		// object register 10 is a String[]; the login then goes out with int register 6 = 1.
		boolean canSkipMSISDN = ((needNumber) && (includeNumber)) || ((!needNumber));
		if (canSkipMSISDN) {
			loader.setIntAndSend(6, 1, -1);
			loader.setObjectAndSend(2, MainGame.userName, 1);
			navigateTo((byte) 25);
			actionResult = 0;
			pendingState = loader.prepareRequest();
		}
	}
}
