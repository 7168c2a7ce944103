/*
 * Handles the plugin's single command. The first argument picks a subcommand. admin sets a
 * player's co-manager level and works for any op sender, including the console. Every other
 * subcommand opens a form or chest menu through FormWindows, for in-game players only. Checks run
 * in a fixed order: subcommand name, then in-game sender, then permission. So an unknown word gets
 * the usage text even from the console, and report is the only menu open to players who are
 * neither op nor co-manager.
 */
package Org.GalroVia;

import cn.nukkit.Player;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;

/**
 * 联合云黑指令, 打开各个菜单
 */
public class CloudBlacksCommand extends Command {

    public CloudBlacksCommand(String name) {
        super(name, "联合云黑");
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // An empty argument list becomes the empty string, which matches no subcommand and falls
        // through to the usage text.
        var sub = args.length > 0 ? args[0].toLowerCase() : "";
        if (sub.equals("admin")) {
            if (!sender.isOp()) {
                sender.sendMessage(Configs.PT + "你没有权限使用此指令");
                return true;
            }
            var target = args.length > 1 ? Utils.getPlayerTarget(args[1]) : null;
            if (target == null) {
                sender.sendMessage(Configs.PT + "玩家不在线");
                return true;
            }
            try {
                // A missing third argument parses the empty string, which throws the same
                // NumberFormatException as a non-number, so both get the integer hint; per the
                // usage text, level 0 removes the role.
                var level = Integer.parseInt(args.length > 2 ? args[2] : "");
                Configs.setPlayerMangentLevel(target, level);
                sender.sendMessage(Configs.PT + "已将玩家 " + Utils.getPlayerName(target) + " 的协管等级设为 " + level);
            } catch (NumberFormatException e) {
                sender.sendMessage(Configs.PT + "请输入正确的协管等级(整数)");
            }
            return true;
        }
        if (!java.util.List.of("ban", "kick", "warn", "time", "history", "reports", "report").contains(sub)) {
            sender.sendMessage(Configs.PT + "用法: /" + label + " <ban|kick|warn|time|history|reports|report|admin <玩家> <等级>>\n"
                    + "ban 封禁玩家, kick 踢出玩家, warn 警告玩家, time 修改封禁时间, history 违规记录, reports 处理举报, report 举报玩家, admin 设置协管等级(0为取消)");
            return true;
        }
        if (!(sender instanceof Player p)) {
            sender.sendMessage(Configs.PT + "该指令只能在游戏内使用");
            return true;
        }
        // A level of 0 or below counts as no role, so level 1 passes and level 0 is refused unless
        // the player is op.
        if (!sub.equals("report") && !p.isOp() && Configs.getPlayerMangentLevel(p) <= 0) {
            p.sendMessage(Configs.PT + "你没有权限使用此指令");
            return true;
        }
        switch (sub) {
            case "ban" -> FormWindows.formBannedPlayer(p);
            case "kick" -> FormWindows.formKickPlayer(p);
            case "warn" -> FormWindows.formWarnPlayer(p);
            case "time" -> FormWindows.formSetPlayerBanInfo(p);
            case "history" -> FormWindows.formQueryPlayerHistory(p, 0, 18);
            case "reports" -> FormWindows.formHandleReportPlayer(p, 0, 18);
            // Only report can reach default, because the list check above rejects every other
            // word.
            default -> FormWindows.formReportPlayer(p);
        }
        return true;
    }
}
