/*
 * Records from the microphone into a WAV file. A caller first creates an instance with
 * getInstanse; recordChat then starts capture on a new thread, and stopRecord ends it and returns
 * the path. The static methods all act on the last instance created, so recordChat before any
 * getInstanse fails with a NullPointerException. The worker writes a placeholder header, appends
 * the raw samples and then rewrites the header with the final sizes.
 */
package com.melmera.game;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Records 16-bit mono PCM into a WAV file on a thread of its own; only the uncompressed form is written.
public class ExtAudioRecorder {
    private static final int SAMPLE_RATE = 16000;
    private static ExtAudioRecorder instance = null;

    /**
     * The smallest buffer AudioRecord accepts for this format; it is also the size of each read.
     */
    private final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
    private String filePath;
    private Thread thread;
    /**
     * volatile so that the worker thread sees the false written by stopRecord and leaves its loop.
     */
    private volatile boolean recording = false;

    public static ExtAudioRecorder getInstanse(boolean compressed) {
        // Each call builds a fresh AudioRecord; one that stopRecord has released cannot record
        // again, so every recording needs a new instance.
        instance = new ExtAudioRecorder();
        return instance;
    }

    public static void recordChat(String dir, String fileName) {
        // The parts are joined as given, so dir must end with its own separator.
        instance.filePath = dir + fileName;
        instance.recording = true;
        instance.audioRecord.startRecording();
        instance.thread = new Thread(instance::record);
        instance.thread.start();
    }

    public static String stopRecord() {
        instance.recording = false;
        try {
            // The worker is joined before stop and release, so it never reads from a released
            // AudioRecord, and the final header is written before the path is returned.
            instance.thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        instance.audioRecord.stop();
        instance.audioRecord.release();
        return instance.filePath;
    }

    private void record() {
        try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {
            // Truncates any earlier recording so that no stale bytes follow the new samples.
            file.setLength(0);
            // The placeholder leaves the file pointer at 44, so the samples start right after the
            // header.
            writeHeader(file, 0);
            byte[] buffer = new byte[bufferSize];
            while (recording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    file.write(buffer, 0, read);
                }
            }
            // Example: 3000 sample bytes make the file 3044 bytes long, so the data size is 3000
            // and the RIFF size is 3036.
            writeHeader(file, (int) file.length() - 44);
        } catch (IOException e) {
            Log.e("ExtAudioRecorder", filePath, e);
        }
    }

    private static void writeHeader(RandomAccessFile file, int dataSize) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Byte rate is 16000 × 2 = 32000 and block align is 2, because each mono 16-bit sample
        // takes 2 bytes; the fields add up to exactly 44 bytes.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2) // PCM, mono
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        file.seek(0);
        file.write(header.array());
    }
}
