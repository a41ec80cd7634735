/*
 * Runs a two-fighter arcade game with its menu, info, download and registration-code screens on
 * one MIDP canvas. A thread started by start() loops in run(). Each pass calls tick(), which
 * dispatches on screenState to one screen method, then repaints and sleeps frameDelay
 * milliseconds; the screen method draws into the off-screen buffer and may change screenState. Key
 * callbacks never draw; they only store a code in input and a flag in keyHeld, and the screen
 * methods read these and reset input to 0 once they consume it. Registration digits, offsets and
 * flags live in static fields of MadFighters, which this canvas and that class's load and pause
 * calls share.
 */
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable, so the game thread and the system's key-event thread share the
 * same fields without locking; the key handlers only ever write input and keyHeld.
 */
final class FightCanvas extends Canvas implements Runnable {
    Display display;
    int width;
    int height;
    Font smallFont;
    Font largeFont;
    /**
     * Off-screen image that every screen method draws into. paint only copies it, so a frame
     * becomes visible only after the repaint that follows tick in the run loop. layout() replaces
     * it each time it runs.
     */
    Image buffer;
    Graphics bufferGraphics;
    /**
     * One generator shared by all instances; randomInt and pickEnemyMove both draw from it.
     */
    static Random random = new Random();
    boolean stopped;
    Thread thread;
    int centerX;
    int centerY;
    Image background;
    Image titleImage;
    /**
     * Static, but assigned from the constructor through this.midlet, so the most recently built
     * canvas decides which MIDlet later calls reach.
     */
    static MadFighters midlet;
    /**
     * Fifteen-character digit buffer filled by the constructor. Its text is copied into
     * MadFighters.regCodeText; checkRegCode reads the digits at indexes 9 to 11 and the offset
     * generation reads those at 12 to 14.
     */
    static StringBuffer regCode = new StringBuffer("000000000000000");
    /**
     * Left x of the scrolling info text. It starts at width so the text enters from the right
     * edge, and it is put back there whenever the info screen is left.
     */
    int scrollX;
    Image groundImage;
    Image bandImage;
    Image lowerBandImage;
    Image introLeftImage;
    Image introRightImage;
    int groundY;
    /**
     * Left x of the sliding intro image. layout() and the end of each intro set it to minus that
     * image's width, so the slide starts fully off-screen.
     */
    int introX = 0;
    /**
     * A value of 1 loads the "/m" frames for the player and the "/d" frames for the enemy; any
     * other value swaps the two sets. drawLevelIntro always sets 1 before loading.
     */
    int spriteSet = 1;
    int bgX = 0;
    int bgY = 0;
    int bottomY;
    /**
     * Milliseconds slept after each frame. The menu resets it to 20, and levels 13 to 16 lower it,
     * which speeds up the whole loop, including animation, AI and the fixed-frame timers.
     */
    int frameDelay = 20;
    /**
     * Screen selector read by tick: 0 menu, 1 level intro, 2 fight, 6 info, 7 ending, 8 round won,
     * 50 round lost, 9 registration steps, 10 download prompt, 11 registration status, 12 code
     * entry.
     */
    int screenState = 0;
    /**
     * Frame counter on the ending screen; it returns to the menu after 201 frames.
     */
    int stateTimer;
    /**
     * Selected menu entry, 0 to 4: new game, info, registration, download, exit.
     */
    int menuIndex;
    String siteUrl = "www.games.example";

    String newGameLabel = "New Game";
    String infoLabel = "Info";
    String winText = "You Win";
    String exitLabel = "Exit";
    String infoText = "Get ready to rumble with 2 mad heroes in this fighting game. Learn the moves, craft your strategy, and unleash devastating combinations on your opponent.  Keys:'2' - JUMP, '4' - LEFT, '6' - RIGHT, '8' - DOWN, '5' - KICKS & PUNCHS";
    String downloadLabel = "Download";
    /**
     * Counts frames on the win and lose screens; each of them lasts 61 frames.
     */
    int frameCounter = 0;
    String loseText = "You Lose";
    String levelPrefix = "Level ";
    String congratsText = "Congratulations";
    String completedText = "You have completed the game";
    /**
     * Current level. The menu resets it to 1, each win adds one, and reaching 17 shows the ending.
     */
    int level;
    /**
     * Last key code from the key handlers: 1 up or '2', 2 left or '4', 5 right or '6', 6 down or
     * '8', 8 fire or '5', 40000 plus the digit for number keys on the code screen, -6 for the left
     * soft key, and -7 for the right soft key or '#'.
     */
    int input = 0;
    /**
     * True after a press, and for directions also after a repeat; false after any release. Most
     * screens act only while it is true, so a released key leaves input set but is ignored.
     */
    boolean keyHeld = false;
    Image leftHud;
    Image rightHud;
    Image[] playerFrames;
    Image[] enemyFrames;
    int playerX = 0;
    int playerY = 0;
    int enemyX = 0;
    int enemyY = 0;
    int bgOffset = 0;
    int bandOffset = 0;
    int groundOffset = 0;
    int bgDrawY;
    int bandDrawY;
    int lowerBandDrawY;
    /**
     * Counts of consecutive attacks of one kind. Each attack resets the other two, and
     * pickEnemyMove lets a hit enemy counter-attack once any count passes that level's maxCombo.
     */
    int punchCombo = 0;
    int kickCombo = 0;
    int jumpCombo = 0;
    /**
     * Random frame bound, from 0 to centerX - 1, chosen when the enemy starts a walk; the walk
     * branches of updateFight compare enemyFrameTick against it.
     */
    int randomLimit;
    /**
     * Round clock in seconds, set to 60 by startRound and lowered about once a second in
     * updateFight.
     */
    int roundSeconds;
    long lastTimeMillis;
    int hudLeftX;
    int hudRightX;
    int hudY;
    int energyBarX;
    int energyBarRightX;
    int barY;
    /**
     * Full length in pixels of each health bar; both health values start at this number, so a
     * bar's drawn width is the remaining health.
     */
    int maxBarWidth;
    int playerHealth;
    int enemyHealth;
    /**
     * Health removed per completed hit, one twentieth of maxBarWidth with integer division; for
     * example, 54 gives 2, so 27 hits empty a bar. Below 20 it is 0, and then only the clock can
     * end the round.
     */
    int healthStep;
    int playerFrameTick = 0;
    int playerFrame = 0;
    int enemyFrameTick = 0;
    int enemyFrame = 0;
    int playerJumpFrame = 0;
    int enemyJumpFrame = 0;
    /**
     * Divisor for the walk and jump-attack animations; a frame advances on every third tick.
     */
    int frameSkip = 3;
    /**
     * Player pose: 0 stand, 1 crouch, 2 jump, 3 standing attack, 4 crouching attack, 5 jumping
     * attack, 6 and 7 walking, 8 being hit. While in 8, input is ignored until the hit animation
     * ends.
     */
    int playerState = 0;
    /**
     * Enemy pose, with the same codes as playerState plus 9, a standing wait that ends once
     * enemyFrameTick passes randomLimit.
     */
    int enemyState = 0;
    /**
     * Frame indexes used as seq[frame % length], so the ever-growing frame counters always land
     * inside the array; standing cycles through frames 0, 1, 2, 1.
     */
    int standSeq[] = {0, 1, 2, 1};
    int playerWalkSeq[] = {7, 8, 1};
    int enemyWalkSeq[] = {7, 8, 1};
    int attackSeq[] = {10, 10, 4};
    /**
     * Vertical offsets added to the ground y during a jump, with the peak of -49 at index 6. An
     * enemy jump draws all 13 entries; a player jump stops after index 11.
     */
    int jumpOffsets[] = {-20, -28, -36, -42, -46, -48, -49, -48, -46, -42, -36, -28, -20};
    /**
     * Bounce offsets for a hit reaction. Both hit branches read indexes 0 to 4 and then apply
     * damage.
     */
    int punchOffsets[] = {-4, -8, -12, -12, -8, -4};
    int enemyPunchStep;
    int playerPunchStep;
    /**
     * Horizontal gap from the player's reach to the enemy's left edge, recomputed at the end of
     * every fight frame; a negative value means the two are in contact, and the movement and AI
     * checks in the next frame use it.
     */
    int distance;
    /**
     * Highlighted answer on the download prompt: 0 yes, 1 no.
     */
    int downloadChoice;

    int colorWhite;
    int colorRed;
    int colorYellow;
    int colorText;
    int colorOrange;
    int colorLine;
    int colorGrey;

    String cursor;
    String noLabel;
    String yesLabel;

    String promptLine1;
    String promptLine2;
    String promptLine3;
    String promptLine4;

    String codeLine1;
    String codeLine2;
    String codeLine3;
    String codeLine4;
    String step1Text;
    String step2Text;
    String statusLabel;
    String registeredText;
    String unregisteredText;
    String retryText;
    String insertCodeText;
    String backLabel;
    String okLabel;
    String registrationTitle;

    /**
     * 1 when the three entered digits match checkRegCode's expected values, else 0. It keeps its
     * value until checkRegCode runs again, so clearing the digits on the status screen does not
     * reset it during this session.
     */
    int registered;
    /**
     * Cursor on the code-entry screen: 0 to 2 select a digit, 3 selects OK.
     */
    int regDigit = 0;
    /**
     * Highlighted step on the registration-steps screen. The player can move it only between 0 and
     * the static MadFighters.downloadFlag, so step 2 becomes reachable only after step 1 has been
     * recorded.
     */
    int downloadFlag = 0;
    /**
     * Incremented on each frame that shows a blinking cursor; the cursor is drawn only on even
     * counts, so it flashes every other frame.
     */
    int blinkTick = 0;
    /**
     * Key codes of the two soft keys, chosen by detectSoftKeys; keyPressed compares raw key codes
     * against them.
     */
    int softKeyLeft;
    int softKeyRight;

    /**
     * Order matters here. The registration statics are cleared and regCodeText is set before
     * loadRegistration. The HUD and scenery images must be loaded before layout(), which reads
     * their sizes. detectSoftKeys must run before the first key event, because keyPressed compares
     * against its results.
     */
    public FightCanvas(Display display, MadFighters midlet) {
        cursor = ">";
        noLabel = "No";
        yesLabel = "Yes";
        promptLine1 = "Do you want to connect to";
        promptLine2 = "games.example wap site";
        promptLine3 = "to download other cool";
        promptLine4 = "mobile contents?";
        codeLine1 = "To get a FREE RegCode";
        codeLine2 = "and to play with this";
        codeLine3 = "game please visit our";
        codeLine4 = "mobile site.";
        step1Text = "STEP 1: Visit our site";
        step2Text = "STEP 2: Insert RegCode";
        statusLabel = "Registration Status:";
        registeredText = "Registered";
        unregisteredText = "Unregistered";
        retryText = "Please register again!";
        insertCodeText = "Insert your RegCode:";
        backLabel = "Back";
        okLabel = "OK";
        registrationTitle = "Registration";

        // Set colors
        colorWhite = 0xFFFFFF;
        colorRed = 0xFF0000;
        colorYellow = 0xFFFF00;
        colorText = 0xFFFFCF;
        colorOrange = 0xFFCF00;
        colorLine = 0xFFFFFF;
        colorGrey = 0xCFFFFF;

        this.midlet = midlet;
        this.display = display;

        // The statics are zeroed first, so if nothing set during loadRegistration changes them,
        // the all-zero test below finds the three offsets at 0 and derives new ones.
        MadFighters.downloadFlag = 0;
        MadFighters.digit1 = 0;
        MadFighters.digit2 = 0;
        MadFighters.digit3 = 0;
        MadFighters.offsetA = 0;
        MadFighters.offsetB = 0;
        MadFighters.offsetC = 0;

        // Random 15-digit identifier starting with "35"
        regCode.setCharAt(0, '3');
        regCode.setCharAt(1, '5');

        // Indexes 2 to 14 each get one character from '0' to '9': randomInt(10) returns 0 to 9,
        // and 48 is the character code of '0', so 7 becomes '7'.
        for (int i = 2; i < 15; i++) {
            regCode.setCharAt(i, (char) (randomInt(10) + 48));
        }

        MadFighters.regCodeText = regCode.toString();
        midlet.loadRegistration();

        // Generate offsets if not set
        if (MadFighters.offsetA == 0 && MadFighters.offsetB == 0 && MadFighters.offsetC == 0) {
            // Each offset is a random digit plus one code digit, modulo 10. For example, a random
            // 7 with '5' at index 14 gives (7 + 5) % 10 = 2 for offsetA.
            MadFighters.offsetA = (randomInt(10) + (MadFighters.regCodeText.charAt(14) - 48)) % 10;
            MadFighters.offsetB = (randomInt(10) + (MadFighters.regCodeText.charAt(12) - 48)) % 10;
            MadFighters.offsetC = (randomInt(10) + (MadFighters.regCodeText.charAt(13) - 48)) % 10;
        }

        // Check if already registered
        checkRegCode();
        downloadFlag = MadFighters.downloadFlag;

        // Initialize images
        try {
            // A failed load leaves titleImage null; run() scales this image for the menu
            // background.
            titleImage = Image.createImage("/t");
        } catch (Exception e) {
            // Ignore error
        }

        // Fourteen slots per fighter; loadSprites fills them just before each round.
        enemyFrames = new Image[14];
        playerFrames = new Image[14];

        try {
            leftHud = Image.createImage("/i1");
            rightHud = Image.createImage("/i2");
            groundImage = Image.createImage("/o");
            bandImage = Image.createImage("/b2");
            lowerBandImage = Image.createImage("/b3");
            introLeftImage = Image.createImage("/s1");
            introRightImage = Image.createImage("/s2");
        } catch (Exception e) {
            // Ignore error
        }

        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        frameDelay = 20;
        stateTimer = 0;

        // A nonzero stored step flag means step 1 was already done, so the game opens straight on
        // the registration-steps screen with that step highlighted.
        if (MadFighters.downloadFlag == 0) {
            screenState = 0;  // Main menu
        } else {
            downloadFlag = MadFighters.downloadFlag;
            screenState = 9;  // Continue registration
        }

        menuIndex = 0;

        // Detect soft keys
        detectSoftKeys();

        // This first layout sizes the buffer so the constructor finishes with a drawable surface;
        // run() lays out again once the canvas is shown.
        layout();
        stopped = false;
    }

    final void layout() {
        buffer = null;
        // getWidth and getHeight are read at each call, so any change in the canvas size is picked
        // up on the next layout.
        width = getWidth();
        height = getHeight();
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        // Shifting right by one halves the size; for a 176 by 208 canvas the center is (88, 104).
        centerX = width >> 1;
        centerY = height >> 1;

        bgX = 0;
        bgY = 0;
        bottomY = height;
        scrollX = width;

        // HUD layout
        maxBarWidth = (width >> 1) - 14 - leftHud.getWidth();
        energyBarX = leftHud.getWidth();
        energyBarRightX = width - maxBarWidth - 1 - rightHud.getWidth();
        barY = 7;
        hudLeftX = 0;
        hudRightX = width - rightHud.getWidth();
        hudY = 1;

        // Ground and background positioning
        groundY = height - groundImage.getHeight() - 10;
        bgDrawY = 0;
        // The two band images are stacked flush against the bottom edge, with the lower band last.
        bandDrawY = height - lowerBandImage.getHeight() - bandImage.getHeight();
        lowerBandDrawY = height - lowerBandImage.getHeight();
        introX = -introLeftImage.getWidth();
    }

    final void loadSprites() {
        // The buffer is cleared to black and painted at once, so the screen shows black while the
        // frames below load.
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        repaint();
        serviceRepaints();

        // The two sprite sets swap roles between player and enemy; only the file prefix changes.
        if (spriteSet == 1) {
            for (int i = 0; i < 14; i++) {
                try {
                    // A frame that fails to load stays null in its slot.
                    playerFrames[i] = Image.createImage("/m" + i);
                } catch (Exception e) {
                    // Ignore error
                }
            }

            for (int i = 0; i < 14; i++) {
                try {
                    enemyFrames[i] = Image.createImage("/d" + i);
                } catch (Exception e) {
                    // Ignore error
                }
            }
        } else {
            for (int i = 0; i < 14; i++) {
                try {
                    playerFrames[i] = Image.createImage("/d" + i);
                } catch (Exception e) {
                    // Ignore error
                }
            }

            for (int i = 0; i < 14; i++) {
                try {
                    enemyFrames[i] = Image.createImage("/m" + i);
                } catch (Exception e) {
                    // Ignore error
                }
            }
        }
    }

    protected final void paint(Graphics graphics) {
        // The guard covers a paint request that arrives before layout() has created the buffer.
        if (buffer != null) {
            graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    final void stop() {
        // The run loop checks this flag only between frames, so the current frame finishes first.
        // Only the constructor sets it back to false.
        stopped = true;
    }

    final void start() {
        try {
            // Makes this canvas visible, then creates the game thread once and starts it if it is
            // not running.
            display.setCurrent(this);
            if (thread == null) {
                thread = new Thread(this);
            }
            if (!thread.isAlive()) {
                thread.start();
            }
        } catch (Exception e) {
            // Ignore error
        }
    }

    final void tick() {

        // pressed soft key exit
        if (keyHeld && input == -6) {
            if (registered == 0) {
                midlet.pauseGame();
            }
            midlet.quit();
        }

        // The win (8) and lose (50) branches draw their text without clearing the buffer, so the
        // message appears over the last fight frame.
        if (screenState == 0) {
            drawMenu();
        } else if (screenState == 1) {
            drawLevelIntro();
        } else if (screenState == 6) {
            drawInfoText();
        } else if (screenState == 2) {
            runFight();
        } else if (screenState == 7) {
            drawEnding();
        } else if (screenState == 8) {
            // You Win screen
            drawOutlinedText(winText, largeFont, 0, colorWhite, centerX, centerY - (largeFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);

            // The post-increment makes the message last 61 frames. After that, level goes up by
            // one; for example, winning level 16 makes it 17, which shows the ending instead of
            // another intro.
            if (frameCounter++ == 60) {
                frameCounter = 0;
                level++;

                if (level == 17) {
                    input = 0;
                    screenState = 7;
                } else {
                    screenState = 1;
                }
            }
        } else if (screenState == 50) {
            // You Lose screen
            drawOutlinedText(loseText, largeFont, 0, colorWhite, centerX, centerY - (largeFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);

            if (frameCounter++ == 60) {
                frameCounter = 0;
                input = 0;

                try {
                    titleImage = Image.createImage("/t");
                } catch (Exception e) {
                    // Ignore error
                }

                // startRound replaced titleImage and background with level art, so the title image
                // is reloaded and scaled again before the menu returns.
                background = scaleImage(titleImage, width, height, 1);
                stateTimer = 0;
                input = 0;
                screenState = 0;
            }
        } else if (screenState == 10) {
            drawDownloadScreen();
        } else if (screenState == 9) {
            drawRegStepsScreen();
        } else if (screenState == 11) {
            drawRegStatusScreen();
        } else if (screenState == 12) {
            drawRegCodeScreen();
        }
    }

    final void drawEnding() {
        bufferGraphics.setColor(colorRed);
        bufferGraphics.fillRect(0, 0, width, height);
        bufferGraphics.setFont(largeFont);
        bufferGraphics.setColor(colorYellow);
        bufferGraphics.drawString(congratsText, centerX, centerY - (largeFont.getHeight() >> 1),
                Graphics.TOP | Graphics.HCENTER);
        bufferGraphics.setFont(smallFont);
        bufferGraphics.setColor(colorWhite);
        bufferGraphics.drawString(completedText, centerX, centerY + (largeFont.getHeight() >> 1),
                Graphics.TOP | Graphics.HCENTER);

        // The post-increment holds the ending for 201 frames; input is not read here, so keys
        // cannot skip it.
        if (stateTimer++ == 200) {
            input = 0;

            try {
                titleImage = Image.createImage("/t");
            } catch (Exception e) {
                // Ignore error
            }

            background = scaleImage(titleImage, width, height, 1);
            stateTimer = 0;
            input = 0;
            screenState = 0;
        }
    }

    final void drawMenu() {
        // Resetting these on every menu frame means each new game starts at level 1 and normal
        // speed, even after a fast late level.
        level = 1;
        frameDelay = 20;

        bufferGraphics.drawImage(background, bgX, bgY, Graphics.TOP | Graphics.LEFT);

        // Only the selected entry is drawn, between arrows, just above the bottom edge.
        if (menuIndex == 0) {
            drawOutlinedText("<< " + newGameLabel + " >>", smallFont, 0, colorWhite, centerX,
                    bottomY - smallFont.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        } else if (menuIndex == 1) {
            drawOutlinedText("<< " + infoLabel + " >>", smallFont, 0, colorWhite, centerX,
                    bottomY - smallFont.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        } else if (menuIndex == 2) {
            drawOutlinedText("<< " + registrationTitle + " >>", smallFont, 0, colorWhite, centerX,
                    bottomY - smallFont.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        } else if (menuIndex == 3) {
            drawOutlinedText("<< " + downloadLabel + " >>", smallFont, 0, colorWhite, centerX,
                    bottomY - smallFont.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        } else if (menuIndex == 4) {
            drawOutlinedText("<< " + exitLabel + " >>", smallFont, 0, colorWhite, centerX,
                    bottomY - smallFont.getHeight() - 2, Graphics.TOP | Graphics.HCENTER);
        }

        // Left and right wrap the index through 5 entries; for example, left from 0 gives (0 - 1 +
        // 5) % 5 = 4, which is Exit. Fire acts on the current entry.
        if (keyHeld) {
            if (input == 2) {
                input = 0;
                menuIndex = (menuIndex - 1 + 5) % 5;
            } else if (input == 5) {
                input = 0;
                menuIndex = (menuIndex + 1) % 5;
            } else if (input == 8 && menuIndex == 0) {
                input = 0;

                // An unregistered player who chooses New Game is sent to the registration steps
                // instead of a level.
                if (registered == 0) {
                    screenState = 9;
                } else {
                    screenState = 1;
                }
            } else if (input == 8 && menuIndex == 1) {
                input = 0;
                screenState = 6;
            } else if (input == 8 && menuIndex == 2) {
                input = 0;
                screenState = 9;
            } else if (input == 8 && menuIndex == 3) {
                input = 0;
                screenState = 10;
            } else if (input == 8 && menuIndex == 4) {
                input = 0;
                if (registered == 0) {
                    midlet.pauseGame();
                }
                midlet.quit();
            }
        }
    }

    final void drawInfoText() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        bufferGraphics.drawImage(background, bgX, bgY, Graphics.TOP | Graphics.LEFT);

        // Draw URL box
        bufferGraphics.setColor(colorWhite);
        // A white rectangle one pixel larger than the blue one drawn over it forms a one-pixel
        // frame around the address. It sits half a small-font line below the scrolling strip.
        bufferGraphics.fillRect(centerX - (smallFont.stringWidth(siteUrl) >> 1) - 2,
                centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1) - 3,
                smallFont.stringWidth(siteUrl) + 3, smallFont.getHeight() + 3);
        bufferGraphics.setColor(0xFF);
        bufferGraphics.fillRect(centerX - (smallFont.stringWidth(siteUrl) >> 1) - 1,
                centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1) - 2,
                smallFont.stringWidth(siteUrl) + 1, smallFont.getHeight() + 1);
        bufferGraphics.setColor(colorYellow);
        bufferGraphics.drawString(siteUrl, centerX, centerY + (largeFont.getHeight() + 2) + (smallFont.getHeight() >> 1),
                Graphics.TOP | Graphics.HCENTER);

        // Scrolling info text
        scrollX -= 2;
        if (scrollX < -largeFont.stringWidth("xx" + infoText)) {
            scrollX = width;
        }

        // Black background for the info text
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, centerY - (largeFont.getHeight() >> 1) - 2,
                width, largeFont.getHeight() + 2);

        bufferGraphics.setFont(largeFont);
        bufferGraphics.setColor(colorWhite);
        bufferGraphics.drawString(infoText, scrollX, centerY - (largeFont.getHeight() >> 1),
                Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setFont(smallFont);

        // Fire needs keyHeld, but the direction codes leave the screen even from a release,
        // because a released key still sets input.
        if ((keyHeld && input == 8) || input == 2 || input == 5 || input == 1 || input == 6) {
            scrollX = width;
            input = 0;
            screenState = 0;
        }
    }

    /**
     * Draws the text eight times in shadowColor, once at each one-pixel neighbour of (x, y), then
     * once in fillColor at (x, y), which leaves a one-pixel outline. Afterwards the buffer's font
     * and colour stay at font and fillColor.
     */
    final void drawOutlinedText(String text, Font font, int shadowColor, int fillColor, int x, int y, int anchor) {
        bufferGraphics.setFont(font);
        bufferGraphics.setColor(shadowColor);

        // Draw outline
        bufferGraphics.drawString(text, x - 1, y - 1, anchor);
        bufferGraphics.drawString(text, x - 1, y, anchor);
        bufferGraphics.drawString(text, x - 1, y + 1, anchor);
        bufferGraphics.drawString(text, x, y - 1, anchor);
        bufferGraphics.drawString(text, x, y + 1, anchor);
        bufferGraphics.drawString(text, x + 1, y - 1, anchor);
        bufferGraphics.drawString(text, x + 1, y, anchor);
        bufferGraphics.drawString(text, x + 1, y + 1, anchor);

        // Draw fill
        bufferGraphics.setColor(fillColor);
        bufferGraphics.drawString(text, x, y, anchor);
    }

    public final void run() {
        // Show a white screen briefly
        for (int i = 0; i < 10; i++) {
            bufferGraphics.setColor(colorWhite);
            bufferGraphics.fillRect(0, 0, width, height);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        // layout() runs again now that the canvas is current, so the buffer and positions match
        // the size it reports while shown.
        layout();
        // The title image is scaled to fill the screen and becomes the menu background; a failed
        // scale leaves it null.
        background = scaleImage(titleImage, width, height, 1);

        // Main game loop
        while (!stopped) {
            Runtime runtime = Runtime.getRuntime();
            // A collection is requested whenever less than 5000 bytes are free at the start of a
            // frame.
            if (runtime.freeMemory() < 5000L) {
                runtime.gc();
            }

            // tick draws the whole frame into the buffer, and serviceRepaints blocks until paint
            // has copied it, so drawing and painting never overlap inside this loop.
            tick();
            repaint();
            serviceRepaints();

            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }

    /**
     * Records the released key with keyHeld false. Most screens act only while keyHeld is true, so
     * a release mostly just ends held movement. The info screen and the OK step on the code
     * screen are the exceptions.
     */
    public final void keyReleased(int keyCode) {
        // Game actions are mapped first. The number-key checks below then overwrite input when the
        // key code is also a digit, so a digit wins over the action it is mapped to.
        int action = getGameAction(keyCode);

        switch (action) {
            case Canvas.UP:
                input = 1;
                keyHeld = false;
                break;
            case Canvas.LEFT:
                input = 2;
                keyHeld = false;
                break;
            case Canvas.RIGHT:
                input = 5;
                keyHeld = false;
                break;
            case Canvas.DOWN:
                input = 6;
                keyHeld = false;
                break;
            case Canvas.FIRE:
                input = 8;
                keyHeld = false;
                break;
        }

        // Handle number keys for registration
        if (screenState == 12) {  // Registration screen
            if (keyCode == Canvas.KEY_NUM0) {
                input = 40000;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM1) {
                input = 40001;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM2) {
                input = 40002;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM3) {
                input = 40003;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM4) {
                input = 40004;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM5) {
                input = 40005;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM6) {
                input = 40006;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM7) {
                input = 40007;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM8) {
                input = 40008;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM9) {
                input = 40009;
                keyHeld = false;
                return;
            }
        } else {
            // Game controls
            if (keyCode == Canvas.KEY_NUM4) {  // left
                input = 2;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM6) {  // right
                input = 5;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM2) {  // jump
                input = 1;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM8) {  // down
                input = 6;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM5) {  // attack
                input = 8;
                keyHeld = false;
                return;
            }
        }
    }

    /**
     * Repeats keep the directions held but leave fire with keyHeld false. Holding fire therefore
     * does not repeat menu choices or attacks, which need keyHeld.
     */
    public final void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);

        switch (action) {
            case Canvas.UP:
                input = 1;
                keyHeld = true;
                break;
            case Canvas.LEFT:
                input = 2;
                keyHeld = true;
                break;
            case Canvas.RIGHT:
                input = 5;
                keyHeld = true;
                break;
            case Canvas.DOWN:
                input = 6;
                keyHeld = true;
                break;
            case Canvas.FIRE:
                input = 8;
                keyHeld = false;
                break;
        }

        // Repeated digits also set keyHeld false, so holding a digit on the code screen does not
        // enter it again.
        if (screenState == 12) {  // Registration screen
            if (keyCode == Canvas.KEY_NUM0) {
                input = 40000;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM1) {
                input = 40001;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM2) {
                input = 40002;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM3) {
                input = 40003;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM4) {
                input = 40004;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM5) {
                input = 40005;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM6) {
                input = 40006;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM7) {
                input = 40007;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM8) {
                input = 40008;
                keyHeld = false;
                return;
            }
            if (keyCode == Canvas.KEY_NUM9) {
                input = 40009;
                keyHeld = false;
                return;
            }
        } else {
            if (keyCode == Canvas.KEY_NUM4) {  // left
                input = 2;
                keyHeld = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM6) {  // right
                input = 5;
                keyHeld = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM2) {  // jump
                input = 1;
                keyHeld = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM8) {  // down
                input = 6;
                keyHeld = true;
                return;
            }
            if (keyCode == Canvas.KEY_NUM5) {  // attack
                input = 8;
                keyHeld = false;
                return;
            }
        }
    }

    /**
     * Every recognised press sets keyHeld true, which most screens need before they act on input.
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        switch (action) {
            case Canvas.UP:
                input = 1;
                keyHeld = true;
                break;
            case Canvas.LEFT:
                input = 2;
                keyHeld = true;
                break;
            case Canvas.RIGHT:
                input = 5;
                keyHeld = true;
                break;
            case Canvas.DOWN:
                input = 6;
                keyHeld = true;
                break;
            case Canvas.FIRE:
                input = 8;
                keyHeld = true;
                break;
        }

        // Handle number keys for registration
        if (screenState == 12) {  // Registration screen
            if (keyCode == Canvas.KEY_NUM0) {
                input = 40000;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM1) {
                input = 40001;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM2) {
                input = 40002;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM3) {
                input = 40003;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM4) {
                input = 40004;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM5) {
                input = 40005;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM6) {
                input = 40006;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM7) {
                input = 40007;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM8) {
                input = 40008;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM9) {
                input = 40009;
                keyHeld = true;
            }
        } else {
            if (keyCode == Canvas.KEY_NUM4) {  // left
                input = 2;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM6) {  // right
                input = 5;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM2) {  // jump
                input = 1;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM8) {  // down
                input = 6;
                keyHeld = true;
            } else if (keyCode == Canvas.KEY_NUM5) {  // attack
                input = 8;
                keyHeld = true;
            }
        }

        // The soft-key checks come last, so they override any code set above; '#' is treated the
        // same as the right soft key.
        if (keyCode == softKeyRight || keyCode == Canvas.KEY_POUND) {  // Right soft key or '#'
            input = -7;
            keyHeld = true;
        }

        if (keyCode == softKeyLeft) {  // Left soft key
            input = -6;
            keyHeld = true;
        }
    }

    /**
     * Returns a new opaque image of the target size, or null if scaling throws. Method 0 picks the
     * nearest source pixel; any other value averages source pixels over each target cell. The
     * alpha byte of every pixel is dropped.
     */
    final Image scaleImage(Image image, int targetWidth, int targetHeight, int method) {
        try {
            int sourceWidth = image.getWidth();
            int sourceHeight = image.getHeight();
            int sourceRow[] = new int[sourceWidth];
            int targetPixels[] = new int[targetWidth * targetHeight];
            // Steps are in fixed point with 13 fraction bits. For example, a source width of 176
            // and a target of 240 give (176 << 13) / 240 = 6007, and target x 239 maps to (239 *
            // 6007) >> 13 = 175, the last source column.
            int xStep = (sourceWidth << 13) / targetWidth;
            int yStep = (sourceHeight << 13) / targetHeight;

            if (method == 0) {
                // Nearest neighbor
                for (int y = 0, targetIndex = 0; y < targetHeight; y++) {
                    // Each target row fetches only the one source row it maps to, so the method
                    // reads one source row per target row.
                    int sourceY = (y * yStep) >> 13;
                    image.getRGB(sourceRow, 0, sourceWidth, 0, sourceY, sourceWidth, 1);

                    for (int x = 0; x < targetWidth; x++) {
                        int sourceX = (x * xStep) >> 13;
                        targetPixels[targetIndex++] = sourceRow[sourceX];
                    }
                }
            } else {
                // Area averaging
                byte redArray[] = new byte[targetWidth * sourceHeight];
                byte greenArray[] = new byte[redArray.length];
                byte blueArray[] = new byte[redArray.length];

                for (int y = 0, targetIndex = 0; y < sourceHeight; y++) {
                    image.getRGB(sourceRow, 0, sourceWidth, 0, y, sourceWidth, 1);

                    for (int x = 0; x < targetWidth; x++) {
                        int sourceX = (x * xStep) >> 13;
                        // The span runs from sourceX to nextX inclusive, clamped to the last
                        // column, so neighbouring spans share their edge column. For example,
                        // halving 352 to 176 gives a step of 16384, and target 0 averages source
                        // columns 0 to 2.
                        int nextX = ((x + 1) * xStep) >> 13;
                        if (nextX >= sourceWidth) {
                            nextX = sourceWidth - 1;
                        }

                        int count = nextX - sourceX + 1;
                        int red = 0, green = 0, blue = 0;

                        for (; sourceX <= nextX; sourceX++) {
                            int pixel = sourceRow[sourceX];
                            red += (pixel >> 16) & 0xFF;
                            green += (pixel >> 8) & 0xFF;
                            blue += pixel & 0xFF;
                        }

                        // Averages fit in 0 to 255 but are stored in signed bytes; the second pass
                        // masks with 0xFF to read them back unsigned.
                        redArray[targetIndex] = (byte) (red / count);
                        greenArray[targetIndex] = (byte) (green / count);
                        blueArray[targetIndex] = (byte) (blue / count);
                        targetIndex++;
                    }
                }

                for (int x = 0; x < targetWidth; x++) {
                    for (int y = 0, targetIndex = x; y < targetHeight; y++) {
                        int sourceY = (y * yStep) >> 13;
                        int nextY = ((y + 1) * yStep) >> 13;
                        if (nextY >= sourceHeight) {
                            nextY = sourceHeight - 1;
                        }

                        int count = nextY - sourceY + 1;
                        // The intermediate arrays hold targetWidth samples per source row, so
                        // moving down one source row adds targetWidth to the index.
                        int sourceIndex = x + sourceY * targetWidth;
                        int red = 0, green = 0, blue = 0;

                        for (; sourceY <= nextY; sourceIndex += targetWidth, sourceY++) {
                            red += redArray[sourceIndex] & 0xFF;
                            green += greenArray[sourceIndex] & 0xFF;
                            blue += blueArray[sourceIndex] & 0xFF;
                        }

                        targetPixels[targetIndex] = ((red / count) << 16) | ((green / count) << 8) | (blue / count);
                        targetIndex += targetWidth;
                    }
                }
            }

            // With processAlpha false, the device treats every pixel as opaque.
            return Image.createRGBImage(targetPixels, targetWidth, targetHeight, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    final void startRound() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        // Each round starts with 60 seconds on the clock.
        roundSeconds = 60;

        // Load background based on level
        if (level % 3 == 1) {
            try {
                titleImage = Image.createImage("/b1");
            } catch (Exception e) {
                // Ignore error
            }
        } else if (level % 3 == 2) {
            try {
                titleImage = Image.createImage("/b1b");
            } catch (Exception e) {
                // Ignore error
            }
        } else {
            try {
                titleImage = Image.createImage("/b1c");
            } catch (Exception e) {
                // Ignore error
            }
        }

        // The background is scaled to the height left over after subtracting 82 pixels; a screen
        // shorter than that uses its full height instead.
        int bgHeight = height - 53 - 29;
        if (bgHeight < 0) {
            bgHeight = height;
        }

        background = scaleImage(titleImage, width, bgHeight, 1);
        playerX = 4;
        // The enemy starts flush with the right edge and the player 4 pixels from the left. Both
        // stand on the same line, which sits height * 6 / 208 pixels above the bottom after the
        // player frame's height; a 208-pixel screen gives 6.
        enemyX = width - enemyFrames[0].getWidth();
        enemyY = height - playerFrames[0].getHeight() - (height * 6 / 208);
        playerY = enemyY;
        input = 0;
        playerFrameTick = 0;
        playerFrame = 0;
        enemyFrameTick = 0;
        enemyFrame = 0;
        playerJumpFrame = 0;
        enemyJumpFrame = 0;
        enemyPunchStep = 0;
        playerPunchStep = 0;
        playerState = 0;
        enemyState = 0;
        // Both fighters start with full bars; the bars are drawn with the health value as their
        // width.
        playerHealth = maxBarWidth;
        enemyHealth = maxBarWidth;
        healthStep = maxBarWidth / 20;
        // updateFight measures each second from this timestamp.
        lastTimeMillis = System.currentTimeMillis();
    }

    final void drawLevelIntro() {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
        drawOutlinedText(levelPrefix + level, largeFont, 0x7F0000, colorWhite, centerX,
                centerY - (introLeftImage.getHeight() >> 1) - largeFont.getHeight() - 4,
                Graphics.TOP | Graphics.HCENTER);
        // The left image moves right by one pixel per frame, and the right image mirrors it from
        // the right edge.
        introX++;
        bufferGraphics.drawImage(introLeftImage, introX,
                centerY - (introLeftImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(introRightImage, width - introX - introRightImage.getWidth(),
                centerY - (introRightImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

        // The slide ends when the left image comes within 10 pixels of the center. For example,
        // width 176 with a 40-pixel image gives a limit of 88 - 40 - 10 = 38, reached after 79
        // frames from -40. Sprites then load and the round is set up before the fight state
        // begins.
        if (introX > (width >> 1) - introLeftImage.getWidth() - 10) {
            spriteSet = 1;
            loadSprites();
            screenState = 1;
            introX = -introLeftImage.getWidth();
            startRound();
            bufferGraphics.setFont(smallFont);
            screenState = 2;
        }
    }

    final void runFight() {
        // The right soft key or '#' returns to the menu, but updateFight still runs once this
        // frame; the menu is drawn from the next tick on.
        if (keyHeld && input == -7) {
            input = 0;
            screenState = 0;

            try {
                titleImage = Image.createImage("/t");
            } catch (Exception e) {
                // Ignore error
            }

            background = scaleImage(titleImage, width, height, 1);
        }

        updateFight();
    }

    final void updateFight() {
        int moveOffset = 0;

        // The outcome is decided from the previous frame's health. The rest of this frame still
        // draws, and the later checks on screenState pick each loser's defeat frame.
        if (playerHealth <= 0) {
            screenState = 50;  // Player loses
            input = 0;
        } else if (enemyHealth <= 0) {
            screenState = 8;  // Enemy loses
            input = 0;
        }

        // Player movement
        if (playerState != 8) {
            if (keyHeld) {
                // Walking left never changes playerX. The scenery scrolls right by 4 pixels, and
                // the enemy drifts one pixel right while it is more than 80 pixels from the right
                // edge.
                if (input == 2 && playerState != 2) {
                    // Move left
                    if (enemyX < width - 80) {
                        enemyX++;
                    }
                    moveOffset = 4;
                    playerState = 6;  // Walking left
                } else if (input == 5 && playerState != 2) {
                    // Move right
                    if (playerX < enemyX - playerFrames[0].getWidth() + 20 && distance > 0) {
                        moveOffset = -4;
                        playerState = 7;  // Walking right
                    }
                } else if (input == 1 && playerState != 2) {
                    // Jump
                    playerFrame = 0;
                    playerFrameTick = 0;
                    playerState = 2;
                } else if (input == 6 && playerState != 2) {
                    // Crouch
                    playerFrame = 0;
                    playerFrameTick = 0;
                    playerState = 1;
                } else if (input == 8) {
                    // Attack
                    if (playerState == 0) {
                        playerState = 3;  // Standing attack
                        punchCombo++;
                        kickCombo = 0;
                        jumpCombo = 0;
                    } else if (playerState == 1) {
                        playerState = 4;  // Crouching attack
                        kickCombo++;
                        jumpCombo = 0;
                        punchCombo = 0;
                    } else if (playerState == 2) {
                        playerState = 5;  // Jumping attack
                        jumpCombo++;
                        kickCombo = 0;
                        punchCombo = 0;
                    }
                }
            } else if (playerState == 7 || playerState == 6) {
                playerState = 0;  // Return to standing
            }
        }

        // In Java, % keeps the sign of the left operand, so width * 40 is added to keep the sum
        // positive while the offset stays above -40 screen widths. For example, width 176 and
        // bgOffset -10 give 7030 % 176 = 166, so copies are drawn at 342, 166 and -10.
        int parallaxOffset = width * 40;
        groundOffset += moveOffset;
        // Layers further back move more slowly through integer division: a move of 4 shifts the
        // ground by 4, the band by 2 and the background by 1.
        bandOffset += moveOffset / 2;
        bgOffset += moveOffset / 3;

        // Draw background layers
        bufferGraphics.drawImage(background, (bgOffset + parallaxOffset) % width + width, bgDrawY,
                Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(background, (bgOffset + parallaxOffset) % width, bgDrawY,
                Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(background, (bgOffset + parallaxOffset) % width - width, bgDrawY,
                Graphics.TOP | Graphics.LEFT);

        // The bands wrap every 176 pixels; 7040 is 40 times 176 and keeps the sum positive, like
        // the background term.
        bufferGraphics.drawImage(bandImage, (bandOffset + 7040) % 176 + 176,
                bandDrawY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(bandImage, (bandOffset + 7040) % 176, bandDrawY,
                Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(bandImage, (bandOffset + 7040) % 176 - 176,
                bandDrawY, Graphics.TOP | Graphics.LEFT);

        bufferGraphics.drawImage(lowerBandImage, (groundOffset + 7040) % 176 + 176,
                lowerBandDrawY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(lowerBandImage, (groundOffset + 7040) % 176,
                lowerBandDrawY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(lowerBandImage, (groundOffset + 7040) % 176 - 176,
                lowerBandDrawY, Graphics.TOP | Graphics.LEFT);

        // The ground pattern is shifted a further 100 pixels against the background seams.
        bufferGraphics.drawImage(groundImage, (groundOffset + 100 + parallaxOffset) % width + width,
                groundY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(groundImage, (groundOffset + 100 + parallaxOffset) % width,
                groundY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(groundImage, (groundOffset + 100 + parallaxOffset) % width - width,
                groundY, Graphics.TOP | Graphics.LEFT);

        // Enemy AI based on level
        if (level == 1) {
            pickEnemyMove(3, 40);
        } else if (level == 2) {
            pickEnemyMove(3, 30);
        } else if (level == 3) {
            pickEnemyMove(3, 20);
        } else if (level == 4) {
            pickEnemyMove(2, 12);
        } else if (level == 5) {
            pickEnemyMove(2, 10);
        } else if (level == 6) {
            pickEnemyMove(2, 8);
        } else if (level == 7) {
            pickEnemyMove(1, 6);
        } else if (level == 8) {
            pickEnemyMove(1, 4);
        } else if (level == 9) {
            pickEnemyMove(1, 3);
        } else if (level == 10) {
            pickEnemyMove(1, 2);
        } else if (level == 11) {
            pickEnemyMove(1, 2);
        } else if (level == 12) {
            pickEnemyMove(1, 2);
        } else if (level == 13) {
            frameDelay = 17;
            pickEnemyMove(1, 2);
        } else if (level == 14) {
            frameDelay = 15;
            pickEnemyMove(1, 2);
        } else if (level == 15) {
            frameDelay = 12;
            pickEnemyMove(1, 2);
        } else if (level == 16) {
            frameDelay = 10;
            pickEnemyMove(1, 2);
        }

        // Draw enemy
        if (screenState == 8) {
            // Enemy defeated
            bufferGraphics.drawImage(enemyFrames[13], enemyX, enemyY, Graphics.TOP | Graphics.LEFT);
        } else if (enemyState == 0) {
            // Standing
            if (enemyFrameTick++ > 4) {
                enemyFrame++;
                enemyFrameTick = 0;
            }
            bufferGraphics.drawImage(enemyFrames[standSeq[enemyFrame % 4]], enemyX, enemyY,
                    Graphics.TOP | Graphics.LEFT);
        } else if (enemyState == 9) {
            // Waiting
            enemyFrameTick++;
            if (enemyFrameTick % frameSkip == 0) {
                enemyFrame++;
                enemyFrameTick = 0;
            }

            if (enemyFrameTick > randomLimit) {
                enemyFrameTick = 0;
                enemyState = 0;
            }

            bufferGraphics.drawImage(enemyFrames[standSeq[enemyFrame % 4]], enemyX, enemyY,
                    Graphics.TOP | Graphics.LEFT);
        } else if (enemyState == 6) {
            // Walking left
            enemyFrameTick++;
            if (enemyFrameTick % frameSkip == 0) {
                enemyFrame++;
                enemyFrameTick = 0;
            }

            if (distance >= 0 && enemyFrameTick <= randomLimit) {
                enemyX -= 4;
            } else {
                enemyFrameTick = 0;
                enemyState = 0;
            }

            bufferGraphics.drawImage(enemyFrames[enemyWalkSeq[enemyFrame % 3]], enemyX, enemyY,
                    Graphics.TOP | Graphics.LEFT);
        } else if (enemyState == 7) {
            // Walking right
            enemyFrameTick++;
            if (enemyFrameTick % frameSkip == 0) {
                enemyFrame++;
                enemyFrameTick = 0;
            }

            // A walk right stops once enemyX passes 70 pixels from the right edge.
            if (enemyX <= width - 70 && enemyFrameTick <= randomLimit) {
                enemyX += 4;
            } else {
                enemyFrameTick = 0;
                enemyState = 0;
            }

            bufferGraphics.drawImage(enemyFrames[enemyWalkSeq[enemyFrame % 3]], enemyX, enemyY,
                    Graphics.TOP | Graphics.LEFT);
        } else if (enemyState == 4) {
            // Crouching attack
            bufferGraphics.drawImage(enemyFrames[5], enemyX - 11, enemyY, Graphics.TOP | Graphics.LEFT);

            if (enemyFrameTick++ > 4) {
                enemyFrameTick = 0;
                input = 0;
                enemyState = 0;
            }
        } else if (enemyState == 3) {
            // Standing attack
            bufferGraphics.drawImage(enemyFrames[4], enemyX - 11, enemyY, Graphics.TOP | Graphics.LEFT);

            if (enemyFrameTick++ > 4) {
                enemyFrameTick = 0;
                input = 0;
                enemyState = 0;
            }
        } else if (enemyState == 2) {
            // Jumping
            bufferGraphics.drawImage(enemyFrames[3], enemyX, enemyY + jumpOffsets[enemyJumpFrame],
                    Graphics.TOP | Graphics.LEFT);

            // The post-increment draws jump offsets 0 to 12, all 13 entries, before the enemy
            // lands.
            if (enemyJumpFrame++ >= 12) {
                enemyJumpFrame = 0;
                enemyState = 0;
            }
        } else if (enemyState == 5) {
            // Jumping attack
            enemyJumpFrame++;

            if (enemyJumpFrame < 2) {
                bufferGraphics.drawImage(enemyFrames[4], enemyX, enemyY + jumpOffsets[enemyJumpFrame],
                        Graphics.TOP | Graphics.LEFT);
            } else if (enemyJumpFrame < 9) {
                bufferGraphics.drawImage(enemyFrames[10], enemyX - 11, enemyY + jumpOffsets[enemyJumpFrame],
                        Graphics.TOP | Graphics.LEFT);
            } else if (enemyJumpFrame < 12) {
                bufferGraphics.drawImage(enemyFrames[4], enemyX, enemyY + jumpOffsets[enemyJumpFrame],
                        Graphics.TOP | Graphics.LEFT);
            } else {
                enemyJumpFrame = 0;
                enemyState = 0;
                bufferGraphics.drawImage(enemyFrames[3], enemyX, enemyY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (enemyState == 8) {
            // Being attacked
            enemyX += 8;
            bufferGraphics.drawImage(enemyFrames[12], enemyX, enemyY + punchOffsets[enemyPunchStep++],
                    Graphics.TOP | Graphics.LEFT);

            if (enemyPunchStep >= 5) {
                enemyHealth -= healthStep;
                enemyPunchStep = 0;
                input = 0;
                enemyState = 0;
            }
        }

        // Draw player
        if (screenState == 50) {
            // Player defeated
            bufferGraphics.drawImage(playerFrames[13], playerX, playerY, Graphics.TOP | Graphics.LEFT);
        } else if (playerState == 0) {
            // Standing
            if (playerFrameTick++ > 4) {
                playerFrame++;
                playerFrameTick = 0;
            }
            bufferGraphics.drawImage(playerFrames[standSeq[playerFrame % 4]], playerX, playerY,
                    Graphics.TOP | Graphics.LEFT);
        } else if (playerState == 6) {
            // Walking left
            if (playerFrameTick++ > 4) {
                playerFrame++;
                playerFrameTick = 0;
            }
            bufferGraphics.drawImage(playerFrames[playerWalkSeq[playerFrame % 3]], playerX, playerY,
                    Graphics.TOP | Graphics.LEFT);
        } else if (playerState == 7) {
            // Walking right
            if (playerFrameTick++ > 4) {
                playerFrame++;
                playerFrameTick = 0;
            }
            bufferGraphics.drawImage(playerFrames[playerWalkSeq[playerFrame % 3]], playerX, playerY,
                    Graphics.TOP | Graphics.LEFT);
        } else if (playerState == 1) {
            // Crouching
            bufferGraphics.drawImage(playerFrames[3], playerX, playerY, Graphics.TOP | Graphics.LEFT);

            // Crouching holds its pose; every sixth frame input is cleared, and the next key
            // chooses what follows.
            if (playerFrameTick++ > 4) {
                playerFrameTick = 0;
                input = 0;
            }
        } else if (playerState == 2) {
            // Jumping
            bufferGraphics.drawImage(playerFrames[4], playerX, playerY + jumpOffsets[playerJumpFrame++],
                    Graphics.TOP | Graphics.LEFT);

            if (playerJumpFrame >= 12) {
                playerJumpFrame = 0;
                input = 0;
                playerState = 0;
            }
        } else if (playerState == 3) {
            // Standing attack
            bufferGraphics.drawImage(playerFrames[5], playerX, playerY, Graphics.TOP | Graphics.LEFT);

            if (playerFrameTick++ > 4) {
                playerFrameTick = 0;
                input = 0;
                playerState = 0;
            }
        } else if (playerState == 4) {
            // Crouching attack
            bufferGraphics.drawImage(playerFrames[6], playerX, playerY, Graphics.TOP | Graphics.LEFT);

            // A crouching attack ends back in the crouch, not in standing.
            if (playerFrameTick++ > 4) {
                playerFrameTick = 0;
                input = 0;
                playerState = 1;
            }
        } else if (playerState == 5) {
            // Jumping attack
            playerFrameTick++;

            if (playerFrameTick % frameSkip == 0) {
                playerFrame++;
            }

            if (playerFrame > 2) {
                playerFrame = 2;
                playerState = 2;
            }

            bufferGraphics.drawImage(playerFrames[attackSeq[playerFrame]], playerX,
                    playerY + jumpOffsets[playerJumpFrame++], Graphics.TOP | Graphics.LEFT);

            if (playerJumpFrame >= 12) {
                playerJumpFrame = 0;
                input = 0;
                playerState = 0;
            }
        } else if (playerState == 8) {
            // Being attacked
            bufferGraphics.drawImage(playerFrames[12], playerX, playerY + punchOffsets[playerPunchStep++],
                    Graphics.TOP | Graphics.LEFT);

            if (playerPunchStep >= 5) {
                playerHealth -= healthStep;
                playerPunchStep = 0;
                input = 0;
                playerState = 0;
            }
        }

        // Check collision
        distance = enemyX - (playerX + 32 + 16);

        if (distance < 0) {
            // Player attacks are checked first, so when both fighters attack in contact, the enemy
            // is the one hit.
            if (playerState == 3 || playerState == 4 || playerState == 5) {
                enemyState = 8;  // Enemy hit
            } else if (enemyState == 3 || enemyState == 4 || enemyState == 5) {
                playerState = 8;  // Player hit
            }
        }

        // Draw health bars
        bufferGraphics.setColor(0);
        bufferGraphics.drawRect(energyBarX, barY, playerHealth, 4);
        // The enemy bar is anchored at its right end and shrinks toward it. For example, with the
        // bar starting at 101 and maxBarWidth 54, health 30 is drawn from x 125.
        bufferGraphics.drawRect(energyBarRightX + maxBarWidth - enemyHealth, barY, enemyHealth, 4);
        bufferGraphics.setColor(colorYellow);
        bufferGraphics.fillRect(energyBarX, barY + 1, playerHealth, 3);
        bufferGraphics.fillRect(energyBarRightX + 1 + maxBarWidth - enemyHealth, barY + 1, enemyHealth, 3);
        bufferGraphics.drawImage(leftHud, hudLeftX, hudY, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.drawImage(rightHud, hudRightX, hudY, Graphics.TOP | Graphics.LEFT);

        String timePrefix = "";
        int deltaTime = (int) (System.currentTimeMillis() - lastTimeMillis);

        // A second is counted each time more than 1000 ms have passed, and the timestamp is then
        // reset to the current time.
        if (deltaTime > 1000) {
            lastTimeMillis = System.currentTimeMillis();
            roundSeconds--;

            if (roundSeconds == 0) {
                input = 0;
                // When time runs out, the fighter with less health loses; equal health counts as a
                // win for the player.
                if (playerHealth < enemyHealth) {
                    screenState = 50;  // Player loses
                } else {
                    screenState = 8;  // Enemy loses
                }
            }
        }

        // Single-digit times get a leading zero, so 9 shows as "09".
        if (roundSeconds < 10) {
            timePrefix = "0";
        }

        drawOutlinedText(timePrefix + roundSeconds, largeFont, 0, colorRed, centerX + 1, bgY + 4,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Picks the enemy's next state once per fight frame, before the enemy is drawn. A hit enemy
     * may counter-attack; busy moves are left alone; in contact a weighted roll chooses between
     * waiting, retreating, jumping and attacking; apart it chooses approach, wait or retreat.
     */
    final void pickEnemyMove(int maxCombo, int baseChance) {
        int moveChance = 0;

        if (enemyState == 8) {
            // Being hit: counter-attack once the player repeats one attack too often
            if (jumpCombo > maxCombo || kickCombo > maxCombo || punchCombo > maxCombo) {
                moveChance = Math.abs(random.nextInt() % 3);

                if (moveChance == 0) {
                    enemyState = 3;  // Standing attack
                } else if (moveChance == 1) {
                    enemyState = 4;  // Crouching attack
                } else if (moveChance == 2) {
                    enemyState = 5;  // Jumping attack
                }
            }
        } else if (enemyState == 8 || enemyState == 6 || enemyState == 7 || enemyState == 5 || enemyState == 2) {
            // Do nothing
        } else if (distance < 0) {
            if (enemyState == 0) {
                if (playerState == 8) {
                    // The roll covers 0 to baseChance + 5, or only to baseChance + 2 while the
                    // player is being hit, which leaves just wait, retreat or jump in that case.
                    moveChance = Math.abs(random.nextInt() % (baseChance + 3));
                } else {
                    moveChance = Math.abs(random.nextInt() % (baseChance + 6));
                }

                // Rolls below baseChance mean waiting. At level 1 (base 40) that is 40 of 46
                // values, so each attack has a 1 in 46 chance; at level 10 (base 2) there are 8
                // values and attacks take 3 of them.
                if (moveChance < baseChance) {
                    // Wait
                    enemyState = 0;
                } else if (moveChance == baseChance || moveChance == baseChance + 1) {
                    // Retreat
                    randomLimit = Math.abs(random.nextInt() % centerX);
                    enemyState = 7;
                    enemyFrameTick = 0;
                } else if (moveChance == baseChance + 2) {
                    // Jump
                    enemyState = 2;
                } else if (moveChance == baseChance + 3) {
                    // Crouching attack
                    enemyState = 4;
                } else if (moveChance == baseChance + 4) {
                    // Standing attack
                    enemyState = 3;
                } else if (moveChance == baseChance + 5) {
                    // Jumping attack
                    enemyState = 5;
                }
            }
        } else if (enemyState != 8) {
            // Out of contact the roll is 0 to 39: 20 values approach, 10 wait and 10 retreat.
            int walkChance = Math.abs(random.nextInt() % 40);

            if (walkChance < 20) {
                // Approach
                randomLimit = Math.abs(random.nextInt() % centerX);
                enemyState = 6;  // Walking left
                enemyFrameTick = 0;
                enemyFrame = 0;
            } else if (walkChance < 30) {
                // Wait
                enemyState = 0;
            } else {
                // Retreat
                randomLimit = Math.abs(random.nextInt() % centerX);
                enemyState = 7;  // Walking right
                enemyFrameTick = 0;
                enemyFrame = 0;
            }
        }
    }

    final void drawRegStepsScreen() {
        // Up and down move the highlighted step between 0 and the stored step flag, which the
        // player cannot pass.
        if (keyHeld) {
            if (input == 1) {
                input = 0;
                if (downloadFlag > 0) {
                    downloadFlag--;
                }
            } else if (input == 6) {
                input = 0;
                if (downloadFlag < MadFighters.downloadFlag) {
                    downloadFlag++;
                }
            }
        }

        // Draw gradient background
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, 1);

        // Each row i is filled with its own colour: red and green equal min(i, 255), blue min(200
        // + i / 4, 255). Later rows overdraw the lower part of earlier rectangles, so every row
        // ends in its own colour; row 100, for example, is (100, 100, 225).
        for (int i = 0; i < height; i++) {
            int gradientR = i;
            if (i > 255) {
                gradientR = 255;
            }

            int gradientB = 200 + (i >> 2);
            if (gradientB > 255) {
                gradientB = 255;
            }

            bufferGraphics.setColor(gradientR, gradientR, gradientB);
            bufferGraphics.fillRect(0, i, width, i);
        }

        int lineHeight = smallFont.getHeight() + 2;
        int textX = smallFont.stringWidth(cursor) + 4;
        int menuX = 0;
        int yPos = 0;

        // Draw info text
        drawOutlinedText(registrationTitle, smallFont, 0, colorWhite, textX, 2, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(colorLine);
        bufferGraphics.drawLine(0, 20, width, 20);
        drawOutlinedText(codeLine1, smallFont, 0, colorText, textX, 30, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(codeLine2, smallFont, 0, colorText, textX, 30 + lineHeight, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(codeLine3, smallFont, 0, colorText, textX, 30 + lineHeight * 2, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(codeLine4, smallFont, 0, colorText, textX, 30 + lineHeight * 3, Graphics.TOP | Graphics.LEFT);

        // Step 1: visit the site
        yPos = 30 + lineHeight * 5;
        int textColor;

        // Step 1 is highlighted in red with a blinking cursor; a finished step is drawn in yellow.
        if (downloadFlag == 0) {
            textColor = colorRed;
            blinkTick++;

            if ((blinkTick % 2) == 0) {
                drawOutlinedText(cursor, smallFont, 0, textColor, menuX + 1, yPos, Graphics.TOP | Graphics.LEFT);
            }

            if (keyHeld && input == 8) {
                input = 0;

                // Remember that step 1 was done
                MadFighters.downloadFlag = 1;
                regenerateCode();
                midlet.pauseGame();

                // Build URL; the fixed positions below overwrite the imei and try values
                StringBuffer url = new StringBuffer("http://www.games.example/wap/rjav/stepj.php?imei=123456789012345&try=12345678&id=j41&ref=" +
                        MadFighters.refId + "&rc=" +
                        MadFighters.rcCount);

                for (int i = 0; i < 15; i++) {
                    url.setCharAt(49 + i, MadFighters.regCodeText.charAt(i));
                }

                // The characters after the code mix random digits with offsetB, offsetC and
                // offsetA, each written as a digit character.
                url.setCharAt(69, (char) (randomInt(10) + 48));
                url.setCharAt(70, (char) (MadFighters.offsetB + 48));
                url.setCharAt(71, (char) (randomInt(10) + 48));
                url.setCharAt(72, (char) (randomInt(10) + 48));
                url.setCharAt(73, (char) (MadFighters.offsetC + 48));
                url.setCharAt(74, (char) (randomInt(10) + 48));
                url.setCharAt(75, (char) (MadFighters.offsetA + 48));
                url.setCharAt(76, (char) (randomInt(10) + 48));

                // openUrl always ends the application, so nothing after this runs in the current
                // session.
                openUrl(url.toString());
            }
        } else {
            textColor = colorYellow;
        }

        drawOutlinedText(step1Text, smallFont, 0, textColor, textX, yPos, Graphics.TOP | Graphics.LEFT);

        // Step 2: Enter registration code
        yPos += lineHeight;

        // Step 2 checks the current digits first; a player whose digits already match skips the
        // entry screen.
        if (downloadFlag == 1) {
            textColor = colorRed;
            blinkTick++;

            if ((blinkTick % 2) == 0) {
                drawOutlinedText(cursor, smallFont, 0, textColor, menuX + 1, yPos, Graphics.TOP | Graphics.LEFT);
            }

            if (keyHeld && input == 8) {
                input = 0;
                checkRegCode();

                if (registered == 1) {
                    screenState = 11;  // Code already valid: show status
                } else {
                    screenState = 12;  // Ask for the code
                }
            }
        } else {
            textColor = colorYellow;
        }

        drawOutlinedText(step2Text, smallFont, 0, textColor, textX, yPos, Graphics.TOP | Graphics.LEFT);

        drawBackButton();

        // The right soft key or '#' leaves for the menu without changing any registration state.
        if (keyHeld && input == -7) {
            input = 0;
            screenState = 0;
        }
    }

    /**
     * Draws the Back label in a white box with a black border at the bottom-right corner.
     */
    final void drawBackButton() {
        // The label box sits in the bottom-right corner with a one-pixel black frame around a
        // white fill. For example, a 14-pixel font gives a box 15 pixels tall.
        int labelHeight = smallFont.getHeight() - 2;
        int labelWidth = smallFont.stringWidth(backLabel);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(width - labelWidth - 3, height - labelHeight - 3, labelWidth + 3, labelHeight + 3);
        bufferGraphics.setColor(colorWhite);
        bufferGraphics.fillRect(width - labelWidth - 2, height - labelHeight - 2, labelWidth + 1, labelHeight + 1);
        bufferGraphics.setColor(0);
        bufferGraphics.drawString(backLabel, width - labelWidth - 1, height - labelHeight - 1,
                Graphics.TOP | Graphics.LEFT);
    }

    final void drawRegCodeScreen() {
        // Left and right move the cursor between the three digits and OK (0 to 3).
        if (keyHeld) {
            if (input == 2) {
                input = 0;
                if (regDigit > 0) {
                    regDigit--;
                }
            } else if (input == 5) {
                input = 0;
                if (regDigit < 3) {
                    regDigit++;
                }
            } else if (input >= 40000 && input <= 40009) {
                // Number input
                switch (regDigit) {
                    case 0:
                        MadFighters.digit1 = input - 40000;
                        regDigit++;
                        break;
                    case 1:
                        MadFighters.digit2 = input - 40000;
                        regDigit++;
                        break;
                    case 2:
                        MadFighters.digit3 = input - 40000;
                        regDigit++;
                        break;
                }
                input = 0;
            }
        }

        // Draw gradient background
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, 1);

        for (int i = 0; i < height; i++) {
            int gradientR = i;
            if (i > 255) {
                gradientR = 255;
            }

            int gradientB = 200 + (i >> 2);
            if (gradientB > 255) {
                gradientB = 255;
            }

            bufferGraphics.setColor(gradientR, gradientR, gradientB);
            bufferGraphics.fillRect(0, i, width, i);
        }

        int lineHeight = smallFont.getHeight() + 2;
        int textX = smallFont.stringWidth(cursor) + 4;
        int digitWidth = smallFont.stringWidth("X") + 4;

        drawOutlinedText(registrationTitle, smallFont, 0, colorWhite, textX, 2, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(colorLine);
        bufferGraphics.drawLine(0, 20, width, 20);
        drawOutlinedText(insertCodeText, smallFont, 0, colorText, textX, 30, Graphics.TOP | Graphics.LEFT);

        // Draw registration code digits
        int codeY = 30 + lineHeight;
        int digitColor;

        // Only the selected digit reacts. Fire or down adds one and up subtracts one, both
        // wrapping, so 9 + 1 gives 0 and (0 - 1 + 10) % 10 gives 9.
        if (regDigit == 0) {
            digitColor = colorRed;
            if (keyHeld) {
                if (input == 8 || input == 6) {
                    input = 0;
                    MadFighters.digit1 = (MadFighters.digit1 + 1) % 10;
                } else if (keyHeld && input == 1) {
                    input = 0;
                    MadFighters.digit1 = (MadFighters.digit1 - 1 + 10) % 10;
                }
            }
        } else {
            digitColor = colorYellow;
        }

        // Adding 48 turns the digit 0 to 9 into the characters '0' to '9'.
        drawOutlinedText("" + (char) (MadFighters.digit1 + 48), smallFont, 0, digitColor,
                textX, codeY, Graphics.TOP | Graphics.LEFT);
        textX += digitWidth;

        if (regDigit == 1) {
            digitColor = colorRed;
            if (keyHeld) {
                if (input == 8 || input == 6) {
                    input = 0;
                    MadFighters.digit2 = (MadFighters.digit2 + 1) % 10;
                } else if (input == 1) {
                    input = 0;
                    MadFighters.digit2 = (MadFighters.digit2 - 1 + 10) % 10;
                }
            }
        } else {
            digitColor = colorYellow;
        }

        drawOutlinedText("" + (char) (MadFighters.digit2 + 48), smallFont, 0, digitColor,
                textX, codeY, Graphics.TOP | Graphics.LEFT);
        textX += digitWidth;

        if (regDigit == 2) {
            digitColor = colorRed;
            if (keyHeld) {
                if (input == 8 || input == 6) {
                    input = 0;
                    MadFighters.digit3 = (MadFighters.digit3 + 1) % 10;
                } else if (input == 1) {
                    input = 0;
                    MadFighters.digit3 = (MadFighters.digit3 - 1 + 10) % 10;
                }
            }
        } else {
            digitColor = colorYellow;
        }

        drawOutlinedText("" + (char) (MadFighters.digit3 + 48), smallFont, 0, digitColor,
                textX, codeY, Graphics.TOP | Graphics.LEFT);
        // A gap of four digit widths separates OK from the third digit.
        textX += digitWidth * 4;

        if (regDigit == 3) {
            digitColor = colorRed;
            // Unlike the other actions here, OK does not require keyHeld, so the release of fire
            // also confirms. The code is checked after pauseGame, and the cursor is reset for the
            // next visit.
            if (input == 8) {
                input = 0;
                midlet.pauseGame();
                checkRegCode();
                screenState = 11;  // Next screen
                regDigit = 0;
            }
        } else {
            digitColor = colorGrey;
        }

        drawOutlinedText(okLabel, smallFont, 0, digitColor, textX, codeY, Graphics.TOP | Graphics.LEFT);
        drawBackButton();

        // Backing out resets the cursor but keeps the digits entered so far in the statics.
        if (keyHeld && input == -7) {
            input = 0;
            screenState = 0;
            regDigit = 0;
        }
    }

    final void drawRegStatusScreen() {
        // Draw gradient background
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, 1);

        for (int i = 0; i < height; i++) {
            int gradientR = i;
            if (i > 255) {
                gradientR = 255;
            }

            int gradientB = 200 + (i >> 2);
            if (gradientB > 255) {
                gradientB = 255;
            }

            bufferGraphics.setColor(gradientR, gradientR, gradientB);
            bufferGraphics.fillRect(0, i, width, i);
        }

        int lineHeight = smallFont.getHeight() + 2;
        int textX = smallFont.stringWidth(cursor) + 4;

        drawOutlinedText(registrationTitle, smallFont, 0, colorWhite, textX, 2, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(colorLine);
        bufferGraphics.drawLine(0, 20, width, 20);
        drawOutlinedText(statusLabel, smallFont, 0, colorText, textX, 30, Graphics.TOP | Graphics.LEFT);

        int statusY = 30 + lineHeight;

        // A failed check shows the status and a retry line in orange; a success shows one red
        // line.
        if (registered == 0) {
            drawOutlinedText(unregisteredText, smallFont, 0, colorOrange, textX, statusY, Graphics.TOP | Graphics.LEFT);
            drawOutlinedText(retryText, smallFont, 0, colorOrange, textX, statusY + lineHeight,
                    Graphics.TOP | Graphics.LEFT);
        } else {
            drawOutlinedText(registeredText, smallFont, 0, colorRed, textX, statusY, Graphics.TOP | Graphics.LEFT);
        }

        drawOutlinedText(backLabel, smallFont, 0, colorRed, textX, statusY + lineHeight * 2,
                Graphics.TOP | Graphics.LEFT);

        // Confirming clears the digits, draws new offsets and resets both step flags before
        // pauseGame runs, so registration starts again from step 1. The usage counter goes up only
        // after a success.
        if (keyHeld && input == 8) {
            MadFighters.digit1 = 0;
            MadFighters.digit2 = 0;
            MadFighters.digit3 = 0;
            regenerateCode();
            input = 0;
            screenState = 0;
            MadFighters.downloadFlag = 0;
            downloadFlag = 0;

            if (registered == 1) {
                MadFighters.rcCount++;
            }

            midlet.pauseGame();
        }
    }

    final void drawDownloadScreen() {
        // Up and down choose between Yes (0) and No (1), clamped at both ends.
        if (keyHeld) {
            if (input == 1) {
                input = 0;
                if (downloadChoice > 0) {
                    downloadChoice--;
                }
            } else if (input == 6) {
                input = 0;
                if (downloadChoice < 1) {
                    downloadChoice++;
                }
            }
        }

        // Draw gradient background
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, 1);

        for (int i = 0; i < height; i++) {
            int gradientR = i;
            if (i > 255) {
                gradientR = 255;
            }

            int gradientB = 200 + (i >> 2);
            if (gradientB > 255) {
                gradientB = 255;
            }

            bufferGraphics.setColor(gradientR, gradientR, gradientB);
            bufferGraphics.fillRect(0, i, width, i);
        }

        int lineHeight = smallFont.getHeight() + 2;
        int textX = smallFont.stringWidth(cursor) + 4;
        int menuX = 0;

        drawOutlinedText(downloadLabel, smallFont, 0, colorWhite, textX, 2, Graphics.TOP | Graphics.LEFT);
        bufferGraphics.setColor(colorLine);
        bufferGraphics.drawLine(0, 20, width, 20);
        drawOutlinedText(promptLine1, smallFont, 0, colorText, textX, 30, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(promptLine2, smallFont, 0, colorText, textX, 30 + lineHeight, Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(promptLine3, smallFont, 0, colorText, textX, 30 + lineHeight * 2,
                Graphics.TOP | Graphics.LEFT);
        drawOutlinedText(promptLine4, smallFont, 0, colorText, textX, 30 + lineHeight * 3,
                Graphics.TOP | Graphics.LEFT);

        int promptY = 30 + lineHeight * 4;
        int textColor;

        // Yes opens the download page, and openUrl ends the application.
        if (downloadChoice == 0) {
            textColor = colorRed;
            blinkTick++;

            if ((blinkTick % 2) == 0) {
                drawOutlinedText(cursor, smallFont, 0, textColor, menuX + 1, promptY, Graphics.TOP | Graphics.LEFT);
            }

            if (keyHeld && input == 8) {
                input = 0;
                openUrl("http://www.games.example/wap.php?id=j41&ref=" + MadFighters.refId + "&rc=" + MadFighters.rcCount);
            }
        } else {
            textColor = colorYellow;
        }

        drawOutlinedText(yesLabel, smallFont, 0, textColor, textX, promptY, Graphics.TOP | Graphics.LEFT);
        promptY += lineHeight;

        // No returns to the menu and resets the choice for next time.
        if (downloadChoice == 1) {
            textColor = colorRed;
            blinkTick++;

            if ((blinkTick % 2) == 0) {
                drawOutlinedText(cursor, smallFont, 0, textColor, menuX + 1, promptY, Graphics.TOP | Graphics.LEFT);
            }

            if (keyHeld && input == 8) {
                input = 0;
                screenState = 0;
                downloadChoice = 0;
            }
        } else {
            textColor = colorYellow;
        }

        drawOutlinedText(noLabel, smallFont, 0, textColor, textX, promptY, Graphics.TOP | Graphics.LEFT);
        drawBackButton();

        if (keyHeld && input == -7) {
            input = 0;
            screenState = 0;
            downloadChoice = 0;
        }
    }

    /**
     * Each expected digit is the stored offset plus one code digit, modulo 10. For example,
     * offsetA 2 with '9' at index 11 gives (2 + 9) % 10 = 1, and registered becomes 1 only if all
     * three entered digits match.
     */
    final void checkRegCode() {
        int offsetA = (MadFighters.offsetA + MadFighters.regCodeText.charAt(11) - 48) % 10;
        int offsetB = (MadFighters.offsetB + MadFighters.regCodeText.charAt(10) - 48) % 10;
        int offsetC = (MadFighters.offsetC + MadFighters.regCodeText.charAt(9) - 48) % 10;

        if (MadFighters.digit1 == offsetA && MadFighters.digit2 == offsetB && MadFighters.digit3 == offsetC) {
            registered = 1;  // Success
        } else {
            registered = 0;  // Failed
        }
    }

    /**
     * Uses the same formula as the constructor: a random digit plus the code digit at index 14, 12
     * or 13, modulo 10. A call therefore changes the values checkRegCode expects.
     */
    final void regenerateCode() {
        MadFighters.offsetA = (randomInt(10) + (MadFighters.regCodeText.charAt(14) - 48)) % 10;
        MadFighters.offsetB = (randomInt(10) + (MadFighters.regCodeText.charAt(12) - 48)) % 10;
        MadFighters.offsetC = (randomInt(10) + (MadFighters.regCodeText.charAt(13) - 48)) % 10;
    }

    final void detectSoftKeys() {
        // Needs the platform property to exist and be at least two characters long; a platform
        // name starting with "No" or "So" gets -6 and -7 directly.
        String platform = System.getProperty("microedition.platform");

        if ((platform.charAt(0) != 'N' || platform.charAt(1) != 'o') &&
                (platform.charAt(0) != 'S' || platform.charAt(1) != 'o')) {
            // Detect soft keys for different platforms
            softKeyLeft = 0;
            softKeyRight = 0;

            // Each probe loads a vendor-specific class. Whichever class is found first decides the
            // key codes, and a missing class falls through to the next probe.
            try {
                Class.forName("com.siemens.mp.lcdui.Image");
                softKeyLeft = -1;
                softKeyRight = -4;
            } catch (ClassNotFoundException e) {
                try {
                    Class.forName("com.motorola.phonebook.PhoneBookRecord");
                    // Here the name of key -21 decides between the negative and the positive pair
                    // of codes.
                    if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                        softKeyLeft = -21;
                        softKeyRight = -22;
                    } else {
                        softKeyLeft = 21;
                        softKeyRight = 22;
                    }
                } catch (ClassNotFoundException e2) {
                    try {
                        // Matches on key 21 and then on key -6 overwrite each other, so a "SOFT"
                        // name on -6 wins.
                        if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                            softKeyLeft = 21;
                            softKeyRight = 22;
                        }

                        if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                            softKeyLeft = -6;
                            softKeyRight = -7;
                        }
                    } catch (Exception e3) {
                        // Ignore
                    }

                    // Every code from -127 to 126 whose name contains "SOFT" is checked: a "1" in
                    // the name sets the left key and a "2" sets the right. Any code whose name
                    // lookup throws resets both to -6 and -7, and later matches can override that
                    // again.
                    for (int i = -127; i < 127; i++) {
                        try {
                            if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
                                if (getKeyName(i).indexOf("1") >= 0) {
                                    softKeyLeft = i;
                                }
                                if (getKeyName(i).indexOf("2") >= 0) {
                                    softKeyRight = i;
                                }
                            }
                        } catch (Exception e4) {
                            softKeyLeft = -6;
                            softKeyRight = -7;
                        }
                    }
                }
            }
        } else {
            softKeyLeft = -6;
            softKeyRight = -7;
        }
    }

    final int randomInt(int limit) {
        // The remainder of nextInt() lies between -(limit - 1) and limit - 1, and abs folds it
        // into 0 to limit - 1; for example, -7 becomes 7.
        return Math.abs(random.nextInt() % limit);
    }

    final void openUrl(String url) {
        String platform = System.getProperty("microedition.platform");

        // Platforms whose name starts with "No" end the application before the request; others
        // make the request first and then end it. A request the device cannot handle is only
        // printed.
        if (platform.charAt(0) == 'N' && platform.charAt(1) == 'o') {
            exitApp();
            try {
                midlet.platformRequest(url);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                midlet.platformRequest(url);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            exitApp();
        }
    }

    private final void exitApp() {
        // Clears the display, runs the MIDlet's own destroyApp, and then tells the application
        // manager the MIDlet has been destroyed.
        display.setCurrent(null);
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
}
