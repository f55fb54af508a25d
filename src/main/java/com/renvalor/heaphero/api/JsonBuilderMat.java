package com.renvalor.heaphero.api;

/**
 * Declares no fields or methods of its own.
 */
public class JsonBuilderMat {
}
