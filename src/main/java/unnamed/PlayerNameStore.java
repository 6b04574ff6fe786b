package unnamed;

import javax.microedition.midlet.MIDlet;

public final class PlayerNameStore {
    public static StringBuffer name = new StringBuffer();
    public static boolean ready;
    public static int phase;
    public static boolean loading;
    public static StringBuffer currentName;
    public static StringBuffer nameBuffer = new StringBuffer();
    public static PlayerNameStore[] records = new PlayerNameStore[7];
    public static PlayerNameStore[] infos = records;
    public int count;
    public int[] keys;
    public int[] tags;
    public String[] texts;
    public int textId;
    public long startMillis;
    public boolean done;
    public boolean cancelled;

    public PlayerNameStore(int action, boolean cancellable, String s1, String s2, int value) {
    }

    public static void init(MIDlet midlet) {
    }

    public static void reset() {
    }

    public void start() {
    }

    public void finish() {
    }
}
