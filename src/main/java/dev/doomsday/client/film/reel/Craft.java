package dev.doomsday.client.film.reel;

import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.Polyhedra;
import dev.doomsday.client.render.Tex;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Craft models, each a composite of parts drawn from the shared canvas primitives. */
final class Craft {
    /**
     * This class is a static-only holder of draw routines.
     */
    private Craft() {
    }

    /** Orientation whose +Y points along the given direction. */
    static Quaternionf along(final Vector3f dir) {
        // dir is copied before normalizing, so the caller's vector is unchanged. A zero-length dir
        // gives NaN components.
        return new Quaternionf().rotationTo(new Vector3f(0, 1, 0), new Vector3f(dir).normalize());
    }

    static Vector3f[] basis(final Vector3f n) {
        return Canvas.basis(n);
    }

    /**
     * These are 24-bit RGB values with no alpha byte.
     */
    static final int HULL = 0xC8CCD2;
    static final int DARK = 0x3A3F48;
    static final int SOLAR = 0x1E3A6E;

    private static void blink(final Canvas canvas, final Vector3f pos, final float t, final float phase, final int color, final float size) {
        // The flash is on for the first 18% of each 0.625-unit cycle (1 / 1.6). A phase of 0.5
        // shifts the cycle by 0.8, so a 0- and a 0.5-phase pair never flash together. Java's %
        // keeps the sign, so t + phase is expected to be non-negative.
        if (((t + phase) * 1.6F) % 1F < 0.18F) {
            canvas.sprite(Tex.FLARE, pos, size, 0, color, 0.9F);
        }
        // A steady dot at 40% of the flash size is drawn on every call, so the light stays visible
        // between flashes.
        canvas.sprite(Tex.GLOW, pos, size * 0.4F, 0, color, 0.5F);
    }

    /** Mirror array: a hub with a ring of mirror petals that turn to focus sunlight. */
    static void mirrorArray(final Canvas canvas, final Vector3f hub, final Vector3f beamDir,
            final Vector3f sun, final float petalRadius, final float unfold, final float t, final int rgb) {
        final Vector3f[] basis = basis(beamDir);
        final Quaternionf rot = along(beamDir);
        canvas.hull(hub, 1.6F, 1.2F, 1.6F, rot, HULL, 1F, sun);
        canvas.hull(new Vector3f(beamDir).mul(1.6F).add(hub), 0.9F, 0.5F, 0.9F, rot, 0xFFE8B0, 1F, null);

        final int petals = 14;
        for (int i = 0; i < petals; i++) {
            // 6.2831855 is 2π, so the 14 petals are spaced about 0.449 rad apart, and the whole
            // ring turns 0.05 rad per time unit.
            final float a = 6.2831855F * i / petals + t * 0.05F;
            final Vector3f radial = new Vector3f(basis[0]).mul(Mth.cos(a) * petalRadius)
                    .add(new Vector3f(basis[1]).mul(Mth.sin(a) * petalRadius));
            final Vector3f petalPos = new Vector3f(hub).add(radial);
            // closed petal faces backward (-beam); focused petal tilts between the sun and the hub
            final Vector3f inward = new Vector3f(hub).sub(petalPos).normalize();
            // sun is added to a unit vector, so it must be non-null here, and its length weights
            // it against the hub pull.
            final Vector3f focusDir = new Vector3f(sun).add(inward).normalize();
            // At unfold 0 the petal faces -beamDir, and at 1 it faces focusDir. lerp changes only
            // the negated copy, never beamDir.
            final Vector3f normal = new Vector3f(beamDir).negate().lerp(focusDir, unfold).normalize();
            final Quaternionf prot = along(normal);
            canvas.hull(petalPos, 2.6F, 0.12F, 2.6F, prot, Canvas.mix(0x8A6A30, rgb, 0.5F + 0.5F * unfold), 1F, sun);
            canvas.line(hub, petalPos, 0x707884, 0.7F, 1F);
            // Nearly closed petals skip their glow and ray entirely.
            if (unfold > 0.05F) {
                canvas.sprite(Tex.GLOW, new Vector3f(normal).mul(0.3F).add(petalPos), 3F, 0, rgb, 0.6F * unfold);
                // The ray fades quadratically, so at unfold 0.5 it is drawn at a quarter of 0.45.
                canvas.glowLine(petalPos, hub, rgb, 0.45F * unfold * unfold, 1.2F);
            }
        }
        // collar ring with nav blinkers
        canvas.circle(hub, petalRadius * 1.18F, basis[0], basis[1], 64, 0x707884, 0.6F, 1F);
        canvas.sprite(Tex.GLOW, hub, 6 + 16 * unfold, 0, rgb, 0.4F + 0.6F * unfold);
        // focus flare at the hub, grows as the petals focus
        canvas.sprite(Tex.FLARE, hub, 4 + 22 * unfold * unfold, t * 0.3F, 0xFFFFFF, unfold);
        blink(canvas, new Vector3f(basis[0]).mul(petalRadius * 1.18F).add(hub), t, 0, 0xFF3030, 1.2F);
        blink(canvas, new Vector3f(basis[0]).mul(-petalRadius * 1.18F).add(hub), t, 0.5F, 0x30FF60, 1.2F);
    }

    /** Bus: hull with a dorsal block, solar wings, a receiver dish and thruster glow. */
    static void bus(final Canvas canvas, final Vector3f pos, final Quaternionf rot,
            final Vector3f sun, final float t, final float commitRamp) {
        // main hull with a dorsal block on top
        canvas.hull(pos, 2.2F, 1.4F, 1.4F, rot, HULL, 1F, sun);
        // transform rotates the fresh vector in place and leaves rot unchanged, so rot can be
        // reused for every later part.
        canvas.hull(rot.transform(new Vector3f(0, 1.6F, 0)).add(pos), 1.6F, 0.25F, 1.0F, rot, DARK, 1F, sun);
        // wing arms + solar wings on both sides
        for (int side = -1; side <= 1; side += 2) {
            final Vector3f blisterPos = rot.transform(new Vector3f(side * 3.0F, 0, 0)).add(pos);
            canvas.hull(blisterPos, 0.8F, 0.08F, 0.08F, rot, 0x909090, 1F, sun);
            final Vector3f wingPos = rot.transform(new Vector3f(side * 8.5F, 0, 0)).add(pos);
            canvas.hull(wingPos, 4.6F, 0.06F, 1.9F, rot, SOLAR, 1F, sun);
            // panel lines across the wing
            for (int f = -3; f <= 3; f++) {
                // The panel lines sit at 1.3-unit steps, ±3.9 around the wing centre. They span
                // the same ±1.9 in Z as the wing depth and are lifted 0.08 in local Y.
                final Vector3f inPos = rot.transform(new Vector3f(side * 8.5F + f * 1.3F, 0.08F, -1.9F)).add(pos);
                final Vector3f outPos = rot.transform(new Vector3f(side * 8.5F + f * 1.3F, 0.08F, 1.9F)).add(pos);
                canvas.line(inPos, outPos, 0x6A90D0, 0.5F, 1F);
            }
        }
        // receiver dish facing local +Z
        final Vector3f mastTip = rot.transform(new Vector3f(0, 0, 1.9F)).add(pos);
        final Vector3f mastDir = rot.transform(new Vector3f(0, 0, 1));
        final Vector3f[] mb = basis(mastDir);
        canvas.circle(mastTip, 1.1F, mb[0], mb[1], 24, 0xE0E0E0, 0.9F, 1.4F);
        canvas.line(mastTip, new Vector3f(mastDir).mul(1.2F).add(mastTip), 0xE0E0E0, 0.9F, 1F);
        // thruster glow
        if (commitRamp > 0) {
            for (int th = -1; th <= 1; th++) {
                // The three nozzles sit at x = -1.3, 0 and 1.3 under the hull. They are drawn only
                // while commitRamp is positive.
                final Vector3f thpos = rot.transform(new Vector3f(th * 1.3F, -1.45F, 0)).add(pos);
                canvas.sprite(Tex.GLOW, thpos, 1.4F, 0, 0xB8FF8A, 0.7F * commitRamp);
            }
        }
        blink(canvas, rot.transform(new Vector3f(-13, 0, 0)).add(pos), t, 0, 0xFF3030, 1F);
        blink(canvas, rot.transform(new Vector3f(13, 0, 0)).add(pos), t, 0.5F, 0x30FF60, 1F);
    }

    /** Warhead: body with a nose cap that glows and flares with heat. */
    static void warhead(final Canvas canvas, final Vector3f pos, final Vector3f vel,
            final float sizeScale, final float heat, final Vector3f sun, final int rgb) {
        // body + nose cap
        final Quaternionf rot = along(vel);
        canvas.hull(pos, 0.32F * sizeScale, 1.0F * sizeScale, 0.32F * sizeScale, rot, HULL, 1F, sun);
        // The nose cap shifts from DARK toward orange as heat rises from 0 to 1.
        canvas.hull(new Vector3f(vel).normalize().mul(1.25F * sizeScale).add(pos), 0.2F * sizeScale, 0.3F * sizeScale,
                0.2F * sizeScale, rot, Canvas.mix(DARK, 0xFFB060, heat), 1F, sun);
        // exhaust glow behind
        canvas.sprite(Tex.GLOW, new Vector3f(vel).normalize().mul(-1.1F * sizeScale).add(pos),
                1.2F * sizeScale, 0, rgb, 0.7F);
        // flare at the nose, grows with heat
        if (heat > 0.02F) {
            final Vector3f flarePos = new Vector3f(vel).normalize().mul(1.6F * sizeScale).add(pos);
            // At heat 1 the glow is 8 × sizeScale and the flare is 6 × sizeScale. Below heat 0.02
            // both are skipped.
            canvas.sprite(Tex.GLOW, flarePos, (2.0F + 6.0F * heat) * sizeScale, 0, 0xFF8A3A, heat);
            canvas.sprite(Tex.FLARE, flarePos, (1.0F + 5.0F * heat) * sizeScale, 0, 0xFFF0D0, heat * 0.9F);
        }
    }

    /** Engine core: two counter-rotating wireframe polyhedra with layered glow. */
    static void engine(final Canvas canvas, final Vector3f pos, final float t,
            final float charge, final int rgb) {
        // Both orientations are rebuilt from t on every call. Their opposite-signed rates make the
        // two lattices appear to counter-rotate.
        final Quaternionf rot1 = new Quaternionf().rotateXYZ(t * 0.4F, t * 0.7F, t * 0.2F);
        final Quaternionf rot2 = new Quaternionf().rotateXYZ(-t * 0.5F, t * 0.3F, -t * 0.6F);
        // wireframe lattices + dark core sphere
        canvas.wire(Polyhedra.ICOSA, pos, 5F, rot1, rgb, 0.9F, 1.5F, true);
        canvas.wire(Polyhedra.DODECA, pos, 6.5F, rot2, Canvas.mix(rgb, 0xFFFFFF, 0.3F), 0.5F, 1F, false);
        // The core grows from 2.6 at charge 0 to 3.2 at full charge.
        canvas.shadowSphere(pos, 2.6F + 0.6F * charge, 24);
        // dashed orbit ring
        final Vector3f orbitAxis = new Vector3f(0.3F, 1F, 0.2F);
        final Vector3f[] ring = Canvas.basis(orbitAxis);
        canvas.dashedCircle(pos, 8.5F, ring[0], ring[1], 24, 0.5F, t * 0.8F, rgb, 0.7F, 1.2F);
        // layered light
        canvas.sprite(Tex.GLOW, pos, 10F + 14F * charge, 0, rgb, 0.35F + 0.5F * charge);
        canvas.sprite(Tex.ACCRETION, pos, 6F + 6F * charge, t * 2F, 0xD8C0FF, 0.3F * charge);
    }

    /** Disruptor: a base with three arms converging on a focus point ahead of it. */
    static void disruptor(final Canvas canvas, final Vector3f muzzlePos, final Vector3f beamDir,
            final Vector3f sun, final float t, final float focus, final int rgb) {
        final Vector3f dir = new Vector3f(beamDir).normalize();
        final Vector3f[] basis = basis(dir);
        final float convergeRange = 9F;
        final Vector3f criticalPoint = new Vector3f(dir).mul(convergeRange).add(muzzlePos);
        // base block plus three rotating arms reaching toward the focus point
        canvas.hull(muzzlePos, 2.0F, 1.2F, 2.0F, along(dir), DARK, 1F, sun);
        for (int k = 0; k < 3; k++) {
            final float a = 6.2831855F * k / 3.0F + t * 0.1F;
            final Vector3f base = new Vector3f(basis[0]).mul(Mth.cos(a) * 3.2F)
                    .add(new Vector3f(basis[1]).mul(Mth.sin(a) * 3.2F)).add(muzzlePos);
            // Apexes sit on a radius-1 circle pulled 1.5 back from the focus point, so the arms
            // stop short of it. Bases sit on a radius-3.2 circle.
            final Vector3f apex = new Vector3f(basis[0]).mul(Mth.cos(a) * 1.0F)
                    .add(new Vector3f(basis[1]).mul(Mth.sin(a) * 1.0F)).add(criticalPoint)
                    .sub(new Vector3f(dir).mul(1.5F));
            final Vector3f center = new Vector3f(base).add(apex).mul(0.5F);
            final Vector3f petal = new Vector3f(apex).sub(base);
            // The hull is centred at the arm's midpoint with half the arm length as its height,
            // and its +Y is turned along the arm.
            canvas.hull(center, 0.35F, petal.length() * 0.5F, 0.35F, along(petal), HULL, 1F, sun);
            canvas.sprite(Tex.GLOW, apex, 1.5F + 2F * focus, 0, rgb, 0.4F + 0.6F * focus);
            if (focus > 0.1F) {
                // rays converge toward the point
                canvas.glowLine(apex, criticalPoint, rgb, focus, 1.2F);
            }
        }
        // ring around the base
        canvas.circle(muzzlePos, 3.6F, basis[0], basis[1], 32, 0x707884, 0.8F, 1.2F);
        // pulsing focus point
        final float pulse = 0.7F + 0.3F * Mth.sin(t * 12F);
        canvas.sprite(Tex.GLOW, criticalPoint, 3F + 9F * focus * pulse, 0, rgb, focus);
        canvas.sprite(Tex.FLARE, criticalPoint, 2F + 8F * focus, t, 0xFFE0D0, focus * 0.8F);
    }

    /** Tractor ring: emitter blocks around a ring with a dashed reticle. */
    static void tractor(final Canvas canvas, final Vector3f pos, final Vector3f facing,
            final Vector3f sun, final float t, final float focus, final int rgb) {
        final Vector3f[] basis = basis(facing);
        final int mouths = 10;
        for (int i = 0; i < mouths; i++) {
            final float a = 6.2831855F * i / mouths;
            final Vector3f mp = new Vector3f(basis[0]).mul(Mth.cos(a) * 7.0F)
                    .add(new Vector3f(basis[1]).mul(Mth.sin(a) * 7.0F)).add(pos);
            // rotateY acts after along's rotation, so it turns the block about facing itself, by
            // its own ring angle a.
            canvas.hull(mp, 0.9F, 0.9F, 0.9F, along(facing).rotateY(a), HULL, 1F, sun);
            // glow just ahead of each emitter in the facing direction
            final Vector3f toward = new Vector3f(facing).mul(1.0F).add(mp);
            canvas.sprite(Tex.GLOW, toward, 1.2F + 1.5F * focus, 0, rgb, 0.4F + 0.6F * focus);
        }
        // ring + dashed reticle
        canvas.circle(pos, 7.0F, basis[0], basis[1], 48, 0x707884, 0.8F, 1.6F);
        canvas.dashedCircle(pos, 4.5F, basis[0], basis[1], 16, 0.5F, t * 2F, rgb, 0.4F + 0.6F * focus, 1.4F);
        canvas.hull(pos, 1.4F, 1.4F, 1.4F, along(facing), DARK, 1F, sun);
        canvas.sprite(Tex.GLOW, new Vector3f(facing).mul(1.6F).add(pos), 4F + 10F * focus, 0, rgb, 0.5F + 0.5F * focus);
    }

    /** Cryo satellite: three tandem emitters along an axis with solar wings. */
    static void cryoSat(final Canvas canvas, final Vector3f pos, final Vector3f axis,
            final Vector3f sun, final float t, final float focus, final int rgb) {
        final Vector3f dir = new Vector3f(axis).normalize();
        final Quaternionf rot = along(dir);
        final Vector3f[] basis = basis(dir);
        for (int i = -1; i <= 1; i++) {
            final Vector3f sat = new Vector3f(dir).mul(i * 2.4F).add(pos);
            // The modules sit at -2.4, 0 and 2.4 along dir and are twisted -45°, 0° and 45° about
            // it. The copy keeps rot unchanged for the next module.
            canvas.hull(sat, 1.5F, 1.0F, 1.5F, new Quaternionf(rot).rotateY(i * (float) (Math.PI / 4)), HULL, 1F, sun);
            // emitter ring in front of each module
            final Vector3f emPos = new Vector3f(dir).mul(i * 2.4F + 0.9F).add(pos);
            canvas.circle(emPos, 2.2F, basis[0], basis[1], 32, rgb, 0.5F + 0.5F * focus, 1.6F);
        }
        // solar wings
        for (int side = -1; side <= 1; side += 2) {
            final Vector3f wing = new Vector3f(basis[0]).mul(side * 6.0F).add(pos);
            // Only local Z is pinned to basis[1]; the other axes follow the shortest-arc rotation.
            canvas.hull(wing, 3.5F, 1.4F, 0.06F,
                    new Quaternionf().rotationTo(new Vector3f(0, 0, 1), basis[1]), SOLAR, 1F, sun);
        }
        canvas.sprite(Tex.GLOW, new Vector3f(dir).mul(-4.2F).add(pos),
                3F + 6F * focus, 0, rgb, 0.5F + 0.5F * focus);
    }

    /** Escape pod: capsule shell with a blinking tail light. */
    static void pod(final Canvas canvas, final Vector3f pos, final Vector3f vel, final float scale,
            final Vector3f sun, final int lightRgb, final float t) {
        final Quaternionf rot = along(vel);
        canvas.hull(pos, 0.45F * scale, 1.0F * scale, 0.45F * scale, rot, HULL, 1F, sun);
        // This is drawn at the same centre as the shell, as a wider, flatter band around its
        // middle.
        canvas.hull(pos, 0.5F * scale, 0.15F * scale, 0.5F * scale, rot, DARK, 1F, sun);
        // The tail light sits behind the pod, opposite vel.
        blink(canvas, new Vector3f(vel).normalize().mul(-1.1F * scale).add(pos), t, 0, lightRgb, 0.9F * scale);
    }

    /** Rig: rotating ring of segments around a core, with a spike and rings sliding down it. */
    static void rig(final Canvas canvas, final Vector3f pos, final Vector3f down,
            final Vector3f sun, final float t, final float charge, final int rgb) {
        final Vector3f dir = new Vector3f(down).normalize();
        final Vector3f[] basis = basis(dir);
        // ring of segments tied to the core
        final int spokes = 16;
        for (int i = 0; i < spokes; i++) {
            final float a = 6.2831855F * i / spokes + t * 0.08F;
            final Vector3f sp = new Vector3f(basis[0]).mul(Mth.cos(a) * 10F)
                    .add(new Vector3f(basis[1]).mul(Mth.sin(a) * 10F)).add(pos);
            // each segment aligned tangentially to the ring
            final Vector3f spokeDir = new Vector3f(basis[0]).mul(-Mth.sin(a))
                    .add(new Vector3f(basis[1]).mul(Mth.cos(a)));
            canvas.hull(sp, 0.7F, 2.0F, 0.7F, along(spokeDir), HULL, 1F, sun);
            canvas.line(pos, sp, 0x707884, 0.5F, 1F);
        }
        canvas.hull(pos, 2.4F, 1.6F, 2.4F, along(dir), DARK, 1F, sun);
        final Vector3f tower = new Vector3f(dir).mul(7F).add(pos);
        canvas.hull(tower, 0.6F, 6.0F, 0.6F, along(dir), 0x8A8F98, 1F, sun);
        final Vector3f beamTip = new Vector3f(dir).mul(13.5F).add(pos);
        canvas.sprite(Tex.GLOW, beamTip, 2F + 8F * charge, 0, rgb, 0.4F + 0.6F * charge);
        // shrinking rings travelling down the spike
        for (int m = 0; m < 3; m++) {
            // Each ring runs k from 0 to 1 every 1.25 time units, and the three are a third of a
            // cycle apart. For example, at k = 0.5 a ring is 7.5 along dir with radius 1.9, at
            // half of charge.
            final float k = (t * 0.8F + m / 3F) % 1F;
            // The three-argument add writes into a fresh vector, leaving pos unchanged; pos is
            // reused by every later ring, so the one-argument add would shift each ring further
            // out.
            final Vector3f mote = pos.add(new Vector3f(dir).mul(2F + 11F * k), new Vector3f());
            canvas.circle(mote, 2.6F * (1F - k) + 0.6F, basis[0], basis[1], 24, rgb, charge * (1F - k), 1.4F);
        }
    }
}
