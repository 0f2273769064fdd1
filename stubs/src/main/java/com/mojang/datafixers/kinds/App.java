// Stand-in for the host (Minecraft/NeoForge), written from the mod's calls.
package com.mojang.datafixers.kinds;

/** A value of type A in the container kind F (a type marker only). */
public interface App<F, A> {
}
