/*
 * Accumulates call statistics for one node of the call tree: count, recursive count, total
 * elapsed, min, max and per-statement SQL counts. update(ProfilerStackElement) adds one finished
 * call; update(ProfilerNodeElement) merges another element's totals. The average is derived from
 * sum and count on read.
 */
package com.pririnex.bktoolkit.profiler;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ProfilerNodeElement stores the aggregated metrics for each node in the
 * callstack tree.
 */
public class ProfilerNodeElement
{
	private String className;
	private String methodSignature;

	private long sum;
	private long count;
	private long max;
	private long min;

	private Map<String, ProfilerSQLElement> sqlData;

	private long countRecursive;

	public ProfilerNodeElement(String className, String method)
	{
		this.className = className;
		this.methodSignature = method;
	}

	public ProfilerNodeElement(ProfilerStackElement pse)
	{
		this.className = pse.getClassName();
		this.methodSignature = pse.getMethodSignature();
		update(pse);
	}

	public void update(ProfilerStackElement el)
	{
		// Every call increments count, whether recursive or not, so countRecursive never exceeds
		// count.
		count++;
		long elapsed;
		if (el.isRecursive())
		{
			countRecursive++;
		}
		elapsed = el.getElapsed();
		sum += elapsed;
		updateMinMax(elapsed);
		String sql = el.getSQLStatement();
		if (sql != null)
		{
			// The map is created lazily on the first statement, so nodes without SQL keep null.
			if (sqlData == null)
			{
				sqlData = new ConcurrentHashMap<String, ProfilerSQLElement>();
			}
			// A fresh element starts at count 1, so a statement seen three times ends with count
			// 3.
			ProfilerSQLElement psd = new ProfilerSQLElement(sql);
			ProfilerSQLElement oldPsd = sqlData.get(sql);
			if (oldPsd == null)
			{
				sqlData.put(sql, psd);
			} else
			{
				oldPsd.update(psd);
			}
		}
	}

	private void updateMinMax(long val)
	{
		max = Math.max(max, val);
		// A min of 0 means no sample yet, so the first value sets it; values 8 then 5 give min 5
		// and max 8.
		if (min == 0)
		{
			min = val;
		} else
		{
			min = Math.min(min, val);
		}
	}

	/**
	 * Merges another element's totals; when it has samples, its max and min both go through
	 * updateMinMax to widen this range.
	 */
	public void update(ProfilerNodeElement value)
	{
		count += value.count;
		countRecursive += value.countRecursive;
		sum += value.sum;
		// An empty source is skipped, so its zero min cannot drag this min down.
		if (value.count > 0)
		{
			updateMinMax(value.max);
			updateMinMax(value.min);
		}
		if (value.sqlData != null)
		{
			if (this.sqlData != null)
			{
				for (Map.Entry<String, ProfilerSQLElement> entry : value.sqlData.entrySet())
				{
					ProfilerSQLElement sd = sqlData.get(entry.getKey());
					if (sd != null)
					{
						sd.update(entry.getValue());
					} else
					{
						sqlData.put(entry.getKey(), entry.getValue());
					}
				}
			} else
			{
				// This element takes the source's map object itself, not a copy, so both elements
				// share it afterwards.
				sqlData = value.sqlData;
			}
		}
	}

	public double getAverage()
	{
		// Returns 0 when there are no calls, to avoid dividing by zero; sum 30 over 4 calls gives
		// 7.5.
		return (count == 0 ? 0 : sum / (double) count);
	}

	public String getClassName()
	{
		return className;
	}

	public String getMethodSignature()
	{
		return methodSignature;
	}

	public long getCount()
	{
		return count;
	}

	public long getCountRecursive()
	{
		return countRecursive;
	}

	public long getMax()
	{
		return max;
	}

	public long getMin()
	{
		return min;
	}

	public Map<String, ProfilerSQLElement> getSqlData()
	{
		// Returns a read-only view, or null when no SQL was recorded.
		return (sqlData == null ? null : Collections.unmodifiableMap(sqlData));
	}

	public String toString()
	{
		return className + "->" + methodSignature;
	}
}
