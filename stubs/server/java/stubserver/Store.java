// Stand-in server for the app's backend, photo host, cloud uploader and WeChat token endpoint: the state it keeps while it runs, and its JSON views.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {

	static final int PENDING = 0;
	static final int VISIBLE = 1;
	static final int DELETED = 2;

	static final String FILES = "http://www.host.example/files/";
	static final String SHARE = "http://www.host.example/share/";

	static final class User {
		String uid;
		String phone;
		String password;
		String nickname;
		String gender = "0";
		String introduce = "";
		String headimgurl;
		/** The WeChat openid for users created by /app/user/oauth. */
		String openid;
	}

	static final class Video {
		String vid;
		String uid;
		String title;
		String types;
		String avatar;
		String longitude;
		String latitude;
		String url;
		String share;
		long duration;
		long created;
		long fsize;
		int watch;
		int state = PENDING;
	}

	static final class Comment {
		String vid;
		String uid;
		String content;
		long created;
	}

	final File dir;
	final Map<String, User> users = new LinkedHashMap<>();
	/** uid → uhex of the live session. */
	final Map<String, String> sessions = new HashMap<>();
	/** phone → verification code. */
	final Map<String, String> codes = new HashMap<>();
	final Map<String, Video> videos = new LinkedHashMap<>();
	/** cloud upload token → vid, removed when used. */
	final Map<String, String> uploadTokens = new HashMap<>();
	/** "uid\nvid" pairs. */
	final Set<String> likes = new HashSet<>();
	/** "follower\nfollowee" pairs. */
	final Set<String> follows = new HashSet<>();
	final List<Comment> comments = new ArrayList<>();
	/** {uid, type, tkey, content}. */
	final List<String[]> reports = new ArrayList<>();
	final Set<String> usedWxCodes = new HashSet<>();
	/** WeChat access_token → openid. */
	final Map<String, String> wxTokens = new HashMap<>();
	final JsonArray vtype = new JsonArray();
	final JsonObject version;
	final JsonObject vmaker;
	final String defaultAvatar;
	private int nextUid = 10001;
	private int nextVid = 1;

	Store(File dir, JsonObject seed) throws IOException {
		this.dir = dir;
		long now = System.currentTimeMillis();
		defaultAvatar = saveFile("avatar_default.png", Media.png(0xbdbdbd, 160, 160));
		for (JsonElement e : seed.getAsJsonArray("vtype")) {
			JsonObject t = e.getAsJsonObject();
			JsonObject type = new JsonObject();
			type.addProperty("type", str(t, "type"));
			type.addProperty("name", str(t, "name"));
			type.addProperty("icon", saveFile("icon_" + str(t, "type") + ".png", Media.png(color(t), 96, 96)));
			vtype.add(type);
		}
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = new User();
			u.uid = str(o, "uid");
			u.phone = str(o, "phone");
			u.password = str(o, "password");
			u.nickname = str(o, "nickname");
			u.gender = str(o, "gender");
			u.introduce = str(o, "introduce");
			u.headimgurl = saveFile("avatar_" + u.uid + ".png", Media.png(color(o), 160, 160));
			users.put(u.uid, u);
			nextUid = Math.max(nextUid, Integer.parseInt(u.uid) + 1);
		}
		JsonArray seedVideos = seed.getAsJsonArray("videos");
		for (int i = 0; i < seedVideos.size(); i++) {
			JsonObject o = seedVideos.get(i).getAsJsonObject();
			Video v = new Video();
			v.vid = str(o, "vid");
			v.uid = str(o, "uid");
			v.title = str(o, "title");
			v.types = str(o, "types");
			v.duration = o.get("duration").getAsLong();
			v.watch = o.get("watch").getAsInt();
			v.longitude = "0";
			v.latitude = "0";
			v.avatar = saveFile("cover_" + v.vid + ".png", Media.png(color(o), 360, 480));
			byte[] mp4 = Media.mp4(v.duration, o.get("width").getAsInt(), o.get("height").getAsInt());
			v.url = saveFile("video_" + v.vid + ".mp4", mp4);
			v.fsize = mp4.length;
			v.share = SHARE + v.vid;
			v.created = now - (seedVideos.size() - i) * 3600000L;
			v.state = VISIBLE;
			videos.put(v.vid, v);
			nextVid = Math.max(nextVid, Integer.parseInt(v.vid) + 1);
		}
		for (JsonElement e : seed.getAsJsonArray("follows")) {
			follows.add(pair(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString()));
		}
		for (JsonElement e : seed.getAsJsonArray("likes")) {
			likes.add(pair(e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString()));
		}
		JsonArray seedComments = seed.getAsJsonArray("comments");
		for (int i = 0; i < seedComments.size(); i++) {
			JsonObject o = seedComments.get(i).getAsJsonObject();
			Comment c = new Comment();
			c.vid = str(o, "vid");
			c.uid = str(o, "uid");
			c.content = str(o, "content");
			c.created = now - (seedComments.size() - i) * 60000L;
			comments.add(c);
		}
		version = seed.getAsJsonObject("version");
		vmaker = seed.getAsJsonObject("vmaker");
		String download = str(version, "download");
		saveFile(download.substring(download.lastIndexOf('/') + 1), Media.apk(str(version, "description")));
	}

	/** Stores a file in the served directory and returns the URL that serves it. */
	String saveFile(String name, byte[] data) throws IOException {
		Files.write(new File(dir, name).toPath(), data);
		return FILES + name;
	}

	/** A stored file by its served name, or null. */
	File file(String name) {
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
			return null;
		}
		File f = new File(dir, name);
		return f.isFile() ? f : null;
	}

	User session(String uid, String uhex) {
		String live = sessions.get(uid);
		return live != null && !uhex.isEmpty() && live.equals(uhex) ? users.get(uid) : null;
	}

	String startSession(User u) {
		String uhex = UUID.randomUUID().toString().replace("-", "");
		sessions.put(u.uid, uhex);
		return uhex;
	}

	User newUser(String nickname) {
		User u = new User();
		u.uid = String.valueOf(nextUid++);
		u.nickname = nickname;
		u.headimgurl = defaultAvatar;
		users.put(u.uid, u);
		return u;
	}

	User byPhone(String phone) {
		for (User u : users.values()) {
			if (phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	User byOpenid(String openid) {
		for (User u : users.values()) {
			if (openid.equals(u.openid)) {
				return u;
			}
		}
		return null;
	}

	Video newVideo(String uid) {
		Video v = new Video();
		v.vid = String.valueOf(nextVid++);
		v.uid = uid;
		v.created = System.currentTimeMillis();
		videos.put(v.vid, v);
		return v;
	}

	/** Visible videos, newest first. */
	List<Video> visible() {
		List<Video> list = new ArrayList<>();
		for (Video v : videos.values()) {
			if (v.state == VISIBLE) {
				list.add(v);
			}
		}
		Collections.sort(list, (a, b) -> Long.compare(b.created, a.created));
		return list;
	}

	Video visibleVideo(String vid) {
		Video v = videos.get(vid);
		return v != null && v.state == VISIBLE ? v : null;
	}

	/** Comments on vid, newest first. */
	List<Comment> comments(String vid) {
		List<Comment> list = new ArrayList<>();
		for (Comment c : comments) {
			if (c.vid.equals(vid)) {
				list.add(c);
			}
		}
		Collections.sort(list, (a, b) -> Long.compare(b.created, a.created));
		return list;
	}

	int goodCount(String vid) {
		int n = 0;
		for (String p : likes) {
			if (p.endsWith("\n" + vid)) {
				n++;
			}
		}
		return n;
	}

	boolean follows(User me, String uid) {
		return me != null && follows.contains(pair(me.uid, uid));
	}

	/** The users that uid follows (following = true) or that follow uid, in uid order. */
	List<User> followList(String uid, boolean following) {
		List<User> list = new ArrayList<>();
		for (User u : users.values()) {
			if (follows.contains(following ? pair(uid, u.uid) : pair(u.uid, uid))) {
				list.add(u);
			}
		}
		return list;
	}

	static String pair(String a, String b) {
		return a + "\n" + b;
	}

	JsonObject userInfo(User u, boolean withUhex) {
		JsonObject o = new JsonObject();
		o.addProperty("uid", u.uid);
		if (withUhex) {
			o.addProperty("uhex", sessions.get(u.uid));
		}
		o.addProperty("nickname", u.nickname);
		o.addProperty("gender", u.gender);
		o.addProperty("introduce", u.introduce);
		o.addProperty("headimgurl", u.headimgurl);
		return o;
	}

	/** A VideoListModel. */
	JsonObject videoItem(Video v) {
		JsonObject o = new JsonObject();
		o.addProperty("vid", v.vid);
		o.addProperty("title", v.title);
		o.addProperty("avatar", v.avatar);
		o.addProperty("good", String.valueOf(goodCount(v.vid)));
		o.add("user_info", userInfo(users.get(v.uid), false));
		return o;
	}

	/** An ItemFollowAndFansEntity, is_follow relative to me. */
	JsonObject followItem(User u, User me) {
		JsonObject o = new JsonObject();
		o.addProperty("uid", u.uid);
		o.addProperty("nickname", u.nickname);
		o.addProperty("headimgurl", u.headimgurl);
		o.addProperty("is_follow", follows(me, u.uid) ? "1" : "0");
		return o;
	}

	JsonObject commentItem(Comment c) {
		JsonObject o = new JsonObject();
		o.addProperty("content", c.content);
		o.addProperty("ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(c.created)));
		o.add("user_info", userInfo(users.get(c.uid), false));
		return o;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** The seed's "#rrggbb" colour. */
	private static int color(JsonObject o) {
		return Integer.parseInt(str(o, "color").substring(1), 16);
	}
}
