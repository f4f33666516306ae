/*
 * Models one cell of the game board and draws it from a shared sprite sheet. The rolling
 * constructor picks a random type from the colour count set by setDifficulty, avoiding the type
 * rolled just before and the types of the given neighbours; the one-argument constructor sets a
 * type directly. Board position, cell size and sheet row come from static state set by setLayout.
 * A single static timer, started with setTimer and stepped by animationDone, drives blinking for
 * every gem at once.
 */
import javax.microedition.lcdui.Graphics;

public class Gem {
    /**
     * Pixel offset of the board on screen; draw adds it to every cell position.
     */
    private static int originX;
    private static int originY;
    private static int cellSize;
    private static int animFrame;
    /**
     * Vertical offset in the sprite sheet of the first row of gems for the current cell size.
     */
    private static int animOffset;
    /**
     * Colours read through getColor; the array length caps colorCount.
     */
    private static final int[] palette = new int[]{0xFFFFFF, 0x000000, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF, 0xFF7F3F};
    /**
     * Types are rolled from 2 to colorCount - 1, so the default 6 gives four ordinary types.
     */
    private static int colorCount = 6;
    /**
     * Type of the most recently rolled gem, shared by all instances; the next roll must differ
     * from it.
     */
    private static int lastType = 0;
    /**
     * Shared blink timer; at -1, animationDone reports done on its first call.
     */
    private static int timer = -1;
    private int type;
    private int matchCount;
    private boolean marked;
    private boolean blinking;

    /**
     * A null neighbour never blocks a type.
     */
    public Gem(Gem leftNeighbor, Gem rightNeighbor, Gem below, boolean allowSpecial) {
        int leftType = -1;
        int rightType = -1;
        int belowType = -1;
        int leftCount = 0;
        int rightCount = 0;
        int belowCount = 0;
        if (leftNeighbor != null) {
            leftType = leftNeighbor.type;
            leftCount = leftNeighbor.matchCount;
        }
        if (rightNeighbor != null) {
            rightType = rightNeighbor.type;
            rightCount = rightNeighbor.matchCount;
        }
        if (below != null) {
            belowType = below.type;
            belowCount = below.matchCount;
        }
        // Re-roll until the type differs from the previous roll and from every neighbour
        while (true) {
            int matches = 0;
            int neighbourMatches = 0;
            boolean hitLeft = false;
            boolean hitRight = false;
            boolean hitBelow = false;
            while (true) {
                this.type = -1;
                // A roll below 10 out of 0 to 255 gives a type 1 gem when allowed, about 4% of
                // rolls; otherwise, for example, roll 37 with colorCount 6 gives 2 + 37 % 4 = 3.
                int roll = GameUtil.nextRandom() & 0xFF;
                if (allowSpecial && roll < 10) {
                    this.type = 1;
                } else {
                    this.type = 2 + roll % (colorCount - 2);
                }
                // Two gems built one after another by this constructor therefore never share a
                // type.
                if (this.type != lastType) {
                    break;
                }
            }
            lastType = this.type;
            if (this.type == leftType) {
                matches++;
                neighbourMatches = leftCount;
                hitLeft = true;
            }
            if (this.type == rightType) {
                matches++;
                neighbourMatches = rightCount;
                hitRight = true;
            }
            if (this.type == belowType) {
                matches++;
                neighbourMatches = belowCount;
                hitBelow = true;
            }
            // The roll is kept only when no neighbour has the same type; otherwise the whole roll
            // repeats.
            if (matches <= 0 && neighbourMatches <= 0) {
                this.matchCount = matches;
                if (hitLeft) {
                    leftNeighbor.addMatch(1);
                }
                if (hitRight) {
                    rightNeighbor.addMatch(1);
                }
                if (hitBelow) {
                    below.addMatch(1);
                }
                this.blinking = false;
                return;
            }
        }
    }

    /**
     * Sets the type without neighbour checks and without touching lastType.
     */
    public Gem(int type) {
        this.type = type;
        this.blinking = false;
    }

    /**
     * Builds a gem of type 1, the type isSpecial tests for.
     */
    public static Gem newBlank() {
        return new Gem(1);
    }

    public static void setDifficulty(int difficulty) {
        // Adds one colour per 20 difficulty points, at most three: difficulty 40 gives 8, and 60
        // or more gives 9, the palette length.
        colorCount = Math.min(palette.length, 6 + Math.min(difficulty / 20, 3));
    }

    public static int getColor(int index) {
        return palette[index];
    }

    public static void setLayout(int originX, int originY, int cellSize) {
        Gem.originX = originX;
        Gem.originY = originY;
        Gem.cellSize = cellSize;
        // Cell size 11 uses sheet row offset 0, 15 uses 22, and any other size uses 52.
        if (cellSize == 11) {
            animFrame = 0;
            animOffset = 0;
            return;
        }
        if (cellSize == 15) {
            animFrame = 0;
            animOffset = 22;
            return;
        }
        animFrame = 0;
        animOffset = 52;
    }

    public static int getOriginX() {
        return originX;
    }

    public static int getOriginY() {
        return originY;
    }

    public final boolean isEmpty() {
        return this.type == 0;
    }

    public final boolean isSpecial() {
        return this.type == 1;
    }

    public final int getType() {
        return this.type;
    }

    private void addMatch(int amount) {
        this.matchCount++;
    }

    public final void mark() {
        this.marked = true;
    }

    public final boolean isMarked() {
        return this.marked;
    }

    public final void unmark() {
        this.marked = false;
    }

    public static void setTimer(int duration) {
        timer = duration;
    }

    /**
     * Call once per frame; a slow frame counts as three ticks.
     */
    public static boolean animationDone() {
        if (GameCanvas.slowFrame) {
            timer -= 3;
        } else {
            timer--;
        }
        return timer < 0;
    }

    public final void startBlinking() {
        this.blinking = true;
    }

    public final boolean isBlinking() {
        return this.blinking;
    }

    public final boolean isVisible() {
        // A blinking gem shows only on odd timer values, so it flashes every other tick; once the
        // timer is negative, Java's remainder is never 1 and the gem stays hidden.
        return !this.blinking || timer % 2 == 1;
    }

    /**
     * Draws the top-left 11 by 11 cell of the sheet at the given screen point, saving and
     * restoring the previous clip.
     */
    public static void drawSelection(Graphics graphics, int x, int y) {
        GameUtil.saveClip(graphics);
        graphics.clipRect(x, y, 11, 11);
        graphics.drawImage(PearlLagoon2.pearlsImage, x, y, Graphics.TOP | Graphics.LEFT);
        GameUtil.restoreClip(graphics);
    }

    public void draw(Graphics graphics, int x, int y) {
        if (this.isVisible()) {
            int col;
            int row;
            // The sprite sheet holds four gem types per row
            if (this.type - 1 < 4) {
                // Example: type 3 at cell size 15 reads column 30, row 22; type 6 at size 11 reads
                // column 11 of the second row, row 11.
                col = (this.type - 1) * cellSize;
                row = animOffset;
            } else {
                col = (this.type - 1 - 4) * cellSize;
                row = animOffset + cellSize;
            }
            // Clips to the target cell and shifts the sheet so only the chosen cell shows, then
            // resets the clip through GameUtil.
            graphics.clipRect(x + originX, y + originY, cellSize, cellSize);
            graphics.drawImage(PearlLagoon2.pearlsImage, x + originX - col, y + originY - row, Graphics.TOP | Graphics.LEFT);
            GameUtil.restoreClip(graphics);
        }
    }
}
