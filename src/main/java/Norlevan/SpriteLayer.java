/*
 * Keeps a grid of tile values, indexed by column and then row, and draws it from a tile sheet.
 * Reads and writes by coordinate are bounds-checked, and fillRect clips to the grid through
 * setCell. draw paints each non-empty cell at its grid position times the tile size, plus the
 * offset given.
 */
package Norlevan;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteLayer {
   private int[][] cells;
   private Image tileSheet;
   public int tileWidth;
   public int tileHeight;

   public final void setSize(int columns, int rows) {
      // Any earlier contents are discarded and every cell starts at 0, the empty value.
      this.cells = new int[columns][rows];

      for(int x = 0; x < this.cells.length; ++x) {
         for(int y = 0; y < this.cells[0].length; ++y) {
            this.cells[x][y] = 0;
         }
      }

   }

   public final void setTileSheet(Image tileSheet, int tileWidth, int tileHeight) {
      this.tileSheet = tileSheet;
      this.tileWidth = tileWidth;
      this.tileHeight = tileHeight;
   }

   public final void setCell(int x, int y, int value) {
      // Writes outside the grid are ignored.
      if (x >= 0 && x < this.cells.length && y >= 0 && y < this.cells[x].length) {
         this.cells[x][y] = value;
      }

   }

   public final void setRect(int x, int y, int width, int height) {
   }

   public final int getCell(int x, int y) {
      // Coordinates outside the grid read as 0, the same as an empty cell.
      return x >= 0 && x < this.cells.length && y >= 0 && y < this.cells[x].length ? this.cells[x][y] : 0;
   }

   public final int getCellLinear(int index) {
      // Indices run along a row first and are not bounds-checked. With 5 columns, index 7 reads
      // column 2, row 1.
      return this.cells[index % this.cells.length][index / this.cells.length];
   }

   public final int getColumns() {
      return this.cells.length;
   }

   public final int getRows() {
      // Needs at least one column.
      return this.cells[0].length;
   }

   public final void fillRect(int x, int y, int width, int height, int value) {
      for(int column = x; column < x + width; ++column) {
         for(int row = y; row < y + height; ++row) {
            this.setCell(column, row, value);
         }
      }

   }

   // Cell values are 1-based tile indices into the sheet; 0 means empty.
   public final void draw(Graphics graphics, int offsetX, int offsetY) {
      for(int x = 0; x < this.cells.length; ++x) {
         for(int y = 0; y < this.cells[x].length; ++y) {
            if (this.cells[x][y] != 0) {
               // The sheet holds width / tileWidth tiles per row. With a 64 px sheet and 16 px
               // tiles, value 6 maps to source (16, 16).
               graphics.drawRegion(this.tileSheet, (this.cells[x][y] - 1) % (this.tileSheet.getWidth() / this.tileWidth) * this.tileWidth, (this.cells[x][y] - 1) / (this.tileSheet.getWidth() / this.tileWidth) * this.tileHeight, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE, offsetX + x * this.tileWidth, offsetY + y * this.tileHeight, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

   }
}
