package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The level's blocks: the board GameData.buildBoard makes from level.dat, and the collision map
 * built from it, which the pets bounce off and the harpoon breaks.
 */
public final class TileMap {
   public int tileWidth = 11;
   public int tileHeight = 11;
   /**
    * Per pet size row: the pet's size in pixels and how many 11 px cells it spans.
    */
   public int[][] rows = new int[][]{{33, 3}, {22, 2}, {11, 1}};
   /**
    * The harpoon rope's length is set from this, so that the rope reaches down to the floor line
    * the player stands on.
    */
   public int viewScale = 13;
   /**
    * Cell values, row-major, non-zero for a block. The extra last entry stays 0 and stands for
    * every cell outside the board.
    */
   public int[] solid;
   public SpriteLayer layer;
   private int[] initial;
   private int columns;
   private int rowCount;
   private int builtRows;
   private Image decor;
   private Sprite blastA;
   private Sprite blastB;
   private int blastX;
   private int blastY;
   private int blastTicks = -1;

   public final void setBoard(SpriteLayer board) {
      this.layer = board;
      this.columns = board.getColumns();
      this.rowCount = board.getRows();
      // One more than the cell count: the last entry is the outside cell that tileIndex returns.
      this.solid = new int[this.columns * this.rowCount + 1];
      // Rows are copied later by build, one per call.
      this.builtRows = 0;
      this.blastA = GameData.createSprite(0);
      this.blastB = GameData.createSprite(1);
   }

   /**
    * Copies one row of the board into the collision map a call; true once all rows are in.
    */
   public final boolean build() {
      if (this.builtRows < this.rowCount) {
         // Row r covers indices r * columns to (r + 1) * columns - 1: with 16 columns, row 9 is
         // 144 to 159.
         for(int i = this.builtRows * this.columns; i < (this.builtRows + 1) * this.columns; ++i) {
            this.solid[i] = this.layer.getCellLinear(i);
         }

         ++this.builtRows;
         return false;
      } else {
         // The first complete build keeps the starting blocks for reset; later builds leave that
         // copy alone.
         if (this.initial == null) {
            this.initial = new int[this.solid.length];
            System.arraycopy(this.solid, 0, this.initial, 0, this.solid.length);
         }

         return true;
      }
   }

   /**
    * Brings back every cleared block; the caller draws the board onto the background again.
    */
   public final void reset() {
      // Needs build to have returned true once, since initial is made there. The loop stops before
      // the outside entry.
      for(int i = 0; i < this.initial.length - 1; ++i) {
         this.solid[i] = this.initial[i];
         // i % columns and i / columns turn the linear index back into column and row.
         this.layer.setCell(i % this.columns, i / this.columns, this.initial[i]);
      }

      // Cancels any blast in progress.
      this.blastTicks = -1;
   }

   public final void release() {
      this.layer = null;
      this.solid = null;
      this.initial = null;
      this.decor = null;
      this.blastA = null;
      this.blastB = null;
   }

   /**
    * The index into solid of a cell of board (null: this map's own board).
    */
   public final int tileIndex(int col, int row, SpriteLayer board) {
      if (board == null) {
         board = this.layer;
      }

      // Every off-board cell maps to the one last entry, which nothing here writes, so outside
      // reads as empty.
      if (col < 0 || row < 0 || col >= board.getColumns() || row >= board.getRows()) {
         return this.solid.length - 1;
      }

      // Uses board's column count, which must match this map's for solid to line up.
      return row * board.getColumns() + col;
   }

   /**
    * Breaks a block: the cell takes value (0: empty) in the collision map and in board (null:
    * this map's own), the decor it covered is drawn back on the level's background, and the block
    * explosion plays.
    */
   public final void clearTile(int index, int col, int row, SpriteLayer board, int value) {
      if (board == null) {
         board = this.layer;
      }

      this.solid[index] = value;
      board.setCell(col, row, value);
      GameSession level = NorlevanPets.instance.level;
      if (level.background != null) {
         if (this.decor == null) {
            // The decor image is chosen once by level number, below 21 or not, and kept until
            // release.
            this.decor = GameData.loadImage(GameSession.levelNumber < 21 ? 18 : 19);
         }

         // Copies the same 11 by 11 region of decor onto the background, so decor must share the
         // board's pixel layout.
         level.background.getGraphics().drawRegion(this.decor, col * this.tileWidth, row * this.tileHeight, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, col * this.tileWidth, row * this.tileHeight, Graphics.TOP | Graphics.LEFT);
      }

      // The blast centres on the cell: column 7 gives x = 7 * 11 + 5 = 82.
      this.blastX = col * this.tileWidth + this.tileWidth / 2;
      this.blastY = row * this.tileHeight + this.tileHeight / 2;
      this.blastTicks = 0;
   }

   /**
    * The contact flags of the blocks around a pet of size row sizeRow whose top-left cell is
    * (col, row): 8 a wall in its first column, 4 a wall past its last column, 1 a floor under it,
    * 2 a ceiling in its top row. Only a block face that is open towards the pet counts.
    */
   public final int flagsAt(int col, int row, int sizeRow) {
      // A size row past the table counts as one cell; row 0 spans 3, so for col 2 the right wall
      // is looked for at col 5.
      int span = sizeRow < this.rows.length ? this.rows[sizeRow][1] : 1;
      int flags = 0;

      for(int i = 0; i < span; ++i) {
         // Left: a block in the pet's first column with the column after it open.
         if (this.isSolid(col, row + i) && !this.isSolid(col + 1, row + i)) {
            flags |= 8;
         }

         if (this.isSolid(col + span, row + i) && !this.isSolid(col + span - 1, row + i)) {
            flags |= 4;
         }

         // Floor: the row just below the pet is solid where the pet's bottom row is open.
         if (this.isSolid(col + i, row + span) && !this.isSolid(col + i, row + span - 1)) {
            flags |= 1;
         }

         // Ceiling: a block in the top row with the row under it open.
         if (this.isSolid(col + i, row) && !this.isSolid(col + i, row + 1)) {
            flags |= 2;
         }
      }

      return flags;
   }

   private boolean isSolid(int col, int row) {
      return this.solid[this.tileIndex(col, row, null)] != 0;
   }

   /**
    * The block explosion shows each of its two frames for two ticks.
    */
   public final void update(int delta) {
      if (this.blastTicks >= 0) {
         ++this.blastTicks;
         // blastTicks runs 0 to 3, then -1 hides the blast.
         if (this.blastTicks > 3) {
            this.blastTicks = -1;
         }
      }
   }

   public final void paint(Graphics graphics) {
      // Nothing is drawn before setBoard or after release, when the blast sprites are null.
      if (this.blastTicks >= 0 && this.blastA != null && this.blastB != null) {
         // Both blast sprites draw at the same place and frame, B over A.
         this.drawBlast(graphics, this.blastA);
         this.drawBlast(graphics, this.blastB);
      }
   }

   private void drawBlast(Graphics graphics, Sprite blast) {
      // Ticks 0 and 1 show frame 0, ticks 2 and 3 frame 1.
      blast.setFrame(this.blastTicks / 2);
      blast.setPosition(this.blastX - blast.getWidth() / 2 + NorlevanPets.mode, this.blastY - blast.getHeight() / 2 + NorlevanPets.speed);
      blast.paint(graphics);
   }
}
