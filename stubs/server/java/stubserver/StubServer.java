// Stand-in server for the app's backend, photo host, cloud uploader and WeChat token endpoint: one HTTP proxy-style server that answers every host the app names.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Reached through the JVM proxy settings, so requests carry absolute URIs; it dispatches on host + path:
 * www.videoclip.example (the /app/... API), www.host.example (photo upload, pages, files),
 * upload.example (the cloud upload) and api.weixin.qq.com (the WeChat code exchange).
 */
public final class StubServer {

	private static final String API = "www.videoclip.example";
	private static final String HOST = "www.host.example";
	private static final String CLOUD = "upload.example";
	private static final String WECHAT = "api.weixin.qq.com";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer server;
	private final ExecutorService executor;
	private final Store store;
	private HttpsServer tls;
	private Tunnel tunnel;

	private StubServer(HttpServer server, ExecutorService executor, Store store) {
		this.server = server;
		this.executor = executor;
		this.store = store;
	}

	/**
	 * Starts on 127.0.0.1:port (0 = any free port) with the state of the seed file: the system property
	 * stubserver.seed, or stubs/server/seed.json under the working directory. With the system property
	 * stub.keystore (a PKCS12 key store, password stub.keystore.password) it also takes HTTPS: CONNECT requests on
	 * the port that https.proxyPort names, answered with that key store's certificate.
	 */
	public static StubServer start(int port) throws IOException {
		File seedFile = new File(System.getProperty("stubserver.seed", "stubs/server/seed.json"));
		JsonObject seed;
		try (Reader in = new InputStreamReader(Files.newInputStream(seedFile.toPath()), StandardCharsets.UTF_8)) {
			seed = new JsonParser().parse(in).getAsJsonObject();
		}
		Store store = new Store(Files.createTempDirectory("stubserver").toFile(), seed);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		ExecutorService executor = Executors.newCachedThreadPool();
		StubServer stub = new StubServer(server, executor, store);
		server.createContext("/", stub::handle);
		server.setExecutor(executor);
		server.start();
		String keystore = System.getProperty("stub.keystore");
		if (keystore != null) {
			stub.tls = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			stub.tls.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
			stub.tls.createContext("/", stub::handle);
			stub.tls.setExecutor(executor);
			stub.tls.start();
			stub.tunnel = new Tunnel(Integer.getInteger("https.proxyPort", 0), stub.tls.getAddress().getPort(), executor);
		}
		return stub;
	}

	private static SSLContext sslContext(String keystore) throws IOException {
		char[] password = System.getProperty("stub.keystore.password", "").toCharArray();
		try (FileInputStream in = new FileInputStream(keystore)) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		if (tls != null) {
			tunnel.stop();
			tls.stop(0);
		}
		executor.shutdownNow();
		File[] files = store.dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		store.dir.delete();
	}

	public static void main(String[] args) throws IOException {
		StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
		System.out.println("stub server on 127.0.0.1:" + stub.port() + ", files in " + stub.store.dir);
	}

	/** One answer: HTTP status, content type, body, and a note for the log. */
	private static final class Answer {
		final int status;
		final String type;
		final byte[] body;
		final String note;

		Answer(int status, String type, byte[] body, String note) {
			this.status = status;
			this.type = type;
			this.body = body;
			this.note = note;
		}

		static Answer json(int status, JsonObject o) {
			JsonElement code = o.get("code");
			return new Answer(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8),
					code == null ? "" : "code=" + code.getAsString());
		}

		static Answer html(int status, String title, String body) {
			String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>"
					+ "<h1>" + escape(title) + "</h1>" + body + "</body></html>";
			return new Answer(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), "");
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer answer;
		String what = ex.getRequestMethod() + " " + ex.getRequestURI();
		try {
			Http r = new Http(ex);
			what = r.method + (ex instanceof HttpsExchange ? " https://" : " http://") + r.host + r.path;
			synchronized (store) {
				answer = dispatch(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			answer = Answer.json(500, fail(0, "server error: " + e));
		}
		System.out.println(what + " -> " + answer.status + " " + answer.note);
		Http.send(ex, answer.status, answer.type, answer.body);
	}

	private Answer dispatch(Http r) throws IOException {
		if (API.equals(r.host)) {
			return Answer.json(200, api(r));
		}
		if (HOST.equals(r.host)) {
			if (r.path.equals("/app/photo/upload")) {
				return Answer.json(200, photoUpload(r));
			}
			if (r.path.startsWith("/files/")) {
				File f = store.file(r.path.substring("/files/".length()));
				if (f != null) {
					return new Answer(200, contentType(f.getName()), Files.readAllBytes(f.toPath()), f.length() + " bytes");
				}
			}
			if (r.path.startsWith("/share/")) {
				Store.Video v = store.visibleVideo(r.path.substring("/share/".length()));
				if (v != null) {
					return Answer.html(200, v.title, "<p>" + escape(store.users.get(v.uid).nickname) + "</p>"
							+ "<video controls src=\"" + escape(v.url) + "\" poster=\"" + escape(v.avatar) + "\"></video>");
				}
			}
			if (r.path.equals("/app/view/protocol")) {
				return Answer.html(200, "用户协议", "<p>使用本应用即表示你同意：只上传你有权发布的视频，不发布违法、侵权或骚扰他人的内容。"
						+ "我们保存你的手机号、昵称、头像和你发布的内容，用于提供服务。</p>");
			}
			if (r.path.equals("/app/view/about")) {
				return Answer.html(200, "关于我们", "<p>一个拍摄、剪辑和分享短视频的应用。</p><p>最新版本：" + escape(store.version.get("code").getAsString()) + "</p>");
			}
			return Answer.html(404, "404", "<p>" + escape(r.path) + " not found</p>");
		}
		if (CLOUD.equals(r.host) && r.path.equals("/upload")) {
			return cloudUpload(r);
		}
		if (WECHAT.equals(r.host) && r.path.equals("/sns/oauth2/access_token")) {
			return Answer.json(200, wechatToken(r));
		}
		return Answer.json(404, fail(0, "no such page: " + r.host + r.path));
	}

	private JsonObject api(Http r) throws IOException {
		Store.User me = store.session(r.get("uid"), r.get("uhex"));
		switch (r.path) {
			case "/app/index/hot":
				return videoPage(store.visible(), r);
			case "/app/index/follow": {
				List<Store.Video> list = new ArrayList<>();
				for (Store.Video v : store.visible()) {
					if (store.follows(me, v.uid)) {
						list.add(v);
					}
				}
				return videoPage(list, r);
			}
			case "/app/index/tag": {
				List<Store.Video> list = new ArrayList<>();
				for (Store.Video v : store.visible()) {
					if (Arrays.asList(v.types.split(",")).contains(r.get("type"))) {
						list.add(v);
					}
				}
				return videoPage(list, r);
			}
			case "/app/index/search":
				return search(r);
			case "/app/my/video":
				return me == null ? fail(0, "请先登录") : videoPage(videosOf(me.uid), r);
			case "/app/home/myvideo":
				return videoPage(videosOf(r.get("huid")), r);
			case "/app/my/follow":
			case "/app/my/fans":
				return me == null ? fail(0, "请先登录") : userPage(me.uid, r.path.endsWith("follow"), me, r);
			case "/app/home/myfollow":
			case "/app/home/myfans":
				return store.users.containsKey(r.get("huid")) ? userPage(r.get("huid"), r.path.endsWith("follow"), me, r) : fail(0, "用户不存在");
			case "/app/my/info":
				return me == null ? fail(0, "请先登录") : ok("", store.userInfo(me, true));
			case "/app/home/info":
				return homeInfo(r.get("huid"), me);
			case "/app/my/modifyinfo":
				return modifyInfo(me, r);
			case "/app/main/report":
				store.reports.add(new String[] {r.get("uid"), r.get("type"), r.get("tkey"), r.get("content")});
				System.out.println("report from uid " + r.get("uid") + ": type " + r.get("type") + ", tkey " + r.get("tkey") + ", " + r.get("content"));
				return ok("", null);
			case "/app/upload/video":
				return uploadVideo(me, r);
			case "/app/user/logout":
				if (me == null) {
					return fail(0, "未登录");
				}
				store.sessions.remove(me.uid);
				return ok("已退出登录", null);
			case "/app/user/sendcode":
				return sendCode(r.get("phone"));
			case "/app/user/login": {
				Store.User u = store.byPhone(r.get("phone"));
				if (u == null || r.get("password").isEmpty() || !r.get("password").equals(u.password)) {
					return fail(0, "手机号或密码错误");
				}
				store.startSession(u);
				return ok("登录成功", store.userInfo(u, true));
			}
			case "/app/user/register":
				return register(r.get("phone"), r.get("password"), r.get("code"));
			case "/app/user/oauth":
				return oauth(r);
			case "/app/main/version": {
				JsonObject data = new JsonObject();
				data.addProperty("login", me == null ? 0 : 1);
				data.add("version", store.version);
				data.add("vmaker", store.vmaker);
				data.add("vtype", store.vtype);
				if (me != null) {
					data.add("user_info", store.userInfo(me, false));
				}
				return ok("", data);
			}
			case "/app/video/commentlist": {
				if (store.visibleVideo(r.get("vid")) == null) {
					return fail(0, "视频不存在");
				}
				JsonArray list = new JsonArray();
				for (Store.Comment c : page(store.comments(r.get("vid")), r)) {
					list.add(store.commentItem(c));
				}
				JsonObject data = new JsonObject();
				data.addProperty("cid", r.get("vid"));
				data.add("list", list);
				return ok("", data);
			}
			case "/app/video/info":
				return videoInfo(store.visibleVideo(r.get("vid")), me);
			default:
				return videoAction(me, r);
		}
	}

	/** The endpoints that act on a video or a user as me. */
	private JsonObject videoAction(Store.User me, Http r) {
		Store.Video v = store.visibleVideo(r.get("vid"));
		switch (r.path) {
			case "/app/video/dowatch":
				if (v == null) {
					return fail(0, "视频不存在");
				}
				v.watch++;
				return ok("", null);
			case "/app/video/docomment":
			case "/app/video/dogood":
			case "/app/video/ungood":
			case "/app/video/delete":
			case "/app/home/dofollow":
			case "/app/home/unfollow":
				break;
			default:
				return fail(0, "no such page: " + r.host + r.path);
		}
		if (me == null) {
			return fail(0, "请先登录");
		}
		if (r.path.startsWith("/app/home/")) {
			String huid = r.get("huid");
			if (!store.users.containsKey(huid)) {
				return fail(0, "用户不存在");
			}
			if (huid.equals(me.uid)) {
				return fail(0, "不能关注自己");
			}
			if (r.path.equals("/app/home/dofollow")) {
				store.follows.add(Store.pair(me.uid, huid));
				return ok("关注成功", null);
			}
			store.follows.remove(Store.pair(me.uid, huid));
			return ok("已取消关注", null);
		}
		if (r.path.equals("/app/video/delete")) {
			Store.Video any = store.videos.get(r.get("vid"));
			if (any == null || any.state == Store.DELETED) {
				return fail(0, "视频不存在");
			}
			if (!any.uid.equals(me.uid)) {
				return fail(0, "只能删除自己的视频");
			}
			any.state = Store.DELETED;
			return ok("删除成功", null);
		}
		if (v == null) {
			return fail(0, "视频不存在");
		}
		switch (r.path) {
			case "/app/video/docomment": {
				String content = r.get("content").trim();
				if (content.isEmpty()) {
					return fail(0, "评论不能为空");
				}
				Store.Comment c = new Store.Comment();
				c.vid = v.vid;
				c.uid = me.uid;
				c.content = content;
				c.created = System.currentTimeMillis();
				store.comments.add(c);
				return ok("评论成功", null);
			}
			case "/app/video/dogood":
				// An info text makes the app move the shown count, so a repeated like answers without one.
				return ok(store.likes.add(Store.pair(me.uid, v.vid)) ? "点赞成功" : "", null);
			default:
				return ok(store.likes.remove(Store.pair(me.uid, v.vid)) ? "已取消点赞" : "", null);
		}
	}

	private JsonObject search(Http r) {
		String keyword = r.get("keyword").toLowerCase(Locale.ROOT);
		JsonArray ulist = new JsonArray();
		for (Store.User u : store.users.values()) {
			if (u.nickname.toLowerCase(Locale.ROOT).contains(keyword)) {
				ulist.add(store.userInfo(u, false));
			}
		}
		List<Store.Video> videos = new ArrayList<>();
		for (Store.Video v : store.visible()) {
			if (v.title.toLowerCase(Locale.ROOT).contains(keyword)) {
				videos.add(v);
			}
		}
		JsonArray vlist = new JsonArray();
		for (Store.Video v : page(videos, r)) {
			vlist.add(store.videoItem(v));
		}
		JsonObject data = new JsonObject();
		data.add("ulist", ulist);
		data.add("vlist", vlist);
		return ok("", data);
	}

	private JsonObject homeInfo(String huid, Store.User me) {
		Store.User u = store.users.get(huid);
		if (u == null) {
			return fail(0, "用户不存在");
		}
		List<Store.Video> videos = videosOf(huid);
		int good = 0;
		for (Store.Video v : videos) {
			good += store.goodCount(v.vid);
		}
		JsonObject data = new JsonObject();
		data.addProperty("good_num", String.valueOf(good));
		data.addProperty("video_num", String.valueOf(videos.size()));
		data.addProperty("follow_num", String.valueOf(store.followList(huid, true).size()));
		data.addProperty("fans_num", String.valueOf(store.followList(huid, false).size()));
		data.addProperty("is_follow", store.follows(me, huid) ? "1" : "0");
		data.add("user_info", store.userInfo(u, false));
		return ok("", data);
	}

	private JsonObject modifyInfo(Store.User me, Http r) {
		if (me == null) {
			return fail(0, "请先登录");
		}
		if (!r.get("nickname").isEmpty()) {
			me.nickname = r.get("nickname");
		}
		if (!r.get("headimgurl").isEmpty()) {
			me.headimgurl = r.get("headimgurl");
		}
		if (!r.get("gender").isEmpty()) {
			me.gender = r.get("gender");
		}
		if (!r.get("introduce").isEmpty()) {
			me.introduce = r.get("introduce");
		}
		return ok("修改成功", null);
	}

	private JsonObject uploadVideo(Store.User me, Http r) {
		if (me == null) {
			return fail(0, "请先登录");
		}
		long duration;
		try {
			duration = Long.parseLong(r.get("duration"));
		} catch (NumberFormatException e) {
			return fail(0, "视频时长无效");
		}
		Store.Video v = store.newVideo(me.uid);
		v.title = r.get("title");
		v.types = r.get("types");
		v.avatar = r.get("avatar");
		v.duration = duration;
		v.longitude = r.get("longitude");
		v.latitude = r.get("latitude");
		String token = UUID.randomUUID().toString().replace("-", "");
		store.uploadTokens.put(token, v.vid);
		JsonObject data = new JsonObject();
		data.addProperty("token", token);
		data.addProperty("vid", v.vid);
		return ok("", data);
	}

	private JsonObject sendCode(String phone) {
		if (phone.isEmpty()) {
			return fail(0, "请输入手机号");
		}
		if (store.byPhone(phone) != null) {
			return fail(0, "该手机号已注册");
		}
		String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
		store.codes.put(phone, code);
		System.out.println("SMS to " + phone + ": verification code " + code);
		JsonObject data = new JsonObject();
		data.addProperty("pcode", code);
		return ok("验证码已发送：" + code, data);
	}

	private JsonObject register(String phone, String password, String code) {
		if (phone.isEmpty() || password.isEmpty()) {
			return fail(0, "请输入手机号和密码");
		}
		if (store.byPhone(phone) != null) {
			return fail(0, "该手机号已注册");
		}
		if (code.isEmpty() || !code.equals(store.codes.get(phone))) {
			return fail(0, "验证码错误");
		}
		store.codes.remove(phone);
		Store.User u = store.newUser("用户" + phone.substring(Math.max(0, phone.length() - 4)));
		u.phone = phone;
		u.password = password;
		store.startSession(u);
		return ok("注册成功", store.userInfo(u, true));
	}

	/** Platform "wechat" only; access_token must be one the WeChat endpoint issued for that openid. */
	private JsonObject oauth(Http r) {
		String openid = r.get("openid");
		if (!"wechat".equals(r.get("platform"))) {
			return fail(0, "不支持的登录方式");
		}
		if (openid.isEmpty() || !openid.equals(store.wxTokens.get(r.get("access_token")))) {
			return fail(0, "微信授权无效");
		}
		Store.User u = store.byOpenid(openid);
		if (u == null) {
			u = store.newUser("微信用户" + openid.substring(Math.max(0, openid.length() - 4)));
			u.openid = openid;
		}
		store.startSession(u);
		return ok("登录成功", store.userInfo(u, true));
	}

	private JsonObject videoInfo(Store.Video v, Store.User me) {
		if (v == null) {
			return fail(-1, "视频不存在或已删除");
		}
		JsonObject data = new JsonObject();
		data.addProperty("vid", v.vid);
		data.addProperty("url", v.url);
		data.addProperty("avatar", v.avatar);
		data.addProperty("title", v.title);
		data.addProperty("share", v.share);
		data.addProperty("good", String.valueOf(store.goodCount(v.vid)));
		data.addProperty("is_good", me != null && store.likes.contains(Store.pair(me.uid, v.vid)) ? "1" : "0");
		data.addProperty("is_follow", store.follows(me, v.uid) ? "1" : "0");
		data.addProperty("watch", String.valueOf(v.watch));
		data.addProperty("comment", String.valueOf(store.comments(v.vid).size()));
		data.addProperty("duration", String.valueOf(v.duration));
		data.addProperty("fsize", String.valueOf(v.fsize));
		data.add("user_info", store.userInfo(store.users.get(v.uid), false));
		return ok("", data);
	}

	/** #28: multipart type + photo, as me. */
	private JsonObject photoUpload(Http r) throws IOException {
		Store.User me = store.session(r.get("uid"), r.get("uhex"));
		if (me == null) {
			return fail(0, "请先登录");
		}
		String type = r.get("type");
		Http.Part photo = r.files.get("photo");
		if ((!type.equals("cover") && !type.equals("avatar")) || photo == null || photo.data.length == 0) {
			return fail(0, "上传的图片无效");
		}
		int dot = photo.filename.lastIndexOf('.');
		String ext = dot >= 0 ? photo.filename.substring(dot).toLowerCase(Locale.ROOT) : ".png";
		JsonObject data = new JsonObject();
		data.addProperty("url", store.saveFile(type + "_" + me.uid + "_" + UUID.randomUUID().toString().substring(0, 8) + ext, photo.data));
		return ok("上传成功", data);
	}

	/** The cloud upload: multipart token + file; the token from /app/upload/video is good once. */
	private Answer cloudUpload(Http r) throws IOException {
		String vid = store.uploadTokens.get(r.get("token"));
		Store.Video v = vid == null ? null : store.videos.get(vid);
		Http.Part file = r.files.get("file");
		if (v == null || v.state != Store.PENDING || file == null) {
			JsonObject body = new JsonObject();
			body.addProperty("response", GSON.toJson(fail(0, "bad token")));
			return Answer.json(400, body);
		}
		store.uploadTokens.remove(r.get("token"));
		v.url = store.saveFile("upload_" + v.vid + ".mp4", file.data);
		v.fsize = file.data.length;
		v.share = Store.SHARE + v.vid;
		v.created = System.currentTimeMillis();
		v.state = Store.VISIBLE;
		JsonObject data = new JsonObject();
		data.addProperty("share", v.share);
		JsonObject body = new JsonObject();
		body.addProperty("response", GSON.toJson(ok("", data)));
		return Answer.json(200, body);
	}

	/** WeChat's code exchange: codes are wxcode_<openid>_<nonce>, each good once. */
	private JsonObject wechatToken(Http r) {
		String code = r.get("code");
		int last = code.lastIndexOf('_');
		if (!code.startsWith("wxcode_") || last <= "wxcode_".length() || last == code.length() - 1 || !store.usedWxCodes.add(code)) {
			JsonObject error = new JsonObject();
			error.addProperty("errcode", 40029);
			error.addProperty("errmsg", "invalid code");
			return error;
		}
		String openid = code.substring("wxcode_".length(), last);
		String accessToken = UUID.randomUUID().toString().replace("-", "");
		store.wxTokens.put(accessToken, openid);
		JsonObject o = new JsonObject();
		o.addProperty("access_token", accessToken);
		o.addProperty("expires_in", 7200);
		// The refresh token is random and never recorded, and dispatch answers only
		// /sns/oauth2/access_token on this host. So, unlike WeChat, the refresh token can't be
		// exchanged for a new access token.
		o.addProperty("refresh_token", UUID.randomUUID().toString().replace("-", ""));
		o.addProperty("openid", openid);
		// The scope is always snsapi_userinfo, whatever the user authorized, where WeChat reports
		// the scope that was actually granted.
		o.addProperty("scope", "snsapi_userinfo");
		return o;
	}

	private List<Store.Video> videosOf(String uid) {
		List<Store.Video> list = new ArrayList<>();
		for (Store.Video v : store.visible()) {
			if (v.uid.equals(uid)) {
				list.add(v);
			}
		}
		return list;
	}

	private JsonObject videoPage(List<Store.Video> videos, Http r) {
		JsonArray list = new JsonArray();
		for (Store.Video v : page(videos, r)) {
			list.add(store.videoItem(v));
		}
		JsonObject data = new JsonObject();
		data.add("list", list);
		return ok("", data);
	}

	private JsonObject userPage(String uid, boolean following, Store.User me, Http r) {
		JsonArray list = new JsonArray();
		for (Store.User u : page(store.followList(uid, following), r)) {
			list.add(store.followItem(u, me));
		}
		JsonObject data = new JsonObject();
		data.add("list", list);
		return ok("", data);
	}

	/** Items (page-1)*pnum ... page*pnum-1; page from 1, pnum 20 unless given. */
	private static <T> List<T> page(List<T> items, Http r) {
		int page = number(r.get("page"), 1);
		int pnum = number(r.get("pnum"), 20);
		int from = (page - 1) * pnum;
		return from >= items.size() ? new ArrayList<T>() : items.subList(from, Math.min(items.size(), from + pnum));
	}

	private static int number(String s, int fallback) {
		try {
			int n = Integer.parseInt(s);
			return n > 0 ? n : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static JsonObject ok(String info, JsonObject data) {
		JsonObject o = new JsonObject();
		o.addProperty("code", 1);
		o.addProperty("info", info);
		if (data != null) {
			o.add("data", data);
		}
		return o;
	}

	/** An error answer: no data object, so the app's parser is not run on it. */
	private static JsonObject fail(int code, String info) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		o.addProperty("info", info);
		return o;
	}

	private static String contentType(String name) {
		if (name.endsWith(".png")) {
			return "image/png";
		}
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (name.endsWith(".mp4")) {
			return "video/mp4";
		}
		if (name.endsWith(".apk")) {
			return "application/vnd.android.package-archive";
		}
		return "application/octet-stream";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
