package com.dorrenix.smartbunny.digin;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Control;
import com.dorrenix.minifc.miniawt.ScreenUtil;
import com.dorrenix.smartbunny._gamebase.FlyingText;
import com.dorrenix.smartbunny._gamebase.GameCanvas;
import com.dorrenix.smartbunny._gamebase.GenericApp;
import com.dorrenix.smartbunny._gamebase.Position;

import java.util.Vector;

import unnamed.ArrayUtil;
import unnamed.Bitmap;
import unnamed.BlockList;
import unnamed.CharSource;
import unnamed.IntBuffer;
import unnamed.Label;
import unnamed.Layer;
import unnamed.Scene;
import unnamed.SpritePaintListener;

/**
 * Fruit board scene: whole rows and columns are slid or swapped to build groups of matching fruit.
 */
public final class BoardScene extends GameCanvas implements SpritePaintListener {
    /**
     * The board is 8 columns by 7 rows. The cell sprite names also hard-code 8, built with
     * row << 3.
     */
    private static final int BOARD_COLUMNS = 8;
    private static final int BOARD_ROWS = 7;

    /**
     * Each slide step covers deltaTime/duration of the remaining distance (see stepTowards), so
     * these durations set the pace of an easing slide rather than a fixed total time.
     */
    private static final float CURSOR_STEP_DURATION = 0.1f;
    private static final float SWAP_SLIDE_DURATION = 0.25f;
    private static final float TURN_DELAY_DURATION = 0.9f;
    /**
     * Scaled with ScreenUtil.scale and subtracted from the board centre so the points popup starts
     * left of centre.
     */
    private static final int POPUP_OFFSET_LEFT = 40;

    /**
     * The phase drives update().
     */
    private static final int PHASE_IDLE = 0;
    /**
     * CURSOR_MOVE slides one whole line by a cell with wrap-around, SWAP_ANIM exchanges two
     * parallel lines, TURN_DELAY shows the one-point penalty, MATCH_FADE blinks matched cells, and
     * FALL_ANIM drops cells and refills the board.
     */
    private static final int PHASE_CURSOR_MOVE = 1;
    private static final int PHASE_SWAP_ANIM = 2;
    private static final int PHASE_TURN_DELAY = 3;
    private static final int PHASE_MATCH_FADE = 4;
    private static final int PHASE_FALL_ANIM = 5;

    /**
     * Values match the order of the arrows array (L, R, U, D); swipeDirection picks which board
     * edge the leading sprite wraps across in onSpriteChanged.
     */
    private static final int DIR_LEFT = 0;
    private static final int DIR_RIGHT = 1;
    private static final int DIR_UP = 2;
    private static final int DIR_DOWN = 3;

    /**
     * Moves taken out of a budget of 25; the moves text shows 25 minus this value, and advanceTurn
     * ends the game when it reaches 25.
     */
    private int moveCount;
    private int phase;
    private int swipeDirection;
    /**
     * 0 when a row button is selected and 1 for a column button; it indexes the second dimension
     * of highlights and chooses the arrow pair and the highlight anchor.
     */
    private int selectAxis;

    /**
     * Per column, the lowest matched row or -1 when the column has no match; during the fall it is
     * the row that the first pending label lands in.
     */
    private int[] landingRows = new int[BOARD_COLUMNS];

    private float turnDelayTimer;
    private float matchTimer;

    /**
     * Reused scratch positions so the per-frame code allocates nothing; tmpCell holds a row and
     * column, not pixel coordinates.
     */
    private Position tmpCell;
    private Position tmpPos;
    private Position targetPos;
    private Position offset;

    private FlyingText pointsPopup;

    /**
     * fruitPool starts with all 23 fruit layers, and loadLevel moves 11 of them at random into
     * fruitBag, from which every cell and every refill draws.
     */
    private Vector fruitPool;
    private Vector fruitBag;
    /**
     * For a slide, swapFrom holds the whole line ordered from the leading cell backwards; for a
     * line swap, swapFrom and swapTo hold the paired cells of the two lines at matching indices.
     */
    private Vector swapFrom;
    private Vector swapTo;
    /**
     * Per column, the unmatched labels above the lowest match, ordered bottom to top; they slide
     * down one after another into the rows counted down from landingRows.
     */
    private Vector[] pendingColumns = new Vector[BOARD_COLUMNS];

    /**
     * Labels never change cells: each keeps its home cell in its tag, and moves are finished by
     * swapping layers between labels and snapping them back home.
     */
    private Label[][] cells = new Label[BOARD_ROWS][BOARD_COLUMNS];
    private Label[] arrows = new Label[4];
    /**
     * The first index is 0 for the first selected line and 1 for the second; the second index is 0
     * for a row highlight and 1 for a column highlight.
     */
    private Label[][] highlights = new Label[2][2];

    private Label movesText;
    private Label boardSprite;
    private Label sceneMask;
    private Label selectedButton;
    private Label firstHighlight;
    private Label secondHighlight;

    public BoardScene(GenericApp genericapp) {
        super(genericapp);
        // Sets the trial action limit to 10, which advanceTurn checks through
        // reachedMaxActionCount before any other end condition.
        genericapp.maxTrialAction = 10;
    }

    public final void initialize() {
        super.initialize();
        clock.period = 1000L;
        // Positions and vectors are created once here; loadLevel only empties the fruit vectors,
        // and the move vectors are emptied at the end of each animation.
        tmpCell = new Position();
        tmpPos = new Position();
        targetPos = new Position();
        offset = new Position();
        fruitPool = new Vector();
        fruitBag = new Vector();
        swapFrom = new Vector();
        swapTo = new Vector();

        for (int i = 0; i < BOARD_COLUMNS; i++)
            pendingColumns[i] = new Vector();
    }

    public final void loadLevel() {
        super.loadLevel();
        String name = this.sceneName();

        // Board setup runs only when the loaded scene name contains "GameCanvas.txt"; any other
        // scene leaves this state untouched.
        if (name.indexOf("GameCanvas.txt") != -1) {
            phase = PHASE_IDLE;
            selectedButton = null;
            fruitPool.removeAllElements();
            fruitBag.removeAllElements();

            // 游戏场景
            gameScene = (Scene) findChild("sceneGame");
            helpScene = (Scene) findChild("sceneHelp");
            messageBox = (Scene) findChild("sceneMessageBox");
            gameScene.listener = this;
            messageBox.handler = this;

            gameScene.owner = this;
            messageBox.owner = this;
            helpScene.owner = this;

            focusLine = Application.checkResourceExistence(app.guiBase, "focus_line.png") ? resources.loadImage(app.guiBase, "focus_line.png", false) : null;
            focusOutline = Application.checkResourceExistence(app.guiBase, "focus_outline.png") ? resources.loadImage(app.guiBase, "focus_outline.png", false) : null;
            focusMenu = Application.checkResourceExistence(app.guiBase, "focus_menu.png") ? resources.loadImage(app.guiBase, "focus_menu.png", false) : null;

            boardSprite = gameScene.findSprite("sptBoard");
            sceneMask = gameScene.findSprite("sptSceneMask");
            scoreText = gameScene.findSprite("txtScore");
            movesText = gameScene.findSprite("txtAction");
            pointsPopup = new FlyingText(gameScene.findSprite("sptFlyable"));

            // Looks up the 23 fruit layers by the names fruit_0 to fruit_22, recycling each key
            // after use.
            for (int i = 0; i < 23; i++) {
                CharSource keySource = CharSource.obtain("fruit_" + i);
                Layer fruit = lookup(keySource);
                keySource.recycle();
                fruitPool.addElement(fruit);
            }

            // Draws without replacement: each chosen layer is removed from the pool, so the bag
            // holds 11 different fruits.
            for (int i = 0; i < 11; i++) {
                Layer layer = (Layer) fruitPool.elementAt(ArrayUtil.random(0,
                        fruitPool.size() - 1));
                fruitBag.addElement(layer);
                fruitPool.removeElement(layer);
            }

            // Integer division, so with a board 320 wide each cell is 40 pixels square.
            int cellSize = boardSprite.width / BOARD_COLUMNS;
            Position pos = new Position();

            for (int i = 0; i < BOARD_ROWS; i++) {
                for (int j = 0; j < BOARD_COLUMNS; j++) {
                    // Sprite names are numbered row-major with 8 per row, so row 2, column 3 is
                    // sptObj19.
                    Label label = findLabel("sptObj" + (j + (i << 3)));
                    int r = ArrayUtil.random(0, fruitBag.size() - 1);
                    Layer layer = (Layer) fruitBag.elementAt(r);
                    gridToScreen(i, j, pos);
                    label.setLayers(layer, layer, null);
                    label.setSize(cellSize, cellSize);
                    label.setPosition(pos.x, pos.y);
                    // row in the high 16 bits, column in the low 16 bits
                    label.tag = new Integer(j | (i << 16));
                    cells[i][j] = label;
                }
            }

            for (int i = 0; i < BOARD_ROWS; i++) {
                Label label = findLabel("btnRow" + i);
                // Shift binds looser than minus, so this is (cellSize - height) / 2; for a
                // 40-pixel cell and a 30-pixel button the button sits 5 pixels below the row's
                // top.
                label.y = cells[i][0].y + (cellSize - label.height >> 1);
            }

            for (int i = 0; i < BOARD_COLUMNS; i++) {
                Label label = findLabel("btnCol" + i);
                label.x = cells[0][i].x + (cellSize - label.width >> 1);
            }

            String[] arrowNames = {"L", "R", "U", "D"};

            for (int i = 0; i < arrowNames.length; i++) {
                String buttonName = "btnArrow" + arrowNames[i];
                arrows[i] = findLabel(buttonName);
            }

            for (int i = 0; i < 2; i++) {
                highlights[i][0] = findLabel("sptHighlightH" + i);
                highlights[i][1] = findLabel("sptHighlightV" + i);
            }

            moveCount = 0;
            app.playTime = 0.0F;
            // The score starts at 10; each move that makes no match costs one point, and each
            // matched cell adds one.
            app.score = 10;
            active = true;
            updateScoreText();
            updateMovesText();
            IntBuffer.apply(this);
            // Clears and scores any groups the random deal produced; the phase is still IDLE here,
            // so a deal without groups plays no "unmatch" sound.
            resolveMatches();
        }
    }

    public final void unloadLevel() {
    }

    public final void onPointerPressed(Control source, int x, int y, int t) {
        Label lbl = pressedLabel();
        String name = lbl.name.toString();
        // Arrow presses rely on selectedButton being set; updateArrows shows the arrows only while
        // a line is selected.
        if (phase != PHASE_IDLE) return;
        if (name.indexOf("btnArrow") != -1) {
            moveCount++;
            app.updateActionCounter();
            updateMovesText();
            phase = PHASE_CURSOR_MOVE;
            // Character 6 of "btnRowN" or "btnColN" is the single index digit, and character 8 of
            // "btnArrowX" is the direction letter.
            int idx = selectedButton.name.charAt(6) - '0';
            switch (name.charAt(8)) {
                // Each case lists the line starting at the cell that moves off the board; update
                // slides every cell toward element 0's home, and onSpriteChanged wraps element 0
                // to the far edge.
                case 'L':
                    swipeDirection = DIR_LEFT;
                    for (int i = 0; i < BOARD_COLUMNS; i++)
                        swapFrom.addElement(cells[idx][i]);
                    break;

                case 'R':
                    swipeDirection = DIR_RIGHT;
                    for (int i = BOARD_COLUMNS - 1; i >= 0; i--)
                        swapFrom.addElement(cells[idx][i]);
                    break;

                case 'U':
                    swipeDirection = DIR_UP;
                    for (int i = 0; i < BOARD_ROWS; i++)
                        swapFrom.addElement(cells[i][idx]);
                    break;

                default:
                    swipeDirection = DIR_DOWN;
                    for (int i = BOARD_ROWS - 1; i >= 0; i--)
                        swapFrom.addElement(cells[i][idx]);
                    break;
            }

            needsRepaint = false;
            setActive(true);
            return;
        }

        if (name.indexOf("btnRow") != -1 || name.indexOf("btnCol") != -1) {
            // Character 3 is 'R' for btnRow and 'C' for btnCol; selectAxis must be set before
            // setHighlight, which reads it.
            selectAxis = name.charAt(3) == 'R' ? 0 : 1;
            // First press selects a line, pressing it again deselects it, another line on the same
            // axis starts a swap, and a line on the other axis moves the selection there.
            if (selectedButton == null) {
                selectedButton = lbl;
                firstHighlight = highlights[0][selectAxis];
                setHighlight(firstHighlight, selectedButton);
            } else if (lbl == selectedButton) {
                selectedButton = null;
                setHighlight(firstHighlight, selectedButton);
            } else {
                // Two rows or two columns: both line indices come from the digit at character 6,
                // and each pair of matching cells is queued for the swap.
                if (name.charAt(3) == selectedButton.name.charAt(3)) {
                    moveCount++;
                    app.updateActionCounter();
                    updateMovesText();
                    phase = PHASE_SWAP_ANIM;
                    int i = selectedButton.name.charAt(6) - '0';
                    int j = name.charAt(6) - '0';
                    if (selectAxis == 0) {
                        for (int k = 0; k < BOARD_COLUMNS; k++) {
                            queueSwap(cells[i][k], cells[j][k]);
                        }
                    } else {
                        for (int k = 0; k < BOARD_ROWS; k++) {
                            queueSwap(cells[k][i], cells[k][j]);
                        }
                    }

                    // The second highlight marks the target line and slides toward the first line
                    // while the first highlight slides the other way.
                    secondHighlight = highlights[1][selectAxis];
                    setHighlight(secondHighlight, lbl);
                    needsRepaint = false;
                    setActive(true);
                } else {
                    setHighlight(firstHighlight, null);
                    firstHighlight = highlights[0][selectAxis];
                    setHighlight(firstHighlight, lbl);
                }
                // After a swap, selectedButton becomes the second line's button, and the end of
                // SWAP_ANIM clears that selection.
                selectedButton.state = 0;
                selectedButton = lbl;
            }
            updateArrows(selectedButton);
            return;
        }

        super.onPointerPressed(source, x, y, t);

    }

    public final void update(float deltaTime) {
        if (!active)
            return;

        // The key is taken once and reset, so a held key toggles the FPS display only once.
        int key = lastKey;
        lastKey = 0;
        // key code 70 toggles the FPS display
        if (key == 70)
            showFps = !showFps;

        switch (phase) {
            default:
                break;

            case PHASE_CURSOR_MOVE: {
                // The step is measured on element 1 moving into element 0's home cell, and the
                // same offset is applied to the whole line so it moves together.
                Label mover = (Label) swapFrom.elementAt(1);
                cellPosition((Label) swapFrom.elementAt(0), targetPos);
                moveToward(mover, targetPos, deltaTime, CURSOR_STEP_DURATION, offset);

                // stepTowards clamps its result, so the mover lands exactly on the target and this
                // equality test always succeeds in the end.
                if (mover.x + offset.x == targetPos.x
                        && mover.y + offset.y == targetPos.y) {
                    // Snaps every label home, then swaps neighbours in order, which rotates the
                    // contents: for a left slide each cell takes its right neighbour's fruit and
                    // the last cell gets the first cell's fruit.
                    for (int i = 0; i < swapFrom.size(); i++) {
                        Label lbl1 = (Label) swapFrom.elementAt(i);
                        cellPosition(lbl1, tmpPos);
                        lbl1.setPosition(tmpPos.x, tmpPos.y);
                        if (i < swapFrom.size() - 1) {
                            Label lbl2 = (Label) swapFrom.elementAt(i + 1);
                            swapContents(lbl1, lbl2);
                        }
                    }

                    swapFrom.removeAllElements();
                    advanceTurn();
                } else {
                    for (int i = 0; i < swapFrom.size(); i++) {
                        Label lbl1 = (Label) swapFrom.elementAt(i);
                        shiftCell(offset, lbl1, null);
                    }
                }
            }
            break;

            case PHASE_SWAP_ANIM: {
                Label fromLbl = (Label) swapFrom.elementAt(0);
                cellPosition((Label) swapTo.elementAt(0), targetPos);
                moveToward(fromLbl, targetPos, deltaTime, SWAP_SLIDE_DURATION, offset);
                // The first highlight follows the moving line and the second moves the opposite
                // way, mirroring the two lines crossing.
                shiftCell(offset, firstHighlight, secondHighlight);

                if (fromLbl.x + offset.x == targetPos.x
                        && fromLbl.y + offset.y == targetPos.y) {
                    // Both lines snap back to their home cells and exchange their layers, so the
                    // swap is finished without moving any labels.
                    for (int i = 0; i < swapFrom.size(); i++) {
                        Label lbl1 = (Label) swapFrom.elementAt(i);
                        Label lbl2 = (Label) swapTo.elementAt(i);
                        cellPosition(lbl1, tmpPos);
                        cellPosition(lbl2, targetPos);
                        lbl1.setPosition(tmpPos.x, tmpPos.y);
                        lbl2.setPosition(targetPos.x, targetPos.y);
                        swapContents(lbl1, lbl2);
                    }

                    setHighlight(secondHighlight, null);
                    selectedButton.state = 0;
                    selectedButton = null;
                    setHighlight(firstHighlight, selectedButton);
                    updateArrows(selectedButton);
                    swapFrom.removeAllElements();
                    swapTo.removeAllElements();
                    advanceTurn();
                } else {
                    for (int i = 0; i < swapFrom.size(); i++) {
                        Label lbl1 = (Label) swapFrom.elementAt(i);
                        Label lbl2 = (Label) swapTo.elementAt(i);
                        shiftCell(offset, lbl1, lbl2);
                    }
                }
            }
            break;

            // After a move with no match the -1 popup runs for 0.9 seconds; advanceTurn then finds
            // the board unchanged and, the phase no longer being a move, returns to IDLE and
            // checks for game end.
            case PHASE_TURN_DELAY:
                turnDelayTimer -= deltaTime;
                if (turnDelayTimer > 0.0F) {
                    pointsPopup.update(deltaTime);
                    break;
                }

                pointsPopup.stop();
                updateScoreText();
                advanceTurn();
                break;

            case PHASE_MATCH_FADE:
                matchTimer -= deltaTime;
                if (matchTimer > 0.0F) {
                    pointsPopup.update(deltaTime);
                    for (int i = 0; i < BOARD_ROWS; i++) {
                        for (int j = 0; j < BOARD_COLUMNS; j++) {
                            Label lbl = cells[i][j];
                            if (lbl.state == 1) {
                                // playTime grows in updateClock, so matched cells blink; they are
                                // hidden while the sine is at or below -0.3.
                                lbl.visible = ArrayUtil.sin(app.playTime * 15.0F) > -0.3F;
                            }
                        }
                    }
                    break;
                }

                // Matched cells lose their layers and become empty; the pendingColumns and
                // landingRows that resolveMatches built are then used by FALL_ANIM.
                pointsPopup.stop();
                for (int i = 0; i < BOARD_ROWS; i++) {
                    for (int j = 0; j < BOARD_COLUMNS; j++) {
                        Label lbl = cells[i][j];
                        if (lbl.state == 1) {
                            lbl.setLayers(null, null, null);
                            lbl.state = 0;
                            lbl.visible = true;
                        }
                    }
                }

                updateScoreText();
                phase = PHASE_FALL_ANIM;
                break;

            case PHASE_FALL_ANIM: {
                boolean finished = true;

                for (int i = 0; i < BOARD_COLUMNS; i++) {
                    int row = landingRows[i];
                    // Pending labels target successive rows upward from the landing row; only the
                    // y coordinate is tested, because they move straight down.
                    for (int j = 0; j < pendingColumns[i].size(); j++) {
                        Label lbl1 = (Label) pendingColumns[i].elementAt(j);
                        cellPosition(cells[row][i], targetPos);
                        moveToward(lbl1, targetPos, deltaTime, CURSOR_STEP_DURATION, offset);

                        if (lbl1.y + offset.y != targetPos.y) {
                            finished = false;
                            shiftCell(offset, lbl1, null);
                        }
                        row--;
                    }
                }

                if (finished) {
                    boolean hasNewFruit = false;
                    for (int i = 0; i < BOARD_COLUMNS; i++) {
                        int row = landingRows[i];

                        // Fruit is handed down by swapping each falling label's layers into its
                        // landing cell; empty cells bubble up. Example: matches at rows 5 and 3
                        // leave rows 1 and 0 empty after this loop.
                        for (int j = 0; j < pendingColumns[i].size(); j++) {
                            Label lbl1 = (Label) pendingColumns[i].elementAt(j);
                            cellPosition(lbl1, tmpPos);
                            lbl1.setPosition(tmpPos.x, tmpPos.y);
                            Label lbl2 = cells[row][i];
                            swapContents(lbl2, lbl1);
                            row--;
                        }

                        pendingColumns[i].removeAllElements();
                        // After this, row is the lowest empty row, or -1 when the column is full,
                        // in which case the refill loop does not run.
                        landingRows[i] = row;

                        for (int j = row; j >= 0; j--) {
                            int r = ArrayUtil.random(0, fruitBag.size() - 1);
                            Layer layer = (Layer) fruitBag.elementAt(r);
                            Label lbl1 = cells[j][i];
                            lbl1.setLayers(layer, layer, null);
                            // New fruit is stacked above the board, one cell height apart: with
                            // row 1, cell 1 starts one height above the board and cell 0 two
                            // heights above.
                            lbl1.y = boardSprite.y
                                    - lbl1.height * (row - j + 1);
                            pendingColumns[i].addElement(lbl1);
                            hasNewFruit = true;
                        }
                    }

                    // Once no column has new fruit, every drop has landed, and advanceTurn
                    // re-checks the board so cascades score again without the move penalty.
                    if (!hasNewFruit) {
                        advanceTurn();
                    }
                }
            }
            break;
        }
    }

    public final void updateClock(float deltaTime) {
        if (!active)
            return;

        // playTime also drives the blink in MATCH_FADE, so it must advance while the board is
        // active.
        app.playTime += deltaTime;
        if (showFps) {
            String s = "FPS:" + clock.fps();
            graphics.drawChars(s.toCharArray(), 0, s.length(), 8, 4, 20);
        }
    }

    private void updateScoreText() {
        String s = Application.LT_TEXT("SCORE_GC", "Score:") + app.score;
        scoreText.setText(s);
    }

    private void updateMovesText() {
        // The move budget of 25 here must agree with the game-over test in advanceTurn.
        String s = Application.LT_TEXT("MOVES_LEFT", "Moves Left:") + (25 - moveCount);
        movesText.setText(s);
    }

    private void resolveMatches() {
        Vector temp = new Vector();

        // Flood fill starts from a cell's neighbours, so a cell with no matching neighbour marks
        // nothing; groups smaller than 3 are unmarked again so later cells can recount them, while
        // kept groups stay at state 1 and are skipped.
        for (int i = 0; i < BOARD_ROWS; i++) {
            for (int j = 0; j < BOARD_COLUMNS; j++) {
                Label lbl = cells[i][j];
                if (lbl.state == 0) {
                    temp.removeAllElements();
                    collectConnected(i, j, lbl.normalLayer, temp);
                    if (temp.size() < 3) {
                        for (int k = 0; k < temp.size(); k++)
                            ((Label) temp.elementAt(k)).state = 0;
                    }
                }
            }
        }

        int matchCount = 0;
        // Scans each column bottom-up: the first matched row becomes landingRows, and every
        // unmatched cell above it is queued to fall. Example: matches at rows 5 and 3 queue rows
        // 4, 2, 1 and 0.
        for (int i = 0; i < BOARD_COLUMNS; i++) {
            landingRows[i] = -1;
            for (int j = BOARD_ROWS - 1; j >= 0; j--) {
                Label lbl = cells[j][i];
                if (lbl.state == 1) {
                    ++matchCount;
                    if (landingRows[i] < 0)
                        landingRows[i] = j;
                } else if (landingRows[i] > 0) {
                    pendingColumns[i].addElement(lbl);
                }
            }
        }

        // Each matched cell scores one point; the "unmatch" sound plays only when the call comes
        // straight after a player move.
        if (matchCount > 0) {
            app.score += matchCount;
            matchTimer = 1.7F;
            phase = PHASE_MATCH_FADE;
            needsRepaint = false;
            setActive(true);
            playSound("match");
            showPointsPopup(matchCount, boardSprite.x
                            + (boardSprite.width >> 1) - ScreenUtil.scale(POPUP_OFFSET_LEFT),
                    boardSprite.y + (boardSprite.height >> 1));
        } else if (phase == PHASE_SWAP_ANIM || phase == PHASE_CURSOR_MOVE) {
            playSound("unmatch");
        }
    }

    private void collectConnected(int row, int col, Layer fruit,
                                  Vector result) {
        // Recursion goes through floodFill, which stops at the board edge, at cells already marked
        // and at other fruit; fruit is compared by layer identity.
        floodFill(row - 1, col, fruit, result);
        floodFill(row + 1, col, fruit, result);
        floodFill(row, col - 1, fruit, result);
        floodFill(row, col + 1, fruit, result);
    }

    private void floodFill(int row, int col, Layer fruit, Vector result) {
        if (!ArrayUtil.inRange(row, 0, BOARD_ROWS - 1)
                || !ArrayUtil.inRange(col, 0, BOARD_COLUMNS - 1))
            return;
        Label lbl = cells[row][col];
        if (lbl.state != 0 || lbl.normalLayer != fruit)
            return;
        // Marking before recursing is what ends the recursion, since a marked cell is never
        // entered twice.
        lbl.state = 1;
        result.addElement(lbl);
        collectConnected(row, col, fruit, result);
    }

    private void showPointsPopup(int points, int x,
                                 int y) {
        String s = points + Application.LT_TEXT("POINTS", " points");
        // The flag is false only for negative points, which the -1 turn penalty uses.
        pointsPopup.show(x, y, s, points >= 0);
    }

    private void queueSwap(Label a, Label b) {
        // Reinserts both labels next to sceneMask in the scene's sprite list before queuing them
        // as a pair.
        BlockList spriteList = gameScene.list;
        spriteList.remove(a);
        spriteList.insertAt(spriteList.indexOf(sceneMask) - 1, a);
        spriteList.remove(b);
        spriteList.insertAt(spriteList.indexOf(sceneMask) - 1, b);
        swapFrom.addElement(a);
        swapTo.addElement(b);
    }

    private void setHighlight(Label l, Label button) {
        if (button == null) {
            l.visible = false;
        } else {
            // Anchors the highlight on the first cell of the selected row or the top cell of the
            // selected column, as chosen by selectAxis.
            char ch = button.name.charAt(6);
            int idx = ch - '0';
            Label label;
            if (selectAxis == 0)
                label = cells[idx][0];
            else
                label = cells[0][idx];
            l.setPosition(label.x, label.y);
            l.visible = true;
        }
    }

    private void updateArrows(Label button) {
        int k;
        if (button == null) {
            for (k = 0; k < 4; k++) {
                this.arrows[k].visible = false;
            }

        } else {
            // All four arrows are first placed on the button, then the pair for the current axis
            // is pushed outward with a scaled 3-pixel gap: left and right of a row button, above
            // and below a column button.
            k = ScreenUtil.scale(3);
            for (int arrowIdx = 0; arrowIdx < 4; arrowIdx++) {
                this.arrows[arrowIdx].setPosition(button.x, button.y);
            }

            if (selectAxis == 0) {
                this.arrows[0].x -= k + this.arrows[0].width;
                this.arrows[1].x += button.width + k;
            } else {
                this.arrows[2].y -= k + this.arrows[2].height;
                this.arrows[3].y += button.height + k;
            }
            this.arrows[0].visible = this.arrows[1].visible = selectAxis == 0;
            this.arrows[2].visible = this.arrows[3].visible = selectAxis == 1;
        }
    }

    private void moveToward(Label l, Position dest,
                            float deltaTime, float duration, Position delta) {
        // The offset is only computed here; the callers apply it with shiftCell, and the label's
        // current position is left unchanged.
        int x = stepTowards(dest.x - l.x, deltaTime, duration);
        int y = stepTowards(dest.y - l.y, deltaTime, duration);
        delta.set(x, y);

    }

    private static int stepTowards(int deltaValue, float deltaTime,
                                   float duration) {
        // Truncates the proportional step toward zero: delta 40, dt 0.016, duration 0.1 gives 6. A
        // step that rounds to 0 becomes ±1 so motion never stalls, and an overshoot (dt longer
        // than duration) is clamped to the exact remaining distance.
        int step = (int) (deltaValue * deltaTime / duration);
        if (deltaValue != 0 && step == 0)
            step = ArrayUtil.sign(deltaValue);
        else if (ArrayUtil.abs(step) > ArrayUtil.abs(deltaValue))
            step = deltaValue;
        return step;
    }

    private void cellPosition(Label cell,
                              Position out) {
        // Unpacks the tag set in loadLevel and returns the label's home cell position, not its
        // current position.
        int packed = (Integer) cell.tag;
        tmpCell.x = packed >> 16;
        tmpCell.y = packed & 0xffff;
        gridToScreen(tmpCell.x, tmpCell.y, out);
    }

    private void gridToScreen(int row, int col,
                              Position out) {
        int bx = boardSprite.x;
        int ty = boardSprite.y;
        int cellSize = boardSprite.width / BOARD_COLUMNS;
        // Example: board at (16, 40), 320 wide, so 40-pixel cells; row 2, column 3 maps to (136,
        // 120).
        out.set(bx + cellSize * col, ty + cellSize * row);
    }

    private static void shiftCell(Position dir, Label primary,
                                  Label partner) {
        primary.x += dir.x;
        primary.y += dir.y;
        if (partner != null) {
            // The partner moves by the same amount in the opposite direction, which is what lets
            // two swapping lines cross.
            partner.x -= dir.x;
            partner.y -= dir.y;
        }
    }

    private static void swapContents(Label first, Label second) {
        Layer a1 = first.normalLayer;
        Layer a2 = first.altLayer;
        Layer a3 = first.overlay;
        // All three layers are exchanged, while positions and tags stay with the labels.
        first.setLayers(second.normalLayer, second.altLayer, second.overlay);
        second.setLayers(a1, a2, a3);
    }

    private void advanceTurn() {
        // Matches are resolved first, so a move that made a match goes to MATCH_FADE with no
        // penalty; a move with no match costs one point and goes to TURN_DELAY.
        resolveMatches();
        if (phase == PHASE_CURSOR_MOVE || phase == PHASE_SWAP_ANIM) {
            app.score--;
            turnDelayTimer = TURN_DELAY_DURATION;
            phase = PHASE_TURN_DELAY;
            needsRepaint = false;
            setActive(true);
            showPointsPopup(-1, boardSprite.x + (boardSprite.width >> 1)
                            - ScreenUtil.scale(POPUP_OFFSET_LEFT),
                    boardSprite.y + (boardSprite.height >> 1));
        } else if (phase != PHASE_MATCH_FADE) {
            phase = PHASE_IDLE;
            needsRepaint = true;
            checkResources();
            // The checks run in order: the trial limit first, then the 25-move limit, then a score
            // at or below zero; only the first true one shows a message.
            if (app.reachedMaxActionCount()) {
                showMessage(Application.LT_TEXT("TRIAL_OVER", "Trial Expired. Thank You."),
                        "TRIAL_OVER", 0);
            } else if (moveCount == 25) {
                showMessage(
                        Application.LT_TEXT("NO_MOVES",
                                "No more moves left. Game over!"),
                        "GAME_OVER_WON", 0);
            } else if (app.score <= 0) {
                playSound("lose");
                showMessage(Application.LT_TEXT("GAME_OVER_LOST",
                        "Oh no, you lost!"), "GAME_OVER_LOST", 0);
            }
        }
    }

    public final void onSpriteChanged(Label l, Object target, boolean useBuffer, int x,
                                      int y, float fpsBase, boolean resetAnim) {
        // Paints the label as usual; during a slide the leading cell also gets a second, clipped
        // copy drawn at the opposite board edge.
        l.paint(target, useBuffer, x, y, fpsBase, resetAnim);
        Bitmap b = (Bitmap) target;
        if (phase == PHASE_CURSOR_MOVE && l == swapFrom.elementAt(0)) {
            // An empty leading cell has no bitmap to wrap.
            if (l.normalLayer == null) {
                return;
            }
            // Positions include each sprite's clip offset; clip values passed to the bitmap are
            // converted to fixed point with ScreenUtil.toFixed.
            int boardX = boardSprite.clip.left + boardSprite.x;
            int boardY = boardSprite.clip.top + boardSprite.y;
            int spriteX = l.clip.left + l.x;
            int spriteY = l.clip.top + l.y;
            int boardWidth = boardSprite.width;
            int boardHeight = boardSprite.height;
            int cellWidth = l.width;
            int cellHeight = l.height;
            int backOffsetX = spriteX;
            int backOffsetY = spriteY;
            int spriteWidth = cellWidth;
            int spriteHeight = cellHeight;
            int backClipLeft = 0;
            int backClipTop = 0;
            int backClipRight = ScreenUtil.toFixed(cellWidth);
            int backClipBottom = ScreenUtil.toFixed(cellHeight);
            // the leading sprite wraps around to the opposite board edge
            switch (swipeDirection) {
                case DIR_LEFT:
                    // The part left of the board is drawn from the right edge inward: board x 16
                    // and sprite x 6 give a 10-pixel slice of the bitmap's left end at x 326.
                    backOffsetX = spriteX + boardWidth;
                    backClipRight = ScreenUtil.toFixed(spriteWidth = boardX - spriteX);
                    break;

                case DIR_RIGHT:
                    backOffsetX = boardX;
                    // The overflow past the right edge is the slice width: cell 40, sprite x 306
                    // and board right 336 give 10, taken from the bitmap's right end and drawn at
                    // the board's left edge.
                    spriteWidth = cellWidth
                            + (spriteX - (boardX + boardWidth));
                    backClipLeft = ScreenUtil.toFixed(cellWidth - spriteWidth);
                    backClipRight = ScreenUtil.toFixed(spriteWidth);
                    break;

                case DIR_UP:
                    backOffsetY = spriteY + boardHeight;
                    backClipBottom = ScreenUtil.toFixed(spriteHeight = boardY - spriteY);
                    break;

                default:
                    backOffsetY = boardY;
                    spriteHeight = cellHeight
                            + (spriteY - (boardY + boardHeight));
                    backClipTop = ScreenUtil.toFixed(cellHeight - spriteHeight);
                    backClipBottom = ScreenUtil.toFixed(spriteHeight);
                    break;
            }

            Bitmap source = l.normalLayer.bitmap;
            // Draws unscaled when the slice matches the bitmap's size; otherwise uses the scaled
            // draw, sized to the slice and with the same clip values.
            if (spriteWidth == source.width && spriteHeight == source.height) {
                source.draw(b, backOffsetX, backOffsetY, backClipLeft, backClipTop,
                        backClipRight, backClipBottom);
            } else {
                source.drawScaled(b, backOffsetX, backOffsetY, spriteWidth, spriteHeight,
                        backClipLeft, backClipTop, backClipRight,
                        backClipBottom);
            }
        }
    }
}
