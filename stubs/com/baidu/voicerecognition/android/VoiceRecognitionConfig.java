package com.baidu.voicerecognition.android;

/**
 * Stand-in for the speech recognition service's settings. Language, compression, speech mode and
 * resource type are the service's concern; the sample rate and voice power are used here.
 */
public class VoiceRecognitionConfig {
	private boolean mVoicePower = false;
	private int mSampleRate = 8000;

	public void setLanguage(String language) {
	}

	public void setmEnableCompress(boolean enable) {
	}

	public void setSpeechMode(int mode) {
	}

	public void setResourceType(int type) {
	}

	public void enableVoicePower(boolean enable) {
		mVoicePower = enable;
	}

	boolean isVoicePowerEnabled() {
		return mVoicePower;
	}

	public void setSampleRate(int rate) {
		mSampleRate = rate;
	}

	public int getSampleRate() {
		return mSampleRate;
	}
}
