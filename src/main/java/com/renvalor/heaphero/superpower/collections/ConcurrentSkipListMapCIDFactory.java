/*
 * Reads a skip-list map out of a heap dump by walking its index levels and its bottom-level node
 * chain. The factory resolves field indices on the map, node and index classes once, and finds the
 * BASE_HEADER static value. Each map object then gets a ConcurrentSkipListMapCID that uses those
 * indices. foreach reports each key and value pair and passes every index object and node to
 * scanImplObj. It also recounts the entries, so a later numElements call returns the cached count
 * instead of walking the chain again.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JField;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.util.ExceptionUtil;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ConcurrentSkipListMapCIDFactory extends CID.Factory {
    private final static Logger s_logger = LogManager.getLogger(ConcurrentSkipListMapCIDFactory.class);

    /**
     * Field slot indices resolved once per class; every CID made by this factory reads fields by
     * these positions.
     */
    private final int headFieldIdx;
    private final int nodeKeyFieldIdx;
    private final int nodeValueFieldIdx;
    private final int nodeNextFieldIdx;
    private final int indexNodeFieldIdx;
    private final int indexDownFieldIdx;
    private final int indexRightFieldIdx;

    /**
     * Marker value that the entry walks treat as "no value": a node whose value is this object is
     * not counted, and foreach reports it with a null value.
     */
    private final JObject BASE_HEADER;

    ConcurrentSkipListMapCIDFactory(JClass clazz, JClass nodeClazz, JClass indexClazz) {
        super(clazz, nodeClazz, indexClazz);
        headFieldIdx = clazz.getLastDefinedFieldIdxForName("head");

        nodeKeyFieldIdx = nodeClazz.getLastDefinedFieldIdxForName("key");
        nodeValueFieldIdx = nodeClazz.getLastDefinedFieldIdxForName("value|val");  // "val" from JDK 14
        nodeNextFieldIdx = nodeClazz.getLastDefinedFieldIdxForName("next");

        indexNodeFieldIdx = indexClazz.getLastDefinedFieldIdxForName("node");
        indexDownFieldIdx = indexClazz.getLastDefinedFieldIdxForName("down");
        indexRightFieldIdx = indexClazz.getLastDefinedFieldIdxForName("right");

        // Runs after all field indices are set. JDK 14+ has no BASE_HEADER; it is null then.
        BASE_HEADER = initBaseHeader();
    }

    /**
     * Returns the first static field named BASE_HEADER whose value is an object, or null if there
     * is none. An exception on one field is logged and the search goes on to the next field.
     */
    private JObject initBaseHeader() {
        JField[] staticFields = clazz.getStaticFields();
        for(int i = 0 ; i < staticFields.length ; i++ ) {
            try {
                // Static fields and static field values are matched by position i, so the value
                // for field i is read from index i of getStaticFieldValues.
                if (!staticFields[i].name.equals("BASE_HEADER"))
                    continue;
                
                // A BASE_HEADER field holding a non-object value is skipped, and the search moves
                // on to later fields.
                if (clazz.getStaticFieldValues()[i] instanceof JObject) {
                    return (JObject) clazz.getStaticFieldValues()[i];
                }
            } catch (Exception e) {
                s_logger.error("Failed in initBaseHeader: " + ExceptionUtil.getDetails(e));
            }
        }

        return null;
    }

    @Override public CID newCID(JObject coll, JThing[] fields) {
        return new ConcurrentSkipListMapCID(coll, fields);
    }

    private class ConcurrentSkipListMapCID extends AbstractCID implements CID.Map {
        /**
         * -1 means not yet counted; any value of 0 or more is returned as it stands. foreach
         * overwrites it with the count from its own walk.
         */
        private int cachedNumElements = -1;

        ConcurrentSkipListMapCID(JObject obj, JThing[] fields) {
            super(obj, fields, ConcurrentSkipListMapCIDFactory.this);
        }

        @Override public int numElements() {
            if (cachedNumElements >= 0) return cachedNumElements;

            // Set to 0 before the walk, so every early return below caches 0 or the partial count
            // reached so far rather than leaving -1.
            cachedNumElements = 0;

            JThing headThing = obj.readFields()[headFieldIdx];
            if (!(headThing instanceof JObject)) return cachedNumElements;
            JObject head = (JObject) headThing;

            // The top index object's node field leads to the head node of the bottom-level chain;
            // the entries start at the node after it.
            JThing nodeThing = head.readFields()[indexNodeFieldIdx];
            if (!(nodeThing instanceof JObject)) return cachedNumElements;
            JObject node = (JObject) nodeThing;

            nodeThing = node.readFields()[nodeNextFieldIdx];
            if (!(nodeThing instanceof JObject)) return cachedNumElements;
            node = (JObject) nodeThing;

            // Leading nodes whose value slot is null are skipped without counting; if the chain
            // ends while skipping, the count stays 0.
            while (node.readFields()[nodeValueFieldIdx] == null) {
                nodeThing = node.readFields()[nodeNextFieldIdx];
                if (!(nodeThing instanceof JObject)) return cachedNumElements;
                node = (JObject) nodeThing;
            }

            JThing[] nodeFields = node.readFields();
            while (true) {
                JThing valueThing = nodeFields[nodeValueFieldIdx];
                // Only object values count. A value that is the node itself, or is BASE_HEADER, is
                // left out. For example, the chain values (A, node-self, B, BASE_HEADER) give a
                // count of 2.
                if (valueThing != null && valueThing instanceof JObject) {
                    JLazyReadObject value = (JLazyReadObject) valueThing;
                    if (value.idxInObjTable != node.idxInObjTable
                        && (BASE_HEADER == null || value.idxInObjTable != BASE_HEADER.idxInObjTable))
                        cachedNumElements++;
                }

                // The walk ends at the first node whose next field is not an object, and returns
                // the count cached at that point.
                nodeThing = nodeFields[nodeNextFieldIdx];
                if (!(nodeThing instanceof JObject)) return cachedNumElements;
                node = (JObject) nodeThing;
                nodeFields = node.readFields();
            }
        }

        @Override public int capacity() {
            // -1 reports no capacity, since the map is a linked structure with no backing array to
            // measure.
            return -1;
        }

        @Override public void foreach(BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {
            // Starts the implementation size from the map object's own size; every index object
            // and node below is then passed to markObjAsImplAndUpdateImplSize.
            implSizeValue = obj.getSize();
            //TODO: can slightly improve cpu overhead of implSize if we don't update implSize in innerloop
            //only when we are going to revert it: but then caching of size
            cachedNumElements = 0;
            
            JThing headThing = obj.readFields()[headFieldIdx];
            if (!(headThing instanceof JObject)) return;
            JObject head = (JObject) headThing;
            // All index levels are scanned before the node chain, starting from the top index
            // object held in head.
            scanIndexNodes(head, scanImplObj);
            
            JThing nodeThing = head.readFields()[indexNodeFieldIdx];
            if (!(nodeThing instanceof JObject)) return;
            JObject node = (JObject) nodeThing;
            markObjAsImplAndUpdateImplSize(node);
            scanImplObj.accept(node);
            
            nodeThing = node.readFields()[nodeNextFieldIdx];
            if (!(nodeThing instanceof JObject)) return;
            node = (JObject) nodeThing;
            markObjAsImplAndUpdateImplSize(node);
            scanImplObj.accept(node);

            while (node.readFields()[nodeValueFieldIdx] == null) {
                nodeThing = node.readFields()[nodeNextFieldIdx];
                if (!(nodeThing instanceof JObject)) return;
                node = (JObject) nodeThing;
                markObjAsImplAndUpdateImplSize(node);
                scanImplObj.accept(node);
            }

            JThing[] nodeFields = node.readFields();
            while (true) {
                JThing valueThing = nodeFields[nodeValueFieldIdx];
                if (valueThing != null && valueThing instanceof JObject) {
                    JLazyReadObject value = (JLazyReadObject) valueThing;
                    // Excluded values are still reported, with a null value, so scanMapEntry sees
                    // the key of a node whose value is the node itself or BASE_HEADER.
                    if (value.idxInObjTable == node.idxInObjTable
                        || BASE_HEADER != null && value.idxInObjTable == BASE_HEADER.idxInObjTable)
                        value = null;
                    else
                        cachedNumElements++;

                    JThing k = nodeFields[nodeKeyFieldIdx];
                    // A key slot that is not a heap object is reported as a null key.
                    JHeapObject key = k instanceof JHeapObject ? (JHeapObject)k : null;

                    scanMapEntry.accept(key, value);
                }                

                nodeThing = nodeFields[nodeNextFieldIdx];
                if (!(nodeThing instanceof JObject)) return;
                node = (JObject) nodeThing;
                nodeFields = node.readFields();
                //TODO: can slightly improve cpu overhead - see above
                markObjAsImplAndUpdateImplSize(node);
                scanImplObj.accept(node);
            }
        }

        /**
         * Walks the index levels from the top down. On each level it follows right links to the
         * end, then steps down from that level's first index object. For three levels it visits
         * level 3 left to right, then level 2, then level 1, and stops when the down field is not
         * an object.
         */
        private void scanIndexNodes(JObject indexNode, Consumer<JLazyReadObject> scanImplObj) {
            while (true) {
                markObjAsImplAndUpdateImplSize(indexNode);
                scanImplObj.accept(indexNode);
                // The down link is taken from the level's first index object. The fields are read
                // before the right walk moves indexNode along the level.
                JThing[] fields = indexNode.readFields();
                JThing rightThing = fields[indexRightFieldIdx];
                while (rightThing instanceof JObject) {
                    indexNode = (JObject) rightThing;
                    markObjAsImplAndUpdateImplSize(indexNode);
                    scanImplObj.accept(indexNode);
                    rightThing = indexNode.readFields()[indexRightFieldIdx];
                } 
                JThing downThing = fields[indexDownFieldIdx];
                if (!(downThing instanceof JObject)) return;
                indexNode = (JObject) downThing;
            }
        }
    }
}
