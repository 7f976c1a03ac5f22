/*
 * Declares the native entry points of the library named fingerprint, which the static block loads
 * once when the class is first initialized. Fingerprint calls only LIVESCAN_Init1, FP_GetSn,
 * FP_GetVersion and LIVESCAN_Close; the other declarations are not called from the shown Java.
 */
package com.ralvovan.fingerprint;

import android.app.Activity;
import android.content.Context;

public class FingerprintJni {
	public final String TAG = getClass().getName();
	private Context mContext;
	static {
		// Throws UnsatisfiedLinkError at class initialization if the library cannot be found,
		// before any instance exists.
		System.loadLibrary("fingerprint");
	}

	public FingerprintJni(Context mContext) {
		this.mContext = mContext;
	}

	public native int LIVESCAN_Init(int current_PID);

	/**
	 * Fingerprint treats a return of 1 as success and anything else as failure, reporting -1.
	 */
	public native int LIVESCAN_Init1();
	
	public native int FP_FeatureAndImageExtract(byte[] feature, byte[] image, byte[] bmp,
			int[] ImageAttr);

	public native int FP_FeatureTempletExtract(byte[] feature0, byte[] feature1,
			byte[] feature2, byte[] templet);

	public native float FP_FeatureMatch(byte[] imgfea, byte[] image);

	public native int FP_FeatureTCtoISO(byte[] imgTCfea, byte[] imgISOfea, int ISlastFlag, int outputMode);

	public native int FP_GAGetQualityScore(byte[] buf);

	public native int LIVESCAN_permission(Activity activity);

	/**
	 * Fingerprint passes a 64-byte buffer and decodes the whole buffer as ISO-8859-1 text,
	 * trailing bytes included.
	 */
	public native int FP_GetSn(byte[] buffer);

	public native int FP_GetVersion(byte[] buffer);

	public native int FP_Beep();

	/**
	 * FP_Close calls this after closing the Java-side USB connection.
	 */
	public native int LIVESCAN_Close();

	public native int LIVESCAN_GetChannelCount();

	public native int LIVESCAN_SetBright(int channel, int bright);

	public native int LIVESCAN_SetContrast(int channel, int contrast);

	public native int LIVESCAN_GetBright(int channel, int bright);

	public native int LIVESCAN_GetContrast(int channel, int contrast);

	public native int LIVESCAN_GetMaxImageSize(int width, int height);

	public native int LIVESCAN_GetCaptWindow(int channel, int originX, int originY, int width, int height);

	public native int LIVESCAN_SetCaptWindow(int channel, int originX, int originY, int width, int height);

	public native int LIVESCAN_SetUp();

	public native int LIVESCAN_BeginCapture(int channel);

	public native int LIVESCAN_GetFPRawData(int channel, byte[] data);

	public native int LIVESCAN_GetFPBmpData(int channel, byte[] data);

	public native int LIVESCAN_EndCapture(int channel);

	public native int LIVESCAN_IsSupportSetup(); // 判断是否支持设置

	public native int LIVESCAN_GetVersion();

	public native int LIVESCAN_GetDesc(byte[] desc);

	public native int LIVESCAN_GetErrorInfo(int errorCode, byte[] info);

	public native int LIVESCAN_SetBufferEmpty(byte[] buffer, long size);

}
