package com.pririnex.bktoolkit.profiler;

/**
 * One frame on a thread's stack: pushed by enter, timed and popped by exit.
 */
public class ProfilerStackElement
{
	private Object called;
	private String className;
	private String methodSignature;
	private String sqlStatement;
	// The node key, built once: exit and getPathFromStack compare frames on every call
	private final String key;

	private long entered;
	private long exited;
	private boolean recursive;

	public ProfilerStackElement(Object called, String className, String methodSignature)
	{
		this(called, className, methodSignature, null);
	}

	public ProfilerStackElement(Object called, String className, String methodSignature, String sql)
	{
		this.called = called;
		this.className = className;
		this.methodSignature = methodSignature;
		this.sqlStatement = sql;
		this.key = className + "->" + methodSignature;
	}

	public void setEntered(long entered)
	{
		this.entered = entered;
	}

	public void setExited(long exited)
	{
		this.exited = exited;
	}

	public long getElapsed()
	{
		return exited - entered;
	}

	public void setRecursive(boolean recursive)
	{
		this.recursive = recursive;
	}

	public boolean isRecursive()
	{
		return recursive;
	}

	public String getClassName()
	{
		return className;
	}

	public String getMethodSignature()
	{
		return methodSignature;
	}

	public String getSQLStatement()
	{
		return sqlStatement;
	}

	/**
	 * The node key: class and method in the form of ProfilerNodeElement.toString(), without the SQL.
	 */
	public String toString()
	{
		return key;
	}

	/**
	 * Equal when the node keys are equal, so the stack finds the same method at any depth.
	 */
	@Override
	public boolean equals(Object other)
	{
		return (other instanceof ProfilerStackElement) && key.equals(((ProfilerStackElement) other).key);
	}

	@Override
	public int hashCode()
	{
		return key.hashCode();
	}
}
