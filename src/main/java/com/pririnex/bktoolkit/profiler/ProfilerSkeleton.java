package com.pririnex.bktoolkit.profiler;

import com.pririnex.bktoolkit.profiler.utils.CollectionUtils;
import com.pririnex.bktoolkit.profiler.utils.MapUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The Profiler is the central class of the profiler. The "main data store" is
 * currentData and currentStack.
 */
public class ProfilerSkeleton
{

	// Constants for purging data
	private static final int PURGE_PERIOD = 10 * 1000;
	/**
	 * Ten minutes in milliseconds. A thread untouched for this long counts as inactive in purge.
	 */
	private static final int MAX_THREAD_IDLE_TIME = 10 * 60 * 1000;

	// Read lock for recording and offloading, write lock for clearing the data
	private ReadWriteLock lock;
	// Accessed by several threads at once, so they must be concurrent
	private Map<Long, Stack<ProfilerStackElement>> currentStack = new ConcurrentHashMap<Long, Stack<ProfilerStackElement>>();
	private Map<Long, ProfilerRootNode> currentData = new ConcurrentHashMap<Long, ProfilerRootNode>();

	private volatile boolean enabled;

	// Sets a limit on the number of threads that can be recorded, if more then
	// purge the recently inactive ones
	private volatile int maxThreadsRecorded;

	// Maximum number of milliseconds since a thread was last touched
	private volatile int maxThreadIdleTime;

	// Timestamp of when the last purge was executed in milliseconds
	private volatile AtomicLong lastPurgeTimestamp;

	// How many milliseconds between purges
	private volatile int purgePeriod;

	// How many milliseconds waited when streaming XML using the offload mechanism
	private volatile int streamingDelay;

	/**
	 * When on, a method found again deeper in a thread's stack is folded into its earlier node
	 * instead of nesting further.
	 */
	private volatile boolean recursionCompressionEnabled;

	public ProfilerSkeleton()
	{
		lock = new ReentrantReadWriteLock();
		lastPurgeTimestamp = new AtomicLong();
		purgePeriod = PURGE_PERIOD;
		maxThreadIdleTime = MAX_THREAD_IDLE_TIME;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Every call, whether enabling or disabling, empties both maps under the write lock. No enter,
	 * exit or offload sees them half cleared.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		lock.writeLock().lock();
		try
		{
			if (this.enabled || !enabled)
			{
				currentData.clear();
				currentStack.clear();
			}
			this.enabled = enabled;
		} finally
		{
			lock.writeLock().unlock();
		}
	}

	public int getMaxThreadsRecorded()
	{
		return maxThreadsRecorded;
	}

	public int getMaxThreadIdleTime()
	{
		return maxThreadIdleTime;
	}

	public void setMaxThreadsRecorded(int maxThreadsRecorded)
	{
		this.maxThreadsRecorded = maxThreadsRecorded;
	}

	public void setMaxThreadIdleTime(int maxThreadIdleTime)
	{
		this.maxThreadIdleTime = maxThreadIdleTime;
	}

	public void setStreamingDelay(int delay)
	{
		this.streamingDelay = delay;
	}

	public int getStreamingDelay()
	{
		return streamingDelay;
	}

	public void enter(String className, String methodSignature, String sql)
	{
		enter(null, className, methodSignature, sql);
	}

	/**
	 * Pushes a new frame for the current thread and makes sure a tree node exists for the
	 * resulting path. Timing is recorded later by exit.
	 */
	public void enter(Object called, String className, String methodSignature, String sql)
	{
		if (!enabled)
			return;
		// With no thread limit (0 or less), purge never runs.
		if (isThreadLimitSet())
		{
			long now = System.currentTimeMillis();
			// Purge only periodically rather than on every enter
			if (now - lastPurgeTimestamp.get() > purgePeriod)
			{
				lastPurgeTimestamp.set(now);
				purge();
			}
		}
		long threadID = Thread.currentThread().getId();
		lock.readLock().lock();
		try
		{
			Stack<ProfilerStackElement> stack = getThreadStack(threadID);
			ProfilerStackElement pse;
			if (sql != null)
			{
				pse = new ProfilerStackElement(called, className, methodSignature, sql);
			} else
			{
				pse = new ProfilerStackElement(called, className, methodSignature);
			}
			pse.setEntered(System.nanoTime());
			stack.push(pse);
			// The node key is the element's string form, so the same text reached by the same path
			// shares one node.
			String key = pse.toString();
			ProfilerRootNode rootNode = getThreadRootNode(threadID);
			if (CollectionUtils.isNotEmpty(stack))
			{
				List<String> path = getPathFromStack(stack, recursionCompressionEnabled);
				ProfilerNode pn = rootNode.findDescendant(
						// Starts with the root node, so can remove that part of the path
						path.subList(1, path.size()));
				// the node already exists, so nothing to be done
				if (pn != null)
				{
					return;
				}
				// must be a normal nested call, so find parent of the new leaf node
				pn = rootNode.findDescendant(path.subList(1, path.size() - 1));
				// For a top-level call the parent sub-path is empty, which resolves to the root. A
				// null parent leaves the frame on the stack without a node.
				if (pn != null)
				{
					pn.addChild(new ProfilerNode(key, new ProfilerNodeElement(className, methodSignature), streamingDelay));
				}
				return;
			}
			ProfilerNode currentNode = rootNode.getChild(key);
			// auto creates if new one
			if (currentNode == null)
			{
				currentNode = new ProfilerNode(key, new ProfilerNodeElement(className, methodSignature),
						streamingDelay);
				rootNode.addChild(currentNode);
			}
		} finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * This function will create a stack on new thread as side effect.
	 */
	private Stack<ProfilerStackElement> getThreadStack(long threadID)
	{
		Stack<ProfilerStackElement> stack = currentStack.get(threadID);
		if (stack == null)
		{
			stack = new Stack<ProfilerStackElement>();
			currentStack.put(threadID, stack);
		}
		return stack;
	}

	private ProfilerRootNode getThreadRootNode(long threadID)
	{
		ProfilerRootNode rn = currentData.get(threadID);
		if (rn == null)
		{
			// A thread removed by purge gets a fresh empty root on its next call.
			rn = new ProfilerRootNode(streamingDelay);
			currentData.put(threadID, rn);
		}
		return rn;
	}

	private boolean isThreadLimitSet()
	{
		if (maxThreadsRecorded > 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * The purpose of the purge method is to remove references to threads that are
	 * likely to be dead or past their usefulness and return them to the garbage
	 * collector.
	 */
	private void purge()
	{
		if (maxThreadsRecorded <= 0)
		{
			return;
		}
		lock.readLock().lock();
		try
		{
			// Nothing is removed while the number of recorded threads is within the limit.
			int over = currentData.size() - maxThreadsRecorded;
			if (over <= 0)
			{
				return;
			}

			// Threads not touched within maxThreadIdleTime are purged first; if the
			// active ones alone exceed maxThreadsRecorded, those beyond the limit go too

			TreeMap<Long, List<Long>> sortedLifeSpan = new TreeMap<Long, List<Long>>();
			Set<Long> threadsActiveInLastMaxIdleTimePeriod = new HashSet<Long>();
			long now = System.currentTimeMillis();
			for (Map.Entry<Long, ProfilerRootNode> me : currentData.entrySet())
			{
				// The sort key is created minus last-touched time. Ascending order puts threads
				// with the largest gap between creation and last activity first, and this order
				// decides which threads are kept.
				long ls = me.getValue().getCreatedTimestamp() - me.getValue().getLastTouchedTimestamp();
				List<Long> threadListForTimestamp = sortedLifeSpan.get(ls);
				if (threadListForTimestamp == null)
				{
					threadListForTimestamp = new LinkedList<Long>();
					sortedLifeSpan.put(ls, threadListForTimestamp);
				}
				threadListForTimestamp.add(me.getKey());
				// Active means touched less than maxThreadIdleTime ms ago.
				if (now - me.getValue().getLastTouchedTimestamp() < maxThreadIdleTime)
				{
					threadsActiveInLastMaxIdleTimePeriod.add(me.getKey());
				}
			}

			List<Long> threadIDs = new LinkedList<Long>();
			for (Map.Entry<Long, List<Long>> me : sortedLifeSpan.entrySet())
			{
				for (Long threadID : me.getValue())
				{
					threadIDs.add(threadID);
				}
			}

			Set<Long> threadsToRemove = new LinkedHashSet<Long>();
			Set<Long> threadsActive = new LinkedHashSet<Long>();
			// the thread list is sorted by the lifespan key
			for (Long threadID : threadIDs)
			{
				if (!threadsActiveInLastMaxIdleTimePeriod.contains(threadID))
				{
					threadsToRemove.add(threadID);
				} else
				{
					threadsActive.add(threadID);
				}
			}
			int activeThreadsCount = threadIDs.size() - threadsToRemove.size();
			int threadCountDiff = maxThreadsRecorded - activeThreadsCount;
			// Example: a limit of 5 with 3 active and 4 inactive threads gives a difference of 2.
			// The first two inactive threads in sorted order stay and the other two are removed.
			if (threadCountDiff > 0)
			{
				// Keep as many inactive threads as still fit under the limit, remove the rest
				for (Long threadID : threadsToRemove)
				{
					if (threadCountDiff <= 0)
					{
						currentStack.remove(threadID);
						currentData.remove(threadID);
					}
					threadCountDiff--;
				}
			} else
			{
				// remove the inactive threads and the active ones beyond the limit
				int counter = 0;
				// counter counts the active threads kept, so the first maxThreadsRecorded active
				// threads in sorted order stay.
				for (Long threadID : threadIDs)
				{
					if (!threadsActive.contains(threadID) || counter >= maxThreadsRecorded)
					{
						currentStack.remove(threadID);
						currentData.remove(threadID);
					} else
					{
						counter++;
					}
				}
			}
		} finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * Pops the current thread's frame and adds its elapsed time to the node for the path it was
	 * entered with.
	 */
	public void exit()
	{
		if (!enabled)
			return;
		long threadID = Thread.currentThread().getId();
		lock.readLock().lock();
		try
		{
			Stack<ProfilerStackElement> stack = getThreadStack(threadID);
			// An exit without a matching enter, for example after setEnabled cleared the stacks,
			// is ignored.
			if (CollectionUtils.isEmpty(stack))
			{
				return;
			}
			// The path is taken before popping, so it still ends with the frame being closed.
			List<String> path = getPathFromStack(stack, recursionCompressionEnabled);
			boolean recursive = false;
			// With compression, a path naming fewer frames than the stack holds (its root entry left
			// out) means some element appears more than once.
			if (recursionCompressionEnabled && path.size() - 1 < stack.size())
			{
				recursive = true;
			}
			ProfilerStackElement pse = stack.pop();
			if (recursive && !stack.contains(pse))
			{
				// only recursive if the element is still further down the stack
				recursive = false;
			}
			pse.setExited(System.nanoTime());
			pse.setRecursive(recursive);
			// profiling happening so this should be initialized
			ProfilerRootNode rootNode = getThreadRootNode(threadID);
			if (rootNode == null)
			{
				return;
			}
			// Found the node we probably pushed onto the stack
			ProfilerNode pn = rootNode.findDescendant(
					// Starts with the root node, so can remove that part of the path
					path.subList(1, path.size()));
			// the node might be the root
			if (pn == null)
			{
				if (rootNode.isSelf(path))
				{
					pn = rootNode;
				} else
				{
					return;
				}
			}
			pn.update(pse);
		} finally
		{
			lock.readLock().unlock();
		}
	}

	public void streamDataAsXML(Writer writer) throws IOException
	{
		streamDataAsXML(writer, null);
	}

	public void streamDataAsXML(Writer writer, ProfilerNodeFilter nodeFilter) throws IOException
	{
		// All threads are collected first. The lock is released before any XML is written, so
		// streaming delays do not hold up recording.
		Map<Long, ProfilerThreadNode> data = offloadData();
		for (ProfilerThreadNode ptn : data.values())
		{
			ptn.toXML(writer, nodeFilter);
		}
	}

	/**
	 * Copies the recorded data of every thread into ProfilerThreadNodes while
	 * holding the read lock.
	 */
	public Map<Long, ProfilerThreadNode> offloadData()
	{
		// Use HashMap, but copy it because once unlocked, the data can change
		Map<Long, ProfilerThreadNode> data = new HashMap<Long, ProfilerThreadNode>();
		lock.readLock().lock();
		try
		{
			for (Map.Entry<Long, ProfilerRootNode> entry : currentData.entrySet())
			{
				// Each thread's data is merged into a new ProfilerThreadNode keyed by the thread
				// ID, and the result goes into a plain HashMap.
				ProfilerThreadNode ptn = new ProfilerThreadNode(entry.getKey(), streamingDelay);
				ProfilerRootNode rootNode = entry.getValue();
				Map<String, ProfilerNode> children = rootNode.getChildren();
				if (MapUtils.isNotEmpty(children))
				{
					for (ProfilerNode pn : children.values())
					{
						ptn.updateTree(pn);
					}
				}
				data.put(entry.getKey(), ptn);
			}
			return data;
		} finally
		{
			lock.readLock().unlock();
		}
	}

	/**
	 * Builds the path of node keys from the root to the top of the stack
	 */
	private static List<String> getPathFromStack(Stack<ProfilerStackElement> stack, boolean recursionCompressionEnabled)
	{
		List<String> ret = new LinkedList<String>();
		// paths start with the root key
		ret.add(ProfilerRootNode.KEY);
		int size = stack.size();
		for (int i = 0; i < size; i++)
		{
			ProfilerStackElement pse = stack.get(i);
			if (recursionCompressionEnabled)
			{
				// Jumps to the last equal element (by equals), skipping every frame in between.
				// The stack [A, B, A, C] gives root, A, C.
				i = stack.lastIndexOf(pse);
			}
			ret.add(pse.toString());
		}
		return ret;
	}

	public int getPurgePeriod()
	{
		return purgePeriod;
	}

	/**
	 * Checked on each enter; smaller values purge more often.
	 */
	public void setPurgePeriod(int purgePeriod)
	{
		this.purgePeriod = purgePeriod;
	}

	public void setRecursionCompressionEnabled(boolean recursionCompressionEnabled)
	{
		this.recursionCompressionEnabled = recursionCompressionEnabled;
	}
}
