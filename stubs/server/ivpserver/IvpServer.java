/*
 * 替身：代替应用自己的 HTTP 后台（ProtocolUtils.BASE_URL 的 open.do 接口、服务器下发的 uploadUrl 上传地址、
 * 头像/照片/横幅占位图、礼物 PNG/SWF、活动页、新版本安装包、支付宝通知地址）。
 * Stands in for the app's own HTTP backend. Small working replacement: JDK HttpServer on 127.0.0.1, state in memory,
 * seeded from seed.json beside this file. Runs in-process in tests and in the start class.
 *
 * start() returns the API URL and puts it in System property "ivp.api" (read by ProtocolUtils.BASE_URL).
 * Settings (system properties, read per request): ivp.server.version (default 3.0.0), ivp.server.forced (1/true),
 * ivp.server.maintenance (a text: every ACID answers 520 with it), ivp.server.seed (path of the seed file),
 * ivp.server.today (yyyy-MM-dd: the sign-in calendar's today, 1045-1047).
 */
package ivpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welvidor.natives.ivp.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class IvpServer
{
	private static final String TAG = "IvpServer";
	private static final long DAY = 24L * 3600 * 1000;
	private static final int[] COLORS = { 0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0xF06292, 0x9575CD, 0xA1887F, 0x4FC3F7 };

	private static HttpServer http;
	private static String root;
	private static KeyPair payKey;

	// 内存中的状态（reset 时由种子数据重建）
	private static JSONObject seed, settings;
	private static Map<Integer, User> users;
	private static Map<String, Integer> sessions;		// sessionId -> uid
	private static Map<Integer, String> current;		// uid -> 最新的 sessionId
	private static List<Photo> photos;
	private static List<Txn> txns;
	private static List<Msg> msgs;
	private static Map<String, Order> orders;
	private static List<String> feedback;
	private static Map<String, byte[]> files;
	private static Map<String, String> fileTypes;
	private static Map<String, Long> lastPoll;
	private static Set<String> told;
	private static int nextUid, nextPhoto, nextFile, nextOrder;
	private static String lastOrder;

	static class User
	{
		int uid, gender, location, vip;
		String email, password, nick, avatar, openId = "", zoneBg = "";
		long balance, spentBase, scoreBase, vipUntil, lastWall;
		boolean avatarSet;
		Host host;
		Set<Integer> following = new LinkedHashSet<Integer>();
		Set<String> signed = new LinkedHashSet<String>();		// yyyy-MM-dd
		Set<String> awards = new HashSet<String>();			// yyyy-MM#rank
		Set<Integer> missions = new HashSet<Integer>();
		Map<String, Integer> bag = new HashMap<String, Integer>();
		List<String> visited = new ArrayList<String>();		// 看过的房间，最近的在前
	}

	static class Host
	{
		String title, notice, intro;
		int pubId, massId, songPrice, guests;
		boolean live;
		long liveSince;
		List<Integer> songs = new ArrayList<Integer>();
		Set<Integer> present = new LinkedHashSet<Integer>();
	}

	static class Photo
	{
		int id, uid, playTime;
		String descb, img, record = "";
		long time;
		Set<Integer> loves = new LinkedHashSet<Integer>();
		Map<Integer, Integer> roses = new LinkedHashMap<Integer, Integer>();
		List<Object[]> comments = new ArrayList<Object[]>();	// {uid, text}
	}

	static class Txn
	{
		long time, amount;
		int from, to, item, count;
		String kind;		// gift, rose, song, vip
	}

	static class Msg
	{
		int to, type, photoId, from, count = 1;		// count：送花的朵数
		boolean read;
	}

	static class Order
	{
		String id;
		int uid;
		BigDecimal fee;
		boolean paid;
	}

	static class Fail extends RuntimeException
	{
		final int code;

		Fail(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	/** 启动（每个类加载器一次），返回 API 地址并写入系统属性 ivp.api */
	public static synchronized String start()
	{
		if (http == null)
		{
			try
			{
				reset();
				http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
				http.createContext("/", IvpServer::serve);
				http.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "ivp-server");
					t.setDaemon(true);
					return t;
				}));
				http.start();
			}
			catch (IOException e)
			{
				throw new IllegalStateException(e);
			}
			root = "http://127.0.0.1:" + http.getAddress().getPort();
		}
		String api = root + "/app/open/open.do?";
		System.setProperty("ivp.api", api);
		return api;
	}

	/** 服务器根地址，如 http://127.0.0.1:port */
	public static String root()
	{
		return root;
	}

	/** 丢弃全部状态，重新载入种子数据 */
	public static synchronized void reset()
	{
		try
		{
			String path = System.getProperty("ivp.server.seed", System.getProperty("user.dir") + "/stubs/server/ivpserver/seed.json");
			seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			settings = seed.getJSONObject("settings");
			users = new LinkedHashMap<Integer, User>();
			sessions = new HashMap<String, Integer>();
			current = new HashMap<Integer, String>();
			photos = new ArrayList<Photo>();
			txns = new ArrayList<Txn>();
			msgs = new ArrayList<Msg>();
			orders = new LinkedHashMap<String, Order>();
			feedback = new ArrayList<String>();
			files = new HashMap<String, byte[]>();
			fileTypes = new HashMap<String, String>();
			lastPoll = new HashMap<String, Long>();
			told = new HashSet<String>();
			nextUid = 30001;
			nextPhoto = 1;
			lastOrder = null;
			long now = System.currentTimeMillis();
			JSONArray list = seed.getJSONArray("users");
			for (int i = 0; i < list.length(); i++)
			{
				JSONObject s = list.getJSONObject(i);
				User u = new User();
				u.uid = s.getInt("uid");
				u.email = s.getString("email");
				u.password = s.optString("password", "123456");
				u.nick = s.getString("nickname");
				u.gender = s.optInt("gender", 1);
				u.location = s.optInt("location", 0);
				u.balance = s.optLong("balance", 0);
				u.spentBase = s.optLong("spentBase", 0);
				u.scoreBase = s.optLong("scoreBase", 0);
				u.vip = s.optInt("vip", 0);
				u.vipUntil = now + s.optInt("vipDays", 0) * DAY;
				u.avatar = "/img/avatar-" + u.uid + ".png";
				JSONObject h = s.optJSONObject("host");
				if (h != null)
				{
					u.host = new Host();
					u.host.title = h.getString("title");
					u.host.notice = h.getString("notice");
					u.host.intro = h.getString("intro");
					u.host.pubId = h.getInt("pubId");
					u.host.massId = h.optInt("massId", 0);
					u.host.songPrice = h.getInt("songPrice");
					u.host.guests = h.optInt("guests", 0);
					u.host.live = h.getBoolean("live");
					u.host.liveSince = now;
					JSONArray songs = h.has("songs") ? h.getJSONArray("songs") : null;
					JSONArray all = seed.getJSONArray("songs");
					for (int j = 0; j < (songs != null ? songs.length() : all.length()); j++)
					{
						u.host.songs.add(songs != null ? songs.getInt(j) : all.getJSONObject(j).getInt("songId"));
					}
				}
				users.put(u.uid, u);
			}
			for (User u : users.values())
			{
				JSONArray audience = u.host == null ? null : findSeedUser(u.uid).getJSONObject("host").optJSONArray("audience");
				for (int j = 0; audience != null && j < audience.length(); j++)
				{
					enterRoom(audience.getInt(j), roomId(u));
				}
			}
			list = seed.getJSONArray("follows");
			for (int i = 0; i < list.length(); i++)
			{
				users.get(list.getJSONArray(i).getInt(0)).following.add(list.getJSONArray(i).getInt(1));
			}
			list = seed.getJSONArray("giftLog");
			for (int i = 0; i < list.length(); i++)
			{
				JSONObject g = list.getJSONObject(i);
				Txn t = txn(g.getInt("from"), g.getInt("to"), "gift", g.getInt("gift"), g.getInt("count"),
						gift(g.getInt("gift")).getLong("price") * g.getInt("count"));
				t.time = now - g.getInt("daysAgo") * DAY - 60000;
			}
			list = seed.getJSONArray("photos");
			for (int i = 0; i < list.length(); i++)
			{
				JSONObject s = list.getJSONObject(i);
				Photo p = newPhoto(users.get(s.getInt("uid")), null, s.getString("descb"));
				p.time = now - s.getInt("daysAgo") * DAY - 60000;
				for (int j = 0; j < s.getJSONArray("loves").length(); j++)
				{
					p.loves.add(s.getJSONArray("loves").getInt(j));
				}
				for (int j = 0; j < s.getJSONArray("comments").length(); j++)
				{
					JSONArray c = s.getJSONArray("comments").getJSONArray(j);
					p.comments.add(new Object[] { c.getInt(0), c.getString(1) });
				}
			}
			photos.sort((x, y) -> Long.compare(y.time, x.time));
		}
		catch (IOException | JSONException e)
		{
			throw new IllegalStateException("seed data: " + e, e);
		}
	}

	// ---- 测试钩子 ----

	/** 主播开播/下播 */
	public static synchronized void setLive(int hostId, boolean live)
	{
		Host h = users.get(hostId).host;
		if (live && !h.live)
		{
			h.liveSince = System.currentTimeMillis();
		}
		h.live = live;
	}

	/** 用户进入房间（聊天服务器告诉后台的事） */
	public static synchronized void enterRoom(int uid, String roomId)
	{
		User h = hostOfRoom(roomId);
		User u = users.get(uid);
		if (h != null && u != null && uid != h.uid)
		{
			h.host.present.add(uid);
			u.visited.remove(roomId);
			u.visited.add(0, roomId);
		}
	}

	public static synchronized long balance(int uid)
	{
		return users.get(uid).balance;
	}

	/** 照片现在的喜欢人数 */
	public static synchronized int loves(int photoId)
	{
		return photo(photoId).loves.size();
	}

	public static synchronized void setBalance(int uid, long amount)
	{
		users.get(uid).balance = amount;
	}

	/** 后台上架一件新礼物：加入礼物列表，列表版本加一 */
	public static synchronized void addGift(int giftSn, String name, long price) throws JSONException
	{
		seed.getJSONArray("gifts").put(o("giftSn", giftSn, "giftName", name, "price", price, "lotteryType", 0, "displayType", 1));
		settings.put("giftVersion", String.valueOf(Integer.parseInt(settings.getString("giftVersion")) + 1));
	}

	/** 改一项设置（如 memberPageSize），到 reset 为止 */
	public static synchronized void setting(String key, int value) throws JSONException
	{
		settings.put(key, value);
	}

	/** 最近一张充值订单（支付宝 1030 或充值卡 1029）的订单号 */
	public static synchronized String lastOrderId()
	{
		return lastOrder;
	}

	/** 订单付款到账（支付通知）；订单不存在或已付时返回 false */
	public static synchronized boolean payOrder(String orderId)
	{
		Order o = orders.get(orderId);
		if (o == null || o.paid)
		{
			return false;
		}
		o.paid = true;
		long gold = o.fee.multiply(BigDecimal.valueOf(settings.optLong("amountRatio"))).longValue();
		long bonus = gold * settings.optLong("amountAdditional") / 100;
		long limit = settings.optLong("amountAdditionalLimit");
		users.get(o.uid).balance += gold + (limit > 0 ? Math.min(bonus, limit) : bonus);
		return true;
	}

	/** 收到的意见反馈，每条 "uid: 内容" */
	public static synchronized List<String> feedback()
	{
		return new ArrayList<String>(feedback);
	}

	/** 用户当前资料（1020 的 data 形状，另加 email、password、location、following） */
	public static synchronized JSONObject user(int uid)
	{
		try
		{
			User u = users.get(uid);
			JSONObject o = myProfile(u);
			o.put("email", u.email).put("password", u.password).put("location", u.location)
					.put("following", new JSONArray(u.following)).put("zoneBg", url(u.zoneBg));
			return o;
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// ---- HTTP ----

	private static void serve(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] out = new byte[0];
		String type = "application/json; charset=utf-8";
		int status = 200;
		try
		{
			synchronized (IvpServer.class)
			{
				if (path.endsWith("/open.do"))
				{
					out = api(q, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				}
				else if (path.equals("/upload"))
				{
					out = upload(q, ex.getRequestHeaders().getFirst("Content-Type"), body).getBytes(StandardCharsets.UTF_8);
				}
				else if (path.equals("/alipay/notify"))
				{
					Map<String, String> f = query(new String(body, StandardCharsets.UTF_8));
					boolean paid = "TRADE_SUCCESS".equals(f.get("trade_status")) && payOrder(f.get("out_trade_no"));
					out = (paid ? "success" : "fail").getBytes(StandardCharsets.UTF_8);
					type = "text/plain";
				}
				else if (path.startsWith("/img/") || path.startsWith("/gift/png/"))
				{
					String key = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
					out = png(path.startsWith("/gift/") ? "gift-" + key : key);
					type = "image/png";
				}
				else if (path.startsWith("/gift/swf/"))
				{
					// 最小的合法 SWF：文件头、空 RECT、24 帧/秒、1 帧、ShowFrame、End
					out = new byte[] { 'F', 'W', 'S', 10, 17, 0, 0, 0, 0, 0, 24, 1, 0, 0x40, 0, 0, 0 };
					type = "application/x-shockwave-flash";
				}
				else if (path.startsWith("/event/"))
				{
					JSONObject b = seed.getJSONArray("banners").getJSONObject(Integer.parseInt(path.replaceAll("\\D", "")));
					out = ("<html><head><meta charset=\"utf-8\"><title>" + b.getString("title") + "</title></head><body><h2>"
							+ b.getString("title") + "</h2><p>" + b.optString("text") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
					type = "text/html; charset=utf-8";
				}
				else if (path.startsWith("/download/"))
				{
					out = ("ivp " + System.getProperty("ivp.server.version", "3.0.0")).getBytes(StandardCharsets.UTF_8);
					type = "application/vnd.android.package-archive";
				}
				else if (files.containsKey(path))
				{
					out = files.get(path);
					type = fileTypes.get(path);
				}
				else
				{
					status = 404;
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, path + ": " + e);
			status = 500;
			out = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0)
		{
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
		{
			for (String kv : raw.split("&"))
			{
				int i = kv.indexOf('=');
				if (i > 0)
				{
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static String api(Map<String, String> q, String body)
	{
		JSONObject r;
		String acid = q.get("ACID");
		try
		{
			JSONObject req = new JSONObject(body);
			String down = System.getProperty("ivp.server.maintenance", "");
			if (down.length() > 0)
			{
				throw new Fail(520, down);
			}
			JSONObject data = req.optJSONObject("data");
			r = call(Integer.parseInt(acid), data != null ? data : new JSONObject(), q.getOrDefault("sessionId", ""), req.optString("requeststamp"));
		}
		catch (Fail f)
		{
			r = reply(f.code, f.getMessage());
		}
		catch (JSONException | NumberFormatException | ParseException e)
		{
			r = reply(701, "参数错误");
		}
		catch (RuntimeException e)
		{
			Log.e(TAG, "ACID " + acid + ": " + e);
			r = reply(501, "服务器繁忙，请稍后再试");
		}
		Log.d(TAG, "ACID " + acid + " " + body + " -> " + r);
		return r.toString();
	}

	// ---- 接口 ----

	private static JSONObject call(int acid, JSONObject d, String sid, String stamp) throws JSONException, ParseException
	{
		long now = System.currentTimeMillis();
		User u;
		JSONObject r;
		JSONArray a = new JSONArray();
		switch (acid)
		{
		case 1001: {		// 注册
			String email = d.getString("email").trim(), nick = d.getString("nickname").trim(), pwd = d.getString("password");
			if (email.isEmpty() || nick.isEmpty() || pwd.isEmpty())
			{
				throw new Fail(701, "参数错误");
			}
			if (byEmail(email) != null)
			{
				throw new Fail(10011, "该邮箱已被注册");
			}
			if (byNick(nick) != null)
			{
				throw new Fail(10013, "该昵称已被使用");
			}
			u = newUser(nick);
			u.email = email;
			u.password = pwd;
			return login(u);
		}
		case 1002: {		// 邮箱登录
			u = byEmail(d.getString("email").trim());
			if (u == null)
			{
				throw new Fail(10021, "该账号不存在");
			}
			if (!u.password.equals(d.getString("password")))
			{
				throw new Fail(10022, "密码不正确");
			}
			return login(u);
		}
		case 1040: {		// 第三方登录：openId 对应的账号，没有则新建
			String openId = d.getString("openId"), key = d.getString("type") + ":" + openId;
			if (openId.isEmpty())
			{
				throw new Fail(701, "参数错误");
			}
			u = null;
			for (User x : users.values())
			{
				u = key.equals(x.openId) ? x : u;
			}
			if (u == null)
			{
				String nick = d.getString("nickname").trim();
				u = newUser(nick.isEmpty() || byNick(nick) != null ? "用户" + nextUid : nick);
				u.openId = key;
			}
			return login(u);
		}
		case 1005: {		// 他人资料
			User me = users.get(d.getInt("uId"));
			u = need(d.getInt("zUserId"));
			long spent = spent(u), score = score(u);
			JSONObject mass = u.host != null ? society(u.host.massId) : null;
			return ok(o("userNickname", u.nick, "userAvatarUrl", url(u.avatar), "isAuthenticated", u.host != null ? 1 : 0,
					"zUserId", u.uid, "richLevel", richLevel(spent), "userLocation", u.location,
					"isFollowingUser", me != null && me.following.contains(u.uid) ? 1 : 0, "followingNum", u.following.size(),
					"followedNum", fans(u).size(), "vip", vip(u), "levelamount", spent, "nextlevelamount", richNext(richLevel(spent)),
					"levelscore", score, "nextlevelscore", hostNext(hostLevel(score)),
					"pnotice", u.host != null ? u.host.notice : "", "authenticationReason", u.host != null ? u.host.intro : "",
					"massName", mass != null ? mass.getString("massName") : "", "imageUrl", mass != null ? img("mass-" + mass.getInt("massId")) : "",
					"isLive", u.host != null && u.host.live ? 1 : 0, "massId", mass != null ? mass.getInt("massId") : 0,
					"description", mass != null ? mass.getString("description") : "", "level", hostLevel(score)));
		}
		case 1006: {		// 送礼
			u = auth(sid, d.getInt("uid"));
			JSONObject g = gift(d.getInt("giftId"));
			int to = d.getInt("receiveUid"), num = d.getInt("giftNum");
			if (g == null || num <= 0)
			{
				throw new Fail(701, "参数错误");
			}
			if (to == u.uid)
			{
				throw new Fail(10064, "礼物不能送给自己");
			}
			need(to);
			long cost = g.getLong("price") * num;
			if (u.balance < cost)
			{
				throw new Fail(10062, "余额不足，请先充值");
			}
			u.balance -= cost;
			txn(u.uid, to, "gift", g.getInt("giftSn"), num, cost);
			enterRoom(u.uid, d.getString("roomId"));
			r = reply(200, "送礼成功");
			return r.put("amount", u.balance);
		}
		case 1007: {		// 房间成员，begin 为页号
			User h = hostOfRoom(d.getString("roomId"));
			if (h == null)
			{
				throw new Fail(404, "房间不存在");
			}
			enterRoom(d.getInt("uid"), d.getString("roomId"));
			List<User> members = new ArrayList<User>();
			members.add(h);
			for (int id : h.host.present)
			{
				members.add(users.get(id));
			}
			int size = settings.getInt("memberPageSize"), begin = d.getInt("begin") * size;
			for (int i = begin; i < Math.min(members.size(), begin + size); i++)
			{
				User m = members.get(i);
				a.put(o("uid", m.uid, "vip", vip(m), "nickName", m.nick, "isAuthentication", m.host != null ? 1 : 0,
						"level", hostLevel(score(m)), "levelName", richLevel(spent(m)), "isMick", m == h && h.host.live ? 1 : 0));
			}
			r = ok(o("infoList", a));
			return r.put("isSignState", members.size() > begin + size ? 1 : 0).put("roomTotal", h.host.guests);
		}
		case 1008: {		// 修改资料：0 昵称，2 性别，3 省份
			u = auth(sid, d.getInt("uid"));
			int type = d.getInt("type");
			if (type == 0)
			{
				String nick = d.getString("info").trim();
				if (nick.isEmpty())
				{
					throw new Fail(701, "参数错误");
				}
				if (byNick(nick) != null && byNick(nick) != u)
				{
					throw new Fail(10013, "该昵称已被使用");
				}
				u.nick = nick;
			}
			else if (type == 2 && (d.getInt("info") == 1 || d.getInt("info") == 2))
			{
				u.gender = d.getInt("info");
			}
			else if (type == 3)
			{
				u.location = d.getInt("info");
			}
			else
			{
				throw new Fail(701, "参数错误");
			}
			return reply(200, "修改成功");
		}
		case 1009: {		// 版本检查
			String ver = System.getProperty("ivp.server.version", "3.0.0"), forced = System.getProperty("ivp.server.forced", "0");
			if (compareVersion(ver, d.getString("oldVersion")) <= 0)
			{
				return reply(200, "当前已是最新版本");
			}
			return reply(200, "success").put("new_version", ver).put("version_message", settings.getString("versionMessage"))
					.put("file_path", root + "/download/ivp-" + ver + ".apk")
					.put("is_update", forced.equals("1") || forced.equals("true") ? 1 : 0);
		}
		case 1010: {		// 开播提醒：0 关注的主播开播；1 活动开始；2 两者
			int uid = d.getInt("uid");
			String type = d.getString("type");
			u = uid > 0 ? auth(sid, uid) : null;
			String key = u != null ? String.valueOf(uid) : "guest";
			long since = lastPoll.containsKey(key) ? lastPoll.get(key) : 0;
			lastPoll.put(key, now);
			if (u != null && !type.equals("1"))
			{
				for (int id : u.following)
				{
					User h = users.get(id);
					if (h.host != null && h.host.live && h.host.liveSince >= since)
					{
						a.put(o("type", 1, "message", h.nick));
					}
				}
			}
			JSONArray banners = seed.getJSONArray("banners");
			for (int i = 0; !type.equals("0") && i < banners.length(); i++)
			{
				if (banners.getJSONObject(i).optBoolean("reminder") && told.add(key + "#" + i))
				{
					a.put(o("type", 0, "message", banners.getJSONObject(i).getString("title")));
				}
			}
			return ok(o("messageList", a));
		}
		case 1017: {		// 粉丝(0)/关注(1)列表
			int uid = d.getInt("uid"), begin = d.getInt("begin"), limit = d.getInt("limit");
			User me = uid > 0 ? auth(sid, uid) : null;
			User t = need(d.getInt("targetUid"));
			List<User> list = d.getInt("type") == 0 ? fans(t) : new ArrayList<User>();
			if (d.getInt("type") != 0)
			{
				for (int id : t.following)
				{
					list.add(0, users.get(id));
				}
			}
			for (int i = begin; i < Math.min(list.size(), begin + limit); i++)
			{
				User x = list.get(i);
				a.put(o("uid", x.uid, "imageUrl", url(x.avatar), "isAuthentication", x.host != null ? 1 : 0,
						"isFollowed", me != null && me.following.contains(x.uid) ? 1 : 0, "level", hostLevel(score(x)),
						"richLevel", richLevel(spent(x)), "vip", vip(x), "nickName", x.nick, "userLocation", x.location));
			}
			return ok(o("fansList", a));
		}
		case 1018: {		// 家族
			JSONObject m = society(d.getInt("massId"));
			if (m == null)
			{
				throw new Fail(404, "家族不存在");
			}
			for (User h : hosts())
			{
				if (h.host.massId == m.getInt("massId"))
				{
					a.put(o("uid", String.valueOf(h.uid), "zNickName", h.nick, "level", hostLevel(score(h)), "pubId", String.valueOf(h.host.pubId),
							"type", "1", "imageUrl", url(h.avatar), "isLive", h.host.live ? "1" : "0", "roomId", roomId(h)));
				}
			}
			return ok(o("massName", m.getString("massName"), "description", m.getString("description"), "imageUrl", img("mass-" + m.getInt("massId")),
					"richRank", m.getInt("richRank"), "imperialRank", m.getInt("imperialRank"), "diamondUserRank", m.getInt("diamondUserRank"),
					"hostList", a));
		}
		case 1020:		// 我的资料
			return ok(myProfile(auth(sid, d.getInt("uid"))));
		case 1022: {		// 观看历史
			u = auth(sid, d.getInt("uid"));
			for (String room : u.visited)
			{
				User h = hostOfRoom(room);
				a.put(o("uid", h.uid, "imgurl", url(h.avatar), "isLive", h.host.live ? 1 : 0, "level", hostLevel(score(h)), "zNickName", h.nick,
						"title", h.host.title, "onLineNum", online(h), "pubId", h.host.pubId, "roomId", roomId(h)));
			}
			return ok(o("historyList", a));
		}
		case 1023: {		// 关注的主播中正在直播的
			u = auth(sid, d.getInt("uid"));
			int hostNum = 0;
			for (int id : u.following)
			{
				User h = users.get(id);
				hostNum += h.host != null ? 1 : 0;
				if (h.host != null && h.host.live)
				{
					a.put(o("imgUrl", url(h.avatar), "isLive", 1, "level", hostLevel(score(h)), "zNickName", h.nick, "title", h.host.title,
							"onLineNum", online(h), "pubId", h.host.pubId, "roomId", roomId(h)));
				}
			}
			return ok(o("followingList", a, "followedHostNum", hostNum));
		}
		case 1025:		// 关注
		case 1026: {		// 取消关注
			u = auth(sid, d.getInt("uid"));
			int t = need(d.getInt("followingUid")).uid;
			if (t == u.uid)
			{
				throw new Fail(10251, "不能关注自己");
			}
			if (acid == 1025 && !u.following.add(t))
			{
				throw new Fail(10252, "已经关注过了");
			}
			if (acid == 1026 && !u.following.remove(t))
			{
				throw new Fail(10261, "还没有关注");
			}
			return reply(200, acid == 1025 ? "关注成功" : "已取消关注");
		}
		case 1029: {		// 充值卡订单：提交后等待卡密验证，付款到账见 payOrder
			u = auth(sid, d.getInt("uid"));
			int money = d.getInt("payMoney");
			d.getInt("cardTypeCombine");
			d.getInt("cardMoney");
			if (d.getString("sn").trim().isEmpty() || d.getString("password").trim().isEmpty() || money <= 0)
			{
				throw new Fail(701, "参数错误");
			}
			Order ord = newOrder(u, new BigDecimal(money));
			return reply(200, "充值卡已提交，请等待处理").put("data", o("orderId", ord.id));
		}
		case 1030: {		// 支付宝订单
			u = auth(sid, d.getInt("uid"));
			String subject = d.getString("subject");
			BigDecimal fee = new BigDecimal(d.getString("totalFee"));
			if (fee.signum() <= 0)
			{
				throw new Fail(701, "参数错误");
			}
			Order ord = newOrder(u, fee);
			String info = "partner=\"" + settings.getString("alipayPartner") + "\"&seller=\"" + settings.getString("alipaySeller")
					+ "\"&out_trade_no=\"" + ord.id + "\"&subject=\"" + subject + "\"&body=\"" + subject + "\"&total_fee=\""
					+ fee.setScale(2, RoundingMode.HALF_UP) + "\"&notify_url=\""
					+ URLEncoder.encode(root + "/alipay/notify", StandardCharsets.UTF_8) + "\"";
			return ok(o("orderInfo", URLEncoder.encode(info, StandardCharsets.UTF_8),
					"sign", URLEncoder.encode(sign(info), StandardCharsets.UTF_8), "signType", "RSA"));
		}
		case 1033:		// 余额与充值比例（顶层字段）
			u = auth(sid, d.getInt("uid"));
			return ok().put("amountRatio", settings.getInt("amountRatio")).put("jdnumber", u.balance)
					.put("amountAdditional", settings.getInt("amountAdditional")).put("amountAdditionalLimit", settings.getInt("amountAdditionalLimit"));
		case 1037: {		// 任务列表
			u = auth(sid, d.getInt("uid"));
			JSONArray list = seed.getJSONArray("missions");
			for (int i = 0; i < list.length(); i++)
			{
				JSONObject m = list.getJSONObject(i);
				a.put(o("id", m.getInt("id"), "missionName", m.getString("missionName"), "rewardCurrency", m.getInt("rewardCurrency"),
						"status", missionStatus(u, m)));
			}
			return ok(o("missionList", a));
		}
		case 1038: {		// 领取任务奖励
			u = auth(sid, d.getInt("uid"));
			JSONObject m = null;
			JSONArray list = seed.getJSONArray("missions");
			for (int i = 0; i < list.length(); i++)
			{
				m = list.getJSONObject(i).getInt("id") == d.getInt("missionId") ? list.getJSONObject(i) : m;
			}
			if (m == null)
			{
				throw new Fail(701, "参数错误");
			}
			if (missionStatus(u, m) == 2)
			{
				throw new Fail(10381, "奖励已经领取过了");
			}
			if (missionStatus(u, m) == 0)
			{
				throw new Fail(10382, "任务还没有完成");
			}
			u.missions.add(m.getInt("id"));
			u.balance += m.getInt("rewardCurrency");
			return ok(o("missionId", m.getInt("id")));
		}
		case 1042: {		// VIP 价格
			JSONArray list = seed.getJSONArray("vipOffers");
			for (int i = 0; i < list.length(); i++)
			{
				JSONObject v = list.getJSONObject(i);
				a.put(o("id", v.getString("id"), "effectiveDays", v.getInt("effectiveDays"), "price", v.getLong("price"), "saves", v.getLong("saves")));
			}
			return ok(o("propsList", a));
		}
		case 1043: {		// 购买 VIP（effectiveDays 以小时计：720 = 一个月）
			u = auth(sid, d.getInt("uid"));
			JSONObject v = null;
			JSONArray list = seed.getJSONArray("vipOffers");
			for (int i = 0; i < list.length(); i++)
			{
				v = list.getJSONObject(i).getString("id").equals(d.getString("propsId")) ? list.getJSONObject(i) : v;
			}
			if (v == null)
			{
				throw new Fail(701, "参数错误");
			}
			if (u.balance < v.getLong("price"))
			{
				throw new Fail(10431, "余额不足，请先充值");
			}
			u.balance -= v.getLong("price");
			txn(u.uid, 0, "vip", 0, 1, v.getLong("price"));
			u.vip = Math.max(vip(u), v.getInt("vip"));
			u.vipUntil = Math.max(now, u.vipUntil) + v.getInt("effectiveDays") * 3600L * 1000;
			return reply(200, "购买成功");
		}
		case 1045: {		// 本月签到
			u = auth(sid, d.getInt("uid"));
			String today = signDay(now), month = today.substring(0, 8);
			for (String day : u.signed)
			{
				if (day.startsWith(month))
				{
					a.put(o("signedDate", day));
				}
			}
			JSONArray awards = new JSONArray(), list = seed.getJSONArray("signAwards");
			for (int i = 0; i < list.length(); i++)
			{
				JSONObject s = new JSONObject(list.getJSONObject(i).toString());
				awards.put(s.put("isFinished", u.awards.contains(month + "#" + s.getInt("rank")) ? 1 : 0));
			}
			return ok(o("date", today, "signedDateList", a, "accumuSignedAwardList", awards));
		}
		case 1046: {		// 签到某一天：今天免费，本月之前的日子补签要花金币
			u = auth(sid, d.getInt("uid"));
			String day = d.getString("targetDate"), today = signDay(now);
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			f.setLenient(false);
			if (!f.format(f.parse(day)).equals(day))
			{
				throw new Fail(701, "参数错误");
			}
			if (!day.startsWith(today.substring(0, 8)))
			{
				throw new Fail(1002, "只能签到本月的日子");
			}
			if (day.compareTo(today) > 0)
			{
				throw new Fail(1002, "还没到这一天，不能签到");
			}
			if (u.signed.contains(day))
			{
				throw new Fail(1001, "这一天已经签到过了");
			}
			String message = "签到成功";
			if (!day.equals(today))
			{
				long cost = settings.getLong("signMakeupCost");
				if (u.balance < cost)
				{
					throw new Fail(1002, "金币不足，补签需要" + cost + "金币");
				}
				u.balance -= cost;
				message = "补签成功，花费" + cost + "金币";
			}
			u.signed.add(day);
			return reply(200, message);
		}
		case 1047: {		// 领取累计签到奖励
			u = auth(sid, d.getInt("uid"));
			String month = signDay(now).substring(0, 8);
			JSONObject s = null;
			JSONArray list = seed.getJSONArray("signAwards");
			for (int i = 0; i < list.length(); i++)
			{
				s = list.getJSONObject(i).getInt("rank") == d.getInt("rank") ? list.getJSONObject(i) : s;
			}
			if (s == null)
			{
				throw new Fail(701, "参数错误");
			}
			if (u.awards.contains(month + "#" + s.getInt("rank")))
			{
				throw new Fail(1001, "该奖励已经领取过了");
			}
			int days = 0;
			for (String day : u.signed)
			{
				days += day.startsWith(month) ? 1 : 0;
			}
			if (days < s.getInt("accumuDay"))
			{
				throw new Fail(1002, "累计签到" + s.getInt("accumuDay") + "天才能领取");
			}
			u.awards.add(month + "#" + s.getInt("rank"));
			if (s.getString("award").equals("0"))
			{
				u.balance += s.getInt("awardCount");
			}
			else
			{
				u.bag.merge(s.getString("award"), s.getInt("awardCount"), Integer::sum);
			}
			return reply(200, "领取成功");
		}
		case 1048: {		// 排行榜：0 明星，1 富豪，2 礼物（本周/上周）
			String type = d.getString("type");
			long day = startOfDay(now), week = startOfWeek(now), month = startOfMonth(now);
			if (type.equals("2"))
			{
				r = ok(o("rankThisWeek", giftBoard(week, Long.MAX_VALUE), "rankLastWeek", giftBoard(week - 7 * DAY, week)));
			}
			else
			{
				boolean star = type.equals("0");
				r = ok(o("rankDayList", board(star, day), "rankWeekList", board(star, week), "rankMonthList", board(star, month)));
			}
			return r.put("responsestamp", stamp);
		}
		case 1049: {		// 主播的歌单
			User h = need(d.getInt("emceeId"));
			if (h.host == null)
			{
				throw new Fail(404, "主播不存在");
			}
			int per = d.getInt("perCount"), begin = (d.getInt("pageNo") - 1) * per;
			for (int i = Math.max(0, begin); i < Math.min(h.host.songs.size(), begin + per); i++)
			{
				a.put(o("songId", h.host.songs.get(i), "songName", song(h.host.songs.get(i))));
			}
			return ok(o("price", h.host.songPrice, "songList", a));
		}
		case 1050: {		// 点歌
			u = auth(sid, d.getInt("uid"));
			User h = hostOfRoom(d.getString("roomId"));
			if (h == null || !h.host.songs.contains(d.getInt("songId")))
			{
				throw new Fail(404, "主播的歌单里没有这首歌");
			}
			if (u.balance < h.host.songPrice)
			{
				throw new Fail(10431, "余额不足，请先充值");
			}
			u.balance -= h.host.songPrice;
			txn(u.uid, h.uid, "song", d.getInt("songId"), 1, h.host.songPrice);
			enterRoom(u.uid, d.getString("roomId"));
			return reply(200, "点歌成功");
		}
		case 1052: {		// 房间粉丝榜（本周给该主播花费最多的 10 人）；“今日收礼”送来主播自己的 uid：今天的
			String room = d.getString("roomId");
			User h = need(Integer.parseInt(room.split("-")[0]));
			long since = room.contains("-") ? startOfWeek(now) : startOfDay(now);
			Map<Integer, Long> sum = new HashMap<Integer, Long>();
			for (Txn t : txns)
			{
				if (t.to == h.uid && t.time >= since)
				{
					sum.merge(t.from, t.amount, Long::sum);
				}
			}
			for (int id : top(sum, 10))
			{
				User x = users.get(id);
				a.put(o("userId", x.uid, "avatar", url(x.avatar), "nickName", x.nick, "vip", vip(x), "level", richLevel(spent(x)), "score", sum.get(id)));
			}
			return ok(o("weekFanList", a));
		}
		case 1054:		// 旧版首页
			return ok(index(d.getInt("pagenum")));
		case 1055:		// 新手任务结果（顶层 msgstatus）
			return ok().put("msgstatus", allClaimed(auth(sid, d.getInt("uid"))) ? "1" : "0");
		case 1056:		// 未读消息数
			return ok(o("msgNum", String.valueOf(unread(auth(sid, d.getInt("uid"))))));
		case 1059: {		// 评论照片，回复全部评论
			u = auth(sid, d.getInt("uid"));
			Photo p = photo(d.getInt("photoId"));
			String text = d.getString("comment").trim();
			if (text.isEmpty())
			{
				throw new Fail(701, "参数错误");
			}
			p.comments.add(new Object[] { u.uid, text });
			msg(p, u, 1);
			return ok(o("commentList", comments(p, 0, p.comments.size())));
		}
		case 1060: {		// 评论列表
			if (d.getInt("uid") > 0)
			{
				auth(sid, d.getInt("uid"));
			}
			Photo p = photo(d.getInt("photoId"));
			return ok(o("commentList", comments(p, d.getInt("begin"), d.getInt("limit"))));
		}
		case 1061: {		// 主播相册
			return ok(o("photoList", album(need(d.getInt("zUserId")))));
		}
		case 1062: {		// 礼物列表，版本相同时不下发列表
			String ver = settings.getString("giftVersion");
			JSONArray list = seed.getJSONArray("gifts");
			for (int i = 0; i < list.length() && !ver.equals(d.getString("version")); i++)
			{
				JSONObject g = list.getJSONObject(i);
				a.put(o("giftSn", g.getString("giftSn"), "giftName", g.getString("giftName"), "giftSenderCurrency", g.getString("price"),
						"lotteryType", g.getString("lotteryType"), "displayType", g.getString("displayType")));
			}
			return ok(o("giftList", a)).put("version", ver).put("pngFilepath", root + "/gift/png/").put("swfFilePath", root + "/gift/swf/")
					.put("giftDisplayNum", settings.getString("giftDisplayNum"));
		}
		case 1063: {		// 修改密码
			u = auth(sid, d.getInt("uid"));
			if (!u.password.equals(d.getString("oldpwd")))
			{
				throw new Fail(201, "原密码不正确");
			}
			if (d.getString("newpwd").isEmpty())
			{
				throw new Fail(701, "参数错误");
			}
			u.password = d.getString("newpwd");
			return reply(200, "密码修改成功");
		}
		case 1067: {		// 喜欢/取消喜欢照片
			u = auth(sid, d.getInt("uid"));
			Photo p = photo(d.getInt("photoId"));
			if (d.getInt("status") == 1)
			{
				if (p.loves.add(u.uid))
				{
					msg(p, u, 2);
				}
			}
			else
			{
				p.loves.remove(u.uid);
			}
			return reply(200, "ok");
		}
		case 1068: {		// 给照片送花
			u = auth(sid, d.getInt("uid"));
			Photo p = photo(d.getInt("photoId"));
			int n = d.getInt("rosenum");
			if (n <= 0)
			{
				throw new Fail(701, "参数错误");
			}
			long cost = n * settings.getLong("rosePrice");
			if (u.balance < cost)
			{
				throw new Fail(10062, "余额不足，请先充值");
			}
			u.balance -= cost;
			p.roses.merge(u.uid, n, Integer::sum);
			txn(u.uid, p.uid, "rose", p.id, n, cost);
			msg(p, u, 3).count = n;
			return reply(200, "送花成功");
		}
		case 1069: {		// 动态：关注的人和自己的照片，新的在前
			u = auth(sid, d.getInt("uid"));
			List<Photo> list = new ArrayList<Photo>();
			for (Photo p : photos)
			{
				if (p.uid == u.uid || u.following.contains(p.uid))
				{
					list.add(p);
				}
			}
			int begin = d.getInt("photoBegin");
			for (int i = begin; i < Math.min(list.size(), begin + d.getInt("photoLimit")); i++)
			{
				a.put(photoItem(list.get(i), u.uid, d.getInt("commentBegin"), d.getInt("commentLimit")));
			}
			if (begin == 0)
			{
				u.lastWall = now;
			}
			return ok(o("photoList", a));
		}
		case 1070: {		// 照片的送花记录
			Photo p = photo(d.getInt("photoId"));
			int begin = d.getInt("start");
			List<Integer> list = top(p.roses, Integer.MAX_VALUE);
			for (int i = begin; i < Math.min(list.size(), begin + d.getInt("limit")); i++)
			{
				User x = users.get(list.get(i));
				a.put(o("roseUserId", x.uid, "nickname", x.nick, "phoneAvatar", url(x.avatar), "richlevel", richLevel(spent(x)),
						"roseNum", p.roses.get(x.uid), "viplevel", vip(x)));
			}
			return ok(o("roseList", a));
		}
		case 1071: {		// 照片详情
			if (d.getInt("userId") > 0 && !sid.isEmpty())
			{
				auth(sid, d.getInt("userId"));
			}
			return ok(photoItem(photo(d.getInt("photoId")), d.getInt("userId"), d.getInt("begin"), d.getInt("limit")));
		}
		case 1072: {		// 意见反馈
			int uid = d.getInt("uid");
			if (uid > 0)
			{
				auth(sid, uid);
			}
			if (d.getString("propose").trim().isEmpty())
			{
				throw new Fail(701, "参数错误");
			}
			feedback.add(uid + ": " + d.getString("propose"));
			return reply(200, "感谢您的反馈");
		}
		case 1073: {		// 主播空间
			u = need(d.getInt("emceeId"));
			User v = users.get(d.getInt("userId"));
			List<Photo> list = photosOf(u);
			int begin = d.getInt("photoBegin");
			for (int i = begin; i < Math.min(list.size(), begin + d.getInt("photoLimit")); i++)
			{
				a.put(photoItem(list.get(i), d.getInt("userId"), d.getInt("commentBegin"), d.getInt("commentLimit")));
			}
			return ok(o("nickname", u.nick, "followingNum", u.following.size(), "followedNum", fans(u).size(),
					"isFollowing", v != null && v.following.contains(u.uid) ? 1 : 0, "level", hostLevel(score(u)), "phoneAvatar", url(u.avatar),
					"bgUrl", url(u.zoneBg), "uploadUrl", root + "/upload", "photoList", a));
		}
		case 1074: {		// 消息中心：按照片和类型归组，新的在前；读过即已读
			u = auth(sid, d.getInt("uid"));
			Map<String, List<Msg>> groups = new LinkedHashMap<String, List<Msg>>();
			for (int i = msgs.size() - 1; i >= 0; i--)
			{
				Msg m = msgs.get(i);
				if (m.to == u.uid)
				{
					groups.computeIfAbsent(m.type + "#" + m.photoId, k -> new ArrayList<Msg>()).add(m);
				}
			}
			List<List<Msg>> list = new ArrayList<List<Msg>>(groups.values());
			int begin = d.getInt("begin");
			for (int i = begin; i < Math.min(list.size(), begin + d.getInt("limit")); i++)
			{
				Msg m = list.get(i).get(0);
				User x = users.get(m.from);
				int unread = 0;		// 送花（type 3）时为送的朵数，客户端显示“送了你N个红玫瑰”
				for (Msg y : list.get(i))
				{
					unread += m.type == 3 ? y.count : y.read ? 0 : 1;
				}
				a.put(o("type", m.type, "photoId", m.photoId, "photoUrl", url(photo(m.photoId).img), "userId", x.uid, "nickname", x.nick,
						"richlevel", richLevel(spent(x)), "viplevel", vip(x), "remindNum", unread));
			}
			for (Msg m : msgs)
			{
				m.read |= m.to == u.uid;
			}
			return ok(o("msgList", a));
		}
		case 1075: {		// 首页：flag 各位依次为 index、freshmanMission、msgRemind、revGift、account
			int uid = d.getInt("uid");
			String flag = d.getString("flag");
			u = uid > 0 ? auth(sid, uid) : null;
			JSONObject data = o("uploadUrl", root + "/upload");
			if (flag.charAt(0) == '1')
			{
				data.put("index", index(d.getInt("pagenum")));
			}
			if (u != null && flag.charAt(1) == '1')
			{
				data.put("freshmanMission", o("msgstatus", allClaimed(u) ? 1 : 0));
			}
			if (u != null && flag.charAt(2) == '1')
			{
				int fresh = 0;
				for (Photo p : photos)
				{
					fresh += u.following.contains(p.uid) && p.time > u.lastWall ? 1 : 0;
				}
				data.put("msgRemind", o("dynamicMsg", fresh, "newMsg", unread(u)));
			}
			if (u != null && flag.charAt(3) == '1')
			{
				long sum = 0;
				for (Txn t : txns)
				{
					sum += t.to == u.uid && t.time >= startOfDay(now) ? t.amount : 0;
				}
				data.put("revGift", o("amount", String.valueOf(sum)));
			}
			if (u != null && flag.charAt(4) == '1')
			{
				data.put("account", o("amount", u.balance));
			}
			return ok(data);
		}
		default:
			throw new Fail(404, "未知接口");
		}
	}

	// ---- 上传（uploadUrl）：type 1 头像，4 照片，5 照片的语音，6 空间背景 ----

	private static String upload(Map<String, String> q, String contentType, byte[] body)
	{
		JSONObject r;
		try
		{
			int type = Integer.parseInt(q.get("type")), uid = Integer.parseInt(q.get("userId"));
			User u = type == 1 ? need(uid) : auth(q.getOrDefault("sessionId", ""), uid);
			String file = store(contentType, body);
			if (type == 1)
			{
				u.avatar = file;
				u.avatarSet = true;
				r = reply(200, "上传成功").put("url", url(file));
			}
			else if (type == 4)
			{
				Photo p = newPhoto(u, file, q.getOrDefault("descb", ""));
				r = ok(o("photoList", album(u))).put("newPhotoId", p.id);
			}
			else if (type == 5)
			{
				Photo p = photo(Integer.parseInt(q.get("photoId")));
				if (p.uid != u.uid)
				{
					throw new Fail(701, "参数错误");
				}
				p.record = file;
				p.playTime = Integer.parseInt(q.get("playtime"));
				r = reply(200, "上传成功");
			}
			else if (type == 6)
			{
				u.zoneBg = file;
				r = reply(200, "上传成功").put("url", url(file));
			}
			else
			{
				throw new Fail(701, "参数错误");
			}
		}
		catch (Fail f)
		{
			r = reply(f.code, f.getMessage());
		}
		catch (JSONException | RuntimeException e)
		{
			Log.e(TAG, "upload: " + e);
			r = reply(e instanceof NumberFormatException ? 701 : 501, e instanceof NumberFormatException ? "参数错误" : "服务器繁忙，请稍后再试");
		}
		Log.d(TAG, "upload " + q + " -> " + r);
		return r.toString();
	}

	/** 取出 multipart 唯一的一段，存为 /files/N.jpg|.amr，返回路径 */
	private static String store(String contentType, byte[] body)
	{
		String b = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String s = new String(body, StandardCharsets.ISO_8859_1);
		int hs = s.indexOf(b) + b.length(), he = s.indexOf("\r\n\r\n", hs) + 4, end = s.indexOf("\r\n" + b, he);
		String head = s.substring(hs, he);
		int ct = head.indexOf("Content-Type:");
		String path = "/files/" + (++nextFile) + (head.contains("name=\"audio\"") ? ".amr" : ".jpg");
		files.put(path, Arrays.copyOfRange(body, he, end));
		fileTypes.put(path, ct < 0 ? "application/octet-stream" : head.substring(ct + 13, head.indexOf("\r\n", ct)).trim());
		return path;
	}

	// ---- 状态的帮助方法 ----

	private static JSONObject login(User u) throws JSONException
	{
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, u.uid);
		current.put(u.uid, sid);
		long score = score(u);
		return reply(200, "登录成功").put("uid", u.uid).put("nickName", u.nick).put("sessionId", sid).put("avatarUrl", url(u.avatar))
				.put("liveHostNum", u.host != null ? roomId(u) : "").put("followerUser", String.valueOf(fans(u).size()))
				.put("richLevel", richLevel(spent(u))).put("level", u.host != null ? hostLevel(score) : 0)
				.put("virtualCurrency", u.balance).put("vip", vip(u)).put("isAuthenticated", u.host != null ? 1 : 0);
	}

	/** 会话检查：没有或不认识的会话 401；被之后的登录顶替的会话 10032；会话与 uid 不符 401 */
	private static User auth(String sid, int uid)
	{
		Integer owner = sessions.get(sid);
		if (owner == null)
		{
			throw new Fail(401, "请先登录");
		}
		if (!sid.equals(current.get(owner)))
		{
			throw new Fail(10032, "登录已失效，请重新登录");
		}
		if (owner != uid)
		{
			throw new Fail(401, "请先登录");
		}
		return users.get(owner);
	}

	private static User need(int uid)
	{
		User u = users.get(uid);
		if (u == null)
		{
			throw new Fail(404, "用户不存在");
		}
		return u;
	}

	private static User newUser(String nick)
	{
		User u = new User();
		u.uid = nextUid++;
		u.nick = nick;
		u.email = "";
		u.password = "";
		u.gender = 1;
		u.balance = settings.optLong("newUserBalance");
		u.avatar = "/img/avatar-" + u.uid + ".png";
		users.put(u.uid, u);
		return u;
	}

	private static User byEmail(String email)
	{
		for (User u : users.values())
		{
			if (!email.isEmpty() && u.email.equalsIgnoreCase(email))
			{
				return u;
			}
		}
		return null;
	}

	private static User byNick(String nick)
	{
		for (User u : users.values())
		{
			if (u.nick.equals(nick))
			{
				return u;
			}
		}
		return null;
	}

	private static JSONObject findSeedUser(int uid) throws JSONException
	{
		JSONArray list = seed.getJSONArray("users");
		for (int i = 0; i < list.length(); i++)
		{
			if (list.getJSONObject(i).getInt("uid") == uid)
			{
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private static List<User> hosts()
	{
		List<User> list = new ArrayList<User>();
		for (User u : users.values())
		{
			if (u.host != null)
			{
				list.add(u);
			}
		}
		return list;
	}

	private static List<User> fans(User u)
	{
		List<User> list = new ArrayList<User>();
		for (User x : users.values())
		{
			if (x.following.contains(u.uid))
			{
				list.add(x);
			}
		}
		return list;
	}

	private static User hostOfRoom(String roomId)
	{
		try
		{
			User h = users.get(Integer.parseInt(roomId.split("-")[0]));
			return h != null && h.host != null ? h : null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private static String roomId(User h)
	{
		return h.uid + "-1";
	}

	private static int online(User h)
	{
		return h.host.present.size() + h.host.guests;
	}

	private static Txn txn(int from, int to, String kind, int item, int count, long amount)
	{
		Txn t = new Txn();
		t.time = System.currentTimeMillis();
		t.from = from;
		t.to = to;
		t.kind = kind;
		t.item = item;
		t.count = count;
		t.amount = amount;
		txns.add(t);
		return t;
	}

	private static Msg msg(Photo p, User from, int type)
	{
		Msg m = new Msg();
		if (p.uid != from.uid)
		{
			m.to = p.uid;
			m.type = type;
			m.photoId = p.id;
			m.from = from.uid;
			msgs.add(m);
		}
		return m;
	}

	private static int unread(User u)
	{
		int n = 0;
		for (Msg m : msgs)
		{
			n += m.to == u.uid && !m.read ? 1 : 0;
		}
		return n;
	}

	private static Order newOrder(User u, BigDecimal fee)
	{
		Order o = new Order();
		o.id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++nextOrder);
		o.uid = u.uid;
		o.fee = fee;
		orders.put(o.id, o);
		lastOrder = o.id;
		return o;
	}

	private static String sign(String text)
	{
		try
		{
			// The key pair is made on first use and kept for the life of the process. It is not a
			// partner private key whose public half Alipay holds, so Alipay would reject an order
			// signed here. Only the form of the signature, SHA1withRSA in Base64, is what Alipay
			// expects.
			if (payKey == null)
			{
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
				g.initialize(1024);
				payKey = g.generateKeyPair();
			}
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(payKey.getPrivate());
			s.update(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(s.sign());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Photo newPhoto(User u, String file, String descb)
	{
		Photo p = new Photo();
		p.id = nextPhoto++;
		p.uid = u.uid;
		p.descb = descb;
		p.img = file != null ? file : "/img/photo-" + p.id + ".png";
		p.time = System.currentTimeMillis();
		photos.add(0, p);
		return p;
	}

	private static Photo photo(int id)
	{
		for (Photo p : photos)
		{
			if (p.id == id)
			{
				return p;
			}
		}
		throw new Fail(404, "照片不存在");
	}

	private static List<Photo> photosOf(User u)
	{
		List<Photo> list = new ArrayList<Photo>();
		for (Photo p : photos)
		{
			if (p.uid == u.uid)
			{
				list.add(p);
			}
		}
		return list;
	}

	private static JSONArray album(User u)
	{
		JSONArray a = new JSONArray();
		for (Photo p : photosOf(u))
		{
			a.put(o("photoId", p.id, "imageSmallUrl", url(p.img), "imageBigUrl", url(p.img), "descb", p.descb, "commNum", p.comments.size()));
		}
		return a;
	}

	private static JSONObject photoItem(Photo p, int viewer, int cBegin, int cLimit)
	{
		User owner = users.get(p.uid);
		JSONArray comments = new JSONArray(), roses = new JSONArray();
		for (int i = Math.max(0, cBegin); i < Math.min(p.comments.size(), cBegin + (long) cLimit); i++)
		{
			User x = users.get((Integer) p.comments.get(i)[0]);
			comments.put(o("phoneAvatar", url(x.avatar), "nickname", x.nick, "commContent", p.comments.get(i)[1], "commUserId", x.uid));
		}
		int roseNum = 0;
		for (int id : top(p.roses, Integer.MAX_VALUE))
		{
			User x = users.get(id);
			roseNum += p.roses.get(id);
			roses.put(o("phoneAvatar", url(x.avatar), "nickname", x.nick, "roseNum", p.roses.get(id), "roseUserId", id));
		}
		return o("id", p.id, "userId", p.uid, "nickname", owner.nick, "isLoved", p.loves.contains(viewer) ? 1 : 0, "loveNum", p.loves.size(),
				"roseNum", roseNum, "descb", p.descb, "imageBigUrl", url(p.img), "phoneAvatar", url(owner.avatar), "recordUrl", url(p.record),
				"addTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(p.time)), "playTime", p.playTime,
				"commentList", comments, "commentCount", p.comments.size(), "roseList", roses);
	}

	private static JSONArray comments(Photo p, int begin, int limit)
	{
		JSONArray a = new JSONArray();
		for (int i = Math.max(0, begin); i < Math.min(p.comments.size(), begin + (long) limit); i++)
		{
			User x = users.get((Integer) p.comments.get(i)[0]);
			a.put(o("avatar", url(x.avatar), "nickName", x.nick, "comment", p.comments.get(i)[1], "commentUserId", x.uid));
		}
		return a;
	}

	private static JSONObject myProfile(User u) throws JSONException
	{
		long spent = spent(u), score = score(u);
		JSONObject mass = u.host != null ? society(u.host.massId) : null;
		return o("nickname", u.nick, "avatarUrl", url(u.avatar), "level", hostLevel(score), "richLevel", richLevel(spent), "vip", vip(u),
				"gender", u.gender, "followingNum", u.following.size(), "followedNum", fans(u).size(), "virtualCurrency", u.balance,
				"isAuthentication", u.host != null ? 1 : 0, "pnotice", u.host != null ? u.host.notice : "", "uploadUrl", root + "/upload",
				"levelamount", spent, "nextlevelamount", richNext(richLevel(spent)), "levelscore", score, "nextlevelscore", hostNext(hostLevel(score)),
				"massInfo", mass == null ? o("massId", 0, "massName", "", "logoUrl", "")
						: o("massId", mass.getInt("massId"), "massName", mass.getString("massName"), "logoUrl", img("mass-" + mass.getInt("massId"))));
	}

	/** 首页数据：正在直播的在前，再按主播经验；前两位是大图，其余每页 mainPageSize 个 */
	private static JSONObject index(int page) throws JSONException
	{
		List<User> list = hosts();
		list.sort((x, y) -> x.host.live != y.host.live ? (x.host.live ? -1 : 1) : Long.compare(score(y), score(x)));
		JSONArray big = new JSONArray(), small = new JSONArray(), banners = new JSONArray();
		int size = settings.getInt("mainPageSize");
		for (int i = 0; i < list.size(); i++)
		{
			User h = list.get(i);
			JSONObject tile = o("uid", String.valueOf(h.uid), "zNickName", h.nick, "level", hostLevel(score(h)), "imgUrl", url(h.avatar),
					"isLive", h.host.live ? "1" : "0", "type", "1", "pubId", String.valueOf(h.host.pubId), "roomId", roomId(h));
			if (i < 2)
			{
				big.put(tile);
			}
			else if ((i - 2) / size == page - 1)
			{
				small.put(tile);
			}
		}
		JSONArray list2 = seed.getJSONArray("banners");
		for (int i = 0; i < list2.length(); i++)
		{
			JSONObject b = list2.getJSONObject(i);
			User h = b.getInt("type") == 1 ? users.get(b.getInt("host")) : null;
			banners.put(o("title", b.getString("title"), "tipName", b.getString("tipName"), "type", b.getInt("type"), "imgUrl", img("banner-" + i),
					"isLive", h != null && h.host.live ? "1" : "0", "pubId", h != null ? String.valueOf(h.host.pubId) : "0",
					"url", h != null ? roomId(h) : root + "/event/" + i + ".html", "emceeId", h != null ? h.uid : 0,
					"level", h != null ? hostLevel(score(h)) : 1, "zNickName", h != null ? h.nick : "", "roomId", h != null ? roomId(h) : ""));
		}
		return o("bannerList", banners, "bigList", big, "smallList", small);
	}

	/** 明星榜（收到的）或富豪榜（花出的），since 以来，前 10 */
	private static JSONArray board(boolean star, long since)
	{
		Map<Integer, Long> sum = new HashMap<Integer, Long>();
		for (Txn t : txns)
		{
			if (t.time >= since && (!star || t.to > 0))
			{
				sum.merge(star ? t.to : t.from, t.amount, Long::sum);
			}
		}
		JSONArray a = new JSONArray();
		for (int id : top(sum, 10))
		{
			User x = users.get(id);
			boolean live = x.host != null && x.host.live;
			a.put(o("vip", vip(x), "imgUrl", url(x.avatar), "nickname", x.nick, "level", star ? hostLevel(score(x)) : richLevel(spent(x)),
					"live", live ? 1 : 0, "roomId", x.host != null ? roomId(x) : "", "pubId", x.host != null ? String.valueOf(x.host.pubId) : "",
					"userId", x.uid));
		}
		return a;
	}

	/** 礼物榜：每种礼物在 [from, to) 内收到最多的主播 */
	private static JSONArray giftBoard(long from, long to) throws JSONException
	{
		JSONArray a = new JSONArray(), gifts = seed.getJSONArray("gifts");
		for (int i = 0; i < gifts.length(); i++)
		{
			int sn = gifts.getJSONObject(i).getInt("giftSn");
			Map<Integer, Long> count = new HashMap<Integer, Long>();
			for (Txn t : txns)
			{
				if (t.kind.equals("gift") && t.item == sn && t.time >= from && t.time < to)
				{
					count.merge(t.to, (long) t.count, Long::sum);
				}
			}
			for (int id : top(count, 1))
			{
				User h = users.get(id);
				a.put(o("giftSn", String.valueOf(sn), "level", hostLevel(score(h)), "nickname", h.nick, "count", count.get(id)));
			}
		}
		return a;
	}

	private static <N extends Number> List<Integer> top(Map<Integer, N> sum, int n)
	{
		List<Integer> ids = new ArrayList<Integer>(sum.keySet());
		ids.removeIf(id -> !users.containsKey(id));
		ids.sort((x, y) -> Long.compare(sum.get(y).longValue(), sum.get(x).longValue()));
		return ids.subList(0, Math.min(n, ids.size()));
	}

	private static int missionStatus(User u, JSONObject m) throws JSONException
	{
		if (u.missions.contains(m.getInt("id")))
		{
			return 2;
		}
		boolean done = false;
		switch (m.getString("rule"))
		{
		case "avatar":
			done = u.avatarSet;
			break;
		case "follow":
			done = !u.following.isEmpty();
			break;
		case "sign":
			done = !u.signed.isEmpty();
			break;
		case "gift":
			for (Txn t : txns)
			{
				done |= t.from == u.uid && t.kind.equals("gift");
			}
			break;
		case "comment":
			for (Photo p : photos)
			{
				for (Object[] c : p.comments)
				{
					done |= (Integer) c[0] == u.uid;
				}
			}
			break;
		}
		return done ? 1 : 0;
	}

	private static boolean allClaimed(User u) throws JSONException
	{
		JSONArray list = seed.getJSONArray("missions");
		for (int i = 0; i < list.length(); i++)
		{
			if (!u.missions.contains(list.getJSONObject(i).getInt("id")))
			{
				return false;
			}
		}
		return true;
	}

	private static JSONObject gift(int sn) throws JSONException
	{
		JSONArray list = seed.getJSONArray("gifts");
		for (int i = 0; i < list.length(); i++)
		{
			if (list.getJSONObject(i).getInt("giftSn") == sn)
			{
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private static String song(int id) throws JSONException
	{
		JSONArray list = seed.getJSONArray("songs");
		for (int i = 0; i < list.length(); i++)
		{
			if (list.getJSONObject(i).getInt("songId") == id)
			{
				return list.getJSONObject(i).getString("songName");
			}
		}
		return "";
	}

	private static JSONObject society(int id) throws JSONException
	{
		JSONArray list = seed.getJSONArray("societies");
		for (int i = 0; i < list.length(); i++)
		{
			if (list.getJSONObject(i).getInt("massId") == id)
			{
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	// ---- 等级：富豪 0..32，下一级需要 500*(L+1)^2；主播 1..38，下一级需要 500*L^2 ----

	private static long spent(User u)
	{
		long s = u.spentBase;
		for (Txn t : txns)
		{
			s += t.from == u.uid ? t.amount : 0;
		}
		return s;
	}

	private static long score(User u)
	{
		long s = u.scoreBase;
		for (Txn t : txns)
		{
			s += t.to == u.uid ? t.amount : 0;
		}
		return s;
	}

	private static int richLevel(long spent)
	{
		int l = 0;
		while (l < 32 && 500L * (l + 1) * (l + 1) <= spent)
		{
			l++;
		}
		return l;
	}

	private static long richNext(int level)
	{
		return level >= 32 ? -1 : 500L * (level + 1) * (level + 1);
	}

	private static int hostLevel(long score)
	{
		int l = 1;
		while (l < 38 && 500L * l * l <= score)
		{
			l++;
		}
		return l;
	}

	private static long hostNext(int level)
	{
		return level >= 38 ? -1 : 500L * level * level;
	}

	private static int vip(User u)
	{
		return u.vipUntil > System.currentTimeMillis() ? u.vip : 0;
	}

	// ---- 小工具 ----

	private static int compareVersion(String a, String b)
	{
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++)
		{
			int c = Integer.compare(i < x.length ? num(x[i]) : 0, i < y.length ? num(y[i]) : 0);
			if (c != 0)
			{
				return c;
			}
		}
		return 0;
	}

	private static int num(String s)
	{
		s = s.replaceAll("\\D", "");
		return s.isEmpty() ? 0 : Integer.parseInt(s);
	}

	/** 签到用的今天（yyyy-MM-dd）：设置 ivp.server.today 时取它 */
	private static String signDay(long now)
	{
		return System.getProperty("ivp.server.today", ymd(now));
	}

	private static String ymd(long time)
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	private static long startOfDay(long time)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private static long startOfWeek(long time)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startOfDay(time));
		int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;		// 周一为一周的开始
		return c.getTimeInMillis() - back * DAY;
	}

	private static long startOfMonth(long time)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startOfDay(time));
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}

	/** 站内路径补成完整地址；空串原样（客户端用默认图） */
	private static String url(String path)
	{
		return path.isEmpty() ? "" : root + path;
	}

	private static String img(String key)
	{
		return root + "/img/" + key + ".png";
	}

	private static JSONObject reply(int code, String message)
	{
		return o("code", code, "message", message);
	}

	private static JSONObject ok()
	{
		return reply(200, "ok");
	}

	private static JSONObject ok(JSONObject data)
	{
		return o("code", 200, "message", "ok", "data", data);
	}

	private static JSONObject o(Object... kv)
	{
		JSONObject j = new JSONObject();
		try
		{
			for (int i = 0; i < kv.length; i += 2)
			{
				j.put((String) kv[i], kv[i + 1]);
			}
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
		return j;
	}

	/** 纯色占位 PNG；颜色由名字决定，横幅与背景是横图 */
	private static byte[] png(String key) throws IOException
	{
		int w = key.startsWith("banner") ? 240 : 64, h = key.startsWith("banner") ? 90 : 64;
		int rgb = COLORS[Math.floorMod(key.hashCode(), COLORS.length)];
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++)
		{
			raw.write(0);
			for (int x = 0; x < w; x++)
			{
				raw.write(rgb >> 16);
				raw.write(rgb >> 8 & 0xFF);
				raw.write(rgb & 0xFF);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream dz = new DeflaterOutputStream(z);
		dz.write(raw.toByteArray());
		dz.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 137, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", new byte[] { 0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException
	{
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		d.writeInt(data.length);
		d.write(type.getBytes(StandardCharsets.US_ASCII));
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
