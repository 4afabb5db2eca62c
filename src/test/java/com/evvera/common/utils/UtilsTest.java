/*
 * Exercises the small static helpers: MIME type and extension lookups, duration formatting and URL
 * encoding, the elapsed timer and its log line, the TaskQueue, and the network interface report.
 * Most tests only call a helper and assert its result. The timer test attaches a log handler to
 * capture output, and the queue test waits on a latch for work done on another thread.
 */
package com.evvera.common.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void mimeTypes() {
        // Parameters after the semicolon do not change the format; the bare type decides it.
        assertEquals("MP3", AudioFormats.formatForMimeType("audio/mpeg;rate=44100;bitrate=128000"));
        assertEquals("Unknown", AudioFormats.formatForMimeType("audio/x-unknown"));
        assertTrue(AudioFormats.mimeTypeAliases("audio/x-flac").containsAll(List.of("audio/flac", "application/x-flac")));
        assertTrue(AudioFormats.isLosslessMimeType("audio/x-ape"));
        assertFalse(AudioFormats.isLosslessMimeType("audio/x-ms-wma"));
        assertEquals("OGG", AudioFormats.formatForExtension("oga"));
        assertEquals("audio/mpeg", AudioFormats.normalizeExtension("mp2"));
        assertNull(AudioFormats.normalizeExtension("xyz"));

        assertEquals("Monkey's Audio", MimeTypes.displayNameForMimeType("audio/x-monkeys-audio"));
        assertEquals("SRT", MimeTypes.displayNameForMimeType("application/x-srt"));
        assertEquals("JPG", MimeTypes.displayNameForMimeType("image/jpeg"));
        assertEquals("Unknown", MimeTypes.displayNameForMimeType("video/mp4"));
        assertTrue(MimeTypes.isLossless("audio/L16"));
        assertFalse(MimeTypes.isLossless("text/srt"));
        assertFalse(MimeTypes.isLossless("image/png"));
        assertEquals("audio/x-flac", MimeTypes.mimeTypeForExtension("FLAC"));
        assertEquals("text/srt", MimeTypes.mimeTypeForExtension("srt"));
        assertEquals("smi/caption", MimeTypes.mimeTypeForExtension("smi"));
        assertEquals("image/jpeg", MimeTypes.mimeTypeForExtension("jpeg"));
        assertEquals("audio/L16", MimeTypes.mimeTypeForExtension("L16"));
        assertNull(MimeTypes.mimeTypeForExtension(null));
        assertEquals(List.of("text/srt", "application/x-srt"), MimeTypes.mimeTypeAliases("text/srt"));
        assertEquals(List.of("image/jpg", "image/jpeg"), MimeTypes.mimeTypeAliases("image/jpg"));
        assertEquals(List.of("video/mp4"), MimeTypes.mimeTypeAliases("video/mp4"));

        // For 24-bit the list holds 17 entries, starting with the bare audio/L24 type, with rate
        // and channel parameters in later entries, as entry 9 shows.
        List<String> pcm = PcmMimeTypes.pcmMimeTypes(24);
        assertEquals(17, pcm.size());
        assertEquals("audio/L24", pcm.get(0));
        assertEquals("audio/L24;rate=11025;channels=2", pcm.get(9));
    }

    @Test
    void timeFormat() {
        // 75 s is 1 min 15 s and prints with no hour field; 3725 s is 1 h, 2 min and 5 s and
        // prints with one.
        assertEquals("1:15", TimeFormat.formatDuration(75));
        assertEquals("1:02:05", TimeFormat.formatDuration(3725));
        assertEquals("0:01:05", TimeFormat.formatTime(65, true, false));
        assertEquals("-01:05", TimeFormat.formatTime(-65, false, true));
        // The argument is milliseconds here: 61005 ms is 1 min, 1 s and 5 ms, printed with an hour
        // field.
        assertEquals("0:01:01.005", TimeFormat.formatDurationWithMillis(61005));
        // The expected output is form encoding over UTF-8: space becomes plus, & and / are
        // escaped, and é becomes its two UTF-8 bytes.
        assertEquals("a+b%26c%2F%C3%A9", TimeFormat.urlEncode("a b&c/\u00e9"));
    }

    @Test
    void elapsedTimer() throws Exception {
        List<String> logged = new ArrayList<String>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) { logged.add(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        // The handler goes on the logger named after ElapsedTimer, and the finally block removes
        // it. Loggers are shared across the JVM, so without the removal it would keep collecting
        // in later tests.
        Logger.getLogger(ElapsedTimer.class.getName()).addHandler(handler);
        try {
            ElapsedTimer timer = new ElapsedTimer();
            Thread.sleep(30);
            long elapsed = timer.elapsedMillis();
            assertTrue(elapsed >= 30, "elapsed " + elapsed);
            timer.reset();
            // After reset the count restarts, so it must be below the 30 ms or more measured
            // before.
            assertTrue(timer.elapsedMillis() < elapsed);
            timer.logElapsed("load");
            assertTrue(logged.get(0).matches("load took: \\d+ ms"), logged.toString());
        } finally {
            Logger.getLogger(ElapsedTimer.class.getName()).removeHandler(handler);
        }
    }

    @Test
    void taskQueueRunsTasksInOrderOnOneThread() throws Exception {
        TaskQueue queue = new TaskQueue();
        // These lists are synchronized because the tasks add to them from the queue's thread while
        // the test thread reads them.
        List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        // The latch counts only the 20 recording tasks, not the failing one, so the test passes
        // only if the queue goes on after a task throws.
        CountDownLatch done = new CountDownLatch(20);
        queue.enqueue(() -> { throw new IllegalStateException("a failing task"); });
        for (int i = 0; i < 20; i++) {
            final int n = i;
            queue.enqueue(() -> {
                order.add(n);
                threads.add(Thread.currentThread());
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 20; i++)
            assertEquals(i, order.get(i));
        // A single distinct thread that is not the test thread shows the tasks ran one at a time,
        // away from the caller.
        assertEquals(1, threads.stream().distinct().count());
        assertNotSame(Thread.currentThread(), threads.get(0));
    }

    @Test
    void networkDiagnostics() {
        String report = NetworkDiagnostics.describeNetworkInterfaces();
        // Both spellings are checked because contains is case-sensitive and the report is expected
        // to use each. The check needs a loopback interface on the machine.
        assertTrue(report.contains("Loopback? true"), report);
        assertTrue(report.contains("loopback? true"), report);
        assertTrue(report.contains("MTU: "), report);
    }
}
