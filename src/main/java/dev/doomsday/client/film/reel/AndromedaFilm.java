/*
 * Plays a two-part strike film in which a galactic disc's central engine wakes, pulls stars and
 * gas inward along two spiral streams, fires an axial jet, and then unrolls two spiral arms on the
 * ground after impact. The constructor schedules sound cues by time; sourceCam and sourceScene
 * drive the space part, and impactCam, impactScene, growth, shake and hud drive the strike and
 * overlay. Shared timing constants (WAKE, JET) and the inherited source, arrive, impact and seed
 * values tie the camera, scene, captions and readout to the same beats. Every particle field
 * reseeds its Random each frame, so identical draw order keeps each particle's parameters stable
 * between frames.
 */
package dev.doomsday.client.film.reel;

import dev.doomsday.client.film.Cosmos;
import dev.doomsday.client.film.Film3D;
import dev.doomsday.client.film.Overlay;
import dev.doomsday.client.film.StrikeFilm;
import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Tex;
import dev.doomsday.network.FilmPacket;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * 仙女座撞击：M31 星系盘中心的潮汐引擎被唤醒，把盘上的恒星和气体沿两条螺旋流吸入，
 * 再沿轴向射出喷流；撞击后在地面铺开两条螺旋臂。
 */
public class AndromedaFilm extends StrikeFilm {
  private static final int VIOLET = 0xC8B4FF;
  private static final int PINK = 0xFF6EB4;
  private static final int TEAL = 0x5FE0D0;
  private static final int GOLD = 0xFFE0A0;
  private static final int BLUE = 0xA8C8FF;

  // 潮汐引擎模型的缩放倍数。
  private static final float ENGINE = 2.6f;
  // 引擎与喷流的轴向。
  private static final Vector3f AXIS = new Vector3f(0, 0.28f, 1).normalize();
  /**
   * DISC is the disc texture size; WAKE is when the engine starts and JET is when the jet fires,
   * both in seconds of the source segment.
   */
  private static final float DISC = 2600, WAKE = 3.0f, JET = 4.9f;

  // 盘面内的两个正交轴，所有螺旋都在它们张成的平面上转。
  private static final Vector3f DU = new Vector3f(1, 0, 0);
  /**
   * AXIS has no x component, so DU already lies in the disc plane; DV is the negated AXIS × DU,
   * which works out to (0, -1, 0.28) normalized, making DU, DV and AXIS mutually perpendicular.
   */
  private static final Vector3f DV = new Vector3f(AXIS).cross(DU).normalize().negate();

  /**
   * Maps polar coordinates in the disc plane to a world point; r = 0 always gives the origin,
   * whatever the angle.
   */
  private static Vector3f disc(float r, float ang) {
    return new Vector3f(DU).mul(Mth.cos(ang) * r)
        .add(new Vector3f(DV).mul(Mth.sin(ang) * r));
  }

  public AndromedaFilm(FilmPacket packet) {
    super(packet, 6.4f, 1.6f, 8.2f, 1.1f);
    cue(0.30f, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.5f, 0.9f);
    cue(1.70f, SoundEvents.BEACON_AMBIENT, 0.6f, 1.0f);
    cue(WAKE, SoundEvents.BEACON_ACTIVATE, 0.5f, 1.0f);
    cue(3.1f, SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5f, 0.9f);
    // Eight chimes every 0.25 s from WAKE, landing from 3.0 to 4.75 s, with the third argument
    // climbing from 0.5 to 1.55.
    for (int i = 0; i < 8; i++) cue(WAKE + 0.25f * i, SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f + 0.15f * i, 0.6f);
    cue(4.60f, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 0.6f, 1.0f);
    cue(JET, SoundEvents.BEACON_POWER_SELECT, 0.5f, 1.0f);
    cue(JET + 0.05f, SoundEvents.WARDEN_SONIC_BOOM, 0.6f, 0.9f);
    cue(impact + 0.2f, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.5f, 1.0f);
    cue(impact + 0.5f, SoundEvents.BEACON_ACTIVATE, 0.6f, 0.9f);
    // Six chimes every 0.5 s, from one to three and a half seconds after impact.
    for (int i = 0; i < 6; i++) cue(impact + 1.0f + 0.5f * i, SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f + 0.2f * i, 0.5f);
  }

  @Override
  protected Film3D.Cam sourceCam(float t) {
    // Four camera phases split at 1.6 s, WAKE + 0.1 = 3.1 s, JET = 4.9 s and source; each one
    // eases its local 0..1 progress with smooth and starts where the previous phase ended.
    if (t < 1.6f) {
      float k = smooth(t / 1.6f);
      Vector3f eye = new Vector3f(-400, 2600, 5600).lerp(new Vector3f(200, 1500, 3600), k);
      return look(eye, new Vector3f(0, 120 * (1 - k), 0), 50);
    }
    if (t < WAKE + 0.1f) {
      float k = smooth((t - 1.6f) / (WAKE + 0.1f - 1.6f));
      Vector3f eye = new Vector3f(200, 1500, 3600).lerp(new Vector3f(170, 120, 330), k);
      return look(eye, ORIGIN, Mth.lerp(k, 50, 46));
    }
    if (t < JET) {
      float k = smooth((t - WAKE - 0.1f) / (JET - WAKE - 0.1f));
      Vector3f eye = Film3D.orbit(ORIGIN, 0.45f + 0.75f * k, 0.32f - 0.1f * k, Mth.lerp(k, 330, 290));
      return look(eye.add(0, 0, -60 * k), new Vector3f(AXIS).mul(30 * k), 48);
    }
    // 退到引擎后方，沿喷流方向往前看。
    float k = smooth((t - JET) / (source - JET));
    Vector3f eye = new Vector3f(AXIS).mul(Mth.lerp(k, -460, -360))
        .add(120 - 30 * k, 150 - 40 * k, 0);
    return look(eye, new Vector3f(AXIS).mul(900), Mth.lerp(k, 50, 56));
  }

  @Override
  protected void sourceScene(Canvas c, float t) {
    Cosmos.sky(c, t, 1.0f);
    float wake = smooth(ramp(t, WAKE, WAKE + 1.2f));
    // Eye distance mapped to 0..1: 400 or less gives 0 and 4000 or more gives 1. The opening eye
    // at about 6190 units gives 1, so the disc alpha is 0.66; the close eye at about 390 units
    // gives 0, so the alpha is 0.16.
    float mw = Mth.clamp((cam.eye().length() - 400) / 3600, 0, 1);

    // M31 盘面贴图，镜头越远越清楚。
    c.plane(Tex.M31_FACE, ORIGIN, DU, DV, DISC, 0xC8C0DC, 0.16f + 0.50f * mw);
    c.sprite(Tex.GLOW, ORIGIN, 900, 0, 0xFFE8C8, 0.10f + 0.06f * mw);
    // 盘心的光，随引擎启动变亮。
    c.sprite(Tex.GLOW, ORIGIN, 200, 0, 0xFFF0D8, 0.15f + 0.25f * wake);
    c.sprite(Tex.GLOW, disc(1500, 2.2f).add(new Vector3f(AXIS).mul(260)), 220, 0, 0xFFE8D0, 0.55f);
    c.sprite(Tex.FLARE, disc(1500, 2.2f).add(new Vector3f(AXIS).mul(260)), 90, 0, 0xFFF4E0, 0.60f);

    // 盘外的一团伴光。
    c.plane2(Tex.GLOW, disc(2900, -0.9f).add(new Vector3f(AXIS).mul(-300)), DU, DV,
        380, 200, 0xFFE0C8, 0.45f);

    nearStars(c, t);

    // 中心三道同心光环，亮度和线宽随引擎启动增长。
    for (int i = 0; i < 3; i++) {
      // Ring radii come to 36.4, 46.8 and 57.2; only the innermost ring is white.
      float slope = (14 + 4 * i) * ENGINE;
      c.circle(new Vector3f(), slope, DU, DV, 96, i == 0 ? 0xFFFFFF : 0xC8B4FF, 0.30f + 0.50f * wake, 2f + 2f * wake);
    }
    c.sprite(Tex.GLOW, ORIGIN, 104, 0, 0xC8B4FF, 0.50f + 0.50f * wake);

    // 潮汐引擎模型，启动后自发光增强。
    Vector3f engineLight = new Vector3f(0.4f, 0.65f, 0.6f).normalize();
    Cosmos.model("tide_engine", ORIGIN, AXIS, UP, ENGINE,
        engineLight, 0xFFF0E0, 1.5f, 1f + 3.5f * wake);

    // 六个喷口依次点亮。
    for (int j = 0; j < 6; j++) {
      // Nozzle j starts 0.15 s after the previous one and takes 0.4 s to reach full, so the last
      // one is fully lit at 4.15 s.
      float on = ramp(t, WAKE + 0.15f * j, WAKE + 0.15f * j + 0.4f);
      // Adds a 30-degree offset so the six nozzles sit between the DU and DV axes. Each tip is
      // 31.2 units out in the plane and 72.8 units up the axis.
      float ang = Mth.TWO_PI * j / 6 + 0.5235988f;
      Vector3f tip = disc(12f * ENGINE, ang).add(new Vector3f(AXIS).mul(28f * ENGINE));
      c.sprite(Tex.FLARE, tip, (10 + 30 * on) * ENGINE, t + j, 0xF0E8FF, on);
      c.sprite(Tex.GLOW, tip, 30f * ENGINE * on, 0, 0xC8B4FF, 0.6f * on);
    }

    // 引擎启动后，盘上的物质沿两条螺旋被吸进来。
    if (t > WAKE) streams(c, t, wake);

    if (t > JET - 0.4f) jet(c, t);

    // Adds a bloom pulse that rises over the 0.2 s before JET and decays over the 0.8 s after it;
    // with the engine fully awake this peaks at 3.0 at JET.
    Film3D.bloom(1.0f + 0.5f * wake + 1.5f * ramp(t, JET - 0.2f, JET) * (1f - ramp(t, JET, JET + 0.8f)));
  }

  /** 盘面附近的恒星，半径越小转得越快。 */
  private void nearStars(Canvas c, float t) {
    // A fixed seed, so the star field is the same in every film and every frame; only the
    // time-based terms move it.
    Random r = new Random(31);
    for (int i = 0; i < 900; i++) {
      // Radius runs from 60 to 1460, and the 1.6 exponent crowds the stars toward the centre.
      float rr = 60 + 1400 * (float) Math.pow(r.nextFloat(), 1.6);
      // Angular speed is 3 / rr radians per second: 0.05 at the inner edge and about 0.002 at the
      // rim.
      float ang = r.nextFloat() * Mth.TWO_PI + t * 0.01f * 300 / rr;
      // Vertical scatter is ±70 at the centre and shrinks as exp(-rr/500) outward, giving a thin
      // disc with a thicker bulge.
      float h = (r.nextFloat() - 0.5f) * 140 * (float) Math.exp(-rr / 500);
      float tone = r.nextFloat();
      // Roughly 50% warm, 30% white, 13% blue and 7% orange.
      int col = tone < 0.5f ? 0xFFE8C8 : tone < 0.8f ? 0xFFFFFF : tone < 0.93f ? 0xA8C8FF : 0xFFB070;
      Vector3f p = disc(rr, ang).add(new Vector3f(AXIS).mul(h));
      c.sprite(Tex.FLARE, p, 3 + 4 * tone, i, col, 0.5f + 0.4f * Mth.sin(t * 3 + i));
    }
  }

  /** 潮汐流：沿两条对数螺旋流向盘心的星点、气团和骨架线。 */
  private void streams(Canvas c, float t, float wake) {
    Random r = new Random(seed + 17);
    // Seconds since the engine woke; the activation front moves 900 units per second from there.
    float e = t - WAKE;
    for (int i = 0; i < 2400; i++) {
      int arm = i % 2;
      float r0 = 500 + 1300 * r.nextFloat();
      float thread = (r.nextFloat() - 0.5f) * 0.35f;  // 横向散布
      float tilt = (r.nextFloat() - 0.5f) * 40;        // 离开盘面的高度
      float speed = 0.22f + 0.20f * r.nextFloat();
      float start = r.nextFloat(), tone = r.nextFloat();
      float q = start + e * speed;
      // A particle may wrap back to the outer edge only after the front has passed r0 - 400. Until
      // then q stays below 1, so no particle restarts outside the lit region.
      if (q < 1 || e * 900 < r0 - 400) q = Math.min(q, 0.999f);
      q -= Mth.floor(q);
      // Inward fall: with r0 = 1000 and q = 0.5, the radius is 1000 × 0.5^1.4 ≈ 379.
      float rr = r0 * (float) Math.pow(1 - q, 1.4);
      float a = arm * Mth.PI + 0.8f + thread + 3.2f * q + (float) Math.log(r0 / 500.0) * 1.2f;
      // The height blends from the particle's own tilt to 78 at q = 1, which is the jet mouth
      // height used in jet, so the streams end at the mouth.
      Vector3f p = disc(rr, a).add(new Vector3f(AXIS).mul(tilt * (1 - q) + 78f * q * q));
      int col = tone < 0.55f ? 0xFFFFFF : tone < 0.80f ? 0xA8C8FF : tone < 0.93f ? 0xFFE0A0 :
          (arm == 0 ? PINK : TEAL);
      // 从外沿起按距离依次亮起。
      float on = wake * Mth.clamp((e * 900 - (r0 - 500)) / 300, 0, 1);
      c.sprite(Tex.FLARE, p, 3 + 5 * tone + 4 * q, i, col, on * (0.6f + 0.4f * q));
    }
    // 沿螺旋流入的彩色气团。
    for (int i = 0; i < 160; i++) {
      int arm = i % 2;
      float r0 = 400 + 1200 * r.nextFloat();
      // Cloud progress loops at 0.15 per second and has no front clamp; the on factor below hides
      // clouds the front has not reached.
      float q = ((r.nextFloat() + e * 0.15f) % 1);
      float rr = r0 * (float) Math.pow(1 - q, 1.4);
      float a = arm * Mth.PI + 0.8f + 3.2f * q + (float) Math.log(r0 / 400.0) * 1.2f + (r.nextFloat() - 0.5f) * 0.4f;
      int[] cloud = {PINK, TEAL, VIOLET, 0x7A9CFF};
      int col = cloud[i % 4];
      float on = wake * Mth.clamp((e * 900 - (r0 - 400)) / 300, 0, 1);
      float thin = 0.35f + 0.65f * (1 - q);
      c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, disc(rr, a), 60 + 120 * (1 - q), a + t * 0.2f, col, 0.16f * on * thin);
      c.sprite(Tex.GLOW, disc(rr, a), 30 + 140 * (1 - q), 0, col, 0.09f * on * thin);
    }
    // 描线：每条螺旋的骨架，让画面始终读得出螺旋形状。
    for (int arm = 0; arm < 2; arm++) {
      int n = 90;
      Vector3f[] pts = new Vector3f[n];
      float[] al = new float[n];
      for (int i = 0; i < n; i++) {
        float q = (float) i / (n - 1), r0 = 1700;
        float rr = r0 * (float) Math.pow(1 - q, 1.4);
        float a = arm * Mth.PI + 0.8f + 3.2f * q + (float) Math.log(r0 / 500.0) * 1.2f;
        pts[i] = disc(rr, a).add(new Vector3f(AXIS).mul(78f * q * q));
        // Unlike the dots, the skeleton's reveal depends on the point's current radius, so it
        // lights from the centre outward. Alpha also scales with q, so the outer tail stays faint.
        float on = Mth.clamp((e * 900 - (rr - 300)) / 400, 0, 1);
        al[i] = q * on;
      }
      c.lightLine(pts, n, 6f, arm == 0 ? PINK : TEAL, al, 0.50f * wake, false);
      c.lightLine(pts, n, 2f, 0xFFFFFF, al, 0.60f * wake, false);
    }
  }

  /** 喷流：先在喷口蓄能，到 JET 时沿轴向射出并不断伸长。 */
  private void jet(Canvas c, float t) {
    // The mouth glow charges over the 0.4 s before JET; the beam and particles appear only after
    // JET.
    float charge = ramp(t, JET - 0.4f, JET);
    Vector3f mouth = new Vector3f(AXIS).mul(78);
    c.sprite(Tex.GLOW, mouth, (30 + 90 * charge) * ENGINE, 0, VIOLET, 0.4f + 0.6f * charge);
    c.sprite(Tex.FLARE, mouth, (10 + 60 * charge) * ENGINE, t, 0xFFFFFF, charge);
    float go = ramp(t, JET, source);
    if (go <= 0) return;
    // The jet length eases from 120 up to 6120 as go runs from 0 to 1 between JET and source.
    float len = 120 + 6000 * easeIn(go);
    Vector3f end = new Vector3f(AXIS).mul(len).add(mouth);
    float flash = 1 - ramp(t, JET, JET + 0.5f);
    c.sprite(Tex.FLARE, mouth, 200 * flash + 40, t, 0xFFFFFF, flash);
    c.beam(mouth, end, 22f * ENGINE, VIOLET, 0.45f);
    c.beam(mouth, end, 7f * ENGINE, 0xFFFFFF, 0.8f);

    // 沿喷流螺旋前进的星点，离喷口越远散得越开。
    Vector3f[] b = Canvas.basis(AXIS);
    Random r = new Random(seed + 19);
    for (int i = 0; i < 700; i++) {
      float q = ((r.nextFloat() + t * (0.3f + 0.3f * r.nextFloat())) % 1);
      float ang = r.nextFloat() * Mth.TWO_PI + q * 9;
      // The square root spreads the particles evenly over the cross-section, and (1 + q) doubles
      // the radius toward the far end.
      float w = 26 * (float) Math.sqrt(r.nextFloat()) * (1 + q);
      float tone = r.nextFloat();
      Vector3f p = new Vector3f(AXIS).mul(len * q).add(mouth)
          .add(new Vector3f(b[0]).mul(Mth.cos(ang) * w)).add(new Vector3f(b[1]).mul(Mth.sin(ang) * w));
      int col = tone < 0.6f ? 0xFFFFFF : tone < 0.8f ? 0xA8C8FF : tone < 0.9f ? PINK : TEAL;
      c.sprite(Tex.FLARE, p, 4 + 6 * tone, i, col, 0.9f);
    }
  }

  @Override
  protected Film3D.Cam impactCam(float t) {
    return impactCamera(t, 0.30f, 0.22f);
  }

  @Override
  protected float growth(float t) { return easeOut(ramp(t, impact - arrive + 0.10f, impact - arrive + 4.6f)); }

  @Override
  protected float shake(float t) {
    float s = since(t);
    // Before impact, shake ramps to 0.25 between arrive and impact. After it, two decays add up:
    // 2.15 at the moment of impact and about 0.69 one second later.
    return s < 0 ? 0.25f * ramp(t, arrive, impact) : 2.0f * (float) Math.exp(-s * 1.2f) + 0.15f * (float) Math.exp(-s * 0.5f);
  }

  /**
   * 撞击段：先有一股潮汐流从空中沿弧线落向撞击点，命中后是冲击波、两条螺旋臂、
   * 落入的星点和气团。
   */
  @Override
  protected void impactScene(Canvas c, float t) {
    earthStage(c, t);
    // Local time at which the strike lands; before it only the incoming river is drawn.
    float hit = impact - arrive;
    float u = unit();
    // 潮汐流的起点：撞击点斜上方。
    Vector3f from = new Vector3f(-0.3f, 0.55f, 1).normalize().mul(1600).add(target(0));
    river(c, t, hit, from);

    // Before the hit the scene is only the river, with bloom growing from 1.5 to 2.5.
    if (t < hit) { Film3D.bloom(1.5f + ramp(t, 0, hit)); return; }
    float e = t - hit;
    float r = scarDegrees();

    blast(c, e, 0xC8B4FF, 0xE8DCFF, r * 1.4f, u * 0.12f);
    shockDome(c, e, r * 0.9f, 0xC8B4FF, 2.6f, 0.90f);

    // Spiral radii in arms, spill and nebula are fractions from core to 1, which scarPoint scales
    // onto the ground.
    float core = 0.1f;
    // The arms take 3.4 s to unroll; spill and nebula use the same 3.4 s so their timing matches
    // the arm tip.
    float run = easeOut(ramp(e, 0, 3.4f));
    float live = 1 - 0.5f * ramp(e, 5.0f, 7.5f);

    c.sprite(Tex.GLOW, target(1), u * 0.22f, 0, 0xFFE0A0, 0.6f * live);
    c.sprite(Tex.FLARE, target(1.5f), u * 0.16f, t * 0.3f, 0xFFF4E0, 0.7f * live);

    // 撞击后从中心铺开的两条螺旋臂，以及沿臂落下的星点和气团。
    arms(c, e, core, run, live);
    spill(c, e, core, live);
    nebula(c, e, core, run, live);

    Film3D.bloom(1.2f + 1.8f * (1 - ramp(e, 0, 1.6f)));
  }

  /** 撞击前的潮汐流：沿二次贝塞尔曲线从空中流向撞击点，命中后淡出。 */
  private void river(Canvas c, float t, float hit, Vector3f from) {
    // The river fades in over the first 60% of the approach and fades out within 0.5 s after the
    // hit.
    float on = ramp(t, 0, hit * 0.6f) * (1 - ramp(t, hit, hit + 0.5f));
    if (on <= 0.01f) return;
    float u = unit();
    Vector3f to = target(0.5f);
    // The control point is the chord midpoint pushed 220 units along the direction of the end
    // point from the origin, which bows the path.
    Vector3f ctl = new Vector3f(from).lerp(to, 0.5f).add(new Vector3f(to).normalize().mul(220));

    // 流的前端随时间推进，到命中时刚好抵达终点。
    float reach = Math.min(1, t / Math.max(0.1f, hit));
    Vector3f[] spine = new Vector3f[40];
    for (int i = 0; i < 40; i++) {
      float q = i / 39f;
      // The 0.02 floor stops the spine from collapsing to a single point at t = 0.
      spine[i] = bezier(from, ctl, to, q * Math.max(reach, 0.02f));
    }
    c.lightLine(spine, 40, u * 0.12f, 0xC8B4FF, null, 0.35f * on, false);
    c.lightLine(spine, 40, u * 0.03f, 0xFFFFFF, null, 0.6f * on, false);

    Random r = new Random(seed + 23);
    for (int i = 0; i < 900; i++) {
      float q = ((r.nextFloat() + t * (0.4f + 0.3f * r.nextFloat())) % 1);
      if (q > reach) continue;
      Vector3f p = bezier(from, ctl, to, q);
      // The tangent is a forward difference 0.02 along the curve; the next check skips zero-length
      // tangents before normalize.
      Vector3f tan = bezier(from, ctl, to, Math.min(1, q + 0.02f)).sub(p);
      if (tan.lengthSquared() < 1e-6f) continue;
      tan.normalize();
      Vector3f[] b = Canvas.basis(tan);
      float ang = r.nextFloat() * Mth.TWO_PI + q * 12 + t * 2;
      float rad = u * (0.05f + 0.25f * q) * (float) Math.sqrt(r.nextFloat());
      p.add(new Vector3f(b[0]).mul(Mth.cos(ang) * rad)).add(new Vector3f(b[1]).mul(Mth.sin(ang) * rad));
      float tone = r.nextFloat();
      int col = tone < 0.6f ? 0xFFFFFF : tone < 0.80f ? 0xA8C8FF : tone < 0.9f ? PINK : TEAL;
      c.sprite(Tex.FLARE, p, u * 0.025f * (0.6f + tone), i, col, on);
    }

    // 沿流移动的彩色光团，越靠近终点越小。
    for (int i = 0; i < 60; i++) {
      float q = ((r.nextFloat() + t * 0.3f) % 1);
      if (q > reach) continue;
      int[] warm = {PINK, TEAL, VIOLET};
      int col = warm[i % 3];
      Vector3f p = bezier(from, ctl, to, q);
      c.sprite(Tex.GLOW, p, u * (0.30f - 0.15f * q), 0, col, 0.20f * on);
    }
  }

  /**
   * A quadratic Bezier: t = 0 gives a, t = 1 gives c, and b pulls the curve without lying on it.
   */
  private static Vector3f bezier(Vector3f a, Vector3f b, Vector3f c, float t) {
    float u = 1 - t;
    return new Vector3f(a).mul(u * u).add(new Vector3f(b).mul(2 * u * t)).add(new Vector3f(c).mul(t * t));
  }

  // ---- 潮汐臂：两条从核心向外的对数螺旋。----

  /** 对数螺旋在半径 rr 处的角度：螺距角 14°，两条臂相差半圈，起始角由 seed 决定。 */
  private float spine(int arm, float rr, float core) {
    // The log(r / core) / tan(14°) winding is 0 at the core; with core = 0.1 it reaches about 9.24
    // rad, roughly 1.47 turns, at radius 1. Clamping to core keeps the log from going negative.
    float wind = (float) (Math.log(Math.max(core, rr) / core) / Math.tan(Math.toRadians(14.0)));
    // For a non-negative seed, the seed offset rotates both arms by between 0 and 6.27 rad.
    return wind - (seed % 628) / 100f + Mth.PI * arm;
  }

  private void arms(Canvas c, float e, float core, float run, float live) {
    float len = core + (1 - core) * run;
    int n = 110;
    for (int arm = 0; arm < 2; arm++) {
      Vector3f[] pts = new Vector3f[n];
      float[] al = new float[n];
      for (int i = 0; i < n; i++) {
        // Samples are spaced geometrically from core to len, so the equal-angle steps of the log
        // spiral stay evenly spaced.
        float r = (float) (core * Math.pow(len / core, (float) i / (n - 1)));
        float ang = spine(arm, r, core);
        pts[i] = scarPoint(r * Mth.cos(ang), r * Mth.sin(ang), 0.4f);
        // Alpha falls from about 0.94 at the core to 0.4 at radius 1.
        al[i] = 1 - 0.6f * r;
      }
      c.lightLine(pts, n, unit() * 0.05f, arm == 0 ? PINK : TEAL, al, 0.30f * live, false);
      c.lightLine(pts, n, unit() * 0.014f, 0xF4F0FF, al, 0.90f * live, false);
    }
  }

  /** 沿螺旋落到地面的星点：按半径先后从核心飞出，落定后闪烁。 */
  private void spill(Canvas c, float e, float core, float live) {
    Random r = new Random(seed + 29);
    float u = unit();
    for (int i = 0; i < 600; i++) {
      int arm = i % 2;
      float q = core + (1 - core) * (float) Math.pow(r.nextFloat(), 0.8);
      float lag = (r.nextFloat() - 0.5f) * 0.5f;
      float tone = r.nextFloat(), tw = r.nextFloat() * 6;
      // 落地时刻：离核心越近越早。
      float land = 3.4f * (float) Math.sqrt((q - core) / (1 - core));
      float lifeT = 0.5f + 0.6f * r.nextFloat();
      // t is this star's flight progress: it starts lifeT seconds before landing, equals 1 on
      // landing, and skips the star while it is not positive.
      float t = (e - (land - lifeT)) / lifeT;
      if (t <= 0) continue;
      int col = tone < 0.55f ? 0xFFFFFF : tone < 0.8f ? 0xA8C8FF : tone < 0.92f ? 0xFFE0A0 :
          (arm == 0 ? PINK : TEAL);
      float tc = Math.min(1, t);
      // In flight, the radius moves geometrically from core to q, so the star follows the spiral
      // outward.
      float rr = core * (float) Math.pow(q / core, tc);
      float ang = spine(arm, rr, core) + lag * tc;
      // 飞行途中沿抛物线抬起，落定后停在固定高度。
      float loft = t < 1 ? u * 0.30f * 4 * tc * (1 - tc) : 0.4f;
      Vector3f p = scarPoint(rr * Mth.cos(ang), rr * Mth.sin(ang), loft + 0.4f);
      float flick = t < 1 ? 1 : 0.4f + 0.6f * Math.max(0, Mth.sin(e * (2 + 4 * tone) + tw));
      c.sprite(Tex.FLARE, p, u * (t < 1 ? 0.03f : 0.018f), tw, col, flick * live);
    }
  }

  /** 沿臂由内向外逐团长出的彩色气团。 */
  private void nebula(Canvas c, float e, float core, float run, float live) {
    Random r = new Random(seed + 31);
    float u = unit();
    float len = core + (1 - core) * run;
    int[] gas = {PINK, TEAL, VIOLET, 0x7A9CFF};
    for (int i = 0; i < 120; i++) {
      int arm = i % 2;
      float q = core * 1.3f + (1 - core * 1.3f) * r.nextFloat();
      float lag = (r.nextFloat() - 0.5f) * 0.5f;
      float rad = u * (0.08f + 0.10f * r.nextFloat()), tone = r.nextFloat(), tw = r.nextFloat() * 6;
      // All the random values are drawn before this skip, so each cloud's values stay the same
      // while the arm grows past it.
      if (q > len) continue;
      // Scaling by 3.999 keeps the index between 0 and 3 even when tone is near 1.
      int col = gas[(int) (tone * 3.999f)];
      // The delay is linear in radius over the same 3.4 s as the arm, so each cloud grows over 1.2
      // s once the arm reaches it.
      float t = e - 3.4f * (q - core) / (1 - core);
      float grow = smooth(ramp(t, 0, 1.2f));
      float ang = spine(arm, q, core) + lag;
      Vector3f p = scarPoint(q * Mth.cos(ang), q * Mth.sin(ang), 0.6f + u * 0.08f * grow);
      c.smoke(i % 2 == 0 ? Tex.SMOKE : Tex.SMOKE_B, p, rad * (0.5f + 0.5f * grow), tw + e * 0.05f, col, 0.35f * grow * live);
      c.sprite(Tex.GLOW, p, rad * 1.6f, 0, col, 0.14f * grow * live);
    }
  }

  // ---- 字幕。 ----
  @Override
  protected void hud(float t) {
    caption(t, 0.30f, 1.70f, "film.doomsday.andromeda_collision.m31", 0xE8E0FF);
    caption(t, 1.80f, WAKE, "film.doomsday.andromeda_collision.engine", GOLD);
    caption(t, WAKE + 0.1f, JET, "film.doomsday.andromeda_collision.tide", PINK);
    caption(t, JET, source, "film.doomsday.andromeda_collision.jet", VIOLET);
    caption(t, impact + 1.2f, length - 0.4f, "film.doomsday.andromeda_collision.galaxy", TEAL);

    // 累计吸入的质量，最高约 4.2 × 10⁹ 太阳质量。
    float a = window(t, WAKE + 0.2f, source + 0.2f, 0.3f, 0.4f);
    if (a > 0) {
      float w = Screen2D.width(), h = Screen2D.height();
      // The mass readout eases from 0 at WAKE to 4.20 at JET and then holds.
      float mass = 4.2f * smooth(ramp(t, WAKE, JET));
      Overlay.text(I18n.get("film.doomsday.andromeda_collision.stream"), w - 200, h * 0.64f - 12, 0.6f, 0xA0A0A0, a, false);
      Overlay.text(String.format(java.util.Locale.ROOT, "%.2f × 10⁹ M☉", mass), w - 200, h * 0.64f, 1f, 0xFFFFFF, a, false);
      // 流速在喷流射出前从 110 升到 3010 km/s。
      Overlay.text(String.format(java.util.Locale.ROOT, "%,d km/s", (int) (110 + 2900 * ramp(t, JET - 0.4f, JET))), w - 200, h * 0.64f + 14, 0.7f, 0xC8B4FF, a, false);
    }
  }
}
