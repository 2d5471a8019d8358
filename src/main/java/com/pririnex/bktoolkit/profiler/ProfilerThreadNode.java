package com.pririnex.bktoolkit.profiler;

import com.pririnex.bktoolkit.profiler.utils.StringUtils;

import java.io.IOException;
import java.io.Writer;

/**
 * Top of each offloaded tree. Its key and class name hold the thread ID, and its method signature
 * is null.
 */
public class ProfilerThreadNode extends ProfilerNode
{

	public ProfilerThreadNode(long threadID, int streamingDelay)
	{
		super(String.valueOf(threadID), new ProfilerNodeElement(String.valueOf(threadID), null), streamingDelay);
	}

	@Override
	public void updateTree(ProfilerNode pn)
	{
		// super class can handle the generic node create and update behavior
		if (pn instanceof ProfilerThreadNode)
		{
			super.updateTree(pn);
			// all further nodes will be regular (not thread nodes and therefore can
			// take advantage of the add method)
		} else
		{
			// A regular node is stored under its own key, or merged into an existing child with
			// the same key. It is attached as is, not copied.
			ProfilerNode child = getChild(pn.getKey());
			if (child == null)
			{
				this.addChild(pn);
			} else
			{
				child.updateTree(pn);
			}
		}

	}

	@Override
	public void toXML(Writer writer, ProfilerNodeFilter nodeFilter) throws IOException
	{
		writer.write("<THREAD ID='");
		writer.write(StringUtils.escapeXML(value.getClassName()));
		writer.write("'>");
		// The filter is not applied to the thread element itself, and no streaming delay is used
		// between its children.
		for (ProfilerNode child : children.values())
		{
			child.toXML(writer, nodeFilter);
		}
		writer.write("</THREAD>");
		writer.flush();
	}

	@Override
	public String toString()
	{
		return value.getClassName();
	}
}
