package com.renvalor.hserrpid.analyzer;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JREVersionComputer {

    private final static Logger s_logger = LogManager.getLogger(JREVersionComputer.class);

    /**
     * Tries the header JRE version first, then the vm info in sysData. Returns null when both are
     * missing or when parsing throws.
     */
    public static String compute(HsErrPid hsErrPid) {
        try {
            String rawJREVersion = hsErrPid.getJreVersion();
            if (StringUtil.isValid(rawJREVersion)) {
                return getProcessedJREVersion(rawJREVersion);
            }

            rawJREVersion = hsErrPid.getSysData() != null ? hsErrPid.getSysData().getVmInfo() : null;
            if (StringUtil.isValid(rawJREVersion)) {
                return getProcessedJREVersionFromVMInfo(rawJREVersion);
            }
            // Only reached when both sources are invalid, so this always returns null.
            return getProcessedJREVersion(rawJREVersion);
        }catch (Exception e){
            s_logger.error("Failed to compute the JREversion: "+ ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static String getProcessedJREVersion(String rawJREVersion) {
        if (!StringUtil.isValid(rawJREVersion)) {
            return null;
        }
        // sample rawJREVersion: #16 SMP Wed Nov 18 09:25:36 PST 2009, JRE (1.6.0_16-b01)
        // sample rawJREVersion: #17 SMP Mon Feb 22 10:00:07 PST 2010, JRE (19.0-b02)
        // sample rawJREVersion: (11.2-b01)

        String jreVersion = ParserUtil.plough(rawJREVersion, "(", 1, BRACE_END);
        // A usable version must start with a digit. E.g. "..., JRE (1.6.0_16-b01)" yields
        // "1.6.0_16-b01".
        if(StringUtil.isValid(jreVersion)){
            if(Character.isDigit(jreVersion.charAt(0))) return jreVersion;

            // first bracketed value is not a version; look at the next one
            int fromIndex = rawJREVersion.indexOf(jreVersion);
            return ParserUtil.plough(rawJREVersion, fromIndex+jreVersion.length(), "(", 1, BRACE_END);
        }

        // Without a bracketed value the raw string is returned unchanged.
        return rawJREVersion;
    }

    public static final String JRE_BRACE="JRE (";
    /**
     * These lengths are the offsets that skip the marker: 5 for "JRE (" and 4 for "VM (".
     */
    public final static int JRE_BRACE_LEN = JRE_BRACE.length();

    public static final String VM_BRACE="VM (";
    public final static int VM_BRACE_LEN = VM_BRACE.length();

    public static final String BRACE_END = ")";

    /**
     * "JRE (" wins over "VM (". For "VM (25.0-b70) for linux-amd64 JRE (1.8.0_05-b13)" the result
     * is "1.8.0_05-b13", not "25.0-b70".
     */
    public static String getProcessedJREVersionFromVMInfo(String rawJREVersion){
        if (!StringUtil.isValid(rawJREVersion)) {
            return null;
        }
        // sample rawJREVersion: JRE (1.7.0_72) (build 24.72-b04) Java HotSpot(TM) 64-Bit Server VM (mixed mode linux-amd64 compressed oops), [CH version: 06.02.00.00, libc: glibc-2.5 NPTL-uek 2.5]
        // sample rawJREVersion: VM (25.0-b70) for linux-amd64 JRE (1.8.0_05-b13)
        String jreVersion = ParserUtil.plough(rawJREVersion, JRE_BRACE, JRE_BRACE_LEN, BRACE_END);
        if(StringUtil.isValid(jreVersion) && Character.isDigit(jreVersion.charAt(0))){
            return jreVersion;
        }

        jreVersion = ParserUtil.plough(rawJREVersion, VM_BRACE, VM_BRACE_LEN, BRACE_END);
        if(StringUtil.isValid(jreVersion) && Character.isDigit(jreVersion.charAt(0))){
            return jreVersion;
        }
        // Neither marker gives a value starting with a digit, so the raw vm info is returned.
        return rawJREVersion;
    }
}
