/*
 * Rewrites server time packets so the day time clients see follows a chosen day clock.
 * isTimePacket picks out time packets by simple class name. rewrite then takes the class's cached
 * Shape, copies every instance field, replaces the first long with align's result and builds a new
 * packet through the constructor whose parameters match the fields in order. Shapes and time-class
 * answers are cached per class in concurrent maps. A class that cannot be rebuilt is cached as a
 * failure, and every failure is kept in problem for later reporting.
 */
package fyi.coolapps.skyfi;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rewrites the time in server time packets, without relying on field names.
 *
 * <p>A packet is rebuilt through its constructor from reflective copies of its instance fields,
 * with the first long field (the game time) moved onto another day time. A time packet whose
 * shape cannot be read is passed through untouched, and {@link #problem()} says why.
 */
final class Clock {

    /** One Minecraft day, in ticks. */
    static final long TURN = 24000L;

    /**
     * Everything needed to rebuild one packet class; a null make marks a class already found
     * unrebuildable, so it is not inspected again.
     */
    private static final class Shape {

        final Field[] fields;
        final Constructor<?> make;

        /** Zero-based index of the first long field, taken as the game time. */
        final int game;

        Shape(Field[] fields, Constructor<?> make, int game) {
            this.fields = fields;
            this.make = make;
            this.game = game;
        }
    }

    /**
     * Per-class cache of shapes, failures included, so reflection runs once per packet class.
     */
    private final Map<Class<?>, Shape> shapes = new ConcurrentHashMap<>();

    private final Map<Class<?>, Boolean> isTime = new ConcurrentHashMap<>();

    /** The last failure to read or rebuild a time packet, or null. */
    private volatile Throwable problem;

    /** {@code gameTime} moved onto the day clock {@code dayTime}, keeping which turn of it we are on. */
    static long align(long gameTime, long dayTime) {
        // Keeps gameTime's whole days and swaps in dayTime's position within a day, with floorMod
        // keeping negatives in range: gameTime 50000 and dayTime 6000 give 50000 - 2000 + 6000 =
        // 54000, and dayTime -1000 counts as 23000.
        return gameTime - Math.floorMod(gameTime, TURN) + Math.floorMod(dayTime, TURN);
    }

    /** True for a server-wide time packet. */
    boolean isTimePacket(Object packet) {
        Class<?> type = packet.getClass();
        Boolean known = isTime.get(type);
        if (known == null) {
            String name = type.getSimpleName();
            // Either of two simple names marks a time packet, so no version-specific class has to
            // be loaded.
            known = name.equals("ClientboundSetTimePacket") || name.equals("PacketPlayOutUpdateTime");
            isTime.put(type, known);
        }
        return known;
    }

    /**
     * A copy of the packet with its game time aligned to {@code dayTime}, or the packet itself
     * when its shape cannot be read or the copy fails.
     */
    Object rewrite(Object packet, long dayTime) {
        try {
            Shape shape = shape(packet.getClass());
            if (shape == null) {
                return packet;
            }
            Object[] values = new Object[shape.fields.length];
            for (int i = 0; i < values.length; i++) values[i] = shape.fields[i].get(packet);
            // Field.get returns the primitive long boxed, so the cast unboxes it; the values then
            // go to the constructor in field order.
            values[shape.game] = align((Long) values[shape.game], dayTime);
            return shape.make.newInstance(values);
        } catch (Throwable t) {
            problem = t;
            return packet;
        }
    }

    /** Why the time could not be rewritten, or null when it can. */
    Throwable problem() {
        return problem;
    }

    /** The cached shape of this packet class, or null when it cannot be rebuilt. */
    private Shape shape(Class<?> type) {
        Shape known = shapes.get(type);
        if (known != null) {
            // A cached failure returns null at once, so an unreadable class costs one map lookup
            // per packet.
            return known.make == null ? null : known;
        }
        List<Field> fields = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            fields.add(f);
        }
        Class<?>[] types = new Class[fields.size()];
        int game = -1;
        for (int i = 0; i < types.length; i++) {
            types[i] = fields.get(i).getType();
            // Only the first long is recorded; a packet holding several longs keeps the others
            // unchanged.
            if (game < 0 && types[i] == Long.TYPE) game = i;
        }
        Shape shape;
        try {
            if (game < 0) {
                throw new NoSuchFieldException("no long field in " + type.getName());
            }
            // Needs a constructor taking exactly the field types in declaration order; without
            // one, the exception is caught below and the class is cached as a failure.
            Constructor<?> make = type.getDeclaredConstructor(types);
            make.setAccessible(true);
            for (Field f : fields) f.setAccessible(true);
            shape = new Shape(fields.toArray(new Field[0]), make, game);
        } catch (Throwable t) {
            problem = t;
            shape = new Shape(null, null, -1);
        }
        shapes.put(type, shape);
        return shape.make == null ? null : shape;
    }
}
