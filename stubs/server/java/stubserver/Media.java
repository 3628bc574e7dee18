// Stand-in server for the app's backend, photo host, cloud uploader and WeChat token endpoint: the placeholder files it makes (PNG, MP4, APK).
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Media {

	private Media() {
	}

	/** A solid-colour PNG of w x h pixels; rgb is 0xRRGGBB. */
	static byte[] png(int rgb, int w, int h) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * A minimal MP4: ftyp, then moov with mvhd (timescale 1000, duration in ms) and one video trak
	 * (tkhd with the width and height, mdia with mdhd and a 'vide' hdlr). No media data.
	 */
	static byte[] mp4(long durationMs, int width, int height) {
		Box ftyp = new Box("ftyp").str("isom").u32(512).str("isom").str("iso2").str("avc1").str("mp41");
		Box mvhd = new Box("mvhd").u32(0).u32(0).u32(0).u32(1000).u32(durationMs)
				.u32(0x00010000).u16(0x0100).zeros(10).matrix().zeros(24).u32(2);
		Box tkhd = new Box("tkhd").u32(0x00000003).u32(0).u32(0).u32(1).u32(0).u32(durationMs)
				.zeros(8).u16(0).u16(0).u16(0).u16(0).matrix().u32(width << 16).u32(height << 16);
		Box mdhd = new Box("mdhd").u32(0).u32(0).u32(0).u32(1000).u32(durationMs).u16(0x55c4).u16(0);
		Box hdlr = new Box("hdlr").u32(0).u32(0).str("vide").zeros(12).str("VideoHandler").zeros(1);
		Box mdia = new Box("mdia").add(mdhd).add(hdlr);
		Box trak = new Box("trak").add(tkhd).add(mdia);
		Box moov = new Box("moov").add(mvhd).add(trak);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] a = ftyp.bytes();
		byte[] b = moov.bytes();
		out.write(a, 0, a.length);
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	/** The placeholder for the update download: a zip archive (as an APK is) holding one text entry. */
	static byte[] apk(String description) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("README.txt"));
			zip.write(description.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	/** An ISO base media box: 32-bit size, four-character type, payload. */
	private static final class Box {
		private final String type;
		private final ByteArrayOutputStream payload = new ByteArrayOutputStream();

		Box(String type) {
			this.type = type;
		}

		Box u32(long v) {
			payload.write((int) (v >>> 24) & 0xff);
			payload.write((int) (v >>> 16) & 0xff);
			payload.write((int) (v >>> 8) & 0xff);
			payload.write((int) v & 0xff);
			return this;
		}

		Box u16(int v) {
			payload.write((v >>> 8) & 0xff);
			payload.write(v & 0xff);
			return this;
		}

		Box str(String s) {
			byte[] b = s.getBytes(StandardCharsets.US_ASCII);
			payload.write(b, 0, b.length);
			return this;
		}

		Box zeros(int n) {
			for (int i = 0; i < n; i++) {
				payload.write(0);
			}
			return this;
		}

		/** The identity transformation matrix (16.16 and 2.30 fixed point). */
		Box matrix() {
			return u32(0x00010000).u32(0).u32(0).u32(0).u32(0x00010000).u32(0).u32(0).u32(0).u32(0x40000000);
		}

		Box add(Box child) {
			byte[] b = child.bytes();
			payload.write(b, 0, b.length);
			return this;
		}

		byte[] bytes() {
			byte[] body = payload.toByteArray();
			Box whole = new Box(null);
			whole.u32(8 + body.length).str(type);
			whole.payload.write(body, 0, body.length);
			return whole.payload.toByteArray();
		}
	}
}
