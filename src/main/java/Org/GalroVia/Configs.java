/*
 * Keeps the plugin's settings and stored records in YAML files under the plugin data folder, with
 * every access going through the static getConfig and setConfig pair. initLoad reads each setting
 * from Config.yml, and the co-manager and player tables from Playerdatas.yml, into static fields,
 * writing defaults for absent keys. It depends on Main.getConfigPath having been set first. Banned
 * players, reports and ban history each live as one map per file, keyed by the Utils.encrypt form
 * of a player UUID and rewritten whole on each add or remove. Loaded Config objects are cached per
 * file path and shared by every read and write in this class.
 */
package Org.GalroVia;

import cn.nukkit.Player;
import cn.nukkit.utils.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Configs {

    public static boolean debugMode = false;
    public static String PT = "§b联合云黑 §a>>> §7";
    public static String cmd = "cloudban";
    /**
     * Only macCode gets the empty-string initializer; token stays null until initLoad runs.
     */
    private static String token, macCode = "";
    private static String formBannedUITips, bannedNote, mangentMsgChatPT, cloudAddress;
    private static int numberOfReconnections = 0;
    private static boolean kickOnUpDate = false;
    private static List<String> formBannedUIReason = new ArrayList<>(), ignCheckPlayers = new ArrayList<>();
    /**
     * Maps a level number written as a string, such as "1", to that level's settings map;
     * EventsListener reads its command-list entry from here.
     */
    private static HashMap<String, HashMap<String, Object>> coMangentLevels = new HashMap<>();
    /**
     * Maps a player name to a co-manager level number; a name that is absent counts as level 0.
     */
    private static HashMap<String, Integer> coMangentPlayers = new HashMap<>();
    /**
     * Maps a player name to a map of the encrypted UUID, XUID, IP and ClientID; EventsListener
     * fills it on a player's first login and saves the whole map back.
     */
    public static HashMap<String, HashMap<String, Object>> playerDates = new HashMap<>();
    /**
     * Cache keyed by the full file path, so every method that builds the same path shares one
     * Config object.
     */
    private static final HashMap<String, Config> cacheConfigs = new HashMap<>();

    /**
     * 加载配置文件
     */
    public static boolean initLoad()
    {
        // setConfig always overwrites, so this hint text is restored on every load even if someone
        // edits it in the file.
        setConfig("Config", "提示", "Token 仅在第一次使用插件时生成,请勿随意修改数值\n" +
                "这是玩家信息数据的密钥,如果发生变动则所有数据都会失效\n" +
                "您应该妥善保管您的 Token ,请勿泄露给其他人\n" +
                "同时这也是每个服务器的唯一标识码,每次上传云黑都会验证其权限\n" +
                "(申请权限请在QQ群 123456789 私聊群主获取,详情请见群公告的申请规则)\n");
        numberOfReconnections = getConfig("Config", "重连次数", 5);
        debugMode = getConfig("Config", "调试模式", false);
        PT = getConfig("Config", "消息前缀", "§b联合云黑 §a>>> §7");
        cmd = getConfig("Config", "指令", "cloudban");
        // A fresh random token is generated on every load, but getConfig stores it only when the
        // key is absent, so an existing token is kept.
        token = getConfig("Config", "Token", Utils.genRandom32Token());
        macCode = getConfig("Config", "MAC地址", "");
        mangentMsgChatPT = getConfig("Config", "管理聊天频道发言前缀", "@!");
        kickOnUpDate = getConfig("Config", "云黑未通过时上传玩家消息", false);
        formBannedUITips = getConfig("Config", "封禁UI提示", "协管 {p} 你好! 你的协管等级为 {lv}\n请认真对待和处理封禁行为,保留玩家违规证据\n你的操作将会被记录日志\n");
        formBannedUIReason = getConfig("Config", "封禁UI理由", new ArrayList<>(List.of("§a使用第三方作弊软件","§a言语违规","§a破坏服务器经济","§a恶意引战","§a恶意刷屏","§a恶意引流","§a违规广告","§a偷家破坏")));
        ignCheckPlayers = getConfig("Config", "忽略检查玩家", new ArrayList<>());

        // The default group table is a copy of the current field (empty on first load) plus level
        // "0" with an empty map and level "1" with a name and an empty command list; it is used
        // only if the key is missing.
        HashMap<String, HashMap<String, Object>> acm = new HashMap<>(coMangentLevels);
        HashMap<String, Object> cm = new HashMap<>();
        cm.put("名称","实习管理员");
        cm.put("权限指令",new ArrayList<String>());
        acm.put("0",new HashMap<>());
        acm.put("1",cm);
        coMangentLevels = getConfig("Config", "协管组", acm);
        bannedNote = getConfig("Config","封禁备注","申诉请加入群聊: xxx");
        cloudAddress = getConfig("Config", "云黑地址", "https://cloudlist.example");

        coMangentPlayers = getConfig("Playerdatas", "协管玩家", new HashMap<>());
        playerDates = getConfig("Playerdatas", "玩家数据", new HashMap<>());
        // Always returns true; failures inside getConfig are not caught here.
        return true;
    }

    /**
     * 获取管理操作日志
     * @return 日志
     */
    public static List<String> getMangentOperatorsLog()
    {
        // Each day gets its own file under MangentOpLog, named with the yy-MM-dd pattern.
        SimpleDateFormat day = new SimpleDateFormat("yy-MM-dd");
        return getConfig("/MangentOpLog/"+day.format(new Date()), "协管操作", new ArrayList<>());
    }

    /**
     * 添加管理日志
     * @param log 字符串日志
     */
    public static void addMangentOperatorsLog(String log)
    {
        SimpleDateFormat day = new SimpleDateFormat("yy-MM-dd");
        List<String> list = getMangentOperatorsLog();
        // Appends to the end of today's list, and the whole list is written back.
        list.add(log);
        setConfig("/MangentOpLog/" + day.format(new Date()), "协管操作", list);
    }

    /**
     * 获取本地封禁玩家
     * @return 本地封禁玩家名单
     */
    public static HashMap<String, HashMap<String, String>> getBannedPlayers()
    {
        return getConfig("BannedPlayers", "封禁玩家", new HashMap<>());
    }

    /**
     * 获取本地封禁玩家信息
     * @param playerUUID 玩家uuid
     * @param typeString 原因/工单/到期时间/协管
     * @return 返回指定信息
     */
    public static String getBannedInfoByPlayer(String playerUUID, String typeString)
    {
        // The key must be the encrypted UUID, as stored by addBannedPlayers; a missing player or
        // field yields "", which EventsListener treats as not banned.
        HashMap<String, String> info = getBannedPlayers().getOrDefault(Utils.encrypt(playerUUID), new HashMap<>());
        return info.getOrDefault(typeString, "");
    }

    /**
     * 添加封禁玩家
     * @param playerUUID 玩家uuid
     * @param info 封禁信息 原因/工单/到期时间/协管
     */
    public static void addBannedPlayers(String playerUUID, HashMap<String, String> info)
    {
        HashMap<String, HashMap<String, String>> all = getBannedPlayers();
        // Replaces any earlier entry for the same player instead of merging fields.
        all.put(Utils.encrypt(playerUUID), info);
        setConfig("BannedPlayers", "封禁玩家", all);
    }

    /**
     * 删除封禁玩家
     * @param playerUUID 玩家uuid
     */
    public static void delBannedPlayers(String playerUUID)
    {
        HashMap<String, HashMap<String, String>> all = getBannedPlayers();
        all.remove(Utils.encrypt(playerUUID));
        setConfig("BannedPlayers", "封禁玩家", all);
    }

    /**
     * 获取本地举报玩家
     */
    public static HashMap<String, HashMap<String, String>> getReportPlayers()
    {
        return getConfig("Reports", "举报列表", new HashMap<>());
    }

    /**
     * 获取本地举报玩家信息
     * @param playerUUID 玩家uuid
     * @param typeString 原因/工单/到期时间/协管
     * @return 返回指定信息
     */
    public static String getReportInfoByPlayer(String playerUUID, String typeString)
    {
        HashMap<String, String> info = getReportPlayers().getOrDefault(Utils.encrypt(playerUUID), new HashMap<>());
        return info.getOrDefault(typeString, "");
    }

    /**
     * 添加举报玩家
     * @param playerUUID 玩家uuid
     * @param info 信息
     */
    public static void addReportPlayers(String playerUUID, HashMap<String, String> info)
    {
        HashMap<String, HashMap<String, String>> all = getReportPlayers();
        all.put(Utils.encrypt(playerUUID), info);
        setConfig("Reports", "举报列表", all);
    }

    /**
     * 删除举报玩家
     * @param playerUUID 玩家uuid
     */
    public static void delReportPlayers(String playerUUID)
    {
        HashMap<String, HashMap<String, String>> all = getReportPlayers();
        all.remove(Utils.encrypt(playerUUID));
        setConfig("Reports", "举报列表", all);
    }

    /**
     * 获取本地玩家封禁记录
     * @return 玩家封禁记录
     */
    public static HashMap<String, List<String>> getPlayerBannedHistory()
    {
        return getConfig("PlayerBannedHistory", "玩家封禁记录", new HashMap<>());
    }

    /**
     * 获取本地玩家封禁记录
     * @param playerUUID 玩家uuid
     * @return 指定玩家封禁记录详情
     */
    public static List<String> getPlayerBannedHistory(String playerUUID)
    {
        HashMap<String, List<String>> all = getPlayerBannedHistory();
        // The empty default list is not stored, so adding to it here changes nothing on disk.
        return all.getOrDefault(Utils.encrypt(playerUUID), new ArrayList<>());
    }

    /**
     * 添加本地玩家封禁记录
     * @param playerUUID 玩家uuid
     * @param log 记录
     */
    public static void addPlayerBannedHistory(String playerUUID, String log)
    {
        HashMap<String, List<String>> all = getPlayerBannedHistory();

        List<String> list = all.getOrDefault(Utils.encrypt(playerUUID), new ArrayList<>());
        // Inserting at index 0 keeps the newest record first.
        list.add(0, log);
        // The put is needed because a player's first record starts from a new list that is not yet
        // in the map.
        all.put(Utils.encrypt(playerUUID), list);
        setConfig("PlayerBannedHistory", "玩家封禁记录", all);
    }

    /**
     * 获取协管等级
     * @param p 玩家
     * @return 等级编号
     */
    public static int getPlayerMangentLevel(Player p)
    {
        // Looked up by player name, not UUID; callers treat any value above 0 as a co-manager.
        return coMangentPlayers.getOrDefault(p.getName(), 0);
    }

    /**
     * 设置协管等级
     * @param p 玩家
     * @param level 等级
     */
    public static void setPlayerMangentLevel(Player p, int level)
    {
        coMangentPlayers.put(p.getName(), level);
        // Persists the entire in-memory map, not just this player's entry.
        setConfig("Playerdatas", "协管玩家", coMangentPlayers);
    }

    /**
     * 获取配置文件
     * @param Path 路径(结尾不要 .yml)
     * @param Name 名字
     * @param Default 默认值
     * @return 返回值
     */
    public static <T> T getConfig(String Path, String Name, T Default)
    {
        // Path gets ".yml" appended; for example "Reports" becomes the Reports.yml file in the
        // data folder.
        String path = Main.getConfigPath() + "/" + Path + ".yml";
        Config config = cacheConfigs.getOrDefault(path, new Config(path, Config.YAML));
        if(!cacheConfigs.containsKey(path))
        {
            cacheConfigs.put(path, config);
        }
        // The default is stored only when the key is absent, but the file is saved and reloaded on
        // every call, so each read also writes to and rereads from disk.
        if(!config.exists(Name)) config.set(Name, Default);
        config.save();
        config.reload();
        // The cast is unchecked: if the stored value's type differs from the caller's T, a
        // ClassCastException appears where the caller uses the result.
        return (T) config.get(Name, Default);
    }

    /**
     * 设置配置文件
     * @param Path 路径
     * @param Name 名字
     * @param Value 值
     */
    public static void setConfig(String Path, String Name, Object Value)
    {
        String path = Main.getConfigPath() + "/" + Path + ".yml";
        Config config = cacheConfigs.getOrDefault(path, new Config(path, Config.YAML));
        if(!cacheConfigs.containsKey(path))
        {
            cacheConfigs.put(path, config);
        }
        // Overwrites any existing value for Name, then saves and reloads so the cached object
        // matches the file.
        config.set(Name, Value);
        config.save();
        config.reload();
    }

    /**
     * 获取指定玩家数据
     * @param p 玩家
     * @param key 数据字段
     * @param Default 默认值
     * @return 指定字段的值
     */
    public static <T> T getPlayerInfo(Player p, String key, T Default)
    {
        // Each player has a separate file under Players, named by their UUID.
        String path = Main.getConfigPath() + "/Players/" + p.getUniqueId() + ".yml";
        Config config = cacheConfigs.getOrDefault(path, new Config(path, Config.YAML));
        if(!cacheConfigs.containsKey(path))
        {
            cacheConfigs.put(path, config);
        }
        // The default is set only in memory without a save; it reaches disk when setPlayerInfo
        // later saves this cached Config.
        if (!config.exists(key)) config.set(key, Default);
        return (T) config.get(key);
    }

    /**
     * 设置指定玩家数据
     * @param p 玩家
     * @param key 数据字段
     * @param value 值
     */
    public static void setPlayerInfo(Player p, String key, Object value)
    {
        String path = Main.getConfigPath() + "/Players/" + p.getUniqueId() + ".yml";
        Config config = cacheConfigs.getOrDefault(path, new Config(path, Config.YAML));
        if(!cacheConfigs.containsKey(path))
        {
            cacheConfigs.put(path, config);
        }
        config.set(key, value);
        config.save();
        config.reload();
    }

    public static String getToken() {
        return token;
    }

    public static String getMacCode() {
        return macCode;
    }

    public static String getFormBannedUITips() {
        return formBannedUITips;
    }

    public static String getBannedNote() {
        return bannedNote;
    }

    public static String getCloudAddress() {
        return cloudAddress;
    }

    public static String getMangentMsgChatPT() {
        return mangentMsgChatPT;
    }

    public static int getNumberOfReconnections() {
        return numberOfReconnections;
    }

    public static boolean isKickOnUpDate() {
        return kickOnUpDate;
    }

    public static List<String> getFormBannedUIReason() {
        return formBannedUIReason;
    }

    public static List<String> getIgnCheckPlayers() {
        return ignCheckPlayers;
    }

    public static HashMap<String, HashMap<String, Object>> getCoMangentLevels() {
        return coMangentLevels;
    }

    public static HashMap<String, Integer> getCoMangentPlayers() {
        return coMangentPlayers;
    }
}
