/*
 * Sends either a bitmap or a file on disk to a URL as one part of a multipart/form-data POST, and
 * returns the response body as one string, or null if any exception occurs. Both upload methods
 * write the same frame: a boundary line, part headers, the raw bytes, then a closing boundary. The
 * image path first sets the static size limits, because compressBitmapImage reads them to shrink
 * the bitmap and re-encode it as JPEG before sending.
 */
package com.welvidor.natives.ivp.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUpload {

	/**
	 * Size limits for the next compression, overwritten by every uploadFile call and read only by
	 * compressBitmapImage.
	 */
	private static float pictureMaxWidth;
	private static float pictureMaxHigh;
	private static final String Tag = "HttpUpload";

	public static String uploadFile(String actionUrl, String fileName,
			Bitmap bp, float maxWidth, float maxHigh) {

		Log.d(Tag,"actionUrl>>" + actionUrl);
		Log.d(Tag,"fileName>>" + fileName);
		// This runs before the try block, so a null bitmap throws NullPointerException to the
		// caller instead of returning null.
		Log.d(Tag,"bitmap>>" + bp.toString());

		pictureMaxHigh = maxHigh;
		pictureMaxWidth = maxWidth;

		// The same string goes into the Content-Type header and into the delimiters below; the
		// server splits the body on it, so all three uses must match.
		final String boundary = "----AndroidFormBoundary564656259aefd";
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(actionUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false); // Post 方式不能使用缓存
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "keep-alive");
			con.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			con.connect();
			Log.d(Tag,"con.connect();");
			// DataOutputStream 流对象
			ds = new DataOutputStream(con.getOutputStream());

			// The body is "--boundary", the part headers, a blank line, the data, then
			// "\r\n--boundary--"; the trailing "--" marks the end of the whole multipart body.
			String DataUpStart = "--" + boundary + "\r\n";
			String ConDisp = "Content-Disposition: form-data; name=\"pic\"; filename=\""
					+ fileName + "\"\r\n";
			String ConType = "Content-Type: image/jpeg\r\n\r\n";
			String DataUpEnd = "\r\n--" + boundary + "--\r\n";
			ds.write(DataUpStart.getBytes());
			Log.d(Tag,"0>>");
			ds.write(ConDisp.getBytes());
			Log.d(Tag,"1>>");
			ds.write(ConType.getBytes());
			Log.d(Tag,"2>>");

			// 将Bitmap转换成InputStream
			ByteArrayOutputStream baos = compressBitmapImage(bp);
			// The JPEG is fully encoded in memory, then copied to the connection in chunks of up
			// to 1024 bytes.
			Log.d(Tag,"aa>>");
			ByteArrayInputStream isBm = new ByteArrayInputStream(
					baos.toByteArray());
			// 设置每次写入1024bytes
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			int length = -1;
			// 读取图片数据至缓冲区
			while ((length = isBm.read(buffer)) != -1) {
				// 将资料写入DataOutputStream中
				ds.write(buffer, 0, length);
			}
			Log.d(Tag,"3>>");
			ds.write(DataUpEnd.getBytes());
			isBm.close();
			ds.flush();
			Log.d(Tag,"4>>");
			// The first getInputStream call finishes the request and waits for the response; an
			// error status makes it throw, which ends in the catch and returns null.
			Log.d(Tag,"con>>" + con.getInputStream().toString());
			reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			Log.d(Tag,"6>>");
			String inputLine;
			String result = "";
			// readLine drops line terminators, so a multi-line reply such as "ok\nid=5" comes back
			// as "okid=5".
			while ((inputLine = reader.readLine()) != null) {
				result = result.concat(inputLine);
			}
			Log.d(Tag,"7>>");
			reader.close();
			ds.close();
			Log.d(Tag,"8>>");
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(Tag,"e>>" + e.toString());
			return null;
		} finally {
			// These run on both success and failure, so streams that were already closed above are
			// closed again quietly.
			FilesUtil.closeQuietly(reader);
			FilesUtil.closeQuietly(ds);
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Shrinks the bitmap to fit within the stored limits, never enlarges it, and encodes it as
	 * JPEG at quality 75. For example, a 2000x1000 bitmap with limits 800x800 gives scaleW 0.4 and
	 * scaleH 0.8, so scale 0.4 produces an 800x400 image. Using the smaller ratio keeps the aspect
	 * ratio and keeps both sides within bounds.
	 */
	private static ByteArrayOutputStream compressBitmapImage(Bitmap bp) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		float scale;
		float scaleW = pictureMaxWidth / bp.getWidth();
		float scaleH = pictureMaxHigh / bp.getHeight();
		scale = Math.min(scaleW, scaleH);
		if (scale >= 1) {
			bp.compress(Bitmap.CompressFormat.JPEG, 75, baos);
		} else {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			Bitmap bitmap;
			bitmap = Bitmap.createBitmap(bp, 0, 0, bp.getWidth(),
					bp.getHeight(), matrix, true);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return baos;
	}
	
	/**
	 * fileName is used both as the path to read and as the filename header, so any directory part
	 * goes to the server too. The part is named "audio" and labelled audio/mp3 whatever the file
	 * holds.
	 */
	public static String uploadAudioFile(String actionUrl, String fileName) {

		Log.d(Tag,"actionUrl>>" + actionUrl);
		Log.d(Tag,"fileName>>" + fileName);

		final String boundary = "----AndroidFormBoundary564656259aefd";
		HttpURLConnection con = null;
		DataOutputStream ds = null;
		FileInputStream fStream = null;
		BufferedReader reader = null;
		try {
			URL url = new URL(actionUrl);
			con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false); // Post 方式不能使用缓存
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "keep-alive");
			con.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			con.connect();
			Log.d(Tag,"con.connect();");
			// DataOutputStream 流对象
			ds = new DataOutputStream(con.getOutputStream());

			String DataUpStart = "--" + boundary + "\r\n";
			String ConDisp = "Content-Disposition: form-data; name=\"audio\"; filename=\""
					+ fileName + "\"\r\n";
			String ConType = "Content-Type: audio/mp3\r\n\r\n";
			String DataUpEnd = "\r\n--" + boundary + "--\r\n";
			ds.write(DataUpStart.getBytes());
			Log.d(Tag,"0>>");
			ds.write(ConDisp.getBytes());
			Log.d(Tag,"1>>");
			ds.write(ConType.getBytes());
			Log.d(Tag,"2>>");

			Log.d(Tag,"aa>>");
			// 取得文件的FileInputStream
			fStream = new FileInputStream(new File(fileName));
			// 设置每次写入1024bytes
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];

			int length = -1;
			// 从文件读取数据至缓冲区
			while ((length = fStream.read(buffer)) != -1) {
				// 将资料写入DataOutputStream中
				ds.write(buffer, 0, length);
			}
			Log.d(Tag,"3>>");
			ds.write(DataUpEnd.getBytes());
			fStream.close();
			ds.flush();
			Log.d(Tag,"4>>");
			Log.d(Tag,"con>>" + con.getInputStream().toString());
			reader = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			Log.d(Tag,"6>>");
			String inputLine;
			String result = "";
			while ((inputLine = reader.readLine()) != null) {
				result = result.concat(inputLine);
			}
			Log.d(Tag,"7>>");
			reader.close();
			ds.close();
			Log.d(Tag,"8>>");
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(Tag,"e>>" + e.toString());
			return null;
		} finally {
			FilesUtil.closeQuietly(reader);
			FilesUtil.closeQuietly(fStream);
			FilesUtil.closeQuietly(ds);
			if (con != null) {
				con.disconnect();
			}
		}
	}

}
