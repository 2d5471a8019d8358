/*
 * A node of a call tree, keyed by a string, that holds one ProfilerNodeElement of aggregated
 * timings and a concurrent map of child nodes. updateTree merges a tree with the same key into
 * this one: it folds the source's metrics into this node's element, then merges each child by key
 * recursively. toXML writes a nested C element for each accepted node, with its statistics and SQL
 * counts, and it can sleep before each child.
 */
package com.pririnex.bktoolkit.profiler;

import com.pririnex.bktoolkit.profiler.utils.CollectionUtils;
import com.pririnex.bktoolkit.profiler.utils.Node;
import com.pririnex.bktoolkit.profiler.utils.StringUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ProfilerNode represents a node in the stack call tree. The whole tree
 * consists of zero or more ProfilerThreadNodes -> zero or more ProfilerNodes ->
 * zero or more ProfilerNodes ... and so on.
 */
public class ProfilerNode extends Node<String, ProfilerNodeElement, ProfilerNode>
{

    /**
     * Milliseconds slept before each child is streamed in toXML; zero or less disables the wait.
     * updateTree overwrites it with the source node's value.
     */
    private int streamingDelay;

    public ProfilerNode(String key, ProfilerNodeElement value, int streamingDelay)
    {
        super(key, value);
        this.streamingDelay = streamingDelay;
    }

    @Override
    protected void createChildrenMap()
    {
        // A ConcurrentHashMap lets children be added while toXML or updateTree iterates, without
        // ConcurrentModificationException.
        children = new ConcurrentHashMap<String, ProfilerNode>();
    }

    @Override
    public ProfilerNode findDescendant(List<String> path)
    {
        // An empty path names this node itself, so it is returned without the base lookup.
        if (CollectionUtils.isEmpty(path))
        {
            return this;
        }
        return super.findDescendant(path);
    }

    /**
     * This method only copies data to the current node, it won't create a link
     * between the two nodes. Used by the offloading thread.
     */
    public void updateTree(ProfilerNode pn)
    {
        // Keys are compared before anything changes, so a mismatch throws without a partial merge.
        if (!pn.getKey().equals(key))
        {
            throw new RuntimeException("The key of the node to be updated does not match the passed in key");
        }
        this.streamingDelay = pn.streamingDelay;
        // Adds the source's counts and sum, and widens this node's min and max with the source's
        // values.
        this.value.update(pn.getValue());
        for (Map.Entry<String, ProfilerNode> childEntry : pn.getChildren().entrySet())
        {
            ProfilerNode childUpdated = getChild(childEntry.getKey());
            if (childUpdated != null)
            {
                childUpdated.updateTree(childEntry.getValue());
            } else
            {
                // No child has this key yet, so the source's child node object itself is passed to
                // addChild, not a merged copy.
                addChild(childEntry.getValue());
            }
        }
    }

    public void toXML(Writer writer, ProfilerNodeFilter nodeFilter) throws IOException
    {
        // A null filter accepts every node. The recursion into children sits inside this check, so
        // a rejected node's whole subtree is skipped.
        if ((nodeFilter == null) || nodeFilter.accept(this))
        {
            writer.flush();
            // The attributes are the class name (C), method (M), average (EA), min (EMN), max
            // (EMX), recursive count (CTR) and count (CT). For example, sum 30 over 3 calls writes
            // EA='10.0'.
            writer.write("<C C='");
            writer.write(StringUtils.escapeXML(value.getClassName()));
            writer.write("' M='");
            writer.write(StringUtils.escapeXML(value.getMethodSignature()));
            writer.write("' EA='");
            writer.write(String.valueOf(value.getAverage()));
            writer.write("' EMN='");
            writer.write(String.valueOf(value.getMin()));
            writer.write("' EMX='");
            writer.write(String.valueOf(value.getMax()));
            writer.write("' CTR='");
            writer.write(String.valueOf(value.getCountRecursive()));
            writer.write("' CT='");
            writer.write(String.valueOf(value.getCount()));
            writer.write("'>");
            Map<String, ProfilerSQLElement> sql = value.getSqlData();
            // No S element is written when no SQL was recorded; otherwise each distinct statement
            // gets one S element with its count.
            if (sql != null)
            {
                for (ProfilerSQLElement psql : sql.values())
                {
                    writer.write("<S CT='");
                    writer.write(String.valueOf(psql.getCount()));
                    writer.write("'><![CDATA[");
                    // A "]]>" in the statement is split across two CDATA sections.
                    writer.write(psql.getSqlStatement().replace("]]>", "]]]]><![CDATA[>"));
                    writer.write("]]></S>");
                }
            }
            writer.flush();
            for (ProfilerNode child : children.values())
            {
                if (streamingDelay > 0)
                {
                    try
                    {
                        // An interrupt ends only this one wait, and streaming goes on with the
                        // next child.
                        Thread.sleep(streamingDelay);
                    } catch (InterruptedException ie)
                    {
                    }
                }
                child.toXML(writer, nodeFilter);
            }
            // The closing tag follows all the children, so the child elements nest inside this
            // one.
            writer.write("</C>");
            writer.flush();
        }
    }

    public String toString()
    {
        return value.toString();
    }

    public void update(ProfilerStackElement pse)
    {
        this.value.update(pse);
    }
}
