package com.renvalor.ycrash.comparator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;

import java.util.Comparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncidentsTimestampComparator implements Comparator<Incident> {
    private static final Logger s_logger = LogManager.getLogger(IncidentsTimestampComparator.class);
    @Override
    public int compare(Incident incident1, Incident incident2) {
        try {
            if (incident1 == null && incident2 == null) return 0;
            if (incident1 == null || incident2 == null) return incident1 == null ? -1 : 1;
            if (incident1.www.ts == null && incident2.www.ts == null) return 0;
            if (incident1.www.ts == null || incident2.www.ts == null) return incident1.www.ts == null ? -1 : 1;
            // The arguments are swapped to give descending order: with incident1 at ts 5 and
            // incident2 at ts 9 the result is positive, so the ts 9 incident sorts first.
            return incident2.www.ts.compareTo(incident1.www.ts);
        } catch (Exception e) {
            s_logger.error("Failed to compare: " + ExceptionUtil.getDetails(e));
        }
        // Any exception, such as one caused by a null www, is logged and the pair is treated as
        // equal.
        return 0;
    }
}
