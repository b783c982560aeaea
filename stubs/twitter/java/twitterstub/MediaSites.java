// Part of the Twitter API stand-in (see TwitterStub): the Periscope and Vine pages the app's preview fetchers read.
package twitterstub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the linked media sites the app's preview fetchers read (system property
 * bridavik.mediasites.url = the stub's base URL): Periscope's public API and Vine's embed page,
 * each built from the id asked, with placeholder PNGs and a placeholder video under /sites/.
 */
final class MediaSites {

	private final String baseUrl;

	MediaSites(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	void register(TwitterStub.Router r) {
		r.on("GET", "/api/v2/getAccessPublic", false, this::periscopeAccess);
		r.on("GET", "/api/v2/getBroadcastPublic", false, this::periscopeBroadcast);
		r.on("GET", "/v/:id/embed/simple", false, this::vineEmbed);
		r.on("GET", "/sites/img/:file", false, this::image);
		r.on("GET", "/sites/video/:file", false, this::video);
	}

	/** Periscope getAccessPublic?token=ID: the broadcast (no image) and its replay stream. */
	private void periscopeAccess(Call c) {
		String id = c.param("token");
		c.json(Json.obj("broadcast", Json.obj("id", id), "replay_url", baseUrl + "/sites/video/" + id + ".mp4"));
	}

	/** Periscope getBroadcastPublic?broadcast_id=ID: the broadcast with its image. */
	private void periscopeBroadcast(Call c) {
		String id = c.param("broadcast_id");
		c.json(Json.obj("broadcast", Json.obj("id", id, "image_url", baseUrl + "/sites/img/" + id + ".png")));
	}

	/** vine.co/v/ID/embed/simple: a page with its thumbnail and video. */
	private void vineEmbed(Call c) {
		String id = c.param("id");
		c.text(200, "text/html; charset=utf-8", "<html><body><img class=\"thumbnail\" src=\"" + baseUrl + "/sites/img/" + id
				+ ".png\"><video src=\"" + baseUrl + "/sites/video/" + id + ".mp4\"></video></body></html>");
	}

	private void image(Call c) throws IOException {
		c.bytes("image/png", Media.png(c.param("file").hashCode() & 0xFFFFFF, 64, 64));
	}

	/** Not a playable film (no encoder here): an MP4 file-type box, enough for a player to be handed. */
	private void video(Call c) {
		byte[] ftyp = "\0\0\0\u0018ftypisom\0\0\0\u0001isomavc1".getBytes(StandardCharsets.ISO_8859_1);
		c.bytes("video/mp4", ftyp);
	}
}
