/*
 * Runs a three-entry selection screen. The constructor loads button and digit images, and init,
 * while screenParam is 0, loads the stage, takes four panel actors from its templates, restores
 * saved level and score progress and sets screenParam to 1. Each update first reads input through
 * handleInput, which moves selectedIndex, starts transition animations on the panels and saves
 * progress or opens another screen on confirm, then steps the panels through actionTable. draw
 * paints the panels, a frame and borders chosen by selectedIndex, and the selected entry's score
 * while hintVisible is set. init must run before update or draw, since both use the panels it
 * assigns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements GameScreen {
	/**
	 * topPanel, sidePanel, boardPanel and overlayPanel stay null until init copies them from stage
	 * templates 40, 39, 38 and 37.
	 */
	public Actor topPanel;
	public Actor sidePanel;
	public Actor boardPanel;
	public Actor overlayPanel;
	public Image frameImage;
	/**
	 * Images 0 and 1 become the soft keys in initSprites; image 2 is drawn over the board while
	 * hintVisible is set.
	 */
	public ImageSet selectButtons;

	/** 是否显示提示(动画状态为0,1,2时显示) */
	public boolean hintVisible;
	/**
	 * Scores for the three entries, read from progress slots 5, 6 and 7; handleInput copies the
	 * one for selectedIndex into displayPoints on every call.
	 */
	public int game1Point;
	public int game2Point;
	public int game3Point;
	public int displayPoints;
	public ImageSet digitImages;

	private int panelX;
	private int panelY;
	private int panelWidth;
	private int barHeight;
	private int rightPanelX;
	private int rightPanelY;
	private int rightPanelWidth;
	private int rightPanelHeight;
	private int bottomMargin;
	private int boardX;
	private int boardY;
	private int boardWidth;
	private int boardHeight;
	/**
	 * Read from setting 13 in init; when true, a confirm always saves and opens screen 6 and never
	 * takes the startGame branch.
	 */
	private boolean unlocked;

	public int[][] colorTable = { { 1, 0xff000000 }, { 1, 0xffff0000 },
			{ 1, 0xff000000 }, { 1, 0xff000000 },
			{ 1, 0xff000000 }, { 1, 0xff000000 },
			{ 1, 0xff000000 }, { 1, 0xff000000 },
			{ 1, 0xff000000 }, { 1, 0xff000000 },
			{ 1, 0xff000000 }, { 1, 0xff000000 },
			{ 1, 0xff000000 } };

	/** [][0]为标志位(1 到末帧时跳转, 16 到首帧时跳转, 2、4、8 触发动作), [][1]为跳转到的状态 */
	public final int[][] actionTable = { { 4 }, { 4 }, { 4 }, { 4 }, { 4 },
			{ 3, 1 }, { 3, 0 }, { 3, 2 }, { 3, 1 }, { 3, 3 }, { 3, 0 },
			{ 3, 4 }, { 3, 1 } };

	/**
	 * Kept within 0 to 2 by handleInput; paintStage draws images selectedIndex + 1 and
	 * selectedIndex + 5 of boardPanel.
	 */
	public int selectedIndex = 0;
	/**
	 * Index at the last state change; handleInput compares it with selectedIndex to pick a
	 * transition, so init syncs the two to avoid a spurious one.
	 */
	public int previousIndex = 0;
	/** 状态有改变 */
	public boolean stateChanged;
	private int maxLevel;
	private int currentLevel;
	/**
	 * Entry 0 gates confirming selection 1 and entry 1 gates selection 2; both stay false unless
	 * maxLevel is 1 or 2.
	 */
	public boolean[] stageUnlocked = new boolean[2];

	public int offsetX = 0;
	public int offsetY = 0;
	public int screenWidth = GameCanvas.screenWidth;
	public int screenHeight = GameCanvas.screenHeight;
	public TileMap stage;

	/**
	 * Images 0 to 2 of the pak become the select buttons and 3 to 12 the digits 0 to 9, all read
	 * before closePak. initSprites needs the buttons already loaded. DataUtil.loadProgress is later
	 * passed to loadCommands in init.
	 */
	public GameScreen2() {
		GameCanvas.showLoading();
		stage = new TileMap();
		DataUtil.openPak("/select.pak");
		selectButtons = new ImageSet();
		for (int i = 0; i <= 2; i++) {
			selectButtons.add(DataUtil.loadImage(i));
			new StringBuffer().append("selectButton:").append(i).toString();
		}
		digitImages = new ImageSet();
		for (int index = 0; index <= 9; index++) {
			digitImages.add(DataUtil.loadImage(3 + index));
			new StringBuffer().append("pointNum").append(index).toString();
		}
		DataUtil.closePak();
		initSprites();
		DataUtil.loadProgress = 100;
	}

	public final void init() {
		// Only screenParam 0 does work, and it ends by setting screenParam to 1, so later calls do
		// nothing until it is 0 again.
		switch (GameCanvas.screenParam) {
			case 0:
				currentLevel = GameCanvas.getProgressInt(0);
				maxLevel = GameCanvas.getProgressInt(1);
				if (currentLevel > maxLevel) {
					maxLevel = currentLevel;
				}
				new StringBuffer().append("当前大关关卡:").append(currentLevel).toString();
				new StringBuffer().append("最远大关关卡:").append(GameCanvas.getProgressInt(1)).toString();
				new StringBuffer().append(this.stageUnlocked[0]).append("        ")
						.append(this.stageUnlocked[1]).toString();
				// The four panels come from the loaded stage, so loadCommands must run first.
				// computeLayout reads boardPanel's width, so it must follow these assignments.
				this.stage.loadCommands(0, DataUtil.loadProgress, 100);
				this.topPanel = this.stage.templates[40];
				this.sidePanel = this.stage.templates[39];
				this.boardPanel = this.stage.templates[38];
				this.overlayPanel = this.stage.templates[37];
				this.frameImage = getFrameImage(boardPanel, 0, 0);
				computeLayout();
				// maxLevel 1 or 2 preselects that entry and sets three panels to its idle
				// animation; any other value keeps selectedIndex 0 and leaves animations and
				// stageUnlocked as they were.
				if (maxLevel == 1) {
					this.selectedIndex = 1;
					setAnimation(this.boardPanel, 1);
					setAnimation(this.sidePanel, 1);
					setAnimation(this.topPanel, 1);
					this.stageUnlocked[0] = true;
					this.stageUnlocked[1] = false;
				} else if (maxLevel == 2) {
					this.selectedIndex = 2;
					setAnimation(this.boardPanel, 2);
					setAnimation(this.sidePanel, 2);
					setAnimation(this.topPanel, 2);
					this.stageUnlocked[0] = true;
					this.stageUnlocked[1] = true;
				}
				this.previousIndex = this.selectedIndex;
				GameCanvas.screenParam = 1;
				loadPoints();
				this.unlocked = (GameCanvas.getSettingInt(13) == 1);
				break;
		}
	}

	/**
	 * Example with a 240 by 320 screen and a 100-wide boardPanel: the top bar is 46 high, the
	 * right panel starts at x 100 with width 140, and the board starts at y 46 with height 320 -
	 * 46 - 46 = 228.
	 */
	private final void computeLayout() {
		this.panelX = this.offsetX;
		this.panelY = this.offsetY;
		this.panelWidth = this.boardPanel.getWidth();
		this.barHeight = 46;
		this.rightPanelX = this.panelX + this.panelWidth;
		this.rightPanelY = this.panelY;
		this.rightPanelWidth = this.screenWidth - this.panelWidth;
		this.rightPanelHeight = this.barHeight;
		this.bottomMargin = this.barHeight;
		this.boardX = this.offsetX;
		this.boardY = this.offsetY + this.barHeight;
		this.boardWidth = this.screenWidth;
		this.boardHeight = this.screenHeight - this.barHeight
				- this.bottomMargin;
	}

	private final boolean setAnimation(Actor sprite, int animation) {
		sprite.setAction(animation, 0);
		return true;
	}

	private final void updateSprite(Actor sprite) {
		// Rows 0 to 4 hold only flag 4, so those animations loop; rows 5 to 12 hold flags 1 and 2
		// with a target, so action 9, for example, plays to its last frame and then becomes action
		// 3.
		int[] row = this.actionTable[sprite.action];
		int flags = row[0];
		if (DataUtil.hasFlag(flags,1)) {
			if (sprite.frame == sprite.frames[sprite.action].length - 1) {
				setAnimation(sprite, row[1]);
			}
		} else if (DataUtil.hasFlag(flags,16) && sprite.frame == 0) {
			setAnimation(sprite, row[1]);
		}
		// flags was read before any jump, so the old row's frame flags act on the new animation in
		// this same call.
		if (DataUtil.hasFlag(flags,2)) {
			sprite.nextFrame();
		}
		if (DataUtil.hasFlag(flags,4)) {
			sprite.loopFrame();
		}
		if (DataUtil.hasFlag(flags,8)) {
			sprite.holdFrame();
		}
		// Tested after the jump, so a transition that has just landed on action 0, 1 or 2 shows
		// the hint again; actions 3 and 4, where the transitions 9 and 11 end, never do.
		if (sprite.action == 0 || sprite.action == 1 || sprite.action == 2) {
			this.hintVisible = true;
		}
	}

	public final void update() {
		handleInput();
		int choice;
		switch (GameCanvas.screenParam) {
			case 1:
				updateSprite(this.topPanel);
				updateSprite(this.sidePanel);
				updateSprite(this.boardPanel);
				updateSprite(this.overlayPanel);
				break;
			case 2:
				// Case 2 handles the menu shown after handleInput calls startGame(0): choice 1
				// saves progress like a confirm and opens screen 6, choice 2 saves nothing.
				if ((choice = GameCanvas2.pollMenu()) == 1) {
					GameCanvas.setProgressInt(0, this.selectedIndex);
					GameCanvas.setProgressInt(1, this.maxLevel);
					GameCanvas.setProgressInt(8, this.selectedIndex);
					GameCanvas.saveRecord(1);
					GameCanvas.openScreen(6);
					GameCanvas2.clearTitle();
				} else if (choice == 2) {
					GameCanvas2.clearTitle();
					GameCanvas.setPendingParam(1);
				}
				break;
		}
	}

	private final void handleInput() {
		// A left move stops at 0. stateChanged is set even when the index did not move; that later
		// matches no transition because previousIndex then equals selectedIndex.
		if ((GameCanvas.isHeld(16400))
				|| ((GameCanvas.pointerX < (screenWidth >> 1)) && (GameCanvas
						.isHeld(134217728)))) {
			this.selectedIndex -= 1;
			this.selectedIndex = (this.selectedIndex <= 0 ? 0
					: this.selectedIndex);
			this.stateChanged = true;
		} else if (GameCanvas.isHeld(32832)
				|| ((GameCanvas.pointerX > (screenWidth >> 1)) && (GameCanvas
						.isHeld(134217728)))) {
			// Example: maxLevel 0 lets the index go from 0 to 1 but not to 2, since 1 < 1 fails;
			// maxLevel 1 or more allows 2.
			if (selectedIndex < maxLevel + 1) {
				this.selectedIndex += 1;
				this.selectedIndex = (selectedIndex >= 2 ? 2 : selectedIndex);
			}
			this.stateChanged = true;
		}
		if (selectedIndex == 0) {
			displayPoints = game1Point;
		} else if (selectedIndex == 1) {
			displayPoints = game2Point;
		} else if (selectedIndex == 2) {
			displayPoints = game3Point;
		}
		if ((GameCanvas.isHeld(262176))
				|| ((GameCanvas.isHeld(131072)))) {
			GameCanvas.setProgressInt(3, 0);
			// Entry 0 is always confirmable, entry 1 needs stageUnlocked[0] and entry 2 needs
			// stageUnlocked[1].
			if (selectedIndex == 0 || (stageUnlocked[selectedIndex - 1])) {
				if (this.unlocked) {
					GameCanvas.setProgressInt(0, this.selectedIndex);
					GameCanvas.setProgressInt(1, this.maxLevel);
					GameCanvas.setProgressInt(8, this.selectedIndex);
					GameCanvas.saveRecord(1);
					GameCanvas.openScreen(6);
				} else {
					// Without unlocked, an entry above the one stored in slot 8 starts the game
					// and sets pending param 2, returning before the back key and transition
					// checks run.
					if (selectedIndex > GameCanvas.getProgressInt(8)) {
						GameCanvas2
								.startGame(0);
						GameCanvas.setPendingParam(2);
						return;
					}
				}
				GameCanvas.setProgressInt(0, this.selectedIndex);
				GameCanvas.setProgressInt(1, this.maxLevel);
				GameCanvas.openScreen(6);
				GameCanvas.saveRecord(1);
			}
		}
		if (GameCanvas.isHeld(65536)) {
			GameCanvas.openScreen(2);
		}
		// Moves 0 to 1, 1 to 2, 2 to 1 and 1 to 0 use actions 5, 7, 8, 6 when the tested
		// stageUnlocked entry is true and 9, 11, 12, 10 otherwise. Through actionTable these end
		// at 1, 2, 1, 0 or at 3, 4, 1, 0, and hintVisible stays false until a panel reaches 0, 1
		// or 2.
		if (stateChanged == true) {
			if (previousIndex == 0 && selectedIndex == 1) {
				if (this.stageUnlocked[0] == true) {
					setAnimation(this.topPanel, 5);
					setAnimation(this.sidePanel, 5);
					setAnimation(this.boardPanel, 5);
					setAnimation(this.overlayPanel, 5);
				} else {
					setAnimation(this.topPanel, 9);
					setAnimation(this.sidePanel, 9);
					setAnimation(this.boardPanel, 9);
					setAnimation(this.overlayPanel, 9);
				}
				this.hintVisible = false;
			} else if (previousIndex == 1 && selectedIndex == 2) {
				if (this.stageUnlocked[1] == true) {
					setAnimation(this.topPanel, 7);
					setAnimation(this.sidePanel, 7);
					setAnimation(this.boardPanel, 7);
					setAnimation(this.overlayPanel, 7);
				} else {
					setAnimation(this.topPanel, 11);
					setAnimation(this.sidePanel, 11);
					setAnimation(this.boardPanel, 11);
					setAnimation(this.overlayPanel, 11);
				}
				this.hintVisible = false;
			} else if (previousIndex == 2 && selectedIndex == 1) {
				if (this.stageUnlocked[1] == true) {
					setAnimation(this.topPanel, 8);
					setAnimation(this.sidePanel, 8);
					setAnimation(this.boardPanel, 8);
					setAnimation(this.overlayPanel, 8);
				} else {
					setAnimation(this.topPanel, 12);
					setAnimation(this.sidePanel, 12);
					setAnimation(this.boardPanel, 12);
					setAnimation(this.overlayPanel, 12);
				}
				this.hintVisible = false;
			} else if (previousIndex == 1 && selectedIndex == 0) {
				if (this.stageUnlocked[0] == true) {
					setAnimation(this.topPanel, 6);
					setAnimation(this.sidePanel, 6);
					setAnimation(this.boardPanel, 6);
					setAnimation(this.overlayPanel, 6);
				} else {
					setAnimation(this.topPanel, 10);
					setAnimation(this.sidePanel, 10);
					setAnimation(this.boardPanel, 10);
					setAnimation(this.overlayPanel, 10);
				}
				this.hintVisible = false;
			}
			previousIndex = selectedIndex;
			stateChanged = false;
		}
	}

	public final void draw(Graphics g) {
		// Every screenParam other than 1, including the menu state 2, shows the title images on
		// black once they are loaded.
		switch (GameCanvas.screenParam) {
			case 1:
				GameCanvas.fillScreen(g, 0xff5da089);
				paintStage(g);
				break;
			default:
				GameCanvas.fillScreen(g, 0xff000000);//黑色
				if (GameCanvas2.titleImages != null) {
					GameCanvas2.drawTitle(g);
				}
				break;
		}
	}

	/**
	 * Paints back to front: strips from sidePanel images 1 to 3 and a 2-pixel line from image 4,
	 * the three panels, the selected fill around a central opening, its 8-pixel board border,
	 * overlayPanel, then the hint and score.
	 */
	private final void paintStage(Graphics g) {
		// Each strip's height is stripBottom minus stripTop, which equals that image's height.
		DataUtil.drawRegion(g, this.sidePanel.imageSet.images[1], this.offsetX, (this.sidePanel
				.getHeight() >> 1) + stripTop(this.sidePanel, 1),
				this.screenWidth, stripBottom(this.sidePanel, 1)
						- stripTop(this.sidePanel, 1), 0);
		DataUtil.drawRegion(g, this.sidePanel.imageSet.images[2], this.offsetX, (this.sidePanel
				.getHeight() >> 1) + stripTop(this.sidePanel, 2),
				this.screenWidth, stripBottom(this.sidePanel, 2)
						- stripTop(this.sidePanel, 2), 0);
		DataUtil.drawRegion(g, this.sidePanel.imageSet.images[3], this.offsetX, (this.sidePanel
				.getHeight() >> 1) + stripTop(this.sidePanel, 3),
				this.screenWidth, stripBottom(this.sidePanel, 3)
						- stripTop(this.sidePanel, 3), 0);
		DataUtil.drawRegion(g, this.sidePanel.imageSet.images[4], this.offsetX, this.barHeight - 2,
				this.screenWidth, 2, 0);
		this.topPanel.draw(g, this.rightPanelX, this.rightPanelY,
				this.rightPanelWidth, this.rightPanelHeight, 0, 17);
		this.sidePanel.draw(g, this.panelX, this.panelY, this.panelWidth,
				this.barHeight, 0, 6);
		this.boardPanel.draw(g, this.boardX, this.boardY, this.boardWidth,
				this.boardHeight, 0, 3);
		// Example: screen width 240 and frame width 100 give a left fill from x 8 with width 120 -
		// 50 - 8 - 1 = 61 and a right fill from x 170 with width 62, both ending at the 8-pixel
		// border.
		DataUtil.drawRegion(g, this.boardPanel.imageSet.images[this.selectedIndex + 1], this.boardX + 8, this.barHeight + 8,
				(this.screenWidth >> 1) - (this.frameImage.getWidth() >> 1) - 8
						- 1, this.screenHeight - (this.barHeight << 1) - 16, 0);
		DataUtil.drawRegion(g, this.boardPanel.imageSet.images[this.selectedIndex + 1], this.boardX + (this.screenWidth >> 1)
				+ (this.frameImage.getWidth() >> 1), this.barHeight + 8,
				(this.screenWidth >> 1) - (this.frameImage.getWidth() >> 1) - 8,
				this.screenHeight - (this.barHeight << 1) - 16, 0);
		// The top and bottom fills span the frame's width, one pixel left of center, and close the
		// opening above and below.
		DataUtil.drawRegion(g, this.boardPanel.imageSet.images[this.selectedIndex + 1], this.boardX + ((this.screenWidth >> 1)
				- (this.frameImage.getWidth() >> 1)) - 1, this.boardY + 8 - 1,
				this.frameImage.getWidth(), (this.boardHeight >> 1)
						- (this.frameImage.getHeight() >> 1) - 8 + 1, 0);
		DataUtil.drawRegion(g, this.boardPanel.imageSet.images[this.selectedIndex + 1], this.boardX + ((this.screenWidth >> 1)
				- (this.frameImage.getWidth() >> 1)) - 1, this.boardY
				+ (this.boardHeight >> 1) + (this.frameImage.getWidth() >> 1)
				- 8 - 2, this.frameImage.getWidth(), (this.boardHeight >> 1)
				- (this.frameImage.getHeight() >> 1) - 8, 0);
		DataUtil.drawRegion(g, this.boardPanel.imageSet.images[this.selectedIndex + 5], this.boardX, this.boardY, 8, this.boardHeight, 0);
		DataUtil.drawRegion(g, this.boardPanel.imageSet.images[this.selectedIndex + 5], this.boardX + (this.boardWidth - 8), this.boardY,
				8, this.boardHeight, 0);
		DataUtil.drawRegion(g, this.boardPanel.imageSet.images[this.selectedIndex + 5], this.boardX, this.boardY, this.boardWidth, 8, 0);
		DataUtil.drawRegion(g, this.boardPanel.imageSet.images[this.selectedIndex + 5], this.boardX, this.boardY + this.boardHeight - 8,
				this.boardWidth, 8, 0);
		this.overlayPanel.draw(g, this.boardX, this.boardY, this.boardWidth,
				this.boardHeight, 0, 3);
		// A negative displayPoints is drawn as 0.
		if (this.hintVisible) {
			this.selectButtons.drawRegion(g, 2, this.boardX, this.boardY,
					this.boardWidth, this.boardHeight, 0, 20);
			DataUtil.drawNumber(
					g,
					this.digitImages,
					'0',
					2,
					String.valueOf(Math.max(displayPoints, 0)), this.panelX - 1,
					this.panelY + this.digitImages.getImageHeight(0)
							+ (this.digitImages.getImageHeight(0) >> 1) + 3,
					this.selectButtons.getImageWidth(2) - 4, this.barHeight, 40);
		}
	}

	/**
	 * Returns posX plus the height of image index; stripBottom adds that height once more.
	 */
	private static int stripTop(Actor sprite, int index) {
		return sprite.posX + sprite.imageSet.getImageHeight(index);
	}

	private static int stripBottom(Actor sprite, int index) {
		return sprite.posX + sprite.imageSet.getImageHeight(index)
				+ sprite.imageSet.getImageHeight(index);
	}

	/**
	 * Maps action and frame through frames to a frame id, then to that frame's first image.
	 */
	private static Image getFrameImage(Actor sprite, int action, int frame) {
		return sprite.imageSet.images[sprite.frameImageIds[sprite.frames[action][frame]][0]];
	}

	/**
	 * ScoreForm reads these same slots as 5 + index when it computes percentages.
	 */
	private final void loadPoints() {
		game1Point = GameCanvas.getProgressInt(5);
		game2Point = GameCanvas.getProgressInt(6);
		game3Point = GameCanvas.getProgressInt(7);
		new StringBuffer().append("game1_point:").append(game1Point).append("\n")
				.append("game2_point:").append(game2Point).append('\n')
				.append("game3_point").append(game3Point).toString();
	}

	/**
	 * Both soft keys are sized from button image 0's width and image 1's height.
	 */
	private final void initSprites() {
		int width = selectButtons.getImageWidth(0);
		int height = selectButtons.getImageHeight(1);
		DrawItem selectKey = new DrawItem(DrawItem.SELECT_KEY,
				this.selectButtons.images[0]);
		GameCanvas.placeItem(selectKey, width, height, this.offsetX,
				this.offsetY, this.screenWidth, this.screenHeight, 40);
		DrawItem backKey = new DrawItem(DrawItem.BACK_KEY,
				this.selectButtons.images[1]);
		GameCanvas.placeItem(backKey, width, height, this.offsetX,
				this.offsetY, this.screenWidth, this.screenHeight, 36);
	}
}
