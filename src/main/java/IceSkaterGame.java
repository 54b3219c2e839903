/*
 * Runs a handset game's screens as a per-frame state machine. updateState commits the pending
 * nextState into screenState, then calls that state's routine, which draws one frame, reads
 * this.action and sets nextState for the next frame. A shared list menu (initMenu, then runMenu on
 * each frame, then exitMenu) serves several screens, and dedicated draw methods handle the splash,
 * level and track choice, results, name entry and score tables. Racing is handed to a RaceTrack,
 * whose update returns the state to go to next. Progress is kept in highScoreData and bestTimes
 * and stored in a fixed field order by saveProgress, and loadProgress reads it back in the same
 * order.
 */
import javax.microedition.lcdui.Font;

public final class IceSkaterGame extends GameCanvas {
    /**
     * Compared with the language names below to choose line splitting for text that does not fit
     * on one line.
     */
    public String language = getText(176);
    /**
     * Only the French, Spanish and Dutch names are compared against language in this class; the
     * others are kept for completeness of the set.
     */
    public String englishName = "English";
    public String frenchName = "French";
    public String spanishName = "Spanish";
    public String italianName = "Italian";
    public String portugueseName = "Portuguese";
    public String dutchName = "Dutch";
    /**
     * Set by applyFontStyle; it is null for any style other than -2 or -1.
     */
    public static Font font;
    public static int fontColor;
    /**
     * Output of computeGlyphIndex: the cell column and row of a character in a 32-column glyph
     * grid.
     */
    public static int glyphColumn;
    public static int glyphRow;
    private Sprite menuBackground;
    private Sprite menuLogo;
    /**
     * Text ids for the soft keys that runMenu shows; -1 leaves that soft key without a label.
     */
    private int leftLabelId;
    private int rightLabelId;
    /**
     * Labels of the active menu; in state 8 initMenu rewrites one entry of the caller's array in
     * place.
     */
    private String[] items;
    /**
     * True gives a cursor menu with a blinking selection and optional check labels; false gives a
     * text page that the up and down keys scroll.
     */
    private boolean multiSelect;
    private int selectedIndex;
    /**
     * Cursor row that the next multi-select initMenu restores, written by exitMenu and reset to 0
     * once it has been used.
     */
    private int savedSelection;
    private int topMargin;
    private int visibleRows;
    /**
     * Y of the first visible row, chosen so the block of visible rows is centred between the top
     * margin and the soft key bar.
     */
    private int firstRowY;
    /**
     * Index of the item drawn in the top visible row.
     */
    private int scrollOffset;
    /**
     * Per-item marker: 0 draws nothing, 1 the unchecked label, 2 the checked label; it exists only
     * for multi-select menus.
     */
    private int[] rowStates;
    /**
     * Set while the canvas is hidden during a race, and then updateState commits no state change.
     */
    private boolean hidden;
    private String checkedLabel;
    private String uncheckedLabel;
    public String footerText;
    public boolean enabled = true;
    public int pendingCount = 0;
    /**
     * Five records of four ints each: three character codes for the name, then the score; record 0
     * (score at index 3) is the best and index 19 holds the lowest score.
     */
    public int[] highScoreData = new int[20];
    /**
     * Name strings built from highScoreData; indices 0 to 4 are filled, in the same record order.
     */
    public String[] recordNames = new String[6];
    /**
     * Six tracks of four ints each: three name character codes, then the best time in tenths of a
     * second at index track*4+3.
     */
    public int[] bestTimes = new int[24];
    /**
     * Saved unlock progress from 0 to 5; the main menu turns it into levelIndex difficulty/2 and
     * sessionIndex difficulty%2.
     */
    public int difficulty = 0;
    public static boolean soundOn = true;
    /**
     * Per-racer scores, where index 0 is the player; addPlacementBonus adds placement points to
     * them.
     */
    public int[] scores = new int[4];
    /**
     * Finishing place of each racer, from 1 to 4, with index 0 being the player.
     */
    public byte[] playerTypes = new byte[4];
    public int timeBonus = 0;
    /**
     * 0 runs the scored sequence whose result goes into highScoreData, 1 runs a single track timed
     * against bestTimes, and -1 means state 5 is still waiting for the user to pick a table.
     */
    public int gameMode;
    public int levelIndex;
    public int sessionIndex;
    /**
     * Upper bound used by drawOptions when moving the cursor down, combined with an offset taken
     * from the option count.
     */
    public int optionLimit = 3;
    /**
     * Row index from which drawOptions strikes options through on the track screen.
     */
    public int pageOptionLimit = 2;
    public final int levelCount;
    public final int sessionCount;
    public final int easyLevel;
    public final int mediumLevel;
    public final int hardLevel;
    public final int firstTrack;
    public final int secondTrack;
    /**
     * Race in progress: created when state 3 is entered, and its update result becomes nextState
     * on every frame.
     */
    private RaceTrack gameplay;
    public int screenState;
    /**
     * State to commit on the next frame; -1 means stay, and updateState resets it to -1 on every
     * frame.
     */
    private int nextState;
    /**
     * True only on the frame a state is entered; draw methods use it to load sprites and text
     * once.
     */
    private boolean shouldChangeState;
    /**
     * Logo height plus two pixels, measured once in the constructor and used as the top margin of
     * the cursor menus.
     */
    private int menuTop;
    /**
     * Set after the results screen so the main menu offers item 85 instead of the continue item;
     * the menu clears it again.
     */
    public boolean newGame;
    /**
     * Cleared when a race starts; while it is set, a single-track run skips best-time entry.
     */
    public boolean caught;
    /**
     * Saved flag, set on the results screen, that unlocks all three level options and both tracks.
     */
    public boolean bonusMode;
    /**
     * Asks the next frame of state 2 or 5 to store the result, after which the flag is cleared.
     */
    public boolean resultPending;
    public int attempts;
    /**
     * Counts how many times the main menu has been built.
     */
    private int frameCounter;
    private Sprite introImage;
    private Sprite outroImage;
    /**
     * Frame counts for the two splash images; each image hands over after more than 30 frames.
     */
    private int introFrames;
    private int outroFrames;
    public boolean ended;
    public boolean replay;
    private Sprite logoImage;
    private Sprite panelImage;
    private Sprite helpImage;
    /**
     * Visible height of the sliding panel; it grows from 32 pixels until it reaches the image
     * height.
     */
    private int panelHeight;
    private int slideStep;
    private int centerX;
    private int bottomY;
    /**
     * Frames shown on the credits screen; text changes after 40 frames and the program quits after
     * 80.
     */
    private int creditsFrames;
    private Sprite creditsImage;
    private String[] optionLabels;
    private String screenTitle;
    /**
     * Number of level options offered, from 1 to 3, worked out from progress on entry to state 33.
     */
    public int difficultyOptionCount;
    public int unlockedLevel;
    /**
     * Number of track options offered, 1 or 2, worked out on entry to state 34.
     */
    public int sessionOptionCount;
    public Sprite titleTopImage;
    public Sprite titleBottomImage;
    public boolean titleNeedsRedraw;
    public int highlightColor;
    public Sprite resultBanner;
    public Sprite resultBadge;
    public Sprite thirdPlaceImage;
    public Sprite secondPlaceImage;
    public Sprite firstPlaceImage;
    public String thirdPlaceText;
    public String secondPlaceText;
    public String firstPlaceText;
    public String resultLine1;
    public String resultLine2;
    public String resultLine3;
    public String resultFooter;
    public StringBuffer resultBuffer;
    public String playerTag;
    /**
     * Three editable characters of the player's name; it keeps the last entry between visits and
     * starts as "AAA".
     */
    public StringBuffer nameBuffer;
    /**
     * Letter under the cursor in name entry, kept between 0 and 2.
     */
    public int cursorIndex;
    public final int nameFirstChar;
    public final int nameLastChar;
    public final int nameLength;
    /**
     * Character codes copied from nameBuffer on every name-entry frame, so state 5 records the
     * current name.
     */
    public int firstLetter;
    public int secondLetter;
    public int thirdLetter;
    public int currentScore;
    public char firstInitial;
    public char secondInitial;
    public char thirdInitial;
    public int gameplayFrames;
    /**
     * Allows state 5 to record a mode-0 score once; it is set on leaving name entry and cleared
     * after the insert.
     */
    public boolean canRetry;
    public boolean hintsOn;
    /**
     * Score index (19, 15, 11, 7 or 3) where insertHighScore places the new record, or -1.
     */
    public int recordSlot;
    /**
     * Set back to true at the start of every frame; insertHighScore and states 42/43 clear it
     * within the frame.
     */
    public boolean awaitingName;
    /**
     * Track number from 1 to 6, worked out from level and session by computeTargetTime.
     */
    public int trackNumber;
    /**
     * Race time and stored record time, both in tenths of a second; -1 until computeTargetTime
     * runs.
     */
    public int currentTime;
    public int targetTime;
    public int targetSlot;
    /**
     * Parts of the last race time as given to setTime; they start at 9:09.9.
     */
    public int timeMinutes;
    public int timeSeconds;
    public int timeTenths;
    public final int playerCount;
    /**
     * Rows of rank label, racer name and score shown by drawScoreTable.
     */
    public StringBuffer[][] scoreTable;
    public boolean hintShown;
    public final int firstSession;
    /**
     * Next position of cheatSequence to match while a sequence is in progress.
     */
    public int cheatIndex;
    /**
     * 255 means no cheat sequence is in progress; any other value means the first key has matched.
     */
    public int cheatKey;
    public boolean cheatActivated;
    public final int[] cheatSequence;

    /**
     * Chooses the font and colour for the two negative style codes that the menu and credit
     * footers pass in; 16777215 is the RGB value for white.
     */
    public static void applyFontStyle(int style) {
        switch (style) {
            case -2:
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                fontColor = 0;
                break;
            case -1:
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                fontColor = 16777215;
                break;
            default:
                font = null;
                fontColor = 0;
                break;
        }
    }

    /**
     * Offsets a glyph code by a fixed 77 and returns the result.
     */
    public static int shiftGlyph(int code) {
        return 77 + code;
    }

    /**
     * Maps a character code to a cell of a 32-column glyph grid for modes 0 and 1; other modes
     * leave the outputs unchanged. Example: code 65 gives column 1 and row 2, which becomes row 1
     * after the shift below; code 200 gives column 8 and row 6, which becomes 5 and then 3.
     */
    public static void computeGlyphIndex(int code, int mode) {
        switch (mode) {
            case 0:
            case 1:
                int col = code & 31;
                int row = code >> 5;
                // Drops the first row of codes (0 to 31), so that code 32 lands on row 0.
                if (row >= 1) {
                    row--;
                }
                // Codes from 192 upward move up two more rows. Codes 161 and 191 stay at row 4
                // after the first shift and are moved to fixed cells in column 23.
                if (row >= 5) {
                    row -= 2;
                } else if (code == 161) {
                    row = 3;
                    col = 23;
                } else if (code == 191) {
                    row = 4;
                    col = 23;
                }
                glyphColumn = col;
                glyphRow = row;
                return;
            default:
                return;
        }
    }

    /**
     * Clears the remembered cursor and loads the footer text that the splash, menu and credits
     * screens draw.
     */
    public void resetMenu() {
        this.savedSelection = 0;
        this.footerText = getText(153);
    }

    /**
     * Prepares the shared menu: loads the menu sprites, fits as many rows as the space above the
     * soft keys allows, centres them, and restores the saved cursor for multi-select menus.
     * Example: topMargin 40, softKeyY 200 and 12-pixel rows give 158 pixels and 13 rows; with 7
     * items this is cut to 7 rows, so firstRowY = 41 + (158 - 84) / 2 = 78.
     */
    public void initMenu(String[] labels, int backgroundId, int leftLabelId, int rightLabelId, boolean multiSelect, int topMargin) {
        this.leftLabelId = leftLabelId;
        this.rightLabelId = rightLabelId;
        this.menuBackground = loadSprite(84);
        this.menuLogo = loadSprite(79);
        this.items = labels;
        // In state 8 the first item that contains an opening parenthesis (code 40) is shortened
        // before it is shown.
        if (this.screenState == 8) {
            int idx = -1;
            int i = 0;
            while (true) {
                if (i >= this.items.length) {
                    break;
                }
                if (this.items[i].indexOf(40) == -1) {
                    i++;
                } else {
                    idx = i;
                    break;
                }
            }
            if (idx >= 0) {
                // Keeps characters 0 to 3, character 5 and the text from index 7 up to two before
                // the end, so characters 4 and 6 and the last two are dropped; "abcdefghij"
                // becomes "abcdfh". The item must be at least nine characters long or the
                // substring calls throw.
                StringBuffer buf = new StringBuffer(this.items[idx].substring(0, 4));
                buf.append(this.items[idx].charAt(5));
                buf.append(this.items[idx].substring(7, this.items[idx].length() - 2));
                this.items[idx] = buf.toString();
            }
        }
        this.multiSelect = multiSelect;
        this.topMargin = topMargin;
        // Line height is measured with font 1 for multi-select menus and font 0 for text pages,
        // and runMenu uses the same choice.
        int fontIndex = this.multiSelect ? 1 : 0;
        setFont(fontIndex);
        if (multiSelect) {
            setFont(0);
        }
        int fontHeight = getLineHeight(fontIndex);
        int labelY = this.topMargin + 1;
        int availableHeight = (this.softKeyY - 1) - labelY;
        this.visibleRows = availableHeight / fontHeight;
        // Capping at the item count lets short menus sit centred instead of leaving empty rows at
        // the bottom.
        if (this.visibleRows > this.items.length) {
            this.visibleRows = this.items.length;
        }
        this.firstRowY = labelY + ((availableHeight - (this.visibleRows * fontHeight)) / 2);
        if (multiSelect) {
            // A fresh all-zero array means no item shows a check label until setChecked is called.
            this.rowStates = new int[this.items.length];
        }
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        // The saved cursor is used once and then reset; a value past the last item falls back to
        // row 0.
        if (multiSelect) {
            this.selectedIndex = this.savedSelection;
            if (this.selectedIndex > this.items.length - 1) {
                this.selectedIndex = 0;
            }
            this.savedSelection = 0;
        }
        setClip(0, 0, this.canvasWidth, this.canvasHeight);
        // Both labels are kept so runMenu can right-align them by measuring the longer one.
        this.checkedLabel = getTexts(96, null)[0];
        this.uncheckedLabel = getTexts(97, null)[0];
    }

    /**
     * Ends a menu. Sprites are freed only when asked, and for multi-select menus savedIndex is
     * kept so that the next initMenu puts the cursor back on that row. Example: leaving the main
     * menu from row 3 passes 3, so on return the cursor is on row 3 again.
     */
    public void exitMenu(boolean disposeImages, int savedIndex) {
        if (disposeImages) {
            this.menuBackground = unloadSprite(84);
            this.menuLogo = unloadSprite(79);
            unloadSprite(0);
            unloadSprite(1);
        }
        this.rowStates = null;
        if (this.multiSelect) {
            this.savedSelection = savedIndex;
        }
        this.checkedLabel = null;
        this.uncheckedLabel = null;
    }

    public void setChecked(int index, boolean checked) {
        // rowStates exists only after a multi-select initMenu; on a text page this array is null.
        this.rowStates[index] = checked ? 2 : 1;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Draws one frame of the current menu, then applies up or down input, so a cursor move shows
     * on the next frame. It returns 0 when nothing is chosen, 1 for the right soft key (action
     * 11), and 2 plus the selected row for confirm (action 10 or 5); state 12 always returns 2 on
     * confirm.
     */
    public int runMenu() {
        setSoftKeys(this.leftLabelId != -1 ? getText(this.leftLabelId) : null, this.rightLabelId != -1 ? getText(this.rightLabelId) : null, true, 16777215, false);
        if (this.multiSelect) {
            // Keeps the selected row inside the visible window. Example: 5 visible rows,
            // selectedIndex 7 and scrollOffset 0 give a new offset of 7 - 4 = 3.
            if (this.scrollOffset > this.selectedIndex) {
                this.scrollOffset = this.selectedIndex;
            } else if (this.scrollOffset < this.selectedIndex - (this.visibleRows - 1)) {
                this.scrollOffset = this.selectedIndex - (this.visibleRows - 1);
            }
            if (this.menuBackground != null) {
                this.menuBackground.draw((this.canvasWidth - this.menuBackground.width) >> 1, 0, 0, 0);
            } else {
                this.graphics.setColor(68, 153, 255);
                this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
            }
            this.menuLogo.draw(((this.canvasWidth - this.menuLogo.width) >> 1) + 5, 0, 0, 0);
            // Only the four-item start screen of state 12 has this footer drawn under the list.
            if (this.items.length == 4) {
                drawTextAt(getText(152), -2, true, 0, false, this.canvasHeight - 33);
                drawTextAt(this.footerText, -2, true, 0, false, this.canvasHeight - 23);
            }
        } else {
            this.graphics.setColor(68, 153, 255);
            this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
        int plainAttr = this.multiSelect ? 1 : 0;
        // The selected row switches to font 0 on frames where bit 1 of frameCount is clear, so it
        // blinks every two frames; on text pages both values are equal and nothing blinks.
        int selectedAttr = this.multiSelect && (this.frameCount & 2) == 0 ? 0 : plainAttr;
        int lineHeight = getLineHeight(plainAttr);
        for (int row = 0; row < this.visibleRows; row++) {
            int itemIndex = this.scrollOffset + row;
            if (itemIndex < this.items.length) {
                if (this.cheatActivated) {
                    drawTextAt("- SPECIAL -", 0, true, 0, false, 0);
                }
                // An item equal to text 156 takes the selection, which pins the cursor to the
                // start line of the state 12 screen.
                if (this.items[itemIndex].equals(getText(156))) {
                    this.selectedIndex = itemIndex;
                }
                int attr = itemIndex == this.selectedIndex ? selectedAttr : plainAttr;
                // For French, the text 156 item is split at its last space and drawn on two lines,
                // the second one row height lower.
                if (!this.items[itemIndex].equals(getText(156)) || !this.frenchName.equals(this.language)) {
                    drawTextAt(this.items[itemIndex], attr, true, 0, false, (row * lineHeight) + this.firstRowY);
                } else {
                    // French text is split over two lines at the last space
                    drawTextAt(this.items[itemIndex].substring(0, this.items[itemIndex].lastIndexOf(32)), attr, true, 0, false, (row * lineHeight) + this.firstRowY);
                    drawTextAt(this.items[itemIndex].substring(this.items[itemIndex].lastIndexOf(32) + 1), attr, true, 0, false, lineHeight + (row * lineHeight) + this.firstRowY);
                }
                if (this.multiSelect) {
                    int boxSize = 0;
                    // The label with more characters is measured, so both labels start at the same
                    // x and end near 5 pixels from the right edge.
                    if (this.checkedLabel.length() > this.uncheckedLabel.length()) {
                        boxSize = textWidth(attr, this.checkedLabel);
                    } else {
                        boxSize = textWidth(attr, this.uncheckedLabel);
                    }
                    if (this.rowStates[itemIndex] == 2) {
                        drawLabel(this.checkedLabel, (this.canvasWidth - 5) - boxSize, (row * lineHeight) + this.firstRowY, 0, attr);
                    } else if (this.rowStates[itemIndex] == 1) {
                        drawLabel(this.uncheckedLabel, (this.canvasWidth - 5) - boxSize, (row * lineHeight) + this.firstRowY, 0, attr);
                    }
                }
            }
        }
        if (this.multiSelect) {
            // State 12 ignores up and down, so its cursor stays on the start line.
            if (this.screenState != 12) {
                if (this.action == 1) {
                    if (this.selectedIndex > 0) {
                        this.selectedIndex--;
                    }
                } else if (this.action == 2 && this.selectedIndex < this.items.length - 1) {
                    this.selectedIndex++;
                }
            }
        } else if (this.action == 1) {
            if (this.scrollOffset > 0) {
                this.scrollOffset--;
            }
        } else if (this.action == 2 && this.scrollOffset < this.items.length - this.visibleRows) {
            this.scrollOffset++;
        }
        if (this.action == 10 || this.action == 5) {
            return this.screenState == 12 ? 2 : 2 + this.selectedIndex;
        }
        return this.action == 11 ? 1 : 0;
    }

    /**
     * Reads the saved record in the same order saveProgress writes it: three flags, two ints, 20
     * high-score ints and 24 best-time ints. When no record can be read it sets default values and
     * sound state instead.
     */
    public void loadProgress() {
        if (readRecord("ice_age_skater_rms")) {
            this.musicOn = readFlag();
            soundOn = readFlag();
            this.bonusMode = readFlag();
            this.levelIndex = readInt();
            this.difficulty = readInt();
            for (int record = 0; record < 5; record++) {
                int letter1 = readInt();
                int letter2 = readInt();
                int letter3 = readInt();
                char c1 = (char) letter1;
                char c2 = (char) letter2;
                char c3 = (char) letter3;
                int score = readInt();
                this.highScoreData[record * 4] = letter1;
                this.highScoreData[(record * 4) + 1] = letter2;
                this.highScoreData[(record * 4) + 2] = letter3;
                this.highScoreData[(record * 4) + 3] = score;
                /**
                 * Rebuilds the cached three-letter name for this record from the codes just read;
                 * the empty appends add nothing.
                 */
                this.recordNames[record] = new StringBuffer().append(c1).append("").append(c2).append("").append(c3).toString();
            }
            for (int i = 0; i < this.bestTimes.length; i++) {
                this.bestTimes[i] = readInt();
            }
            return;
        }
        // Defaults: scores fall from 5500 at the best record to 1500 at the lowest, and every
        // track's best time is 700 tenths, which drawBestTimes shows as 1:10.0.
        this.musicOn = true;
        soundOn = true;
        this.bonusMode = false;
        this.levelIndex = 0;
        this.difficulty = 0;
        this.highScoreData[19] = 1500;
        this.highScoreData[15] = 2500;
        this.highScoreData[11] = 3500;
        this.highScoreData[7] = 4500;
        this.highScoreData[3] = 5500;
        this.highScoreData[0] = 71;
        this.highScoreData[1] = 65;
        this.highScoreData[2] = 90;
        this.highScoreData[4] = 70;
        this.highScoreData[5] = 82;
        this.highScoreData[6] = 75;
        this.highScoreData[8] = 71;
        this.highScoreData[9] = 69;
        this.highScoreData[10] = 82;
        this.highScoreData[12] = 68;
        this.highScoreData[13] = 69;
        this.highScoreData[14] = 76;
        this.highScoreData[16] = 78;
        this.highScoreData[17] = 69;
        this.highScoreData[18] = 76;
        this.bestTimes[23] = 700;
        this.bestTimes[19] = 700;
        this.bestTimes[15] = 700;
        this.bestTimes[11] = 700;
        this.bestTimes[7] = 700;
        this.bestTimes[3] = 700;
        this.bestTimes[0] = 77;
        this.bestTimes[1] = 73;
        this.bestTimes[2] = 75;
        this.bestTimes[4] = 66;
        this.bestTimes[5] = 82;
        this.bestTimes[6] = 73;
        this.bestTimes[8] = 74;
        this.bestTimes[9] = 79;
        this.bestTimes[10] = 78;
        this.bestTimes[12] = 65;
        this.bestTimes[13] = 76;
        this.bestTimes[14] = 70;
        this.bestTimes[16] = 87;
        this.bestTimes[17] = 69;
        this.bestTimes[18] = 78;
        this.bestTimes[20] = 65;
        this.bestTimes[21] = 76;
        this.bestTimes[22] = 78;
        // Sound mute state is set only on this default path.
        setSoundMuted(0);
    }

    /**
     * Writes all progress in the fixed order that loadProgress expects; changing the order or the
     * array sizes makes old records read into the wrong fields.
     */
    public void saveProgress() {
        beginWrite();
        writeFlag(this.musicOn);
        writeFlag(soundOn);
        writeFlag(this.bonusMode);
        writeInt(this.levelIndex);
        writeInt(this.difficulty);
        // Each int write has its own try, so one failure is printed and the remaining values are
        // still written.
        for (int i = 0; i < this.highScoreData.length; i++) {
            try {
                writeInt(this.highScoreData[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (int i2 = 0; i2 < this.bestTimes.length; i2++) {
            try {
                writeInt(this.bestTimes[i2]);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        writeRecord("ice_age_skater_rms");
    }

    /**
     * Measures the logo once to get the menu top margin, loads progress and saves it straight back
     * so a record exists from the first launch, then starts in state 31.
     */
    public IceSkaterGame(CMIDlet midlet) {
        super(midlet);
        this.levelCount = 3;
        this.sessionCount = 2;
        this.easyLevel = 0;
        this.mediumLevel = 1;
        this.hardLevel = 2;
        this.firstTrack = 0;
        this.secondTrack = 1;
        this.newGame = false;
        this.caught = false;
        this.bonusMode = false;
        this.resultPending = false;
        this.attempts = 0;
        this.frameCounter = 0;
        this.introFrames = 0;
        this.outroFrames = 0;
        this.ended = false;
        this.replay = false;
        this.creditsFrames = 0;
        this.difficultyOptionCount = 0;
        this.unlockedLevel = 0;
        this.sessionOptionCount = 0;
        this.titleNeedsRedraw = true;
        this.highlightColor = 0;
        this.nameFirstChar = 0;
        this.nameLastChar = 2;
        this.nameLength = 3;
        this.gameplayFrames = 0;
        this.canRetry = false;
        this.hintsOn = false;
        this.recordSlot = -1;
        this.awaitingName = true;
        this.currentTime = -1;
        this.targetTime = -1;
        this.targetSlot = -1;
        this.timeMinutes = 9;
        this.timeSeconds = 9;
        this.timeTenths = 9;
        this.playerCount = 4;
        this.hintShown = true;
        this.firstSession = 1;
        this.cheatIndex = 0;
        this.cheatKey = 255;
        this.cheatActivated = false;
        this.cheatSequence = new int[]{KEY_NUM2, KEY_NUM6, KEY_NUM4, KEY_NUM4, KEY_NUM2};
        this.logoImage = loadSprite(79);
        this.menuTop = this.logoImage.height + 2;
        this.logoImage = unloadSprite(79);
        resetMenu();
        loadProgress();
        saveProgress();
        this.screenState = 31;
        // nextState equal to screenState makes the first updateState see a change, so state 31
        // starts with shouldChangeState true and loads its image.
        this.nextState = this.screenState;
    }

    @Override
    public void updateState() {
        // Resuming from the pause state 46 into state 3 switches state without flagging a change,
        // so state 3 keeps the existing RaceTrack instead of building a new one.
        if (this.screenState == 46 && this.nextState == 3 && !this.hidden) {
            this.shouldChangeState = false;
            this.screenState = this.nextState;
        } else if (!this.hidden) {
            this.shouldChangeState = this.nextState != -1;
        } else {
            this.shouldChangeState = false;
        }
        if (this.shouldChangeState) {
            this.screenState = this.nextState;
        }
        // Every handler must set nextState again on each frame it wants to leave; an unset value
        // means stay.
        this.nextState = -1;
        this.awaitingName = true;
        switch (this.screenState) {
            case 2:
                // The cheat check runs on every main-menu frame, including the frame the menu is
                // built.
                checkCheatCode();
                if (this.shouldChangeState) {
                    resetState();
                    String[] menuItems = new String[7];
                    // Continue is offered when progress exists and no new game was flagged.
                    // Progress maps to level difficulty/2 and session difficulty%2; example:
                    // difficulty 3 gives level 1, session 1.
                    if (this.difficulty > 0 && !this.newGame) {
                        menuItems[0] = getText(147);
                        if (this.difficulty == 0) {
                            this.levelIndex = 0;
                            this.sessionIndex = 0;
                        } else if (this.difficulty == 1) {
                            this.levelIndex = 0;
                            this.sessionIndex = 1;
                        } else if (this.difficulty == 2) {
                            this.levelIndex = 1;
                            this.sessionIndex = 0;
                        } else if (this.difficulty == 3) {
                            this.levelIndex = 1;
                            this.sessionIndex = 1;
                        } else if (this.difficulty == 4) {
                            this.levelIndex = 2;
                            this.sessionIndex = 0;
                        } else if (this.difficulty == 5) {
                            this.levelIndex = 2;
                            this.sessionIndex = 1;
                        }
                    } else {
                        // Otherwise the new-game label is shown and the flag is used up; with
                        // bonusMode the run restarts at level 0, session 0.
                        menuItems[0] = getText(85);
                        this.newGame = false;
                        if (this.bonusMode) {
                            this.levelIndex = 0;
                            this.sessionIndex = 0;
                        }
                    }
                    menuItems[1] = getText(86);
                    menuItems[2] = getText(87);
                    menuItems[3] = getText(88);
                    menuItems[4] = getText(89);
                    menuItems[5] = getText(90);
                    menuItems[6] = getText(91);
                    // Seven rows with soft key labels 134 and 91; text 91 is also the last row,
                    // and the right soft key result 1 moves the cursor onto that row instead of
                    // leaving.
                    initMenu(menuItems, 84, 134, 91, true, this.menuTop);
                    this.frameCounter++;
                }
                // A save requested by an earlier screen is done here, once, on the next main-menu
                // frame.
                if (this.resultPending) {
                    saveProgress();
                    this.resultPending = false;
                }
                // Results 2 to 8 map to rows 0 to 6, and each passes its own row to exitMenu so
                // the cursor comes back to it. Only the first two rows also free the menu sprites.
                switch (runMenu()) {
                    case 1:
                        setSelectedIndex(6);
                        break;
                    case 2:
                        // Starting the scored sequence clears all four racers' scores and the time
                        // bonus before the first race.
                        for (int i = 0; i < 4; i++) {
                            this.scores[i] = 0;
                        }
                        this.timeBonus = 0;
                        this.nextState = 3;
                        this.gameMode = 0;
                        exitMenu(true, 0);
                        // Draws the loading screen now, because the RaceTrack is only built on the
                        // first frame of state 3.
                        prepareGameScreen();
                        break;
                    case 3:
                        this.nextState = 33;
                        this.gameMode = 1;
                        exitMenu(true, 1);
                        break;
                    case 4:
                        this.nextState = 5;
                        this.gameMode = -1;
                        exitMenu(false, 2);
                        break;
                    case 5:
                        this.nextState = 6;
                        exitMenu(false, 3);
                        break;
                    case 6:
                        this.nextState = 7;
                        exitMenu(false, 4);
                        break;
                    case 7:
                        this.nextState = 8;
                        exitMenu(false, 5);
                        break;
                    case 8:
                        this.nextState = 9;
                        exitMenu(false, 6);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                if (this.shouldChangeState) {
                    // A new RaceTrack is built only when state 3 is entered; resuming from pause
                    // keeps the old one.
                    this.gameplay = new RaceTrack(this);
                }
                this.nextState = this.gameplay.update();
                // Only returns of 2, 42, 43 or 38 end the race, releasing the track and the screen
                // resources; for any other value the track is kept.
                if (this.nextState == 2 || this.nextState == 42 || this.nextState == 43 || this.nextState == 38) {
                    this.gameplay.dispose();
                    this.gameplay = null;
                    restoreDisplay();
                    clearScreenState();
                    break;
                }
                break;
            case 4:
                // Saves before quitting so settings and records survive.
                saveProgress();
                this.midlet.quit();
                break;
            case 5:
                // Stores a pending result. Mode 0 inserts a high score if canRetry allows it and
                // the player beats the lowest score. Otherwise a faster time replaces the track
                // record, with the three name codes in the cells just before it; example:
                // targetSlot 7 puts the time at 7 and the letters at 4, 5 and 6.
                if (this.resultPending) {
                    if (this.gameMode == 0) {
                        if (this.awaitingName && this.canRetry) {
                            if (this.scores[0] > this.highScoreData[19]) {
                                insertHighScore();
                            }
                            this.canRetry = false;
                            saveProgress();
                        }
                    } else if (this.currentTime < this.targetTime) {
                        this.bestTimes[this.targetSlot] = this.currentTime;
                        this.bestTimes[this.targetSlot - 3] = this.firstLetter;
                        this.bestTimes[this.targetSlot - 2] = this.secondLetter;
                        this.bestTimes[this.targetSlot - 1] = this.thirdLetter;
                        saveProgress();
                        this.resultPending = false;
                    }
                }
                if (this.shouldChangeState) {
                    // A two-row menu asks which table to show; runMenu's result is stored in
                    // gameMode.
                    initMenu(new String[]{getText(85), getText(86)}, 84, 134, 133, true, this.menuTop);
                }
                this.nextState = -1;
                // While gameMode is -1 the choice menu runs. Result 0 keeps waiting, 1 goes back
                // to the main menu, and 2 or 3 pick mode 0 or 1 and force shouldChangeState so
                // that the table loads its sprites on this same frame.
                if (this.gameMode == -1) {
                    this.gameMode = runMenu();
                    switch (this.gameMode) {
                        case 0:
                            this.gameMode = -1;
                            break;
                        case 1:
                            this.nextState = 2;
                            break;
                        case 2:
                            this.gameMode = 0;
                            this.shouldChangeState = true;
                            break;
                        case 3:
                            this.gameMode = 1;
                            this.shouldChangeState = true;
                            break;
                        default:
                            break;
                    }
                    // Clearing the action stops the confirm key from also closing the table on the
                    // frame it is opened.
                    this.action = 0;
                }
                // Once a table is chosen, its draw method runs on each frame and sets its own
                // nextState to leave.
                if (this.nextState == -1) {
                    if (this.gameMode == 0) {
                        drawRetryPrompt();
                    }
                    if (this.gameMode == 1) {
                        drawBestTimes();
                    }
                    break;
                }
                break;
            case 6:
                if (this.shouldChangeState) {
                    initMenu(new String[]{getText(94), getText(98)}, 84, 134, 133, true, this.menuTop);
                }
                // The check label follows musicOn on every frame, so a toggle shows on the next
                // frame.
                setChecked(0, this.musicOn);
                // Right soft key returns to the menu; confirming row 0 toggles music, and row 1
                // opens the reset confirmation in state 22.
                switch (runMenu()) {
                    case 1:
                        this.nextState = 2;
                        exitMenu(false, 3);
                        break;
                    case 2:
                        this.musicOn = !this.musicOn;
                        break;
                    case 3:
                        this.nextState = 22;
                        break;
                    default:
                        break;
                }
                // Any exit from this screen saves, so a music toggle is stored.
                if (this.nextState != -1) {
                    saveProgress();
                    break;
                }
                break;
            case 7:
                if (this.shouldChangeState) {
                    // A scrolling text page from text 101 that closes on confirm or the right soft
                    // key.
                    initMenu(getTexts(101, null), 84, -1, 133, false, 0);
                }
                if (runMenu() != 0) {
                    this.nextState = 2;
                    exitMenu(false, 4);
                    break;
                }
                break;
            case 8:
                if (this.shouldChangeState) {
                    // Text 132 is filled in with the application version property and upper-cased
                    // before initMenu rewrites any item that has a parenthesis.
                    String[] lines = getTexts(132, new String[]{this.midlet.getAppProperty("MIDlet-Version")});
                    for (int i2 = 0; i2 < lines.length; i2++) {
                        lines[i2] = lines[i2].toUpperCase();
                    }
                    initMenu(lines, 84, -1, 133, false, 0);
                }
                if (runMenu() != 0) {
                    this.nextState = 2;
                    exitMenu(false, 5);
                    break;
                }
                break;
            case 9:
                // Credits run on their own and end in state 4, which saves and quits.
                drawCredits();
                break;
            case 12:
                if (this.shouldChangeState) {
                    // One start line and three empty rows make the four-item layout that draws the
                    // footer; confirm returns 2 whatever the cursor position.
                    String startText = getText(156);
                    initMenu(new String[]{startText, "", "", ""}, 84, -1, -1, true, this.menuTop);
                }
                this.nextState = -1;
                switch (runMenu()) {
                    case 2:
                        exitMenu(false, 0);
                        this.nextState = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 22:
                if (this.shouldChangeState) {
                    // Reset confirmation: result 1 cancels. Result 2, from confirming the text
                    // page, restores every default, writes it, and reads it back so the fields
                    // match the stored record.
                    initMenu(getTexts(99, null), 84, 92, 93, false, 0);
                }
                switch (runMenu()) {
                    case 0:
                        this.nextState = -1;
                        break;
                    case 1:
                        this.nextState = 2;
                        exitMenu(false, 3);
                        break;
                    case 2:
                        this.musicOn = true;
                        soundOn = true;
                        this.sessionIndex = 0;
                        this.levelIndex = 0;
                        this.difficulty = 0;
                        this.bonusMode = false;
                        for (int i3 = 0; i3 < 4; i3++) {
                            this.scores[i3] = 0;
                        }
                        this.timeBonus = 0;
                        resetBestTimes();
                        resetHighScores();
                        saveProgress();
                        loadProgress();
                        this.nextState = 2;
                        exitMenu(false, 3);
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                drawIntro();
                break;
            case 32:
                drawSlideIn();
                break;
            case 33:
                drawDifficulty();
                break;
            case 34:
                drawSession();
                break;
            case 35:
                break;
            case 38:
                drawTitleCard();
                break;
            case 39:
                drawResults();
                break;
            case 40:
            case 41:
                // Mode 0 asks for a name only when the player's score beats the lowest stored
                // score, and otherwise goes to the table choice in state 5. Single-track runs ask
                // for a name only when not caught and faster than the stored time for that track.
                if (this.gameMode == 0) {
                    if (this.scores[0] > this.highScoreData[19]) {
                        drawNameEntry();
                        break;
                    } else if (this.gameMode == 0) {
                        this.nextState = 5;
                        break;
                    } else {
                        this.nextState = 2;
                        break;
                    }
                } else if (!this.caught) {
                    computeTargetTime();
                    if (this.currentTime < this.targetTime) {
                        drawNameEntry();
                        break;
                    } else {
                        this.nextState = 2;
                        break;
                    }
                } else {
                    this.nextState = 2;
                    break;
                }
            case 42:
            case 43:
                // Mode 0 shows the race score table. Other modes go to name entry and arm the
                // result once, using awaitingName so the block runs only once within the frame.
                if (this.gameMode == 0) {
                    drawScoreTable();
                    break;
                } else {
                    this.nextState = 41;
                    if (this.awaitingName) {
                        computeTargetTime();
                        this.canRetry = true;
                        this.resultPending = true;
                        this.awaitingName = false;
                    }
                    break;
                }
            case 44:
                // Runs on every frame spent in state 44, each time counting an attempt and asking
                // for a save.
                drawRoundComplete();
                this.attempts++;
                this.resultPending = true;
                break;
            case 45:
                // Text page 120; any key returns to the menu and frees its sprites.
                if (this.shouldChangeState) {
                    initMenu(getTexts(120, null), 84, -1, -1, false, 0);
                }
                if (runMenu() != 0) {
                    this.nextState = 2;
                    exitMenu(true, 0);
                    clearScreenState();
                    break;
                }
                break;
            case 46:
            case 47:
                // While paused, the track's update keeps running; a return of 2 drops the track
                // and restores the screen.
                this.nextState = this.gameplay.update();
                if (this.nextState == 2) {
                    this.gameplay = null;
                    restoreDisplay();
                    clearScreenState();
                    break;
                }
                break;
            case 74:
                // State 74 is an idle state: it stays put, and any unknown state is sent here.
                this.nextState = -1;
                break;
            default:
                this.nextState = 74;
                break;
        }
    }

    /**
     * Shows splash image 69 centred. After more than 30 frames, drawOutro runs on every frame and
     * counts its own 30 frames, so both splashes take about 61 frames before state 32.
     */
    public void drawIntro() {
        if (this.shouldChangeState) {
            this.introImage = loadSprite(69);
            // If the image cannot be loaded, this frame is skipped.
            if (this.introImage == null) {
                return;
            }
        }
        clearBackground();
        this.introImage.draw((this.canvasWidth - this.introImage.width) >> 1, (this.canvasHeight - this.introImage.height) >> 1, 0, 0);
        this.introFrames++;
        if (this.introFrames > 30) {
            drawOutro();
        }
    }

    /**
     * Loads image 70 and draws the second splash on black with the two footer lines; after more
     * than 30 frames it moves to the slide-in screen and frees resources.
     */
    public void drawOutro() {
        this.outroImage = loadSprite(70);
        setClip(0, 0, this.canvasWidth, this.canvasHeight);
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        this.outroImage.draw((this.canvasWidth - this.outroImage.width) >> 1, (this.canvasHeight - this.outroImage.height) >> 21, 0, 0);
        resetClip();
        this.graphics.setColor(0, 0, 0);
        this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        drawTextAt(getText(152), -1, true, 0, false, this.canvasHeight - 25);
        drawTextAt(this.footerText, -1, true, 0, false, this.canvasHeight - 15);
        this.outroImage.draw((this.canvasWidth - this.outroImage.width) >> 1, this.canvasHeight >> 2, 0, 0);
        this.outroFrames++;
        if (this.outroFrames > 30) {
            this.nextState = 32;
            clearScreenState();
        }
    }

    /**
     * Grows the background panel up from the bottom edge while the logo sits at the top. The first
     * two frames only advance the step; then the panel grows by up to 4 pixels per frame. When
     * less than 4 pixels remain, the animation ends and the screen moves to state 12 with a sound.
     * Example: a 45-pixel panel grows 32, 36, 40, 44, then 45, and that last 1-pixel step ends it.
     */
    public void drawSlideIn() {
        if (this.shouldChangeState) {
            this.logoImage = loadSprite(79);
            this.panelImage = loadSprite(84);
            this.helpImage = loadSprite(74);
            this.panelHeight = 32;
            this.slideStep = 0;
            this.centerX = this.canvasWidth / 2;
            this.bottomY = this.canvasHeight - this.panelHeight;
        }
        setSoftKeys(getText(134), getText(133), false, 16777215, false);
        this.graphics.setColor(68, 153, 255);
        this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        if (this.panelImage != null) {
            // Drawing at canvasHeight minus panelHeight makes more of the panel show from the
            // bottom as panelHeight grows.
            this.panelImage.draw((this.canvasWidth - this.panelImage.width) >> 1, this.canvasHeight - this.panelHeight, 0, 0);
            this.logoImage.draw(((this.canvasWidth - this.logoImage.width) >> 1) + 5, 0, 0, 0);
        } else {
            this.graphics.setColor(68, 153, 255);
            this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
        switch (this.slideStep) {
            case 0:
                this.slideStep++;
                break;
            case 1:
                this.slideStep++;
                break;
            case 2:
                if (this.panelImage != null) {
                    // grow the panel up to 4 pixels per frame until fully shown
                    int step = 0;
                    while (step < 4 && this.panelHeight < this.panelImage.height) {
                        this.panelHeight++;
                        step++;
                    }
                    if (step < 4) {
                        this.slideStep++;
                    }
                    break;
                } else {
                    this.slideStep++;
                    break;
                }
            default:
                break;
        }
        if (this.slideStep == 3) {
            playSound(164);
        }
        // Confirm skips the animation; otherwise the screen waits until step 3 switches it to
        // state 12.
        if (this.slideStep != 3) {
            if (this.action == 5 || this.action == 10) {
                this.nextState = 12;
                playSound(164);
            } else {
                this.nextState = -1;
            }
        } else {
            this.nextState = 12;
        }
        // Resources are freed only on a real change of state.
        if (this.nextState != this.screenState && this.nextState != -1) {
            clearScreenState();
        }
    }

    /**
     * Draws a titled list of options and returns the updated selection for the caller to store.
     * Moving down is limited by optionLimit minus an offset taken from count. Example: with
     * optionLimit 3, count 2 allows indices 0 to 1, count 3 allows 0 to 2, and count 1 allows only
     * 0. A count outside 1 to 3 uses offset -1.
     */
    private int drawOptions(String[] labels, int count, int pageLimit, String title, int selectedIndex) {
        if (this.panelImage != null) {
            clearBackground();
            this.panelImage.draw((this.canvasWidth - this.panelImage.width) >> 1, 0, 0, 0);
        } else {
            this.graphics.setColor(68, 153, 255);
            this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
        drawTextAt(title, 0, true, 0, false, 0);
        if (this.action == 2) {
            int limitOffset = -1;
            if (count == 3) {
                limitOffset = 1;
            }
            if (count == 2) {
                limitOffset = 2;
            }
            if (count == 1) {
                limitOffset = 3;
            }
            if (selectedIndex < this.optionLimit - limitOffset) {
                selectedIndex++;
            }
        }
        if (this.action == 1 && selectedIndex > 0) {
            selectedIndex--;
        }
        for (int i = 0; i < count; i++) {
            if (selectedIndex == i) {
                // The selected option blinks by switching between fonts 0 and 1 every two frames;
                // the other options use font 1.
                if ((this.frameCount & 2) == 0) {
                    drawTextAt(labels[i], 0, true, 0, false, (this.canvasHeight / 2) + (i * (getLineHeight(0) + 4)));
                } else {
                    drawTextAt(labels[i], 1, true, 0, false, (this.canvasHeight / 2) + (i * (getLineHeight(1) + 4)));
                }
            } else {
                drawTextAt(labels[i], 1, true, 0, false, (this.canvasHeight / 2) + (i * (getLineHeight(1) + 4)));
            }
            // Options at or past pageLimit are struck through with two red lines, one pixel above
            // and one below the middle of the text.
            if (i >= pageLimit) {
                // strike through options that are not available
                this.graphics.setColor(16711680);
                int y = (this.canvasHeight / 2) + (i * (getLineHeight(1) + 4)) + (getLineHeight(1) >> 1);
                int width = textWidth(1, labels[i]);
                int startX = (this.canvasWidth - width) >> 1;
                this.graphics.drawLine(startX, y - 1, startX + width, y - 1);
                this.graphics.drawLine(startX, y + 1, startX + width, y + 1);
            }
        }
        return selectedIndex;
    }

    /**
     * Shows the credits: texts 154 and 155 for the first 40 frames, then text 157 split at its
     * newlines (code 10) into three lines for Dutch and two for the other languages. The text must
     * contain those newlines. After more than 80 frames the program moves to state 4 and quits.
     */
    public void drawCredits() {
        this.creditsImage = loadSprite(79);
        this.graphics.setColor(68, 153, 255);
        this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        this.creditsImage.draw(((this.canvasWidth - this.creditsImage.width) >> 1) + 5, 5, 0, 0);
        this.graphics.fillRect(0, this.creditsImage.height - 11, this.canvasWidth, this.canvasHeight);
        setFont(0);
        if (this.creditsFrames <= 40) {
            drawTextAt(getText(154), 0, true, 0, false, (this.canvasHeight / 2) + 10);
            drawTextAt(getText(155), 0, true, 0, false, (this.canvasHeight / 2) + 20);
        } else {
            String text = getText(157).toUpperCase();
            if (this.dutchName.equals(this.language)) {
                drawTextAt(text.substring(0, text.indexOf(10)), 0, true, 0, false, (this.canvasHeight / 2) + 5);
                drawTextAt(text.substring(text.indexOf(10) + 1, text.lastIndexOf(10)), 0, true, 0, false, (this.canvasHeight / 2) + 15);
                drawTextAt(text.substring(text.lastIndexOf(10) + 1), 0, true, 0, false, (this.canvasHeight / 2) + 25);
            } else {
                drawTextAt(text.substring(0, text.indexOf(10)), 0, true, 0, false, (this.canvasHeight / 2) + 10);
                drawTextAt(text.substring(text.indexOf(10) + 1), 0, true, 0, false, (this.canvasHeight / 2) + 20);
            }
        }
        drawTextAt(getText(152), -2, true, 0, false, this.canvasHeight - 25);
        drawTextAt(this.footerText, -2, true, 0, false, this.canvasHeight - 15);
        this.creditsFrames++;
        if (this.creditsFrames > 80) {
            this.nextState = 4;
            clearScreenState();
        }
    }

    /**
     * On entry, offers one level option per unlocked level. Progress 0 or 1 gives 1 option, 2 or 3
     * gives 2, and 4 or 5 gives 3, while bonusMode offers all 3. The selection is written straight
     * into levelIndex. Right soft key goes back to the main menu and confirm moves to track
     * choice.
     */
    public void drawDifficulty() {
        if (this.shouldChangeState) {
            this.screenTitle = getText(105);
            this.panelImage = loadSprite(84);
            setFont(0);
            setFont(1);
            if (this.bonusMode) {
                this.difficultyOptionCount = 3;
            } else {
                if (this.difficulty == 0 || this.difficulty == 1) {
                    this.difficultyOptionCount = 1;
                }
                if (this.difficulty == 2 || this.difficulty == 3) {
                    this.difficultyOptionCount = 2;
                }
                if (this.difficulty == 4 || this.difficulty == 5) {
                    this.difficultyOptionCount = 3;
                }
            }
            this.optionLabels = new String[this.difficultyOptionCount];
            for (int i = 0; i < this.difficultyOptionCount; i++) {
                this.optionLabels[i] = getDifficultyName(i);
            }
        }
        setSoftKeys(getText(134), getText(133), true, 16777215, false);
        this.levelIndex = drawOptions(this.optionLabels, this.difficultyOptionCount, this.optionLimit, this.screenTitle, this.levelIndex);
        this.nextState = -1;
        if (this.action == 11) {
            this.nextState = 2;
        }
        if (this.action == 5 || this.action == 10) {
            this.nextState = 34;
        }
        if (this.nextState != this.screenState && this.nextState != -1) {
            clearScreenState();
        }
    }

    /**
     * On entry, offers both tracks unless the chosen level is the newest unlocked one and its
     * second track is still locked. Example: progress 2 with level 1 gives one track, while
     * progress 2 with level 0 gives two. Confirm clears caught and starts the race; right soft key
     * returns to level choice.
     */
    public void drawSession() {
        if (this.shouldChangeState) {
            setFont(0);
            setFont(1);
            this.screenTitle = getText(106);
            this.panelImage = loadSprite(84);
            if (this.bonusMode) {
                this.sessionOptionCount = 2;
            } else {
                this.sessionOptionCount = 2;
                if (this.difficulty == 0 && this.levelIndex == 0) {
                    this.sessionOptionCount = 1;
                }
                if (this.difficulty == 1 && this.levelIndex == 0) {
                    this.sessionOptionCount = 2;
                }
                if (this.difficulty == 2 && this.levelIndex == 1) {
                    this.sessionOptionCount = 1;
                }
                if (this.difficulty == 3 && this.levelIndex == 1) {
                    this.sessionOptionCount = 2;
                }
                if (this.difficulty == 4 && this.levelIndex == 2) {
                    this.sessionOptionCount = 1;
                }
                if (this.difficulty == 5 && this.levelIndex == 2) {
                    this.sessionOptionCount = 2;
                }
            }
            this.optionLabels = new String[this.sessionOptionCount];
            for (int i2 = 0; i2 < this.sessionOptionCount; i2++) {
                this.optionLabels[i2] = getTrackName(i2);
            }
        }
        setSoftKeys(getText(134), getText(133), true, 16777215, false);
        this.sessionIndex = drawOptions(this.optionLabels, this.sessionOptionCount, this.pageOptionLimit, this.screenTitle, this.sessionIndex);
        this.nextState = -1;
        if (this.action == 11) {
            this.nextState = 33;
        }
        if (this.action == 5 || this.action == 10) {
            this.caught = false;
            this.nextState = 3;
        }
        if (this.nextState != this.screenState && this.nextState != -1) {
            clearScreenState();
            prepareGameScreen();
        }
    }

    /**
     * Draws the high-score table: rank on the left, the three-letter name centred and the score
     * right-aligned 10 pixels from the edge, with one row every two line heights. Either key
     * returns to the main menu.
     */
    public void drawRetryPrompt() {
        if (this.shouldChangeState) {
            this.panelImage = loadSprite(84);
            setFont(1);
            setFont(0);
            this.screenTitle = getText(87);
        }
        setSoftKeys(" ", getText(133), true, 16777215, false);
        if (this.panelImage != null) {
            clearBackground();
            this.panelImage.draw((this.canvasWidth - this.panelImage.width) >> 1, 0, 0, 0);
            if (this.logoImage != null) {
                this.logoImage.draw((this.canvasWidth - this.logoImage.width) >> 1, 0, 0, 0);
            }
        } else {
            this.graphics.setColor(68, 153, 255);
            this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
        int lineHeight = getLineHeight(0) * 2;
        drawTextAt(this.screenTitle, 0, true, 0, false, lineHeight);
        int scoreLabelY = lineHeight * 2;
        // Score and name start indices of the five four-int records in highScoreData.
        int[] scoreIndices = {3, 7, 11, 15, 19};
        int[] nameIndices = {0, 4, 8, 12, 16};
        for (int i = 0; i < 5; i++) {
            drawLabel(new StringBuffer().append(" ").append(i + 1).append(".").toString(), 5, scoreLabelY, 0, 0);
            drawTextAt(new StringBuffer().append("").append((char) this.highScoreData[nameIndices[i]]).append("").append((char) this.highScoreData[nameIndices[i] + 1]).append("").append((char) this.highScoreData[nameIndices[i] + 2]).toString(), 0, true, 0, false, scoreLabelY);
            drawLabel(new StringBuffer().append(this.highScoreData[scoreIndices[i]]).append("").toString(), (this.canvasWidth - textWidth(0, new StringBuffer().append("").append(this.highScoreData[scoreIndices[i]]).toString())) - 10, scoreLabelY, 0, 0);
            scoreLabelY += getLineHeight(0) * 2;
        }
        this.nextState = -1;
        if (this.action == 11) {
            this.nextState = 2;
        }
        if (this.action == 5 || this.action == 10) {
            this.nextState = 2;
        }
        if (this.nextState != this.screenState && this.nextState != -1) {
            clearScreenState();
        }
    }

    /**
     * Shows a title card with sound 162 once per entry. If the top image is missing, only the
     * bottom image is drawn, centred. Any key moves to state 43 and unloads the three sprites.
     */
    public void drawTitleCard() {
        if (this.shouldChangeState) {
            this.titleTopImage = loadSprite(47);
            this.titleBottomImage = loadSprite(48);
            this.panelImage = loadSprite(84);
            this.titleNeedsRedraw = true;
        }
        if (this.titleNeedsRedraw) {
            playSound(162);
            this.titleNeedsRedraw = false;
        }
        setSoftKeys(getText(134), " ", false, 16777215, true);
        setClip(0, 0, this.canvasWidth, this.canvasHeight);
        resetClip();
        this.graphics.setColor(68, 153, 255);
        this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        if (this.titleTopImage == null) {
            this.titleBottomImage.draw((this.canvasWidth - this.titleBottomImage.width) >> 1, (this.canvasHeight - this.titleBottomImage.height) >> 1, 0, 0);
        } else {
            this.panelImage.draw((this.canvasWidth - this.panelImage.width) >> 1, 0, 0, 0);
            this.titleTopImage.draw((this.canvasWidth - this.titleTopImage.width) >> 1, this.titleTopImage.height >> 3, 0, 0);
            this.titleBottomImage.draw((this.canvasWidth - this.titleBottomImage.width) >> 1, this.canvasHeight >> 1, 0, 0);
        }
        this.nextState = -1;
        if (this.action == 11) {
            this.nextState = 43;
        }
        if (this.action == 5 || this.action == 10) {
            this.nextState = 43;
        }
        if (this.nextState != this.screenState && this.nextState != -1) {
            this.titleTopImage = unloadSprite(47);
            this.titleBottomImage = unloadSprite(48);
            this.panelImage = unloadSprite(84);
        }
    }

    /**
     * Clears the race's game-over state if a race exists, blanks both soft keys and draws loading
     * text 135 at mid-screen.
     */
    public void prepareGameScreen() {
        if (this.gameplay != null) {
            this.gameplay.gameOverFlag = false;
            this.gameplay.gameOverTicks = 0;
        }
        setSoftKeys(" ", " ", false, 16777215, false);
        resetClip();
        this.graphics.setColor(68, 153, 255);
        this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        setFont(0);
        drawTextAt(getText(135), 0, true, 0, false, this.canvasHeight >> 1);
    }

    /**
     * Final results after the last level. On entry it resets the level, saves, turns on bonusMode,
     * resets progress 5 to 0 and flags a new game. The player's place picks the image and texts; a
     * place other than 1 to 3 goes to state 45. Any key moves to state 40, and strings and sprites
     * are released on leaving.
     */
    public void drawResults() {
        setSoftKeys(getText(134), " ", false, 16777215, true);
        if (this.shouldChangeState) {
            this.levelIndex = 0;
            saveProgress();
            this.bonusMode = true;
            if (this.bonusMode && this.difficulty == 5) {
                this.difficulty = 0;
            }
            this.thirdPlaceImage = loadSprite(44);
            this.secondPlaceImage = loadSprite(54);
            this.firstPlaceImage = loadSprite(50);
            this.resultBanner = loadSprite(75);
            this.resultBadge = loadSprite(76);
            this.panelImage = loadSprite(84);
            this.playerTag = "SID";
            this.newGame = true;
            this.thirdPlaceText = getText(117);
            this.secondPlaceText = getText(116);
            this.firstPlaceText = getText(115);
            this.resultLine1 = getText(128);
            this.resultLine2 = getText(129);
            this.resultLine3 = getText(130);
            this.resultFooter = getText(151);
            setFont(0);
            setFont(1);
        }
        this.graphics.setColor(68, 153, 255);
        this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        int lineCount = 6;
        int block = getLineHeight(0);
        int blockHeight = block * lineCount;
        Sprite placeImage = null;
        String rankText = null;
        String text = null;
        // Creates a table when none exists, with one name cell filled.
        if (this.scoreTable == null) {
            this.scoreTable = new StringBuffer[5][3];
            this.scoreTable[1][1] = new StringBuffer("SID");
        }
        if (this.playerTypes[0] == 1) {
            placeImage = this.firstPlaceImage;
            rankText = getText(148);
            text = this.firstPlaceText;
        } else if (this.playerTypes[0] == 2) {
            placeImage = this.secondPlaceImage;
            rankText = getText(149);
            text = this.secondPlaceText;
        } else if (this.playerTypes[0] == 3) {
            placeImage = this.thirdPlaceImage;
            rankText = getText(150);
            text = this.thirdPlaceText;
        } else {
            this.nextState = 45;
        }
        if (this.nextState != 45) {
            // Without a banner, the place image sits above the text block, 10 pixels higher than
            // centred, and the rank text is split at a newline or else at its last space.
            if (this.resultBanner == null) {
                if (placeImage != null) {
                    int imageY = ((this.canvasHeight - blockHeight) - placeImage.height) >> 1;
                    imageY -= 10;
                    placeImage.draw((this.canvasWidth - placeImage.width) >> 1, imageY, 0, 0);
                }
                int centerY = this.canvasHeight - blockHeight;
                if (rankText.indexOf(10) == -1) {
                    drawTextAt(rankText.substring(0, rankText.lastIndexOf(32)), 0, true, 0, false, centerY - block);
                    drawTextAt(rankText.substring(rankText.lastIndexOf(32) + 1), 0, true, 0, false, centerY);
                } else {
                    drawTextAt(rankText.substring(0, rankText.indexOf(10)), 0, true, 0, false, centerY - block);
                    drawTextAt(rankText.substring(rankText.indexOf(10) + 1), 0, true, 0, false, centerY);
                }
                drawTextAt(this.resultFooter, 0, true, 0, false, centerY + (block * 2));
                drawTextAt(text, 0, true, 0, false, centerY + (block * 4));
            } else {
                this.panelImage.draw((this.canvasWidth - this.panelImage.width) >> 1, 0, 0, 0);
                this.resultBanner.draw((this.canvasWidth - this.resultBanner.width) >> 1, (this.canvasHeight - this.resultBanner.height) >> 1, 0, 0);
                placeImage.draw((this.canvasWidth - placeImage.width) >> 2, (this.canvasHeight - placeImage.height) >> 1, 0, 0);
                this.resultBadge.draw((this.canvasWidth - this.resultBadge.width) >> 2, (this.canvasHeight - this.resultBadge.height) >> 1, 0, 0);
                int centerY2 = this.canvasHeight - blockHeight;
                drawTextAt(getText(151), 0, true, 0, false, centerY2);
                if (rankText.indexOf(10) == -1) {
                    drawTextAt(rankText, 0, true, 0, false, centerY2 + (block * 2));
                } else {
                    drawTextAt(rankText.substring(0, rankText.indexOf(10)), 0, true, 0, false, centerY2 + (block * 2));
                    drawTextAt(rankText.substring(rankText.indexOf(10) + 1), 0, true, 0, false, centerY2 + (block * 3));
                }
            }
            this.nextState = -1;
            if (this.action == 11) {
                this.nextState = 40;
            }
            if (this.action == 5 || this.action == 10) {
                this.nextState = 40;
            }
        }
        if (this.nextState != this.screenState && this.nextState != -1) {
            this.thirdPlaceText = null;
            this.secondPlaceText = null;
            this.firstPlaceText = null;
            this.resultLine1 = null;
            this.resultLine2 = null;
            this.resultLine3 = null;
            this.resultFooter = null;
            this.resultBuffer = null;
            this.playerTag = null;
            clearScreenState();
        }
    }

    /**
     * Three-letter name entry. Left and right move the cursor, up and down change the letter under
     * it, and the cursor letter is underlined above and below on alternate blink phases. Confirm
     * or right soft key goes to state 5 with canRetry set in modes 0 and 1; in any other mode it
     * returns to the menu.
     */
    public void drawNameEntry() {
        System.gc();
        if (this.shouldChangeState) {
            this.panelImage = loadSprite(84);
            this.logoImage = loadSprite(79);
            setFont(1);
            setFont(0);
            if (this.nameBuffer == null) {
                this.nameBuffer = new StringBuffer("AAA");
            }
            this.cursorIndex = 0;
            this.screenTitle = getText(121);
        }
        setSoftKeys(getText(134), " ", false, 16777215, true);
        if (this.panelImage != null) {
            clearBackground();
            this.panelImage.draw((this.canvasWidth - this.panelImage.width) >> 1, 0, 0, 0);
        } else {
            this.graphics.setColor(68, 153, 255);
            this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
        int nameWidth = textWidth(1, this.nameBuffer.toString());
        int lineHeight = getLineHeight(1);
        int startX = (this.canvasWidth - nameWidth) >> 1;
        int textY = (this.canvasHeight - lineHeight) >> 1;
        // For Spanish, the title is split at its last space into two lines, with the first one
        // line height higher.
        if (this.spanishName.equals(this.language)) {
            drawTextAt(this.screenTitle.substring(0, this.screenTitle.lastIndexOf(32)), 0, true, 0, false, textY - lineHeight);
            drawTextAt(this.screenTitle.substring(this.screenTitle.lastIndexOf(32) + 1), 0, true, 0, false, textY);
        } else {
            drawTextAt(this.screenTitle, 0, true, 0, false, textY);
        }
        for (int i = 0; i < 3; i++) {
            char letter = this.nameBuffer.charAt(i);
            StringBuffer buffer = new StringBuffer();
            buffer.append(letter);
            int style = 1;
            // The letters sit below the title by four widths of "A".
            int offsetY = textWidth(1, "A") * 4;
            if (this.cursorIndex == i) {
                style = 0;
                if ((this.frameCount & 2) == 0) {
                    this.graphics.setColor(16711680);
                    resetClip();
                    this.graphics.drawLine(startX + i * textWidth(1, "A"), textY - 2 + offsetY,
                            startX + i * textWidth(1, "A") + textWidth(1, "A") - 2, textY - 2 + offsetY);
                    this.graphics.drawLine(startX + i * textWidth(1, "A"), getLineHeight(1) + textY + offsetY,
                            startX + i * textWidth(1, "A") + textWidth(1, "A") - 2, getLineHeight(1) + textY + offsetY);
                }
            }
            drawLabel(buffer.toString(), startX + i * textWidth(1, " "), textY + offsetY, 20, style);
        }
        this.nextState = -1;
        if (this.action == 5 || this.action == 10 || this.action == 11) {
            if (this.gameMode == 0) {
                this.canRetry = true;
                this.nextState = 5;
            } else if (this.gameMode == 1) {
                this.canRetry = true;
                this.nextState = 5;
            } else {
                this.nextState = 2;
            }
        }
        if (this.action == 3 && this.cursorIndex > 0) {
            this.cursorIndex--;
        }
        // letters cycle through space, '!', '.', digits and 'A'..'Z'
        if (this.action == 1 && this.nameBuffer.charAt(this.cursorIndex) < 'Z') {
            if (this.nameBuffer.charAt(this.cursorIndex) == '!') {
                this.nameBuffer.setCharAt(this.cursorIndex, '-');
            }
            if (this.nameBuffer.charAt(this.cursorIndex) == ' ') {
                this.nameBuffer.setCharAt(this.cursorIndex, ' ');
            }
            if (this.nameBuffer.charAt(this.cursorIndex) == '.') {
                this.nameBuffer.setCharAt(this.cursorIndex, '/');
            }
            if (this.nameBuffer.charAt(this.cursorIndex) == '9') {
                this.nameBuffer.setCharAt(this.cursorIndex, 'A');
            } else {
                this.nameBuffer.setCharAt(this.cursorIndex, (char) (this.nameBuffer.charAt(this.cursorIndex) + 1));
            }
        }
        // Going down mirrors this: 'A' goes to '9', '0' goes to '.', '.' goes to '!', and '!' goes
        // to ' '; a down press at ' ' does nothing.
        if (this.action == 2 && this.nameBuffer.charAt(this.cursorIndex) > ' ') {
            if (this.nameBuffer.charAt(this.cursorIndex) == '0') {
                this.nameBuffer.setCharAt(this.cursorIndex, '/');
            }
            if (this.nameBuffer.charAt(this.cursorIndex) == '.') {
                this.nameBuffer.setCharAt(this.cursorIndex, '"');
            }
            if (this.nameBuffer.charAt(this.cursorIndex) == 'A') {
                this.nameBuffer.setCharAt(this.cursorIndex, '9');
            } else {
                this.nameBuffer.setCharAt(this.cursorIndex, (char) (this.nameBuffer.charAt(this.cursorIndex) - 1));
            }
        }
        if (this.action == 4 && this.cursorIndex < 2) {
            this.cursorIndex++;
        }
        // Copied on every frame so state 5 records the name currently shown, together with the
        // player's score.
        this.firstLetter = this.nameBuffer.charAt(0);
        this.secondLetter = this.nameBuffer.charAt(1);
        this.thirdLetter = this.nameBuffer.charAt(2);
        this.firstInitial = (char) this.firstLetter;
        this.secondInitial = (char) this.secondLetter;
        this.thirdInitial = (char) this.thirdLetter;
        this.currentScore = this.scores[0];
        if (this.nextState != this.screenState && this.nextState != -1) {
            clearScreenState();
        }
    }

    /**
     * Finds the highest record the score beats, shifts the records below it down one place
     * (dropping the old lowest), and writes the new name and score there. Example: scores 5500,
     * 4500, 3500, 2500, 1500 and a new 3000 beat 1500 and 2500 but not 3500, so slot 15 is chosen:
     * 2500 moves to slot 19, 3000 takes slot 15, and 1500 is dropped.
     */
    private void insertHighScore() {
        this.awaitingName = false;
        // slot 19 holds the lowest score, slot 3 the highest
        if (this.currentScore > this.highScoreData[19]) {
            this.recordSlot = 19;
            if (this.currentScore > this.highScoreData[15]) {
                this.recordSlot = 15;
                if (this.currentScore > this.highScoreData[11]) {
                    this.recordSlot = 11;
                    if (this.currentScore > this.highScoreData[7]) {
                        this.recordSlot = 7;
                        if (this.currentScore > this.highScoreData[3]) {
                            this.recordSlot = 3;
                        }
                    }
                }
            }
            this.resultPending = true;
        }
        // The lowest record is simply overwritten, with nothing to shift.
        if (this.recordSlot == 19) {
            this.highScoreData[19] = this.currentScore;
            this.highScoreData[16] = this.firstLetter;
            this.highScoreData[17] = this.secondLetter;
            this.highScoreData[18] = this.thirdLetter;
            char c1 = (char) this.firstLetter;
            char c2 = (char) this.secondLetter;
            char c3 = (char) this.thirdLetter;
            this.recordNames[4] = new StringBuffer().append(c1).append("").append(c2).append("").append(c3).toString();
        }
        if (this.recordSlot == 15) {
            // Each branch saves the records it displaces before overwriting them, then writes each
            // one four ints lower; only recordNames for the new entry is rebuilt.
            int score4 = this.highScoreData[15];
            int name4a = this.highScoreData[12];
            int name4b = this.highScoreData[13];
            int name4c = this.highScoreData[14];
            this.highScoreData[15] = this.currentScore;
            this.highScoreData[12] = this.firstLetter;
            this.highScoreData[13] = this.secondLetter;
            this.highScoreData[14] = this.thirdLetter;
            this.highScoreData[19] = score4;
            this.highScoreData[16] = name4a;
            this.highScoreData[17] = name4b;
            this.highScoreData[18] = name4c;
            char c1 = (char) this.firstLetter;
            char c2 = (char) this.secondLetter;
            char c3 = (char) this.thirdLetter;
            this.recordNames[3] = new StringBuffer().append(c1).append("").append(c2).append("").append(c3).toString();
        }
        if (this.recordSlot == 11) {
            int score4 = this.highScoreData[15];
            int name4a = this.highScoreData[12];
            int name4b = this.highScoreData[13];
            int name4c = this.highScoreData[14];
            int score3 = this.highScoreData[11];
            int name3a = this.highScoreData[8];
            int name3b = this.highScoreData[9];
            int name3c = this.highScoreData[10];
            this.highScoreData[11] = this.currentScore;
            this.highScoreData[8] = this.firstLetter;
            this.highScoreData[9] = this.secondLetter;
            this.highScoreData[10] = this.thirdLetter;
            this.highScoreData[19] = score4;
            this.highScoreData[16] = name4a;
            this.highScoreData[17] = name4b;
            this.highScoreData[18] = name4c;
            this.highScoreData[15] = score3;
            this.highScoreData[12] = name3a;
            this.highScoreData[13] = name3b;
            this.highScoreData[14] = name3c;
            char c1 = (char) this.firstLetter;
            char c2 = (char) this.secondLetter;
            char c3 = (char) this.thirdLetter;
            this.recordNames[2] = new StringBuffer().append(c1).append("").append(c2).append("").append(c3).toString();
        }
        if (this.recordSlot == 7) {
            int score4 = this.highScoreData[15];
            int name4a = this.highScoreData[12];
            int name4b = this.highScoreData[13];
            int name4c = this.highScoreData[14];
            int score3 = this.highScoreData[11];
            int name3a = this.highScoreData[8];
            int name3b = this.highScoreData[9];
            int name3c = this.highScoreData[10];
            int score2 = this.highScoreData[7];
            int name2a = this.highScoreData[4];
            int name2b = this.highScoreData[5];
            int name2c = this.highScoreData[6];
            this.highScoreData[7] = this.currentScore;
            this.highScoreData[4] = this.firstLetter;
            this.highScoreData[5] = this.secondLetter;
            this.highScoreData[6] = this.thirdLetter;
            this.highScoreData[19] = score4;
            this.highScoreData[16] = name4a;
            this.highScoreData[17] = name4b;
            this.highScoreData[18] = name4c;
            this.highScoreData[15] = score3;
            this.highScoreData[12] = name3a;
            this.highScoreData[13] = name3b;
            this.highScoreData[14] = name3c;
            this.highScoreData[11] = score2;
            this.highScoreData[8] = name2a;
            this.highScoreData[9] = name2b;
            this.highScoreData[10] = name2c;
            char c1 = (char) this.firstLetter;
            char c2 = (char) this.secondLetter;
            char c3 = (char) this.thirdLetter;
            this.recordNames[1] = new StringBuffer().append(c1).append("").append(c2).append("").append(c3).toString();
        }
        if (this.recordSlot == 3) {
            int score4 = this.highScoreData[15];
            int name4a = this.highScoreData[12];
            int name4b = this.highScoreData[13];
            int name4c = this.highScoreData[14];
            int score3 = this.highScoreData[11];
            int name3a = this.highScoreData[8];
            int name3b = this.highScoreData[9];
            int name3c = this.highScoreData[10];
            int score2 = this.highScoreData[7];
            int name2a = this.highScoreData[4];
            int name2b = this.highScoreData[5];
            int name2c = this.highScoreData[6];
            int score1 = this.highScoreData[3];
            int name1a = this.highScoreData[0];
            int name1b = this.highScoreData[1];
            int name1c = this.highScoreData[2];
            this.highScoreData[3] = this.currentScore;
            this.highScoreData[0] = this.firstLetter;
            this.highScoreData[1] = this.secondLetter;
            this.highScoreData[2] = this.thirdLetter;
            this.highScoreData[19] = score4;
            this.highScoreData[16] = name4a;
            this.highScoreData[17] = name4b;
            this.highScoreData[18] = name4c;
            this.highScoreData[15] = score3;
            this.highScoreData[12] = name3a;
            this.highScoreData[13] = name3b;
            this.highScoreData[14] = name3c;
            this.highScoreData[11] = score2;
            this.highScoreData[8] = name2a;
            this.highScoreData[9] = name2b;
            this.highScoreData[10] = name2c;
            this.highScoreData[7] = score1;
            this.highScoreData[4] = name1a;
            this.highScoreData[5] = name1b;
            this.highScoreData[6] = name1c;
            char c1 = (char) this.firstLetter;
            char c2 = (char) this.secondLetter;
            char c3 = (char) this.thirdLetter;
            this.recordNames[0] = new StringBuffer().append(c1).append("").append(c2).append("").append(c3).toString();
        }
    }

    /**
     * Draws the best-time table for the six tracks, labelled level-track from "1-1" to "3-2"
     * (i/2+1 and i%2+1), with the name centred and the time right-aligned 5 pixels from the edge
     * as m:ss.t. Example: 605 tenths shows as 1:00.5. Either key returns to the main menu.
     */
    public void drawBestTimes() {
        if (this.shouldChangeState) {
            this.panelImage = loadSprite(84);
            setFont(1);
            setFont(0);
            this.screenTitle = getText(107);
        }
        setSoftKeys(" ", getText(133), true, 16777215, false);
        if (this.panelImage != null) {
            clearBackground();
            this.panelImage.draw((this.canvasWidth - this.panelImage.width) >> 1, 0, 0, 0);
            if (this.logoImage != null) {
                this.logoImage.draw((this.canvasWidth - this.logoImage.width) >> 1, 0, 0, 0);
            }
        } else {
            this.graphics.setColor(68, 153, 255);
            this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
        int lineHeight = getLineHeight(0) * 2;
        drawTextAt(this.screenTitle, 0, true, 0, false, lineHeight);
        int rowY = lineHeight * 2;
        for (int i = 0; i < 6; i++) {
            drawLabel(new StringBuffer().append(" ").append(i / 2 + 1).append("-").append(i % 2 + 1).toString(), 5, rowY, 0, 0);
            drawTextAt(new StringBuffer().append("").append((char) this.bestTimes[i * 4]).append("")
                    .append((char) this.bestTimes[i * 4 + 1]).append("").append((char) this.bestTimes[i * 4 + 2]).toString(), 0, true, 0,
                    false, rowY);
            drawLabel(new StringBuffer().append("").append(minutesOf(this.bestTimes[i * 4 + 3])).append(secondsOf(this.bestTimes[i * 4 + 3]) < 10 ? ":0" : ":")
                    .append(secondsOf(this.bestTimes[i * 4 + 3])).append(".").append(tenthsOf(this.bestTimes[i * 4 + 3])).toString(),
                    this.canvasWidth - textWidth(0,
                    new StringBuffer().append("").append(minutesOf(this.bestTimes[i * 4 + 3])).append(secondsOf(this.bestTimes[i * 4 + 3]) < 10 ? ":0" : ":").append(secondsOf(this.bestTimes[i * 4 + 3]))
                    .append(".").append(tenthsOf(this.bestTimes[i * 4 + 3])).toString()) - 5, rowY, 0, 0);
            rowY += getLineHeight(0) + 3;
        }
        this.nextState = -1;
        if (this.action == 11) {
            this.nextState = 2;
        }
        if (this.action == 5 || this.action == 10) {
            this.nextState = 2;
        }
        if (this.nextState != this.screenState && this.nextState != -1) {
            clearScreenState();
        }
    }

    /**
     * Finds the track's record cell as levelIndex*8 + sessionIndex*4 + 3 and its number as
     * levelIndex*2 + sessionIndex + 1; example: level 1, session 1 gives slot 15 and track 4.
     * levelIndex must be 0 to 2 and sessionIndex 0 or 1, otherwise targetSlot stays -1 and the
     * final array read fails.
     */
    private void computeTargetTime() {
        this.targetSlot = -1;
        if (this.levelIndex == 0 && this.sessionIndex == 0) {
            this.trackNumber = 1;
            this.targetSlot = 3;
        }
        if (this.levelIndex == 0 && this.sessionIndex == 1) {
            this.trackNumber = 2;
            this.targetSlot = 7;
        }
        if (this.levelIndex == 1 && this.sessionIndex == 0) {
            this.trackNumber = 3;
            this.targetSlot = 11;
        }
        if (this.levelIndex == 1 && this.sessionIndex == 1) {
            this.trackNumber = 4;
            this.targetSlot = 15;
        }
        if (this.levelIndex == 2 && this.sessionIndex == 0) {
            this.trackNumber = 5;
            this.targetSlot = 19;
        }
        if (this.levelIndex == 2 && this.sessionIndex == 1) {
            this.trackNumber = 6;
            this.targetSlot = 23;
        }
        // time is stored in tenths of a second
        this.currentTime = this.timeMinutes * 60 * 10 + this.timeSeconds * 10 + this.timeTenths;
        this.targetTime = this.bestTimes[this.targetSlot];
    }

    /**
     * Stores the parts of the race time that computeTargetTime later turns into tenths.
     */
    public void setTime(int minutes, int seconds, int tenths) {
        this.timeMinutes = minutes;
        this.timeSeconds = seconds;
        this.timeTenths = tenths;
    }

    /**
     * Example: 700 tenths is 1 minute.
     */
    private int minutesOf(int time) {
        return time / 600;
    }

    /**
     * Example: 700 % 600 = 100, so 10 seconds.
     */
    private int secondsOf(int time) {
        return time % 600 / 10;
    }

    /**
     * Example: 653 % 600 % 10 = 3 tenths.
     */
    private int tenthsOf(int time) {
        return time % 600 % 10;
    }

    /**
     * On entry, adds the placement bonus once and builds four rows, putting each racer's fixed
     * name and score in the row of its place (place 1 to 4 gives row 0 to 3). Any key then goes
     * from state 43 to name entry. Otherwise, after the second track it moves to the
     * level-complete screen with the next level, and after the first track it races the second.
     */
    public void drawScoreTable() {
        if (this.shouldChangeState) {
            addPlacementBonus();
            this.panelImage = loadSprite(84);
            setFont(1);
            setFont(0);
            this.screenTitle = getText(124);
            this.scoreTable = new StringBuffer[4][3];
            for (int i = 0; i < 4; i++) {
                this.scoreTable[i][0] = new StringBuffer(new StringBuffer().append(" ").append(i + 1).append(".").toString());
                if (this.playerTypes[0] == 1) {
                    this.scoreTable[0][1] = new StringBuffer("SID");
                    this.scoreTable[0][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[0]).toString());
                }
                if (this.playerTypes[0] == 2) {
                    this.scoreTable[1][1] = new StringBuffer("SID");
                    this.scoreTable[1][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[0]).toString());
                }
                if (this.playerTypes[0] == 3) {
                    this.scoreTable[2][1] = new StringBuffer("SID");
                    this.scoreTable[2][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[0]).toString());
                }
                if (this.playerTypes[0] == 4) {
                    this.scoreTable[3][1] = new StringBuffer("SID");
                    this.scoreTable[3][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[0]).toString());
                }
                if (this.playerTypes[1] == 1) {
                    this.scoreTable[0][1] = new StringBuffer("MANNY");
                    this.scoreTable[0][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[1]).toString());
                }
                if (this.playerTypes[1] == 2) {
                    this.scoreTable[1][1] = new StringBuffer("MANNY");
                    this.scoreTable[1][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[1]).toString());
                }
                if (this.playerTypes[1] == 3) {
                    this.scoreTable[2][1] = new StringBuffer("MANNY");
                    this.scoreTable[2][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[1]).toString());
                }
                if (this.playerTypes[1] == 4) {
                    this.scoreTable[3][1] = new StringBuffer("MANNY");
                    this.scoreTable[3][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[1]).toString());
                }
                if (this.playerTypes[2] == 1) {
                    this.scoreTable[0][1] = new StringBuffer("DIEGO");
                    this.scoreTable[0][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[2]).toString());
                }
                if (this.playerTypes[2] == 2) {
                    this.scoreTable[1][1] = new StringBuffer("DIEGO");
                    this.scoreTable[1][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[2]).toString());
                }
                if (this.playerTypes[2] == 3) {
                    this.scoreTable[2][1] = new StringBuffer("DIEGO");
                    this.scoreTable[2][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[2]).toString());
                }
                if (this.playerTypes[2] == 4) {
                    this.scoreTable[3][1] = new StringBuffer("DIEGO");
                    this.scoreTable[3][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[2]).toString());
                }
                if (this.playerTypes[3] == 1) {
                    this.scoreTable[0][1] = new StringBuffer("SCRAT");
                    this.scoreTable[0][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[3]).toString());
                }
                if (this.playerTypes[3] == 2) {
                    this.scoreTable[1][1] = new StringBuffer("SCRAT");
                    this.scoreTable[1][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[3]).toString());
                }
                if (this.playerTypes[3] == 3) {
                    this.scoreTable[2][1] = new StringBuffer("SCRAT");
                    this.scoreTable[2][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[3]).toString());
                }
                if (this.playerTypes[3] == 4) {
                    this.scoreTable[3][1] = new StringBuffer("SCRAT");
                    this.scoreTable[3][2] = new StringBuffer(new StringBuffer().append("").append(this.scores[3]).toString());
                }
            }
        }
        setSoftKeys(getText(134), " ", false, 16777215, true);
        if (this.panelImage != null) {
            clearBackground();
            this.panelImage.draw((this.canvasWidth - this.panelImage.width) >> 1, 0, 0, 0);
            if (this.logoImage != null) {
                this.logoImage.draw((this.canvasWidth - this.logoImage.width) >> 1, 0, 0, 0);
            }
        } else {
            this.graphics.setColor(68, 153, 255);
            this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        }
        int lineHeight = getLineHeight(0) * 2;
        drawTextAt(this.screenTitle, 0, true, 0, false, lineHeight);
        int rowY = lineHeight * 2;
        for (int i = 0; i < 4; i++) {
            drawLabel(this.scoreTable[i][0].toString(), 5, rowY, 0, 0);
            drawTextAt(this.scoreTable[i][1].toString(), 0, true, 0, false, rowY);
            drawLabel(this.scoreTable[i][2].toString(), this.canvasWidth - textWidth(0, this.scoreTable[i][2].toString()) - 10, rowY, 0, 0);
            rowY += getLineHeight(0) * 2;
        }
        this.nextState = -1;
        if (this.action == 5 || this.action == 10 || this.action == 11) {
            if (this.screenState == 43) {
                this.nextState = 41;
            } else if (this.sessionIndex == 1) {
                this.nextState = 44;
                this.levelIndex++;
                this.sessionIndex = 0;
            } else {
                this.nextState = 3;
                this.sessionIndex++;
            }
        }
        if (this.nextState != this.screenState && this.nextState != -1) {
            clearScreenState();
        }
    }

    /**
     * On entry at levelIndex 3, past the last level, it resets level and session and goes to the
     * results screen. Otherwise it plays sound 166 and shows text page 119; any key starts the
     * next race with the loading screen.
     */
    public void drawRoundComplete() {
        if (this.shouldChangeState) {
            // hintShown is set right before it is tested, so the sound plays on every entry.
            this.hintShown = true;
            if (this.levelIndex == 3 && this.sessionIndex == 0) {
                this.levelIndex = 0;
                this.sessionIndex = 0;
                this.nextState = 39;
                return;
            }
            if (this.hintShown) {
                playSound(166);
                this.hintShown = false;
            }
            setFont(0);
            setFont(1);
            initMenu(getTexts(119, null), 84, -1, 85, false, 0);
        }
        setSoftKeys(getText(134), getText(134), true, 16777215, false);
        clearBackground();
        this.nextState = -1;
        if (runMenu() != 0) {
            this.nextState = 3;
            exitMenu(true, 0);
            clearScreenState();
            prepareGameScreen();
        }
    }

    /**
     * Releases every sprite and text held by a screen and runs the collector; draw methods call it
     * whenever they leave for another state.
     */
    public void clearScreenState() {
        this.screenTitle = null;
        this.optionLabels = null;
        releaseAllSprites();
        this.menuBackground = null;
        this.menuLogo = null;
        this.introImage = null;
        this.outroImage = null;
        this.logoImage = null;
        this.panelImage = null;
        this.helpImage = null;
        this.creditsImage = null;
        this.titleTopImage = null;
        this.titleBottomImage = null;
        this.resultBanner = null;
        this.resultBadge = null;
        this.thirdPlaceImage = null;
        this.secondPlaceImage = null;
        this.firstPlaceImage = null;
        unloadSprite(0);
        unloadSprite(1);
        System.gc();
    }

    public void clearBackground() {
        // With the int form of setColor only the low 24 bits count, so -1 fills the screen white.
        this.graphics.setColor(-1);
        this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
    }

    public String currentDifficultyName() {
        return getDifficultyName(this.levelIndex);
    }

    public String currentTrackName() {
        return getTrackName(this.sessionIndex);
    }

    /**
     * Level names are texts 108, 109 and 110.
     */
    private String getDifficultyName(int index) {
        return getText(108 + index);
    }

    /**
     * Track names are text 111 followed by a space and a number counted from 1; index 0 gives
     * "<text 111> 1".
     */
    private String getTrackName(int index) {
        String text = getText(111);
        StringBuffer buffer = new StringBuffer(text);
        buffer.append(new StringBuffer().append(" ").append(index + 1).toString());
        return buffer.toString();
    }

    /**
     * Adds 1000, 750, 500 or 0 points for places 1 to 4, then adds the time bonus to the player
     * only. Example: the player in second place with 2000 points and a 300 bonus ends with 3050.
     */
    private void addPlacementBonus() {
        for (int i = 0; i < 4; i++) {
            if (this.playerTypes[i] == 4) {
                this.scores[i] += 0;
            } else if (this.playerTypes[i] == 3) {
                this.scores[i] += 500;
            } else if (this.playerTypes[i] == 2) {
                this.scores[i] += 750;
            } else if (this.playerTypes[i] == 1) {
                this.scores[i] += 1000;
            }
        }
        this.scores[0] += this.timeBonus;
    }

    /**
     * Only during a race: clears input, pauses, switches to pause state 46 and marks the race as
     * waiting; hidden then blocks transitions until showNotify.
     */
    public void hideNotify() {
        if (this.screenState == 3 && this.gameplay != null) {
            this.action = 0;
            suspend();
            this.screenState = 46;
            this.gameplay.waiting = true;
            this.hidden = true;
        }
    }

    public void showNotify() {
        this.hidden = false;
    }

    /**
     * Same defaults as the fallback path of loadProgress; both must stay in step.
     */
    public void resetHighScores() {
        this.highScoreData[19] = 1500;
        this.highScoreData[15] = 2500;
        this.highScoreData[11] = 3500;
        this.highScoreData[7] = 4500;
        this.highScoreData[3] = 5500;
        this.highScoreData[0] = 71;
        this.highScoreData[1] = 65;
        this.highScoreData[2] = 90;
        this.highScoreData[4] = 70;
        this.highScoreData[5] = 82;
        this.highScoreData[6] = 75;
        this.highScoreData[8] = 71;
        this.highScoreData[9] = 69;
        this.highScoreData[10] = 82;
        this.highScoreData[12] = 68;
        this.highScoreData[13] = 69;
        this.highScoreData[14] = 76;
        this.highScoreData[16] = 78;
        this.highScoreData[17] = 69;
        this.highScoreData[18] = 76;
    }

    /**
     * Same default times as the fallback path of loadProgress.
     */
    public void resetBestTimes() {
        this.bestTimes[23] = 700;
        this.bestTimes[19] = 700;
        this.bestTimes[15] = 700;
        this.bestTimes[11] = 700;
        this.bestTimes[7] = 700;
        this.bestTimes[3] = 700;
        this.bestTimes[0] = 77;
        this.bestTimes[1] = 73;
        this.bestTimes[2] = 75;
        this.bestTimes[4] = 66;
        this.bestTimes[5] = 82;
        this.bestTimes[6] = 73;
        this.bestTimes[8] = 74;
        this.bestTimes[9] = 79;
        this.bestTimes[10] = 78;
        this.bestTimes[12] = 65;
        this.bestTimes[13] = 76;
        this.bestTimes[14] = 70;
        this.bestTimes[16] = 87;
        this.bestTimes[17] = 69;
        this.bestTimes[18] = 78;
        this.bestTimes[20] = 65;
        this.bestTimes[21] = 76;
        this.bestTimes[22] = 78;
    }

    // matches the key presses against the cheat sequence; completing it unlocks everything
    public void checkCheatCode() {
        // Frames with no key pressed are ignored, so pauses between presses do not reset progress.
        if (this.keysPressed == 0) {
            return;
        }
        // When idle, only the first key of the sequence starts matching; the loop body runs once.
        if (this.cheatKey == 255) {
            for (int i = 0; i < 1; i++) {
                if (this.keysPressed == this.cheatSequence[0]) {
                    this.cheatKey = i;
                    this.cheatIndex = 1;
                    return;
                }
            }
            return;
        }
        // A wrong key returns to idle without being tested as a new start. Example: 2, 6, 4, 2
        // fails on the last press, and that 2 does not begin a new try.
        if (this.keysPressed == this.cheatSequence[this.cheatIndex]) {
            this.cheatIndex++;
            if (this.cheatIndex >= this.cheatSequence.length) {
                // On completion, progress is set to the highest value, 5, and the main menu shows
                // the special banner.
                this.cheatActivated = true;
                this.difficulty = 5;
                this.cheatIndex = 0;
                this.cheatKey = 255;
            }
        } else {
            this.cheatKey = 255;
            this.cheatIndex = 0;
        }
    }
}
