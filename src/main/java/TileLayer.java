/**
 * Quadtree over an inclusive integer rectangle. Children are created lazily and each 1x1 leaf
 * holds a tile code and a value.
 */
public final class TileLayer {
   /**
    * Bounds are inclusive; the constructor raises a max that is below its min, so every node
    * covers at least one cell.
    */
   public int minX;
   public int minY;
   private int maxX;
   private int maxY;
   /**
    * Split point (min + max + 1) >> 1, with the low half min..mid-1 and the high half mid..max:
    * 0..7 splits into 0..3 and 4..7, and 0..2 into 0..0 and 1..2.
    */
   private int midX;
   private int midY;
   private int tileCode;
   /**
    * Starts at 512; setRegionValue writes it on leaves.
    */
   public int value;
   public static int counter;
   /**
    * Link in the sorted list that queryRegion builds after head.
    */
   private TileLayer nextNode;
   /**
    * A sentinel shared by all trees, so only one query list exists at a time, and each queryRegion
    * clears it before collecting.
    */
   private static TileLayer head = new TileLayer(0, 0, 0, 0);
   /**
    * Indexed by quadrant and null until insert first reaches that quadrant.
    */
   private TileLayer[] children;

   public final int getFigureIndex() {
      // Tile code 0 means an empty cell, so this returns -1 for it; insertIntoList skips leaves
      // with tile code 0 or less.
      return this.tileCode - 1;
   }

   public TileLayer(int left, int top, int right, int bottom) {
      this.minX = left;
      this.minY = top;
      this.maxX = right < left ? left : right;
      this.maxY = bottom < top ? top : bottom;
      this.midX = this.minX + this.maxX + 1 >> 1;
      this.midY = this.minY + this.maxY + 1 >> 1;
      this.children = new TileLayer[4];

      for(int i = 0; i < 4; ++i) {
         this.children[i] = null;
      }

      this.value = 512;
   }

   public final boolean isLeaf() {
      return this.maxX - this.minX == 0 && this.maxY - this.minY == 0;
   }

   /**
    * Descends by quadrant, creating nodes on the way, until a 1x1 leaf stores the code. A point
    * outside the bounds still falls into the nearest edge quadrant at each level, so it ends on a
    * border leaf.
    */
   public final void insert(int x, int y, int newTileCode) {
      // quadrant: bit 0 = right half, bit 1 = lower half
      int quadrant = 0;
      if (x < this.midX) {
         quadrant = 0;
      }

      if (x >= this.midX) {
         quadrant = 1;
      }

      if (y >= this.midY) {
         quadrant += 2;
      }

      if (this.children[quadrant] == null) {
         switch(quadrant) {
            case 0:
               this.children[quadrant] = new TileLayer(this.minX, this.minY, this.midX - 1, this.midY - 1);
               break;
            case 1:
               this.children[quadrant] = new TileLayer(this.midX, this.minY, this.maxX, this.midY - 1);
               break;
            case 2:
               this.children[quadrant] = new TileLayer(this.minX, this.midY, this.midX - 1, this.maxY);
               break;
            case 3:
               this.children[quadrant] = new TileLayer(this.midX, this.midY, this.maxX, this.maxY);
         }
      }

      if (this.children[quadrant].isLeaf()) {
         // A later insert at the same cell overwrites the code.
         this.children[quadrant].tileCode = newTileCode;
      } else {
         this.children[quadrant].insert(x, y, newTileCode);
      }

   }

   /**
    * Coordinates are inclusive and clipped to this node. Only leaves whose tile code equals
    * oldTileCode are changed.
    */
   public final void updateRegion(int left, int top, int right, int bottom, int oldTileCode, int newTileCode) {
      left = Math.max(left, this.minX);
      right = Math.min(right, this.maxX);
      if (left > right) {
         return;
      }

      top = Math.max(top, this.minY);
      bottom = Math.min(bottom, this.maxY);
      if (top > bottom) {
         return;
      }

      if (this.isLeaf()) {
         if (this.tileCode == oldTileCode) {
            this.tileCode = newTileCode;
         }

      } else {
         // Only leaves that insert has created are visited, so empty cells in the region stay
         // uncreated.
         for(int i = 0; i < 4; ++i) {
            if (this.children[i] != null) {
               this.children[i].updateRegion(left, top, right, bottom, oldTileCode, newTileCode);
            }
         }

      }
   }

   /**
    * Works like updateRegion, but writes value on every existing leaf in the clipped region
    * whatever its tile code.
    */
   public final void setRegionValue(int left, int top, int right, int bottom, int newValue) {
      left = Math.max(left, this.minX);
      right = Math.min(right, this.maxX);
      if (left > right) {
         return;
      }

      top = Math.max(top, this.minY);
      bottom = Math.min(bottom, this.maxY);
      if (top > bottom) {
         return;
      }

      if (this.isLeaf()) {
         this.value = newValue;
      } else {
         for(int i = 0; i < 4; ++i) {
            if (this.children[i] != null) {
               this.children[i].setRegionValue(left, top, right, bottom, newValue);
            }
         }

      }
   }

   /**
    * Collects the matching leaves into the sorted list, then hands them to drawTile in that order.
    */
   public final void queryRegion(int left, int top, int right, int bottom) {
      head.nextNode = null;
      this.collectNode(left, top, right, bottom);

      for(TileLayer node = head.nextNode; node != null; node = node.nextNode) {
         GameCanvasMain.currentStage.drawTile(node);
      }

   }

   private void collectNode(int left, int top, int right, int bottom) {
      left = Math.max(left, this.minX);
      right = Math.min(right, this.maxX);
      if (left > right) {
         return;
      }

      top = Math.max(top, this.minY);
      bottom = Math.min(bottom, this.maxY);
      if (top > bottom) {
         return;
      }

      if (this.isLeaf()) {
         this.insertIntoList();
      } else {
         for(int i = 0; i < 4; ++i) {
            if (this.children[i] != null) {
               this.children[i].collectNode(left, top, right, bottom);
            }
         }

      }
   }

   // inserts this leaf into the list after head, kept sorted by compareTo
   private void insertIntoList() {
      if (this.tileCode <= 0) {
         return;
      }

      TileLayer prev;
      // Walks past every node this compares at or above, so the list runs from the largest minY
      // down and left to right within a row, and equal cells keep their arrival order. Leaves
      // (0,0), (1,0) and (0,1) end up as (0,1), (0,0), (1,0). Each insert is linear, so n leaves
      // cost O(n^2).
      for(prev = head; prev.nextNode != null && this.compareTo(prev.nextNode) >= 0; prev = prev.nextNode) {
      }

      this.nextNode = prev.nextNode;
      prev.nextNode = this;
   }

   /**
    * Positive when this has a smaller minY, or the same minY and a larger minX; 0 only for the
    * same cell.
    */
   public final int compareTo(TileLayer other) {
      if (this.minY < other.minY) {
         return 1;
      } else if (this.minY == other.minY) {
         if (this.minX > other.minX) {
            return 1;
         } else {
            return this.minX == other.minX ? 0 : -1;
         }
      } else {
         return -1;
      }
   }
}
