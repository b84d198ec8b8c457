/*
 * Shows the game canvas and runs it on a new thread when started. A name form, with a text field
 * of at most ten characters and an OK command, hands the display back to the canvas and passes the
 * typed name, along with the slot field, to the game.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class HebiMidlet
extends MIDlet
implements CommandListener {
	private GameCanvas game = new GameCanvas(this);
	Form nameForm = new Form("Input Your Name");
	TextField nameField = new TextField("Name:", "", 10, TextField.ANY);
	private Command okCommand;
	/**
	 * Read only when OK is pressed, so it must hold the right slot before the name form is shown.
	 */
	int slot;

	public HebiMidlet() {
		this.nameForm.append(this.nameField);
		this.okCommand = new Command("OK", Command.ITEM, 1);
		this.nameForm.addCommand(this.okCommand);
		this.nameForm.setCommandListener(this);
	}

	protected final void exitGame() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		Display.getDisplay(this).setCurrent(this.game);
		new Thread(this.game).start();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			Display.getDisplay(this).setCurrent(this.game);
			this.game.submitName(this.slot, this.nameField.getString());
		}
	}
}
