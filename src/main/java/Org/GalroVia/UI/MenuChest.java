package Org.GalroVia.UI;

import cn.nukkit.Player;
import cn.nukkit.item.Item;

import java.util.HashMap;

/**
 * 箱子菜单, 27格, 每格可放一个物品和点击后执行的逻辑
 */
public class MenuChest {

    private final String title;
    private final boolean autoClose, async;
    private final HashMap<Integer, Item> items = new HashMap<>();
    private final HashMap<Integer, Runnable> rs = new HashMap<>();

    /**
     * @param title 标题
     * @param autoClose 点击后是否关闭
     * @param async 是否异步执行点击逻辑
     */
    public MenuChest(String title, boolean autoClose, boolean async) {
        this.title = title;
        this.autoClose = autoClose;
        this.async = async;
    }

    /**
     * 添加菜单项
     * @param slot 槽位(从1开始)
     * @param item 物品
     * @param action 点击后执行的逻辑
     */
    public void add(int slot, Item item, Runnable action) {
        // Slots are given from 1 and stored from 0, so slot 1 is chest slot 0 and slot 27 is slot
        // 26.
        items.put(slot - 1, item);
        rs.put(slot - 1, action);
    }

    /**
     * 向玩家显示菜单
     */
    public void show(Player p) {
        // bag is false, so the items are menu entries, not ordinary items.
        p.addWindow(new FakeInventoryChest(p, title, items, rs, false, autoClose, async));
    }
}
