package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas half that keeps the key state and the soft-key labels. Keys are gathered as bits on
 * the event thread and handed to the game loop one frame at a time by pollKeys, so each press is
 * reported once. Bits: 1 up, 2 down, 4 left, 8 right, 16 fire, 32 '*', 64 '0', 128 '#',
 * 256..65536 '1'..'9', 131072 left soft key, 262144 right soft key, 0x400000 clear, 0x800000 ends
 * a multi-tap letter.
 */
public abstract class KeyCanvas extends Canvas {
    private static int pendingKeys;
    private static int frameKeys;
    private static int[] softKeys = {-1, -1};

    protected KeyCanvas() {
        // The game draws its own soft-key labels
        setFullScreenMode(true);
    }

    protected void keyPressed(int keyCode) {
        int bits;

        if (keyCode >= 49 && keyCode <= 57) {
            // Keys '1'..'9' (codes 49..57) become bits 8..16: '1' gives 1 << 8 = 256 and '9' gives
            // 1 << 16 = 65536.
            bits = 1 << (keyCode - 41);
        } else {
            switch (keyCode) {
                case 48:
                    bits = 64;
                    break;
                case 42:
                    bits = 32;
                    break;
                case 35:
                    bits = 128;
                    break;
                // Codes -6, -7 and -8 are read as the left soft key, the right soft key and clear.
                case -6:
                    bits = 131072;
                    break;
                case -7:
                    bits = 262144;
                    break;
                case -8:
                    bits = 0x400000;
                    break;
                default:
                    bits = 0;
                    // getGameAction throws IllegalArgumentException for a code that is not a valid
                    // key. bits then stays 0 and the press is dropped.
                    try {
                        switch (getGameAction(keyCode)) {
                            case UP:
                                bits = 1;
                                break;
                            case DOWN:
                                bits = 2;
                                break;
                            case LEFT:
                                bits = 4;
                                break;
                            case RIGHT:
                                // Moving right also ends the multi-tap letter being typed
                                bits = 8 | 0x800000;
                                break;
                            case FIRE:
                                bits = 16;
                        }
                    } catch (IllegalArgumentException e) {
                    }
            }
        }

        // This is the same lock as the static synchronized pollKeys and resetKeys, so a press is
        // never lost between their read and their clear.
        synchronized (KeyCanvas.class) {
            pendingKeys |= bits;
        }
    }

    public static synchronized void pollKeys() {
        // Presses that arrive after this go to the next frame, so each one is seen in exactly one
        // frame.
        frameKeys = pendingKeys;
        pendingKeys = 0;
    }

    public static synchronized void resetKeys() {
        frameKeys = 0;
        pendingKeys = 0;
    }

    public static boolean isKeyPressed(int mask) {
        return (frameKeys & mask) != 0;
    }

    // The digit 0-9 pressed this frame, or -1
    public static int getPressedDigit() {
        if ((frameKeys & 64) != 0) {
            return 0;
        }

        for (int digit = 1; digit <= 9; ++digit) {
            // Bit digit + 7 matches keyPressed's keyCode - 41: '5' is code 53, which gives bit 12,
            // 4096.
            if ((frameKeys & 1 << (digit + 7)) != 0) {
                return digit;
            }
        }

        return -1;
    }

    public static void setSoftKey(int id, int slot) {
        softKeys[slot] = id;
    }

    public static int getSoftKey(int slot) {
        return softKeys[slot];
    }

    public static void refreshSlots() {
        setSoftKey(GameCore.sequenceData[3], 0);
        setSoftKey(GameCore.sequenceData[4], 1);
    }

    // Every label keeps the device's own soft keys (-1), so there is nothing to remap
    public static void setKeyMapping(int id, int key) {
    }

    public static void drawSoftKeys(Graphics g) {
        BitmapFont font = GameCanvas.font;
        if (font == null) {
            return;
        }

        int y = GameCanvas.screenHeight - font.lineHeight - 1;
        // The clip is widened to the whole screen so the labels draw whatever clip earlier
        // painting left.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // -1 marks a slot with no label.
        if (softKeys[0] != -1) {
            font.drawAligned(g, 2, y, softKeys[0]);
        }

        if (softKeys[1] != -1) {
            font.drawAligned(g, GameCanvas.screenWidth - 2 - font.getStringWidth(softKeys[1]), y, softKeys[1]);
        }
    }
}
