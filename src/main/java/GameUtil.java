import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameUtil
{
	/** Random number generator. */
	private static Random random;

	/** Saved clip dimensions. */
	private static int savedH, savedW, savedX, savedY;

	/** Colour gradient for the hint text. */
	private static int[] gradient = new int[ 13 ];

	/** Time before which the hint is not shown. */
	private static long hintDeadline;

	/** Returns a pseudo-random number. */
	public static int nextRandom() {
		if ( random == null ) {
			random = new Random( System.currentTimeMillis() );
		}

		return random.nextInt();
	}

	/**
	 * Creates a color gradient (from darker to lighter colors).
	 */
	public static void fillGradient( int initialColor, int finalColor, int[] gradient ) {
		// check parameters
		if ( gradient.length < 3 )
			return;

		// extract RGB
		int rS = initialColor >> 16 & 0xff, rE = finalColor >> 16 & 0xff;
		int gS = initialColor >> 8 & 0xff, gE = finalColor >> 8 & 0xff;
		int bS = initialColor & 0xff, bE = finalColor & 0xff;
		// Slot 0 holds the bounce counter, so colours go into slots 1..len. Arrays shorter than 3
		// are rejected above because len - 1 would then be 0 and the division below would throw.
		int len = gradient.length - 1;

		// interpolate color values
		for ( int i = 0 ; i < len ; i++ ) {
			// i / (len - 1) runs from 0 to 1, so slot 1 gets initialColor and slot len gets
			// finalColor. For 13 slots: len = 12, and slot 12 is i = 11, which is 11/11 of the
			// way.
			gradient[ i + 1 ] = ( rS + ( rE - rS ) * i / ( len - 1 ) << 16 ) + ( gS + ( gE - gS ) * i / ( len - 1 ) << 8 )
					+ ( bS + ( bE - bS ) * i / ( len - 1 ) );
		}

		// reset slot counter
		gradient[ 0 ] = 0;
	}

	/**
	 * Returns the next color of a color gradient, bouncing between its ends.
	 */
	public static int nextStep( int[] gradient ) {
		// Slot 0 stores the current slot times the direction. abs() gives the slot and the sign
		// gives the direction. Zero means freshly filled, so stepping starts forward.
		int slot = Math.abs( gradient[ 0 ] );
		int step = ( slot == 0 ) ? 1 : gradient[ 0 ] / slot;
		slot = ( slot < gradient.length ) ? slot : gradient.length - 1;

		// The walk bounces: past the last slot it turns to length - 2, and below slot 1 it turns
		// to 2. The end colours therefore show once per pass.
		if ( step > 0 && ( ++slot == gradient.length ) ) {
			slot = gradient.length - 2;
			step = -1;
		} else if ( step < 0 && ( --slot <= 0 ) ) {
			slot = 2;
			step = 1;
		}

		// update flag
		gradient[ 0 ] = ( slot * step );

		return gradient[ slot ];
	}

	/**
	 * Formats a time interval into a string.
	 */
	public static String formatTime( int totalSeconds ) {
		StringBuffer text = new StringBuffer();
		// 3725 s gives 62 min 5 s, shown as 1h02'05". Under an hour, a minutes value below 10 is
		// padded with a space: 65 s gives " 1'05"".
		int minutes = totalSeconds / 60, seconds = totalSeconds - minutes * 60;

		if ( minutes >= 60 ) {
			int hours = minutes / 60;
			text.append( hours ).append( "h" );
			minutes -= hours * 60;
			if ( minutes < 10 )
				text.append( 0 );
		} else if ( minutes < 10 ) {
			text.append( ' ' );
		}

		text.append( minutes ).append( '\'' );
		if ( seconds < 10 )
			text.append( '0' );
		text.append( seconds ).append( '"' );

		return text.toString();
	}

	/**
	 * Draws some shadow text.
	 */
	public static void drawShadowText( Graphics g, String text, int x, int y, int anchor, int shadowColor ) {
		int origColor = g.getColor();

		// draw shadow
		g.setColor( shadowColor );
		// The shadow is offset one pixel left and one down. The text is drawn last so it sits on
		// top.
		g.drawString( text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT );

		// draw text
		g.setColor( origColor );
		g.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Draws some outline text.
	 */
	public static void drawOutlinedText( Graphics g, String text, int x, int y, int anchor, int outlineColor ) {
		int origColor = g.getColor();

		// draw outline
		g.setColor( outlineColor );
		// The outline colour is drawn at the eight surrounding offsets, then the foreground colour
		// goes over the centre.
		for ( int i = -1 ; i <= 1 ; i++ ) {
			for ( int j = -1 ; j <= 1 ; j++ ) {
				if ( j == 0 && i == 0 )
					continue;

				g.drawString( text, x + j, y + i, anchor );
			}
		}

		// draw foreground text
		g.setColor( origColor );
		g.drawString( text, x, y, anchor );
	}

	/** Stores the current clip area. */
	public static void saveClip( Graphics g ) {
		// There is one shared save slot, so a second saveClip overwrites the first. Restores are
		// not nested.
		savedX = g.getClipX();
		savedY = g.getClipY();
		savedW = g.getClipWidth();
		savedH = g.getClipHeight();
	}

	/** Restores the clip area of a graphics context. */
	public static void restoreClip( Graphics g ) {
		g.setClip( savedX, savedY, savedW, savedH );
	}

	/** Fills the hint gradient between two colors. */
	public static void setGradient( int initialColor, int finalColor ) {
		GameUtil.fillGradient( initialColor, finalColor, gradient );
	}

	/** Resets the hint timer to prevent displaying text too soon. */
	public static void resetHintTimer() {
		// The hint stays hidden for 3000 ms after each reset.
		hintDeadline = System.currentTimeMillis() + 3000;
	}

	/** Draws the "Press fire" hint at a given position and with a given size. */
	public static void drawHint( Graphics g, int x, int y, int width, int maxHeight ) {
		int lineHeight = g.getFont().getHeight();
		// The hint is also skipped when a full line would not fit above maxHeight.
		if ( System.currentTimeMillis() < hintDeadline || y + lineHeight > maxHeight ) {
			return;
		}

		g.setColor( GameUtil.nextStep( gradient ) );
		// On a slow frame the gradient advances two steps instead of one.
		if ( GameCanvas.slowFrame == true ) {
			GameUtil.nextStep( gradient );
		}

		// set clipping
		g.setClip( 0, y, width, lineHeight );
		GameUtil.drawOutlinedText( g, "[Press Fire]", x, y, Graphics.TOP | Graphics.HCENTER, 0x000000 );
	}
}
