/*
 * Moves a ball in fixed-point ground coordinates plus a height, draws it through an isometric
 * projection, and keeps it inside an axis-aligned box. Callers fill remainingDx and remainingDy
 * and call moveBounded. It clips that step to the box with outcodes, can test a diagonal corner
 * wall, then moves the ball and reflects its velocity off chosen sides or the wall, damping it
 * with applyFriction. bounceFromTile snaps the position onto a circle of radius 1024 around a tile
 * centre. render copies the drawn position into the last* fields.
 */
import javax.microedition.lcdui.Graphics;

public class Ball {
   public int posX;
   public int posY;
   public int height;
   /**
    * Position and height as of the last render call; they change only after a draw.
    */
   public int lastPosX;
   public int lastPosY;
   public int lastHeight;
   public int startPosX;
   public int startPosY;
   public int startHeight;
   /**
    * Displacement still to apply in this step; moveBounded uses it up and zeroes it on any bounce.
    */
   public int remainingDx;
   public int remainingDy;
   public int velX;
   public int velY;
   public boolean hidden;
   public Sprite sprite;

   public Ball(int x, int y, int h) {
      sprite = new Sprite(2, 0, 0, 0, 5, 5);
      posX = x;
      posY = y;
      height = h;
      lastPosX = x;
      lastPosY = y;
      lastHeight = h;
      startPosX = x;
      startPosY = y;
      startHeight = h;
      velX = 0;
      velY = 0;
      hidden = false;
   }

   public void render(Graphics g) {
      if (hidden) {
         return;
      }
      // Isometric projection: x and y shift right by 8 for screen x and by 9 for screen y. For
      // example, posX=512, posY=1024 and height=0 give screenX=2+4-2=4 and screenY=2-1-5=-4.
      int screenX = (posX >> 8) + (posY >> 8) - 2;
      int screenY = (posY >> 9) - (posX >> 9) - (height + 5);
      sprite.draw(g, screenX, screenY);
      lastPosX = posX;
      lastPosY = posY;
      lastHeight = height;
   }

   public boolean isMoving() {
      return velX != 0 || velY != 0;
   }

   public int getSpeed() {
      // Speed is MathUtil.isqrt of velX squared plus velY squared; bounceFromTile compares it with
      // 200.
      return MathUtil.isqrt(velX * velX + velY * velY);
   }

   /**
    * The bounds come in the order minY, minX, maxY, maxX. In mode, bits 0-1 pick the wall type (3
    * means diagonal), bits 5-6 pick the corner, and bits 12-15 pick the bounce side. bounceMask
    * chooses which box sides reflect the ball.
    */
   public void moveBounded(int bMinY, int bMinX, int bMaxY, int bMaxX, int mode, int bounceMask) {
      int rdx = remainingDx;
      int rdy = remainingDy;
      int tgtX = posX + rdx;
      int tgtY = posY + rdy;
      int direction = mode & 3;
      int bounceDirection = mode >>> 12 & 15;

      // Outcode bits: 8 is left of minX, 2 is right of maxX, 4 is above minY, 1 is below maxY.
      int outCodeStart = 0;
      if (posX < bMinX) {
         outCodeStart |= 8;
      }
      if (posX > bMaxX) {
         outCodeStart |= 2;
      }
      if (posY < bMinY) {
         outCodeStart |= 4;
      }
      if (posY > bMaxY) {
         outCodeStart |= 1;
      }

      int outCodeEnd = 0;
      if (tgtX < bMinX) {
         outCodeEnd |= 8;
      }
      if (tgtX > bMaxX) {
         outCodeEnd |= 2;
      }
      if (tgtY < bMinY) {
         outCodeEnd |= 4;
      }
      if (tgtY > bMaxY) {
         outCodeEnd |= 1;
      }

      boolean clamped = false;
      // Clips while the target is outside the box and the start and target share no outside side.
      // Each pass measures from posX/posY using the full remainingDx/remainingDy ratio, so rdx and
      // rdy always stay on the original direction.
      while (outCodeEnd != 0 && (outCodeStart & outCodeEnd) == 0) {
         clamped = true;
         if ((outCodeEnd & 4) == 4) {
            // Clip at top boundary.
            int dy = bMinY - posY;
            // Example: posY=1000, bMinY=500, remainingDy=-1000 and remainingDx=400 give dy=-500
            // and dx=-500*400/-1000=200.
            int dx = dy * remainingDx / remainingDy;
            rdx = dx;
            rdy = dy;
         } else if ((outCodeEnd & 1) == 1) {
            // Clip at bottom boundary.
            int dy = bMaxY - posY;
            int dx = dy * remainingDx / remainingDy;
            rdx = dx;
            rdy = dy;
         } else if ((outCodeEnd & 8) == 8) {
            // Clip at left boundary.
            int dx = bMinX - posX;
            int dy = dx * remainingDy / remainingDx;
            rdx = dx;
            rdy = dy;
         } else if ((outCodeEnd & 2) == 2) {
            // Clip at right boundary.
            int dx = bMaxX - posX;
            int dy = dx * remainingDy / remainingDx;
            rdx = dx;
            rdy = dy;
         }
         tgtX = posX + rdx;
         tgtY = posY + rdy;

         outCodeEnd = 0;
         if (tgtX < bMinX) {
            outCodeEnd |= 8;
         }
         if (tgtX > bMaxX) {
            outCodeEnd |= 2;
         }
         if (tgtY < bMinY) {
            outCodeEnd |= 4;
         }
         if (tgtY > bMaxY) {
            outCodeEnd |= 1;
         }
      }

      if (direction == 3) {
         // Diagonal wall: parametric line-line intersection between the movement segment and the wall segment.
         long ix1 = posX;
         long iy1 = posY;
         long ix2 = tgtX;
         long iy2 = tgtY;

         long ox = 0L;
         long oy = 0L;
         long ox2 = 0L;
         long oy2 = 0L;

         // Bits 5-6 choose which box diagonal is the wall. bounceDirection chooses which end of
         // that diagonal is cut short by 1400 units.
         int trajCorner = mode >>> 5 & 3;

         switch (trajCorner) {
            case 0: {
               ox = bMinX;
               oy = bMinY;
               ox2 = bMaxX;
               oy2 = bMaxY;
               if (bounceDirection == 0) {
                  ox += 1400L;
                  oy2 -= 1400L;
               } else {
                  ox2 = bMinX + 1400L;
                  oy = bMaxY - 1400L;
               }
               break;
            }
            case 1: {
               ox = bMaxX;
               oy = bMinY;
               ox2 = bMinX;
               oy2 = bMaxY;
               if (bounceDirection == 0) {
                  oy2 -= 1400L;
                  ox -= 1400L;
               } else {
                  oy = bMaxY - 1400L;
                  ox2 = bMaxX - 1400L;
               }
               break;
            }
            case 2: {
               ox = bMinX;
               oy = bMinY;
               ox2 = bMaxX;
               oy2 = bMaxY;
               if (bounceDirection == 0) {
                  oy += 1400L;
                  ox2 -= 1400L;
               } else {
                  ox = bMaxX - 1400L;
                  oy2 = bMinY + 1400L;
               }
               break;
            }
            case 3: {
               ox = bMaxX;
               oy = bMinY;
               ox2 = bMinX;
               oy2 = bMaxY;
               if (bounceDirection == 0) {
                  oy += 1400L;
                  ox2 += 1400L;
               } else {
                  oy2 = bMinY + 1400L;
                  ox = bMinX + 1400L;
               }
               break;
            }
         }

         // The cross-product denominator is zero when the step and the wall are parallel; the code
         // then falls through to a normal slide.
         long denom = (oy2 - oy) * (ix2 - ix1) - (ox2 - ox) * (iy2 - iy1);
         if (denom != 0L) {
            long tNum = (ox2 - ox) * (iy1 - oy) - (oy2 - oy) * (ix1 - ox);
            long uNum = (ix2 - ix1) * (iy1 - oy) - (iy2 - iy1) * (ix1 - ox);

            // t is tNum/denom. The test accepts a hit only when t is between 0 and 1, so only when
            // the wall lies within this step.
            if (MathUtil.signumLong(denom) == MathUtil.signumLong(tNum)
                  && MathUtil.absLong(tNum) <= MathUtil.absLong(denom)) {
               // Intersection found: compute exact hit point.
               int hitDx = (int) ((tNum * rdx) / denom);
               int hitDy = (int) ((tNum * rdy) / denom);

               remainingDx = 0;
               remainingDy = 0;
               posX += hitDx;
               posY += hitDy;

               // Rotating by 64, negating one axis and rotating back by -64 reflects the velocity
               // across the diagonal. The corner decides which axis is negated.
               rotateVelocity(64);
               switch (mode >>> 5 & 3) {
                  case 0:
                  case 2: {
                     velX = -velX;
                     break;
                  }
                  case 1:
                  case 3: {
                     velY = -velY;
                     break;
                  }
               }
               rotateVelocity(-64);

               // Discard the remaining displacement and damp the velocity after the bounce.
               remainingDx = 0;
               remainingDy = 0;
               applyFriction(2);

               return;
            }
         }
      }

      // Default movement: slide to target.
      remainingDx -= rdx;
      remainingDy -= rdy;
      posX += rdx;
      posY += rdy;

      int collision = 0;
      // Only a clipped move can flag a side, and only when it ends exactly on a bound. minX is
      // checked before maxX and minY before maxY.
      if (clamped) {
         if (posX == bMinX) {
            collision |= 8;
         } else if (posX == bMaxX) {
            collision |= 2;
         }
         if (posY == bMinY) {
            collision |= 4;
         } else if (posY == bMaxY) {
            collision |= 1;
         }
      }

      // A side reflects the ball only if bounceMask has its bit; a left or right hit flips velX, a
      // top or bottom hit flips velY.
      int maskedCollision = collision & bounceMask;
      if (maskedCollision > 0) {
         if ((maskedCollision & 8) == 8 || (maskedCollision & 2) == 2) {
            velX = -velX;
         }
         if ((maskedCollision & 4) == 4 || (maskedCollision & 1) == 1) {
            velY = -velY;
         }
         remainingDx = 0;
         remainingDy = 0;
         applyFriction(2);
      }
   }

   public boolean bounceFromTile(int tileX, int tileY) {
      // Tiles are 4096 units wide; this is the tile centre.
      int cx = tileX * 4096 + 2048;
      int cy = tileY * 4096 + 2048;
      int relX = posX - cx;
      int relY = posY - cy;
      int savedVelX = velX;
      int savedVelY = velY;
      int savedPosX = posX;
      int savedPosY = posY;

      // Solve quadratic: (velX^2+velY^2)*t^2 + 2*(velX*relX+velY*relY)*t + (cx^2+cy^2+posX^2+posY^2-2*(cx*posX+cy*posY)-radius^2) = 0
      long a = velX * velX + velY * velY;
      long b = 2 * (velX * relX + velY * relY);
      // Equals relX squared plus relY squared minus the radius squared, so this is the circle
      // quadratic a*t^2+b*t+c.
      long c = cx * cx + cy * cy + posX * posX + posY * posY
            - 2 * (cx * posX + cy * posY) - 1048576; // 1024*1024 radius squared

      long disc = b * b - 4 * a * c;
      if (disc < 0 || a == 0) {
         return false;
      }

      long sqrtDisc = MathUtil.isqrtLong(disc);
      // Roots are scaled by 1024, so 1024 stands for one full velocity step. When a>0, t2 is the
      // entry time and t1 the exit time.
      int t1 = (int) ((-b + sqrtDisc) * 1024L / (2 * a));
      int t2 = (int) ((-b - sqrtDisc) * 1024L / (2 * a));

      int spd = getSpeed();
      long tDiff = MathUtil.absLong(t1 - t2);

      // Acts only if the entry time is not in the past and the chord time is above 1700/1024. A
      // ball slower than 200 stops at the entry point; a faster one is placed at the exit point.
      // Velocity is not changed.
      if (t2 >= 0 && tDiff > 1700) {
         if (spd < 200) {
            posX += velX * t2 / 1024;
            posY += velY * t2 / 1024;
         } else {
            posX += velX * t1 / 1024;
            posY += velY * t1 / 1024;
         }
         return true;
      }
      return false;
   }

   public void rotateVelocity(int angleIdx) {
      int normIdx = MathUtil.wrapIndex(0, angleIdx);
      int cosVal = MathUtil.cosValue(normIdx);
      int sinVal = MathUtil.sineValue(normIdx);
      // The products are divided by 128, the scale the code assumes for the cosValue and sineValue
      // results.
      int newVelX = velX * cosVal - velY * sinVal;
      int newVelY = velX * sinVal + velY * cosVal;
      velX = newVelX / 128;
      velY = newVelY / 128;
   }

   public void applyFriction(int shift) {
      // Keeps about three quarters of each component. velX=100 becomes 75. Because the shift is
      // arithmetic, velX=-1 becomes 0 but velX=1 stays 1.
      int frictionX = velX >> shift;
      int frictionY = velY >> shift;
      velX -= frictionX;
      velY -= frictionY;
   }
}
