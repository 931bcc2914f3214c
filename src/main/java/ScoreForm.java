/*
 * Shows a form that moves between screens 0 to 6, with all text taken from lines of text 2 in
 * /s.pak. showScreen clears the items and commands and builds the chosen screen; commandAction
 * routes each command by screenIndex to another screen, to returnToGame, to a URL, or to a submit.
 * A submit runs run on a new thread, which sends a message through DataUtil.sendMessage and then
 * shows screen 2 or 3, while busy blocks a second submit. The percentage helpers read progress
 * slots 5 to 7.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ScoreForm extends Form implements Runnable, CommandListener {
	/**
	 * Titles are labels 0 to 6, indexed by screen number; the other indexes hold command names and
	 * body text.
	 */
	private String[] labels;

	private Command primaryCommand;
	private Command secondaryCommand;
	private int screenIndex;
	private int score;
	private int levelIndex;
	/**
	 * Static, so the entered name carries over to later forms in the same run.
	 */
	private static String playerName = "";
	private int mode;
	private boolean busy = false;

	public ScoreForm(int mode, int levelIndex, int score) {
		super("");
		this.levelIndex = levelIndex;
		this.score = score;
		this.init(mode);
	}

	/**
	 * Leaves levelIndex and score at 0, which only screen 0 in mode 0 displays.
	 */
	public ScoreForm(int mode) {
		super("");
		this.init(mode);
	}

	/**
	 * The mode also picks the first screen, so a form built with mode 4 opens on the per-level
	 * summary.
	 */
	private void init(int mode) {
		this.mode = mode;
		this.labels = DataUtil.split(DataUtil.loadText("/s.pak", 2), '\n');
		this.setCommandListener(this);
		this.showScreen(mode);
	}

	public final void show() {
		Display.getDisplay(DataUtil.midlet).setCurrent(this);
	}

	private static void returnToGame() {
		Display.getDisplay(DataUtil.midlet).setCurrent(GameCanvas.instance);
		GameCanvas.paused = false;
	}

	/**
	 * The previous screen's commands are removed before new ones are built. Screens 4 and 6 create
	 * no primary command, so the old, already removed object stays in primaryCommand and only the
	 * secondary is checked there.
	 */
	private void showScreen(int screen) {
		this.deleteAll();
		// The first screen has no commands yet; MicroEmulator throws on removeCommand(null).
		if (this.primaryCommand != null) {
			this.removeCommand(this.primaryCommand);
		}
		if (this.secondaryCommand != null) {
			this.removeCommand(this.secondaryCommand);
		}
		this.screenIndex = screen;
		this.setTitle(this.labels[screen]);
		switch (screen) {
			case 0:
				this.primaryCommand = new Command(this.labels[7], Command.OK, 1);
				this.secondaryCommand = (this.mode == 0 ? new Command(
						this.labels[8], Command.BACK, 1) : new Command(this.labels[26],
						Command.BACK, 1));
				this.addCommand(this.primaryCommand);
				this.addCommand(this.secondaryCommand);
				this.append(new StringBuffer().append(this.labels[9]).append(
						"\n").toString());
				this
						.append(new StringBuffer().append(
								mode == 0 ? new StringBuffer().append(
										this.labels[10]).append(this.score)
										.append("\n").append(this.labels[11])
										.append(
												scorePercent(this.levelIndex))
										.append("\n").toString() : "").append(
										this.labels[12]).append(totalPercent())
										.append("\n").append(this.labels[13])
										.append(overallPercent()).toString());
				break;
			case 1:
				this.append(new TextField(this.labels[14], playerName, 13, TextField.NUMERIC));
				this.primaryCommand = new Command(this.labels[15], Command.OK, 1);
				this.secondaryCommand = new Command(this.labels[16], Command.BACK, 1);
				this.addCommand(this.primaryCommand);
				this.addCommand(this.secondaryCommand);
				break;
			case 2:
				this.append(new StringBuffer().append(this.labels[17]).append(
						"\n").append(this.labels[18]).append(this.labels[19])
						.toString());
				this.primaryCommand = new Command(this.labels[22], Command.OK, 1);
				this.addCommand(this.primaryCommand);
				this.secondaryCommand = new Command(this.labels[23], Command.BACK, 1);
				this.addCommand(this.secondaryCommand);
				break;
			case 3:
				this.append(this.labels[24]);
				this.primaryCommand = new Command(this.labels[25], Command.OK, 1);
				this.addCommand(this.primaryCommand);
				this.secondaryCommand = new Command(this.labels[23], Command.BACK, 1);
				this.addCommand(this.secondaryCommand);
				break;
			case 4:
				String text = "";
				for (int i = 0; i < 3; i++) {
					text = new StringBuffer().append(text).append(
							this.labels[27]).append(this.labels[28 + i])
							.append(this.labels[36]).append(scorePercent(i))
							.append("\n").toString();
				}
				this.append(new StringBuffer()
						.append(text)
						.append(this.labels[12])
						.append(totalPercent())
						.append("\n")
						.append(this.labels[13])
						.append(this.overallPercent()).toString());
				this.secondaryCommand = new Command(labels[26], Command.BACK, 1);
				this.addCommand(this.secondaryCommand);
				break;
			case 5:
				this.append(new StringBuffer().append(this.labels[18]).append(
						this.labels[19]).toString());
				this.primaryCommand = new Command(this.labels[22], Command.OK, 1);
				this.addCommand(this.primaryCommand);
				this.secondaryCommand = new Command(this.labels[26], Command.BACK, 1);
				this.addCommand(this.secondaryCommand);
				break;
			case 6:
				this.append(this.labels[41]);
				this.secondaryCommand = new Command(this.labels[23], Command.BACK, 1);
				this.addCommand(this.secondaryCommand);
				break;
		}
	}

	/**
	 * Commands are matched by identity against the fields, which always hold the current screen's
	 * objects.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		switch (this.screenIndex) {
			case 0:
				if (command == this.primaryCommand) {
					this.showScreen(1);
				} else if (command == this.secondaryCommand) {
					if (this.mode == 0) {
						returnToGame();
					} else {
						this.showScreen(5);
					}
				}
				break;
			case 1:
				if (!this.busy) {
					// The name is read only when no submit is running, on either command.
					playerName = ((TextField) this.get(0)).getString().trim();
					if (command == this.primaryCommand) {
						this.busy = true;
						this.startSubmit();
					} else if (command == this.secondaryCommand) {
						this.showScreen(0);
					}
				}
				break;
			case 2:
				if (command == this.primaryCommand) {
					DataUtil.openUrl(this.labels[21]);
				} else if (command == this.secondaryCommand) {
					this.showScreen(0);
				}
				break;
			case 3:
				if (command == this.primaryCommand && !this.busy) {
					this.busy = true;
					this.startSubmit();
				} else if (command == this.secondaryCommand) {
					this.showScreen(1);
				}
				break;
			case 4:
				if (command == this.secondaryCommand) {
					this.showScreen(0);
				}
				break;
			case 5:
				if (command == this.primaryCommand) {
					DataUtil.openUrl(this.labels[21]);
				} else if (command == this.secondaryCommand) {
					this.showScreen(6);
				}
				// falls through: the secondary command was replaced by showScreen(6)
			case 6:
				if (command != this.secondaryCommand) {
					break;
				}
				returnToGame();
				break;
		}
	}

	public final void run() {
		String header = this.labels[38];
		// An empty name is sent as 0; the check keeps only the first two and last two characters
		// of the encoded text.
		String name = playerName.equals("") ? "0" : playerName;
		String check = DataUtil.encodeText(new StringBuffer().append(header).append(
				" ").append(name).append(" ").append(overallPercent()).toString());
		check = new StringBuffer().append(check.substring(0, 2)).append(
				check.substring(check.length() - 2)).toString();
		new SubmitConfig(DataUtil.midlet);
		String[] urls = SubmitConfig.fetch();
		String query = new StringBuffer().append(urls[0]).append(" ").append(header)
				.append(" ").append(name).append(" ").append(overallPercent())
				.append(" ").append(check).append(this.labels[39]).toString();
		new StringBuffer().append(query).append(" to ")
				.append(urls[1]).toString();
		// A sendMessage result of 1 shows screen 2 and any other result screen 3; busy is cleared
		// only after that.
		this.showScreen(DataUtil.sendMessage(query, urls[1]) == 1 ? 2 : 3);
		this.busy = false;
	}

	private void startSubmit() {
		new Thread(this).start();
	}

	/**
	 * Integer division: a stored value of 120300 gives 50.
	 */
	private static int scorePercent(int index) {
		return GameCanvas.getProgressInt(5 + index) * 100 / 240600;
	}

	/**
	 * Each slot is truncated on its own before summing; for example 120300, 240600 and 0 give 50 +
	 * 100 + 0 = 150.
	 */
	private static int totalPercent() {
		int total = 0;
		int i = 3;
		while (--i >= 0) {
			total += GameCanvas.getProgressInt(5 + i) * 100 / 240600;
		}
		return total;
	}

	/**
	 * Example: a total of 150 gives 50, and the result is clamped to the range 0 to 100.
	 */
	private int overallPercent() {
		return DataUtil.clamp(totalPercent() / 3, 0, 100);
	}
}
