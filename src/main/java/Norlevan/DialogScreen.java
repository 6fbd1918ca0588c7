/*
 * Runs the game's front-end menus: a title screen, a scrolling main menu, options, a language
 * picker, four-line text pages, a high-score table with three-letter name entry, and yes/no
 * dialogs, plus a separate in-game menu driven by subState. Key handlers (handleKey, handleSubKey)
 * only move cursors, change state or raise pending flags. The per-frame methods (tick,
 * updateSubState) act on those flags by starting games, switching language or stopping music, and
 * paint and paintSubState draw whatever state is current. Almost all state is static and shared
 * with NorlevanPets, IntroScreen, GameData and GameView. Scrolling is animated: a key sets
 * scrollDelta, the frame update adds it to scrollOffset until one row height is passed, and
 * further keys are ignored until then.
 */
package Norlevan;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DialogScreen {
	/**
	 * Selects the row of menuLayouts used by the main menu; updateLayoutIndex sets it to 1 when a
	 * saved pet exists, which picks the layout holding item 27 (handled through continueGame).
	 */
	public static byte layoutIndex = 0;
	/**
	 * Screen to go back to when the language picker (state 3) closes; cases 14 in states 1 and 2
	 * record it, and -1 means no picker is pending.
	 */
	public static byte returnState = -1;
	/* 0 title, 1 main menu, 2 options, 3 language, 4 idle, 5/7/8 text pages, 6 high scores, 9 exit, 10 new game */
	public static byte screenState = 0;
	/**
	 * Set true on every tick and cleared only when menu item 27 is chosen.
	 */
	public static boolean active = false;
	/**
	 * Index, within the current menuLayouts row, of the item drawn in the centre and highlighted;
	 * tick wraps it at both ends.
	 */
	public static byte cursor = 0;
	/**
	 * Each entry is both an index into IntroScreen.texts for its label and the item id that
	 * handleKey dispatches on; initMenuLayouts replaces this table in the constructor, and a sound
	 * entry is rewritten in place when toggled.
	 */
	public static byte[][] menuLayouts = {{12, 11, 31, 13, 15, 10, 25}, {12, 27, 11, 31, 13, 15, 10, 25}};
	/**
	 * Only 0 or 1, since the options list has two items and every up or down key flips it with %
	 * 2.
	 */
	public static byte optionCursor = 0;
	/**
	 * The second entry holds 23 when sound is enabled and 24 when not; it is computed once at
	 * class load and rewritten on each toggle.
	 */
	public static byte[] optionItems = {14, NorlevanPets.soundEnabled ? (byte) 23 : (byte) 24};
	/* in-game menu: 0 list, 1 help, 2 options, 3 back to menu, 4 exit, 5 language */
	public static byte subState = 0;
	/**
	 * subState to return to after a language is applied in-game; only the language entry in the
	 * in-game options (subState 2) sets it.
	 */
	public static byte savedSubState = -1;
	/**
	 * Plays the part of cursor for listItems in the in-game menu, with the same wrap-around.
	 */
	public static byte scrollIndex = 0;
	/**
	 * Item ids of the in-game menu, labelled through IntroScreen.texts; initMenuLayouts rebuilds
	 * this array.
	 */
	public static byte[] listItems = {27, 15, 11, 37, 25};
	/**
	 * Pixel shift added to every row's y while a scroll is animating; reset to 0 when the step
	 * finishes.
	 */
	public static int scrollOffset = 0;
	/**
	 * Pixels added to scrollOffset per frame; any non-zero value means a scroll is in progress, so
	 * both key handlers return at once. A positive value comes from the up keys and moves the
	 * selection back one item.
	 */
	public static int scrollDelta = 0;
	/**
	 * Size of scrollDelta for one key press; the constructor replaces it with tileSize * 2, taken
	 * at that moment.
	 */
	public static int scrollStep = 4;
	/**
	 * Page number on the text screens; each page shows four lines, so page p starts at line p * 4.
	 */
	public static int listIndex = 0;
	/**
	 * Side of one square tile cut from GameData.boardImage; every frame, bar and soft-key routine
	 * offsets by it, and the scroll threshold is tileSize * 2 - 5.
	 */
	public static int tileSize = -1;
	/**
	 * Advanced by tick and by updateSubState; every blinking element tests frameCount % 10 < 5, so
	 * it shows for five frames out of each ten.
	 */
	public static int frameCount = 0;
	/**
	 * Built by createBackground(false) in loadImages and drawn first by drawBackground.
	 */
	private Image backgroundImage;
	private Image titleImage;
	/**
	 * Static because the static helpers drawFrame and drawTextList draw the scroll arrows from it.
	 */
	private static Image arrowImage;
	/**
	 * Highlighted row in the language picker; it is copied into NorlevanPets.language only when
	 * the choice is applied.
	 */
	public static int selectionIndex = 0;
	/**
	 * Slot 0 to 2 of the name being typed, or 3 once all three letters are set and the name may be
	 * confirmed.
	 */
	private static int nameCursor = 0;
	/**
	 * Digit key whose letters are being cycled in the current slot; -1 means no key since the slot
	 * last changed, so the next press writes into the same slot instead of advancing.
	 */
	private static int lastKey = -1;
	private char[] nameChars = {' ', ' ', ' '};
	/**
	 * Raised by handleKey on the title screen and consumed by the next tick, which opens the main
	 * menu.
	 */
	public boolean selectPressed = false;
	/**
	 * Raised by menu item 12 or by confirming state 10; tick then starts a new game through
	 * resetState.
	 */
	public boolean refreshPending = false;
	/**
	 * Raised by menu item 27; while it is true, each tick calls continueGame and resets the world.
	 */
	public boolean resetPending = false;
	public static boolean musicToggled = false;
	/**
	 * Raised by menu item 31; tick turns it into screen state 5, the story pages.
	 */
	public boolean toTitlePending = false;
	/**
	 * Raised by confirming the exit dialog in either menu; the next frame update stops music and
	 * clears NorlevanPets.running.
	 */
	public static boolean reloadPending = false;
	/**
	 * Raised by confirming the language picker; whichever of tick or updateSubState runs first
	 * applies the language and clears it.
	 */
	public static boolean applyPending = false;
	/**
	 * Records whether the looping track has been started, so tick starts or stops music only when
	 * NorlevanPets.soundEnabled changes rather than every frame.
	 */
	public boolean themeMusicPlaying = false;
	/**
	 * Raised by confirming in-game subState 3; updateSubState then leaves the level and returns to
	 * the main menu.
	 */
	public static boolean loadPending = false;
	/**
	 * Last three-letter name assembled in paint for the row being entered.
	 */
	public String nameText = null;

	/* multi-tap table per digit key: first character and number of further characters */
	private int[][] keyTable = {{32, 0, 65, 68, 71, 74, 77, 80, 84, 87}, {0, 0, 2, 2, 2, 2, 2, 3, 2, 3}};

	/**
	 * Rows visible in the scrolling menus; with 3 the row loops run from -2 to 2, so one row
	 * beyond each edge is drawn partly clipped for the scroll.
	 */
	public static int visibleRows = 3;
	/**
	 * Number of high-score rows drawn, reading NorlevanPets.names and scoreValues at indices 0 to
	 * 5.
	 */
	public static int rowCount = 6;
	/**
	 * Width and height, in tiles, of the high-score frame (drawFrame takes the width first).
	 */
	public static int menuRows = 15;
	public static int menuCenter = 11;
	/**
	 * Width in tiles of the text-page frame; half of listY * tileSize is also where the page text
	 * is centred.
	 */
	public static int listY = 16;
	/**
	 * Width in tiles of the yes/no dialogs.
	 */
	public static int menuWidth = 15;
	/**
	 * Tile rows of the main-menu window: with visibleRows 3 it is 3 * 2 + 3 = 9.
	 */
	public static final int windowHeight = DialogScreen.visibleRows * 2 + 3;
	/**
	 * Frame number at which the background blink is next due; drawBlinkOverlay moves it forward.
	 */
	private int nextBlinkFrame = 60;

	/**
	 * Rebuilds the menus for the current language count, then fixes scrollStep from tileSize as it
	 * is at this moment, so a later change of tileSize does not change the scroll step.
	 */
	public DialogScreen() {
		initMenuLayouts();
		scrollStep = tileSize * 2;
		// A new name entry starts in the first slot, as nameChars does.
		nameCursor = 0;
		// With -1, the first digit press fills slot 0 without the advance that a change of key
		// would otherwise cause.
		lastKey = -1;
	}

	/**
	 * Chooses the menu layout: a savedPetIndex from 1 to 41 selects layout 1, which adds item 27.
	 * Any other value selects layout 0, and if nextLifeScore also equals 99999999,
	 * GameView.animFrame is reset to -1.
	 */
	public static void updateLayoutIndex() {
		if ((NorlevanPets.savedPetIndex > 0) && (NorlevanPets.savedPetIndex < 42)) {
			layoutIndex = 1;
		} else {
			layoutIndex = 0;

			if (NorlevanPets.nextLifeScore == 99999999) {
				GameView.animFrame = -1;
			}
		}
	}

	/**
	 * With several languages both menus carry item 11, which opens the options screen and, through
	 * it, the language picker. With exactly one language, that slot becomes the sound toggle,
	 * labelled 23 or 24 from the current sound state. In the rebuilt main-menu rows, item 31 comes
	 * before item 11, unlike the field's initial table.
	 */
	private static void initMenuLayouts() {
		if (IntroScreen.languageCount != 1) {
			menuLayouts = new byte[][]{
					{12, 31, 11, 13, 15, 10, 25},
					{12, 27, 31, 11, 13, 15, 10, 25}
			};

			listItems = new byte[]{27, 15, 11, 37, 25};
		} else if (IntroScreen.languageCount == 1) {
			/* with a single language the options entry becomes the sound toggle */
			menuLayouts = new byte[][]{
					{12, 31, NorlevanPets.soundEnabled ? (byte) 23 : (byte) 24, 13, 15, 10, 25},
					{12, 27, 31, NorlevanPets.soundEnabled ? (byte) 23 : (byte) 24, 13, 15, 10, 25}
			};

			listItems = new byte[]{27, 15, NorlevanPets.soundEnabled ? (byte) 23 : (byte) 24, 37, 25};
		} else {
			menuLayouts = new byte[][]{
					{12, 31, 13, 15, 10, 25},
					{12, 27, 31, 13, 15, 10, 25}
			};

			listItems = new byte[]{27, 15, 37, 25};
		}
	}

	/**
	 * Per-frame update of the front-end: advances frameCount, runs the title or scroll logic for
	 * the current screenState, then acts on every pending flag raised by handleKey and keeps the
	 * theme music in step with NorlevanPets.soundEnabled.
	 */
	public final void tick() {
		active = true;
		System.out.println("vvvvvvvvvvvvvvvvvvv");
		frameCount++;
		switch (screenState) {
			case 0:
				DebugLog.enabled = true;

				// The title screen waits for the select flag set in handleKey and then opens the
				// main menu.
				if (selectPressed) {
					screenState = 1;
					selectPressed = false;
				}
				break;

			case 1:
				// Scroll animation: scrollOffset grows by scrollDelta each frame until it passes a
				// row height, then the cursor moves one item. For example, with scrollStep 4 and
				// tileSize 8, the threshold is 11 and the step ends on the third frame, at offset
				// 12.
				if (scrollDelta != 0) {
					scrollOffset += scrollDelta;
					if (Math.abs(scrollOffset) >= tileSize * 2 - 5) {
						// A positive delta comes from an up key, so the cursor moves back; a
						// negative delta moves it forward.
						cursor += scrollDelta > 0 ? -1 : 1;
						// Both ends wrap, so up from item 0 selects the last item and down from
						// the last selects item 0.
						if (cursor < 0) {
							cursor = (byte) (menuLayouts[layoutIndex].length - 1);
						}

						if (cursor >= menuLayouts[layoutIndex].length) {
							cursor = 0;
						}
						// Clearing scrollDelta ends the animation and lets handleKey accept keys
						// again.
						scrollDelta = 0;
						scrollOffset = 0;
					}
				}
				break;

			default:
				break;
		}

		if (musicToggled) {
			musicToggled = false;
		}

		if (toTitlePending) {
			toTitlePending = false;
			screenState = 5;
		}

		if (reloadPending) {
			reloadPending = false;
			NorlevanPets.stopMusic();
			NorlevanPets.running = false;
		}

		// The language switch runs in a fixed order: drop the loaded text, set the new language,
		// load all text again, return to the screen that opened the picker, then call saveProgress
		// while language already holds the new value.
		if (applyPending) {
			applyPending = false;
			NorlevanPets.clearAllText();
			NorlevanPets.language = selectionIndex;
			NorlevanPets.instance.loadAllText();
			screenState = returnState;
			returnState = -1;
			NorlevanPets.saveProgress();
		}

		if (refreshPending) {
			resetState();
			refreshPending = false;
		}

		// resetPending is not cleared here, so these four steps repeat on every tick while it
		// stays set.
		if (resetPending) {
			NorlevanPets.instance.continueGame();
			NorlevanPets.instance.world.reset(2);
			NorlevanPets.nextLifeScore = 3000;
			NorlevanPets.muted = false;
		}

		// Starts track 0 looping once when sound becomes enabled and stops it once when sound
		// becomes disabled; themeMusicPlaying keeps the start from repeating each frame.
		if (NorlevanPets.soundEnabled && !themeMusicPlaying) {
			NorlevanPets.stopMusic();
			NorlevanPets.playTrackLoop((byte) 0, false);
			System.out.println("theam music");
			themeMusicPlaying = true;
		} else {

			if (!NorlevanPets.soundEnabled && themeMusicPlaying) {
				NorlevanPets.stopMusic();
				themeMusicPlaying = false;
			}

		}
	}

	/**
	 * Handles one key press in three passes: the hidden level code, then multi-tap name entry on
	 * the high-score screen, then the action for the current screenState. Keys 48 to 57 are the
	 * digit keys and 35 is '#'. Codes -6, -5 and 53 act as select throughout, and -7 acts as back;
	 * -1 goes with 50 and -2 with 56 as up and down.
	 */
	public final void handleKey(int keyCode) {

		/* hidden level code: '#', then 3, 1 and two digits, then '#' again */
		if (NorlevanPets.codeEntry && keyCode != 35) {

			// The code fills codeDigits in order: the first must be key 3 (51) and the second key
			// 1 (49), or the code is cleared. Slots three and four take keyCode - 48 from any key,
			// and a fifth key clears the code. '#' never reaches this block.
			if (NorlevanPets.codeDigits[0] == -1) {
				if (keyCode == 51) {
					NorlevanPets.codeDigits[0] = 3;
				} else {
					NorlevanPets.clearCode();
				}
			} else if (NorlevanPets.codeDigits[1] == -1) {
				if (keyCode == 49) {
					NorlevanPets.codeDigits[1] = 1;
				} else {
					NorlevanPets.clearCode();
				}
			} else if (NorlevanPets.codeDigits[2] == -1) {
				NorlevanPets.codeDigits[2] = keyCode - 48;
			} else if (NorlevanPets.codeDigits[3] == -1) {
				NorlevanPets.codeDigits[3] = keyCode - 48;
			} else {
				NorlevanPets.clearCode();
			}
		}

		// Name entry runs only while NorlevanPets.timerRunning and a slot is still editable; key 1
		// (49) has no case, so it changes nothing.
		if (NorlevanPets.timerRunning && nameCursor <= 2) {
			switch (keyCode) {
				case 48:
				case 50:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
					// Pressing the same key again steps the slot to the next character of that
					// key's group; past the last one it returns to the group's first, so a group
					// starting at s with count c cycles s, s+1, ..., s+c, s.
					if (keyCode == lastKey) {
						nameChars[nameCursor]++;
						if (nameChars[nameCursor] > keyTable[0][keyCode - 48] + keyTable[1][keyCode - 48]) {
							nameChars[nameCursor] = (char) keyTable[0][keyCode - 48];
						}
						NorlevanPets.countdown = 0;
					} else {

						// A different key first moves to the next slot, capped at 2 so typing
						// never reaches the confirm position, unless lastKey is -1 after a fresh
						// start or advanceNameCursor.
						if (lastKey > -1) {
							nameCursor = Math.min(nameCursor + 1, 2);
						}

						NorlevanPets.countdown = 0;
						nameChars[nameCursor] = (char) keyTable[0][keyCode - 48];
						lastKey = keyCode;
					}
					break;

				default:
					break;
			}

			// Keeps each slot a capital letter or a space: anything below 'A' other than a space
			// becomes 'Z', and anything above 'Z' becomes 'A'.
			if (nameChars[nameCursor] < 'A' && nameChars[nameCursor] != ' ') {
				nameChars[nameCursor] = 'Z';
			}

			if (nameChars[nameCursor] > 'Z') {
				nameChars[nameCursor] = 'A';
			}
		}

		// Keys are dropped while a scroll animation runs, so the cursor cannot skip an item
		// halfway through the motion.
		if (scrollDelta != 0) {
			return;
		}

		switch (screenState) {
			case 0:
				switch (keyCode) {
					case -6:
					case -5:
					case 53:
						selectPressed = true;
						return;
				}
				break;

			case 1:
				switch (keyCode) {

					case -6:
					case -5:
					case 53:
						// Dispatches on the item id under the cursor, not on the cursor position,
						// so reordering menuLayouts keeps every action.
						switch (menuLayouts[layoutIndex][cursor]) {

							case 10:
								screenState = 8;
								listIndex = 0;
								break;

							case 11:
								optionCursor = 0;
								screenState = 2;
								break;

							case 12:
								// When a saved pet exists (layout 1), a new game first asks for
								// confirmation in state 10; otherwise it starts on the next tick.
								if (layoutIndex == 1) {
									screenState = 10;
								} else {
									refreshPending = true;
								}
								break;

							case 13:
								screenState = 6;
								break;

							case 14:
								selectionIndex = NorlevanPets.language;
								// returnState is 1 here, so backing out of or confirming the
								// picker returns to the main menu.
								returnState = screenState;
								screenState = 3;
								break;

							case 15:
								screenState = 7;
								listIndex = 0;
								break;

							case 23:
							case 24:
								NorlevanPets.soundEnabled = !NorlevanPets.soundEnabled;
								// The toggled entry is rewritten in the layout itself, so the
								// label shown at once reflects the new state.
								menuLayouts[layoutIndex][cursor] = NorlevanPets.soundEnabled ? (byte) 23 : (byte) 24;
								musicToggled = true;
								break;

							case 25:
								screenState = 9;
								break;

							case 27:
								active = false;
								NorlevanPets.stopMusic();
								System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
								resetPending = true;
								break;

							case 31:
								toTitlePending = true;
								listIndex = 0;
								break;

							default:
								break;
						}
						break;

					// The down keys give a negative delta, which tick turns into cursor + 1.
					case -2:
					case 56:
						scrollDelta = -scrollStep;
						return;

					case -1:
					case 50:
						scrollDelta = scrollStep;
						return;

					// The first '#' only arms code entry; the second checks the collected digits.
					case 35:
						if (!NorlevanPets.codeEntry) {
							NorlevanPets.codeEntry = true;
							return;
						}

						if (NorlevanPets.codeDigits[0] == 3 && NorlevanPets.codeDigits[1] == 1 && NorlevanPets.codeDigits[2] != -1 && NorlevanPets.codeDigits[3] != -1) {

							// Two typed digits form a one-based level number: '#', 3, 1, 0, 5, '#'
							// gives 0 * 10 + 5 - 1 = 4.
							NorlevanPets.codeLevel = NorlevanPets.codeDigits[2] * 10 + NorlevanPets.codeDigits[3] - 1;

							// Only levels 0 to 42 are started; anything else clears the code and
							// leaves the menu as it was.
							if (NorlevanPets.codeLevel < 0 || NorlevanPets.codeLevel >= 43) {
								NorlevanPets.clearCode();
								return;
							}

							NorlevanPets.setLives(2);
							NorlevanPets.stopMusic();
							GameView.animFrame = -1;
							NorlevanPets.instance.startGame(NorlevanPets.codeLevel);
							NorlevanPets.instance.world.reset(2);
							NorlevanPets.nextLifeScore = 3000;
						}
						// Reached after every second '#' that does not return early, so a wrong
						// code is discarded as well as a used one.
						NorlevanPets.clearCode();
						break;

					default:
						break;
				}
				return;

			case 2:
				switch (keyCode) {

					case -7:
						screenState = 1;
						return;

					case -6:
					case -5:
					case 53:
						switch (optionItems[optionCursor]) {

							case 14:
								selectionIndex = NorlevanPets.language;
								returnState = screenState;
								screenState = 3;
								return;

							case 23:
							case 24:
								NorlevanPets.soundEnabled = !NorlevanPets.soundEnabled;
								optionItems[optionCursor] = NorlevanPets.soundEnabled ? (byte) 23 : (byte) 24;
								musicToggled = true;
								return;

							default:
								return;
						}

					case -2:
					case -1:
					case 50:
					case 56:
						System.out.println("OPTION_MENU_SCREEN");
						// With two options, every up or down key flips between them.
						optionCursor = (byte) ((optionCursor + 1) % 2);
						return;

					default:
						break;
				}
				return;

			case 3:
				switch (keyCode) {

					case -7:
						// Back restores the opening screen without resetting returnState; only the
						// apply step in tick resets it.
						screenState = returnState;
						return;

					case -6:
					case -5:
					case 53:
						// Only the flag is set here; tick swaps the text and saves on the next
						// frame.
						applyPending = true;
						break;

					case -2:
					case 56:
						// Adding languageCount before the modulo keeps the result non-negative:
						// with 3 languages, up from 0 gives (0 + 3 - 1) % 3 = 2, and down from 2
						// gives (2 + 3 + 1) % 3 = 0.
						selectionIndex = (byte) ((selectionIndex + IntroScreen.languageCount + 1) % IntroScreen.languageCount);
						return;

					case -1:
					case 50:
						selectionIndex = (byte) ((selectionIndex + IntroScreen.languageCount - 1) % IntroScreen.languageCount);
						return;

					default:
						break;
				}
				return;

			case 4:
				return;

			case 5:
				switch (keyCode) {
					case -7:
						screenState = 1;
						break;

					case -2:
					case 56:
						// (length - 1) / 4 is the index of the last page: 9 lines give (9 - 1) / 4
						// = 2, so pages 0, 1 and 2.
						if ((IntroScreen.storyLines.length - 1) / 4 > listIndex) {
							listIndex++;
							return;
						}
						break;

					case -1:
					case 50:
						if (listIndex > 0) {
							listIndex--;
							return;
						}
						break;

					default:
						break;
				}
				return;

			case 6:
				switch (keyCode) {

					// During name entry, back at slot 0 stores the fixed name "PET" and ends
					// entry; at a later slot it blanks the previous slot and moves back to it.
					// Outside name entry it returns to the main menu.
					case -7:
						if (NorlevanPets.timerRunning) {
							if (nameCursor == 0) {
								NorlevanPets.names[NorlevanPets.nameEntry] = "PET";
								NorlevanPets.saveProgress();
								NorlevanPets.timerRunning = false;
								return;
							}

							if (nameCursor > 0) {
								nameCursor--;
								nameChars[nameCursor] = ' ';
								return;
							}
							return;
						}

						screenState = 1;
						return;

					case -6:
					case -5:
					case 53:
						// A name is stored only once nameCursor has reached 3, which only
						// advanceNameCursor can set.
						if (NorlevanPets.timerRunning && nameCursor == 3) {
							NorlevanPets.names[NorlevanPets.nameEntry] = nameChars[0] + "" + nameChars[1] + "" + nameChars[2];
							NorlevanPets.saveProgress();
							NorlevanPets.timerRunning = false;
						}
						break;

					default:
						break;
				}
				return;

			case 7:
				switch (keyCode) {
					case -7:
						screenState = 1;
						break;

					case -2:
					case 56:
						if ((IntroScreen.helpLines.length - 1) / 4 > listIndex) {
							listIndex++;
							return;
						}
						break;

					case -1:
					case 50:
						if (listIndex > 0) {
							listIndex--;
							return;
						}
						break;

					default:
						break;
				}
				return;

			case 8:
				switch (keyCode) {
					case -7:
						screenState = 1;
						break;

					case -2:
					case 56:
						if ((IntroScreen.aboutLines.length - 1) / 4 > listIndex) {
							listIndex++;
							return;
						}
						break;

					case -1:
					case 50:
						if (listIndex > 0) {
							listIndex--;
							return;
						}
						break;

					default:
						break;
				}
				return;

			// Confirming the exit dialog only raises reloadPending; tick does the stopping.
			case 9:
				switch (keyCode) {
					case -7:
						screenState = 1;
						return;

					case -6:
					case -5:
					case 53:
						reloadPending = true;
						break;

					default:
						break;
				}
				return;

			// Confirming the new-game warning starts the game through refreshPending on the next
			// tick.
			case 10:
				switch (keyCode) {

					case -7:
						screenState = 1;
						return;

					case -6:
					case -5:
					case 53:
						refreshPending = true;
						break;

					default:
						break;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Draws the current screenState. Every x is shifted by NorlevanPets.mode and every y by
	 * NorlevanPets.speed, and the layout assumes a 176 by 176 area split into 22 rows of 8 pixels,
	 * so 176 * k / 22 is the top of row k.
	 */
	public final void paint(Graphics g) {

		switch (screenState) {

			case 0:
				g.drawImage(titleImage, NorlevanPets.mode, NorlevanPets.speed, 0);

				// The prompt is drawn on five frames out of each ten, so it blinks.
				if (frameCount % 10 < 5) {
					GameData.drawText(g, false, IntroScreen.texts[17], 88, 176 - GameData.textY * 2, true);
					return;
				}
				break;

			case 1:
				drawBackground(g);
				// The window is centred on row 13: with windowHeight 9 its top is 176 * (13 - 4) /
				// 22 = 72.
				drawFrame(g, 0 + NorlevanPets.mode + 2, 0 + 176 * (13 - windowHeight / 2) / 22 + NorlevanPets.speed, null, 14, windowHeight, true);

				// The 14-tile highlight bar uses tile 12 on the left, 10 in the middle and 11 on
				// the right, and is hidden while a scroll is running.
				for (int i = 0; i < 14; i++) {

					if (scrollDelta == 0) {
						g.drawRegion(GameData.boardImage, (i == 0 ? 12 : i < 13 ? 10 : 11) * tileSize, 0, tileSize, tileSize, 0, 0 + NorlevanPets.mode + 2 + i * tileSize, 104 + NorlevanPets.speed + 0, 0);
					}
				}

				/* clip to the visible part of the scrolling menu */
				g.setClip(NorlevanPets.mode, 0 + 176 * (13 + (-(visibleRows) / 2) * 2) / 22 + NorlevanPets.speed + (visibleRows / 2) * 5, 150, 176 * ((visibleRows * 2)) / 22 - (5 * visibleRows));

				// Row i shows the item i places from the cursor, wrapped with a modulo, at y = 176
				// * (13 + 2i) / 22 - 5i + scrollOffset; row 0 lands at 104, the same y as the
				// highlight bar.
				for (int i = -(visibleRows + 2) / 2; i <= (visibleRows + 2) / 2; i++) {

					if (i == 0 && scrollDelta == 0) {
						GameData.drawText(g, true, IntroScreen.texts[menuLayouts[layoutIndex][(cursor + i + menuLayouts[layoutIndex].length) % menuLayouts[layoutIndex].length]], 0 + (14 * GameData.boardImage.getHeight()) / 2 + 2, 0 + 176 * (13 + i * 2) / 22 + (-i * 5) + scrollOffset, true);
					} else {
						GameData.drawText(g, false, IntroScreen.texts[menuLayouts[layoutIndex][(cursor + i + menuLayouts[layoutIndex].length) % menuLayouts[layoutIndex].length]], 0 + (14 * GameData.boardImage.getHeight()) / 2 + 2, 0 + 176 * (13 + i * 2) / 22 + (-i * 5) + scrollOffset, true);
					}
				}

				// Restores the full clip so later drawing, including the soft keys, is not cut
				// off.
				g.setClip(NorlevanPets.mode, NorlevanPets.speed, 176, 176);
				drawSoftKeys(IntroScreen.texts[26], null, g);
				return;

			case 2:
				drawBackground(g);
				// The bar sits at 176 * 12 / 22 = 96 or 176 * 14 / 22 = 112, the same y values as
				// the two option labels.
				drawFrame(g, 0 + NorlevanPets.mode, 0 + 176 * (13 - windowHeight / 2) / 22 + NorlevanPets.speed, null, 14, windowHeight, false);

				for (int i = 0; i < 14; i++) {

					if (scrollDelta == 0) {
						g.drawRegion(GameData.boardImage, (i == 0 ? 12 : i < 13 ? 10 : 11) * tileSize, 0, tileSize, tileSize, 0, 0 + NorlevanPets.mode + i * tileSize, 176 * (optionCursor == 0 ? 12 : 14) / 22 + NorlevanPets.speed + 0, 0);
					}
				}

				if (optionCursor == 0) {
					GameData.drawText(g, true, IntroScreen.texts[14], 0 + (14 * GameData.boardImage.getHeight()) / 2, 96, true);
				} else {
					GameData.drawText(g, false, IntroScreen.texts[14], 0 + (14 * GameData.boardImage.getHeight()) / 2, 96, true);
				}

				if (optionCursor == 1) {
					GameData.drawText(g, true, IntroScreen.texts[optionItems[1]], 0 + (14 * GameData.boardImage.getHeight()) / 2, 112, true);
				} else {
					GameData.drawText(g, false, IntroScreen.texts[optionItems[1]], 0 + (14 * GameData.boardImage.getHeight()) / 2, 112, true);
				}

				drawSoftKeys(IntroScreen.texts[26], IntroScreen.texts[22], g);
				return;

			case 3:
				drawBackground(g);
				// The frame grows with the language count n, two rows per language plus two; its
				// top is row 13 - n, and language i is drawn at 176 * (13 - n + 2(i + 1)) / 22 -
				// 5i, the same y as its bar.
				drawFrame(g, 0 + NorlevanPets.mode, 176 * (13 - IntroScreen.languageCount * 2 / 2) / 22 + NorlevanPets.speed, null,
						14, IntroScreen.languageCount * 2 + 2, false);

				for (int i = 0; i < 14; i++) {
					if (scrollDelta == 0) {
						g.drawRegion(GameData.boardImage, (i == 0 ? 12 : i < 13 ? 10 : 11) * tileSize, 0, tileSize, tileSize, 0, 0 + NorlevanPets.mode + i * tileSize, 176 * (13 - IntroScreen.languageCount * 2 / 2 + (selectionIndex + 1) * 2) / 22 + (-selectionIndex * 5) + NorlevanPets.speed, 0);
					}
				}

				for (int i = 0; i < IntroScreen.languageCount; i++) {
					if (i == selectionIndex) {
						GameData.drawText(g, true, IntroScreen.languageNames[i], (14 * GameData.boardImage.getHeight()) / 2, 176 * (13 - IntroScreen.languageCount * 2 / 2 + (i + 1) * 2) / 22 + (-i * 5), true);
					} else {
						GameData.drawText(g, false, IntroScreen.languageNames[i], (14 * GameData.boardImage.getHeight()) / 2, 176 * (13 - IntroScreen.languageCount * 2 / 2 + (i + 1) * 2) / 22 + (-i * 5), true);
					}
				}

				drawSoftKeys(IntroScreen.texts[21], IntroScreen.texts[22], g);
				return;

			case 4:
				return;

			case 5:
				drawBackground(g);
				// Each text page uses a frame listY tiles wide and 9 tall, with the text centred
				// at half the frame width.
				drawFrame(g, 0 + NorlevanPets.mode, 72 + NorlevanPets.speed, null, listY, 9, false);
				drawTextList(IntroScreen.storyLines, listIndex, (listY * tileSize) / 2, 88, true, g);
				drawSoftKeys(null, IntroScreen.texts[22], g);
				return;

			case 6:
				drawBackground(g);
				// The frame top is 176 * (14 - 11 / 2) / 22 = 72, and row i is drawn at 176 * (11
				// + 2i) / 22 - 5i, so row 0 is at 88.
				drawFrame(g, 0 + NorlevanPets.mode, 176 * (14 - menuCenter / 2) / 22 + NorlevanPets.speed, IntroScreen.texts[6], menuRows, menuCenter, false);

				/* blinking cursor while a name is being entered */
				if (NorlevanPets.timerRunning && nameCursor < 3 && frameCount % 10 < 5) {
					g.setColor(16762880);
					// One 7-pixel box marks the current slot, placed 7 pixels further right per
					// slot; at nameCursor 3 a 21-pixel box covers all three letters.
					g.fillRect(tileSize * 3 - 10 + NorlevanPets.mode + 7 * nameCursor, 176 * (14 - menuCenter / 2 + 2 + NorlevanPets.nameEntry * 2) / 22 - NorlevanPets.nameEntry * 5 + NorlevanPets.speed, 7, 10);
				} else if (NorlevanPets.timerRunning && nameCursor == 3 && frameCount % 10 < 5) {
					g.fillRect(tileSize * 3 - 10 + NorlevanPets.mode, 176 * (14 - menuCenter / 2 + 2 + NorlevanPets.nameEntry * 2) / 22 - NorlevanPets.nameEntry * 5 + NorlevanPets.speed, 21, 10);
				}

				for (int i = 0; i < rowCount; i++) {
					GameData.drawText(g, false, NorlevanPets.names[i], tileSize * 3, 176 * (14 - menuCenter / 2 + 2 + i * 2) / 22 - i * 5, true);
					// Scores are right-aligned by starting at tile 13 minus the text width.
					GameData.drawText(g, false, NorlevanPets.scoreValues[i], tileSize * 13 - GameData.textWidth(NorlevanPets.scoreValues[i]), 176 * (14 - menuCenter / 2 + 2 + i * 2) / 22 - i * 5, false);
				}

				if (NorlevanPets.timerRunning) {
					nameText = nameChars[0] + "" + nameChars[1] + "" + nameChars[2];
					GameData.drawText(g, true, nameText, tileSize * 3, 176 * (14 - menuCenter / 2 + 2 + NorlevanPets.nameEntry * 2) / 22 - NorlevanPets.nameEntry * 5, true);
				}

				// The right soft-key label differs at slot 0, where back stores the fixed name,
				// and the left key is labelled only once the name can be confirmed.
				if (NorlevanPets.timerRunning) {
					if (nameCursor == 0) {
						drawSoftKeys(null, IntroScreen.texts[29], g);
					} else {
						drawSoftKeys(null, IntroScreen.texts[20], g);
					}

					if (nameCursor == 3) {
						drawSoftKeys(IntroScreen.texts[21], null, g);
						return;
					}
					break;
				}

				drawSoftKeys(null, IntroScreen.texts[22], g);
				return;

			case 7:
				drawBackground(g);
				drawFrame(g, 0 + NorlevanPets.mode, 72 + NorlevanPets.speed, null, listY, 9, false);
				drawTextList(IntroScreen.helpLines, listIndex, (listY * tileSize) / 2, 88, true, g);
				drawSoftKeys(null, IntroScreen.texts[22], g);
				return;

			case 8:
				drawBackground(g);
				drawFrame(g, 0 + NorlevanPets.mode, 72 + NorlevanPets.speed, null, listY, 9, false);
				drawTextList(IntroScreen.aboutLines, listIndex, (listY * tileSize) / 2, 88, true, g);
				drawSoftKeys(null, IntroScreen.texts[22], g);
				return;

			case 9:
				drawBackground(g);
				// The dialog is centred on x 88: with menuWidth 15 and 8-pixel units, x = 88 - 120
				// / 2 = 28.
				drawFrame(g, 0 + NorlevanPets.mode + 88 - menuWidth * 176 / 22 / 2, 68 + NorlevanPets.speed + 0, null, menuWidth, 5, false);
				GameData.drawText(g, false, IntroScreen.texts[28], 88, 84, true);
				drawSoftKeys(IntroScreen.texts[2], IntroScreen.texts[3], g);
				return;

			case 10:
				drawBackground(g);
				drawFrame(g, 0 + NorlevanPets.mode + 88 - menuWidth * 176 / 22 / 2, 52 + NorlevanPets.speed, null, menuWidth, 9, false);
				GameData.drawText(g, false, IntroScreen.texts[32], 88, 61, true);
				GameData.drawText(g, false, IntroScreen.texts[33], 88, 71, true);
				GameData.drawText(g, false, IntroScreen.texts[34], 88, 81, true);
				GameData.drawText(g, false, IntroScreen.texts[35], 88, 91, true);
				GameData.drawText(g, false, IntroScreen.texts[36], 88, 101, true);
				drawSoftKeys(IntroScreen.texts[2], IntroScreen.texts[3], g);
				break;

			default:
				break;
		}
	}

	/**
	 * Draws the tiled background, then GameData.backgroundImage centred horizontally near the top,
	 * then the corner overlay with its blink.
	 */
	private void drawBackground(Graphics g) {
		g.drawImage(backgroundImage, NorlevanPets.mode, NorlevanPets.speed, 0);
		g.drawImage(GameData.backgroundImage, backgroundImage.getWidth() / 2, 4 + NorlevanPets.speed, Graphics.HCENTER | Graphics.TOP);
		drawBlinkOverlay(g);
	}

	/**
	 * Must run before paint; createBackground also needs GameData.extraImage to be loaded already.
	 */
	public final void loadImages() {
		titleImage = GameData.loadImage(68);
		arrowImage = GameData.loadImage(69);
		backgroundImage = createBackground(false);
	}

	/**
	 * Builds a 176 by 176 image by tiling GameData.extraImage along the top edge. The column count
	 * is rounded up by one so the last, partly hidden tile reaches the right edge: a 40-pixel tile
	 * gives 176 / 40 + 1 = 5 columns. Any exception is swallowed, and the image is returned with
	 * whatever was drawn so far.
	 */
	public static Image createBackground(boolean flip) {

		Image backgroundImage = Image.createImage(176, 176);

		try {
			int cols = (backgroundImage.getWidth() / GameData.extraImage.getWidth()) + 1;

			/* alternate the tile orientation so neighbouring tiles join seamlessly */
			for (int i = 0; i < cols; i++) {

				if (i % 2 == 0) {
					if (flip) {
						backgroundImage.getGraphics().drawRegion(GameData.extraImage, 0, 0, GameData.extraImage.getWidth(), GameData.extraImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, i * GameData.extraImage.getWidth(), 0, 0);
					} else {
						backgroundImage.getGraphics().drawRegion(GameData.extraImage, 0, 0, GameData.extraImage.getWidth(), GameData.extraImage.getHeight(), Sprite.TRANS_MIRROR, i * GameData.extraImage.getWidth(), 0, 0);
					}
				} else {
					if (flip) {
						backgroundImage.getGraphics().drawRegion(GameData.extraImage, 0, 0, GameData.extraImage.getWidth(), GameData.extraImage.getHeight(), Sprite.TRANS_ROT180, i * GameData.extraImage.getWidth(), 0, 0);
					} else {
						backgroundImage.getGraphics().drawRegion(GameData.extraImage, 0, 0, GameData.extraImage.getWidth(), GameData.extraImage.getHeight(), Sprite.TRANS_NONE, i * GameData.extraImage.getWidth(), 0, 0);
					}
				}
			}
		} catch (Exception e) {
		}
		return backgroundImage;
	}

	/**
	 * Draws a box of boardImage tiles: row counts tiles across and col counts tiles down. The top
	 * row uses tiles 0, 1 and 2 for its left end, middle and right end, the middle rows use 4, 5
	 * and 6, and the bottom row uses 7, 8 and 9. With a title, an extra tab row 11 tiles wide goes
	 * above, and the top row under the tab uses 4, 5 and 3 so the tab joins the box. When init is
	 * true, blinking arrows are added inside the top and bottom edges.
	 */
	public static void drawFrame(Graphics g, int x, int y, String title, int row, int col, boolean init) {

		/* a titled frame gets an extra tab row above it */
		for (int i = (title != null ? -1 : 0); i < col; i++) {
			for (int j = 0; j < row; j++) {

				if (i == -1) {

					if (j < 11) {
						g.drawRegion(GameData.boardImage, (j == 0 ? 0 : j != 10 ? tileSize : tileSize * 2), 0, tileSize, tileSize, 0, x + (tileSize * j), y + (tileSize * i), 0);
					}
				} else if (i == 0) {
					if (title != null) {
						if (j == 0) {
							g.drawRegion(GameData.boardImage, tileSize * 4, 0, tileSize, tileSize, 0, x, y, 0);
						} else if (j == 10) {
							g.drawRegion(GameData.boardImage, tileSize * 3, 0, tileSize, tileSize, 0, x + (tileSize * j), y, 0);
						} else {
							if (j < 10) {
								g.drawRegion(GameData.boardImage, tileSize * 5, 0, tileSize, tileSize, 0, x + (tileSize * j), y, 0);
							} else if (j < row - 1) {
								g.drawRegion(GameData.boardImage, tileSize, 0, tileSize, tileSize, 0, x + (tileSize * j), y, 0);
							} else {
								g.drawRegion(GameData.boardImage, tileSize * 2, 0, tileSize, tileSize, 0, x + (tileSize * j), y, 0);
							}
						}
					} else {
						g.drawRegion(GameData.boardImage, (j == 0 ? 0 : j != row - 1 ? tileSize : tileSize * 2), 0, tileSize, tileSize, 0, x + (tileSize * j), y, 0);
					}
				} else if (i < col - 1) {
					g.drawRegion(GameData.boardImage, (tileSize) * (j == 0 ? 4 : j != row - 1 ? 5 : 6), 0, tileSize, tileSize, 0, x + (tileSize * j), y + (i * tileSize), 0);
				} else {
					g.drawRegion(GameData.boardImage, (tileSize) * (j == 0 ? 7 : j != row - 1 ? 8 : 9), 0, tileSize, tileSize, 0, x + (tileSize * j), y + (i * tileSize), 0);
				}
			}
		}

		if (title != null) {
			// The title is centred over the 11-tile tab; its y drops the NorlevanPets.speed shift
			// that y already carries.
			GameData.drawText(g, true, title, x + (tileSize * 11) / 2, y + tileSize * 0 - NorlevanPets.speed, true);
		}

		/* blinking scroll arrows above and below the frame */
		if (init) {
			// Each arrow is shown through a 9 by 6 clip; moving the image left by 9 pixels on
			// alternate blink phases, or by 18 more for the lower arrow, shows a different 9-pixel
			// column of arrowImage.
			g.setClip(x - 4 + ((row * tileSize) / 2), y + tileSize - 3, 9, 6);

			if (frameCount % 10 < 5) {
				g.drawImage(arrowImage, x - 4 + ((row * tileSize) / 2), y + tileSize - 3, 0);
			} else {
				g.drawImage(arrowImage, x - 9 - 4 + ((row * tileSize) / 2), y + tileSize - 3, 0);
			}

			g.setClip(x - 4 + ((row * tileSize) / 2), y + (col * tileSize) - 6 - tileSize + 3, 9, 6);

			if (frameCount % 10 < 5) {
				g.drawImage(arrowImage, x - 4 - 18 + ((row * tileSize) / 2), y + (col * tileSize) - 6 - tileSize + 3, 0);
			} else {
				g.drawImage(arrowImage, x - 9 - 4 - 18 + ((row * tileSize) / 2), y + (col * tileSize) - 6 - tileSize + 3, 0);
			}

			g.setClip(NorlevanPets.mode, NorlevanPets.speed, 176, 176);
		}
	}

	/**
	 * Draws a panel two tiles tall and eight tiles wide at the bottom for each label that is not
	 * null: the left one starts at x 0 and the right one ends at x 176. Each label is drawn by
	 * GameData.drawRightText, which gets false for the left panel and true for the right one.
	 */
	public static void drawSoftKeys(String leftSoftKey, String rightSoftKey, Graphics g) {

		int rowHeight = tileSize * 2;

		int y = 176 + NorlevanPets.speed - rowHeight;

		if (leftSoftKey != null) {
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 8; j++) {
					if (i == 0) {
						if (j != 7) {
							g.drawRegion(GameData.boardImage, tileSize, 0, tileSize, tileSize, 0, 0 + (tileSize * j), y, 0);
						} else {
							g.drawRegion(GameData.boardImage, tileSize * 2, 0, tileSize, tileSize, 0, 0 + (tileSize * j), y, 0);
						}
					} else {
						if (j != 7) {
							g.drawRegion(GameData.boardImage, tileSize * 5, 0, tileSize, tileSize, 0, (tileSize * j), y + i * tileSize, 0);
						} else {
							g.drawRegion(GameData.boardImage, tileSize * 6, 0, tileSize, tileSize, 0, (tileSize * j), y + i * tileSize, 0);
						}
					}
				}
			}

			GameData.drawRightText(g, false, leftSoftKey);
		}

		if (rightSoftKey != null) {

			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 8; j++) {
					if (i == 0) {
						if (j == 0) {
							g.drawRegion(GameData.boardImage, 0, 0, tileSize, tileSize, 0, 176 - tileSize * 8 + tileSize * j, y, 0);
						} else {
							g.drawRegion(GameData.boardImage, tileSize * 1, 0, tileSize, tileSize, 0, 176 - tileSize * 8 + tileSize * j, y, 0);
						}
					} else {
						if (j == 0) {
							g.drawRegion(GameData.boardImage, tileSize * 4, 0, tileSize, tileSize, 0, 176 - tileSize * 8 + tileSize * j, y + i * tileSize, 0);
						} else {
							g.drawRegion(GameData.boardImage, tileSize * 5, 0, tileSize, tileSize, 0, 176 - tileSize * 8 + tileSize * j, y + i * tileSize, 0);
						}
					}
				}
			}

			GameData.drawRightText(g, true, rightSoftKey);
		}
	}

	/**
	 * Starts level 0 with the world reset to 2, nextLifeScore at 3000 and sound unmuted, then
	 * recomputes layoutIndex so the menu matches the save state.
	 */
	private static void resetState() {
		NorlevanPets.instance.startGame(0);
		NorlevanPets.instance.world.reset(2);
		NorlevanPets.nextLifeScore = 3000;
		NorlevanPets.muted = false;
		updateLayoutIndex();
	}

	/**
	 * Draws frameImage anchored at the bottom-right corner, then panelImage except on the frames
	 * from nextBlinkFrame - 3 to nextBlinkFrame, which makes the panel blink.
	 */
	private void drawBlinkOverlay(Graphics g) {
		g.drawImage(GameData.frameImage, 176 + NorlevanPets.mode, 176 + NorlevanPets.speed, Graphics.BOTTOM | Graphics.RIGHT);

		/* schedule the next blink 30 to 59 frames ahead */
		if (frameCount > nextBlinkFrame) {
			// (random & 0xff) % 30 lies between 0 and 29, so the next blink is 30 to 59 frames
			// after the current one.
			nextBlinkFrame = frameCount + 30 + (new Random().nextInt() & 0xff) % 30;
		}

		if (frameCount < (nextBlinkFrame - 3)) {
			g.drawImage(GameData.panelImage, 126 + NorlevanPets.mode, 117 + NorlevanPets.speed, 0);
		}
	}

	/**
	 * Draws the four lines of page offset, stopping early at the end of texts, spaced tileSize * 2
	 * - 5 pixels apart. A blinking up arrow shows when the page is not the first and there are
	 * more than four lines, a down arrow shows when a later page exists, and the full clip is
	 * restored at the end.
	 */
	private static void drawTextList(String[] texts, int offset, int textX, int textY, boolean centered, Graphics g) {

		/* four lines per page */
		for (int i = 0; i < 4 && i + offset * 4 < texts.length; i++) {
			GameData.drawText(g, false, texts[i + (offset * 4)], textX, textY + i * (tileSize * 2 - 5), centered);
		}

		if (offset != 0 && texts.length > 4) {
			g.setClip(NorlevanPets.mode + textX - 4, NorlevanPets.speed + textY - 6 - 3, 9, 6);

			if (frameCount % 10 < 5) {
				g.drawImage(arrowImage, NorlevanPets.mode + textX - 4, NorlevanPets.speed + textY - 6 - 3, 0);
			} else {
				g.drawImage(arrowImage, NorlevanPets.mode + textX - 9 - 4, NorlevanPets.speed + textY - 6 - 3, 0);
			}
		}

		if ((texts.length - 1) / 4 > offset) {
			g.setClip(NorlevanPets.mode + textX - 4, NorlevanPets.speed + textY + 5 * tileSize + 3, 9, 6);

			if (frameCount % 10 < 5) {
				g.drawImage(arrowImage, NorlevanPets.mode + textX - 4 - 18, NorlevanPets.speed + textY + 5 * tileSize + 3, 0);
			} else {
				g.drawImage(arrowImage, NorlevanPets.mode + textX - 9 - 4 - 18, NorlevanPets.speed + textY + 5 * tileSize + 3, 0);
			}
		}
		g.setClip(NorlevanPets.mode, NorlevanPets.speed, 176, 176);
	}

	/**
	 * Moves to the next name slot, up to 3, but only if a letter was typed into the current one
	 * (lastKey > 0). Resetting lastKey makes the next digit write into the new slot without a
	 * second advance, and this is the only path by which nameCursor reaches 3 and the name can be
	 * confirmed.
	 */
	public static void advanceNameCursor() {
		NorlevanPets.countdown = 0;
		if (nameCursor < 3 && lastKey > 0) {
			nameCursor++;
			lastKey = -1;
		}
	}

	/**
	 * Returns the in-game menu to its item list with the first item selected.
	 */
	public static void resetListState() {
		subState = 0;
		scrollIndex = 0;
	}

	/**
	 * Per-frame update of the in-game menu: runs the same scroll step as tick over listItems, then
	 * handles language apply, exit and leaving the level.
	 */
	public static void updateSubState() {
		frameCount++;
		switch (subState) {
			case 0:
				if (scrollDelta != 0) {
					scrollOffset += scrollDelta;
					if (Math.abs(scrollOffset) >= tileSize * 2 - 5) {
						scrollIndex += scrollDelta > 0 ? -1 : 1;
						if (scrollIndex < 0) {
							scrollIndex = (byte) (listItems.length - 1);
						}
						if (scrollIndex >= listItems.length) {
							scrollIndex = 0;
						}
						scrollDelta = 0;
						scrollOffset = 0;
					}
				}
				break;

			case 2:
				System.out.println("gggggggggggggggggGGGGGGGGGGGGGGGg");
				break;

			default:
				break;
		}

		// Unlike tick, this apply reloads only text groups 3 and 0, and it returns to
		// savedSubState rather than to returnState.
		if (applyPending) {
			applyPending = false;
			NorlevanPets.clearAllText();
			NorlevanPets.language = selectionIndex;
			NorlevanPets.instance.loadText(3);
			NorlevanPets.instance.loadText(0);
			subState = savedSubState;
			returnState = -1;
			NorlevanPets.saveProgress();
		}

		if (reloadPending) {
			reloadPending = false;
			NorlevanPets.stopMusic();
			NorlevanPets.running = false;
		}

		/* leave the game and return to the main menu */
		if (loadPending) {
			NorlevanPets.instance.level = null;
			NorlevanPets.instance.world.reset(1);
			screenState = 1;

			try {
				GameData.backgroundImage = GameData.loadImage(56);
				GameData.panelImage = GameData.loadImage(39);
				GameData.frameImage = GameData.loadImage(37);
			} catch (Exception e) {
			}
			NorlevanPets.instance.petIndex = -1;
			NorlevanPets.instance.score = 0;
			NorlevanPets.instance.bonus = 0;
			NorlevanPets.instance.baseScore = 0;
			NorlevanPets.paused = !NorlevanPets.paused;
			loadPending = false;
		}
	}

	/**
	 * In-game counterpart of handleKey, dispatching on subState; the whole body sits in a try, so
	 * any exception ends the key silently.
	 */
	public static void handleSubKey(int keyCode) {
		try {
			if (scrollDelta != 0) {
				return;
			}

			switch (subState) {

				case 0:
					switch (keyCode) {
						case -6:
						case -5:
						case 53:
							switch (listItems[scrollIndex]) {
								case 11:
									optionCursor = 0;
									subState = 2;
									return;
								case 15:
									subState = 1;
									return;
								case 23:
								case 24:
									NorlevanPets.soundEnabled = !NorlevanPets.soundEnabled;
									listItems[scrollIndex] = NorlevanPets.soundEnabled ? (byte) 23 : (byte) 24;
									musicToggled = true;
									return;
								case 25:
									subState = 4;
									break;
								// Item 27 flips NorlevanPets.paused, asks for a redraw and saves,
								// without changing subState.
								case 27:
									NorlevanPets.redraw = true;
									NorlevanPets.paused = !NorlevanPets.paused;
									NorlevanPets.saveProgress();
									return;
								// Item 37 opens confirmation subState 3, whose confirm raises
								// loadPending.
								case 37:
									subState = 3;
									return;
								default:
									break;
							}
							break;

						case -2:
						case 56:
							scrollDelta = -scrollStep;
							return;

						case -1:
						case 50:
							scrollDelta = scrollStep;
							return;

						default:
							break;
					}
					break;

				case 1:
					switch (keyCode) {
						case -7:
							subState = 0;
							break;

						case -2:
						case 56:
							if ((IntroScreen.helpLines.length - 1) / 4 > listIndex) {
								listIndex++;
								return;
							}
							break;

						case -1:
						case 50:
							if (listIndex > 0) {
								listIndex--;
								return;
							}
							break;

						default:
							break;
					}
					break;

				case 2:
					System.out.println("iOptionMenuIndex" + optionCursor);
					switch (keyCode) {
						case -7:
							subState = 0;
							return;

						case -6:
						case -5:
						case 53:
							switch (optionItems[optionCursor]) {
								case 14:
									selectionIndex = NorlevanPets.language;
									// Records subState 2 so that applying a language returns to
									// the options.
									savedSubState = subState;
									subState = 5;
									return;

								case 23:
								case 24:
									NorlevanPets.soundEnabled = !NorlevanPets.soundEnabled;
									optionItems[optionCursor] = NorlevanPets.soundEnabled ? (byte) 23 : (byte) 24;
									musicToggled = true;
									break;

								default:
									break;
							}
							break;

						case -2:
						case -1:
						case 50:
						case 56:
							try {
								optionCursor = (byte) ((optionCursor + 1) % 2);
								return;
							} catch (Exception e) {
								return;
							}

						default:
							break;
					}
					break;

				case 3:
					switch (keyCode) {
						case -7:
							subState = 0;
							return;

						case -6:
						case -5:
						case 53:
							loadPending = true;
							break;

						default:
							break;
					}
					break;

				case 4:
					switch (keyCode) {
						case -7:
							subState = 0;
							return;

						case -6:
						case -5:
						case 53:
							reloadPending = true;
							break;

						default:
							break;
					}
					break;

				case 5:
					switch (keyCode) {
						case -7:
							System.out.println("XXXXXXXXXXXXXXXXXXX");
							// Back from the picker always returns to the options list, subState 2.
							subState = 2;
							break;

						case -6:
						case -5:
						case 53:
							applyPending = true;
							return;

						case -2:
						case 56:
							// The same wrap arithmetic as the main-menu picker keeps the index
							// between 0 and languageCount - 1.
							selectionIndex = (byte) ((selectionIndex + IntroScreen.languageCount + 1) % IntroScreen.languageCount);
							break;

						case -1:
						case 50:
							selectionIndex = (byte) ((selectionIndex + IntroScreen.languageCount - 1) % IntroScreen.languageCount);
							break;

						default:
							return;
					}
					break;

				default:
					return;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the in-game menu for subState over the running game, with no background. The boxes are
	 * centred horizontally by (176 - width * tileSize) / 2, and any exception stops drawing
	 * silently.
	 */
	public static void paintSubState(Graphics g) {

		try {

			switch (subState) {
				case 0:
					drawFrame(g, (176 - 15 * tileSize) / 2 + NorlevanPets.mode, 64 + NorlevanPets.speed, null, 15, 7, true);

					for (int i = 0; i < 15; i++) {
						if (scrollDelta == 0) {
							// The highlight bar sits at y 88, and row i of the list is drawn at
							// 176 * (11 + 2i) / 22 - 5i, which is also 88 for the centre row.
							g.drawRegion(GameData.boardImage, (i == 0 ? 12 : i < 14 ? 10 : 11) * tileSize, 0, tileSize, tileSize, 0, (176 - 15 * tileSize) / 2 + NorlevanPets.mode + i * tileSize, 88 + NorlevanPets.speed, 0);
						}
					}

					/* clip to the visible part of the scrolling menu */
					g.setClip(NorlevanPets.mode, 176 * (11 + (-(visibleRows) / 2) * 2) / 22 + NorlevanPets.speed + (visibleRows / 2 * 5), 176, 176 * ((visibleRows * 2)) / 22 - (5 * visibleRows));

					for (int i = -(visibleRows + 2) / 2; i <= (visibleRows + 2) / 2; i++) {
						if (i == 0 && scrollDelta == 0) {
							GameData.drawText(g, true, IntroScreen.texts[listItems[(scrollIndex + i + listItems.length) % listItems.length]], 88, 176 * (11 + i * 2) / 22 + (-i * 5) + scrollOffset, true);
						} else {
							GameData.drawText(g, false, IntroScreen.texts[listItems[(scrollIndex + i + listItems.length) % listItems.length]], 88, 176 * (11 + i * 2) / 22 + (-i * 5) + scrollOffset, true);
						}
					}

					g.setClip(NorlevanPets.mode, NorlevanPets.speed, 176, 176);
					drawSoftKeys(IntroScreen.texts[26], null, g);
					break;

				case 1:
					drawFrame(g, (176 - 15 * tileSize) / 2 + NorlevanPets.mode, 56 + NorlevanPets.speed, null, listY, 9, false);
					drawTextList(IntroScreen.helpLines, listIndex, 88, 72, true, g);
					drawSoftKeys(null, IntroScreen.texts[22], g);
					break;

				case 2:
					try {

						drawFrame(g, (176 - 15 * tileSize) / 2 + NorlevanPets.mode, 64 + NorlevanPets.speed, null, 15, 7, false);

						for (int i = 0; i < 15; i++) {
							if (scrollDelta == 0) {
								// The bar goes to 176 * 10 / 22 = 80 or 176 * 12 / 22 = 96, the y
								// values of the two option labels.
								g.drawRegion(GameData.boardImage, (i == 0 ? 12 : i < 14 ? 10 : 11) * tileSize, 0, tileSize, tileSize, 0, (176 - 15 * tileSize) / 2 + NorlevanPets.mode + i * tileSize, 176 * (11 + (optionCursor == 0 ? -1 : 1)) / 22 + NorlevanPets.speed, 0);
							}
						}

						GameData.drawText(g, optionCursor == 0, IntroScreen.texts[14], 88, 80, true);
						GameData.drawText(g, optionCursor == 1, IntroScreen.texts[optionItems[1]], 88, 96, true);

						drawSoftKeys(IntroScreen.texts[26], IntroScreen.texts[22], g);
					} catch (Exception e) {
					}

					break;

				case 3:
					// menuWidth * 8 / 2 equals menuWidth * 176 / 22 / 2 because 176 / 22 = 8, so
					// this dialog sits at the same x as the one in subState 4.
					drawFrame(g, 0 + NorlevanPets.mode + 88 - menuWidth * 8 / 2, 68 + NorlevanPets.speed, null, menuWidth, 5, false);
					GameData.drawText(g, false, IntroScreen.texts[28], 88, 84, true);
					drawSoftKeys(IntroScreen.texts[2], IntroScreen.texts[3], g);
					break;

				case 4:
					drawFrame(g, 0 + NorlevanPets.mode + 88 - menuWidth * 176 / 22 / 2, 68 + NorlevanPets.speed, null, menuWidth, 5, false);
					GameData.drawText(g, false, IntroScreen.texts[28], 88, 84, true);
					drawSoftKeys(IntroScreen.texts[2], IntroScreen.texts[3], g);
					break;

				case 5:
					// The picker lays out like screen state 3 but is centred on row 11 instead of
					// row 13 and centred horizontally.
					drawFrame(g, (176 - tileSize * 14) / 2 + NorlevanPets.mode, 176 * (11 - IntroScreen.languageCount * 2 / 2) / 22 + NorlevanPets.speed, null, 14, IntroScreen.languageCount * 2 + 2, false);

					for (int i = 0; i < 14; i++) {
						if (scrollDelta == 0) {
							g.drawRegion(GameData.boardImage, (i == 0 ? 12 : i < 13 ? 10 : 11) * tileSize, 0, tileSize, tileSize, 0, (176 - tileSize * 14) / 2 + NorlevanPets.mode + i * tileSize, 176 * (11 - IntroScreen.languageCount * 2 / 2 + (selectionIndex + 1) * 2) / 22 + (-selectionIndex * 5) + NorlevanPets.speed, 0);
						}
					}

					for (int i = 0; i < IntroScreen.languageCount; i++) {
						if (i == selectionIndex) {
							GameData.drawText(g, true, IntroScreen.languageNames[i], (176 - tileSize * 14) / 2 + (14 * GameData.boardImage.getHeight()) / 2, 176 * (11 - IntroScreen.languageCount * 2 / 2 + (i + 1) * 2) / 22 + (-i * 5), true);
						} else {
							GameData.drawText(g, false, IntroScreen.languageNames[i], (176 - tileSize * 14) / 2 + (14 * GameData.boardImage.getHeight()) / 2, 176 * (11 - IntroScreen.languageCount * 2 / 2 + (i + 1) * 2) / 22 + (-i * 5), true);
						}
					}

					drawSoftKeys(IntroScreen.texts[21], IntroScreen.texts[22], g);
					return;

				default:
					return;
			}

		} catch (Exception e) {
		}
	}

}
