/*
 * Build step (not part of the MIDlet): turns the readable sources in this folder into the binary
 * resource files that the game reads from the root of its jar. Run by Maven in generate-resources:
 *   java MakeResources.java <this folder> <output folder>
 * menus.txt    -> /seq.bin       (indexed archive of little-endian short sequences)
 * <code>.txt   -> /<code>.utf8   (one per language listed in langs.utf8; text 124, the character
 *                                 map, is made here from every string so that it cannot drift)
 * langs.utf8   -> /langs.utf8
 * the same characters -> /mainfont.font and its glyph sheet, image 0 of /images.bin
 * placeholder art -> the other images of /images.bin (plain single-colour PNGs) and /s0.mid ..
 *                    /s17.mid (one-note MIDI files)
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class MakeResources {
    static final int TEXT_COUNT = 264;
    static final int CHAR_MAP = 124;
    static final int SEQUENCE_COUNT = 54;
    static final int IMAGE_COUNT = 61;
    static final int SOUND_COUNT = 18;
    static final int SHEET_WIDTH = 256;

    // index, width, height, colour of the placeholder images (176x220 screen)
    static final int[][] PLACEHOLDERS = {
        {1, 9, 5, 0xF0E0A0}, {2, 9, 5, 0xF0E0A0}, {3, 16, 16, 0xF0E0A0},
        {14, 48, 22, 0xF4EEDC}, {17, 16, 16, 0x2E5A3A}, {18, 16, 16, 0x2E5A3A},
        {24, 176, 220, 0x3C7850}, {25, 100, 60, 0x3C7850}, {27, 176, 220, 0x284E6E},
        {28, 160, 96, 0x3A6C94}, {29, 12, 14, 0xC8A030}, {30, 64, 48, 0x5A8A64}, {60, 32, 12, 0x808080},
    };

    public static void main(String[] args) throws IOException {
        File in = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();

        String langs = read(new File(in, "langs.utf8")).trim();
        Files.write(new File(out, "langs.utf8").toPath(), langs.getBytes(StandardCharsets.ISO_8859_1));
        String[] pairs = langs.split(",");
        List<String> codes = new ArrayList<>();
        List<String[]> tables = new ArrayList<>();
        TreeSet<Character> chars = new TreeSet<>();
        for (char c = 33; c < 127; ++c) {
            chars.add(c);
        }
        for (int i = 1; i < pairs.length; i += 2) {
            String[] texts = readTexts(new File(in, pairs[i] + ".txt"));
            codes.add(pairs[i]);
            tables.add(texts);
            for (String text : texts) {
                for (int k = 0; k < text.length(); ++k) {
                    char c = text.charAt(k);
                    if (c == 1) {
                        ++k;
                    } else if (c != ' ' && c != '\u00a0' && c != '\n' && c != 2) {
                        chars.add(c);
                    }
                }
            }
        }

        StringBuilder map = new StringBuilder();
        for (char c : chars) {
            map.append(c);
        }
        for (int i = 0; i < codes.size(); ++i) {
            String[] texts = tables.get(i);
            texts[CHAR_MAP] = map.toString();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeShort(TEXT_COUNT);
            for (String text : texts) {
                data.writeUTF(text);
            }
            Files.write(new File(out, codes.get(i) + ".utf8").toPath(), bytes.toByteArray());
        }

        byte[][] images = new byte[IMAGE_COUNT][];
        images[0] = makeFont(map.toString(), new File(out, "mainfont.font"));
        for (int[] p : PLACEHOLDERS) {
            BufferedImage image = new BufferedImage(p[1], p[2], BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(p[3]));
            g.fillRect(0, 0, p[1], p[2]);
            images[p[0]] = png(image);
        }
        // The level previews of the level select (images 30..59) share image 30's placeholder
        for (int i = 31; i < 60; ++i) {
            images[i] = images[30];
        }
        writeArchive(new File(out, "images.bin"), images);
        writeArchive(new File(out, "seq.bin"), readSequences(new File(in, "menus.txt")));

        for (int i = 0; i < SOUND_COUNT; ++i) {
            byte[] track = {0, (byte) 0x90, (byte) (60 + i), 96, 96, (byte) 0x80, (byte) (60 + i), 0, 0, (byte) 0xFF, 0x2F, 0};
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeBytes("MThd");
            data.writeInt(6);
            data.writeShort(0);
            data.writeShort(1);
            data.writeShort(96);
            data.writeBytes("MTrk");
            data.writeInt(track.length);
            data.write(track);
            Files.write(new File(out, "s" + i + ".mid").toPath(), bytes.toByteArray());
        }
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // Lines "id text"; "\n" breaks a line and "{d}" inserts number slot d
    static String[] readTexts(File file) throws IOException {
        String[] texts = new String[TEXT_COUNT];
        java.util.Arrays.fill(texts, "");
        for (String line : read(file).split("\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            int space = line.indexOf(' ');
            String text = space < 0 ? "" : line.substring(space + 1);
            text = text.replace("\\n", "\n");
            for (char d = '0'; d <= '9'; ++d) {
                text = text.replace("{" + d + "}", "\u0001" + (char) (d - '0'));
            }
            texts[Integer.parseInt(line.substring(0, space < 0 ? line.length() : space))] = text;
        }
        return texts;
    }

    // "id: type title left right selection time" then one indented line an entry, "text command
    // argument condition"; "id: images i j k" lists images to preload
    static byte[][] readSequences(File file) throws IOException {
        TreeMap<Integer, List<Integer>> sequences = new TreeMap<>();
        List<Integer> current = null;
        for (String line : read(file).split("\n")) {
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] words = line.trim().split("\\s+");
            if (!Character.isWhitespace(line.charAt(0))) {
                int id = Integer.parseInt(words[0].replace(":", ""));
                current = new ArrayList<>();
                sequences.put(id, current);
                if (words[1].equals("images")) {
                    for (int i = 2; i < words.length; ++i) {
                        current.add(Integer.parseInt(words[i]));
                    }
                    current = null;
                } else {
                    current.add(id);
                    for (int i = 1; i <= 4; ++i) {
                        current.add(Integer.parseInt(words[i]));
                    }
                    current.add(0);
                    current.add(Integer.parseInt(words[5]));
                    current.add(Integer.parseInt(words[6]));
                }
            } else {
                for (int i = 0; i < 4; ++i) {
                    current.add(i < words.length ? Integer.parseInt(words[i]) : 0);
                }
                current.set(5, current.get(5) + 1);
            }
        }
        byte[][] entries = new byte[SEQUENCE_COUNT][];
        for (int id : sequences.keySet()) {
            List<Integer> shorts = sequences.get(id);
            byte[] bytes = new byte[shorts.size() * 2];
            for (int i = 0; i < shorts.size(); ++i) {
                bytes[2 * i] = (byte) (int) shorts.get(i);
                bytes[2 * i + 1] = (byte) (shorts.get(i) >> 8);
            }
            entries[id] = bytes;
        }
        return entries;
    }

    // int N; N ints T[i]; entry i (int length, bytes) at 8 + 4i + T[i]
    static void writeArchive(File file, byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        int n = entries.length;
        data.writeInt(n);
        int offset = 4 + 4 * n;
        for (int i = 0; i < n; ++i) {
            data.writeInt(offset - 8 - 4 * i);
            offset += 4 + (entries[i] == null ? 0 : entries[i].length);
        }
        for (byte[] entry : entries) {
            data.writeInt(entry == null ? 0 : entry.length);
            if (entry != null) {
                data.write(entry);
            }
        }
        Files.write(file.toPath(), bytes.toByteArray());
    }

    // White glyphs with a dark outline, so that text reads on light and dark screens alike
    static byte[] makeFont(String map, File fontFile) throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 10);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int lineHeight = metrics.getAscent() + metrics.getDescent() + 2;
        int rows = 1;
        int x = 0;
        for (int i = 0; i < map.length(); ++i) {
            int w = metrics.charWidth(map.charAt(i)) + 2;
            if (x + w > SHEET_WIDTH) {
                ++rows;
                x = 0;
            }
            x += w;
        }

        BufferedImage sheet = new BufferedImage(SHEET_WIDTH, rows * lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(0);
        data.writeByte(map.length());
        data.writeByte(lineHeight);
        data.writeByte(metrics.charWidth(' '));
        data.writeByte(metrics.charWidth(' '));
        data.writeByte(0);
        int row = 0;
        x = 0;
        for (int i = 0; i < map.length(); ++i) {
            String c = map.substring(i, i + 1);
            int w = metrics.charWidth(c.charAt(0)) + 2;
            if (x + w > SHEET_WIDTH) {
                ++row;
                x = 0;
            }
            int baseline = row * lineHeight + 1 + metrics.getAscent();
            g.setColor(new Color(0x101010));
            for (int dx = -1; dx <= 1; ++dx) {
                for (int dy = -1; dy <= 1; ++dy) {
                    g.drawString(c, x + 1 + dx, baseline + dy);
                }
            }
            g.setColor(Color.WHITE);
            g.drawString(c, x + 1, baseline);
            data.writeByte(w);
            data.writeShort(row * SHEET_WIDTH + x);
            x += w;
        }
        Files.write(fontFile.toPath(), bytes.toByteArray());
        return png(sheet);
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }
}
