/*
 * Collects class names, method frames, stack traces and thread ids keyed by serial numbers as they
 * are read, then getJThreads joins them into thread objects holding resolved frame arrays. Class
 * names are resolved when a frame is added, but frame ids only when getJThreads runs. So addClass
 * must come before addFrame for that class, while stack traces may arrive before their frames.
 */
package com.renvalor.heaphero.superpower.dump.read;

import com.renvalor.heaphero.superpower.dump.objects.JThread;
import com.renvalor.heaphero.superpower.dump.objects.MethodFrame;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

class ThreadStackBuilder {
    /** Classes are referenced by serial number in frame records, so we need this map class serial -> class name */
    private final Int2ObjectOpenHashMap<String> classSerialToName = new Int2ObjectOpenHashMap<>(1024);

    private final Long2ObjectOpenHashMap<MethodFrame> frameIdToFrame = new Long2ObjectOpenHashMap<>(128);

    private final Int2ObjectOpenHashMap<long[]> threadSerialToFrames = new Int2ObjectOpenHashMap<>(32);

    private final Int2LongOpenHashMap threadSerialToId = new Int2LongOpenHashMap(32);

    void addClass(int classSerial, String className) {
        classSerialToName.put(classSerial, className);
    }

    void addFrame(long frameId, int classSerial, String methodName, String fileName, int lineNumOrCode) {
        // Resolved right away, so a class serial not yet registered stores a null class name in
        // the frame.
        String className = classSerialToName.get(classSerial);
        frameIdToFrame.put(frameId, new MethodFrame(className, methodName, fileName, lineNumOrCode));
    }

    void addStackTrace(int threadSerial, long[] frameIds) {
        threadSerialToFrames.put(threadSerial, frameIds);
    }

    void addThread(int serial, long id) {
        threadSerialToId.put(serial, id);
    }

    Int2ObjectOpenHashMap<JThread> getJThreads() {
        Int2ObjectOpenHashMap<JThread> result = new Int2ObjectOpenHashMap<>(threadSerialToFrames.size());
        // Threads with an empty stack trace are not returned; a later addStackTrace for the same
        // serial replaces the earlier one.
        for (int threadSerial : threadSerialToFrames.keySet()) {
            long[] frameIds = threadSerialToFrames.get(threadSerial);
            if (frameIds.length == 0) {
                continue;
            }
            var frames = new MethodFrame[frameIds.length];
            for (int i = 0; i < frameIds.length; i++) {
                // A frame id never added gives a null element.
                frames[i] = frameIdToFrame.get(frameIds[i]);
            }
            // A thread serial with no addThread call gets id 0, the map's default return value.
            result.put(threadSerial, new JThread(threadSerialToId.get(threadSerial), threadSerial, frames));
        }
        return result;
    }
}
