// Stand-in for the maker's event bus: player entity events, written from this project's callers.
package com.simsilica.event;

import com.simsilica.es.EntityId;

/**
 *  Tells that a player's entity joined or left the game.
 */
public class PlayerEntityEvent {

    public static final EventType<PlayerEntityEvent> playerEntityJoined
            = EventType.create("playerEntityJoined", PlayerEntityEvent.class);
    public static final EventType<PlayerEntityEvent> playerEntityLeft
            = EventType.create("playerEntityLeft", PlayerEntityEvent.class);

    private final EntityId player;

    public PlayerEntityEvent( EntityId player ) {
        this.player = player;
    }

    public EntityId getPlayer() {
        return player;
    }

    @Override
    public String toString() {
        return "PlayerEntityEvent[" + player + "]";
    }
}
