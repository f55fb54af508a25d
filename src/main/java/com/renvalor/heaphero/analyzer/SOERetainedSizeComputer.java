/*
 * Estimates an object's retained size by adding its shallow size to the recursively estimated
 * sizes of the objects its reference fields point at, looked up by address in a shared map. A
 * visited-address map lives as long as the instance and makes each address count at most once.
 * This stops cycles, and it also means later calls skip objects that earlier calls already
 * counted. Arrays above a configurable element threshold are not walked in full: their first six
 * elements are sampled and averaged instead.
 */
package com.renvalor.heaphero.analyzer;

import com.renvalor.heaphero.entity.Field;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectUnit;
import com.renvalor.heaphero.parser.simpleheapdump.HDArrayParser;
import com.renvalor.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SOERetainedSizeComputer {

    private static final Logger s_logger = LogManager.getLogger(HDArrayParser.class);
    private Map<String, MemoryUnit> memoryUnitMap;

    /**
     * Leaves memoryUnitMap null, so it must be set through the setter before computing; otherwise
     * the first lookup fails inside the swallowed catch.
     */
    public SOERetainedSizeComputer() {

    }

    public SOERetainedSizeComputer(Map<String, MemoryUnit> memoryUnitMap) {
        this.memoryUnitMap = memoryUnitMap;
    }

    /**
     * Holds the addresses counted by any call on this instance and is never cleared here, so a
     * result depends on which calls came before it.
     */
    private Map<String, Boolean> visitedMUs = new HashMap<>();

    public long computeRetainedSize(ObjectUnit memoryUnit) {

        if (memoryUnit == null) {
            return 0;
        }

        long retainedSize = memoryUnit.getSize();
        try {
            List<Field> fields = memoryUnit.getReferences();
            if (fields == null) {
                return retainedSize;
            }

            /** NOTE: FOR LARGE ARRAYS, OBTAIN ITS ELEMENTS SIZE(ONLY THEIR CHILD REFERENCES); AND APPEND EQUAL ARRAY LENGTH TO IT. AVERAGE OUT THE
             * FIRST 6 ARRAY ELEMENTS TO CALCULATE RETAINED SIZE OF THE ENTIRE ARRAY.
             */
            if (isLargeSizeArray(memoryUnit)) {
                // Slots for skipped or unresolved elements stay zero but still count in the
                // average: sizes 60, 60 and 60 with three zeros average to 30.
                long[] first6ElementsSize = new long[6];
                for (int counter = 0; counter <= 5; counter++) {
                    Field field = fields.get(counter);
                    // Blank addresses and addresses already counted are skipped, so shared and
                    // cyclic references add their size once.
                    if (! StringUtil.isValid(field.getAddress()) || visitedMUs.get(field.getAddress()) != null) {
                        continue;
                    }
                    visitedMUs.put(field.getAddress(), Boolean.TRUE);
                    ObjectUnit childMemoryUnit = (ObjectUnit) memoryUnitMap.get(field.getAddress());
                    if (childMemoryUnit != null) {
                        first6ElementsSize[counter] = computeRetainedSize(childMemoryUnit);
                    }
                }

                long averageElementSize = average(first6ElementsSize);
                int totalElements = memoryUnit.getReferences().size() + ((ObjectUnit)memoryUnit).getTrimmedFieldCount();
                // For example, shallow size 1000, 400 references plus 100 trimmed fields, and an
                // average of 30 give 1000 + 30 * 500 = 16000.
                return memoryUnit.getSize() + averageElementSize * totalElements;    // array size+ average elements size multiply by number of elements
            }

            for (Field field : fields) {
                if (! StringUtil.isValid(field.getAddress()) || visitedMUs.get(field.getAddress()) != null) {
                    continue;
                }
                visitedMUs.put(field.getAddress(), Boolean.TRUE);
                ObjectUnit childMemoryUnit = (ObjectUnit) memoryUnitMap.get(field.getAddress());
                if (childMemoryUnit == null) {
                    continue;
                }
                retainedSize += computeRetainedSize(childMemoryUnit);
            }
        } catch (Throwable e) {
        }
        // Any exception or error, such as a failed cast, is swallowed, and the total summed up to
        // that point is returned.
        return retainedSize;
    }

    public static long average(long[] elements) {
        if (elements == null || elements.length == 0) {
            return 0;
        }

        long sum = 0;
        for (long element : elements) {
            sum += element;
        }

        // Integer division truncates, so the average rounds toward zero.
        return sum / (long)elements.length;
    }

    protected boolean isLargeSizeArray(ObjectUnit memoryUnit) {
        int totalFields = memoryUnit.getReferences().size() + ((ObjectUnit)memoryUnit).getTrimmedFieldCount();

        // Needs both array type and more elements than the threshold, counting references plus
        // trimmed fields; at the default, exactly 300 elements is not large.
        if (memoryUnit.getType() == MemoryUnit.MemoryUnitType.ARR && totalFields > getArraySizeThreshold()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static int DEFAULT_ARRAY_SIZE_THRESHOLD = 300;
    public int arraySizeThreshold = DEFAULT_ARRAY_SIZE_THRESHOLD;

    private int getArraySizeThreshold() {
        return arraySizeThreshold;
    }

    public void setArraySizeThreshold(int arraySizeThreshold) {
        this.arraySizeThreshold = arraySizeThreshold;
    }

    public Map<String, MemoryUnit> getMemoryUnitMap() {
        return memoryUnitMap;
    }

    public void setMemoryUnitMap(Map<String, MemoryUnit> memoryUnitMap) {
        this.memoryUnitMap = memoryUnitMap;
    }
}
