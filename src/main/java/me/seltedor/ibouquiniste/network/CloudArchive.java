/*
 * Converts between base64 keyed-archive property lists and plain Java values: strings, numbers,
 * booleans, string-keyed maps and lists. decode parses the plist and read walks it from the top
 * root, following UID references into the shared $objects array; encode does the reverse through
 * Encoder, which appends every value and class definition to its own objects list and hands back
 * UIDs pointing into it. Both sides keep reference 0 for null, treat UIDs as big-endian integers
 * and cap nesting at 40 levels.
 */
package me.seltedor.ibouquiniste.network;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CloudArchive {
    private CloudArchive() {
    }

    public static Object decode(String encoded) throws IOException {
        try {
            byte[] data = Base64.getDecoder().decode(encoded);
            // 4,194,304 bytes is 4 MiB; the limit applies to the decoded bytes, before plist
            // parsing starts.
            if (data.length > 4_194_304) throw new IOException("Cloud archive too large");
            var root = (NSDictionary) PropertyListParser.parse(data);
            if (!"NSKeyedArchiver".equals(root.objectForKey("$archiver").toJavaObject()))
                throw new IOException("Unknown cloud archive");
            NSArray objects = (NSArray) root.objectForKey("$objects");
            return read(((NSDictionary) root.objectForKey("$top")).objectForKey("root"), objects, new HashSet<>(), new HashMap<>(), 0);
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Invalid iOS cloud archive", exception);
        }
    }

    /**
     * Folds the UID bytes big-endian, so bytes 0x01 0x02 give 258; values above 100,000 are
     * rejected before the cast to int.
     */
    private static int index(UID reference) throws IOException {
        long value = 0;
        for (byte b : reference.getBytes()) value = (value << 8) | (b & 0xFF);
        if (value > 100_000) throw new IOException("Invalid archive reference");
        return (int) value;
    }

    private static Object read(NSObject object, NSArray objects, Set<Integer> active, Map<Integer, Object> resolved, int depth) throws IOException {
        if (depth > 40) throw new IOException("Cloud archive nesting too deep");
        if (object instanceof UID uid) {
            int index = index(uid);
            // Reference 0 is the $null placeholder slot, so it decodes to null.
            if (index == 0) return null;
            if (resolved.containsKey(index)) return resolved.get(index);
            // active holds the references currently being resolved, so a reference back into one is a cycle
            if (index >= objects.count() || !active.add(index)) throw new IOException("Cyclic archive");
            var value = read(objects.objectAtIndex(index), objects, active, resolved, depth + 1);
            // A value shared by two siblings is read once and handed to both, while only a
            // reference back into its own chain counts as a cycle.
            active.remove(index);
            resolved.put(index, value);
            return value;
        }
        // NSString and NSNumber, which also covers booleans, become the library's plain Java
        // values.
        if (object instanceof NSString || object instanceof NSNumber) return object.toJavaObject();
        if (!(object instanceof NSDictionary descriptor)) throw new IOException("Unsupported archive value");
        if (!(descriptor.objectForKey("$class") instanceof UID classRef))
            throw new IOException("Missing archive class");
        // The class reference is resolved directly rather than through read, so it never enters
        // active and adds no depth.
        var classDefinition =
                (NSDictionary) objects.objectAtIndex(index(classRef));
        String name = classDefinition.objectForKey("$classname").toJavaObject().toString();
        // Keys and values are paired by position in NS.keys and NS.objects; LinkedHashMap keeps
        // their order, and a repeated key keeps its last value.
        if (name.equals("NSDictionary") || name.equals("NSMutableDictionary")) {
            var keys = (NSArray) descriptor.objectForKey("NS.keys");
            var values = (NSArray) descriptor.objectForKey("NS.objects");
            if (keys.count() != values.count()) throw new IOException("Invalid dictionary");
            var result = new LinkedHashMap<String, Object>();
            for (int i = 0; i < keys.count(); i++) {
                Object key = read(keys.objectAtIndex(i), objects, active, resolved, depth + 1);
                if (!(key instanceof String text)) throw new IOException("Non-string archive key");
                result.put(text, read(values.objectAtIndex(i), objects, active, resolved, depth + 1));
            }
            return result;
        }
        if (name.equals("NSArray") || name.equals("NSMutableArray")) {
            NSObject[] children = ((NSArray) descriptor.objectForKey("NS.objects")).getArray();
            var result = new ArrayList<Object>();
            for (NSObject child : children) result.add(read(child, objects, active, resolved, depth + 1));
            return result;
        }
        // Only the two dictionary and two array class names are understood; any other class fails
        // the whole decode.
        throw new IOException("Unsupported archive class: " + name);
    }

    /**
     * decode requires the $archiver marker and starts from $top.root, so both are written here
     * before the dictionary is serialized as a binary plist and base64.
     */
    public static String encode(Object value) throws IOException {
        var encoder = new Encoder();
        UID root = encoder.add(value, 0);
        var archive = new NSDictionary();
        var top = new NSDictionary();
        top.put("root", root);
        archive.put("$archiver", "NSKeyedArchiver");
        archive.put("$version", 100_000);
        archive.put("$objects", new NSArray(encoder.objects.toArray(NSObject[]::new)));
        archive.put("$top", top);
        return Base64.getEncoder().encodeToString(BinaryPropertyListWriter.writeToArray(archive));
    }

    /**
     * objects becomes the $objects array, with slot 0 holding the $null marker; classes maps a
     * class name to its definition's UID so each definition is written only once.
     */
    private static final class Encoder {
        final List<NSObject> objects = new ArrayList<>();
        final Map<String, UID> classes = new HashMap<>();

        Encoder() {
            objects.add(new NSString("$null"));
        }

        /**
         * The definition is appended at the current end of objects, so its UID is that slot
         * number.
         */
        UID type(String name) {
            UID existing = classes.get(name);
            if (existing != null) return existing;
            var definition = new NSDictionary();
            definition.put("$classname", name);
            definition.put("$classes", new NSArray(new NSString(name), new NSString("NSObject")));
            UID reference = uid(objects.size());
            objects.add(definition);
            classes.put(name, reference);
            return reference;
        }

        /**
         * For the list ["a"]: slot 1 is reserved for the list, type adds the NSArray definition at
         * slot 2, "a" goes to slot 3, then slot 1 is filled and UID 1 is returned.
         */
        UID add(Object value, int depth) throws IOException {
            if (depth > 40 || objects.size() > 100_000) throw new IOException("Archive too large");
            // null maps to UID 0, the $null slot, which read turns back into null.
            if (value == null) return uid(0);
            // reserve the slot first so that nested values are stored after their parent
            int slot = objects.size();
            objects.add(new NSString(""));
            NSObject object;
            // Strings, booleans, Float and Double map to their plist kinds; any other Number is
            // stored as an integer through longValue, dropping any fraction.
            if (value instanceof String text) object = new NSString(text);
            else if (value instanceof Boolean flag) object = new NSNumber(flag);
            else if (value instanceof Float || value instanceof Double)
                object = new NSNumber(((Number) value).doubleValue());
            else if (value instanceof Number number) object = new NSNumber(number.longValue());
            else if (value instanceof Map<?, ?> map) {
                var descriptor = new NSDictionary();
                descriptor.put("$class", type("NSDictionary"));
                var keys = new NSObject[map.size()];
                var values = new NSObject[map.size()];
                int index = 0;
                for (var entry : map.entrySet()) {
                    // Keys must be strings because read rejects any dictionary key that does not
                    // decode to a string.
                    if (!(entry.getKey() instanceof String)) throw new IOException("Invalid archive key");
                    keys[index] = add(entry.getKey(), depth + 1);
                    values[index++] = add(entry.getValue(), depth + 1);
                }
                descriptor.put("NS.keys", new NSArray(keys));
                descriptor.put("NS.objects", new NSArray(values));
                object = descriptor;
            } else if (value instanceof List<?> list) {
                var descriptor = new NSDictionary();
                descriptor.put("$class", type("NSArray"));
                var children = new NSObject[list.size()];
                for (int i = 0; i < children.length; i++) children[i] = add(list.get(i), depth + 1);
                descriptor.put("NS.objects", new NSArray(children));
                object = descriptor;
            } else throw new IOException("Unsupported archive value");
            // The placeholder in the reserved slot is replaced here, after all nested values have
            // been appended.
            objects.set(slot, object);
            return uid(slot);
        }
    }

    /**
     * Writes the index as four big-endian bytes, so 258 becomes 00 00 01 02, which index reads
     * back as 258.
     */
    private static UID uid(int value) {
        return new UID("", new byte[]{
                (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value
        });
    }
}
