/*
 * Decides for each node whether ProfilerNode.toXML writes it and its subtree.
 */
package com.pririnex.bktoolkit.profiler;

public interface ProfilerNodeFilter
{
	public boolean accept(ProfilerNode pn);
}
