/*
 * Drives a USB fingerprint reader and reports every outcome to the caller through a Handler.
 * initUsbDevice finds the reader, obtains USB permission (or, in root mode, starts the native
 * library) and wraps the opened connection in an SsFinger. The three worker threads then use that
 * SsFinger to capture images, score quality, build a template and compare captures against it. The
 * volatile isworking flag gates each loop and FP_Close clears it, while feaTempletString and
 * isregisted, set by registration and comparison, are read by the extraction thread. Each Start
 * method returns 0 at once, so results arrive only as Handler messages.
 */
package com.ralvovan.fingerprint;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.sdses.fingerJar.SsFinger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

public class Fingerprint {
	
	/**
	 * Worker threads read this while FP_Close or the threads themselves clear it, hence volatile;
	 * each Start method sets it before its thread starts.
	 */
	public volatile boolean isworking = false;
	public boolean isconnected = false;
	public int outoftime_count = 0;
	public boolean isregisted = false;
	String VersionString = null;
	String SNString = null;
	
	/**
	 * Cleared once a capture is accepted and set again when quality drops below 60, so the finger
	 * must be lifted before the next image is taken.
	 */
	public boolean isreadyfornextregist = true;
	private int feature_count = 0;
	public byte[] feature = new byte[513];
	public byte[] feature0 = new byte[513];
	public byte[] feature1 = new byte[513];
	public byte[] feature2 = new byte[513];
	public byte[] feature_templet = new byte[513];
	/**
	 * Template text built at registration; comparisons match each new capture against it.
	 */
	public String feaTempletString = null;
	public float score;
	/**
	 * The reader's USB vendor id (0x735F) and product id (0x1303), which checkusbdevice looks for.
	 */
	public final int VID = 29535, current_PID = 4867;
	public boolean root_version = false;//决定是使用正常版本还是ROOT版本
	
	public FingerprintJni fingerprintJni;

	Context context;
	public int imgSize = 0, nResult = 0;
	public int[] ImageAttr = new int[3];
	public byte[] snbuffer = new byte[64];
	public byte[] Versionbuffer = new byte[64];
	public byte[] imageBuffer = new byte[93238];
	public byte[] imageBuffer1 = new byte[93238];
	public byte[] TESOimageBuffer = new byte[251078];
	private Handler mhandler;
	private UsbManager usbManager;
	private UsbDevice usbDevice;
	private UsbDeviceConnection usbConnection = null;
	private PermissionReceiver permissionReceiver = null;
	SsFinger TCFinger = null;
	
	
	public Fingerprint(Context context, Handler mhandler) {
		fingerprintJni = new FingerprintJni(context);
		this.mhandler = mhandler;
		this.context = context;
	}
	/**
	 * 检查USB指纹设备
	 */
	private boolean checkusbdevice() {
		Log.e("checkusbdevice",	"checkusbdevice  in ");
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> devlist = usbManager.getDeviceList();
		Iterator<UsbDevice> devs = devlist.values().iterator();
		// Returns true at the first device whose product id or vendor id matches; usbDevice keeps
		// the last device examined, and initUsbDevice opens that one.
		while (devs.hasNext()) {
			usbDevice = devs.next();
			Log.e("checkusbdevice",
					"d.getProductId() = "
							+ String.format("%04X", usbDevice.getProductId()));
			Log.e("checkusbdevice",
					"d.getVendorId() = "
							+ String.format("%04X", usbDevice.getVendorId()));
			if (usbDevice.getProductId() == current_PID
					|| VID == usbDevice.getVendorId()) {
				Log.e("checkusbdevice", "找到一个指纹设备");
				return true;
			}
		}
		return false;
	}
	/**
	 * 初始化指纹设备
	 */
	public  int initUsbDevice() {
		Log.e("fingerprint", "initUsbDevice in ");
		// Ends as 1 when SsFinger is ready, -3 when no device matches, and -1 when the native init
		// fails or permission has only been requested; in that last case PermissionReceiver reruns
		// this method once the user answers.
		int result = -1;
		if (root_version) {
			Log.e("handleMessage", "fingerprint.root_version");
			tesoutil.upgradedirPermission("/dev/bus/usb");
		}
		boolean checkusbdevice = checkusbdevice();
		if (checkusbdevice && root_version == false) {
			if (usbManager.hasPermission(usbDevice) == false) {
				PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
						context, 0, new Intent("com.ralvovan.usbpermission"),
						0);
				// The receiver is registered at most once per instance, so repeated calls do not
				// stack receivers.
				if (permissionReceiver == null) {
					permissionReceiver = new PermissionReceiver();
					context.registerReceiver(permissionReceiver,
							new IntentFilter("com.ralvovan.usbpermission"));
				}
				usbManager.requestPermission(usbDevice, mPermissionIntent);
			} else {
				// Any earlier connection is closed before reopening, so each instance holds one
				// open connection.
				if (usbConnection != null)
					usbConnection.close();
				usbConnection = usbManager
						.openDevice(usbDevice);
				TCFinger = new SsFinger(usbConnection, null);
				VersionString = TCFinger.getDeviceInfo();
				result = 1;
			}

		} else if (checkusbdevice) {
			if (fingerprintJni.LIVESCAN_Init1() == 1) {
				if (usbConnection != null)
					usbConnection.close();
				usbConnection = usbManager.openDevice(usbDevice);
				TCFinger = new SsFinger(usbConnection, null);
				// SN and version are read only on the first successful root-mode init; the 1 set
				// below replaces FP_GetVersion's return value.
				if (VersionString == null) {
					// 获取指纹sn代码段
					fingerprintJni.FP_GetSn(snbuffer);
					// 获取指纹版本信息代码段
					result = fingerprintJni.FP_GetVersion(Versionbuffer);
					try {
						SNString = new String(snbuffer, "ISO-8859-1");
						VersionString = new String(Versionbuffer, "ISO-8859-1");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
				result = 1;
			} else {
				result = -1;
			}
		} else {
			Log.e("handleMessage", "not found device");
			result = -3;
		}

		return result;
	}
	
	private class PermissionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e("techsino fingerprint", "PermissionReceiver onReceive ");
			if (intent.getAction().equals("com.ralvovan.usbpermission")) {
				// Root mode ignores the broadcast; otherwise 100 is sent if the retried init
				// succeeds, and -100 if it fails or permission was denied.
				if (root_version == false) {
					if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
							false)) {
						mhandler.sendEmptyMessage(-100);
						Log.i("techsino fingerprint", "用户拒绝该程序访问Teso设备！");
					} else {
						Log.i("techsino fingerprint", "用户授权该程序访问Teso设备！");
						if (0 < initUsbDevice()) {
							mhandler.sendEmptyMessage(100);
						}else {
							mhandler.sendEmptyMessage(-100);
						}
					}

				}
			}
		}
	}

	public int StartExtractFeatureAndImageThread() {
		isworking = true;
		Log.e("fingerprint", "StartExtractFeatureAndImageThread");
		new Thread(new Runnable() {
			@Override
			public void run() {
				// On failure isworking is cleared, so the loop below never runs.
				if (0 > initUsbDevice()) {
					mhandler.sendEmptyMessage(-100);
					isworking = false;
				}
				while (isworking) {
					Log.e("fingerprint", "StartExtractFeatureAndImageThread loop begin");
					// Each pass sends the raw image as message 0 under key imageBuffer. Once a
					// template is registered and quality is at least 60, it also sends 2 for a
					// score of 60 or more and -2 otherwise.
					byte[] imageBufferTemp = TCFinger.getFingerByteData(11, 0);
					int FPScore = TCFinger.getFingerQuality();
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putByteArray("imageBuffer", imageBufferTemp); // 以字节数组的形式添加
					msg.setData(b);
					msg.what = 0;
					mhandler.sendMessage(msg);
					if (FPScore >= 60 && isregisted) {
						String GAfeature = TCFinger.getFingerInfoQuick(1,
								imageBufferTemp);
						int score = TCFinger.fingerComparison(GAfeature,
								feaTempletString);
						Log.e("GA", "TCFinger.fingerComparison :"
								+ String.valueOf(score));
						if (score >= 60) {
							mhandler.sendEmptyMessage(2);
						} else {
							mhandler.sendEmptyMessage(-2);
						}
					} else {
						if (nResult < 0) {
							mhandler.sendEmptyMessage(10);
							if (nResult == -4) {
								isworking = false;
								mhandler.sendEmptyMessage(-100);
								break;
							}
						}
					}
				}
			}
		}).start();
		return 0;
	}

	

	
	/*****
	 * 开启指纹注册线程
	 */
	public int StartRegistTempletThread() {
		isworking = true;
		outoftime_count = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A capture is accepted when quality is at least 60 and the previous finger was
				// lifted. For example, the first accepted image goes through savefeature with
				// feature_count 0, which sends 101 and raises the count to 1, so the template is
				// built from that same image below.
				feature_count = 0;
				int FPScore = 0;
				if (0 > initUsbDevice()) {
					mhandler.sendEmptyMessage(-100);
					isworking = false;
				}
				while (isworking) {
					byte[] imageBufferTemp = TCFinger.getFingerByteData(11, 0);
					FPScore = TCFinger.getFingerQuality();
					if (FPScore >= 60) {
						if (isreadyfornextregist) {
							System.arraycopy(imageBufferTemp, 0, imageBuffer1, 0, 93238);
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putByteArray("imageBuffer", imageBuffer1); // 以字节数组的形式添加
							msg.setData(b);
							msg.what = 0;
							mhandler.sendMessage(msg);
							savefeature(feature);
							outoftime_count = 0;
							isreadyfornextregist = false;
						} else {
							// outoftime_count is shared by both branches and reset only on an
							// accepted capture; the check reads it before incrementing, so a count
							// of 10 here or 20 below ends the run with -13.
							if (outoftime_count++ >= 10) {
								isworking = false;
								mhandler.sendEmptyMessage(-13);
								return;
							}
							mhandler.sendEmptyMessage(-10);
						}
					} else {
						isreadyfornextregist = true;
						mhandler.sendEmptyMessage(10);
						if (outoftime_count++ >= 20) {
							isworking = false;
							mhandler.sendEmptyMessage(-13);
							return;
						}
					}
					if (feature_count == 1) {
						int result = 1;
						feaTempletString = TCFinger.getFingerInfoQuick(1,
								imageBufferTemp);
						// result is fixed at 1, so the outcome depends only on a non-empty
						// template: 1 on success, -1 otherwise.
						if (result > 0 && !TextUtils.isEmpty(feaTempletString)) {
							mhandler.sendEmptyMessage(1);
						} else {
							mhandler.sendEmptyMessage(-1);
						}
						isworking = false;
						break;
					}
				}
			}
		}).start();
		return 0;
	}

	public int StartCompareFeatureThread() {
		isworking = true;
		outoftime_count = 0;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (0 > initUsbDevice()) {
					mhandler.sendEmptyMessage(-100);
					isworking = false;
				}

				while (isworking) {
					byte[] imageBufferTemp = TCFinger.getFingerByteData(11, 0);
					int FPScore = TCFinger.getFingerQuality();
					// Thresholds here are strictly above 60, unlike the at-least-60 checks
					// elsewhere. One good capture ends the run: a match sends image message 0,
					// then 2 and 3, and sets isregisted so the extraction thread starts matching;
					// a miss sends -2 and 3.
					if (FPScore > 60) {
						String GAfeature = TCFinger.getFingerInfoQuick(1,
								imageBufferTemp);
						int score = TCFinger.fingerComparison(GAfeature,
								feaTempletString);
						Log.e("GA", "TCFinger.fingerComparison :"
								+ String.valueOf(score));
						if (score > 60) {
							System.arraycopy(imageBufferTemp, 0, imageBuffer1, 0, 93238);
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putByteArray("imageBuffer", imageBuffer1); // 以字节数组的形式添加
							msg.setData(b);
							msg.what = 0;
							mhandler.sendMessage(msg);
							
							mhandler.sendEmptyMessage(2);
							mhandler.sendEmptyMessage(3);
							isregisted = true;
						} else {
							mhandler.sendEmptyMessage(-2);
							mhandler.sendEmptyMessage(3);
						}
						isworking = false;
						break;
					}else {
						// Up to 21 low-quality passes are allowed before -13 ends the run.
						if (outoftime_count++ >= 20) {
							isworking = false;
							mhandler.sendEmptyMessage(-13);
							return;
						}
					}
				}
			}
		}).start();
		return 0;
	}

	/**
	 * Clearing isworking lets a running thread's loop end after its current pass. The reader's USB
	 * connection is closed; the next init opens it again.
	 */
	public synchronized void FP_Close() {
		imgSize = 0;
		isworking = false;
		if (usbConnection != null)
			usbConnection.close();
		// The native close runs even when no USB connection was ever opened.
		fingerprintJni.LIVESCAN_Close();
	}

	private void savefeature(byte[] feature) {
		// feature_count picks the slot: 0 copies into feature0 and sends 101, 1 copies into
		// feature1 and sends 102, 2 copies into feature2 silently, and larger values only
		// increment the count.
		switch (feature_count) {
		case 0:
			mhandler.sendEmptyMessage(101);
			System.arraycopy(feature, 0, feature0, 0, 513);
			break;
		case 1:
			mhandler.sendEmptyMessage(102);
			System.arraycopy(feature, 0, feature1, 0, 513);
			break;
		case 2:
			System.arraycopy(feature, 0, feature2, 0, 513);
			break;
		}
		feature_count++;
	}

	public void saveToSDCard(String filename, String content) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(),
				filename);
		// Overwrites any file of that name at the external storage root; the text is encoded with
		// the platform default charset, and the stream is closed even if the write throws.
		FileOutputStream outStream = new FileOutputStream(file);
		try {
			outStream.write(content.getBytes());
		} finally {
			outStream.close();
		}
	}

}
