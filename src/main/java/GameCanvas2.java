/*
 * Drives the in-level screen of an action game: it builds a stage from rows of spawn commands,
 * steps each actor once per tick, resolves contacts, and paints the scene with HUD, dialog,
 * game-over and continue overlays. GameCanvas.screenParam picks the mode in init, update and draw.
 * Actors live in TileMap groups (2 items, 3 player, 4 player hitboxes, 5 enemies, 6 enemy shots, 7
 * what collideGroup scans, 8 trails, 9 effects), updated in a fixed order each tick. applyAction
 * sets velocities from actionTable, and applyAnim steps frames and chains actions from animTable.
 * Lives, score and level persist through GameCanvas progress slots.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are handed to setFixedPos as pixels shifted left by 6, and chaseTarget sets velX
 * straight from a fixedX difference, so all velocities here are in those 1/64-pixel units. Facing
 * takes the values 2 and 6: every velocity choice pairs 2 with a positive velX and 6 with a
 * negative one, and turn(2) is the call used to swap between them.
 */
public final class GameCanvas2 implements GameScreen {
    /**
     * Holds the templates every spawn copies, the actor groups, the camera and the tile grid;
     * update, draw and all spawn helpers go through it, and modes 2 and 3 reset it before
     * reloading.
     */
    public TileMap stage;
    /**
     * Rows recorded by spawnFromCommand during a stage, written into slot 0; loadLevel replaces it
     * with an empty array before each stage is spawned.
     */
    public short[][] commandQueue;
    /**
     * The actor driven by input, taken from groups[3][0] at load. After a death it still points at
     * the removed actor until the death effect ends and spawnAt(0) assigns the new one.
     */
    public Actor player;
    /**
     * Images 0–9 of gameImage.pak; drawHud picks one by the lives count, which updateMilestones
     * keeps at 9 or less.
     */
    public ImageSet digitImages;
    /**
     * Images 10–19, the glyphs drawHud passes to DataUtil.drawNumber for the score.
     */
    public ImageSet scoreFont;
    /**
     * Images 20–30: drawHud lays out 5–10 as six slots and draws 0–4 over them as letters are
     * collected.
     */
    public ImageSet iconImages;
    /**
     * Images 31–34 forming the HUD panel; their widths and heights position every other HUD
     * element.
     */
    public ImageSet hudImages;
    /**
     * Images 35–41, the seven glyphs of the stage label that draw shows before play.
     */
    public ImageSet effectImages;
    /**
     * Thirteen gameOver.pak images loaded by init mode 6; draw shows image min(reviveTimer, 9) and
     * image 10, and images 11 and 12 become the confirm and cancel key items.
     */
    public ImageSet gameOverImages;
    /**
     * Images 42–44 for the menu, pause and resume key items; every add…Key helper reads it, so it
     * must have been loaded by loadLevel(false) before any of them runs.
     */
    public ImageSet skillImages;
    /**
     * title.pak images 0–2 for mode 8: image 0 is drawn at the four corners, image 1 along the
     * four sides and image 2 across the whole view.
     */
    public ImageSet titleTiles;
    /**
     * talk.pak images 0–5 for mode 4: image 1 sets the box size and the corners, image 0 fills the
     * sides, and images 2–5 are the speaker pictures.
     */
    public ImageSet dialogImages;
    /**
     * viewX and viewY stay 0 while viewW and viewH take the screen size when the class
     * initialises; outOfBounds uses viewX as the left bound of the world.
     */
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewW = GameCanvas.screenWidth;
    public static int viewH = GameCanvas.screenHeight;
    /**
     * Pixel position of the player placed from the stage rows; spawnAt(0) shifts it by 6 bits to
     * respawn the player there after a death.
     */
    private int startX;
    private int startY;
    /**
     * Text box of mode 8, as wide as the screen less two corner-tile widths.
     */
    public MessageBox titleMenu;
    public MessageBox dialogBox;
    /**
     * talk.pak text index for mode 4, taken from data[4] of a type-36 command row.
     */
    public short pendingSkill;
    /**
     * Position in dialogLines just past the pair last shown: that pair's speaker code sits at
     * dialogPos - 2 and its text at dialogPos - 1.
     */
    public short dialogPos;
    /**
     * talk.pak text split at newlines into alternating speaker-code and text lines.
     */
    public String[] dialogLines;
    /**
     * Full-screen box of mode 5 holding talk.pak entry 6; when its update returns true, update
     * opens screen 2.
     */
    public MessageBox talkBox;

    /**
     * Step of the current level, counted from 1. The stage loaded is levelIndex * 7 + stepInLevel
     * and numbers above 20 end the campaign, so level 1 step 3 loads stage 10 and level 2 step 6
     * loads stage 20, the last.
     */
    private int stepInLevel = 1;

    /**
     * Level read from progress slot 0 by loadLevel; saveProgress writes it back.
     */
    private int levelIndex = 0;

    /**
     * Consecutive quiet ticks counted by updateLevelFlow; the exit starts when it reaches 15.
     */
    private int idleTicks;

    /**
     * Movement data indexed [actor type][action] and read by applyAction. Word 0 is a bit set: 1
     * turns toward the input direction, 2 sets velX to the next word times that direction, 8
     * instead sets it to the next word signed by facing, and 4 sets velY to the word after.
     * Example: player action 1 {3, 192} turns and sets velX to 192 times the direction; an enemy
     * row {12, 192, -704} sets velX to ±192 by facing and velY to -704. A type and action whose
     * row is null cannot be passed to applyAction.
     */
    public int[][][] actionTable = {
            {
                    { 3, 0 },
                    { 3, 192 },
                    { 7, 0, -704 },
                    { 1 },
                    { 1 },
                    { 7, 0, 0 },
                    { 7, 0, 0 },
                    { 6, 0, 0 },
                    { 6, 0, 0 },
                    { 6, 0, 0 },
                    { 7, 0, 0 },
                    { 6, 0, 0 },
                    { 3, 0 },
                    { 3, 384 },
                    { 6, 0, 0 },
                    { 6, 0, 0 },
                    { 6, 0, 0 },
                    { 1 },
                    { 5, -704 },
                    { 1 },
                    { 7, 0, 0 },
                    { 6, 0, 0 },
                    { 6, 0, 0 }
            }, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][]) null,
            {
                    { 8, 0 },
                    { 12, 192, 0 },
                    { 12, 0, -704 },
                    { 12, -192, -704 },
                    { 12, 192, -704 },
                    { 12, 192, -1408 },
                    { 8, 0 },
                    { 8, 0 },
                    { 12, 0, 0 },
                    { 12, 0, -704 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    (int[]) null,
                    (int[]) null,
                    (int[]) null,
                    { 12, 0, 0 }
            },
            {
                    { 8, 0 },
                    { 12, 384, 0 },
                    { 12, 0, -768 },
                    { 12, -384, -768 },
                    { 12, 384, -768 },
                    { 12, 384, -1536 },
                    { 8, 0 },
                    { 8, 0 },
                    { 12, 0, 0 },
                    { 12, 0, -768 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 8, 0 },
                    (int[]) null,
                    (int[]) null,
                    (int[]) null,
                    { 12, 0, 0 }
            },
            {
                    { 8, 0 },
                    { 12, 256, 0 },
                    { 12, 0, -768 },
                    { 12, -256, -768 },
                    { 12, 256, -768 },
                    { 12, 256, -1536 },
                    { 8, 0 },
                    { 8, 0 },
                    { 12, 0, 0 },
                    { 12, 0, -768 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 }, { 8, 0 },
                    (int[]) null,
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 }
            },
            {
                    { 8, 0 },
                    { 12, 192, 0 },
                    { 12, 0, -832 },
                    { 12, -192, -832 },
                    { 12, 192, -832 },
                    { 12, 192, -1664 },
                    { 8, 0 },
                    { 8, 0 },
                    { 12, 0, 0 },
                    { 12, 0, -832 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 8, 0 },
                    (int[]) null,
                    { 12, 0, 0 },
                    { 8, 0 },
                    { 12, 0, 0 }
            },
            {
                    { 8, 0 },
                    (int[]) null,
                    { 12, 0, -1280 },
                    (int[]) null,
                    (int[]) null,
                    { 12, 0, -2560 },
                    { 8, 0 },
                    { 8, 0 },
                    { 12, 0, 0 },
                    (int[]) null,
                    (int[]) null,
                    (int[]) null,
                    (int[]) null,
                    (int[]) null,
                    (int[])null,
                    (int[]) null,
                    (int[]) null,
                    { 8, 0 },
                    (int[])null,
                    { 8, 0 }
            },
            {
                    { 8, 0 },
                    { 12, 384, 0 },
                    { 12, 0, -768 },
                    { 12, -384, -768 },
                    { 12, 384, -768 },
                    { 12, 384, -1536 },
                    { 8, 0 },
                    { 8, 0 },
                    { 12, 0, 0 },
                    { 12, 0, -768 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    { 12, 0, 0 }
            },
            {
                    { 8, 0 },
                    (int[])null,
                    { 12, 0, -1280 },
                    (int[])null,
                    (int[])null,
                    { 12, 0, -2560 },

                    { 8, 0 },
                    { 8, 0 },
                    { 12, 0, 0 },
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    { 8, 0 },
                    { 8, 0 },
                    { 8, 0 }
            },
            {
                    { 8, 0 },
                    { 12, 320, 0 },
                    { 12, 0, -704 },
                    { 12, -320, -704 },
                    { 12, 320, -704 },
                    { 12, 320, -1408 },
                    { 8, 0 },
                    { 8, 0 },
                    { 12, 0, 0 },
                    { 12, 0, -704 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    (int[])null,
                    { 12, 0, 0 },
                    (int[])null,
                    { 12, 0, 0 }
            },
            {
                    { 8, 0 },
                    { 12, 192, 0 },
                    { 12, 0, -768 },
                    { 12, -192, -768 },
                    { 12, 192, -768 },
                    { 12, 192, -1536 },
                    { 8, 0 },
                    { 8, 0 },
                    { 12, 0, 0 },
                    { 12, 0, -1536 },
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    { 12, 0, 0 },
                    (int[])null,
                    { 12, 0, 0 }
            },{
                    { 8, 0 },
                    { 12, 384, 0 },
                    { 12, 0, -768 },
                    { 12, -384, -768 },
                    { 12, 384, -768 },
                    { 12, 384, -1536 },
                    { 8, 0 },
                    { 8, 0 },
                    { 12, 0, 0 },
                    { 12, 0, -768 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    { 12, 0, 0 },
                    (int[])null,
                    { 12, 0, 0 },
                    (int[])null,
                    { 12, 0, 0 }
            }, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null,
            (int[][])null, (int[][])null, (int[][])null,
            (int[][])null,
            (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null
    };

    /**
     * Frame-stepping data indexed [type][action] and read by applyAnim. Word 0: 1 switches to
     * action word 1 at the last frame, 32 does the same and also resets the hit counter flags[3],
     * 16 switches at frame 0; then 2 advances, 4 loops and 8 holds the frame. Example: player
     * action 4 {3, 0} advances each tick and returns to action 0 at its last frame; enemy action
     * 13 {34, 12} moves on to action 12 and sets flags[3] to 3.
     */
    public final int[][][] animTable = {
            {
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 3, 0 },
                    { 4 },
                    { 3, 0 },
                    { 4 },
                    { 4 },
                    { 3, 0 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 3, 12 },
                    { 3, 12 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 3, 0 },
                    { 3, 12 }
            }, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null,
            {
                    { 34, 1 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 34, 6 },
                    { 4 },
                    { 4 },
                    { 34, 0 },
                    { 34, 10 },
                    { 34, 11 },
                    { 34, 12 },
                    { 4 },
                    { 4 },
                    { 4 },
                    (int[])null,
                    (int[])null,
                    { 34, 0 }
            },
            {
                    { 34, 1 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 34, 6 },
                    { 4 },
                    { 4 },
                    { 34, 0 },
                    { 34, 10 },
                    { 34, 11 },
                    { 34, 12 },
                    { 4 },
                    { 4 },
                    { 4 },
                    (int[])null,
                    (int[])null,
                    { 34, 0 }
            },
            {
                    { 34, 1 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 34, 6 },
                    { 4 },
                    { 4 },
                    { 34, 0 },
                    { 34, 10 },
                    { 34, 11 },
                    { 34, 12 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 34, 1 },
                    { 34, 1 },
                    { 34, 0 }
            },
            {
                    { 34, 1 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 34, 6 },
                    { 4 },
                    { 4 },
                    { 34, 0 },
                    { 34, 10 },
                    { 34, 11 },
                    { 34, 12 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 34, 1 },
                    { 34, 0 },
                    { 34, 0 }
            },
            {
                    { 4 },
                    (int[])null,
                    { 4 },
                    (int[])null,
                    (int[])null,
                    { 4 },
                    { 4 },
                    { 34, 6 },
                    { 4 },
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    { 34, 0 },
                    (int[])null,
                    { 34, 0 }
            },
            {
                    { 34, 1 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 34, 6 },
                    { 4 },
                    { 4 },
                    { 34, 0 },
                    { 34, 10 },
                    { 34, 11 },
                    { 34, 12 },
                    { 4 },
                    { 4 },
                    { 4 },
                    (int[])null,
                    (int[])null,
                    { 34, 0 }
            },
            {
                    { 4 },
                    (int[])null,
                    { 4 },
                    (int[])null,
                    (int[])null,
                    { 4 },
                    { 4 },
                    { 34, 6 },
                    { 4 },
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    { 34, 0 },
                    { 34, 0 },
                    { 34, 0 }
            },
            {
                    { 34, 1 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 34, 6 },
                    { 4 },
                    { 4 },
                    { 34, 0 },
                    { 34, 10 },
                    { 34, 11 },
                    { 34, 12 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    (int[])null,
                    { 34, 0 }
            },
            {
                    { 34, 1 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 34, 6 },
                    { 4 },
                    { 4 },
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    (int[])null,
                    { 34, 0 },
                    (int[])null,
                    { 34, 0 }
            },
            {
                    { 34, 1 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 34, 6 },
                    { 4 },
                    { 4 },
                    { 34, 0 },
                    { 34, 10 },
                    { 34, 11 },
                    { 34, 12 },
                    { 4 },
                    { 4 },
                    { 4 },
                    { 4 },
                    (int[])null,
                    { 34, 0 }
            }, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null,
            (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null, (int[][])null
    };

    /**
     * Set when the exit starts and cleared by loadLevel: it blocks a second exit start, turns on
     * camera following in update, and lets updateLevelFlow remove the player and advance the step.
     */
    private boolean exiting = false;

    // 待执行的镜头步骤
    private int pendingStep = 0;

    // 是否有待执行步骤
    private boolean hasPendingStep = false;

    // 帧计数器
    public int frameCount;

    /**
     * Counts down in tickPause, one unit per 20 ticks, and stays at 0; from 60 it reaches 0 after
     * 1200 ticks.
     */
    private int pauseTimer = 60;

    /**
     * Copy of GameCanvas.paused used so the resume key is added once per pause, not once per tick.
     */
    public boolean paused = false;

    /**
     * The leaving player's stats[0]; spawnFromCommand uses it to start the next stage's player in
     * action 21 with stats[0] 0 when it is 0, or in action 22 with stats[0] 1 otherwise.
     */
    private int respawnFlag;

    /**
     * Score and lives are reloaded from progress slots 3 and 2 at each stage load and saved after
     * each step; lives below 0 after a death ends the run.
     */
    private int score = 0;
    private int lives = 3;

    /**
     * Starts true; only enemy action 14 writes it.
     */
    private boolean canPush = true;
    /**
     * Shake state shared by boss types 11, 13 and 15: latchPosition stores the count, the offset
     * and the X to return to, and shakeActor spends the count. One set of fields holds one latched
     * X at a time.
     */
    private int shakeCount;
    private int shakeAmp;
    private int shakeX;
    private boolean shaking;

    /**
     * Speed and action of each player hitbox: 960 and 0 by default, 1536 after pickup 28, action 1
     * after pickup 29; resetAttack restores the defaults after a respawn.
     */
    private int hitboxSpeed = 960;
    private int hitboxAction = 0;

    /**
     * Ticks of the current rain; an item falls on every 4th tick up to 32, eight items in all.
     */
    private int rainTicks = 0;

    /**
     * Counts down from 350 once per play tick and stays at 0; clearing all enemies while it is
     * between 1 and 349 starts the rain.
     */
    private int skillTimer = 0;

    /**
     * True while the rain runs; updateLevelFlow does not count quiet ticks while it is set.
     */
    private boolean skillActive = false;

    /**
     * One bit per letter, taken from the action (0–5) of the type-2 pickup collected; 63 means all
     * six and earns a life in updateMilestones, which then clears it.
     */
    public int collectedBits = 0;
    /**
     * Which score band can award the next life; the first starts armed and each award arms only
     * the next one.
     */
    private boolean[] milestoneDone = { true, false, false, false };
    /**
     * flashOn and flashTimer run the sparkle effects for 20 ticks after the six letters are
     * completed.
     */
    private boolean flashOn;
    private int flashTimer;
    /**
     * Game-over countdown of mode 6: one step per 20 ticks, and at 0 screen 2 opens; the continue
     * path sets it back to 10.
     */
    private int reviveTimer = 10;
    /**
     * Tick counter that spaces the countdown steps of mode 6 twenty ticks apart.
     */
    private int timeoutTicks;
    /**
     * Screen flash after a thrown enemy hits a boss: six ticks alternating blinkColor between two
     * colours while camera scrolling is off.
     */
    private boolean blinking;
    private byte blinkTicks;
    private int blinkColor;
    /**
     * Static state of the continue screen, built by startGame and dropped by clearTitle; pollMenu
     * and drawTitle are static and read only these.
     */
    public static Image[] titleImages;
    public static MessageBox titleScreen;
    public static String hintLine1;
    public static String hintLine2;
    /**
     * Footer ticker state: scrollX is how many pixels the text has moved in from the right edge,
     * footerWidth its width in pixels.
     */
    public static int scrollX;
    public static String footerText;
    public static int footerWidth;

    /**
     * Shows the loading screen before building the empty stage; loadLevel fills it when init runs.
     */
    public GameCanvas2() {
        GameCanvas.showLoading();
        this.stage = new TileMap();
        DataUtil.loadProgress = 100;
    }

    /**
     * Copies template data[0] and sets it up by its type before adding it to the group named by
     * its layer. data[1] and data[2] are the tile column and row, data[3] equal to 3 flips the
     * default facing 2, and data[4] is a parameter: its low 7 bits become a type-3 actor's
     * reaction code, and a type-36 row uses it whole as a talk.pak index. Always returns true;
     * spawnAll ignores the result.
     */
    private boolean spawnFromCommand(short[] data, boolean pushQueue) {
        // Rows for templates 0, 2 and 27–35 are never recorded. Any other row spawned with
        // pushQueue set passes through DataUtil.resize and is then stored in slot 0.
        if (data[0] != 0 && data[0] != 2 && data[0] != 27 && data[0] != 28 && data[0] != 29 && data[0] != 30 && data[0] != 31 && data[0] != 32 && data[0] != 33 && data[0] != 34 && data[0] != 35 && pushQueue) {
            //队列中加入元素
            this.commandQueue = DataUtil.resize(this.commandQueue, 0, 1);
            this.commandQueue[0] = data;
        }
        Actor actor = this.stage.templates[data[0]].copy();
        // The mask keeps codes in 0–127, so a parameter of 133 (0x85) becomes 5.
        short reactions = (short) (data[4] & 0x7F);
        switch (actor.type) {
            // The player: its placed pixel position becomes the respawn point. With respawnFlag 0
            // it starts hidden in action 21 with stats[0] 0; otherwise it starts in action 22 with
            // stats[0] 1, carrying the second action set over from the previous stage.
            case 0:
                placeActor(actor, data);
                this.startX = actor.posX;
                this.startY = actor.posY;

                if(this.respawnFlag == 0){
                    actor.stats[0] = 0;
                    actor.visible = false;
                    tryAction(actor, 21, 0, 0);
                } else {
                    actor.stats[0] = 1;
                    tryAction(actor, 22, 0, 0);
                }
                break;
            // Pickups: flags[0] is their lifetime in updateItem calls, 100 here.
            case 2:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                placeActor(actor, data);
                actor.flags[0] = 100;
                break;
            // Stays invisible and only carries the reaction code in props[0]; applyEffect reads it
            // when an enemy overlaps this actor in collideGroup.
            case 3:
                placeActor(actor, data);
                actor.props[0] = reactions;

                actor.visible = false;
                break;
            // Ordinary enemies start in action 19. Type 16 also gets stats[0] 25, its walking
            // ticks before it attacks; types 7–10 start hidden and updateEnemy shows them on their
            // first action-19 tick.
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 16:
                placeActor(actor, data);
                if (actor.type == 16) {
                    actor.stats[0] = 25;
                }
                if (actor.type == 7 || actor.type == 8 || actor.type == 9 || actor.type == 10) {
                    actor.visible = false;
                }
                tryAction(actor, 19, 0, 0);
                break;
            // stats[0] is health, lowered by checkGroup; stats[1] is the countdown that spaces
            // this type's trigger checks in updateEnemy.
            case 11:
                placeActor(actor, data);
                actor.stats[0] = 100;
                actor.stats[1] = 40;
                tryAction(actor, 19, 0, 0);
                break;
            // As type 11, but with 160 health.
            case 13:
                placeActor(actor, data);
                actor.stats[0] = 160;
                actor.stats[1] = 40;
                tryAction(actor, 19, 0, 0);
                break;
            // Health 100; updateEnemy never reads stats[1] for this type, so none is set.
            case 15:
                placeActor(actor, data);
                actor.stats[0] = 100;
                tryAction(actor, 19, 0, 0);
                break;
            // Switches to dialog mode 4 with data[4] as the talk.pak text index, and takes the
            // actor out of group 1.
            case 36:
                GameCanvas.reinitScreen(4);
                this.pendingSkill = data[4];
                this.stage.remove(1, actor);
                break;
            default:
                break;
        }
        // Every placed actor starts facing 2 and only data[3] equal to 3 flips it; the actor then
        // joins the group given by its layer.
        actor.facing = 2;
        if (data[3] == 3) {
            actor.turn(2);
        }
        this.stage.add(actor.layer, actor);
        return true;
    }

    private final void placeActor(Actor actor, short[] data) {
        // Centres the actor horizontally in its tile and sets its feet on the tile's last pixel
        // row, then shifts for fixed point; + binds tighter than <<, so the whole sum is shifted.
        // With 16-pixel tiles, column 3 and row 2 give x (48 + 8) << 6 = 3584 and y (32 + 15) << 6
        // = 3008.
        actor.setFixedPos(data[1] * this.stage.tileW + (this.stage.tileW >> 1) << 6, data[2] * this.stage.tileH + this.stage.tileH - 1 << 6);
    }

    private void spawnAll(short[][] list) {
        // Spawns every row, starting from the last; the loop leaves only through the break once i
        // drops below 0.
        for (int i = list.length - 1;; i--) {
            if (i >= 0) {
                spawnFromCommand(list[i], true);
                continue;
            }

            break;
        }
    }


    /**
     * 进入时
     */
    public final void init() {
        // Removes the previous mode's draw items first, since each case adds only the key items
        // its own mode needs.
        GameCanvas.clearItems();
        switch (GameCanvas.screenParam){
            // First entry into play: loads the stage with all image sets, reads the footer text
            // and arms the rain timer before clearing the pause.
            case 0:
                loadLevel(false);
                loadFooter();
                resetSkillTimer();
                GameCanvas.paused = false;
                return;
            // Return to play: frees the continue-screen statics, shows the player, restores the
            // menu and pause keys and empties gameOverImages, which must already exist.
            case 1:
                clearTitle();
                if (!this.player.visible) {
                    this.player.visible = true;
                }
                GameCanvas.paused = false;
                addMenuKey();
                addPauseKey();
                this.gameOverImages.clear();
                return;
            // Next step of the same level: resets the stage and reloads it with loadLevel(true),
            // which reuses the images already loaded.
            case 2:
                resetStage();
                loadLevel(true);
                resetSkillTimer();
                return;
            case 3:
                // Leaves for screen 10 and resets the stage.
                GameCanvas.openScreen(10);
                resetStage();
                return;
            case 4:
                DataUtil.openPak("/talk.pak");
                this.dialogImages = new ImageSet();
                // Loads talk.pak images 0–5; the text box is the screen width less two corner
                // widths, and three corner heights tall.
                for (int i = 0; i <= 5; i++) {
                    this.dialogImages.add(DataUtil.loadImage(0 + i));
                    new StringBuffer().append("dailogImage:").append(i).toString();
                }
                this.dialogBox = new MessageBox(1, GameCanvas.screenWidth -
                        (this.dialogImages.getImageWidth(1) << 1), this.dialogImages.getImageHeight(1) * 3, -16777216, -16777216, -16728077, 0);

                this.dialogBox.fillColor = -16777216;
                // Splits the chosen entry at newlines into speaker-code and text lines; update
                // walks through them two at a time, starting from dialogPos 0.
                this.dialogLines = DataUtil.split(DataUtil.loadText("/talk.pak", this.pendingSkill), '\n');
                this.dialogPos = 0;

                this.dialogBox.spacing = 8;
                DataUtil.closePak();
                return;
            case 5:
                DataUtil.openPak("/talk.pak");

                // Box two pixels inside each screen edge; draw puts it at (2, 2) inside a 2-pixel
                // border.
                this.talkBox = new MessageBox(2, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 4, -1, 0, -16777216, 0);

                this.talkBox.setText(DataUtil.loadText("/talk.pak", 6));

                this.talkBox.spacing = 8;
                DataUtil.closePak();
                return;
            case 6:
                clearTitle();
                DataUtil.openPak("/gameOver.pak");

                this.gameOverImages = new ImageSet();
                // Loads the 13 game-over images and then falls through into the next case without
                // a break, so the confirm and cancel keys, built from images 11 and 12, are added
                // here too.
                for (int i = 0; i < 13; i++) {
                    this.gameOverImages.add(DataUtil.loadImage(i));
                    new StringBuffer().append("gameOverImage:").append(i).toString();
                }
                DataUtil.closePak();
            case 9:
                // In mode 9 only the keys are added; they read gameOverImages, so mode 6 must have
                // loaded them first.
                addConfirmCancelKeys();
                break;
            case 7:
                // Creates a full-screen camera at the origin if none exists; the player stays
                // hidden until update sees a key press in this mode.
                if (this.stage.camera == null) {
                    this.stage.initCamera();
                    this.stage.camera.setPosition(0, 0);
                    this.stage.camera.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
                }

                this.player.visible = false;
                addMenuKey();
                addPauseKey();
                return;
            case 8:
                DataUtil.openPak("/title.pak");

                this.titleTiles = new ImageSet();
                // Loads title.pak images 0–2, then the menu text from talk.pak entry 7 into a box
                // that leaves a corner-tile width on each side.
                for (int i = 0; i <= 2; i++) {
                    this.titleTiles.add(DataUtil.loadImage(0 + i));
                    new StringBuffer().append("backTileImage:").append(i).toString();
                }
                DataUtil.closePak();
                DataUtil.openPak("/talk.pak");

                this.titleMenu = new MessageBox(2, GameCanvas.screenWidth - (this.titleTiles.getImageWidth(0) << 1),
                        GameCanvas.screenHeight, -16777216, 0, 0, 0);

                this.titleMenu.spacing = 8;
                this.titleMenu.setText(DataUtil.loadText("/talk.pak", 7));

                DataUtil.closePak();
                return;
            default:
                break;
        }
    }

    private final void resetStage() {
        this.stage.reset();
    }

    private final void resetSkillTimer() {
        this.skillTimer = 350;
        this.skillActive = false;
    }

    /**
     * 进入关卡
     */
    private final void loadLevel(boolean b) {
        // With b true the image sets loaded by an earlier call are reused, so the first call must
        // pass false. Record 1 is reloaded and the level read from slot 0 before the stage number
        // is worked out.
        if (!GameCanvas.loading)  //如果没有加载完成
            GameCanvas.showLoading();

        GameCanvas.loadRecord(1);
        this.levelIndex = GameCanvas.getProgressInt(0);
        // Stage numbers above 20 end the campaign: setting 13 becomes 1, record 0 is saved and
        // param 5 is queued, and no stage is built. Level 2 at step 7 gives 21 and lands here.
        if (this.levelIndex * 7 + this.stepInLevel > 20) {
            GameCanvas.setSettingInt(13, 1);
            GameCanvas.saveRecord(0);
            GameCanvas.setPendingParam(5);
        } else {
            // Reads the command rows of stage levelIndex * 7 + stepInLevel.
            short[][] list = this.stage.loadCommands(this.levelIndex * 7 + this.stepInLevel, DataUtil.loadProgress, 90);

            // The footer ticker restarts only on the first step of a level, so it scrolls once per
            // level.
            if (this.stepInLevel == 1) {
                resetScrollX();
            }
            this.commandQueue = new short[0][];

            // Mode 7 holds the loaded stage still until a key is pressed.
            GameCanvas.screenParam = 7;
            if (!b && !b) {
                DataUtil.openPak("/gameImage.pak");

                // Each set takes a consecutive run of gameImage.pak indices: 0–9, 10–19, 20–30,
                // 31–34, 35–41 and 42–44.
                this.digitImages = new ImageSet();
                for (int i = 0; i <= 9; i++) {
                    this.digitImages.add(DataUtil.loadImage(0 + i));
                }
                this.scoreFont = new ImageSet();
                for (int i = 0; i <= 9; i++) {
                    this.scoreFont.add(DataUtil.loadImage(10 + i));
                }

                this.iconImages = new ImageSet();
                for (int i = 0; i <= 10; i++) {
                    this.iconImages.add(DataUtil.loadImage(20 + i));
                }

                this.hudImages = new ImageSet();
                for (int i = 0; i <= 3; i++) {
                    this.hudImages.add(DataUtil.loadImage(31 + i));
                }
                this.effectImages = new ImageSet();
                for (int i = 0; i <= 6; i++) {
                    this.effectImages.add(DataUtil.loadImage(35 + i));
                }
                this.skillImages = new ImageSet();
                for (int i = 0; i <= 2; i++) {
                    this.skillImages.add(DataUtil.loadImage(42 + i));
                }
                DataUtil.closePak();
            }
            if (this.stage.camera == null) {
                this.stage.initCamera();
                this.stage.camera.setPosition(0, 0);
                this.stage.camera.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            this.exiting = false;

            // Spawns only the rows inside the camera widened by 48 pixels on each side, across the
            // full map height. The player's row must be among them, because the player is then
            // read from groups[3][0].
            this.stage.prepare(list, 2);
            spawnAll(this.stage.commandsIn(this.stage.camera.x - 48, this.stage.camera.y, this.stage.camera.width + 96, this.stage.mapHeight));
            this.player = this.stage.groups[3][0];

            // Centres the view on the player, then restores the lives and score saved by the
            // previous step.
            this.stage.camera.centerOn(this.player.posX, this.player.posY);
            loadProgress();
        }
        // Runs on both branches: the pause is cleared, the menu and pause keys are added, and
        // DataUtil.loadProgress is set to 100.
        GameCanvas.setPaused(false);
        addMenuKey();
        addPauseKey();
        DataUtil.loadProgress = 100;
    }

    /**
     * Runs the clear, exit and advance sequence each play tick. Quiet ticks are those with no
     * enemies (group 5), items (2) or trails (8) and no rain; the 15th starts the player's exit
     * rise. Once the rising player's bottom edge is at y -50 or above it is removed, and when
     * group 3 is empty the step advances.
     */
    private final void updateLevelFlow() {
        if (!this.exiting && !this.skillActive && this.stage.groups[5].length == 0 && this.stage.groups[2].length == 0 && this.stage.groups[8].length == 0) {
            this.idleTicks = this.idleTicks + 1;
            // Fires once at 15 quiet ticks: idleTicks returns to 0 and exiting blocks any further
            // counting.
            if (this.idleTicks != 0 && this.idleTicks % 15 == 0) {
                tryAction(this.player, 11, 0, 0);
                this.exiting = true;

                this.idleTicks = 0;
                // Stage 20 is the last, so its score form opens as the exit starts rather than
                // after it.
                if (this.levelIndex * 7 + this.stepInLevel == 20) {
                    new ScoreForm(0, this.levelIndex, this.score).show();
                }
            }
        }

        if (this.exiting && bottomEdge(this.player, 0) <= -50) {
            // Keeps stats[0] so the next step's player starts in the matching action set.
            this.respawnFlag = this.player.stats[0];
            this.stage.removeActor(this.player);
        }

        if (this.exiting && this.stage.groups[3].length == 0) {
            this.stepInLevel = this.stepInLevel + 1;

            int a;
            int b;
            // Finishing step 5 of level 0 or 1 writes 1 or 2 to progress slot 1.
            if (this.levelIndex == 0 && this.stepInLevel == 6) {
                a = 1;
                b = 1;
                GameCanvas.setProgressInt(a, b);
            } else if (this.levelIndex == 1 && this.stepInLevel == 6) {
                a = 1;
                b = 2;
                GameCanvas.setProgressInt(a, b);
            }
            if (GameCanvas.alphaSupported) {
                GameCanvas.transitionColor = -16777216;
            }

            // Reaching step 7 ends levels 0 and 1: the score form and screen 10 open and the step
            // goes back to 1. Every other case reloads through mode 2, including level 2 past step
            // 6, which loadLevel turns into the end of the campaign.
            if (this.levelIndex != 2 && this.stepInLevel % 7 == 0) {
                new ScoreForm(0, this.levelIndex, this.score).show();

                GameCanvas.openScreen(10);
                this.stepInLevel = 1;
            } else {
                GameCanvas.reinitScreen(2);
            }
            // Saves lives, score and level to record 1 after every step change.
            saveProgress();
        }
    }

    /**
     * Writes value to slot only when it is greater and saves record 1 at once; 12000 against a
     * stored 9000 is written, 9000 against 9000 is not.
     */
    private static void saveIfGreater(int value, int stored, int slot) {
        if(value > stored){
            GameCanvas.setProgressInt( slot, value);
            GameCanvas.saveRecord( 1 );
        }
    }

    /**
     * Raises lives to at least 3 and leaves higher counts alone; runs when a boss finishes dying.
     */
    private final void clampLives() {
        if (this.lives < 3)
            this.lives = 3;
    }

    /**
     * Slots 2, 3 and 0 hold lives, score and level; loadProgress reads back the first two.
     */
    private final void saveProgress() {
        GameCanvas.setProgressInt( 2, lives );
        GameCanvas.setProgressInt( 3, score );
        GameCanvas.setProgressInt( 0, levelIndex );
        GameCanvas.saveRecord( 1 );
    }

    private final void loadProgress() {
        this.lives= GameCanvas.getProgressInt( 2 );
        this.score= GameCanvas.getProgressInt( 3 );
    }

    /**
     * Forwards to applyAction with b2 forced to 0, ignoring its own b2; only player actions 12 and
     * 13 call applyAction directly with another value.
     */
    private final boolean tryAction(Actor actor, int b, int dir, int b2) {
        return applyAction(actor, b, dir, 0);
    }

    /**
     * 更新行动
     */
    private final boolean applyAction(Actor actor, int b, int dir, int b2) {
        // Sets the new action first and then reads its row. dir is the input direction for the
        // player and 0 for most other callers, so flag-2 rows give velX 0 there. Example: player
        // row 1 {3, 192} with dir -1 turns an actor facing 2 and sets velX to -192.
        actor.setAction(b, b2);

        int[] list = this.actionTable[actor.type][b];
        int n = 1;
        if (DataUtil.hasFlag(list[0], 1)) {
            turnToward(actor, dir);
        }
        if (DataUtil.hasFlag(list[0], 2)) {
            actor.velX = list[(n++)] * dir;
        } else if (DataUtil.hasFlag(list[0], 8)) {
            // Flag 8 ignores dir: velX takes the word with the sign of facing, +1 for facing 2 and
            // -1 otherwise.
            int num = actor.facing == 2 ? 1 : -1;
            actor.velX = list[(n++)] * num;
        }
        if (DataUtil.hasFlag(list[0], 4)) {
            // n points at the word after any velX word, so {7, 0, -704} and {5, -704} both give
            // velY -704.
            actor.velY = list[n];
        }

        // flags[0] 1 marks that the action just changed; the next applyAnim call skips its frame
        // step and clears it.
        actor.flags[0] = 1;
        return true;
    }

    /**
     * 改变动画
     */
    private final void applyAnim(Actor actor, int dir, int b2) {

        // The three chain flags are tested in the order 1, 32, 16 and only the first one set
        // applies; dir and b2 only pass through to tryAction.
        int[] move = this.animTable[actor.type][actor.action];
        int n = move[0];
        if (DataUtil.hasFlag(n, 1)) {
            // Chains at the last frame of the current action's frame list.
            if (actor.frame == actor.frames[actor.action].length - 1) {
                tryAction(actor, move[1], dir, b2);
                actor.flags[0] = 1;
            }
        } else if (DataUtil.hasFlag(n, 32)) {
            if (actor.frame == actor.frames[actor.action].length - 1) {
                tryAction(actor, move[1], dir, b2);
                // Tests the action just chained to. Leaving hit reaction 11, 12 or 13 lands in 10,
                // 11 or 12 and sets the hit counter flags[3] to 0, 1 or 3, so an enemy in 13 drops
                // to 3, then 1, then 0 as it recovers.
                if (actor.action == 10) {
                    actor.flags[3] = 0;
                } else if (actor.action == 11) {
                    actor.flags[3] = 1;
                } else if (actor.action == 12) {
                    actor.flags[3] = 3;
                } else if (actor.action == 13) {
                    actor.flags[3] = 6;
                }
                actor.flags[0] = 1;
            }
        } else if (DataUtil.hasFlag(n, 16)) {
            // Flag 16 chains as soon as the action is on frame 0.
            if (actor.frame == 0) {
                tryAction(actor, move[1], dir, b2);
                actor.flags[0] = 1;
            }
        }
        // Frames step only when no action change is pending, so a new action keeps its first frame
        // for one extra tick.
        if (actor.flags[0] == 0) {
            if (DataUtil.hasFlag(n, 2)) {
                actor.nextFrame();
            }
            if (DataUtil.hasFlag(n, 4)) {
                actor.loopFrame();
            }
            if (DataUtil.hasFlag(n, 8)) {
                actor.holdFrame();
            }
        }
        actor.flags[0] = 0;
    }

    /**
     * Follows a point half the box height above the player's feet, then keeps camera.y at least
     * mapHeight/2 - camera height; with a 640-pixel map and a 320-pixel view that floor is 0.
     */
    private final void updateCamera() {
        this.stage.camera.follow(this.player.posX, this.player.posY - (this.player.box.height(0) >> 1), 35, 35);
        int b = (this.stage.mapHeight >> 1) - this.stage.camera.height;
        if (this.stage.camera.y < b) {
            this.stage.camera.moveTo(this.stage.camera.x, b);
        }
    }


    /**
     * 镜头移动特效
     */
    private final void queueStep(int a) {
        // Keeps only the first request of a tick; runPendingStep applies it after all group
        // updates and clears the flag.
        if (!this.hasPendingStep) {
            this.hasPendingStep = true;
            this.pendingStep = a;
        }
    }

    private final void runPendingStep() {
        if (this.hasPendingStep) {
            // Steps 0–2 shake with 4 and 6 as the last two arguments and steps 3–5 with 12 and 16,
            // the first argument differing per step; any other value only clears the request.
            switch (this.pendingStep) {
                case 0:
                    this.stage.camera.shake(-2, 4, 6);
                    break;
                case 1:
                    this.stage.camera.shake(-1, 4, 6);
                    break;
                case 2:
                    this.stage.camera.shake(1, 4, 6);
                    break;
                case 3:
                    this.stage.camera.shake(2, 12, 16);
                    break;
                case 4:
                    this.stage.camera.shake(-1, 12, 16);
                    break;
                case 5:
                    this.stage.camera.shake(1, 12, 16);
                    break;
            }
            this.hasPendingStep = false;
        }
    }

    private final void tickPause() {
        if (this.frameCount % 20 == 0) {
            // pauseTimer-- yields the old value, so the field drops by one and the assignment
            // keeps it unless the old value was 0 or less: from 1 it goes to 0, from 0 it stays 0.
            this.pauseTimer = pauseTimer-- <= 0 ? 0 : this.pauseTimer;
        }
    }

    public final void update() {
        // Counts every update call, menus and pauses included; the every-Nth-tick checks (boss
        // attacks, blinking, tickPause) read it.
        this.frameCount = this.frameCount + 1;

        // While a menu is open nothing else runs. Results -2 and 17 close it and restore the soft
        // keys, 1 opens the main menu (screen 2), and 5 the stage select (screen 10).
        if (GameCanvas.menus != null) {
            switch (GameCanvas.updateMenu()) {
                case -2:
                    GameCanvas.resetMenu();
                    addMenuKey();
                    addPauseKey();
                    break;
                case 1:
                    GameCanvas.openScreen(2);
                    break;
                case 5:
                    GameCanvas.openScreen(10);
                    break;
                case 17:
                    GameCanvas.resetMenu();

                    GameCanvas.menus = (byte[][]) null;
                    addMenuKey();
                    addPauseKey();
                    break;
            }
        } else if (GameCanvas.paused && this.skillImages != null) {
            // Before a level has loaded skillImages (the story) there are no soft keys to swap, so
            // the story goes on; loadLevel clears paused.
            // paused stops the resume key from being added again on every suspended tick.
            if (!this.paused) {
                addResumeKey();
                this.paused = true;
            }
            // Resume key: clears both pause flags and swaps the resume item back for the menu and
            // pause items.
            if (GameCanvas.isPressed(65536)) {
                GameCanvas.paused = false;
                this.paused = false;
                GameCanvas.removeItem(DrawItem.RESUME_KEY);
                addMenuKey();
                addPauseKey();
            }
        } else {
            switch (GameCanvas.screenParam) {
                default:
                    break;
                case 1:
                    // One key mask opens menu 2 and skips the rest of this tick. Another pauses
                    // and removes the pause and menu items, but this tick's updates still run and
                    // suspension starts on the next call.
                    if (!GameCanvas.isPressed(8519680)) {
                        if (GameCanvas.isPressed(65536)) {
                            GameCanvas.setPaused(true);

                            GameCanvas.removeItem(DrawItem.PAUSE_KEY);

                            GameCanvas.removeItem(DrawItem.MENU_KEY);
                        }
                        // Order matters: the level flow reads the group counts left by the last
                        // tick; enemies run before the player, so canPush written by a pushed
                        // enemy is read by the player this tick; camera, shake and flash follow
                        // all movement.
                        updateLevelFlow();
                        updateEnemies();
                        updatePlayers();
                        updateTrails();
                        updateEffects();
                        updateShots();
                        updateHitboxes();
                        updateItems();
                        if (this.exiting) {
                            updateCamera();
                        }

                        runPendingStep();

                        // Passes how far the camera is from its target on each axis.
                        GameCanvas.setEffectOrigin(this.stage.camera.targetX - this.stage.camera.x, this.stage.camera.targetY - this.stage.camera.y);
                        tickPause();
                        updateBlink();
                        break;
                    } else {
                        GameCanvas.initMenu(2, 0, 0);
                        break;
                    }
                case 3:
                    break;
                case 4:
                    if (this.dialogBox.update()) {
                        if (this.dialogPos >= this.dialogLines.length) {
                            GameCanvas.reinitScreen(7);
                            break;
                        }
                        this.dialogBox.setText(this.dialogLines[(this.dialogPos + 1)]);
                        this.dialogPos = ((short)(this.dialogPos + 2));
                    }
                    break;
                case 5:
                    if (this.talkBox.update()) {
                        GameCanvas.openScreen(2);
                    }
                    break;
                case 6:
                    updateTitle();
                    break;
                case 7:
                    // Waits in mode 7 with the player hidden; any key starts live play and shows
                    // it.
                    this.player.visible = false;
                    if (GameCanvas.isPressed(-1)) {
                        GameCanvas.screenParam = 1;

                        this.player.visible = true;
                    }
                    break;
                case 8:
                    // Leaves the framed text of mode 8 when the box finishes or either of two keys
                    // is pressed: opens screen 6, resets saved lives in slot 2 to 3, writes -1 to
                    // slot 1 and saves record 1.
                    if ((this.titleMenu.update()) || (GameCanvas.isPressed(1)) || (GameCanvas.isPressed(134217728))) {
                        GameCanvas.openScreen(6);

                        GameCanvas.setProgressInt(2, 3);

                        GameCanvas.setProgressInt(1, -1);
                        GameCanvas.saveRecord(1);
                    }
                    break;
                case 9:
                     // Continue screen: choice 1 restores 3 lives and a full countdown, respawns
                     // the player at the start point and queues param 1; choice 2 returns to the
                     // game-over countdown of mode 6.
                     int choice=pollMenu();
                     if(choice==1){
                         this.reviveTimer = 10;
                         this.lives = 3;
                         spawnAt(0, null, 0, 0, 0);

                         GameCanvas.setPendingParam(1);
                     } else if(choice==2) {
                         GameCanvas.reinitScreen(6);
                     }
                     break;
            }
        }
    }

    /**
     * Per-tick logic of each actor in group 3. a and b are -1, 0 or +1 from two pairs of key
     * masks; a drives velX, b is the other axis, and holding both keys of a pair gives 0. The
     * switch handles both action sets: 0–11 for stats[0] 0 and 12–22 for stats[0] 1.
     */
    private final void updateActor(Actor actor) {
        int a = 0;
        int b = 0;

        a += (GameCanvas.isHeld(16530) ? -1 : 0);
        a += (GameCanvas.isHeld(33352) ? 1 : 0);

        b += (GameCanvas.isHeld(4100) ? -1 : 0);
        b += (GameCanvas.isHeld(8448) ? 1 : 0);

        // flags[1] is the invulnerability countdown: while positive the player shows only on odd
        // frames and enemies cannot hurt it; 40 gives 40 ticks, after which it stays 0 and the
        // player is visible.
        if (actor.flags[1]-- <= 0) {
            actor.flags[1] = 0;
            actor.visible = true;
        } else {
            actor.visible = (this.frameCount % 2 != 0);
        }
        // Attack and lift input are ignored while the death action runs.
        if (actor.action != 5) {
            steerActor(actor, a, b);
        }
        // Frames step before the action logic, so the frame tests below see the frame after this
        // tick's step.
        applyAnim(actor, a, 0);
        switch (actor.action) {
            default:
                break;
            case 0:
                // Standing: input starts walking, and losing ground contact starts falling.
                if (a != 0) {
                    tryAction(actor, 1, a, b);
                }
                if ((actor.action != 2) && ((moveActor(actor, a, b, true) & 0x39) == 0)) {
                    tryAction(actor, 3, a, b);
                }
                // As in action 12, a fall just started goes back to standing, while a stand in
                // action 0 is left to run its animation.
                if ((actor.action != 2) && (a == 0) && (!checkOverlap(actor, 0, 0, 5, 0, true, true)) && (actor.action != 0)) {
                    tryAction(actor, 0, a, b);
                }
                break;
            case 1:
                // Walking at 192 per tick toward the input; releasing input stands, losing ground
                // falls, and the overlap check lets contact with an enemy take effect.
                actor.velX = (a * 192);
                if (a == 0) {
                    tryAction(actor, 0, a, b);
                }
                if ((actor.action != 2) && ((moveActor(actor, a, b, true) & 0x39) == 0)) {
                    tryAction(actor, 3, a, b);
                }
                checkOverlap(actor, 0, 0, 5, 0, true, true);
                break;
            case 2:
                // Jump rising: velY starts at -704 and gravity adds 96 per tick: -608, -512, …,
                // -32, then 64 on the eighth tick, when velY is no longer negative and falling
                // starts. Input steers at 256.
                actor.velX = (a * 256);
                moveActor(actor, a, b,true);
                if (actor.velY >= 0) {
                    tryAction(actor, 3, a, b);
                }
                break;
            case 3:
                // Falling with 256 steering until any ground bit is reported, then standing.
                actor.velX = (a * 256);
                if ((moveActor(actor, a, b,true) & 0x39) != 0) {
                    tryAction(actor, 0, a, b);
                }
                break;
            case 4:
                // Attack while moving at 192 per tick; animTable returns it to standing at its
                // last frame.
                actor.velX = (a * 192);
                moveActor(actor, a, b,true);
                // The hitbox is spawned once, on frame 1, at the front-bottom corner of box 2.
                // hitboxAction becomes its action and hitboxSpeed its speed: 960, or 1536 after
                // pickup 28. velY is -128.
                if(actor.frame==1)
                    spawnHitbox(1, actor.posX+actor.box.offsetX(2)+actor.box.width(2), actor.posY+actor.box.offsetY(2)+actor.box.height(2), this.hitboxAction,actor.facing,this.hitboxSpeed,-128);
                break;
            case 5:
                // Death: the sound plays on frame 0; at the last frame effect 18 is spawned, the
                // actor leaves group 3 and a life is lost. The run ends when effect 18 finishes
                // with lives below 0, so starting from 3 the fourth death ends it.
                triggerSound(actor, 4);
                if (actor.frame == actor.frames[actor.action].length - 1) {
                    spawnEffect(18, actor.posX, actor.posY, 0, actor.facing, 0, 0);
                    this.stage.remove(3, actor);
                    this.lives--;
                }
                break;
            case 6:
                // Respawn: blinks until the last frame, then gives 40 ticks of invulnerability and
                // drops the hitbox upgrades and the second action set through resetAttack.
                actor.visible = ((actor.frame == actor.frames[actor.action].length - 1) || (this.frameCount % 2 != 0));
                if (actor.frame == actor.frames[actor.action].length - 1) {
                    actor.flags[1] = 40;
                    resetAttack();
                }
                break;
            case 7:
                // Holding against a stunned enemy: moves without turning and stands again once no
                // enemy overlaps.
                moveActor(actor, a, b,false, true);
                if (!checkOverlap(actor, 0, 0, 5, 0, true, true)) {
                    tryAction(actor, 0, a, b);
                }
                break;
            case 8:
                // Pushing: releasing input returns to holding.
                if (a == 0) {
                    tryAction(actor, 7, a, b);
                } else {
                    // canPush is cleared by the pushed enemy (action 14) when it is blocked
                    // sideways or at a bound, which stops the push. While it is set, the player
                    // moves 192 in its facing direction.
                    actor.velX = (this.canPush ? actor.facing == 2 ? 192 : -192 : 0);
                    if ((actor.action != 2) && ((moveActor(actor, a, b,true) & 0x39) == 0)) {
                        tryAction(actor, 3, a, b);
                    }
                }
                break;
            case 9:
                // Lifting: the overlap check with box 2 turns a touched enemy into a thrown one in
                // checkGroup; the sound plays on frame 0 and the action ends at its last frame.
                checkOverlap(actor, 2, 2, 5, 1, true, true);
                if (actor.frame == actor.frames[actor.action].length - 1) {
                    tryAction(actor, 0, a, b);
                }
                triggerSound(actor, 1);
                break;
            case 10:
                // Riding a thrown enemy: no gravity here; the enemy's update sets the position and
                // moveActor lets a jump end it.
                moveActor(actor, a, b, true);
                break;
            case 11:
                // Exit rise: moveActor adds no gravity here, so velY falls by 64 a tick (0, -64,
                // -128 …) and the player speeds upward until updateLevelFlow removes it.
                actor.velY -= 64;
                moveActor(actor, a, b,true);
                if (actor.frame == 0) {
                    spawnEffect(24, actor.posX, actor.posY, 0, 0, 0, 0);
                }
                triggerSound(actor, 3);
                break;
            case 12:
                // Second action set, standing: like action 0 but walking is 13 and falling 19.
                // applyAction gets 1 - frame % 2, which is 1 on even frames and 0 on odd ones.
                if (a != 0) {
                    applyAction(actor, 13, a, 1 - actor.frame % 2);
                }
                if ((actor.action != 18) && ((moveActor(actor, a, b, true) & 0x39) == 0)) {
                    tryAction(actor, 19, a, b);
                }
                if ((actor.action == 12) || (actor.action == 18) || (a != 0) || (checkOverlap(actor, 0, 0, 5, 0, true, true))) {
                    break;
                }
                applyAction(actor, 12, a, 1 - actor.frame % 2);
                break;
            case 13:
                // Second-set walking at 384 per tick, twice the speed of action 1.
                actor.velX = (a * 384);
                if (a == 0) {
                    applyAction(actor, 12, a, 1 - actor.frame % 2);
                }
                if ((actor.action != 2) && ((moveActor(actor, a, b,true) & 0x39) == 0)) {
                    tryAction(actor, 19, a, b);
                }
                checkOverlap(actor, 0, 0, 5, 0, true, true);
                break;
            case 14:
                // Second-set holding: moves without turning and returns to action 12 when no enemy
                // overlaps.
                moveActor(actor, a, b,false, true);
                if ((leftEdge(this.player, 0) <= leftEdge(actor, 0)) && (this.player.facing == 6)) {
                    actor.velX = 192;
                } else if ((rightEdge(this.player, 0) >= rightEdge(actor, 0)) && (this.player.facing == 2)) {
                    actor.velX = -192;
                }
                if (!checkOverlap(actor, 0, 0, 5, 0, false, true)) {
                    tryAction(actor, 12, a, b);
                }
                break;
            case 15:
                if (a == 0 )
                {
                    tryAction(actor, 14, a, b);
                } else {
                    // Second-set pushing at 384 while canPush holds.
                    actor.velX = (this.canPush ? actor.facing == 2 ? 384 : -384 : 0);
                    if ((actor.action != 18) && ((moveActor(actor, a, b,true) & 0x39) == 0)) {
                        tryAction(actor, 19, a, b);
                    }
                }
                break;
            case 16:
                // Second-set lifting, as action 9, ending in action 12.
                checkOverlap(actor, 2, 2, 5, 1, true, true);
                if (actor.frame == actor.frames[actor.action].length - 1) {
                    tryAction(actor, 12, a, b);
                }
                triggerSound(actor, 1);
                break;
            case 17:
                // Second-set attack: moves at 384 and spawns the hitbox on frame 1, as action 4
                // does.
                actor.velX = (a * 384);
                moveActor(actor, a, b,true);
                if(actor.frame==1)
                    spawnHitbox(1, actor.posX+actor.box.offsetX(2)+actor.box.width(2), actor.posY+actor.box.offsetY(2)+actor.box.height(2), this.hitboxAction,actor.facing,this.hitboxSpeed,-128);
                break;
            case 18:
                // Second-set jump and fall, as actions 2 and 3 but steering at 384 and landing in
                // 12.
                actor.velX = (a * 384);
                moveActor(actor, a, b,true);
                if (actor.velY >= 0) {
                    tryAction(actor, 19, a, b);
                }
                break;
            case 19:
                actor.velX = (a * 384);
                if ((moveActor(actor, a, b,true) & 0x39) != 0) {
                    tryAction(actor, 12, a, b);
                }
                break;
            case 20:
                // Second-set riding, moved only by the thrown enemy.
                moveActor(actor, a, b,true);
                break;
            case 21:
            case 22:
                // Stage entry in either action set: blinks until the last frame, spawns effect 19
                // on frame 2, and ends with 40 ticks of invulnerability.
                if(!actor.visible) {
                    actor.visible = true;
                }
                actor.visible = ((actor.frame == actor.frames[actor.action].length - 1) || (this.frameCount % 2 != 0));
                if(actor.frame == 2) {
                    spawnEffect(19, actor.posX, actor.posY, 0, actor.facing, 0, 0);
                }
                if (actor.frame == actor.frames[actor.action].length - 1) {
                    actor.flags[1] = 40;
                    actor.visible = true;
                }

                moveActor(actor, a, b,true);
                break;
        }
        // Keeps the player inside the map sides and lifts it back when it drops below the view.
        outOfBounds(actor);
    }

    /**
     * Attack-key input, checked each tick while held: ground and air actions attack (4), holding
     * and pushing lift (9), and the second set maps to 17 and 16.
     */
    private final void steerActor(Actor actor, int a, int b) {
        if (GameCanvas.isHeld(262176)) {
            switch (actor.action) {
                case 0:
                case 1:
                case 2:
                case 3:
                    tryAction(actor, 4, a, b);
                    return;
                case 7:
                case 8:
                    tryAction(actor, 9, a, b);
                    return;
                case 12:
                case 13:
                case 18:
                case 19:
                    tryAction(actor, 17, a, b);
                    return;
                case 14:
                case 15:
                    tryAction(actor, 16, a, b);
                    return;
            }
        }
    }

    /**
     * Turns toward dx when a is set, adds gravity 96 except in the player's exit (action 11) and
     * while riding (10, 20), and moves only when b is set, returning stage.move's contact bits or
     * 0. Any ground bit (0x39) with the b key held starts a jump: 0 or 1 go to 2, 12 or 13 to 18.
     */
    private final int moveActor(Actor actor, int dx, int dy,boolean a, boolean b) {
        int n = 0;
        if(a) {
            turnToward(actor, dx);
        }

        if (((actor.type != 0) || (actor.action != 11)) && (actor.action != 10) && (actor.action != 20)) {
            actor.velY -= -96;
        }
        if(b) {
            n = this.stage.move(actor, null, false);
        }
        if (((n & 0x39) != 0) &&
                (GameCanvas.isHeld(4100))) {
            switch (actor.action) {
                case 0:
                case 1:
                    tryAction(actor, 2, dx, dy);
                    break;
                case 12:
                case 13:
                    tryAction(actor, 18, dx, dy);
            }
        }
        // Riding ends only this way: the b key sends the player into action 2 or 18 with 40 ticks
        // of invulnerability.
        if ((GameCanvas.isHeld(4100)) && ((actor.action == 10) || (actor.action == 20))) {
            tryAction(this.player, this.player.stats[0] == 0 ? 2 : 18, 0, 0);
            this.player.flags[1] = 40;
        }
        return n;

    }

    /**
     * Short form that always moves.
     */
    private final int moveActor(Actor actor, int dx, int dy,boolean a) {
        return moveActor(actor, dx, dy,a, true);
    }

    /**
     * Turns only when a points against the facing, facing 2 with a negative a or facing 6 with a
     * positive one; an a of 0 never turns. Returns whether it turned.
     */
    private static boolean turnToward(Actor actor, int a) {
        if ((a != 0) && (((actor.facing == 2) && (a < 0)) || ((actor.facing == 6) && (a > 0)))) {
            actor.turn(2);
            return true;
        }
        return false;
    }

    /**
     * Drops the hitbox upgrades and returns the player to the first action set.
     */
    private final void resetAttack() {
        this.hitboxSpeed = 960;
        this.hitboxAction = 0;
        this.player.stats[0] = 0;
    }

    // 敌人每帧的行为
    private final void updateEnemy(Actor actor, int index) {
        // n is the action as a single bit so action sets can be tested together: 0x6E000 covers
        // actions 13, 14, 15, 17 and 18, and 0xE000 covers 13–15.
        applyAnim(actor, 0, 0);
        int n = 1 << actor.action;
        // Actions 2 and 7 clear the trigger latch instead of checking; otherwise ordinary types
        // check group 7 every tick, while types 11 and 13 wait on stats[1] unless in action 8, 17
        // or 18.
        if ((actor.action != 2) && (actor.action != 7)) {
            if ((n & 0x6E000) == 0) {
                if (actor.type != 11 && actor.type != 13 || actor.action == 8 || actor.action == 17 || actor.action == 18) {
                    collideGroup(actor, 7);
                } else if (actor.stats[1]-- < 0) {
                    actor.stats[1] = 40;
                    collideGroup(actor, 7);
                }
            }
        } else {
            actor.flags[1] = 0;
        }
        // Contact with the player (group 3) through box 2, skipped while the player is
        // invulnerable or this enemy is stunned, pushed or thrown.
        if ((this.player.flags[1] <= 0) && ((n & 0xE000) == 0)) {
            checkOverlap(actor, 2, 2, 3, 1, true, true);
        }
        // Bosses choose attacks every tick unless dying, and smoke by health: above 30 and below
        // 60 on every 5th frame, 0–30 every tick, otherwise never. Health 45 smokes every 5th
        // frame, 20 every tick, 100 never.
        if (((actor.type == 11) || (actor.type == 13) || (actor.type == 15))
                && (actor.action != 8) && (actor.action != 9)) {
            chooseAttack(actor);
            if (actor.stats[0] > 30 && actor.stats[0] < 60 ? this.frameCount % 5 == 0 : actor.stats[0] >= 0 && actor.stats[0] <= 30) {
                spawnEffect(23, DataUtil.random(leftEdge(actor, 0), rightEdge(actor, 0)),
                        DataUtil.random(topEdge(actor, 0), bottomEdge(actor, 0)), 0, 0, 0, 0);
            }
        }
        switch (actor.action) {
            default:
                break;
            case 0:
                // Standing: shown, then types other than 11 and 15 may pick an attack; without
                // ground contact it starts falling.
                if (!actor.visible) {
                    actor.visible = true;
                }
                moveWithCollision(actor);
                if ((actor.type != 11) && (actor.type != 15)) {
                    chooseAttack(actor);
                }
                if ((actor.action != 2) && ((moveWithCollision(actor) & 0x39) == 0)) {
                    tryAction(actor, 6, 0, 0);
                }
                break;
            case 1:
                // Walking speed depends on type; bosses 11 and 13 stand still here.
                switch (actor.type) {
                    case 7:
                    case 10:
                        actor.velX = (actor.facing == 2 ? 192 : -192);
                        break;
                    case 8:
                        actor.velX = (actor.facing == 2 ? 384 : -384);
                        break;
                    case 9:
                        actor.velX = (actor.facing == 2 ? 256 : -256);
                        break;
                    case 11:
                        actor.velX = 0;
                        break;
                    case 12:
                        // Types 12 and 14 switch to action 9 when they reach the left or right
                        // view edge while their feet are within 1.5 tiles of the view bottom, 24
                        // pixels with 16-pixel tiles.
                        if (((leftEdge(actor, 0) <= this.stage.camera.x)
                                && (actor.posY >= this.stage.camera.y + this.stage.camera.height - (this.stage.tileH + (this.stage.tileH >> 1))))
                                || ((rightEdge(actor, 0) >= this.stage.camera.x + this.stage.camera.width)
                                && (actor.posY >= this.stage.camera.y + this.stage.camera.height - (this.stage.tileH + (this.stage.tileH >> 1))))) {
                            tryAction(actor, 9, 0, 0);
                        }
                        break;
                    case 13:
                        actor.velX = 0;
                        break;
                    case 14:
                        actor.velX = (actor.facing == 2 ? 320 : -320);
                        if (((leftEdge(actor, 0) <= this.stage.camera.x)
                                && (actor.posY >= this.stage.camera.y + this.stage.camera.height - (this.stage.tileH + (this.stage.tileH >> 1))))
                                || ((rightEdge(actor, 0) >= this.stage.camera.x + this.stage.camera.width)
                                && (actor.posY >= this.stage.camera.y + this.stage.camera.height - (this.stage.tileH + (this.stage.tileH >> 1))))) {
                            tryAction(actor, 9, 0, 0);
                        }
                        break;
                    case 15:
                        actor.velX = (actor.facing == 2 ? 192 : -192);
                        break;
                    case 16:
                        actor.velX = (actor.facing == 2 ? 384 : -384);
                        // stats[0]-- <= 0: from 25 the attack starts on the 26th walking tick.
                        if (actor.stats[0]-- <= 0) {
                            tryAction(actor, 17, 0, 0);
                        }
                        break;
                    default:
                        break;
                }
                // Action 9 chosen above is kept; otherwise losing ground starts falling.
                if ((actor.action != 2) && (actor.action != 9) && ((moveWithCollision(actor) & 0x39) == 0)) {
                    tryAction(actor, 6, 0, 0);
                }
                break;
            case 2:
                // Jumps: 2 straight up, 3 with velX -192, 4 with velX 192, and 5 with the
                // velocities of its table row; each turns into falling (6) once velY is no longer
                // negative.
                moveWithCollision(actor);
                if (actor.velY >= 0) {
                    tryAction(actor, 6, 0, 0);
                }
                break;
            case 3:
                actor.velX = -192;
                moveWithCollision(actor);
                if (actor.velY >= 0) {
                    tryAction(actor, 6, 0, 0);
                }
                break;
            case 4:
                actor.velX = 192;
                moveWithCollision(actor);
                if (actor.velY >= 0) {
                    tryAction(actor, 6, 0, 0);
                }
                break;
            case 5:
                moveWithCollision(actor);
                if (actor.velY >= 0)
                    tryAction(actor, 6, 0, 0);
                break;

            case 6:
                // Falling straight down; landing stands, and bosses land with effect 25 and a
                // short shake.
                actor.velX = 0;
                if ((moveWithCollision(actor) & 0x39) != 0) {
                    tryAction(actor, 0, 0, 0);
                    if ((actor.type == 11) || (actor.type == 13) || (actor.type == 15)) {
                        spawnEffect(25, actor.posX, actor.posY, 0, 0, 0, 0);
                        queueStep(0);
                    }
                }
                break;
            case 7:
                // At the last frame the actor is moved down one pixel and falls; until then it
                // keeps moving with gravity.
                if (actor.frame == actor.frames[actor.action].length - 1) {
                    actor.setPos(actor.posX, actor.posY + 1);
                    tryAction(actor, 6, 0, 0);
                } else {
                    moveWithCollision(actor);
                }
                break;
            case 8:
                // Death: at the last frame ordinary types 7–10 drop a pickup, and bosses record
                // their best score and raise lives to 3.
                moveWithCollision(actor);
                if (actor.frame == actor.frames[actor.action].length - 1) {
                    if ((actor.type != 11) && (actor.type != 12) && (actor.type != 13) && (actor.type != 14) && (actor.type != 15) && (actor.type != 16)) {
                        dropPickup(actor);
                    }
                    if (actor.type == 11) {
                        // Best scores per boss: type 11 in slot 5, type 13 in slot 6, type 15 in
                        // slot 7.
                        int e = GameCanvas.getProgressInt(5);
                        saveIfGreater(this.score, e,5);

                        clampLives();
                    } else if (actor.type == 13) {
                        int e = GameCanvas.getProgressInt(6);
                        saveIfGreater(this.score, e, 6);
                        clampLives();
                    } else if (actor.type == 15) {
                        int e = GameCanvas.getProgressInt(7);
                        saveIfGreater(this.score, e, 7);
                        clampLives();
                    }
                    // Every type except 14 is removed here and the method returns, so nothing
                    // touches the removed entry; type 14 plays action 17, whose last frame removes
                    // it.
                    if (actor.type != 14) {
                        this.stage.removeAt(5, index);
                        return;
                    }
                    tryAction(actor, 17, 0, 0);
                }
                // On frame 0 of a boss's death, every enemy whose position lies inside the view
                // and that is not dying (action 8) is knocked back with action 9.
                if (((actor.type == 11) || (actor.type == 13) || (actor.type == 15)) && (actor.frame == 0)) {
                    for (int i = this.stage.groups[5].length - 1; ; i--) {
                        if (i < 0) {
                            break;
                        }
                        if((this.stage.groups[5][i].posX >= this.stage.camera.x)
                                && (this.stage.groups[5][i].posX <= this.stage.camera.x + this.stage.camera.width)
                                && (this.stage.groups[5][i].posY >= this.stage.camera.y)
                                && (this.stage.groups[5][i].posY <= this.stage.camera.y + this.stage.camera.height)) {
                            if(this.stage.groups[5][i].action!=8)
                            tryAction(this.stage.groups[5][i], 9, 0, 0);
                        }
                    }
                }
                break;
            case 9:
                // Knocked back away from its facing at 192; on landing it starts dying, and type
                // 15 adds effect 25 and a shake.
                actor.velX = (actor.facing == 2 ? -192 : 192);
                if ((moveWithCollision(actor) & 0x39) != 0) {
                    tryAction(actor, 8, 0, 0);
                    if (actor.type == 15) {
                        spawnEffect(25, actor.posX, actor.posY, 0, 0, 0, 0);
                        queueStep(0);
                    }
                }
                break;
            case 10:
                // Hit reactions 10–12 only fall and move; animTable steps them back toward
                // standing.
                moveWithCollision(actor);
                break;
            case 11:
                moveWithCollision(actor);
                break;
            case 12:
                moveWithCollision(actor);
                break;
            case 13:
                // Stunned: on frame 0 it turns to match the player's facing, and while the player
                // overlaps it, it moves at 192 in the direction the player faces.
                if ((actor.frame == 0) && (actor.facing != this.player.facing)) {
                    actor.turn(2);
                }
                moveWithCollision(actor);
                if (TileMap.overlaps(actor, 0, this.player, 0, true)) {
                    if ((leftEdge(this.player, 0) <= leftEdge(actor, 0)) && (this.player.facing == 2)) {
                        actor.velX = 192;
                    } else if ((rightEdge(this.player, 0) >= rightEdge(actor, 0)) && (this.player.facing == 6)) {
                        actor.velX = -192;
                    }
                } else {
                    actor.velX = 0;
                }
                // When the group-5 check through box 0 finds no contact, velX is zeroed before the
                // second move.
                if (!checkOverlap(actor, 0, 0, 5, 0, true, true)) {
                    actor.velX = 0;
                }
                moveWithCollision(actor);
                // Lift: the attack key while box 1 touches the player puts the player into action
                // 9 or 16 and this enemy into the thrown action 15, facing the player's way.
                if ((GameCanvas.isPressed(262176)) && (checkGroup(actor, 1, 3, 2, false, true))) {
                    tryAction(this.player, this.player.stats[0] == 0 ? 9 : 16, 0, 0);
                    if (this.player.facing != actor.facing) {
                        actor.turn(2);
                    }
                    tryAction(actor, 15, 0, 0);
                }
                break;
            case 14:
                // Pushed: faces the player's way and moves away from the player at 192, or 384
                // when the player has the second action set.
                if (this.player.facing != actor.facing) {
                    actor.turn(2);
                }
                if (this.player.stats[0] == 0) {
                    actor.velX = (this.player.posX < actor.posX ? 192 : -192);
                } else {
                    actor.velX = (this.player.posX < actor.posX ? 384 : -384);
                }
                int n2 = moveWithCollision(actor);
                // Ends when the player stops pushing (actions 8 and 15), or when flags[4], set to
                // 40 by checkGroup, runs out; both return the player to standing.
                if ((this.player.action != 8) && (this.player.action != 15)) {
                    tryAction(actor, 13, 0, 0);
                    tryAction(this.player, this.player.stats[0] == 0 ? 0 : 12, 0, 0);
                }
                if (actor.flags[4]-- <= 0) {
                    actor.flags[4] = 0;
                    tryAction(this.player, this.player.stats[0] == 0 ? 0 : 12, 0, 0);
                    tryAction(actor, 12, 0, 0);
                }
                // canPush is the player's permission to keep pushing. It becomes false once
                // this enemy is at a bound or is blocked sideways (bits 0x6).
                this.canPush = (outOfBounds(actor) ? false : (n2 & 0x6) == 0);
                if (((leftEdge(this.player, 0) <= leftEdge(actor, 0)) && (this.player.facing == 6)) || ((rightEdge(this.player, 0) >= rightEdge(actor, 0)) && (this.player.facing == 2))) {
                    tryAction(this.player, this.player.stats[0] == 0 ? 0 : 12, 0, 0);
                }
                break;
            case 15:
                // Thrown: moves at 576 in its facing, adds 96 to extraVelY, leaves a 5-tick trail,
                // and carries a riding player at its own position.
                actor.velX = (actor.facing == 2 ? 576 : -576);
                actor.extraVelY -= -96;

                spawnTrail(actor, 5);
                int throwContact = moveWithCollision(actor);
                if ((this.player.action == 10) || (this.player.action == 20)) {
                    this.player.setPos(actor.posX, actor.posY);
                }
                // Reverses at a view edge or when blocked sideways, turning a riding player with
                // it.
                if (((actor.facing == 2) && (rightEdge(actor, 0) >= this.stage.camera.x + this.stage.camera.width)) || ((actor.facing == 6) && (leftEdge(actor, 0) <= this.stage.camera.x)) || ((throwContact & 0x6) != 0)) {

                    actor.turn(2);
                    if ((this.player.action == 10) || (this.player.action == 20)) {
                        this.player.turn(2);
                    }
                }
                // Overlap with the player through box 2 makes the player its rider; the second
                // check, against group 5, lets it hit other enemies in checkGroup.
                if (checkOverlap(actor, 2, 2, 3, 1, false, false)) {
                    actor.rider = this.player;
                }

                checkOverlap(actor, 2, 2, 5, 1, false, false);
                // props[1] counts bounces, 8 when thrown: each map-bound or side hit queues a
                // small shake and takes one, and at 0 the enemy breaks with effect 20, dropping
                // its rider with 40 ticks of invulnerability.
                if (outOfBounds(actor) || ((throwContact & 0x6) != 0)) {
                    queueStep(DataUtil.random(0, 1) == 0 ? 1 : 2);
                    actor.props[1]--;
                    if (actor.props[1] <= 0) {
                        spawnEffect(20, actor.posX, actor.posY, 0, actor.facing, 0, 0);
                        this.stage.removeActor(actor);
                        if (((this.player.action == 10) || (this.player.action == 20)) && (actor.rider != null)) {
                            tryAction(this.player, this.player.stats[0] == 0 ? 2 : 18, 0, 0);
                            this.player.flags[1] = 40;
                            actor.rider = null;
                        }
                        return;
                    }
                }
                // Reaching a view side within 1.5 tiles of the view bottom breaks it at once with
                // a larger shake, step 3, 4 or 5.
                if (((leftEdge(actor, 0) <= this.stage.camera.x) && (actor.posY >= this.stage.camera.y + this.stage.camera.height - (this.stage.tileH + (this.stage.tileH >> 1))))
                        || ((rightEdge(actor, 0) >= this.stage.camera.x + this.stage.camera.width) && (actor.posY >= this.stage.camera.y + this.stage.camera.height - (this.stage.tileH + (this.stage.tileH >> 1))))) {
                    queueStep(DataUtil.random(0, 1) == 0 ? 3 : DataUtil.random(0, 1) == 0 ? 4 : 5);
                    spawnEffect(20, actor.posX, actor.posY, 0, actor.facing, 0, 0);
                    this.stage.removeActor(actor);
                    if (((this.player.action == 10) || (this.player.action == 20)) && (actor.rider != null)) {
                        tryAction(this.player, this.player.stats[0] == 0 ? 2 : 18, 0, 0);
                        this.player.flags[1] = 40;
                        actor.rider = null;
                    }
                }
                break;


            case 17:
                // Attacks by type, each fired on fixed frames: type 9 a horizontal shot at 960,
                // type 10 a shot at 768, type 11 a type-12 actor from its box-2 corner, type 13
                // two type-14 actors from boxes 3 and 2 on frames 6 and 18, type 15 a type-16
                // actor on frame 5; type 16 ends by dying and firing two type-6 shots, one per
                // facing.
                switch (actor.type) {
                    case 9:
                        if (actor.frame == 8) {
                            spawnShot(4, actor,  actor.posX, actor.posY + actor.box.offsetY(2) + actor.box.height(2), 0, actor.facing, 960, 0);
                        }
                    break;
                    case 10:
                        if (actor.frame == 4) {
                            spawnShot(5, actor,  actor.posX , actor.posY + actor.box.offsetY(2) + actor.box.height(2), 0, actor.facing, 768, 0);
                            collideGroup(actor, 7);
                        }
                    break;
                    case 11:
                        if (actor.frame == 1) {
                            spawnAt(1, actor,  actor.posX + actor.box.offsetX(2) + actor.box.width(2), actor.posY + actor.box.offsetY(2) + actor.box.height(2), -832);
                        }
                        this.stage.move(actor, null, false);
                    break;
                    case 13:
                        if ((actor.frame == 6) || (actor.frame == 18)) {
                            spawnAt(2, actor, actor.posX + actor.box.offsetX(3) + actor.box.width(3), actor.posY + actor.box.offsetY(3) + actor.box.height(3), 832);
                            spawnAt(3, actor,actor.posX + actor.box.offsetX(2) + actor.box.width(2), actor.posY + actor.box.offsetY(2) + actor.box.height(2), -832);
                        }
                        moveWithCollision(actor);
                    break;
                    case 14:
                        if (actor.frame == actor.frames[actor.action].length - 1) {
                            this.stage.removeAt(5, index);
                        } else {
                            this.stage.move(actor, null, false);
                        }
                    break;
                    case 15:
                        if (actor.frame == 5) {
                            spawnAt(4, actor, actor.posX  + actor.box.offsetX(2) + actor.box.width(2), actor.posY + actor.box.offsetY(2) + actor.box.height(2), actor.facing == 2 ? 256 : -256);
                        }
                    break;
                    case 16:
                        if (actor.frame == actor.frames[actor.action].length - 1) {
                            tryAction(actor, 8, 0, 0);
                            spawnShot(6,  actor, leftEdge(actor, 0), actor.posY, 0, 2, 0, 0);
                            spawnShot(6, actor, leftEdge(actor, 0), actor.posY, 0, 6, 0, 0);
                        }
                    break;
                    default:
                    break;
                }
            break;

            case 18:
                // Second attacks: type 9 drops a shot downward at 960 on frame 8; type 10 chases
                // the player between frames 25 and 65 and checks triggers after that; type 13 only
                // moves.
                switch (actor.type) {
                    case 9:
                        if (actor.frame == 8) {
                            spawnShot(4, actor, actor.posX , actor.posY + actor.box.offsetY(2) + actor.box.height(2), 1, actor.facing, 0, 960);
                        }
                    break;
                    case 10:
                        // chaseTarget caps each axis: 192 horizontally and 96 vertically.
                        if ((this.player != null) && (actor.frame >= 25)) {
                            if ((actor.frame >= 25) && (actor.frame <= 65)) {
                                chaseTarget(actor, 0, 192, 96);
                                this.stage.move(actor, null, false);
                            } else {
                                collideGroup(actor, 7);
                            }
                        }
                        break;
                    case 13:
                        moveWithCollision(actor);
                    break;
                    default:
                    break;
                }
            break;
            case 19:
                // Entry action: types 7–10 show and spawn effect 19 on frame 2; bosses blink on
                // frame parity and are fully shown at the last frame; types 12, 14 and 16 fly with
                // velY reset to -128 before gravity, a net -32 a tick, until ground contact starts
                // walking.
                switch (actor.type) {
                    default:
                    break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        if (!actor.visible) {
                            actor.visible = true;
                        }
                        if(actor.frame==2) {
                            spawnEffect(19, actor.posX, actor.posY, 1, actor.facing, 0, 0);
                        }
                        break;
                    case 11:
                    case 13:
                    case 15:
                        actor.visible = ((actor.frame == actor.frames[actor.action].length - 1) ? true : (actor.frame % 2 == 0));
                        break;
                    case 12:
                        actor.velX = -832;
                        actor.velY = -128;
                        if ((moveWithCollision(actor) & 0x39) != 0) {
                            tryAction(actor, 1, 0, 0);
                        }
                        break;
                    case 14:
                        actor.velX = (actor.facing == 2 ? 832 : -832);
                        actor.velY = -128;
                        if ((moveWithCollision(actor) & 0x39) != 0) {
                            tryAction(actor, 1, 0, 0);
                        }
                        break;
                    case 16:
                        actor.velX = (actor.facing == 2 ? 256 : -256);
                        actor.velY = -128;
                        if ((moveWithCollision(actor) & 0x39) != 0) {
                            tryAction(actor, 1, 0, 0);
                        }
                        break;
                }
                break;
        }
        // Boss shake and bounds run last, after the action has moved the actor.
        shakeActor(actor);
        outOfBounds(actor);
    }

    /**
     * Enemy movement: gravity 96 on every call, then a move only when a is set; returns the
     * contact bits or 0.
     */
    private final int moveWithCollision(Actor actor,boolean a) {
        int n = 0;
        actor.velY -= -96;

        if(a) {
            n = this.stage.move(actor, null, false);
        }
        return n;
    }

    private final int moveWithCollision(Actor actor) {
        return moveWithCollision(actor, true);
    }

    /**
     * Sets a velocity toward the player on each axis, exact when the gap is below the cap and the
     * cap otherwise. A gap of 100 with cap 192 gives 100; a gap of -500 gives -192. Always returns
     * true.
     */
    private final boolean chaseTarget(Actor actor, int offsetX, int speedX, int speedY) {
        int delta = this.player.fixedX - actor.fixedX + offsetX;
        actor.velX = (Math.abs(delta) < speedX ? delta : delta > 0 ? speedX : -speedX);
        delta = this.player.fixedY - actor.fixedY;
        actor.velY = (Math.abs(delta) < speedY ? delta : delta > 0 ? speedY : -speedY);
        return true;
    }

    /**
     * Attack choice by type: 9 uses its second attack when horizontally over the player and
     * otherwise attacks when DataUtil.random(0, 15) gives 0; type 10 picks 17 or 18 at once;
     * bosses attack when frameCount is a multiple of 35, 85 or 105, type 15 only outside actions
     * 2, 3, 4 and 6.
     */
    private final void chooseAttack(Actor actor) {
        switch (actor.type) {
            case 9:
                if ((leftEdge(actor, 0) <= rightEdge(this.player, 0)) && (rightEdge(actor, 0) >= leftEdge(this.player, 0))) {
                    tryAction(actor, 18, 0, 0);
                    return;
                }
                if(DataUtil.random(0, 15) == 0) {
                    tryAction(actor, 17, 0, 0);
                    return;
                }
                break;
            case 10:
                if (DataUtil.random(0, 1) == 0) {
                    tryAction(actor, 17, 0, 0);
                    return;
                }
                tryAction(actor, 18, 0, 0);
                return;
            case 11:
                if (this.frameCount % 35 == 0) {
                    tryAction(actor, 17, 0, 0);
                    return;
                }
                break;
            case 13:
                if (this.frameCount % 85 == 0) {
                    tryAction(actor, 17, 0, 0);
                    return;
                }
                break;
            case 15:
                if ((this.frameCount % 105 == 0)
                        && (actor.action != 4) && (actor.action != 3) && (actor.action != 2) && (actor.action != 6)) {
                    tryAction(actor, 17, 0, 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies template id into group 6 at a pixel position. dir only sets the shot's facing, while
     * velX takes its sign from the owner's facing, so type 16's two shots with speed 0 differ only
     * in facing.
     */
    private final void spawnShot(int id, Actor owner, int x, int y, int action, int dir, int speedX, int speedY) {
        Actor shot = this.stage.templates[id].copy();
        shot.setAction(action, 0);
        if (dir == 6) {
            shot.turn(2);
        }
        shot.setFixedPos(x << 6, y << 6);
        shot.velX = (owner.facing == 2 ? speedX : -speedX);
        shot.velY = speedY;
        this.stage.add(6, shot);
    }

    /**
     * Type 4 lives until the last frame of its animation, slowing by 96 per tick on its axis: velX
     * for action 0, velY otherwise. Type 5 flies at 768 until it leaves the map bounds or touches
     * the player. Type 6 lives until its last frame. Types 4 and 6 stop dead, both velocities 0,
     * on touching the player.
     */
    private final void updateShot(Actor actor, int index) {
        switch (actor.type) {
            case 4:
                if (actor.frame == actor.frames[actor.action].length - 1) {
                    this.stage.removeAt(6, index);
                    return;
                }
                actor.loopFrame();
                actor.move();
                if (actor.action == 0) {
                    actor.velX = clampDelta(actor.velX, -96);
                } else {
                    actor.velY = clampDelta(actor.velY, -96);
                }
                if (checkOverlap(actor, 2, 2, 3, 1, true, true)) {
                    break;
                }
                return;
            case 5:
                if (outOfBounds(actor)) {
                    this.stage.removeAt(6, index);
                    return;
                }
                if (checkOverlap(actor, 2, 2, 3, 1, true, true)) {
                    this.stage.removeAt(6, index);
                    return;
                }
                actor.move();
                actor.velX = (actor.facing == 2 ? 768 : -768);
                return;
            case 6:
                if (actor.frame == actor.frames[actor.action].length - 1) {
                    this.stage.removeAt(6, index);
                    return;
                }
                actor.loopFrame();
                actor.move();
                if (checkOverlap(actor, 2, 2, 3, 1, true, true)) {
                    break;
                }
                return;
            default:
                return;
        }
        actor.velX = 0;
        actor.velY = 0;
    }

    /**
     * Latches only when no shake is running and returns the X to shake around, so a second hit
     * during a shake neither restarts nor lengthens it.
     */
    private final int latchPosition(Actor actor, int a, int dx) {
        if (!this.shaking) {
            this.shaking = true;
            this.shakeCount = dx;
            this.shakeAmp = a;
            this.shakeX = actor.posX;
        }
        return this.shakeX;
    }

    /**
     * Moves a boss around the latched X, flipping sign each tick while the count runs. With offset
     * 2 and count 4 the offsets are -2, +2, -2, +2, then the boss is put back on the latched X and
     * shaking ends. Dying bosses are skipped.
     */
    private final void shakeActor(Actor shaker) {
        if(shaker.action!=8) {
            switch (shaker.type) {
                case 11:
                case 13:
                case 15:
                    if (this.shaking) {
                        if (this.shakeCount-- > 0) {
                            shaker.setPos(this.shakeX + (this.shakeCount % 2 == 0 ? this.shakeAmp : -this.shakeAmp), shaker.posY);
                        } else {
                            this.shakeCount = 0;
                            shaker.setPos(this.shakeX, shaker.posY);
                            this.shaking = false;
                        }
                    }
                break;
            }
        }
    }

    /**
     * Reacts to a trigger's code in props[0], where each bit names one reaction: 1 stepBack, 2
     * advanceLeft, 4 stepForward, 8 retreatRight, 16 retreatLeft, 32 advanceRight, 64 none, 128
     * retreat. A code with several bits picks one of them with DataUtil.random and stores the pick
     * in flags[2]; 10 (8 | 2) gives retreatRight on 0 and advanceLeft on 1. Codes not listed do
     * nothing.
     */
    private final void applyEffect(Actor actor, Actor actor2) {
        switch (actor2.props[0]) {
            case 1:
                // Types 12 and 14 ignore codes 1 and 128.
                if ((actor.type != 12) && (actor.type != 14)) {
                    stepBack(actor);
                }
                return;
            case 2:
                advanceLeft(actor);

                return;
            case 3:
                actor.flags[2] = ((byte)DataUtil.random(0, 1));
                if (actor.flags[2] == 0) {
                    stepBack(actor);
                } else {
                    advanceLeft(actor);
                }
                return;
            case 4:
                stepForward(actor);
                return;
            case 5:
                actor.flags[2] = ((byte)DataUtil.random(0, 1));
                if (actor.flags[2] == 0) {
                    stepBack(actor);
                } else {
                    stepForward(actor);
                }
                return;
            case 6:
                actor.flags[2] = ((byte)DataUtil.random(0, 1));
                if (actor.flags[2] == 0) {
                    stepForward(actor);
                } else {
                    advanceLeft(actor);
                }
                return;
            case 7:
                actor.flags[2] = ((byte)DataUtil.random(0, 2));
                if (actor.flags[2] == 0) {
                    stepBack(actor);
                } else if (actor.flags[2] == 1) {
                    stepForward(actor);
                } else {
                    advanceLeft(actor);
                }
                return;
            case 8:
                retreatRight(actor);
                return;
            case 9:
                actor.flags[2] = ((byte)DataUtil.random( 0,  1));
                if (actor.flags[2] == 0) {
                    stepBack(actor);
                } else {
                    retreatRight(actor);
                }
                return;
            case 10:
                actor.flags[2] = ((byte)DataUtil.random( 0 ,  1));
                if (actor.flags[2] == 0)
                    retreatRight(actor);
                else {
                    advanceLeft(actor);
                }
                return;
            case 11:
                actor.flags[2] = ((byte)DataUtil.random( 0,  2));
                if (actor.flags[2] == 0) {
                    stepBack(actor);
                } else if (actor.flags[2] == 1) {
                    retreatRight(actor);
                } else {
                    advanceLeft(actor);
                }
                return;
            case 12:
                actor.flags[2] = ((byte)DataUtil.random( 0 ,  1));
                if (actor.flags[2] == 0)
                    stepForward(actor);
                else {
                    retreatRight(actor);
                }
                return;
            case 13:
                actor.flags[2] = ((byte)DataUtil.random( 0 ,  2));
                if (actor.flags[2] == 0) {
                    stepForward(actor);
                } else if (actor.flags[2] == 1) {
                    stepBack(actor);
                } else {
                    retreatRight(actor);
                }
                return;
            case 14:
                actor.flags[2] = ((byte)DataUtil.random( 0 ,  2));
                if (actor.flags[2] == 0) {
                    stepForward(actor);
                } else if (actor.flags[2] == 1) {
                    advanceLeft(actor);
                } else {
                    retreatRight(actor);
                }
                return;
            case 15:
                actor.flags[2] = ((byte)DataUtil.random( 0 ,  3));
                if (actor.flags[2] == 0) {
                    stepBack(actor);
                } else if (actor.flags[2] == 1) {
                    advanceLeft(actor);
                } else if (actor.flags[2] == 2) {
                    stepForward(actor);
                } else {
                    retreatRight(actor);
                }
                return;
            case 16:
                retreatLeft(actor);
                return;
            case 18:
                actor.flags[2] = ((byte)DataUtil.random( 0 ,  1));
                if (actor.flags[2] == 0)
                    retreatLeft(actor);
                else {
                    advanceLeft(actor);
                }
                return;
            case 20:
                actor.flags[2] = ((byte)DataUtil.random( 0 ,  1));
                if (actor.flags[2] == 0)
                    retreatLeft(actor);
                else {
                    stepForward(actor);
                }
                return;
            case 24:
                actor.flags[2] = ((byte)DataUtil.random( 0 ,  1));
                if (actor.flags[2] == 0)
                    retreatLeft(actor);
                else {
                    retreatRight(actor);
                }
                return;
            case 28:
                actor.flags[2] = ((byte)DataUtil.random( 0 ,  2));
                if (actor.flags[2] == 0) {
                    retreatLeft(actor);
                } else if (actor.flags[2] == 1) {
                    stepForward(actor);
                } else {
                    retreatRight(actor);
                }
                return;
            case 30:
                actor.flags[2] = ((byte)DataUtil.random( 0, 3));
                if (actor.flags[2] == 0) {
                    retreatLeft(actor);
                } else if (actor.flags[2] == 1) {
                    stepForward(actor);
                } else if (actor.flags[2] == 2) {
                    retreatRight(actor);
                } else {
                    advanceLeft(actor);
                }
                return;
            case 32:
                advanceRight(actor);
                return;
            case 34:
                actor.flags[2] = ((byte)DataUtil.random(0, 1));
                if (actor.flags[2] == 0)
                    advanceRight(actor);
                else {
                    advanceLeft(actor);
                }
                return;
            case 36:
                actor.flags[2] = ((byte)DataUtil.random(0 , 1));
                if (actor.flags[2] == 0)
                    advanceRight(actor);
                else {
                    stepForward(actor);
                }
                return;
            case 40:
                actor.flags[2] = ((byte)DataUtil.random( 0, 1));
                if (actor.flags[2] == 0)
                    advanceRight(actor);
                else {
                    retreatRight(actor);
                }
                return;
            case 44:
                actor.flags[2] = ((byte)DataUtil.random( 0 ,  2));
                if (actor.flags[2] == 0) {
                    advanceRight(actor);
                } else if (actor.flags[2] == 1) {
                    stepForward(actor);
                } else {
                    retreatRight(actor);
                }
                return;
            case 46:
                actor.flags[2] = ((byte)DataUtil.random( 0, 3));
                if (actor.flags[2] == 0) {
                    advanceRight(actor);
                } else if (actor.flags[2] == 1) {
                    stepForward(actor);
                } else if (actor.flags[2] == 2) {
                    retreatRight(actor);
                } else {
                    advanceLeft( actor);
                }
                return;
            case 64:
                return;
            case 128:
                if ((actor.type != 12) && (actor.type != 14)) {
                    retreat(actor);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Makes the actor face 6: one facing 2 turns and restarts standing, one already facing 6 is
     * left as it is.
     */
    private final void stepForward(Actor actor) {
        if (actor.facing == 2) {
            actor.turn(2);
            tryAction(actor, 0, 0, 0);
        }
    }

    /**
     * Makes the actor face 2, the mirror of stepForward.
     */
    private final void retreatRight(Actor actor) {
        if (actor.facing == 6) {
            actor.turn(2);
            tryAction(actor, 0, 0, 0);
        }
    }

    /**
     * Starts action 2, a straight jump in updateEnemy.
     */
    private final void stepBack(Actor actor) {
        tryAction(actor, 2, 0, 0);
    }

    /**
     * Starts action 7, which at its last frame drops the actor one pixel and lets it fall.
     */
    private final void advanceLeft(Actor actor) {
        tryAction(actor, 7, 0, 0);
    }

    /**
     * Starts the backward jump (action 3, velX -192) only when facing 6.
     */
    private final void retreatLeft(Actor actor) {
        if (actor.facing == 6)
            tryAction(actor, 3, 0, 0);
    }

    /**
     * Starts the forward jump (action 4, velX 192) only when facing 2.
     */
    private final void advanceRight(Actor actor) {
        if (actor.facing == 2)
            tryAction(actor, 4, 0, 0);
    }

    /**
     * Starts action 5, whose velocities come from the type's actionTable row.
     */
    private final void retreat(Actor actor) {
        tryAction(actor, 5, 0, 0);
    }

    /**
     * Copies effect template id into group 9 at a pixel position; dir only sets the facing, and
     * speedX takes its sign from the player's facing, not the effect's.
     */
    private final void spawnEffect(int id, int x, int y, int action, int dir, int speedX, int speedY) {
        Actor effect = this.stage.templates[id].copy();
        effect.setAction(action, 0);
        if (dir == 6) {
            effect.turn(2);
        }
        effect.setFixedPos(x << 6, y << 6);
        effect.velX = (this.player.facing == 2 ? speedX : -speedX);
        effect.velY = speedY;
        this.stage.add(9, effect);
    }

    /**
     * Steps the effect each tick and removes it once nextFrame returns true. Type 18, spawned when
     * the player dies, respawns the player if lives are still 0 or more and otherwise opens
     * game-over mode 6. Type 21 (the 0x200000 bit) stays at the player's body centre.
     */
    private final void updateEffect(Actor actor, int index) {
        int typeBit = 1 << actor.type;
        if (actor.nextFrame()) {

            if (actor.type == 18) {
                if (this.lives >= 0)
                    spawnAt(0, null, 0, 0, 0);
                else {
                    GameCanvas.reinitScreen(6);
                }
            }
            this.stage.removeAt(9, index);
        } else {
            actor.move();
            if ((typeBit & 0x200000) != 0) {
                actor.setPos(this.player.posX, this.player.posY + this.player.box.offsetY(0) + (this.player.box.height(0) >> 1));
            }
        }
    }


    /**
     * Copies template id into group 4 with 6 ticks of life in flags[0]; speedX takes its sign from
     * the player's facing and dir only sets the hitbox's facing.
     */
    private final void spawnHitbox(int id, int x, int y, int action, int dir, int speedX, int speedY) {
        Actor actor2 = this.stage.templates[id].copy();
        actor2.setAction( action, 0 );
        actor2.flags[0] = ((byte)6);
        if (dir == 6) {
            actor2.turn(2);
        }
        actor2.setFixedPos( x << 6, y << 6 );
        actor2.velX = ( this.player.facing == 2 ? speedX : -speedX );
        actor2.velY = speedY;
        this.stage.add(4, actor2);
    }


    /**
     * Removed at once over a tile whose code has bit 2 set, which includes the -1 that tileAt
     * returns outside the map. Otherwise it moves, loses 96 of velX per tick (960, 864, 768 …) and
     * gains 96 of velY; it is removed with effect 17 on touching an enemy, and after 6 ticks when
     * flags[0] reaches 0.
     */
    private final void updateHitbox(Actor pack) {
        int n = tileAt(pack.posX, pack.posY);
        if ((n & 0x2) == 0) {
            pack.loopFrame();
            pack.move();
            pack.velX = clampDelta(pack.velX, -96);
            pack.velY -= -96;
            if(checkOverlap(pack, 2, 2, 5, 1, true, false)) {
                this.stage.remove(4, pack);
                spawnEffect(17, pack.posX, pack.posY, DataUtil.random(0, 1), pack.facing, 0, 0);
            }
            if (pack.flags[0]-- > 0) {
                return;
            }
        }
        this.stage.remove(4, pack);
        spawnEffect(17, pack.posX, pack.posY, DataUtil.random(0, 1), pack.facing, 0, 0);
    }

    // 获取世界坐标处的地形碰撞码
    private final int tileAt(int i, int j) {
        // Converts pixel coordinates to a tile and returns its code, or -1 for points left of or
        // above 0 or beyond the last column or row.
        return i < 0
                || i / this.stage.tileW >= this.stage.cols
                || j < 0
                || j / this.stage.tileH >= this.stage.rows ? -1 : this.stage.tileAt(i / this.stage.tileW, j / this.stage.tileH);
    }

    /**
     * Copies pickup template id into group 2, visible, with 100 ticks of life; speedX takes its
     * sign from the player's facing.
     */
    private final void spawnItem(int id, int x, int y, int action, int dir, int speedX, int speedY) {
        Actor actor2 = this.stage.templates[id].copy();
        actor2.setAction( action , 0);
        actor2.visible = true;
        actor2.flags[0] = ((byte)100);
        if (dir == 6) {
            actor2.turn(2);
        }
        actor2.setFixedPos(x << 6, y << 6);
        actor2.velX = ( this.player.facing == 2 ? speedX : -speedX );
        actor2.velY = speedY;
        this.stage.add(2, actor2);
    }

    /**
     * Draws 0–12: 0–7 pick pickups 27–34 in order, 8–12 a letter (template 2) whose action, drawn
     * from 0–5, is the letter collectItem records.
     */
    private final void dropPickup(Actor actor) {
        int pick = DataUtil.random( 0, 12);
        if (pick > 12)
            return;

        switch (pick) {
            case 0:
                spawnItem(27, actor.posX , actor.posY, 0, 0, 0, 0);
                break;
            case 1:
                spawnItem(28, actor.posX , actor.posY, 0, 0, 0, 0);
                break;
            case 2:
                spawnItem(29, actor.posX , actor.posY, 0, 0, 0, 0);
                break;
            case 3:
                spawnItem(30, actor.posX , actor.posY, 0, 0, 0, 0);
                break;
            case 4:
                spawnItem(31, actor.posX , actor.posY, 0, 0, 0, 0);
                break;
            case 5:
                spawnItem(32, actor.posX , actor.posY, 0, 0, 0, 0);
                break;
            case 6:
                spawnItem(33, actor.posX , actor.posY, 0, 0, 0, 0);
                break;
            case 7:
                spawnItem(34, actor.posX , actor.posY, 0, 0, 0, 0);
                break;
        }

        if ((pick >= 8) && (pick <= 12)) {
            spawnItem(2, actor.posX , actor.posY, DataUtil.random( 0 ,  5), 0, 0, 0);
        }
    }

    private final void startRain() {
        this.skillActive = true;
    }

    /**
     * Rain is a one-off bonus per arming. skillTimer drops from 350 by one per tick; if all
     * enemies are gone while it is between 1 and 349 it is zeroed and rain starts. Cleared at tick
     * 200, the timer reads 150 and rain starts; cleared after tick 349 there is none. rainTicks
     * then runs 1–32, dropping a type-35 pickup at a random x across the screen on ticks 4, 8, …,
     * 32.
     */
    private final void updateRain() {
        this.skillTimer--;
        if (this.skillTimer <= 0) {
            this.skillTimer = 0;
        }
        if ((!this.skillActive) && (this.skillTimer > 0) && (this.skillTimer < 350) && (this.stage.groups[5].length == 0)) {
            this.skillTimer = 0;
            startRain();
        }
        if (this.skillActive) {
            ++this.rainTicks;
            if ((this.rainTicks % 4 == 0) && (this.rainTicks <= 32))
                spawnItem(35, DataUtil.random(0, 0 + GameCanvas.screenWidth), 0, 0, 2, 0, 0);
            new StringBuffer().append("creat_\u5bff\u724c_timer").append(this.rainTicks).toString();
            if (this.rainTicks >= 32) {
                this.rainTicks = 0;
                this.skillActive = false;
            }
        }
    }

    /**
     * Collected first; otherwise it animates, moves and spends one tick of flags[0], so 100 gives
     * 100 ticks. In its last ticks it blinks, visible on odd counts. Type 35 falls 32 faster each
     * tick until it is 32 pixels above the view bottom, where it stops.
     */
    private final void updateItem(Actor actor, int n) {
        if (collectItem(this.player, actor, 0)) {
            this.stage.removeAt(2, n);
            return;
        }
        actor.loopFrame();
        actor.move();
        if (actor.flags[0]-- <= 0) {
            this.stage.removeAt(2, n);
        } else if ((actor.flags[0] > 1) && (actor.flags[0] <= 10)) {
            actor.visible = (actor.flags[0] % 2 != 0);
        }
        if (actor.type == 35) {
            actor.velY = (actor.posY >= this.stage.camera.y + this.stage.camera.height - 32 ?
                    0 : actor.velY + 32);
        }
    }

    /**
     * Handles the player touching a pickup through box b: plays sound 2, applies the pickup and
     * returns whether they touched. Letters set the collectedBits bit of their action; 27 adds 100
     * and switches to the second action set; 28 and 29 upgrade the hitbox; 30–35 add 100, 300,
     * 500, 600, 800 or 5000 and show effect 22 in action 1–6.
     */
    private final boolean collectItem(Actor actor1, Actor actor2, int b) {
        // The score is held at 99999999 at the start of each call.
        if (this.score >= 99999999)
            this.score = 99999999;
        boolean b2 = false;
        if (TileMap.overlaps(actor1, b, actor2, b, false)) {
            b2 = true;
            triggerSound(null, 2);
            switch (actor2.type) {
                case 2:
                    switch (actor2.action) {
                        case 0:
                            this.collectedBits |= 1;

                            new StringBuffer().append("X:").append(this.collectedBits).toString();
                            break;
                        case 1:
                            this.collectedBits |= 2;
                            new StringBuffer().append("U:").append(this.collectedBits).toString();
                            break;
                        case 2:
                            this.collectedBits |= 4;
                            new StringBuffer().append("E1:").append(this.collectedBits).toString();
                            break;
                        case 3:
                            this.collectedBits |= 8;
                            new StringBuffer().append("R:").append(this.collectedBits).toString();
                            break;
                        case 4:
                            this.collectedBits |= 16;
                            new StringBuffer().append("E2:").append(this.collectedBits).toString();
                            break;
                        case 5:
                            this.collectedBits |= 32;
                            new StringBuffer().append("N:").append(this.collectedBits).toString();
                            break;
                        default:
                            break;
                    }

                    break;
                case 27:
                    this.score += 100;
                    tryAction(actor1, 12, 0, 0);
                    actor1.stats[0] = 1;
                    spawnEffect(21, actor1.posX, actor1.posY + actor1.box.offsetY(0) + (actor1.box.height(0) >> 1), 0, actor1.facing, 0, 0);
                    spawnEffect(22, actor1.posX, actor1.posY + actor1.box.offsetY(0) + (actor1.box.height(0) >> 1), 0, 0, 0, -64);
                    break;
                case 28:
                    this.hitboxSpeed =1536;
                    this.score += 100;
                    spawnEffect(21, actor1.posX, actor1.posY + actor1.box.offsetY(0) + (actor1.box.height(0) >> 1), 0, actor1.facing, 0, 0);
                    spawnEffect(22, actor1.posX, actor1.posY + actor1.box.offsetY(0) + (actor1.box.height(0) >> 1), 0, 0, 0, -64);
                    break;
                case 29:
                    this.hitboxAction =1;
                    this.score += 100;
                    spawnEffect(21, actor1.posX, actor1.posY + actor1.box.offsetY(0) + (actor1.box.height(0) >> 1), 0, actor1.facing, 0, 0);
                    spawnEffect(22, actor1.posX, actor1.posY + actor1.box.offsetY(0) + (actor1.box.height(0) >> 1), 0, 0, 0, -64);
                    break;
                case 30:
                    this.score += 100;
                    spawnEffect(22, actor1.posX, actor1.posY + actor1.box.offsetY(0) + (actor1.box.height(0) >> 1), 1, 0, 0, -64);
                    break;
                case 31:
                    this.score += 300;
                    spawnEffect(22, actor1.posX, actor1.posY + actor1.box.offsetY(0) + (actor1.box.height(0) >> 1), 2, 0, 0, -64);
                    break;
                case 32:
                    this.score += 500;
                    spawnEffect(22, actor1.posX, actor1.posY + actor1.box.offsetY(0) + (actor1.box.height(0) >> 1), 3, 0, 0, -64);
                    break;
                case 33:
                    this.score += 600;
                    spawnEffect(22, actor1.posX, actor1.posY + actor1.box.offsetY(0) + (actor1.box.height(0) >> 1), 4, 0, 0, -64);
                    break;
                case 34:
                    this.score += 800;
                    spawnEffect(22, actor1.posX, actor1.posY + actor1.box.offsetY(0) + (actor1.box.height(0) >> 1), 5, 0, 0, -64);
                    break;
                case 35:
                    this.score += 5000;
                    spawnEffect(22, actor1.posX, actor1.posY + actor1.box.offsetY(0) + (actor1.box.height(0) >> 1), 6, 0, 0, -64);
                    break;
                default:
                    break;
            }
        }
        return b2;
    }

    /**
     * Adds a copy of template 26 to group 8 at the actor's position, drawn one order below it, for
     * count ticks.
     */
    private final void spawnTrail(Actor actor, int count) {
        Actor trail = this.stage.templates[26].copy();
        trail.setPos(actor.posX, actor.posY);
        trail.life = count;
        trail.drawOrder = ((byte)(actor.drawOrder - 1));
        this.stage.add(8, trail);
    }

    /**
     * Advances one frame per tick while life lasts; with count 5 it animates for five ticks and is
     * removed on the sixth.
     */
    private final void updateTrail(Actor actor) {
        if (actor.life > 0) {
            actor.nextFrame();
            actor.life -= 1;
        } else {
            this.stage.remove(8, actor);
        }
    }

    /**
     * Moves delta toward 0 by the size of a negative decay and returns 0 when it would cross 0 or
     * starts there: 960 gives 864, -960 gives -864, 50 gives 0.
     */
    private static int clampDelta(int delta, int decay) {
        int sign = delta > 0 ? 1 : -1;
        int decayed = delta + sign * decay;
        if (!(delta > 0 && decayed >= 0) && !(delta < 0 && decayed <= 0)) {
            return 0;
        }
        return decayed;
    }

    /**
     * Spawns a fixed kind by id: 0 a fresh player at the start point in the respawn action with
     * effect 19, 1 a type-12 actor, 2 and 3 type-14 actors forced to face 6 and 2, 4 a type-16
     * actor facing its owner's way with 25 walking ticks. Each non-player starts in action 19, and
     * the actor joins the group given by its layer.
     */
    private final void spawnAt(int id, Actor owner, int x, int y, int speed) {
        Actor actor = null;
        switch (id) {
            case 0:
                actor = this.stage.templates[0].copy();
                actor.place(this.startX << 6, this.startY << 6, 0);
                actor.visible = true;
                tryAction(actor, 6, 0, 0);
                spawnEffect(19, actor.posX, actor.posY, 0, actor.facing, 0, 0);
                this.player = actor;
                break;
            case 1:
                actor = this.stage.templates[12].copy();
                actor.place(x << 6, y << 6, 0);
                // velX gets speed signed by the owner's facing; action 19 in updateEnemy sets velX
                // again on each tick.
                actor.velX = (owner.facing == 2 ? speed : -speed);
                if (actor.facing == 6) {
                    actor.turn(2);
                }
                tryAction(actor, 19, 0, 0);
                break;
            case 2:
                actor = this.stage.templates[14].copy();
                actor.place(x << 6, y << 6, 0);
                if (actor.facing == 2) {
                    actor.turn(2);
                }
                actor.velX = (actor.facing == 2 ? speed : -speed);
                tryAction(actor, 19, 0, 0);
                break;
            case 3:
                actor = this.stage.templates[14].copy();
                actor.place(x << 6, y << 6, 0);
                if (actor.facing == 6) {
                    actor.turn(2);
                }
                actor.velX = (actor.facing == 2 ? speed : -speed);
                tryAction(actor, 19, 0, 0);
                break;
            case 4:
                actor = this.stage.templates[16].copy();
                actor.place(x << 6, y << 6, 0);
                if (owner.facing != actor.facing) {
                    actor.turn(2);
                }
                actor.velX = (actor.facing == 2 ? speed : -speed);
                actor.stats[0] = 25;
                tryAction(actor, 19, 0, 0);
                break;
            default:
                break;
        }
        this.stage.add(actor.layer, actor);
    }

    /**
     * Tests contact only when box b has kind 2, 3, 6 or 7; other kinds report no contact without
     * calling checkGroup. b2, b3 and b4 go to checkGroup as the box, the group index and the
     * findHits value.
     */
    private final boolean checkOverlap(Actor actor, int b, int b2, int b3, int b4, boolean a2, boolean a3) {
        switch (actor.box.kinds[b]) {
            case 2:
            case 3:
            case 7:

                return checkGroup(actor, b2, b3, b4, a2, a3);
            case 6:
                return checkGroup(actor, b2, b3, b4, a2, a3);
            default:
                return false;
        }
    }


    /**
     * 角色碰撞
     */
    private final boolean checkGroup(Actor actor, int peek, int group, int health,
                                     boolean a4, boolean callback) {
        // Handles each group member that findHits reports, last first, and returns whether there
        // was any. bits is the actor's type as one bit: 1 is the player, 2 a player hitbox, 0x30
        // shot types 4 and 5, 0x1ff80 types 7–16, and 0x15780 the ordinary types 7–10, 12, 14 and
        // 16.
        byte[] b = this.stage.findHits(actor, peek, this.stage.groups[group], health, -1, a4, callback);
        boolean b2 = false;
        if (b.length > 0) {
            for (int i = b.length - 1; i >= 0; i--) {
                Actor sprite = this.stage.groups[group][b[i]];

                b2 = true;
                int bits = 1 << actor.type;

                switch (sprite.type) {
                    case 0:
                        // A player being hit: a touching enemy puts it into death action 5 unless
                        // that enemy is thrown, in which case the player starts riding (10 or 20);
                        // shots 4 and 5 also start action 5 unless it is dying or riding. Nothing
                        // happens while it is invulnerable.
                        if (this.player.flags[1] <= 0) {
                            if ((bits & 0x1ff80) != 0) {
                                if (sprite.action != 5 && actor.action != 15) {
                                    tryAction(sprite, 5, 0, 0);
                                }
                                if (sprite.action != 5 && actor.action == 15 && actor != null) {
                                    new StringBuffer().append("\u770b\u770b\u5230\u5e95\u662f\u4ec0\u4e48\u52a8\u753b").append(sprite.action).toString();
                                    if (sprite.action != 10 && sprite.action != 20) {
                                        tryAction(sprite, sprite.stats[0] == 0 ? 10 : 20, 0, 0);
                                    }
                                }
                            }
                            if ((bits & 0x30) != 0 && sprite.action != 5 && sprite.action != 10 && sprite.action != 20) {
                                tryAction(sprite, 5, 0, 0);
                            }
                        }
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14:
                    case 16:
                        // Hits from type 1 (made by spawnHitbox) add 1 to the counter flags[3], or
                        // 3 when hitboxAction gave the hitbox action 1. The counter picks the
                        // reaction: 0–1 → 10, 2–3 → 11, 4–6 → 12, above 6 → 13. Example: three
                        // plain hits from 0 give 1, 2, 3, so actions 10, 11, 11. One bonus hit
                        // from 0 gives 3 and action 11.
                        if ((bits & 2) != 0 && sprite.action != 15) {
                            if (actor.action == 0) {
                                sprite.flags[3]++;
                                if (sprite.flags[3] >= 0 && sprite.flags[3] <= 1) {
                                    tryAction(sprite, 10, 0, 0);
                                } else if (sprite.flags[3] > 1 && sprite.flags[3] <= 3) {
                                    tryAction(sprite, 11, 0, 0);
                                } else if (sprite.flags[3] > 3 && sprite.flags[3] <= 6) {
                                    tryAction(sprite, 12, 0, 0);
                                } else if (sprite.flags[3] > 6) {
                                    tryAction(sprite, 13, 0, 0);
                                }
                            } else if (actor.action == 1) {
                                sprite.flags[3] += 3;
                                if (sprite.flags[3] >= 0 && sprite.flags[3] <= 1) {
                                    tryAction(sprite, 10, 0, 0);
                                } else if (sprite.flags[3] > 1 && sprite.flags[3] <= 3) {
                                    tryAction(sprite, 11, 0, 0);
                                } else if (sprite.flags[3] > 3 && sprite.flags[3] <= 6) {
                                    tryAction(sprite, 12, 0, 0);
                                } else if (sprite.flags[3] > 6) {
                                    tryAction(sprite, 13, 0, 0);
                                }
                            }
                        }
                        // The player touching a stunned enemy (13): standing or holding makes it
                        // hold, with the velocities below; walking into it starts a push lasting
                        // up to 40 ticks, with the enemy turned to the player's facing.
                        if ((bits & 1) != 0) {
                            if (sprite.action == 13) {
                                if (actor.action != 0 && actor.action != 12 && actor.action != 7 && actor.action != 14) {
                                    if (actor.action == 1 || actor.action == 13) {
                                        tryAction(actor, actor.stats[0] == 0 ? 8 : 15, 0, 0);
                                        sprite.flags[4] = 40;
                                        if (actor.facing != sprite.facing) {
                                            sprite.turn(2);
                                        }
                                        tryAction(sprite, 14, 0, 0);
                                    }
                                } else {
                                    tryAction(actor, actor.stats[0] == 0 ? 7 : 14, 0, 0);
                                    if (actor.facing == 2) {
                                        actor.velX = -192;
                                        sprite.velX = 192;
                                    } else if (actor.facing == 6) {
                                        // Facing 6 sets the player's velX to 384 and the enemy's
                                        // to -192, while facing 2 uses -192 and 192.
                                        actor.velX = 384;
                                        sprite.velX = -192;
                                    }
                                }
                            }
                            // Lifting sends the enemy into the thrown action with 8 bounces and
                            // adds 10 points.
                            if (actor.action == 9 || actor.action == 16) {
                                tryAction(sprite, 15, 0, 0);
                                sprite.props[1] = 8;
                                this.score += 10;
                            }
                        }
                        // An ordinary enemy touching another: one stunned or pushed moves this one
                        // 192 away from it, in a random direction when their X is equal; a thrown
                        // enemy knocks the other back or, if that one is stunned or pushed, throws
                        // it too with 8 bounces.
                        if (actor.type != 0 && (bits & 0x15780) != 0) {
                            if (sprite.action == 13 || sprite.action == 14) {
                                if (actor.posX < sprite.posX) {
                                    actor.velX = -192;
                                } else if (actor.posX > sprite.posX) {
                                    actor.velX = 192;
                                } else {
                                    actor.velX = DataUtil.random(0, 1) == 1 ? 192 : -192;
                                }
                            }
                            if (actor.action == 15) {
                                if (sprite.action != 13 && sprite.action != 14) {
                                    if (sprite.action != 15) {
                                        tryAction(sprite, 9, 0, 0);
                                    }
                                    break;
                                }
                                tryAction(sprite, 15, 0, 0);
                                sprite.props[1] = 8;
                            }
                        }
                        break;
                    case 11:
                    case 13:
                    case 15:
                        // Bosses: a hitbox hit latches a 4-tick shake of 2, takes 1 health and
                        // adds 10 points, and makes type 13 start action 18 unless dying.
                        if ((bits & 0x2) != 0) {
                            latchPosition(sprite, 2, 4);
                            sprite.stats[0]--;
                            this.score += 10;
                            if ((sprite.type == 13) && (sprite.action != 8)) {
                                tryAction(sprite, 18, 0, 0);
                            }
                        }
                        // A thrown ordinary enemy hitting a boss latches an 8-tick shake, flashes
                        // the screen, breaks with effect 20, drops a riding player with 40 ticks
                        // of invulnerability, takes 12 health and adds 10 points. A type-11 boss
                        // at 100 falls to 88 after one throw.
                        if ((actor.action == 15) && ((bits & 0x15780) != 0)) {
                            latchPosition(sprite, 2, 8);
                            markBlink();
                            spawnEffect(20, actor.posX, actor.posY, 0, actor.facing, 0, 0);
                            this.stage.removeActor(actor);
                            if ((this.player.action == 10) || (this.player.action == 20)) {
                                tryAction(this.player, this.player.stats[0] == 0 ? 2 : 18, 0, 0);
                                this.player.flags[1] = 40;
                            }
                            sprite.stats[0] -= 12;
                            this.score += 10;
                        }
                        // At 0 health the boss starts dying: type 15 through knockback (9), the
                        // others directly (8), with a screen transition when alpha is supported.
                        // Health is held at 0 rather than going negative.
                        if ((sprite.action != 8) && (sprite.stats[0] <= 0)) {
                            sprite.stats[0] = 0;
                            if (sprite.type == 15)
                                tryAction(sprite, 9, 0, 0);
                            else {
                                tryAction(sprite, 8, 0, 0);
                            }
                            if (GameCanvas.alphaSupported) {
                                GameCanvas.setTransitionType(3);
                                GameCanvas.startTransition();
                                GameCanvas.transitionColor = -1;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return b2;
    }

    /**
     * Checks an enemy against group 7 through box 2 and returns whether anything was hit. Touching
     * members other than type 3 that share the enemy's facing are turned. A type-3 member applies
     * its reaction code once per entry: flags[1] latches at 1 and clears when nothing is touched.
     */
    private final boolean collideGroup(Actor actor, int group) {
        byte[] hits = this.stage.findHits(actor, 2, this.stage.groups[group], 1, -1, true, false);
        boolean hit = false;
        // Type 13 outside actions 8 and 9 ignores the hits and starts action 7 or 2 at random,
        // returning false.
        if ((actor.type == 13) && (actor.action != 8) && (actor.action != 9))
            tryAction(actor, DataUtil.random(0, 1) == 0 ? 7 : 2, 0, 0);
        else if (hits.length > 0) {
            for (int i = hits.length - 1; i >= 0; i--) {
                Actor trigger = this.stage.groups[group][hits[i]];
                hit=true;
                if (trigger.type != 3 && actor.facing == trigger.facing) {
                    trigger.turn(2);
                }
                switch (trigger.type) {
                    case 3:
                        int bits = 1 << actor.type;
                        // Types 7–12 and 14–16 react; type 11 clears the latch first, so it reacts
                        // on every call that reaches here, which updateEnemy spaces 42 calls apart
                        // outside actions 8, 17 and 18.
                        if ((bits & 0x1df80) != 0) {
                            if ((bits & 0x800) != 0) {
                                actor.flags[1] = 0;
                            }
                            if (actor.flags[1] == 1)
                                break;
                            applyEffect(actor, trigger);
                            actor.flags[1] = 1;
                        }

                        break;
                    default:
                        break;
                }
            }
        } else {
            actor.flags[1] = 0;
        }
        return hit;
    }

    /**
     * Awards one life per score band, capped at 9: 50000–150000, then above 150000 up to 300000,
     * above 300000 up to 450000, above 450000 up to 500000. Only the armed band is tested and each
     * award arms the next, so a score of 60000 gives a life and the next waits for more than
     * 150000.
     */
    private final void updateMilestones() {
        if ((this.milestoneDone[0]) && (this.score >= 50000) && (this.score <= 150000)) {
            this.lives += 1;
            if (this.lives >= 9)
                this.lives = 9;
            this.milestoneDone[0] = false;
            this.milestoneDone[1] = true;
            this.milestoneDone[2] = false;
            this.milestoneDone[3] = false;
        } else if ((this.milestoneDone[1]) && (this.score > 150000) && (this.score <= 300000)) {
            this.lives += 1;
            if (this.lives >= 9)
                this.lives = 9;
            this.milestoneDone[0] = false;
            this.milestoneDone[1] = false;
            this.milestoneDone[2] = true;
            this.milestoneDone[3] = false;
        } else if ((this.milestoneDone[2]) && (this.score > 300000) && (this.score <= 450000)) {
            this.lives += 1;
            if (this.lives >= 9)
                this.lives = 9;
            this.milestoneDone[0] = false;
            this.milestoneDone[1] = false;
            this.milestoneDone[2] = false;
            this.milestoneDone[3] = true;
        } else if ((this.milestoneDone[3]) && (this.score > 450000) && (this.score <= 500000)) {
            this.lives += 1;
            if (this.lives >= 9)
                this.lives = 9;
            this.milestoneDone[0] = false;
            this.milestoneDone[1] = false;
            this.milestoneDone[2] = false;
            this.milestoneDone[3] = false;
        }
        // All six letters: one more life up to 9, the sparkle flash, and the letters start over.
        if (this.collectedBits == 63) {
            this.flashOn = true;
            this.lives += 1;
            if (this.lives >= 9)
                this.lives = 9;
            this.collectedBits = 0;
        }
    }

    /**
     * flashTimer counts 1 to 21: on even counts it spawns effect 24 at the player and effect 21 at
     * a random point of its box, ten pairs in all, and at 21 the flash ends.
     */
    private final void updateFlash() {
        if (!this.flashOn)
            return;
        if (this.flashOn) {
            this.flashTimer += 1;
            if ((this.flashTimer % 2 == 0) && (this.player != null)) {
                spawnEffect(24, this.player.posX, this.player.posY, 0, 0, 0, 0);
                spawnEffect(21, DataUtil.random(this.player.posX, this.player.posX + this.player.box.width(0)),
                        DataUtil.random(this.player.posY, this.player.posY + this.player.box.height(0)), 0, 0, 0, 0);
            }
            if (this.flashTimer > 20) {
                this.flashTimer = 0;
                this.flashOn = false;
            }
        }
    }

    /**
     * Pushes the actor back inside the map sides and up when it drops below the view, returning
     * true only for a side contact. A left edge of -5 gives dx 5; with an 800-pixel map a right
     * edge of 806 gives -6. An edge exactly on a bound still counts, with dx 0, which is how a
     * pushed enemy stops the push.
     */
    private final boolean outOfBounds(Actor actor) {
        boolean sideHit = false;
        int dx = 0;

        if (leftEdge(actor, 0) <= viewX) {
            sideHit = true;
            dx = -leftEdge(actor, 0);
        }
        else if ((rightEdge(actor, 0) >= this.stage.mapWidth)) {
            sideHit = true;
            dx = this.stage.mapWidth - rightEdge(actor, 0);
        }
        int dy = 0;
        // A top edge below the view bottom moves the actor so its bottom edge sits at half the map
        // height.
        if (topEdge(actor, 0) >= this.stage.camera.y + this.stage.camera.height) {
            dy = (this.stage.mapHeight >> 1) - bottomEdge(actor, 0);
        }
        this.stage.moveBy(actor, null, false, dx << 6, dy << 6);
        return sideHit;
    }

    /**
     * 碰撞边框（左X）
     */
    private static int leftEdge(Actor actor, int index) {
        return actor.posX + actor.box.offsetX(index);
    }

    /**
     * 碰撞边框（右X）距离
     */
    private static int rightEdge(Actor actor, int index) {
        return actor.posX + actor.box.offsetX(index) + actor.box.width(index);
    }

    /**
     * 碰撞边框（顶Y）距离
     */
    private static int topEdge(Actor actor, int index) {
        return actor.posY + actor.box.offsetY(index);
    }

    /**
     * 碰撞边框（底Y）距离
     */
    private static int bottomEdge(Actor actor, int index) {
        return actor.posY + actor.box.offsetY(index) + actor.box.height(index);
    }


    private final void updateTitle() {
        this.timeoutTicks += 1;
        if (this.timeoutTicks % 20 == 0) {
            this.reviveTimer = this.reviveTimer-- <= 0 ? 0 : this.reviveTimer;
            if (this.reviveTimer <= 0) {
                this.timeoutTicks = 0;
                GameCanvas.openScreen(2);
                this.reviveTimer = 0;
            }
        }
        if (this.reviveTimer > 0)
            handleTitleInput();
    }

    private final void handleTitleInput() {
        if (!GameCanvas.isPressed(393248)) {
            if (GameCanvas.isPressed(65536)) {
                this.reviveTimer = 9;
                GameCanvas.openScreen(2);
            }
        } else {
            GameCanvas.reinitScreen(9);

            startGame(1);
        }
    }

    private final void updatePlayers() {
        for (int i = this.stage.groups[3].length - 1; ; i--) {
            if (i < 0) {
                break;
            }
            updateActor(this.stage.groups[3][i]);
        }
        updateMilestones();
    }

    private final void updateEnemies() {
        for (int i = this.stage.groups[5].length - 1; ; i--) {
            if (i < 0) {
                break;
            }
            updateEnemy(this.stage.groups[5][i], i);
        }
    }

    private final void updateTrails() {
        for (int i = this.stage.groups[8].length - 1; ; i--) {
            if (i < 0) {
                break;
            }
            updateTrail(this.stage.groups[8][i]);
        }
    }

    private final void updateShots() {
        for (int i = this.stage.groups[6].length - 1; ; i--) {
            if (i < 0) {
                break;
            }
            updateShot(this.stage.groups[6][i], i);
        }
    }

    private final void updateEffects() {
        for (int i = this.stage.groups[9].length - 1; ; i--) {
            if (i < 0) {
                break;
            }
            updateEffect(this.stage.groups[9][i], i);
        }
        updateFlash();
    }

    private final void updateHitboxes() {
        for (int i = this.stage.groups[4].length - 1; ; i--) {
            if (i < 0) {
                break;
            }
            updateHitbox(this.stage.groups[4][i]);
        }
    }

    private final void updateItems() {
        for (int i = this.stage.groups[2].length - 1; ; i--) {
            if (i < 0) {
                break;
            }
            updateItem(this.stage.groups[2][i], i);
        }
        updateRain();
    }

    private static void triggerSound(Actor actor, int type) {
        int id;
        switch (type) {
            case 1:
                if (((actor.action != 9) && (actor.action != 16)) || (actor.frame != 0))
                    return;
                id = 1;
                break;
            case 2:
                id = 2;
                break;
            case 3:
                if ((actor.action == 11) && (actor.frame == 0)) {
                    id = 3;
                } else return;
                break;
            case 4:
                if ((actor.action == 5) && (actor.frame == 0)) {
                    id = 4;
                } else return;
                break;
            default:
                return;
        }
        Sound.play(id);
    }

    private final void markBlink() {
        this.blinking = true;
    }

    private final void updateBlink() {
        if (this.blinking) {
            this.stage.camera.scrollEnabled = false;
            ++this.blinkTicks;
            this.blinkColor = ((this.blinkTicks % 2 == 0) ? -16777216 : -1);
            if (this.blinkTicks >= 6) {
                this.blinkTicks = 0;
                this.blinking = false;
                this.stage.camera.scrollEnabled = true;
            }
        }
    }

    private final void drawBlink(Graphics graphics) {
        if (this.blinking) {
            DataUtil.fillRect(graphics,this.stage.camera.screenX, this.stage.camera.screenY, this.stage.camera.width, this.stage.camera.height, this.blinkColor);
        }
    }

    public final void draw(Graphics graphics) {
        switch (GameCanvas.screenParam) {
            case 1:
            case 4:
            case 6:
            case 7:
                drawBlink(graphics);
                this.stage.paint(graphics);
                this.drawHud(graphics);
                GameCanvas.drawItems(graphics);

                if (((GameCanvas.previousState == 2) || (GameCanvas.screenParam == 7))
                        && (this.levelIndex * 7 + this.stepInLevel <= 20))
                    DataUtil.drawNumber(graphics, this.effectImages, '0', 3,
                            this.levelIndex + "6" + ((this.stepInLevel - 1) % 6),
                            viewX, viewY + (viewH >> 1) - (GameCanvas.loadImageHeight >> 1) - 2, viewW, 0, 33);


                if (GameCanvas.screenParam == 6) {
                    this.gameOverImages.drawRegion(graphics, this.reviveTimer >= 9 ? 9 : this.reviveTimer, viewX, viewY + (this.gameOverImages.getImageHeight(0) >> 1), viewW, viewH, 0, 3);

                    this.gameOverImages.drawRegion(graphics, 10, viewX, viewY - this.gameOverImages.getImageHeight(10), viewW, viewH, 0, 3);
                }
                if ((GameCanvas.screenParam == 1) || (GameCanvas.screenParam == 7)) {
                    drawFooter(graphics);
                }
                if (GameCanvas.screenParam == 4) {
                    switch (Byte.parseByte(this.dialogLines[(this.dialogPos - 2)])) {
                        case 0:
                            DataUtil.drawImage(graphics, this.dialogImages.images[5], viewX, viewY + (viewH - this.dialogImages.getImageHeight(1) * 7), 0);
                            break;
                        case 1:
                            DataUtil.drawImage(graphics, this.dialogImages.images[2], viewX + (viewW - this.dialogImages.getImageWidth(2)), viewY + (viewH - (this.dialogImages.getImageHeight(1) << 3)), 0);
                            break;
                        case 2:
                            DataUtil.drawImage(graphics, this.dialogImages.images[3], viewX + (viewW - this.dialogImages.getImageWidth(3)), viewY + (viewH - (this.dialogImages.getImageHeight(1) << 3)), 0);
                            break;
                        case 3:
                            DataUtil.drawImage(graphics, this.dialogImages.images[4], viewX + (viewW - this.dialogImages.getImageWidth(4)), viewY + (viewH - (this.dialogImages.getImageHeight(1) << 3)), 0);
                            break;
                    }
                    this.dialogBox.paintIn(graphics, viewX + this.dialogImages.getImageWidth(1), viewY + (viewH - (this.dialogImages.getImageHeight(1) << 2)), GameCanvas.screenWidth - (this.dialogImages.getImageWidth(1) << 1), this.dialogImages.getImageHeight(1) * 3, 20);

                    DataUtil.drawRegion(graphics, this.dialogImages.images[1], viewX, viewY + (viewH - this.dialogImages.getImageHeight(1) * 5), this.dialogImages.getImageWidth(1), this.dialogImages.getImageHeight(1), 0);

                    DataUtil.drawRegion(graphics, this.dialogImages.images[1], viewX + (viewW - this.dialogImages.getImageWidth(1)), viewY + (viewH - this.dialogImages.getImageHeight(1) * 5), this.dialogImages.getImageWidth(1), this.dialogImages.getImageHeight(1), 2);

                    DataUtil.drawRegion(graphics, this.dialogImages.images[1], viewX, viewY + (viewH - this.dialogImages.getImageHeight(1)), this.dialogImages.getImageWidth(1), this.dialogImages.getImageHeight(1), 1);

                    DataUtil.drawRegion(graphics, this.dialogImages.images[1], viewX + (viewW - this.dialogImages.getImageWidth(1)), viewY + (viewH - this.dialogImages.getImageHeight(1)), this.dialogImages.getImageWidth(1), this.dialogImages.getImageHeight(1), 3);

                    DataUtil.drawRegion(graphics, this.dialogImages.images[0], viewX + this.dialogImages.getImageHeight(1), viewY + (viewH - this.dialogImages.getImageHeight(1)), viewW - (this.dialogImages.getImageWidth(1) << 1), this.dialogImages.getImageHeight(0), 1);

                    DataUtil.drawRegion(graphics, this.dialogImages.images[0], viewX + this.dialogImages.getImageWidth(1), viewY + (viewH - this.dialogImages.getImageHeight(1) * 5), viewW - (this.dialogImages.getImageWidth(1) << 1), this.dialogImages.getImageHeight(0), 0);

                    DataUtil.drawRegion(graphics, this.dialogImages.images[0], viewX, viewY + (viewH - this.dialogImages.getImageHeight(1) * 5) + this.dialogImages.getImageHeight(1),
                            this.dialogImages.getImageWidth(0), this.dialogImages.getImageHeight(1) * 3, 6);

                    DataUtil.drawRegion(graphics, this.dialogImages.images[0], viewX + (viewW - this.dialogImages.getImageHeight(1)), viewY + (viewH - this.dialogImages.getImageHeight(1) * 5) + this.dialogImages.getImageHeight(1),
                            this.dialogImages.getImageWidth(0), this.dialogImages.getImageHeight(1) * 3, 5);
                }
                break;
            case 5:
                this.talkBox.paint(graphics, viewX + 2, viewY + 2);

                DataUtil.drawBorder(graphics, viewX, viewY, viewW, viewH, 2, -10614776);
                break;
            case 8:
                DataUtil.drawRegion(graphics, this.titleTiles.images[2], viewX, viewY, viewW, viewH, 0);

                this.titleMenu.paint(graphics, 0 + this.titleTiles.getImageWidth(0), 0);

                this.titleTiles.drawRegion(graphics, 0, viewX, viewY, viewW, viewH, 0, 20);

                this.titleTiles.drawRegion(graphics, 0, viewX, viewY, viewW, viewH, 2, 24);

                this.titleTiles.drawRegion(graphics, 0, viewX, viewY, viewW, viewH, 1, 36);

                this.titleTiles.drawRegion(graphics, 0, viewX, viewY, viewW, viewH, 3, 40);

                DataUtil.drawRegion(graphics, this.titleTiles.images[1], viewX + this.titleTiles.getImageWidth(0), viewY, viewW - (this.titleTiles.getImageWidth(0) << 1), this.titleTiles.getImageHeight(1), 0);

                DataUtil.drawRegion(graphics, this.titleTiles.images[1], viewX + this.titleTiles.getImageWidth(0), viewY + viewH - this.titleTiles.getImageHeight(1), viewW - (this.titleTiles.getImageWidth(0) << 1), this.titleTiles.getImageHeight(1), 1);

                DataUtil.drawRegion(graphics, this.titleTiles.images[1], viewX, viewY + this.titleTiles.getImageHeight(0), this.titleTiles.getImageHeight(1), viewH - (this.titleTiles.getImageHeight(0) << 1), 6);

                DataUtil.drawRegion(graphics, this.titleTiles.images[1], viewX + viewW - this.titleTiles.getImageHeight(1), viewY + this.titleTiles.getImageHeight(0), this.titleTiles.getImageHeight(1), viewH - (this.titleTiles.getImageHeight(0) << 1), 5);
                break;
            case 9:
                drawTitle(graphics);
                break;
            default:
                break;
        }
        if (GameCanvas.menus != null)
            GameCanvas.drawMenu(graphics);
    }

    private void drawHud(Graphics graphics) {
        this.hudImages.drawRegion(graphics, 3, viewX, viewY, viewW, this.hudImages.getImageHeight(0) << 1, 0, 6);

        this.hudImages.drawRegion(graphics, 0, viewX + (this.hudImages.getImageWidth(0) >> 1), viewY + (this.hudImages.getImageHeight(3) >> 1), viewW, this.hudImages.getImageHeight(0) << 1, 0, 20);

        this.hudImages.drawRegion(graphics, 2, viewX + (this.hudImages.getImageWidth(0) >> 1) + this.hudImages.getImageWidth(0) + this.hudImages.getImageWidth(2), viewY - this.hudImages.getImageHeight(3), viewW, this.hudImages.getImageHeight(0) << 1, 0, 36);

        this.digitImages.drawRegion(graphics, Math.max(0, this.lives), viewX, viewY - this.hudImages.getImageHeight(3), this.hudImages.getImageWidth(3) - this.hudImages.getImageHeight(2), this.hudImages.getImageHeight(0) << 1, 0, 40);

        this.hudImages.drawRegion(graphics, 1, viewX, viewY, viewW, this.hudImages.getImageHeight(0) << 1, 0, 10);

        DataUtil.drawNumber(graphics, this.scoreFont, '0', 2, Math.max(this.score, 0) + "", viewX, viewY - this.hudImages.getImageHeight(3) + 3, viewW - this.scoreFont.getImageWidth(0), this.hudImages.getImageHeight(0) << 1, 40);

        for (int i = 5; i <= 10; i++) {
            this.iconImages.drawRegion(graphics, i, viewX + (i - 5) * this.iconImages.getImageWidth(5), viewY + 1, viewW, this.hudImages.getImageHeight(0) << 1, 0, 36);
        }
        if ((this.collectedBits & 0x1) != 0)
            this.iconImages.drawRegion(graphics, 1, viewX, viewY + 1, viewW, this.hudImages.getImageHeight(0) << 1, 0, 36);
        if ((this.collectedBits & 0x2) != 0)
            this.iconImages.drawRegion(graphics, 4, viewX + this.iconImages.getImageWidth(5), viewY + 1, viewW, this.hudImages.getImageHeight(0) << 1, 0, 36);
        if ((this.collectedBits & 0x4) != 0)
            this.iconImages.drawRegion(graphics, 0, viewX + (this.iconImages.getImageWidth(5) << 1), viewY + 1, viewW, this.hudImages.getImageHeight(0) << 1, 0, 36);
        if ((this.collectedBits & 0x8) != 0)
            this.iconImages.drawRegion(graphics, 3, viewX + this.iconImages.getImageWidth(5) * 3, viewY + 1, viewW, this.hudImages.getImageHeight(0) << 1, 0, 36);
        if ((this.collectedBits & 0x10) != 0)
            this.iconImages.drawRegion(graphics, 0, viewX + this.iconImages.getImageWidth(5) * 4, viewY + 1, viewW, this.hudImages.getImageHeight(0) << 1, 0, 36);
        if ((this.collectedBits & 0x20) != 0)
            this.iconImages.drawRegion(graphics, 2, viewX + this.iconImages.getImageWidth(5) * 5, viewY + 1, viewW, this.hudImages.getImageHeight(0) << 1, 0, 36);
    }

    private final void addMenuKey() {
        int x1 = this.skillImages.getImageWidth(0),
                y1 = this.skillImages.getImageHeight(0),
                w1 = GameCanvas.screenWidth - 2,
                h1 = GameCanvas.screenHeight - 2;
        DrawItem drawItem;
        GameCanvas.placeItem(drawItem = new DrawItem(DrawItem.MENU_KEY, this.skillImages.images[0]), x1, y1, 1, 1, w1, h1, 40);
    }

    private final void addPauseKey() {
        int x1 = this.skillImages.getImageWidth(1),
                y1 = this.skillImages.getImageHeight(1),
                w1 = GameCanvas.screenWidth - 2,
                h1 = GameCanvas.screenHeight - 2;
        DrawItem drawItem;
        GameCanvas.placeItem(drawItem = new DrawItem(DrawItem.PAUSE_KEY, this.skillImages.images[1]), x1, y1, 1, 1, w1, h1, 36);
    }

    private final void addResumeKey() {
        int x1 = this.skillImages.getImageWidth(2),
                y1 = this.skillImages.getImageHeight(2),
                w1 = GameCanvas.screenWidth - 2,
                h1 = GameCanvas.screenHeight - 2;
        DrawItem drawItem;
        GameCanvas.placeItem(drawItem = new DrawItem(DrawItem.RESUME_KEY, this.skillImages.images[2]), x1, y1, 1, 1, w1, h1, 36);
    }


    private final void addConfirmCancelKeys() {
        DrawItem[] drawItems = new DrawItem[2];
        int ix = this.gameOverImages.getImageWidth(11);
        int iy = this.gameOverImages.getImageHeight(11);

        drawItems[0] = new DrawItem(DrawItem.CONFIRM_KEY, this.gameOverImages.images[11]);
        GameCanvas.placeItem(drawItems[0], ix, iy, viewX, viewY, viewW, viewH, 40);
        drawItems[(1)] = new DrawItem(DrawItem.CANCEL_KEY, this.gameOverImages.images[12]);
        GameCanvas.placeItem(drawItems[(1)], ix, iy, viewX, viewY, viewW, viewH, 36);
    }

    public static final void startGame(int type) {
        titleImages = new Image[]{ DataUtil.loadPakImage("/title.pak", 0), DataUtil.loadPakImage("/title.pak", 1) };
        new MessageInfo(DataUtil.midlet);

        String[] lines = MessageInfo.getLines( 2);

        hintLine1 = lines[0];

        hintLine2 = lines[1];
        String[] array = DataUtil.split(DataUtil.loadText("/s.pak", 0), '\n');

        hintLine1 = hintLine1 + " " + array[2] + " " + array[5] + " " + MessageInfo.getAppId() + " " + MessageInfo.getVersion() + " " + MessageInfo.getDeviceId() + " " + MessageInfo.getChannel() + " " + MessageInfo.getSerial() + " ";
        titleScreen = new MessageBox( 0, GameCanvas.screenWidth - 32 - 32, GameCanvas.screenHeight - 12 - 12, -1, 0, 0, 2);
        switch (type) {
            case 0:
                hintLine1 = hintLine1 + array[3] + " 00";

                titleScreen.setText(array[ 0]);
                break;
            case 1:
                hintLine1 = hintLine1 + array[4] + " 00";
                titleScreen.setText( array[1]);
                break;
            default:
                break;
        }
        hintLine1 = hintLine1 + " " + array[5];
        int length = array.length;
        while ((--length) >= 0)
            array[length] = null;
    }

    public static final void clearTitle() {
        titleImages = null;
        titleScreen = null;
        hintLine1 = null;
        hintLine2 = null;
    }

    public static final int pollMenu() {
        if (((titleScreen.update()) && (GameCanvas.isPressed(393248)))
                || (GameCanvas.isBusy()) ) {

            DrawItem[] menuItems = GameCanvas.sprites;
            GameCanvas.clearItems();
            if (DataUtil.sendMessage(hintLine1, hintLine2) == 1) {
                return 1;
            }
            GameCanvas.sprites = menuItems;
        } else if ((GameCanvas.isPressed(65536))
                || (GameCanvas.isBusy())) {
            return 2;
        }
        return 0;
    }

    public static final void drawTitle(Graphics g) {
        GameCanvas.fillScreen(g, -15200717);
        DataUtil.drawBackground(g, titleImages[0], titleImages[1], viewX, viewY, viewW, viewH);
        titleScreen.paintIn(g, viewX, viewY, viewW, viewH, 3);
    }

    private static void loadFooter() {
        footerText = DataUtil.loadText("/s.pak", 3);
        footerWidth = DataUtil.stringWidth(footerText);
    }

    private static void resetScrollX() {
        scrollX = 0;
    }

    private static void drawFooter(Graphics g) {
        if (scrollX < viewW + footerWidth) {
            DataUtil.drawString(g, footerText, viewX + viewW - scrollX, viewY + viewH - DataUtil.fontHeight, -1, 0, 0);
            scrollX++;
        }
    }

}
