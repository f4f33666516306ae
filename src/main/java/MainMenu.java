import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenu
{
	/** Our game canvas. */
	private GameCanvas owner;

	/** Selection gradient. */
	public static int[] gradient = new int[ 17 ];

	/** Labels. */
	private final static int NEW_GAME = 0;

	private final static int CONTINUE_GAME = 1;

	private final static int RESUME_GAME = 2;

	private final static int ZEN_GAME = 3;

	private final static int CHALLENGE_GAME = 4;

	private final static int GAME_HELP = 5;

	private final static int TOP_SCORES = 6;

	private final static int GAME_STATS = 7;

	private final static int ABOUT = 8;

	private final static int EXIT = 9;

	private final static int END_GAME = 10;

	/** Available menu options for pre-game menu. */
	private final static int[] levelZeroItems = { NEW_GAME, GAME_HELP, ABOUT, EXIT };

	/**
	 * The lists grow with the reached level. The thresholds are in setLevel.
	 */
	private final static int[] lowLevelItems = { NEW_GAME, CONTINUE_GAME, GAME_HELP, TOP_SCORES, ABOUT, EXIT };

	private final static int[] midLevelItems = { NEW_GAME, CONTINUE_GAME, ZEN_GAME, GAME_HELP, TOP_SCORES, ABOUT, EXIT };

	private final static int[] highLevelItems = { NEW_GAME, CONTINUE_GAME, ZEN_GAME, CHALLENGE_GAME, GAME_HELP, TOP_SCORES, ABOUT, EXIT };

	private final static int[] lateLevelItems = { NEW_GAME, CONTINUE_GAME, ZEN_GAME, CHALLENGE_GAME, GAME_HELP, TOP_SCORES, GAME_STATS, ABOUT, EXIT };

	/** Available menu options for pause menu. */
	private final static int[] fullMenuItems = { RESUME_GAME, GAME_HELP, TOP_SCORES, ABOUT, END_GAME };

	private final static int[] fullMenuExtra = { RESUME_GAME, GAME_HELP, TOP_SCORES, GAME_STATS, ABOUT, END_GAME };

	/** Flags. */
	private boolean active, gameMenu;

	/** Challenge/Zen mode. */
	private int mode;

	/** Menu options. */
	private String[] labels = new String[ 11 ];

	/** Menu option indexes. */
	private int[] items;

	/** Background area. */
	private int width, height, boxX, boxY, labelWidth, boxHeight;
	private int rowHeight, firstRowY, baseRowHeight;

	/** Active menu item. */
	private int selected, lastSelected;

	/** Last key handled. */
	private int lastKey;

	/** Creates a menu system. */
	public MainMenu( GameCanvas parent, int baseRowHeight ) {
		// store pointers
		owner = parent;

		// prepare labels
		labels[ NEW_GAME ] = "New Game";
		labels[ CONTINUE_GAME ] = "Continue (lev.";
		labels[ RESUME_GAME ] = "Resume Game";
		labels[ ZEN_GAME ] = "Zen Mode";
		labels[ CHALLENGE_GAME ] = "Challenge Mode";
		labels[ GAME_HELP ] = "How To Play";
		labels[ TOP_SCORES ] = "High Scores";
		labels[ GAME_STATS ] = "Stats";
		labels[ ABOUT ] = "About";
		labels[ EXIT ] = "Exit";
		labels[ END_GAME ] = "End Game";

		// store screen dimensions
		width = parent.canvasWidth();
		height = parent.canvasHeight();

		this.baseRowHeight = baseRowHeight;
	}

	/** Sets up menu for pre-game menu. */
	public final void setLevel( int current ) {
		// prepare menu for pregame
		gameMenu = false;

		// Level 0 or less has nothing to continue, so there is no Continue item. The label shows
		// current + 1.
		if ( current <= 0 ) {
			layout( levelZeroItems );
		} else {
			// display available options
			if ( current < 2 ) {
				layout( lowLevelItems );
			} else if ( current < 5 ) {
				layout( midLevelItems );
			} else if ( current < 12 ) {
				layout( highLevelItems );
			} else {
				layout( lateLevelItems );
			}

			// update label
			labels[ CONTINUE_GAME ] = new StringBuffer( "Continue (lev." ).append( current + 1 ).append( ")" )
					.toString();

			// select first item
			switch ( mode ) {
			case 3:
				selected = 2;
				break;

			case 4:
				selected = 3;
				break;

			default:
				selected = 1;
				break;
			}
		}

		// reset mode
		mode = -1;
	}

	/** Opens pause menu. */
	public final void openMenu( int level, int gameMode ) {
		// store active game mode
		mode = gameMode;

		// check current level
		gameMenu = true;
		// Same level-12 threshold that adds Stats to the pre-game menu.
		if ( level < 12 ) {
			layout( fullMenuItems );
		} else {
			layout( fullMenuExtra );
		}
	}

	/** Shows current menu. */
	public final void show() {
		PearlLagoon2.drawBackground();
		if ( mode == 4 ) {
			PearlLagoon2.drawScene( boxX, boxY, labelWidth, boxHeight, 0 );
		} else
			PearlLagoon2.drawScene( boxX, boxY, labelWidth, boxHeight, 1 );
		active = true;
		owner.clearKey();

		// enable "Continue" or "Exit" key
		if ( gameMenu )
			owner.setResumeEnabled( true );
		else
			owner.setExitEnabled( true );
		owner.setSelectEnabled( true );

		// -1 makes the next paint draw every row, not just the changed ones.
		lastSelected = -1;
	}

	/** Hides current menu. */
	public final void hide( boolean full ) {
		active = false;
		if ( gameMenu )
			owner.setResumeEnabled( false );
		else
			owner.setExitEnabled( false );
		owner.setSelectEnabled( false );
		if ( full ) {
			PearlLagoon2.drawPearlTiles();
		} else {
			PearlLagoon2.drawBackground();
		}
	}

	/** Returns whether the menu is active. */
	public final boolean isActive() {
		return active;
	}

	/** Selects the first menu option. */
	public final void resetSelection() {
		selected = 0;
	}

	/** Returns whether opened menu is game menu. */
	public final boolean isGameMenu() {
		return gameMenu;
	}

	/**
	 * Lays out the menu.
	 */
	private void layout( int[] items ) {
		// store menu items
		this.items = items;
		selected = 0;
		labelWidth = 0;

		// get width
		for ( int i = 0 ; i < items.length ; i++ ) {
			labelWidth = Math.max( labelWidth, PearlLagoon2.smallFontWidth( labels[ items[ i ] ] ) );
		}

		// prepare box area based on available width, height
		labelWidth += ( width - labelWidth ) / 2;
		labelWidth = Math.min( labelWidth, width );
		// Two spare rows are used as margin. If too tall, the margin shrinks to 4 px. If still too
		// tall, the box fills the screen and rows share height - 4.
		boxHeight = baseRowHeight * ( items.length + 2 );
		if ( boxHeight > height ) {
			boxHeight -= baseRowHeight * 2 - 4;

			// see if we need to fit it to screen bounds
			if ( boxHeight > height ) {
				boxHeight = height;
				rowHeight = ( height - 4 ) / this.items.length;
			} else {
				rowHeight = baseRowHeight;
			}
		} else {
			rowHeight = baseRowHeight;
		}

		// center box and draw it at the center of the screen
		boxX = ( width - labelWidth ) >> 1;
		boxY = ( height - boxHeight ) >> 1;
		// Rows are centred on their own height, independent of the box margin.
		firstRowY = ( height - rowHeight * items.length ) >> 1;
	}

	/** Paints the menu. */
	public final void paint( Graphics g ) {
		// draw menu options
		if ( active == false )
			return;
		int x, y;

		// draw menu items
		PearlLagoon2.useSmallFont( g );
		x = width >> 1;
		y = firstRowY;
		// After the first paint, only the selected row and the previously selected row are
		// redrawn. Other rows keep what is already on screen.
		for ( int i = 0 ; i < items.length ; i++ ) {
			if ( i == selected ) {
				g.setColor( 0xffffff );
				// The extra step on slow frames keeps the outline colour cycling at two steps per
				// frame.
				if ( GameCanvas.slowFrame )
					GameUtil.nextStep( gradient );
				GameUtil.drawOutlinedText( g, labels[ items[ i ] ], x, y, Graphics.TOP | Graphics.HCENTER,
						GameUtil.nextStep( gradient ) );
			} else if ( i == lastSelected || lastSelected == -1 ) {
				g.setColor( 0xA0E0FF );
				GameUtil.drawOutlinedText( g, labels[ items[ i ] ], x, y, Graphics.TOP | Graphics.HCENTER, 0x60A0 );
			}
			y += rowHeight;
		}

		// reset parameters affected by this method
		lastSelected = selected;
		// Restores the full-canvas clip for later drawing.
		g.setClip( 0, 0, width, height );
	}

	/**
	 * Handles user input.
	 */
	public final int handleKey( int key, boolean leaving ) {
		// handle select key
		if ( GameCanvas.selectPressed ) {
			GameCanvas.selectPressed = false;
			return items[ selected ];
		} else if ( key == lastKey ) {
			// do not repeat key input
			if ( leaving )
				lastKey = 0;

			return -1;
		}
		lastKey = key;

		switch ( key ) {
		case Canvas.UP:
			// Selection wraps at both ends.
			if ( selected > 0 )
				selected--;
			else
				selected = items.length - 1;
			break;

		case Canvas.DOWN:
			if ( selected < items.length - 1 )
				selected++;
			else
				selected = 0;
			break;

		case Canvas.FIRE:
			return items[ selected ];
		}

		return -1;
	}
}
