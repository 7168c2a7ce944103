/*
 * Shows a player a 27-slot chest window that exists only on that player's client. onOpen sends a
 * chest block and its block-entity data at a point two blocks above where the player stood when
 * the chest was built, and onClose asks the level to resend the real block there. The holder keeps
 * a back-reference to this inventory. The slot-to-action map and the bag, autoClose and async
 * flags are only stored here and handed out through the getters to the code that handles clicks on
 * this window.
 */
package Org.GalroVia.UI;

import cn.nukkit.Player;
import cn.nukkit.block.BlockID;
import cn.nukkit.blockentity.BlockEntity;
import cn.nukkit.event.inventory.InventoryTransactionEvent;
import cn.nukkit.inventory.ContainerInventory;
import cn.nukkit.inventory.Inventory;
import cn.nukkit.inventory.InventoryHolder;
import cn.nukkit.inventory.InventoryType;
import cn.nukkit.item.Item;
import cn.nukkit.level.GlobalBlockPalette;
import cn.nukkit.math.Vector3;
import cn.nukkit.nbt.NBTIO;
import cn.nukkit.network.protocol.BlockEntityDataPacket;
import cn.nukkit.network.protocol.UpdateBlockPacket;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.Set;

/**
 * 虚拟箱子, 只对打开它的玩家存在, 不对应真实方块
 */
public class FakeInventoryChest extends ContainerInventory {

    private final Player player;
    /**
     * The caller's map itself is stored, not a copy, keyed by 0-based slot; MenuChest passes its
     * own map after shifting its 1-based slots down by one.
     */
    private final Map<Integer, Runnable> rs;
    private final boolean bag, autoClose, async;
    private InventoryTransactionEvent event;

    /**
     * @param player 玩家
     * @param title 标题
     * @param items 物品(槽位从0开始)
     * @param rs 槽位点击后执行的逻辑
     * @param bag 是否为背包(背包按普通物品处理)
     * @param autoClose 点击后是否关闭
     * @param async 是否异步执行点击逻辑
     */
    public FakeInventoryChest(Player player, String title, Map<Integer, Item> items, Map<Integer, Runnable> rs, boolean bag, boolean autoClose, boolean async) {
        // The chest stands two blocks above the player's feet, where the client is shown it.
        super(new Holder(player.getFloorX(), player.getFloorY() + 2, player.getFloorZ()), InventoryType.CHEST, items, 27, title);
        ((Holder) holder).inventory = this;
        this.player = player;
        this.rs = rs;
        this.bag = bag;
        this.autoClose = autoClose;
        this.async = async;
    }

    @Override
    public void onOpen(Player who) {
        var pos = (Vector3) holder;
        var block = new UpdateBlockPacket();
        block.x = pos.getFloorX();
        block.y = pos.getFloorY();
        block.z = pos.getFloorZ();
        block.blockRuntimeId = GlobalBlockPalette.getOrCreateRuntimeId(BlockID.CHEST, 0);
        block.flags = UpdateBlockPacket.FLAG_ALL_PRIORITY;
        // The block is sent first, then its block entity, and only then super.onOpen, so the chest
        // is in place on the client when the window opens at that position.
        who.dataPacket(block);
        var entity = new BlockEntityDataPacket();
        entity.x = block.x;
        entity.y = block.y;
        entity.z = block.z;
        try {
            // The default chest compound gets the menu title as CustomName and is written
            // little-endian in network form, the encoding this packet carries.
            entity.namedTag = NBTIO.write(BlockEntity.getDefaultCompound(pos, BlockEntity.CHEST).putString("CustomName", getTitle()), ByteOrder.LITTLE_ENDIAN, true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        who.dataPacket(entity);
        super.onOpen(who);
    }

    @Override
    public void onClose(Player who) {
        super.onClose(who);
        // The client is sent the real block back in place of the chest.
        who.getLevel().sendBlocks(new Player[]{who}, new Vector3[]{(Vector3) holder});
    }

    /**
     * MenuChest always passes false here.
     */
    public boolean isBag() {
        return bag;
    }

    public void setEvent(InventoryTransactionEvent event) {
        this.event = event;
    }

    /**
     * @return 有点击逻辑的槽位(从0开始)
     */
    public Set<Integer> getSlots() {
        return rs.keySet();
    }

    public Map<Integer, Runnable> getRs() {
        return rs;
    }

    public boolean isAsync() {
        return async;
    }

    public boolean isAutoClose() {
        return autoClose;
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Holder is both the chest's position and its InventoryHolder; its inventory stays null until
     * the FakeInventoryChest constructor assigns it right after super returns.
     */
    private static class Holder extends Vector3 implements InventoryHolder {
        private Inventory inventory;

        Holder(double x, double y, double z) {
            super(x, y, z);
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
