/*
 * Counts the occurrences of one SQL statement: each instance starts at 1, and update adds the
 * other's count, so counts 2 and 3 merge to 5.
 */
package com.pririnex.bktoolkit.profiler;

public class ProfilerSQLElement
{
	private String sqlStatement;
	private long count;

	public ProfilerSQLElement(String sql)
	{
		this.sqlStatement = sql;
		this.count = 1;
	}

	public String getSqlStatement()
	{
		return sqlStatement;
	}

	public long getCount()
	{
		return count;
	}

	public void update(ProfilerSQLElement other)
	{
		this.count += other.count;
	}
}
