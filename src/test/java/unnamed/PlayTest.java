/*
 * Tests play itself: the guard at a stage's end, the end of stage thirteen, the loss of the last
 * life, the pause menu and a weapon change. Each test starts a new game through the local playing
 * helper and sets the lives by reflection. It then types cheat codes to jump ahead, holds
 * direction and fire keys for set times and asserts the static fields that result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    /** A new game in play; lives enough to walk through the units where a test needs it. */
    private static Game playing(int lives) throws Exception {
        Game game = Game.playing();
        // Lives are set once the game is in play, which overwrites what the new game started with.
        game.set("GameScreen.lives", Integer.valueOf(lives));
        return game;
    }

    @Test
    public void theGuardBlocksTheEndThenClearingLoadsTheNextStageWithThePoints() throws Exception {
        Game game = playing(99);
        // Two uses of code 5455 must leave the first value of sections at 2.
        game.cheat("5455");
        game.cheat("5455");
        assertEquals(2, ((int[]) game.get("GameScreen.sections"))[0]);
        int guardX = game.i("GameScreen.barrierX");
        assertTrue(guardX > 0);
        // Four seconds of RIGHT must neither start a transition nor carry the player past barrierX
        // while the guard stands.
        game.hold(4000, Game.RIGHT);
        assertEquals(0, game.i("GameScreen.transitionTicks"));
        assertTrue(game.i("GameScreen.playerX") < guardX);
        // With codes 8365 and 9283 typed, the same walk reaches stage 2.
        game.cheat("8365");
        game.cheat("9283");
        game.hold(2000, Game.RIGHT);
        game.waitFor("GameCanvas.stage", 2);
        game.waitFor("GameCanvas.state", 5);
        // the cheat's 10000 and what the fire key of the typed codes shot
        int points = game.i("GameCanvas.points");
        assertTrue(points >= 10000);
        assertEquals(points, game.i("GameScreen.runPoints"));
        // Clearing stage 1 saves stage 2.
        assertEquals(2, game.i("GameCanvas.savedStage"));
        game.exit();
    }

    @Test
    public void clearingStageThirteenReachesScreen16AndUnlocksTheBonus() throws Exception {
        Game game = playing(3);
        game.cheat("946");
        game.waitFor("GameCanvas.stage", 13);
        game.waitFor("GameCanvas.state", 5);
        // With 99 lives, six uses of code 5455 walk through stage 13 to screen 16.
        game.set("GameScreen.lives", Integer.valueOf(99));
        for (int section = 0; section < 6; section++) {
            game.cheat("5455");
        }
        game.waitScreen(16);
        assertTrue(((Boolean) game.get("GameCanvas.bonusUnlocked")).booleanValue());
        // saveIndex is expected to be 2 once the bonus is unlocked.
        assertEquals(2, game.i("GameCanvas.saveIndex"));
        game.press(Game.FIRE);
        game.waitScreen(3);
        game.exit();
    }

    @Test
    public void losingTheLastLifeReachesTheHighScoreCheck() throws Exception {
        Game game = playing(1);
        // One life and 10000 points: the walk into the first walker must end the run at the name
        // entry, screen 9, with level cleared.
        game.cheat("8365");
        // into the first walker
        game.hold(5000, Game.RIGHT);
        game.waitScreen(9);
        assertEquals(10000, game.i("GameCanvas.points"));
        assertEquals(null, game.get("GameScreen.level"));
        game.exit();
    }

    @Test
    public void thePauseMenuResumesRestartsAndQuits() throws Exception {
        Game game = playing(3);
        game.press(Game.SOFT_LEFT);
        game.waitScreen(1);
        // FIRE on the first entry resumes play.
        game.press(Game.FIRE);
        game.waitFor("GameCanvas.state", 5);
        game.press(Game.SOFT_LEFT);
        game.waitScreen(1);
        // The second entry leads through screen 17 to a restart: a new load, state 4, then play.
        game.press(Game.DOWN, Game.FIRE);
        game.waitScreen(17);
        game.press(Game.FIRE);
        game.waitFor("GameCanvas.state", 4);
        game.waitFor("GameCanvas.state", 5);
        game.waitFor("GameScreen.transitionTicks", 0);
        game.quit();
        // Quitting the restarted run leads to the main menu, screen 3, with level null.
        game.waitScreen(3);
        assertEquals(null, game.get("GameScreen.level"));
        game.exit();
    }

    @Test
    public void aCheatCodeChangesTheWeaponWhoseShotsScore() throws Exception {
        Game game = playing(3);
        game.cheat("9373");
        // Code 9373 is expected to give attackMode 2 with 40 rounds; holding RIGHT and FIRE must
        // spend some rounds and score at least 100.
        assertEquals(2, game.i("GameScreen.attackMode"));
        assertEquals(40, game.i("GameScreen.ammunition"));
        game.hold(4000, Game.RIGHT, Game.FIRE);
        assertTrue(game.i("GameScreen.ammunition") < 40);
        assertTrue(game.i("GameScreen.score") >= 100);
        game.exit();
    }
}
