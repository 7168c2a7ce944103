/*
 * Reacts to server events for the plugin. On a player's local initialization it records their
 * identifiers, enforces local bans and asks Utils for a cloud-ban check. It also lets co-managers
 * run listed commands as operator, routes prefixed chat to a staff-only channel, runs the submit
 * actions of custom forms, and turns clicks in FakeInventoryChest menus into delayed callbacks.
 * Every handler reads its settings and levels through Configs, so Configs.initLoad must have run
 * first.
 */
package Org.GalroVia;

import Org.GalroVia.UI.FakeInventoryChest;
import Org.GalroVia.UI.Form_Custom;

import cn.nukkit.Player;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.EventPriority;
import cn.nukkit.event.Listener;
import cn.nukkit.event.inventory.InventoryTransactionEvent;
import cn.nukkit.event.player.PlayerChatEvent;
import cn.nukkit.event.player.PlayerCommandPreprocessEvent;
import cn.nukkit.event.player.PlayerFormRespondedEvent;
import cn.nukkit.event.player.PlayerLocallyInitializedEvent;
import cn.nukkit.inventory.Inventory;
import cn.nukkit.inventory.transaction.action.SlotChangeAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventsListener implements Listener {

    @EventHandler
    protected void onPlayerLogin(PlayerLocallyInitializedEvent e)
    {
        Player player = e.getPlayer();
        var playerName = player.getName();
        // The checks are deferred by one tick and run asynchronously, off the main thread.
        Main.Delayed(() -> {
            var uuid = player.getUniqueId()+"";
            var xuid = player.getLoginChainData().getXUID();
            var ip = player.getAddress();
            var clientId = player.getLoginChainData().getDeviceId();

            // Identifiers are recorded only the first time a name is seen; later logins from
            // another IP or device do not update them.
            if(!Configs.playerDates.containsKey(playerName))
            {
                HashMap<String, Object> newMap = new HashMap<>();
                newMap.put("UUID", Utils.encrypt(uuid));
                newMap.put("XUID", Utils.encrypt(xuid));
                newMap.put("IP", Utils.encrypt(ip));
                newMap.put("ClientID", Utils.encrypt(clientId));
                Configs.playerDates.put(playerName, newMap);
                Configs.setConfig("Playerdatas", "玩家数据", Configs.playerDates);
            }
            var strTime = Configs.getBannedInfoByPlayer(player.getUniqueId()+"", "封禁时间");
            if(!strTime.isEmpty())
            {
                var strReason = Configs.getBannedInfoByPlayer(player.getUniqueId()+"", "封禁原因");
                var strTickets = Configs.getBannedInfoByPlayer(player.getUniqueId()+"", "封禁工单");
                // The fixed marker string maps to 1 so the kick always fires; for any other value,
                // a positive Utils.secondsLeft result kicks, and zero or negative removes the
                // expired local ban.
                var intTTime = strTime.equals("永久") ? 1L : Utils.secondsLeft(strTime);
                var reason = "§c你已被被封禁至\n" + strTime + "\n封禁原因: \n"+strReason+"\n§e申诉工单: \n" + strTickets+"\n备注:\n"+Configs.getBannedNote();
                if(intTTime > 0) player.kick(reason, false);
                else
                    Configs.delBannedPlayers(player.getUniqueId()+"");
            }
            // Players on the ignore list skip the cloud check but were still checked against local
            // bans above.
            if(!Configs.getIgnCheckPlayers().contains(playerName))
            {
                Utils.checkCloudBan(playerName, xuid, uuid, clientId, ip);
            }
        }, 1, true);
    }

    @EventHandler
    protected void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent e)
    {
        Player player = e.getPlayer();
        String cmd = e.getMessage().toLowerCase().trim();
        // Level 0 means the player is not a co-manager, so no commands are rerouted.
        int ml = Configs.getPlayerMangentLevel(player);
        if(ml > 0)
        {
            // Levels are keyed as strings, so level 2 reads entry "2"; an unknown level gives an
            // empty command list.
            HashMap<String, Object> mi = Configs.getCoMangentLevels().getOrDefault(ml + "", new HashMap<>());
            List<String> cmds = (List<String>) mi.getOrDefault("权限指令", new ArrayList<>());
            cmds.forEach(c -> {
                // An entry c matches only when the lowercased, trimmed message starts with c
                // followed by a space, so a message equal to c with no arguments goes through
                // normal handling.
                if (cmd.startsWith(c + " "))
                {
                    e.setCancelled();
                    Utils.asOPCmd(player, cmd);
                }
            });
        }
    }

    @EventHandler
    protected void onPlayerChat(PlayerChatEvent e)
    {
        Player player = e.getPlayer();
        String msg = e.getMessage();
        // Only operators or co-managers whose message starts with the configured prefix use the
        // channel; others chat normally.
        if( (player.isOp() || Configs.getPlayerMangentLevel(player) > 0) && msg.startsWith(Configs.getMangentMsgChatPT()))
        {
            e.setCancelled();
            // replace removes every occurrence of the prefix, not only the leading one: with "@!",
            // the message "@!hi @!x" becomes "hi x".
            String out = "§b[§d管理频道§b]§e "+ Utils.getPlayerName(player)+" §7->§f "+ msg.replace(Configs.getMangentMsgChatPT(), "");
            Main.nks.getLogger().info(out);
            // The sender also qualifies, so they see their own message along with the other
            // operators and co-managers.
            Main.nks.getOnlinePlayers().values().forEach(target -> {
                if(target.isOp() || Configs.getPlayerMangentLevel(target) > 0)
                {
                    target.sendMessage(out);
                }
            });
        }
    }

    /**
     * 表单回答后执行其提交逻辑, 关闭的表单不执行
     */
    @EventHandler
    protected void onFormResponded(PlayerFormRespondedEvent e)
    {
        if(e.getWindow() instanceof Form_Custom form && !e.wasClosed() && form.getSubmit() != null) form.getSubmit().run();
    }

    /**
     * MONITOR priority runs this after other handlers have seen the transaction.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    protected void onInventoryTransaction(InventoryTransactionEvent event)
    {
        event.getTransaction().getActions().forEach( action -> {
            if(action instanceof SlotChangeAction slotChange)
            {
                Inventory sourceInventory = slotChange.getInventory();
                if(sourceInventory instanceof FakeInventoryChest inventory)
                {
                    // This return leaves only the current action's lambda, so bag-type fake chests
                    // keep normal item movement.
                    if(inventory.isBag()) return;

                    inventory.setEvent(event);
                    int slot = slotChange.getSlot();
                    if(inventory.getSlots().contains(slot))
                    {
                        // The callback registered for this slot runs two ticks later, on the
                        // thread mode the inventory chooses.
                        Main.Delayed(() -> inventory.getRs().get(slot).run(), 2, inventory.isAsync());

                        if(inventory.isAutoClose()) inventory.close(inventory.getPlayer());
                    }
                    // Cancelled for every slot of a non-bag fake chest, including slots with no
                    // callback, so items cannot be taken or placed.
                    event.setCancelled(true);
                }
            }
        });
    }
}
