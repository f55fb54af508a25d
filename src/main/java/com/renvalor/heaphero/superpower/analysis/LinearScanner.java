/*
 * Computes flat heap statistics and finds duplicate strings, primitive arrays and other objects by
 * walking the heap's object table on several threads. Pass 1 feeds strings to a string finder and
 * marks StringBuilder/Buffer backing arrays visited, then sends unvisited string-type arrays to
 * one primitive-array finder. Pass 2 adds array sizes to class stats and hs and sends the other
 * primitive arrays to a second finder. The caller waits for pass 2 before creating the pass-3
 * finders, then starts one thread per finder over all instances. After every thread ends, results
 * are merged into hs under its lock and high-memory classes are marked.
 */
package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JPrimitiveArray;
import com.renvalor.heaphero.superpower.dump.objects.ObjIteratorByIdx;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.JTypes;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.MiscUtils;

import java.util.concurrent.atomic.AtomicInteger;

class LinearScanner
    {
    //
    // Fields...
    //
    private final Heap       heap;
    private final HeapStats  hs;
    private final Flags      flags;
    /**
     * Set only after pass 2 ends; its length is the number of pass-3 threads.
     */
    private DupObjFinder[] dupObjFinders;
    private final long totalNumObjects;
    /**
     * Each counter is written by its own pass's threads. curObjIdx3 is bumped by every pass-3
     * thread, so getProgressPercentage divides it by numDupObjFinders.
     */
    private int  curObjIdx1;    // used to report progress percentage
    private int  curObjIdx2;    // used to report progress percentage
    private int  curObjIdx3;    // used to report progress percentage
    /**
     * Starts at 1 so a progress call made before pass 3 is set up divides by 1, not zero.
     */
    private int  numDupObjFinders = 1;

    LinearScanner( final Heap heap, final HeapStats hs, final Flags flags )
        {
        this.heap  = heap;
        this.hs    = hs;
        this.flags = flags;
        // Cached as the denominator of getProgressPercentage.
        this.totalNumObjects = heap.totalNumObjects;
        }

    void gatherFlatStatsAndDetectDuplicates()
        {
        // Copies heap geometry and counts into hs before any pass thread starts.
        hs.pointerSize       = heap.pointerSize;
        hs.objHeaderSize     = heap.objHeaderSize;
        hs.objAlignment      = heap.objAlignment;
        hs.numInstances      = heap.numInstances;
        hs.numPrimitiveArrays= heap.numPrimitveArrays;
        hs.numObjArrays      = heap.numObjArrays;

        // Runs before pass 2 starts, so the array sizes pass 2 later adds to these same class
        // stats are not part of this total.
        for( JClass clazz : heap.classes )
            hs.totalInstSize += clazz.getClassStats().totalShallowInstanceSize;

        //-------------------------
        // Pass 1...
        //-------------------------
        final AtomicInteger     daCurId                   =  new AtomicInteger();              // shared by both primitive-array finders
        // Detector 2 gets non-string primitive arrays from pass 2 and detector 3 gets string-type
        // arrays from pass 1; their results are merged once both threads have ended.
        final DupPrimitiveArrayFinder dupPrimArrDetector2 =  new DupPrimitiveArrayFinder( heap, daCurId );
        final DupPrimitiveArrayFinder dupPrimArrDetector3 =  new DupPrimitiveArrayFinder( heap, daCurId );
        // Strings keep their characters in char[] before JDK 9 and in byte[] from JDK 9 on; arrays
        // of that type are scanned in pass 1, after the strings have marked their backing arrays.
        final int stringArrSigId = heap.stringReader.hasByteArrayValue() ? JTypes.PRIM_SIG_ID_BYTE : JTypes.PRIM_SIG_ID_CHAR;

        // Milliseconds here, turned into whole seconds when the scan ends.
        long time = System.currentTimeMillis();
        Thread pass1 = new Thread("Linear scan pass 1"){
            public void run() {
                DupStringFinder      dupStringFinder  =  new DupStringFinder( heap );

                ObjIteratorByIdx allInstIter = heap.allInstancesAsIndices();
                while( allInstIter.hasNext() )
                    {
                    // An exception on one object is dropped, so the scan moves on to the next
                    // index.
                    try {
                        final int objIdx = allInstIter.nextObjIdx();
                        final JClass clazz    = heap.getClassOfObjectAtObjTableIdx( objIdx );
                        // Only string and StringBuilder/Buffer instances are handled here; other
                        // instances are left to pass 3.
                        if( clazz.specialType == JClass.SpecialType.STRING )
                            {
                            final JObject obj = (JObject) heap.getObjectForObjTableIdx( objIdx );
                            dupStringFinder.add( obj );
                            curObjIdx1++;
                            }
                        else  if( clazz.specialType == JClass.SpecialType.STRING_BUILDER_OR_BUFFER )
                            {
                            final JObject obj = (JObject) heap.getObjectForObjTableIdx( objIdx );
                            // The mark is needed before the array loop below, which skips visited
                            // arrays. That loop starts only after every instance has been seen.
                            final JPrimitiveArray backingArr = heap.stringBuilderReader.readBackingCharArray( obj );
                            if( backingArr != null )
                                backingArr.setVisitedAsImpl();  // So that we don't process this as a duplicate primitive-array later
                            curObjIdx1++;
                            }
                        }
                    catch( Exception e ){}
                    }

                // hs is locked because pass 2 and the main thread also write to it.
                synchronized( hs )
                    {
                    hs.dupStrings = dupStringFinder.dupStrings();
                    }

                //
                // Scan all char (JDK 9+: byte) arrays...
                //
                ObjIteratorByIdx allArrIter = heap.allArraysAsIndices();
                while( allArrIter.hasNext() )
                    {
                    final int objIdx = allArrIter.nextObjIdx();
                    final JClass clazz    = heap.getClassOfObjectAtObjTableIdx( objIdx );
                    // Only arrays whose element type matches stringArrSigId are sent to detector
                    // 3.
                    if( clazz.primitiveArrSigId == stringArrSigId )
                        {
                        final JLazyReadObject obj = heap.getObjectForObjTableIdx( objIdx );
                        if( !obj.isVisitedAsImpl() )
                            {
                            dupPrimArrDetector3.add( (JPrimitiveArray) obj );
                            curObjIdx1++;
                            }
                        }
                    }
            }
        };

        pass1.start();

        //-------------------------
        // Pass 2...
        //-------------------------
        Thread pass2 = new Thread("Linear scan pass 2"){
            public void run() {
                // Sizes are summed in locals and added to hs once, under its lock, when the loop
                // ends.
                long totalObjArrSize       = 0;
                long totalPrimitiveArrSize = 0;
                //
                // Scan all arrays...
                //
                ObjIteratorByIdx allArrIter = heap.allArraysAsIndices();
                while( allArrIter.hasNext() )
                    {
                    final int  objIdx         = allArrIter.nextObjIdx();
                    final JLazyReadObject obj = heap.getObjectForObjTableIdx( objIdx );
                    final JClass clazz        = obj.getClazz();
                    final long objSize        = obj.getSize();
                    final ClassStats classStats = clazz.getClassStats();
                    // Each array's size goes into its array class's stats, which
                    // markHighMemoryUsageClasses later compares with the threshold.
                    classStats.totalShallowInstanceSize += objSize;
                    if( obj instanceof JPrimitiveArray ) // we can get the 'backing-arrays' of StringBuilder/Buffer here...
                        {
                        totalPrimitiveArrSize += objSize;
                        // String arrays still count toward totalPrimitiveArrSize here; only
                        // duplicate detection is left to pass 1.
                        if( clazz.primitiveArrSigId != stringArrSigId )  // skip string arrays - they are handled in pass-1
                            {
                            dupPrimArrDetector2.add( (JPrimitiveArray) obj );
                            curObjIdx2++;
                            }
                        }
                    else
                        {
                        // Object arrays count toward size and progress but are not checked for
                        // duplicates.
                        totalObjArrSize += objSize;
                        curObjIdx2++;
                        }
                    }

                synchronized (hs) {
                    hs.totalObjArrSize       += totalObjArrSize;
                    hs.totalPrimitiveArrSize += totalPrimitiveArrSize;
                }
            }
        };
        pass2.start();
        // Pass 3's size threshold is taken from the heap total, which includes the array sizes
        // that pass 2 adds when it ends.
        try
            {
            pass2.join();
            }
        catch( InterruptedException e )
            {}

        //-------------------------
        // Pass 3...
        //-------------------------
        dupObjFinders  = DupObjFinder.createIfNeeded( hs, flags );
        // An empty finder array leaves this at 1 and starts no pass-3 threads.
        numDupObjFinders = Math.max( dupObjFinders.length, 1 ); 


        // Each thread walks every instance on its own and adds only those its finder accepts
        // through isValidClass, so finders split the work by class.
        class DupObjFinderThread extends Thread {
            DupObjFinder dupObjFinder;

            DupObjFinderThread(DupObjFinder dupObjFinder, int idx) {
                super("Linear scan pass 3 " + idx);
                this.dupObjFinder = dupObjFinder;
            }

            public void run() {
                final ObjIteratorByIdx allInstIter = heap.allInstancesAsIndices();
                while( allInstIter.hasNext() )
                    {
                    // Counted before the class test, so every instance counts once per thread.
                    // With 4 finders over 1,000 instances the counter reaches 4,000, and dividing
                    // by 4 gives back 1,000.
                    curObjIdx3++;
                    final int objIdx  = allInstIter.nextObjIdx();
                    final JClass objClazz  = heap.getClassOfObjectAtObjTableIdx( objIdx );
                    if( dupObjFinder.isValidClass(objClazz) )
                        {
                        final JLazyReadObject obj  = heap.getObjectForObjTableIdx( objIdx );
                        dupObjFinder.add( (JObject) obj );
                        }
                    }
            }
        };

        // One thread per finder, each named with its index.
        Thread[] pass3 = new Thread[dupObjFinders.length];
        for( int i = 0; i < dupObjFinders.length; i++ )
            {
            pass3[i] = new DupObjFinderThread(dupObjFinders[i], i);
            pass3[i].start();
            }


        //----------------------------------------------------
        // Wait for all 3 passes to finish...
        //----------------------------------------------------
        try
            {
            // pass2 has already been joined, so its second join returns as soon as that thread has
            // ended.
            pass1.join();
            pass2.join();

            for( Thread p3 : pass3 )
                p3.join();
            }
        catch( InterruptedException e )
            {}

        // Merges detector 2's results with detector 3's into one set of duplicate-array stats.
        DupObjStats dupArrays = dupPrimArrDetector2.dupArrays( dupPrimArrDetector3 );
        synchronized(hs)
            {
            hs.dupPrimitiveArrays = dupArrays;
            hs.dupOtherObjects    = DupObjFinder.sumOfDupObjects( dupObjFinders );  // now that all DupObjFinders have completed...
            }

        // Runs after every pass, so class stats include the array sizes that pass 2 added.
        markHighMemoryUsageClasses();

        time = (System.currentTimeMillis() - time)/1000;
        MiscUtils.debug("Linear scan time: " + time + " sec");
        }

    private void markHighMemoryUsageClasses()
        {
        long totalUsedMem = hs.totalObjSize();

        // For example, a heap total of 1,000,000 bytes with minReportedPercent 2 gives a threshold
        // of 20,000, and a class with 20,000 or more shallow bytes is marked.
        long threshold = (long) ((double) totalUsedMem * (double) flags.minReportedPercent / 100.0);

        // Collection, string and StringBuilder/Buffer classes are marked whatever their size.
        for( JClass clazz : hs.heap.classes )
            {
            final ClassStats cs = clazz.getClassStats();
            if( cs.totalShallowInstanceSize >= threshold ||    // if the class uses up a significant part of the heap...
                clazz.isCollection                       ||    // a collection
                clazz.specialType == JClass.SpecialType.STRING ||    // strings and string builders/buffers are always marked
                clazz.specialType == JClass.SpecialType.STRING_BUILDER_OR_BUFFER )
                cs.isHighMem = true;
            }
        }

    public int getProgressPercentage()
        {
        synchronized (this) {
            // For example, with 1,000 objects, curObjIdx1 200, curObjIdx2 300, and curObjIdx3 800
            // across 4 finders: 200 + 300 + 800/4 = 700, giving 70. The pass-3 share is divided in
            // integer arithmetic before the multiply by 100.
            return (int) (100l*(curObjIdx1 + curObjIdx2 + curObjIdx3/numDupObjFinders)/totalNumObjects);
        }
        }
    }
