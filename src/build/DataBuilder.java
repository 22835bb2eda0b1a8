/*
 * Packs the readable sources in one folder into the binary files the game loads, all written
 * big-endian through DataOutputStream. main threads two arrays, shorts and ints, through the
 * steps. readIndex and the label loop fill index entries, writeTiles stores image slots, and
 * sounds stores sound offsets and lengths. The arrays are packed into "i" only after every other
 * file is written, so those entries are filled by then.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Build step: writes the game's data files (i, l, p, g0, g1, g2, s, b0) from the readable sources
 * in src/main/data into the built classes; each method below says what goes where in its file.
 * Run as: java src/build/DataBuilder.java src/main/data target/classes
 */
public class DataBuilder {
    /**
     * 2805 is exactly FIRST_QUESTION plus 108 blocks of 25 strings, so the last block ends on the
     * table's last string.
     */
    static final int STRINGS = 2805;
    static final int FIRST_QUESTION = 105;
    static final int TILES = 129;

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        // Both arrays are written last, into "i": 9 type bytes, 482 shorts and 139 ints make that
        // file 9 + 964 + 556 = 1529 bytes.
        short[] shorts = new short[482];
        int[] ints = new int[139];

        readIndex(new File(in, "index.txt"), shorts);
        // string labels: label 0 is the interface, label 1 + k the question block k
        for (int k = 0; k < 108; k++) {
            // Label L's first string goes to shorts[28 + L], so shorts[28] keeps 0 for label 0.
            // Block 2, for example, starts at 105 + 50 = 155, the same value tables writes beside
            // its label.
            shorts[29 + k] = (short) (FIRST_QUESTION + 25 * k);
        }
        write(new File(out, "l"), strings(new File(in, "strings.txt")));
        writeTiles(new File(in, "tiles.txt"), out, shorts);
        write(new File(out, "s"), sounds(new File(in, "sounds.txt"), shorts, ints));
        write(new File(out, "b0"), tables(new File(in, "board.txt")));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int i = 0; i < 9; i++) {
            data.writeByte(1); // every sound is audio/midi
        }
        for (short s : shorts) {
            data.writeShort(s);
        }
        for (int i : ints) {
            data.writeInt(i);
        }
        write(new File(out, "i"), bytes.toByteArray());
    }

    static List<String[]> rows(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.trim().split("\\s+"));
            }
        }
        return rows;
    }

    static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(data);
        }
    }

    // Keys, menu records and items of dataShorts[0..27] and [287..481].
    static void readIndex(File file, short[] shorts) throws IOException {
        // menuAt counts the menu entries stored so far, so each menu's first entry is the running
        // total. A first menu row of three entries gives shorts[363] = 0 and fills
        // shorts[287..289], and the next menu gets shorts[364] = 3.
        int menuAt = 0;
        int menu = 0;
        int item = 0;
        for (String[] row : rows(file)) {
            if (row[0].equals("keys")) {
                for (int i = 1; i < row.length; i++) {
                    shorts[i - 1] = Short.parseShort(row[i]);
                }
            } else if (row[0].equals("menu")) {
                shorts[363 + menu++] = (short) menuAt;
                for (int i = 1; i < row.length; i++) {
                    shorts[287 + menuAt++] = Short.parseShort(row[i]);
                }
            } else if (row[0].equals("item")) {
                for (int i = 1; i < 5; i++) {
                    // Only the first four values of an item row are read, as one record at 378 + 4
                    // * item; the fourth is the string index that GameHost.itemText shows.
                    shorts[378 + 4 * item + i - 1] = Short.parseShort(row[i]);
                }
                item++;
            }
        }
    }

    // The 2805 strings: the interface from the source, then the placeholder questions.
    static byte[] strings(File file) throws IOException {
        String[] strings = new String[STRINGS];
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                // The number before the first space must lie in 0..2804 and picks the slot; a
                // later line with the same number replaces it.
                int space = line.indexOf(' ');
                strings[Integer.parseInt(line.substring(0, space))] = unescape(line.substring(space + 1));
            }
        }
        for (int block = 0; block < 108; block++) {
            // Blocks go by category in runs of 18, the category's name being string 63 plus the
            // run number. Within a run, block % 18 / 6 is the level and block % 6 the set, so
            // block 25 is string 64's category, level 2, set 2.
            String category = strings[63 + block / 18];
            for (int q = 0; q < 5; q++) {
                int at = FIRST_QUESTION + 25 * block + 5 * q;
                strings[at] = category + ", level " + (block % 18 / 6 + 1) + ", set " + (block % 6 + 1)
                        + ", question " + (q + 1) + ": which answer is right?";
                // two to four options; option 0 is the right one
                int options = 4 - q % 3;
                for (int o = 0; o < 4; o++) {
                    strings[at + 1 + o] = o >= options ? "" : o == 0 ? "The right answer" : "Wrong answer " + o;
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (String s : strings) {
            data.writeUTF(s == null ? "" : s);
        }
        return bytes.toByteArray();
    }

    static String unescape(String text) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                char next = text.charAt(++i);
                if (next == 'n') {
                    c = '\n';
                } else if (next == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = next;
                }
            }
            result.append(c);
        }
        return result.toString();
    }

    // The palette "p" and the tile groups "g0" to "g2": tile n's first image slot goes to
    // dataShorts[145 + n], each group's first slot and end to dataShorts[141..144].
    static void writeTiles(File file, File out, short[] shorts) throws IOException {
        int[][] tiles = new int[TILES][];
        Map<Integer, Integer> palette = new LinkedHashMap<>();
        for (String[] row : rows(file)) {
            // A row names one tile or a range such as 5-8, then its group, width and height, then
            // six-character hex colours, then any further values. Every tile number from 0 to 128
            // must be covered by some row.
            String[] range = row[0].split("-");
            int first = Integer.parseInt(range[0]);
            int last = Integer.parseInt(range[range.length - 1]);
            int colours = 0;
            while (4 + colours < row.length && row[4 + colours].length() == 6) {
                colours++;
            }
            for (int n = first; n <= last; n++) {
                // Tile first + i takes colour i, and tiles past the listed colours reuse the last
                // one; with colours A and B for tiles 5-8, tiles 6, 7 and 8 all get B.
                int colour = Integer.parseInt(row[4 + Math.min(n - first, colours - 1)], 16);
                palette.putIfAbsent(colour, palette.size() + 1);
                int[] tile = new int[5 + row.length - 4 - colours];
                tile[0] = Integer.parseInt(row[1]);
                tile[1] = Integer.parseInt(row[2]);
                tile[2] = Integer.parseInt(row[3]);
                tile[3] = palette.get(colour);
                tile[4] = row.length - 4 - colours;
                for (int v = 0; v < tile[4]; v++) {
                    tile[5 + v] = Integer.parseInt(row[4 + colours + v]);
                }
                tiles[n] = tile;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(1);
        data.writeByte(palette.size() + 1);
        for (int colour : palette.keySet()) {
            // Packs 24-bit RGB into RGB565 by keeping the top 5, 6 and 5 bits of red, green and
            // blue; FF8000 gives 31 << 11 | 32 << 5 | 0 = 0xFC00.
            data.writeShort((colour >> 19 & 31) << 11 | (colour >> 10 & 63) << 5 | (colour >> 3 & 31));
        }
        write(new File(out, "p"), bytes.toByteArray());

        int slot = 0;
        for (int group = 0; group < 3; group++) {
            shorts[141 + group] = (short) slot;
            bytes = new ByteArrayOutputStream();
            data = new DataOutputStream(bytes);
            for (int n = 0; n < TILES; n++) {
                int[] tile = tiles[n];
                if (tile[0] != group) {
                    continue;
                }
                shorts[145 + n] = (short) slot;
                // slot keeps counting across all three groups, so shorts[144] ends as the total. A
                // tile takes one slot for its image plus one per extra value, so two extra values
                // move the next tile's slot on by 3.
                slot += 1 + tile[4];
                data.writeShort(tile[1]);
                data.writeShort(tile[2]);
                data.writeByte(0);
                for (int p = tile[1] * tile[2]; p > 0; p--) {
                    data.writeByte(tile[3]);
                }
                data.writeByte(tile[4]);
                for (int v = 0; v < tile[4]; v++) {
                    data.writeByte(tile[5 + v]);
                }
            }
            write(new File(out, "g" + group), bytes.toByteArray());
        }
        shorts[144] = (short) slot;
    }

    // Nine MIDI files (format 0, one track) back to back; sound 0 is group 0, sounds 1..8 group 1.
    static byte[] sounds(File file, short[] shorts, int[] ints) throws IOException {
        short[] groups = {1, 8, 0, 1};
        System.arraycopy(groups, 0, shorts, 274, 4);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (String[] row : rows(file)) {
            int sound = Integer.parseInt(row[0]);
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            int length = 0;
            for (int i = 1; i + 1 < row.length; i += 2) {
                int note = Integer.parseInt(row[i]);
                int ms = Integer.parseInt(row[i + 1]);
                // 96 ticks per quarter note at 120 beats a minute: 1 tick is 5.2 ms
                track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
                // For example, 500 ms gives 500 * 96 / 500 = 96 ticks, one length byte; integer
                // division drops any fraction of a tick.
                writeLength(track, ms * 96 / 500);
                track.write(new byte[] {(byte) 0x80, (byte) note, 0});
                length += ms;
            }
            track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream midi = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(midi);
            data.writeBytes("MThd");
            data.writeInt(6);
            data.writeShort(0);
            data.writeShort(1);
            // The header gives length 6, format 0, one track and 96 ticks per quarter note. A row
            // "0 60 500" makes a 12-byte track and a 34-byte file.
            data.writeShort(96);
            data.writeBytes("MTrk");
            data.writeInt(track.size());
            track.writeTo(data);
            shorts[278 + sound] = (short) sound;
            // Sound numbers must lie in 0..8. Each sound's offset in the joined file, its total
            // milliseconds and its byte size go to ints[112 +], ints[121 +] and ints[130 +] the
            // sound number.
            ints[112 + sound] = all.size();
            ints[121 + sound] = length;
            ints[130 + sound] = midi.size();
            midi.writeTo(all);
        }
        return all.toByteArray();
    }

    static void writeLength(ByteArrayOutputStream out, int value) {
        // Writes a MIDI variable-length quantity in one or two bytes, so values must stay below
        // 16384; 192 gives 0x81 then 0x40.
        if (value >= 128) {
            out.write(0x80 | value >> 7);
        }
        out.write(value & 127);
    }

    // "b0": key letters, key offsets, board, question blocks, player colours, wedge offsets.
    static byte[] tables(File file) throws IOException {
        ByteArrayOutputStream letters = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        List<Integer> board = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        List<Integer> wedges = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("keys")) {
                String[] keys = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')).split("\" \"");
                for (String key : keys) {
                    offsets.add(letters.size());
                    letters.write(key.getBytes(StandardCharsets.ISO_8859_1), 0, key.length());
                }
                // A closing offset follows the last key, so key k spans offsets k to k + 1; keys
                // "ab" and "c" give offsets 0, 2, 3.
                offsets.add(letters.size());
            } else if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] row = line.trim().split("\\s+");
                for (int i = 1; i < row.length; i++) {
                    if (row[0].equals("board")) {
                        board.add(Integer.parseInt(row[i]));
                    } else if (row[0].equals("colours")) {
                        colours.add(Integer.parseInt(row[i], 16));
                    } else if (row[0].equals("wedges")) {
                        wedges.add(Integer.parseInt(row[i]));
                    }
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        letters.writeTo(data);
        for (int offset : offsets) {
            // Offsets are written as single bytes, so the keys' letters must total at most 255
            // bytes to keep the closing offset exact.
            data.writeByte(offset);
        }
        for (int square : board) {
            data.writeInt(square);
        }
        // question block k: its string label and its first string
        for (int k = 0; k < 108; k++) {
            data.writeInt(1 + k);
            data.writeInt(FIRST_QUESTION + 25 * k);
        }
        for (int colour : colours) {
            data.writeInt(colour);
        }
        for (int wedge : wedges) {
            data.writeByte(wedge);
        }
        return bytes.toByteArray();
    }
}
