/*
 * Runs one race on a pseudo-3D track: it loads the track from a bit stream, moves the player by
 * key input, slope and bends, and draws road, objects, a pursuer, three rival progress markers and
 * a HUD. The constructor builds state through loadLevel. The caller then calls update once per
 * frame. Once the 60-frame intro has run, update calls advanceTrack (physics, side-object motion,
 * collisions, clock). It then calls renderScene, drawSky, drawRoad, drawPursuer and drawHud in
 * that order and returns a state code or -1. Track objects sit in an array sorted by position that
 * also forms a backward chain through prev, and moving objects are spliced into that chain each
 * frame so that drawing far to near paints them in depth order. Speed, speedLevel, the clock and
 * the crash and jump flags are shared by physics, collision, pursuer and HUD code, and dispose
 * releases what loadLevel loaded.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

public final class RaceTrack {
    /**
     * Refers to the same object as host, since both come from the constructor argument; drawing,
     * input, sprites, text and sound go through this view of it.
     */
    private GameCanvas game;
    /**
     * Shared game state read and written here: screen state, game mode, level and session indices,
     * the cheat flag, finishing places in playerTypes, scores and the result table.
     */
    private IceSkaterGame host;
    /**
     * Track geometry and projection: seek sets heading and slope for a track position, and project
     * and projectSegment fill the projected fields read afterwards.
     */
    private TrackView view;

    /**
     * Counts update calls; its lowest bit alternates the pursuer sprite frames.
     */
    private int frameCount;

    private boolean firstUpdate;

    /**
     * Each colour is used as it is drawn: skyColor fills the road strips in drawRoad, roadColor
     * fills the band above the sky image, and horizonColor fills the ground below roadTop and any
     * gap between the sky image and the road.
     */
    private int skyColor;
    private int roadColor;
    private int grassColor;
    private int horizonColor;

    /**
     * Shown, with sessionName below it, during the first 19 intro frames of drawHud.
     */
    private String difficultyName;
    private String sessionName;
    /**
     * Set when update returns 46 or 2 after a soft-key action and cleared when it returns 3; it is
     * passed to setSoftKeys and decides what action 11 does.
     */
    public boolean waiting;

    public boolean gameOverFlag;
    /**
     * Ticks of tickClock counted up to 80; from then on gameOverFlag lets drawHud show hintText
     * while the pursuer is close.
     */
    public int gameOverTicks;

    public final int MAX_SPEED_HINT;
    public final int laneWidth;
    public final int minX;
    public final int segmentHeight;
    public final int stepSize;
    public final int laneStep;
    public final int lapCount;

    // frames left in which the minimum speed is not enforced after a bump
    public int recoilTicks;

    /**
     * Per-slope factors for the speed limits, both indexed with (64 + slope) >> 3, so the 16
     * entries cover slopes -64 to 63: accelTable sets the floor and brakeTable the ceiling, each
     * scaled by speedLevel.
     */
    public final int[] accelTable;
    public final int[] brakeTable;

    public final int spacing;
    public final int maxSlots;

    public final int segmentScale;
    public final int sideMargin;
    public final int farDistance;
    public final int maxTurn;

    public boolean freshTurn;

    /**
     * Screen values of the ten road edges projected by renderScene, edge 0 nearest; drawRoad
     * builds strip i from edges i and i + 1.
     */
    public int[] segmentLeft;
    public int[] segmentRight;
    public int[] segmentTop;
    /**
     * Running minimum of segmentTop from edge 0 out to each edge, used as the clip height for the
     * strip beyond that edge.
     */
    public int[] clipTops;

    public int quadColor;
    /**
     * Highest screen row reached by any road edge; the sky is drawn above it and the ground fill
     * below it.
     */
    public int roadTop;

    /**
     * Sky sprite ids, one per pair of levels (levelIndex / 2).
     */
    public final int[] skyIds;
    private Sprite skySprite;

    /**
     * Background offsets copied from the view after updateCamera; drawSky shifts the sky sprite by
     * them.
     */
    public int scrollX;
    public int scrollY;

    private int animStep;
    /**
     * Four frames shared by all side objects; animateFrames picks one by animStep & 3.
     */
    private Sprite[] frameSprites;

    /**
     * Number of placed track objects, not counting the two end sentinels.
     */
    public int objectCount;
    /**
     * Slots 1..objectCount hold track objects in rising position order, between a sentinel in slot
     * 0 at -16777216 and one in slot objectCount + 1 at 16777216. Each object's prev links to the
     * slot before it, plus any moving objects renderScene splices in between.
     */
    public TrackObject[] trackObjects;

    /**
     * The upper sentinel slot of trackObjects.
     */
    public TrackObject finishObject;


    /**
     * Search results for the view's far and near edges, refreshed by renderScene each frame with
     * the old slot as the starting point; drawRoad starts its walk from leftCursor.
     */
    public TrackObject leftCursor;

    public TrackObject rightCursor;

    /**
     * Slots of the up to seven chain entries examined by the last checkCollisions window.
     */
    private int[] visibleIndices;

    private boolean turnRight;

    /**
     * The player's entry in the object chain; updatePhysics copies position, offset and elevation
     * into it, and renderScene reinserts it every frame.
     */
    public TrackObject playerObject;

    /**
     * Five objects that advance 8 units per tick on their own and are reinserted into the chain
     * each frame like the player.
     */
    private TrackObject[] sideObjects;

    public Sprite idleSprite;
    public Sprite leanSprite;
    public Sprite brakeSprite;
    public Sprite pushSprite;
    public Sprite fallSprite;

    private Sprite spinSprite;
    private Sprite jumpSprite;
    private Sprite landSprite;
    private Sprite obstacleSprite;
    private Sprite obstacleSprite2;
    private Sprite rampSprite;
    private Sprite effectSprite;

    /**
     * turnState is 0 when idle, or 1 or 2 after a lean change or a bump; updatePhysics keeps a
     * non-zero state for five ticks with turnTicks and then clears both.
     */
    public int turnTicks;
    public int turnState;

    /**
     * While crashing, steering input is ignored; updatePhysics runs crashTicks from 0 to 12 and
     * then hands control back.
     */
    public boolean crashing;
    public int crashTicks;

    /**
     * Lean flags: updatePhysics sets one of the three and clears the other two on each lean
     * change, and a crash clears all three.
     */
    public boolean straight;
    public boolean leftHeld;
    public boolean rightHeld;
    /**
     * jumping comes from the jump key and bouncing from a bounce object; while either is set,
     * jumpAngle advances by jumpStep and height follows its sine until it drops below zero.
     */
    public boolean jumping;
    public boolean bouncing;

    /**
     * Allows a new jump: cleared when a jump starts and set again once jumpStep is back at 0 after
     * landing.
     */
    public boolean spinReset;

    /**
     * jumpAngle is the phase fed to view.sin for the vertical slide; jumpStep is its increase per
     * tick, 28 for a jump and 16 for a bounce.
     */
    public int jumpAngle;
    public int jumpStep;

    public int[] animState;

    /**
     * Player's distance along the track, starting at 50; the finish line lies at 15600 and the
     * race ends past 16000.
     */
    public int trackPosition;

    /**
     * Kept each tick between the slope limits and at most 256; walls and obstacle bumps set it to
     * 40.
     */
    public int speed;
    /**
     * Speed multiplier: tickClock raises it by one per clock second up to 4, boost objects lift it
     * to 5..8, and slow objects, crashes and the catch sequence lower it.
     */
    public int speedLevel;

    public final int horizonHeight;
    public final int hudWidth;

    // player's remaining distance, scaled to 0..256
    public int progressRatio;

    /**
     * Distance covered by three rivals; entry j belongs to the rival whose place is kept in
     * host.playerTypes[j + 1].
     */
    public int[] racerProgress;
    /**
     * Distance each rival covers per tick, drawn at random in 9..24 by loadLevel.
     */
    public int[] racerSpeeds;

    private Sprite midMarker;
    private Sprite firstMarker;
    private Sprite lastMarker;

    /**
     * Player's offset across the road, clamped to -56..56, and height above it, reset to 0 once it
     * goes below.
     */
    private int lateralPos;
    private int height;
    private int centerTicks;
    /**
     * Speed split by the bend into forward and sideways parts; slide is this tick's change of
     * height.
     */
    private int forwardSpeed;
    private int sideSpeed;
    private int slide;
    private int pending;

    public final int spriteSize;

    /**
     * Ticks before the pursuer starts to move, set from levelSpeed when a level loads.
     */
    public int startDelay;
    /**
     * Pursuer's remaining distance on the same 0..256 scale as progressRatio; a smaller value
     * means farther along.
     */
    public int timeRatio;

    /**
     * Pursuer start delay per level, counted in drawPursuer calls.
     */
    public final int[] levelSpeed;
    /**
     * Pursuer distance per tick per level; drawPursuer adds 256 * rate >> 8, which equals the
     * rate.
     */
    public final int[] accelRates;

    private Sprite pursuerSprite;

    public final int smallBonus;
    public final int mediumBonus;
    public final int largeBonus;

    public String readyText;
    public String goText;
    public String finishText;
    public String lapText;
    public String warningText;
    public String stopText;
    public String crashText;
    public String spinText;
    public String hintText;

    private Sprite introSprite;
    private Sprite wheelSprite;

    private final int dropStep;
    private final int bumpStep;
    private final int hazardStep;
    private final int wallStep;

    private final int bumpLimit;

    private final int introLimit;
    /**
     * Intro frames shown so far by drawHud; update starts simulating only once this reaches 60.
     */
    private int introTicks;

    private Sprite bottomPanel;
    private Sprite sidePanel;
    private Sprite hudPanel;

    /**
     * Race clock: in mode 0 it counts down from startTimes, otherwise up from zero; tickClock
     * moves tenths once per simulated tick.
     */
    private int minutes;
    private int seconds;
    private int tenths;

    /**
     * Start time in seconds per level: 35 becomes 0:35.0.
     */
    public final int[] startTimes;
    public final int bonusCount;

    private Sprite scorePanel;

    /**
     * Coins collected and coins placed in the level; drawHud shows them as collected/total.
     */
    private int checkpointCount;
    private int coinCount;
    /**
     * Pursuer's distance, growing by accelRates[levelIndex] per tick once startDelay has run out.
     */
    private int elapsedTicks;

    /**
     * Level 0..5 as loaded; each pair shares colours and sky, and levels 1, 3 and 5 show
     * finishText instead of lapText.
     */
    public int levelIndex;

    public final int finishDistance;
    public final int endDistance;
    public final int minLevel;
    public final int stateOne;
    public final int stateTwo;
    public final int stateThree;

    public byte[] byteBuffer;
    /**
     * Colours picked by level pair (levelIndex / 2): trackColors gives skyColor, trackEdgeColors
     * gives grassColor and horizonColor.
     */
    public int[] trackColors;
    public int[] trackEdgeColors;
    /**
     * Set when the mode 0 countdown reaches 0:00.0; update then shows stopText and ends the race
     * after 45 more frames.
     */
    public boolean failed;
    public int deadTicks;
    /**
     * Set while the overlay for screen state 46 is drawn; it blocks countdown and hint sounds and
     * is cleared when update returns 3.
     */
    public boolean bonusShown;
    public boolean warningPlayed;
    public Sprite currentSprite;
    public boolean sliding;
    public boolean warningShown;
    public int levelTicks;
    public boolean inputEnabled;
    public int comboCount;
    public int bonusTotal;
    public int extraTicks;
    public boolean soundPlayed;
    public int[] pointsA;
    public int[] pointsB;
    public boolean slideAllowed;
    public boolean finished;
    /**
     * Frames since the pursuer caught the player; it times the flash, the colour change and the
     * end of the catch sequence.
     */
    public int finishTicks;
    /**
     * Pixels the pursuer row has risen since the catch, growing by 4 per frame.
     */
    public int menuAction;
    /**
     * How far the pursuer row has climbed during the intro: one pixel every second frame, as
     * blinkToggle alternates, up to 20.
     */
    public int blinkCount;
    public boolean blinkToggle;
    public boolean dropped;
    public int flashTicks;
    /**
     * Type and argument of the last sound request, which sendEvent compares against to drop
     * repeats; -1 means none yet.
     */
    public int lastEvent;
    public boolean active;
    public int lastArg;

    public final int lastY;
    public final int[] emptyList;

    /**
     * Sets the constants, stops both sound channels and fetches the HUD strings. It builds the
     * view before loadLevel, which needs view, the colour tables and frameSprites in place. The
     * level number pairs host.levelIndex with host.sessionIndex: levelIndex 1 and session 1 load
     * level 3.
     */
    public RaceTrack(IceSkaterGame host) {
        this.gameOverFlag = false;
        this.gameOverTicks = 0;
        this.MAX_SPEED_HINT = 64;
        this.laneWidth = 40;
        this.minX = -48;
        this.segmentHeight = 32;
        this.stepSize = 16;
        this.laneStep = 16;
        this.lapCount = 5;
        this.accelTable = new int[] {60, 64, 68, 72, 76, 80, 84, 88, 92, 96, 100, 104, 108, 112, 116, 120};
        this.brakeTable = new int[] {80, 84, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140};
        this.spacing = 16;
        this.maxSlots = 4;
        this.segmentScale = 160;
        this.sideMargin = 14;
        this.farDistance = 100000;
        this.maxTurn = 20;
        this.freshTurn = true;
        this.segmentLeft = new int[10];
        this.segmentRight = new int[10];
        this.segmentTop = new int[10];
        this.clipTops = new int[10];
        this.skyIds = new int[] {81, 82, 83};
        this.frameSprites = new Sprite[4];
        this.visibleIndices = new int[8];
        this.animState = new int[4];
        this.trackPosition = 50;
        this.horizonHeight = 32;
        this.hudWidth = 32;
        this.racerProgress = new int[4];
        this.racerSpeeds = new int[3];
        this.spriteSize = 16;
        this.levelSpeed = new int[] {100, 70, 62, 62, 55, 55};
        this.accelRates = new int[] {18, 18, 19, 19, 19, 19};
        this.smallBonus = 100;
        this.mediumBonus = 250;
        this.largeBonus = 500;
        this.dropStep = 10;
        this.bumpStep = 20;
        this.hazardStep = 30;
        this.wallStep = 40;
        this.bumpLimit = 50;
        this.introLimit = 60;
        this.introTicks = 0;
        this.startTimes = new int[] {30, 30, 30, 35, 30, 36};
        this.bonusCount = 5;
        this.finishDistance = 15600;
        this.endDistance = 16000;
        this.minLevel = 0;
        this.stateOne = 1;
        this.stateTwo = 2;
        this.stateThree = 3;
        this.byteBuffer = new byte[4];
        this.trackColors = new int[] {16777215, 1547988, 16777215};
        this.trackEdgeColors = new int[] {16368277, 9363967, 14147579};
        this.failed = false;
        this.deadTicks = 0;
        this.bonusShown = false;
        this.warningPlayed = false;
        this.sliding = false;
        this.levelTicks = 0;
        this.inputEnabled = true;
        this.comboCount = 0;
        this.bonusTotal = 0;
        this.extraTicks = 0;
        this.soundPlayed = true;
        this.pointsA = new int[4];
        this.pointsB = new int[4];
        this.slideAllowed = true;
        this.finished = false;
        this.finishTicks = 0;
        this.menuAction = 0;
        this.blinkCount = 0;
        this.blinkToggle = false;
        this.dropped = false;
        this.flashTicks = 0;
        this.lastEvent = -1;
        this.active = true;
        this.lastArg = -1;
        this.lastY = 239;
        this.emptyList = new int[0];
        this.game = host;
        this.host = host;
        host.stopChannel(0);
        host.stopChannel(1);
        this.readyText = host.getText(139);
        this.goText = host.getText(91);
        this.finishText = host.getText(140);
        this.lapText = host.getText(141);
        this.warningText = host.getText(142);
        this.stopText = host.getText(143);
        this.crashText = host.getText(144);
        this.spinText = host.getText(145);
        this.hintText = host.getText(146);
        this.view = new TrackView(host, this);
        this.loadLevel(host.levelIndex * 2 + host.sessionIndex);
        this.difficultyName = host.currentDifficultyName();
        this.sessionName = host.currentTrackName();
        this.firstUpdate = true;
        this.waiting = false;
    }

    /**
     * Stops sound and drops the references and sprites that loadLevel set up, then calls
     * releaseAllSprites and gc. It reads trackObjects[0], so it needs a completed loadLevel and
     * cannot run a second time.
     */
    public void dispose() {
        this.game.stopChannel(0);
        this.game.stopChannel(1);
        this.view = null;
        this.difficultyName = null;
        this.sessionName = null;
        this.segmentLeft = null;
        this.segmentRight = null;
        this.segmentTop = null;
        this.clipTops = null;
        this.skySprite = this.game.unloadSprite(this.skyIds[this.host.levelIndex]);
        if (this.frameSprites != null) {
            this.frameSprites[0] = this.game.unloadSprite(40);
            this.frameSprites[1] = this.game.unloadSprite(41);
            this.frameSprites[2] = this.game.unloadSprite(42);
            this.frameSprites[3] = this.game.unloadSprite(43);
        }

        this.frameSprites = null;
        // Slot 0 is the lower sentinel, whose sprite loadLevel loaded by id 1.
        this.trackObjects[0].sprite = this.game.unloadSprite(1);
        for (int i = 0; i < this.trackObjects.length; ++i) {
            if (this.trackObjects[i] != null) {
                this.trackObjects[i] = null;
            }
        }

        this.trackObjects = null;
        this.finishObject = null;
        this.leftCursor = null;
        this.rightCursor = null;
        this.visibleIndices = null;
        this.playerObject = null;
        if (this.sideObjects != null) {
            for (int j = 0; j < 5; ++j) {
                this.sideObjects[j] = null;
            }
        }

        this.sideObjects = null;
        this.idleSprite = this.game.unloadSprite(61);
        this.leanSprite = this.game.unloadSprite(64);
        this.brakeSprite = this.game.unloadSprite(63);
        this.pushSprite = this.game.unloadSprite(62);
        this.spinSprite = this.game.unloadSprite(58);
        this.fallSprite = this.game.unloadSprite(59);
        this.jumpSprite = this.game.unloadSprite(38);
        this.landSprite = this.game.unloadSprite(39);
        this.obstacleSprite = this.game.unloadSprite(24);
        this.obstacleSprite2 = this.game.unloadSprite(25);
        this.rampSprite = this.game.unloadSprite(36);
        this.animState = null;
        this.racerProgress = null;
        this.racerSpeeds = null;
        this.pursuerSprite = null;
        this.midMarker = this.game.unloadSprite(46);
        this.firstMarker = this.game.unloadSprite(51);
        this.lastMarker = this.game.unloadSprite(53);
        this.effectSprite = this.game.unloadSprite(57);
        this.readyText = null;
        this.goText = null;
        this.finishText = null;
        this.lapText = null;
        this.warningText = null;
        this.stopText = null;
        this.crashText = null;
        this.spinText = null;
        this.hintText = null;
        this.hudPanel = this.game.unloadSprite(67);
        this.scorePanel = this.game.unloadSprite(52);
        this.bottomPanel = this.game.unloadSprite(65);
        this.sidePanel = this.game.unloadSprite(66);
        this.introSprite = this.game.unloadSprite(80);
        this.wheelSprite = this.game.unloadSprite(55);
        this.byteBuffer = null;
        this.trackColors = null;
        this.trackEdgeColors = null;
        this.currentSprite = null;
        this.pointsA = null;
        this.pointsB = null;
        this.game.releaseAllSprites();
        System.gc();
    }

    /**
     * Reads one track from bit stream 167 + levelIndex and resets race state. The stream holds a
     * 16-bit count and that many signed profile bytes, another 16-bit count of signed bytes stored
     * negated, a 16-bit object count, and then three bytes per object: kind, lateral value and
     * position step. Rival speeds are random, so two loads of a level differ.
     */
    public void loadLevel(int levelIndex) {
        System.gc();
        this.game.openBitStream(167 + levelIndex);
        // Colours and sky follow the level pair: levels 0 and 1 both use entry 0.
        this.skyColor = this.trackColors[levelIndex / 2];
        this.roadColor = 8962303;
        this.grassColor = this.trackEdgeColors[levelIndex / 2];
        this.horizonColor = this.trackEdgeColors[levelIndex / 2];
        this.levelIndex = levelIndex;
        this.progressRatio = 0;
        this.racerProgress[0] = 0;
        this.racerProgress[1] = 0;
        this.racerProgress[2] = 0;
        this.racerProgress[3] = 0;
        this.racerSpeeds[0] = 0;
        this.racerSpeeds[1] = 0;
        this.racerSpeeds[2] = 0;
        this.pending = 0;
        this.startDelay = this.levelSpeed[levelIndex];
        this.timeRatio = 0;
        this.pursuerSprite = this.game.loadSprite(68);
        this.midMarker = this.game.loadSprite(46);
        this.firstMarker = this.game.loadSprite(51);
        this.lastMarker = this.game.loadSprite(53);
        if (levelIndex == 2 || levelIndex == 3) {
            this.obstacleSprite = this.game.loadSprite(24);
            this.obstacleSprite2 = this.game.loadSprite(25);
        }

        if (levelIndex == 4 || levelIndex == 5) {
            this.rampSprite = this.game.loadSprite(36);
        }

        Random random = new Random();
        // nextInt() % 16 lies in -15..15, so after abs and + 9 each rival moves 9..24 units per
        // tick; a value of -7 gives 16, reaching the finish line in 975 ticks.
        this.racerSpeeds[0] = Math.abs(random.nextInt() % 16) + 9;
        this.racerSpeeds[1] = Math.abs(random.nextInt() % 16) + 9;
        this.racerSpeeds[2] = Math.abs(random.nextInt() % 16) + 9;
        // Place 0 marks a racer that has not yet finished; updatePhysics assigns places as racers
        // cross 15600.
        this.host.playerTypes[0] = 0;
        this.host.playerTypes[1] = 0;
        this.host.playerTypes[2] = 0;
        this.host.playerTypes[3] = 0;
        // The profile arrays are sized by the counts read from the stream, so the stream decides
        // how much is read next.
        int segCount = this.game.readBits(16);

        int[] tops = new int[segCount];

        for (int i = 0; i < segCount; ++i) {
            tops[i] = this.game.readSignedBits(8);
        }

        int heightCount = this.game.readBits(16);

        int[] bottoms = new int[heightCount];

        for (int j = 0; j < heightCount; ++j) {
            // Bottom values are stored negated: a raw byte of 5 becomes -5.
            bottoms[j] = -this.game.readSignedBits(8);
        }

        // Fills the whole canvas with the current graphics colour before the profile is processed.
        this.game.graphics.fillRect(0, 0, this.game.canvasWidth, this.game.canvasHeight);
        this.view.loadProfile(segCount, tops, bottoms);
        this.objectCount = this.game.readBits(16);
        // Caps the object count so the allocation stays bounded; the array gets two more slots for
        // the sentinels.
        if (this.objectCount > 100000) {
            this.objectCount = 100000;
        }

        this.trackObjects = new TrackObject[this.objectCount + 2];
        this.skySprite = this.game.loadSprite(this.skyIds[levelIndex / 2]);
        this.hudPanel = this.game.loadSprite(67);
        this.scorePanel = this.game.loadSprite(52);
        this.bottomPanel = this.game.loadSprite(65);
        this.sidePanel = this.game.loadSprite(66);
        this.introSprite = this.game.loadSprite(80);
        this.coinCount = 0;
        // Mode 0 counts down from the level's start time, so 36 seconds gives 0:36.0; other modes
        // count up from 0:00.0.
        if (this.host.gameMode == 0) {
            this.minutes = this.startTimes[levelIndex] / 60;
            this.seconds = this.startTimes[levelIndex] % 60;
            this.tenths = 0;
        } else {
            this.minutes = 0;
            this.seconds = 0;
            this.tenths = 0;
        }

        this.idleSprite = this.game.loadSprite(61);
        this.leanSprite = this.game.loadSprite(64);
        this.brakeSprite = this.game.loadSprite(63);
        this.pushSprite = this.game.loadSprite(62);
        this.spinSprite = this.game.loadSprite(58);
        this.fallSprite = this.game.loadSprite(59);
        this.jumpSprite = this.game.loadSprite(38);
        this.landSprite = this.game.loadSprite(39);
        // The player starts at trackPosition 50 with the idle sprite and a ping-pong animation
        // stepping every tick.
        this.playerObject = new TrackObject(this.idleSprite);
        this.playerObject.position = this.trackPosition;
        this.playerObject.setSprite(this.idleSprite, 0);
        this.animState[0] = 1;
        this.animState[1] = 1;
        this.animState[2] = 0;
        this.animState[3] = 1;
        this.straight = true;
        this.rightHeld = false;
        this.leftHeld = false;
        this.crashing = false;
        this.crashTicks = 0;
        this.jumping = false;
        this.bouncing = false;
        this.spinReset = true;
        this.jumpAngle = 0;
        this.jumpStep = 0;
        this.sideObjects = new TrackObject[5];
        Sprite.forceLoad = true;
        this.frameSprites[0] = this.game.loadSprite(40);
        Sprite.forceLoad = true;
        this.frameSprites[1] = this.game.loadSprite(41);
        Sprite.forceLoad = true;
        this.frameSprites[2] = this.game.loadSprite(42);
        Sprite.forceLoad = true;
        this.frameSprites[3] = this.game.loadSprite(43);

        // Side objects start 640 units apart, from 640 to 3200, and alternate between offsets 16
        // and -16, beginning with 16.
        for (int i = 0; i < 5; ++i) {
            Sprite.forceLoad = true;
            this.sideObjects[i] = new TrackObject(this.frameSprites[0]);
            this.sideObjects[i].position = 640 + 640 * i;
            this.sideObjects[i].offset = 16 * ((i & 1) != 0 ? -1 : 1);
        }

        Sprite.forceLoad = true;
        // Lower sentinel, far below any real position, so backward walks stop on it.
        this.trackObjects[0] = new TrackObject(this.game.loadSprite(1));
        this.trackObjects[0].position = -16777216;
        // sprite ids of the track objects depend on the level group
        int base = 0;
        // Kinds map to sprite ids by level pair: base becomes 1 for levels 0-1, 13 for 2-3 and 27
        // for 4-5. Kind 2 thus gives ids 3, 15 or 29, the ids counted as coins below.
        if (levelIndex >= 2) {
            base = levelIndex >= 4 ? 26 : 12;
        }

        base = 1 + base;
        int placed = 0;
        int position = 0;

        // Every record is read in full even when skipped, keeping the bit stream aligned.
        for (int k = 0; k < this.objectCount; ++k) {
            int kind = this.game.readBits(8);
            boolean visible = true;
            int spriteId = base + kind;
            // Ids 24 and 36 are not placed, but their position step still adds to position.
            if (spriteId == 24 || spriteId == 36) {
                visible = false;
            }

            // Lateral is 14 plus ten per raw step: raw -3 gives 14 - 30 = -16. Position adds 16
            // per raw step, so raw 5 moves 80 units on, and positions never fall because the step
            // is read unsigned.
            int lateral = 14 + this.game.readSignedBits(8) * 160 / 16;
            position += this.game.readBits(8) * 64 / 4;

            if (visible) {
                spriteId = base + kind;
                if (spriteId != 24 && spriteId != 36 && spriteId != 52) {
                    Sprite.forceLoad = true;
                }

                this.trackObjects[placed + 1] = new TrackObject(this.game.loadSprite(spriteId));
                // Id 52 objects keep only the sign of their lateral value and go to ±100000, far
                // outside the player's -56..56 range, so they never overlap the player.
                if (spriteId == 24 || spriteId == 36 || spriteId == 52) {
                    if (lateral >= 0) {
                        lateral = 100000;
                    } else {
                        lateral = -100000;
                    }
                }

                this.trackObjects[placed + 1].offset = lateral;
                if (spriteId == 3 || spriteId == 15 || spriteId == 29) {
                    this.coinCount++;
                }

                this.trackObjects[placed + 1].position = position;
                placed++;
            }
        }

        // objectCount now counts only placed objects; the end sentinel follows them, and slots
        // beyond it stay null.
        this.objectCount = placed;
        this.trackObjects[this.objectCount + 1] = new TrackObject(this.game.loadSprite(2));
        this.trackObjects[this.objectCount + 1].position = 16777216;

        // Links the slots into the backward chain and stores each slot number in index; slot 0 has
        // no prev, which ends every walk.
        for (int k = 0; k < this.objectCount + 2; ++k) {
            this.trackObjects[k].index = k;
            this.trackObjects[k].prev = (k > 0 ? this.trackObjects[k - 1] : null);
        }

        this.finishObject = this.trackObjects[this.objectCount + 1];
        // Both cursors start at the first real slot, or at the end sentinel when no object was
        // placed.
        this.leftCursor = this.trackObjects[1];
        this.rightCursor = this.trackObjects[1];
        this.game.closeBitStream();
        System.gc();
    }

    /**
     * Runs one frame and returns a code for the caller. It returns 38 when a catch or timeout
     * sequence ends, 42 once the player passes 16000, and 46, 47, 2 or 3 after soft-key actions;
     * otherwise it returns -1. Drawing happens on every call, so the pause overlays are drawn over
     * a still scene.
     */
    public int update() {
        // The race only advances in screen state 3, after the intro has run and while the clock
        // has not run out.
        if (this.host.screenState == 3 && this.introTicks >= 60 && !this.failed) {
            this.advanceTrack();
        }

        // firstUpdate is forced true, so the scene and HUD are redrawn on every call.
        this.firstUpdate = true;
        if (this.firstUpdate) {
            this.renderScene();
            int inputMask = this.game.getKeyStates();
            // With the cheat active, key bit 2 puts the player at 15500, just before the finish
            // line.
            if ((inputMask & 2) != 0 && this.host.cheatActivated) {
                this.trackPosition = 15500;
            }

            this.drawSky();
            this.drawRoad();
            // drawPursuer runs before drawHud; once the catch sequence has run 40 frames it
            // returns 38 and the frame ends here.
            if (this.drawPursuer() == 38) {
                return 38;
            }

            // The HUD is hidden during the catch sequence.
            if (!this.finished) {
                this.drawHud();
            }

            if (this.host.screenState == 46) {
                this.bonusShown = true;
                this.game.drawTextAt(this.game.getText(137), -2, true, this.game.canvasWidth / 2, true, this.game.canvasHeight / 2);
            } else if (this.host.screenState == 47) {
                String[] lines = this.game.getTexts(138, null);

                for (int k = 0; k < lines.length; ++k) {
                    this.game.drawTextAt(lines[k], -2, true, this.game.canvasWidth / 2, true, this.game.canvasHeight / 2 + k * this.game.getLineHeight(-2));
                }
            }

            this.firstUpdate = false;
        }

        // Soft-key labels depend on the screen state: 3 while racing, 47 and 46 for the two
        // overlays.
        if (this.host.screenState == 3) {
            this.game.setSoftKeys(this.readyText, this.readyText, this.waiting, 16777215, true);
        } else if (this.host.screenState == 47) {
            this.game.setSoftKeys(this.game.getText(92), this.game.getText(93), this.waiting, 16777215, false);
        } else if (this.host.screenState == 46) {
            this.game.setSoftKeys(this.game.getText(122), this.game.getText(91), this.waiting, 16777215, false);
        }

        this.frameCount++;
        // Past the finish line, levels 1, 3 and 5 show finishText and the others show lapText,
        // centred vertically.
        if (this.trackPosition > 15600) {
            int yPos = (this.game.canvasHeight - (this.game.getLineHeight(-2) + 2)) >> 1;
            if (this.levelIndex != 1 && this.levelIndex != 3 && this.levelIndex != 5) {
                this.game.drawTextAt(this.lapText, -2, true, 0, false, yPos);
            } else {
                this.game.drawTextAt(this.finishText, -2, true, 0, false, yPos);
            }
        }

        // Past 16000 the run is handed back: host receives the clock and timeBonus, and the caller
        // gets 42.
        if (this.trackPosition > 16000) {
            this.host.timeBonus = this.pending;
            this.host.setTime(this.minutes, this.seconds, this.tenths);
            return 42;
        } else {
            if (this.host.gameMode == 0) {
                // With fewer than 11 seconds left in mode 0, the warning blinks on three of every
                // five frames unless a coin flash, catch or timeout is showing.
                if (this.minutes == 0 && this.seconds <= 10) {
                    if ((this.game.frameCount % 5 == 0 || this.game.frameCount % 5 == 1 || this.game.frameCount % 5 == 2) && !this.finished && !this.failed && !this.warningShown) {
                        int yPos = (this.game.canvasHeight - (this.game.getLineHeight(-2) + 2)) >> 3;
                        this.game.drawTextAt(this.warningText, -2, true, 0, false, yPos);
                        this.warningPlayed = true;
                    }
                } else {
                    this.warningPlayed = false;
                }
            }

            // At each whole second from 5 down to 1 in mode 0, sound 159 plays with the seconds as
            // its argument. The last clause excludes 0:00.0, and sendEvent drops repeats while the
            // clock stands still.
            if (this.minutes == 0 && (this.seconds == 5 || this.seconds == 4 || this.seconds == 3 || this.seconds == 2 || this.seconds == 1 || this.seconds == 0) && this.tenths == 0 && !this.finished && !this.bonusShown && this.host.gameMode == 0 && (this.minutes != 0 || this.seconds != 0 || this.tenths != 0)) {
                this.sendEvent(159, this.seconds);
            }

            // In mode 0, reaching 0:00.0 fails the race.
            if (this.minutes <= 0 && this.seconds <= 0 && this.tenths <= 0 && this.host.gameMode == 0) {
                this.failed = true;
            }

            // After failing, stopText stays up until deadTicks passes 45, then points are awarded
            // and 38 is returned.
            if (this.failed && !this.finished) {
                int yPos = (this.game.canvasHeight - (this.game.getLineHeight(-2) + 2)) >> 2;
                this.game.drawTextAt(this.stopText, -2, true, 0, false, yPos);
                this.deadTicks++;
                if (this.deadTicks > 45) {
                    this.awardPoints();
                    return 38;
                }
            }

            // Action 10 always, and action 11 while not waiting, take the else branch: from state
            // 3 it returns 46, from 47 it returns 2, from any other state it resumes with 3.
            // Action 11 while waiting returns 46 from state 47 and 47 otherwise.
            if (this.game.action != 10 && (this.game.action != 11 || this.waiting)) {
                if (this.game.action == 11) {
                    if (this.host.screenState == 47) {
                        return 46;
                    }

                    return 47;
                }
            } else {
                if (this.host.screenState == 3) {
                    this.waiting = true;
                    return 46;
                }

                if (this.host.screenState == 47) {
                    this.waiting = true;
                    return 2;
                }

                this.waiting = false;
                this.bonusShown = false;
                return 3;
            }

            // No state change requested this frame.
            return -1;
        }
    }

    /**
     * One simulation tick: physics runs before side-object motion and collisions, so collisions
     * test the new position; the clock stops once the player passes 15600 or has failed.
     */
    public void advanceTrack() {
        this.updatePhysics();
        this.animateFrames();
        this.checkCollisions();
        if (this.trackPosition < 15600 && !this.failed) {
            this.tickClock();
        }
    }

    /**
     * Advances the player by one tick through steering and jump input, slope-based speed limits,
     * motion along and across the track, rival progress and places, landing, and lean or crash
     * animation. It finally copies the results into playerObject. Input is ignored once finished
     * is set.
     */
    public void updatePhysics() {
        if (!this.finished) {
            int inputMask = this.game.getKeyStates();
            // Left (bit 4) wins over right (bit 8); each moves lateralPos by 5 units.
            if ((inputMask & 4) != 0) {
                this.lateralPos -= 5;
            } else {
                inputMask = this.game.getKeyStates();
                if ((inputMask & 8) != 0) {
                    this.lateralPos += 5;
                }
            }

            inputMask = this.game.getKeyStates();
            // The jump key starts a jump only when spinReset allows it, and clearKeys is called
            // whenever the key is seen.
            if ((inputMask & 16) != 0) {
                if (this.spinReset) {
                    this.jumping = true;
                    this.jumpStep = 28;
                    this.spinReset = false;
                }

                this.game.clearKeys();
            }
        }

        // On the ground the sprite returns to idle unless the lean sprite is showing; in the air
        // jumpAngle advances and sound 161 plays once per airborne phase through freshTurn.
        if (!this.jumping && !this.bouncing) {
            if (this.currentSprite != this.idleSprite && this.playerObject.sprite.id != this.leanSprite.id) {
                this.currentSprite = this.idleSprite;
                this.playerObject.setSprite(this.currentSprite, 0);
            }
        } else {
            this.jumpAngle += this.jumpStep;
            if (this.freshTurn) {
                this.sendEvent(161, this.seconds);
                this.freshTurn = false;
            }
        }

        // jumpStep is 0 before any jump and after landing, which re-arms both the sound and the
        // jump key.
        if (this.jumpStep == 0) {
            this.freshTurn = true;
            this.spinReset = true;
        }

        // The slope under the player sets the acceleration, and the headings 32 units behind and
        // ahead give the bend of the track at this point.
        this.view.seek(this.trackPosition);
        int slope = -this.view.slope;
        this.view.seek(this.trackPosition - (64 >> 1));
        int headingBehind = this.view.heading;
        this.view.seek(this.trackPosition + (64 >> 1));
        int headingAhead = this.view.heading;
        // The product with view.sin or view.cos is shifted right by 8, treating those values as
        // scaled by 256.
        int accelDelta = 32 * this.view.sin(slope) >> 8;
        this.speed += accelDelta;
        // The slope picks a table row: slope 0 gives row 8, so with speedLevel 4 the ceiling is
        // 124 * 128 >> 7 = 124 and the floor 92 * 128 >> 7 = 92. Level 8 doubles both, and the
        // ceiling is cut to 256.
        int rate = (64 + slope) >> 3;
        int accelRate = this.accelTable[rate];
        int maxSpeed = this.brakeTable[rate] * (this.speedLevel * 32) >> 7;
        if (maxSpeed > 256) {
            maxSpeed = 256;
        }

        int minSpeed = accelRate * (this.speedLevel * 32) >> 7;
        // Speed above the ceiling is cut to it; otherwise the floor applies, except during recoil,
        // when only negative speed is stopped, so a bump can slow the player below the floor.
        if (this.speed > maxSpeed) {
            this.speed = maxSpeed;
        } else {
            if (this.recoilTicks == 0) {
                if (this.speed < minSpeed) {
                    this.speed = minSpeed;
                }
            } else {
                if (this.speed < 0) {
                    this.speed = 0;
                }
            }
        }

        // A bend between the two headings sends part of the speed sideways, drifting the player
        // across the road; on a straight track headingDelta is 0 and all speed goes forward.
        int headingDelta = headingBehind - headingAhead;
        this.forwardSpeed = this.speed * this.view.cos(headingDelta) >> 8;
        this.sideSpeed = this.speed * this.view.sin(headingDelta) >> 8;
        this.slide = this.view.sin(this.jumpAngle) >> 6;
        // Distance gained is forwardSpeed / 8: speed 128 on a straight adds 16 units per tick.
        this.trackPosition += (this.forwardSpeed * 32) >> 8;
        this.lateralPos += (this.sideSpeed * 32) >> 8;
        this.height += this.slide;
        // playerRank becomes the highest place given so far, so the next finisher gets the place
        // after it.
        byte playerRank = 0;

        for (int j = 0; j < 4; ++j) {
            if (this.host.playerTypes[j] > playerRank) {
                playerRank = this.host.playerTypes[j];
            }
        }

        // once the player crosses the line, the rivals still racing are ranked by progress
        if (this.trackPosition >= 15600 && this.host.playerTypes[0] == 0) {
            // The player takes the next place, and the rivals still racing are placed at once. A
            // single one gets 4, two get 3 and 4, and with all three left the player is first and
            // they get 2 to 4.
            this.host.playerTypes[0] = (byte)(playerRank + 1);

            for (int j = 0; j < 4; ++j) {
                if (this.host.playerTypes[j] > playerRank) {
                    playerRank = this.host.playerTypes[j];
                }
            }

            if (this.host.playerTypes[1] == 0 && this.host.playerTypes[2] != 0 && this.host.playerTypes[3] != 0) {
                this.host.playerTypes[1] = 4;
            } else if (this.host.playerTypes[1] != 0 && this.host.playerTypes[2] == 0 && this.host.playerTypes[3] != 0) {
                this.host.playerTypes[2] = 4;
            } else if (this.host.playerTypes[1] != 0 && this.host.playerTypes[2] != 0 && this.host.playerTypes[3] == 0) {
                this.host.playerTypes[3] = 4;
            } else if (this.host.playerTypes[1] == 0 && this.host.playerTypes[2] == 0 && this.host.playerTypes[3] != 0) {
                if (this.racerProgress[0] >= this.racerProgress[1]) {
                    this.host.playerTypes[2] = 4;
                    this.host.playerTypes[1] = 3;
                } else {
                    this.host.playerTypes[2] = 3;
                    this.host.playerTypes[1] = 4;
                }
            } else if (this.host.playerTypes[1] == 0 && this.host.playerTypes[2] != 0 && this.host.playerTypes[3] == 0) {
                if (this.racerProgress[0] >= this.racerProgress[2]) {
                    this.host.playerTypes[3] = 4;
                    this.host.playerTypes[1] = 3;
                } else {
                    this.host.playerTypes[3] = 3;
                    this.host.playerTypes[1] = 4;
                }
            } else if (this.host.playerTypes[1] != 0 && this.host.playerTypes[2] == 0 && this.host.playerTypes[3] == 0) {
                if (this.racerProgress[1] >= this.racerProgress[2]) {
                    this.host.playerTypes[2] = 3;
                    this.host.playerTypes[3] = 4;
                } else {
                    this.host.playerTypes[2] = 4;
                    this.host.playerTypes[3] = 3;
                }
            } else if (this.host.playerTypes[1] == 0 && this.host.playerTypes[2] == 0 && this.host.playerTypes[3] == 0) {
                if (this.racerProgress[0] >= this.racerProgress[1] && this.racerProgress[0] >= this.racerProgress[2]) {
                    this.host.playerTypes[1] = 2;
                    if (this.racerProgress[1] >= this.racerProgress[2]) {
                        this.host.playerTypes[2] = 3;
                        this.host.playerTypes[3] = 4;
                    } else {
                        this.host.playerTypes[2] = 4;
                        this.host.playerTypes[3] = 3;
                    }
                } else if (this.racerProgress[0] >= this.racerProgress[1] && this.racerProgress[0] < this.racerProgress[2]) {
                    this.host.playerTypes[3] = 2;
                    this.host.playerTypes[1] = 3;
                    this.host.playerTypes[2] = 4;
                } else if (this.racerProgress[0] < this.racerProgress[1] && this.racerProgress[0] >= this.racerProgress[2]) {
                    this.host.playerTypes[3] = 4;
                    this.host.playerTypes[1] = 3;
                    this.host.playerTypes[2] = 2;
                } else {
                    this.host.playerTypes[1] = 4;
                    if (this.racerProgress[1] >= this.racerProgress[2]) {
                        this.host.playerTypes[2] = 2;
                        this.host.playerTypes[3] = 3;
                    } else {
                        this.host.playerTypes[2] = 3;
                        this.host.playerTypes[3] = 2;
                    }
                }
            }
        } else {
            // Before the player finishes, each rival either takes the next place on reaching 15600
            // or advances by its speed; the rank is refreshed between rivals, so two finishing in
            // the same tick get different places.
            for (int j = 0; j < 4; ++j) {
                if (this.host.playerTypes[j] > playerRank) {
                    playerRank = this.host.playerTypes[j];
                }
            }

            if (this.racerProgress[0] >= 15600 && this.host.playerTypes[1] == 0) {
                this.host.playerTypes[1] = (byte)(playerRank + 1);
            } else {
                this.racerProgress[0] += this.racerSpeeds[0];
            }

            for (int j = 0; j < 4; ++j) {
                if (this.host.playerTypes[j] > playerRank) {
                    playerRank = this.host.playerTypes[j];
                }
            }

            if (this.racerProgress[1] >= 15600 && this.host.playerTypes[2] == 0) {
                this.host.playerTypes[2] = (byte)(playerRank + 1);
            } else {
                this.racerProgress[1] += this.racerSpeeds[1];
            }

            for (int j = 0; j < 4; ++j) {
                if (this.host.playerTypes[j] > playerRank) {
                    playerRank = this.host.playerTypes[j];
                }
            }

            if (this.racerProgress[2] >= 15600 && this.host.playerTypes[3] == 0) {
                this.host.playerTypes[3] = (byte)(playerRank + 1);
            } else {
                this.racerProgress[2] += this.racerSpeeds[2];
            }
        }

        // Landing: once height goes below ground, jump and bounce state are cleared and height is
        // set to 0.
        if (this.height < 0) {
            this.jumpAngle = 0;
            this.jumping = false;
            this.bouncing = false;
            this.height = 0;
            this.slide = 0;
            this.jumpStep = 0;
        }

        // A turn state lasts five ticks: turnTicks counts 1 to 4, and the tick after that clears
        // it.
        if (this.turnState == 1 || this.turnState == 2) {
            if (this.turnTicks < 4) {
                this.turnTicks++;
            } else {
                this.turnState = 0;
                this.turnTicks = 0;
            }
        }

        if (!this.finished) {
            if (this.crashing) {
                // The first crash tick clears the lean flags. The crash ends on the tick where
                // crashTicks was 12, restarting the idle sprite with a hold-at-last-frame
                // animation whose delay shrinks with speed: speed 128 gives 1 + (4 - 2) = 3.
                if (this.crashTicks == 0) {
                    this.leftHeld = false;
                    this.rightHeld = false;
                    this.straight = false;
                    this.firstUpdate = true;
                    this.crashTicks++;
                } else if (this.crashTicks++ == 12) {
                    this.crashing = false;
                    this.crashTicks = 0;
                    this.animState[0] = 4;
                    this.animState[1] = 1 + (4 - (this.speed >> 6));
                    this.animState[2] = 0;
                    this.animState[3] = 1;
                    this.playerObject.setSprite(this.idleSprite, 0);
                }
            } else {
                int inputMask = this.game.getKeyStates();
                // Pressing left after straight or right shows the lean sprite from frame 2
                // stepping toward its last frame; right does the same stepping toward frame 0.
                // Holding the same direction only keeps the frame delay at 1.
                if ((inputMask & 4) != 0) {
                    this.animState[1] = 1;
                    if (this.straight || this.rightHeld) {
                        if (this.turnState == 0) {
                            this.turnState = 1;
                        }

                        this.playerObject.setSprite(this.leanSprite, 2);
                        this.animState[0] = 4;
                        this.animState[2] = 0;
                        this.animState[3] = 1;
                    }

                    this.leftHeld = true;
                    this.rightHeld = false;
                    this.straight = false;
                    this.crashing = false;
                    this.firstUpdate = true;
                } else {
                    inputMask = this.game.getKeyStates();
                    if ((inputMask & 8) != 0) {
                        this.animState[1] = 1;
                        if (this.straight || this.leftHeld) {
                            if (this.turnState == 0) {
                                this.turnState = 2;
                            }

                            this.playerObject.setSprite(this.leanSprite, 2);
                            this.animState[0] = 5;
                            this.animState[2] = 0;
                            this.animState[3] = 1;
                        }

                        this.rightHeld = true;
                        this.leftHeld = false;
                        this.straight = false;
                        this.crashing = false;
                        this.firstUpdate = true;
                    } else {
                        // Without steering the frame delay follows speed, and a held lean moves
                        // one frame per tick; at frame 2 the idle sprite returns, straight is set
                        // and turnState marks the recovery.
                        this.animState[1] = 1 + (4 - (this.speed >> 6));
                        if (this.rightHeld) {
                            if (this.playerObject.frame == 2) {
                                if (this.turnState == 0) {
                                    this.turnState = 1;
                                }

                                this.playerObject.setSprite(this.idleSprite, 0);
                                this.animState[0] = 1;
                                this.animState[2] = 0;
                                this.animState[3] = 1;
                                this.rightHeld = false;
                                this.leftHeld = false;
                                this.straight = true;
                                this.crashing = false;
                            } else {
                                this.playerObject.frame++;
                            }
                        } else if (this.leftHeld) {
                            if (this.playerObject.frame == 2) {
                                if (this.turnState == 0) {
                                    this.turnState = 2;
                                }

                                this.playerObject.setSprite(this.idleSprite, 0);
                                this.animState[0] = 1;
                                this.animState[2] = 0;
                                this.animState[3] = 1;
                                this.rightHeld = false;
                                this.leftHeld = false;
                                this.straight = true;
                                this.crashing = false;
                            } else if (this.playerObject.frame > 0) {
                                this.playerObject.frame--;
                            }
                        }

                        this.firstUpdate = true;
                    }
                }
            }
        }

        // playerObject gets the new values last, so renderScene inserts it at this tick's
        // position.
        this.animState = this.advanceAnimation(this.animState, this.playerObject);
        this.playerObject.position = this.trackPosition;
        this.playerObject.offset = this.lateralPos;
        this.playerObject.elevation = this.height;
    }

    // animState: {mode, frame delay, delay counter, ping-pong direction}
    public int[] advanceAnimation(int[] animState, TrackObject obj) {
        if (animState[0] == 0) {
            return animState;
        }

        if (animState[1] > 0 && animState[2] >= animState[1]) {
            animState[2] = 0;
            switch (animState[0]) {
                // Mode 1 ping-pongs: the direction turns to +1 at frame 0 and to -1 at the last
                // frame.
                case 1:
                    if (obj.frame == 0) {
                        animState[3] = 1;
                    }

                    if (obj.frame == obj.sprite.frameCount - 1) {
                        animState[3] = -1;
                    }

                    obj.frame += animState[3];
                    break;
                // Mode 2 steps forward and wraps once past the last frame; mode 3 steps backward
                // and wraps from 0 to the last frame.
                case 2:
                    if (obj.frame > obj.sprite.frameCount - 1) {
                        obj.frame = 0;
                    }

                    obj.frame++;
                    break;
                case 3:
                    if (obj.frame == 0) {
                        obj.frame = obj.sprite.frameCount - 1;
                    }

                    obj.frame--;
                    break;
                // Modes 4 and 5 step toward the last frame or frame 0 and then stay there.
                case 4:
                    if (obj.frame < obj.sprite.frameCount - 1) {
                        obj.frame++;
                    }
                    break;
                case 5:
                    if (obj.frame > 0) {
                        obj.frame--;
                    }
            }
        }

        animState[2]++;
        return animState;
    }

    /**
     * Moves each side object 8 units along the track per tick and cycles them all together through
     * the four frame sprites.
     */
    public void animateFrames() {
        this.animStep++;
        if (this.sideObjects != null) {
            for (int i = 0; i < 5; ++i) {
                if (this.sideObjects[i] != null) {
                    this.sideObjects[i].position += 8;
                    this.sideObjects[i].sprite = this.frameSprites[this.animStep & 3];
                }
            }
        }
    }

    /**
     * Handles road edges and object contact for one tick. Up to seven chain entries are checked,
     * starting four slots ahead of the player's slot and walking back through prev, so farther
     * objects are tested first. Coins are collected without ending the scan, but the first other
     * hit is handled and ends the method.
     */
    public void checkCollisions() {
        if (this.recoilTicks != 0) {
            this.recoilTicks--;
        }

        // Touching either edge at ±56 clamps the player there, drops speed to 40 and sets one
        // recoil tick, so the floor speed does not at once undo the slowdown.
        if (this.lateralPos > 56) {
            this.lateralPos = 56;
            this.speed = 40;
            this.centerTicks = 0;
            this.recoilTicks = 1;
        } else if (this.lateralPos < -56) {
            this.lateralPos = -56;
            this.speed = 40;
            this.centerTicks = 0;
            this.recoilTicks = 1;
        }

        // No collisions past the race end.
        if (this.trackPosition >= 16000) {
            return;
        }

        // Near the end the four-slot look-ahead would pass the last real object, so checking
        // stops.
        if (this.playerObject.index + 4 > this.objectCount) {
            return;
        }

        if (this.trackObjects[this.playerObject.index + 4] == null) {
            return;
        }

        TrackObject obj = this.trackObjects[this.playerObject.index + 4];

        for (int i = 0; i < 7 && obj != null; ++i, obj = obj.prev) {
            this.visibleIndices[i] = obj.index;
            if (obj != this.playerObject) {
                // Sprite 3 objects are collected. The player box spans ±8 across and ±4 along, the
                // object box ±8 and ±12. In mode 0 this adds 5 seconds (0:58 becomes 1:03);
                // counting up it takes 5 away, never below 0:00.0. The object's offset moves to
                // 1000, out of reach, so it counts once.
                if (obj.sprite.id == 3) {
                    if (this.overlaps(this.lateralPos - 8, this.trackPosition - 4, this.lateralPos + 8, this.trackPosition + 4, obj.offset - 8, obj.position - 12, obj.offset + 8, obj.position + 12)) {
                        this.warningShown = true;
                        if (this.host.gameMode == 0) {
                            this.seconds += 5;
                            if (this.seconds > 59) {
                                this.seconds -= 60;
                                this.minutes++;
                            }
                        } else {
                            this.seconds -= 5;
                            if (this.seconds < 0) {
                                this.seconds += 60;
                                this.minutes--;
                            }

                            if (this.minutes < 0) {
                                this.minutes = 0;
                                this.seconds = 0;
                                this.tenths = 0;
                            }
                        }

                        obj.offset = 1000;
                        this.checkpointCount++;
                        this.sendEvent(158, obj.index);
                    }
                } else if (!this.bouncing && (!this.jumping || obj.sprite.id == 35 || obj.sprite.id == 22)) {
                    if (this.overlaps(this.lateralPos - 8, this.trackPosition - 4, this.lateralPos + 8, this.trackPosition + 4, obj.offset - 8, obj.position - 12, obj.offset + 8, obj.position + 12)) {
                        switch (obj.sprite.id) {
                            case 1:
                                // Boost: speedLevel jumps to at least 5, then rises by one per
                                // further boost up to 8.
                                if (this.speedLevel < 5) {
                                    this.speedLevel = 5;
                                } else if (this.speedLevel < 8) {
                                    this.speedLevel++;
                                }

                                this.sendEvent(163, obj.index);
                                return;
                            case 2:
                                // Slowdown: two levels off, but not below 1.
                                this.speedLevel -= 2;
                                if (this.speedLevel < 1) {
                                    this.speedLevel = 1;
                                }

                                this.sendEvent(160, obj.index);
                                return;
                            case 3:
                                if (this.host.gameMode == 0) {
                                    this.seconds += 5;
                                    if (this.seconds > 59) {
                                        this.seconds -= 60;
                                        this.minutes++;
                                    }
                                } else {
                                    this.seconds -= 5;
                                    if (this.seconds < 0) {
                                        this.seconds += 60;
                                        this.minutes--;
                                    }

                                    if (this.minutes < 0) {
                                        this.minutes = 0;
                                        this.seconds = 0;
                                        this.tenths = 0;
                                    }
                                }

                                obj.offset = 1000;
                                this.checkpointCount++;
                                this.sendEvent(158, obj.index);
                                return;
                            case 4:
                            case 5:
                            case 8:
                            case 9:
                            case 10:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 30:
                            case 31:
                            case 32:
                            case 33:
                            case 34:
                            case 40:
                            case 41:
                            case 42:
                            case 43:
                                // Hard obstacles start the crash sequence in updatePhysics and
                                // drop speedLevel to 2.
                                this.crashing = true;
                                this.speedLevel = 2;
                                this.game.vibrate(100);
                                return;
                            case 11:
                            case 23:
                                // Bounce objects launch a smaller jump, step 16 instead of 28.
                                this.bouncing = true;
                                this.jumpStep = 16;
                                this.sendEvent(161, obj.index);
                                return;
                            case 22:
                            case 35:
                                // Ids 22 and 35 set speedLevel to 1 and lower the drawn elevation
                                // by 60 for this frame; updatePhysics writes height back on the
                                // next tick.
                                this.speedLevel = 1;
                                this.playerObject.elevation = this.playerObject.elevation - 60;
                                this.game.vibrate(250);
                                return;
                            case 24:
                                this.crashing = true;
                                this.speedLevel = 2;
                                this.game.vibrate(500);
                                return;
                            case 36:
                                this.crashing = true;
                                this.speedLevel = 2;
                                this.game.vibrate(500);
                                if (this.turnRight && !this.bonusShown) {
                                    this.lateralPos += 10;
                                } else {
                                    this.lateralPos -= 10;
                                }

                                this.speedLevel = -this.speedLevel;
                                return;
                            default:
                                // Any other object pushes the player 6 units away on the side they
                                // are on and sets speed 40 with two recoil ticks. turnState
                                // becomes 1 for a push left and 2 for a push right.
                                this.game.vibrate(100);
                                this.sendEvent(160, obj.index);
                                if (this.lateralPos <= obj.offset) {
                                    this.turnState = 1;
                                    this.lateralPos -= 6;
                                } else {
                                    this.turnState = 2;
                                    this.lateralPos += 6;
                                }

                                this.speed = 40;
                                this.recoilTicks = 2;
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepares the frame's geometry: the camera at the player's track position, heading and slope,
     * the ten road edges, the far and near cursor objects, and the chain order of moving objects.
     * It must run after advanceTrack and before drawSky and drawRoad, which read these results.
     */
    public void renderScene() {
        this.view.seek(this.trackPosition);
        this.view.setCamera(118, 128, 144, 0, -50, this.view.heading, this.view.slope - 14, -96, this.trackPosition);
        this.view.updateCamera();
        this.scrollX = this.view.backgroundX;
        this.scrollY = this.view.backgroundY;
        int yMin = this.game.canvasHeight;

        for (int i = 0; i <= 9; ++i) {
            this.view.projectSegment(i, 64);
            this.segmentLeft[i] = this.view.segmentLeft;
            this.segmentRight[i] = this.view.segmentRight;
            int top = this.view.segmentTop;
            this.segmentTop[i] = top;
            // clipTops keeps the highest top seen from the near edge outward: tops 200, 150, 170
            // give 200, 150, 150, so strips beyond a crest are clipped to the area above it.
            if (top < yMin) {
                yMin = top;
            }

            this.clipTops[i] = yMin;
        }

        this.roadTop = yMin;
        // Cursors are searched from last frame's slot, so steady movement keeps the search short.
        this.leftCursor = this.findObject(this.view.farEdge, this.leftCursor.index);
        this.rightCursor = this.findObject(this.view.nearEdge, this.rightCursor.index);
        // moving objects are taken out of the list and re-inserted at their new position
        this.unlinkObject(this.playerObject);
        // All moving objects are unlinked before any is reinserted, because unlinking resets a
        // whole slot's prev and would also drop a moving object already reinserted in front of
        // that slot.
        if (this.sideObjects != null) {
            for (int i = 0; i < this.sideObjects.length; ++i) {
                if (this.sideObjects[i] != null) {
                    this.unlinkObject(this.sideObjects[i]);
                }
            }
        }

        this.insertObject(this.playerObject);
        if (this.sideObjects != null) {
            for (int i = 0; i < this.sideObjects.length; ++i) {
                if (this.sideObjects[i] != null) {
                    this.insertObject(this.sideObjects[i]);
                }
            }
        }
    }

    /**
     * Advances the clock one tenth per tick and raises speedLevel by one, up to 4, each time a
     * whole second passes. In mode 0 the first tick from 0:30.0 gives 0:29.9; counting up, 0:00.9
     * becomes 0:01.0. gameOverTicks also counts here, up to 80.
     */
    public void tickClock() {
        if (!this.gameOverFlag) {
            this.gameOverTicks++;
            if (this.gameOverTicks >= 80) {
                this.gameOverFlag = true;
            }
        }

        if (this.host.gameMode == 0) {
            if (this.tenths-- <= 0) {
                if (this.speedLevel < 4) {
                    this.speedLevel++;
                }

                this.tenths = 9;
                if (this.seconds-- <= 0) {
                    this.seconds = 59;
                    this.minutes--;
                }
            }
        } else if (this.tenths++ >= 9) {
            if (this.speedLevel < 4) {
                this.speedLevel++;
            }

            this.tenths = 0;
            if (this.seconds++ >= 59) {
                this.seconds = 0;
                this.minutes++;
            }
        }
    }

    /**
     * Fills the area above roadTop with the sky sprite scrolled by scrollX and a second copy one
     * sprite width beside it to close the gap. Solid colour goes above and below the sprite where
     * it does not reach. Nothing is drawn when the road reaches the top of the screen.
     */
    public void drawSky() {
        if (this.roadTop <= 0) {
            return;
        }

        this.game.setClip(0, 0, this.game.canvasWidth, this.roadTop);

        // The remainder keeps the sign of scrollX, so a negative offset needs the copy on the
        // right and a positive one the copy on the left.
        int offset = this.scrollX % (this.game.canvasWidth - 1);
        this.skySprite.draw(offset, this.scrollY, 0, 0);

        if (offset < 0) {
            this.skySprite.draw(offset + this.skySprite.width, this.scrollY, 0, 0);
        } else {
            this.skySprite.draw(offset - this.skySprite.width, this.scrollY, 0, 0);
        }

        if (this.scrollY > 0) {
            this.game.graphics.setColor(this.roadColor);
            this.game.graphics.fillRect(0, 0, this.game.canvasWidth, this.scrollY);
        }

        int skyBottom = this.scrollY + this.skySprite.height;
        if (skyBottom < this.roadTop) {
            this.game.graphics.setColor(this.horizonColor);
            this.game.graphics.fillRect(0, skyBottom, this.game.canvasWidth, this.roadTop - skyBottom);
        }
    }

    // draws the road strips from far to near, with the objects of each strip
    public void drawRoad() {
        // The ground below roadTop is filled first, then the strips paint over it.
        this.game.setClip(0, 0, this.game.canvasWidth, this.game.canvasHeight);
        this.game.graphics.setColor(this.horizonColor);
        this.game.graphics.fillRect(0, this.roadTop, this.game.canvasWidth, this.game.canvasHeight - this.roadTop);
        // Starts from the far-edge object and steps back to the first one nearer than the far
        // edge, so walking prev from here visits objects from far to near.
        TrackObject renderObj = this.leftCursor;
        int currentY = this.view.farEdge;

        while (renderObj.position >= currentY) {
            renderObj = renderObj.prev;
        }

        // Strip i lies between edges i + 1 and i, and currentY is its near boundary. Strip 8 is
        // drawn first and strip 0 last, each followed by its objects, so nearer road and sprites
        // cover farther ones.
        for (int i = 8; i >= 0; i--) {
            currentY -= 64;
            this.game.setClip(0, 0, this.game.canvasWidth, this.clipTops[i]);
            this.quadColor = this.skyColor;
            this.drawQuad(this.segmentLeft[i + 1], this.segmentRight[i + 1], this.segmentLeft[i], this.segmentRight[i], this.segmentTop[i + 1], this.segmentTop[i]);

            // red line across the road at the finish distance
            if (currentY + 64 >= 15600 && currentY <= 15600) {
                // The line's ends are the projections of offsets -64 and 64 at 15600, drawn at the
                // left end's screen row.
                this.view.project(15600, -64, 0);
                int leftX = this.view.projectedX;
                int warnY = this.view.projectedY;
                this.view.project(15600, 64, 0);
                int rightX = this.view.projectedX;
                this.game.graphics.setColor(16711680);
                this.game.graphics.drawLine(leftX, warnY, rightX, warnY);
            }

            while (renderObj.position >= currentY) {
                if (renderObj == null) {
                    continue;
                }

                // project reports whether the object is in view, and only then is it placed and
                // drawn; the player sprite keeps its size.
                if (this.view.project(renderObj.position, renderObj.offset, renderObj.elevation)) {
                    renderObj.setScreenPos(this.view.projectedX, this.view.projectedY);
                    if (renderObj != this.playerObject && renderObj.sprite.id != 24) {
                        renderObj.setScale(this.view.projectedScale);
                    }

                    // While objects are drawn, a pursuer 9 or more ratio units ahead of the player
                    // sets crashing.
                    if (this.timeRatio <= this.progressRatio - 9) {
                        this.crashing = true;
                    }

                    renderObj.draw();
                }

                renderObj = renderObj.prev;
                while (renderObj == null) {
                    System.out.println("NULL OBJECT!!");
                    renderObj = this.trackObjects[0];
                }
            }
        }
    }

    /**
     * Fills the trapezoid between a far and a near road edge as two triangles through
     * DirectGraphics. OR-ing with -16777216 sets the alpha byte so the ARGB colour is opaque. A
     * strip whose far edge projects below its near edge is not drawn.
     */
    public void drawQuad(int farLeft, int farRight, int nearLeft, int nearRight, int farY, int nearY) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(this.game.graphics);
        if (farY <= nearY) {
            directGraphics.fillTriangle(farLeft, farY, farRight, farY, nearRight, nearY, -16777216 | this.quadColor);
            directGraphics.fillTriangle(farLeft, farY, nearLeft, nearY, nearRight, nearY, -16777216 | this.quadColor);
        }
    }

    /**
     * Moves the pursuer and draws it as a row of sprites rising from the bottom panel; returns 38
     * when the catch sequence ends, -1 during it, and 1 otherwise.
     */
    public int drawPursuer() {
        if (this.host.screenState != 46 && this.host.screenState != 47 && !this.failed) {
            if (this.startDelay == 0) {
                // After the start delay the pursuer covers accelRates[levelIndex] units per tick,
                // 18 on level 0.
                this.elapsedTicks += (256 * this.accelRates[this.levelIndex] >> 8);
            } else {
                this.startDelay--;
            }

            // Both ratios fall from 256 to 0 over 16000 units: position 8000 gives 128.
            this.progressRatio = 256 - (this.trackPosition << 8) / 16000;
            this.timeRatio = 256 - (this.elapsedTicks << 8) / 16000;
        }

        // the pursuer has caught up with the player
        if (!this.failed && this.timeRatio <= this.progressRatio - 10) {
            // Caught once the pursuer is 10 ratio units ahead. With the player at 8000 (128) and
            // the pursuer at 8700 (256 - 139 = 117), 117 <= 118 holds. The row then rises 4 pixels
            // per frame while finishTicks counts toward the end.
            this.finished = true;
            this.host.caught = true;
            int margin = 20;
            this.menuAction++;
            this.menuAction++;
            this.menuAction++;
            this.menuAction++;
            int gap = this.progressRatio - this.timeRatio;
            this.pursuerSprite.draw(0, this.game.canvasHeight - margin - (this.bottomPanel.height + gap) - this.menuAction, this.frameCount & 1, 0);
            this.pursuerSprite.draw(32, this.game.canvasHeight - margin - (this.bottomPanel.height + gap) - this.menuAction, this.frameCount + 1 & 1, 0);
            this.pursuerSprite.draw(64, this.game.canvasHeight - margin - (this.bottomPanel.height + gap) - this.menuAction, this.frameCount & 1, 0);
            this.pursuerSprite.draw(96, this.game.canvasHeight - margin - (this.bottomPanel.height + gap) - this.menuAction, this.frameCount + 1 & 1, 0);
            // Once finishTicks passes 25 the whole screen is filled, and once it passes 20 (12 on
            // levels 4 and 5) horizonColor changes for the ground fill.
            if (this.finishTicks > 25) {
                this.game.resetClip();
                this.game.graphics.setColor(255, 255, 255);
                this.game.graphics.fillRect(0, 0, this.game.canvasWidth, this.game.canvasHeight);
            }

            if (this.levelIndex != 4 && this.levelIndex != 5) {
                if (this.finishTicks > 20) {
                    this.horizonColor = 16777215;
                }
            } else if (this.finishTicks > 12) {
                this.horizonColor = 16777215;
            }

            this.game.graphics.setColor(-1);
            this.game.resetClip();
            this.game.graphics.fillRect(0, this.game.canvasHeight - margin - (this.bottomPanel.height + gap - this.pursuerSprite.height) - this.menuAction, this.game.canvasWidth, this.game.canvasHeight + margin - this.bottomPanel.height);
            if (this.finished) {
                this.game.vibrate(500);
                int textY = (this.game.canvasHeight - (this.game.getLineHeight(-2) + 2)) >> 2;
                this.game.drawTextAt(this.crashText, -2, true, 0, false, textY);
                ++this.finishTicks;
                // speedLevel drops by one on each of the first nine catch frames.
                if (this.finishTicks < 10) {
                    this.speedLevel--;
                }
            }

            // The catch sequence ends on the frame where finishTicks reaches 41, after the places
            // are awarded.
            if (this.finishTicks > 40) {
                this.awardPoints();
                return 38;
            } else {
                return -1;
            }
        } else {
            // Otherwise the row's top is the canvas height less blinkCount, the bottom panel
            // height and gap, so each ratio unit the pursuer gains raises it one pixel.
            int gap = this.progressRatio - this.timeRatio;
            if (gap < 16) {
                // During the intro the row climbs into view one pixel every second frame up to 20;
                // after the intro it stays at 20.
                if (this.introTicks < 60) {
                    if (this.blinkToggle) {
                        ++this.blinkCount;
                        this.blinkToggle = false;
                    } else {
                        this.blinkToggle = true;
                    }

                    if (this.blinkCount > 20) {
                        this.blinkCount = 20;
                    }
                } else {
                    this.blinkCount = 20;
                }

                this.pursuerSprite.draw(0, this.game.canvasHeight - this.blinkCount - (this.bottomPanel.height + gap), this.frameCount & 1, 0);
                this.pursuerSprite.draw(32, this.game.canvasHeight - this.blinkCount - (this.bottomPanel.height + gap), this.frameCount + 1 & 1, 0);
                this.pursuerSprite.draw(64, this.game.canvasHeight - this.blinkCount - (this.bottomPanel.height + gap), this.frameCount & 1, 0);
                this.pursuerSprite.draw(96, this.game.canvasHeight - this.blinkCount - (this.bottomPanel.height + gap), this.frameCount + 1 & 1, 0);
                this.pursuerSprite.draw(100, this.game.canvasHeight - this.blinkCount - (this.bottomPanel.height + gap), this.frameCount & 1, 0);
                this.pursuerSprite.draw(132, this.game.canvasHeight - this.blinkCount - (this.bottomPanel.height + gap), this.frameCount + 1 & 1, 0);
                this.pursuerSprite.draw(164, this.game.canvasHeight - this.blinkCount - (this.bottomPanel.height + gap), this.frameCount & 1, 0);
                this.pursuerSprite.draw(196, this.game.canvasHeight - this.blinkCount - (this.bottomPanel.height + gap), this.frameCount + 1 & 1, 0);
                this.game.graphics.setColor(-1);
                this.game.resetClip();
                this.game.graphics.fillRect(0, this.game.canvasHeight - this.blinkCount - (this.bottomPanel.height + gap - this.pursuerSprite.height), this.game.canvasWidth, this.game.canvasHeight + this.blinkCount - this.bottomPanel.height);
            }

            return 1;
        }
    }

    /**
     * Inclusive axis-aligned box test: boxes sharing only an edge still overlap, so x ranges 0..8
     * and 8..16 count as touching.
     */
    public boolean overlaps(int xMin0, int yMin0, int xMax0, int yMax0, int xMin1, int yMin1, int xMax1, int yMax1) {
        if (yMin0 <= yMax1 && yMax0 >= yMin1 && xMin0 <= xMax1 && xMax0 >= xMin1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the coin flash text, speed bar, clock, coin counter, the progress bar with all racers,
     * and the intro sequence. It also advances introTicks, which update waits on before
     * simulating.
     */
    public void drawHud() {
        // After a coin pickup in mode 0, spinText shows for 20 frames below the warning line.
        if (this.warningShown && !this.finished) {
            if (this.host.gameMode == 0) {
                int y = (this.game.canvasHeight - (this.game.getLineHeight(-2) + 2)) >> 3;
                this.game.drawTextAt(this.spinText, -2, true, 0, false, y + (this.game.getLineHeight(-2) + 4));
                if (++this.flashTicks > 20) {
                    this.warningShown = false;
                    this.flashTicks = 0;
                }
            }
        }

        this.bottomPanel.draw(0, this.game.canvasHeight - this.bottomPanel.height, 0, 0);
        // The speed bar is the side panel clipped to a width of speed * width / 256 + 10: speed
        // 128 on a 100-pixel panel shows 60 pixels.
        this.game.setClip(0, this.game.canvasHeight - this.bottomPanel.height, (this.speed * this.sidePanel.width >> 8) + 10, this.sidePanel.height);
        this.sidePanel.draw(0, this.game.canvasHeight - this.sidePanel.height, 0, 0);
        this.game.setClip(0, 0, this.game.canvasWidth, this.game.canvasHeight);
        this.hudPanel.draw(0, 0, 0, 0);
        // Clock text reads mm:ss:0t in font -1 when host.levelIndex is 1 and font -2 otherwise;
        // 0:07.3 shows as 00: 07: 03.
        if (this.host.levelIndex == 1) {
            String str;
            if (this.minutes < 10) {
                str = new StringBuffer().append("0").append(this.minutes).append(":").toString();
                this.game.drawLabel(str, this.hudPanel.width + 4, 0, 20, -1);
            } else {
                str = new StringBuffer().append("").append(this.minutes).toString();
                this.game.drawLabel(str, this.hudPanel.width + 4, 2, 20, -1);
            }

            if (this.seconds < 10) {
                str = new StringBuffer().append("0").append(this.seconds).append(":").toString();
                this.game.drawLabel(str, this.hudPanel.width + 4 + 21, 0, 20, -1);
            } else {
                str = new StringBuffer().append("").append(this.seconds).append(":").toString();
                this.game.drawLabel(str, this.hudPanel.width + 4 + 21, 0, 20, -1);
            }

            str = new StringBuffer().append("0").append(this.tenths).toString();
            this.game.drawLabel(str, this.hudPanel.width + 4 + 42, 0, 20, -1);
        } else {
            String str;
            if (this.minutes < 10) {
                str = new StringBuffer().append("0").append(this.minutes).append(":").toString();
                this.game.drawLabel(str, this.hudPanel.width + 4, 0, 20, -2);
            } else {
                str = new StringBuffer().append("").append(this.minutes).toString();
                this.game.drawLabel(str, this.hudPanel.width + 4, 2, 20, -2);
            }

            if (this.seconds < 10) {
                str = new StringBuffer().append("0").append(this.seconds).append(":").toString();
                this.game.drawLabel(str, this.hudPanel.width + 4 + 21, 0, 20, -2);
            } else {
                str = new StringBuffer().append("").append(this.seconds).append(":").toString();
                this.game.drawLabel(str, this.hudPanel.width + 4 + 21, 0, 20, -2);
            }

            str = new StringBuffer().append("0").append(this.tenths).toString();
            this.game.drawLabel(str, this.hudPanel.width + 4 + 42, 0, 20, -2);
        }

        // Coin counter placed 35 pixels from the right edge, shown as collected/total with two
        // digits each, such as 03/12.
        int scoreX = this.game.canvasWidth - (35 + this.scorePanel.width + 3);
        this.scorePanel.draw(scoreX, 0, 0, 0);
        int countX = scoreX + (this.scorePanel.width + 3);
        String text;
        if (this.host.levelIndex == 1) {
            if (this.checkpointCount < 10) {
                text = new StringBuffer().append("0").append(this.checkpointCount).append("/").toString();
                this.game.drawLabel(text, countX, 0, 20, -1);
            } else {
                text = new StringBuffer().append("").append(this.checkpointCount).append("/").toString();
                this.game.drawLabel(text, countX, 0, 20, -1);
            }

            if (this.coinCount < 10) {
                text = new StringBuffer().append("0").append(this.coinCount).toString();
                this.game.drawLabel(text, countX + 21, 0, 20, -1);
            } else {
                text = new StringBuffer().append("").append(this.coinCount).toString();
                this.game.drawLabel(text, countX + 21, 0, 20, -1);
            }
        } else {
            if (this.checkpointCount < 10) {
                text = new StringBuffer().append("0").append(this.checkpointCount).append("/").toString();
                this.game.drawLabel(text, countX, 0, 20, -2);
            } else {
                text = new StringBuffer().append("").append(this.checkpointCount).append("/").toString();
                this.game.drawLabel(text, countX, 0, 20, -2);
            }

            if (this.coinCount < 10) {
                text = new StringBuffer().append("0").append(this.coinCount).toString();
                this.game.drawLabel(text, countX + 21, 0, 20, -2);
            } else {
                text = new StringBuffer().append("").append(this.coinCount).toString();
                this.game.drawLabel(text, countX + 21, 0, 20, -2);
            }
        }

        // progress bar at the right edge: player, pursuer and the three rivals
        int barTop = this.hudPanel.height + 4;
        int barHeight = this.game.canvasHeight - (this.bottomPanel.height + barTop);
        // Bar marks run from 0 at the top to barHeight at the bottom: the player at 7800 of 15600
        // on a 200-pixel bar marks 100. The player's part fills from its mark down; the pursuer's
        // mark comes from timeRatio, which is scaled to 16000.
        int playerMark = barHeight * (256 - (this.trackPosition << 8) / 15600) >> 8;
        int rivalMark = barHeight * this.timeRatio >> 8;
        if (playerMark < 0) {
            playerMark = 0;
        }

        if (rivalMark < 0) {
            rivalMark = 0;
        }

        this.game.resetClip();
        this.game.graphics.setColor(0);
        this.game.graphics.fillRect(this.game.canvasWidth - 12, barTop, 6, barHeight);
        this.game.graphics.setColor(3717883);
        this.game.graphics.fillRect(this.game.canvasWidth - 12, barTop + playerMark, 6, barHeight - playerMark);
        // When the pursuer mark is less than two pixels below the player's, its fill blinks. It is
        // shown on frames 3 and 4 of every five and blanked on 0 to 2, when hintText and sound 159
        // may also appear once gameOverFlag is set.
        if (rivalMark - playerMark < 2) {
            if (this.game.frameCount % 5 != 0 && this.game.frameCount % 5 != 1 && this.game.frameCount % 5 != 2) {
                this.game.graphics.setColor(16711680);
                this.game.graphics.fillRect(this.game.canvasWidth - 12, barTop + rivalMark, 6, barHeight - rivalMark);
            } else {
                this.game.graphics.setColor(0);
                this.game.graphics.fillRect(this.game.canvasWidth - 12, barTop + rivalMark, 6, barHeight - rivalMark);
                if (this.gameOverFlag && !this.finished && !this.failed) {
                    int hintY = (this.game.canvasHeight - (this.game.getLineHeight(-2) + 2)) >> 2;
                    this.game.drawTextAt(this.hintText, -2, true, 0, false, 12 + hintY);
                    if (this.game.frameCount % 5 == 0 && !this.warningPlayed && !this.bonusShown) {
                        this.sendEvent(159, this.seconds);
                    }
                }
            }
        } else {
            this.game.graphics.setColor(16711680);
            this.game.graphics.fillRect(this.game.canvasWidth - 12, barTop + rivalMark, 6, barHeight - rivalMark);
        }

        // Each rival's marker is centred on the bar at its share of 15600 and clamped at the top
        // once past the finish line.
        int racerMark = 256 - (this.racerProgress[0] << 8) / 15600;
        if (racerMark < 0) {
            racerMark = 0;
        }

        this.firstMarker.draw(this.game.canvasWidth - 9 - this.firstMarker.width / 2, barTop + (barHeight * racerMark >> 8) - this.firstMarker.height / 2, 0, 0);
        racerMark = 256 - (this.racerProgress[1] << 8) / 15600;
        if (racerMark < 0) {
            racerMark = 0;
        }

        this.midMarker.draw(this.game.canvasWidth - 9 - this.midMarker.width / 2, barTop + (barHeight * racerMark >> 8) - this.midMarker.height / 2, 0, 0);
        racerMark = 256 - (this.racerProgress[2] << 8) / 15600;
        if (racerMark < 0) {
            racerMark = 0;
        }

        this.lastMarker.draw(this.game.canvasWidth - 9 - this.lastMarker.width / 2, barTop + (barHeight * racerMark >> 8) - this.lastMarker.height / 2, 0, 0);
        // Intro timeline over 60 HUD frames. Frames 1-19 show the difficulty and track names and,
        // in mode 0, set host.resultPending. Four ten-frame steps follow, showing introSprite
        // frames 0 to 3 with sound 159 and arguments 3, 2, 1 and 0, each played once through
        // sendEvent.
        if (this.introTicks < 60 && this.host.screenState != 46 && this.host.screenState != 47) {
            ++this.introTicks;
            if (this.introSprite != null) {
                if (this.introTicks < 20) {
                    int titleY = (this.game.canvasHeight - (this.game.getLineHeight(-2) + 2)) >> 1;
                    this.game.drawTextAt(this.difficultyName, -2, true, 0, false, titleY);
                    this.game.drawTextAt(this.sessionName, -2, true, 0, false, titleY + (this.game.getLineHeight(-2) + 2));
                    if (this.host.gameMode == 0) {
                        this.host.difficulty = this.levelIndex;
                        this.host.resultPending = true;
                    }
                } else if (this.introTicks < 30) {
                    this.introSprite.draw(this.game.canvasWidth - this.introSprite.width >> 1, this.game.canvasHeight - this.introSprite.height >> 1, 0, 0);
                    this.sendEvent(159, 3);
                } else if (this.introTicks < 40) {
                    this.introSprite.draw(this.game.canvasWidth - this.introSprite.width >> 1, this.game.canvasHeight - this.introSprite.height >> 1, 1, 0);
                    this.sendEvent(159, 2);
                } else if (this.introTicks < 50) {
                    this.introSprite.draw(this.game.canvasWidth - this.introSprite.width >> 1, this.game.canvasHeight - this.introSprite.height >> 1, 2, 0);
                    this.sendEvent(159, 1);
                } else {
                    this.introSprite.draw(this.game.canvasWidth - this.introSprite.width >> 1, this.game.canvasHeight - this.introSprite.height >> 1, 3, 0);
                    this.sendEvent(159, 0);
                }
            } else if (this.introTicks < 20) {
                int titleY = (this.game.canvasHeight - (this.game.getLineHeight(-2) + 2)) >> 1;
                this.game.drawTextAt(this.difficultyName, -2, true, 0, false, titleY);
                this.game.drawTextAt(this.sessionName, -2, true, 0, false, titleY + (this.game.getLineHeight(-2) + 2));
            } else if (this.introTicks < 30 || this.introTicks < 40 || this.introTicks < 50) {
            }
        }
    }

    /**
     * Splices obj in front of the first chain entry at or beyond its position, searching from the
     * player's slot. obj takes that entry's slot number, so a later unlink of that slot removes
     * it. With slots at 100 and 180, an object at 150 goes between them with the slot of 180.
     */
    public void insertObject(TrackObject obj) {
        TrackObject before = this.findObject(obj.position, this.playerObject.index);
        obj.prev = before.prev;
        before.prev = obj;
        obj.index = before.index;
    }

    /**
     * Resets the prev of the slot obj was inserted in front of to that slot's array neighbour,
     * dropping every moving object spliced there at once; obj's own links are left as they are.
     */
    public void unlinkObject(TrackObject obj) {
        // an object not yet inserted is linked nowhere
        if (obj.index > 0) this.trackObjects[obj.index].prev = this.trackObjects[obj.index - 1];
    }

    // finds the object after which an object at the given track position belongs
    public TrackObject findObject(int target, int startIndex) {
        if (this.trackObjects[startIndex].position < target) {
            for (; this.trackObjects[startIndex].position < target; ++startIndex) {
            }
        } else {
            for (; this.trackObjects[startIndex].position >= target; --startIndex) {
            }

            startIndex++;
        }

        TrackObject found;
        for (found = this.trackObjects[startIndex]; found.prev.position >= target; found = found.prev) {
        }

        return found;
    }

    // plays a sound unless the same event was just played
    public void sendEvent(int eventType, int arg) {
        // Repeats are judged on the pair: the countdown sends 159 with 3, 2, 1 and 0, so each
        // plays once, while a new argument such as another object's slot plays again.
        if (eventType != this.lastEvent || arg != this.lastArg) {
            this.game.playSound(eventType);
        }

        this.lastEvent = eventType;
        this.lastArg = arg;
    }

    /**
     * After a catch or timeout, ranks the three rivals by progress, giving 1000, 750 and 500
     * points for places 1 to 3, and puts the player fourth with the time bonus added. It then
     * builds host.scoreTable with rows 1 to 4 holding label and total score in columns 1 and 2.
     */
    private void awardPoints() {
        if (this.finished || this.failed) {
            int progress0 = this.racerProgress[0];
            int progress1 = this.racerProgress[1];
            int progress2 = this.racerProgress[2];
            // Any tie moves the first rival up 10 and the second down 10 before ranking: all three
            // at 5000 become 5010, 4990 and 5000.
            if (progress0 == progress1 || progress0 == progress2 || progress1 == progress2) {
                progress0 += 10;
                progress1 -= 10;
            }

            StringBuffer first = new StringBuffer("DUMMY1");
            StringBuffer second = new StringBuffer("DUMMY2");
            StringBuffer third = new StringBuffer("DUMMY3");
            int firstScore = 0;
            int secondScore = 0;
            int thirdScore = 0;
            if (progress0 > progress1 && progress0 > progress2) {
                first = new StringBuffer("MANNY");
                this.host.scores[1] += 1000;
                firstScore = this.host.scores[1];
                this.host.playerTypes[1] = 1;
            }

            if (progress1 > progress0 && progress1 > progress2) {
                first = new StringBuffer("DIEGO");
                this.host.scores[2] += 1000;
                firstScore = this.host.scores[2];
                this.host.playerTypes[2] = 1;
            }

            if (progress2 > progress0 && progress2 > progress1) {
                first = new StringBuffer("SCRAT");
                this.host.scores[3] += 1000;
                firstScore = this.host.scores[3];
                this.host.playerTypes[3] = 1;
            }

            if (progress0 < progress1 && progress0 < progress2) {
                third = new StringBuffer("MANNY");
                this.host.scores[1] += 500;
                thirdScore = this.host.scores[1];
                this.host.playerTypes[1] = 3;
            }

            if (progress1 < progress0 && progress1 < progress2) {
                third = new StringBuffer("DIEGO");
                this.host.scores[2] += 500;
                thirdScore = this.host.scores[2];
                this.host.playerTypes[2] = 3;
            }

            if (progress2 < progress0 && progress2 < progress1) {
                third = new StringBuffer("SCRAT");
                this.host.scores[3] += 500;
                thirdScore = this.host.scores[3];
                this.host.playerTypes[3] = 3;
            }

            // Second place goes to the rival that is neither first nor third, found from the pair
            // of labels chosen above.
            if (first.toString().equals("MANNY") && third.toString().equals("DIEGO") || first.toString().equals("DIEGO") && third.toString().equals("MANNY")) {
                second = new StringBuffer("SCRAT");
                this.host.scores[3] += 750;
                secondScore = this.host.scores[3];
                this.host.playerTypes[3] = 2;
            }

            if (first.toString().equals("MANNY") && third.toString().equals("SCRAT") || first.toString().equals("SCRAT") && third.toString().equals("MANNY")) {
                second = new StringBuffer("DIEGO");
                this.host.scores[2] += 750;
                secondScore = this.host.scores[2];
                this.host.playerTypes[2] = 2;
            }

            if (first.toString().equals("DIEGO") && third.toString().equals("SCRAT") || first.toString().equals("SCRAT") && third.toString().equals("DIEGO")) {
                second = new StringBuffer("MANNY");
                this.host.scores[1] += 750;
                secondScore = this.host.scores[1];
                this.host.playerTypes[1] = 2;
            }

            this.host.playerTypes[0] = 4;
            this.host.scores[0] += this.host.timeBonus;
            // Row 0 and column 0 stay empty; the table is read from index 1.
            this.host.scoreTable = new StringBuffer[4 + 1][3];
            this.host.scoreTable[1][1] = first;
            this.host.scoreTable[1][2] = new StringBuffer(new StringBuffer().append("").append(firstScore).toString());
            this.host.scoreTable[2][1] = second;
            this.host.scoreTable[2][2] = new StringBuffer(new StringBuffer().append("").append(secondScore).toString());
            this.host.scoreTable[3][1] = third;
            this.host.scoreTable[3][2] = new StringBuffer(new StringBuffer().append("").append(thirdScore).toString());
            this.host.scoreTable[4][1] = new StringBuffer("SID");
            this.host.scoreTable[4][2] = new StringBuffer(new StringBuffer().append("").append(this.host.scores[0]).toString());
        }
    }
}
