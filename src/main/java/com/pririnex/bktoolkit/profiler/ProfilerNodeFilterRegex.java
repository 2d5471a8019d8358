/*
 * Accepts a node when its class name and its method signature each contain a match of their own
 * regular expression. Both tests are always run and logged at FINEST before they are combined.
 */
package com.pririnex.bktoolkit.profiler;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class ProfilerNodeFilterRegex implements ProfilerNodeFilter
{

	private static final Logger logger = Logger.getLogger(ProfilerNodeFilterRegex.class.getName());

	private Pattern regexClass;

	private Pattern regexMethod;

	public ProfilerNodeFilterRegex(String regClass, String regMethod)
	{
		// Both patterns are compiled once here, so invalid syntax throws PatternSyntaxException
		// from the constructor.
		this.regexClass = Pattern.compile(regClass);
		this.regexMethod = Pattern.compile(regMethod);
	}

	@Override
	public boolean accept(ProfilerNode pn)
	{
		ProfilerNodeElement pne = pn.getValue();
		if (logger.isLoggable(Level.FINEST))
		{
			logger.finest("Filter: " + this + " Node: " + pn.getValue().toString());
		}
		// find matches a substring anywhere, so "Dao" accepts "com.x.UserDao"; use ^ and $ to
		// match the whole name.
		boolean classMatched = regexClass.matcher(pne.getClassName()).find();
		if (logger.isLoggable(Level.FINEST))
		{
			logger.finest("Classname: #" + pne.getClassName() + "# Matched: " + classMatched);
		}
		boolean methodMatched = regexMethod.matcher(pne.getMethodSignature()).find();
		if (logger.isLoggable(Level.FINEST))
		{
			logger.finest("Methodsig: #" + pne.getMethodSignature() + "# Matched: " + methodMatched);
		}
		if (classMatched && methodMatched)
		{
			return true;
		}
		return false;
	}

	public String toString()
	{
		return regexClass + ":" + regexMethod;
	}

}
