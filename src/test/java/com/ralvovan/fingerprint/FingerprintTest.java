/*
 * Checks the library's return values, fields and message codes against SsFinger, which reads each
 * capture from a folder. Each test gets a new TemporaryFolder as that folder through the
 * ssfinger.frames property. press writes one synthetic ridge frame into it, and captures consume
 * frames in file-name order. Messages reach codes, and image messages reach images, through the
 * main-looper handler. waitFor clears codes and pumps the looper until an ending code arrives.
 */
package com.ralvovan.fingerprint;

import static com.ralvovan.fingerprint.FingerprintExample.answerPermission;
import static com.ralvovan.fingerprint.FingerprintExample.plugReader;
import static com.ralvovan.fingerprint.FingerprintExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sdses.fingerJar.SsFinger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
	@Rule
	public TemporaryFolder sensor = new TemporaryFolder();
	private final List<Integer> codes = new ArrayList<>();
	private final List<byte[]> images = new ArrayList<>();
	private Context context;
	private Fingerprint fingerprint;
	/**
	 * A capture taken before the property points at this test's folder; press copies it for the
	 * BMP header and palette and overwrites every pixel.
	 */
	private byte[] blank;
	/**
	 * Numbers the frame files, so name order is press order.
	 */
	private int frames = 0;

	@Before
	public void setUp() {
		blank = new SsFinger(null, null).getFingerByteData(11, 0);
		// Each test reads only its own folder, so frames left by another test are never read.
		System.setProperty("ssfinger.frames", sensor.getRoot().getPath());
		context = RuntimeEnvironment.getApplication();
		fingerprint = new Fingerprint(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				codes.add(msg.what);
				if (msg.what == 0)
					images.add(msg.getData().getByteArray("imageBuffer"));
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		fingerprint.FP_Close();
		Thread.sleep(100);
	}

	/** Puts a finger on the sensor for one frame: ridges 8 pixels apart at the given angle. */
	private void press(double degrees) throws Exception {
		// The sine of the distance along direction a, times π/4, repeats every 8 pixels and spans
		// 28 to 228. At 0°, for example, x=2 gets 128+100=228 and x=6 gets 28. That spread puts
		// every 16-pixel block over SsFinger's deviation threshold of 20.
		double a = Math.toRadians(degrees);
		byte[] frame = blank.clone();
		// 1078 is where SsFinger's pixels start, after its 54-byte header and 1024-byte palette,
		// and both sides index rows the same way.
		for (int y = 0; y < 360; y++)
			for (int x = 0; x < 256; x++)
				frame[1078 + y * 256 + x] = (byte) (128 + 100 * Math.sin((x * Math.cos(a) + y * Math.sin(a)) * Math.PI / 4));
		// %03d keeps name order equal to number order up to 999 frames; SsFinger takes the lowest
		// name first.
		Files.write(new File(sensor.getRoot(), String.format("%03d.bmp", frames++)).toPath(), frame);
	}

	/**
	 * Plugs a reader that already has permission, leaves one frame and waits for 1, -13 or -100.
	 */
	private void enrol(double degrees) throws Exception {
		plugReader(context, true);
		press(degrees);
		fingerprint.StartRegistTempletThread();
		waitFor(codes, 1, -13, -100);
	}

	private void enrolAndVerify(double degrees) throws Exception {
		enrol(degrees);
		press(degrees);
		fingerprint.StartCompareFeatureThread();
		waitFor(codes, 3, -13, -100);
	}

	@Test
	public void opensReaderOrReportsNone() {
		// With no reader plugged the call gives -3; with one that has permission it gives 1.
		assertEquals(-3, fingerprint.initUsbDevice());
		plugReader(context, true);
		assertEquals(1, fingerprint.initUsbDevice());
		assertEquals(fingerprint.TCFinger.getDeviceInfo(), fingerprint.VersionString);
	}

	@Test
	public void asksPermissionAndReportsTheAnswer() throws Exception {
		UsbDevice reader = plugReader(context, false);
		// Without permission, initUsbDevice returns -1 and the answer arrives only by broadcast.
		assertEquals(-1, fingerprint.initUsbDevice());
		answerPermission(context, reader, false);
		waitFor(codes, 100, -100);
		// A denial posts only -100, and the same instance still accepts a later grant.
		assertEquals(List.of(-100), codes);
		answerPermission(context, reader, true);
		waitFor(codes, 100, -100);
		assertEquals(List.of(100), codes);
	}

	@Test
	public void rootBuildReadsSerialAndVersionOnceAndEnrols() throws Exception {
		// With root_version set, a reader lacking permission still opens with 1.
		fingerprint.root_version = true;
		assertEquals(-3, fingerprint.initUsbDevice());
		plugReader(context, false);
		assertEquals(1, fingerprint.initUsbDevice());
		// Only the text up to the NUL is checked; what follows it is left open.
		assertTrue(fingerprint.SNString.startsWith("STANDIN-SN-0001\0"));
		String version = fingerprint.VersionString;
		assertTrue(version.startsWith("stand-in driver 1.0\0"));
		assertEquals(1, fingerprint.initUsbDevice());
		// A second open keeps the very same String, so the version is not read again.
		assertSame(version, fingerprint.VersionString);
		press(30);
		fingerprint.StartRegistTempletThread();
		waitFor(codes, 1, -13, -100);
		// Enrolment then posts the same codes as with permission.
		assertEquals(List.of(0, 101, 1), codes);
	}

	@Test
	public void enrolsFirstGoodFrame() throws Exception {
		enrol(30);
		assertEquals(List.of(0, 101, 1), codes);
		assertTrue(fingerprint.feaTempletString.length() > 0);
	}

	@Test
	public void verifiesSameFingerAndRejectsAnother() throws Exception {
		enrolAndVerify(30);
		// After the enrol waitFor cleared codes, these are the verification's messages only.
		assertEquals(List.of(0, 2, 3), codes);
		assertTrue(fingerprint.isregisted);
		// 30° and 120° are perpendicular. SsFinger's comparison averages cos(2 × 90°) = -1 over
		// the blocks and clamps the result to 0, where the same angle scores about 100.
		press(120);
		fingerprint.StartCompareFeatureThread();
		waitFor(codes, 3, -13, -100);
		assertEquals(List.of(-2, 3), codes);
	}

	@Test
	public void streamsImagesAndMatchesOnceVerified() throws Exception {
		enrolAndVerify(30);
		// Two frames are queued, a match and then a perpendicular one, and they are read in that
		// order.
		press(30);
		press(120);
		fingerprint.StartExtractFeatureAndImageThread();
		// Only -2 ends the wait; codes may hold more than four entries, hence subList.
		waitFor(codes, -2);
		assertEquals(List.of(0, 2, 0, -2), codes.subList(0, 4));
		// images is never cleared, so its last entry is the newest: 1078 + 256 × 360 = 93238
		// bytes, one whole SsFinger frame.
		assertEquals(93238, images.get(images.size() - 1).length);
	}

	@Test
	public void closeStopsRunningThread() throws Exception {
		plugReader(context, true);
		fingerprint.StartExtractFeatureAndImageThread();
		// Waits for the first image message, so the thread is known to be running before the
		// close.
		waitFor(codes, 0);
		fingerprint.FP_Close();
		Thread.sleep(200);
		// The first sleep and idle drain messages posted before the close took effect; only the
		// second window must stay silent.
		shadowOf(Looper.getMainLooper()).idle();
		codes.clear();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), codes);
	}

	@Test
	public void savesTextOverwritingTheFile() throws Exception {
		fingerprint.saveToSDCard("templet.txt", "a longer first text");
		// A shorter second text leaves no tail of the first, so the file is overwritten, not
		// appended to.
		fingerprint.saveToSDCard("templet.txt", "second");
		File file = new File(Environment.getExternalStorageDirectory(), "templet.txt");
		assertEquals("second", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void threadsWithoutReaderReport100() throws Exception {
		// No reader is plugged, so each of the three threads posts -100 alone.
		for (Runnable start : List.<Runnable>of(fingerprint::StartRegistTempletThread,
				fingerprint::StartCompareFeatureThread, fingerprint::StartExtractFeatureAndImageThread)) {
			start.run();
			waitFor(codes, -100);
			assertEquals(List.of(-100), codes);
		}
	}

	@Test
	public void noFingerTimesOut() throws Exception {
		plugReader(context, true);
		fingerprint.StartRegistTempletThread();
		waitFor(codes, -13, -100);
		// A reader with permission but no frames makes registration post 10 twenty-one times and
		// then -13.
		List<Integer> expected = new ArrayList<>(Collections.nCopies(21, 10));
		expected.add(-13);
		assertEquals(expected, codes);
		fingerprint.StartCompareFeatureThread();
		waitFor(codes, -13, -100);
		// Verification ends with -13 alone, without any 10.
		assertEquals(List.of(-13), codes);
	}
}
