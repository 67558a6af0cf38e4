package com.baidu.voicerecognition.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.ArrayList;

/**
 * Stand-in for the speech recognition service's client. It records for real through AudioRecord
 * and hands each chunk on; recognition itself is the service's and is not rebuilt, so the final
 * result is always an empty candidate list.
 */
public class VoiceRecognitionClient {
	private static final int CLIENT_STATUS_START_RECORDING = 2;
	private static final int CLIENT_STATUS_SPEECH_END = 4;
	private static final int CLIENT_STATUS_FINISH = 5;
	private static final int CLIENT_STATUS_AUDIO_DATA = 11;
	private static final int CLIENT_STATUS_USER_CANCELED = 61440;

	public interface VoiceClientStatusChangeListener {
		void onClientStatusChange(int status, Object obj);

		void onError(int errorType, int errorCode);

		void onNetworkStatusChange(int status, Object obj);
	}

	private static VoiceRecognitionClient sInstance = null;

	private VoiceClientStatusChangeListener mListener;
	private VoiceRecognitionConfig mConfig;
	private Thread mRecordThread;
	private volatile boolean mRecording = false;
	private volatile byte[] mLastChunk;

	public static synchronized VoiceRecognitionClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new VoiceRecognitionClient();
		}
		return sInstance;
	}

	/** The keys are the recognition server's concern; nothing here uses them. */
	public void setTokenApis(String apiKey, String secretKey) {
	}

	/** Returns 0 once recording has started, -1 when the microphone can't be opened. */
	public int startVoiceRecognition(VoiceClientStatusChangeListener listener, VoiceRecognitionConfig config) {
		stopRecording();
		final int rate = config.getSampleRate();
		final int chunk = rate / 10 * 2; // 100 ms of 16-bit mono samples
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(chunk, AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			record.release();
			return -1;
		}
		mListener = listener;
		mConfig = config;
		mLastChunk = null;
		mRecording = true;
		record.startRecording();
		listener.onClientStatusChange(CLIENT_STATUS_START_RECORDING, null);
		mRecordThread = new Thread() {
			@Override
			public void run() {
				while (mRecording) {
					byte[] buf = new byte[chunk];
					long start = System.nanoTime();
					int n = record.read(buf, 0, buf.length);
					if (n > 0 && mRecording) {
						byte[] data = new byte[n];
						System.arraycopy(buf, 0, data, 0, n);
						mLastChunk = data;
						mListener.onClientStatusChange(CLIENT_STATUS_AUDIO_DATA, data);
					}
					// Keep to the microphone's pace where its read returns at once.
					long left = n * 500L / rate - (System.nanoTime() - start) / 1000000L;
					try {
						if (left > 0) Thread.sleep(left);
					} catch (InterruptedException e) {
						break;
					}
				}
				record.stop();
				record.release();
			}
		};
		mRecordThread.start();
		return 0;
	}

	/** Ends the speech: recording stops, then speech end and the (empty) final result follow. */
	public void speakFinish() {
		if (!stopRecording()) {
			return;
		}
		mListener.onClientStatusChange(CLIENT_STATUS_SPEECH_END, null);
		mListener.onClientStatusChange(CLIENT_STATUS_FINISH, new ArrayList<String>());
	}

	public void stopVoiceRecognition() {
		if (stopRecording()) {
			mListener.onClientStatusChange(CLIENT_STATUS_USER_CANCELED, null);
		}
	}

	/** The level of the last chunk in dB (0 to 90), or 0 when voice power is off. */
	public int getCurrentDBLevelMeter() {
		byte[] data = mLastChunk;
		if (mConfig == null || !mConfig.isVoicePowerEnabled() || data == null || data.length < 2) {
			return 0;
		}
		double sum = 0;
		for (int i = 0; i + 1 < data.length; i += 2) {
			int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
			sum += (double) sample * sample;
		}
		double rms = Math.sqrt(sum / (data.length / 2));
		return rms < 1 ? 0 : (int) Math.round(20 * Math.log10(rms));
	}

	private boolean stopRecording() {
		Thread thread = mRecordThread;
		if (thread == null) {
			return false;
		}
		mRecording = false;
		mRecordThread = null;
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}
}
