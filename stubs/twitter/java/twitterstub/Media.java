// Part of the Twitter API stand-in (see TwitterStub): media/upload.json and the image host serving avatars, banners and media.
package twitterstub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * upload.twitter.com's media/upload.json (simple upload, and INIT/APPEND/FINALIZE/STATUS for
 * chunked ones), and the stub's own image host: avatars, banners and media as solid placeholder
 * PNGs, videos as the bytes uploaded.
 */
final class Media {

	private static final int EXPIRES_AFTER_SECS = 86_400;

	private final State state;

	Media(State state) {
		this.state = state;
	}

	void register(TwitterStub.Router r) {
		r.on("POST", "/1.1/media/upload.json", true, this::upload);
		r.on("GET", "/1.1/media/upload.json", true, this::status);
		r.on("GET", "/img/avatar/:file", false, this::avatar);
		r.on("GET", "/img/banner/:key/:size", false, this::banner);
		r.on("GET", "/img/media/:file", false, this::media);
	}

	private Map<String, Object> describe(State.Media m) {
		// Animated GIFs get the 7_ prefix here, the same as videos, whereas Twitter's media keys
		// for GIFs begin with 16_.
		return Json.obj("media_id", m.id, "media_id_string", String.valueOf(m.id), "media_key", (m.type.equals("photo") ? "3_" : "7_") + m.id,
				"expires_after_secs", EXPIRES_AFTER_SECS - (System.currentTimeMillis() - m.createdAt) / 1000);
	}

	private State.Media create(Call c, String mediaType) {
		State.Media m = new State.Media();
		m.id = state.nextId();
		m.ownerId = c.user.id;
		m.createdAt = System.currentTimeMillis();
		m.category = c.param("media_category");
		m.mediaType = mediaType;
		if (mediaType.startsWith("video/")) {
			m.type = "video";
		} else if (mediaType.equals("image/gif") && m.category != null && m.category.endsWith("_gif")) {
			m.type = "animated_gif";
		}
		state.media.put(m.id, m);
		return m;
	}

	/** The uploader's media of the media_id parameter. */
	private State.Media find(Call c) {
		State.Media m = state.media.get(c.longParam("media_id", 0));
		if (m == null || m.ownerId != c.user.id) {
			throw new Call.Fail(400, 0, "Invalid mediaId.");
		}
		return m;
	}

	private void upload(Call c) {
		String command = c.param("command");
		if (command == null) {
			byte[] data = c.files.get("media");
			if (data == null) {
				throw new Call.Fail(400, 38, "media parameter is missing.");
			}
			// A simple upload is always recorded and reported as image/jpeg, whatever bytes
			// arrive, whereas Twitter reports the media type it finds in the file.
			State.Media m = create(c, "image/jpeg");
			m.finalized = true;
			Map<String, Object> json = describe(m);
			json.put("size", data.length);
			// Any bytes are taken (a test's bitmap may not be a real image); the size when readable.
			BufferedImage image = null;
			try {
				image = ImageIO.read(new ByteArrayInputStream(data));
			} catch (IOException e) {
				// not an image the JDK reads
			}
			json.put("image", Json.obj("image_type", "image/jpeg", "w", image == null ? 0 : image.getWidth(), "h", image == null ? 0 : image.getHeight()));
			c.json(json);
		} else if (command.equals("INIT")) {
			if (c.param("total_bytes") == null || c.param("media_type") == null) {
				throw new Call.Fail(400, 0, "Invalid parameters: total_bytes and media_type are required.");
			}
			State.Media m = create(c, c.param("media_type"));
			m.totalBytes = c.longParam("total_bytes", 0);
			c.json(describe(m));
		} else if (command.equals("APPEND")) {
			State.Media m = find(c);
			byte[] data = c.files.get("media");
			if (m.finalized || data == null) {
				throw new Call.Fail(400, 0, m.finalized ? "Invalid mediaId." : "media parameter is missing.");
			}
			// Chunks are stored by segment_index with no limit on a chunk's size, unlike Twitter,
			// which refuses an APPEND chunk over 5 MB.
			m.segments.put((int) c.longParam("segment_index", 0), data);
			c.empty(204);
		} else if (command.equals("FINALIZE")) {
			State.Media m = find(c);
			long size = size(m);
			if (size != m.totalBytes) {
				throw new Call.Fail(400, 0, "Segments do not add up to provided total file size.");
			}
			m.finalized = true;
			Map<String, Object> json = describe(m);
			json.put("size", size);
			if (!m.type.equals("photo")) {
				json.put("video", Json.obj("video_type", m.mediaType));
				json.put("processing_info", Json.obj("state", "pending", "check_after_secs", 1));
			}
			c.json(json);
		} else {
			throw new Call.Fail(400, 0, "Invalid command.");
		}
	}

	/** STATUS: processing is over as soon as the upload is finalized. */
	private void status(Call c) {
		State.Media m = find(c);
		if (!"STATUS".equals(c.param("command")) || !m.finalized) {
			throw new Call.Fail(400, 0, "Invalid mediaId.");
		}
		Map<String, Object> json = describe(m);
		json.put("processing_info", Json.obj("state", "succeeded", "progress_percent", 100));
		c.json(json);
	}

	private static long size(State.Media m) {
		long size = 0;
		for (byte[] segment : m.segments.values()) {
			size += segment.length;
		}
		return size;
	}

	// ---- the image host ----

	/** Pixel sizes of Twitter's banner variants. */
	static int[] bannerSize(String size) {
		switch (size) {
		case "ipad": return new int[] { 626, 313 };
		case "ipad_retina": return new int[] { 1252, 626 };
		case "web": return new int[] { 520, 260 };
		case "web_retina": return new int[] { 1040, 520 };
		case "mobile": return new int[] { 320, 160 };
		case "mobile_retina": return new int[] { 640, 320 };
		default:
			String[] wh = size.split("x");
			return new int[] { Integer.parseInt(wh[0]), Integer.parseInt(wh[1]) };
		}
	}

	/** The user's colour, shifted for each new picture so a change shows. */
	private static int colour(State.User u, int version) {
		return (u.color + (version - 1) * 0x2F4F6F) & 0xFFFFFF;
	}

	private State.User owner(String key) {
		State.User u = key.matches("\\d+") ? state.user(Long.parseLong(key)) : null;
		if (u == null) {
			throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
		}
		return u;
	}

	/** /img/avatar/ID_VERSION_normal.png */
	private void avatar(Call c) throws IOException {
		String[] parts = c.param("file").split("_");
		State.User u = owner(parts[0]);
		c.bytes("image/png", png(colour(u, Integer.parseInt(parts[1])), 48, 48));
	}

	/** /img/banner/ID_VERSION/SIZE */
	private void banner(Call c) throws IOException {
		String[] parts = c.param("key").split("_");
		State.User u = owner(parts[0]);
		int[] wh = bannerSize(c.param("size"));
		c.bytes("image/png", png(colour(u, Integer.parseInt(parts[1])) ^ 0x202020, wh[0], wh[1]));
	}

	/** /img/media/ID.png, a colour of the media's own; /img/media/ID.mp4, the video uploaded. */
	private void media(Call c) throws IOException {
		String file = c.param("file");
		State.Media m = state.media.get(Long.parseLong(file.replaceFirst("\\.\\w+$", "")));
		if (m == null) {
			throw new Call.Fail(404, 34, "Sorry, that page does not exist.");
		}
		if (file.endsWith(".mp4") && !m.type.equals("photo")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (byte[] segment : m.segments.values()) {
				out.write(segment);
			}
			c.bytes(m.mediaType, out.toByteArray());
		} else {
			c.bytes("image/png", png(Long.hashCode(m.id * 0x9E3779B97F4A7C15L) & 0xFFFFFF, 128, 128));
		}
	}

	static byte[] png(int rgb, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[width];
		Arrays.fill(row, rgb);
		for (int y = 0; y < height; y++) {
			image.setRGB(0, y, width, 1, row, 0, width);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
