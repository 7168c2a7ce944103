/*
 * Drives the event listener directly with constructed events and checks the effects. Login records
 * a player's identifiers and enforces local bans, and the cloud check kicks on a 200. Co-managers
 * run configured commands with op rights lent only for the dispatch, and prefixed chat reaches
 * staff only. Form answers and chest clicks reach their callbacks. Kicks, messages and packets are
 * verified on mocked players, and saved data is read back from the YAML file.
 */
package Org.GalroVia;

import Org.GalroVia.UI.FakeInventoryChest;
import Org.GalroVia.UI.Form_Custom;
import Org.GalroVia.UI.MenuChest;
import cn.nukkit.Player;
import cn.nukkit.event.inventory.InventoryTransactionEvent;
import cn.nukkit.event.player.PlayerChatEvent;
import cn.nukkit.event.player.PlayerCommandPreprocessEvent;
import cn.nukkit.event.player.PlayerLocallyInitializedEvent;
import cn.nukkit.form.element.ElementDropdown;
import cn.nukkit.form.element.ElementInput;
import cn.nukkit.form.element.ElementLabel;
import cn.nukkit.form.element.ElementToggle;
import cn.nukkit.inventory.Inventory;
import cn.nukkit.inventory.transaction.InventoryTransaction;
import cn.nukkit.inventory.transaction.action.SlotChangeAction;
import cn.nukkit.item.Item;
import cn.nukkit.network.protocol.ContainerClosePacket;
import cn.nukkit.utils.Config;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class EventsListenerTest extends PluginTest {

    /**
     * Builds a local ban entry with the given end time, a fixed reason and ticket 42, which the
     * kick message assertion matches.
     */
    private static HashMap<String, String> ban(String until) {
        return new HashMap<>(Map.of("封禁时间", until, "封禁原因", "作弊", "封禁工单", "42"));
    }

    private void join(Player p) {
        listener.onPlayerLogin(new PlayerLocallyInitializedEvent(p));
    }

    @Test
    void loginRecordsPlayerAndAppliesLocalBans() {
        var fresh = player("Fresh", false);
        var banned = player("Banned", false);
        var expired = player("Expired", false);
        var forever = player("Forever", false);
        Configs.addBannedPlayers(banned.getUniqueId() + "", ban(Utils.secondsToDateTime(3600)));
        Configs.addBannedPlayers(expired.getUniqueId() + "", ban(Utils.secondsToDateTime(-3600)));
        Configs.addBannedPlayers(forever.getUniqueId() + "", ban("永久"));
        // Fresh has no ban; Banned ends an hour ahead, Expired ended an hour ago, and Forever uses
        // the permanent marker.
        List.of(fresh, banned, expired, forever).forEach(this::join);

        var data = (Map<?, ?>) ((Map<?, ?>) new Config(dataFolder.resolve("Playerdatas.yml").toFile(), Config.YAML).get("玩家数据")).get("Fresh");
        // Because encryption is deterministic, expected values are encrypted the same way; the
        // XUID, IP and client ID are the values the player helper gives Fresh.
        assertEquals(Map.of("UUID", Utils.encrypt(fresh.getUniqueId() + ""), "XUID", Utils.encrypt("xuid-Fresh"),
                "IP", Utils.encrypt("127.0.0.2"), "ClientID", Utils.encrypt("device-Fresh")), data);
        verify(fresh, never()).kick(anyString(), anyBoolean());
        verify(banned).kick(contains("封禁原因: \n作弊\n§e申诉工单: \n42"), eq(false));
        verify(forever).kick(startsWith("§c你已被被封禁至\n永久"), eq(false));
        verify(expired, never()).kick(anyString(), anyBoolean());
        // The expired entry is removed on login, not just skipped, so its end time reads back
        // empty.
        assertEquals("", Configs.getBannedInfoByPlayer(expired.getUniqueId() + "", "封禁时间"));
    }

    @Test
    void joinIsKickedWhenTheCloudListsThePlayer() {
        var listed = player("Listed", false);
        cloudStatus = 200;
        cloudBody = "云端外挂";
        join(listed);
        verify(listed).kick(contains("云端外挂"), eq(false));
        // The check request carries the XUID as plain text, unlike the encrypted copy saved
        // locally.
        assertEquals("check", cloudRequests.get(0).get("type"));
        assertEquals("xuid-Listed", cloudRequests.get(0).get("xuid"));

        var clean = player("Clean", false);
        // Any status other than 200, here 404, leaves the player in.
        cloudStatus = 404;
        join(clean);
        verify(clean, never()).kick(anyString(), anyBoolean());
    }

    @Test
    void coManagerPermittedCommandRunsWithOperatorRights() throws Exception {
        // The level 2 group may use /kick, and load runs after the config change and before Mod is
        // given that level.
        Configs.setConfig("Config", "协管组", Map.of("2", Map.of("名称", "协管", "权限指令", List.of("/kick"))));
        load();
        var mod = player("Mod", false);
        Configs.setPlayerMangentLevel(mod, 2);
        var opDuring = new AtomicBoolean();
        // The stubbed dispatch records whether Mod is op at the moment the command runs.
        when(server.dispatchCommand(any(), anyString())).thenAnswer(i -> {
            opDuring.set(mod.isOp());
            return true;
        });

        var permitted = new PlayerCommandPreprocessEvent(mod, "/kick Bob spam");
        listener.onPlayerCommandPreprocess(permitted);
        assertTrue(permitted.isCancelled());
        // The typed command is cancelled and dispatched instead without its slash and in lower
        // case, with op rights during dispatch and none afterwards.
        verify(server).dispatchCommand(mod, "kick bob spam");
        assertTrue(opDuring.get());
        assertFalse(mod.isOp());

        var unlisted = new PlayerCommandPreprocessEvent(mod, "/give Mod diamond");
        listener.onPlayerCommandPreprocess(unlisted);
        // A command outside the group's list is left uncancelled and goes through as typed.
        assertFalse(unlisted.isCancelled());
    }

    @Test
    void adminChatReachesOnlyOperatorsAndCoManagers() {
        var op = player("Op", true);
        var mod = player("Mod", false);
        var plain = player("Plain", false);
        Configs.setPlayerMangentLevel(mod, 1);

        // The @! prefix marks staff chat: it is stripped, the line reaches the op and Mod as
        // sender -> text, and Plain gets nothing.
        var fromMod = new PlayerChatEvent(mod, "@!hello");
        listener.onPlayerChat(fromMod);
        assertTrue(fromMod.isCancelled());
        verify(op).sendMessage(contains("Mod §7->§f hello"));
        verify(mod).sendMessage(contains("hello"));
        verify(plain, never()).sendMessage(anyString());

        var fromPlain = new PlayerChatEvent(plain, "@!hi");
        listener.onPlayerChat(fromPlain);
        // Plain has no role, so the prefixed message stays ordinary chat.
        assertFalse(fromPlain.isCancelled());
    }

    @Test
    void answeredFormRunsItsSubmitAndAClosedOneDoesNot() {
        var p = player("P", false);
        var form = new Form_Custom("t");
        form.add("tips", new ElementLabel("a"));
        form.add("dd", new ElementDropdown("d", List.of("x", "y")));
        form.add("in", new ElementInput("i"));
        form.add("tg", new ElementToggle("t"));
        // Key tips is added twice; the second addition, at index 4, is the one getRes reads.
        form.add("tips", new ElementLabel("b"));
        var runs = new AtomicInteger();
        form.setSubmit(runs::incrementAndGet);

        // The answer is a JSON array with one entry per element in order; labels answer null, and
        // the dropdown gives index 1, read back as option y.
        answer(p, form, "[null,1,\"text\",true,null]");
        assertEquals(1, runs.get());
        assertEquals("y", form.getRes("dd"));
        assertEquals("text", form.getRes("in"));
        assertEquals(true, form.getRes("tg"));

        // A JSON null means the form was closed, so submit must not run again.
        answer(p, form, "null");
        assertEquals(1, runs.get());
    }

    @Test
    void chestMenuClickRunsTheSlotActionAndClosesTheWindow() {
        var p = player("P", false);
        var runs = new AtomicInteger();
        var menu = new MenuChest("m", true, true);
        // Menu slot 1 becomes chest slot 0.
        menu.add(1, Item.get(262), runs::incrementAndGet);
        menu.show(p);
        var captor = ArgumentCaptor.forClass(Inventory.class);
        verify(p).addWindow(captor.capture());
        var chest = (FakeInventoryChest) captor.getValue();

        // A click on a slot without an action is still cancelled, runs nothing and keeps the
        // window open.
        assertTrue(click(p, chest, 5).isCancelled());
        assertEquals(0, runs.get());
        verify(p, never()).dataPacket(any(ContainerClosePacket.class));

        assertTrue(click(p, chest, 0).isCancelled());
        assertEquals(1, runs.get());
        // With autoClose set, clicking slot 0 runs its action and closes the window with a
        // ContainerClosePacket.
        verify(p).dataPacket(any(ContainerClosePacket.class));
    }

    private InventoryTransactionEvent click(Player p, Inventory inventory, int slot) {
        // The transaction holds one slot change from air to air, which is enough to name the
        // clicked slot.
        var event = new InventoryTransactionEvent(new InventoryTransaction(p, List.of(new SlotChangeAction(inventory, slot, Item.get(0), Item.get(0)))));
        listener.onInventoryTransaction(event);
        return event;
    }
}
