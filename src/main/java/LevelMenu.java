/*
 * Lays out and draws a scrolling list of up to 100 levels with each level's best score, time and
 * medal, and moves a selection in response to keys. The constructor measures text with
 * PearlLagoon2's font widths to choose a full or compact layout, a title, the column x positions
 * and the number of visible rows. show draws the backdrop and enables back and select, paint draws
 * the rows around the selection, handleKey moves or picks the selection, and hide disables input
 * again. needsRedraw links show and paint: the title and clip rectangle are drawn and set only on
 * the first paint after each show.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 *  A reusable menu within the game to choose which level to play at
 *  and to view choices and scores.
 */
public final class LevelMenu {

    private GameCanvas canvas;
    private int width;
    private int height;
    /**
     * Width of the widest digit, used as the unit for the column offsets.
     */
    private int digitWidth;

    /**
     * Static, so every constructor call rewrites the title shared by all instances.
     */
    private static String title;
    private int originX;
    private int originY;
    private int menuWidth;
    private int menuHeight;

    /**
     * Number of level rows drawn at once, at most 10.
     */
    private int visibleRows;
    private int rowHeight;
    /**
     * Vertical space between the title row and the first level row.
     */
    private int gap;

    /**
     * True when the title fits in the big font; otherwise paint uses the small font.
     */
    private boolean titleFits;
    /**
     * Compact layout uses "Lv." labels, narrower columns and the full canvas width.
     */
    private boolean compact;

    private int itemHeight;
    private int dotSize;

    /**
     * numberX is the left edge of the label. valueX is the right edge of the score and the left
     * edge of the separator. newX is the left edge of "NEW" or "(Locked)". scoreX is the right
     * edge of the time, and dotX is the left edge of the medal.
     */
    private int numberX;
    private int valueX;
    private int newX;
    private int scoreX;
    private int dotX;

    private boolean visible;

    /**
     * When true, text is drawn with drawString rather than outlined, and unselected rows are
     * black.
     */
    private boolean plain;

    private boolean needsRedraw;

    private int selected;

    /**
     * Key handled on the previous call, used to ignore a key that is still reported.
     */
    private int lastKey;

    /**
     * Indexed by medal - 1, so medals 1 to 3 pick the first, second and third color.
     */
    private static final int[] MEDAL_COLORS = { 0x8c702c, 0xc0c0c0, 0xebc721 };

    /**
     *  Create a level menu instance.
     *  @param  canvas  A reference to the loaded GameCanvas instance.
     *  @param  rowHeight   The height (and spacing) of the menu rows, and
     *                      used to calculate size of components.
     *  @param  digitWidth  The width of the widest digit, the unit of the
     *                      column offsets.
     *  @param  initial The initially selected item. Set to -1 to reset.
     */
    public LevelMenu( GameCanvas canvas, int rowHeight, int digitWidth, int initial) {
        this.canvas = canvas;
        this.digitWidth = digitWidth;

        this.width = canvas.canvasWidth();
        this.height = canvas.canvasHeight();

        // Full row width: the widest label text, 17 digit widths and the medal dot (six tenths of
        // a row), plus 1 pixel.
        int longRow = PearlLagoon2.smallFontWidth("Level  - \'\"") + 17*digitWidth +
                rowHeight*6/10 + 1;
        int shortRow = PearlLagoon2.smallFontWidth("Level  (Locked)") + 2*digitWidth;
        int w = Math.max( longRow, shortRow);
        // When the full row does not fit the canvas, the compact measurements with "Lv." and 14
        // digits are used instead, padded by 4.
        if( w >= width)
        {
                compact = true;

                longRow = PearlLagoon2.smallFontWidth("Lv. \'\"") + 14*digitWidth +
                        rowHeight*6/10 + 1;
                shortRow = PearlLagoon2.smallFontWidth("Lv. (Locked)") + 2*digitWidth;
                w = Math.max( longRow, shortRow);
                w += 4;
        }
        else compact = false;

        title = "- Select a Challenge -";
        int titleWidth = PearlLagoon2.bigFontWidth( title) + 2*digitWidth;
        // Title fallback: big font plus two digits of margin, then the same text in the small
        // font, then the shorter "Challenges". titleFits stays false in both fallbacks.
        if( titleWidth >= width)
        {
                titleFits = false;
                titleWidth = PearlLagoon2.smallFontWidth( title) + 4;
                if( titleWidth >= width)
                {
                        title = "Challenges";
                        titleWidth = PearlLagoon2.smallFontWidth( title) + 4;
                }
        }
        else titleFits = true;

        menuWidth = Math.max( titleWidth, w);
        // The compact layout always spans the whole canvas from x 0; otherwise the menu is
        // centered.
        if( menuWidth >= width || compact)
        {
                menuWidth = width;
                originX = 0;
        }
        else originX = (width - menuWidth)/2;

        if( compact)
        {
                // Rows narrower than the menu are centered inside it.
                if( w >= width)
                    numberX = originX + 2;
                else numberX = originX + 2 + (menuWidth - w)/2;
                valueX = numberX + PearlLagoon2.smallFontWidth("Lv.") + 10*digitWidth;
                scoreX = valueX + PearlLagoon2.smallFontWidth(" \'\"") + 4*digitWidth;
                dotX = scoreX + 1;
        }
        else
        {
                numberX = originX + digitWidth;
                if( w >= titleWidth)
                    numberX = originX + digitWidth + (menuWidth - w)/2;
                valueX = numberX + PearlLagoon2.smallFontWidth("Level ") + 10*digitWidth;
                scoreX = valueX + PearlLagoon2.smallFontWidth(" - \'\"") + 4*digitWidth;
                dotX = scoreX + digitWidth;
        }

        // "NEW" and "(Locked)" start 7 digit widths left of valueX, where the score would
        // otherwise end.
        newX = valueX - 7*digitWidth;

        this.rowHeight = rowHeight;

        gap = rowHeight;
        // Rows are what remains after two title-offset rows and the gap, minus one. Example:
        // height 320, rowHeight 20 gives (320-40-20)/20-1 = 12, capped to 10. Example: height 160
        // gives 4, below 6, so the title offset becomes 2 and the gap 20/3 = 6, and the rows are
        // (160-4-6)/20-1 = 6.
        visibleRows = (height - 2*this.rowHeight - gap) / rowHeight - 1;
        if( visibleRows > 10) visibleRows = 10;
        else if( visibleRows < 6)
        {
                this.rowHeight = 2;
                gap = rowHeight/3;

                visibleRows = (height - 2*this.rowHeight - gap) / rowHeight
                        - 1;
        }

        // With the 320-pixel example, the menu is 11*20+40+20 = 280 high and originY is
        // (320-280)>>1 = 20. After the small-screen branch, this.rowHeight is 2 while itemHeight
        // still uses the parameter.
        menuHeight = (visibleRows + 1)*rowHeight + 2*this.rowHeight + gap;
        originY = (height - menuHeight) >> 1;

        itemHeight = rowHeight;
        dotSize = itemHeight*6/10;

        // Only -1 is mapped to 0; any other value is taken as given.
        if( initial == -1) selected = 0;
        else selected = initial;
    }

    /**
     *  Show the level menu onscreen.
     *  @param  plain   Show the level menu without the overlay background.
     */
    public final void show( boolean plain) {
        this.plain = plain;

        // Draws the background and the menu panel before the menu becomes visible.
        PearlLagoon2.drawBackground();
        PearlLagoon2.drawScene( originX, originY, menuWidth, menuHeight, 0);

        // Set visible status.
        visible = true;
        // Set redraw status.
        needsRedraw = true;

        // Clears the canvas's stored key before back and select are enabled.
        canvas.clearKey();
        canvas.setBackEnabled( true);
        canvas.setSelectEnabled( true);

        GameUtil.resetHintTimer();
    }

    /**
     *  Hide the level menu immediately.
     */
    public final void hide() {
        visible = false;

        canvas.setBackEnabled( false);
        canvas.setSelectEnabled( false);
    }

    /**
     *  Get the visible status of the level menu.
     *  @return True if the menu should be reponding to inputs.
     */
    public final boolean isVisible() {
        return visible;
    }

    /**
     *  Get the selected level in the level menu.
     *  @return The index of the selected level.
     */
    public final int getSelected() {
        return selected;
    }

    /**
     *  Respond to a player key press.
     *  @param  lastLevel   The index of the last available level.
     *  @param  key The key code.
     *  @param  repeat  Whether the key repeats when held down.
     *  @return The chosen level, or -1 when none was chosen.
     */
    public final int handleKey( int lastLevel, int key, boolean repeat)
    {
        int goTo = -1;

        // A select press stored on the canvas takes priority and is consumed here, even if a
        // direction key is passed in the same call.
        if (GameCanvas.selectPressed)
        {
            // A pending select press picks the current level.
            GameCanvas.selectPressed = false;
            goTo = selected;
        }
        else if( key == lastKey)
        {
                // A held key counts again on the next call.
                if( repeat) lastKey = 0;
        }
        else
        {
                // New key: it is remembered, and UP and DOWN keep the selection within 0 to
                // lastLevel. FIRE returns the selection; any other key only updates lastKey.
                lastKey = key;
                switch( key)
                {
                case Canvas.UP:
                    if (selected > 0) selected--;
                    break;
                case Canvas.DOWN:
                    if (selected < lastLevel) selected++;
                    break;
                case Canvas.FIRE:
                    goTo = selected;
                    break;
                }
        }

        return goTo;
    }
    /**
     *  Draw the level menu.
     *  @param  unlocked    The index of the highest unlocked level.
     *  @param  bestScores  The best score, time and medal of each level
     *  @param  g   The graphics object to draw with.
     */
    public final void paint( int unlocked, int[][] bestScores, Graphics g)
    {
        // A hidden menu draws nothing.
        if( !visible) return;

        g.setColor( 0xffffff);

        int titleY = originY + rowHeight;
        // Set true by show, so the title is drawn and the clip is set to the list area below it
        // only once per show.
        if( needsRedraw)
        {
            if( titleFits) PearlLagoon2.useBigFont( g);
            else PearlLagoon2.useSmallFont( g);

            GameUtil.drawOutlinedText(g, title, width>>1, titleY,
                    Graphics.TOP|Graphics.HCENTER, 0);

            PearlLagoon2.setClipRect( originX, titleY + itemHeight + gap, menuWidth,
                    menuHeight - itemHeight - gap);
            needsRedraw = false;
        }

        PearlLagoon2.useSmallFont( g);

        int itemTopY = titleY + itemHeight + gap;
        int beginIndex = 0;
        // The window starts at 0 until the selection reaches the middle row, then keeps the
        // selection centered, shifted so it never passes index 99. Example: 10 rows with selected
        // 97 gives begin 92, over 2, and rows 90 to 99.
        int midPoint = visibleRows>>1;
        if( midPoint > selected) beginIndex = 0;
        else
        {
            beginIndex = 0 + selected - (visibleRows>>1);
            if( beginIndex + visibleRows >= 100)
            {
                int over = (beginIndex + visibleRows) - 100;
                beginIndex -= over;
                if( beginIndex < 0) beginIndex = 0;
            }
        }

        for( int i = 0; i < visibleRows; ++i)
        {
            int index = i + beginIndex;
            if( index >= 100) break;

            // Each entry holds three ints: high score, best time and medal.
            int[] data = bestScores[index];
            int highScore = data[0], bestTime = data[1], medal = data[2];
            int mainColor, shadowColor;
            if( index == selected)
            {
                // Draw the selected item text.
                mainColor = 0xffffff;
                // The selected row's shadow takes the next gradient step on every paint, so its
                // outline color changes over time.
                shadowColor = GameUtil.nextStep( MainMenu.gradient);
            }
            else
            {
                if( plain) mainColor = 0;
                else mainColor = 0xa0e0ff;
                shadowColor = 0x60a0;
            }

            g.setColor( mainColor);

            String label;
            if( compact) label = "Lv.";
            else label = "Level ";

            if( plain)
            {
                    g.drawString( label + (index + 1), numberX, itemTopY,
                            Graphics.TOP|Graphics.LEFT);
            }
            else
            {
                GameUtil.drawOutlinedText( g, label + (index + 1), numberX, itemTopY,
                                Graphics.TOP|Graphics.LEFT, shadowColor);
            }

            // Levels up to and including unlocked show "NEW" when the score is 0, or the score and
            // time otherwise; higher levels show "(Locked)".
            if( index <= unlocked)
            {
                    if( highScore == 0)
                    {
                            if( plain)
                            {
                                    g.drawString( " NEW", newX, itemTopY,
                                            Graphics.TOP|Graphics.LEFT);
                            }
                            else
                            {
                                    GameUtil.drawOutlinedText( g, " NEW",
                                            newX, itemTopY, Graphics.TOP|Graphics.LEFT,
                                            shadowColor);
                            }
                    }
                    else
                    {
                            if( plain)
                            {
                                    // The score is right-aligned to end at valueX, the separator
                                    // starts at valueX, and the time is right-aligned to end at
                                    // scoreX.
                                    g.drawString( String.valueOf( highScore),
                                            valueX, itemTopY, Graphics.TOP|Graphics.RIGHT);
                            }
                    else
                    {
                                    GameUtil.drawOutlinedText( g,
                                            String.valueOf( highScore), valueX,
                                            itemTopY, Graphics.TOP|Graphics.RIGHT,
                                            shadowColor);
                            }

                            String sep;
                            if( compact) sep = " ";
                            else sep = " - ";

                            if( plain)
                            {
                                    g.drawString( sep, valueX, itemTopY,
                                            Graphics.TOP|Graphics.LEFT);
                                    g.drawString( GameUtil.formatTime( bestTime),
                                            scoreX, itemTopY, Graphics.TOP|Graphics.RIGHT);
                            }
                            else
                            {
                                    GameUtil.drawOutlinedText( g, sep, valueX, itemTopY,
                                            Graphics.TOP|Graphics.LEFT, shadowColor);
                                    GameUtil.drawOutlinedText( g, GameUtil.formatTime( bestTime),
                                            scoreX, itemTopY, Graphics.TOP|Graphics.RIGHT,
                                            shadowColor);
                            }
                    }
            }
        else
        {
            if( plain)
                    g.drawString( " (Locked)", newX, itemTopY,
                            Graphics.TOP|Graphics.LEFT);
            else
            {
                GameUtil.drawOutlinedText( g, " (Locked)", newX, itemTopY,
                            Graphics.TOP|Graphics.LEFT, shadowColor);
            }
        }

        // Medal icon, may not show
            if( medal <= 0 || (width - scoreX) <= 1 + dotSize)
                {
                    itemTopY += itemHeight;
                    continue;
            }

        // The dot is six tenths of a row tall and starts two tenths down, which leaves equal
        // margins above and below.
        int dotTopY = itemTopY + (itemHeight<<1)/10;
            if( !plain)
            {
                g.setColor( 0);

                // A black disc one pixel lower sits under the colored disc one pixel to the right,
                // giving a shadow outside plain mode.
                g.fillArc( dotX, dotTopY + 1, dotSize, dotSize, 0, 360);
            }
            g.setColor( MEDAL_COLORS[medal - 1]);
             g.fillArc( dotX + 1, dotTopY, dotSize, dotSize, 0, 360);

            itemTopY += itemHeight;
        }

        // The hint is centered under the bottom of the menu.
        int hintY = originY + menuHeight;
        GameUtil.drawHint( g, originX + (menuWidth>>1), hintY, width, height);
    }

}
