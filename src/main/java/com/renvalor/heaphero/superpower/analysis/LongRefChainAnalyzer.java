package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The object reference-chain depth can become large in chains
 * where each object points only to one other object. This chain
 * can cause StackOverflow if it depth becomes too high. This
 * class detects such long-chains.
 */
class LongRefChainAnalyzer
    {
    private static final Logger s_logger = LogManager.getLogger(LongRefChainAnalyzer.class);

    private static final int MAX_SAMPLE_SIZE = 8;    // maximum # of samples of long-reference chains to return to the user
    //
    // Fields...
    //
    private final HeapStats                heapStats;
    private final List<ObjTreeNode.GCRoot> aggrRoots;
    /**
     * Formatted names of leaves already recorded, so each end node is sampled once.
     */
    private final HashSet<String>          refChainEndNodes = new HashSet<>();
    private final ArrayList<ChainAndDepth> chainAndDepth    = new ArrayList<>( 128 );
    /**
     * Depth of the node being visited; a root is depth 1.
     */
    private int                      treeDepth;

    LongRefChainAnalyzer( final HeapStats heapStats )
        {
        this.treeDepth = 1;
        this.heapStats = heapStats;
        this.aggrRoots = heapStats.sortedAggrRoots;
        }

    /**
     * Records leaves deeper than 1000 under each aggregated root, then keeps at most
     * MAX_SAMPLE_SIZE of them, shallowest first.
     */
    void analyze()
        {
        for( ObjTreeNode.GCRoot root : aggrRoots )
            {
            // Catching Throwable also covers StackOverflowError from very deep recursion, so one
            // root's failure does not stop the others.
            treeDepth = 1;
            try
                {
                scanAndRecordLongChains( root );
                }
            catch( Throwable e )
                {
                s_logger.error( "Failed to scanAndRecordLongChains: " + ExceptionUtil.getDetails( e ) );
                }
            }


        //
        // Sort in the order so that smallest depth chains can be taken first...
        //
        Collections.sort( chainAndDepth, (cd1, cd2) -> cd1.depth - cd2.depth );
        //
        // Take the first MAX_SAMPLE_SIZE reference chains...
        //
        final int numEls = Math.min( chainAndDepth.size(), MAX_SAMPLE_SIZE );
        for( int i = 0; i < numEls; i++ )
            {
            // E.g. 12 chains found gives only the 8 shallowest recorded.
            heapStats.badObjs.recordLongRefChain( chainAndDepth.get( i ).objTreeNode, chainAndDepth.get( i ).depth );
            }

        }

    /**
     * Recursion depth follows tree depth, so chains over 1000 deep recurse at least that far.
     */
    private void scanAndRecordLongChains( final ObjTreeNode objTreeNode )
        {
        //
        // Scan all kids first...
        //
        final ObjTreeNode[] children = objTreeNode.getChildren();
        int i;
        // The children array may be padded with nulls; the first null ends the list.
        for( i = 0; (i < children.length) && (children[i] != null); i++ )
            {
            final ObjTreeNode child = children[i];
            treeDepth++;
            scanAndRecordLongChains( child );
            treeDepth--;
            }

        // i stays 0 only when there is no non-null child, which makes this node a leaf.
        if( i == 0 )
            {
            //
            // no children: we found a leaf-node...
            //
            if( treeDepth > 1000 )    // depth exceeds 1000?
                {
                final String objTreeNodeAsString = objTreeNode.getName( null, JFormatter.noFormat() );
                // The first leaf found with a given name wins, so later leaves with that name are
                // dropped even if their depth differs.
                if( !refChainEndNodes.contains( objTreeNodeAsString ) )
                    {
                    chainAndDepth.add( new ChainAndDepth( objTreeNode, treeDepth ) );
                    refChainEndNodes.add( objTreeNodeAsString );
                    }
                }
            }
        }

    private static class ChainAndDepth
        {
        ObjTreeNode objTreeNode;
        int      depth;

        ChainAndDepth( final ObjTreeNode objTreeNode, final int depth )
            {
            super();
            this.objTreeNode = objTreeNode;
            this.depth       = depth;
            }
        }
    }
