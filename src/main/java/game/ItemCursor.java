package game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.HeroScene;
import unnamed.Input;

/**
 * The scrolling item list InventoryScreen shows. select fills it from one of these sources:
 * 0 the weapon, armor and charm slots (null when empty); 1..3 the back entry (null) and the owned
 * weapons, armors or charms the hero may use; 4..7 the bag tabs: usable props, unequipped
 * equipment, exchange materials, gems; 8 and 9 the shop's equipment and props for
 * InventoryScreen.getCategory(); 10 the hero's two skills; 12 the ten exchange materials.
 * The cursor is an absolute index; row is its place among the visible rows from offset.
 */
final class ItemCursor {
    /** Visible rows per list, as many as the screen's layout has rows. */
    private static final byte[] rows = {3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 2, 5, 5};
    /** Equipment type each equip list (1..3) holds. */
    private static final short[] slotTypes = {0, 1, 4};
    static final ItemCursor instance = new ItemCursor();
    private final Vector items = new Vector();
    private final int[] cursors = new int[rows.length];
    private final int[] offsets = new int[rows.length];
    private int list;
    private int cursor;
    private int offset;

    /** Fills the list from source id; reset starts at the top, otherwise the list's last place is kept. */
    void select(int id, boolean reset) {
        cursors[list] = cursor;
        offsets[list] = offset;
        list = id;
        items.removeAllElements();
        HeroScene hero = CGame.player;
        switch (id) {
            case 0:
                items.addElement(hero.items.get(String.valueOf(hero.stats[20])));
                items.addElement(hero.items.get(String.valueOf(hero.stats[21])));
                items.addElement(hero.items.get(String.valueOf(hero.stats[24])));
                break;
            case 1:
            case 2:
            case 3:
                items.addElement(null);
                addAll(hero.items, id);
                break;
            case 4:
            case 6:
            case 7:
                addAll(hero.bag, id);
                break;
            case 5:
                addAll(hero.items, id);
                break;
            case 8:
            case 9:
                GameItem[] shop = GameItem.createItems(InventoryScreen.getCategory(), (byte) (id - 8));
                for (int i = 0; i < shop.length; i++) {
                    items.addElement(shop[i]);
                }
                break;
            case 10:
                items.addElement(hero.equips[0]);
                items.addElement(hero.equips[1]);
                break;
            case 12:
                GameItem[] materials = GameItem.createStartItems();
                for (int i = 0; i < materials.length; i++) {
                    items.addElement(materials[i]);
                }
                break;
        }
        cursor = reset ? 0 : cursors[id];
        offset = reset ? 0 : offsets[id];
        clamp();
    }

    /** Adds the items of table that belong in list id. */
    private void addAll(Hashtable table, int id) {
        HeroScene hero = CGame.player;
        for (Enumeration e = table.elements(); e.hasMoreElements();) {
            GameItem item = (GameItem) e.nextElement();
            boolean fits;
            if (id <= 3) {
                fits = item.getType() == slotTypes[id - 1] && hero.isAllowedItem(item);
            } else if (id == 5) {
                fits = !hero.isEquipped(item);
            } else {
                fits = item.getKind() == (id == 4 ? 0 : id - 5);
            }
            if (fits) {
                items.addElement(item);
            }
        }
    }

    /** Refills the list from its source, keeping the place (after a skill changed tier). */
    void reset() {
        select(list, false);
    }

    void clear() {
        items.removeAllElements();
        cursor = 0;
        offset = 0;
    }

    /** Up and down move the cursor, wrapping at the ends; true when it moved. */
    boolean tick() {
        int old = cursor;
        if (items.size() > 0) {
            if (Input.isPressed(1)) {
                cursor = (cursor + items.size() - 1) % items.size();
            } else if (Input.isPressed(2)) {
                cursor = (cursor + 1) % items.size();
            }
            clamp();
        }
        return cursor != old;
    }

    /** Keeps the cursor inside the list and the offset such that the cursor row is visible. */
    private void clamp() {
        cursor = Math.max(0, Math.min(cursor, items.size() - 1));
        if (cursor < offset) {
            offset = cursor;
        } else if (cursor >= offset + visibleCount()) {
            offset = cursor - visibleCount() + 1;
        }
    }

    GameItem current() {
        return itemAt(cursor);
    }

    GameItem itemAt(int index) {
        return index >= 0 && index < items.size() ? (GameItem) items.elementAt(index) : null;
    }

    void removeAt(int index) {
        items.removeElementAt(index);
        clamp();
        offset = Math.max(0, Math.min(offset, items.size() - visibleCount()));
    }

    int cursor() {
        return cursor;
    }

    int offset() {
        return offset;
    }

    int row() {
        return cursor - offset;
    }

    /** Moves the cursor to visible row r, if the list reaches it. */
    void setRow(int r) {
        if (offset + r < items.size()) {
            cursor = offset + r;
        }
    }

    int size() {
        return items.size();
    }

    int visibleCount() {
        return rows[list];
    }
}
