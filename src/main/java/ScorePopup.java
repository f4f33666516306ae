import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A class for displaying the text effects for the score when
 * a group of gems disappear. Also displays the combo.
 */
public final class ScorePopup {
	/**
	 * Gems of the scored group. Element 0 sets colour and multiplier, so start and isSpecial need
	 * at least one gem.
	 */
	private Vector items = new Vector(11, 11);
        // The color of the text.
    private int color;
        // The score multiplier of the first gem's type.
    private int multiplier;
        // The score obtained from the group of gems.
    private int value;
    /*  The position of the text, and change of the text per call of the
        <code>drawStep</code> method.  */
    private int x, y, dx, dy;
        // As long as this is non-negative, data is still being cycled for the
        // score text, and the number still fading.
    private int life = -1;
        // Any combo that was included by the score.
    private int combo;

	public final void add(Gem g){
		items.addElement(g);
	}

	public final Gem get(int index) {
		return (Gem)(items.elementAt(index));
	}

	public final boolean isSpecial() {
		Gem g = (Gem) items.elementAt(0);
		return g.isSpecial();
	}
	public final int size() {
		return items.size();
	}
	public final void clear() {
		items.removeAllElements();
	}

    /**
     *  Set the base score value that will be displayed.
     *  @param  value   The base score value.
     */
    public final void setValue( int value) {
        this.value = value;
		// Number of steps the score stays on screen.
        this.life = 40;
    }

    /**
     *  Set the combo count associated with this score.
     *  @param  combo   The combo count; shown only when above 1.
     */
    public final void setCombo( int combo) {
        this.combo = combo;
    }

    /**
     *  Set the position of the popup score.
     *  @param  x   The x position to draw the score at.
     *  @param  y   The y position to draw the score at.
     *  @param  slant   Whether the score drifts with the smaller step
     *                  when it floats upward.
     */
    public final void start( int x, int y, boolean slant) {
        this.x = x;
        this.y = y;
        if( slant)
        {
            this.dx = GameUtil.nextRandom() % 3;
            this.dy = -1;
        }
        else
        {
            this.dx = GameUtil.nextRandom() % 4;
            this.dy = -2;
        }

        Gem g = (Gem)(items.elementAt( 0));
        int type = g.getType();
        color = Gem.getColor( type);
        // Types above 6 multiply by type - 5, so type 8 scores triple.
        if( type > 6) multiplier = 1 + (type - 6);
        else multiplier = 1;
    }

    /**
     *  Get the multiplier associated with the popup.
     *  @return The multiplier; 1 if the popup was not special.
     */
    public final int getMultiplier() {
        return multiplier;
    }
    public final boolean drawStep( Graphics g) {
		if (life >= 0){
			// Fade out the number.
            g.setColor(color);
			// Brightness falls from full at life 40 to half at life 0, so a red of 200 ends at
			// 100.
			g.setColor( g.getRedComponent()*(life + 40)/80,
                    g.getGreenComponent()*(life + 40)/80,
                    g.getBlueComponent()*(life + 40)/80);
			GameUtil.drawShadowText( g, String.valueOf(value), x, y, Graphics.TOP|Graphics.LEFT, (color&0x5f5f5f));

			if( combo > 1)
			{
				// The combo hides once life drops below 20, or below 35 on slow frames. Setting
				// combo to 0 keeps it hidden.
				if( (GameCanvas.slowFrame && life < 35) || (life < 20))
					combo = 0;
				else
				{
					// Draw the combo text.
					if( GameCanvas.slowFrame)
					{
						g.setColor( 0xffffff);
						// Subtracting dx times the elapsed steps cancels the score's sideways
						// drift. The combo therefore stays at its start x and rises at three
						// quarters of the score's pace.
						GameUtil.drawShadowText( g, "Combo x" + combo,  x - dx*(40 - life), y - 10 -  dy*((40 - life)>>2), Graphics.TOP|Graphics.LEFT, 0);
					}
					else
					{
						// The grey level goes from 255 at life 40 down to 191 at life 0.
						g.setGrayScale( (life<<6)/40 + 191);
						GameUtil.drawOutlinedText( g, "Combo x" + combo,  x - dx*(40 - life), y - 10 -  dy*((40 - life)>>2), Graphics.TOP|Graphics.LEFT, 0);
					}
				}				
			}				
			// Allow the text to animate.
			if( GameCanvas.slowFrame)
			{
				// Slow frames take double steps, so the popup lasts half as many frames.
				life -= 2;
				x += dx<<1;
				y += dy<<1;
			}
			else
			{
				--life;
				x += dx;
				y += dy;
			}            
        }
        // Return whether the drawing was complete.
		return life < 0;
    }

}
