/*
 * Encodes raw PCM into an in-memory AMR file through the platform's AmrInputStream, which is
 * loaded by class name through reflection. pcm2Amr wraps the bytes in a stream, gets the encoder
 * from createAmrInputStream, writes the AMR header and then copies every encoded chunk into one
 * byte array.
 */
package com.elvivo.core.voice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

public class Pcm2Amr {
	public static final String AMR_INPUT_STREAM_CLASS = "android.media.AmrInputStream";

	/**
	 * Every exception is swallowed, so this returns null when the class or its InputStream
	 * constructor cannot be found or instantiated.
	 */
	public static InputStream createAmrInputStream(InputStream inputStream) {
		InputStream amrStream = null;
		try {
			Class<?> amrClass = getAmrInputStreamClass();
			Constructor<?> ctor = amrClass.getConstructor(InputStream.class);
			amrStream = (InputStream) ctor.newInstance(inputStream);
		} catch (Exception e) {
		}
		return amrStream;
	}
	
	public static Class<?> getAmrInputStreamClass() throws ClassNotFoundException
	{
		return Class.forName(AMR_INPUT_STREAM_CLASS);
	}
	
	/**
	 * Returns null when the encoder throws an IOException; NmgAudioRecorder treats null as a
	 * failed conversion.
	 */
	public static byte[] pcm2Amr(byte[] pcmData)
	{		
		try {
			InputStream amrStream = createAmrInputStream(new ByteArrayInputStream(
					pcmData));
			ByteArrayOutputStream amrBytes = new ByteArrayOutputStream();

			byte[] buf = new byte[4096];
			int read;

			// AMR 文件头 "#!AMR\n"
			 amrBytes.write(0x23);
			 amrBytes.write(0x21);
			 amrBytes.write(0x41);
			 amrBytes.write(0x4d);
			 amrBytes.write(0x52);
			 amrBytes.write(0x0a);
			
			// The encoded frames follow the header. read returns 0 while the encoder has no
			// output yet, so the loop goes on until -1, the end of the stream.
			while ((read = amrStream.read(buf)) >= 0) {
				amrBytes.write(buf, 0, read);
			}
			amrStream.close();
			amrBytes.flush();
			return amrBytes.toByteArray();
		} catch (FileNotFoundException ffe) {
			ffe.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
