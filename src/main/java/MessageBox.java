import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessageBox
{ //screen dimensions
	private int screenH, screenW, charH, charW, titleOffset;
	private int firstLineGap;

	/** Various text properties. */
	private int lineCount, lineHeight, blankHeight;
	private String[] lines;

	/** Title to display. */
	private String title;

	/** Whether the title uses the small or big font. */
	private boolean titleBig;

	/** Box coordinates. */
	private int left, top, boxWidth, boxHeight;

	/** Our game reference. */
	private GameCanvas screen;
	private PearlLagoon2 board;

	/** Various flags. */
	private boolean visible, centered, dirty, pausesGame;

	/** Creates a message box. */
	public MessageBox( GameCanvas screen, PearlLagoon2 board, int h, int w ) {
		this.screen = screen;
		this.board = board;

		// get canvas dimensions
		charH = h;
		charW = w;
		screenH = screen.canvasHeight();
		screenW = screen.canvasWidth();
	}

	/** Shows a message box with the given text. */
	public final void show( String title, String[] lines, boolean centered, boolean pausesGame ) {
		if ( title != null ) {
			this.title = new StringBuffer( "- " ).append( title ).append( " -" ).toString();
		} else
			this.title = null;
		this.lines = lines;
		visible = true;
		this.pausesGame = pausesGame;
		// While a pausing box is open, the pause command is disabled.
		if ( pausesGame )
			screen.setPauseEnabled( false );
		this.centered = centered;

		// reset hint timer
		GameUtil.resetHintTimer();
		screen.clearKey();

		// compute title width, and see if we need to use the small font
		if ( this.title != null ) {
			boxWidth = PearlLagoon2.bigFontWidth( this.title );
			// The big font is used for the title unless it would reach the full screen width.
			if ( boxWidth >= screenW ) {
				boxWidth = PearlLagoon2.smallFontWidth( this.title );
				titleBig = false;
			} else
				titleBig = true;
		} else
			boxWidth = 0;

		// compute width based on number of lines and longest string
		lineCount = 0;
		for ( int i = 0 ; i < this.lines.length ; i++ ) {
			// Blank lines are matched by reference to the "" literal. lineCount ends just after
			// the last non-blank line, so trailing blanks are dropped.
			if ( this.lines[ i ] == null || this.lines[ i ] == "" )
				continue;

			// set highest line as last line
			lineCount = i + 1;

			if ( centered )
				boxWidth = Math.max( boxWidth, PearlLagoon2.smallFontWidth( this.lines[ i ] ) );
			else
				boxWidth = Math.max( boxWidth, this.lines[ i ].length() * charW );
		}

		// get number of blank lines
		int count = 0;
		for ( int i = 0 ; i < lineCount ; i++ )
			if ( this.lines[ i ] != null && this.lines[ i ] == "" )
				count++;

		// leave some space before and after the longest line
		boxWidth += Math.max( 4, ( screenW - boxWidth ) / 3 );
		boxWidth = Math.min( boxWidth, screenW );

		// get box height
		boxHeight = charH * ( lineCount + 4 );

		// account for line spacing and blank lines
		if ( boxHeight > screenH ) {
			// reduce by one and a half lines
			boxHeight -= ( 3 * charH >> 1 ) - 4;
			titleOffset = 2;

			// see if we need to fit it to screen bounds
			if ( boxHeight > screenH ) {
				boxHeight = screenH;
				// Heights are counted in half lines, with each blank line worth half a line.
				// screenH 160, lineCount 10 and 2 blanks give 312 / 20 = 15, with blanks 7.
				lineHeight = ( ( screenH - 4 ) << 1 )
						/ ( ( ( lineCount << 1 ) + 1 + 1 ) - count );
				blankHeight = lineHeight >> 1;
				firstLineGap = lineHeight / 3;
			} else {
				lineHeight = charH;
				blankHeight = lineHeight;
				firstLineGap = charH >> 1;
			}
		} else {
			lineHeight = charH;
			blankHeight = lineHeight;
			titleOffset = charH;
			firstLineGap = charH;
		}

		// center box and draw it at the center of the screen
		left = ( screenW - boxWidth ) >> 1;
		top = ( screenH - boxHeight ) >> 1;

		PearlLagoon2.drawBackground();

		if ( board.isChallengeMode() )
			PearlLagoon2.drawScene( left, top, boxWidth, boxHeight, 0 );
		else
			PearlLagoon2.drawScene( left, top, boxWidth, boxHeight, 1 );

		// The text is drawn once. Later paints only redraw the hint.
		dirty = true;

		// enable continue key
		screen.setContinueEnabled( true );
	}

	/** Hides the message box. */
	public final void hide() {
		lines = null;
		title = null;

		visible = false;

		// disable continue key
		screen.setContinueEnabled( false );

		if ( pausesGame ) {
			PearlLagoon2.drawPearlTiles();
		}
	}

	/** Returns whether the message box is visible or not. */
	public final boolean isVisible() {
		return visible;
	}

	/** Returns whether the last key dismisses the messagebox or not. */
	public static boolean isDismissKey( int key ) {
		// Static, and it consumes the continue flag when it fires.
		if ( key == Canvas.FIRE || GameCanvas.continuePressed == true ) {
			GameCanvas.continuePressed = false;
			return true;
		}

		return false;
	}

	/** Draws the message box. */
	public final void paint( Graphics g ) {
		// draw lines of text
		if ( visible == false ) {
			return;
		} else if ( dirty ) {
			g.setColor( 0xffffff );
			int y = top + titleOffset, x = screenW >> 1;

			// print title
			if ( title != null ) {
				// use big font if we have space enough for it
				if ( titleBig ) {
					PearlLagoon2.useBigFont( g );
				} else {
					PearlLagoon2.useSmallFont( g );
				}
				GameUtil.drawOutlinedText( g, title, x, y, Graphics.TOP | Graphics.HCENTER, 0 );
			}

			// leave first line as blank so that text is more
			// centered on the box
			if ( lines != null ) {
				PearlLagoon2.useSmallFont( g );
				y += lineHeight + firstLineGap;

				// Drawing stops at the first null line.
				for ( int i = 0 ; i < lineCount && lines[ i ] != null ; i++ ) {
					if ( lines[ i ] != "" ) {
						if ( centered == false ) {
							String line = lines[ i ];
							int len = line.length();
							// The character grid is centred in the box. Spaces are not drawn but
							// still advance.
							x = left + ( ( boxWidth - len * charW ) >> 1 );

							for ( int j = 0 ; j < len ; j++ ) {
								char ch = line.charAt( j );
								if ( ch != ' ' ) {
									GameUtil.drawOutlinedText( g, "" + ch, x, y, Graphics.TOP | Graphics.LEFT,
											0 );
								}
								x += charW;
							}
						} else {
							GameUtil.drawOutlinedText( g, lines[ i ], x, y, Graphics.TOP | Graphics.HCENTER,
									0 );
						}
						y += ( lineHeight );
					} else
						y += blankHeight;
				}
			}

			dirty = false;
		}

		// draw "Press fire" hint
		GameUtil.drawHint( g, left + ( boxWidth >> 1 ), top + boxHeight, screenW, screenH );
	}
}
