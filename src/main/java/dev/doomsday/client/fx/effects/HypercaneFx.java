package dev.doomsday.client.fx.effects;

import dev.doomsday.client.fx.Glitter;
import dev.doomsday.client.fx.ImpactFrames;
import dev.doomsday.client.fx.Shake;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.effect.ZoneEffect;
import dev.doomsday.network.FxPacket;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Hypercane. A huge banded storm: a spinning cloud anvil forms over the target
 * while a seed descends into it, then spiral wind arms and the storm front
 * spread outward across the ground, with rain, lightning and flung debris.
 * The player is pushed around the eye by the wind (see {@link #wind}).
 */
public class HypercaneFx extends StrikeFx {
   private static final int RUST = 0xE0905A;
   private static final int CLOUD = 0x5A4A46;
   private static final int PALE = 0xB8A49A;

   private final Clouds clouds = new Clouds();

   private final float eye = 140f * scale;
   private final float reach = 720f * scale;
   private final float anvil = 210f * scale;

   public HypercaneFx(FxPacket p) {
      super(p);
   }

   /** The storm's expanding front. */
   @Override
   protected float blastFront(float s) {
      return front(s);
   }

   @Override
   public int life() {
      return impact() + 6000;
   }

   private float front(float s) {
      // The front starts at the eye and grows 5 blocks per tick after s = 20, up to reach. At
      // scale 1 that is (720 - 140) / 5 = 116 ticks, so it is full at s = 136.
      return Math.min(reach, eye + Math.max(0f, s - 20) * 5f);
   }

   /** Storm strength envelope: builds until impact, slowly weakens, then
       dies out by the end of the event. */
   private float strength(float age) {
      float s = age - impact();
      // Strength ramps from 0 to 1 up to impact. It then loses 35% between s = 600 and 5600, and
      // the remaining 65% in the last 400 ticks, so it is exactly 0 at s = 6000, the end of
      // life().
      return ramp(age, 0, impact())
            * (1f - 0.35f * ramp(s, 600, 5600) - 0.65f * ramp(s, 5600, 6000));
   }

   /** Push the player around the eye: a gusty swirl with a slight inward
       pull, occasional lift near the eye wall, and blown particles. */
   private void wind(int age) {
      Minecraft mc = Minecraft.getInstance();
      // Spectators and flying players are not pushed.
      if (mc.player == null || mc.player.isSpectator() || mc.player.getAbilities().flying) return;
      float k = strength(age);
      if (k <= 0.02f) return;
      Vec3 p = mc.player.position();
      double dx = p.x - target.x, dz = p.z - target.z;
      double r = Math.sqrt(dx * dx + dz * dz);
      // Players past 110% of reach are left alone. Those within 1 block of the centre are too,
      // which keeps the divisions by r below stable.
      if (r > reach * 1.1 || r < 1) return;
      // The eye is calm; the gale peaks at the eye wall and dies off past
      // the storm's reach.
      double wall = eye * 1.15;
      // Shape is 0.1 in the calm eye and rises to 1 at the eye wall. Past the wall it falls as
      // (wall/r)^0.45, so 4 wall radii out gives about 0.54. It then fades to 0 between reach and
      // 1.1 × reach.
      double shape = r < eye * 0.75 ? 0.1
            : r < wall ? Mth.lerp((r - eye * 0.75) / (wall - eye * 0.75), 0.1, 1.0)
            : Math.pow(wall / r, 0.45) * (1.0 - Mth.clamp((r - reach) / (reach * 0.1), 0.0, 1.0));
      long time = mc.level.getGameTime();
      double gust = ZoneEffect.galeGust(time + seed);
      // Airborne players get a weaker push.
      double push = (mc.player.onGround() ? 0.11 : 0.085) * k * shape * gust;
      // Dividing by r makes these unit vectors. (-dz, dx) is perpendicular to the offset from the
      // eye.
      double tx = -dz / r, tz = dx / r;                     // swirl around the eye
      double ix = -dx / r, iz = -dz / r;                    // slow pull inward
      Vec3 v = mc.player.getDeltaMovement();
      // A lift only happens for a grounded player in a strong gust near the eye wall, and at most
      // once every 17 game ticks.
      double lift = mc.player.onGround() && gust > 1.9 && shape > 0.5 && (time % 17) == 0
            ? 0.3 * shape : 0;
      // Airborne players also get a small upward drift, so they are carried instead of dropping
      // straight out.
      mc.player.setDeltaMovement(v.x + (tx + ix * 0.35) * push, v.y + lift
            + (mc.player.onGround() ? 0.0 : 0.012 * shape * k), v.z + (tz + iz * 0.35) * push);
      // The fall distance is capped so the fall damage built up while being tossed stays limited.
      mc.player.fallDistance = Math.min(mc.player.fallDistance, 4);
      for (int i = 0, n = (int) (4 + 8 * shape * k); i < n; i++) {
         // Particles spawn 8 blocks upwind of the player and move with the wind, so they blow past
         // the player.
         double ox = (rnd.nextDouble() - 0.5) * 18, oz = (rnd.nextDouble() - 0.5) * 18;
         double sp = 0.9 + 1.4 * shape * k;
         double wx = tx + ix * 0.35, wz = tz + iz * 0.35;
         mc.level.addParticle(i % 4 == 0 ? ParticleTypes.CLOUD
                     : i % 4 == 1 ? ParticleTypes.ASH : ParticleTypes.WHITE_ASH,
               p.x + ox - wx * 8, p.y + rnd.nextDouble() * 4 - 0.5, p.z + oz - wz * 8,
               wx * sp, 0.03, wz * sp);
      }
   }

   @Override
   public float[] tint(float age) {
      float k = strength(age);
      return new float[]{0.34f, 0.26f, 0.22f, 0.75f * k};
   }

   @Override
   public void tick(int age) {
      int s = age - impact();
      if (s == 0) {
         ImpactFrames.hit(target, 0.85f, RUST, reach);
         Glitter.vortex(target.add(0, 4, 0), eye, 140, 0.2f, 2.6f, 1.2f, 60, PALE, RUST, 0xFFFFFF);
      }
      wind(age);
      if (s > 0 && s < 6000) {
         Shake.rumble(0.012f * strength(age));
         if (s % 3 == 0) {
            Glitter.vortex(target.add(0, 30, 0), eye * 1.1f, 18, -0.15f, 2.2f, 0.9f, 50, PALE, 0x8A7A70);
         }
      }
   }

   @Override
   public void render(Canvas c, float age, float partial) {
      float s = age - impact();
      float k = strength(age);
      apparition(c, age, ramp(age, 0, impact()), 1f - ramp(s, 200, 400));
      Vector3f g = rel(target);
      float spin = age * 0.012f;   // visual spin (the player's real push is wind())

      // The cloud anvil: a spinning disc of cloud sprites, densest along the
      // storm's bands.
      float grow = easeOut(ramp(age, 0, impact() + 40));
      float discR = Mth.lerp(grow, eye * 0.6f, eye * 2.8f);
      // A fixed seed gives the same cloud layout every frame. Only the spin moves them.
      java.util.Random r = new java.util.Random(seed + 1L);
      for (int i = 0; i < 260; i++) {
         float a = r.nextFloat() * 6.2831855f;
         // Taking the square root of a uniform value spreads the clouds evenly over the disc's
         // area, not bunched at the centre.
         float rr = discR * (float) Math.sqrt(r.nextFloat());
         float band = (float) dev.doomsday.terra.shape.JovianStorm.band(
               Math.cos(a) * rr, Math.sin(a) * rr, eye);
         // Density peaks at band value 0.55 with a width of 0.18, over a floor of 0.45.
         float dense = 0.45f + 0.55f * (float) Math.exp(-Math.pow((band - 0.55f) / 0.18f, 2));
         // Inner clouds spin faster: 1.2× spin at the centre and 0.6× at the rim.
         float ang = a + spin * (1.2f - 0.6f * rr / discR);
         Vector3f p = new Vector3f(g).add(Mth.cos(ang) * rr,
               anvil + (r.nextFloat() - 0.5f) * 30f * scale,
               Mth.sin(ang) * rr);
         clouds.add(p, (26f + 26f * r.nextFloat()) * scale, r.nextFloat() * 6 + age * 0.004f,
               r.nextFloat() < 0.3f ? PALE : CLOUD, 0.62f * k * dense);
      }
      // Lightning flickers inside the anvil.
      java.util.Random bolt = new java.util.Random(seed * 13L + (long) (age / 2f));
      for (int i = 0; i < 3; i++) {
         if (bolt.nextFloat() < 0.35f * k) {
            float a = bolt.nextFloat() * 6.2831855f;
            float rr = discR * bolt.nextFloat();
            c.sprite(Tex.GLOW, new Vector3f(g).add(Mth.cos(a) * rr, anvil - 10f,
                  Mth.sin(a) * rr), 70f * scale, 0f, 0xE8E0FF, 0.6f);
         }
      }

      // The seed: a glowing embryo descends to the top of the column,
      // wrapped in spinning spiral cloud arms, and pops shortly after arrival.
      float seedArrive = impact() * 0.55f;
      if (age < seedArrive + 10) {
         Incoming in = incoming(target.add(0, anvil, 0), age, 30000, 0.3f, seedArrive);
         float sr = in.size(70f * scale);
         float pop = 1f - ramp(age, seedArrive, seedArrive + 10);
         c.atmosphere(in.at(), Math.max(0.5f, sr * 1.3f), null, 0xFFD0A8, 1.4f * pop, 40);
         // Four spiral arms of cloud around the seed.
         Vector3f[] b = Canvas.basis(new Vector3f(in.at()).normalize());
         for (int arm = 0; arm < 4; arm++) {
            for (int i = 0; i < 14; i++) {
               float q = i / 14f;
               float a = arm * (float) Math.PI / 2f - q * 4.5f + age * 0.3f;
               float rr = sr * (0.15f + 0.85f * q);
               Vector3f p = new Vector3f(b[0]).mul(Mth.cos(a) * rr)
                     .add(new Vector3f(b[1]).mul(Mth.sin(a) * rr)).add(in.at());
               clouds.add(p, Math.max(0.3f, sr * (0.25f + 0.3f * q)), a,
                     Canvas.mix(0xF4F0EA, 0xE8A878, q), 0.8f * pop * (1f - q * 0.5f));
            }
         }
         c.sprite(Tex.GLOW, in.at(), in.glow(220f * scale, 0.8f), 0f, RUST, 0.8f * pop);
         c.sprite(Tex.FLARE, in.at(), in.glow(90f * scale, 1.2f), age * 0.02f, 0xFFFFFF, 0.7f * pop);
      }

      // Before impact a funnel of cloud reaches down from the anvil.
      if (s < 0) {
         // The funnel descends between 30% of impact time and impact. At full extension its lowest
         // sprite sits 1/40 of the anvil height above the ground.
         float down = easeIn(ramp(age, impact() * 0.3f, impact()));
         for (int i = 0; i < 40; i++) {
            float h = anvil * (1f - down * i / 40f);
            float w = (10f + 30f * i / 40f) * scale;
            float ang = spin * 6 + i * 0.7f;
            clouds.add(new Vector3f(g).add(Mth.cos(ang) * w * 0.3f, h, Mth.sin(ang) * w * 0.3f),
                  w, ang, CLOUD, 0.6f * down);
         }
         // The queued clouds must be drawn before this early return.
         clouds.draw(c);
         WorldFx.bloom(1.3f);
         return;
      }
      // The eye wall: a ring of cloud climbing up to the anvil.
      for (int i = 0; i < 180; i++) {
         float a = 6.2831855f * i / 180f + spin * 2.2f;
         // Stepping by the golden-ratio fraction spreads the 180 heights evenly up the wall
         // without visible repeats.
         float h = anvil * (i * 0.618f % 1f);
         float rr = eye * (0.95f + 0.15f * h / anvil);
         clouds.add(new Vector3f(g).add(Mth.cos(a) * rr, h, Mth.sin(a) * rr),
               30f * scale, a + age * 0.01f, i % 5 == 0 ? PALE : CLOUD, 0.5f * k);
      }
      // A faint light shaft up the calm eye.
      c.beam(new Vector3f(g).add(0, 2, 0), new Vector3f(g).add(0, anvil, 0),
            eye * 0.7f, 0xFFF0D8, 0.12f * k);
      // Debris flung outward from the eye wall.
      Random deb = new Random(seed + 7L);
      for (int i = 0; i < 90; i++) {
         // Each piece of debris has its own start and speed. Its phase wraps from 0 to 1 as it
         // flies out to 2.6 eye radii, fading as it goes.
         float phase = ((deb.nextFloat() + s * 0.004f * (0.6f + deb.nextFloat())) % 1f);
         float rr = eye * (1f + phase * 1.6f);
         float a = deb.nextFloat() * 6.2831855f + spin * 3 + phase * 2;
         float h = 6f + deb.nextFloat() * 60f * scale * (1f - phase);
         Vector3f q = new Vector3f(g).add(Mth.cos(a) * rr, h, Mth.sin(a) * rr);
         c.solidBox(q, (0.8f + 1.6f * deb.nextFloat()) * scale,
               new org.joml.Quaternionf().rotateXYZ(age * 0.2f + i, age * 0.13f, i),
               i % 3 == 0 ? 0x6A5038 : 0x7A7470, k * (1f - phase));
      }

      // Spiral wind arms sweeping out from the eye to the front, with bright
      // pulses running along them.
      float f = front(s);
      float lines = ramp(s, 0f, 30f) * k;
      if (lines > 0f) {
         int n = 64;
         org.joml.Vector3f[] pts = new org.joml.Vector3f[n + 1];
         float[] alphas = new float[n + 1];
         double[] xz = new double[(n + 1) * 2];
         for (int arm = 0; arm < 12; arm++) {
            double a0 = arm * Math.PI * 2 / 12;
            for (int i = 0; i <= n; i++) {
               double rr = eye + (double) ((f - eye) * i) / n;
               // This is a logarithmic spiral: the angle grows with log(r/eye) at the storm's
               // pitch.
               double a = a0 + Math.log(rr / eye) / Math.tan(dev.doomsday.terra.shape.JovianStorm.PITCH);
               double x = target.x + Math.cos(a) * rr, z = target.z + Math.sin(a) * rr;
               pts[i] = rel(x, groundY(x, z, target.y) + 1.6, z);
               // Java's % keeps the sign of a negative value, so negative results are wrapped back
               // into 0 to 1.
               float run = (float) ((i / (double) n - s * 0.02 - arm * 0.13) % 1);
               if (run < 0) run += 1;
               // The pulse is full where run < 0.3 and dim elsewhere, and the whole arm fades to
               // half at the front.
               alphas[i] = (0.25f + 0.75f * (run < 0.3f ? 1 : 0)) * (1f - 0.5f * i / n);
               xz[i * 2] = x;
               xz[i * 2 + 1] = z;
            }
            fadeUnloaded(xz, alphas, n + 1);
            c.lightLine(pts, n + 1, 1.2f * scale, PALE, alphas, 0.55f * lines, false);
         }
      }

      // Low cloud drifting along the storm's bands inside the front
      Random rb = new Random(seed + 3L);
      for (int i = 0; i < 200; i++) {
         float a = rb.nextFloat() * 6.2831855f;
         float rr = eye + (f - eye) * (float) Math.sqrt(rb.nextFloat());
         float band = (float) dev.doomsday.terra.shape.JovianStorm.band(
               Math.cos(a) * rr, Math.sin(a) * rr, eye);
         // Only clouds within 0.2 of band value 0.55 are drawn, so they trace the bands.
         if (Math.abs(band - 0.55f) > 0.20f) continue;
         float ang = a + spin * 0.6f;
         Vector3f p = new Vector3f(g).add(Mth.cos(ang) * rr,
               (80f + 60f * rb.nextFloat()) * scale, Mth.sin(ang) * rr);
         clouds.add(p, (30f + 30f * rb.nextFloat()) * scale, rb.nextFloat() * 6, CLOUD, 0.45f * k);
      }

      // Rain streaks blown sideways by the swirl.
      Vector3f wind = new Vector3f(1f, 0, 0);
      // Reseeding every 3 ticks holds each streak for three ticks.
      java.util.Random rain = new java.util.Random(seed * 31L + (long) (age / 3f));
      for (int i = 0; i < 160; i++) {
         float a = rain.nextFloat() * 6.2831855f;
         float rr = eye + (f - eye) * (float) Math.sqrt(rain.nextFloat());
         double x = target.x + Mth.cos(a) * rr, z = target.z + Mth.sin(a) * rr;
         // Rain is blown along the tangent, matching the swirl.
         wind.set(-Mth.sin(a), 0, Mth.cos(a));
         float h = rain.nextFloat() * 70f;
         Vector3f top = rel(x, groundY(x, z, target.y) + h + 8, z);
         Vector3f bot = new Vector3f(top).add(new Vector3f(wind).mul(5f)).add(0, -9f, 0);
         c.line(top, bot, 0xC8D0D8, 0.35f * k, 1f);
      }
      // Ground lightning: sporadic jagged strokes within the swath.
      java.util.Random lr = new java.util.Random(seed * 17L + (long) (age / 4f));
      if (lr.nextFloat() < 0.4f * k) {
         float a = lr.nextFloat() * 6.2831855f, rr = eye + (f - eye) * lr.nextFloat();
         double x = target.x + Mth.cos(a) * rr, z = target.z + Mth.sin(a) * rr;
         Vector3f p = rel(x, target.y + anvil * 0.8, z);
         Vector3f ground = rel(x, groundY(x, z, target.y), z);
         for (int i = 0; i < 9; i++) {
            float t = (i + 1) / 9f;
            Vector3f q = new Vector3f(p).lerp(ground, t).add(
                  (lr.nextFloat() - 0.5f) * 14f * (1f - t), 0f,
                  (lr.nextFloat() - 0.5f) * 14f * (1f - t));
            c.glowLine(p, q, 0xE8E4FF, 0.9f, 2.2f);
            p = q;
         }
         c.sprite(Tex.GLOW, ground, 40f * scale, 0f, 0xD8D8FF, 0.7f);
      }

      // The advancing storm front and its wall of cloud.
      front(c, f, RUST, (1f - ramp(f, reach * 0.92f, reach)) * k, 5f);
      // The cloud wall fades over the last 10% of reach and the front line over the last 8%, so
      // both vanish as the storm stops spreading.
      wall(clouds, f, 36f * scale, 0x6A5A50, 0.5f * k * (1f - ramp(f, reach * 0.9f, reach)), s);
      clouds.draw(c);
      WorldFx.bloom(1.3f + 0.3f * k);
   }
}
