/*
 * Runs one battle on a GameView. onShown drives queueLevel step by step to pull images and numbers
 * out of the loader's registers. After that, tick advances a byte state machine on each update,
 * and render or drawGame paints the matching screen. Enemies and pickups live in fifteen grid
 * slots, each described across a set of parallel per-slot arrays. drawGame steps their animation
 * frames and sets slotReady, which updateSlots and updateSlot read on the next tick to move each
 * slot along. Most state changes go through showMessage, whose bar transition switches to
 * transitionNext when it closes. Results go back through loader.setIntAndSend before endScene.
 */
import com.sellevan.microedition.game.GameScreen;
import com.sellevan.microedition.game.GameView;
import com.sellevan.microedition.game.ServerConnection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Battle scene: enemies and pickups appear in a 5x3 grid of slots and are shot
 * with the cursor before the round timer runs out.
 */
public final class BattleScreen extends GameView {

    /** Current scene state. 0 playing, 2 background scroll, 3 leaving, 4 paused, 5 loading, 6 next round, 7 lost, 8 entering vehicle, 9 leaving vehicle, 10 waiting, 11 load error, 12 quit confirm, 13 get ready. */
    byte state = 5;

    /** Grid cell width in pixels. */
    int cellWidth = 0x18;

    /** Grid cell height in pixels. */
    int cellHeight = 0x1e;

    /** Grid origin X. */
    int gridX0 = 4;

    /** Grid origin Y. */
    int gridY0 = 0;

    /** Width of the black strips on the left and right of the screen. */
    int sideMargin = 0;

    /** Height of the black status strip at the bottom of the screen. */
    int bottomMargin = 0;

    /** Round timer anchor X. */
    int scoreX = 0;

    /** Round timer anchor Y. */
    int scoreY = 0;

    /** When true, pickup animations use five frames, otherwise one. */
    boolean fullLoadout = true;

    /** Background x origin. */
    int bgX = 0;

    /** Background y origin. */
    int bgY = 0;

    /** Width of the background beyond the screen width, used to place background effects. */
    int bgOverflow = 0;

    /** X of the health icon on the status bar. */
    int hudX = 0;

    /** Y of the health icon on the status bar. */
    int hudY = 0;

    /** X of the grenade / ammo icon on the status bar. */
    int ammoX = 0;

    /** Y of the grenade / ammo icon on the status bar. */
    int ammoY = 0;

    /** Progress of the step-by-step loader; 100 when done. */
    int loadStep = 0;

    /** Name of the current load step, shown on the error screen. */
    String loadStatus = "";

    /**
     * Source of every random value, read only through randomRange.
     */
    Random random = new Random();

    /** True once all scene data has been loaded. */
    boolean loaded = false;

    /** Focused entry of the pause menu. */
    int menuIndex = 0;

    /** Pause menu entries, rebuilt on each paint. */
    String[] menuItems = null;

    /** Current level index, -1 before the first round. */
    byte level = -1;

    /** Number of levels. */
    byte levelCount = 3;

    /**
     * Three vehicle part images; each part's position and height sit at the same index of
     * vehicleSlots.
     */
    Image[] vehicleImages = new Image[3];

    /** Per vehicle part: x, y and height. */
    int[][] vehicleSlots = {
        {0,0,10},{0,0,10},{0,0,10}
    };

    /** Set once the vehicle bounce after entering has been done. */
    int vehicleStep = 0;

    /** 0 on foot, 1 in the vehicle. */
    byte vehicleMode = 0;

    /** Chance in percent that a special spawn is a vehicle pickup. */
    int vehicleProb = 0;

    /**
     * Number of spawnTable rows that roll for a vehicle pickup, read from register 23.
     */
    int maxVehicles = 0;

    /**
     * Shots left in the vehicle. It is taken from register 31 when a vehicle pickup is shot, and
     * drops by one per vehicle shot. At zero the player leaves the vehicle.
     */
    int vehicleAmmo = 0;

    /**
     * Vehicle hit points, taken from register 30 when the pickup is shot. Enemy attacks lower this
     * instead of hp while vehicleMode is 1.
     */
    int vehicleHp = 0;

    /** 3x3 pattern of cells hit around the cursor when firing from the vehicle. */
    byte[] fireDirections;

    /**
     * Drawn in cells whose slot state is 2, shifted down by iconFrame so it bobs.
     */
    Image pickupVehicleImage = null;

    /** Vertical bob offset of the vehicle pickup icon. */
    byte iconFrame = 0;

    /**
     * Milliseconds added during play. Each time it passes 80, iconFrame steps through 0 to 5 and
     * this resets.
     */
    int frameTimer = 0;

    /** Milliseconds a pickup stays before it leaves. */
    int enemyTimeout = 4000;

    /**
     * Percent threshold for medkit rows in spawnTable. randomRange(1, 100) < medProb holds for
     * medProb - 1 of the 100 values, so 30 gives a 29% chance.
     */
    int medProb = 0;

    /**
     * Number of spawnTable rows that roll for a medkit, read from register 35.
     */
    int maxMed = 0;

    /** Medkits picked up. */
    int medPickups = 0;

    /** Grenades picked up. */
    int nadePickups = 0;

    /**
     * Percent threshold for grenade rows, compared the same way as medProb.
     */
    int grenadeProb = 0;

    /**
     * Number of spawnTable rows that roll for a grenade, read from register 36.
     */
    int maxGrenades = 0;

    /** Number of background effect animations. */
    int bgFxCount = 0;

    /** True for a moment after a grenade has been thrown; no spawns meanwhile. */
    boolean shakeActive = false;

    /**
     * Milliseconds since shakeActive was set. tick adds to it, and drawGame clears both once it
     * passes 1000.
     */
    int shakeTimer = 0;

    /** Result of the battle: 1 running, 3 lost, 4 won. */
    int resultCode = 1;

    /** Shots fired at enemies. */
    int shotCount = 0;

    /** Enemies killed by direct shots. */
    int shotKills = 0;

    /** Enemies killed in total. */
    int killCount = 0;

    /** Special spawns: [spawn number, kind]. Kind 1 vehicle, 2 medkit, 3 grenade. */
    int[][] spawnTable = null;

    /**
     * Row count of spawnTable: maxVehicles + maxMed + maxGrenades.
     */
    int spawnTotal = 0;

    /** Number of enemies spawned so far. */
    int spawnIndex = 0;

    /**
     * Font id for white text; it is the default font and the "w" markup tag.
     */
    private Integer whiteColor = makeFontId(8, 0, 0xFFFFFF);

    /**
     * Font id for the "blue" markup tag, which highlights the focused pause entry.
     */
    private Integer blueColor = makeFontId(8, 0, 0x33CCFF);

    /**
     * Left edge of the player sprite, centred on the screen in load step 30.
     */
    int playerX;

    /**
     * Top of the player sprite. It moves with the bob in updateSelection and with the vehicle
     * entry and exit.
     */
    int playerY;

    /**
     * Height of the first player image, used to rest the player after leaving the vehicle; 0 when
     * no player images were loaded.
     */
    int playerHeight = 0;

    /** Cursor row (0 to 2). */
    int selRow;

    /** Cursor column (0 to 4). */
    int selCol;

    /**
     * Player hit points. Attacks on foot lower it, medkits raise it up to maxHp, and reaching 0
     * loses the battle.
     */
    int hp;

    /**
     * Read from register 29. The damage sent with the results is maxHp - hp.
     */
    int maxHp;

    /** Player sprite frame index (0 to 4). */
    byte playerFrame = 2;

    /**
     * Grenades in hand. The grenade key uses one unless devMode is on, and grenade pickups add one
     * up to maxGrenadeAmmo.
     */
    int grenadeAmmo = 0;

    /**
     * Cap on grenadeAmmo from pickups, read from register 32.
     */
    int maxGrenadeAmmo = 0;

    /** Phase of the player sprite's up and down bob. */
    byte playerAnimPhase = 0;

    /**
     * Time of the last bob step; updateSelection takes one step every 100 ms.
     */
    long lastAnimTime = System.currentTimeMillis();

    /** Maximum number of occupied slots. */
    byte maxActive = 5;

    /** Occupied slot count. */
    byte activeCount = 0;

    /** Slots that hold no enemy type in this level. */
    byte blockedCount = 0;

    /** Per slot: 0 enemy, 1 free, 2 vehicle pickup, 3 medkit, 4 grenade, 5 blocked. */
    byte[] slotState = new byte[15];

    /**
     * Per-slot milliseconds. For an enemy it counts the wait against spawnDelay; for a pickup it
     * counts toward enemyTimeout.
     */
    long[] slotTimer = new long[15];

    /** Enemy type of each slot for the current level. */
    byte[] slotType = new byte[15];

    /** Frame of the hit effect drawn over each slot. */
    byte[] slotFlash = new byte[15];

    /** Animation group playing in each slot. */
    byte[] slotKind = new byte[15];

    /**
     * Per-slot position inside animFrames[slotKind]; drawGame advances it.
     */
    byte[] slotFrame = new byte[15];

    /**
     * Per-slot time of the last frame step, compared against animFrameDelays.
     */
    long[] slotStart = new long[15];

    /** True when the slot's animation has reached its last frame. */
    boolean[] slotReady = new boolean[15];

    /** Index into typeAnims for each slot. */
    byte[] slotAnim = new byte[15];

    /**
     * Per-type id, equal to the type's index, kept parallel to typeNames.
     */
    byte[] typeIds;

    /**
     * Enemy type names in load order; findTypeIndex matches level slot names against them. Types
     * whose name starts with "NRF" do no damage.
     */
    String[] typeNames;

    /** Per enemy type: animation group ids, indexed by the ANIM_ constants. */
    byte[][] typeAnims;

    /**
     * Number of entries in the three type arrays; each addType call raises it by one.
     */
    int typeCount = 0;

    /**
     * Enemies still to spawn this round. It is set from register 24 in startRound and lowered by
     * each plain enemy spawn. The round is cleared when it and activeCount both reach 0.
     */
    int enemiesLeft;

    /** Seconds left in the round. */
    int roundTime = 0;

    /**
     * Seconds from register 19. They start the first round and are added on each later round.
     */
    int roundDuration;

    /** Milliseconds an enemy waits before it attacks. */
    int spawnDelay;

    /**
     * tick lowers roundTime once per accumulated second only while this is true.
     */
    boolean timerRunning = false;

    /**
     * Left x of each grid column, gridX0 + i * cellWidth. With 8 and 32 that is 8, 40, 72, 104,
     * 136.
     */
    int[] colX;

    /**
     * Top y of each grid row, gridY0 + i * cellHeight. With 31 and 40 that is 31, 71, 111.
     */
    int[] rowY;

    /** X offset of the hit effect inside a cell. */
    int hitIconOffset = 0;

    /**
     * Milliseconds since the last spawn attempt in trySpawn.
     */
    int spawnTick = 0;

    /**
     * Background of the current level, drawn at bgX, bgY.
     */
    Image bgImage = null;

    /**
     * Background of the next level. It is decoded when a round is cleared, drawn beside bgImage
     * during the scroll, and swapped in by startRound.
     */
    Image nextBgImage = null;

    /**
     * Five player frames indexed by playerFrame. The array is null when register 57 holds fewer
     * than 10 bytes.
     */
    Image[] playerImages = null;

    /**
     * "b_yes" image drawn at the bottom left during play.
     */
    Image confirmButtonImage = null;

    /**
     * Cursor drawn over the selected cell while on foot.
     */
    Image cursorImage1 = null;

    /**
     * Cursor drawn over the selected cell while in the vehicle.
     */
    Image cursorImage2 = null;

    /**
     * Name of each image set, parallel to animImages. addAnimGroup looks sets up by this name.
     */
    String[] animNames = null;

    /**
     * Image sets appended by addAnimFrames: enemy types first, then "nade" and "med".
     */
    Image[][] animImages = null;

    /** Animated icon shown next to the transition message. */
    Image grenadeEffectImage = null;

    /**
     * Current 32-pixel frame of grenadeEffectImage. drawGame cycles it every 100 ms while a
     * message shows.
     */
    byte effectFrame = 0;

    /**
     * Time of the last effectFrame step.
     */
    long effectTime = 0L;

    /**
     * Number of 32-pixel frames in the grenadeEffectImage strip.
     */
    int effectFrameCount = 4;

    /**
     * Per background effect, its animation frames decoded from register 55.
     */
    Image[][] bgFxImages = null;

    /**
     * Status bar icon on foot; grenadeAmmo is drawn to its right.
     */
    Image grenadeIcon = null;

    /**
     * Status bar icon in the vehicle; vehicleAmmo is drawn to its right.
     */
    Image ammoIcon = null;

    /**
     * Drawn centred at the top of the screen behind the round timer digits.
     */
    Image timerImage = null;

    /**
     * Loaded on first use by drawButtons and cached.
     */
    Image yesImage = null;

    /**
     * Loaded on first use by drawButtons and cached.
     */
    Image backImage = null;

    /**
     * Status bar icon; hp or vehicleHp is drawn 24 pixels to its right.
     */
    Image healthIcon = null;

    /**
     * Number of animation groups so far. addAnimGroup returns the current value as the new group's
     * index, then increments it.
     */
    byte animTypeCount = 0;

    // indices into the fxTimers rows
    byte fxFrameIndex = 0;
    /**
     * Row slot holding the effect's frame delay in milliseconds.
     */
    byte fxDelay = 1;
    /**
     * Row slot holding the index into bgFxImages whose frames are shown.
     */
    byte fxSet = 2;
    /**
     * Row slot holding the last frame-step time, stored as an int.
     */
    byte fxTime = 3;
    /**
     * Row length; the four slots above are 0 to 3.
     */
    byte fxLength = 4;

    /**
     * One row per background effect: frame, delay, image set and last step time.
     */
    int[][] fxTimers = null;

    // indices into the fxPlacements rows
    byte fxLevel = 0;
    /**
     * Placement x, relative to the background.
     */
    byte fxX = 1;
    /**
     * Placement y on the screen.
     */
    byte fxY = 2;
    /**
     * Placement slot holding the effect index that the placement draws; drawGame compares it with
     * the effect loop index.
     */
    byte fxRow = 3;
    /**
     * Placement row length.
     */
    byte fxSize = 4;

    /**
     * One row per placement of a background effect, read from register 58 after the per-effect
     * data.
     */
    int[][] fxPlacements = null;

    /**
     * Hit effect frames "ex0" to "ex3". slotFlash indexes them, and a value of maxFlashFrame draws
     * nothing.
     */
    Image[] exImages = null;

    /**
     * Milliseconds added during play. When it passes 150, drawGame steps every slot's flash by one
     * frame and resets it.
     */
    int flashTimer = 0;

    /**
     * Number of hit effect frames, and the slotFlash value that means no effect is shown.
     */
    byte maxFlashFrame = 4;

    // indices into typeAnims rows
    static byte ANIM_IDLE = 0;
    /**
     * Group played after an attack; when it ends, updateSlot frees the slot.
     */
    static byte ANIM_FIRST = 1;
    /**
     * Waiting group, replayed until slotTimer reaches spawnDelay.
     */
    static byte ANIM_LOOP = 2;
    /**
     * Group played after the enemy is shot; when it ends, the slot is freed.
     */
    static byte ANIM_HIT = 3;
    /**
     * Attack group; entering it applies the damage once.
     */
    static byte ANIM_DONE = 4;

    /**
     * Grenade pickup groups created in load step 70. Start plays on appearance, hold waits for
     * enemyTimeout, fade leaves, and end plays after pickup.
     */
    static byte nadeAnimStart;
    /**
     * Single-frame grenade group held until enemyTimeout passes.
     */
    static byte nadeAnimHold;
    /**
     * Grenade group played when the pickup leaves unused; the slot frees when it ends.
     */
    static byte nadeAnimFade;
    /**
     * Grenade group played after the pickup is shot; it also blocks a second pickup from the same
     * slot.
     */
    static byte nadeAnimEnd;
    /**
     * Medkit groups built the same way as the grenade groups.
     */
    static byte medAnimStart;
    /**
     * Single-frame medkit group held until enemyTimeout passes.
     */
    static byte medAnimHold;
    /**
     * Medkit group played when the pickup leaves unused.
     */
    static byte medAnimFade;
    /**
     * Medkit group played after the pickup is shot; it also blocks a second pickup.
     */
    static byte medAnimEnd;

    /**
     * Per animation group, the index of its image set in animImages.
     */
    byte[] animGroupIds = new byte[1];

    /**
     * Per animation group, the frame indices into its image set in play order.
     */
    int[][] animFrames = new int[1][];

    /**
     * Per animation group, the milliseconds between frame steps.
     */
    long[] animFrameDelays = new long[1];

    /** When true, no damage is taken, the timer stops and grenades are not used up. */
    boolean devMode = false;

    /** 0 none, 1 closing, 2 opening, 3 showing the message. */
    byte transitionPhase = 0;

    /**
     * Half the height of the message bar in pixels. It grows during opening and shrinks during
     * closing.
     */
    int transitionSize = 0;

    /**
     * Time of the last bar step, or of the start of the message hold.
     */
    long transitionTick = 0L;

    /**
     * Milliseconds the message stays fully open, set by showMessage.
     */
    long transitionHold = 2000L;

    /**
     * The bar opens until transitionSize passes 34 >>> 1 = 17, so it stops at 18 and is 36 pixels
     * tall.
     */
    byte transitionMax = 0x22;

    /** State entered when the transition closes. */
    byte transitionNext = 0;

    /**
     * Text shown inside the open bar.
     */
    String transitionText = "";

    /** How much of the scene is drawn; 0 nothing, 1 background only. */
    int renderLevel = 11;

    /**
     * ARGB buffer of screenWidth * 40 pixels filled by drawTint. The 36-pixel-high bar fits within
     * its 40 rows.
     */
    int[] overlayPixels;

    /**
     * Ticks counted since fpsTimer was last reset.
     */
    int frameCount = 0;

    /**
     * Elapsed milliseconds summed in tick. On reaching 1000 it resets and one second comes off
     * roundTime.
     */
    long fpsTimer = System.currentTimeMillis();

    /**
     * Strip of digits for drawNumber, loaded once on first use.
     */
    Image digitImage = null;

    /**
     * Set by queueMusic; onShown plays pendingMusic and clears this.
     */
    boolean musicPending = false;

    /**
     * Name of the tune onShown plays next.
     */
    String pendingMusic = null;


    /**
     * Sets the fonts, shares the image pool, fixes the layout in pixels and flags the view as
     * loading. The loading itself starts in onShown.
     */
    public BattleScreen(String name) {
        super(name);
        if (loaded) return;

        // The markup tags registered here are used in drawString text such as "<blue>...</>" in
        // the pause menu.
        setDefaultFont(whiteColor);
        registerTag("w", whiteColor);
        registerTag("blue", blueColor);

        // share one image cache between scenes
        if (MainGame.imagePool == null) {
            // The first scene to run publishes its pool; later scenes adopt it, so images already
            // put there by loadWorldImage are found again.
            MainGame.imagePool = this.imagePool;
        } else {
            this.imagePool = MainGame.imagePool;
        }

        // A 5x3 grid of 32x40 cells from (8, 31) spans x 8 to 168 and y 31 to 151. The status
        // strip takes the bottom 29 pixels.
        this.cellWidth = 32;
        this.cellHeight = 40;
        this.gridX0 = 8;
        this.gridY0 = 31;
        this.bgY = 29;
        this.sideMargin = 0;
        this.bottomMargin = 29;
        // Putting the timer anchor at half the width makes drawGame centre the digits by their
        // count.
        this.scoreX = GameView.halfScreenWidth;
        this.scoreY = 10;
        this.hudX = 73;
        this.hudY = 190;
        // The ammo icon sits 36 pixels from the right edge, on the same row as the health icon.
        this.ammoX = GameView.screenWidth - 36;
        this.ammoY = this.hudY;
        System.gc();

        // state starts at 5, so bit 4 is set here. Load step 90 clears it, or queueLevel's catch
        // does when loading fails.
        if (state == 5) {
            this.setFlags(this.getFlags() | 4);
        }
    }

    // =============================== RENDER =================================

    public final void render(Graphics g) {
        // States 0 to 10, except 3 to 5, draw the battle through drawGame. State 3 draws nothing
        // because it leaves the scene during the same tick.
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                drawGame(g);
                break;

            case 4: { // paused
                drawButtons(g, true, true, 0);
                // handleInput wraps menuIndex with menuItems.length, so this array must be built
                // by a paint in state 4 before the up and down keys act there.
                menuItems = new String[2];
                // Flag 2 picks the wording of the first entry, the one whose confirm toggles that
                // flag and the sounds.
                menuItems[0] = MainGame.getString(MainGame.hasFlag(this.loader, (byte) 2) ? (byte) 32 : (byte) 33).toUpperCase();
                menuItems[1] = MainGame.getString((byte) 0);

                // One entry per line, with the focused entry wrapped in the blue tag.
                String txt = "";
                for (int i = 0; i < menuItems.length; i++) {
                    if (menuIndex == i) {
                        txt += "<blue>" + menuItems[i] + "</>\n";
                    } else {
                        txt += menuItems[i] + "\n";
                    }
                }
                this.drawString(txt, GameView.halfScreenWidth, GameView.halfScreenHeight, Graphics.HCENTER | Graphics.VCENTER, 1);
                break;
            }

            case 5: // loading
            case 13: // get ready
            {
                this.setOrigin(0, 0);
                this.setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
                drawButtons(g, false, false, 0);
                // State 13 shows only the string 47. Loading shows the string 88 and the loadStep
                // percentage near the bottom.
                if (state == 13) {
                    this.drawString(MainGame.getString((byte) 47), GameView.halfScreenWidth, GameView.halfScreenHeight, Graphics.HCENTER, 1);
                } else {
                    this.drawString(MainGame.getString((byte) 88), GameView.halfScreenWidth, GameView.halfScreenHeight, Graphics.HCENTER, 1);
                    this.drawString(this.loadStep + "%", GameView.halfScreenWidth, GameView.screenHeight - 20, Graphics.HCENTER | Graphics.BOTTOM, 1);
                }
                break;
            }

            case 11: // load error
            {
                this.setOrigin(0, 0);
                this.setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
                drawButtons(g, true, false, 0);
                // loadStatus here holds the message built in queueLevel's catch, ending with the
                // name of the step that failed.
                this.drawString(loadStatus, GameView.halfScreenWidth, GameView.halfScreenHeight, Graphics.HCENTER, 1);
                break;
            }
            case 12: { // quit confirmation
                this.setOrigin(0, 0);
                this.setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
                drawButtons(g, true, true, 0);
                this.drawString(MainGame.getString((byte) 87), GameView.halfScreenWidth, GameView.halfScreenHeight, Graphics.HCENTER, 1);
                break;
            }
            default:
                break;
        }
    }

    /*
     * Clears the screen below the given top, draws a border and the
     * "yes" / "back" soft key images.
     */
    public final void drawButtons(Graphics g, boolean yes, boolean back, int top) {
        // Blacks out everything from top down, then frames it with a one-pixel blue border.
        g.setColor(0x000000);
        g.fillRect(0, top, GameView.screenWidth, GameView.screenHeight - top);
        g.setColor(0x33CCFF);
        g.drawRect(0, top, GameView.screenWidth - 1, GameView.screenHeight - 1 - top);
        // Both images are loaded only once. A failed load is swallowed, so that soft key is simply
        // not drawn.
        try{
            if(yesImage == null)
                yesImage = getImage("b_yes");
            if(backImage == null)
                backImage = getImage("b_back");
        }catch(Exception ex){

        }
        // Each key image is drawn only when it loaded and its flag asks for it.
        if(yesImage!=null && yes)
            g.drawImage(yesImage, 0, GameView.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        if(backImage!=null && back)
            g.drawImage(backImage, GameView.screenWidth, GameView.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /*
     * Fills a rectangle with the supplied ARGB color by drawing a cached
     * buffer of ints via drawRGB. Used for the translucent transition bar.
     */
    final void drawTint(Graphics g, int colour, int x, int y, int w, int h) {
        // The buffer is filled once, with the colour of the first call; later calls draw the
        // cached pixels whatever colour they pass.
        if (overlayPixels == null) {
            int len = GameView.screenWidth * 40;
            if (len > 0) {
                overlayPixels = new int[len];
                if (overlayPixels != null && overlayPixels[overlayPixels.length-1] != colour) {
                    for (int i = 0; i <overlayPixels.length; i++) overlayPixels[i] = colour;
                }
            }
        }
        // drawRGB reads w * h ints with scan length w, which fits while h stays at 40 or less.
        if (overlayPixels != null)
            g.drawRGB(overlayPixels, 0, w, x, y, w, h, true);
    }

    // =============================== UPDATE =================================

    protected final void tick() {
        // Counts this tick toward the one-second step below.
        this.frameCount++;
        // Once a full second has built up, one second comes off roundTime while the timer runs and
        // devMode is off.
        this.fpsTimer += this.getElapsedTime();
        if (this.fpsTimer >= 1000) {
            this.fpsTimer = 0;
            this.frameCount = 0;
            if (timerRunning && !devMode) roundTime--;
        }
        // Asks for a redraw on each tick.
        this.setFlags(FLAG_DRAWCALL | this.getFlags());

        // Input runs before the state update, so a key press takes effect in this tick.
        this.handleInput();

        switch (this.state) {
            case 0:
                // renderLevel 0 freezes play entirely.
                if (this.renderLevel == 0) return;
                timerRunning = true;
                // updateSlots relies on slotReady set by drawGame on earlier paints, so slots
                // advance only as frames are painted.
                updateSlots();
                updateSelection();
                flashTimer += this.getElapsedTime();
                if (shakeActive) shakeTimer += this.getElapsedTime();
                frameTimer += this.getElapsedTime();
                if (frameTimer > 80) {
                    frameTimer = 0;
                    iconFrame++;
                    if (iconFrame > 5) iconFrame = 0;
                }

                // The round is cleared when the grid is empty and no enemy is left to spawn.
                // Requiring no running message stops this from restarting once the message is up.
                if (activeCount <= 0 && enemiesLeft <= 0 && transitionPhase == 0) {
                    timerRunning = false;

                    // With levelCount 3, clearing levels 0 and 1 leads to the scroll in state 2;
                    // clearing level 2 wins.
                    if (this.level + 1 < this.levelCount) {
                        showMessage(MainGame.getString((byte) 80), 2000, (byte) 2);

                        // preload the next background image
                        try {
                            // Register 54 holds one image per level, each as a short length
                            // followed by the bytes. Earlier entries are read and dropped until
                            // index level + 1 is reached. Clearing level 0 decodes entry 1.
                            ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) this.loader.getObjectRegister(54));
                            DataInputStream dis = new DataInputStream(bais);
                            for(int i = 0; i < 3; i++){
                                try{
                                    byte[] buf = new byte[dis.readShort()];
                                    dis.read(buf);
                                    if(this.level + 1 == i) {
                                        nextBgImage = Image.createImage(buf, 0, buf.length);
                                        break;
                                    }else System.gc();

                                }catch(Exception ex){ex.printStackTrace();}
                            }
                            dis.close();
                            bais.close();
                            System.gc();
                        }catch(Exception ex){

                        }

                    } else {
                        // The message closes into state 3, which sends the results.
                        showMessage(MainGame.getString((byte) 81), 2000, (byte) 3);
                        resultCode = 4;
                        queueMusic("WIN");
                    }
                }

                // defeat when the time is over or the player is dead
                if (roundTime <= 0 || hp  <= 0) {
                    // State 7 stops slot updates at once. The message then closes into state 3 to
                    // send the results.
                    timerRunning = false;
                    state = 7;
                    showMessage(MainGame.getString((byte) 82), 2000, (byte) 3);
                    resultCode = 3;

                    // queueMusic only records the tune; onShown plays it.
                    queueMusic("LOSE");

                }

                // In the vehicle, parts 0 and 1 climb 2 pixels per tick back to rest. Rest is
                // screenHeight - height - bottomMargin, and each vehicle shot pushes them 6 pixels
                // down.
                if (vehicleMode == 1) {

                    if (vehicleSlots[0][1] > GameView.screenHeight - this.vehicleSlots[0][2] - bottomMargin)
                        vehicleSlots[0][1] -= 2;
                    else
                        vehicleSlots[0][1] = GameView.screenHeight - this.vehicleSlots[0][2] - bottomMargin;

                    if (vehicleSlots[1][1] > GameView.screenHeight - this.vehicleSlots[1][2] - bottomMargin)
                        vehicleSlots[1][1] -= 2;
                    else
                        vehicleSlots[1][1] = GameView.screenHeight - this.vehicleSlots[1][2] - bottomMargin;
                    // Out of ammo or out of hit points starts the exit in state 9. The message
                    // closes into state 0 once the exit has reached the waiting state 10.
                    if (vehicleAmmo <= 0 || vehicleHp <= 0) {
                        if (transitionPhase == 0) {
                            state = 9;
                            if (vehicleAmmo <= 0) {
                                showMessage(MainGame.getString((byte) 10), 1500, (byte) 0);
                            } else {
                                showMessage(MainGame.getString((byte) 11), 1500, (byte) 0);
                            }
                        }
                    }
                }
                break;
            case 2: // scroll to the next background

                timerRunning = false;
                updateSelection();
                // nextBgImage is set when the round is cleared and must not be null here. bgX
                // drops 1 pixel per tick until the next background's right edge comes to the
                // screen's right edge.
                if (bgX > -nextBgImage.getWidth() + (GameView.screenWidth - sideMargin - bgImage.getWidth())) {
                    bgX -= 1;
                } else {
                    // When the scroll ends, the message closes into state 6, which starts the next
                    // round.
                    if(transitionPhase == 0){
                        showMessage(MainGame.getString((byte) 79), 2000, (byte) 6);
                    }
                }
                break;
            case 3: // store the results and leave

                // Results, in order: damage taken into 28, result code into 17, seconds left into
                // 27, kills by direct shot into 25, shots into 15 and all kills into 16.
                loader.setIntAndSend(28, (maxHp - hp), -1);
                loader.setIntAndSend(17, resultCode, -1);
                loader.setIntAndSend(27, roundTime, -1);
                loader.setIntAndSend(25, this.shotKills, -1);
                loader.setIntAndSend(15, this.shotCount, -1);
                loader.setIntAndSend(16, this.killCount, -1);

                // The values above are sent before the images are dropped and the scene ends.
                MainGame.sceneId = 2;
                releaseImages();
                saveSwData();

                this.endScene(0);
                break;
            case 4: // paused
                timerRunning = false;
                break;
            case 6: // next round

                // Reached when a message closes with next state 6. The round's slots, enemy count
                // and timer must be set before play resumes.
                startRound();
                state = 0;
                timerRunning = true;
                break;

            case 8: // player gets into the vehicle
                // The player sinks 1 pixel per tick until its top reaches the status strip. Only
                // then do the vehicle parts start to climb.
                if (playerY < GameView.screenHeight - bottomMargin) {
                    playerY += 1;
                } else {
                    boolean vehiclePassed = true;
                    // Parts 0 and 1 climb 2 pixels per tick and part 2 climbs 1. vehiclePassed
                    // stays true only in a tick where every part was already at rest.
                    if (vehicleSlots[0][1] > GameView.screenHeight - bottomMargin - vehicleSlots[0][2]) { vehicleSlots[0][1] -= 2; vehiclePassed = false; }
                    else if (vehicleStep == 0) {
                        // The first time part 0 reaches rest, both side parts drop 6 pixels and
                        // climb again, giving one bounce. vehicleStep keeps it to once per entry.
                        vehicleStep = 1; vehiclePassed = false;
                        vehicleSlots[0][1] += 6; vehicleSlots[1][1] += 6;
                    }
                    if (vehicleSlots[1][1] > GameView.screenHeight - bottomMargin - vehicleSlots[1][2]) { vehicleSlots[1][1] -= 2; vehiclePassed = false; }
                    if (vehicleSlots[2][1] > GameView.screenHeight - bottomMargin - vehicleSlots[2][2]) { vehicleSlots[2][1] -= 1; vehiclePassed = false; }
                    // With all parts at rest, play resumes in the vehicle and the bounce is
                    // re-armed for the next entry.
                    if (vehiclePassed) {
                        this.state = 0;
                        vehicleMode = 1;
                        vehicleStep = 0;

                    }
                }
                break;

            case 9: // vehicle drives off, player comes back
                // The parts sink by 2, 2 and 3 pixels per tick until their tops reach the status
                // strip. Only then does the player rise.
                boolean playerDrop = true;
                if (vehicleSlots[0][1] < GameView.screenHeight - bottomMargin) { vehicleSlots[0][1] += 2; playerDrop = false; }
                if (vehicleSlots[1][1] < GameView.screenHeight - bottomMargin) { vehicleSlots[1][1] += 2; playerDrop = false; }
                if (vehicleSlots[2][1] < GameView.screenHeight - bottomMargin) { vehicleSlots[2][1] += 3; playerDrop = false; }
                if (playerDrop) {
                    // The player rises 2 pixels per tick and snaps to screenHeight - bottomMargin
                    // - playerHeight. The bob restarts from phase 0 and the view waits in state
                    // 10.
                    if (playerY > GameView.screenHeight - bottomMargin - playerHeight + 2) {
                        playerY -= 2;
                    }else{
                        playerY = GameView.screenHeight - bottomMargin - playerHeight;
                        playerAnimPhase = 0;
                        state = 10;
                        vehicleMode = 0;
                    }
                }
                break;
            case 10:
                // Waiting states keep the cursor and bob moving while the round timer stays
                // stopped.
                updateSelection();
                timerRunning = false;
                break;
            case 13:
                // Keeps bit 4 set while the get-ready screen shows.
                setFlags(getFlags() | 4);
                break;
            default:
                break;
        }

        // The bar runs after the state switch on every tick, whatever the state, except while
        // paused.
        if (transitionPhase != 0) {
            if(state == 4) {
                // keep the transition frozen while paused
                this.transitionTick = System.currentTimeMillis();
                return;
            }
            if (transitionPhase == 2) {     // opening
                // One pixel per 50 ms, so opening takes about 18 steps, or 900 ms.
                if (System.currentTimeMillis() - transitionTick > 50) { this.transitionSize++; transitionTick = System.currentTimeMillis();}
                if (this.transitionSize > (transitionMax >>> 1)) {
                    transitionPhase = 3;
                    // The icon strip restarts at frame 0, and the hold is timed from here.
                    effectTime = System.currentTimeMillis();
                    effectFrame = 0;
                    transitionTick = System.currentTimeMillis();
                }
            } else if (transitionPhase == 1) {  // closing
                if (System.currentTimeMillis() - transitionTick > 50) { this.transitionSize--; transitionTick = System.currentTimeMillis();}
                // This is where every message hands over to its next state, such as 2, 3, 6 or 8.
                if (this.transitionSize <= 0) {
                    transitionPhase = 0;
                    state = this.transitionNext;
                }
            } else if (transitionPhase == 3) { // showing the message
                // Once transitionHold has passed, the bar starts closing.
                if (System.currentTimeMillis() - transitionTick > this.transitionHold) {
                    transitionPhase = 1;
                }
            }
        }
    }

    /**
     * A call made while a bar is running is ignored, so the first message and its next state win.
     */
    final void showMessage(String message, long duration, byte nextState) {
        if(transitionPhase != 0) return;
        transitionPhase = 2;
        transitionText = message;
        transitionNext = nextState;
        transitionHold = duration;
        transitionTick = System.currentTimeMillis();
        // The bar starts closed and opens from the next tick.
        transitionSize = 0;
    }

    // =============================== INPUT =================================

    protected final void handleInput() {
        // This key acts on the focused pause entry in state 4, and leaves to the main menu from
        // the error and quit screens.
        if (keyPressed(704659472)) {

            switch (this.state) {

                case 4: // pause menu

                    switch (menuIndex) {
                        case 0: // toggle sound
                            // Toggles flag 2. Turning it off also stops every sound at once.
                            MainGame.setFlag(this.loader, (byte) 2, !MainGame.hasFlag(this.loader, (byte) 2));
                            if(!MainGame.hasFlag(this.loader, (byte) 2))
                                stopAllSounds();
                            break;
                        case 1:
                            state  = 12;
                            break;
                        case 2:
                            state = 12;
                            break;
                        default:
                            break;
                    }

                    break;

                case 11:
                case 12: // back to the main menu

                    // Leaving early sends result code 3 and no other results, then sets scene 2's
                    // counterpart 3 and ends the scene.
                    stopAllSounds();
                    MainGame.sceneId = 3;
                    this.loader.setIntAndSend(17, 3, -1);
                    releaseImages();
                    saveSwData();
                    this.endScene(0);
                    break;
                default:
                    break;
            }
        }

        // This key returns from the pause menu to state 0. When flag 2 is set, the win tune plays
        // if the battle was won, otherwise the background loop restarts.
        if (keyPressed(335544320) && state == 4) {
            state = 0;
            if(MainGame.hasFlag(this.loader, (byte) 2)) {
                if(resultCode == 4) queueMusic("WIN"); else playMusicLooped("LOOPBG", -1);
            }
        }

        // Backs out of the quit confirmation to the pause menu.
        if (keyPressed(268435456) && state == 12) {
            state = 4;
        }

        // Pauses only from active play.
        if (keyPressed(134217728) && state == 0) {
            state = 4;
        }

        // Moves the cursor up a row in play, or the pause focus up with wrap-around to the last
        // entry.
        if (keyPressed(2097153)) {
            if (this.state == 0) {
                moveCursor((byte) 0);
            } else if (this.state == 4) {
                this.menuIndex--;
                if(this.menuIndex<0) this.menuIndex = this.menuItems.length - 1;
            }
        }
        // Moves the cursor down a row in play, or the pause focus down with wrap-around to the
        // first entry.
        if (keyPressed(4194306)) {
            if (this.state == 0) {
                moveCursor((byte) 1);
            } else if (this.state == 4) {
                this.menuIndex++;
                if(this.menuIndex>= this.menuItems.length) this.menuIndex = 0;
            }
        }

        if (keyPressed(8388612) && state == 0) {
            // The presses counted for both key codes are summed, so several presses within one
            // tick each move the cursor and turn the player one frame.
            int times = getKeyPressCount(4) + getKeyPressCount(8388608);
            for (int i = 0; i < times; i++) {
                adjustPlayerFrame(-1);
                moveCursor((byte) 2);
            }
        }

        if (keyPressed(16777224) && state == 0) {
            // Same as the left move: each counted press turns the player one frame right and moves
            // the cursor one column.
            int times = getKeyPressCount(8) + getKeyPressCount(16777216);
            for (int i = 0; i < times; i++) {
                adjustPlayerFrame(1);
                moveCursor((byte) 3);
            }
        }

        // fire
        if (keyPressed(16) && state == 0) {
            if (vehicleMode == 0) {
                // Every on-foot shot counts first; the pickup branches take it back, so shotCount
                // ends up counting shots at enemies and empty cells.
                shotCount++;
                // Cells are stored row by row, so column 3 of row 2 is 3 + 2 * 5 = 13.
                int index = selCol + selRow * 5;

                // An enemy already playing its hit group is not counted again.
                if (slotState[index] == 0 && slotKind[index] != typeAnims[slotAnim[index]][ANIM_HIT]) {
                    setSlotType(index, typeAnims[slotAnim[index]][ANIM_HIT]);
                    killCount++;
                    shotKills++;
                } else if (slotState[index] == 2) {
                    // Shooting the vehicle pickup waits in state 10 while the message runs, then
                    // enters state 8. Ammo and hit points are reloaded from registers 31 and 30 on
                    // each pickup.
                    state = 10;
                    showMessage(MainGame.getString((byte) 84), 1000, (byte) 8);
                    vehicleAmmo = loader.getIntRegister(31);
                    vehicleHp = loader.getIntRegister(30);
                    clearSlot(index);
                    shotCount--;
                } else if (slotState[index] == 3 && slotKind[index] != medAnimEnd) {

                    // The medkit's end group blocks a second pickup; hp does not go above maxHp.
                    if(hp<maxHp) hp++;
                    medPickups++;
                    setSlotType(index, medAnimEnd);
                    shotCount--;
                } else if (slotState[index] == 4 && slotKind[index] != nadeAnimEnd) {

                    // The grenade's end group blocks a second pickup; grenadeAmmo does not go
                    // above maxGrenadeAmmo.
                    if(grenadeAmmo<maxGrenadeAmmo) grenadeAmmo++;
                    nadePickups++;
                    setSlotType(index, nadeAnimEnd);
                    shotCount--;
                }
            } else if (vehicleMode == 1 && vehicleAmmo > 0) {
                // hit every cell of the 3x3 pattern around the cursor
                for(int cell = 0; cell < fireDirections.length; cell++){
                    // Pattern entries 0 to 8 run row by row around the cursor. A non-zero entry
                    // marks that cell, and entry 4 falls to default and keeps the cursor's own
                    // cell.
                    if(fireDirections[cell] != 0 ){

                        int newCol = selCol;
                        int newRow = selRow;
                        switch(cell){
                            case 0:
                                newCol--;
                                newRow--;
                                break;
                            case 1:
                                newRow--;
                                break;
                            case 2:
                                newCol++;
                                newRow--;
                                break;
                            case 3:
                                newCol--;
                                break;
                            case 5:
                                newCol++;
                                break;
                            case 6:
                                newCol--;
                                newRow++;
                                break;
                            case 7:
                                newRow++;
                                break;
                            case 8:
                                newCol++;
                                newRow++;
                                break;
                            default:
                                break;
                        }

                        // Cells off the grid are skipped.
                        if(newCol < colX.length && newCol >= 0 && newRow < rowY.length && newRow >= 0){
                            int index = newCol + newRow * 5;
                            // Vehicle kills raise killCount but not shotKills, and vehicle shots
                            // do not add to shotCount.
                            if (slotState[index] == 0 && slotKind[index] != typeAnims[slotAnim[index]][ANIM_HIT]) {
                                setSlotType(index, typeAnims[slotAnim[index]][ANIM_HIT]);
                                killCount++;
                            }
                            // The hit effect restarts on every marked cell on the grid, even an
                            // empty one.
                            slotFlash[index] = 0;
                        }
                    }
                }
                // Recoil: the side parts drop 6 pixels, and tick lifts them back 2 pixels per
                // tick.
                vehicleSlots[0][1]+=6;
                vehicleSlots[1][1]+=6;
                // One round of ammo is used per shot, whether or not anything was hit.
                vehicleAmmo--;
                if (vehicleAmmo < 0) vehicleAmmo = 0;
            }
        }

        // grenade: hits every enemy on the grid
        if (keyPressed(262144) && grenadeAmmo > 0 && state == 0 && this.vehicleMode == 0) {
            // devMode throws without using a grenade.
            if(!devMode) grenadeAmmo--;
            for (int i = 0; i < 15 ; i++) {
                // Every live, not-yet-hit enemy switches to its hit group. shakeActive, which
                // pauses spawning, is set only when at least one enemy was hit.
                if (slotState[i] == 0 && slotKind[i] != typeAnims[slotAnim[i]][ANIM_HIT]) {
                    setSlotType(i, typeAnims[slotAnim[i]][ANIM_HIT]);
                    killCount++;
                    shakeActive = true;
                }
                // The hit effect restarts on all fifteen cells.
                slotFlash[i] = 0;
            }
        }
    }

    public final void attach(GameScreen parent, ServerConnection server) {
        // Only passes through to GameView.attach.
        super.attach(parent, server);
    }

    // =============================== LOADING =================================

    /*
     * Runs one step of the scene loader; loadStep tells which one.
     */
    final void queueLevel() {
        // Each call runs one step and sets loadStep to the next; onShown calls it until
        // loadStep reaches 100. loadStatus is set before each read so the error screen names the
        // step that failed.
        if(loaded) return;

        this.loader.getObjectRegister(40);

        try{
            // Step numbers come in tens; any value set inside a step that is not a case label is
            // overwritten before the step ends.
            switch (loadStep) {
                case 0: // background
                {
                    // Run at 50 updates per second with drawing capped at 24 frames per second.
                    setUpdatesPerSecond(50);
                    setFpsLimit(24);

                    loadStatus = "BG IMG:";
                    // Only the first background in register 54 is decoded here, the one for level
                    // 0. Later ones are decoded when a round is cleared.
                    ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) this.loader.getObjectRegister(54));
                    DataInputStream dis = new DataInputStream(bais);
                    // Overwriting the status marks that the register was read, so a failure after
                    // it names this sub-step.
                    loadStatus = "got data";
                    byte[] imgData = new byte[dis.readShort()];
                    dis.read(imgData);
                    bgImage = Image.createImage(imgData, 0, imgData.length);
                    dis.close();
                    loadStep = 10;
                    System.gc();
                    break;
                }
                case 10: // player images
                    loadStatus = "PLAYER IMG:";
                    // Player frames are loaded only when register 57 holds at least 10 bytes. A
                    // frame that fails to decode stays null while the others still load.
                    if(((byte[])this.loader.getObjectRegister(57)).length >= 10){
                        playerImages = new Image[5];
                        ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) this.loader.getObjectRegister(57));
                        DataInputStream dis = new DataInputStream(bais);

                        for(int i = 0; i < playerImages.length; i ++){
                            byte[] imageBytes = new byte[dis.readShort()];
                            dis.read(imageBytes);
                            try{
                                playerImages[i] = Image.createImage(imageBytes, 0, imageBytes.length);
                            }catch(Exception ex){

                            }
                        }
                        dis.close();
                        bais.close();
                    }else
                        playerImages = null;

                    loadStep = 20;
                    break;
                case 20: // background effects
                {
                    loadStatus = "BG FX:";
                    // Register 58 starts with the effect count. Next come three ints per effect
                    // (image set index, frame delay, frame count), then four ints per placement.
                    int[] imgData = (int[]) this.loader.getObjectRegister(58);
                    bgFxCount = imgData[0];
                    if(bgFxCount > 0){
                        bgFxImages = new Image[bgFxCount][];
                        fxTimers = new int[bgFxCount][];

                        ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) this.loader.getObjectRegister(55));
                        DataInputStream dis = new DataInputStream(bais);
                        byte[] imageBytes;

                        // per effect: image set, frame delay, frame count
                        for(int i = 0; i < bgFxCount; i ++){
                            // Effect i's ints start at 3 * i + 1, so effect 1 reads entries 4, 5
                            // and 6.
                            int offset = (i * 3) + 1;

                            fxTimers[i] = new int[fxLength];
                            fxTimers[i][fxSet] = imgData[offset];
                            fxTimers[i][fxDelay] = imgData[offset + 1];
                            fxTimers[i][fxFrameIndex] = 0;
                            // The start time is cut to an int, and drawGame subtracts with the
                            // same cut, so the difference stays right across the wrap.
                            fxTimers[i][fxTime] = (int) System.currentTimeMillis();
                            bgFxImages[i] = new Image[imgData[offset + 2]];
                            for (int frame = 0; frame < imgData[offset + 2]; frame++) {
                                imageBytes = new byte[dis.readShort()];
                                dis.read(imageBytes);
                                // Register 55 lists every effect's frames in effect order, each as
                                // a short length followed by its bytes.
                                bgFxImages[i][frame] = Image.createImage(imageBytes, 0, imageBytes.length);
                            }
                        }
                        System.gc();

                        dis.close();

                        // per placement: level, effect, x, y
                        int placementStart = 1 + (bgFxCount * 3);
                        // With 2 effects, placements start at 1 + 6 = 7. An array of 15 ints then
                        // gives (15 - 7) / 4 = 2 placements.
                        fxPlacements = new int[(imgData.length - placementStart) / fxSize][];
                        for (int i = 0; i < fxPlacements.length; i++) {
                            int offset = (i * fxSize) + placementStart;
                            fxPlacements[i] = new int[fxSize];
                            fxPlacements[i][fxLevel] = imgData[offset];
                            // Placement data comes in the order level, effect, x, y.
                            fxPlacements[i][fxRow] = imgData[offset + 1];
                            fxPlacements[i][fxX] = imgData[offset + 2];
                            fxPlacements[i][fxY] = imgData[offset + 3];
                        }
                    }
                    loadStep = 30;
                }
                break;

                case 30:
                    loadStatus = "player HP";
                    maxHp = (loader.getIntRegister(29));
                    // The player starts each battle at full health.
                    hp = maxHp;

                    loadStatus = "Vehicle ammo";

                    loadStatus = "vehicle hp";

                    loadStatus = "start Grenade";
                    grenadeAmmo = loader.getIntRegister(33);
                    loadStatus = "max grenade";
                    maxGrenadeAmmo = loader.getIntRegister(32);

                    if (playerImages != null) {
                        playerHeight = playerImages[0].getHeight();
                        // The sprite is centred, with its bottom 4 pixels into the status strip,
                        // which is painted over it.
                        playerX = GameView.halfScreenWidth - (playerImages[0].getWidth() >>> 1);
                        playerY = GameView.screenHeight - bottomMargin - playerImages[0].getHeight() + 4;
                    } else {
                        playerHeight = 0;
                    }

                    loadStep = 40;
                    break;
                case 40: // grid and enemy types

                    colX = new int[5];
                    for (int i = 0; i < colX.length; i++) {
                        // Grid positions are fixed by the layout set in the constructor and
                        // computed once.
                        colX[i] = gridX0 + (i * cellWidth);
                    }
                    rowY = new int[3];
                    for (int i = 0; i < rowY.length; i++) {
                        rowY[i] = gridY0 + (i * cellHeight);
                    }
                    System.gc();
                    // 8 strings per type: name, frame count, five frame lists, frame delay
                    loadStatus = "Enemy Data&img";
                    // Register 62 has eight strings per type, so 16 strings give 2 types.
                    String[] typeData = (String[]) loader.getObjectRegister(62);
                    int imgCur = 0;
                    // This local count shadows the field of the same name, which grows by one in
                    // each addType call.
                    int typeCount = typeData.length / 8;
                    int index = 0;
                    String[] typeFields;
                    // All frames of all types are decoded at once. imgCur marks where type i's
                    // frames start in that array. With counts 6 and 4, type 1 begins at 6.
                    Image[] allImgs = loadEnemyImages();

                    for (int i = 0; i < typeCount; i++) {
                        typeFields = new String[8];
                        byte[] animGroups = new byte[5];

                        typeFields[0] = typeData[index];
                        typeFields[1] = typeData[index + 1];
                        typeFields[2] = typeData[index + 2];
                        typeFields[3] = typeData[index + 3];
                        typeFields[4] = typeData[index + 4];
                        typeFields[5] = typeData[index + 5];
                        typeFields[6] = typeData[index + 6];
                        typeFields[7] = typeData[index + 7];

                        // typeFields[1] is the frame count
                        addAnimFrames(typeFields[0], Integer.parseInt(typeFields[1]), allImgs, imgCur);

                        // The five groups go in ANIM_ order, idle, first, loop, hit and done, and
                        // share the delay in typeFields[7]. addAnimGroup finds the image set by
                        // name and takes the first set with it, so types with the same name share
                        // frames.
                        animGroups[0] = addAnimGroup(typeFields[0], parseIntList(typeFields[2]), Integer.parseInt(typeFields[7]));
                        animGroups[1] = addAnimGroup(typeFields[0], parseIntList(typeFields[3]), Integer.parseInt(typeFields[7]));
                        animGroups[2] = addAnimGroup(typeFields[0], parseIntList(typeFields[4]), Integer.parseInt(typeFields[7]));
                        animGroups[3] = addAnimGroup(typeFields[0], parseIntList(typeFields[5]), Integer.parseInt(typeFields[7]));
                        animGroups[4] = addAnimGroup(typeFields[0], parseIntList(typeFields[6]), Integer.parseInt(typeFields[7]));

                        // A type's index is its position in typeNames, which startRound looks up
                        // by name for each slot.
                        addType(typeFields[0], animGroups);

                        index += typeFields.length;
                        imgCur += Integer.parseInt(typeFields[1]);
                    }

                    loadStep = 50;
                    break;
                case 50: // special spawns and vehicle
                {
                    loadStatus = "veh prob";
                    vehicleProb = loader.getIntRegister(22);

                    loadStatus = "Max vehicle";
                    maxVehicles = loader.getIntRegister(23);

                    loadStatus = "Med prob";
                    medProb = loader.getIntRegister(20);
                    medPickups = 0;
                    loadStatus = "Max Med";
                    maxMed = loader.getIntRegister(35);

                    loadStatus = "Grenade prob";
                    grenadeProb = loader.getIntRegister(21);
                    nadePickups = 0;
                    loadStatus = "Max grenade";
                    maxGrenades = loader.getIntRegister(36);

                    spawnTotal = maxVehicles + maxMed + maxGrenades;
                    // Register 24 is also the per-round enemy count in startRound. Spawn numbers
                    // are drawn from 1 to three times it; with 10 that is 1 to 30.
                    int time = loader.getIntRegister(24);
                    time *= 3;

                    int vehInc = 0;
                    int medInc = 0;
                    int grenInc = 0;
                    spawnTable = new int[spawnTotal][2];
                    // Rows are filled in the order vehicles, medkits, grenades. Each row rolls its
                    // kind against the matching chance and keeps 0, a plain enemy, on a miss.
                    for (int i = 0; i < spawnTotal; i++) {
                        spawnTable[i][0] = randomRange(1, time);
                        if (vehInc < maxVehicles) {
                            spawnTable[i][1] = randomRange(1, 100) < vehicleProb ? 1 : 0;
                            vehInc++;
                        } else if (medInc < maxMed) {
                            spawnTable[i][1] = randomRange(1, 100) < medProb ? 2 : 0;
                            medInc++;
                        } else if (grenInc < maxGrenades) {
                            spawnTable[i][1] = randomRange(1, 100) < grenadeProb ? 3 : 0;
                            grenInc++;
                        }
                    }
                    loadStep = 55;

                    // Vehicle images load only when a vehicle pickup can occur.
                    if (vehicleProb > 0) {
                        loadStatus = "Vehicle img&data";
                        this.vehicleImages = new Image[3];

                        vehicleMode = 0;
                        if (((byte[]) loader.getObjectRegister(56)).length > 0) {
                            ByteArrayInputStream bais = new ByteArrayInputStream((byte[]) loader.getObjectRegister(56));
                            DataInputStream dis = new DataInputStream(bais);

                            for (int i = 0; i < 3; i++) {
                                byte[] imageBytes = new byte[dis.readShort()];
                                dis.read(imageBytes);
                                try {
                                    vehicleImages[i] = Image.createImage(imageBytes, 0, imageBytes.length);
                                } catch (Exception ex) {
                                }
                            }
                            dis.close();
                            // Every part starts at the screen's bottom edge, and drawGame draws a
                            // part only above it, so the vehicle stays hidden until it climbs.
                            vehicleSlots[0][1] = GameView.screenHeight;
                            vehicleSlots[1][1] = GameView.screenHeight;
                            vehicleSlots[2][1] = GameView.screenHeight;
                            // Part 0 is placed at the left edge, part 1 against the right edge and
                            // part 2 centred.
                            if (vehicleImages[0] != null) {
                                vehicleSlots[0][0] = 0;
                                vehicleSlots[0][2] = vehicleImages[0].getHeight();
                            }
                            if (vehicleImages[1] != null) {
                                vehicleSlots[1][0] = GameView.screenWidth - vehicleImages[1].getWidth();
                                vehicleSlots[1][2] = vehicleImages[1].getHeight();
                            }

                            if (vehicleImages[2] != null) {
                                vehicleSlots[2][0] = GameView.halfScreenWidth - (vehicleImages[2].getWidth() >>> 1);
                                vehicleSlots[2][2] = vehicleImages[2].getHeight();
                            }
                        }
                    }
                    loadStep = 60;
                }
                break;
                case 60:
                    loadStatus = "fire pattern";
                    // Register 61 holds the nine-entry 3x3 pattern read by the vehicle shot.
                    fireDirections = (byte[])this.loader.getObjectRegister(61);

                    loadStatus = "duration";
                    roundDuration = loader.getIntRegister(19);
                    loadStep = 65;
                    loadStatus = "local init";
                    cursorImage1 = this.loadWorldImage("cursor1");
                    cursorImage2 = this.loadWorldImage("cursor2");
                    loadStep = 66;

                    confirmButtonImage = getImage("b_yes");

                    exImages = new Image[maxFlashFrame];
                    for(int i = 0; i < maxFlashFrame; i++)
                        exImages[i] = loadWorldImage("ex"+i);
                    loadStep = 68;

                    // Every slot starts at maxFlashFrame, so no hit effect is drawn until a shot
                    // resets it.
                    for(int i = 0; i < 15; i++)
                        slotFlash[i] = maxFlashFrame;

                    // Centres the hit effect in its cell; a 20-pixel image in a 32-pixel cell gets
                    // offset 6.
                    hitIconOffset = (this.cellWidth - exImages[0].getWidth()) / 2;
                    System.gc();
                    loadStep = 70;
                    break;
                case 70:

                    // The icon name is built from the world and faction indexes. The image is a
                    // strip of 32-pixel frames.
                    grenadeEffectImage = this.getImage("a" + MainGame.worldIndex + MainGame.factionIndex);

                    loadStep = 71;
                    // Both pickups get four groups. The hold group has one frame, so drawGame
                    // marks it ready at once, and its end comes from enemyTimeout in updateSlots,
                    // not from its 5000 ms delay.
                    if(this.fullLoadout) {

                        // These sets are appended after the enemy types, so their group ids follow
                        // the enemy groups.
                        addAnimFrames("nade", 5, null, 0);
                        addAnimFrames("med", 5, null, 0);

                        nadeAnimStart=addAnimGroup("nade", new int[] {0, 1, 2}, 100);
                        nadeAnimHold=addAnimGroup("nade", new int[] {2}, 5000);
                        nadeAnimFade=addAnimGroup("nade", new int[] {2, 1, 0}, 100);
                        nadeAnimEnd=addAnimGroup("nade", new int[] {3, 4}, 100);

                        medAnimStart=addAnimGroup("med", new int[] {0, 1, 2}, 100);
                        medAnimHold=addAnimGroup("med", new int[] {2}, 5000);
                        medAnimFade=addAnimGroup("med", new int[] {2, 1, 0}, 100);
                        medAnimEnd=addAnimGroup("med", new int[] {3, 4}, 100);

                    }else{
                        addAnimFrames("nade", 1, null, 0);
                        addAnimFrames("med", 1, null, 0);

                        nadeAnimStart=addAnimGroup("nade", new int[] {0}, 100);
                        nadeAnimHold=addAnimGroup("nade", new int[] {0}, 5000);
                        nadeAnimFade=addAnimGroup("nade", new int[] {0}, 100);
                        nadeAnimEnd=addAnimGroup("nade", new int[] {0}, 100);

                        medAnimStart=addAnimGroup("med", new int[] {0}, 100);
                        medAnimHold=addAnimGroup("med", new int[] {0}, 5000);
                        medAnimFade=addAnimGroup("med", new int[] {0}, 100);
                        medAnimEnd=addAnimGroup("med", new int[] {0}, 100);
                    }
                    loadStep = 73;

                    this.pickupVehicleImage = this.loadWorldImage("pickup_vehicle");

                    ammoIcon = this.loadWorldImage("ammo");

                    healthIcon = this.loadWorldImage("health");
                    grenadeIcon = this.loadWorldImage("grenade");

                    loadStep = 75;
                    loadStep = 80;
                    break;
                case 80 :
                {
                    // The three tunes used by queueMusic and playMusicLooped.
                    this.loadMidi("WIN");
                    this.loadMidi("LOSE");
                    this.loadMidi("LOOPBG");
                    loadStep = 90;

                    break;
                }
                case 90: {
                    // With level -1, the first startRound moves to level 0 without adding time,
                    // and drawGame shows the level 0 effects.
                    level = -1;

                    bgX = sideMargin;
                    activeCount = 0;

                    roundTime = roundDuration;
                    bgOverflow = 0;

                    MainGame.enemyTotal = 0;
                    // This message closes into state 6, which starts round 0. The scene waits in
                    // state 10 under it.
                    showMessage(MainGame.getString((byte) 79), 2000, (byte) 6);
                    // Every slot is free until startRound blocks the ones without a type.
                    for (int i = 0; i < slotState.length; i++) slotState[i] = 1;

                    timerImage = loadWorldImage("timer");
                    loadStep = 97;
                    loadStep = 98;

                    if(MainGame.hasFlag(loader, (byte) 2)) {
                        playMusicLooped("LOOPBG", -1);
                    }

                    // loaded lets drawGame paint. loadStep 100 ends the loop in onShown, and bit 4
                    // is cleared.
                    loaded = true;
                    state = 10;
                    loadStep = 100;
                    this.setFlags(this.getFlags() & ~4);
                    break;
                }
                default:
                    break;
            }

            System.gc();
            // Each step sleeps 450 ms, so the ten steps take at least 4.5 seconds.
            Thread.sleep(450);
        } catch (Exception e) {
            // Any exception ends loading on the error screen, and loadStep 100 stops the loop in
            // onShown.
            loaded = false;
            // render shows this text in state 11.
            loadStatus = "Server Data Errro\nWhile loading:" + loadStatus;
            state = 11;
            loadStep = 100;
            this.setFlags(this.getFlags() & ~4);

        }
    }

    /** Parses a list of integers separated by ':'. */
    final int[] parseIntList(String ints) {
        // Counts the ':' marks first to size the result, then parses each run of characters
        // between them. "0:1:2" has 2 marks and gives {0, 1, 2}.
        int index = 0;

        int charCount = 0;
        char unique = 0;
        char toCheck = ':';
        for (int i = 0; i < ints.length(); i++) {
            if (ints.charAt(i) == toCheck) {
                charCount++;
            }
        }
        int[] dest = new int[charCount + 1];

        String num = "";
        for (int i = 0; i < ints.length(); i++) {
            unique = ints.charAt(i);
            if (unique == toCheck) {
                // A separator ends the current number; the number after the last ':' is stored
                // after the loop.
                dest[index++] = Integer.parseInt(num);
                num = "";
            } else {
                num += unique;
            }
        }
        dest[index] = Integer.parseInt(num);
        return dest;
    }

    // =============================== SLOTS =================================

    final void updateSlots() {
        // Spawning waits while shakeActive is set after a grenade.
        if (!shakeActive) {
            trySpawn();
        }
        for (int i = 0; i < slotState.length; i++) {
            if (slotState[i] == 0) {
                updateSlot(i);

            } else if (slotState[i] == 2) {
                // vehicle pickup
                slotTimer[i] += this.getElapsedTime();

                // A vehicle pickup has no animation to wait on; it leaves once enemyTimeout has
                // passed.
                if (slotTimer[i] > enemyTimeout) {
                    clearSlot(i);
                }

            } else if (slotState[i] == 3) {
                // medkit
                slotTimer[i] += this.getElapsedTime();

                // The pickup flow is start, then hold with the timer reset, then fade once
                // enemyTimeout passes, then free. After a pickup, the end group frees the slot
                // when it finishes.
                if(slotKind[i] == medAnimStart && slotReady[i]){
                    setSlotType(i, medAnimHold);
                    slotTimer[i] = 0;
                }else if(slotKind[i] == medAnimHold){
                    if(slotTimer[i] > enemyTimeout)
                        setSlotType(i, medAnimFade);
                }else if(slotKind[i] == medAnimFade && slotReady[i]){
                    clearSlot(i);
                }else if(slotKind[i] == medAnimEnd && slotReady[i]){
                    clearSlot(i);
                }

            } else if (slotState[i] == 4) {
                // grenade
                slotTimer[i] += this.getElapsedTime();

                if(slotKind[i] == nadeAnimStart && slotReady[i]){
                    setSlotType(i, nadeAnimHold);
                    slotTimer[i] = 0;
                }else if(slotKind[i] == nadeAnimHold){
                    if(slotTimer[i] > enemyTimeout)
                        setSlotType(i, nadeAnimFade);
                }else if(slotKind[i] == nadeAnimFade && slotReady[i]){
                    clearSlot(i);
                }else if(slotKind[i] == nadeAnimEnd && slotReady[i]){
                    clearSlot(i);
                }
            }
        }
    }

    /**
     * Moves an enemy through idle, waiting loop, attack, first and free, or from hit to free. Each
     * step waits for slotReady from drawGame, except the loop's timer check.
     */
    final void updateSlot(int slot) {
        byte type = slotAnim[slot];

        if (slotKind[slot] == typeAnims[type][ANIM_IDLE] && slotReady[slot]) {  // appeared, start waiting
            setSlotType(slot, typeAnims[type][ANIM_LOOP]);
        } else if (slotKind[slot] == typeAnims[type][ANIM_LOOP]) {
            // Only the waiting loop counts time, and slotTimer is reset only at spawn.
            slotTimer[slot] += this.getElapsedTime();

            if (slotTimer[slot] >= spawnDelay) { // waited long enough, attack
                setSlotType(slot, typeAnims[type][ANIM_DONE]);

                // No damage in devMode, with a zero spawnDelay, or from types named with the "NRF"
                // prefix. In the vehicle, vehicleHp takes the damage.
                if (!devMode && spawnDelay > 0 && !typeNames[type].startsWith("NRF")) {
                    if (vehicleMode == 0) {
                        hp--;
                    } else {
                        vehicleHp--;
                    }
                }
            } else if (slotReady[slot]) {
                // The wait animation replays each time it finishes, until the delay is reached.
                setSlotType(slot, typeAnims[type][ANIM_LOOP]);
            }
        } else if (slotKind[slot] == typeAnims[type][ANIM_DONE] && slotReady[slot]) {
            setSlotType(slot, typeAnims[type][ANIM_FIRST]);
        } else if (slotKind[slot] == typeAnims[type][ANIM_FIRST] && slotReady[slot]) {
            clearSlot(slot);
        } else if (slotKind[slot] == typeAnims[type][ANIM_HIT] && slotReady[slot]) {
            clearSlot(slot);
        }
    }

    /**
     * slotKind -1 marks no animation. drawGame reads slotKind only for states 0, 3 and 4, so the
     * free slot is never indexed with it.
     */
    final void clearSlot(int clearIndex) {
        slotState[clearIndex] = 1;
        slotKind[clearIndex] = -1;
        // activeCount must match the number of slots that are neither free nor blocked, because
        // trySpawn derives the free count from it.
        activeCount--;
    }

    /*
     * Bobs the player sprite and, when the cursor's cell holds nothing to shoot,
     * moves the cursor to the lowest occupied cell of its column.
     */
    final void updateSelection() {
        // Three 1-pixel steps down, then three up, one every 100 ms: a 600 ms cycle that ends
        // where it began.
        if (System.currentTimeMillis() - lastAnimTime > 100) {
            lastAnimTime = System.currentTimeMillis();
            if (playerAnimPhase < 3) {
                playerY++;
                playerAnimPhase++;
            } else if (playerAnimPhase < 6) {
                playerY--;
                playerAnimPhase++;
                if (playerAnimPhase >= 6) {
                    playerAnimPhase = 0;
                }
            }
        }

        // The grid is 5 columns by 3 rows stored row by row, so a cell's index is column + row *
        // 5; column 3 of row 1 is 3 + 1 * 5 = 8.
        int index = selCol + (selRow * 5);

        // The cursor moves when its cell is free, blocked or holds an enemy already hit.
        if (slotState[index] == 1 || slotState[index] == 5 || (slotState[index] == 0 && slotKind[index] == typeAnims[slotAnim[index]][ANIM_HIT])) {
            byte row = 0;
            // With no target in the column, the cursor rests on the bottom row.
            selRow = 2;
            // Walks the column top to bottom and every match overwrites selRow, so the last match,
            // the lowest one, wins. With targets in rows 0 and 1 the cursor lands on row 1.
            for (int i = selCol; i < 15; i += 5) {
                if (slotState[i] == 1 || slotState[i] == 5) {
                } else if (slotState[i] == 0) {
                    if (slotKind[i] != typeAnims[slotAnim[i]][ANIM_HIT]) {
                        selRow = row;
                    }
                } else {
                    // Vehicle, medkit and grenade pickups count as targets too.
                    selRow = row;
                }
                row++;
            }
        }
    }

    /**
     * Clamps the frame to 0 to 4, the five player images. Negative steps turn left and others turn
     * right.
     */
    final void adjustPlayerFrame(int param) {
        if (param < 0) {
            playerFrame--;
            if (playerFrame < 0) {
                playerFrame = 0;
            }
        } else {
            playerFrame++;
            if (playerFrame > 4) {
                playerFrame = 4;
            }
        }
    }

    final void moveCursor(byte dir) {
        // Ignored outside play, and each direction is clamped to the 5x3 grid.
        if (state != 0) return;
        switch (dir) {
            case 0:
                selRow--;
                if (selRow < 0) selRow = 0;
                break;
            case 1:
                selRow++;
                if (selRow > 2) selRow = 2;
                break;
            case 2:
                selCol--;
                if (selCol < 0) selCol = 0;
                break;
            case 3:
                selCol++;
                if (selCol > 4) selCol = 4;
                break;
            default:
                break;
        }
    }

    final void startRound() {
        level++;
        // Unused seconds carry over: with 60 per round and 15 left, round two starts at 75.
        if(level > 0)
            roundTime += roundDuration;

        if (nextBgImage != null) {
            bgImage = nextBgImage;
            // The new background is placed so its right edge meets screenWidth - sideMargin.
            // bgOverflow is how far it is wider than the screen.
            bgX = GameView.screenWidth - bgImage.getWidth() - sideMargin;
            bgOverflow = nextBgImage.getWidth() - GameView.screenWidth;
            nextBgImage = null;
            System.gc();
        }

        // Each round spawns the count in register 24 and adds it to the shared total. Register 34
        // gives the attack delay.
        enemiesLeft = loader.getIntRegister(24);
        MainGame.enemyTotal+=enemiesLeft;
        spawnDelay = (loader.getIntRegister(34));

        // Everything left from the last round is cleared, with no hit effects.
        for (int i = 0; i < slotState.length; i++) slotState[i] = 1;

        for(int i = 0; i < slotFlash.length; i++) slotFlash[i] = maxFlashFrame;

        // enemy type names per slot, 15 per level
        String[] cache = (String[]) loader.getObjectRegister(41);
        blockedCount = 0;
        for (int i = 0; i < 15; i++) {
            // Level n reads names 15n to 15n + 14, so level 1 uses 15 to 29. A name with no type
            // blocks its slot, which never spawns and is left out of freeCount.
            slotType[i] = findTypeIndex(cache[i + (level * 15)]);

            if (slotType[i] < 0) {
                slotState[i] = 5;
                blockedCount++;
            }

        }

        // The cursor and player frame go back to the bottom centre.
        activeCount = 0;
        selCol = 2;
        selRow = 2;
        playerFrame = 2;
    }

    final void trySpawn() {
        spawnTick += this.getElapsedTime();

        // try every 200ms
        if(spawnTick < 200) return;
        spawnTick = 0;

        // randomRange(1, 100) < 50 holds for 49 of the 100 values, so a spawn happens on about
        // half of the 200 ms ticks. It is tried only while fewer than maxActive slots are busy, a
        // slot is free and enemies remain.
        int freeCount = 15 - activeCount - blockedCount;
        if (activeCount < maxActive && freeCount > 0 && enemiesLeft > 0 && randomRange(1, 100) < 50) {
            int specialSpawn = 0;
            // spawnIndex counts plain enemies spawned so far. Spawn numbers start at 1, so the
            // first enemy is never special. Every matching row is used up, and the last one's kind
            // wins.
            for(int i = 0; i < spawnTotal; i++){
                if(spawnTable[i][0] == spawnIndex){
                    spawnTable[i][0] = -1;
                    specialSpawn = spawnTable[i][1];
                }
            }

            // pick one of the free slots at random
            int position = randomRange(0, freeCount - 1);
            int freeIndex = -1;
            for (int i = 0; i < slotState.length; i++) {
                if (slotState[i] == 1) {
                    freeIndex++;
                    if (freeIndex == position) {
                        // The timer, frame, clock and ready flag restart for the new occupant.
                        slotTimer[i] = 0;
                        slotFrame[i] = 0;
                        slotStart[i] = System.currentTimeMillis();
                        slotReady[i] = false;
                        activeCount++;

                        switch(specialSpawn){
                            case 1: // vehicle
                                // The vehicle pickup is drawn as an icon; its animation fields are
                                // not read while its state is 2.
                                slotState[i] = 2;
                                slotAnim[i] = 2;
                                slotKind[i] = 0;
                            break;
                            case 2: // meds
                                slotState[i] = 3;
                                slotAnim[i] = (byte) 3;
                                slotKind[i] = medAnimStart;
                                break;
                            case 3: // nade
                                slotState[i] = 4;
                                slotAnim[i] = 4;
                                slotKind[i] = nadeAnimStart;
                            break;
                            default:
                                // Only plain enemies use the slot's level type, lower enemiesLeft
                                // and advance spawnIndex. Pickups use neither.
                                slotState[i] = 0;
                                slotAnim[i] = slotType[i];
                                slotKind[i] = typeAnims[slotType[i]][ANIM_IDLE];
                                enemiesLeft--;
                                spawnIndex++;
                                break;

                        }

                        break;
                    }
                }
            }
        }
    }

    final void addType(String name, byte[] vals) {
        //ids
        byte[] newIds = new byte[typeCount + 1];
        int i = 0;
        for (i = 0; i < typeCount; i++) {
            newIds[i] = typeIds[i];
        }
        // After the copy loop, i equals typeCount, so the new id is the new index.
        newIds[typeCount] = (byte) i;
        typeIds = newIds;

        //names
        String[] newNames = new String[typeCount + 1];
        for (i = 0; i < typeCount; i++) {
            newNames[i] = typeNames[i];
        }
        newNames[typeCount] = name;
        typeNames = newNames;

        //animations
        byte[][] newAnims = new byte[typeCount + 1][];
        for (i = 0; i < typeCount; i++) {
            newAnims[i] = typeAnims[i];
        }
        newAnims[typeCount] = vals;
        typeAnims = newAnims;

        typeCount++;
    }

    final byte findTypeIndex(String find) {
        // Linear search for the first type with this exact name; -1 means no type matches.
        for (byte i = 0; i < typeNames.length; i++) {
            if (typeNames[i].equals(find)) return i;
        }
        return -1;
    }

    // =============================== DRAW =================================

    final void drawGame(Graphics g) {
        // renderLevel 0 blanks the screen. Until loading ends, only the origin and clip are reset.
        if (this.renderLevel == 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            return;
        }

        this.setOrigin(0, 0);
        this.setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);

        if(!loaded) return;

        g.setColor(0x000000);
        g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);

        int bgPosx = this.bgX;

        g.drawImage(bgImage, bgPosx, bgY, Graphics.LEFT | Graphics.TOP);

        // renderLevel 1 stops after the background; the default 11 draws everything.
        if(this.renderLevel == 1) return;

        // while scrolling, the next background follows the current one
        if(state == 2 && nextBgImage != null) {
            // During the scroll, the next background is drawn right after the current one's right
            // edge.
            g.drawImage(nextBgImage, bgImage.getWidth() + bgX, bgY, Graphics.LEFT | Graphics.TOP);
        }

        // background effect animations
        if(bgFxCount > 0 && state != 10) {
            for (int i = 0; i < fxTimers.length; i++) {
                // Effect frames are stepped here, in drawing, once their delay has passed. They
                // wrap to frame 0 after the last.
                int time = (int) System.currentTimeMillis() - fxTimers[i][fxTime];

                if (time > fxTimers[i][fxDelay]) {
                    fxTimers[i][fxTime] = (int) System.currentTimeMillis();

                    if (fxTimers[i][fxFrameIndex] < bgFxImages[fxTimers[i][fxSet]].length - 1) {
                        fxTimers[i][fxFrameIndex]++;
                    } else {
                        fxTimers[i][fxFrameIndex] = 0;
                    }
                }

                if (bgFxImages[fxTimers[i][fxSet]][fxTimers[i][fxFrameIndex]] != null) {
                    for (int j = 0; j < fxPlacements.length; j++) {

                        if(state == 2){
                            // effects of the current level
                            if (fxPlacements[j][fxLevel] == level && fxPlacements[j][fxRow] == i) {
                                g.drawImage(bgFxImages[fxTimers[i][fxSet]][fxTimers[i][fxFrameIndex]], fxPlacements[j][fxX]+(this.bgX + bgOverflow) -bgOverflow, fxPlacements[j][fxY], Graphics.LEFT | Graphics.TOP);
                            }

                            // effects of the next level
                            if (fxPlacements[j][fxLevel] == level + 1 && fxPlacements[j][fxRow] == i) {
                                g.drawImage(bgFxImages[fxTimers[i][fxSet]][fxTimers[i][fxFrameIndex]], fxPlacements[j][fxX]+(bgImage.getWidth()+ (bgOverflow + this.bgX)) -bgOverflow, fxPlacements[j][fxY], Graphics.LEFT | Graphics.TOP);

                            }
                        }else {
                            // Outside the scroll, effects sit at x - bgOverflow. After startRound,
                            // bgX equals -bgOverflow when sideMargin is 0, so this matches where
                            // they stood at the scroll's end.
                            if ((fxPlacements[j][fxLevel] == level || (level == -1 && fxPlacements[j][fxLevel] == 0)) && fxPlacements[j][fxRow] == i) {
                                g.drawImage(bgFxImages[fxTimers[i][fxSet]][fxTimers[i][fxFrameIndex]], fxPlacements[j][fxX] - bgOverflow, fxPlacements[j][fxY], Graphics.LEFT | Graphics.TOP);
                            }
                        }

                    }
                }
            }
        }


        // Side strips are drawn over the background and its effects.
        if (this.sideMargin > 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, this.sideMargin, GameView.screenHeight);
            g.fillRect(GameView.screenWidth - this.sideMargin, 0, this.sideMargin, GameView.screenHeight);
        }

        // slots
        int col = -1;
        int row = 0;
        for (int i = 0; i < slotState.length; i++) {
            // Walks columns within rows, matching the index order: slot 7 is column 2, row 1.
            if (++col >= 5) {
                row++;
                col = 0;
            }

            // Advances at most one frame per paint once the group's delay has passed. The last
            // frame, or a one-frame group, sets slotReady, which the slot updates wait for.
            if (slotState[i] == 0 || slotState[i] == 3 || slotState[i] == 4) {
                int thisAnim = animFrames[slotKind[i]].length;
                if (slotFrame[i] < thisAnim - 1 && thisAnim > 1) {
                    if (System.currentTimeMillis() - slotStart[i] >= animFrameDelays[slotKind[i]]) {
                        slotFrame[i]++;
                        slotStart[i] = System.currentTimeMillis();
                    }
                } else {
                    slotReady[i] = true;
                }
            }

            // All slots step their hit effect together. flashTimer is reset only after the loop.
            if(flashTimer > 150 && slotFlash[i] < maxFlashFrame)
                slotFlash[i]++;

            if (slotState[i] != 0 && slotState[i] != 3 && slotState[i] != 4) {
                if (slotState[i] == 2) {
                    // The icon sits (32 >>> 1) - 12 = 4 pixels into the cell and bobs down by
                    // iconFrame, 0 to 5 pixels.
                    g.drawImage(pickupVehicleImage, colX[col] +((cellWidth>>>1) - 12), rowY[row] + iconFrame, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                // The group gives the image set through animGroupIds, and animFrames maps
                // slotFrame to the image index.
                g.drawImage(animImages[animGroupIds[slotKind[i]]][animFrames[slotKind[i]][slotFrame[i]]], colX[col], rowY[row], Graphics.LEFT | Graphics.TOP);
            }

            // The hit effect is drawn over the cell outside loading and waiting.
            if ((state != 5 && state != 10) && exImages != null && slotFlash[i] < maxFlashFrame && slotFlash[i] >= 0) {
                g.drawImage(exImages[slotFlash[i]], colX[col]+hitIconOffset, rowY[row], Graphics.LEFT | Graphics.TOP);
            }
        }
        if (flashTimer > 150) {
            flashTimer = 0;
        }

        // cursor
        if (state == 0) {
            // The cursor image shows whether the player is on foot or in the vehicle.
            if(vehicleMode == 0)
                g.drawImage(cursorImage1, colX[selCol], rowY[selRow], Graphics.LEFT | Graphics.TOP);
                else
                g.drawImage(cursorImage2, colX[selCol], rowY[selRow], Graphics.LEFT | Graphics.TOP);
        }

        // player
        if(vehicleMode == 0 || state == 8 || state == 9)
            if(playerImages != null)
                g.drawImage(playerImages[playerFrame], playerX, playerY, Graphics.LEFT | Graphics.TOP);

        // vehicle
        if(vehicleMode == 1 || state == 8 || state == 9){
            if(vehicleImages[0] != null && vehicleSlots[0][1] < GameView.screenHeight)
                g.drawImage(vehicleImages[0], vehicleSlots[0][0], vehicleSlots[0][1],  Graphics.LEFT | Graphics.TOP);
            if(vehicleImages[1] != null && vehicleSlots[1][1] < GameView.screenHeight)
                g.drawImage(vehicleImages[1], vehicleSlots[1][0], vehicleSlots[1][1],  Graphics.LEFT | Graphics.TOP);
            if(vehicleImages[2] != null && vehicleSlots[2][1] < GameView.screenHeight)
                g.drawImage(vehicleImages[2], vehicleSlots[2][0], vehicleSlots[2][1],  Graphics.LEFT | Graphics.TOP);
        }

        // status bar
        if (bottomMargin > 0) {
            g.setColor(0x000000);
            g.fillRect(0, GameView.screenHeight - bottomMargin, GameView.screenWidth, bottomMargin);
        }
        g.drawImage(healthIcon, hudX, hudY, Graphics.LEFT | Graphics.TOP);
        if(vehicleMode == 0) {
            g.drawImage(grenadeIcon, this.ammoX, this.ammoY, Graphics.LEFT | Graphics.TOP);
        } else
            if(vehicleMode == 1){
                g.drawImage(ammoIcon, this.ammoX, this.ammoY, Graphics.LEFT | Graphics.TOP);
            }


        if(timerImage != null){
            g.drawImage(timerImage, GameView.halfScreenWidth - (timerImage.getWidth()>>>1), 0, Graphics.LEFT | Graphics.TOP);
        }

        if(this.confirmButtonImage != null){
            g.drawImage(confirmButtonImage, 0, GameView.screenHeight-confirmButtonImage.getHeight(), Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(0xFFFFFF);
        // Counts are drawn 24 pixels right of the health icon and right of the ammo icon, taken
        // from the vehicle while vehicleMode is 1.
        if(vehicleMode == 0) {
            g.drawString(""+hp, this.hudX+24, this.hudY, Graphics.LEFT | Graphics.TOP);
            g.drawString(""+grenadeAmmo, this.ammoX+grenadeIcon.getWidth(), this.ammoY, Graphics.LEFT | Graphics.TOP);
        }else if(vehicleMode == 1) {
            g.drawString(""+vehicleHp, this.hudX+24, this.hudY, Graphics.LEFT | Graphics.TOP);
            g.drawString(""+this.vehicleAmmo, this.ammoX+ammoIcon.getWidth(), this.ammoY, Graphics.LEFT | Graphics.TOP);
        }

        // transition bar with message
        if (this.transitionPhase != 0) {
            // A half-transparent blue bar, alpha 0x7F, 2 * transitionSize high and centred on the
            // screen, with blue lines on its edges.
            drawTint(g, 0x7F0000FF, 0, GameView.halfScreenHeight - this.transitionSize, GameView.screenWidth, (this.transitionSize + this.transitionSize));
            g.setColor(0x33CCFF);
            g.drawLine(0, GameView.halfScreenHeight - this.transitionSize, GameView.screenWidth, GameView.halfScreenHeight - this.transitionSize);
            g.drawLine(0, GameView.halfScreenHeight + this.transitionSize, GameView.screenWidth, GameView.halfScreenHeight + this.transitionSize);

            if(transitionPhase == 3) {
                if(grenadeEffectImage != null){
                    // animated 32x32 icon strip
                    if (System.currentTimeMillis() - effectTime > 100) {
                        effectFrame++;
                        if (effectFrame >= effectFrameCount)
                            effectFrame = 0;
                        effectTime = System.currentTimeMillis();
                    }

                    int initPos = GameView.halfScreenHeight - (grenadeEffectImage.getHeight() >>> 1);

                    // The clip shows one 32x32 window at x 10, and the strip shifts left 32 pixels
                    // per frame. Frame 2 draws the strip at x 10 - 64 = -54.
                    g.setClip(10, initPos, 32, 32);
                    g.drawImage(grenadeEffectImage, 10 - (effectFrame * 32), initPos, Graphics.LEFT | Graphics.TOP);
                }
                if (transitionText != null) {
                    g.setColor(0xFFFFFF);
                    this.setContainerSize(0, 0, GameView.screenWidth, GameView.screenHeight);
                    // The text starts at x 52, right of the icon window.
                    this.drawString(transitionText, 52, GameView.halfScreenHeight, Graphics.LEFT | Graphics.VCENTER, 1);
                }
            }
        }


        // round timer, centered by digit count
        if (this.scoreX == GameView.halfScreenWidth) {
            // cell is half the digits' width at 12 pixels each. The value 75 has two digits, so it
            // starts 12 pixels left of centre.
            int cell = 6;
            if (roundTime >= 10) {
                cell = 12;
            }
            if (roundTime >= 100) {
                cell = 18;
            }

            // Negative time is clamped here, which also changes roundTime itself.
            if (roundTime < 0) {
                roundTime = 0;
            }

            drawNumber(g, Integer.toString(this.roundTime), GameView.halfScreenWidth - cell, this.scoreY);
        } else {
            drawNumber(g, Integer.toString(this.roundTime), this.scoreX, this.scoreY);
        }

        // shakeTimer grows in tick; after 1000 ms spawning may resume.
        if (shakeActive) {
            if (shakeTimer > 1000) {
                shakeTimer = 0;
                shakeActive = false;
            }
        }
    }

    //returns new set index
    final byte addAnimGroup(String anim, int[] frames, long delay) {
        // Finds the image set by name and takes the first match. An unknown name returns -1 and
        // adds nothing.
        byte imgID = 0;
        int i;
        for (i = 0; i < animNames.length; i++) {
            if (animNames[i].equals(anim)) {
                imgID = (byte) i;
                break;
            }
        }
        if (i >= animNames.length){
            return -1;
        }

        // Each of the three arrays grows by one. The starting arrays have length 1 while
        // animTypeCount is 0, so the first call copies one dummy entry and overwrites it.
        byte[] newGroupIds = new byte[animTypeCount + 1];
        System.arraycopy(animGroupIds, 0, newGroupIds, 0, animGroupIds.length);
        newGroupIds[animTypeCount] = imgID;
        animGroupIds = newGroupIds;

        int[][] newFrames = new int[animTypeCount + 1][];
        System.arraycopy(animFrames, 0, newFrames, 0, animFrames.length);
        newFrames[animTypeCount] = frames;
        animFrames = newFrames;

        long[] newDelays = new long[animTypeCount + 1];
        System.arraycopy(animFrameDelays, 0, newDelays, 0, animFrameDelays.length);
        newDelays[animTypeCount] = delay;
        animFrameDelays = newDelays;

        // Returns the new group's index, then counts it.
        return animTypeCount++;
    }

    //adding animation images
    //returns -1 on error
    final byte addAnimFrames(String anim, int imgCount, Image[] allImages, int offset) {
        try{
            Image[] newImages = new Image[imgCount];

            for (int i = 0; i < imgCount; i++) {
                // A null allImages loads "anim0", "anim1" and so on from the world images.
                // Otherwise it takes imgCount images starting at offset.
                if(allImages == null)
                    newImages[i] = loadWorldImage(anim + i);
                else
                    newImages[i] = allImages[i + offset];
            }
            // The set is appended whether or not its name already exists. addAnimGroup will still
            // use the first set with that name.
            if (this.animImages == null) {
                this.animImages = new Image[1][];
                this.animImages[0] = newImages;
                this.animNames = new String[1];
                this.animNames[0] = anim;
                return 0;
            } else {
                Image[][] newAnimImages = new Image[this.animImages.length + 1][];
                for (int i = 0; i < this.animImages.length; i++) {
                    newAnimImages[i] = this.animImages[i];
                }
                newAnimImages[this.animImages.length] = newImages;
                this.animImages = newAnimImages;

                String[] newAnimNames = new String[this.animNames.length + 1];
                for (int i = 0; i < this.animNames.length; i++) {
                    newAnimNames[i] = this.animNames[i];
                }
                newAnimNames[this.animNames.length] = anim;
                this.animNames = newAnimNames;
                // Returns the new set's index. Any exception, such as a slice past the array's
                // end, returns -1 instead.
                return (byte) (this.animImages.length - 1);
            }
        }catch(Exception ex){
            System.out.println("addAnimationImg :"+ex);
            return -1;
        }
    }

    //loads the frames of all enemy types
    final Image[] loadEnemyImages() throws IOException{

        Image[] ret = null;
        ByteArrayInputStream bais;
        DataInputStream dis;
        byte[] imageBytes;

        bais = new ByteArrayInputStream((byte[]) this.loader.getObjectRegister(60));
        dis = new DataInputStream(bais);

        String[] typeData = (String[]) loader.getObjectRegister(62);
        // The total is the sum of every type's frame count. With counts 6 and 4, ten images are
        // read.
        int typeCount = (typeData.length / 8);
        int index = 0;
        int imgTotal = 0;

        for (int i = 0; i < typeCount; i++) {
            imgTotal += Integer.parseInt(typeData[index + 1]);
            index += 8;
        }

        ret = new Image[imgTotal];

        for (int i = 0; i < ret.length; i++) {
            imageBytes = new byte[dis.readShort()];
            dis.read(imageBytes);
            // Each image in register 60 is a short length followed by its bytes. An exception here
            // goes on to queueLevel's catch.
            ret[i] = Image.createImage(imageBytes, 0, imageBytes.length);
        }

        dis.close();

        return ret;
    }

    // restarts a slot with the given animation group
    final void setSlotType(int idx, byte type) {
        // Restarting at frame 0 and clearing slotReady makes the slot updates wait until the new
        // group has played through.
        slotKind[idx] = type;
        slotFrame[idx] = 0;
        slotStart[idx] = System.currentTimeMillis();
        slotReady[idx] = false;
    }

    // random number in [start, end]
    final int randomRange(int start, int end) {
        // Takes the absolute value modulo the range size, then shifts. For (1, 100) the remainder
        // is 0 to 99 and the result 1 to 100.
        int num = this.random.nextInt();

        if (num < 0) num = -1 * num;
        num %= (end - start) + 1;
        num += start;

        return num;
    }

    // draws the digits of input from a 12x9 digit strip
    final void drawNumber(Graphics g, String input, int startX, int startY) {
        // The digit strip is loaded on first use, and a failed load is swallowed.
        if(digitImage == null){
            try {
                digitImage = loadWorldImage("num2");
            }catch(Exception ex) {

            }
        }

        for(int i = 0; i < input.length(); i++) {
            // Subtracting '0' gives the digit. Any other character is skipped but still takes its
            // 12-pixel place.
            int digit = input.charAt(i) - 48;
            if(digit >= 0 && digit <= 9) {
                int cellX = startX + (i * 12);
                // The clip shows one 12x9 cell, and the strip shifts left 12 pixels per digit.
                // Digit 7 at x 100 draws the strip at x 16.
                g.setClip(cellX, startY, 12, 9);
                g.drawImage(digitImage, cellX - (digit * 12), startY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /** Plays queued music and runs the loader while in the loading state. */
    protected final void onShown() {
        if (musicPending) {
            // Pending music starts here, outside update, and bit 4 set by queueMusic is then
            // cleared.
            if (pendingMusic != null) playMusic(pendingMusic);
            musicPending = false;
            setFlags(getFlags() & ~4);
        }
        // All loader steps run inside this one call, blocking for their sleeps. Both success and
        // failure set loadStep to 100 and end the loop.
        if(state==5){
            while(loadStep<100){
                queueLevel();
            }
        }
    }

    // queues music to be played if sound is on
    final void queueMusic(String name) {
        // Music is queued only when flag 2 is set, and plays on the next onShown. Otherwise any
        // earlier queued tune is dropped.
        if(MainGame.hasFlag(loader, (byte) 2)){
            musicPending = true;
            pendingMusic = name;
            setFlags(getFlags() | 4);
            return;
        }
        musicPending = false;
        pendingMusic = null;
    }

    final void releaseImages() {
        // Drops this scene's references before leaving. Images put in the shared pool by
        // loadWorldImage stay reachable through it.
        vehicleImages = null;
        pickupVehicleImage = null;
        timerImage = null;

        bgImage = null;
        nextBgImage = null;
        playerImages = null;

        cursorImage1 = null;cursorImage2 = null;
        animImages = null;
        grenadeEffectImage = null;
        bgFxImages = null;
        grenadeIcon = null;
        ammoIcon = null;
        exImages = null;

        digitImage = null;
        yesImage = null;
        backImage = null;
        System.gc();
    }

    private void saveSwData() {
        // Saves the "SWData" script with a fixed array, after the images are released, on both
        // ways out of the scene.
        this.saveScript("SWData", 1, new int[]{12, -1, 69, 1, 70, 1, 24, 3, 1, 1, 2, 1, 3, 1, 4, 1});
    }

    // loads an image from /worldImg/, cached in the shared image pool
    private Image loadWorldImage(String name) {
        Image image = null;

        // The pool is keyed by name. On a miss the PNG under /worldImg/ is loaded and stored, and
        // a failed load leaves image null.
        if((image = (Image) MainGame.imagePool.get(name)) == null) {
            try {
                image = Image.createImage("/worldImg/" + name + ".png");
            } catch (IOException e) {
            }
            MainGame.imagePool.put(name, image);
        }

        return image;
    }

    public final void resume(){
        // Coming back to a round, or to a message that sets the next state itself, opens the pause
        // menu, which goes on in state 0. Loading, scrolls, round starts, the vehicle entry, the
        // results and the load error go on where they were.
        if (state == 0 || state == 7 || state == 9 || state == 10 || state == 12) this.state = 4;
    }
}
