/*
 * Drives the fingerprint library end to end on Robolectric. It plugs in a reader without
 * permission, calls initUsbDevice and broadcasts the permission answer, then enrols a template,
 * verifies a finger, saves the template and closes the reader. Every message the library posts to
 * the main-looper handler lands in codes. Each step waits through waitFor for one of its ending
 * codes before the next begins. FingerprintTest reuses the static helpers.
 */
package com.ralvovan.fingerprint;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The library as an app calls it, with Robolectric as the Android host and the stand-in reader:
 * mvn -q test -Dtest=FingerprintExample -Dssfinger.frames=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// No permission yet, so the run also goes through the permission answer.
		UsbDevice reader = plugReader(context, false);
		List<Integer> codes = new ArrayList<>();
		Fingerprint fingerprint = new Fingerprint(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				System.out.println("message " + msg.what);
				// The handler runs on the main looper, which Robolectric runs on the test thread
				// inside waitFor's idle calls, so the plain ArrayList is touched from one thread
				// only.
				codes.add(msg.what);
			}
		});
		System.out.println("initUsbDevice " + fingerprint.initUsbDevice());
		answerPermission(context, reader, true);
		// Per FingerprintTest, a grant comes back as 100 and a denial as -100; either one ends the
		// wait.
		waitFor(codes, 100, -100);
		fingerprint.StartRegistTempletThread();
		// Unlike FingerprintTest's enrol, -1 also ends this wait.
		waitFor(codes, 1, -1, -13, -100);
		fingerprint.StartCompareFeatureThread();
		waitFor(codes, 3, -13, -100);
		if (fingerprint.feaTempletString != null) {
			fingerprint.saveToSDCard("templet.txt", fingerprint.feaTempletString);
			System.out.println("saved " + new File(Environment.getExternalStorageDirectory(), "templet.txt"));
		}
		fingerprint.FP_Close();
	}

	/** Plugs a reader into Robolectric's UsbManager, with or without the app's permission. */
	static UsbDevice plugReader(Context context, boolean permission) {
		// These fields are set by reflection, through the no-argument constructor and the private
		// fields.
		UsbDevice reader = ReflectionHelpers.callConstructor(UsbDevice.class);
		ReflectionHelpers.setField(reader, "mVendorId", 0x735F);
		ReflectionHelpers.setField(reader, "mProductId", 0x1303);
		ReflectionHelpers.setField(reader, "mName", "/dev/bus/usb/001/002");
		// The shadow lists the device in the manager's device list and records whether the app
		// holds permission for it.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, permission);
		return reader;
	}

	/** Answers the permission request as the system would. */
	static void answerPermission(Context context, UsbDevice reader, boolean granted) {
		// Permission is updated before the broadcast, so a receiver that checks hasPermission
		// already sees the answer.
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(reader, granted);
		context.sendBroadcast(new Intent("com.ralvovan.usbpermission")
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
	}

	/** Runs the main looper until one of ends arrives, or 10 s; codes then holds what came. */
	static void waitFor(List<Integer> codes, Integer... ends) throws InterruptedException {
		// Cleared first, so codes holds only messages handled during this wait.
		codes.clear();
		// 500 rounds of 20 ms give the 10 s. Each round idles the main looper to deliver what
		// worker threads posted, then sleeps to let them run. A timeout returns quietly and leaves
		// the failure to the caller's assertions.
		for (int i = 0; i < 500 && Collections.disjoint(codes, Arrays.asList(ends)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
