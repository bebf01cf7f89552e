/**
 * Bounds arrays are [left, top, right, bottom]. updateBounds reuses one array per unit, so a
 * returned box changes on the next call.
 */
final class Unit implements Actor, ScreenLayout, Drawable {
   static Unit[] pool = new Unit[4];
   private static Unit[] spritePool = new Unit[4];
   static Unit player;
   private static Unit[] activeSprites = new Unit[25];
   static int[] bucketSizes = new int[25];
   private static boolean layoutPending;
   private static boolean redrawPending;
   private int anchorX;
   private int anchorY;
   private int velocityX;
   private int velocityY;
   int type;
   int posX;
   int posY;
   int dy;
   int speed;
   int velY;
   int flags;
   int[] stats;
   int[] attrs = null;
   private Unit[] children = null;
   int[] bounds;
   int mode;
   int actionState;
   Animator animator;
   private static byte[] spriteData;
   private static byte[] paletteData;
   private static int[] clipBox = new int[4];
   private static int lastRow;
   private static int lastCol;
   private static int lastAhead;
   private static int lastBehind;
   private static int tileLeft;
   private static int tileRight;
   private static boolean turning;
   static boolean cheat = false;
   public static boolean autoScroll = true;
   public static boolean enabled = false;
   private static int scrollSpeed = 768;
   private static Unit fallbackTarget = null;
   private static Unit[] candidates = new Unit[15];
   private static int currentAngle = 0;
   public static boolean debugEnabled = false;

   public final int centerX() {
      // The addition runs before the shift, so this is (left + right) >> 1; the shift rounds down,
      // e.g. -7 and 8 give 0.
      return this.bounds[0] + this.bounds[2] >> 1;
   }

   private int centerY() {
      return this.bounds[1] + this.bounds[3] >> 1;
   }

   private static int midpoint(int[] box) {
      return box[0] + box[2] >> 1;
   }

   private int[] computeTrackBounds() {
      // Returns the shared static clipBox, so a caller must copy it before calling again.
      int[] box = clipBox;
      Unit unit = this;
      Animation anim;
      if ((anim = getPathState()) != null) {
         unit.fillBounds(anim, box, unit.animator.getAnimation(), unit.animator.getFrame(), -1, unit.flags & 7);
         box[0] += unit.posX;
         box[1] += unit.posY;
         box[2] += unit.posX;
         box[3] += unit.posY;
         return box;
      } else {
         return null;
      }
   }

   /**
    * Recomputes bounds in world coordinates. Returns null only when no fixed box applies and the
    * unit has no animator.
    */
   private int[] updateBounds() {
      Unit unit = this;
      if (this.bounds == null) {
         unit.bounds = new int[4];
      }

      boolean handled;
      switch(unit.type) {
      case -2:
         unit.bounds[0] = unit.stats[0];
         unit.bounds[1] = unit.stats[1];
         unit.bounds[2] = unit.stats[2];
         unit.bounds[3] = unit.stats[3];
         handled = true;
         break;
      case 0:
         switch(unit.mode) {
         case 65536:
            switch(unit.actionState) {
            case 5:
               handled = false;
               break;
            default:
               unit.bounds[0] = -7;
               unit.bounds[1] = -66;
               unit.bounds[2] = 7;
               unit.bounds[3] = 0;
               handled = true;
            }
            break;
         case 131072:
            unit.bounds[0] = -7;
            unit.bounds[1] = -66;
            unit.bounds[2] = 7;
            unit.bounds[3] = 0;
            handled = true;
            break;
         case 524288:
            switch(unit.actionState) {
            case 24:
               if(currentAngle == 0 || currentAngle == 180) {
                  unit.bounds[0] = -27;
                  unit.bounds[1] = -15;
                  unit.bounds[2] = 25;
                  unit.bounds[3] = 0;
                  handled = true;
                  break;
               }

               unit.bounds[0] = -7;
               unit.bounds[1] = -66;
               unit.bounds[2] = 7;
               unit.bounds[3] = 0;
               handled = true;
               break;
            case 27:
               unit.bounds[0] = -7;
               unit.bounds[1] = -15;
               unit.bounds[2] = 7;
               unit.bounds[3] = 0;
               handled = true;
               break;
            default:
               unit.bounds[0] = -7;
               unit.bounds[1] = -66;
               unit.bounds[2] = 7;
               unit.bounds[3] = 0;
               handled = true;
            }
            break;
         default:
            unit.bounds[0] = -7;
            unit.bounds[1] = -66;
            unit.bounds[2] = 7;
            unit.bounds[3] = 0;
            handled = true;
         }
         break;
      case 1:
         if(unit.getPathState().partCount(unit.getPathState().frameIndex(unit.animator.getAnimation(), unit.animator.getFrame())) == 0) {
            unit.bounds[0] = 0;
            unit.bounds[1] = 0;
            unit.bounds[2] = 0;
            unit.bounds[3] = 0;
            handled = true;
            break;
         }

         handled = false;
         break;
      case 2:
      case 3:
      case 4:
      case 10:
      case 57:
      case 76:
      case 88:
         unit.bounds[0] = 0;
         unit.bounds[1] = 0;
         unit.bounds[2] = unit.attrs[6];
         unit.bounds[3] = unit.attrs[7];
         handled = true;
         break;
      case 8:
      case 54:
         unit.bounds[0] = 0;
         unit.bounds[1] = 0;
         unit.bounds[2] = 1;
         unit.bounds[3] = 1;
         handled = true;
         break;
      case 11:
         unit.bounds[0] = -7;
         unit.bounds[1] = -66;
         unit.bounds[2] = 7;
         unit.bounds[3] = 0;
         handled = true;
         break;
      case 12:
         unit.bounds[0] = unit.attrs[6];
         unit.bounds[1] = unit.attrs[7];
         unit.bounds[2] = unit.attrs[6] + unit.attrs[8];
         unit.bounds[3] = unit.attrs[7] + unit.attrs[9];
         if(unit.children[1] != null) {
            // follow the linked unit's displacement from its start position
            Unit linked;
            int dx = (linked = unit.children[1]).posX - linked.attrs[1];
            int dy = linked.posY - linked.attrs[2];
            unit.bounds[0] += dx;
            unit.bounds[1] += dy;
            unit.bounds[2] += dx;
            unit.bounds[3] += dy;
         }

         handled = true;
         break;
      case 17:
         unit.bounds[0] = unit.attrs[6];
         unit.bounds[1] = unit.attrs[7];
         unit.bounds[2] = unit.attrs[8];
         unit.bounds[3] = unit.attrs[9];
         handled = true;
         break;
      case 56:
         if(unit.actionState != 1) {
            unit.bounds[0] = -12;
            unit.bounds[1] = -51;
            unit.bounds[2] = 12;
            unit.bounds[3] = 4;
         } else {
            unit.bounds[0] = 0;
            unit.bounds[1] = 0;
            unit.bounds[2] = 0;
            unit.bounds[3] = 0;
         }

         handled = true;
         break;
      case 59:
         unit.bounds[0] = -11;
         unit.bounds[1] = -23;
         unit.bounds[2] = 11;
         unit.bounds[3] = 0;
         handled = true;
         break;
      case 63:
         unit.bounds[0] = -7;
         unit.bounds[1] = -66;
         unit.bounds[2] = 7;
         unit.bounds[3] = 0;
         handled = true;
         break;
      case 89:
         unit.bounds[0] = -20;
         unit.bounds[1] = -45;
         unit.bounds[2] = 20;
         unit.bounds[3] = -15;
      default:
         handled = false;
      }

      int[] b;
      if(!handled) {
         // fall back to the bounds of the current animation frame
         Unit other = this;
         boolean ok;
         if(this.animator == null) {
            ok = false;
         } else {
            if(other.bounds == null) {
               other.bounds = new int[4];
            }

            Animation anim = other.getPathState();
            int sx = other.animator.getAnimation();
            int sy = other.animator.getFrame();
            // With no parts the whole frame is used (-1); otherwise only part 0 is used.
            if(anim.partCount(anim.frameIndex(sx, sy)) <= 0) {
               other.fillBounds(anim, other.bounds, sx, sy, -1, other.flags & 7);
            } else {
               other.fillBounds(anim, other.bounds, sx, sy, 0, other.flags & 7);
            }

            ok = true;
         }

         if(!ok) {
            return null;
         }
      } else {
         // Mirroring maps the box to [-right, -left], which keeps left <= right; e.g. -27..25
         // becomes -25..27. Type 10 is never flipped horizontally.
         if(type != 10) {
            if(this.isMirrored(1)) {
               int swap = this.bounds[0];
               this.bounds[0] = -this.bounds[2];
               this.bounds[2] = -swap;
            }
         }

         if(this.isMirrored(2)) {
            int swap = this.bounds[1];
            this.bounds[1] = -this.bounds[3];
            this.bounds[3] = -swap;
         }
      }

      // Moves the box from unit-relative to world coordinates.
      this.bounds[0] += this.posX;
      this.bounds[1] += this.posY;
      this.bounds[2] += this.posX;
      this.bounds[3] += this.posY;
      // Fallback frame rects can come back inverted; swapping restores left <= right and top <=
      // bottom.
      if(this.bounds[0] > (b = this.bounds)[2]) {
         int swap = b[0];
         b[0] = b[2];
         b[2] = swap;
      }

      if(b[1] > b[3]) {
         int swap = b[1];
         b[1] = b[3];
         b[3] = swap;
      }

      return this.bounds;
   }

   /**
    * Fills the caller's box rather than the unit's own bounds, so the result survives later
    * updateBounds calls.
    */
   private int[] placeBounds(int[] box, int dir) {
      this.fillBounds(this.getPathState(), box, this.animator.getAnimation(), this.animator.getFrame(), dir, this.flags & 7);
      box[0] += this.posX;
      box[1] += this.posY;
      box[2] += this.posX;
      box[3] += this.posY;
      return box;
   }

   private int[] placeBoundsAt(int[] box, int x, int y, int dir) {
      this.fillBounds(this.getPathState(), box, x, y, dir, this.flags & 7);
      box[0] += this.posX;
      box[1] += this.posY;
      box[2] += this.posX;
      box[3] += this.posY;
      return box;
   }

   private boolean hasPathEnd() {
      return this.animator.isFinished();
   }

   // dir selects a part of the frame; -1 takes the whole frame
   private void fillBounds(Animation anim, int[] box, int x, int y, int dir, int rot) {
      // A part index at or beyond the part count yields an all-zero box. dir -1 never does,
      // because a count is never below 0.
      if(anim.partCount(anim.frameIndex(x, y)) <= dir) {
         for(int i = 0; i < 4; ++i) {
            box[i] = 0;
         }

      } else {
         if(dir != -1) {
            anim.getPartRect(x, y, dir, box, rot);
            int x0 = box[0];
            int y0 = box[1];
            int w = box[2];
            int h = box[3];
            int flagB = anim.frameFlags(x, y);
            int ox = anim.frameOffsetX(x, y);
            int oy = anim.frameOffsetY(x, y);
            // The frame offset is mirrored with the unit, and it is added after rotation so the
            // rotation does not turn it.
            if(this.isMirrored(1)) {
               ox = -ox;
            }

            if(this.isMirrored(2)) {
               oy = -oy;
            }

            if((flagB & 4) != 0) {
               // frame is rotated by a quarter turn
               box[0] = x0;
               box[2] = x0 + w;
               box[1] = y0;
               box[3] = y0 + h;
               // Quarter turn: the new left is -bottom, the new top is left, the new right is -top
               // and the new bottom is right.
               int t = box[3];
               box[3] = box[2];
               box[2] = -box[1];
               box[1] = box[0];
               box[0] = -t;
               if(this.isMirrored(1)) {
                  int t2 = box[0];
                  // -(v - x0) - x0 reduces to -v, so this mirrors about 0, not about x0.
                  box[0] = -(box[2] - x0) - x0;
                  box[2] = -(t2 - x0) - x0;
               }

               if(this.isMirrored(2)) {
                  int t2 = box[1];
                  box[1] = -(box[3] - y0) - y0;
                  box[3] = -(t2 - y0) - y0;
               }

               box[0] += ox;
               box[2] += ox;
               box[1] += oy;
               box[3] += oy;
            } else {
               box[0] = x0 + ox;
               box[2] = x0 + w + ox;
               box[1] = y0 + oy;
               box[3] = y0 + h + oy;
            }

         } else {
            anim.getFrameRect(box, x, y, 0, 0, rot);
         }
      }
   }

   private void snapToLane() {
      this.updateBounds();
      int midX = this.bounds[0] + this.bounds[2] >> 1;

      // scan downwards tile by tile until a blocking tile is found
      int row;
      // Steps one 20-pixel tile at a time from one pixel below the feet. It stops at the level's
      // pixel height if nothing blocks.
      for(row = this.bounds[3] + 1; row < Level.pixelHeight && !isBlockingTile(tileAt(midX, row)); row += 20) {
         ;
      }

      int dyStart = this.posY - this.bounds[3];
      // Puts the bottom edge one pixel above the found tile's top; e.g. a hit at row 147 gives a
      // bottom edge at 139.
      int laneY = dyStart + row / 20 * 20 - 1;
      this.moveTo(this.posX, laneY);
      this.dy = 0;
      this.velY = 0;
   }

   private static int floorToTile(int v) {
      // Integer division truncates toward zero, so negative values round up; e.g. -5 gives 0, not
      // -20.
      return v / 20 * 20;
   }

   private static boolean isBlockingTile(int tile) {
      return tile >= 12;
   }

   private static int tileAt(int x, int y) {
      return Level.getTile(x / 20, y / 20);
   }

   private static boolean isSlopeTile(int tile) {
      if(tile != 13 && tile != 17 && tile != 16) {
         if(tile != 12 && tile != 14 && tile != 15) {
            return false;
         }
      }

      return true;
   }

   private static boolean matchesNeighbour(int tile) {
      // Compares against tiles cached by the last measurement of the camera target, plus the tile
      // at the player's position.
      return tileLeft == tile || tileRight == tile || lastCol == tile || lastRow == tile || lastAhead == tile || lastBehind == tile || tileAt(player.posX, player.posY) == tile;
   }

   private boolean canExtendPath() {
      // The sign of scrollSpeed picks which side counts as the floor: below the bottom when
      // non-negative, above the top when negative.
      if(scrollSpeed >= 0) {
         return this.velY < 0?false:isWithinRange(this.posX, this.bounds[3] + 1);
      } else {
         return this.velY > 0?false:isWithinRange(this.posX, this.bounds[1] - 1);
      }
   }

   // vertical distance needed to stand on the floor tile below (or above when scrollSpeed is negative)
   public final int measureOffset() {
      this.updateBounds();
      int offset = 0;
      int from = scrollSpeed >= 0?this.bounds[1]:this.bounds[3];
      int to = scrollSpeed >= 0?this.bounds[3] + 1:this.bounds[1] - 1;
      turning = this.velocityY != 0;
      int col = this.posX / 20;
      int row = from / 20;
      int tileA = Level.getTile(col, row);
      int rowNext = from / 20 + 1;
      int tileB = Level.getTile(col, rowNext);
      int rowTo = to / 20;
      int tileC = Level.getTile(col, rowTo);
      int rowAhead = to / 20 + (scrollSpeed >= 0?-1:1);
      int tileD = Level.getTile(col, rowAhead);
      int colL = col - 1;
      int rowL = to / 20;
      int tileL = Level.getTile(colL, rowL);
      int colR = col + 1;
      int rowR = to / 20;
      int tileR = Level.getTile(colR, rowR);
      // Only the camera target's samples are cached for matchesNeighbour.
      if(this == Level.cameraTarget) {
         lastRow = tileA;
         lastCol = tileC;
         tileLeft = tileL;
         tileRight = tileR;
      }

      if(this == player && this.mode == 131072 && !sameSign(this.velY, scrollSpeed)) {
         return 0;
      } else if(tileC < 12 || tileC == 8 || tileC == 9) {
         return 0;
      } else {
         // Depth of the probe point into the floor tile, measured from the tile edge it entered.
         offset = scrollSpeed >= 0?to % 20:19 - to % 20;
         // When the body's own tiles are open and the tile one step back is solid, the floor is
         // taken from that tile, one tile deeper.
         if(tileA < 12 || tileB < 12 || tileA == 8) {
            if(tileD >= 12 && tileA != 8) {
               offset += 20;
               tileC = tileD;
            }
         } else {
            turning = false;
         }

         int px = this.posX % 20;
         if(tileC >= 14 && tileC <= 17) {
            // Tiles 14/15 and 16/17 form two-tile slopes, so adj runs 0..40 across the pair in
            // opposite directions.
            int adj = this.posX % 20;
            if(tileC != 14) {
               if(tileC == 15) {
                  adj += 20;
               } else if(tileC == 16) {
                  adj = 40 - adj;
               } else if(tileC == 17) {
                  adj = 20 - adj;
               }
            }

            // roughly adj * 0.58
            offset -= (adj << 7) + (adj << 4) + (adj << 2) >> 8;
            turning = true;
         } else if(tileC == 12 && this.velY >= 0) {
            // This equals px: tile 12 rises to the right and tile 13 to the left. Both apply only
            // while velY is not negative.
            offset -= 20 - (20 - px);
            turning = true;
         } else if(tileC == 13 && this.velY >= 0) {
            offset -= 20 - px;
            turning = true;
         }

         // The offset is flipped so that callers can always subtract it from posY.
         if(scrollSpeed < 0) {
            offset = -offset;
         }

         return offset;
      }
   }

   private void adjustPosition(boolean immediate) {
      int absVelX = Math.abs(this.velocityX);
      // 19 << 8 is 4864. A velocity at or above it on either axis is traced cell by cell so a thin
      // tile is not stepped over.
      boolean fastX = absVelX >= 19 << 8;
      int vy = this.velocityY;
      boolean fastY;
      if(vy >= 19 << 8) {
         fastY = true;
      } else {
         int absVelY = Math.abs(this.velocityY);
         if(absVelY >= 19 << 8) {
            fastY = true;
         } else {
            fastY = false;
         }
      }

      if(fastX || fastY) {
         // moved too far in one step: trace the path and stop at the first blocking tile
         boolean upward = fastY && this.type == 0 && (this.mode == 131072 || this.mode == 196608) && this.velocityY < 0;
         int[] cells;
         if(upward) {
            cells = buildLinePath(this.anchorX + this.centerX() - this.posX, this.velocityY >= 0?this.anchorY:this.anchorY + this.bounds[1] - this.posY, this.centerX(), this.velY >= 0?this.posY:this.bounds[1]);
         } else {
            cells = buildLinePath(this.anchorX + this.centerX() - this.posX, this.anchorY, this.centerX(), this.posY);
         }

         // cells[0] holds the last valid index, and tracing starts at entry 2, so cells[1] is
         // never tested.
         int index = 2;

         while(index <= cells[0]) {
            // each entry packs the tile column in the high 16 bits and the tile row in the low 16 bits
            int cellX = cells[index] >> 16;
            int cellY = cells[index] & '\uffff';
            int tile;
            if((tile = Level.getTile(cellX, cellY)) < 12) {
               ++index;
            } else {
               int tileX = cellX * 20;
               int tileY = cellY * 20;
               int targetX;
               int targetY;
               // On a slope, aim for the tile centre and let the slope correction below settle the
               // height.
               if(isSlopeTile(tile) && !upward) {
                  targetX = tileX + 10;
                  targetY = tileY + 10;
               } else {
                  // Moving right, the right edge goes one pixel into the tile; moving left, the
                  // left edge goes to 18 pixels into it.
                  targetX = this.velocityX >= 0?tileX + 1 + (this.posX - this.bounds[2]):tileX + 20 - 2 + (this.posX - this.bounds[0]);
                  if(upward) {
                     targetY = this.velocityY >= 0?tileY + 1 + (this.posY - this.bounds[3]):tileY + 20 - 2 + (this.posY - this.bounds[1]);
                  } else {
                     targetY = tileY + 1 + (this.posY - this.bounds[3]);
                  }
               }

               if(fastX) {
                  this.alignX(targetX);
               }

               if(fastY) {
                  this.alignY(targetY);
               }
               break;
            }
         }

         // alignX and alignY moved the unit, so the box must be rebuilt before the tile probes
         // below.
         this.updateBounds();
      }

      int offset = this.measureOffset();
      int topEdge = this.bounds[1];
      boolean hitLeft = false;
      boolean hitRight = false;
      int maxLeftTile = 0;
      int maxRightTile = 0;
      int colTop = this.posX / 20;
      int rowTop = (this.bounds[1] - 1) / 20;
      int tileTop = Level.getTile(colTop, rowTop);
      int colBottom = this.posX / 20;
      int rowBottom = (this.bounds[3] + 1) / 20;
      int tileBottom = Level.getTile(colBottom, rowBottom);
      // After the swap, tileBottom is always the side the unit presses toward under scrollSpeed.
      if(scrollSpeed < 0) {
         int t = tileTop;
         tileTop = tileBottom;
         tileBottom = t;
      }

      if(turning) {
         if(tileBottom >= 12 && sameSign(this.velY, scrollSpeed)) {
            // On a slope or step, lift the unit by the measured depth so it stands on the surface.
            this.posY -= offset;
            if(!sameSign(this.velY, scrollSpeed)) {
               int half = this.velY >> 1;
               this.velY = half;
            }
         } else if(tileTop >= 12 && tileTop != 23) {
            // Pushes the unit clear of the tile boundary above it; e.g. a top edge at 45 moves
            // down 16, to 61.
            this.posY += scrollSpeed >= 0?20 - (topEdge - 1) % 20:(this.bounds[3] + 1) % 20;
            if(!sameSign(this.velY, scrollSpeed)) {
               int half = this.velY >> 1;
               this.velY = half;
            }
         }
      }

      this.updateBounds();
      int left = this.bounds[0] - 1;
      int right = this.bounds[2] + 1;
      int top = this.bounds[1];
      // The lowest 10 pixels are left out of the wall scan, so slopes and low steps under the feet
      // do not count as walls.
      int bottom = this.bounds[3] - 10;

      // look for walls on both sides
      for(int row = top / 20; row <= bottom / 20; ++row) {
         int cl = left / 20;
         int tl;
         // Only a new maximum tile on a side is tested, so a lower solid tile after a higher one
         // is not reported again.
         if((tl = Level.getTile(cl, row)) > maxLeftTile) {
            maxLeftTile = tl;
            if(tl >= 12 && !isSlopeTile(maxLeftTile) && maxLeftTile != 23) {
               hitLeft = true;
            }
         }

         // For type 0, tile 20 is a wall even though it is not part of the running maximum.
         if(this.type == 0 && tl == 20) {
            hitLeft = true;
         }

         int cr = right / 20;
         int tr;
         if((tr = Level.getTile(cr, row)) > maxRightTile) {
            maxRightTile = tr;
            if(tr >= 12 && !isSlopeTile(maxRightTile) && maxRightTile != 23) {
               hitRight = true;
            }
         }

         if(this.type == 0 && tr == 20) {
            hitRight = true;
         }

         if(hitLeft || hitRight) {
            break;
         }
      }

      // A unit touching walls on both sides at once is not pushed either way.
      if(hitLeft != hitRight) {
         if(this.speed <= 0) {
            if(hitLeft) {
               // Moves the left edge to the first pixel of the next tile column; e.g. left 43 adds
               // 16. The +20 keeps the modulo non-negative for left in -20..-1.
               this.posX += 20 - (left + 20) % 20 - 1;
               // A sideways push can change the slope height under the feet, so the offset is
               // measured again.
               int slopeOffset = this.measureOffset();
               if(turning && tileBottom >= 12) {
                  this.posY -= slopeOffset;
               }
            } else {
               // Moves the right edge to the last pixel before the wall tile; e.g. right 65
               // subtracts 5.
               this.posX -= right % 20;
               int slopeOffset = this.measureOffset();
               if(turning && tileBottom >= 12) {
                  this.posY -= slopeOffset;
               }
            }
         } else if(hitRight) {
            this.posX -= right % 20;
            int slopeOffset = this.measureOffset();
            if(turning && tileBottom >= 12) {
               this.posY -= slopeOffset;
            }
         } else {
            this.posX += 20 - (left + 20) % 20 - 1;
            int slopeOffset = this.measureOffset();
            if(turning && tileBottom >= 12) {
               this.posY -= slopeOffset;
            }
         }
      }

      this.updateBounds();
      // Refreshes the cache with the final floor and wall samples, for the camera target only.
      if(this == Level.cameraTarget) {
         lastCol = tileBottom;
         lastAhead = maxLeftTile;
         lastBehind = maxRightTile;
      }

   }

   private void alignWith(Unit other) {
      this.updateCamera(other, 0);
   }
}
