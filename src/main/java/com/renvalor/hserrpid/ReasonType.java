/*
 * Lists the crash categories that the analyzers attach to a result, and holds advice texts for
 * some of them. The texts carry @{...} placeholders that name the parsed crash data or the result.
 * CompilerThreadCrashAnalyzer passes its text to YCrashUtil.buildCrashReason together with both of
 * those objects.
 */
package com.renvalor.hserrpid;

public enum ReasonType {
    COMPILER_THREAD_CRASH,
    COMPILED_CODE_CRASH,
    VM_THREAD,
    /**
     * Chosen by VMThreadCrashAnalyzer when a GC thread crashed, or when the VM thread was running
     * a generation or allocation operation.
     */
    VM_OPERATION_GC,
    STACK_OVERFLOW_CRASH,
    /**
     * Chosen when the problematic frame type is C or V.
     */
    NATIVE_CODE_CRASH;

    public static String COMPILER_THREAD_CRASH_TEXT = "Java Compiler thread has crashed. It's most likely a bug in JRE. You are running on a older version of JRE: @{hsErrResult.jreVersion}. Upgrading JRE can potentially fix this problem.";
    public static String NATIVE_CODE_CRASH_TEXT= "It looks application crashed in native code. Try to debug the native code @{hsErrPid.problematicFrame}";
    public static String STACK_OVERFLOW_TEXT="It looks your application is suffering from stack over flow error. This typically happens when your code execution path is very deep in the native code. To address this problem we would recommend to increase the shadow pages size through the property: '-XX:StackShadowPages= n', where n is greater than the default stack shadow pages for the platform. Typically size of the shadow pages is between 3 and 20 pages, depending on the platform. If problem still persist, we recommend you to increase the default thread stack size through the property: -Xss. Increasing the default thread stack size might decrease the number of threads that can be created, so be careful in choosing a value for the thread stack size. The thread stack size varies by platform from 256k to 1024k.";
    public static String VM_OPERATION_GC_TEXT="It looks like application crashed due to Garbage Collection. Did you change any GC settings recently? We would recommend switching to different GC configuration. Sometimes this error can also indicate it's a compiler or runtime bug.";
}
