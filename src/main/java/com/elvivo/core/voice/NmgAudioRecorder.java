/*
 * Connects a Cocos2dx activity to a speech recognition client and to audio playback. Static entry
 * points forward to one lazily created instance and return status strings such as "1" or "0".
 * InitSDK must run before recording, since it sets the temp AMR path and creates the client and
 * config that the recording and volume calls use; init must run before PCM playback, since it
 * creates the AudioTrack. The client's callbacks gather raw PCM chunks, convert them to AMR with
 * Pcm2Amr and report each event through pushMessage as a script table string with a type number.
 * playAmr writes decoded AMR to the temp file for MediaPlayer, while playPCM streams decoded PCM
 * into the AudioTrack.
 */
package com.elvivo.core.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;

import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.baidu.voicerecognition.android.VoiceRecognitionConfig;
import com.elvivo.core.ManagerBase;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NmgAudioRecorder extends ManagerBase implements VoiceRecognitionClient.VoiceClientStatusChangeListener
{
	static NmgAudioRecorder s_Instance = null;
	/**
	 * Creates the instance on first call; after Clean sets s_Instance to null, the next call
	 * builds a new object that needs init and InitSDK again.
	 */
	static public NmgAudioRecorder getInstance()
	{
		if (s_Instance == null)
		{
			s_Instance = new NmgAudioRecorder();
		}
		return s_Instance;
	}
	
	private AudioTrack mAudioTrack = null;
	/**
	 * Raw PCM of the current session, replaced by a larger array on every chunk; mRecordLen holds
	 * its length, and startRecord_ resets both.
	 */
	private byte[] mRecordData = null;
	private int mRecordLen = 0;
	private long mRecordStartTime = 0;
	private String mAmrTempPath = null;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Bumped by each playAmr_ call so that only the newest request's background thread goes on to
	 * play; volatile because those threads read it.
	 */
	private volatile int mPlayAmrId = 0;
	
	static public String setMessageListener(int handler)
	{
		getInstance().setMsgListener(handler);
		return "1";
	}
	
	static public String startRecognize(int sampleRate)
	{
		return getInstance().startRecord_(sampleRate);
	}
	
	static public String stopVoiceRecognition()
	{
		return getInstance().stopVoiceRecognition_();
	}
	
	static public String InitSDK(String appKey, String secretKey, String path)
	{
		getInstance().InitSDK_(appKey, secretKey, path);
		
		return "1";
	}
	
	static public String playAmr(String b64Data, int timeSec)
	{
		return getInstance().playAmr_(b64Data, timeSec);
	}

	static public String playPCM(String b64Data, int timeSec)
	{
		return getInstance().playPCM_(b64Data, timeSec);
	}
	
	static public String enableGetVoiceVolumn(int isEnable)
	{
		// Any value other than 1, including 0, turns the power reading off.
		return getInstance().enableGetVoiceVolumn_(isEnable == 1);
	}
	
	static public String finishVoiceRecognition()
	{
		return getInstance().finishVoiceRecognition_();
	}
	
	static public String getCurrentDBLevelMeter()
	{
		return getInstance().getCurrentDBLevelMeter_();
	}
	
	/**
	 * Releases the track, drops the client, config and buffered PCM, and stops AMR playback before
	 * the base cleanup.
	 */
	@Override
	public void Clean()
	{
		if (mAudioTrack != null)
		{
			mAudioTrack.release();
		}
		
		mAudioTrack = null;
		
		s_Instance = null;
		
		mRecordData = null;
		mRecognitionClient = null;
		mConfig = null;
		mIsRecording = false;
		
		stopPlayAmr();
		super.Clean();
	}
	
	@Override
	public void init(Cocos2dxActivity activity)
	{
		super.init(activity);
		
		// The track treats every byte written by playPCM_ as 8000 Hz mono 16-bit PCM, and it is
		// started once here, so later calls only write data.
		int bufSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				bufSize,
				AudioTrack.MODE_STREAM);
		
		mAudioTrack.play();
		mIsRecording = false;
	}
	
	VoiceRecognitionClient mRecognitionClient = null;
	VoiceRecognitionConfig mConfig = null;
	
	public void InitSDK_(String key, String secretKey, String path)
	{
		
		Log.i("==================>>>>  InitSDK_  writablePath  ", path);
		this.mAmrTempPath = path;
		
		// For example "/sdcard/app/" becomes "/sdcard/app/temp_player_voice.amr", and
		// "/sdcard/app" gets the slash added first.
		if (this.mAmrTempPath.endsWith("/") || this.mAmrTempPath.endsWith("\\"))
		{
			this.mAmrTempPath += "temp_player_voice.amr";
		}
		else
		{
			this.mAmrTempPath += "/temp_player_voice.amr";
		}
		
		// Client and config are built only once; later calls change only the temp path and keep
		// the first keys.
		if (mRecognitionClient == null)
		{
			mRecognitionClient = VoiceRecognitionClient.getInstance(getContext());
			mRecognitionClient.setTokenApis(key, secretKey);
			
			mConfig = new VoiceRecognitionConfig();
			mConfig.setLanguage("cmn-Hans-CN");
			
			// 开启语音识别音频压缩
			mConfig.setmEnableCompress(true);
			
			mConfig.setSpeechMode(0);
			
			mConfig.setResourceType(0);
			
			
			Log.i("==================>>>>  InitSDK_  appKey  ", key);
			
		}
	}
	
	/**
	 * Checks the length first, then compares byte by byte and returns at the first mismatch; e.g.
	 * two 4-byte arrays that differ at index 2 log index 2 and give false.
	 */
	public boolean isByteArrayEqual(byte[] a1, byte[] a2)
	{
		boolean bEqual = false;
		if (a1.length == a2.length)
		{
			for (int i=0;i<a2.length;i++)
			{
				if (a1[i] != a2[i])
				{
					Log.d("isByteArrayEqual", String.format("not equal at index:%d", i));
					return bEqual;
				}
			}
			Log.d("isByteArrayEqual", "equal!!!!");
			bEqual = true;
		}
		else
		{
			Log.d("isByteArrayEqual", "length not equal");
		}
		return bEqual;
	}

	public String enableGetVoiceVolumn_(boolean isEnable)
	{
		// "0" means InitSDK has not created the config yet.
		if (mConfig == null)
		{
			return "0";
		}
		mConfig.enableVoicePower(isEnable);
		return "1";
	}
	
	public String finishVoiceRecognition_()
	{
		if (mRecognitionClient == null)
		{
			return "0";
		}
		mRecognitionClient.speakFinish();
		return "1";
	}
	
	public String getCurrentDBLevelMeter_()
	{
		// Gives null rather than "0" when there is no client; otherwise the client's level as a
		// decimal string.
		String result = null;
		if(mRecognitionClient != null)
			result = String.format("%d", mRecognitionClient.getCurrentDBLevelMeter());
		return result;
	}
	
	/**
	 * Turns client status codes into script messages; codes not listed here are ignored.
	 */
	@Override
	public void onClientStatusChange(int status, Object obj)
	{         
		// 客户端的录音状态变化事件
		switch (status)
		{
			case 2:
				// 录音开始
				mIsRecording = true;
				Log.d("NmgAudioRecorder", "录音开始");
				// Kept so that the end-of-speech branch can report the elapsed recording time.
				mRecordStartTime = Calendar.getInstance().getTimeInMillis();
				pushMessage("return {type = 2}");
				break;
			case 4:
				// 检测到语音终点,将录音压缩为AMR后回传
				Log.d("NmgAudioRecorder", "已经检测到语音终点,等待网络返回");
				MediaRecorder recorder = new MediaRecorder();
				recorder.setAudioSamplingRate(mConfig.getSampleRate());
				recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);

				byte amrData[] = null;
				try
				{
					Log.d("NmgAudioRecord", String.format("压缩前数据大小:%d", mRecordData.length));
					// An exception, or a null result from pcm2Amr, leaves amrData null and leads
					// to the type 9 message below.
					amrData = Pcm2Amr.pcm2Amr(mRecordData);
					Log.d("NmgAudioRecord", String.format("压缩数据结果:%d", amrData.length));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				byte[] base64Encode = null;
				if(amrData != null)
				{
					base64Encode = Base64.encode(amrData, Base64.DEFAULT);
				}
				if (base64Encode != null)
				{
					try
					{
						// E.g. a start at 1000 ms and an end at 3450 ms give 2450 / 1000, sent as
						// "2.45"; Locale.US keeps the decimal point a dot.
						String timeSec = String.format(Locale.US, "%.02f", (double)(Calendar.getInstance().getTimeInMillis() - mRecordStartTime) / 1000.0f);
						// The [[ ]] long brackets keep the line breaks that Base64.DEFAULT inserts
						// inside one script string.
						pushMessage(String.format("return {type = 4, param = {data = [[%s]], timeSec = %s}}", new String(base64Encode, "UTF-8"), timeSec));
					}
					catch (UnsupportedEncodingException e)
					{
						pushMessage("return {type = 9}");
						mIsRecording = false;
						e.printStackTrace();
					}
				}
				else
				{
					pushMessage("return {type = 9}");
					Log.d("NmgAudioRecorder", "数据为nil!!!");
					
					mIsRecording = false;
				}
				break;
			case 11:
				Log.d("NmgAudioRecorder", "有音频数据输出");
				// 输出音频数据,追加保存在byte数组里
				
				int recordLen = ((byte[]) obj).length;
				// E.g. 320 stored bytes plus a 160-byte chunk gives a 480-byte array, with the old
				// data at 0..319 and the new chunk at 320..479.
				byte[] recordData = new byte[mRecordLen + recordLen]; 
				
				if(mRecordData != null)
				{
					for(int ptr=0; ptr<mRecordLen; ptr++)
					{
						recordData[ptr] = mRecordData[ptr];
					}
				}
				
				for(int ptr=0; ptr<recordLen; ptr++)
				{
					recordData[mRecordLen+ptr] = ((byte[])obj)[ptr];
				}
				
				mRecordData = recordData;
				mRecordLen += recordLen;
				break;
			case 10:
				Log.d("NmgAudioRecorder", "多句模式会有部分结果(一个分句)返回");
				break;
			case 5:
				// 最终结果
				mIsRecording = false;
				Log.d("NmgAudioRecorder", "语音识别完成");
				
				if (obj != null)
				{
					// Only the first candidate is sent; an empty or null list is reported as type
					// 5 instead.
					ArrayList<String> nbest = (ArrayList<String>) obj;
					if (nbest != null && nbest.size() > 0)
					{
						String result = nbest.get(0);
						pushMessage(String.format("return {type = 6, param = {result = [[%s]]}}", result));
					}
					else
					{
						pushMessage("return {type = 5}");
					}
				}
				else
				{
					pushMessage("return {type = 5}");
				}
				break;
			case 61440:
				// 用户取消
				Log.d("NmgAudioRecorder", "通知用户已取消");
				pushMessage("return {type = 12}");
				mIsRecording = false;
				break;
			default:
				break;
		}
	}

	// 语音识别的错误回调
	@Override
	public void onError(int errorType, int errorCode)
	{
		// The session flag is cleared before any reporting, so a later stopVoiceRecognition_ does
		// not call into the client.
		mIsRecording = false;
		
		// The hex strings are only used in the log line.
		String errorTypeStr = Integer.toHexString(errorType);
		String errorCodeStr = Integer.toHexString(errorCode);
		
		Log.d("NmgAudioRecorder", String.format("onError:%s, %s", errorTypeStr, errorCodeStr));
		
		switch (errorType)
		{
			case 196608:
				Log.d("ERROR_CLIENT", "录音设备异常");
				pushMessage("return {type = 13}");
				break;
			case 262144:
				Log.d("ERROR_CLIENT", "网络异常");
				pushMessage("return {type = 11}");
				break;
			case 131072:
				Log.d("ERROR_CLIENT", "客户端异常");
				// Client error codes other than the three listed share type 10 with the server
				// error branch.
				switch (errorCode)
				{
					case 131078:
						pushMessage("return {type = 5}");
						break;
					case 131075:
						pushMessage("return {type = 7}");
						break;
					case 131074:
						pushMessage("return {type = 9}");
						break;
					default:
						pushMessage("return {type = 10}");
						break;
				}
				break;
			case 327680:
				Log.d("ERROR_CLIENT", "服务器出错");
				pushMessage("return {type = 10}");
				break;
			// Unknown error types are logged above but send no message.
			default:
				break;
		}
		
	}
	
	@Override
	public void onNetworkStatusChange(int status, Object obj)
	{
	}
	
	private boolean mIsRecording = false;
	public String startRecord_(int sampleRate)
	{
		if (mRecognitionClient == null)
		{
			return "0";
		}

		
		// The buffer is cleared here so that the chunks of the new session do not append to the
		// previous one.
		mIsRecording = true;
		mRecordData = null;
		mRecordLen = 0;
		
		// Only 16000 is passed through; any other value, such as 44100 or 0, falls back to 8000.
		if (sampleRate == 16000)
		{
			mConfig.setSampleRate(16000);
		}
		else
		{
			mConfig.setSampleRate(8000);
		}
		
		int startResult = mRecognitionClient.startVoiceRecognition(this, mConfig);
		
		// The method still returns "1" when the client refuses to start; that failure reaches the
		// script as a type 1 message.
		if (startResult != 0)
		{
			mIsRecording = false;
			pushMessage("return {type = 1}");
		}
		
		return "1";
	}
	
	public String stopVoiceRecognition_()
	{
		Log.i("stopVoiceRecognition  ******", String.valueOf(mIsRecording));
		// The client is called only while a session is flagged, so repeat calls, or calls after
		// onError or a final result, do nothing.
		if (mIsRecording == true)
		{
			mIsRecording = false;
			mRecognitionClient.stopVoiceRecognition();
		}
		
		return "1";
	}
	
	public String playAmr_(final String base64Data, int timeSec)
	{		
		// The current sound stops at once, even before the new data has been decoded.
		stopPlayAmr();
		// E.g. two quick calls take ids 1 and 2; the first thread then sees mPlayAmrId as 2 and
		// returns without playing.
		final int playId = ++mPlayAmrId;
		
		// Decoding, file writing and prepare run off the caller's thread. "1" is returned before
		// playback starts. Only the newest call's thread writes the file and plays, one at a time.
		new Thread()
		{
			@Override
			public void run()
			{
				byte[] data = null;
				
				try
				{
					data = Base64.decode(base64Data.getBytes("UTF-8"), Base64.DEFAULT);						
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
					return;
				}
				// The same monitor as stopPlayAmr, so stopping, rewriting the shared temp file and
				// creating the player are not interleaved with another stop.
				synchronized (NmgAudioRecorder.this)
				{
				try
				{
					// Checked inside the lock because a newer call may have arrived while this
					// thread was decoding.
					if (playId != mPlayAmrId)
					{
						return;
					}
					stopPlayAmr();
					FileOutputStream fos = new FileOutputStream(mAmrTempPath);
					fos.write(data);
					fos.flush();
					fos.close();
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						
						@Override
						public void onCompletion(MediaPlayer player)
						{
							// On completion the player is released and set to null, so
							// mMediaPlayer is null between sounds.
							stopPlayAmr();
						}
					});
					mMediaPlayer.setDataSource(mAmrTempPath);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				}
			}
		}.start();
		
		return "1";
	}
	
	
	/**
	 * Synchronized on the instance, matching the block in playAmr_.
	 */
	public synchronized void stopPlayAmr()
	{
		try
		{
			// On any exception the player is still released and dropped, so the next call starts
			// clean.
			if (mMediaPlayer != null)
			{
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		catch (Exception e)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
			e.printStackTrace();
		}
	}
	
	
	public String playPCM_(final String base64Data, int timeSec)
	{		
		// No id or lock here: each call starts its own thread on the shared track, so overlapping
		// calls queue their data in whatever order their threads arrive.
		new Thread()
		{
			@Override
			public void run()
			{
				byte[] data = null;
				
				try
				{
					data = Base64.decode(base64Data.getBytes("UTF-8"), Base64.DEFAULT);
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}

				try
				{
					if (mAudioTrack != null)
					{
						// In streaming mode write blocks until the bytes are queued, which keeps
						// this work off the caller's thread.
						mAudioTrack.write(data, 0, data.length);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
		
		return "1";
	}

}
