/*
 * Builds the Nukkit forms and chest menus for moderating players: ban, kick, warn, changing ban
 * times, browsing violation history, filing reports and handling them. Each public method fills a
 * Form_Custom or MenuChest, registers a submit or click callback, and shows it to the caller. The
 * callbacks turn the chosen name into a player with getPlayerTarget and write records and logs
 * through Configs. The paged menus call themselves again with a shifted offset, and deleting a
 * handled report goes straight on to the ban form. The only state kept here is the per-name report
 * cooldown map.
 */
package Org.GalroVia;

import Org.GalroVia.UI.Form_Custom;
import Org.GalroVia.UI.MenuChest;

import cn.nukkit.Player;
import cn.nukkit.form.element.ElementDropdown;
import cn.nukkit.form.element.ElementInput;
import cn.nukkit.form.element.ElementLabel;
import cn.nukkit.form.element.ElementStepSlider;
import cn.nukkit.form.element.ElementToggle;
import cn.nukkit.item.Item;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static Org.GalroVia.Utils.ChestMenuTo;
import static Org.GalroVia.Utils.convertSecondsToTime;
import static Org.GalroVia.Utils.decrypt;
import static Org.GalroVia.Utils.genRandomTickets;
import static Org.GalroVia.Utils.getAllReportPlayers;
import static Org.GalroVia.Utils.getLowManetLevelPlayerNames;
import static Org.GalroVia.Utils.getNowTime;
import static Org.GalroVia.Utils.getPlayerName;
import static Org.GalroVia.Utils.getPlayerTarget;
import static Org.GalroVia.Utils.secondsToDateTime;

public final class FormWindows {

    private FormWindows() {
    }

    /**
     * Guarded by closeUI, so the target dropdown built from getLowManetLevelPlayerNames is never
     * empty when the form opens.
     */
    public static void formBannedPlayer(Player p) {
        if (closeUI(p)) return;
        var lv = Configs.getPlayerMangentLevel(p);
        var form = new Form_Custom("§d封禁菜单");
        // The configured tips text has its {p} and {lv} placeholders replaced with the caller's
        // name and management level.
        form.add("tips", new ElementLabel(Configs.getFormBannedUITips().replace("{p}", getPlayerName(p)).replace("{lv}", lv + "")));
        form.add("tg", new ElementDropdown("§f封禁对象", getLowManetLevelPlayerNames(p)));
        form.add("dpt", new ElementDropdown("§f封禁时间", new ArrayList<>(List.of("1天", "3天", "7天", "15天", "30天", "永久"))));
        form.add("dpt2", new ElementInput("§f封禁时间(留空启用上方选择)", "请输入封禁时间(秒)"));
        form.add("reason", new ElementDropdown("§f封禁原因", Configs.getFormBannedUIReason()));
        form.add("reason2", new ElementInput("§f封禁原因(留空启用上方选择)", "请输入封禁原因"));
        form.add("note", new ElementInput("§f封禁备注", "请输入封禁备注(可选)"));
        if (p.isOp()) {
            form.add("tips", new ElementLabel("§f§l提示: 在上传前请先检查是否拥有上传权限\n该功能仅作为最终手段使用,滥用此功能您将可能失去权限\n请在上传前准备好足够的证据\n一般的违规或言语冲突不建议上传\n上传成功后仅允许人工操作解除\n"));
            form.add("bc", new ElementToggle("§f上传云黑",false));
        }
        // Runs on submit: works out the duration and reason, writes the operator log, the target's
        // history and the ban record, optionally uploads to the cloud list, and kicks the target
        // last.
        form.setSubmit(() -> {
            var tg = getPlayerTarget((String) form.getRes("tg"));
            int time;
            // A typed duration takes priority over the dropdown. The dropdown values are seconds,
            // so "3天" gives 3 × 86400 = 259200, and "永久" falls to default and gives -1, which
            // means permanent below.
            if (form.getRes("dpt2").toString().isEmpty()) {
                time = switch (form.getRes("dpt").toString()) {
                    case "1天" -> 86400;
                    case "3天" -> 259200;
                    case "7天" -> 604800;
                    case "15天" -> 15 * 86400;
                    case "30天" -> 30 * 86400;
                    default -> -1;
                };
            } else {
                // A non-integer input stops the submit before any record is written. A typed "-1"
                // is also treated as permanent.
                try {
                    time = Integer.parseInt((String) form.getRes("dpt2"));
                } catch (NumberFormatException e) {
                    p.sendMessage(Configs.PT + "请输入正确的时间(整数,秒)");
                    return;
                }
            }
            // The && short-circuits for non-operators, so the "bc" toggle is only read when it was
            // added to the form.
            boolean ubc = p.isOp() && (boolean) form.getRes("bc");
            var reason = form.getRes("reason2").toString().isEmpty() ? form.getRes("reason").toString() : form.getRes("reason2").toString();
            var note = form.getRes("note").toString();
            var s = note.isEmpty() ? "" : " 备注: " + note;
            var workNo = genRandomTickets();
            var strTime = time == -1 ? "永久" : secondsToDateTime(time);
            var days = time == -1 ? "永久" : convertSecondsToTime(time);
            // The operator log carries only the time of day. The history line below adds the date
            // and the ticket number and is stored under the target's UUID string.
            var log = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] " + (p.isOp() ? "操作员" : lv + "级协管") + getPlayerName(p) + " 将玩家 " + getPlayerName(tg) + " 封禁至 " + strTime + "(" + days + ")" + "  原因: " + reason + s;
            var subLog = "[" + new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date()) + "] 因 " + reason + " 被 " + (p.isOp() ? "操作员" : lv + "级协管") + getPlayerName(p) + " 封禁至 " + strTime + "(" + days + ") " + s + " 工单: " + workNo;
            Configs.addMangentOperatorsLog(log);
            Configs.addPlayerBannedHistory(tg.getUniqueId() + "", subLog);
            HashMap<String, String> map = new HashMap<>();
            map.put("封禁玩家", getPlayerName(tg));
            map.put("封禁时间",strTime);
            map.put("封禁原因",reason);
            map.put("封禁备注",note);
            map.put("封禁工单",workNo);
            // The ban record is keyed by UUID. Its "封禁玩家" and "封禁时间" values are what
            // formSetPlayerBanInfo later lists and edits.
            Configs.addBannedPlayers(tg.getUniqueId() + "", map);
            if (ubc) Utils.updateToCloudBlackList(tg.getName(), reason, true, p);
            tg.kick("§c你已被被封禁至\n" + strTime + "\n封禁原因: \n" + reason + "\n§e申诉工单: \n" + workNo + "\n备注:\n" + Configs.getBannedNote(), false);
        });
        form.asyncShow(p);
    }

    /**
     * Kicks first and then logs. It uses the same guard, target list and log format as the ban
     * form.
     */
    public static void formKickPlayer(Player p) {
        if (closeUI(p)) return;
        var form = new Form_Custom("§d踢出玩家");
        form.add("pls", new ElementDropdown("§a请选择玩家", getLowManetLevelPlayerNames(p)));
        form.add("reason", new ElementInput("§a请输入踢出理由"));
        form.setSubmit(() -> {
            var playerName = form.getRes("pls").toString();
            var target = getPlayerTarget(playerName);
            var reason = form.getRes("reason").toString();
            // An empty reason kicks with a generic disconnect message and leaves the reason out of
            // both log lines.
            target.kick(reason.isEmpty() ? "正在从服务器断开连接" : reason, false);
            p.sendMessage(Configs.PT + "已踢出玩家 " + playerName);
            var lv = Configs.getPlayerMangentLevel(p);
            var hour = new SimpleDateFormat("HH:mm:ss");
            var s = reason.isEmpty() ? "" : "原因: " + reason;
            var log = "[" + hour.format(new Date()) + "] " + (p.isOp() ? "操作员" : lv + "级协管") + getPlayerName(p) + " 将玩家 " + Utils.getPlayerName(target) + " 踢出了游戏 " + s;
            var subLog = "[" + new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date()) + "] 被 " + (p.isOp() ? "操作员" : lv + "级协管") + getPlayerName(p) + " 踢出了游戏" + s;
            Configs.addMangentOperatorsLog(log);
            Configs.addPlayerBannedHistory(target.getUniqueId() + "", subLog);
        });
        form.asyncShow(p);
    }

    /**
     * Warnings only send a chat message and a title to the target. Nothing is logged or stored.
     */
    public static void formWarnPlayer(Player p) {
        if (closeUI(p)) return;
        var form = new Form_Custom("§d警告玩家");
        form.add("pls", new ElementDropdown("§a请选择玩家", getLowManetLevelPlayerNames(p)));
        form.add("text", new ElementInput("§a请输入警告内容"));
        form.setSubmit(() -> {
            var player = getPlayerTarget((String) form.getRes("pls"));
            var text = form.getRes("text").toString();
            if (text.isEmpty()) p.sendMessage(Configs.PT + "请输入警告内容");
            else {
                p.sendMessage(Configs.PT + "已给玩家" + player.getName() + "发送警告: " + text);
                player.sendMessage(Configs.PT + "你收到了警告: §l" + text);
                // The last three arguments are the title's fade-in, stay and fade-out times, in
                // ticks.
                player.sendTitle("§c你已被管理员警告", text, 5, 20, 5);
            }
        });
        form.asyncShow(p);
    }

    /**
     * Lists only the ban records that have a non-empty "封禁玩家" name. It returns with a message
     * instead of opening an empty form.
     */
    public static void formSetPlayerBanInfo(Player p) {
        var all = Configs.getBannedPlayers();
        var infoMap = all.entrySet();
        ArrayList<String> list = new ArrayList<>();
        infoMap.forEach(entry -> {
            String name = entry.getValue().getOrDefault("封禁玩家", "");
            if (!name.isEmpty()) list.add(name);
        });
        if (list.isEmpty()) {
            p.sendMessage(Configs.PT + "没有被封禁的玩家");
            return;
        }
        var form = new Form_Custom("§d设置玩家封禁时间");
        form.add("pls", new ElementDropdown("§a请选择玩家", list));
        form.add("type", new ElementStepSlider("§a请选择更改类型", List.of("增加", "减少", "设置")));
        form.add("time", new ElementInput("§a请输入时间(秒)"));
        form.setSubmit(() -> {
            var playerName = form.getRes("pls").toString();
            // Because time is assigned inside the try, it is not effectively final. finalTime is
            // the copy the lambda below may capture.
            int time = 0;
            try {
                time = Integer.parseInt((String) form.getRes("time"));
            } catch (NumberFormatException e) {
                p.sendMessage(Configs.PT + "请输入正确时间(整数,秒)");
                return;
            }
            // The AtomicReference lets the forEach lambda report which change was made. It stays
            // null when no record matched or the ban was permanent.
            AtomicReference<String> type = new AtomicReference<>();
            var finalTime = time;
            // Every record whose stored name equals the chosen name is updated, so duplicate names
            // are all changed.
            infoMap.forEach(entry -> {
                if (entry.getValue().getOrDefault("封禁玩家","").equals(playerName)) {
                    var map = entry.getValue();
                    var strTime = map.getOrDefault("封禁时间","");
                    // A permanent ban has no date to shift, so it can only be replaced with "设置".
                    // Adding or reducing time on it is refused.
                    if (strTime.equals("永久") && !form.getRes("type").toString().equals("设置")) {
                        p.sendMessage(Configs.PT + "玩家 " + playerName + " 已被永久封禁,无法增减时间");
                        return;
                    }
                    // The slider result is compared with the option labels. Each branch hands the
                    // stored time string and the seconds to Utils.setDateTime with the matching
                    // TimeType.
                    switch (form.getRes("type").toString()) {
                        case "增加" -> {
                            type.set("增加");
                            map.put("封禁时间",Utils.setDateTime(Utils.TimeType.ADD, strTime, finalTime));
                        }
                        case "减少" -> {
                            type.set("减少");
                            map.put("封禁时间",Utils.setDateTime(Utils.TimeType.DEL, strTime, finalTime));
                        }
                        case "设置" -> {
                            type.set("设置");
                            map.put("封禁时间",Utils.setDateTime(Utils.TimeType.SET, strTime, finalTime));
                        }
                    }
                    // The whole ban map is written back to config after each matching record, so
                    // an edit is saved as soon as it is made.
                    all.put(entry.getKey(), map);
                    Configs.setConfig("BannedPlayers", "封禁玩家", all);
                }
            });
            // Confirmed only when a time was changed, not for a permanent ban or no match.
            if (type.get() != null) p.sendMessage(Configs.PT + "已" + type.get() + "玩家 " + playerName + " 的封禁时间: " + time);
        });
        form.asyncShow(p);
    }

    /**
     * Pages over every known player in Configs.playerDates, not only those with history. With
     * offset 0 and limit 18, players 0–17 go into slots 1–18.
     */
    public static void formQueryPlayerHistory(Player p, int offset, int limit) {
        var all = Configs.getPlayerBannedHistory();
        var playerList = new ArrayList<>(Configs.playerDates.keySet());
        // When no history exists at all, no menu opens. Players without records still show as
        // slots and answer with a message when clicked.
        if (all.isEmpty()) {
            p.sendMessage(Configs.PT + "暂无有违规记录!");
            return;
        }
        MenuChest menu = new MenuChest("§d违规记录查询", true, true);
        for (int i = offset; i < offset + limit && i < playerList.size(); i++) {
            var playerName = playerList.get(i);
            // The lambda captures playerName from this iteration and resolves the UUID only on
            // click, through playerDates.
            menu.add(i - offset + 1, ChestMenuTo(Item.get(397), 1, 3, playerName), () -> {
                if (!all.containsKey(Configs.playerDates.get(playerName).get("UUID"))) {
                    p.sendMessage(Configs.PT + "玩家 " + playerName + " 暂无违规记录!");
                } else {
                    List<String> info = all.get(Configs.playerDates.get(playerName).get("UUID"));
                    var form = new Form_Custom("§a" + playerName + " §d的违规记录查询");
                    var Text = new StringBuilder();
                    // Each history line is wrapped in newlines and the result is trimmed. Entries
                    // end up separated by a blank line, with no leading or trailing breaks.
                    info.forEach(s -> Text.append("\n").append(s).append("\n"));
                    form.add("", new ElementLabel(Text.toString().trim()));
                    form.asyncShow(p);
                }
            });
        }
        // Slots 19 and 27 hold the previous and next buttons. Each button reopens this method with
        // the offset moved by one page.
        if (offset > 0) {
            menu.add(19, ChestMenuTo(Item.get(262), 1, 0, "上一页"), () -> formQueryPlayerHistory(p, offset - limit, limit));
        }
        // The next-page button compares against the player list that the slots are filled from.
        if (offset + limit < playerList.size()) {
            menu.add(27, ChestMenuTo(Item.get(262), 1, 0, "下一页"), () -> formQueryPlayerHistory(p, offset + limit, limit));
        }
        menu.show(p);
    }

    /**
     * Maps a reporter's name to the time in milliseconds when they last opened the report form. It
     * is shared by all callers and lives for the whole process.
     */
    private static final HashMap<String, Long> reportCD = new HashMap<>();

    public static void formReportPlayer(Player p) {
        if (getAllReportPlayers(p).isEmpty()) {
            p.sendMessage(Configs.PT + "没有符合举报条件的玩家");
            return;
        }
        // Expired entries, older than 30 seconds, are purged before the check. For example, a form
        // opened 12,500 ms ago leaves (30000 − 12500) / 1000 = 17 seconds after integer division.
        reportCD.values().removeIf(time -> System.currentTimeMillis() - time > 30 * 1000L);
        if (reportCD.containsKey(p.getName())) {
            p.sendMessage(Configs.PT + "请在 " + ((30 * 1000L - (System.currentTimeMillis() - reportCD.getOrDefault(p.getName(), 0L))) / 1000) + " 秒后重试");
            return;
        }
        // The cooldown starts when the form is opened, whether or not it is later submitted.
        reportCD.put(p.getName(), System.currentTimeMillis());
        var form = new Form_Custom("§d举报玩家");
        // The list from getAllReportPlayers is checked for emptiness first, so the dropdown has at
        // least one entry.
        form.add("pl", new ElementDropdown("§f请选择要举报的玩家", getAllReportPlayers(p)));
        form.add("reason", new ElementDropdown("§f请选择举报理由", Configs.getFormBannedUIReason()));
        form.add("reason2", new ElementInput("§f请输入举报理由(留空启用上方功能)"));
        form.add("note", new ElementInput("§f请输入备注(可选)"));
        form.add("any", new ElementToggle("§f是否匿名举报", false));
        form.setSubmit(() -> {
            var player = getPlayerTarget((String) form.getRes("pl"));
            var reason = form.getRes("reason2").toString().isEmpty() ? (String) form.getRes("reason") : (String) form.getRes("reason2");
            var note = form.getRes("note").toString();
            var any = (boolean) form.getRes("any");
            // The first report of a player creates the entry with a count of "1"; each later one
            // raises the stored count.
            var count = Configs.getReportInfoByPlayer(player.getUniqueId() + "", "举报次数");
            HashMap<String, String> newMap = new HashMap<>();
            // An empty stored count gives "1". A stored "3" becomes "4". The new map carries only
            // the latest reason, note and reporter.
            newMap.put("举报次数", (count.isEmpty() ? 1 : Integer.parseInt(count) + 1) + "");
            newMap.put("最后举报时间",getNowTime());
            newMap.put("玩家名称",getPlayerName(player));
            newMap.put("举报原因",reason);
            newMap.put("举报备注",note);
            newMap.put("举报人",any ? "匿名" : getPlayerName(p));
            Configs.addReportPlayers(player.getUniqueId() + "", newMap);
            p.sendMessage(Configs.PT + "你已成功" + (any ? "匿名" : "") + "举报玩家 " + getPlayerName(player) + " !请耐心等待处理.\n感谢你为绿色游戏环境做出的贡献!");
        });
        form.asyncShow(p);
    }

    /**
     * Collects the reported names from the report records. The menu then pages them in the same
     * slot layout as the history menu.
     */
    public static void formHandleReportPlayer(Player p, int offset, int limit) {
        var all = Configs.getReportPlayers();
        var infoMap = all.entrySet();
        ArrayList<String> list = new ArrayList<>();
        infoMap.forEach(entry -> {
            String name = entry.getValue().get("玩家名称");
            if (!name.isEmpty()) list.add(name);
        });
        if (list.isEmpty()) {
            p.sendMessage(Configs.PT + "没有待处理的举报");
            return;
        }
        MenuChest menu = new MenuChest("§d处理举报玩家", true, true);
        for (int i = offset; i < offset + limit && i < list.size(); i++) {
            var playerName = list.get(i);
            menu.add(i - offset + 1, ChestMenuTo(Item.get(397), 1, 3, playerName), () -> {
                // The record is looked up again by the UUID from playerDates for the clicked name.
                if (!all.containsKey(Configs.playerDates.get(playerName).get("UUID"))) {
                    p.sendMessage(Configs.PT + "玩家 " + playerName + " 暂无违规记录!");
                } else {
                    var info = all.get(Configs.playerDates.get(playerName).get("UUID"));
                    var form = new Form_Custom("§a" + playerName + " §d的举报结果");
                    // Missing fields are shown with fallback values. A record without a reporter
                    // reads as anonymous.
                    var count = info.getOrDefault("举报次数", "0");
                    var lastTime = info.getOrDefault("最后举报时间", "null");
                    var reason = info.getOrDefault("举报原因", "null");
                    var note = info.getOrDefault("举报备注", "null");
                    var any = info.getOrDefault("举报人", "匿名");
                    var text = "\n举报次数: " + count + "\n举报原因: " + reason + "\n举报备注: " + note + "\n举报人: " + any + "\n最后举报时间: " + lastTime;
                    form.add("", new ElementLabel(text.trim()));
                    form.add("",new ElementLabel("§d请跳转UI进行处理"));
                    form.add("del",new ElementToggle("§f删除此举报(记录处理日志)", false));
                    form.setSubmit(()->{
                        var ok = (boolean) form.getRes("del");
                        // Leaving the toggle off closes the form without changes. When it is on,
                        // the report is removed, the handling is logged, and the ban form opens so
                        // the moderator can act at once.
                        if (ok) {
                            Configs.delReportPlayers(decrypt((String) Configs.playerDates.get(playerName).get("UUID")));
                            var log = "[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] " + (p.isOp() ? "操作员":Configs.getPlayerMangentLevel(p) + "级协管") + Utils.getPlayerName(p) + " 对玩家 " + playerName + " 的被举报结果进行了处理";
                            Configs.addMangentOperatorsLog(log);
                            formBannedPlayer(p);
                        }
                    });
                    form.asyncShow(p);
                }
            });
        }
        if (offset > 0) {
            menu.add(19, ChestMenuTo(Item.get(262), 1, 0, "上一页"), () -> formHandleReportPlayer(p, offset - limit, limit));
        }
        if (offset + limit < all.size()) {
            menu.add(27, ChestMenuTo(Item.get(262), 1, 0, "下一页"), () -> formHandleReportPlayer(p, offset + limit, limit));
        }
        menu.show(p);
    }

    /**
     * Returns true after telling the caller when no players are within their permission. Each
     * guarded form then returns without opening.
     */
    private static boolean closeUI(Player p) {
        if (Utils.getLowManetLevelPlayerNames(p).isEmpty()) {
            p.sendMessage(Configs.PT + "没有权限内可选中的玩家");
            return true;
        }
        return false;
    }
}
