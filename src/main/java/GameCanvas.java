/*
 * Runs a grid snake game on a MIDP canvas: a thread in run() repaints at a pace set by the level
 * and, while in PLAY, advances the snake with tick(), while keyPressed() steers it or moves
 * between the title, menu, text and game-over screens held in state. The board is eleven columns
 * by thirteen rows of 16-pixel cells, of which rows 3 to 10 form the playfield; GameData.tileMap
 * packs three drawing layers per cell, and its top layer also seeds the starting fruits. A score
 * that beats a table entry hands control to the midlet's name form, which later calls submitName()
 * to insert it.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
extends Canvas
implements Runnable {
	/**
	 * Screen states kept in state; TEXT returns to the one saved in back.
	 */
	static final int TITLE = 0;
	static final int PLAY = 1;
	static final int MENU = 2;
	static final int TEXT = 3;
	static final int OVER = 4;
	// Word clips of the title menu; a selected item uses the next clip.
	private static final int[] ITEMS = {50, 52, 54, 59, 61};
	private static final String[][] TEXTS = {
		{"2 4 6 8: steer", "Other keys: menu", "Fruit: grow", "Wall or body: end"},
		{"Hebi", "A snake game"}
	};
	private HebiMidlet midlet;
	/**
	 * One image per path; entries whose path is empty stay null.
	 */
	private Image[] images = new Image[GameData.imagePaths.length];
	private Random random = new Random();
	/**
	 * Cleared only by the title menu's Exit, which ends run()'s loop.
	 */
	boolean running = true;
	int state = TITLE;
	/**
	 * Screen to return to when leaving TEXT, either TITLE or MENU.
	 */
	private int back;
	/**
	 * Highlighted row, 0 to 4, shared by the title and in-game menus.
	 */
	int selection;
	/**
	 * Ranges 1 to 9 and sets both the tick delay and the points per fruit.
	 */
	int level = 3;
	int score;
	// Sprites (column, row), head first; and Position3D fruits (column, row, animation).
	Vector snake = new Vector();
	Vector fruits = new Vector();
	/**
	 * High score table, highest first; a null name marks an unused slot, shown as "-".
	 */
	String[] names = new String[5];
	int[] scores = new int[5];

	public GameCanvas(HebiMidlet midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);
		try {
			for (int i = 0; i < this.images.length; i++) {
				if (GameData.imagePaths[i].length() > 0) {
					this.images[i] = Image.createImage(GameData.imagePaths[i]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void run() {
		while (this.running) {
			if (this.state == PLAY) {
				this.tick();
			}
			this.repaint();
			try {
				// The delay shrinks by 40 ms per level: level 3 waits 330 ms, level 9 only 90 ms.
				Thread.sleep(450 - 40 * this.level);
			} catch (InterruptedException e) {
			}
		}
	}

	void newGame() {
		this.score = 0;
		this.snake.removeAllElements();
		this.fruits.removeAllElements();
		// Lays three segments on row 6 at columns 3, 2 and 1, so the head is at column 3 and
		// starts moving right.
		for (int c = 3; c > 0; c--) {
			this.snake.addElement(new Sprite(c, 6, 0, false));
		}
		((Sprite) this.snake.elementAt(0)).velocityX = 1;
		for (int r = 3; r <= 10; r++) {
			for (int c = 0; c < 11; c++) {
				// Bits 16 and up of a playfield cell hold a fruit animation id plus one, so any
				// non-zero value marks a starting fruit.
				if (GameData.tileMap[r][c] >>> 16 != 0) {
					this.fruits.addElement(new Position3D(c, r, (GameData.tileMap[r][c] >>> 16) - 1));
				}
			}
		}
	}

	/**
	 * Synchronized with drawBoard so a paint never sees the vectors half-updated. It moves by
	 * adding a new head that keeps the old head's velocity, then drops the tail unless a fruit is
	 * there, so eating grows the snake by one.
	 */
	synchronized void tick() {
		Sprite head = (Sprite) this.snake.elementAt(0);
		int x = head.posX + head.velocityX;
		int y = head.posY + head.velocityY;
		// The tail leaves its cell in the same move, so only the cells before it block.
		if (x < 0 || x > 10 || y < 3 || y > 10 || this.onSnake(x, y, this.snake.size() - 1)) {
			this.gameOver();
			return;
		}
		Sprite next = new Sprite(x, y, 0, false);
		next.velocityX = head.velocityX;
		next.velocityY = head.velocityY;
		this.snake.insertElementAt(next, 0);
		Position3D fruit = this.fruitAt(x, y);
		if (fruit == null) {
			this.snake.removeElementAt(this.snake.size() - 1);
			return;
		}
		// Each fruit is worth the current level, e.g. 3 points at level 3.
		this.score += this.level;
		this.fruits.removeElement(fruit);
		// Draws random cells until one is free, checking the whole snake including the new head
		// and the kept tail, then places a fruit with an animation id from 7 to 12.
		do {
			x = this.random.nextInt(11);
			y = 3 + this.random.nextInt(8);
		} while (this.onSnake(x, y, this.snake.size()) || this.fruitAt(x, y) != null);
		this.fruits.addElement(new Position3D(x, y, 7 + this.random.nextInt(6)));
	}

	/**
	 * Checks only the first count segments, head first.
	 */
	private boolean onSnake(int x, int y, int count) {
		for (int i = 0; i < count; i++) {
			Sprite part = (Sprite) this.snake.elementAt(i);
			if (part.posX == x && part.posY == y) {
				return true;
			}
		}
		return false;
	}

	private Position3D fruitAt(int x, int y) {
		for (int i = 0; i < this.fruits.size(); i++) {
			Position3D fruit = (Position3D) this.fruits.elementAt(i);
			if (fruit.posX == x && fruit.posY == y) {
				return fruit;
			}
		}
		return null;
	}

	/**
	 * Takes the first entry the score strictly beats, so a tie doesn't rank. On a hit it records
	 * the slot in the midlet and shows its name form; otherwise the screen just stays on OVER.
	 */
	private void gameOver() {
		this.state = OVER;
		for (int i = 0; i < this.scores.length; i++) {
			if (this.score > this.scores[i]) {
				this.midlet.slot = i;
				Display.getDisplay(this.midlet).setCurrent(this.midlet.nameForm);
				return;
			}
		}
	}

	/**
	 * Shifts the entries from slot down by one place, dropping the last, then writes the current
	 * score; e.g. slot 2 in 9,7,5,3,1 with score 6 gives 9,7,6,5,3.
	 */
	public void submitName(int slot, String name) {
		for (int i = this.scores.length - 1; i > slot; i--) {
			this.names[i] = this.names[i - 1];
			this.scores[i] = this.scores[i - 1];
		}
		this.names[slot] = name;
		this.scores[slot] = this.score;
		this.repaint();
	}

	protected void keyPressed(int keyCode) {
		int action = this.getGameAction(keyCode);
		// A key with no direction gives dx = dy = 0, which opens the menu during play and moves
		// nothing elsewhere.
		int dx = action == RIGHT ? 1 : action == LEFT ? -1 : 0;
		int dy = action == DOWN ? 1 : action == UP ? -1 : 0;
		if (this.state == PLAY && dx == 0 && dy == 0) {
			this.state = MENU;
			this.selection = 0;
		} else if (this.state == PLAY) {
			Sprite head = (Sprite) this.snake.elementAt(0);
			Sprite neck = (Sprite) this.snake.elementAt(1);
			// Ignores a turn onto the neck's cell so the snake can't reverse into itself; the new
			// velocity takes effect at the next tick.
			if (head.posX + dx != neck.posX || head.posY + dy != neck.posY) {
				head.velocityX = dx;
				head.velocityY = dy;
			}
		} else if (this.state == TEXT) {
			this.state = this.back;
		} else if (this.state == OVER) {
			this.state = TITLE;
		} else if (dy != 0) {
			// Adding 5 before the modulo keeps the index non-negative: UP at row 0 wraps to row 4.
			this.selection = (this.selection + dy + 5) % 5;
		} else if (action == FIRE) {
			this.choose();
		}
		this.repaint();
	}

	// The title menu and the in-game menu share their order.
	private void choose() {
		// Row 0 starts a fresh game from the title but resumes the current one from the in-game
		// menu.
		if (this.selection == 0) {
			if (this.state == TITLE) {
				this.newGame();
			}
			this.state = PLAY;
		} else if (this.selection == 1) {
			// Cycles 1 to 9: 9 becomes 1, 3 becomes 4.
			this.level = this.level % 9 + 1;
		} else if (this.selection < 4) {
			// Rows 2 and 3 open TEXTS[0] and TEXTS[1]; back remembers which menu to return to.
			this.back = this.state;
			this.state = TEXT;
		} else if (this.state == TITLE) {
			this.running = false;
			this.midlet.exitGame();
		} else {
			this.state = TITLE;
			this.selection = 0;
		}
	}

	protected void paint(Graphics g) {
		// While text is shown, the screen drawn behind it is the one saved in back.
		if ((this.state == TEXT ? this.back : this.state) == TITLE) {
			this.drawClip(g, 46, 88, 104);
			this.drawClip(g, 58, 88, 30);
			for (int i = 0; i < ITEMS.length; i++) {
				this.drawClip(g, ITEMS[i] + (i == this.selection ? 1 : 0), 88, 90 + 18 * i);
			}
			this.drawAnimation(g, 19, this.level, 124, 108);
		} else {
			this.drawBoard(g);
		}
		String[] lines = null;
		if (this.state == TEXT) {
			lines = TEXTS[this.selection - 2];
		} else if (this.state == MENU) {
			lines = new String[GameData.menuLabels.length];
			for (int i = 0; i < lines.length; i++) {
				// Row 1 also shows the current level.
				lines[i] = (i == this.selection ? "> " : "") + GameData.menuLabels[i] + (i == 1 ? " " + this.level : "");
			}
		} else if (this.state == OVER) {
			lines = new String[this.names.length + 1];
			lines[0] = "Game Over";
			for (int i = 0; i < this.names.length; i++) {
				lines[i + 1] = this.names[i] == null ? "-" : this.names[i] + " " + this.scores[i];
			}
		}
		if (lines != null) {
			g.setColor(0);
			// Black box sized to the lines, 16 pixels each plus an 8-pixel margin.
			g.fillRect(8, 40, 160, 16 * lines.length + 8);
			g.setColor(0xFFFFFF);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], 88, 44 + 16 * i, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	private synchronized void drawBoard(Graphics g) {
		// Layer 0 is a tile's low byte (clip id plus one), layer 1 its next byte (frame sequence
		// plus one), layer 2 all bits from 16 up (animation id plus one).
		for (int layer = 0; layer < 3; layer++) {
			for (int r = 0; r < 13; r++) {
				for (int c = 0; c < 11; c++) {
					int value = GameData.tileMap[r][c] >>> 8 * layer & (layer < 2 ? 0xFF : -1);
					int x = c * 16 + 8;
					int y = r * 16 + 8;
					// Layer 2 is skipped on the playfield rows, where it marks starting fruits
					// instead.
					if (value == 0 || layer == 2 && r >= 3 && r <= 10) {
						continue;
					} else if (layer == 0) {
						this.drawClip(g, value - 1, x, y);
					} else if (layer == 1) {
						this.drawFrame(g, GameData.frameSequences[value - 1][0], x, y);
					} else if (value < 20) {
						this.drawAnimation(g, value - 1, 0, x, y);
					} else {
						// Digit cells show a number right-aligned, one digit a cell.
						int number = r == 0 ? this.level : r == 1 ? this.score : this.snake.size();
						int place = 1;
						// Each digit cell to the right multiplies place by 10; with three cells
						// and score 42 the cells get places 100, 10 and 1 and show blank, 4 and 2.
						for (int k = c + 1; k < 11; k++) {
							if (GameData.tileMap[r][k] >>> 16 >= 20) {
								place *= 10;
							}
						}
						// The units cell always draws, so zero shows as 0; higher cells stay blank
						// beyond the number's leading digit.
						if (place == 1 || number >= place) {
							this.drawAnimation(g, value - 1, number / place % 10, x, y);
						}
					}
				}
			}
		}
		for (int i = 0; i < this.fruits.size(); i++) {
			Position3D fruit = (Position3D) this.fruits.elementAt(i);
			this.drawAnimation(g, fruit.posZ, 0, fruit.posX * 16 + 8, fruit.posY * 16 + 8);
		}
		for (int i = 0; i < this.snake.size(); i++) {
			Sprite part = (Sprite) this.snake.elementAt(i);
			// Picks a pair in GameData.snakeParts: 2 for the head, 0 for the tail, and 4 to 12 for
			// body segments by position, capped at 12 from segment index 5 on.
			int pair = 2 * (i == 0 ? 1 : i == this.snake.size() - 1 ? 0 : Math.min(i + 1, 6));
			this.drawAnimation(g, GameData.snakeParts[pair], GameData.snakeParts[pair + 1], part.posX * 16 + 8, part.posY * 16 + 8);
		}
	}

	private void drawAnimation(Graphics g, int id, int variant, int x, int y) {
		// Draws only the first frame of the given variant.
		this.drawFrame(g, GameData.animations[id][variant][0], x, y);
	}

	private void drawFrame(Graphics g, short[] frame, int x, int y) {
		// A frame is a flat list of triples: clip id, then x and y offsets from the cell centre.
		for (int i = 0; i < frame.length; i += 3) {
			this.drawClip(g, frame[i], x + frame[i + 1], y + frame[i + 2]);
		}
	}

	private void drawClip(Graphics g, int clip, int x, int y) {
		short[] c = GameData.spriteData[clip];
		// A spriteData row gives image index, source x, y, width and height, plus an optional
		// transform that defaults to 0; the region is centred on (x, y).
		g.drawRegion(this.images[c[0]], c[1], c[2], c[3], c[4], c.length > 5 ? c[5] : 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
