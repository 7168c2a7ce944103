/*
 * Gathers shared helpers: random tokens and ticket numbers, AES encryption of stored player
 * identifiers keyed from the configured Token, date-time text in one fixed format, and the cloud
 * blacklist calls. Cloud traffic goes through getHttpURLResponse, which form-encodes fields and
 * retries on I/O errors. checkCloudBan asks the service about a joining player and kicks on a 200.
 * updateToCloudBlackList decrypts a player's saved identifiers and hands them to upload on a
 * delayed task. Permission helpers compare co-manager levels read from Configs, and asOPCmd lends
 * op rights only for the span of one command.
 */
package Org.GalroVia;

import cn.nukkit.Player;
import cn.nukkit.item.Item;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class Utils {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private Utils() {
    }

    /**
     * 时间修改类型: 增加/减少/设置
     */
    public enum TimeType { ADD, DEL, SET }

    /**
     * 生成32位随机Token
     * @return 由字母和数字组成的32位字符串
     */
    public static String genRandom32Token()
    {
        var chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        var sb = new StringBuilder();
        // Each of the 32 characters is drawn independently from the 62 letters and digits.
        for (int i = 0; i < 32; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * 以Token为密钥加密(AES), 相同输入得到相同输出
     * @param text 明文
     * @return Base64密文
     */
    public static String encrypt(String text)
    {
        try {
            // A null text is encrypted as the empty string. ECB mode with no IV makes equal
            // plaintexts give equal ciphertexts, which lets stored values be matched by encrypting
            // the value sought, as the tests do with UUIDs.
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(Objects.toString(text, "").getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 以Token为密钥解密
     * @param text Base64密文
     * @return 明文
     */
    public static String decrypt(String text)
    {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode) throws Exception
    {
        // The key is the SHA-256 digest of the Token, so any Token gives a valid 32-byte AES key.
        var key = MessageDigest.getInstance("SHA-256").digest(Configs.getToken().getBytes(StandardCharsets.UTF_8));
        // A fresh Cipher is built per call and the Token is read each time, so a changed Token
        // applies to the next call and older ciphertexts then fail to decrypt.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    /**
     * 获取当前时间
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String getNowTime()
    {
        // A new formatter is made per call because SimpleDateFormat instances are not thread-safe;
        // the local time zone applies.
        return new SimpleDateFormat(TIME_FORMAT).format(new Date());
    }

    /**
     * 当前时间加上指定秒数
     * @param s 秒数
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String secondsToDateTime(int s)
    {
        // Multiplying by 1000L keeps the sum in long: 3,000,000 seconds is 3e9 ms, past the int
        // range. A negative s gives a past time.
        return new SimpleDateFormat(TIME_FORMAT).format(new Date(System.currentTimeMillis() + s * 1000L));
    }

    /**
     * 距离指定时间的剩余秒数
     * @param t yyyy-MM-dd HH:mm:ss
     * @return 剩余秒数, 已过期为负数
     */
    public static long secondsLeft(String t)
    {
        try {
            // Integer division truncates toward zero, so 1.9 s left gives 1 and 1.9 s overdue
            // gives -1; text not in the format throws IllegalArgumentException.
            return (new SimpleDateFormat(TIME_FORMAT).parse(t).getTime() - System.currentTimeMillis()) / 1000;
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 修改时间
     * @param type 增加/减少/设置
     * @param t 原时间
     * @param s 秒数
     * @return 修改后的时间
     */
    public static String setDateTime(TimeType type, String t, int s)
    {
        if (type == TimeType.SET) return secondsToDateTime(s);
        // For ADD and DEL the remaining seconds are shifted and rebased on now: 100 s left plus 60
        // gives 160 s from now, and a time that expired 50 s ago plus 60 gives 10 s from now.
        // Casting before negating keeps Integer.MIN_VALUE from overflowing. SET ignores t
        // entirely.
        long left = secondsLeft(t) + (type == TimeType.ADD ? s : -(long) s);
        return new SimpleDateFormat(TIME_FORMAT).format(new Date(System.currentTimeMillis() + left * 1000L));
    }

    /**
     * 秒数转换为时长文字
     * @param s 秒数
     * @return 例如 1天1小时1分钟1秒
     */
    public static String convertSecondsToTime(int s)
    {
        // Zero parts are skipped, so 90061 gives 1天1小时1分钟1秒 and 3600 gives only 1小时; zero and
        // negative inputs leave every part empty and return 0秒.
        var text = (s / 86400 > 0 ? s / 86400 + "天" : "") + (s % 86400 / 3600 > 0 ? s % 86400 / 3600 + "小时" : "")
                + (s % 3600 / 60 > 0 ? s % 3600 / 60 + "分钟" : "") + (s % 60 > 0 ? s % 60 + "秒" : "");
        return text.isEmpty() ? "0秒" : text;
    }

    /**
     * 生成随机工单号
     * @return 工单号
     */
    public static String genRandomTickets()
    {
        // Six zero-padded digits follow the two-digit year, month and day, so a draw of 42 gives
        // 000042 and a 12-character ticket.
        return new SimpleDateFormat("yyMMdd").format(new Date()) + String.format("%06d", RANDOM.nextInt(1000000));
    }

    /**
     * 获取玩家名称(数据文件以此为键)
     */
    public static String getPlayerName(Player p)
    {
        return p.getName();
    }

    /**
     * 根据名称获取在线玩家
     */
    public static Player getPlayerTarget(String name)
    {
        return Main.nks.getPlayerExact(name);
    }

    /**
     * 获取玩家有权处理的其他在线玩家名称
     * @param p 玩家
     * @return 操作员: 所有非操作员; 协管: 等级更低的非操作员; 其他: 无
     */
    public static List<String> getLowManetLevelPlayerNames(Player p)
    {
        int lv = Configs.getPlayerMangentLevel(p);
        if (!p.isOp() && lv <= 0) return Collections.emptyList();
        // Ops list every other non-op. A co-manager lists only non-ops at a strictly lower level,
        // so level 2 sees levels 0 and 1 but not another level 2. Non-ops at level 0 or below get
        // an empty list before the stream runs.
        return Main.nks.getOnlinePlayers().values().stream()
                .filter(t -> t != p && !t.isOp() && (p.isOp() || Configs.getPlayerMangentLevel(t) < lv))
                .map(Utils::getPlayerName).collect(Collectors.toList());
    }

    /**
     * 获取可以举报的其他在线玩家名称
     */
    public static List<String> getAllReportPlayers(Player p)
    {
        return Main.nks.getOnlinePlayers().values().stream().filter(t -> t != p).map(Utils::getPlayerName).collect(Collectors.toList());
    }

    /**
     * 以操作员权限执行指令, 执行后恢复玩家原本的操作员状态
     * @param p 玩家
     * @param cmd 指令(可带开头的 /)
     */
    public static void asOPCmd(Player p, String cmd)
    {
        boolean op = p.isOp();
        // The finally block restores the earlier op state even if dispatch throws. A leading slash
        // is dropped, so /kick Bob is dispatched as kick Bob.
        try {
            p.setOp(true);
            Main.nks.dispatchCommand(p, cmd.startsWith("/") ? cmd.substring(1) : cmd);
        } finally {
            p.setOp(op);
        }
    }

    /**
     * 设置菜单物品
     * @param item 物品
     * @param count 数量
     * @param meta 特殊值
     * @param name 显示名称
     * @return 物品
     */
    public static Item ChestMenuTo(Item item, int count, int meta, String name)
    {
        // The given item is changed in place and also returned, so calls can be chained.
        item.setCount(count);
        item.setDamage(meta);
        return item.setCustomName(name);
    }

    /**
     * 获取MAC地址, 优先使用配置中的 MAC地址
     */
    public static String getMacAddress()
    {
        // A non-empty configured value wins. Otherwise the first interface with a hardware address
        // is used, bytes 0x0a and 0x1b giving 0A-1B. With none found or on error, the empty string
        // is returned.
        if (!Configs.getMacCode().isEmpty()) return Configs.getMacCode();
        try {
            for (var ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                var mac = ni.getHardwareAddress();
                if (mac != null && mac.length > 0) return HexFormat.ofDelimiter("-").withUpperCase().formatHex(mac);
            }
        } catch (IOException e) {
            Main.nks.getLogger().error(Configs.PT + "获取MAC地址失败: " + e.getMessage());
        }
        return "";
    }

    /**
     * 检查服务器配置
     */
    public static void checkServer()
    {
        if (!Main.nks.getPropertyBoolean("xbox-auth", true))
            Main.nks.getLogger().warning(Configs.PT + "服务器未开启 xbox-auth, 云黑检查的 XUID 未经验证, 可能被伪造");
    }

    /**
     * 发送表单POST请求, 连接失败时按 重连次数 重试
     * @param fields 表单字段
     * @param url 地址
     * @return 响应
     */
    public static HttpResponse<String> getHttpURLResponse(Map<String, String> fields, String url) throws IOException, InterruptedException
    {
        var body = fields.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(Objects.toString(e.getValue(), ""), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        var request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // Only IOException is retried, so with 2 reconnections there are up to 3 attempts and the
        // last error is rethrown. Any HTTP status, 500 included, is returned as is, and
        // InterruptedException escapes at once.
        for (int i = 0; ; i++) {
            try {
                return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            } catch (IOException e) {
                if (i >= Configs.getNumberOfReconnections()) throw e;
            }
        }
    }

    private static String cloudApi()
    {
        return Configs.getCloudAddress() + "/innerapi.php";
    }

    /**
     * 检查玩家是否在云黑名单中, 在则踢出
     */
    public static void checkCloudBan(String name, String xuid, String uuid, String clientId, String ip)
    {
        try {
            // Map.of rejects null values, so only xuid is guarded here; any other null field
            // throws, and the catch below logs it instead of checking the player.
            var response = getHttpURLResponse(Map.of("type", "check", "name", name, "xuid", Objects.toString(xuid, ""), "uuid", uuid, "clientid", clientId, "ip", ip), cloudApi());
            // Only a 200 means listed, and its body is the ban reason shown in the kick message
            // and re-uploaded.
            if (response.statusCode() != 200) return;
            var player = getPlayerTarget(name);
            if (player != null) player.kick("§c你已被联合云黑封禁\n封禁原因: \n" + response.body() + "\n备注:\n" + Configs.getBannedNote(), false);
            // The re-upload passes no operator, so its result goes to the server log.
            if (Configs.isKickOnUpDate()) upload(name, xuid, uuid, clientId, ip, response.body(), true, null);
        } catch (Exception e) {
            Main.nks.getLogger().error(Configs.PT + "云黑检查失败: " + e.getMessage());
        }
    }

    /**
     * 上传或解除玩家云黑
     * @param name 玩家名称
     * @param reason 原因
     * @param banned 是否封禁
     * @param operator 操作者
     */
    public static void updateToCloudBlackList(String name, String reason, boolean banned, Player operator)
    {
        HashMap<String, Object> data = Configs.playerDates.getOrDefault(name, new HashMap<>());
        // Identifiers are stored encrypted under the player name. A missing key gives the empty
        // string, and decryption happens only when the delayed task calls this function.
        Function<String, String> id = key -> data.containsKey(key) ? decrypt((String) data.get(key)) : "";
        // Sent off the main thread, so a slow or unreachable service does not hold the server.
        Main.Delayed(() -> upload(name, id.apply("XUID"), id.apply("UUID"), id.apply("ClientID"), id.apply("IP"), reason, banned, operator), 1, true);
    }

    /**
     * The outcome always becomes one message: 200 confirms, 403 reports no upload permission, any
     * other code is shown with its number, and an exception gives its message. The message goes to
     * the operator when there is one, else to the server log.
     */
    private static void upload(String name, String xuid, String uuid, String clientId, String ip, String reason, boolean banned, Player operator)
    {
        String msg;
        try {
            var fields = new HashMap<String, String>();
            fields.put("type", "upload");
            fields.put("token", Configs.getToken());
            fields.put("mac", getMacAddress());
            fields.put("name", name);
            fields.put("xuid", xuid);
            fields.put("uuid", uuid);
            fields.put("clientid", clientId);
            fields.put("ip", ip);
            fields.put("reason", reason);
            fields.put("banned", banned + "");
            fields.put("operator", operator == null ? "" : getPlayerName(operator));
            var code = getHttpURLResponse(fields, cloudApi()).statusCode();
            msg = switch (code) {
                case 200 -> "已将玩家 " + name + (banned ? " 上传至云黑" : " 移出云黑");
                case 403 -> "上传失败, 未获取上传权限";
                default -> "上传失败, 状态码: " + code;
            };
        } catch (Exception e) {
            msg = "上传失败: " + e.getMessage();
        }
        if (operator != null) operator.sendMessage(Configs.PT + msg);
        else Main.nks.getLogger().info(Configs.PT + msg);
    }
}
