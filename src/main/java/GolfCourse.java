/*
 * Plays one mini-golf hole on an isometric tile map. loadLevel reads the hole from a stream into
 * two tile layers, the second being the course turned by 180 degrees, along with portal, water and
 * hazard lists for each layer, and works out the wall bits for every cell. handleKey and
 * onKeyReleased move through states 0 (look around), 1 (aim), 2 (charge power), 3 (ball rolling)
 * and 4 (hole done). update runs each tick and dispatches on the state; paint shifts the view to
 * the camera and paintScene draws the tiles back to front. Positions use 4096 units per tile, and
 * a world point projects to screen x = (posX>>8)+(posY>>8) and y = (posY>>9)-(posX>>9)-height.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GolfCourse extends GameScreen  {
    
    boolean levelDone = false;
    /**
     * Paired slot by slot with keyCodes, and each slot indexes keyHoldTicks. setKeyState matches a
     * slot by key code first and otherwise by game action. Slots 0-3 pan in state 0, slots 4-7
     * turn the aim in state 1, slot 8 is FIRE, slot 9 ('#') flips the view and slots 11-14 ('1',
     * '3', '7', '9') pan diagonally.
     */
    int[] actionCodes = { Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN,
                      Canvas.RIGHT, Canvas.UP, Canvas.LEFT, Canvas.DOWN, Canvas.FIRE, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * A 0 here means the slot is matched by game action only.
     */
    int[] keyCodes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, '#', '*', '1', '3', '7', '9', '0' };
    /**
     * One counter per slot of keyCodes/actionCodes; -1 means released, 0 means just pressed, and
     * update() counts it up while held.
     */
    int[] keyHoldTicks = new int[16];
    /**
     * Indexed [pageIndex][shadowIndex]. A null entry means no shadow is drawn for that direction.
     */
    public Sprite[][] ballShadowSprites = { 
	{ null, new Sprite( 2, 1, 0,  40, 24, 40 ), new Sprite( 2, 1, 0,  80, 24, 40 ), new Sprite( 2, 1, 0, 120, 24, 40 ),
	  new Sprite( 2, 3, 0, 0, 24, 40 ), null, null, null }, 
	{ null, new Sprite( 2, 2, 0,  40, 24, 40 ), new Sprite( 2, 2, 0,  80, 24, 40 ), new Sprite( 2, 2, 0, 120, 24, 40 ), 
	  new Sprite( 2, 4, 0, 0, 24, 40 ), null, null, null } };
    /**
     * One flag sprite per layer. paintScene draws it at the flag tile.
     */
    public Sprite[] holeFlagSprites = { new Sprite( 3, 14, 0, 0, 32, 16, 0, -8 ), new Sprite( 3, 14, 0, 16, 32, 20, 0, -12 ) };
    /**
     * Indexed [layer][holeIndex]. The nine entries per layer step 4 pixels along the source strip,
     * one per hole.
     */
    public Sprite[][] holeNumberSprites = { 
	{ new Sprite( 3, 15, 0, 0, 4, 5, 18, -5 ), new Sprite( 3, 15, 4, 0, 4, 5, 18, -5 ), new Sprite( 3, 15, 8, 0, 4, 5, 18, -5 ), 
	  new Sprite( 3, 15, 12, 0, 4, 5, 18, -5 ), new Sprite( 3, 15, 16, 0, 4, 5, 18, -5 ), new Sprite( 3, 15, 20, 0, 4, 5, 18, -5 ), 
	  new Sprite( 3, 15, 24, 0, 4, 5, 18, -5 ), new Sprite( 3, 15, 28, 0, 4, 5, 18, -5 ), new Sprite( 3, 15, 32, 0, 4, 5, 18, -5 ) },
	{ new Sprite( 3, 15, 0, 0, 4, 5, 10, -9 ), new Sprite( 3, 15, 4, 0, 4, 5, 10, -9 ), new Sprite( 3, 15, 8, 0, 4, 5, 10, -9 ), 
	  new Sprite( 3, 15, 12, 0, 4, 5, 10, -9 ), new Sprite( 3, 15, 16, 0, 4, 5, 10, -9 ), new Sprite( 3, 15, 20, 0, 4, 5, 10, -9 ), 
	  new Sprite( 3, 15, 24, 0, 4, 5, 10, -9 ), new Sprite( 3, 15, 28, 0, 4, 5, 10, -9 ), new Sprite( 3, 15, 32, 0, 4, 5, 10, -9 ) } };
    /**
     * Indexed [pageIndex][shadowIndex][part]. paintScene draws every part of the chosen entry at
     * the shot's start position, so some directions are built from two pieces.
     */
    public Sprite[][][] ballFrameSprites = { 
	{ { new Sprite( 2, 1, 0, 0, 24, 40 ) },
	  { new Sprite( 2, 1, 0, 40, 24, 33 ), new Sprite( 2, 1, 0, 73, 15, 7 ) },
	  { new Sprite( 2, 1, 8, 80, 16, 40 ) },
	  { new Sprite( 2, 1, 10, 120, 14, 40 ) },
	  { new Sprite( 2, 3, 10, 0, 14, 40 ), new Sprite( 2, 3, 0, 33, 24, 7, 0, 0 ) },
	  { new Sprite( 2, 3, 0, 40, 24, 40 ) },
	  { new Sprite( 2, 3, 0, 80, 24, 40 ) },
	  { new Sprite( 2, 3, 0, 120, 24, 40 ) } }, 
	{ { new Sprite( 2, 2, 0, 0, 24, 40 ) },
	  { new Sprite( 2, 2, 0, 40, 24, 33 ), new Sprite( 2, 2, 0, 40, 14, 40 ) },
	  { new Sprite( 2, 2, 8, 80, 16, 40 ) },
	  { new Sprite( 2, 2, 10, 120, 14, 40 ) },
	  { new Sprite( 2, 4, 0, 0, 24, 40 ) },
	  { new Sprite( 2, 4, 0, 40, 24, 40 ) },
	  { new Sprite( 2, 4, 0, 80, 24, 40 ) },
	  { new Sprite( 2, 4, 0, 120, 24, 40 ) } } };
    /**
     * Per-shadowIndex screen offsets. paintScene adds these to srcX % 24 and srcY % 40 of the
     * chosen sprite to place the shadow and frame sprites relative to the start point.
     */
    int[] spriteOffsetX = { -18, -17, -5, -6, -8, -7, -13, -16 };
    int[] spriteOffsetY = { -38, -40, -39, -39, -33, -34, -33, -38 };
    /**
     * shadowIndex is the aim direction in eighths, (aimAngle + 32) / 64 & 7; for example, an
     * aimAngle of 100 gives 132 / 64 = 2, and 480 gives 8 & 7 = 0. pageIndex is 1 only in state 2.
     */
    public int shadowIndex, pageIndex;
    /**
     * Set when the ball lands in water, so the HUD shows "Water +1" instead of the stroke count.
     * setState(1) clears it.
     */
    boolean waterJump = false;
    /**
     * Pause menu for the 96x65 screen: a centred title and two labels at y 52, one right-aligned
     * at x 94 and one at x 2. handleKey maps key -6 to the save dialog and key -7 to closing the
     * menu.
     */
    public Item[] pauseMenuItems = { 
	new LabelItem( "Paused", ( 96 - MiniGolf.smallFont.measureWidth( "Paused" ) ) / 2, 
		       ( 65 - MiniGolf.smallFont.getLineHeight() ) / 2, new TextStyle( MiniGolf.smallFont, 0, 0xFEEFC7, 0, 3, 3, 3, 1 ) ),
	new LabelItem( "Continue", 94 - MiniGolf.smallFont.measureWidth( "Continue" ), 52,
		       new TextStyle( MiniGolf.smallFont, 0, 0xFEEFC7, 0, 3, 3, 3, 1 ) ),
	new LabelItem( "Exit", 2, 52, new TextStyle(MiniGolf.smallFont, 0, 0xFEEFC7, 0, 3, 3, 3, 1 ) ) };
    /**
     * Save dialog: in handleKey, key -6 saves the game and key -7 leaves without saving. Both then
     * go to the main menu.
     */
    public Item[] saveMenuItems = { 
	new LabelItem( "Save Game?", ( 96 - MiniGolf.smallFont.measureWidth( "Save Game?" ) ) / 2, (65 - MiniGolf.smallFont.getLineHeight())/2,
		       new TextStyle( MiniGolf.smallFont, 0, 0xFEEFC7, 0, 3, 3, 3, 1 ) ),
	new LabelItem( "No", 94 - MiniGolf.smallFont.measureWidth( "No" ), 52, new TextStyle( MiniGolf.smallFont, 0, 0xFEEFC7, 0, 3, 3, 3, 1 ) ),
	new LabelItem( "Yes", 2, 52, new TextStyle( MiniGolf.smallFont, 0, 0xFEEFC7, 0, 3, 3, 3, 1 ) ) };
    /**
     * Drawn with scoreLabel once the hole is finished (state 4).
     */
    public Item nextButton = new LabelItem( "Next", 2, 52, new TextStyle( MiniGolf.smallFont, 0, 0xFEEFC7, 0, 3, 3, 3, 1 ) );
    /**
     * Its width is set from powerCharge in chargePower, growing to 48 pixels at the cap of 4096.
     */
    public SpriteItem powerBar = new SpriteItem( 2, 6, 0, 0, 0, 0, 0, 6 );
    /**
     * Placed around the ball by setState(2), and again on a full redraw in paintScene. powerBar
     * sits 1 pixel inside it.
     */
    public SpriteItem aimBox = new SpriteItem( 2, 5, 0, 0, 0, 0, 50, 8 );
    public Sprite[] bumperSprites = { new Sprite( 3, 2, 0, 0, 0, 0 ), new Sprite( 3, 2, 0, 0, 0, 0 ), new Sprite( 3, 2, 0, 0, 8, 6, 12, 0 ), new Sprite( 3, 2, 0, 0, 0, 0 ) };
    public Sprite[] slopeSprites = { new Sprite( 3, 1, 0, 0, 8, 8, 12, 12 ), new Sprite( 3, 1, 0, 8, 8, 8, 24, 6 ), 
					     new Sprite( 3, 1, 0, 16, 8, 8, 12, 0 ), new Sprite( 3, 1, 0, 24, 8, 8, 0, 6 ) };
    public Sprite[] arrowSprites = { new Sprite( 3, 3, 0, 0, 20, 14, 12, 6 ), new Sprite( 3, 3, 0, 14, 20, 14, 12, 0 ), 
				     new Sprite( 3, 3, 0, 0, 20, 14, 0, 0 ), new Sprite( 3, 3, 0, 14, 20, 14, 0, 6 ) };
    public Sprite[] fenceSprites = { new Sprite( 3, 13, 0, 0, 19, 18, 13, 6 ), new Sprite( 3, 13, 0, 18, 19, 18, 12, 0 ), 
					     new Sprite( 3, 13, 0, 36, 19, 18, 1, 0 ), new Sprite( 3, 13, 0, 54, 19, 18, 0, 6 ) };
    /**
     * Indexed [slope direction][edge]. Some edges reuse arrowSprites entries.
     */
    public Sprite[][] wallSprites = { { arrowSprites[ 0 ], new Sprite( 3, 16, 0, 0, 20, 22, 12, 0 ), arrowSprites[ 2 ], new Sprite( 3, 16, 0, 0, 20, 22, 0, 6 ) },
	{ new Sprite( 3, 16, 0, 22, 21, 6, 11, 14 ), arrowSprites[ 1 ], new Sprite( 3, 16, 0, 22, 21, 6, 0, 8 ), arrowSprites[ 3 ] },
	{ arrowSprites[ 0 ], new Sprite( 3, 16, 0, 28, 21, 6, 11, 8 ), arrowSprites[ 2 ], new Sprite( 3, 16, 0, 28, 21, 6, 0, 14 ) },
	{ new Sprite( 3, 16, 0, 34, 20, 22, 12, 6 ), arrowSprites[ 1 ], new Sprite( 3, 16, 0, 34, 20, 22, 0, 0 ), arrowSprites[ 3 ] } };
    public Sprite floorSprite = new Sprite( 3, 4, 0, 0, 32, 16 );
    public Sprite[] rampSprites = { new Sprite( 3, 5, 0, 0, 0, 0 ), new Sprite( 3, 5, 16, 0, 17, 17, 16, 0 ), 
				    new Sprite( 3, 5, 0, 0, 16, 16, 0, 0 ), new Sprite( 3, 5, 0, 0, 0, 0 ) };
    public Sprite[] sandSprites = { new Sprite( 3, 18, 0, 0, 16, 16, 16, 0 ), new Sprite( 3, 18, 0, 16, 16, 8, 0, 8 ), 
				    new Sprite( 3, 18, 0, 24, 16, 8, 16, 8 ), new Sprite( 3, 18, 0, 32, 16, 16, 0, 0 ) };
    /**
     * Indexed [layer][variant] for type-0 cells. Entries 8-10 are reached only through the noise
     * choice in paintScene.
     */
    public Sprite[][] tileSprites = { 
	{ null, new Sprite( 3, 8, 0, 0, 32, 16 ), new Sprite( 3, 8, 0, 0, 32, 16 ), new Sprite( 3, 12, 0, 0, 32, 16 ),
	  new Sprite( 3, 7, 0, 0, 32, 24 ), new Sprite( 3, 7, 0, 24, 32, 8, 0, 8 ), 
	  new Sprite( 3, 7, 0, 32, 32, 8, 0, 8 ), new Sprite( 3, 7, 0, 40, 32, 24 ),
	  new Sprite( 3, 6, 0, 16, 32, 16, 0, 0 ), new Sprite( 3, 6, 0, 32, 32, 16, 0, 0 ),
	  new Sprite( 3, 6, 0, 0, 32, 16, 0, 0 ) },
	{ null, new Sprite( 3, 8, 0, 0, 32, 16 ), new Sprite( 3, 8, 0, 0, 32, 16 ), new Sprite( 3, 12, 0, 0, 32, 16 ),
	  new Sprite( 3, 7, 0, 32, 32, 8, 0, 8 ), new Sprite( 3, 7, 0, 40, 32, 24 ), new Sprite( 3, 7, 0, 0, 32, 24 ), 
	  new Sprite( 3, 7, 0, 24, 32, 8, 0, 8 ), new Sprite( 3, 6, 0, 16, 32, 16, 0, 0 ), new Sprite( 3, 6, 0, 32, 32, 16, 0, 0 ),
	  new Sprite( 3, 6, 0, 0, 32, 16, 0, 0 ) } };
    public Sprite baseSprite = new Sprite( 3, 8, 0, 0, 32, 16 );
    public Sprite overlaySprite = new Sprite( 3, 0, 0, 0, 32, 20, 16, 2 );
    public Sprite[] waterSprites = { new Sprite( 3, 20, 0, 0, 32, 16 ), new Sprite( 3, 20, 0, 16, 32, 16 ), 
				     new Sprite( 3, 20, 0, 32, 32, 16 ), new Sprite( 3, 20, 0, 48, 32, 16 ) };
    public Sprite[] holeSprites = { new Sprite( 3, 17, 0, 0, 32, 24 ), new Sprite( 3, 17, 0, 24, 32, 8, 0, 8 ), 
				    new Sprite( 3, 17, 0, 32, 32, 8, 0, 8 ), new Sprite( 3, 17, 0, 40, 32, 24 ) };
    public Sprite[] flagSprites = { new Sprite( 3, 4, 0, 0, 32, 16 ), new Sprite( 3, 4, 0, 0, 32, 16 ), 
				    new Sprite( 3, 4, 0, 0, 32, 16 ), new Sprite( 3, 4, 0, 0, 32, 16 ) };
    public Sprite[] coinSprites = { new Sprite( 3, 11, 0, 0, 32, 8, 0, 4 ), new Sprite( 3, 19, 0, 0, 5, 20, 12, 0 ), 
				    new Sprite( 3, 11, 0, 0, 32, 8, 0, 6 ), new Sprite( 3, 19, 0, 0, 5, 20, 15, 0 ) };
    /**
     * Drawn on the cup tile and on every portal start tile.
     */
    public Sprite cursorSprite = new Sprite( 3, 10, 0, 0, 10, 5, 11, 6 );
    
    /**
     * Indexed [layer][x][y]. Bits 0-1 are the type, bits 2-4 the height, bits 5-6 the direction
     * (bits 5-7 the variant for type 0), bit 7 the special flag, bits 8-11 the edges and bits
     * 12-15 the corners.
     */
    short[][][] tileData;
    /**
     * Tile coordinates in the current layer. flipView mirrors them when the layer changes.
     */
    public int cupX, cupY, flagX, flagY;
    /**
     * Directions 0-3 step +y, +x, -y and -x, matching edge bits 1, 2, 4 and 8. Entry 4 + d is the
     * diagonal between direction d and direction (d + 3) & 3; for example, entry 4 = (-1, +1) lies
     * between +y and -x.
     */
    int[] dirDeltaX = new int[] { 0, 1, 0, -1, -1, 1, 1, -1 };
    int[] dirDeltaY = new int[] { 1, 0, -1, 0, 1, 1, -1, -1 };
    public MiniGolf midlet;
    public Ball ball;    
    public boolean repaintNeeded, menuOpen = true, saveDialogOpen = false;
    /**
     * state runs 0 look, 1 aim, 2 charge, 3 rolling, 4 hole done. layer is 0 or 1 and indexes
     * every per-layer table.
     */
    public int state, mapWidth, mapHeight, levelIndex, holeIndex;
    /**
     * aimAngle runs from 0 to 511, a full turn. aimX/aimY is the world point 7400 * value / 128
     * along the aim, using MathUtil's cosine and sine. powerCharge is 0 when idle and otherwise
     * runs from 160 up to 4096.
     */
    public int holeNumber, par, strokes, layer, aimAngle, aimX, aimY, powerCharge, ballStartX;
    /**
     * cameraX/cameraY are the projected screen point shown at the screen centre. outOfBoundsTile
     * is the cell that tileAt returns for coordinates off the map.
     */
    public int ballStartY, ballStartHeight, cameraX, cameraY, outOfBoundsTile;
    /**
     * Tile bounds for the camera, tested in isWithinBounds. flipView mirrors and swaps them.
     */
    int minRow, maxRow, minCol, maxCol;
    /**
     * The largest height read from the grid. paintScene widens its tile range by this much so
     * raised tiles near the edge are still drawn.
     */
    int maxHeight;
    /**
     * Indexed [layer][n]. Each word holds the source x in bits 0-6, the source y in bits 7-13, the
     * direction in bits 14-15, the destination x in bits 16-23 and the destination y in bits
     * 24-31.
     */
    public int[][] portals;
    /**
     * Where a portal puts the ball inside the destination tile, by direction: 2048 is the tile
     * centre and 2696 and 1400 are 648 units either side of it.
     */
    int[] entryOffsetX = new int[] { 2048, 2696, 2048, 1400 };
    int[] entryOffsetY = new int[] { 2696, 2048, 1400, 2048 };
    /**
     * Exit speed per portal direction, 256 on one axis. updateBall scales it by the height drop.
     */
    int[] exitVelX = new int[] { 0, -256, 0, 256 };
    int[] exitVelY = new int[] { -256, 0, 256, 0 };
    /**
     * Indexed [layer][n]. Water words hold x in bits 0-7, y in bits 8-15 and the sprite choice in
     * bits 16-17. Hazard words hold x, y and a value in bits 16-23.
     */
    public int[][] waterCells, hazardCells;  
    
    /**
     * The stream must be positioned at the start of one hole record. The hole is fully loaded
     * before the constructor returns.
     */
    public GolfCourse( MiniGolf midlet, int level, DataInputStream stream ) throws IOException {
	super( midlet.canvas, null, null, null, -1 );
	this.midlet = midlet;
	this.levelIndex = level;
	loadLevel( stream );
    }
    
    
    /**
     * Reads a fixed record in this order: eleven bytes, five ints, a mapWidth x mapHeight grid
     * with x as the outer loop, then counted portal, water and hazard lists. readByte is signed,
     * so byte fields above 127 come back negative.
     */
    public void loadLevel( DataInputStream stream ) throws IOException {
	holeNumber = stream.readByte();
	// Zero-based. Used to index holeNumberSprites and passed to midlet.game.setStroke.
	holeIndex = holeNumber - 1;
        strokes = 0;
        tileData = null;
        layer = 0;
        cameraX = 0;
        cameraY = 0;
        repaintNeeded = true;
        menuOpen = true;
        saveDialogOpen = false;
        // All slots start released (-1), so no key seems held when the hole begins.
        for( int i = 0; i < 16; i++ )
            keyHoldTicks[ i ] = -1;
        mapWidth = stream.readByte();
        mapHeight = stream.readByte();
	par = stream.readByte();
	cupX = stream.readByte();
	cupY = stream.readByte();
	flagX = stream.readByte();
	flagY = stream.readByte();
	minRow = stream.readByte();
	minCol = stream.readByte();
	maxRow = stream.readByte();
	maxCol = stream.readByte();
	ballStartX = stream.readInt();
	ballStartY = stream.readInt();
	ballStartHeight = stream.readInt();
	aimAngle = stream.readInt();
	outOfBoundsTile = stream.readInt();
	this.tileData = new short[ 2 ][ mapWidth ][ mapHeight ];
	maxHeight = 0;
	// layer 1 holds the same course turned by 180 degrees
	for( int x = 0; x < mapWidth; x++ ) {
	    for( int y = 0; y < mapHeight; y++ ) {
		int cell = stream.readUnsignedByte();
		tileData[ 0 ][ x ][ y ] = ( short )cell;
		// Tracks the tallest height field (bits 2-4) seen in the grid.
		if( ( tileData[ 0 ][ x ][ y ] >>> 2 & 7 ) > maxHeight )
		    maxHeight = tileData[ 0 ][ x ][ y ] >>> 2 & 7;
		// Turning by 180 degrees maps (x, y) to (w-1-x, h-1-y); for example, with mapWidth 10, x =
		// 2 becomes 7.
		int turnedX = mapWidth - 1 - x;
		int turnedY = mapHeight - 1 - y;
		// For non-zero types the direction in bits 5-6 turns by two steps (1 becomes 3), with type
		// and height kept. Type 0 copies bits 5-7 unchanged because they hold a variant, not a
		// direction.
		if( ( cell & 3 ) != 0 )
		    tileData[ 1 ][ turnedX ][ turnedY ] = ( short )( ( cell & 3 ) | ( ( ( cell >>> 5 & 3 ) + 2 & 3 ) << 5 ) | ( cell >>> 2 & 7 ) << 2 );
		else
		    tileData[ 1 ][ turnedX ][ turnedY ] = ( short )( ( cell & 3 ) | ( ( cell >>> 5 & 7 ) << 5 ) | ( cell >>> 2 & 7 ) << 2 );
	    }
	}
	// mark the edges (bits 8-11) where a tile does not join its neighbour
	for( int x = 0; x < mapWidth; x++ ) {
	    for( int y = 0; y < mapHeight; y++ ) {
		for( int k = 0; k < 2; k++ ) {
		    int tileCell = tileAt( x, y, k );
		    int type = tileCell & 3;
		    for( int dir = 0; dir < 4; dir++ ) {
			// Height in half steps of this tile's side facing dir. For a type-2 slope of height h,
			// the side it runs toward is 2h-2, the side behind it is 2h and the two flanks are
			// 2h-1. For example, at h = 3 and direction 0, the sides give 4, 6, 5 and 5.
			int edgeHeight = ( tileCell & 3 ) != 0 && ( tileCell & 3 ) != 1 && ( tileCell & 3 ) != 3 && ( tileCell >>> 5 & 3 ) != ( dir + 2 & 3 ) ?
			    ( ( tileCell >>> 5 & 3 ) == dir ? ( ( tileCell >>> 2 & 7 ) << 1 ) - 2 : ( ( tileCell >>> 2 & 7 ) << 1 ) - 1 ) :
			    ( tileCell >>> 2 & 7 ) << 1;
			// The neighbour's side height below is taken on its face toward this tile, direction
			// (dir + 2) & 3.
			int neighbour = tileAt( x + dirDeltaX[ dir ], y + dirDeltaY[ dir ], k );
			// No wall is needed for a type-3 cell, or when both cells are type 0 or both are
			// non-zero and their facing side heights match. Any other pairing sets the edge bit.
			if( type == 3 || ( ( type != 0 || ( neighbour & 3 ) == 0 ) && ( type == 0 || ( neighbour & 3 ) != 0 ) &&
					edgeHeight == ( ( neighbour & 3 ) != 0 && ( neighbour & 3 ) != 1 && ( neighbour & 3 ) != 3 && ( neighbour >>> 5 & 3 ) != ( ( dir + 2 & 3 ) + 2 & 3 ) ?
						( ( neighbour >>> 5 & 3 ) == ( dir + 2 & 3 ) ? ( ( neighbour >>> 2 & 7 ) << 1 ) - 2 : ( ( neighbour >>> 2 & 7 ) << 1 ) - 1 ) : 
						( neighbour >>> 2 & 7 ) << 1 ) ) )
			    continue;
			// Edge bit for dir, giving 1 for +y, 2 for +x, 4 for -y and 8 for -x.
			tileData[ k ][ x ][ y ] |= 1 << dir + 8;
		    }

		}

	    }

	}
	// mark the corners (bits 12-15) next to walls of the diagonal neighbours
	for( int x = 0; x < mapWidth; x++ ) {
	    for( int y = 0; y < mapHeight; y++ ) {
		for( int k = 0; k < 2; k++ ) {
		    int tileCell = tileAt( x, y, k );
		    int edges = tileCell >>> 8 & 0xf;
		    int type = tileCell & 3;
		    for( int dir = 0; dir < 4; dir++ ) {
			int edgeHeight = ( tileCell & 3 ) != 0 && ( tileCell & 3 ) != 1 && ( tileCell & 3 ) != 3 && ( tileCell >>> 5 & 3 ) != ( dir + 2 & 3 ) ?
			    ( ( tileCell >>> 5 & 3 ) == dir ? ( ( tileCell >>> 2 & 7 ) << 1 ) - 2 : ( ( tileCell >>> 2 & 7 ) << 1 ) - 1 ) :
			    ( tileCell >>> 2 & 7 ) << 1;
			// Edges of the diagonal neighbour between dir and (dir + 3) & 3, read after every edge
			// bit has been set by the previous pass.
			int diagonalEdges = tileAt( x + dirDeltaX[ dir + 4 ], y + dirDeltaY[ dir + 4 ], k ) >>> 8 & 0xf;
			// A corner is needed only when that diagonal has a wall on its side toward this tile's
			// dir or dir+3 face, and this tile has no wall of its own on that face.
			if( ( ( diagonalEdges & 1 << ( dir + 2 & 3 ) ) == 0 || ( edges & 1 << ( dir + 0 & 3 ) ) != 0 ) && 
			    ( ( diagonalEdges & 1 << ( dir + 1 & 3 ) ) == 0 || ( edges & 1 << ( dir + 3 & 3 ) ) != 0 ) )
			    continue;
			int side = tileAt( x + dirDeltaX[ dir ], y + dirDeltaY[ dir ], k );
			int otherSide = tileAt( x + dirDeltaX[ dir + 3 & 3 ], y + dirDeltaY[ dir + 3 & 3 ], k );
			// When both orthogonal neighbours are type 3 with no corner bits, the cell is rebuilt
			// as a type-3 cell facing dir with the same height. Its old edge bits and bit 7 are
			// dropped.
			if( ( side & 3 ) == 3 && ( side >>> 12 & 0xf ) == 0 && ( otherSide & 3 ) == 3 && ( otherSide >>> 12 & 0xf ) == 0 ) {
			    int height = ( tileData[ k ][ x ][ y ] >>> 2 ) & 7;
			    tileData[ k ][ x ][ y ] = 0;
			    tileData[ k ][ x ][ y ] |= 3;
			    tileData[ k ][ x ][ y ] |= dir << 5;
			    tileData[ k ][ x ][ y ] |= height << 2;
			    tileData[ k ][ x ][ y ] |= 1 << dir + 12;
			} else if( type != 3 )
			    tileData[ k ][ x ][ y ] |= 1 << dir + 12;
		    }

		}

	    }

	}
	// Each portal needs its source and destination inside the map, since bit 7 is set on both
	// cells directly.
	int portalCount = stream.readByte();
	portals = new int[ 2 ][ portalCount ];
	for( int n = 0; n < portalCount; n++ ) {
	    int portal = stream.readInt();
	    portals[ 0 ][ n ] = portal;
	    int fromX = portal & 127;
	    int fromY = portal >>> 7 & 127;
	    int toX = portal >>> 16 & 255;
	    int toY = portal >>> 24 & 255;
	    int dir = portal >>> 14 & 3;
	    // Bit 7 flags a tile as special, so that updateBall and paintScene scan the portal and
	    // water lists only for flagged tiles.
	    tileData[ 0 ][ fromX ][ fromY ] |= 128;
	    tileData[ 0 ][ toX ][ toY ] |= 128;
	    int turnedFromX = mapWidth - 1 - fromX;
	    int turnedFromY = mapHeight - 1 - fromY;
	    int turnedToX = mapWidth - 1 - toX;
	    int turnedToY = mapHeight - 1 - toY;
	    // The layer-1 word uses turned coordinates and the direction plus two; for example,
	    // direction 1 becomes 3.
	    portals[ 1 ][ n ] = turnedFromX | turnedFromY << 7 | turnedToX << 16 | turnedToY << 24 | ( dir + 2 & 3 ) << 14;
	    tileData[ 1 ][ turnedFromX ][ turnedFromY ] |= 128;
	    tileData[ 1 ][ turnedToX ][ turnedToY ] |= 128;
	}

	int waterCount = stream.readByte();
	this.waterCells = new int[ 2 ][ waterCount ];
	for( int n = 0; n < waterCount; n++ ) {
	    // Water word: x in bits 0-7, y in bits 8-15; bits 16-17 are filled below and later index
	    // waterSprites.
	    int cell = stream.readInt();
	    waterCells[ 0 ][ n ] = cell;
	    // Coordinates must lie inside the map, since they index tileData directly.
	    int cellX = cell & 0xff;
	    int cellY = cell >>> 8 & 0xff;
	    tileData[ 0 ][ cellX ][ cellY ] |= 128;
	    int turnedX = mapWidth - 1 - cellX;
	    int turnedY = mapHeight - 1 - cellY;
	    // Layer-1 water holds only the turned coordinates here. The loop below adds its bits
	    // 16-17.
	    waterCells[ 1 ][ n ] = turnedX | turnedY << 8;
	    tileData[ 1 ][ turnedX ][ turnedY ] |= 128;
	}

	// bits 16-17 pick the sprite by which neighbouring cells are in the list too
	for( int n = 0; n < waterCount; n++ ) {
	    for( int k = 0; k < 2; k++ ) {
		boolean hasNextX = false;
		boolean hasPrevY = false;
		int cellX = waterCells[ k ][ n ] & 0xff;
		int cellY = waterCells[ k ][ n ] >>> 8 & 0xff;
		// Scans the whole list for the cell at x+1 on the same row and the cell at y-1 in the same
		// column. The entry itself can never match either test.
		for( int m = 0; m < waterCells[ k ].length; m++ ) {
		    if( cellX + 1 == ( waterCells[ k ][ m ] & 0xff ) && cellY == ( waterCells[ k ][ m ] >>> 8 & 0xff ) ) {
			hasNextX = true;
			continue;
		    }
		    if( cellX != ( waterCells[ k ][ m ] & 0xff ) || cellY - 1 != ( waterCells[ k ][ m ] >>> 8 & 0xff ) )
			continue;
		    hasPrevY = true;
		}

		// Sprite choice: 0 with both neighbours, 1 with only the +x one, 2 with only the -y one, 3
		// with neither. Layer 1 is worked out on turned coordinates, so the same water cell can
		// get a different sprite in each view.
		if( hasNextX && hasPrevY )
		    waterCells[ k ][ n ] |= 0;
		else if( hasNextX )
		    waterCells[ k ][ n ] |= 0x10000;
		else if( hasPrevY )
		    waterCells[ k ][ n ] |= 0x20000;
		else
		    waterCells[ k ][ n ] |= 0x30000;
	    }

	}

	int hazardCount = stream.readByte();
	this.hazardCells = new int[ 2 ][ hazardCount ];
	for( int n = 0; n < hazardCount; n++ ) {
	    int hazardCell = stream.readInt();
	    hazardCells[ 0 ][ n ] = hazardCell;
	    int cellX = hazardCell & 0xff;
	    int cellY = hazardCell >>> 8 & 0xff;
	    int value = hazardCell >>> 16 & 0xff;
	    int turnedX = mapWidth - 1 - cellX;
	    int turnedY = mapHeight - 1 - cellY;
	    // Only x and y are turned. The value in bits 16-23 is copied as read.
	    hazardCells[ 1 ][ n ] = turnedX | turnedY << 8 | value << 16;
	}

	this.shadowIndex = ( aimAngle + 32 ) / 64 & 7;
	// The Ball must exist before any setState(1) or setState(2), since those read its position.
	this.ball = new Ball( ballStartX, ballStartY, ballStartHeight );
	setState( 0 );
	// Resets the frame counter kept by GameScreen.
	frameCount = 0;
    }    

    /**
     * Stops the tick started in onEnter and empties the resource cache.
     */
    public void onLeave() {
	stop();
	ResourceCache.clearAll();
    }
    
    public void onEnter() {
	// Starts the GameScreen tick, which drives update(frame).
	start( 50 );
	try {
	    // Loads cache pages 3 and 2. A failure is swallowed, so the screen still opens.
	    ResourceCache.loadPage( 3 );
	    ResourceCache.loadPage( 2 );
	} catch( Exception ex ) {
	}
	// Centres the camera on the ball's projected screen point and leaves the start menu.
	cameraX = (ball.posX >> 8) + (ball.posY >> 8);
	cameraY = (ball.posY >> 9) - (ball.posX >> 9) - ball.height;
	menuOpen = false;
	repaintNeeded = true;
    }
    
    /**
     * Runs once per timer tick, or directly from handleKey with frame 0. frame picks the camera pan
     * step: 16 per unit for frame 0 and 32 otherwise.
     */
    public void update( int frame ) {
	if( menuOpen )
	    return;
	switch( state ) {
	case 0:
	    int i = 0, j = 0;
	    // A slot fires when its low four bits are 0: on press (0) and again every 16 ticks while
	    // held (16, 32, ...). -1 & 0xf is 15, so a released key never fires. Counters only count
	    // up while not -1.
	    if( ( keyHoldTicks[ 0 ] & 0xf ) == 0 )
		i -= 2;
	    if( keyHoldTicks[ 0 ] != -1 )
		keyHoldTicks[ 0 ]++;
	    if( ( keyHoldTicks[ 1 ] & 0xf ) == 0 )
		i += 2;
	    if( keyHoldTicks[ 1 ] != -1 )
		keyHoldTicks[ 1 ]++;
	    if( ( keyHoldTicks[ 2 ] & 0xf ) == 0 )
		j -= 2;
	    if( keyHoldTicks[ 2 ] != -1 )
		keyHoldTicks[ 2 ]++;
	    if( ( keyHoldTicks[ 3 ] & 0xf ) == 0 )
		j += 2;
	    if( keyHoldTicks[ 3 ] != -1 )
		keyHoldTicks[ 3 ]++;
	    // Diagonal keys move 2 across and 1 down or up, which follows the 2:1 slope of the tile
	    // grid.
	    if( ( keyHoldTicks[ 11 ] & 0xf ) == 0 ) {
		i -= 2;
		j--;
	    }
	    if( keyHoldTicks[ 11 ] != -1 )
		keyHoldTicks[ 11 ]++;
	    if( ( keyHoldTicks[ 12 ] & 0xf ) == 0 ) {
		i += 2;
		j--;
	    }
	    if( keyHoldTicks[ 12 ] != -1 )
		keyHoldTicks[ 12 ]++;
	    if( ( keyHoldTicks[ 13 ] & 0xf ) == 0 ) {
		j++;
		i -= 2;
	    }
	    if( keyHoldTicks[ 13 ] != -1 )
		keyHoldTicks[ 13 ]++;
	    if( ( keyHoldTicks[ 14 ] & 0xf ) == 0 ) {
		j++;
		i += 2;
	    }
	    if( keyHoldTicks[ 14 ] != -1 )
		keyHoldTicks[ 14 ]++;
	    // Each unit is 16 pixels when called from handleKey (frame 0) and 32 on ticks. For
	    // example, i = -2 on a tick pans by -64.
	    if( i != 0 || j != 0 ) {
		if( frame == 0 )
		    panCamera( 16 * i, 16 * j );
		else
		    panCamera( 32 * i, 32 * j );
		repaintNeeded = true;
		canvas.repaint( 0, 0, 96, 65 );
		canvas.serviceRepaints();
	    }
	    break;
	case 1:
	    // Right adds 4, up 1, left -4 and down -1 to aimAngle each tick. A pressed slot sits at 0,
	    // whose bit 3 is clear, so it turns every tick; -1 has bit 3 set, so a released key adds
	    // nothing. A counter already between 1 and 7 counts up to 8 and then stops turning.
	    i = 0;
	    if( ( keyHoldTicks[ 4 ] & 8 ) == 0 )
		i += 4;
	    if( keyHoldTicks[ 4 ] > 0 && keyHoldTicks[ 4 ] < 8 )
		keyHoldTicks[ 4 ]++;
	    if( ( keyHoldTicks[ 5 ] & 8 ) == 0 )
		i++;
	    if( keyHoldTicks[ 5 ] > 0 && keyHoldTicks[ 5 ] < 8 )
		keyHoldTicks[ 5 ]++;
	    if( ( keyHoldTicks[ 6 ] & 8 ) == 0 )
		i -= 4;
	    if( keyHoldTicks[ 6 ] > 0 && keyHoldTicks[ 6 ] < 8 )
		keyHoldTicks[ 6 ]++;
	    if( ( keyHoldTicks[ 7 ] & 8 ) == 0 )
		i--;
	    if( keyHoldTicks[ 7 ] > 0 && keyHoldTicks[ 7 ] < 8 )
		keyHoldTicks[ 7 ]++;
	    if( i != 0 )
		rotateAim( i );
	    break;
	case 2:
	    // Grows only after the first FIRE press in state 2 has set a charge. Until then the state
	    // idles.
	    if( powerCharge != 0 )
		chargePower();
	    break;
	case 3:
	    updateBall();
	    break;
	}
    }

    public void flipView() {
        // Mirrors everything for the other layer across the map centre; for example, with mapWidth
        // 10 the world width is 40960 and posX 1000 becomes 39959.
        int worldWidth = mapWidth * 4096;
        int worldHeight = mapHeight * 4096;
        layer = layer + 1 & 1;
        ball.posX = worldWidth - 1 - ball.posX;
        ball.posY = worldHeight - 1 - ball.posY;
        ball.startPosX = worldWidth - 1 - ball.startPosX;
        ball.startPosY = worldHeight - 1 - ball.startPosY;
        aimX = worldWidth - 1 - aimX;
        aimY = worldHeight - 1 - aimY;
        cupX = mapWidth - 1 - cupX;
        cupY = mapHeight - 1 - cupY;
        flagX = mapWidth - 1 - flagX;
        flagY = mapHeight - 1 - flagY;
        // Inverts the projection to get a world point under the camera: x = (sx - 2sy) * 128 and y
        // = (sx + 2sy) * 128. It mirrors that point and projects it back. Height is not included.
        int camWorldX = worldWidth - 1 - (cameraX - 2 * cameraY) * 128;
        int camWorldY = worldHeight - 1 - (cameraX + 2 * cameraY) * 128;
	cameraX = (camWorldX >> 8) + (camWorldY >> 8);
	cameraY = (camWorldY >> 9) - (camWorldX >> 9);
        // 256 is half of the 512-unit turn, so the aim keeps pointing the same way on the map.
        aimAngle = (aimAngle + 256) % 512;
        shadowIndex = (aimAngle + 32) / 64 & 7;
        // Mirrored bounds swap places: the new minCol is w-1-maxCol and the new maxCol is
        // w-1-minCol.
        int swap = mapWidth - 1 - maxCol;
        maxCol = mapWidth - 1 - minCol;
        minCol = swap;
        swap = mapHeight - 1 - maxRow;
        maxRow = mapHeight - 1 - minRow;
        minRow = swap;
        repaintNeeded = true;
        canvas.repaint( 0, 0, 96, 65 );
        canvas.serviceRepaints();
    }
    
    /**
     * Pans the camera. When the full step leaves the allowed area, it tries a step along the tile
     * diagonal, halving the other axis. For example dy = 32 becomes x +/- 32, y + 16.
     */
    public void panCamera( int dx, int dy ) {
        // When dx and dy are both non-zero and the full step fails, only the dy branch runs and dx
        // is dropped.
        if( isWithinBounds( cameraX + dx, cameraY + dy ) ) {
            cameraX += dx;
            cameraY += dy;
        } else if( dy != 0 ) {
            int fullDy = dy;
            dy /= 2;
            if( isWithinBounds( cameraX + fullDy, cameraY + dy ) ) {
                cameraX += fullDy;
                cameraY += dy;
            } else if( isWithinBounds( cameraX - fullDy, cameraY + dy ) ) {
                cameraX -= fullDy;
                cameraY += dy;
            }
        } else if( dx != 0 ) {
            // A horizontal step keeps all of dx and adds half of it to y, trying +dx/2 first and
            // then -dx/2; for example, dx = 64 tries (+64, +32) and then (+64, -32).
            int fullDx = dx;
            dx /= 2;
            if( isWithinBounds( cameraX + fullDx, cameraY + dx ) ) {
                cameraX += fullDx;
                cameraY += dx;
            } else if( isWithinBounds( (cameraX + fullDx), (cameraY - dx) ) ) {
                cameraX += fullDx;
                cameraY -= dx;
            }
        }
    }
    
    public boolean isWithinBounds( int screenX, int screenY ) {
        // Same inverse projection as flipView, divided down to tiles: (sx - 2sy) * 128 / 4096.
        // Integer division truncates toward zero, so values from -31 to 31 all give column 0.
        int col = ( screenX - 2 * screenY ) / 32;
        int row = ( screenX + 2 * screenY ) / 32;
        return col >= minCol && col <= maxCol && row >= minRow && row <= maxRow;
    }
    
    public void rotateAim( int step ) {
        // Adding 512 keeps the sum non-negative before the modulo; for example, 2 - 4 + 512 = 510.
        aimAngle = (aimAngle + step + 512) % 512;
	aimX = ball.posX + 7400 * MathUtil.cosValue( aimAngle ) / 128;
	aimY = ball.posY + 7400 * MathUtil.sineValue( aimAngle ) / 128;
	canvas.repaint( 0, 0, 96, 65 );
    }
    
    public void chargePower() {
        // The first call jumps to 160, and later calls add 32 + charge/16, so the charge speeds
        // up: 160, 202, 246, and so on.
        if( powerCharge < 160 )
            powerCharge = 160;
        else
            powerCharge += 32 + ( powerCharge / 16 );
        // Maps 0 to 4096 onto 0 to 48 pixels; for example, a charge of 2048 gives 24.
        powerBar.image.width = powerCharge * 48 / 4096;
        canvas.repaint( 0, 0, 96, 65 );
        canvas.serviceRepaints();
        // Reaching the cap fires the shot even while FIRE is still held.
        if( powerCharge >= 4096 )
            shoot();
    }

    public void shoot() {
	// A quick tap still shoots with the minimum charge of 160.
	if( powerCharge < 160 )
	    powerCharge = 160;
	ball.velX = powerCharge * MathUtil.cosValue( aimAngle ) / 128;
	ball.velY = powerCharge * MathUtil.sineValue( aimAngle ) / 128;
	// The state changes before strokes and the charge are reset, and setState(3) repaints. Zeroing
	// powerCharge stops update from charging again.
	setState( 3 );
        strokes++;
        pageIndex = 0;
        repaintNeeded = true;
        powerCharge = 0;
        powerBar.image.width = 0;
    }

    /**
     * Runs one tick of ball motion. A hidden ball ends the hole, a moving ball is stepped through
     * the tiles, and a stopped ball returns play to state 0.
     */
    public synchronized void updateBall() {
	if( ball.hidden ) {
            canvas.serviceRepaints();
	    setState( 4 );
	} else if( ball.isMoving() ) {
	    // The step loop below runs until both remaining values reach 0. Apart from the water
	    // branch, that depends on what Ball.moveBounded does with them.
	    ball.remainingDx = ball.velX;
	    ball.remainingDy = ball.velY;
	    int tileX = ball.posX / 4096;
	    int tileY = ball.posY / 4096;
	    short tileCell = tileData[ layer ][ tileX ][ tileY ];
	    // Only type-1 cells with bit 7 set are searched in the portal and water lists.
	    boolean marked = ( tileCell >>> 7 & 1 ) == 1 && ( tileCell & 3 ) == 1;
	    boolean onPortal = false;
	    int portalWord = 0;
	    if( marked ) {
		for( int p = 0; p < portals[ layer ].length; p++ ) {
		    int portal = portals[ layer ][ p ];
		    if( ( portal & 127 ) != tileX || ( portal >>> 7 & 127 ) != tileY )
			continue;
		    onPortal = true;
		    portalWord = portal;
		    break;
		}

	    }
	    // In the cup's tile, if bounceFromTile accepts the ball, it is drawn at the tile centre and
	    // then hidden.
	    if( tileX == cupX && tileY == cupY ) {
		if( ball.bounceFromTile( tileX, tileY ) ) {
		    canvas.repaint( 0, 0, 96, 65 );
		    canvas.serviceRepaints();
		    ball.posX = tileX * 4096 + 2048;
		    ball.posY = tileY * 4096 + 2048;
		    canvas.repaint( 0, 0, 96, 65 );
		    canvas.serviceRepaints();
		    ball.hidden = true;
		}
	    } else if( onPortal ) {
		if( ball.bounceFromTile(tileX, tileY) ) {
		    // The ball is first drawn at the source tile centre, then moved to the destination
		    // tile at the entry offset for the portal's direction.
		    int dir = portalWord >>> 14 & 3;
		    int destX = portalWord >>> 16 & 255;
		    int destY = portalWord >>> 24 & 255;
		    canvas.repaint( 0, 0, 96, 65 );
		    canvas.serviceRepaints();
		    ball.posX = ( tileX * 4096 + 2048 );
		    ball.posY = ( tileY * 4096 + 2048 );
		    canvas.repaint( 0, 0, 96, 65 );
		    canvas.serviceRepaints();
		    ball.posX = ( destX * 4096 + entryOffsetX[ dir ] );
		    ball.posY = ( destY * 4096 + entryOffsetY[ dir ] );
		    // Exit speed grows with the height fall from source to destination, at least 1; for
		    // example, heights 4 to 1 give drop 3 and a speed of 768 on one axis.
		    int drop = ( tileData[ layer ][ tileX ][ tileY ] >>> 2 & 7 ) - ( tileData[ layer ][ destX ][ destY ] >>> 2 & 7 );
		    if( drop <= 1 )
			drop = 1;
		    ball.velX = ( drop * exitVelX[ dir ] );
		    ball.velY = ( drop * exitVelY[ dir ] );
		    // Only the moving axis gets a random ±128. The whole velocity is then turned by up to
		    // ±16 angle units, and the remaining step is restarted from it.
		    if( ball.velX != 0 )
			ball.velX += MathUtil.randomRange( -128, 128);
		    if( ball.velY != 0 )
			ball.velY += MathUtil.randomRange( -128, 128);
		    ball.remainingDx = ball.velX;
		    ball.remainingDy = ball.velY;
		    ball.rotateVelocity( MathUtil.randomRange( -16, 16 ) );
		    repaintNeeded = true;
		}
	    }
	    while( ball.remainingDx != 0 || ball.remainingDy != 0 ) {
		tileX = ball.posX / 4096;
		tileY = ball.posY / 4096;
		tileCell = tileData[ layer ][ tileX ][ tileY ];
		int type = tileCell & 3;
		int cellX = tileX * 4096;
		int cellY = tileY * 4096;
		// By default the ball may move from one unit before the tile to its far edge, so it can
		// leave the tile.
		int minY = cellY - 1;
		int minX = cellX - 1;
		int maxY = cellY + 4096;
		int maxX = cellX + 4096;
		int height = tileCell >>> 2 & 7;
		int edges = tileCell >>> 8 & 0xf;
		int corners = tileCell >>> 12 & 0xf;
		int blocked = 0;
		if( edges > 0 || corners > 0 ) {
		    int side = 0;
		    // With corner bits, a ball within 1400 units of a side is kept inside that band for
		    // this step. side takes the same 1/2/4/8 value as that edge bit. A ball in the middle
		    // is held to the inner square from 1400 to 2695.
		    if( type != 3 && corners > 0 ) {
			if( cellY + 1400 >= ball.posY ) {
			    side = 4;
			    maxY = cellY + 1400 + 1;
			} else if( cellY + 4096 - 1 - 1400 <= ball.posY ) {
			    side = 1;
			    minY = cellY + 4096 - 2 - 1400;
			} else if( cellX + 1400 >= ball.posX ) {
			    side = 8;
			    maxX = cellX + 1400 + 1;
			} else if( cellX + 4096 - 1 - 1400 <= ball.posX ) {
			    side = 2;
			    minX = cellX + 4096 - 2 - 1400;
			} else {
			    minY = cellY + 1400;
			    minX = cellX + 1400;
			    maxY = cellY + 4096 - 1 - 1400;
			    maxX = cellX + 4096 - 1 - 1400;
			}
		    }
		    // A wall on the -y edge moves minY in to 1400 unless the ball is in the +y band. In
		    // the flank bands a corner bit adds the wall too. The next three blocks do the same
		    // for -x, +y and +x, and blocked collects the walls for moveBounded.
		    if( ( side != 1 && ( edges & 4 ) == 4 ) || ( side == 8 && ( edges & 8 ) != 8 && ( corners & 8 ) == 8 ) || 
			( side == 2 && ( edges & 2 ) != 2 && ( corners & 4 ) == 4 ) ) {
			minY = cellY + 1400;
			blocked |= 4;
		    }
		    if( ( side != 2 && ( edges & 8 ) == 8 ) || ( side == 1 && ( edges & 1 ) != 1 && ( corners & 1 ) == 1 ) || 
			( side == 4 && ( edges & 4 ) != 4 && ( corners & 8 ) == 8 ) ) {
			minX = cellX + 1400;
			blocked |= 8;
		    }
		    if( ( side != 4 && ( edges & 1 ) == 1 ) || ( side == 8 && ( edges & 8 ) != 8 && ( corners & 1 ) == 1 ) || 
			( side == 2 && ( edges & 2 ) != 2 && ( corners & 2 ) == 2 ) ) {
			maxY = cellY + 4096 - 1 - 1400;
			blocked |= 1;
		    }
		    if( ( side != 8 && ( edges & 2 ) == 2 ) || ( side == 1 && ( edges & 1 ) != 1 && ( corners & 2 ) == 2 ) || 
			( side == 4 && ( edges & 4 ) != 4 && ( corners & 4 ) == 4 ) ) {
			maxX = cellX + 4096 - 1 - 1400;
			blocked |= 2;
		    }
		}
		// ball fell into water: count a stroke and put it back where the shot started
		if( ( tileCell >>> 7 & 1 ) == 1 && ( tileCell & 3 ) == 1 ) {
		    for( int w = 0; w < waterCells[ layer ].length; w++ ) {
			int cell = waterCells[ layer ][ w ];
			if( ( cell & 255 ) != tileX || ( cell >>> 8 & 255 ) != tileY )
			    continue;
			ball.velX = 0;
			ball.velY = 0;
			ball.remainingDx = 0;
			ball.remainingDy = 0;
			repaintNeeded = true;
			waterJump = true;
			strokes++;
			canvas.repaint( 0, 0, 96, 65 );
			canvas.serviceRepaints();
			// Back to the position, height and start recorded by setState(1).
			ball.posX = ball.startPosX;
			ball.posY = ball.startPosY;
			ball.height = ball.startHeight;
			// Recentres only when the restart point is more than 40 pixels across or 24 pixels up
			// or down from the camera.
			if( MathUtil.absLong( ( ball.posX >> 8 ) + ( ball.posY >> 8 ) - cameraX ) > 40L || 
			    MathUtil.absLong( ( ball.posY >> 9 ) - ( ball.posX >> 9 ) - ball.height - cameraY ) > 24L ) {
			    clampCamera( 8 );
			    repaintNeeded = true;
			}
			canvas.repaint( 0, 0, 96, 65 );
			canvas.serviceRepaints();
			return;
		    }

		}
		ball.moveBounded( minY, minX, maxY, maxX, tileCell, blocked );
		// On a slope the ball speeds up toward directions 0 and 1 by 64 and toward 2 and 3 by 96,
		// and is never left at 0 speed along that axis. Its height falls across the tile; for
		// example, at h = 3 with offsetY 2304 in direction 0, the height is 24 - 4 = 20.
		if( type == 2 ) {
		    int offsetX = ball.posX - ( tileX * 4096 ) + 256;
		    int offsetY = ball.posY - ( tileY * 4096 ) + 256;
		    switch( tileCell >>> 5 & 3 ) {
		    case 0:
			ball.velY += 64;
			if( ball.velY == 0 )
			    ball.velY = 1;
			ball.height = ( height * 8 - ( offsetY * 8 ) / 4096 );
			break;
		    case 1:
			ball.velX += 64;
			if( ball.velX == 0 )
			    ball.velX = 1;
			ball.height = ( height * 8 - ( offsetX * 8 ) / 4096 );
			break;
		    case 2:
			ball.velY -= 96;
			if( ball.velY == 0 )
			    ball.velY = -1;
			ball.height = ( height * 8 - ( 8 - offsetY * 8 / 4096 ) );
			break;
		    case 3:
			ball.velX -= 96;
			if( ball.velX == 0 )
			    ball.velX = -1;
			ball.height = ( height * 8 - ( 8 - offsetX * 8 / 4096 ) );
			break;
		    }
		    // Slopes skip friction and the stop test, so a ball keeps rolling until it leaves the
		    // slope.
		    continue;
		}
		ball.height = ( height * 8 );
		// Friction applies only once the whole tick's movement has been used up.
		if( ball.remainingDx == 0 && ball.remainingDy == 0 )
		    ball.applyFriction(5);
		// The outer test passes unless both components are at least 64. The ball then stops when
		// its speed squared is under 4096, that is, under 64; for example, (40, 30) gives 2500 and
		// stops.
		if( ball.velX < 64 || ball.velY < 64 )
		    if( ball.velX * ball.velX + ball.velY * ball.velY < 4096 ) {
			ball.velX = 0;
			ball.velY = 0;
		    }
	    }
	    // While rolling, the camera jumps straight onto the ball once it is more than 40 pixels
	    // across or 24 pixels up or down from the centre.
	    if( MathUtil.absLong( (ball.posX >> 8) + (ball.posY >> 8 ) - cameraX ) > 40L || 
		MathUtil.absLong( ( ball.posY >> 9 ) - ( ball.posX >> 9) - ball.height - cameraY ) > 24L ) {
		int dx = ( ball.posX >> 8 ) + ( ball.posY >> 8 ) - cameraX;
		int dy = ( ball.posY >> 9 ) - ( ball.posX >> 9) - ball.height - cameraY;
		cameraX = cameraX + dx;
		cameraY = cameraY + dy;
		repaintNeeded = true;
	    }
	} else {
	    setState( 0 );
	    // After the ball stops, the camera moves only as far as needed to keep the ball within 24
	    // x 8 pixels of the centre.
	    clampCamera( 24 );
	}
	canvas.repaint( 0, 0, 96, 65 );
	canvas.serviceRepaints();
    }

    public int tileAt( int x, int y, int k ) {
	// Edge and corner passes and painting read past the map edges, and get the level's
	// outOfBoundsTile there. Cells are shorts, so one with bit 15 set comes back negative, but the
	// readers here mask after shifting.
	if( x < 0 || x > mapWidth - 1 || y < 0 || y > mapHeight - 1 )
	    return outOfBoundsTile;
	return tileData[ k ][ x ][ y ];
    }

    public void handleKey( int key ) {
	int action = canvas.getGameAction( key );
	// Checks run in priority order: finished hole, first-hole menu, save dialog, pause menu,
	// opening the menu, then play keys.
	if( state == 4 ) {
	    if( key == -6 || action == Canvas.FIRE ) {
                ResourceCache.clearAll();
                // Records this hole's strokes and moves the game on to the next hole index before
                // leaving.
                midlet.game.setStroke( holeIndex, strokes );
                midlet.game.advance( holeIndex + 1 );
		canvas.setScreen( midlet.game );
            }
	} else if( menuOpen && holeIndex == 0 && strokes == 0 ) {
	    if( key == -6 ) {
		saveDialogOpen = false;
		canvas.setScreen( midlet.mainMenu );
	    } else {
	        menuOpen = false;
		repaintNeeded = true;
                canvas.repaint( 0, 0, 96, 65 );
                canvas.serviceRepaints();
	    }
	    return;	    
        } else if( saveDialogOpen ) {
	    if( key == -6 || key == -7 ) {
		if( key == -6 ) {
                    // Saving also puts a "Saved Game" entry at the top of the main menu and
                    // selects it.
                    midlet.saveGame( midlet.game );
                    midlet.mainMenu.insertItem( 0, "Saved Game", null, midlet.savedGameCommand );
                    midlet.mainMenu.select( 0 );
                }
                saveDialogOpen = false;
                canvas.setScreen( midlet.mainMenu );
            }
        } else if( menuOpen ) {
	    if( key == -6 )
		saveDialogOpen = true;
	    else if( key == -7 )
		menuOpen = false;
	    repaintNeeded = true;
	    canvas.repaint( 0, 0, 96, 65 );
	    canvas.serviceRepaints();
	} else if( key == -6 || key == -7 ) {
	    menuOpen = true;
	    repaintNeeded = true;
	    canvas.repaint( 0, 0, 96, 65 );
	    canvas.serviceRepaints();
	} else if( state != 3 && state != 4 ) {
	    // Marks the key pressed and runs update(0) at once, so a tap pans or turns even between
	    // ticks.
	    setKeyState( key, 0 );
	    update( 0 );
	    // Slot 9 is never counted up, so it stays 0 while '#' is held, and any other key pressed
	    // meanwhile flips the view again.
	    if( keyHoldTicks[9] == 0 ) {
		flipView();
	    } else if( action == Canvas.FIRE ) {
		switch( state ) {
		case 0:
		    setState( 1 );
		    break;
		case 1:
		    setState( 2 );
		    break;
		case 2:
		    chargePower();
		    break;
		}
	    } else if( key == Canvas.KEY_NUM0 ) {
		switch( state ) {
		case 1:
		    setState( 0 );
		    break;
		case 2:
		    setState( 1 );
		    break;
		}
	    }
	}
    }
    
    private void setKeyState(int key, int ticks ) {
	// Sets every matching slot, so one key can drive several; for example, a key with game action
	// RIGHT sets slots 1 and 4.
	int action = canvas.getGameAction( key );
	for( int k = 0; k < 16; k++ ) {
	    if( key != 0 && keyCodes[ k ] == key )
		keyHoldTicks[ k ] = ticks;
	    else if( action != 0 && actionCodes[ k ] == action )
		keyHoldTicks[ k ] = ticks;
	}
	
    }
    
    public void onKeyReleased( int key  ) {
        int action = canvas.getGameAction( key );
	// Releasing FIRE in state 2 after charging has begun shoots with the charge built so far.
	if( powerCharge > 0 && state == 2 && action == Canvas.FIRE )
	    shoot();
	setKeyState( key, -1 );
    }
    
    /**
     * Moves the camera only as far as needed to keep the ball within (48 - margin) x (32 - margin)
     * pixels of its centre; a larger margin keeps the ball nearer the centre.
     */
    public void clampCamera( int margin ) {
	repaintNeeded = true;
	// Ball position projected to screen coordinates, the same space as the camera.
	int ballX = ( ball.posX >> 8 ) + ( ball.posY >> 8 );
	int ballY = ( ball.posY >> 9 ) - ( ball.posX >> 9) - ball.height;
	int rangeX = 48 - margin;
	int rangeY = 32 - margin;
	int dx = 0;
	int dy = 0;
	// Example with margin 24: rangeX is 24; for a ball at 100 and a camera at 130, 130 > 124 gives
	// dx = -6 and the camera moves to 124.
	if( cameraX > ballX + rangeX )
	    dx = ballX + rangeX - cameraX;
	else if( cameraX < ballX - rangeX )
	    dx = ballX - rangeX - cameraX;
	if( cameraY > ballY + rangeY )
	    dy = ballY + rangeY - cameraY;
	else if( cameraY < ballY - rangeY )
	    dy = ballY - rangeY - cameraY;
	cameraX = cameraX + dx;
	cameraY = cameraY + dy;
    }
    
    public void setState(int newState) {
	state = newState;
	// pageIndex 1 picks the second row of ball sprites only while charging.
	pageIndex = state != 2 ? 0 : 1;
	// Entering aim stores the shot start, which the water reset returns to and the shadow and
	// frame sprites are drawn at.
	if( state == 1 ) {
	    waterJump = false;
	    ball.startPosX = ball.posX;
	    ball.startPosY = ball.posY;
	    ball.startHeight = ball.height;
	    aimX = ball.posX + 7400 * MathUtil.cosValue( aimAngle ) / 128;
	    aimY = ball.posY + 7400 * MathUtil.sineValue( aimAngle ) / 128;
	    clampCamera( 8 );
	} else if( state == 2 ) {
	    powerCharge = 0;
	    powerBar.image.width = 0;
	    // Puts the aim box under the ball, held inside the 96 x 65 view around the camera with a
	    // 1-pixel margin.
	    aimBox.posX = MathUtil.clamp( ( ball.posX >> 8 ) + ( ball.posY >> 8 ) - aimBox.width / 2, 
					  cameraX - 48 + 1, cameraX + 48 - aimBox.width - 1 );
	    aimBox.posY = MathUtil.clamp( ( ball.posY >> 9 ) - ( ball.posX >> 9) - ball.height + 2, 
					  cameraY - 32 + 1, cameraY + 32 - aimBox.height - 1 );
	    powerBar.posX = aimBox.posX + 1;
	    powerBar.posY = aimBox.posY + 1;
	}
	repaintNeeded = true;
	canvas.repaint( 0, 0, 96, 65 );
    }
    
    public void paint(Graphics g ) {
        // State 4 always redraws fully so the result overlay stays on screen.
        boolean fullRedraw = repaintNeeded || state == 4;
        repaintNeeded = false;
	// Translates so the camera point lands at screen (48, 32). left..right and top..bottom then
	// cover the view in projected coordinates; for example, cameraX 100 gives left 52 and right
	// 148.
	int i = 48 - cameraX;
	int j = 32 - cameraY;
        g.translate( i, j );
	i = -i;
	j = -j;
	paintScene(g, fullRedraw, i, i + 96, j, j + 65 );
    }

    /**
     * With fullRedraw set it redraws every tile that may be visible. Otherwise only a few tiles
     * around the ball's old and new positions are redrawn under a small clip. Tiles are drawn from
     * high x to low x and low y to high y, so nearer tiles cover farther ones.
     */
    public void paintScene(Graphics g, boolean fullRedraw, int left, int right, int top, int bottom) {
	boolean shadowDrawn = false;
	if( fullRedraw || state != 2 || powerCharge > 0 && pageIndex == 0 ) {
	    // Inverse projection of the view corners to tile ranges. maxHeight and the extra 1 widen
	    // it so raised tiles whose base lies off-screen are still drawn.
	    int minX = ( left - 2 * bottom ) / 32 - maxHeight - 1;
	    int maxX = ( right - 2 * top ) / 32;
	    int minY = ( left + 2 * top ) / 32 - 1;
	    int maxY = ( right + 2 * bottom ) / 32 + maxHeight;
	    int ballTileX = ball.posX / 4096;
	    int ballTileY = ball.posY / 4096;
	    if( !fullRedraw ) {
	        // A partial redraw covers a box of about two tiles around the ball's current and last
	        // positions.
	        minX = Math.min( ballTileX - 2, ball.lastPosX / 4096 - 2 );
	        minY = Math.min( ballTileY - 2, ball.lastPosY / 4096 - 2 );
	        maxX = Math.min( ballTileX + 2, ball.lastPosX / 4096 + 2 );
	        maxY = Math.min( ballTileY + 2, ball.lastPosY / 4096 + 2 );
	        if( state == 1 || state == 2 ) {
		    // When the aim crosses into another eighth, the area grows to cover both the old and
		    // new direction sprites: 18 pixels each side, 40 up and 7 down from the ball.
		    int newShadowIndex = ( aimAngle + 32 ) / 64 & 7;
		    if( newShadowIndex != shadowIndex ) {
			maxX += 4;
			maxY += 2;
			minY -= 4;
			minX -= 2;
		    }
		    minX = Math.min( minX, aimX / 4096 - 2 );
		    minY = Math.min( minY, aimY / 4096 - 2 );
		    maxX = Math.max( maxX, aimX / 4096 + 2 );
		    maxY = Math.max( maxY, aimY / 4096 + 2 );
		    left = Math.min( ( ball.posX >> 8 ) + ( ball.posY >> 8 ), ( aimX >> 8 ) + ( aimY >> 8 ) ) - 5;
		    top = Math.min( ( ball.posY >> 9 ) - ( ball.posX >> 9 ) - ball.height, ( aimY >> 9 ) - ( aimX >> 9 ) - ball.lastHeight ) - 5;
		    right = Math.max( ( ball.posX >> 8 ) + ( ball.posY >> 8 ), ( aimX >> 8 ) + ( aimY >> 8 ) ) + 5;
		    bottom = Math.max( ( ball.posY >> 9 ) - ( ball.posX >> 9 ) - ball.height, ( aimY >> 9 ) - ( aimX >> 9 ) - ball.lastHeight ) + 5;
		    if( newShadowIndex != shadowIndex ) {
			left = Math.min( left, ( ball.posX >> 8 ) + ( ball.posY >> 8 ) - 18 );
			top = Math.min( top, ( ball.posY >> 9 ) - ( ball.posX >> 9 ) - ball.height - 40 );
			right = Math.max( right, ( ball.posX >> 8 ) + ( ball.posY >> 8 ) + 18 );
			bottom = Math.max( bottom, ( ball.posY >> 9 ) - ( ball.posX >> 9 ) - ball.height + 7 );
		    }
		    shadowIndex = newShadowIndex;
		    g.setClip( left, top, right - left, bottom - top );
	        }
	    }
	    // While looking or rolling, the clip is the box around the ball's old and new screen
	    // points, padded by 5 pixels.
	    if( !fullRedraw && ( state == 3 || state == 0 ) ) {
		left = Math.min( ( ball.posX >> 8 ) + ( ball.posY >> 8 ), ( ball.lastPosX >> 8 ) + ( ball.lastPosY >> 8 ) ) - 5;
		top = Math.min( ( ball.posY >> 9 ) - ( ball.posX >> 9 ) - ball.height, ( ball.lastPosY >> 9 ) - ( ball.lastPosX >> 9 ) - ball.lastHeight ) - 5;
		right = Math.max( ( ball.posX >> 8 ) + ( ball.posY >> 8 ), ( ball.lastPosX >> 8 ) + ( ball.lastPosY >> 8 ) ) + 5;
		bottom = Math.max( ( ball.posY >> 9 ) - ( ball.posX >> 9 ) - ball.height, ( ball.lastPosY >> 9 ) - ( ball.lastPosX >> 9 ) - ball.lastHeight ) + 5;
		g.setClip( left, top, right - left, bottom - top );
	    }
	    if( fullRedraw ) {
		g.setColor( 16777215 );
		g.fillRect( left, top, right - left, bottom - top );
	    }
	    // The loop runs from high x to low x and low y to high y, so nearer tiles are drawn over
	    // farther ones.
	    for( int x = maxX; x >= minX; x-- ) {
		for( int y = minY; y <= maxY; y++ ) {
		    int tileCell = tileAt( x, y, layer );
		    int height = tileCell >>> 2 & 7;
		    int dir = tileCell >>> 5 & 3;
		    int drawHeight = height;
		    // 16 pixels across per step in x or y, 8 pixels up or down per step, and 8 more up per
		    // height level; for example, (2, 3) at height 1 gives (80, -8).
		    int screenX = x * 16 + y * 16;
		    int screenY = y * 8 - x * 8 - drawHeight * 8 - 8;
		    // Skips tiles wholly left, right or above the area. There is no test below it.
		    if( screenX + 64 < left || screenX > right || screenY + 32 < top )
			continue;
		    int type = tileCell & 3;
		    boolean marked = ( tileCell >>> 7 & 1 ) == 1 && ( tileCell & 3 ) == 1;
		    boolean portalStart = false;
		    boolean portalEnd = false;
		    int portalDir = 0;
		    if( marked ) {
			for( int p = 0; p < portals[ layer ].length; p++ ) {
			    int portal = portals[ layer ][ p ];
			    if( ( portal & 127 ) == x && ( portal >>> 7 & 127 ) == y ) {
				portalStart = true;
				portalDir = portal >>> 14 & 3;
				break;
			    }
			    if( ( portal >>> 16 & 255 ) == x && ( portal >>> 24 & 255 ) == y ) {
				portalEnd = true;
				portalDir = portal >>> 14 & 3;
				break;
			    }
			}
		    }

		    int edges = tileCell >>> 8 & 0xf;
		    int corners = tileCell >>> 12 & 0xf;
		    // A low type-0 cell draws the side faces of raised neighbours. On the -x and +y edges
		    // a ramp sprite is drawn only when the neighbour's bits 5-7 are 1. On the +x and -y
		    // edges one sprite is drawn per height step, with the top step swapped by neighbour
		    // variant and layer. A negative rise draws nothing.
		    if( type == 0 ) {
			if( ( edges & 8 ) == 8 ) {
			    int neighbour = tileAt( x + dirDeltaX[ 3 ], y + dirDeltaY[ 3 ], layer );
			    int neighbourHeight = neighbour >>> 2 & 7;
			    if( ( neighbour >>> 5 & 7 ) == 1 )
				rampSprites[ 3 ].draw( g, screenX, screenY - ( neighbourHeight - height ) * 8 );
			}
			if( ( edges & 1 ) == 1 ) {
			    int neighbour = tileAt( x + dirDeltaX[ 0 ], y + dirDeltaY[ 0 ], layer );
			    int neighbourHeight = neighbour >>> 2 & 7;
			    if( ( neighbour >>> 5 & 7 ) == 1 )
				rampSprites[ 0 ].draw( g, screenX, screenY - ( neighbourHeight - height ) * 8 );
			}
			if( ( edges & 2 ) == 2 ) {
			    int neighbour = tileAt( x + dirDeltaX[ 1 ], y + dirDeltaY[ 1 ], layer );
			    int rise = ( neighbour >>> 2 & 7 ) - height;
			    for( int step = 0; step < rise; step++ ) {
				Sprite sideSprite = rampSprites[ 1 ];
				if( step == 0 ) {
				    int neighbourKind = neighbour >>> 5 & 7;
				    if( layer == 0 ) {
					switch( neighbourKind ) {
					case 4:
                                            sideSprite = sandSprites[ 0 ];
					    break;
					case 6:
					    sideSprite = sandSprites[ 2 ];
					    break;
					case 7:
					    sideSprite = null;
					    break;
					}
				    } else {
					switch( neighbourKind ) {
					case 4:
					    sideSprite = sandSprites[ 2 ];
					    break;
					case 5:
					    sideSprite = null;
					    break;
                                        case 6:
					    sideSprite = sandSprites[ 0 ];
					    break;
					}
				    }
				}
				if( sideSprite != null )
				    sideSprite.draw( g, screenX, screenY - ( rise - step ) * 8 );
			    }

			}
			if( ( edges & 4 ) == 4 ) {
			    int neighbour = tileAt( x + dirDeltaX[ 2 ], y + dirDeltaY[ 2 ], layer );
			    int rise = ( neighbour >>> 2 & 7 ) - height;
			    for( int step = 0; step < rise; step++ ) {
				Sprite sideSprite = rampSprites[ 2 ];
				if( step == 0 ) {
				    int neighbourKind = neighbour >>> 5 & 7;
				    if( layer == 0 ) {
					switch( neighbourKind ) {
					case 4:
					    sideSprite = null;
					    break;
					case 5:
					    sideSprite = sandSprites[ 1 ];
					    break;
					case 7:
					    sideSprite = sandSprites[ 3 ];
					    break;
					}
				    } else {
					switch( neighbourKind ) {
					case 5:
					    sideSprite = sandSprites[ 3 ];
					    break;
					case 6:
					    sideSprite = null;
					    break;
					case 7:
					    sideSprite = sandSprites[ 1 ];
					    break;
					}
				    }
				}
				if( sideSprite != null )
				    sideSprite.draw( g, screenX, screenY - ( rise - step ) * 8 );
			    }

			}
		    }
		    Sprite sprite = null;
		    switch( type ) {
		    case 0:
			int variant = tileCell >>> 5 & 7;
			// Variant 1 becomes sprite 10 where MathUtil.maskedNoise(index, 15) is 0, and variant
			// 2 picks 8 or 9 from maskedNoise(index, 1). On layer 1 the index is built from the
			// turned-back coordinates, so a cell makes the same choice in both views.
			if( variant == 1 ) {
			    if( MathUtil.maskedNoise( layer == 0 ? x + y * mapHeight : mapWidth - 1 - x + ( mapHeight - 1 - y ) * mapHeight, 15 ) == 0 )
				variant = 10;
			} else if( variant == 2 ) {
			    if( MathUtil.maskedNoise( layer == 0 ? x + y * mapHeight : mapWidth - 1 - x + ( mapHeight - 1 - y ) * mapHeight, 1 ) == 0 )
				variant = 8;
			    else
				variant = 9;
			}
			if( sprite == null )
			    sprite = tileSprites[ layer ][ variant ];
			break;

		    case 1:
			// Water uses the neighbour-based sprite from bits 16-17. Other type-1 cells use the
			// plain floor.
			if( marked ) {
			    for( int w = 0; w < waterCells[ layer ].length; w++ ) {
				int cell = waterCells[ layer ][ w ];
				if( ( cell & 255 ) == x && ( cell >>> 8 & 255 ) == y )
				    sprite = waterSprites[ cell >>> 16 & 255 ];
			    }

			}
			if( sprite == null )
			    sprite = floorSprite;
			break;

		    case 2:
			sprite = holeSprites[ dir ];
			break;

		    case 3:
			// A type-3 cell with corner bits, such as one rebuilt in loadLevel, draws as floor.
			if( corners == 0 )
			    sprite = flagSprites[ dir ];
			else
			    sprite = floorSprite;
			break;
		    }
		    if( sprite != null )
			sprite.draw( g, screenX, screenY );
		    int baseX = screenX;
		    int baseY = screenY - 4;
		    Sprite[] edgeSprites = null;
		    // Walls use arrowSprites on type-1 cells and the slope's wallSprites row on type-2
		    // cells.
		    if( edges > 0 || corners > 0 ) {
			switch( type ) {
			case 1:
			    edgeSprites = arrowSprites;
			    break;
			case 2:
			    edgeSprites = wallSprites[ dir ];
			    break;
			}
		    }
		    if( type == 1 && ( corners & 4 ) == 4 )
			slopeSprites[ 2 ].draw( g, baseX, baseY );
		    // The far +x and -y edges are drawn before the ball and the near -x and +y edges after
		    // it, so near walls cover the ball. On a portal end, the fence for its direction
		    // replaces the edge sprite.
		    if( edgeSprites != null ) {
			if( portalEnd && portalDir == 1 )
			    fenceSprites[ 1 ].draw( g, baseX, baseY - 4 );
			else if( ( edges & 2 ) == 2 )
			    edgeSprites[ 1 ].draw( g, baseX, baseY );
			if( portalEnd && portalDir == 2 )
			    fenceSprites[ 2 ].draw( g, baseX, baseY - 4 );
			else if( ( edges & 4 ) == 4 )
			    edgeSprites[ 2 ].draw( g, baseX, baseY );
			if( ( edges & 2 ) == 2 && ( edges & 4 ) == 4 )
			    overlaySprite.draw( g, baseX, baseY );
		    }
		    if( type == 3 && dir == 2 ) {
			if( corners == 0 )
			    coinSprites[ dir ].draw( g, baseX, baseY );
			else
			    bumperSprites[ dir ].draw( g, baseX, baseY );
		    }
		    if( (x == cupX && y == cupY) || portalStart )
			cursorSprite.draw( g, screenX, screenY );
		    // The ball is drawn when its own tile is reached. The start shadow is drawn here only
		    // if the start is on this tile and not lower on screen than the ball; shadowDrawn then
		    // stops the second draw below.
		    if( x == ballTileX && y == ballTileY ) {
			if( state != 3 && ballShadowSprites[ pageIndex ][ shadowIndex ] != null && ball.startPosX / 4096 == x && ball.startPosY / 4096 == y
			    && ( ball.startPosY >> 9 ) - ( ball.startPosX >> 9 ) - ball.startHeight <= ( ball.posY >> 9 ) - ( ball.posX >> 9 ) - ball.height ) {
			    shadowDrawn = true;
			    int shadowX = ( ball.startPosX >> 8 ) + ( ball.startPosY >> 8 ) + spriteOffsetX[ shadowIndex ] + ballShadowSprites[ pageIndex ][ shadowIndex ].srcX % 24;
			    int shadowY = ( ball.startPosY >> 9 ) - ( ball.startPosX >> 9) - ball.startHeight + spriteOffsetY[ shadowIndex ] + ballShadowSprites[ pageIndex ][ shadowIndex ].srcY % 40;
			    ballShadowSprites[ pageIndex ][ shadowIndex ].draw( g, shadowX, shadowY );
			}
			ball.render( g );
		    } else if( type != 0 && x == ballTileX && y == ballTileY + 1 ) {
			int offsetY = ball.posY - y * 4096;
			int offsetX = ball.posX - x * 4096;
			if( offsetY > -2048 && offsetX > 2048 )
			    ball.render( g );
		    } else if( type != 0 && x == ballTileX - 1 && y == ballTileY ) {
			int offsetY = ball.posY - y * 4096;
			if( ball.posX - x * 4096 < 6144 && offsetY < 2048 )
			    ball.render( g );
		    }
		    if( corners > 0 && type == 1 ) {
			if( ( corners & 2 ) == 2 )
			    slopeSprites[ 1 ].draw( g, baseX, baseY );
			if( ( corners & 8 ) == 8 )
			    slopeSprites[ 3 ].draw( g, baseX, baseY );
		    }
		    if( edgeSprites != null ) {
			if( portalEnd && portalDir == 3 )
			    fenceSprites[ 3 ].draw( g, baseX, baseY - 4 );
			else if( ( edges & 8 ) == 8 )
			    edgeSprites[ 3 ].draw( g, baseX, baseY );
			if( portalEnd && portalDir == 0 )
			    fenceSprites[ 0 ].draw( g, baseX, baseY - 4 );
			else if( ( edges & 1 ) == 1 )
			    edgeSprites[ 0 ].draw( g, baseX, baseY );
		    }
		    if( corners > 0 && type == 1 && ( corners & 1 ) == 1 )
			slopeSprites[ 0 ].draw( g, baseX, baseY );
		    if( type == 3 && ( dir == 0 || dir == 1 || dir == 3 ) ) {
			if( corners == 0 )
			    coinSprites[ dir ].draw( g, baseX, baseY );
			else
			    bumperSprites[ dir ].draw( g, baseX, baseY );
		    }
		    if( portalEnd && ( portalDir == 0 || portalDir == 3 ) )
			fenceSprites[ portalDir ].draw( g, baseX, baseY - 4 );
		}
	    }
	}

	// The flag and hole number are drawn only on a full redraw or while aiming.
	if( fullRedraw || state == 1 ) {
	    int flagHeight = tileAt( flagX, flagY, layer ) >>> 2 & 7;
	    holeFlagSprites[ layer ].draw( g, flagX * 16 + flagY * 16, flagY * 8 - flagX * 8 - flagHeight * 8 - 8 );
	    // holeIndex indexes holeNumberSprites, which holds 9 entries per layer.
	    holeNumberSprites[ layer ][ holeIndex ].draw( g, flagX * 16 + flagY * 16, flagY * 8 - flagX * 8 - flagHeight * 8 - 8 );
	}
	if( state != 2 && ballShadowSprites[ pageIndex ][ shadowIndex ] != null && !shadowDrawn ) {
	    int shadowX = ( ball.startPosX >> 8 ) + ( ball.startPosY >> 8 ) + spriteOffsetX[ shadowIndex ] + ballShadowSprites[ pageIndex ][ shadowIndex ].srcX % 24;
	    int shadowY = ( ( ball.startPosY >> 9 ) - ( ball.startPosX >> 9 ) - ball.startHeight ) + spriteOffsetY[ shadowIndex ] + ballShadowSprites[ pageIndex ][ shadowIndex ].srcY % 40;
	    ballShadowSprites[ pageIndex ][ shadowIndex ].draw( g, shadowX, shadowY );
	}
	// Draws every part of the direction sprite for the current aim at the shot's start point,
	// after all the tiles.
	for( int n = 0; n < ballFrameSprites[ pageIndex ][ shadowIndex ].length; n++ ) {
	    int frameX = ( ball.startPosX >> 8 ) + ( ball.startPosY >> 8 ) + spriteOffsetX[ shadowIndex ] + ballFrameSprites[ pageIndex ][ shadowIndex ][ n ].srcX % 24;
	    int frameY = ( ( ball.startPosY >> 9 ) - ( ball.startPosX >> 9 ) - ball.startHeight ) + spriteOffsetY[ shadowIndex ] + ballFrameSprites[ pageIndex ][ shadowIndex ][ n ].srcY % 40;
	    ballFrameSprites[ pageIndex ][ shadowIndex ][ n ].draw( g, frameX, frameY );
	}

	if( state == 1 || state == 2 ) {
	    // Resets the clip to the whole 96 x 65 screen in translated coordinates before drawing the
	    // dotted aim line.
	    g.setClip( -g.getTranslateX(), -g.getTranslateY(), 96, 65 );
	    g.setStrokeStyle( Graphics.DOTTED );
	    g.setColor( 0xffffff );
	    g.drawLine( ( ball.posX >> 8 ) + ( ball.posY >> 8 ), ( ball.posY >> 9 ) - ( ball.posX >> 9 ) - ball.height, ( aimX >> 8 ) + ( aimY >> 8 ), ( aimY >> 9 ) - ( aimX >> 9 ) - ball.height );
	}
	if( state == 2 ) {
	    // The camera may have moved since setState(2), so a full redraw places the aim box again.
	    if( fullRedraw ) {
		aimBox.posX = MathUtil.clamp( ( ball.posX >> 8 ) + ( ball.posY >> 8 ) - aimBox.width / 2, ( cameraX - 48 ) + 1, ( cameraX + 48 ) - aimBox.width - 1 );
		aimBox.posY = MathUtil.clamp( ( ball.posY >> 9 ) - ( ball.posX >> 9 ) - ball.height + 2, ( cameraY - 32 ) + 1, ( cameraY + 32 ) - aimBox.height - 1 );
		powerBar.posX = aimBox.posX + 1;
		powerBar.posY = aimBox.posY + 1;
	    }
	    aimBox.paint( g );
	    powerBar.paint( g );
	}
	// Removes the camera translation so the HUD is drawn in screen coordinates.
	g.translate( -g.getTranslateX(), -g.getTranslateY() );
	// Only one overlay is drawn: the result, the save dialog, the pause menu, the water notice or
	// the stroke count, in that order of priority.
	if( state == 4 ) {
	    nextButton.paint( g );
	    scoreLabel().paint( g );
	} else if( saveDialogOpen ) {
	    for( int n = 0; n < saveMenuItems.length; n++ )
		saveMenuItems[ n ].paint( g );
	} else if( menuOpen ) {
	    for( int n = 0; n < pauseMenuItems.length; n++ )
		pauseMenuItems[ n ].paint( g );
	} else if( waterJump )
	    new LabelItem( "Water +1", 2, 2, new TextStyle( MiniGolf.smallFont, 0, 0xFEEFC7, 0, 3, 3, 3, 1 ) ).paint( g );
	else
	    new LabelItem( String.valueOf( strokes ), 2, 2, new TextStyle( MiniGolf.smallFont, 0, 0xFEEFC7, 0, 3, 3, 3, 1 ) ).paint( g );
	shadowDrawn = false;
    }
        
        /**
         * Builds the result text from strokes minus par: -1 is Birdie and +1 is Bogey. A
         * hole in one comes first. Beyond -2 and past +3 it shows the shot count.
         */
        public Item scoreLabel() {
            String s = "";
	    int overPar = strokes - par;
	    // A hole in one is named before the par test; for example, with 1 stroke on par 3 it says
	    // "Hole in One!" rather than "Eagle".
	    if( strokes == 1)
		s = "Hole in One!";
	    else
	    if( overPar < -2)
		s = strokes + " Shots. Wow!";
	    else
                switch(overPar)
                {
                case -2: 
                    s = "Eagle"; 
                    break;
                case -1: 
		    s = "Birdie"; 
                    break;
                case 0: 
		    s = "Par"; 
                    break;
                case 1: 
		    s = "Bogey"; 
                    break;
                case 2: 
		    s = "Double Bogey"; 
                    break;
                case 3: 
		    s = "Triple Bogey"; 
                    break;
                default:
		    s = strokes + " Shots. Oh No!";
                }
	return new LabelItem( s, 2, 2, new TextStyle( MiniGolf.smallFont, 0, 0xFEEFC7, 0, 3, 3, 3, 1 ) );
        }

	/**
	 * Builds the screen shown after the hole: a ScrollPanel holding a background sprite, the
	 * course screen's summary box and level marker, a shadow sprite and a "Next" label. Digit
	 * items for the hole number at (61, 22) and par at (61, 31) are added to it, and the midlet's
	 * loading label is set as its overlay.
	 */
	public GameScreen createNextScreen(CourseScreen courseScreen) {
	    LabelItem nextLabel = new LabelItem( "Next", 2, 52, new TextStyle( MiniGolf.largeFont, 0xffffff, -1, -1, 1, 1, 1, 1 ) );
	    SpriteItem shadowSprite = new SpriteItem( 1, 5, 29, 21, 0, 0, 37, 19 );
	    SpriteItem backSprite = new SpriteItem( 1, 6, 7, -8, 0, 0, 81, 81 );
	    ScrollPanel panel = new ScrollPanel( canvas, null, this, new Item[]{ backSprite, courseScreen.summaryBox, courseScreen.levelMarker, shadowSprite, nextLabel }, 0xb11c, 0, 0, 96, 65, 1, 1, Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ), 0xffffff, null, null );
	    panel.addItems(CourseScreen.digits(holeNumber, 61, 22));
	    panel.addItems(CourseScreen.digits(par, 61, 31));
	    panel.overlay = midlet.loadingLabel;
	    return panel;
	}

}
