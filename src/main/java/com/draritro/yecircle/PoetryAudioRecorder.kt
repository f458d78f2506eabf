/*
 * Records 16 kHz mono 16-bit microphone audio into memory and returns it as a WAV clip with its
 * duration. `start` opens an `AudioRecord` and starts a worker thread. While the volatile flag
 * stays set, the worker appends each read into a shared buffer. `stop` clears the flag, stops the
 * recorder, waits briefly for the worker, releases the recorder and wraps the bytes. `cancel`
 * tears down the same way but discards the bytes. The instance lock guards the buffer and the
 * recorder fields.
 */
package com.draritro.yecircle

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import kotlin.text.Charsets

class PoetryAudioRecorder {
    @Volatile private var recording = false
    private var audioRecord: AudioRecord? = null
    private var pcm = ByteArrayOutputStream()
    private var worker: Thread? = null

    @SuppressLint("MissingPermission")
    @Synchronized
    fun start(): Boolean {
        // A second start while already recording is a no-op that reports success.
        if (recording) return true
        val min = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (min <= 0) return false
        // The buffer is at least 8000 bytes, which is a quarter second at 2 bytes per sample.
        val buffer = maxOf(min, SAMPLE_RATE / 2)
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                buffer
            )
        }.getOrNull() ?: return false
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        pcm = ByteArrayOutputStream()
        audioRecord = record
        // The flag is set before `startRecording`. If `startRecording` fails, the fields are
        // rolled back and the record is released, so a later `start` can try again.
        recording = true
        val started = runCatching { record.startRecording() }
        if (started.isFailure) {
            recording = false
            audioRecord = null
            record.release()
            return false
        }
        worker = Thread {
            val data = ByteArray(buffer)
            // The loop ends once `stop` or `cancel` clears the flag. A read that throws counts as
            // -1 and is skipped.
            while (recording) {
                val read = runCatching { record.read(data, 0, buffer) }.getOrDefault(-1)
                if (read > 0) {
                    // Inside the lambda, `this` is the recorder, so this write shares the lock
                    // with `start`, `stop` and `cancel`.
                    synchronized(this) { pcm.write(data, 0, read) }
                }
            }
        }.apply {
            name = "YeCircle-PoetryAudio"
            start()
        }
        return true
    }

    fun stop(): PoetryRecordedAudio {
        val record: AudioRecord?
        val thread: Thread?
        synchronized(this) {
            /**
             * When nothing is running, the result is an empty clip of 0 ms.
             */
            if (!recording && audioRecord == null) return PoetryRecordedAudio(ByteArray(0), 0)
            recording = false
            record = audioRecord
            thread = worker
            audioRecord = null
            worker = null
        }
        runCatching { record?.stop() }
        // The join is bounded to 750 ms, so `stop` continues even if the worker lingers.
        thread?.let { runCatching { it.join(750) } }
        runCatching { record?.release() }
        // The copy is taken under the lock because the worker may still be writing if the join
        // timed out.
        val raw = synchronized(this) { pcm.toByteArray() }
        // Divides by 32000 bytes per second; for example, 64000 bytes gives 2000 ms.
        val durationMs = (raw.size.toLong() * 1000 / (SAMPLE_RATE * CHANNELS * (BITS_PER_SAMPLE / 8))).toInt()
        return PoetryRecordedAudio(wav(raw), durationMs)
    }

    fun cancel() {
        val record: AudioRecord?
        val thread: Thread?
        synchronized(this) {
            recording = false
            record = audioRecord
            thread = worker
            audioRecord = null
            worker = null
        }
        runCatching { record?.stop() }
        thread?.let { runCatching { it.join(300) } }
        runCatching { record?.release() }
        // The captured bytes are dropped, and the next `start` replaces the buffer anyway.
        synchronized(this) { pcm.reset() }
    }

    /**
     * Prepends a 44-byte PCM header: the RIFF size is 36 plus the data length, the fmt chunk is 16
     * bytes, format 1, byte rate 32000, block align 2.
     */
    private fun wav(raw: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(raw.size + 44)
        out.write("RIFF".toByteArray(Charsets.US_ASCII))
        out.writeIntLE(36 + raw.size)
        out.write("WAVE".toByteArray(Charsets.US_ASCII))
        out.write("fmt ".toByteArray(Charsets.US_ASCII))
        out.writeIntLE(16)
        out.writeShortLE(1)
        out.writeShortLE(CHANNELS)
        out.writeIntLE(SAMPLE_RATE)
        out.writeIntLE(SAMPLE_RATE * CHANNELS * (BITS_PER_SAMPLE / 8))
        out.writeShortLE(CHANNELS * (BITS_PER_SAMPLE / 8))
        out.writeShortLE(BITS_PER_SAMPLE)
        out.write("data".toByteArray(Charsets.US_ASCII))
        out.writeIntLE(raw.size)
        out.write(raw)
        return out.toByteArray()
    }

    /**
     * Writes the low byte first, as WAV expects; for example, 16 becomes 10 00 00 00.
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
        private const val SAMPLE_RATE = 16_000
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
    }
}
