/*
 * Writes the hero, level, inventory, script variables, quest statuses and saved actor states into
 * one RecordStore record, and reads them back in the same order. save writes a leading playing
 * flag, and only writes the rest when there is a hero and level actor data. load skips that flag,
 * fills a new HeroScene and keeps it in savedPlayer instead of changing CGame.player. The item and
 * short-array helpers are shared by both directions, so a field added on one side must be added at
 * the same position on the other.
 */
package unnamed;

import game.CGame;
import game.GameItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * The saved game: record `slot` of RecordStore `name`. Layout (big-endian):
 *   u1 playing (0: saved outside a level, nothing follows)
 *   s4 levelId; s4 hero x, s4 hero y (8.8 fixed point); shorts hero stats; s8 money;
 *   s4 HeroScene.itemSerial; s2 otherWeapon; items and bag (u2 n, per entry UTF key, item);
 *   hero equips[0..1], then otherSkills[0..1] (item each); u2 n, s4[n] script variables;
 *   u2 n, s2[n] quest statuses; u2 n, per entry UTF key, shorts values (CGame.savedActorStates)
 * An item is s2 type (-1 = none), then s2 id, count, magic, level, max level.
 */
public class SaveManager {
    /**
     * The hero built by the last load that succeeded; a failed load leaves it unchanged.
     */
    public static HeroScene savedPlayer;
    /** The skills of the hero not played now. */
    public static GameItem[] otherSkills = new GameItem[2];
    /** The weapon key of the hero not played now. */
    public static short otherWeapon = -1;

    public static boolean hasSave() {
        // A missing store or record gives null. A first byte of 0 means the game was saved outside
        // a level, which also counts as no save.
        byte[] data = read("", 1);
        return data != null && data[0] != 0;
    }

    private static byte[] read(String name, int slot) {
        try {
            // Passing false means a missing store is not created. Its exception, like any other
            // failure here, makes read return null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(slot);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean load(String name, int slot) {
        byte[] data = read(name, slot);
        if (data == null || data[0] == 0) {
            return false;
        }
        try {
            // Offset 1 skips the playing byte already checked above.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));
            CGame.levelId = in.readInt();
            HeroScene hero = new HeroScene();
            hero.posX = in.readInt();
            hero.posY = in.readInt();
            hero.stats = GameData.readShorts(in);
            hero.money = in.readLong();
            HeroScene.itemSerial = in.readInt();
            otherWeapon = in.readShort();
            readItems(in, hero.items);
            readItems(in, hero.bag);
            hero.equips[0] = readItem(in);
            hero.equips[1] = readItem(in);
            otherSkills[0] = readItem(in);
            otherSkills[1] = readItem(in);
            // Variables past the saved count keep whatever values they already hold.
            for (int i = 0, count = in.readUnsignedShort(); i < count; i++) {
                ScriptEngine.variables[i] = in.readInt();
            }
            for (int i = 0, count = in.readUnsignedShort(); i < count; i++) {
                Quest.all[i].status = in.readShort();
            }
            // Cleared first so actor states held in memory do not mix with the loaded ones.
            CGame.savedActorStates.clear();
            for (int i = in.readUnsignedShort(); i > 0; i--) {
                CGame.savedActorStates.put(in.readUTF(), GameData.readShorts(in));
            }
            // Set only after every field has been read, so an IOException part way through leaves
            // the previous savedPlayer in place.
            savedPlayer = hero;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void save(String name, int slot) {
        HeroScene hero = CGame.player;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // When this is false, the record is just a zero byte, which hasSave and load treat as
            // no save.
            boolean playing = hero != null && GameData.actorData != null;
            out.writeBoolean(playing);
            if (playing) {
                // Called before the table is written at the end, so whatever it records for the
                // current level goes into this save.
                CGame.saveActorStates(CGame.levelId);
                out.writeInt(CGame.levelId);
                out.writeInt(hero.posX);
                out.writeInt(hero.posY);
                writeShorts(out, hero.stats);
                out.writeLong(hero.money);
                out.writeInt(HeroScene.itemSerial);
                out.writeShort(otherWeapon);
                writeItems(out, hero.items);
                writeItems(out, hero.bag);
                writeItem(out, hero.equips[0]);
                writeItem(out, hero.equips[1]);
                writeItem(out, otherSkills[0]);
                writeItem(out, otherSkills[1]);
                out.writeShort(ScriptEngine.variables.length);
                for (int i = 0; i < ScriptEngine.variables.length; i++) {
                    out.writeInt(ScriptEngine.variables[i]);
                }
                out.writeShort(Quest.all.length);
                for (int i = 0; i < Quest.all.length; i++) {
                    out.writeShort(Quest.all[i].status);
                }
                out.writeShort(CGame.savedActorStates.size());
                for (Enumeration keys = CGame.savedActorStates.keys(); keys.hasMoreElements();) {
                    String key = (String) keys.nextElement();
                    out.writeUTF(key);
                    writeShorts(out, (short[]) CGame.savedActorStates.get(key));
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record ids start at 1 and setRecord needs an existing id, so empty records are added
            // until the slot exists. For example, a new store with slot 1 has next id 1, one
            // record is added, the next id becomes 2 and the loop ends.
            while (store.getNextRecordID() <= slot) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(slot, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    /**
     * A null item writes -1 alone. Otherwise all six attributes are written, the first being the
     * type that readItem tests.
     */
    private static void writeItem(DataOutputStream out, GameItem item) throws IOException {
        if (item == null) {
            out.writeShort(-1);
            return;
        }
        for (int i = 0; i < 6; i++) {
            out.writeShort(item.attributes[i]);
        }
    }

    private static GameItem readItem(DataInputStream in) throws IOException {
        short type = in.readShort();
        if (type < 0) {
            return null;
        }
        // create receives the type and id. Count and the two levels go straight into attributes,
        // while magic goes through setMagic. Equipment (type 0) recomputes its stats once every
        // field is set.
        GameItem item = GameItem.create(type, in.readShort());
        item.attributes[2] = in.readShort();
        item.setMagic(in.readShort());
        item.attributes[4] = in.readShort();
        item.attributes[5] = in.readShort();
        if (type == 0) {
            item.updateStats();
        }
        return item;
    }

    private static void writeItems(DataOutputStream out, Hashtable items) throws IOException {
        out.writeShort(items.size());
        // The Hashtable's enumeration order is not fixed, but each entry is saved with its key, so
        // readItems rebuilds the same mapping.
        for (Enumeration keys = items.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            writeItem(out, (GameItem) items.get(key));
        }
    }

    /**
     * Adds entries without clearing the table first; load passes the empty tables of a new
     * HeroScene.
     */
    private static void readItems(DataInputStream in, Hashtable items) throws IOException {
        for (int i = in.readUnsignedShort(); i > 0; i--) {
            items.put(in.readUTF(), readItem(in));
        }
    }
}
