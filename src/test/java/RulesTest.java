import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules that play rests on: the time-out, the enemy's choices and image scaling.
 */
public class RulesTest extends PhoneTest {

    @Test
    public void timeOutGivesEqualHealthTheWinAndLowerHealthTheLoss() throws Exception {
        start();
        fight();
        canvas.playerHealth = canvas.enemyHealth = 30;
        canvas.roundSeconds = 1;
        canvas.lastTimeMillis = System.currentTimeMillis() - 2000;
        canvas.tick();
        assertEquals(8, canvas.screenState);

        canvas.screenState = 2;
        canvas.playerHealth = 29;
        canvas.roundSeconds = 1;
        canvas.lastTimeMillis = System.currentTimeMillis() - 2000;
        canvas.tick();
        assertEquals(50, canvas.screenState);
    }

    /** The enemy's next state after one pickEnemyMove(maxCombo, baseChance) with a fixed roll. */
    int choice(int enemyState, int distance, int roll, int maxCombo, int baseChance) {
        canvas.enemyState = enemyState;
        canvas.distance = distance;
        FightCanvas.random = rolls(roll);
        canvas.pickEnemyMove(maxCombo, baseChance);
        return canvas.enemyState;
    }

    @Test
    public void enemyApproachesWaitsOrRetreatsOutOfReach() throws Exception {
        start();
        assertEquals(6, choice(0, 10, 19, 3, 40));
        assertEquals(0, choice(3, 10, 29, 3, 40));
        assertEquals(7, choice(0, 10, 30, 3, 40));
        assertEquals(6, choice(6, 10, 30, 3, 40));
    }

    @Test
    public void enemyInReachActsFromStandingByItsLevelsChance() throws Exception {
        start();
        assertEquals(0, choice(0, -1, 39, 3, 40));
        assertEquals(7, choice(0, -1, 41, 3, 40));
        assertEquals(2, choice(0, -1, 42, 3, 40));
        assertEquals(4, choice(0, -1, 43, 3, 40));
        assertEquals(3, choice(0, -1, 44, 3, 40));
        assertEquals(5, choice(0, -1, 45, 3, 40));
        assertEquals(3, choice(3, -1, 40, 3, 40));

        // While the player is hit, no new attack starts.
        canvas.playerState = 8;
        assertEquals(0, choice(0, -1, 45, 3, 40));
    }

    @Test
    public void hitEnemyCountersOnlyARepeatedAttack() throws Exception {
        start();
        canvas.punchCombo = 3;
        assertEquals(8, choice(8, -1, 1, 3, 40));
        canvas.punchCombo = 4;
        assertEquals(4, choice(8, -1, 1, 3, 40));
    }

    /**
     * In reach, roll 12 waits at level 1's chance of 40 and retreats at level 4's chance of 12;
     * the retreat is bounded by the screen's width.
     */
    @Test
    public void enemyMovesByLevel() throws Exception {
        start();
        fight();
        FightCanvas.random = rolls(12);
        canvas.enemyX = canvas.playerX + 40;
        ticks(3);
        assertEquals(0, canvas.enemyState);
        canvas.level = 4;
        canvas.tick();
        assertEquals(7, canvas.enemyState);

        // A retreat stops 70 pixels short of the right edge, also on a screen taller than wide.
        canvas.bottomY = canvas.width + 44;
        canvas.enemyX = canvas.width - 68;
        canvas.tick();
        assertEquals(0, canvas.enemyState);
        assertEquals(canvas.width - 68, canvas.enemyX);
    }

    @Test
    public void scaleImagePicksNearestOrAveragesBoxes() throws Exception {
        start();
        Image image = Image.createRGBImage(new int[] {0x000000, 0xFFFFFF}, 2, 1, false);
        int[] pixels = new int[4];
        canvas.scaleImage(image, 4, 1, 0).getRGB(pixels, 0, 4, 0, 0, 4, 1);
        assertEquals(0x000000, pixels[0] & 0xFFFFFF);
        assertEquals(0x000000, pixels[1] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[2] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[3] & 0xFFFFFF);
        canvas.scaleImage(image, 1, 1, 1).getRGB(pixels, 0, 1, 0, 0, 1, 1);
        assertEquals(0x7F7F7F, pixels[0] & 0xFFFFFF);
        assertNull(canvas.scaleImage(null, 4, 1, 1));
    }
}
