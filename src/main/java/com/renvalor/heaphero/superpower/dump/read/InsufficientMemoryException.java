/*
 * Unchecked error carrying only a message; being an IllegalStateException, catches for that type
 * also catch it.
 */
package com.renvalor.heaphero.superpower.dump.read;

/**
 * Thrown when the JVM has too little memory left for reading a heap dump. Unchecked, and an
 * IllegalStateException, like the other "not enough memory" errors of the tool.
 */
public class InsufficientMemoryException extends IllegalStateException {
    public InsufficientMemoryException(String msg) {
        super(msg);
    }
}
