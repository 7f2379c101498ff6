import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Random;

/**
 * Particle effect whose behaviour is fixed by the effect type given to the constructor. Type 1
 * runs a one-shot burst (states 1-3). The other types run a spring-driven emitter (states 4-5).
 */
public final class ParticleEffect extends Sprite3D {
   private int particleCount;
   private byte state;
   private int frameCounter;
   private int type;
   private Texture texture;
   private int spreadX;
   private int spreadY;
   private int spreadZ;
   private int baseVelX;
   private int baseVelY;
   private int baseVelZ;
   private int jitterVelX;
   private int jitterVelY;
   private int jitterVelZ;
   private int targetX;
   private int targetY;
   private int targetZ;
   private int springX;
   private int springY;
   private int springZ;
   private int dampingX;
   private int dampingY;
   private int dampingZ;
   private int life;
   private int lifeJitter;
   private boolean looping;
   private int startScale;
   private int startAlpha;
   private int startColorA;
   private int endColorA;
   private int startColorB;
   private int endColorB;
   private int fadeRate;
   private int direction;
   private int[] positions;
   private int[] velocities;
   private byte[] lifeRemaining;
   private int[] scales;
   private int[] alphas;
   private int[] colorA;
   private int[] colorB;
   private int[] colorC;
   private int[] colorD;
   private int[] flags;
   private int[] angles;
   private byte[] kinds;
   /**
    * Per-primitive parameter block handed to renderPrimitives. drawFrame rewrites slots 0-6 for
    * every particle, and slot 7 keeps the value chosen in the constructor.
    */
   private int[] renderParams = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
   private static Random random = new Random(System.currentTimeMillis());
   /**
    * Scratch arrays shared by every instance; each renderPrimitives call overwrites them.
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
    * Mirrors the emitter. The new X velocity, swapped colours and offset sign take effect only
    * when resetParticle next runs.
    */
   public final void reverse() {
      this.baseVelX = -this.baseVelX;
      int swap = this.startColorA;
      this.startColorA = this.endColorA;
      this.endColorA = swap;
      this.direction = -this.direction;
   }

   /**
    * An effect type with no case leaves particleCount at 0 and state at 0. The arrays are then
    * empty, update does nothing and drawFrame draws nothing.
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
            this.startScale = 24;
            this.startAlpha = 20;
            this.startColorA = 0;
            this.endColorA = 23;
            this.startColorB = 44;
            this.endColorB = 25;
            this.fadeRate = 24;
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
            // A negative life gives each particle a lifeRemaining of 1 that stepToward never
            // decrements, so this effect never leaves state 5.
            this.life = -1;
            this.looping = true;
            this.startScale = 47;
            this.startAlpha = 47;
            this.startColorA = 88;
            this.endColorA = 96;
            this.startColorB = 96;
            this.endColorB = 104;
            this.state = 4;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 4:
            this.particleCount = 1;
            this.life = -1;
            this.looping = true;
            this.startScale = 8;
            this.startAlpha = 8;
            this.startColorA = 80;
            this.startColorB = 120;
            this.endColorA = 88;
            this.endColorB = 128;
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
            this.startScale = 8;
            this.startAlpha = 16;
            this.startColorA = 32;
            this.endColorA = 40;
            this.startColorB = 120;
            this.endColorB = 104;
            this.state = 4;
            this.renderParams[7] = 3;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 6:
            this.particleCount = 1;
            this.life = 1;
            this.looping = true;
            this.startScale = 8;
            this.startAlpha = 8;
            this.startColorA = 32;
            this.endColorA = 40;
            this.startColorB = 104;
            this.endColorB = 96;
            this.fadeRate = 0;
            this.state = 4;
            this.renderParams[7] = 3;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 7:
            this.particleCount = 1;
            this.life = 6;
            this.looping = true;
            this.startScale = 8;
            this.startAlpha = 16;
            this.startColorA = 64;
            this.endColorA = 72;
            this.startColorB = 24;
            this.endColorB = 8;
            this.fadeRate = 8;
            this.state = 4;
            this.renderParams[7] = 3;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 8:
            this.particleCount = 1;
            this.life = 3;
            this.looping = true;
            this.startScale = 9;
            this.startAlpha = 3;
            this.startColorA = 36;
            this.endColorA = 45;
            this.startColorB = 11;
            this.endColorB = 8;
            this.fadeRate = 9;
            this.state = 4;
            this.renderParams[7] = 3;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 9:
            this.particleCount = 1;
            this.life = 5;
            this.looping = true;
            this.startScale = 16;
            this.startAlpha = 8;
            this.startColorA = 0;
            this.endColorA = 16;
            this.startColorB = 88;
            this.endColorB = 80;
            this.fadeRate = 16;
            this.state = 4;
            this.renderParams[7] = 3;
            this.texture = TextureBank.getDefaultTexture(0, 0);
            break;
         case 10:
            this.particleCount = 1;
            this.life = 4;
            this.looping = true;
            this.startScale = 12;
            this.startAlpha = 24;
            this.startColorA = 40;
            this.endColorA = 52;
            this.startColorB = 120;
            this.endColorB = 96;
            this.fadeRate = 12;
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
            this.startScale = 120;
            this.startAlpha = 120;
            this.startColorA = 0;
            this.startColorB = 73;
            this.endColorA = 7;
            this.endColorB = 79;
            this.fadeRate = 8;
            this.state = 4;
            this.texture = TextureBank.getDefaultTexture(0, 0);
      }

      // Positions and velocities hold x, y, z per particle at index i*3, i*3+1 and i*3+2.
      this.positions = new int[particleCount * 3];
      this.velocities = new int[particleCount * 3];
      this.lifeRemaining = new byte[particleCount];
      this.scales = new int[particleCount];
      this.alphas = new int[particleCount];
      this.colorA = new int[particleCount];
      this.colorB = new int[particleCount];
      this.colorC = new int[particleCount];
      this.colorD = new int[particleCount];
      this.flags = new int[particleCount];
      this.angles = new int[particleCount];
      this.kinds = new byte[particleCount];
   }

   /**
    * A particle effect has one logical frame; its animation comes from update, so setFrame has
    * nothing to select.
    */
   public final int getFrameCount() {
      return 1;
   }

   public final void setFrame(int frame) {
   }

   /**
    * Delays are 16.16 fixed point, for example 327680 = 5 << 16 and 65536 = 1 << 16. Type 9 and
    * unknown types return 0.
    */
   public final int getFrameDelay(int action) {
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
      // 4096 is 1.0 in this matrix format, so the block is only translated to (x, y, z). The frame
      // and drawFlags arguments are ignored.
      Sprite3D.tempTransA.m00 = 4096;
      Sprite3D.tempTransA.m11 = 4096;
      Sprite3D.tempTransA.m22 = 4096;
      Sprite3D.tempTransA.m03 = x;
      Sprite3D.tempTransA.m13 = y;
      Sprite3D.tempTransA.m23 = z;
      Sprite3D.tempTransB.mul(Sprite3D.affineTrans, Sprite3D.tempTransA);
      Sprite3D.figureLayout.setAffineTrans(Sprite3D.tempTransB);

      for(int i = 0; i < this.particleCount; ++i) {
         // Particles with no life left are skipped, so dead slots cost nothing to draw.
         if (this.lifeRemaining[i] > 0) {
            primitiveVertices[0] = this.positions[i * 3];
            primitiveVertices[1] = this.positions[i * 3 + 1];
            primitiveVertices[2] = this.positions[i * 3 + 2];
            this.renderParams[0] = this.scales[i];
            this.renderParams[1] = this.alphas[i];
            this.renderParams[2] = this.angles[i];
            // colorA and colorB are shifted by 128 before use; colorC and colorD go in unshifted.
            this.renderParams[3] = this.colorA[i] + 128;
            this.renderParams[5] = this.colorB[i] + 128;
            this.renderParams[4] = this.colorD[i];
            this.renderParams[6] = this.colorC[i];
            primitiveColors[0] = 16777215;
            Sprite3D.graphics3D.renderPrimitives(this.texture, 0, 0, Sprite3D.figureLayout, Sprite3D.effect3D, this.flags[i], 1, primitiveVertices, primitiveIndices, this.renderParams, primitiveColors);
         }
      }

   }

   private void initParticles() {
      // Integer split into kinds. With 20 particles, indices 0-15 are kind 0, 16-17 kind 1 and
      // 18-19 kind 2.
      int kindZeroEnd = this.particleCount * 80 / 100;
      int kindOneEnd = this.particleCount * 90 / 100;

      for(int i = 0; i < this.particleCount; ++i) {
         this.lifeRemaining[i] = (byte)randomInRange(12, 16);
         // Starting vertical velocity lies in [-90, -50].
         this.velocities[i * 3 + 1] = -80 + randomInRange(-10, 30);
         this.positions[i * 3] = 0;
         this.positions[i * 3 + 1] = 0;
         this.positions[i * 3 + 2] = 0;
         // Angle is 1024 plus a multiple of 256, so one of 13 steps from 1024 to 4096.
         this.angles[i] = 1024 + randomInRange(0, 12) * 256;
         // Kind 0 ORs in 64, giving the same flag value that resetParticle uses; the other kinds
         // OR in 96.
         this.flags[i] = 83898368;
         if (i < kindZeroEnd) {
            this.velocities[i * 3] = randomInRange(-30, 30);
            this.velocities[i * 3 + 2] = 0;
            this.scales[i] = 180;
            this.alphas[i] = 180;
            this.colorA[i] = 0;
            this.colorB[i] = 7;
            this.colorC[i] = 0;
            this.colorD[i] = 7;
            this.flags[i] |= 64;
            this.kinds[i] = 0;
            this.positions[i * 3] = randomInRange(-20, 20);
            this.positions[i * 3 + 1] = randomInRange(-20, 20);
            this.positions[i * 3 + 2] = randomInRange(-20, 20);
         } else if (i < kindOneEnd) {
            this.velocities[i * 3] = randomInRange(-120, 120);
            this.velocities[i * 3 + 2] = randomInRange(-80, 0);
            this.scales[i] = 90;
            this.alphas[i] = 90;
            this.colorA[i] = 0;
            this.colorB[i] = 16;
            this.colorC[i] = 8;
            this.colorD[i] = 24;
            this.flags[i] |= 96;
            this.kinds[i] = 1;
         } else {
            this.velocities[i * 3] = randomInRange(-120, 120);
            this.velocities[i * 3 + 2] = randomInRange(-80, 0);
            this.scales[i] = 90;
            this.alphas[i] = 90;
            this.colorA[i] = 16;
            this.colorB[i] = 36;
            this.colorC[i] = 8;
            this.colorD[i] = 26;
            this.flags[i] |= 96;
            this.kinds[i] = 2;
         }
      }

   }

   private boolean updateParticles() {
      boolean anyAlive = false;

      for(int i = 0; i < particleCount; ++i) {
         if (this.lifeRemaining[i] > 0) {
            int v = i * 3;
            // Y moves with the old velocity before gravity is added, so gravity first shows in the
            // next frame's position.
            this.positions[v] += this.velocities[v];
            ++v;
            this.positions[v] += this.velocities[v];
            // gravity on the vertical velocity
            this.velocities[v++] += this.kinds[i] == 0 ? 5 : 10;
            this.positions[v] += this.velocities[v];
            // A particle counts as alive on the frame its life reaches 0. The burst therefore ends
            // one update after the last particle expires.
            --this.lifeRemaining[i];
            if (this.kinds[i] == 0) {
               this.colorA[i] += 8;
               this.colorB[i] += 8;
            }

            anyAlive = true;
         }
      }

      return anyAlive;
   }

   /**
    * Both bounds are inclusive and hi must be at least lo. For example (-20, 20) yields one of 41
    * values, and (0, 0) always yields 0.
    */
   public static final int randomInRange(int lo, int hi) {
      return lo + Math.abs(random.nextInt()) % (hi - lo + 1);
   }

   /**
    * State machine. 1 seeds a burst, 2 steps it until every particle is dead, and 3 waits one
    * update before 1 reseeds. 4 respawns all particles and 5 steps them until none is alive.
    * frameCounter advances only in states 2 and 5.
    */
   public final void update() {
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
      this.scales[index] = this.startScale;
      this.alphas[index] = this.startAlpha;
      // The spawn X is shifted by half the start scale in the current direction. A scale of 24
      // moves it 12 units, or -12 after reverse().
      this.positions[index * 3] = randomInRange(-this.spreadX, this.spreadX) + (this.scales[index] >> 1) * this.direction;
      this.positions[index * 3 + 1] = randomInRange(-this.spreadY, this.spreadY);
      this.positions[index * 3 + 2] = randomInRange(-this.spreadZ, this.spreadZ);
      this.velocities[index * 3] = this.baseVelX + randomInRange(-this.jitterVelX, this.jitterVelX);
      this.velocities[index * 3 + 1] = this.baseVelY + randomInRange(-this.jitterVelY, this.jitterVelY);
      this.velocities[index * 3 + 2] = this.baseVelZ + randomInRange(-this.jitterVelZ, this.jitterVelZ);
      // lifeRemaining is a byte, so life plus jitter must stay within 1..127 or the particle is
      // treated as already dead.
      this.lifeRemaining[index] = (byte)(this.life < 0 ? 1 : this.life + randomInRange(-this.lifeJitter, this.lifeJitter));
      this.angles[index] = 0;
      this.flags[index] = 83898432;
      this.colorA[index] = this.startColorA;
      // colorB starts at endColorA and colorD at endColorB; both colour ranges are set as
      // start/end pairs.
      this.colorB[index] = this.endColorA;
      this.colorC[index] = this.startColorB;
      this.colorD[index] = this.endColorB;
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
            // Sign and magnitude are separated so the divide by 256 rounds toward zero. A force of
            // -300 adds -1, where -300 >> 8 would add -2. With spring 0 the target acts as
            // constant acceleration: type 11's targetY of 2500 adds 9 per frame.
            this.velocities[base + 0] += (forceX < 0 ? -1 : 1) * (Math.abs(forceX) >> 8);
            this.velocities[base + 1] += (forceY < 0 ? -1 : 1) * (Math.abs(forceY) >> 8);
            this.velocities[base + 2] += (forceZ < 0 ? -1 : 1) * (Math.abs(forceZ) >> 8);
            this.positions[base + 0] += this.velocities[base + 0];
            this.positions[base + 1] += this.velocities[base + 1];
            this.positions[base + 2] += this.velocities[base + 2];
            // colorA and colorB slide by fadeRate every frame while the particle lives.
            this.colorA[i] += this.fadeRate;
            this.colorB[i] += this.fadeRate;
            if (this.life >= 0) {
               --this.lifeRemaining[i];
            }

            anyAlive = true;
         } else if (!this.looping) {
            this.resetParticle(i);
         }

         base += 3;
      }

      return anyAlive;
   }
}
