/*
 * Captures mono 16-bit PCM on a background thread and returns it as an in-memory WAV file. start
 * uses the first sample rate and audio source pair that both initialises and begins recording. A
 * worker thread then appends each chunk it reads to a shared buffer while holding the object's
 * lock. stop ends capture, waits briefly for the worker, drains the buffer and adds a 44-byte WAV
 * header, while cancel tears down the same way but discards the audio. Fields are swapped out
 * under the lock, so the device calls and joins run outside it.
 */
package com.draritro.yecircle

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream

class ReadingAudioRecorder {
    private var audioRecord: AudioRecord? = null
    private var worker: Thread? = null
    /**
     * Volatile so the worker loop sees the stop signal that stop or cancel writes from another
     * thread.
     */
    @Volatile private var recording = false
    /**
     * The worker writes here while stop and cancel drain it, so every access holds the object's
     * lock.
     */
    private var pcm = ByteArrayOutputStream()
    private var activeSampleRate = DEFAULT_SAMPLE_RATE

    val isRecording: Boolean
        get() = recording

    @SuppressLint("MissingPermission")
    @Synchronized
    fun start(): Boolean {
        // A repeat call during capture keeps the current session and still reports success.
        if (recording) return true
        SAMPLE_RATES.forEach { sampleRate ->
            val minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // A non-positive size means this rate cannot be used with this format, so the next
            // rate is tried.
            if (minimum <= 0) return@forEach
            // The lower bound is sampleRate / 2 bytes: at 16 000 Hz that is 8 000 bytes, a quarter
            // second of 16-bit mono audio.
            val bufferSize = maxOf(minimum * 2, sampleRate / 2)
            AUDIO_SOURCES.forEach { source ->
                val candidate = runCatching {
                    AudioRecord(source, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
                }.getOrNull() ?: return@forEach
                // A recorder can be constructed and still fail to initialise, so it is released
                // before the next source is tried.
                if (candidate.state != AudioRecord.STATE_INITIALIZED) {
                    candidate.release()
                    return@forEach
                }
                // A throw, or failing to reach the recording state, both count as a failed start.
                val started = runCatching {
                    candidate.startRecording()
                    candidate.recordingState == AudioRecord.RECORDSTATE_RECORDING
                }.getOrDefault(false)
                if (!started) {
                    candidate.release()
                    return@forEach
                }
                // A fresh buffer keeps bytes from an earlier session out of this one.
                pcm = ByteArrayOutputStream()
                audioRecord = candidate
                activeSampleRate = sampleRate
                recording = true
                worker = Thread {
                    val buffer = ByteArray(bufferSize)
                    while (recording) {
                        // A thrown read maps to -3, the value of ERROR_INVALID_OPERATION, so it
                        // ends the worker like that error does.
                        val count = runCatching { candidate.read(buffer, 0, buffer.size) }.getOrDefault(-3)
                        when {
                            count > 0 -> synchronized(this) { pcm.write(buffer, 0, count) }
                            // These errors end the worker; a count of zero or any other negative
                            // value just loops again.
                            count == AudioRecord.ERROR_INVALID_OPERATION || count == AudioRecord.ERROR_BAD_VALUE || count == AudioRecord.ERROR_DEAD_OBJECT -> return@Thread
                        }
                    }
                }.apply {
                    name = "YeCircle-ReadingAudio"
                    start()
                }
                return true
            }
        }
        return false
    }

    fun stop(): ReadingRecordedAudio {
        val capture: AudioRecord?
        val activeWorker: Thread?
        val sampleRate: Int
        synchronized(this) {
            // Nothing was started, so this returns an empty clip with zero duration.
            if (!recording && audioRecord == null) return ReadingRecordedAudio(ByteArray(0), 0)
            recording = false
            capture = audioRecord
            activeWorker = worker
            sampleRate = activeSampleRate
            audioRecord = null
            worker = null
            activeSampleRate = DEFAULT_SAMPLE_RATE
        }
        // Failures are swallowed so stop still returns whatever was captured, and release comes
        // only after the worker has had up to 750 ms to finish.
        runCatching { capture?.stop() }
        runCatching { activeWorker?.join(750) }
        runCatching { capture?.release() }
        val raw = synchronized(this) {
            val bytes = pcm.toByteArray()
            pcm.reset()
            bytes
        }
        // At 16 000 Hz this is 32 000 bytes per second, so 64 000 bytes give 2 000 ms; the Long
        // math keeps size * 1000 from overflowing.
        val bytesPerSecond = sampleRate * CHANNELS * BITS_PER_SAMPLE / 8
        val durationMs = if (bytesPerSecond > 0) (raw.size.toLong() * 1000 / bytesPerSecond).toInt() else 0
        return ReadingRecordedAudio(data = wav(raw, sampleRate), durationMs = durationMs)
    }

    /**
     * Unlike stop, this has no early return, uses a shorter 300 ms join and throws the captured
     * bytes away.
     */
    fun cancel() {
        val capture: AudioRecord?
        val activeWorker: Thread?
        synchronized(this) {
            recording = false
            capture = audioRecord
            activeWorker = worker
            audioRecord = null
            worker = null
            activeSampleRate = DEFAULT_SAMPLE_RATE
        }
        runCatching { capture?.stop() }
        runCatching { activeWorker?.join(300) }
        runCatching { capture?.release() }
        synchronized(this) {
            pcm.reset()
        }
    }

    private fun wav(raw: ByteArray, sampleRate: Int): ByteArray {
        val bytesPerSecond = sampleRate * CHANNELS * BITS_PER_SAMPLE / 8
        return ByteArrayOutputStream(raw.size + 44).apply {
            write("RIFF".toByteArray(Charsets.US_ASCII))
            // The RIFF size counts everything after this field: the 36 remaining header bytes plus
            // the data.
            writeIntLE(raw.size + 36)
            write("WAVE".toByteArray(Charsets.US_ASCII))
            write("fmt ".toByteArray(Charsets.US_ASCII))
            // A fmt chunk length of 16 and format code 1 mark uncompressed PCM.
            writeIntLE(16)
            writeShortLE(1)
            writeShortLE(CHANNELS)
            writeIntLE(sampleRate)
            writeIntLE(bytesPerSecond)
            // This is the block align, the bytes in one sample frame: 2 for 16-bit mono.
            writeShortLE(CHANNELS * BITS_PER_SAMPLE / 8)
            writeShortLE(BITS_PER_SAMPLE)
            write("data".toByteArray(Charsets.US_ASCII))
            writeIntLE(raw.size)
            write(raw)
        }.toByteArray()
    }

    /**
     * Writes the low byte first, because WAV integers are little-endian.
     */
    private fun ByteArrayOutputStream.writeIntLE(value: Int) {
        write(value and 0xff)
        write(value shr 8 and 0xff)
        write(value shr 16 and 0xff)
        write(value shr 24 and 0xff)
    }

    private fun ByteArrayOutputStream.writeShortLE(value: Int) {
        write(value and 0xff)
        write(value shr 8 and 0xff)
    }

    companion object {
        /**
         * Rates are tried in this order, so 16 kHz wins whenever the device supports it.
         */
        private val SAMPLE_RATES = intArrayOf(16_000, 44_100, 48_000)
        private val AUDIO_SOURCES = intArrayOf(MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_RECOGNITION)
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
        private const val DEFAULT_SAMPLE_RATE = 16_000
    }
}
