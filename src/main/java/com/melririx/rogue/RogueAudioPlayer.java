package com.melririx.rogue;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the engine's mixed samples on the music stream while the game runs: 16-bit stereo PCM at
 * 44100 Hz, streamed from a thread of its own.
 */
public class RogueAudioPlayer implements Runnable {

	private static final int SAMPLE_RATE = 44100;

	private AudioTrack m_Track = null;
	private Thread m_Thread = null;
	private volatile boolean m_bRunning = false;
	private int m_nBufferSize = 0;

	public void start() {
		// The smallest buffer the device accepts for this format. run() fills exactly that many
		// bytes for each write.
		m_nBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		m_Track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT, m_nBufferSize, AudioTrack.MODE_STREAM);
		m_Track.play();
		m_bRunning = true;
		m_Thread = new Thread(this, "RogueAudioPlayer");
		m_Thread.start();
	}

	public void stop() {
		// Does nothing if start was never called or stop already ran.
		if (m_Thread == null)
			return;
		// The thread is joined before the track is stopped and released, because run() may still
		// be writing to it.
		m_bRunning = false;
		try {
			m_Thread.join();
		} catch (InterruptedException e) {
			RogueActivity.Log_e(e, "Interrupted stopping the audio thread");
		}
		m_Thread = null;
		m_Track.stop();
		m_Track.release();
		m_Track = null;
	}

	public void run() {
		// The buffer size is in bytes, two to a sample.
		short[] samples = new short[m_nBufferSize / 2];
		while (m_bRunning) {
			RogueActivity.RenderAudio(samples);
			// A track that accepts nothing ends the loop.
			if (m_Track.write(samples, 0, samples.length) <= 0)
				break;
		}
	}
}
