package com.renvalor.fastthread.entity.jsonpojo;

/**
 * JSON binding for the frame at which a monitor was locked ("stackFrame" of a locked monitor). It
 * has the keys of a stack trace line.
 */
public class JSONStackFrame extends JSONStackTraceLine
{
}
