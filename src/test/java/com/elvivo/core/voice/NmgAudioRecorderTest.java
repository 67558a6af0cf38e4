/*
 * Tests NmgAudioRecorder. Before InitSDK it answers "0" to start and volume calls and gives no
 * level. After it, a recording comes back to Lua as Base64 AMR, recognition statuses and errors
 * become type strings, and AMR or PCM data is played through a temp file, MediaPlayer or
 * AudioTrack. Every test goes through initSdk, which sets Lua listener 4 and the app's files dir,
 * where temp_player_voice.amr is written. Recording and playback run off the test thread, so tests
 * poll with short sleeps.
 */
package com.elvivo.core.voice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.util.Base64;

import com.elvivo.xiyou.XiyouHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;

public class NmgAudioRecorderTest extends XiyouHost {
	private String dir;

	@Before
	public void initSdk() {
		dir = xiyou.getFilesDir().getAbsolutePath();
		// Before InitSDK both calls answer "0" and there is no level.
		assertEquals("0", NmgAudioRecorder.startRecognize(8000));
		assertEquals("0", NmgAudioRecorder.enableGetVoiceVolumn(1));
		assertNull(NmgAudioRecorder.getCurrentDBLevelMeter());
		NmgAudioRecorder.setMessageListener(4);
		NmgAudioRecorder.InitSDK("key", "secret", dir);
	}

	@Test
	public void recordingComesBackAsAmr() throws Exception {
		// The host's AMR-NB encoder: a 32-byte frame for each buffer of PCM.
		MediaFormat amr = new MediaFormat();
		amr.setString(MediaFormat.KEY_MIME, "audio/3gpp");
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("audio/3gpp").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(amr).setIsEncoder(true).build()).build());
		// Every 320-byte input buffer becomes one 32-byte frame: 0x3c followed by 31 zero bytes,
		// with all input consumed.
		ShadowMediaCodec.addEncoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(320, 32, (in, out) -> {
			out.put((byte) 0x3c).put(new byte[31]);
			in.position(in.limit());
		}));
		assertEquals("1", NmgAudioRecorder.startRecognize(8000));
		// Gives the recording thread time to capture audio before the level is read.
		Thread.sleep(350);
		assertEquals("1", NmgAudioRecorder.enableGetVoiceVolumn(1));
		assertTrue(NmgAudioRecorder.getCurrentDBLevelMeter().matches("\\d+"));
		NmgAudioRecorder.finishVoiceRecognition();
		List<String> got = lua(4);
		assertEquals("return {type = 2}", got.get(0));
		// Strips the Lua wrapper down to the Base64 text. (?s) is needed because Base64.DEFAULT
		// breaks lines, and timeSec always has two decimals.
		String data = got.get(1).replaceAll("(?s)return \\{type = 4, param = \\{data = \\[\\[(.*)]], timeSec = \\d+\\.\\d\\d}}", "$1");
		byte[] file = Base64.decode(data, Base64.DEFAULT);
		assertEquals("#!AMR\n", new String(file, 0, 6));
		// The file is the 6-byte header followed by whole 32-byte frames.
		assertTrue(file.length > 6 && (file.length - 6) % 32 == 0);
		assertEquals(0x3c, file[6]);
		assertEquals("return {type = 5}", got.get(2));
	}

	@Test
	public void stopWhileRecordingCancels() {
		NmgAudioRecorder.startRecognize(16000);
		NmgAudioRecorder.stopVoiceRecognition();
		NmgAudioRecorder.stopVoiceRecognition();
		// The first stop while recording gives start type 2 and cancel type 12; the second stop
		// sends nothing.
		assertEquals(Arrays.asList("return {type = 2}", "return {type = 12}"), lua(4));
	}

	@Test
	public void recognitionResultsAndErrorsBecomeTypes() {
		NmgAudioRecorder recorder = NmgAudioRecorder.getInstance();
		recorder.onClientStatusChange(4, null);
		// Only the first result, "ni hao", is sent; status 5 with null sends type 5.
		recorder.onClientStatusChange(5, new ArrayList<String>(Arrays.asList("ni hao", "ni")));
		recorder.onClientStatusChange(5, null);
		int[][] errors = {{196608, 0}, {262144, 0}, {131072, 131078}, {131072, 131075}, {131072, 131074}, {131072, 1}, {327680, 0}, {1, 1}};
		for (int[] error : errors) {
			recorder.onError(error[0], error[1]);
		}
		// The eight error pairs give only seven strings after the three status strings, so one
		// pair sends nothing.
		assertEquals(Arrays.asList("return {type = 9}", "return {type = 6, param = {result = [[ni hao]]}}", "return {type = 5}",
				"return {type = 13}", "return {type = 11}", "return {type = 5}", "return {type = 7}", "return {type = 9}",
				"return {type = 10}", "return {type = 10}"), lua(4));
	}

	@Test
	public void amrIsWrittenToTheTempFileAndPlayedUntilItsEnd() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		byte[] amr = "#!AMR\nframes".getBytes();
		NmgAudioRecorder.playAmr(Base64.encodeToString(amr, Base64.DEFAULT), 2);
		for (int i = 0; i < 50 && (players.isEmpty() || !players.get(0).isPlaying()); i++) {
			Thread.sleep(20);
		}
		assertArrayEquals(amr, Files.readAllBytes(new File(dir, "temp_player_voice.amr").toPath()));
		NmgAudioRecorder.playAmr(Base64.encodeToString(amr, Base64.DEFAULT), 2);
		// A second playAmr ends the first player before the next one starts.
		assertEquals(ShadowMediaPlayer.State.END, org.robolectric.Shadows.shadowOf(players.get(0)).getState());
		for (int i = 0; i < 50 && (players.size() < 2 || !players.get(1).isPlaying()); i++) {
			Thread.sleep(20);
		}
		// Idling for the 2-second media length lets the second player complete and reach END.
		ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(ShadowMediaPlayer.State.END, org.robolectric.Shadows.shadowOf(players.get(1)).getState());
	}

	@Test
	public void twoQuickAmrCallsLeaveOnlyTheLastPlaying() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// A copy-on-write list, because players are added from the playback thread while the test
		// iterates the list.
		List<MediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		NmgAudioRecorder.playAmr(Base64.encodeToString("#!AMR\nfirst".getBytes(), Base64.DEFAULT), 1);
		NmgAudioRecorder.playAmr(Base64.encodeToString("#!AMR\nsecond".getBytes(), Base64.DEFAULT), 1);
		File temp = new File(dir, "temp_player_voice.amr");
		for (int i = 0; i < 150 && !(temp.exists() && new String(Files.readAllBytes(temp.toPath())).endsWith("second")
				&& players.stream().anyMatch(MediaPlayer::isPlaying)); i++) {
			Thread.sleep(20);
		}
		// After two quick calls, exactly one player is not ended, and the temp file holds the
		// second payload.
		assertEquals(1, players.stream().filter(p -> org.robolectric.Shadows.shadowOf(p).getState() != ShadowMediaPlayer.State.END).count());
		assertEquals("#!AMR\nsecond", new String(Files.readAllBytes(temp.toPath())));
	}

	@Test
	public void statusAfterDestroyIsDropped() {
		NmgAudioRecorder recorder = NmgAudioRecorder.getInstance();
		app.pause().stop().destroy();
		// After destroy, the old instance's callbacks send nothing to Lua.
		recorder.onError(262144, 0);
		assertTrue(lua(4).isEmpty());
	}

	@Test
	public void pcmIsWrittenToTheAudioTrack() throws Exception {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		byte[] pcm = {1, 2, 3, 4, 5, 6};
		NmgAudioRecorder.playPCM(Base64.encodeToString(pcm, Base64.DEFAULT), 1);
		for (int i = 0; i < 50 && written.size() < pcm.length; i++) {
			Thread.sleep(20);
		}
		// The audio listener is static, so it is removed to stop it from catching data in later
		// tests.
		ShadowAudioTrack.removeAudioDataListener(listener);
		assertArrayEquals(pcm, written.toByteArray());
	}
}
