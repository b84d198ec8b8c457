/*
 * Boots the midlet in microemulator's headless mode, then drives the one shared GameCanvas
 * directly: press() feeds key codes to keyPressed(), tick() is called by hand and paint() renders
 * into an off-screen image. Because the tests share the canvas, the job tests form one session
 * from title to play, menu and game over, each leaving the state the next one expects.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Rules step a game by hand while it is not in play; by name order the title menu's Exit runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameCanvasTest {
	static HebiMidlet midlet;
	static GameCanvas game;

	@BeforeClass
	public static void start() throws Exception {
		org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "HebiMidlet"});
		await(() -> MIDletBridge.getCurrentMIDlet() instanceof HebiMidlet
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
		midlet = (HebiMidlet) MIDletBridge.getCurrentMIDlet();
		game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 seconds, then asserts once more so a timeout fails
	 * the test.
	 */
	static void await(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void press(int... actions) {
		for (int action : actions) {
			// 0 stands for a key with no game action, which opens the menu in play and leaves text
			// and game-over screens.
			game.keyPressed(action == 0 ? Canvas.KEY_NUM0 : game.getKeyCode(action));
		}
	}

	static Sprite head() {
		return (Sprite) game.snake.elementAt(0);
	}

	// Fails on a missing image or a clip outside its image.
	static void paint() {
		game.paint(Image.createImage(176, 208).getGraphics());
	}

	/**
	 * TITLE keeps the run loop from ticking while a test moves the snake by hand.
	 */
	static void stoppedGame() {
		game.state = GameCanvas.TITLE;
		game.newGame();
	}

	@Test
	public void jobAStartShowsTitle() {
		assertEquals(GameCanvas.TITLE, game.state);
		paint();
	}

	@Test
	public void jobBPlayMovesTheSnake() throws Exception {
		// Selection is 0 at start, so FIRE starts a new game.
		press(Canvas.FIRE);
		assertEquals(GameCanvas.PLAY, game.state);
		assertEquals(0, game.score);
		assertEquals(3, game.snake.size());
		assertEquals(6, game.fruits.size());
		assertEquals(1, head().velocityX);
		// One tick of the run loop moves the head from column 3 to 4.
		await(() -> head().posX == 4 && head().posY == 6);
		paint();
		// Leaving PLAY stops the loop's ticks before the next test.
		press(0);
		assertEquals(GameCanvas.MENU, game.state);
	}

	@Test
	public void jobCInGameMenu() {
		// From menu row 0, DOWN and FIRE raise level 3 to 4; the next pair opens the help text at
		// row 2.
		press(Canvas.DOWN, Canvas.FIRE);
		assertEquals(4, game.level);
		press(Canvas.DOWN, Canvas.FIRE);
		assertEquals(GameCanvas.TEXT, game.state);
		paint();
		press(0);
		assertEquals(GameCanvas.MENU, game.state);
		paint();
		// From row 2, three UPs wrap to row 4, which in the in-game menu returns to the title.
		press(Canvas.UP, Canvas.UP, Canvas.UP, Canvas.FIRE);
		assertEquals(GameCanvas.TITLE, game.state);
		// Restored because later tests expect 3 points per fruit.
		game.level = 3;
	}

	@Test
	public void jobEGameOverStoresName() throws Exception {
		stoppedGame();
		game.score = 5;
		// Moving up from row 3 leaves the playfield; score 5 beats the empty table's 0 in slot 0.
		head().velocityX = 0;
		head().velocityY = -1;
		head().posY = 3;
		game.tick();
		await(() -> Display.getDisplay(midlet).getCurrent() == midlet.nameForm);
		midlet.nameField.setString("ann");
		// The OK command is private, so it is read by reflection.
		Field ok = HebiMidlet.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		midlet.commandAction((Command) ok.get(midlet), midlet.nameForm);
		await(() -> Display.getDisplay(midlet).getCurrent() == game);
		assertEquals("ann", game.names[0]);
		assertEquals(5, game.scores[0]);
		paint();
		press(0);
		assertEquals(GameCanvas.TITLE, game.state);
	}

	@Test
	public void ruleEatingAndTurning() {
		stoppedGame();
		int fruits = game.fruits.size();
		// A fruit on the head's next cell, (4, 6).
		game.fruits.addElement(new Position3D(4, 6, 7));
		game.tick();
		assertEquals(3, game.score);
		assertEquals(4, game.snake.size());
		// The eaten fruit is removed and a new one spawned, so only the added one raises the
		// count.
		assertEquals(fruits + 1, game.fruits.size());
		game.state = GameCanvas.PLAY;
		// LEFT would reverse onto the neck at (3, 6), so it is ignored.
		press(Canvas.LEFT);
		assertEquals(1, head().velocityX);
		press(Canvas.UP);
		// Back to TITLE before asserting so the run loop can't move the snake.
		game.state = GameCanvas.TITLE;
		assertEquals(-1, head().velocityY);
	}

	@Test
	public void ruleRunningIntoBodyButNotTail() {
		stoppedGame();
		// Adds a second row under the first; the tail ends at (3, 7), right below the head.
		int[] cells = {1, 7, 2, 7, 3, 7};
		for (int i = 0; i < cells.length; i += 2) {
			game.snake.addElement(new Sprite(cells[i], cells[i + 1], 0, false));
		}
		head().velocityX = 0;
		head().velocityY = 1;
		// Moving into the tail's cell is allowed because the tail leaves it in the same move.
		game.tick();
		assertEquals(GameCanvas.TITLE, game.state);
		head().velocityY = -1;
		// After that move (3, 6) is a body segment, so moving up ends the game.
		game.tick();
		assertEquals(GameCanvas.OVER, game.state);
	}

	@Test
	public void ruleScoreThatDoesNotRankAndLowerEntriesMoveDown() {
		stoppedGame();
		game.scores = new int[]{9, 7, 5, 3, 1};
		game.names = new String[]{"a", "b", "c", "d", "e"};
		midlet.slot = -1;
		// Moving left hits the neck at (2, 6) at once; score 0 beats no entry, so slot stays -1.
		head().velocityX = -1;
		game.tick();
		assertEquals(GameCanvas.OVER, game.state);
		assertEquals(-1, midlet.slot);
		game.score = 6;
		game.submitName(2, "f");
		assertArrayEquals(new int[]{9, 7, 6, 5, 3}, game.scores);
		assertArrayEquals(new String[]{"a", "b", "f", "c", "d"}, game.names);
	}

	@Test
	public void titleMenuWrapsLevelAndExits() throws Exception {
		game.state = GameCanvas.TITLE;
		game.selection = 0;
		game.level = 9;
		// Level 9 wraps to 1.
		press(Canvas.DOWN, Canvas.FIRE);
		assertEquals(1, game.level);
		press(Canvas.DOWN, Canvas.FIRE);
		assertEquals(GameCanvas.TEXT, game.state);
		// 0 leaves the text for the title, three UPs wrap from row 2 to Exit, and FIRE exits.
		press(0, Canvas.UP, Canvas.UP, Canvas.UP, Canvas.FIRE);
		assertFalse(game.running);
		// Runs last by name order, since exiting leaves no midlet for later tests.
		await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
