package dev.doomsday.client.film;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.doomsday.client.fx.Screen2D;
import dev.doomsday.client.render.Batch;
import dev.doomsday.client.render.Bloom;
import dev.doomsday.client.render.Canvas;
import dev.doomsday.client.render.model.MeshModel;
import dev.doomsday.client.render.model.ModelStyle;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Renders a film scene in 3D with its own camera. {@link #begin} puts the film's projection and an
 * identity model-view on {@link RenderSystem}'s matrix stacks, clears the frame and hands back a
 * {@link Canvas} drawing through {@link Batch#FILM}. Meshes queued with {@link #model} are drawn
 * during {@link #end}, opaque first and then, if {@link Bloom} is available, as glow into the bloom
 * pass. {@link #end} restores the previous matrices and fog.
 */
public final class Film3D {

	// the 3D camera: an eye looking at a target, with a vertical fov in degrees
	public record Cam(Vector3f eye, Vector3f target, Vector3f up, float fov) {
		/**
		 * Normalizes target minus eye, so eye and target must differ or the result is NaN.
		 */
		public Vector3f forward() {
			return new Vector3f(target).sub(eye).normalize();
		}
	}

	// kept across the pass for drawing the queued models and for toScreen
	private static Matrix4f view = new Matrix4f();
	/**
	 * Shared static state: begin and end must be paired and passes can't nest, since a second
	 * begin overwrites these and savedFog.
	 */
	private static Matrix4f proj = new Matrix4f();
	private static float savedFog;

	// a model queued for this pass, with its scene-space matrix
	private record Queued(MeshModel model, Matrix4f matrix, ModelStyle style) {}

	private static final List<Queued> MODELS = new ArrayList<>();
	private static float bloom = 1f;

	/**
	 * Queue a mesh to draw in this pass; {@code null} models are ignored. {@code matrix} places it
	 * in scene space and is copied.
	 */
	public static void model(@Nullable MeshModel model, Matrix4f matrix, ModelStyle style) {
		if (model != null)
			MODELS.add(new Queued(model, new Matrix4f(matrix), style));
	}

	/** Bloom strength for this pass, capped at 2.3; reset to 1 after {@link #end}. */
	public static void bloom(float strength) {
		// Only the top is capped; values at or below zero pass through unchanged.
		bloom = Math.min(strength, 2.3f);
	}

	private Film3D() {}

	/** Put the film camera on the matrix stacks and hand back a canvas that shares them. */
	public static Canvas begin(Cam cam) {
		Window w = Minecraft.getInstance().getWindow();
		// Height is floored at 1 so a zero-height window can't divide by zero; 1920×1080 gives
		// 1.78.
		float aspect = (float) w.getWidth() / Math.max(1, w.getHeight());
		// Degrees to radians; 60° gives about 1.047. Near plane 0.1, far plane 30000.
		proj = new Matrix4f().setPerspective(cam.fov() * (Mth.PI / 180f), aspect, .1f, 30000f);
		view = new Matrix4f().setLookAt(cam.eye(), cam.target(), cam.up());
		RenderSystem.backupProjectionMatrix();
		RenderSystem.setProjectionMatrix(proj, VertexSorting.DISTANCE_TO_ORIGIN);
		// identity model-view: the view itself goes into the canvas pose below
		Matrix4fStack mv = RenderSystem.getModelViewStack();
		mv.pushMatrix();
		mv.identity();
		RenderSystem.applyModelViewMatrix();
		savedFog = RenderSystem.getShaderFogStart();
		// Pushes the fog start out of reach so the scene draws unfogged; end puts back the value
		// saved here.
		RenderSystem.setShaderFogStart(Float.MAX_VALUE);
		// the film owns the whole frame: clear colour and depth (GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)
		RenderSystem.clearColor(0f, 0f, 0f, 1f);
		RenderSystem.clear(16640, Minecraft.ON_OSX);
		PoseStack ps = new PoseStack();
		ps.last().pose().set(view);
		// The view is rotation plus translation, so its upper 3×3 serves as the normal matrix with
		// no inverse-transpose.
		ps.last().normal().set(new Matrix3f(view));
		// billboard basis from the eye toward the target
		Vector3f fwd = cam.forward();
		// cam.up must not be parallel to the view direction, or this cross product is zero and
		// normalizing yields NaN.
		Vector3f right = new Vector3f(fwd).cross(cam.up()).normalize();
		// Recomputed from right and forward so the basis stays orthogonal even when cam.up is
		// tilted.
		Vector3f up = new Vector3f(right).cross(fwd).normalize();
		Canvas c = new Canvas(Batch.FILM, ps, new Vector3f(cam.eye()), right, up);
		c.glareLimit = .70f;
		return c;
	}

	/**
	 * Draw the film batch with the queued models — opaque first, then glow bodies into the bloom
	 * buffer — then restore the matrix stacks and fog for the rest of the frame.
	 */
	public static void end() {
		// whether the bloom pass started in stage 3, so stage 4 only ends one that began
		boolean[] glowing = {false};
		// A one-element array because the lambda can only capture effectively final locals.
		Batch.FILM.draw(stage -> {
			if (stage == 2) {
				drawModels(false);
			} else if (stage == 3) {
				glowing[0] = Bloom.begin();
				if (glowing[0])
					drawModels(true);
			} else if (stage == 4 && glowing[0])
				Bloom.end(bloom);
		});
		// Queued models and bloom strength last one pass only.
		MODELS.clear();
		bloom = 1f;
		// Undone in reverse order of begin: fog, model-view stack, then projection.
		RenderSystem.setShaderFogStart(savedFog);
		RenderSystem.getModelViewStack().popMatrix();
		RenderSystem.applyModelViewMatrix();
		RenderSystem.restoreProjectionMatrix();
		RenderSystem.enableDepthTest();
		RenderSystem.defaultBlendFunc();
	}

	// draw every queued model with the film's view and projection
	private static void drawModels(boolean glowPass) {
		for (Queued q : MODELS)
			q.model().draw(new Matrix4f(view).mul(q.matrix()), proj, new Matrix4f(view).invert(),
					q.style(), glowPass);
	}

	// ---- projection onto Screen2D ------------------------------------------------------------

	/**
	 * A scene point projected to Screen2D pixels, or {@code null} behind the camera.
	 */
	@Nullable
	public static float[] toScreen(Vector3f p) {
		Vector4f clip = new Matrix4f(proj).mul(view).transform(new Vector4f(p, 1f));
		// w shrinks to zero at the eye plane and goes negative behind it, so small or negative w
		// means no usable screen point.
		if (clip.w <= .01f)
			return null;
		float x = (clip.x / clip.w * .5f + .5f) * Screen2D.width();
		// NDC y points up and screen y down, hence the flip. On 800×600, NDC (0.5, 0.5) maps to
		// (600, 150).
		float y = (1f - (clip.y / clip.w * .5f + .5f)) * Screen2D.height();
		return new float[]{x, y};
	}

	/**
	 * Approximate on-screen radius (px) of a world-space sphere of radius {@code r} at {@code p}.
	 */
	public static float screenRadius(Vector3f p, float r, Cam cam) {
		// Distance floored at 0.01 so a point at the eye doesn't divide by zero.
		float d = Math.max(.01f, p.distance(cam.eye()));
		float fov = cam.fov() * (Mth.PI / 180f);
		float ang = (float) Math.atan(r / d);
		// Treats angle as linear across the frame. Fov 60°, r 1, d 10, height 600:
		// atan(0.1)=0.0997, ÷0.5236, ×300 ≈ 57 px.
		return ang / (fov * .5f) * (Screen2D.height() * .5f);
	}

	// ---- camera math ------------------------------------------------------------------------

	/**
	 * A point orbiting {@code centre} at {@code dist}: yaw about +Y, pitch up from the horizontal.
	 * Angles in radians.
	 */
	public static Vector3f orbit(Vector3f centre, float yaw, float pitch, float dist) {
		// Yaw 0, pitch 0 puts the point at +Z of centre; pitch π/2 puts it straight above.
		Vector3f off = new Vector3f(
				Mth.sin(yaw) * Mth.cos(pitch),
				Mth.sin(pitch),
				Mth.cos(yaw) * Mth.cos(pitch)).mul(dist);
		return off.add(centre);
	}

	/** Component-wise lerp. */
	public static Vector3f lerp(Vector3f a, Vector3f b, float t) {
		return new Vector3f(a).lerp(b, t);
	}
}
