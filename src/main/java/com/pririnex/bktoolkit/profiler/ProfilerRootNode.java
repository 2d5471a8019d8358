/*
 * The root of one thread's call tree, with the fixed key "root", which records when it was created
 * and when it was last touched. Every overridden accessor and mutator refreshes
 * lastTouchedTimestamp, so reads such as getKey or getChildren count as activity too. Comparing
 * the two timestamps with the current time tells how long a thread has been idle.
 */
package com.pririnex.bktoolkit.profiler;

import java.util.List;
import java.util.Map;

public class ProfilerRootNode extends ProfilerNode
{

	/**
	 * The key is also used as the root element's class name and method signature.
	 */
	public static final String KEY = "root";

	private long lastTouchedTimestamp;
	private long createdTimestamp;

	public ProfilerRootNode(int streamingDelay)
	{
		super(KEY, new ProfilerNodeElement(KEY, KEY), streamingDelay);
		updateLastTouchedTimestamp();
		createdTimestamp = System.currentTimeMillis();
	}

	public long getLastTouchedTimestamp()
	{
		return lastTouchedTimestamp;
	}

	public long getCreatedTimestamp()
	{
		return createdTimestamp;
	}

	@Override
	public void update(ProfilerStackElement pse)
	{
		super.update(pse);
		updateLastTouchedTimestamp();
	}

	@Override
	public void updateTree(ProfilerNode pn)
	{
		super.updateTree(pn);
		updateLastTouchedTimestamp();
	}

	@Override
	public void addChild(ProfilerNode value)
	{
		super.addChild(value);
		updateLastTouchedTimestamp();
	}

	@Override
	public ProfilerNode findDescendant(List<String> path)
	{
		// The timestamp is refreshed before delegating, so even a lookup that finds nothing counts
		// as a touch.
		updateLastTouchedTimestamp();
		return super.findDescendant(path);
	}

	@Override
	public ProfilerNode getChild(String key)
	{
		updateLastTouchedTimestamp();
		return super.getChild(key);
	}

	@Override
	public Map<String, ProfilerNode> getChildren()
	{
		updateLastTouchedTimestamp();
		return super.getChildren();
	}

	@Override
	public String getKey()
	{
		updateLastTouchedTimestamp();
		return super.getKey();
	}

	@Override
	public ProfilerNodeElement getValue()
	{
		updateLastTouchedTimestamp();
		return super.getValue();
	}

	@Override
	public boolean isSelf(List<String> path)
	{
		updateLastTouchedTimestamp();
		return super.isSelf(path);
	}

	private void updateLastTouchedTimestamp()
	{
		// Wall-clock milliseconds, the same clock as createdTimestamp.
		lastTouchedTimestamp = System.currentTimeMillis();
	}
}
