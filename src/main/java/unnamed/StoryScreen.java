/*
 * Runs menu screens that start background requests through a PlayerNameStore task and then show
 * their outcome. handleCommand turns menu commands into startLoader calls, which record the
 * action, start the task with a 20-second timeout and switch to the waiting state 25. isBlocked is
 * polled to resolve the task. It either replays a queued command or fills pendingFrame and
 * pendingSubCode, which applyState and update use to build result state 24. evaluateCondition
 * gates menu items on the store's loading flag, its phase and demo mode, while applyState, update
 * and paintItem lay out and draw the chapter list, state 14, from per-chapter records.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StoryScreen extends GameCore {

	/**
	 * Indexed by the argument of command 33 minus one, so that argument must run from 1 to 5.
	 */
	public static final String[] languageCodes = { "EN", "FR", "IT", "DE", "ES" };

	/**
	 * Action of the most recent startLoader call; isBlocked, command 35 and state 24 branch on it
	 * to decide what the result screen shows.
	 */
	private static int currentAction;

	/**
	 * One flag per chapter table, seven in all; command 23 skips the request when a flag is set
	 * and clears every flag for a negative argument.
	 */
	public static boolean[] tableLoaded;

	public static boolean transitioning;

	/**
	 * Command to replay when the task resolves, or -1 for none; isBlocked replays 34 as the result
	 * screen instead.
	 */
	public static int pendingAction = -1;

	/**
	 * Value written to slot 8 of state 24; isBlocked and command 35 choose it from the store's
	 * phase.
	 */
	public static int pendingFrame = 0;

	/**
	 * Second value for state 24, written to slot 14 by applyState and to slot 10 by update.
	 */
	public static int pendingSubCode = 0;

	/**
	 * Set by command 11 from the selected entry of the state array, before that array can be
	 * replaced.
	 */
	public static int savedValue;

	/**
	 * Chapter cursor shared by update, command 23 and state 14, which copies it into
	 * selectedIndex.
	 */
	public static int selectedChapter;

	/**
	 * Milliseconds isBlocked keeps waiting while transitioning is set; startLoader sets it to
	 * 20000.
	 */
	public static int transitionTimeout;

	// -1 covers the current chapter only; otherwise all levels up to the current one
	public static int chapterScope;

	/**
	 * Non-null while a request is outstanding; isBlocked finishes it and sets it back to null.
	 */
	public PlayerNameStore loadTask = null;

	/**
	 * Returns whether menu item cond is enabled. A case that breaks falls to the final return
	 * true, so a break means enabled, and unknown ids go to the base class.
	 */
	public final boolean evaluateCondition(int cond) {
		switch (cond) {
		case 13:
			return PlayerNameStore.ready;
		case 16:
			return evaluateCondition(13) == true;
		// The inverse of condition 13: enabled only while the store is not ready.
		case 14:
			if (this.evaluateCondition(13) == true) {
				return false;
			}
			break;
		case 17:
			if (this.evaluateCondition(13) == true) {
			}
			return false;
		case 2:
			if (GameCanvas.langCount > 1
					&& PlayerNameStore.phase == 3) {
				return true;
			}
			return false;
		// Enabled when no load runs, phase is 1 and demo mode is off.
		case 3:
			if (PlayerNameStore.loading == false
					&& PlayerNameStore.phase == 1 && GameCanvas.demoMode == false)
				break;
			return false;
		case 7:
			if (PlayerNameStore.loading == false
					&& PlayerNameStore.phase != 0 && PlayerNameStore.phase != 3)
				break;
			return false;
		case 4:
			if (PlayerNameStore.loading == false
					&& PlayerNameStore.phase == 3 && GameCanvas.demoMode == false)
				break;
			return false;
		case 5:
			if (PlayerNameStore.loading == false
					&& PlayerNameStore.phase == 2 && GameCanvas.demoMode == false)
				return true;
			return false;
		// Disabled only when no load runs, phase is nonzero and demo mode is off, so it holds
		// while loading, in phase 0 or in demo mode.
		case 6:
			if (PlayerNameStore.loading == false
					&& PlayerNameStore.phase != 0 && GameCanvas.demoMode == false)
				return false;
			break;
		case 40:
			// Enabled only when chapter is 8 or more. Command 41 is the exact opposite.
			if (GameCanvas.chapter - 1 > 6)
				return true;
			return false;
		case 41:
			if (evaluateCondition(40) == false)
				return true;
			return false;
		// Condition 6 without the loading case: while idle it holds in phase 0 or in demo mode.
		case 43:
			if (evaluateCondition(6) == true
					&& PlayerNameStore.loading == false)
				return true;
			return false;
		case 44:
			if (PlayerNameStore.loading == false
					&& GameCanvas.demoMode == false)
				break;
			return false;
		case 8:
			if (PlayerNameStore.loading == false
					&& PlayerNameStore.phase != 0
					&& PlayerNameStore.phase != 1)
				return true;
			return false;

		default:
			return super.evaluateCondition(cond);
		}
		return true;
	}

	/**
	 * Returns false while there is no task, or while a transition is still within
	 * transitionTimeout. Returns true on the call that consumes the task.
	 */
	public final boolean isBlocked() {
		if (this.loadTask == null) {
			return false;
		}
		if (this.transitioning == true
				&& System.currentTimeMillis() - this.loadTask.startMillis <= transitionTimeout) {
			return false;
		}
		// A finished task, or a queued command with no transition running, replays the queued
		// command. Otherwise a result screen is built from the phase and the current action.
		if (this.transitioning == false && this.pendingAction != -1
				|| this.loadTask.done == true) {
			if (this.pendingAction == 34) {
				GameCanvas.screen.handleCommand(24, 24, 1);
			} else {
				GameCanvas.screen.handleCommand(this.pendingAction,
						this.pendingFrame, this.pendingSubCode);
			}
			this.pendingAction = -1;
		} else {
			// Frame 69 by default, 45 in phase 1 and 76 in phase 3; case 3 falls into the empty
			// default, which leaves 76 in place.
			this.pendingFrame = 69;
			switch (PlayerNameStore.phase) {
			case 1:
				this.pendingFrame = 45;
				break;
			case 3:
				this.pendingFrame = 76;

			default:
				break;
			}
			// Actions 25 and 31 reset the store and use sub code 20. Action 29 only sets the frame
			// to 56 and keeps the previous sub code, and every other action uses sub code 1.
			switch (this.currentAction) {
			case 25:
			case 31:
				PlayerNameStore.reset();
				this.pendingSubCode = 20;
				break;
			default:
				this.pendingSubCode = 1;

				break;
			case 29:
				this.pendingFrame = 56;
			}

			handleCommand(24, 24, 1);
		}
		// Reached from both branches, so the task is finished whichever outcome was shown.
		this.loadTask.finish();
		this.loadTask = null;
		this.transitioning = false;
		return true;
	}

	private void startLoader(int action, boolean cancellable, String first,
			String second, int value) {
		this.currentAction = action;
		this.loadTask = new PlayerNameStore(action, cancellable, first, second, value);
		this.loadTask.start();
		this.transitionTimeout = 20000;
		// State 25 is the waiting screen, and its applyState branch reads loadTask, so the task
		// must be created before this call.
		handleCommand(0, 25, 0);
	}

	public final void update() {
		// On the chapter screen (state 14), this class takes over input, and only while nothing is
		// loading. Key 12 steps the cursor: backwards if key 4 is also down, otherwise forwards.
		// It then reopens the screen through command 23 for the new chapter. Key 262144 just
		// leaves the screen.
		if (((sequenceData) != null) && (PlayerNameStore.loading == false)
				&& ((sequenceData[0]) == 14)) {
			if (KeyCanvas.isKeyPressed(12)) {

				if (KeyCanvas.isKeyPressed(4)) {
					moveSelection(-1);
				} else {
					moveSelection(1);
				}
				this.selectedChapter = selectedIndex;
				handleCommand(2, 1, 0);
				this.handleCommand(23, this.selectedChapter, -1);
			} else {
				if (KeyCanvas.isKeyPressed(262144) == true) {

					handleCommand(2, 1, 0);
				}

			}
			return;
		}
		super.update();
		// If the result screen is already showing and pendingFrame has changed since, its slots
		// are rewritten and the layout re-initialised with the new frame.
		if (((sequenceData) != null) && (sequenceData[0] == 24)
				&& ((sequenceData[8]) != this.pendingFrame)) {
			needsRedraw = true;
			sequenceData[8] = (short) this.pendingFrame;
			sequenceData[10] = (short) this.pendingSubCode;
			GameUtil.init(false, 0, GameCanvas.font.lineHeight << 1,
					GameCanvas.screenWidth, GameCanvas.screenHeight,
					this.pendingFrame);
		}
	}

	public final void handleCommand(int command, int arg1, int arg2) {
		switch (command) {
		case 23:
			// While loading, the break passes command 23 on to the base class instead of starting
			// a second request.
			if (PlayerNameStore.loading == true) {
				break;
			}
			// A loaded table is shown at once without loading. A chapter of 1 or more loads
			// "CHAPTER" plus its number. A negative value first clears all 7 loaded flags. Both 0
			// and negative values then load without a chapter name.
			if (arg1 >= 0 && this.tableLoaded[arg1] == true) {
				this.selectedChapter = arg1;

				handleCommand(0, 14, -1);
				selectedIndex = arg1;
				return;
			} else {
				if (arg1 >= 1) {
					String table = new StringBuffer().append("CHAPTER").append(
							arg1).toString();
					startLoader(30, false, table, null, 14);
				} else {
					if (arg1 < 0) {
						for (int table = 0; table < 7; table++) {
							this.tableLoaded[table] = false;
						}
					}
					startLoader(30, false, null, null, 14);
				}
				return;
			}
		case 25: {
			// As in case 11, the form is popped before the request; its two fields are read first.
			String name = textLines[0].toString();
			String password = textLines[1].toString();
			super.handleCommand(2, 1, 0);
			startLoader(command, false, name, password, 0);
			return;
		}
		case 30:
			// Loads with no table name and value 0, whereas command 23 passes 14.
			startLoader(30, false, null, null, 0);
			return;
		case 35:

			// Only a cancelled task is finished here; loadTask itself stays set.
			if (this.loadTask != null
					&& this.loadTask.cancelled == true) {
				this.loadTask.finish();
			}
			// Cancelling action 31 resets the store and shows the result screen, with the same
			// phase-based frame as isBlocked and sub code 20. Any other action just pops the
			// current form.
			switch (this.currentAction) {
			case 31:
				PlayerNameStore.reset();
				this.pendingFrame = 69;
				switch (PlayerNameStore.phase) {
				case 1:
					this.pendingFrame = 45;
					break;
				case 3:
					this.pendingFrame = 76;
				default:
					break;
				}

				this.pendingSubCode = 20;
				handleCommand(24, 24, 1);
				break;

			default:
				handleCommand(2, 1, 0);
			}
			return;
		case 11:
			// Read before super.handleCommand, which may replace the state array. The slot index is 8
			// plus cursor times 4.
			savedValue = sequenceData[8 + (selectedIndex << 2)];
			super.handleCommand(2, 1, 0);
			startLoader(11, false, null, null, arg1);
			return;
		case 8: {
			startLoader(command, false, null, null, 0);
			return;
		}
		case 33:
			// An arg1 of 1 selects "EN" and 5 selects "ES".
			TileBoard.initializeWithLanguage(GameCanvas.midlet,
					languageCodes[arg1 - 1]);

			return;
		case 31:
			startLoader(31, true, null, null, 0);
			return;
		case 28:
			PlayerNameStore.reset();
			handleCommand(24, 20, 1);
			return;
		case 29:
			int total = 0;
			int levelStart = 0;
			int levelEnd = 0;
			// Sums the stored stats over a range of levels. When chapterScope is -1 and
			// chapter is 7 or less, the range is the five levels of the chapter just
			// finished. For example, chapter 3 gives 5*2-5+1 = 6 through 5*2 = 10. When
			// chapter is 8 or more, the range is 1 to 30.
			if (chapterScope == -1) {
				if (GameCanvas.chapter - 1 > 6) {
					levelStart = 1;
				} else {
					levelStart = 5
							* (GameCanvas.chapter - 1)
							- 5 + 1;
				}
				if (GameCanvas.chapter - 1 > 6) {
					levelEnd = 30;
				} else {
					levelEnd = 5 * (GameCanvas.chapter - 1);
				}
			} else {
				levelStart = 1;
				levelEnd = GameCanvas.level;
			}
			for (int level = levelStart; level <= levelEnd; level++) {
				total += GameCanvas.stats[level - 1];
			}
			// With a scope other than -1 the range is 1 to level, so level 12 sums stats[0] to
			// stats[11]. All 30 stored stats are then cleared, after they have been counted.
			if (chapterScope != -1) {
				for (int j = 0; j < 30; j++) {
					GameCanvas.stats[j] = 0;
				}
			}
			if (GameCanvas.chapter - 1 <= 6
					&& chapterScope == -1) {
				// The table suffix is chapter minus one, so chapter 3 requests "CHAPTER2",
				// matching the level range just summed.
				String table = new StringBuffer().append("CHAPTER").append(
						GameCanvas.chapter - 1).toString();

				startLoader(29, false, table, null, total);
			} else {
				startLoader(29, false, null, null, total);
			}
			return;
		case 58:
			GameCore.followUp = arg1;
			// Condition 6 or expert mode forwards to command 59 with no scoring. Otherwise arg1 3
			// gives scope 0 and 2 gives scope 1, which command 29 treats alike as levels 1 to
			// level; any other value means the last chapter.
			if (evaluateCondition(6) == true || GameCanvas.expertMode == true) {
				handleCommand(59, -1, -1);
			} else {
				switch (arg1) {
				case 3:
					chapterScope = 0;
					break;
				case 2:
					chapterScope = 1;
					break;
				default:
					chapterScope = -1;
				}
				// Phase 3 first shows state 24 with 45; other phases submit at once through
				// command 29.
				if (PlayerNameStore.phase == 3) {
					handleCommand(24, 45, 1);
				} else {
					handleCommand(29, -1, -1);
				}

			}
			return;
		}

		super.handleCommand(command, arg1, arg2);
	}

	/**
	 * Writes phase- and action-specific values into slots of sequenceData for the sequence being
	 * opened; every branch then ends in super.applyState.
	 */
	public final boolean applyState(int screenType, int sequenceId, int title) {
		switch (sequenceId) {
		case 1:
			switch (PlayerNameStore.phase) {
			case 2:
				sequenceData[2] = 67;
				break;
			case 3:
				sequenceData[2] = 73;

			default:
				break;
			}

			break;
		case 45:
			if (PlayerNameStore.phase == 3) {
				sequenceData[8] = 232;
				sequenceData[2] = 255;
			}
			break;
		case 25:
			// Unless the task's cancelled flag is set, both soft keys are hidden and then
			// refreshed.
			if (this.loadTask != null && this.loadTask.cancelled == false) {
				sequenceData[3] = -1;
				sequenceData[4] = -1;
				KeyCanvas.refreshSlots();
			}
			break;
		case 5:
			switch (PlayerNameStore.phase) {
			case 2:
				sequenceData[2] = 52;
				break;
			case 3:
				sequenceData[2] = 79;
				break;
			default:
				sequenceData[2] = 263;
			}

			break;
		case 24:
			sequenceData[8] = (short) this.pendingFrame;
			sequenceData[14] = (short) this.pendingSubCode;
			// Action 8 picks slot 2 by phase, and action 25 changes slots only when the sub code
			// is 23. Action 11 reuses the phase mapping of sequence 5, and action 29 sets slot 13.
			switch (this.currentAction) {
			case 8:
				sequenceData[2] = (short) (PlayerNameStore.phase == 2 ? 51
						: 262);
				break;
			case 25:
				if (this.pendingSubCode != 23) {
					break;
				}
				sequenceData[3] = -1;
				sequenceData[4] = 22;
				sequenceData[18] = (short) this.pendingSubCode;
				KeyCanvas.setSoftKey(-1, 0);
				KeyCanvas.setSoftKey(22, 1);
				break;
			case 11:
				switch (PlayerNameStore.phase) {
				case 2:
					sequenceData[2] = 52;
					break;
				case 3:
					sequenceData[2] = 79;
					break;
				default:
					sequenceData[2] = 263;
				}

				sequenceData[4] = 22;
				sequenceData[18] = 5;
				KeyCanvas.setSoftKey(22, 1);
				break;
			case 29:
				sequenceData[13] = 59;
			}

			break;
		case 19:
			if (PlayerNameStore.currentName == null) {
				sequenceData[2] = 91;
			} else {
				// Pixels left after an 8-pixel margin, the label and the name; a negative value
				// means the name does not fit.
				final int overflow = GameCanvas.screenWidth
						- 8
						- (GameCanvas.font.getStringWidth(81) + GameCanvas.font
								.measureWidth(PlayerNameStore.currentName));
				if (overflow < 0) {
					// Shorten the name so it fits beside its label
					PlayerNameStore.nameBuffer.setLength(0);
					PlayerNameStore.nameBuffer
							.append(PlayerNameStore.currentName.toString());
					// Drops enough characters to cover the overflow plus three more W widths, with
					// integer division truncating. With W width 6 and overflow -20, (-20-18)/6 =
					// -6, so a 15-character name keeps 9 characters before "...".
					int chars = PlayerNameStore.currentName.length()
							- (overflow - (GameCanvas.font
									.charAdvance('W') * 3))
							/ GameCanvas.font.charAdvance('W') * -1;
					PlayerNameStore.nameBuffer.setLength(chars);
					PlayerNameStore.nameBuffer.append("...");
					BitmapFont.setText(0, PlayerNameStore.nameBuffer
							.toString());
				} else {
					BitmapFont.setText(0, PlayerNameStore.currentName.toString());
				}
				sequenceData[2] = 92;
			}
			// Entries take four slots each from slot 8, counted by slot 5; only the first entry
			// holding 82 is replaced with a phase-specific value.
			for (int item = 0; item < sequenceData[5]; item++) {
				int entry = 8 + (item << 2);
				if (sequenceData[entry] == 82) {
					switch (PlayerNameStore.phase) {
					case 1:
						sequenceData[entry] = 50;
						break;
					case 2:
						sequenceData[entry] = 72;
						break;
					default:
						sequenceData[entry] = 74;
					}
					break;
				}
			}

			break;
		case 14:
			// The list starts below image 18 plus two and a half lines; a lineHeight of 12 adds 30
			// pixels.
			int listTop = GameUtil.images[18].getHeight() + ((GameCanvas.font.lineHeight << 1) + (GameCanvas.font.lineHeight >> 1));
			selectedIndex = this.selectedChapter;
			// Inset 4 pixels on each side, leaving one line free at the bottom.
			GameUtil.init(false, 4, listTop, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - listTop - GameCanvas.font.lineHeight, 90);
			break;
		}

		return super.applyState(screenType, sequenceId, title);
	}

	public final void paintItem(Graphics graphics, int screenType, int sequenceId, int title, int textId,
			boolean isSelected, int row, int item, int count) {
		// Draws the chapter's record table; while loading, and for other states, the base painting
		// is used.
		if (sequenceId == 14 && PlayerNameStore.loading == false) {
			// Puts the chapter number into text slot 0 before textId is drawn centred.
			BitmapFont.setNumber(0, selectedIndex);
			int y = GameUtil.images[18].getHeight();
			int x = GameCanvas.screenWidth - GameCanvas.font.getStringWidth(textId) >> 1;
			// The heading moves down by one and a half lines when condition 6 holds.
			if (evaluateCondition(6) == true) {
				y += GameCanvas.font.lineHeight + (GameCanvas.font.lineHeight >> 1);
			}
			GameCanvas.font.drawAligned(graphics, x, y, textId);
			y += GameCanvas.font.lineHeight;
			int rows = PlayerNameStore.records[selectedIndex].count;
			if (rows > 0) {
				StringBuffer rowText = new StringBuffer();
				StringBuffer keyText = new StringBuffer();
				for (int r = 0; r < rows; r++) {

					keyText
							.setLength(0);
					keyText.append(PlayerNameStore.records[selectedIndex].keys[r]);
					rowText.setLength(0);
					rowText.append(new StringBuffer().append(
							PlayerNameStore.records[selectedIndex].tags[r]).append(" ").append(
							PlayerNameStore.records[selectedIndex].texts[r]).toString());

					// Limit in characters, with the width of W as the per-character estimate. A
					// width of 176, a key of 30 pixels and W of 8 give (176-8-30-8)/8 = 16
					// characters before "...".
					int maxLength = (GameCanvas.screenWidth
							- 8
							- GameCanvas.font
									.measureWidth(keyText) - GameCanvas.font
							.charAdvance('W'))
							/ GameCanvas.font
									.charAdvance('W');
					if (rowText.length() > maxLength) {
						rowText.setLength(maxLength);
						rowText.append("...");
					}
					GameCanvas.font.drawStringAligned(graphics, 4, y, rowText);
					// The key is right-aligned, 4 pixels from the edge.
					x = GameCanvas.screenWidth - 4
							- GameCanvas.font
									.measureWidth(keyText);
					GameCanvas.font.drawStringAligned(graphics, x, y,
							keyText);
					y += GameCanvas.font.lineHeight;
				}

				int footerHeight = GameUtil.images[17]
						.getHeight();
				// A positive record text id is formatted into message 94 at the bottom. If 94 is
				// wider than the screen, it is drawn centre-aligned one line higher; otherwise it
				// is centred by its measured width. A zero or negative id shows message 95.
				if (PlayerNameStore.records[selectedIndex].textId > 0) {
					BitmapFont.setNumber(0,
							PlayerNameStore.records[selectedIndex].textId);
					if (GameCanvas.font.getStringWidth(94) > GameCanvas.screenWidth) {
						GameCanvas.font.setAlign(1);
						GameCanvas.font.drawAligned(
								graphics,
								GameCanvas.screenWidth >> 1,
								GameCanvas.screenHeight
										- (footerHeight << 1)
										- GameCanvas.font.lineHeight,
								94);

						GameCanvas.font.restoreAlign();
					} else {
						x = GameCanvas.screenWidth - GameCanvas.font.getStringWidth(94) >> 1;
						GameCanvas.font.drawAligned(graphics, x,
								GameCanvas.screenHeight - (footerHeight << 1), 94);

					}
				} else {
					x = GameCanvas.screenWidth - GameCanvas.font.getStringWidth(95) >> 1;
					GameCanvas.font.drawAligned(graphics, x,
							GameCanvas.screenHeight - (footerHeight << 1), 95);
				}
			} else {
				// With no records, only the arrows are drawn.
				GameUtil.drawArrows(graphics);
			}
		} else {
			super.paintItem(graphics, screenType, sequenceId,
					title, textId, isSelected, row,
					item, count);
		}
	}

	static {
		pendingAction = -1;
		pendingFrame = 0;
		pendingSubCode = 0;
		savedValue = 0;
		selectedChapter = 0;
		transitioning = false;
		currentAction = -1;
		// Seven flags, matching the clearing loop in command 23.
		tableLoaded = new boolean[7];
		transitionTimeout = 0;
		chapterScope = -1;
	}
}
