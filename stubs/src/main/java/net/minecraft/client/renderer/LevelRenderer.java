// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * The world's renderer: sections marked for a rebuild are counted (terrain is not drawn); each frame the entities and
 * block entities near the camera go to their registered renderers (and layers), which count the vertices they add.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class LevelRenderer {
    private long sectionsDirtied;
    private Map<EntityType<?>, EntityRenderer> entityRenderers = Map.of();
    private Map<PlayerSkin.Model, EntityRenderer> playerRenderers = Map.of();
    private Map<BlockEntityType<?>, BlockEntityRenderer> blockEntityRenderers = Map.of();
    /** The last frame's draws by entity or block-entity type id: {count, vertices}. */
    private Map<String, long[]> drawn = new TreeMap<>();

    public LevelRenderer() {
    }

    public void setSectionDirty(int sectionX, int sectionY, int sectionZ) {
        sectionsDirtied++;
    }

    /** Host side: how many section rebuilds were asked for. */
    public long sectionsDirtied() {
        return sectionsDirtied;
    }

    /** Host side: the renderers built at the client's resource load (after the layers were added). */
    public void setRenderers(Map<EntityType<?>, EntityRenderer> entities, Map<PlayerSkin.Model, EntityRenderer> players,
            Map<BlockEntityType<?>, BlockEntityRenderer> blockEntities) {
        this.entityRenderers = entities;
        this.playerRenderers = players;
        this.blockEntityRenderers = blockEntities;
    }

    /**
     * Host side: draws, relative to the camera, every entity within the render distance that its renderer would draw
     * at that distance (not the camera's own entity in first person), then every block entity within its renderer's
     * view distance. An entity or block entity without a registered renderer is not drawn.
     */
    public void renderEntities(ClientLevel level, Camera camera, MultiBufferSource.BufferSource buffers, float partialTick,
            int renderDistanceChunks) {
        Map<String, long[]> now = new TreeMap<>();
        Vec3 cam = camera.getPosition();
        double reach = renderDistanceChunks * 16.0;
        PoseStack pose = new PoseStack();
        for (Entity e : level.entitiesForRendering()) {
            if (e.isRemoved() || e == camera.getEntity() && !camera.isDetached()) continue;
            EntityRenderer renderer = e instanceof AbstractClientPlayer
                    ? playerRenderers.get(PlayerSkin.Model.WIDE) : entityRenderers.get(e.getType());
            Vec3 at = e.getPosition(partialTick);
            double d2 = at.distanceToSqr(cam);
            if (renderer == null || d2 > reach * reach || !e.shouldRenderAtSqrDistance(d2)) continue;
            long before = BufferBuilder.VERTICES.get();
            pose.pushPose();
            pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            renderer.render(e, Mth.lerp(partialTick, e.yRotO, e.getYRot()), partialTick, pose, buffers,
                    LightTexture.FULL_BRIGHT);
            pose.popPose();
            count(now, e instanceof AbstractClientPlayer ? "player" : String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())),
                    BufferBuilder.VERTICES.get() - before);
        }
        ChunkPos centre = new ChunkPos(BlockPos.containing(cam));
        for (LevelChunk chunk : level.loadedChunks()) {
            if (Math.max(Math.abs(chunk.getPos().x - centre.x), Math.abs(chunk.getPos().z - centre.z)) > renderDistanceChunks) continue;
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                BlockEntityRenderer renderer = blockEntityRenderers.get(be.getType());
                if (renderer == null || be.isRemoved()) continue;
                BlockPos pos = be.getBlockPos();
                double range = renderer.getViewDistance();
                if (Vec3.atCenterOf(pos).distanceToSqr(cam) > range * range) continue;
                long before = BufferBuilder.VERTICES.get();
                pose.pushPose();
                pose.translate(pos.getX() - cam.x, pos.getY() - cam.y, pos.getZ() - cam.z);
                renderer.render(be, partialTick, pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
                pose.popPose();
                count(now, String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType())),
                        BufferBuilder.VERTICES.get() - before);
            }
        }
        buffers.endBatch();
        drawn = now;
    }

    private static void count(Map<String, long[]> into, String key, long vertices) {
        long[] c = into.computeIfAbsent(key, k -> new long[2]);
        c[0]++;
        c[1] += vertices;
    }

    /** Host side: the last frame's entity and block-entity draws by type id (player for players): {count, vertices}. */
    public Map<String, long[]> lastDrawn() {
        return drawn;
    }
}
