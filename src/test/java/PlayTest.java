/*
 * Plays MadFighters through the headless phone the way a user would, with one scenario per test.
 * Each test calls start() first: it zeroes rcCount, reseeds the random source, clears the message
 * log, boots the MIDlet and stops its loop. From then on, every tap() runs keyPressed, tick,
 * keyReleased, tick by hand. Assertions read the canvas's fields and the MadFighters statics
 * directly. A URL handed to platformRequest is read back from the message log. restart() launches
 * the MIDlet again in the same phone, so the memory record store survives; loadRegistration()
 * after clobbering a static proves that a value was written to the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each thing a player does, through MadFighters and FightCanvas in the headless phone.
 */
public class PlayTest extends PhoneTest {

    @Test
    public void startShowsTheMenuOverTheTitle() throws Exception {
        start();
        // The display can switch to the canvas after startApp returns, so the test polls for up to
        // about a second before asserting.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != canvas; i++) {
            Thread.sleep(10);
        }
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(0, canvas.screenState);
        assertEquals(0, canvas.menuIndex);
        // One tick paints the frame into the buffer; the mask drops the alpha byte that getRGB
        // returns.
        canvas.tick();
        int[] pixel = new int[1];
        canvas.buffer.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0x203060, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void menuCyclesBothWays() throws Exception {
        start();
        // The menu has five entries, so the fifth RIGHT wraps to 0 and a LEFT from 0 wraps to 4.
        for (int i = 1; i <= 5; i++) {
            tap(RIGHT);
            assertEquals(i % 5, canvas.menuIndex);
        }
        tap(LEFT);
        assertEquals(4, canvas.menuIndex);
    }

    @Test
    public void infoScrollsAndADirectionReturns() throws Exception {
        start();
        tap(RIGHT);
        tap(FIRE);
        assertEquals(6, canvas.screenState);
        // scrollX is sampled after the tap's own two ticks, so the drop of 6 over three ticks
        // means 2 pixels per tick.
        int scrollX = canvas.scrollX;
        ticks(3);
        assertEquals(scrollX - 6, canvas.scrollX);
        tap(DOWN);
        assertEquals(0, canvas.screenState);
    }

    @Test
    public void newGameUnregisteredOpensRegistration() throws Exception {
        // start() never sets registered, so New Game goes to registration screen 9 instead of a
        // fight.
        start();
        tap(FIRE);
        assertEquals(0, canvas.registered);
        assertEquals(9, canvas.screenState);
    }

    @Test
    public void stepOneSavesAndRequestsTheStepUrl() throws Exception {
        start();
        tap(FIRE);
        tap(FIRE);
        assertTrue(ended());
        // The second FIRE ends the MIDlet, so the URL can only be read from the emulator's message
        // log.
        String url = requestedUrl();
        assertNotNull(url);
        assertTrue(url.startsWith("http://www.games.example/wap/rjav/stepj.php?imei="));
        // The checks use fixed positions: characters 49 to 63 hold the 15-character code, and 70,
        // 73 and 75 each hold a single digit. rc=0 holds because boot() zeroed rcCount.
        assertEquals(MadFighters.regCodeText, url.substring(49, 64));
        assertEquals("" + MadFighters.offsetB, url.substring(70, 71));
        assertEquals("" + MadFighters.offsetC, url.substring(73, 74));
        assertEquals("" + MadFighters.offsetA, url.substring(75, 76));
        assertTrue(url.endsWith("&id=j41&ref=" + MadFighters.refId + "&rc=0"));
        // Overwriting the statics before loadRegistration() proves that downloadFlag 1 and offsetA
        // came from the saved record.
        int offsetA = MadFighters.offsetA;
        MadFighters.downloadFlag = 0;
        MadFighters.offsetA = -1;
        midlet.loadRegistration();
        assertEquals(1, MadFighters.downloadFlag);
        assertEquals(offsetA, MadFighters.offsetA);
    }

    @Test
    public void resumeOpensStepTwoAndAsksForTheCode() throws Exception {
        start();
        tap(FIRE);
        tap(FIRE);
        String code = MadFighters.regCodeText;
        restart();
        assertEquals(code, MadFighters.regCodeText);
        // The restored downloadFlag of 1 sends FIRE on screen 9 to code entry (12) instead of a
        // new request.
        assertEquals(9, canvas.screenState);
        assertEquals(1, canvas.downloadFlag);
        tap(FIRE);
        assertEquals(12, canvas.screenState);
    }

    @Test
    public void codeEntrySetsDigitsAndRefusesAWrongCode() throws Exception {
        start();
        tap(FIRE);
        // The canvas keeps its own downloadFlag beside the static, so both are set to skip the
        // step-one request.
        canvas.downloadFlag = MadFighters.downloadFlag = 1;
        tap(FIRE);
        assertEquals(12, canvas.screenState);
        // '7' and '4' are KEY_NUM7 and KEY_NUM4, because number key codes equal their characters'
        // codes.
        tap('7');
        tap('4');
        assertEquals(7, MadFighters.digit1);
        assertEquals(4, MadFighters.digit2);
        assertEquals(2, canvas.regDigit);
        tap(ARROW_UP);
        assertEquals(9, MadFighters.digit3);
        tap(ARROW_LEFT);
        // After ARROW_LEFT moves back to the second digit, SELECT raises it from 4 to 5.
        tap(SELECT);
        assertEquals(5, MadFighters.digit2);
        tap(ARROW_RIGHT);
        tap(ARROW_RIGHT);
        tap(SELECT);
        // The entered code 7, 5, 9 is refused: the test lands on status screen 11 with registered
        // still 0.
        assertEquals(11, canvas.screenState);
        assertEquals(0, canvas.registered);
        MadFighters.digit1 = 0;
        // Reloading restores digit1 as 7, so the digits were saved before the refusal was shown.
        midlet.loadRegistration();
        assertEquals(7, MadFighters.digit1);

        tap(FIRE);
        tap(FIRE);
        canvas.downloadFlag = 1;
        tap(FIRE);
        assertEquals(12, canvas.screenState);
        // BACK on the code screen leaves for the menu without submitting.
        tap(BACK);
        assertEquals(0, canvas.screenState);
    }

    @Test
    public void statusClearsAndCountsOnlyWhenRegistered() throws Exception {
        start();
        canvas.screenState = 11;
        MadFighters.digit1 = 3;
        MadFighters.downloadFlag = canvas.downloadFlag = 1;
        tap(FIRE);
        assertEquals(0, canvas.screenState);
        // For an unregistered player, FIRE on status screen 11 clears digit1 and downloadFlag and
        // leaves rcCount alone.
        assertEquals(0, MadFighters.digit1);
        assertEquals(0, MadFighters.downloadFlag);
        assertEquals(0, MadFighters.rcCount);

        canvas.screenState = 11;
        canvas.registered = 1;
        tap(FIRE);
        // Once registered, the same key raises rcCount to 1, and the reload shows that this count
        // was stored.
        assertEquals(1, MadFighters.rcCount);
        MadFighters.rcCount = 0;
        midlet.loadRegistration();
        assertEquals(1, MadFighters.rcCount);
    }

    @Test
    public void downloadNoAndBackReturnYesRequestsTheSite() throws Exception {
        start();
        // Two LEFTs from 0 wrap to index 3, the download offer, which is screen 10.
        tap(LEFT);
        tap(LEFT);
        tap(FIRE);
        assertEquals(10, canvas.screenState);
        tap(DOWN);
        tap(FIRE);
        assertEquals(0, canvas.screenState);
        tap(FIRE);
        tap(BACK);
        assertEquals(0, canvas.screenState);
        // With the default choice, FIRE requests the site URL instead of returning to the menu.
        tap(FIRE);
        tap(FIRE);
        assertTrue(ended());
        assertEquals("http://www.games.example/wap.php?id=j41&ref=" + MadFighters.refId + "&rc=0", requestedUrl());
    }

    @Test
    public void exitSavesAndDestroys() throws Exception {
        start();
        MadFighters.digit3 = 6;
        // One LEFT wraps to index 4, Exit, which saves the state before ending.
        tap(LEFT);
        tap(FIRE);
        assertTrue(ended());
        MadFighters.digit3 = 0;
        midlet.loadRegistration();
        assertEquals(6, MadFighters.digit3);

        restart();
        tap(RIGHT);
        tap(FIRE);
        // SOFT_LEFT is held and ticked without a release, since the MIDlet ends on that first
        // tick.
        canvas.keyPressed(SOFT_LEFT);
        canvas.tick();
        assertTrue(ended());
    }

    @Test
    public void stateComesBackAfterQuitting() throws Exception {
        start();
        String code = MadFighters.regCodeText;
        assertTrue(code.startsWith("35"));
        // A fresh phone's code starts with "35", and all three counters start at zero.
        assertEquals(0, MadFighters.downloadFlag + MadFighters.digit1 + MadFighters.rcCount);
        MadFighters.downloadFlag = 1;
        MadFighters.digit2 = 8;
        MadFighters.rcCount = 2;
        int offsetB = MadFighters.offsetB;
        tap(LEFT);
        tap(FIRE);
        assertTrue(ended());

        restart();
        assertEquals(code, MadFighters.regCodeText);
        assertEquals(1, MadFighters.downloadFlag);
        assertEquals(8, MadFighters.digit2);
        assertEquals(offsetB, MadFighters.offsetB);
        assertEquals(2, MadFighters.rcCount);
        assertEquals(9, canvas.screenState);
    }

    @Test
    public void fightMovesHitsAndBackAbandons() throws Exception {
        start();
        // rolls(25) gives the enemy the same roll on every choice, so its moves repeat.
        FightCanvas.random = rolls(25);
        fight();
        assertEquals(2, canvas.screenState);
        assertEquals(54, canvas.maxBarWidth);
        assertEquals(54, canvas.enemyHealth);
        assertEquals(60, canvas.roundSeconds);

        // RIGHT stays pressed across a tick here, unlike tap(), so the walk state 7 and the -4
        // ground shift can be seen.
        canvas.keyPressed(RIGHT);
        canvas.tick();
        assertEquals(7, canvas.playerState);
        assertEquals(-4, canvas.groundOffset);
        canvas.keyReleased(RIGHT);
        canvas.tick();
        assertEquals(0, canvas.playerState);
        tap(UP);
        assertEquals(2, canvas.playerState);
        ticks(12);
        assertEquals(0, canvas.playerState);
        tap(DOWN);
        assertEquals(1, canvas.playerState);
        tap(FIRE);
        assertEquals(4, canvas.playerState);
        ticks(8);
        tap(RIGHT);
        assertEquals(0, canvas.playerState);

        // The enemy is put 40 pixels away, in reach; the punch costs it 2 health and knocks it
        // back 40 pixels.
        int enemyX = canvas.playerX + 40;
        canvas.enemyX = enemyX;
        canvas.tick();
        tap(FIRE);
        ticks(4);
        assertEquals(52, canvas.enemyHealth);
        assertEquals(enemyX + 40, canvas.enemyX);

        ticks(6);
        canvas.enemyX = canvas.playerX + 40;
        canvas.tick();
        // Forcing enemyState to 3 makes the enemy attack, which costs the player 2 health.
        canvas.enemyState = 3;
        ticks(6);
        assertEquals(52, canvas.playerHealth);

        tap(BACK);
        assertEquals(0, canvas.screenState);
    }

    @Test
    public void roundEndsInWinThenLoss() throws Exception {
        start();
        fight();
        canvas.enemyHealth = 0;
        canvas.tick();
        // A win shows screen 8, and 61 ticks later the game moves on to level 2 on screen 1.
        assertEquals(8, canvas.screenState);
        ticks(61);
        assertEquals(2, canvas.level);
        assertEquals(1, canvas.screenState);

        fight();
        canvas.playerHealth = 0;
        canvas.tick();
        // A loss shows screen 50, and 61 ticks later the game returns to the menu.
        assertEquals(50, canvas.screenState);
        ticks(61);
        assertEquals(0, canvas.screenState);
    }

    @Test
    public void winningLevelSixteenEndsTheGame() throws Exception {
        start();
        fight();
        canvas.level = 16;
        canvas.enemyHealth = 0;
        ticks(62);
        // Winning at level 16 shows the ending screen 7 instead of advancing a level.
        assertEquals(7, canvas.screenState);
        ticks(201);
        assertEquals(0, canvas.screenState);
    }

    @Test
    public void pauseAndResumeKeepOneLoop() throws Exception {
        // boot() leaves the loop running so that the pause and resume act on a live thread.
        boot();
        Thread loop = canvas.thread;
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertSame(canvas, midlet.canvas);
        // startApp creates a canvas only when none exists, so the resumed MIDlet keeps the same
        // canvas and the same thread.
        assertSame(loop, canvas.thread);
        assertTrue(loop.isAlive());
        stopLoop();
        assertFalse(loop.isAlive());
    }
}
