/*
 * Simulates and draws small textured particle systems chosen by an effect type number, using the
 * shared Sprite3D renderer. The constructor sets the emitter parameters and sizes every
 * per-particle array from particleCount, and update then advances one step per call. Type 1 runs a
 * burst: initParticles, then updateParticles each call until no particle is left, then a fresh
 * burst. Types 2 to 11 reset every particle, follow stepToward until none is alive and reset
 * again. drawFrame renders each live particle as one textured primitive, using static scratch
 * arrays shared by all instances.
 */
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Random;

public final class ParticleEffect extends Sprite3D {
   /**
    * Fixed by the type; any type not listed leaves it at 0, so nothing updates or draws.
    */
   private int particleCount;
   /**
    * Update phase: 1 starts a burst, 2 runs it, 3 waits one call, 4 resets the spring particles
    * and 5 runs them; 0 does nothing.
    */
   private byte state;
   /**
    * Counts the steps taken in states 2 and 5; nothing here resets it.
    */
   private int frameCounter;
   private int type;
   private Texture texture;
   /**
    * Half-widths of the random spawn box around the origin used by resetParticle.
    */
   private int spreadX;
   private int spreadY;
   private int spreadZ;
   /**
    * Start velocity of a reset particle, before the random jitter below is added.
    */
   private int baseVelX;
   private int baseVelY;
   private int baseVelZ;
   private int jitterVelX;
   private int jitterVelY;
   private int jitterVelZ;
   /**
    * Added raw to the spring force in stepToward, which then divides by 256, so a target of 2500
    * alone changes the velocity by 9 per step.
    */
   private int targetX;
   private int targetY;
   private int targetZ;
   /**
    * Multipliers for position and velocity in the stepToward force.
    */
   private int springX;
   private int springY;
   private int springZ;
   private int dampingX;
   private int dampingY;
   private int dampingZ;
   /**
    * Lifetime in steps of a reset particle; a negative value gives lifeRemaining 1, which
    * stepToward never decrements.
    */
   private int life;
   private int lifeJitter;
   /**
    * When false, stepToward resets each dead particle at once instead of leaving it dead.
    */
   private boolean looping;
   private int startWidth;
   private int startHeight;
   private int startU0;
   private int startU1;
   private int startV1;
   private int startV0;
   /**
    * Added to u0 and u1 on each stepToward step to walk along a texture strip; type 2 steps by 24,
    * its start width.
    */
   private int uStep;
   /**
    * +1 or -1, flipped by reverse; it sets the sign of the spawn offset in resetParticle.
    */
   private int direction;
   /**
    * Three ints per particle, x, y and z, starting at index i * 3; velocities uses the same
    * layout.
    */
   private int[] positions;
   private int[] velocities;
   /**
    * Stored as bytes, so lifetimes must stay within 127; a particle is live while its count is
    * above 0.
    */
   private byte[] lifeRemaining;
   private int[] widths;
   private int[] heights;
   private int[] u0;
   private int[] u1;
   private int[] v1;
   private int[] v0;
   private int[] commands;
   private int[] angles;
   /**
    * Burst kind 0, 1 or 2, set in initParticles; kind 0 gets less gravity and an animated U range.
    */
   private byte[] kinds;
   /**
    * Per-draw primitive parameters: 0 width, 1 height, 2 angle, 3 and 5 the shifted U bounds, 4
    * and 6 the V bounds; 7 is set once per type in the constructor.
    */
   private int[] renderParams = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
   private static Random random = new Random(System.currentTimeMillis());
   /**
    * Scratch arrays shared by every instance and refilled for each primitive; primitiveIndices
    * keeps its single 0.
    */
   private static int[] primitiveVertices = new int[3];
   private static int[] primitiveIndices = new int[1];
   private static int[] primitiveColors = new int[1];

   /**
    * Returns the effect type passed to the constructor.
    */
   public final int getEffectType() {
      return this.type;
   }

   /**
    * Mirrors the emitter. The new X velocity, swapped U range and offset sign take effect only
    * when resetParticle next runs.
    */
   public final void reverse() {
      this.baseVelX = -this.baseVelX;
      int swap = this.startU0;
      this.startU0 = this.startU1;
      this.startU1 = swap;
      this.direction = -this.direction;
   }

   /**
    * direction and renderParams[7] are set before the switch, so each type starts at +1 and 0
    * unless its case overrides them.
    */
   public ParticleEffect(byte effectType) {
      this.frameCounter = 0;
      this.direction = 1;
      this.renderParams[7] = 0;
      this.type = effectType;
      switch(effectType) {
         case 1:
            this.particleCount = 20;
            this.state = 1;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 2:
            this.particleCount = 1;
            this.baseVelX = 50;
            this.life = 5;
            this.looping = true;
            this.startWidth = 24;
            this.startHeight = 20;
            this.startU0 = 0;
            this.startU1 = 23;
            this.startV1 = 44;
            this.startV0 = 25;
            this.uStep = 24;
            this.state = 4;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            this.renderParams[7] = 3;
            break;
         case 3:
            this.particleCount = 20;
            this.spreadX = 20;
            this.spreadY = 20;
            this.spreadZ = 20;
            this.jitterVelX = 10;
            this.jitterVelY = 10;
            this.jitterVelZ = 10;
            this.springX = 4;
            this.springY = 8;
            this.springZ = 4;
            this.life = -1;
            this.looping = true;
            this.startWidth = 47;
            this.startHeight = 47;
            this.startU0 = 88;
            this.startU1 = 96;
            this.startV1 = 96;
            this.startV0 = 104;
            this.state = 4;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 4:
            this.particleCount = 1;
            this.life = -1;
            this.looping = true;
            this.startWidth = 8;
            this.startHeight = 8;
            this.startU0 = 80;
            this.startV1 = 120;
            this.startU1 = 88;
            this.startV0 = 128;
            this.state = 4;
            this.renderParams[7] = 3;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 5:
            this.particleCount = 1;
            this.baseVelY = -30;
            this.springY = 128;
            this.life = 5;
            this.looping = true;
            this.startWidth = 8;
            this.startHeight = 16;
            this.startU0 = 32;
            this.startU1 = 40;
            this.startV1 = 120;
            this.startV0 = 104;
            this.state = 4;
            this.renderParams[7] = 3;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 6:
            this.particleCount = 1;
            this.life = 1;
            this.looping = true;
            this.startWidth = 8;
            this.startHeight = 8;
            this.startU0 = 32;
            this.startU1 = 40;
            this.startV1 = 104;
            this.startV0 = 96;
            this.uStep = 0;
            this.state = 4;
            this.renderParams[7] = 3;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 7:
            this.particleCount = 1;
            this.life = 6;
            this.looping = true;
            this.startWidth = 8;
            this.startHeight = 16;
            this.startU0 = 64;
            this.startU1 = 72;
            this.startV1 = 24;
            this.startV0 = 8;
            this.uStep = 8;
            this.state = 4;
            this.renderParams[7] = 3;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 8:
            this.particleCount = 1;
            this.life = 3;
            this.looping = true;
            this.startWidth = 9;
            this.startHeight = 3;
            this.startU0 = 36;
            this.startU1 = 45;
            this.startV1 = 11;
            this.startV0 = 8;
            this.uStep = 9;
            this.state = 4;
            this.renderParams[7] = 3;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 9:
            this.particleCount = 1;
            this.life = 5;
            this.looping = true;
            this.startWidth = 16;
            this.startHeight = 8;
            this.startU0 = 0;
            this.startU1 = 16;
            this.startV1 = 88;
            this.startV0 = 80;
            this.uStep = 16;
            this.state = 4;
            this.renderParams[7] = 3;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 10:
            this.particleCount = 1;
            this.life = 4;
            this.looping = true;
            this.startWidth = 12;
            this.startHeight = 24;
            this.startU0 = 40;
            this.startU1 = 52;
            this.startV1 = 120;
            this.startV0 = 96;
            this.uStep = 12;
            this.state = 4;
            this.renderParams[7] = 3;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 11:
            this.particleCount = 10;
            this.spreadX = 30;
            this.spreadZ = 20;
            this.baseVelY = -45;
            this.jitterVelX = 4;
            this.jitterVelY = 10;
            this.targetY = 2500;
            this.life = 8;
            this.looping = true;
            this.startWidth = 120;
            this.startHeight = 120;
            this.startU0 = 0;
            this.startV1 = 73;
            this.startU1 = 7;
            this.startV0 = 79;
            this.uStep = 8;
            this.state = 4;
            this.texture = TextureBank.getDefaultTexture(0, 0);
      }

      // Allocated after the switch so the lengths follow the chosen particleCount; a count of 0
      // gives empty arrays.
      this.positions = new int[particleCount * 3];
      this.velocities = new int[particleCount * 3];
      this.lifeRemaining = new byte[particleCount];
      this.widths = new int[particleCount];
      this.heights = new int[particleCount];
      this.u0 = new int[particleCount];
      this.u1 = new int[particleCount];
      this.v1 = new int[particleCount];
      this.v0 = new int[particleCount];
      this.commands = new int[particleCount];
      this.angles = new int[particleCount];
      this.kinds = new byte[particleCount];
   }

   public final int getFrameCount() {
      return 1;
   }

   public final void setFrame(int frame) {
   }

   public final int getFrameDelay(int action) {
      // Each value is a whole number shifted left by 16: type 1 gives 15 << 16, types 2 to 4 give
      // 5 << 16 and type 7 gives 6 << 16. Type 9 and unlisted types return 0.
      switch(this.type) {
         case 1:
            return 983040;
         case 2:
            return 327680;
         case 3:
            return 327680;
         case 4:
            return 327680;
         case 5:
            return 65536;
         case 6:
            return 65536;
         case 7:
            return 393216;
         case 8:
            return 196608;
         case 11:
            return 655360;
         case 10:
            return 262144;
         default:
            return 0;
      }
   }

   public final void drawFrame(int frame, int x, int y, int z, int drawFlags) {
      // frame and drawFlags are ignored; the effect is only moved to x, y, z at unit scale.
      Sprite3D.tempTransA.m00 = 4096;
      Sprite3D.tempTransA.m11 = 4096;
      Sprite3D.tempTransA.m22 = 4096;
      Sprite3D.tempTransA.m03 = x;
      Sprite3D.tempTransA.m13 = y;
      Sprite3D.tempTransA.m23 = z;
      Sprite3D.tempTransB.mul(Sprite3D.affineTrans, Sprite3D.tempTransA);
      Sprite3D.figureLayout.setAffineTrans(Sprite3D.tempTransB);

      for(int i = 0; i < this.particleCount; ++i) {
         if (this.lifeRemaining[i] > 0) {
            primitiveVertices[0] = this.positions[i * 3];
            primitiveVertices[1] = this.positions[i * 3 + 1];
            primitiveVertices[2] = this.positions[i * 3 + 2];
            this.renderParams[0] = this.widths[i];
            this.renderParams[1] = this.heights[i];
            this.renderParams[2] = this.angles[i];
            // u0 and u1 are shifted by 128 before use; v0 and v1 go in unshifted.
            this.renderParams[3] = this.u0[i] + 128;
            this.renderParams[5] = this.u1[i] + 128;
            this.renderParams[4] = this.v0[i];
            this.renderParams[6] = this.v1[i];
            // 0xFFFFFF, white.
            primitiveColors[0] = 16777215;
            Sprite3D.graphics3D.renderPrimitives(this.texture, 0, 0, Sprite3D.figureLayout, Sprite3D.effect3D, this.commands[i], 1, primitiveVertices, primitiveIndices, this.renderParams, primitiveColors);
         }
      }

   }

   private void initParticles() {
      // Splits the burst by index: with 20 particles, 0 to 15 are kind 0, 16 and 17 are kind 1,
      // and 18 and 19 are kind 2.
      int kindZeroEnd = this.particleCount * 80 / 100;
      int kindOneEnd = this.particleCount * 90 / 100;

      for(int i = 0; i < this.particleCount; ++i) {
         // Lifetime is 12 to 16 steps, and the vertical speed starts at -90 to -50 before gravity.
         this.lifeRemaining[i] = (byte)randomInRange(12, 16);
         this.velocities[i * 3 + 1] = -80 + randomInRange(-10, 30);
         this.positions[i * 3] = 0;
         this.positions[i * 3 + 1] = 0;
         this.positions[i * 3 + 2] = 0;
         // Angles run from 1024 to 4096 in steps of 256.
         this.angles[i] = 1024 + randomInRange(0, 12) * 256;
         this.commands[i] = 83898368;
         if (i < kindZeroEnd) {
            this.velocities[i * 3] = randomInRange(-30, 30);
            this.velocities[i * 3 + 2] = 0;
            this.widths[i] = 180;
            this.heights[i] = 180;
            this.u0[i] = 0;
            this.u1[i] = 7;
            this.v1[i] = 0;
            this.v0[i] = 7;
            // The kind-0 command is 83898368 | 64 = 83898432, the same value resetParticle uses.
            this.commands[i] |= 64;
            this.kinds[i] = 0;
            // Only kind 0 gets a random start within 20 units of the origin; kinds 1 and 2 start
            // at the origin.
            this.positions[i * 3] = randomInRange(-20, 20);
            this.positions[i * 3 + 1] = randomInRange(-20, 20);
            this.positions[i * 3 + 2] = randomInRange(-20, 20);
         } else if (i < kindOneEnd) {
            this.velocities[i * 3] = randomInRange(-120, 120);
            this.velocities[i * 3 + 2] = randomInRange(-80, 0);
            this.widths[i] = 90;
            this.heights[i] = 90;
            this.u0[i] = 0;
            this.u1[i] = 16;
            this.v1[i] = 8;
            this.v0[i] = 24;
            this.commands[i] |= 96;
            this.kinds[i] = 1;
         } else {
            this.velocities[i * 3] = randomInRange(-120, 120);
            this.velocities[i * 3 + 2] = randomInRange(-80, 0);
            this.widths[i] = 90;
            this.heights[i] = 90;
            this.u0[i] = 16;
            this.u1[i] = 36;
            this.v1[i] = 8;
            this.v0[i] = 26;
            this.commands[i] |= 96;
            this.kinds[i] = 2;
         }
      }

   }

   private boolean updateParticles() {
      boolean anyAlive = false;

      for(int i = 0; i < particleCount; ++i) {
         if (this.lifeRemaining[i] > 0) {
            int v = i * 3;
            // Each axis moves by its velocity first, and gravity changes the Y velocity only after
            // Y has moved, so it takes effect on the next step.
            this.positions[v] += this.velocities[v];
            ++v;
            this.positions[v] += this.velocities[v];
            // gravity on the vertical velocity
            this.velocities[v++] += this.kinds[i] == 0 ? 5 : 10;
            this.positions[v] += this.velocities[v];
            --this.lifeRemaining[i];
            // Only kind-0 particles slide their U range, by 8 per step.
            if (this.kinds[i] == 0) {
               this.u0[i] += 8;
               this.u1[i] += 8;
            }

            anyAlive = true;
         }
      }

      // True if any particle was live at the start of this step, so a particle that ran out during
      // this step still counts once.
      return anyAlive;
   }

   public static final int randomInRange(int lo, int hi) {
      // Bounds are inclusive: randomInRange(12, 16) takes a remainder modulo 5 and returns 12 to
      // 16.
      return lo + Math.abs(random.nextInt()) % (hi - lo + 1);
   }

   public final void update() {
      // Meant to be called once per frame. A burst that dies in one call spends two more calls, in
      // state 3 and then state 1, before initParticles refills it.
      switch(this.state) {
         case 1:
            this.initParticles();
            this.state = 2;
            return;
         case 2:
            if (!this.updateParticles()) {
               this.state = 3;
            }

            ++this.frameCounter;
            return;
         case 3:
            this.state = 1;
            return;
         case 4:
            for(int i = 0; i < this.particleCount; ++i) {
               this.resetParticle(i);
            }

            this.state = 5;
            return;
         case 5:
            // Types with a negative life never run out, so they stay in state 5.
            if (!this.stepToward()) {
               this.state = 4;
            }

            ++this.frameCounter;
         default:
      }
   }

   public static final Sprite3D create(byte effectType) {
      return new ParticleEffect(effectType);
   }

   private void resetParticle(int index) {
      this.widths[index] = this.startWidth;
      this.heights[index] = this.startHeight;
      // The spawn X is shifted by half the start width in the current direction. A width of 24
      // moves it 12 units, or -12 after reverse().
      this.positions[index * 3] = randomInRange(-this.spreadX, this.spreadX) + (this.widths[index] >> 1) * this.direction;
      this.positions[index * 3 + 1] = randomInRange(-this.spreadY, this.spreadY);
      this.positions[index * 3 + 2] = randomInRange(-this.spreadZ, this.spreadZ);
      this.velocities[index * 3] = this.baseVelX + randomInRange(-this.jitterVelX, this.jitterVelX);
      this.velocities[index * 3 + 1] = this.baseVelY + randomInRange(-this.jitterVelY, this.jitterVelY);
      this.velocities[index * 3 + 2] = this.baseVelZ + randomInRange(-this.jitterVelZ, this.jitterVelZ);
      // A negative life gives one step that stepToward never spends.
      this.lifeRemaining[index] = (byte)(this.life < 0 ? 1 : this.life + randomInRange(-this.lifeJitter, this.lifeJitter));
      this.angles[index] = 0;
      // Every spring particle uses the same command value and starts unrotated.
      this.commands[index] = 83898432;
      this.u0[index] = this.startU0;
      // Each particle starts on the texture rectangle that its type sets.
      this.u1[index] = this.startU1;
      this.v1[index] = this.startV1;
      this.v0[index] = this.startV0;
   }

   private boolean stepToward() {
      boolean anyAlive = false;
      int base = 0;

      for(int i = 0; i < this.particleCount; ++i) {
         if (this.lifeRemaining[i] > 0) {
            // spring force toward the target, scaled down by 256
            int forceX = this.targetX - this.positions[base + 0] * this.springX - this.velocities[base + 0] * this.dampingX;
            int forceY = this.targetY - this.positions[base + 1] * this.springY - this.velocities[base + 1] * this.dampingY;
            int forceZ = this.targetZ - this.positions[base + 2] * this.springZ - this.velocities[base + 2] * this.dampingZ;
            // The magnitude is shifted rather than the signed value, so the result rounds toward
            // zero and forces from -255 to 255 change nothing.
            this.velocities[base + 0] += (forceX < 0 ? -1 : 1) * (Math.abs(forceX) >> 8);
            this.velocities[base + 1] += (forceY < 0 ? -1 : 1) * (Math.abs(forceY) >> 8);
            this.velocities[base + 2] += (forceZ < 0 ? -1 : 1) * (Math.abs(forceZ) >> 8);
            this.positions[base + 0] += this.velocities[base + 0];
            this.positions[base + 1] += this.velocities[base + 1];
            this.positions[base + 2] += this.velocities[base + 2];
            // u0 and u1 slide by uStep every frame while the particle lives.
            this.u0[i] += this.uStep;
            this.u1[i] += this.uStep;
            if (this.life >= 0) {
               --this.lifeRemaining[i];
            }

            // Counted as alive even if its count just reached 0.
            anyAlive = true;
         } else if (!this.looping) {
            this.resetParticle(i);
         }

         // base stays equal to i * 3 for the next particle.
         base += 3;
      }

      return anyAlive;
   }
}
