import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files: the resource index /data.h, the image pages /0.dat to /3.dat
 * (each image a blank placeholder PNG of one flat colour) and the courses /c1.dat to /c3.dat.
 * Run from the project root: java tools/MakeData.java src/main/resources
 */
public class MakeData {

    // Width and height of every image, by page and index, at least as large as the code cuts.
    static final int[][][] IMAGES = {
        { {96, 65}, {96, 65} },
        { {27, 14}, {16, 15}, {24, 8}, {1, 1}, {59, 15}, {37, 19}, {81, 81}, {61, 8}, {92, 90},
          {92, 12}, {9, 12} },
        { {5, 5}, {24, 160}, {24, 160}, {24, 160}, {24, 160}, {50, 8}, {48, 6} },
        { {32, 20}, {8, 32}, {8, 6}, {20, 28}, {32, 16}, {33, 17}, {32, 48}, {32, 64}, {32, 16},
          {357, 12}, {10, 5}, {32, 8}, {32, 16}, {19, 72}, {32, 36}, {36, 5}, {21, 56}, {32, 64},
          {16, 48}, {5, 20}, {32, 64}, {357, 12} } };

    /*
     * A hole is drawn as rows of y, one character a tile along x:
     * '.' off the course, '-' flat, '=' flat one step up, '#' flat three steps up,
     * '>' a slope one step high running down to +x,
     * '0' a diagonal wall, 'w' water, 'T' a tunnel's start, 'E' its end,
     * 'S' the ball's start (flat, or raised like its neighbour 'T' or '='), 'C' the cup.
     */
    static final String[] STRAIGHT = { "S---C" };
    /**
     * From the start the ball runs down column 0, meets the wall '0' on row 2 and glances along
     * that row to the cup.
     */
    static final String[] BEND = { "S----", "-----", "0---C" };
    static final String[] SLOPE = { "S=>--C" };
    static final String[] WATER = { "S---C", "-ww--" };
    /**
     * The ball starts three steps up, enters the tunnel at (3, 0) and comes out at 'E' (0, 2), two
     * tiles from the cup.
     */
    static final String[] TUNNEL = { "S##T", "....", "E-C." };
    static final String[] LONG = { "S------C" };

    // The nine holes of each course, in order.
    static final String[][][] COURSES = {
        { STRAIGHT, SLOPE, BEND, WATER, STRAIGHT, TUNNEL, LONG, SLOPE, BEND },
        { BEND, WATER, SLOPE, LONG, TUNNEL, STRAIGHT, BEND, WATER, SLOPE },
        { TUNNEL, LONG, WATER, BEND, SLOPE, TUNNEL, STRAIGHT, LONG, WATER } };

    public static void main(String[] args) throws IOException {
        // With no argument, the resource folder is used.
        String dir = args.length > 0 ? args[0] : "src/main/resources";
        writeImages(dir);
        for (int c = 0; c < COURSES.length; c++) {
            // Course files are numbered from 1, so c1.dat holds COURSES[0].
            write(dir + "/c" + (c + 1) + ".dat", course(COURSES[c]));
        }
    }

    static void writeImages(String dir) throws IOException {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(index);
        // data.h holds the page count, then for each page its image count, then for each image its
        // offset in the page, its length and a byte 1.
        header.writeInt(IMAGES.length);
        int colour = 0;
        for (int page = 0; page < IMAGES.length; page++) {
            ByteArrayOutputStream pageBytes = new ByteArrayOutputStream();
            header.writeInt(IMAGES[page].length);
            for (int[] size : IMAGES[page]) {
                BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
                // Spread the hues so that each image has a colour of its own.
                int rgb = Color.HSBtoRGB((colour++ * 0.618034f) % 1f, 0.5f, 0.9f);
                for (int x = 0; x < size[0]; x++) {
                    for (int y = 0; y < size[1]; y++) {
                        image.setRGB(x, y, rgb);
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                // The offset is taken before the PNG is appended, so it marks where that image
                // begins.
                header.writeInt(pageBytes.size());
                header.writeInt(png.size());
                header.writeByte(1);
                png.writeTo(pageBytes);
            }
            write(dir + "/" + page + ".dat", pageBytes.toByteArray());
        }
        write(dir + "/data.h", index.toByteArray());
    }

    static byte[] course(String[][] holes) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        byte[][] data = new byte[holes.length][];
        // The lengths come first, so every hole is built before any of its bytes go out; the nine
        // pars follow, then the holes.
        for (int n = 0; n < holes.length; n++) {
            data[n] = hole(n + 1, holes[n]);
            out.writeInt(data[n].length);
        }
        for (int n = 0; n < holes.length; n++) {
            out.writeByte(par(holes[n]));
        }
        for (byte[] hole : data) {
            out.write(hole);
        }
        return file.toByteArray();
    }

    static int par(String[] map) {
        // This compares identity, not content, so only these arrays get par 2. Course 0 gives 2,
        // 2, 2, 3, 2, 3, 3, 2, 2.
        return map == STRAIGHT || map == SLOPE || map == BEND ? 2 : 3;
    }

    static byte[] hole(int number, String[] map) throws IOException {
        int width = map[0].length();
        int height = map.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] start = find(map, 'S');
        int[] cup = find(map, 'C');
        // The ball is first aimed along +x, on the bend along +y (128) at the chamfer.
        int aim = map == BEND ? 128 : 0;
        out.writeByte(number);
        out.writeByte(width);
        out.writeByte(height);
        out.writeByte(par(map));
        // The cup's tile (cupX, cupY) and the flag's (flagX, flagY), then the view's bounds.
        out.writeByte(cup[0]);
        out.writeByte(cup[1]);
        out.writeByte(cup[0]);
        out.writeByte(cup[1]);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(height - 1);
        out.writeByte(width - 1);
        // The start's height is read from column 1 of the first row, so every map has 'S' as its
        // first tile.
        char beside = map[0].charAt(1);
        int startHeight = beside == '#' ? 3 : beside == '=' ? 1 : 0;
        // On the bend the ball starts where its line meets the chamfer's middle, so that it glances
        // off along the centre of the last row.
        out.writeInt(start[0] * 4096 + (map == BEND ? 3448 : 2048));
        out.writeInt(start[1] * 4096 + 2048);
        // Heights are in eighths of a step, so '#' beside the start gives 24.
        out.writeInt(startHeight * 8);
        out.writeInt(aim);
        out.writeInt(0);
        List<Integer> water = new ArrayList<Integer>();
        // Tiles go out column by column, with y varying fastest.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                char c = map[y].charAt(x);
                // The start tile is flat, raised by startHeight in bits 2-4.
                out.writeByte(c == 'S' ? 1 | startHeight << 2 : tile(c));
                if (c == 'w') {
                    // x goes in the low byte and y in the next.
                    water.add(x | y << 8);
                }
            }
        }
        int[] from = find(map, 'T');
        int[] to = find(map, 'E');
        if (from != null) {
            // The ball comes out of the tunnel rolling along +x (direction 3).
            out.writeByte(1);
            // From x goes in bits 0-6, from y in 7-13, direction in 14-15, to x in 16-23 and to y
            // in 24-31. TUNNEL gives 3 | 3 << 14 | 2 << 24 = 33603587.
            out.writeInt(from[0] | from[1] << 7 | 3 << 14 | to[0] << 16 | to[1] << 24);
        } else {
            out.writeByte(0);
        }
        // The count is one byte, so at most 255 cells.
        out.writeByte(water.size());
        for (int cell : water) {
            out.writeInt(cell);
        }
        out.writeByte(0);
        return bytes.toByteArray();
    }

    // Type in bits 0-1 (0 off, 1 flat, 2 slope, 3 diagonal wall), height in 2-4, direction in 5-7.
    static int tile(char c) {
        switch (c) {
            case '.': return 0;
            case '=': return 1 | 1 << 2;
            case '#': case 'T': return 1 | 3 << 2;
            // 2 | 1 << 2 | 1 << 5 = 38.
            case '>': return 2 | 1 << 2 | 1 << 5;
            case '0': return 3;
            // 'S', 'C', '-', 'w' and 'E' all fall through to flat, 1.
            default: return 1;
        }
    }

    static int[] find(String[] map, char c) {
        for (int y = 0; y < map.length; y++) {
            int x = map[y].indexOf(c);
            if (x >= 0) {
                return new int[] { x, y };
            }
        }
        // hole() needs 'S' and 'C' in every map, and 'E' wherever there is a 'T'.
        return null;
    }

    static void write(String name, byte[] bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(name);
        out.write(bytes);
        out.close();
    }
}
