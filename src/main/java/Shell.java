import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Shell extends Gem
{
	/** Image dimensions and positioning data. */
	private static int imgX, imgY, spriteW, spriteH, offsetX, offsetY,
	liftOffset, hotX, hotY, hotImgX, hotImgY, hotW, hotH;
	
	private static int cellW, cellH;
	
	/**
	 * Blinking control.
	 */
	private static boolean blinkOn = true;

	/**
	 * List of shells in play.
	 */
	private static Vector sprites = new Vector(30, 10);

	/**
	 * Shell animation timer.
	 */
	private static int animTimer = -1;

	/** Maximum number of shells. */
	private static int maxSprites;

	/**
	 * Shell position.
	 */
	private int col, row;

	/** Targets hit by this shell (if any). */
	private Vector targets;

	/**
	 * Whether or not the shell is hitting any targets.
	 */
	private boolean hasTargets;

	/** Falling animation data. */
	private int posX, posY, velX, velY;
	private boolean falling, landed;

	public Shell( int col, int row ) {
		super( 0 );
		this.col = col;
		this.row = row;

		// allocate target list
		targets = new Vector( 4, 2 );

		sprites.addElement( this );
	}

	/** Sets the position of the shell. */
	public final void setPosition( int col, int row ) {
		this.col = col;
		this.row = row;
	}

	/** Sets the layout. */
	public static void setLayout( int cellW, int cellH, int boardX, int boardY,
			int tileSize ) {
		Shell.cellW = cellW;
		Shell.cellH = cellH;

		// Sprite strips are side by side in moaiImage at x 0, 13 and 30, the running sum of widths
		// 13 and 17. This matches drawPreview types 0 to 2. Any other tile size uses the largest
		// set.
		if ( tileSize == 11 ) {
			imgX = 0;
			imgY = 0;
			spriteW = 13;
			spriteH = 17;

			// prepare sprite positioning
			offsetX = boardX - 1;
			offsetY = boardY - 3;

			// The falling frame lies below the sprite and its hot patch: 17 + 3 = 20, 23 + 4 = 27,
			// 30 + 4 = 34.
			liftOffset = 20;
			hotX = 2;
			hotY = 3;
			hotImgX = 2;
			hotImgY = 17;
			hotW = 7;
			hotH = 3;
		} else if ( tileSize == 15 ) {
			imgX = 13;
			imgY = 0;
			spriteW = 17;
			spriteH = 23;

			// prepare sprite positioning
			offsetX = boardX - 1;
			offsetY = boardY - 5;

			liftOffset = 27;
			hotX = 3;
			hotY = 3;
			hotImgX = 16;
			hotImgY = 23;
			hotW = 8;
			hotH = 4;
		} else {
			imgX = 30;
			imgY = 0;
			spriteW = 23;
			spriteH = 30;

			// prepare sprite positioning
			offsetX = boardX - 2;
			offsetY = boardY - 7;

			liftOffset = 34;
			hotX = 4;
			hotY = 4;
			hotImgX = 34;
			hotImgY = 30;
			hotW = 10;
			hotH = 4;
		}
	}

	/** Removes a shell from a given position. */
	public static void removeAt( int col, int row ) {
		// Only the first match found from the end is removed.
		for ( int i = sprites.size() - 1 ; i >= 0 ; i-- ) {
			Shell ps = ( Shell )sprites.elementAt( i );
			if ( ps.col == col && ps.row == row ) {
				sprites.removeElementAt( i );
				break;
			}
		}
	}

	/** Called when the board has been cleared. */
	public static void onCleared( int depth ) {
		// update max. shells for the given depth
		Shell.maxSprites = Math.min( depth, 6 );
		Shell.sprites.removeAllElements();
	}

	/** Returns whether the maximum number of shells has been reached. */
	public static boolean isFull() {
		if ( sprites.size() >= maxSprites )
			return true;
		return false;
	}

	/** Returns the Y origin of the drawing area. */
	public static int getOriginY() {
		return offsetY;
	}

	/** Returns the height of the drawing area. */
	public static int getHeight() {
		return spriteH;
	}

	/**
	 * Collapses those shells surrounded by triggerable special objects.
	 */
	public static void collapseAll( PearlLagoon2 lagoon, Gem[][] board ) {
		// The loop runs backwards because shells are removed during it.
		for ( int i = sprites.size() - 1 ; i >= 0 ; i-- ) {
			Shell shell = ( Shell )sprites.elementAt( i );
			if ( shell.findNeighbours( false, board ) == true ) {
				// store position
				int col = shell.col, row = shell.row;

				// remove shell and clear its tile
				sprites.removeElementAt( i );
				lagoon.spawnGem( col, row, false, false, board );
			}
		}
	}

	/**
	 * Returns whether or not there are actionable shells.
	 */
	public static boolean hasMoves( Gem[][] board ) {
		int count = 0;

		for ( int i = 0 ; i < sprites.size() ; i++ ) {
			Shell shell = ( Shell )sprites.elementAt( i );
			if ( shell.falling == false && shell.findNeighbours( true, board ) == true ) {
				++count;
			}
		}

		if ( count > 0 )
			return true;

		return false;
	}

	/** Finds neighbouring special objects. */
	public final boolean findNeighbours( boolean mark, Gem[][] board ) {
		Gem gem;
		boolean has = false;
		targets.removeAllElements();
		hasTargets = false;

		// check the cells around the shell
		for ( int r = row - 1 ; r <= row + 1 ; r++ ) {
			// The board is taken as 11 by 11.
			if ( r < 0 || r >= 11 )
				continue;

			for ( int c = col - 1 ; c <= col + 1 ; c++ ) {
				if ( c < 0 || c >= 11 )
					continue;
				gem = board[ r ][ c ];

				// The shell's own cell is skipped. Without mark, targets stay empty and only the
				// result is reported.
				if ( ( c != col || r != row ) && gem != null && gem.isSpecial() == true ) {
					if ( mark ) {
						hasTargets = true;
						// Cells are encoded as c + r * 11. For example, c 3 and r 4 gives 47,
						// which decodes with % 11 and / 11.
						Integer pos = new Integer( c + r * 11 );
						targets.addElement( pos );
					}
					has = true;
				}
			}
		}

		return has;
	}

	/** Begins falling animation for the given shell. */
	public final void startFall() {
		// set falling flag
		falling = true;

		// set starting position and velocity
		posX = col * cellW;
		posY = row * cellH;
		// nextInt may be negative, so the sideways drift is -2..2.
		velX = GameUtil.nextRandom() % 3;
		// The shell starts moving up at half a cell per frame. Gravity adds cellH / 6 per frame.
		velY = -( cellH / 2 );
	}

	/** Resets the shell animation timer to begin the animation. */
	public static void resetAnim() {
		// 24 frames, or 12 when every frame is slow.
		animTimer = 24;
	}

	/**
	 * Runs the shell animation.
	 */
	public static boolean tickAnim() {
		if ( GameCanvas.slowFrame )
			animTimer -= 2;
		else
			--animTimer;

		return ( animTimer < 0 );
	}

	/** Replaces marked special objects with new shells. */
	public static void replaceMarked( PearlLagoon2 lagoon ) {
		// Size is read once, so shells created below are not scanned in this pass.
		int count = 0, col, row, size = sprites.size();
		Shell shell;
		Integer pos;

		for ( int i = 0 ; i < size ; i++ ) {
			shell = ( Shell )sprites.elementAt( i );
			int len = shell.targets.size();

			for ( int j = 0 ; j < len ; j++ ) {
				pos = ( Integer )shell.targets.elementAt( j );
				col = pos.intValue() % 11;
				row = pos.intValue() / 11;

				if ( PearlLagoon2.getGem( col, row ).isSpecial() == true ) {
					PearlLagoon2.setGem( col, row, new Shell( col, row ) );

					++count;
				}
			}
		}

		// increase pearl counter
		if ( count > 0 )
			lagoon.addStat( count );
	}

	/** Paint special object during pause. */
	public static void drawPreview( Graphics g, int type, int x, int y ) {
		int w, h, imgX;

		switch ( type ) {
		case 0:
			imgX = 0;
			w = 13;
			h = 17;
			break;

		case 1:
			imgX = 13;
			w = 17;
			h = 23;
			break;

		case 2:
			imgX = 30;
			w = 23;
			h = 30;
			break;

		default:
			return;
		}

		// draw sprite
		GameUtil.saveClip( g );
		// clipRect intersects with the current clip, which is saved and restored around the draw.
		g.clipRect( x, y, w, h );
		g.drawImage( PearlLagoon2.moaiImage, x - imgX, y, Graphics.TOP | Graphics.LEFT );
		GameUtil.restoreClip( g );
	}

	/**
	 * Draws the scanning effect before the shell jump.
	 */
	public static void drawTargets( Graphics g ) {
		int col, row, px, py;
		Shell ps;

		for ( int i = 0 ; i < sprites.size() ; i++ ) {
			ps = ( Shell )sprites.elementAt( i );

			// draw animation for target affected by shell
			for ( int j = 0 ; j < ps.targets.size() ; j++ ) {
				Integer pos = ( Integer )ps.targets.elementAt( j );
				col = pos.intValue() % 11;
				row = pos.intValue() / 11;

				// draw gauge at destination cell
				int cellW = Shell.cellW, cellH = Shell.cellH,
				offsetX = 3, offsetY = 3;

				g.setColor( 0xff0000 );

				px = Gem.getOriginX() + ps.col * cellW + offsetX;
				py = Gem.getOriginY() + ps.row * cellH + offsetY;
				// 6 - animTimer % 6 runs 1..6, moving the marker from the shell to the target in
				// sixths, then repeating. animTimer 23 gives 1/6.
				px += ( ( ( col - ps.col ) * cellW ) * ( 6 - animTimer % 6 ) ) / 6;
				py += ( ( ( row - ps.row ) * cellH ) * ( 6 - animTimer % 6 ) ) / 6;

				// Slow frames draw a rectangle instead of an arc.
				if ( GameCanvas.slowFrame == true ) {
					g.drawRect( px, py, cellW - offsetX * 2, cellH - offsetY * 2 );
				} else {
					g.drawArc( px, py, cellW - offsetX * 2, cellH - offsetY * 2, 0, 360 );
				}
			}
		}
	}

	/** Draws the falling animation. */
	public static void animateFalling( Graphics g, PearlLagoon2 lagoon, int bottom ) {
		Shell ps;

		// The loop runs backwards because fallen shells are removed during it.
		for ( int i = sprites.size() - 1 ; i >= 0 ; i-- ) {
			ps = ( Shell )sprites.elementAt( i );
			if ( ps.falling == false ) {
				continue;
			}

			// draw sprite               
			ps.draw( g, ps.posX, ps.posY );

			// move the shell once it has been released
			if ( ps.landed == true ) {
				ps.posY += ps.velY;
				if ( ps.posY > bottom ) {
					sprites.removeElementAt( i );
				} else {
					ps.posX += ps.velX;
					ps.velY += cellH / 6;
				}
			} else {
				// release the shell once a tile occupies its cell
				if ( PearlLagoon2.getGem( ps.col, ps.row ) != null )
					ps.landed = true;
			}
		}
	}

	/** Toggles blinking. */
	public static void toggleBlink() {
		blinkOn = !blinkOn;
	}

	/** Draws a shell at a given position. */
	public final void draw( Graphics g, int x, int y ) {
		if ( isVisible() == false )
			return;

		int liftY = ( falling ) ? liftOffset : 0;
		// 0..127 minus 1, with values over 2 forced to 0. This gives a rare jitter of -1..2
		// pixels.
		int offset = ( GameUtil.nextRandom() & 127 ) - 1;
		if ( offset > 2 )
			offset = 0;

		// clip before drawing
		g.clipRect( x + offsetX, y + offsetY + offset, spriteW, spriteH );
		// Drawing liftY higher with the same clip shows the falling frame beneath the sprite.
		g.drawImage( PearlLagoon2.moaiImage, x + offsetX - imgX, y + offsetY + offset - liftY, Graphics.TOP | Graphics.LEFT );

		if ( falling == false && hasTargets == true && blinkOn ) {
			// Restores the clip stored by GameUtil.saveClip, which the caller must call before
			// draw.
			GameUtil.restoreClip( g );
			g.clipRect( x + offsetX + hotX, y + offsetY + offset + hotY, hotW, hotH );
			g.drawImage( PearlLagoon2.moaiImage, x + offsetX + hotX - hotImgX, y + offsetY + hotY + offset
					- hotImgY, Graphics.TOP | Graphics.LEFT );
		}

		// clear clip
		GameUtil.restoreClip( g );
	}
}
