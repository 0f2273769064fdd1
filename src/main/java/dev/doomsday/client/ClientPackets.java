/*
 * Hands each received packet straight to the client system that owns it: effect packets to
 * WorldFx, films to FilmPlayer and the scar list to ScarMap. Nothing is checked or kept here.
 */
package dev.doomsday.client;

import dev.doomsday.client.film.FilmPlayer;
import dev.doomsday.client.film.ScarMap;
import dev.doomsday.client.fx.WorldFx;
import dev.doomsday.network.FilmPacket;
import dev.doomsday.network.FxPacket;
import dev.doomsday.world.PlanetScars;

import java.util.List;

/** Client-side handling of received packets. */
public final class ClientPackets {
    private ClientPackets() {
    }

    public static void fx(FxPacket p) {
        WorldFx.spawn(p);
    }

    public static void film(FilmPacket p) {
        FilmPlayer.play(p);
    }

    public static void scars(List<PlanetScars.Scar> scars) {
        ScarMap.set(scars);
    }
}
