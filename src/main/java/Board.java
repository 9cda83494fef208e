import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A tile map over a grid of cells that its owner writes. Every cell holds a tile id; the ids
 * come from the tile sheets given to addImage. paint draws only the cells whose id changed since
 * they were last drawn, so the owner can write a tile, paint, write another and paint again.
 */
public final class Board {
	private int tileWidth;
	private int tileHeight;

	// Each id's sheet (index into sheets, -1 for none) and its tile number in that sheet.
	private Image[] sheets;
	private int sheetCount = 0;
	private byte[] tileSheet;
	private short[] tileIndex;

	// Cells holding this id draw nothing; no sheet gives it a tile.
	private int emptyTile;

	private short[] grid = null;
	private short[] drawn = null;
	private int columns;
	private int left;
	private int top;

	/**
	 * lastTile is the highest tile id the sheets will give.
	 */
	public Board(int tileWidth, int tileHeight, int maxSheets, int lastTile, int emptyTile) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.emptyTile = emptyTile;

		sheets = new Image[maxSheets];
		tileSheet = new byte[lastTile + 1];
		tileIndex = new short[lastTile + 1];

		for (int i = 0; i <= lastTile; i++) {
			tileSheet[i] = -1;
		}
	}

	/**
	 * Cuts the sheet into tiles, row by row, with the ids from firstTile on (the empty id is
	 * skipped), and gives the last id. A 192x96 sheet of 16x16 tiles added at 0 gives 1..72.
	 */
	public final int addImage(int firstTile, Image sheet) {
		int tiles = (sheet.getWidth() / tileWidth) * (sheet.getHeight() / tileHeight);

		if (firstTile == emptyTile) {
			firstTile++;
		}

		sheets[sheetCount] = sheet;

		for (int i = 0; i < tiles; i++) {
			tileSheet[firstTile + i] = (byte) sheetCount;
			tileIndex[firstTile + i] = (short) i;
		}

		sheetCount++;
		return firstTile + tiles - 1;
	}

	/**
	 * The board reads the owner's cells, row 0 at the top.
	 */
	public final void setGrid(short[] cells, int columns, int rows) {
		grid = cells;
		this.columns = columns;
		drawn = new short[columns * rows];
		clear();
	}

	public final void setBounds(int x, int y, int width, int height) {
		left = x;
		top = y;
	}

	/**
	 * Forgets what was drawn, so that the next paint draws every cell. The cells stay as they
	 * are.
	 */
	public final void clear() {
		for (int i = 0; i < drawn.length; i++) {
			drawn[i] = -1;
		}
	}

	public final void paint(Graphics g) {
		for (int i = 0; i < drawn.length; i++) {
			int id = grid[i];

			if (id == drawn[i]) {
				continue;
			}

			drawn[i] = (short) id;

			if (id < 0 || id >= tileSheet.length || tileSheet[id] < 0) {
				continue;
			}

			Image sheet = sheets[tileSheet[id]];
			int perRow = sheet.getWidth() / tileWidth;

			g.drawRegion(sheet, (tileIndex[id] % perRow) * tileWidth, (tileIndex[id] / perRow) * tileHeight, tileWidth, tileHeight,
					Sprite.TRANS_NONE, left + (i % columns) * tileWidth, top + (i / columns) * tileHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
}
