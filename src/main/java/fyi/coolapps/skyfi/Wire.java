/*
 * Puts a Netty handler into each player's connection pipeline so that every outgoing packet passes
 * through the plugin's outgoing method before it continues. The connection is reached by
 * reflection: getHandle is called on the Bukkit player, then a chain of fields is followed from
 * the handle. That chain is worked out once, on the first player, and cached for every player
 * after. Both attach and detach depend on that cached route, and detachAll removes the tap from
 * everyone online. Problems in attaching and in handling packets go to wireProblem, so they are
 * never thrown to the caller.
 */
package fyi.coolapps.skyfi;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Taps each player's raw connection, so outgoing packets can be read.
 *
 * <p>Instead of asking for a field by its exact, version-dependent name,
 * the route is found by walking the fields and recognising each hop by its shape:
 * the one that owns a connection is whichever object holds a {@code Channel},
 * and the preferred packet-processing object is told apart by its class name.
 */
final class Wire {

    /**
     * The tap's pipeline name lets a repeat attach find and replace it, and lets detach remove it.
     */
    private static final String NAME = "skyfi";
    /**
     * Outbound writes in Netty travel toward the head of the pipeline, so a handler placed before
     * this one sees what this one writes.
     */
    private static final String SERVER_HANDLER = "packet_handler";

    private final Skyfi plugin;

    /**
     * Both are looked up on the first player's runtime class and reused for every later player.
     */
    private Method getHandle;
    private Field[] path;
    /**
     * Once this is true, a null path means the search failed and it is never retried.
     */
    private boolean pathSearched;

    Wire(final Skyfi plugin) {
        this.plugin = plugin;
    }

    /**
     * Listen to what this player is sent.
     *
     * @return whether their connection could be tapped
     */
    boolean attach(final Player player) {
        try {
            final Channel channel = channel(player);
            if (channel == null) return false;

            final ChannelPipeline pipeline = channel.pipeline();

            // Without the server's own handler the pipeline is not the expected one.
            if (pipeline.get(SERVER_HANDLER) == null) return false;

            // Removing an earlier tap first means there is only ever one tap on
            // any connection.
            if (pipeline.get(NAME) != null) pipeline.remove(NAME);

            // The player's UUID goes into the tap so that outgoing knows whose packet it is
            // handling.
            pipeline.addBefore(SERVER_HANDLER, NAME, new Tap(player.getUniqueId()));
            return true;
        } catch (final Throwable t) {
            plugin.wireProblem(
                "a player's connection could not be reached: their sky will not"
                    + " follow the time of day",
                t);
            return false;
        }
    }

    /** Stop listening to this player's packets. */
    void detach(final Player player) {
        try {
            final Channel channel = channel(player);
            if (channel == null) return;

            if (channel.pipeline().get(NAME) != null) channel.pipeline().remove(NAME);
        } catch (final Throwable ignored) {
            // A connection that cannot be reached has no tap to remove.
        }
    }

    void detachAll() {
        for (final Player player : Bukkit.getOnlinePlayers()) detach(player);
    }

    /**
     * Get this player's raw connection, which is what the pipeline belongs to.
     *
     * <p>Bukkit gives the player's <em>handle</em>; the connection is found from
     * that by following the route that was worked out on the first player.
     */
    private Channel channel(final Player player) throws ReflectiveOperationException {
        // If a later player's class differed, invoke would throw, and attach would then report the
        // problem and return false.
        if (getHandle == null) getHandle = player.getClass().getMethod("getHandle");

        Object current = getHandle.invoke(player);
        if (current == null) return null;

        // The flag is set before the search, so a failed search is reported only once.
        if (!pathSearched) {
            pathSearched = true;
            path = path(current.getClass());

            if (path == null) {
                plugin.wireProblem(
                    "this server's player connection was not found ("
                        + current.getClass().getName() + ")",
                    null);
            }
        }

        if (path == null) return null;

        for (final Field field : path) {
            // A handle that is not of the class the route was built from would make get throw, so
            // the connection is reported as not found instead.
            if (!field.getDeclaringClass().isInstance(current)) return null;
            current = field.get(current);
            if (current == null) return null;
        }

        return current instanceof Channel ? (Channel) current : null;
    }

    /**
     * Find the route from the player's handle to their connection, by shape.
     *
     * <p>A hop is a non-static field that is a minecraft class. A hop that reaches
     * a {@code Channel} as one of its own fields is the end, the player's
     * connection. One that does not carries on through a second such hop
     * instead. Every route that gets there is found first, and the best is chosen:
     * by name, the connection-handling object if it is there, and failing that the
     * first route found.
     */
    static Field[] path(final Class<?> handle) {
        // If handle field A has type X, and X holds no Channel but its field B has type Y that
        // does, then the route is {A, B, Y's Channel field}; a route has two hops when X holds the
        // Channel itself.
        final List<Field[]> routes = new ArrayList<>();

        for (final Field first : fields(handle)) {
            final Class<?> firstType = first.getType();
            if (!minecraft(firstType)) continue;

            final Field direct = channelField(firstType);
            if (direct != null) {
                // This one already owns the connection itself.
                routes.add(new Field[]{first, direct});
                continue;
            }

            for (final Field second : fields(firstType)) {
                final Class<?> secondType = second.getType();
                if (!minecraft(secondType)) continue;

                final Field channel = channelField(secondType);
                if (channel != null) routes.add(new Field[]{first, second, channel});
            }
        }

        if (routes.isEmpty()) return null;

        // Without a recognised name, the route chosen depends on the order of getDeclaredFields,
        // which the JVM does not promise.
        Field[] best = routes.get(0);
        for (final Field[] route : routes) {
            final String name = route[0].getType().getSimpleName();
            if (name.equals("ServerGamePacketListenerImpl") || name.equals("PlayerConnection")) {
                best = route;
                break;
            }
        }

        // The route's fields are usually private, so they must be made accessible before get can
        // read them.
        for (final Field field : best) field.setAccessible(true);

        return best;
    }

    /**
     * Only net.minecraft classes count as hops, so library types, strings and collections are
     * never followed.
     */
    private static boolean minecraft(final Class<?> type) {
        return !type.isPrimitive()
            && !type.isArray()
            && type.getName().startsWith("net.minecraft.");
    }

    /** The {@code Channel} a class owns, as one of its own fields, if any. */
    private static Field channelField(final Class<?> type) {
        // The first match wins, in the order fields returns them: a subclass's own fields come
        // before its superclass's.
        for (final Field field : fields(type)) {
            if (Channel.class.isAssignableFrom(field.getType())) return field;
        }
        return null;
    }

    private static List<Field> fields(final Class<?> type) {
        final List<Field> fields = new ArrayList<>();

        Class<?> current = type;
        // Walking up the superclasses lets inherited fields count as hops, and static fields are
        // left out so that shared class state is never taken for a player's connection.
        while (current != null && current != Object.class) {
            try {
                for (final Field field : current.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) fields.add(field);
                }
            } catch (final Throwable ignored) {
                // One class's fields not being readable should not cost the rest.
            }
            current = current.getSuperclass();
        }

        return fields;
    }

    /**
     * Passes each outgoing packet through the plugin, which may hand back a
     * replacement, and forwards the result.
     */
    private final class Tap extends ChannelDuplexHandler {

        private final UUID id;

        Tap(final UUID id) {
            this.id = id;
        }

        @Override
        public void write(
                final ChannelHandlerContext context,
                final Object message,
                final ChannelPromise promise) throws Exception {

            // The output starts as the original packet, so a failure in outgoing still forwards it
            // unchanged.
            Object out = message;
            try {
                out = plugin.outgoing(id, message);
            } catch (final Throwable t) {
                // Whatever went wrong, the original packet is still forwarded.
                plugin.wireProblem("a packet could not be read, and went on as it was", t);
            }

            // The promise is passed on unchanged, so whoever wrote the packet is told how the
            // replacement's write went.
            super.write(context, out, promise);
        }
    }
}
