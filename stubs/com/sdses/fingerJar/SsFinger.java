/*
 * Stand-in for the reader's vendor SDK: the reader is a device that can't be had here. Written
 * from Fingerprint's calls alone. The sensor is the folder named by the system property
 * "ssfinger.frames": each capture takes the first file there in name order and deletes it.
 */
package com.sdses.fingerJar;

import android.hardware.usb.UsbDeviceConnection;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class SsFinger {
	// Frames are 8-bit grayscale BMPs: 54-byte header, 1024-byte palette, then the pixels.
	private static final int WIDTH = 256, HEIGHT = 360, PIXELS = 1078, BLOCK = 16;
	private byte[] frame = blankFrame();

	public SsFinger(UsbDeviceConnection connection, Object options) {
	}

	public String getDeviceInfo() {
		return "SsFinger stand-in reader 1.0";
	}

	/**
	 * One capture: waits a frame time, then takes the next frame file, or a blank frame (no
	 * finger) when there is none.
	 */
	public byte[] getFingerByteData(int mode, int timeout) {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		String dir = System.getProperty("ssfinger.frames");
		File[] files = dir == null ? null : new File(dir).listFiles(File::isFile);
		if (files != null && files.length > 0) {
			Arrays.sort(files);
			try {
				frame = Files.readAllBytes(files[0].toPath());
				files[0].delete();
				return frame;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		frame = blankFrame();
		return frame;
	}

	/** 0 to 100: the share of blocks of the last frame that hold ridge contrast. */
	public int getFingerQuality() {
		int ridges = 0;
		for (int by = 0; by < HEIGHT / BLOCK; by++)
			for (int bx = 0; bx < WIDTH / BLOCK; bx++)
				if (hasRidges(frame, bx, by))
					ridges++;
		return 100 * ridges / ((HEIGHT / BLOCK) * (WIDTH / BLOCK));
	}

	/**
	 * The ridge orientation in degrees (0 to 179) of each block, from its grey-level gradients,
	 * or "-" for a block without ridges; comma separated.
	 */
	public String getFingerInfoQuick(int mode, byte[] image) {
		StringBuilder feature = new StringBuilder();
		for (int by = 0; by < HEIGHT / BLOCK; by++)
			for (int bx = 0; bx < WIDTH / BLOCK; bx++) {
				if (feature.length() > 0)
					feature.append(',');
				if (!hasRidges(image, bx, by)) {
					feature.append('-');
					continue;
				}
				double vx = 0, vy = 0;
				for (int y = Math.max(1, by * BLOCK); y < Math.min(HEIGHT - 1, (by + 1) * BLOCK); y++)
					for (int x = Math.max(1, bx * BLOCK); x < Math.min(WIDTH - 1, (bx + 1) * BLOCK); x++) {
						int gx = pixel(image, x + 1, y) - pixel(image, x - 1, y);
						int gy = pixel(image, x, y + 1) - pixel(image, x, y - 1);
						vx += 2 * gx * gy;
						vy += gx * gx - gy * gy;
					}
				long degrees = Math.round(Math.toDegrees(Math.atan2(vx, vy) / 2));
				feature.append((degrees + 180) % 180);
			}
		return feature.toString();
	}

	/**
	 * 0 to 100: the mean agreement of the orientations of the blocks that hold ridges in both
	 * features; 0 when either is missing.
	 */
	public int fingerComparison(String feature, String templet) {
		if (feature == null || templet == null)
			return 0;
		String[] a = feature.split(","), b = templet.split(",");
		double sum = 0;
		int n = 0;
		for (int i = 0; i < Math.min(a.length, b.length); i++)
			if (!a[i].equals("-") && !b[i].equals("-")) {
				sum += Math.cos(Math.toRadians(2 * (Integer.parseInt(a[i]) - Integer.parseInt(b[i]))));
				n++;
			}
		return n == 0 ? 0 : (int) Math.max(0, Math.round(100 * sum / n));
	}

	private static int pixel(byte[] image, int x, int y) {
		return image[PIXELS + y * WIDTH + x] & 0xff;
	}

	/** A block holds ridges when its grey levels spread with a standard deviation over 20. */
	private static boolean hasRidges(byte[] image, int bx, int by) {
		long sum = 0, squares = 0;
		for (int y = by * BLOCK; y < (by + 1) * BLOCK; y++)
			for (int x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
				int p = pixel(image, x, y);
				sum += p;
				squares += p * p;
			}
		int n = BLOCK * BLOCK;
		return squares * n - sum * sum > 400L * n * n;
	}

	private static byte[] blankFrame() {
		ByteBuffer bmp = ByteBuffer.allocate(PIXELS + WIDTH * HEIGHT).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(PIXELS);
		bmp.putInt(40).putInt(WIDTH).putInt(HEIGHT).putShort((short) 1).putShort((short) 8);
		bmp.putInt(0).putInt(WIDTH * HEIGHT).putInt(0).putInt(0).putInt(256).putInt(0);
		for (int i = 0; i < 256; i++)
			bmp.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
		while (bmp.hasRemaining())
			bmp.put((byte) 255);
		return bmp.array();
	}
}
