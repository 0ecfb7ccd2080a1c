/*
 * Checks what the game writes to its record store and reads back from it. The first test checks a
 * high-score name typed at the name screen. The second checks language, sound, reached stages and
 * scores across a restart of the emulator, which depends on Game.start keeping the store that
 * Game.fresh deletes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class RecordTest {
    @Test
    public void aNameEnteredForANewHighScoreLandsInTheRecord() throws Exception {
        Game game = Game.playing();
        game.cheat("8365");
        game.quit();
        game.waitScreen(9);
        // "A" becomes "B", then a new letter becomes "C"
        game.press(Game.UP, Game.RIGHT, Game.UP, Game.UP, Game.FIRE);
        game.waitScreen(4);
        // markedRank 0: the new score is placed first.
        assertEquals(0, game.i("GameScreen.markedRank"));
        DataInputStream record = game.record();
        // language, sound, eight ints of progress, the bonus: then the scores
        record.skipBytes(35);
        assertEquals("BC", record.readUTF());
        assertTrue(record.readInt() >= 10000);
        game.exit();
    }

    @Test
    public void aRestartReadsLanguageSoundRunStagesAndScoresBack() throws Exception {
        Game game = Game.fresh(Game.JAD);
        game.waitScreen(2);
        // Two UPs on the language screen pick the language that is read back below as index 4.
        game.press(Game.UP, Game.UP, Game.FIRE);
        game.waitScreen(19);
        game.press(Game.FIRE);
        game.pastSplashes();
        game.press(Game.FIRE);
        game.waitFor("GameCanvas.state", 5);
        game.waitFor("GameScreen.transitionTicks", 0);
        game.cheat("8365");
        // Code 6736 raises the reached stage to 13 before the quit.
        game.cheat("6736");
        game.quit();
        game.waitScreen(9);
        game.press(Game.FIRE);
        game.waitScreen(4);
        game.exit();

        // start, unlike fresh, keeps the record, so the new run reads it back.
        game = Game.start(Game.JAD);
        game.waitScreen(19);
        assertEquals(4, game.i("GameCanvas.langIndex"));
        assertTrue(((Boolean) game.get("GameCanvas.soundOn")).booleanValue());
        // "A" is the name taken when FIRE alone is pressed at the name screen.
        assertEquals("A", ((String[]) game.get("GameCanvas.highScoreNames"))[0]);
        assertEquals(13, game.i("GameCanvas.maxStage"));
        game.press(Game.FIRE);
        game.pastSplashes();
        // Continue stands under New game
        assertEquals(3, ((int[]) game.call("GameScreen.layoutMenu"))[1]);
        game.exit();
    }
}
