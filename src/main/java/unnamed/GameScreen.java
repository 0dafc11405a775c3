/*
 * Drives a phone game's screens as a state machine that the host advances once per frame through
 * drawFrame. setState records a pending state, runStateMachine applies it and runs that state's
 * entry actions, and the switch in drawFrame paints the current screen and makes timed or
 * result-driven moves. Key and pointer handlers edit form fields, scroll text pages or request
 * transitions. Online actions build a query, hand it to a RequestThread and wait in LOAD_GIG;
 * onResponse or onRequestError then fill shared reply fields and jump to onResponseState, whose
 * entry logic picks what to show.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Implements ResponseListener so the request thread can report back through onResponse and
 * onRequestError. One instance holds all menu, form, scroll, session and reply state, so every
 * handler below reads and writes the same fields.
 */
public final class GameScreen implements ResponseListener {
    /**
     * Passed as the buffer size to every BigFont built here, and also used by buildSineTable as
     * the half-turn length, where 128 table steps span half of sin's 256-step turn.
     */
    public final int logoBufSize = 128;
    /**
     * Used in the LOGO intro to map 256 animation units, one second, onto 64 table steps, the
     * rising quarter of sin, so the logo grows from nothing to full size.
     */
    public final int quarterCycle = 64;

    // States
    public static final int LOGO = 1;
    public static final int LOADASSETS = 2;
    public static final int MAIN = 3;
    public static final int GAME = 4;
    public static final int HIGH_SCORES = 5;
    public static final int ABOUT = 6;
    public static final int HELP = 7;
    public static final int PLEASE_LOGIN = 9;
    public static final int LOAD_GIG = 11;
    public static final int FORCED_ADVERTISEMENT = 12;
    public static final int OFFER_NEW_GIG = 13;
    public static final int LOGIN = 14;
    public static final int REGISTER_SCR1 = 15;
    public static final int REGISTER_SCR2 = 16;
    public static final int MSG_VALIDATIONERROR = 17;
    public static final int MSG_ERROR = 18;
    public static final int MSG_NEWUSER = 19;
    public static final int MSG_LOGINERROR = 20;
    public static final int MSG_NEWHISCORE = 21;
    public static final int READY_TO_START_ONLINE = 22;
    public static final int MSG_ERRORCONNECT = 23;
    public static final int SUSPENDED = 24;
    public static final int LIST_STORED = 25;
    public static final int MSG_LOADLEVEL = 26;
    public static final int MSG_PAUSED = 27;
    public static final int MSG_LOADLEVELERROR = 28;
    public static final int LOAD_NEXT_LEVEL = 29;
    public static final int MSG_SEND2FRIEND = 30;
    public static final int SEND2FRIEND = 31;
    public static final int MSG_LOGINSEND2FRIENDERROR = 32;
    private Random random;
    private int state;
    /**
     * Target of the pending transition; it is meaningful only while stateFlags is non-zero, and
     * runStateMachine resets it to 0 once applied.
     */
    private int nextState;
    /**
     * Non-zero means a transition is pending; setState stores 1 plus the delay argument, and
     * runStateMachine loops until it is back to zero.
     */
    private int stateFlags;
    /**
     * animTime at the moment the current state was entered; LOGO and LOAD_GIG measure their timers
     * against it.
     */
    private long stateStartTime;
    /**
     * State to go back to after a detour screen: SUSPENDED, MSG_VALIDATIONERROR and
     * FORCED_ADVERTISEMENT all leave through it, so it has to be set before entering any of them.
     */
    private int returnState;
    /**
     * Set by the EXIT menu item or after opening a server URL; drawFrame then returns -1 to its
     * caller.
     */
    private boolean exitRequested;

    // Animation
    public static long prevElapsedMs, elapsedMs;
    /**
     * frameDelta is this frame's advance in animation units of 1/256 second; the prev fields keep
     * the previous frame's values.
     */
    public static int prevFrameDelta, frameDelta;
    /**
     * animTime sums frameDelta and is the clock for state timers, multi-tap timeouts and the
     * background; requestStartMs holds elapsedMs when a game starts, so play time in seconds can
     * be derived.
     */
    private static long animTime, requestStartMs;

    // Fonts
    BigFont logoImage, gamesImage;
    BigFont arialFont;
    private Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int boldLineHeight = boldFont.getHeight() - 2;
    private int plainLineHeight = plainFont.getHeight() - 2;
    Assets.SpriteImage titleImage;
    BitmapFont menuFont;

    // Manual text input
    private static int textBufferSize = 50;
    /**
     * Characters of the name being typed; a 0 marks the end, as getBufferText reads it.
     */
    private char[] textBuffer;
    private boolean editingText;
    /**
     * Index of the last filled slot, -1 when the buffer is empty; a repeated multi-tap press
     * overwrites this slot.
     */
    private int cursorPos;
    /**
     * Position within keyLetters of the key last pressed; lastKeyIndex is that key, or -1 when the
     * next press must start a new character, and lastKeyTime is the animTime of that press.
     */
    private int charCycleIndex;
    private int lastKeyTime;
    private int lastKeyIndex;
    /**
     * Indexed by digit key 0 to 9; repeated presses of one key step through its string, so key 2
     * gives A, B, C, then 2, then wraps back to A.
     */
    private String[] keyLetters = { " _0!?#*$()%&-+=~", ".@1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7",
            "TUV8", "WXYZ9" };

    // Game state
    private String playerId;
    /**
     * Stored logon code; -1 means unset and is drawn as dots.
     */
    private int passcode;
    /**
     * Number of games started, persisted; while it is below 3, PLAY skips every online check.
     */
    private int launchCount;
    /**
     * Sum of played seconds across games, persisted and sent in the logon query.
     */
    private int totalPlayTime;
    /**
     * Starts at 1 on a fresh install; the first level completed online clears it and saves, so the
     * MSG_LOADLEVEL page appears only once.
     */
    private int levelLoadFlag;
    /**
     * Marks a transport error or a malformed reply; the error screens test it before anything
     * else, and responseReceived is set whenever either callback runs.
     */
    private boolean requestFailed;
    private boolean responseReceived;
    private String requestUrl;
    private String requestQuery;
    private RequestThread requestThread;
    /**
     * State entered when the reply or error arrives; each request method sets it, and -1 would
     * suppress that transition.
     */
    private int onResponseState;
    /**
     * Chooses how onResponse reads a reply: 0 register, 1 logon, 2 send-to-friend, 3 final score,
     * 4 level score, as set by the matching request methods.
     */
    private int requestType;
    /**
     * Current board; non-null while a game runs or is paused, which also decides whether HELP and
     * ABOUT return to LIST_STORED or MAIN.
     */
    private GemBoard gameSession;
    /**
     * Whole seconds since the game started, taken when a level or game ends and sent in the score
     * queries.
     */
    private int elapsedSeconds;
    /**
     * Score and level of a finished game, kept for the high-score upload; -1 when there is none.
     */
    private int pendingScore;
    private int pendingLevel;
    /**
     * Ten scores in descending order, persisted; loadSettings seeds 100 down to 10.
     */
    private int[] hiscores;
    /**
     * Frames spent in SUSPENDED; more than 20 returns to returnState.
     */
    private int splashTicks;

    // Menu state
    private String[] menuItems = { "PLAY", "HISCORES", "SEND2FRIEND", "HELP", "ABOUT", "EXIT" };
    int menuIndex;
    /**
     * Message for MSG_VALIDATIONERROR, set by the form that failed just before switching.
     */
    String validationText = "";
    String newUserText = "ARE YOU NEW TO PLAYHUB? ^^IF SO YOU FIRST HAVE TO REGISTER ^^IF NOT YOU CAN JUST LOGON WITH YOUR PLAYERID AND PASSCODE";
    String connectionErrorText = "SORRY, THE SERVER COULD NOT BE CONTACTED ^^THIS COULD BE TEMPORARILY, OR HAS TO DO WITH INCORRECT WAP/INTERNET SETTINGS ON YOUR PHONE ^^PLEASE GO TO WWW.PLAYHUB.EXAMPLE TO GET THE LATEST PHONE SETTINGS FOR YOUR MOBILE";
    String timeoutText = "SORRY, THE CONNECTION HAS TIMED OUT ^^THE SERVER COULD NOT BE CONTACTED ^^IT COULD BE THAT THIS HAS TO DO WITH INCORRECT WAP/INTERNET SETTINGS ON YOUR PHONE ^^PLEASE GO TO WWW.PLAYHUB.EXAMPLE TO GET ADDITIONAL HELP ON THESE ISSUES";
    String logonHelpText = "TO PLAY THIS GAME FURTHER THE PHONE NEEDS TO GO ONLINE ^^THIS IS DONE TO CHECK FOR UPDATES, UPLOAD THE LATEST HISCORES AND CHECK FOR NEWS. ^^THE DATA TRANSFERED IS KEPT TO AN ABSOLUTE MINIMUM";
    String loadLevelText = "TO PLAY THIS GAME FURTHER THE PHONE NEEDS TO GO ONLINE ^^THIS IS DONE TO UPLOAD THE CURRENT SCORES FOR THE LAST LEVEL AND TO RETRIEVE THE NEXT ONE. ^^THE DATA TRANSFERED IS KEPT TO AN ABSOLUTE MINIMUM ^^FOR OTHER LEVELS THIS MESSAGE WILL NOT BE REPEATED ANYMORE";
    String aboutText = "PLAYHUB ^^FREE GAMING, ONLINE COMPETITIONS & SKILL GAMING. ^^^PLAYHUB IS A MOBILE GAMES COMPANY DEDICATED TO CREATE HIGH QUALITY MOBILE GAMES FOR FREE. ^^PLAYHUB IS LOCATED IN AMSTERDAM AND CAN BE CONTACTED THROUGH INFO@PLAYHUB.EXAMPLE ^^^PRESS FIRE";
    String hiscoreText = "YOU HAVE A NEW HISCORE ^^DO YOU WANT TO UPLOAD THE HISCORE AND COMPETE FOR PRICES? ^^ON WWW.PLAYHUB.EXAMPLE YOU CAN CHECK FOR THE CURRENT GLOBAL HISCORES";
    String sendFriendText = "YOU CAN NOTIFY YOUR FRIEND ABOUT THIS AND THE OTHER FREE GAMES OF PLAYHUB. ^^FOR THIS WE'LL NEED THE MOBILE PHONE NR OF YOUR FRIEND AND WE'LL SEND HIM/HER AN INVITATION AND DOWNLOADLINK FROM YOU.";
    /**
     * Visible height below the title band; zero from entering a page until its first frame is
     * drawn, and used for the scroll limits.
     */
    int pageViewHeight;
    String pageTitle;
    TextPage textPage;
    /**
     * Scroll offsets in pixels times 256; scrollPos eases toward scrollTarget, which keys and
     * drags set.
     */
    int scrollPos;
    int scrollTarget;
    /**
     * Drag state for text pages: whether a drag is live, plus the scroll target and y where it
     * began.
     */
    private boolean dragActive;
    private int dragStartScroll;
    private int dragStartY;
    /**
     * Top of the soft-key bar, computed when MAIN is entered and 0 before that; taps below it
     * count as soft keys and row taps must be above it.
     */
    int softKeyBarY;
    /**
     * Position and width of the selected menu label from the last MAIN frame, used to hit-test
     * taps.
     */
    int selectedItemY;
    int selectedItemWidth;
    /**
     * Top of each form row as drawn in the last frame; pointerPressed compares taps against them,
     * so they always describe whichever form was drawn last.
     */
    int field1Y;
    int field2Y;
    int field3Y;
    int field4Y;
    /**
     * Level field from a level-score reply; "0" makes the next GAME frame end the game instead of
     * loading a level, and entering GAME resets it to empty.
     */
    String levelCode;

    /**
     * Row selected on the current form and whether that row is taking digit input.
     */
    int fieldCursor;
    boolean editing;
    /**
     * Fields of the last reply, upper-cased; serverErrorCode 0 means success.
     */
    int serverErrorCode;
    String serverErrorMsg;
    String serverErrorTitle;
    /**
     * URL from the latest reply, cleared at the start of each reply; a non-empty value enables the
     * WAP soft key.
     */
    String serverUrl;
    private Hashtable responseFields;
    /**
     * Image taken from an ADVERT entry in a reply; once set, the error screens can detour through
     * FORCED_ADVERTISEMENT.
     */
    Assets.SpriteImage advertImage;
    /**
     * Set after a successful logon reply; it unlocks direct play, SEND2FRIEND in the menu and
     * score uploads.
     */
    boolean onlineEnabled;
    /**
     * Set when a logon or send-to-friend reply has a non-zero error code and cleared when either
     * request starts; while set, PLAY without an online session offers registration instead of
     * LOGIN and level scores are not sent.
     */
    boolean serverRejected;

    /**
     * Registration and send-to-friend inputs; the numeric ones use -1 for unset, which the forms
     * draw as dots.
     */
    String friendPhoneNr;
    String phoneNr;
    String gender;
    String userName;
    int countryIdx;
    int countryCode;
    int age;
    int registerPasscode;

    String[] countryNames = { "OTHER", "U.S.", "BELGIUM", "CHINA", "FRANCE", "GERMANY", "ITALY", "JAPAN", "NETHERLANDS",
            "SPAIN", "U.K." };
    /**
     * Dialling prefix for the countryNames entry at the same index; OTHER has 0, which sends the
     * player to enter a code by hand.
     */
    int[] countryCodes = { 0, 1, 32, 86, 33, 49, 39, 81, 31, 34, 44 };

    // Sine lookup table, 256 entries per turn plus a quarter turn for cosine
    public static short[] sineTable = new short[320];
    /**
     * Multiplier used through fixedMul, so each rotated CORDIC value is scaled by 155/256, about
     * 0.61, before it is stored.
     */
    public final int sineScale = 155;

    // Wave background parameters
    public int waveAmplitude;

    /**
     * Builds the sine table and restores settings first, since frames and handlers rely on both,
     * then resets the registration fields to unset, starts the request thread and queues LOGO,
     * which only takes effect on the first drawFrame.
     */
    public GameScreen(int width) {
        buildSineTable();
        loadSettings();

        serverUrl = "";
        phoneNr = "";
        gender = "M";
        userName = "";
        age = -1;
        countryCode = -1;
        countryIdx = -1;
        registerPasscode = -1;
        serverRejected = false;
        requestThread = new RequestThread(this);
        requestThread.start();
        random = new Random(System.currentTimeMillis());
        setState(LOGO, 0);
    }

    /**
     * Only records the request; the switch happens in the next runStateMachine call, so code after
     * setState still sees the old state, and a second call before then replaces the target. Every
     * call in this class passes delay 0, giving stateFlags 1.
     */
    private void setState(int newState, int delay) {
        stateFlags = 1 + delay;
        nextState = newState;
    }

    /**
     * Applies pending transitions until none remain: it commits nextState, stamps stateStartTime
     * and runs the entry actions. An entry action that calls setState makes the loop apply that
     * state too within the same call, as LOGO does on its first entry by chaining to SUSPENDED.
     */
    private void runStateMachine() {
        while (stateFlags != 0) {
            // A flags value with bit 2 set, which a delay of 1 would give, skips the exit actions.
            if ((stateFlags & 2) == 0) {
                // onStateExit
                switch (state) {
                    default:
                        break;
                }
            }
            state = nextState;
            nextState = 0;
            stateStartTime = animTime;
            // Cleared before the entry actions so that a setState inside them is seen by the while
            // test.
            stateFlags = 0;
            if ((stateFlags & 4) == 0) {
                stateFlags = 0;
                // onStateEnter
                switch (state) {
                    default:
                        break;

                    case LOGO:
                        // Fonts load only on the first entry, which detours through SUSPENDED with
                        // returnState LOGO; the second entry finds logoImage set and just starts
                        // the intro.
                        if (logoImage == null) {
                            logoImage = new BigFont("/logo.bin", logoBufSize);
                            gamesImage = new BigFont("/games.bin", logoBufSize);
                            returnState = LOGO;
                            setState(SUSPENDED, 0);
                        }
                        break;

                    case LOADASSETS:
                        arialFont = new BigFont("/arialblack.bin", logoBufSize);
                        break;

                    case MAIN:
                        // Drops the logo fonts and loads the menu assets; softKeyBarY is derived
                        // here, so soft keys and pointer hit tests depend on MAIN having been
                        // entered.
                        logoImage = null;
                        gamesImage = null;
                        GameState.assetsLoaded = false;
                        titleImage = Assets.Storage.loadImage("/title", true);
                        menuFont = new BitmapFont("/menuletter.bin", 32);
                        softKeyBarY = Platform.height - menuFont.charHeight - 4;
                        break;

                    case GAME:
                        // levelCode must not stay "0" or the first GAME frame ends the game;
                        // launchCount is saved at once so the three free launches are counted even
                        // if the game is abandoned.
                        levelCode = "";
                        launchCount++;
                        saveSettings();
                        gameSession = new GemBoard(0);
                        // Marks the start of play for the seconds sent with scores.
                        requestStartMs = elapsedMs;
                        break;

                    case HIGH_SCORES: {
                        // Each text page resets scroll and drag so it opens at its top; the layout
                        // width of 80% of the screen matches the 10% left margin used when
                        // drawing, leaving 10% on the right.
                        scrollTarget = scrollPos = 0;
                        dragActive = false;
                        pageTitle = "-HISCORES- ";
                        pageViewHeight = 0;
                        String hsString = "";
                        // One row per rank, e.g. "1) - 100 ^^" for the default top score.
                        for (int i = 0; i < 10; i++) {
                            hsString += "" + (i + 1) + ") - " + hiscores[i] + " ^^";
                        }
                        textPage = new TextPage(menuFont, hsString, 1, 0);
                        textPage.layout(Platform.width * 80 / 100, Platform.height);
                        break;
                    }

                    case ABOUT:
                        pageTitle = "ABOUT";
                        pageViewHeight = 0;
                        scrollTarget = scrollPos = 0;
                        dragActive = false;
                        textPage = new TextPage(menuFont, aboutText, 0, 0);
                        textPage.layout(Platform.width * 80 / 100, Platform.height);
                        break;

                    case HELP: {
                        pageTitle = "HELP";
                        pageViewHeight = 0;
                        // Reads the help resource and converts it with the platform's default
                        // charset.
                        byte[] helpData = Platform.readResource("/help.txt");
                        String helpText = new String(helpData);
                        scrollTarget = scrollPos = 0;
                        dragActive = false;
                        textPage = new TextPage(menuFont, helpText, 0, 0);
                        textPage.layout(Platform.width * 80 / 100, Platform.height);
                        break;
                    }

                    case PLEASE_LOGIN:
                        pageTitle = "LOGON";
                        pageViewHeight = 0;
                        scrollTarget = scrollPos = 0;
                        dragActive = false;
                        textPage = new TextPage(menuFont, logonHelpText, 0, 0);
                        textPage.layout(Platform.width * 80 / 100, Platform.height);
                        break;

                    case OFFER_NEW_GIG:
                        pageTitle = "NEW USER?";
                        pageViewHeight = 0;
                        scrollTarget = scrollPos = 0;
                        dragActive = false;
                        textPage = new TextPage(menuFont, newUserText, 0, 0);
                        textPage.layout(Platform.width * 80 / 100, Platform.height);
                        break;

                    case LOGIN:
                        fieldCursor = 0;
                        editing = false;
                        break;

                    case REGISTER_SCR1:
                        fieldCursor = 0;
                        editing = false;
                        break;

                    case REGISTER_SCR2:
                        fieldCursor = 0;
                        editing = false;
                        break;

                    case MSG_VALIDATIONERROR:
                        pageTitle = "VALIDATION ERROR";
                        pageViewHeight = 0;
                        scrollTarget = scrollPos = 0;
                        dragActive = false;
                        textPage = new TextPage(menuFont, validationText, 0, 0);
                        textPage.layout(Platform.width * 80 / 100, Platform.height);
                        break;

                    case MSG_ERROR:
                    case MSG_NEWUSER:
                    case MSG_LOGINERROR:
                    case MSG_LOADLEVELERROR:
                    case MSG_LOGINSEND2FRIENDERROR:
                        // Error screens decide in order: a transport or parse failure shows the
                        // connection text; else a server message over two characters is shown;
                        // else a stored advert is shown first with the success target kept in
                        // returnState; else code 0 moves straight on and any other code shows a
                        // generic page.
                        if (requestFailed) {
                            pageTitle = "ERROR";
                            pageViewHeight = 0;
                            scrollTarget = scrollPos = 0;
                            dragActive = false;
                            textPage = new TextPage(menuFont, connectionErrorText, 0, 0);
                            textPage.layout(Platform.width * 80 / 100, Platform.height);
                            break;
                        }
                        if (serverErrorMsg != null && serverErrorMsg.length() > 2) {
                            pageTitle = serverErrorTitle;
                            pageViewHeight = 0;
                            scrollTarget = scrollPos = 0;
                            dragActive = false;
                            textPage = new TextPage(menuFont, serverErrorMsg, 0, 0);
                            textPage.layout(Platform.width * 80 / 100, Platform.height);
                            break;
                        }
                        // Maps each error state to the screen that follows it; the advert screen
                        // leaves to returnState on confirm.
                        if (advertImage != null) {
                            if (state == MSG_ERROR)
                                returnState = LOGIN;
                            if (state == MSG_NEWUSER) {
                                onlineEnabled = true;
                                returnState = READY_TO_START_ONLINE;
                            }
                            if (state == MSG_LOGINERROR)
                                returnState = MAIN;
                            if (state == MSG_LOADLEVELERROR)
                                returnState = LOAD_NEXT_LEVEL;
                            if (state == MSG_LOGINSEND2FRIENDERROR)
                                returnState = MAIN;
                            setState(FORCED_ADVERTISEMENT, 0);
                            break;
                        }
                        // With no message and no advert, success skips the page entirely and the
                        // loop applies the next state in this same call.
                        if (serverErrorCode == 0) {
                            if (state == MSG_ERROR)
                                setState(LOGIN, 0);
                            if (state == MSG_NEWUSER) {
                                onlineEnabled = true;
                                setState(READY_TO_START_ONLINE, 0);
                            }
                            if (state == MSG_LOGINERROR)
                                setState(MAIN, 0);
                            if (state == MSG_LOGINSEND2FRIENDERROR)
                                setState(MAIN, 0);
                            if (state == MSG_LOADLEVELERROR)
                                setState(LOAD_NEXT_LEVEL, 0);
                        } else {
                            pageTitle = serverErrorTitle;
                            pageViewHeight = 0;
                            scrollTarget = scrollPos = 0;
                            dragActive = false;
                            textPage = new TextPage(
                                    menuFont,
                                    "AN ERROR HAS OCCURRED ^^PLEASE DOUBLE CHECK THE DATA YOU HAVE ENTERED AND TRY AGAIN... ^^STILL HAVING PROBLEMS? GO TO WWW.PLAYHUB.EXAMPLE FOR OUR COMMON PROBLEMS AND SOLUTIONS PAGE",
                                    0, 0);
                            textPage.layout(Platform.width * 80 / 100, Platform.height);
                        }
                        break;

                    case MSG_NEWHISCORE:
                        pageTitle = "HISCORE!";
                        pageViewHeight = 0;
                        scrollTarget = scrollPos = 0;
                        dragActive = false;
                        textPage = new TextPage(menuFont, hiscoreText, 0, 0);
                        textPage.layout(Platform.width * 80 / 100, Platform.height);
                        break;

                    case MSG_ERRORCONNECT:
                        pageTitle = "TIMEOUT";
                        pageViewHeight = 0;
                        scrollTarget = scrollPos = 0;
                        dragActive = false;
                        textPage = new TextPage(menuFont, timeoutText, 0, 0);
                        textPage.layout(Platform.width * 80 / 100, Platform.height);
                        break;

                    case SUSPENDED:
                        splashTicks = 0;
                        break;

                    case LIST_STORED:
                        fieldCursor = 0;
                        break;

                    case MSG_LOADLEVEL:
                        GameState.levelData = null;
                        GameState.levelReady = false;
                        pageTitle = "LOAD LEVEL";
                        pageViewHeight = 0;
                        scrollTarget = scrollPos = 0;
                        dragActive = false;
                        textPage = new TextPage(menuFont, loadLevelText, 0, 0);
                        textPage.layout(Platform.width * 80 / 100, Platform.height);
                        break;

                    case LOAD_NEXT_LEVEL:
                        // With a board, a level code other than "0" is loaded into it and state is
                        // assigned directly, bypassing GAME's entry actions so the board, score
                        // and timer carry over; with "0" the board is untouched and the next GAME
                        // frame ends the game. Without a board, MAIN follows.
                        if (gameSession != null) {
                            if (levelCode.compareTo("0") != 0) {
                                gameSession.loadLevel(levelCode);
                            }
                            state = GAME;
                            break;
                        }
                        setState(MAIN, 0);
                        break;

                    case MSG_SEND2FRIEND:
                        pageTitle = "SEND2FRIEND!";
                        pageViewHeight = 0;
                        scrollTarget = scrollPos = 0;
                        dragActive = false;
                        textPage = new TextPage(menuFont, sendFriendText, 0, 0);
                        textPage.layout(Platform.width * 80 / 100, Platform.height);
                        break;

                    case SEND2FRIEND:
                        // The friend's number starts empty on every visit.
                        friendPhoneNr = "";
                        fieldCursor = 0;
                        editing = false;
                        break;
                }
            }
        }
    }

    /**
     * Advances the clocks by deltaTime milliseconds, applies pending transitions, then draws the
     * current state and runs its per-frame checks; returns -1 once exit has been requested, else
     * 0.
     */
    public final int drawFrame(Graphics g, int keyCode, int deltaTime) {

        prevElapsedMs = elapsedMs;
        elapsedMs += deltaTime;
        // Both running totals are converted to 1/256 second and then subtracted, so truncation
        // never accumulates: with 10 ms frames the deltas run 2, 3, 2, 3, totalling 10 after 40
        // ms.
        int curAnimTime = (int) ((elapsedMs << 8) / 1000);
        int prevAnimTime = (int) ((prevElapsedMs << 8) / 1000);
        prevFrameDelta = frameDelta;
        frameDelta = curAnimTime - prevAnimTime;

        // Nothing to advance without elapsed time
        if (deltaTime == 0)
            return 0;

        animTime += frameDelta;
        g.setFont(boldFont);
        // Transitions requested by input since the last frame take effect here, before drawing, so
        // the new state's first frame is drawn in this same call.
        runStateMachine();
        switch (state) {
            default:
                g.setColor(0);
                g.fillRect(0, 0, Platform.width, Platform.height);
                break;

            case LOGO: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.width, Platform.height);
                int logoSize = Math.min(Platform.width, Platform.height) * 8 / 10;
                final int introTime = 256;
                // t counts animation units since LOGO was entered: during 0 to 255 the logo grows
                // and the second image slides in, from 512 both fade toward white, and past 768
                // MAIN is requested.
                int t = (int) (animTime - stateStartTime);
                int scale, dx;
                if (t >= introTime) {
                    scale = logoSize << 8;
                    dx = 0;
                } else {
                    // Maps 0..255 onto 0..63 table steps, the rising quarter of sin; because t is
                    // rescaled here, the colour tests below always see a value under 512 during
                    // this phase.
                    t = (t * quarterCycle) >> 8;
                    // scale is logoSize times 256 at full size; a zero early value, as at t 0, is
                    // replaced by 256 to keep it positive.
                    scale = (sin(t) * logoSize);
                    if (scale <= 0)
                        scale = 256;
                    // dx starts at width × 256 while sin is 0 and falls toward zero as sin
                    // approaches its peak, sliding the second image in from the right.
                    dx = 256 * Platform.width - (sin(t) * Platform.width);
                }
                int logoColor, gamesColor;
                if (t < introTime * 2) {
                    logoColor = 0xff0000;
                    gamesColor = 0x000000;
                } else {
                    // a ramps from 0 to 255 over t 512 to 767 and is then capped; adding a to the
                    // green and blue bytes fades 0xff0000 to white, a × 0x010101 fades black to
                    // white, and the logo shrinks by a × 8.
                    int a = (t - introTime * 2);
                    if (a > 255)
                        a = 255;
                    logoColor = 0xff0000 + a + ((a) << 8);
                    gamesColor = a + ((a) << 8) + ((a) << 16);
                    scale -= (a) << 3;
                }
                int scaleHalf = scale / 2;
                int w = (scale * 78 / 160);
                // Positions use the same ×256 units as scale: width << 7 is half the width, so
                // subtracting w, about 0.49 of scale, and half of scale centres the glyph.
                logoImage.drawString(g, "A", scale >> 8, (Platform.width << 7) - w, (Platform.height << 7) - scaleHalf,
                        logoColor, 0xffffff);

                // The second image uses a fixed 58% of logoSize, offset to the lower right by
                // 10/18 of its own scale.
                scale = (logoSize * 58) / 100 << 8;
                scaleHalf = scale / 2;
                w = scale * 78 / 160;
                int xoffs = (scale * 10) / 18;
                int yoffs = (scale * 10) / 18;
                gamesImage.drawString(g, "A", scale >> 8, (Platform.width << 7) - w + xoffs + dx,
                        (Platform.height << 7) - scaleHalf + yoffs, gamesColor, 0xffffff);
                if (t > introTime * 3)
                    setState(MAIN, 0);
                break;
            }

            case LOADASSETS:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, Platform.width, Platform.height);
                // Paints one black frame and moves on to MAIN.
                setState(MAIN, 0);
                break;

            case MAIN: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.width, Platform.height);
                drawBackground(g);
                titleImage.draw(g, (Platform.width - titleImage.getWidth()) / 2, Platform.height * 5 / 100);

                // Draws the label once to measure its width for pointer hit tests, then draws it
                // again with arrows around it.
                selectedItemWidth = menuFont.drawString(g, menuItems[menuIndex], Platform.width / 2,
                        Platform.height * 75 / 100, 1);
                String item = "< " + menuItems[menuIndex] + " >";
                selectedItemY = Platform.height * 75 / 100;
                menuFont.drawString(g, item, Platform.width / 2, Platform.height * 75 / 100, 2);

                int urlWidth = boldFont.stringWidth("WWW.PLAYHUB.EXAMPLE");
                g.setColor(0xff0000);
                g.drawString("WWW.PLAYHUB.EXAMPLE", (Platform.width - urlWidth) / 2, Platform.height - boldFont.getHeight() - 4,
                        Graphics.TOP | Graphics.LEFT);
                break;
            }

            case GAME: {
                int result;
                // A level code of "0" from the server ends the game as the board's -1 result
                // would; otherwise the board draws itself and returns a result, where 1 and -1 are
                // acted on below and any other value keeps play going.
                if (levelCode.compareTo("0") == 0) {
                    result = -1;
                } else {
                    result = gameSession.renderFrame(g, deltaTime, keyCode);
                }
                if (result == 1) {
                    // Result 1 uploads the level score when logged on and not rejected, showing
                    // the one-time MSG_LOADLEVEL page first when levelLoadFlag is still set;
                    // otherwise the board is dropped and registration is offered.
                    if (onlineEnabled && playerId.length() != 0 && !serverRejected) {
                        // The cast applies before the division, so the millisecond difference
                        // becomes int and is then divided, e.g. 61500 ms gives 61 seconds.
                        elapsedSeconds = (int) (elapsedMs - requestStartMs) / 1000;
                        if (levelLoadFlag == 1) {
                            levelLoadFlag = 0;
                            saveSettings();
                            setState(MSG_LOADLEVEL, 0);
                            break;
                        }
                        // The second score argument is score minus moves.
                        submitLevelScore(gameSession.score, gameSession.score - gameSession.moves, elapsedSeconds,
                                gameSession.bonusLevels);
                        break;
                    }
                    gameSession = null;
                    setState(OFFER_NEW_GIG, 0);
                    break;
                }
                if (result == -1) {
                    // Any ending adds the session seconds to totalPlayTime and clears the pending
                    // values; only an exit the board itself requested is checked against the
                    // high-score table.
                    elapsedSeconds = (int) (elapsedMs - requestStartMs) / 1000;
                    totalPlayTime += elapsedSeconds;
                    pendingScore = -1;
                    pendingLevel = -1;
                    GameState.levelData = null;
                    GameState.levelReady = false;
                    if (gameSession.exitRequested) {
                        // A score that enters the table is saved; when online the player is
                        // offered an upload of it, otherwise play returns to MAIN.
                        boolean scoreInserted = insertHiscore(gameSession.score);
                        pendingScore = gameSession.score;
                        pendingLevel = gameSession.bonusLevels;
                        gameSession = null;
                        if (scoreInserted) {
                            saveSettings();
                            if (onlineEnabled) {
                                setState(MSG_NEWHISCORE, 0);
                                break;
                            }
                        }
                    }
                    gameSession = null;
                    setState(MAIN, 0);
                }
                break;
            }

            case HIGH_SCORES:
            case ABOUT:
            case HELP:
            case PLEASE_LOGIN:
            case OFFER_NEW_GIG:
            case MSG_VALIDATIONERROR:
            case MSG_ERROR:
            case MSG_NEWUSER:
            case MSG_LOGINERROR:
            case MSG_NEWHISCORE:
            case MSG_ERRORCONNECT:
            case MSG_LOADLEVEL:
            case MSG_LOADLEVELERROR:
            case MSG_SEND2FRIEND:
            case MSG_LOGINSEND2FRIENDERROR: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.width, Platform.height);
                drawBackground(g);
                // Shared page layout: a tinted band over the top 25% holds the title, and the text
                // is clipped to the area below its divider line.
                int titleAreaHeight = Platform.height * 25 / 100;
                g.setColor(0xddeeff);
                g.fillRect(0, 0, Platform.width, titleAreaHeight);
                g.setColor(0x000000);
                g.drawLine(0, titleAreaHeight, Platform.width, titleAreaHeight);
                menuFont.drawString(g, pageTitle, Platform.width / 2, Platform.height * 10 / 100, 2);
                pageViewHeight = Platform.height - titleAreaHeight;

                // Moves scrollPos one eighth of the remaining way each frame, e.g. toward 10240
                // from 0 it goes 1280, then 2400; integer division leaves it up to 7 units short,
                // under a pixel.
                scrollPos += (scrollTarget - scrollPos) / 8;
                g.setClip(0, titleAreaHeight + 1, Platform.width, Platform.height - titleAreaHeight - 1);
                // Text starts at the 10% margin and moves up by scrollPos converted back to
                // pixels.
                textPage.draw(g, Platform.width * 10 / 100, titleAreaHeight - (scrollPos >> 8));
                g.setClip(0, 0, Platform.width, Platform.height);

                // Each page picks its soft-key labels here; the keyPressed case for the same state
                // gives them their meaning.
                if (state == PLEASE_LOGIN) {
                    drawSoftKeys(g, "BACK", "CONTINUE");
                }
                if (state == MSG_LOADLEVEL || state == MSG_SEND2FRIEND) {
                    drawSoftKeys(g, "CANCEL", "CONTINUE");
                }
                if (state == OFFER_NEW_GIG || state == MSG_NEWHISCORE) {
                    drawSoftKeys(g, "NO", "YES");
                }
                if (state == MSG_VALIDATIONERROR) {
                    drawSoftKeys(g, "BACK", "");
                }
                if (state == MSG_LOADLEVELERROR || state == MSG_NEWUSER || state == MSG_ERROR || state == MSG_LOGINERROR
                        || state == HIGH_SCORES || state == HELP || state == ABOUT || state == MSG_LOGINSEND2FRIENDERROR) {
                    // WAP appears only when the last reply carried a URL.
                    if (serverUrl.length() > 0)
                        drawSoftKeys(g, "WAP", "OK");
                    else
                        drawSoftKeys(g, "", "OK");
                }
                if (state == MSG_ERRORCONNECT) {
                    drawSoftKeys(g, "", "EXIT");
                }
                break;
            }

            case LOAD_GIG: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.width, Platform.height);
                drawBackground(g);
                int textY = Platform.height * 50 / 100;
                menuFont.drawString(g, "COMMUNICATING", Platform.width / 2, textY, 2);
                // Progress bar whose fill grows one pixel per 8 units and wraps at the frame width
                // of barX × 2, half the screen.
                int barY = textY + menuFont.charHeight + menuFont.charHeight / 2;
                int barX = Platform.width / 4;
                g.setColor(0xff0000);
                g.fillRect(barX, barY, ((int) (animTime - stateStartTime) >> 3) % (barX * 2), 8);
                g.setColor(0x000000);
                g.drawRect(barX, barY, barX * 2, 8);
                // 7680 units is 30 seconds; if no reply has moved the state on by then, the
                // timeout page is shown.
                if ((int) (animTime - stateStartTime) > 7680)
                    setState(MSG_ERRORCONNECT, 0);
                break;
            }

            case FORCED_ADVERTISEMENT:
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.width, Platform.height);
                if (advertImage != null) {
                    int x0 = (Platform.width - advertImage.getWidth()) / 2;
                    int y0 = (Platform.height - advertImage.getHeight()) / 2;
                    advertImage.draw(g, x0, y0);
                }
                if (serverUrl.length() > 0)
                    drawSoftKeys(g, "WAP", "OK");
                else
                    drawSoftKeys(g, "", "OK");
                break;

            case LOGIN: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.width, Platform.height);
                drawBackground(g);
                int titleAreaHeight = Platform.height * 25 / 100;
                g.setColor(0xddeeff);
                g.fillRect(0, 0, Platform.width, titleAreaHeight);
                g.setColor(0x000000);
                g.drawLine(0, titleAreaHeight, Platform.width, titleAreaHeight);
                menuFont.drawString(g, "LOGON", Platform.width / 2, Platform.height * 10 / 100, 2);

                // Rows sit at 40% and 60% of the height; the selected row is tinted, orange while
                // editing and blue otherwise, and each row's y is stored for pointer tests.
                int h = Platform.height * 40 / 100;
                field1Y = h;
                if (fieldCursor == 0) {
                    if (editing)
                        g.setColor(0xffcc99);
                    else
                        g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                if (playerId.length() != 0)
                    menuFont.drawString(g, "PLAYERID: " + playerId, Platform.width / 2, h, 2);
                else
                    menuFont.drawString(g, "PLAYERID: .....", Platform.width / 2, h, 2);

                h = Platform.height * 60 / 100;
                field2Y = h;
                if (fieldCursor == 1) {
                    if (editing)
                        g.setColor(0xffcc99);
                    else
                        g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                if (passcode != -1)
                    menuFont.drawString(g, "PINCODE: " + passcode, Platform.width / 2, h, 2);
                else
                    menuFont.drawString(g, "PINCODE: .....", Platform.width / 2, h, 2);

                if (editing) {
                    drawSoftKeys(g, "ERASE", "OK");
                } else {
                    drawSoftKeys(g, "BACK", "LOGON");
                }
                break;
            }

            case REGISTER_SCR1: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.width, Platform.height);
                drawBackground(g);
                int titleAreaHeight = Platform.height * 25 / 100;
                g.setColor(0xddeeff);
                g.fillRect(0, 0, Platform.width, titleAreaHeight);
                g.setColor(0x000000);
                g.drawLine(0, titleAreaHeight, Platform.width, titleAreaHeight);
                menuFont.drawString(g, "REGISTER 1/2", Platform.width / 2, Platform.height * 10 / 100, 2);

                int h = Platform.height * 30 / 100;
                field1Y = h;
                if (fieldCursor == 0) {
                    if (editing)
                        g.setColor(0xffcc99);
                    else
                        g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                if (countryIdx != -1)
                    menuFont.drawString(g, "COUNTRY: " + countryNames[countryIdx], Platform.width / 2, h, 2);
                else
                    menuFont.drawString(g, "COUNTRY: .....", Platform.width / 2, h, 2);

                h = Platform.height * 40 / 100;
                field2Y = h;
                if (fieldCursor == 1) {
                    if (editing)
                        g.setColor(0xffcc99);
                    else
                        g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                if (countryCode != -1)
                    menuFont.drawString(g, "COUNTRYCODE: +" + countryCode, Platform.width / 2, h, 2);
                else
                    menuFont.drawString(g, "COUNTRYCODE: +...", Platform.width / 2, h, 2);

                h = Platform.height * 50 / 100;
                field3Y = h;
                if (fieldCursor == 2) {
                    if (editing)
                        g.setColor(0xffcc99);
                    else
                        g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                if (phoneNr.length() != 0)
                    menuFont.drawString(g, "TELNR: " + phoneNr, Platform.width / 2, h, 2);
                else
                    menuFont.drawString(g, "TELNR: .....", Platform.width / 2, h, 2);

                h = Platform.height * 60 / 100;
                field4Y = h;
                // Gender is toggled rather than edited, so its row never takes the editing colour.
                if (fieldCursor == 3) {
                    g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                menuFont.drawString(g, "GENDER: " + gender, Platform.width / 2, h, 2);

                // While the country row is being edited, the left soft key cycles countries
                // instead of erasing.
                if (editing && fieldCursor == 0) {
                    drawSoftKeys(g, "CHANGE", "OK");
                } else if (editing && fieldCursor != 0) {
                    drawSoftKeys(g, "ERASE", "OK");
                } else {
                    drawSoftKeys(g, "BACK", "NEXT");
                }
                break;
            }

            case REGISTER_SCR2: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.width, Platform.height);
                drawBackground(g);
                int titleAreaHeight = Platform.height * 25 / 100;
                g.setColor(0xddeeff);
                g.fillRect(0, 0, Platform.width, titleAreaHeight);
                g.setColor(0x000000);
                g.drawLine(0, titleAreaHeight, Platform.width, titleAreaHeight);
                menuFont.drawString(g, "REGISTER 2/2", Platform.width / 2, Platform.height * 10 / 100, 2);

                int h = Platform.height * 30 / 100;
                field1Y = h;
                if (fieldCursor == 0) {
                    if (editing)
                        g.setColor(0xffcc99);
                    else
                        g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                // While the name is being typed the buffer is shown, otherwise the committed
                // userName; an empty one of either shows dots.
                if (!editingText && userName.length() == 0 || editingText && getBufferText().length() == 0)
                    menuFont.drawString(g, "NAME: .....", Platform.width / 2, h, 2);
                else if (editingText)
                    menuFont.drawString(g, "NAME: " + getBufferText(), Platform.width / 2, h, 2);
                else
                    menuFont.drawString(g, "NAME: " + userName, Platform.width / 2, h, 2);

                h = Platform.height * 40 / 100;
                field2Y = h;
                if (fieldCursor == 1) {
                    if (editing)
                        g.setColor(0xffcc99);
                    else
                        g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                if (registerPasscode != -1)
                    menuFont.drawString(g, "PASSCODE: " + registerPasscode, Platform.width / 2, h, 2);
                else
                    menuFont.drawString(g, "PASSCODE: .....", Platform.width / 2, h, 2);

                h = Platform.height * 50 / 100;
                field3Y = h;
                if (fieldCursor == 2) {
                    if (editing)
                        g.setColor(0xffcc99);
                    else
                        g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                if (age != -1)
                    menuFont.drawString(g, "AGE: " + age, Platform.width / 2, h, 2);
                else
                    menuFont.drawString(g, "AGE: .....", Platform.width / 2, h, 2);

                if (editing) {
                    drawSoftKeys(g, "ERASE", "OK");
                } else {
                    drawSoftKeys(g, "BACK", "NEXT");
                }
                break;
            }

            case READY_TO_START_ONLINE: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.width, Platform.height);
                drawBackground(g);
                menuFont.drawString(g, "LOADING...", Platform.width / 2, Platform.height * 40 / 100, 2);
                // Shows one loading frame, then enters GAME.
                setState(GAME, 0);
                break;
            }

            case SUSPENDED: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.width, Platform.height);
                // Counts frames, not time, so the length of this pause depends on the frame rate.
                splashTicks++;
                if (splashTicks > 20)
                    setState(returnState, 0);
                break;
            }

            case LIST_STORED: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.width, Platform.height);
                // LIST_STORED is the in-game menu reached with the right soft key during play; it
                // clears GameState's level fields on every frame it is shown.
                GameState.levelData = null;
                GameState.levelReady = false;
                drawBackground(g);

                int h = Platform.height * 30 / 100;
                field1Y = h;
                if (fieldCursor == 0) {
                    g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                menuFont.drawString(g, "CONTINUE", Platform.width / 2, h, 2);

                h = Platform.height * 40 / 100;
                field2Y = h;
                if (fieldCursor == 1) {
                    g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                menuFont.drawString(g, "HELP", Platform.width / 2, h, 2);

                h = Platform.height * 50 / 100;
                field3Y = h;
                if (fieldCursor == 2) {
                    g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                menuFont.drawString(g, "EXIT", Platform.width / 2, h, 2);
                break;
            }

            case MSG_PAUSED:
                break;

            case SEND2FRIEND: {
                g.setColor(0xffffff);
                g.fillRect(0, 0, Platform.width, Platform.height);
                drawBackground(g);

                int titleAreaHeight = Platform.height * 25 / 100;
                g.setColor(0xddeeff);
                g.fillRect(0, 0, Platform.width, titleAreaHeight);
                g.setColor(0x000000);
                g.drawLine(0, titleAreaHeight, Platform.width, titleAreaHeight);
                menuFont.drawString(g, "SEND2FRIEND", Platform.width / 2, Platform.height * 10 / 100, 2);

                int h = Platform.height * 40 / 100;
                field1Y = h;
                if (fieldCursor == 0) {
                    if (editing)
                        g.setColor(0xffcc99);
                    else
                        g.setColor(0xbbddff);
                    g.fillRect(0, h - 4, Platform.width, menuFont.charHeight + 8);
                }
                if (friendPhoneNr.length() != 0)
                    menuFont.drawString(g, "PHONENR: " + friendPhoneNr, Platform.width / 2, h, 2);
                else
                    menuFont.drawString(g, "PHONENR: .....", Platform.width / 2, h, 2);

                if (editing) {
                    drawSoftKeys(g, "ERASE", "OK");
                } else {
                    drawSoftKeys(g, "BACK", "SEND");
                }
                break;
            }
        }

        // Checked after drawing, so the last frame is still painted before -1 is returned.
        if (exitRequested)
            return -1;

        return 0;
    }

    /**
     * Walks up from the last rank while the score is strictly greater, moving each passed entry
     * down one place, so the old tenth score drops out and a tie never enters. With the default
     * table 100 to 10 and a score of 95, ranks 10 to 2 shift and the table becomes 100, 95, 90,
     * ..., 20, returning true.
     */
    private boolean insertHiscore(int score) {
        boolean ret = false;
        for (int i = 9; i >= 0; i--) {
            if (score > hiscores[i]) {
                // shift the lower entry down one place
                if (i < 9)
                    hiscores[i + 1] = hiscores[i];
                hiscores[i] = score;
                ret = true;
            } else {
                break;
            }
        }
        return ret;
    }

    /**
     * Paints a grey bar from 4 pixels above softKeyBarY to the bottom with a rule on top, then the
     * left label at x 8 and the right label near the right edge; an empty label leaves that side
     * blank.
     */
    private void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
        int h = softKeyBarY;
        int w = Platform.width;
        g.setColor(0xdddddd);
        g.fillRect(0, h - 4, w, Platform.height - h + 4);
        g.setColor(0x000000);
        g.drawLine(0, h - 4, w, h - 4);
        menuFont.drawString(g, leftLabel, 8, h, 0);
        menuFont.drawString(g, rightLabel, w - 8, h, 8);
    }

    /**
     * Builds two closed rings of 32 points and hands them to GameState.draw as one 64-point shape.
     * Each point is sin × radius, so pixel radii come out scaled by 256, offset by width << 8 and
     * height << 8 in the same units; i × step covers 0 to 248, one full turn, and adding 64 gives
     * the cosine.
     */
    public final void drawBackground(Graphics g) {
        int[] wavePointsX = new int[64];
        int[] wavePointsY = new int[64];
        int[] prevPoint = new int[64];
        int[] nextPoint = new int[64];
        GameState waves = new GameState(64);

        int step = 8;
        // The amplitude and the two phases run at 1/8, 1/16 and 1/32 of animTime, so each part of
        // the pattern moves at its own speed.
        waveAmplitude = sin((int) (animTime >> 3));
        int t = (int) (animTime >> 4);
        int q = (int) (animTime >> 5);

        for (int i = 0; i < 32; i++) {
            int px = sin(i * step + t);
            int py = sin(i * step + t + 64);
            // Outer ring radius is a third of the height plus a sixteenth of a sine value; i × 32
            // spans four turns over the ring, giving four bumps.
            int r = (Platform.height / 3) + (sin(i * step * 4 + q) >> 4);
            wavePointsX[i] = px * r;
            wavePointsY[i] = py * r;
            wavePointsX[i] += Platform.width << 8;
            wavePointsY[i] += Platform.height << 8;

            // Neighbour links wrap around, so point 0 follows 31 and each ring closes on itself.
            prevPoint[i] = (i - 1 + 32) % 32;
            nextPoint[i] = (i + 1) % 32;
        }

        for (int i = 0; i < 32; i++) {
            int px = sin(i * step + t);
            int py = sin(i * step + t + 64);
            // Inner ring radius is a fifth of the height plus a ripple multiplied by waveAmplitude
            // / 256, so the ripple swells and vanishes over time.
            int r = ((((sin(i * step * 4 + t) >> 4) * waveAmplitude) >> 8) + (Platform.height / 5));
            wavePointsX[i + 32] = px * r;
            wavePointsY[i + 32] = py * r;
            wavePointsX[i + 32] += Platform.width << 8;
            wavePointsY[i + 32] += Platform.height << 8;

            // Inner-ring links are offset by 32, so point 32's neighbours are 63 and 33 and the
            // two rings never join.
            prevPoint[i + 32] = 32 + ((i - 1 + 32) % 32);
            nextPoint[i + 32] = 32 + ((i + 1) % 32);
        }

        waves.draw(g, wavePointsX.length, wavePointsX, wavePointsY, prevPoint, nextPoint, 0, 0, Platform.width << 8,
                Platform.height << 8, 0xddeeff, 0xffffff, 0x000000);
    }

    /**
     * Writes up to len chars of s as single bytes, keeping each char's low 8 bits, and fills the
     * rest of the field with zeros.
     */
    private void writeString(byte[] a, int offset, String s, int len) {
        int i = 0;
        while (i < len) {
            if (i < s.length()) {
                a[offset + i] = (byte) s.charAt(i);
            } else {
                a[offset + i] = 0;
            }
            i++;
        }
        a[offset + i + (len - 1)] = 0;
    }

    /**
     * Rebuilds a string from len bytes, skipping zero bytes anywhere in the field rather than
     * stopping at the first; a negative byte becomes a char above 0xFF through sign extension.
     */
    private String readString(byte[] a, int offset, int len) {
        String s = "";
        for (int x = 0; x < len; x++) {
            byte c = a[offset + x];
            if (c != 0)
                s = s + (char) c;
        }
        return s;
    }

    /**
     * Stores four bytes, least significant first, each biased by −128 so 0..255 maps to −128..127;
     * e.g. 300 (0x012C) becomes −84, −127, −128, −128.
     */
    private void writeInt(byte[] a, int offset, int i) {
        for (int x = 0; x < 4; x++) {
            a[offset + x] = (byte) ((i & 0xff) - 128);
            i >>= 8;
        }
    }

    /**
     * Undoes writeInt, reading from the fourth byte back to the first and adding 128 to each: −84,
     * −127, −128, −128 gives 0, 0, 1, then 256 + 44 = 300. −1 round-trips, since all four bytes
     * are 127 and the result overflows to −1.
     */
    private int readInt(byte[] a, int offset) {
        int i = 0;
        for (int x = 0; x < 4; x++) {
            i = (i << 8) + (a[offset + (3 - x)] + 128);
        }
        return i;
    }

    /**
     * Sets defaults first so a missing record leaves a fresh state: no player id, passcode −1,
     * levelLoadFlag 1 and the seeded table. The record is read in the layout saveSettings writes:
     * 18 bytes of id, four ints, then ten scores, 74 bytes in all.
     */
    private void loadSettings() {
        playerId = "";
        passcode = -1;
        launchCount = 0;
        totalPlayTime = 0;
        levelLoadFlag = 1;
        hiscores = new int[10];
        for (int i = 0; i < 10; i++) {
            hiscores[i] = 10 * (10 - i);
        }
        byte[] data = Assets.Storage.loadBytes("settings");
        if (data == null) {
            return;
        }
        int offset = 0;
        playerId = readString(data, offset, 18);
        offset += 18;
        passcode = readInt(data, offset);
        offset += 4;
        launchCount = readInt(data, offset);
        offset += 4;
        totalPlayTime = readInt(data, offset);
        offset += 4;
        levelLoadFlag = readInt(data, offset);
        offset += 4;
        for (int i = 0; i < 10; i++) {
            hiscores[i] = readInt(data, offset);
            offset += 4;
        }
    }

    private void saveSettings() {
        // The field order here has to match loadSettings exactly; the 78-byte array is larger than
        // the 74 bytes the fields occupy.
        byte[] data = new byte[78];
        int offset = 0;
        writeString(data, offset, playerId, 18);
        offset += 18;
        writeInt(data, offset, passcode);
        offset += 4;
        writeInt(data, offset, launchCount);
        offset += 4;
        writeInt(data, offset, totalPlayTime);
        offset += 4;
        writeInt(data, offset, levelLoadFlag);
        offset += 4;
        for (int i = 0; i < 10; i++) {
            writeInt(data, offset, hiscores[i]);
            offset += 4;
        }
        Assets.Storage.saveBytes("settings", data);
    }

    /**
     * Acts on menuIndex, whose values follow menuItems. PLAY starts a game directly during the
     * first three launches or with an online session; after that a stored player id that was not
     * rejected leads to LOGIN, and otherwise the registration offer is shown.
     */
    public final void activateMenuItem() {
        switch (menuIndex) {
            case 0: // PLAY
                if (launchCount < 3) {
                    setState(READY_TO_START_ONLINE, 0);
                } else if (onlineEnabled) {
                    setState(READY_TO_START_ONLINE, 0);
                } else {
                    if (playerId.length() != 0 && !serverRejected) {
                        setState(LOGIN, 0);
                    } else {
                        setState(OFFER_NEW_GIG, 0);
                    }
                }
                break;

            case 1: // HISCORES
                setState(HIGH_SCORES, 0);
                break;

            case 2: // SEND2FRIEND
                setState(MSG_SEND2FRIEND, 0);
                break;

            case 3: // HELP
                setState(HELP, 0);
                break;

            case 4: // ABOUT
                setState(ABOUT, 0);
                break;

            case 5: // EXIT
                exitRequested = true;
                break;
        }
    }

    /**
     * Handles a bitmask of pressed keys for the current state. In the uses below, 1 confirms, 2
     * and 4 step back and forward, 8 and 0x10 move back and forward through rows or scroll, 0x20
     * and 0x40 are the left and right soft keys, 0x200 to 0x40000 are digit keys 0 to 9, and
     * 0x100000 means Platform.keyChar holds a typed character.
     */
    public final void keyPressed(int keys) {
        int i;
        switch (state) {
            default:
                break;

            case MAIN: {
                if ((keys & 2) == 2) {
                    menuIndex--;
                    // Index 2, SEND2FRIEND, is stepped over while offline in both directions; e.g.
                    // going back from HELP (3) lands on HISCORES (1).
                    if (menuIndex == 2 && onlineEnabled == false)
                        menuIndex--;
                    if (menuIndex < 0)
                        menuIndex = menuItems.length - 1;
                }
                if ((keys & 4) == 4) {
                    menuIndex++;
                    if (menuIndex == 2 && onlineEnabled == false)
                        menuIndex++;
                    if (menuIndex >= menuItems.length)
                        menuIndex = 0;
                }
                if ((keys & 1) == 1) {
                    activateMenuItem();
                }
                break;
            }

            case GAME: {
                // The right soft key pauses into LIST_STORED; every other key goes to the board.
                if ((keys & 0x40) == 0x40) {
                    setState(LIST_STORED, 0);
                    break;
                }
                if (gameSession != null)
                    gameSession.onKeyPressed(keys);
                break;
            }

            case HIGH_SCORES: {
                handleScroll(keys);
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    setState(MAIN, 0);
                }
                break;
            }

            case ABOUT:
            case HELP: {
                handleScroll(keys);
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    // Opened from the in-game menu, the page returns there because the board is
                    // still held.
                    if (gameSession != null)
                        setState(LIST_STORED, 0);
                    else
                        setState(MAIN, 0);
                }
                break;
            }

            case PLEASE_LOGIN: {
                handleScroll(keys);
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    continueLogon();
                }
                if ((keys & 0x20) == 0x20) {
                    setState(MAIN, 0);
                }
                break;
            }

            case FORCED_ADVERTISEMENT: {
                // Confirming returns to the state chosen when the advert detour started; the left
                // soft key opens the reply's URL and requests exit.
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    setState(returnState, 0);
                }
                if ((keys & 0x20) == 0x20 && serverUrl.length() != 0) {
                    openServerUrl();
                    exitRequested = true;
                }
                break;
            }

            case OFFER_NEW_GIG: {
                handleScroll(keys);
                // Yes starts registration; No goes to LOGIN for an existing account.
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    setState(REGISTER_SCR1, 0);
                }
                if ((keys & 0x20) == 0x20) {
                    setState(LOGIN, 0);
                }
                break;
            }

            case LOGIN: {
                if (!editing) {
                    if ((keys & 8) == 8 || (keys & 0x10) == 0x10) {
                        // With only two rows, XOR toggles the cursor between 0 and 1.
                        fieldCursor ^= 1;
                    }
                    if ((keys & 0x40) == 0x40) {
                        // A player id shorter than seven digits is refused before any request is
                        // sent.
                        if (playerId.length() < 7) {
                            returnState = LOGIN;
                            validationText = "YOU HAVE TO SPECIFY A VALID USERID. ^^IF YOU DON'T HAVE A USERID/PASSCODE YET YOU HAVE TO REGISTER FIRST ^^YOU CAN REGISTER THROUGH THIS GAME OR VIA THE WEB AT WWW.PLAYHUB.EXAMPLE";
                            setState(MSG_VALIDATIONERROR, 0);
                            break;
                        }
                        requestLogin();
                        break;
                    }
                    if ((keys & 0x20) == 0x20) {
                        setState(MAIN, 0);
                    }
                } else {
                    i = -1;
                    // A match needs exactly one digit bit; with several set no case matches and
                    // the press is ignored, unless a typed digit character supplies the value
                    // below.
                    switch (keys & 0x7fe00) {
                        case 0x200:
                            i = 0;
                            break;
                        case 0x400:
                            i = 1;
                            break;
                        case 0x800:
                            i = 2;
                            break;
                        case 0x1000:
                            i = 3;
                            break;
                        case 0x2000:
                            i = 4;
                            break;
                        case 0x4000:
                            i = 5;
                            break;
                        case 0x8000:
                            i = 6;
                            break;
                        case 0x10000:
                            i = 7;
                            break;
                        case 0x20000:
                            i = 8;
                            break;
                        case 0x40000:
                            i = 9;
                            break;
                    }
                    if ((keys & 0x100000) == 0x100000) {
                        if (Platform.keyChar >= '0' && Platform.keyChar <= '9') {
                            i = Platform.keyChar - '0';
                        }
                    }
                    if (i != -1) {
                        if (fieldCursor == 0) {
                            if (playerId.length() < 14) {
                                playerId += Integer.toString(i);
                            }
                        } else if (passcode <= 9999) {
                            passcode *= 10;
                            passcode += i;
                        }
                    }
                    // The left soft key while editing removes the last digit of the selected row.
                    if ((keys & 0x20) == 0x20 && editing) {
                        if (fieldCursor == 0) {
                            if (playerId.length() > 0)
                                playerId = playerId.substring(0, playerId.length() - 1);
                        }
                        if (fieldCursor == 1) {
                            passcode /= 10;
                        }
                    }
                }
                // Fire starts editing and the right soft key ends it; starting to edit the pincode
                // clears it to 0 so the typed digits replace the old code.
                if (!editing && (keys & 1) == 1 || editing && (keys & 0x40) == 0x40) {
                    if (editing) {
                        editing = false;
                    } else {
                        if (fieldCursor == 1)
                            passcode = 0;
                        editing = true;
                    }
                }
                break;
            }

            case REGISTER_SCR1: {
                if (!editing) {
                    if ((keys & 8) == 8) {
                        if (fieldCursor > 0)
                            fieldCursor--;
                    }
                    if ((keys & 0x10) == 0x10) {
                        if (fieldCursor < 3)
                            fieldCursor++;
                    }
                    if ((keys & 0x40) == 0x40) {
                        // Checks run in the order phone length, country, then code; each failure
                        // sets returnState so the message comes back to this form.
                        if (phoneNr.length() < 7) {
                            returnState = REGISTER_SCR1;
                            validationText = "THE PHONE NR YOU SPECIFIED IS NOT CORRECT. ^^PLEASE SPECIFY A CORRECT NUMBER, OTHERWISE YOU WILL NOT BE ABLE TO GET YOUR REGISTRATION CODE VIA SMS";
                            setState(MSG_VALIDATIONERROR, 0);
                            break;
                        }
                        if (countryIdx == -1) {
                            returnState = REGISTER_SCR1;
                            validationText = "YOU DIDN'T SPECIFY A COUNTRY. ^^PLEASE SPECIFY A CORRECT COUNTRY, IF YOUR COUNTRY IS NOT LISTED SPECIFY: OTHER";
                            setState(MSG_VALIDATIONERROR, 0);
                            break;
                        }
                        // A code of 0, which OTHER leaves, counts as unset.
                        if (countryCode == 0 || countryCode == -1) {
                            returnState = REGISTER_SCR1;
                            validationText = "YOU DIDN'T SPECIFY A VALID COUNTRYCODE. ^^PLEASE SPECIFY A CORRECT COUNTRYCODE, OTHERWISE YOU WILL NOT BE ABLE TO GET YOUR REGISTRATION CODE VIA SMS";
                            setState(MSG_VALIDATIONERROR, 0);
                            break;
                        }
                        setState(REGISTER_SCR2, 0);
                    }
                    if ((keys & 0x20) == 0x20) {
                        setState(MAIN, 0);
                    }
                } else {
                    i = -1;
                    switch (keys & 0x7fe00) {
                        case 0x200:
                            i = 0;
                            break;
                        case 0x400:
                            i = 1;
                            break;
                        case 0x800:
                            i = 2;
                            break;
                        case 0x1000:
                            i = 3;
                            break;
                        case 0x2000:
                            i = 4;
                            break;
                        case 0x4000:
                            i = 5;
                            break;
                        case 0x8000:
                            i = 6;
                            break;
                        case 0x10000:
                            i = 7;
                            break;
                        case 0x20000:
                            i = 8;
                            break;
                        case 0x40000:
                            i = 9;
                            break;
                    }
                    if ((keys & 0x100000) == 0x100000) {
                        if (Platform.keyChar >= '0' && Platform.keyChar <= '9') {
                            i = Platform.keyChar - '0';
                        }
                    }
                    if (i != -1) {
                        if (fieldCursor == 2) {
                            if (phoneNr.length() < 14) {
                                phoneNr += Integer.toString(i);
                            }
                        }
                        if (fieldCursor == 1) {
                            // Below 100 allows three digits, e.g. 44 then a 4 gives 444, after
                            // which digits are ignored.
                            if (countryCode < 100) {
                                countryCode *= 10;
                                countryCode += i;
                            }
                        }
                    }
                    // On the country row the step keys cycle through countryNames with wraparound.
                    if (fieldCursor == 0) {
                        if ((keys & 4) == 4) {
                            countryIdx++;
                            if (countryIdx >= countryNames.length)
                                countryIdx = 0;
                        }
                        if ((keys & 2) == 2) {
                            countryIdx--;
                            if (countryIdx < 0)
                                countryIdx = countryNames.length - 1;
                        }
                    }
                    if ((keys & 0x20) == 0x20 && editing) {
                        if (fieldCursor == 0) {
                            countryIdx++;
                            if (countryIdx >= countryNames.length)
                                countryIdx = 0;
                        }
                        if (fieldCursor == 1) {
                            countryCode /= 10;
                        }
                        if (fieldCursor == 2) {
                            if (phoneNr.length() > 0)
                                phoneNr = phoneNr.substring(0, phoneNr.length() - 1);
                        }
                    }
                }
                if (!editing && (keys & 1) == 1 || editing && (keys & 0x40) == 0x40) {
                    if (editing) {
                        editing = false;
                        // Committing an empty code restores −1. Committing the country row fills
                        // the code from countryCodes and jumps to the phone row, while OTHER at
                        // index 0 jumps to the code row for manual entry.
                        if (fieldCursor == 1 && countryCode == 0)
                            countryCode = -1;
                        if (fieldCursor == 0) {
                            if (countryIdx == 0)
                                fieldCursor = 1;
                            else {
                                countryCode = countryCodes[countryIdx];
                                fieldCursor = 2;
                            }
                        }
                    } else {
                        switch (fieldCursor) {
                            case 0:
                                // Country editing starts at index 1 when none was chosen yet.
                                if (countryIdx == -1)
                                    countryIdx = 1;
                                editing = true;
                                break;
                            case 1:
                                countryCode = 0;
                                editing = true;
                                break;
                            case 2:
                                phoneNr = "";
                                editing = true;
                                break;
                            case 3:
                                if (gender.charAt(0) == 'M') {
                                    gender = "F";
                                } else {
                                    gender = "M";
                                }
                                break;
                        }
                    }
                }
                break;
            }

            case REGISTER_SCR2: {
                // While the name is being typed every key goes to the multi-tap editor, and only
                // the right soft key commits the buffer to userName.
                if (editingText) {
                    handleTextInput(keys);
                    if ((keys & 0x40) == 0x40) {
                        userName = getBufferText();
                        editingText = false;
                        editing = false;
                    }
                    break;
                }
                if (!editing) {
                    if ((keys & 8) == 8) {
                        if (fieldCursor > 0)
                            fieldCursor--;
                    }
                    if ((keys & 0x10) == 0x10) {
                        if (fieldCursor < 2)
                            fieldCursor++;
                    }
                    if ((keys & 0x40) == 0x40) {
                        // Checks run in the order name of at least three characters, age of at
                        // least 16, then passcode set, before registration is requested.
                        if (userName.length() < 3) {
                            returnState = REGISTER_SCR2;
                            validationText = "THE USERNAME SHOULD BE AT LEAST 3 CHARACTERS LONG. ^^PLEASE SPECIFY A CORRECT USERNAME";
                            setState(MSG_VALIDATIONERROR, 0);
                            break;
                        }
                        if (age < 16) {
                            returnState = REGISTER_SCR2;
                            validationText = "YOU ARE TOO YOUNG TO PLAY AND BE ELIGIBLE FOR PRICES. ^^PLEASE SPECIFY A CORRECT USERNAME";
                            setState(MSG_VALIDATIONERROR, 0);
                            break;
                        }
                        if (registerPasscode == -1) {
                            returnState = REGISTER_SCR2;
                            validationText = "YOU HAVE NOT SPECIFIED AN INVALID PASSCODE ^^A PASSCODE IS NECESSARY TO PROTECT YOUR ACCOUNT FROM OTHERS ^^PLEASE SPECIFY A PASSCODE WHICH YOU CAN EASILY REMEMBER";
                            setState(MSG_VALIDATIONERROR, 0);
                            break;
                        }
                        requestRegister();
                    }
                    if ((keys & 0x20) == 0x20) {
                        setState(REGISTER_SCR1, 0);
                    }
                } else {
                    i = -1;
                    switch (keys & 0x7fe00) {
                        case 0x200:
                            i = 0;
                            break;
                        case 0x400:
                            i = 1;
                            break;
                        case 0x800:
                            i = 2;
                            break;
                        case 0x1000:
                            i = 3;
                            break;
                        case 0x2000:
                            i = 4;
                            break;
                        case 0x4000:
                            i = 5;
                            break;
                        case 0x8000:
                            i = 6;
                            break;
                        case 0x10000:
                            i = 7;
                            break;
                        case 0x20000:
                            i = 8;
                            break;
                        case 0x40000:
                            i = 9;
                            break;
                    }
                    if ((keys & 0x100000) == 0x100000) {
                        if (Platform.keyChar >= '0' && Platform.keyChar <= '9') {
                            i = Platform.keyChar - '0';
                        }
                    }
                    if (i != -1) {
                        if (fieldCursor == 0) {
                            if (phoneNr.length() < 14) {
                                phoneNr += Integer.toString(i);
                            }
                        }
                        if (fieldCursor == 1) {
                            if (registerPasscode <= 9999) {
                                registerPasscode *= 10;
                                registerPasscode += i;
                            }
                        }
                        if (fieldCursor == 2) {
                            // At most two digits: 9 × 10 + 9 = 99.
                            if (age <= 9) {
                                age *= 10;
                                age += i;
                            }
                        }
                    }
                    if ((keys & 0x20) == 0x20 && editing) {
                        if (fieldCursor == 0) {
                            if (phoneNr.length() > 0)
                                phoneNr = phoneNr.substring(0, phoneNr.length() - 1);
                        }
                        if (fieldCursor == 1) {
                            registerPasscode /= 10;
                        }
                        if (fieldCursor == 2) {
                            age /= 10;
                        }
                    }
                }
                if (!editing && (keys & 1) == 1 || editing && (keys & 0x40) == 0x40) {
                    if (editing) {
                        editing = false;
                    } else {
                        switch (fieldCursor) {
                            case 0:
                                // Name editing uses a ten-slot buffer seeded with the current
                                // name.
                                textBufferSize = 10;
                                setTextBuffer(userName);
                                editingText = true;
                                editing = true;
                                break;
                            case 1:
                                registerPasscode = 0;
                                editing = true;
                                break;
                            case 2:
                                age = 0;
                                editing = true;
                                break;
                        }
                    }
                }
                break;
            }

            case MSG_VALIDATIONERROR: {
                handleScroll(keys);
                // Fire or the left soft key returns to the form that failed.
                if ((keys & 1) == 1 || (keys & 0x20) == 0x20) {
                    setState(returnState, 0);
                }
                break;
            }

            case MSG_ERROR: {
                handleScroll(keys);
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    // Success here means registration went through, so the player goes on to
                    // LOGIN; failures return to MAIN.
                    if (!requestFailed && serverErrorCode == 0)
                        setState(LOGIN, 0);
                    else
                        setState(MAIN, 0);
                }
                break;
            }

            case MSG_NEWUSER: {
                handleScroll(keys);
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    // A successful logon turns online play on and starts a game.
                    if (!requestFailed && serverErrorCode == 0) {
                        onlineEnabled = true;
                        setState(READY_TO_START_ONLINE, 0);
                    } else {
                        setState(MAIN, 0);
                    }
                }
                // The WAP soft key opens the reply's URL and requests exit.
                if ((keys & 0x20) == 0x20 && serverUrl.length() != 0) {
                    openServerUrl();
                    exitRequested = true;
                }
                break;
            }

            case MSG_LOGINERROR:
            case MSG_LOGINSEND2FRIENDERROR: {
                handleScroll(keys);
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    setState(MAIN, 0);
                }
                if ((keys & 0x20) == 0x20 && serverUrl.length() != 0) {
                    openServerUrl();
                    exitRequested = true;
                }
                break;
            }

            case MSG_NEWHISCORE: {
                handleScroll(keys);
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    // Uploads the score kept when the game ended; the reply leads to
                    // MSG_LOGINERROR.
                    submitScore(pendingScore, elapsedSeconds, pendingLevel);
                }
                if ((keys & 0x20) == 0x20) {
                    setState(MAIN, 0);
                }
                break;
            }

            case MSG_ERRORCONNECT: {
                handleScroll(keys);
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    // The timeout page offers only exit.
                    exitRequested = true;
                }
                break;
            }

            case LIST_STORED: {
                if ((keys & 8) == 8) {
                    if (fieldCursor > 0)
                        fieldCursor--;
                }
                if ((keys & 0x10) == 0x10) {
                    if (fieldCursor < 2)
                        fieldCursor++;
                }
                if ((keys & 1) == 1) {
                    switch (fieldCursor) {
                        case 0:
                            // Assigning state directly resumes the paused board without running
                            // GAME's entry actions.
                            state = GAME;
                            break;
                        case 1:
                            setState(HELP, 0);
                            break;
                        case 2:
                            gameSession = null;
                            setState(MAIN, 0);
                            break;
                    }
                }
                break;
            }

            case MSG_LOADLEVEL: {
                handleScroll(keys);
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    // Confirming sends the finished level's figures; cancelling drops the board.
                    submitLevelScore(gameSession.score, gameSession.score - gameSession.moves, elapsedSeconds,
                            gameSession.bonusLevels);
                }
                if ((keys & 0x20) == 0x20) {
                    gameSession = null;
                    setState(MAIN, 0);
                }
                break;
            }

            case MSG_LOADLEVELERROR: {
                handleScroll(keys);
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    // A successful upload continues with the level code from the reply.
                    if (!requestFailed && serverErrorCode == 0)
                        setState(LOAD_NEXT_LEVEL, 0);
                    else
                        setState(MAIN, 0);
                }
                if ((keys & 0x20) == 0x20 && serverUrl.length() != 0) {
                    openServerUrl();
                    exitRequested = true;
                }
                break;
            }

            case MSG_SEND2FRIEND: {
                handleScroll(keys);
                if ((keys & 1) == 1 || (keys & 0x40) == 0x40) {
                    setState(SEND2FRIEND, 0);
                }
                if ((keys & 0x20) == 0x20) {
                    gameSession = null;
                    setState(MAIN, 0);
                }
                break;
            }

            case SEND2FRIEND: {
                if (!editing) {
                    if ((keys & 0x40) == 0x40) {
                        // At least seven digits are required before the send request.
                        if (friendPhoneNr.length() < 7) {
                            returnState = SEND2FRIEND;
                            validationText = "YOU HAVE TO SPECIFY A VALID PHONENR.";
                            setState(MSG_VALIDATIONERROR, 0);
                            break;
                        }
                        requestSend2Friend();
                        break;
                    }
                    if ((keys & 0x20) == 0x20) {
                        setState(MAIN, 0);
                    }
                } else {
                    i = -1;
                    switch (keys & 0x7fe00) {
                        case 0x200:
                            i = 0;
                            break;
                        case 0x400:
                            i = 1;
                            break;
                        case 0x800:
                            i = 2;
                            break;
                        case 0x1000:
                            i = 3;
                            break;
                        case 0x2000:
                            i = 4;
                            break;
                        case 0x4000:
                            i = 5;
                            break;
                        case 0x8000:
                            i = 6;
                            break;
                        case 0x10000:
                            i = 7;
                            break;
                        case 0x20000:
                            i = 8;
                            break;
                        case 0x40000:
                            i = 9;
                            break;
                    }
                    if ((keys & 0x100000) == 0x100000) {
                        if (Platform.keyChar >= '0' && Platform.keyChar <= '9') {
                            i = Platform.keyChar - '0';
                        }
                    }
                    if (i != -1) {
                        if (friendPhoneNr.length() < 14) {
                            friendPhoneNr += Integer.toString(i);
                        }
                    }
                    if ((keys & 0x20) == 0x20 && editing) {
                        if (fieldCursor == 0) {
                            if (friendPhoneNr.length() > 0)
                                friendPhoneNr = friendPhoneNr.substring(0, friendPhoneNr.length() - 1);
                        }
                    }
                }
                if (!editing && (keys & 1) == 1 || editing && (keys & 0x40) == 0x40) {
                    if (editing) {
                        editing = false;
                    } else {
                        editing = true;
                    }
                }
                break;
            }
        }
    }

    /**
     * Hands serverUrl to MIDlet.platformRequest; a failure is only printed.
     */
    private void openServerUrl() {
        try {
            Platform.midlet.platformRequest(serverUrl);
        } catch (Exception e) {
            System.out.println("Cannot open " + serverUrl + ": " + e);
        }
    }

    /**
     * Steps the target by 10240, 40 pixels, per press. The lower limit is 0 and the upper lets the
     * page scroll two lines past its end: (page height − pageViewHeight + 2 × charHeight) × 256,
     * floored at 0.
     */
    private void handleScroll(int keys) {
        if ((keys & 8) == 8) {
            scrollTarget -= 1024 * 10;
            if (scrollTarget < 0) {
                scrollTarget = 0;
            }
        }

        if ((keys & 0x10) == 0x10) {
            scrollTarget += 1024 * 10;
            int maxScroll = ((textPage.getHeight() - pageViewHeight) << 8) + (menuFont.charHeight * 2 << 8);
            if (maxScroll < 0)
                maxScroll = 0;
            if (scrollTarget > maxScroll)
                scrollTarget = maxScroll;
        }
    }

    /**
     * Multi-tap editor over textBuffer. A typed character goes upper-cased into the next slot;
     * erase clears the current slot and steps back; a digit key pressed again within 204 units,
     * about 0.8 s, cycles the letter in place, otherwise a new slot is taken. The cursor never
     * passes the last slot, so input there overwrites it.
     */
    private final void handleTextInput(int keys) {
        int i = 0;
        if (!editingText)
            return;
        if (textBuffer == null)
            return;
        // a pause between presses starts a new character
        if (animTime - lastKeyTime > 204L)
            lastKeyIndex = -1;
        if ((keys & 0x100000) == 0x100000) {
            lastKeyIndex = -1;
            if (cursorPos < textBuffer.length - 1)
                cursorPos++;
            textBuffer[cursorPos] = Character.toUpperCase(Platform.keyChar);
            lastKeyTime = (int) animTime;
            return;
        }
        if ((keys & 0x20) == 0x20 || (keys & 0x80000) == 0x80000) {
            lastKeyIndex = -1;
            if (cursorPos >= 0) {
                textBuffer[cursorPos] = 0;
                cursorPos--;
                return;
            }
        }
        if (keys >= 0x200 && keys <= 0x40000) {
            // Drops the low nine bits and counts trailing zeros to get the key index, e.g. 0x800
            // becomes 4 after the division and then index 2.
            keys /= 1 << 9;
            for (int n = 0; n < 10 && (keys & 1) == 0; n++) {
                keys >>= 1;
                i++;
            }
            // Same key as last time: step through its letters with wraparound, e.g. key 7 runs P,
            // Q, R, S, 7, P.
            if (i == lastKeyIndex) {
                charCycleIndex++;
                if (charCycleIndex >= keyLetters[lastKeyIndex].length())
                    charCycleIndex = 0;
                lastKeyTime = (int) animTime;
                textBuffer[cursorPos] = keyLetters[lastKeyIndex].charAt(charCycleIndex);
            } else {
                charCycleIndex = 0;
                lastKeyIndex = i;
                if (cursorPos < textBuffer.length - 1)
                    cursorPos++;
                textBuffer[cursorPos] = keyLetters[lastKeyIndex].charAt(charCycleIndex);
                lastKeyTime = (int) animTime;
            }
            return;
        }
    }

    /**
     * Allocates a fresh buffer of textBufferSize, copies s and leaves cursorPos on its last
     * character so the next new key appends; resetting lastKeyIndex stops a multi-tap run from
     * continuing across the call.
     */
    private void setTextBuffer(String s) {
        textBuffer = new char[textBufferSize];
        for (int x = 0; x < s.length(); x++) {
            if (x >= textBuffer.length) {
                textBuffer[textBuffer.length - 1] = 0;
                break;
            }
            textBuffer[x] = s.charAt(x);
        }
        lastKeyIndex = -1;
        cursorPos = s.length() - 1;
    }

    /**
     * Returns the characters before the first 0, or the whole buffer when there is none.
     */
    private String getBufferText() {
        for (int x = 0; x < textBuffer.length; x++) {
            if (textBuffer[x] == 0) {
                return new String(textBuffer, 0, x);
            }
        }
        return new String(textBuffer);
    }

    /**
     * Only GAME uses releases, passing them to the board.
     */
    public final void keyReleased(int keys) {
        switch (state) {
            case GAME:
                if (gameSession != null)
                    gameSession.onKeyReleased(keys);
                break;
        }
    }

    /**
     * Any point below softKeyBarY counts as a soft key: the left half is key 0 and the right half
     * key 1.
     */
    public final boolean isSoftKeyPressed(int softKey, int x, int y) {
        if (y > softKeyBarY) {
            if (x < Platform.width / 2) {
                return softKey == 0;
            }
            return softKey == 1;
        }
        return false;
    }

    /**
     * Soft-key taps become the 0x20 and 0x40 key bits and go through keyPressed, so touch and keys
     * share one logic. On forms, the first tap on a row selects it and a second tap on the
     * selected row starts editing, as fire would.
     */
    public final void pointerPressed(int x, int y) {
        if (isSoftKeyPressed(0, x, y)) {
            keyPressed(0x20);
            return;
        }
        if (isSoftKeyPressed(1, x, y)) {
            keyPressed(0x40);
            return;
        }
        switch (state) {
            case MAIN:
                if (y < softKeyBarY) {
                    // A tap on the selected label activates it; a tap elsewhere above the bar
                    // steps the menu back on the left half and forward on the right.
                    if (y >= selectedItemY && y <= selectedItemY + menuFont.charHeight && x >= (Platform.width - selectedItemWidth) / 2 && x <= (Platform.width + selectedItemWidth) / 2) {
                        activateMenuItem();
                        break;
                    }
                    if (x < Platform.width / 2) {
                        menuIndex--;
                        if (menuIndex == 2 && onlineEnabled == false)
                            menuIndex--;
                        if (menuIndex < 0)
                            menuIndex = menuItems.length - 1;
                    } else {
                        menuIndex++;
                        if (menuIndex == 2 && onlineEnabled == false)
                            menuIndex++;
                        if (menuIndex >= menuItems.length)
                            menuIndex = 0;
                    }
                }
                break;

            case GAME:
                if (gameSession != null)
                    gameSession.onPointerPressed(x, y);
                break;

            case HIGH_SCORES:
            case ABOUT:
            case HELP:
            case PLEASE_LOGIN:
            case OFFER_NEW_GIG:
            case MSG_VALIDATIONERROR:
            case MSG_ERROR:
            case MSG_NEWUSER:
            case MSG_LOGINERROR:
            case MSG_NEWHISCORE:
            case MSG_ERRORCONNECT:
            case MSG_LOADLEVELERROR:
            case MSG_SEND2FRIEND:
            case MSG_LOGINSEND2FRIENDERROR:
                // A tap on a text page starts a drag that scrolls it.
                beginDrag(x, y);
                break;

            case LOGIN:
                if (y < softKeyBarY) {
                    // Rows are tested against the positions stored by the last LOGIN frame;
                    // starting to edit the pincode clears it to 0, as with fire.
                    if (y > field1Y && y < field1Y + menuFont.charHeight && !editing) {
                        if (fieldCursor == 0) {
                            editing = true;
                        } else {
                            fieldCursor = 0;
                        }
                    }
                    if (y > field2Y && y < field2Y + menuFont.charHeight && !editing) {
                        if (fieldCursor == 1) {
                            passcode = 0;
                            editing = true;
                        } else {
                            fieldCursor = 1;
                        }
                    }
                }
                break;

            case REGISTER_SCR1:
                if (y < softKeyBarY) {
                    if (y > field1Y && y < field1Y + menuFont.charHeight && !editing) {
                        if (fieldCursor == 0) {
                            if (countryIdx == -1)
                                countryIdx = 1;
                            editing = true;
                        } else {
                            fieldCursor = 0;
                        }
                    }
                    if (y > field2Y && y < field2Y + menuFont.charHeight && !editing) {
                        if (fieldCursor == 1) {
                            countryCode = 0;
                            editing = true;
                        } else {
                            fieldCursor = 1;
                        }
                    }
                    if (y > field3Y && y < field3Y + menuFont.charHeight && !editing) {
                        if (fieldCursor == 2) {
                            phoneNr = "";
                            editing = true;
                        } else {
                            fieldCursor = 2;
                        }
                    }
                    // Tapping the selected gender row toggles it.
                    if (y > field4Y && y < field4Y + menuFont.charHeight && !editing) {
                        if (fieldCursor == 3) {
                            if (gender.charAt(0) == 'M') {
                                gender = "F";
                            } else {
                                gender = "M";
                            }
                        } else {
                            fieldCursor = 3;
                        }
                    }
                }
                break;

            case REGISTER_SCR2:
                if (y < softKeyBarY) {
                    if (y > field1Y && y < field1Y + menuFont.charHeight && !editing) {
                        if (fieldCursor == 0) {
                            textBufferSize = 10;
                            setTextBuffer(userName);
                            editingText = true;
                            editing = true;
                        } else {
                            fieldCursor = 0;
                        }
                    }
                    if (y > field2Y && y < field2Y + menuFont.charHeight && !editing) {
                        if (fieldCursor == 1) {
                            registerPasscode = 0;
                            editing = true;
                        } else {
                            fieldCursor = 1;
                        }
                    }
                    if (y > field3Y && y < field3Y + menuFont.charHeight && !editing) {
                        if (fieldCursor == 2) {
                            age = 0;
                            editing = true;
                        } else {
                            fieldCursor = 2;
                        }
                    }
                }
                break;

            case LIST_STORED:
                if (y < softKeyBarY) {
                    if (y > field1Y && y < field1Y + menuFont.charHeight) {
                        // Rows here are hit-tested without checking fieldCursor, so one tap acts
                        // at once.
                        state = GAME;
                    }
                    if (y > field2Y && y < field2Y + menuFont.charHeight) {
                        setState(HELP, 0);
                    }
                    if (y > field3Y && y < field3Y + menuFont.charHeight) {
                        gameSession = null;
                        setState(MAIN, 0);
                    }
                }
                break;

            case SEND2FRIEND:
                if (y < softKeyBarY && y > field1Y && y < field1Y + menuFont.charHeight && !editing) {
                    if (fieldCursor == 0) {
                        editing = true;
                    } else {
                        fieldCursor = 0;
                    }
                }
                break;
        }
    }

    /**
     * Ends a text-page drag or passes the release to the board.
     */
    public final void pointerReleased(int x, int y) {
        switch (state) {
            case GAME:
                if (gameSession != null)
                    gameSession.onPointerReleased(x, y);
                break;
            case HIGH_SCORES:
            case ABOUT:
            case HELP:
            case PLEASE_LOGIN:
            case OFFER_NEW_GIG:
            case MSG_VALIDATIONERROR:
            case MSG_ERROR:
            case MSG_NEWUSER:
            case MSG_LOGINERROR:
            case MSG_NEWHISCORE:
            case MSG_ERRORCONNECT:
            case MSG_LOADLEVELERROR:
            case MSG_SEND2FRIEND:
            case MSG_LOGINSEND2FRIENDERROR:
                endDrag(x, y);
                break;
        }
    }

    public final void pointerDragged(int x, int y) {
        switch (state) {
            case GAME:
                if (gameSession != null)
                    gameSession.onPointerDragged(x, y);
                break;
            case HIGH_SCORES:
            case ABOUT:
            case HELP:
            case PLEASE_LOGIN:
            case OFFER_NEW_GIG:
            case MSG_VALIDATIONERROR:
            case MSG_ERROR:
            case MSG_NEWUSER:
            case MSG_LOGINERROR:
            case MSG_NEWHISCORE:
            case MSG_ERRORCONNECT:
            case MSG_LOADLEVELERROR:
            case MSG_SEND2FRIEND:
            case MSG_LOGINSEND2FRIENDERROR:
                dragScroll(x, y);
                break;
        }
    }

    /**
     * Drags start only above the soft-key bar and remember the scroll target and y at the press.
     */
    public final void beginDrag(int x, int y) {
        if (y < softKeyBarY) {
            dragActive = true;
            dragStartY = y;
            dragStartScroll = scrollTarget;
        }
    }

    public final void endDrag(int x, int y) {
        dragActive = false;
    }

    /**
     * Moving the finger up scrolls the text down, 256 units per pixel, e.g. a 30-pixel upward drag
     * adds 7680; the result is clamped to the same limits as handleScroll.
     */
    public final void dragScroll(int x, int y) {
        if (dragActive) {
            scrollTarget = dragStartScroll + ((dragStartY - y) << 8);
            int maxScroll = ((textPage.getHeight() - pageViewHeight) << 8) + (menuFont.charHeight * 2 << 8);
            if (maxScroll < 0)
                maxScroll = 0;
            if (scrollTarget > maxScroll)
                scrollTarget = maxScroll;
            if (scrollTarget < 0)
                scrollTarget = 0;
        }
    }

    // Fills the first quarter turn by CORDIC rotation, then mirrors it
    private void buildSineTable() {
        int c = 0;
        int s = 0;
        int r = 0;

        int[] fixedConsts = { (1 << 13), 4836, 2555, 1297, 651, 325, 162, 81, 40, 20, 10 };

        sineTable[0] = 0;
        // For i from 1 to 64, i << 8 runs from 256 to 16384, so only the last branch applies and
        // each angle starts from c = 256, s = 0, r = 0; index 64 corresponds to 16384.
        for (int i = 1; i < 65; i++) {
            if ((i << 8) > 16384) {
                c = 0;
                s = 1 << 8;
                r = 64;
            } else if ((i << 8) < -16384) {
                c = 0;
                s = -1 << 8;
                r = -16384;
            } else {
                c = 1 << 8;
                s = 0;
                r = 0;
            }
            // Eleven steps with a halving from 256, 1.0 in 8.8 fixed point: each rotates (c, s) by
            // ±a and moves r by the matching constant, with the direction chosen by whether the
            // target is below r.
            int a = 1 << 8;
            for (int j = 0; j <= 10; j++) {
                int ca = fixedConsts[j];
                int tc = c;
                if (((i << 8) - r) < 0) {
                    c += fixedMul(s, a);
                    s -= fixedMul(tc, a);
                    r -= ca;
                } else {
                    c -= fixedMul(s, a);
                    s += fixedMul(tc, a);
                    r += ca;
                }
                a >>= 1;
            }
            // Stores s scaled by sineScale / 256.
            sineTable[i] = (short) fixedMul(s, sineScale);
        }
        // Mirrors indices 63..0 into 65..128 for the falling quarter, negates 0..127 into 128..255
        // for the second half-turn, then copies the first 64 entries to 256..319.
        for (int i = 0; i < logoBufSize / 2; i++) {
            sineTable[i + logoBufSize / 2 + 1] = sineTable[(logoBufSize / 2 - 1) - i];
        }
        for (int i = 0; i < logoBufSize; i++) {
            sineTable[i + logoBufSize] = (short) -sineTable[i];
        }
        System.arraycopy(sineTable, 0, sineTable, logoBufSize * 2, logoBufSize / 2);
    }

    /**
     * 8.8 fixed-point multiply done in long so the product cannot overflow before the shift; e.g.
     * 512 × 384, 2.0 × 1.5, gives 768, 3.0.
     */
    public static final int fixedMul(int x, int y) {
        long m = ((long) x) * y;
        return (int) (m >> 8);
    }

    /**
     * One turn is 256 units and the mask wraps any int, negatives too: sin(−64) reads index 192,
     * the negated peak.
     */
    public final static int sin(int angle) {
        return sineTable[angle & 255];
    }

    // Percent-encodes a value for use in a request query
    private static String urlEncode(String s) {
        // Letters, digits, '-', '_' and '.' pass through; any other char is written as %XX from
        // its low byte, e.g. a space becomes %20, and chars above 0xFF first become '?', written
        // as %3F.
        String hex = "0123456789ABCDEF";
        StringBuffer out = new StringBuffer();
        for (int n = 0; n < s.length(); n++) {
            char ch = s.charAt(n);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '-'
                    || ch == '_' || ch == '.') {
                out.append(ch);
            } else {
                if (ch > 0xff)
                    ch = '?';
                out.append('%').append(hex.charAt((ch >> 4) & 0xf)).append(hex.charAt(ch & 0xf));
            }
        }
        return out.toString();
    }

    /**
     * Every request runs the same way: clear the previous reply fields, build the query, choose
     * the reply state, send, then wait in LOAD_GIG. This one posts a finished level's figures with
     * level + 1 and GO=0 and routes the reply to MSG_LOADLEVELERROR, whose success path continues
     * with the returned level.
     */
    private void submitLevelScore(int score, int moves, int seconds, int level) {
        requestType = 4;
        serverErrorMsg = null;
        serverErrorTitle = null;
        serverErrorCode = 0;
        requestUrl = "http://www.playhub.example/playhub";
        requestUrl += "/score.php";
        final int gameType = 1;
        requestQuery = "VE=1" + "&PI=" + playerId + "&PC=" + passcode + "&GI=" + gameType + "&AC=0" + "&GT="
                + seconds + "&LS=" + (moves) + "&GO=0" + "&LN=" + (level + 1) + "&TS=" + (score);
        onResponseState = MSG_LOADLEVELERROR;
        responseReceived = false;
        requestFailed = false;
        requestThread.send(requestUrl, requestQuery, false);
        System.out.println("query = " + requestUrl);
        setState(LOAD_GIG, 0);
    }

    /**
     * Like submitLevelScore but sends the level as given with LS=0 and GO=1, and routes the reply
     * to MSG_LOGINERROR, which returns to MAIN.
     */
    private void submitScore(int score, int seconds, int level) {
        requestType = 3;
        serverErrorMsg = null;
        serverErrorTitle = null;
        serverErrorCode = 0;
        requestUrl = "http://www.playhub.example/playhub";
        requestUrl += "/score.php";
        final int gameType = 1;

        requestQuery = "VE=1" + "&PI=" + playerId + "&PC=" + passcode + "&GI=" + gameType + "&AC=0" + "&GT=" + seconds
                + "&LS=0&GO=1&LN=" + (level) + "&TS=" + (score);
        onResponseState = MSG_LOGINERROR;
        responseReceived = false;
        requestFailed = false;
        requestThread.send(requestUrl, requestQuery, false);
        System.out.println("query = " + requestUrl);
        setState(LOAD_GIG, 0);
    }

    /**
     * Clears serverRejected before asking, so an earlier refusal is forgotten until this reply;
     * the reply goes to MSG_NEWUSER, whose success path turns online play on.
     */
    private void requestLogin() {
        requestType = 1;
        serverErrorMsg = null;
        serverErrorTitle = null;
        serverRejected = false;
        serverErrorCode = 0;
        requestUrl = "http://www.playhub.example/playhub";
        requestUrl += "/login.php";
        final int gameType = 1;

        requestQuery = "VE=1" + "&MA=1" + "&MI=" + "0" + "&PI=" + playerId + "&PC=" + passcode + "&GI=" + gameType
                + "&AC=" + 0 + "&TPT=" + (totalPlayTime);
        onResponseState = MSG_NEWUSER;
        responseReceived = false;
        requestFailed = false;
        requestThread.send(requestUrl, requestQuery, false);
        System.out.println("query = " + requestUrl);
        setState(LOAD_GIG, 0);
    }

    /**
     * Sends the stored credentials with the friend's number; a non-zero error code in the reply
     * sets serverRejected, and the reply screen returns to MAIN.
     */
    private void requestSend2Friend() {
        requestType = 2;
        serverErrorMsg = null;
        serverErrorTitle = null;
        serverRejected = false;
        serverErrorCode = 0;
        requestUrl = "http://www.playhub.example/playhub";
        requestUrl += "/send2friend.php";
        requestQuery = "VE=1" + "&PI=" + playerId + '&' + "PC=" + passcode + "&PN=" + friendPhoneNr;
        onResponseState = MSG_LOGINSEND2FRIENDERROR;
        responseReceived = false;
        requestFailed = false;
        requestThread.send(requestUrl, requestQuery, false);
        System.out.println("query = " + requestUrl);
        setState(LOAD_GIG, 0);
    }

    /**
     * Only the user name is percent-encoded; the reply goes to MSG_ERROR, whose success path leads
     * to LOGIN with any id and passcode from the reply already saved.
     */
    private void requestRegister() {
        requestType = 0;
        serverErrorMsg = null;
        serverErrorTitle = null;
        serverErrorCode = 0;
        requestUrl = "http://www.playhub.example/playhub";
        requestUrl += "/reg.php";
        final int gameType = 1;

        requestQuery = "VE=1" + "&MA=1" + "&MI=" + "0" + "&NA=" + urlEncode(userName) + "&GI=" + gameType + "&AG=" + age
                + "&GE=" + gender + "&DI=" + ("N7210") + "&PH=" + phoneNr + "&PC=" + registerPasscode + "&CC="
                + countryCode;
        onResponseState = MSG_ERROR;
        responseReceived = false;
        requestFailed = false;
        requestThread.send(requestUrl, requestQuery, false);
        System.out.println("query = " + requestUrl);
        setState(LOAD_GIG, 0);
    }

    private void continueLogon() {
    }

    /**
     * Marks the request as failed and moves to the waiting request's reply state, whose entry then
     * shows the connection text.
     */
    public final void onRequestError(Exception e) {
        requestFailed = true;
        responseReceived = true;
        if (onResponseState != -1)
            setState(onResponseState, 0);
    }

    /**
     * Each reply type requires ERRORCODE, ERRORMSG and ERRORTITLE; a parse failure or a missing
     * field sets requestFailed and stops reading that reply, and the move to onResponseState still
     * happens. serverUrl is cleared first so only this reply's URL counts.
     */
    public final void onResponse(byte[] data) {
        requestFailed = false;
        responseReceived = true;
        serverUrl = "";
        switch (requestType) {
            case 2: {
                System.out.println("Response: " + new String(data));
                if (!parseResponse(data)) {
                    requestFailed = true;
                    break;
                }
                String field = (String) responseFields.get("ERRORCODE");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                // A refusal here blocks later online play through serverRejected.
                serverErrorCode = Integer.parseInt(field);
                if (serverErrorCode != 0)
                    serverRejected = true;
                field = (String) responseFields.get("ERRORMSG");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorMsg = field.toUpperCase();
                field = (String) responseFields.get("ERRORTITLE");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorTitle = field.toUpperCase();

                field = (String) responseFields.get("URL");
                if (field != null) {
                    serverUrl = field;
                }
                break;
            }

            case 3: {
                System.out.println("Response: " + new String(data));
                if (!parseResponse(data)) {
                    requestFailed = true;
                    break;
                }
                String field = (String) responseFields.get("ERRORCODE");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorCode = Integer.parseInt(field);
                field = (String) responseFields.get("ERRORMSG");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorMsg = field.toUpperCase();
                field = (String) responseFields.get("ERRORTITLE");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorTitle = field.toUpperCase();

                field = (String) responseFields.get("URL");
                if (field != null) {
                    serverUrl = field;
                }
                break;
            }

            case 4: {
                System.out.println("Response: " + new String(data));
                if (!parseResponse(data)) {
                    requestFailed = true;
                    break;
                }
                String field = (String) responseFields.get("ERRORCODE");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorCode = Integer.parseInt(field);
                field = (String) responseFields.get("ERRORMSG");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorMsg = field.toUpperCase();
                field = (String) responseFields.get("ERRORTITLE");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorTitle = field.toUpperCase();

                // Level-score replies must also carry LEVEL, which LOAD_NEXT_LEVEL loads into the
                // board.
                field = (String) responseFields.get("LEVEL");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                levelCode = field;

                field = (String) responseFields.get("URL");
                if (field != null) {
                    serverUrl = field;
                }
                break;
            }

            case 0: {
                // Registration replies log only their byte count.
                System.out.println("Response: " + data.length + " bytes");
                if (!parseResponse(data)) {
                    requestFailed = true;
                    break;
                }
                String field = (String) responseFields.get("ERRORCODE");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorCode = Integer.parseInt(field);
                field = (String) responseFields.get("ERRORMSG");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorMsg = field.toUpperCase();
                field = (String) responseFields.get("ERRORTITLE");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorTitle = field.toUpperCase();

                // A returned PLAYERID or PASSCODE replaces the stored one, and the settings are
                // saved once for both.
                boolean write = false;
                field = (String) responseFields.get("PLAYERID");
                if (field != null) {
                    playerId = field;
                    write = true;
                }
                field = (String) responseFields.get("PASSCODE");
                if (field != null) {
                    passcode = Integer.parseInt(field);
                    write = true;
                }
                if (write)
                    saveSettings();
                break;
            }

            case 1: {
                System.out.println("Response: " + new String(data));
                if (!parseResponse(data)) {
                    requestFailed = true;
                    break;
                }
                String field = (String) responseFields.get("ERRORCODE");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorCode = Integer.parseInt(field);
                if (serverErrorCode != 0)
                    serverRejected = true;
                field = (String) responseFields.get("ERRORMSG");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorMsg = field.toUpperCase();
                field = (String) responseFields.get("ERRORTITLE");
                if (field == null) {
                    requestFailed = true;
                    break;
                }
                serverErrorTitle = field.toUpperCase();

                String playsLeft = (String) responseFields.get("PLAYSLEFT");
                if (playsLeft != null) {}

                field = (String) responseFields.get("URL");
                if (field != null) {
                    serverUrl = field;
                }
                break;
            }
        }
        // Runs after a failure above too, so the follow-up screen decides what to show.
        if (onResponseState != -1)
            setState(onResponseState, 0);
    }

    // Parses "KEY=value#KEY=value#..."; an ADVERT key takes the rest as image data
    private final boolean parseResponse(byte[] data) {
        // Fields are rebuilt for every reply, so earlier replies leave nothing behind.
        responseFields = new Hashtable();
        String key, value;

        int pos = 0;
        int mode = 0;
        key = "";
        value = "";
        while (pos < data.length) {
            char next = (char) data[pos++];

            switch (mode) {
                case 0: // read key name
                    if (next == '=') {
                        // Key matching ignores case; everything after ADVERT= becomes the advert
                        // image and parsing ends there with success, so fields after it are never
                        // read.
                        if (key.toUpperCase().compareTo("ADVERT") == 0) {
                            byte[] advertData = new byte[data.length - pos];
                            System.arraycopy(data, pos, advertData, 0, data.length - pos);
                            advertImage = new Assets.SpriteImage(advertData);
                            return true;
                        }
                        mode = 1;
                    } else {
                        key += next;
                    }
                    break;

                case 1: // read value
                    // '#' ends a value; keys are stored upper-case and a repeated key keeps its
                    // last value.
                    if (next == '#') {
                        String upper = key.toUpperCase();
                        responseFields.put(upper, value);
                        mode = 0;
                        key = "";
                        value = "";
                    } else {
                        value += next;
                    }
                    break;
            }
        }

        // A final value without a trailing '#' is still stored, e.g. "ERRORCODE=0#ERRORMSG=OK"
        // yields both fields.
        if (mode == 1) {
            String upper = key.toUpperCase();
            responseFields.put(upper, value);
            mode = 0;
            key = "";
            value = "";
        }
        // Only leftover key text with no '=' fails the parse, e.g. a reply ending in "#URL"; an
        // empty reply succeeds with no fields.
        if (mode != 0 || key.length() != 0) {
            return false;
        }
        return true;
    }

}
