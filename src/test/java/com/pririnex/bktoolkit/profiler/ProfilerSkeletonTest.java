/*
 * Tests drive ProfilerSkeleton through enter and exit calls on one or more threads, then read the
 * results back in one of two ways: as per-thread trees from offloadData, or as XML from
 * streamDataAsXML. Tree nodes are looked up by keys of the form "Class->method". Timing attributes
 * are removed from the XML before it is compared. The tests check counting, timing, SQL tallies,
 * recursion folding, escaping, filtering, tree merging, enabling and purging of idle threads.
 */
package com.pririnex.bktoolkit.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ProfilerSkeletonTest
{
	/**
	 * One millisecond in nanoseconds, the unit the assertions compare node times and
	 * System.nanoTime differences in.
	 */
	private static final long MS = 1000000L;

	private static ProfilerSkeleton enabledProfiler()
	{
		ProfilerSkeleton profiler = new ProfilerSkeleton();
		profiler.setEnabled(true);
		return profiler;
	}

	/**
	 * Enters the given methods in turn, each called by the one before, then exits them all.
	 */
	private static void calls(ProfilerSkeleton profiler, String... classAndMethods)
	{
		// Arguments come in class and method pairs, so an odd count fails at i + 1; for example
		// ("X","x()","Y","y()") enters X and then Y inside it.
		for (int i = 0; i < classAndMethods.length; i += 2)
		{
			profiler.enter(classAndMethods[i], classAndMethods[i + 1], null);
		}
		// One exit per pair, each closing the innermost open call first, so the stack ends empty.
		for (int i = 0; i < classAndMethods.length; i += 2)
		{
			profiler.exit();
		}
	}

	/**
	 * Joining before returning ensures the thread's calls are recorded before the caller reads the
	 * data; the thread is returned so tests can use its id.
	 */
	private static Thread runInThread(Runnable runnable) throws InterruptedException
	{
		Thread thread = new Thread(runnable);
		thread.start();
		thread.join();
		return thread;
	}

	private static ProfilerThreadNode mainTree(ProfilerSkeleton profiler)
	{
		// The offloaded map is keyed by thread id, so this picks the tree recorded on the test's
		// own thread.
		return profiler.offloadData().get(Thread.currentThread().getId());
	}

	private static String xml(ProfilerSkeleton profiler, ProfilerNodeFilter filter) throws Exception
	{
		StringWriter writer = new StringWriter();
		// The removal pattern expects EA, EMN and EMX side by side in that order, single-quoted;
		// any other layout would leave timings in the text.
		profiler.streamDataAsXML(writer, filter);
		// Timings differ from run to run
		return writer.toString().replaceAll(" EA='[^']*' EMN='[^']*' EMX='[^']*'", "");
	}

	@Test
	public void nestedCallsGiveCountsAndTimes() throws Exception
	{
		ProfilerSkeleton profiler = enabledProfiler();
		// Two rounds sleeping 20 and 40 ms give b a count of 2, a minimum of at least 20 ms, a
		// maximum of at least 40 ms and an average of (min + max) / 2.
		for (int sleep : new int[] { 20, 40 })
		{
			profiler.enter("A", "a()", null);
			profiler.enter("B", "b()", null);
			Thread.sleep(sleep);
			profiler.exit();
			profiler.exit();
		}
		ProfilerNode a = mainTree(profiler).getChild("A->a()");
		ProfilerNodeElement b = a.getChild("B->b()").getValue();
		assertEquals(2, a.getValue().getCount());
		assertEquals(2, b.getCount());
		assertTrue(b.getMin() >= 20 * MS && b.getMin() < b.getMax());
		assertTrue(b.getMax() >= 40 * MS);
		assertEquals((b.getMin() + b.getMax()) / 2.0, b.getAverage(), 0.001);
		// a encloses b, so a's shortest run lasts at least as long as b's.
		assertTrue(a.getValue().getMin() >= b.getMin());
	}

	@Test
	public void sqlStatementsAreCountedPerExecution() throws Exception
	{
		ProfilerSkeleton profiler = enabledProfiler();
		// The node counts all three calls (CT='3'), while each distinct statement text gets its
		// own tally: 2 for the repeated one and 1 for "SELECT 1".
		for (String sql : new String[] { "SELECT name FROM t WHERE id = ?", "SELECT 1", "SELECT name FROM t WHERE id = ?" })
		{
			profiler.enter("Dao", "find()", sql);
			profiler.exit();
		}
		String xml = xml(profiler, null);
		assertTrue(xml, xml.contains("<C C='Dao' M='find()' CTR='0' CT='3'>"));
		assertTrue(xml, xml.contains("<S CT='2'><![CDATA[SELECT name FROM t WHERE id = ?]]></S>"));
		assertTrue(xml, xml.contains("<S CT='1'><![CDATA[SELECT 1]]></S>"));
	}

	@Test
	public void recursionIsFoldedWhenCompressionIsOn()
	{
		ProfilerSkeleton profiler = enabledProfiler();
		profiler.setRecursionCompressionEnabled(true);
		// With compression on, the chain X, Y, X folds the inner X into the outer X node: X gets
		// count 2 and recursive count 1, and Y gets no child.
		calls(profiler, "X", "x()", "Y", "y()", "X", "x()");
		ProfilerNode x = mainTree(profiler).getChild("X->x()");
		assertEquals(2, x.getValue().getCount());
		assertEquals(1, x.getValue().getCountRecursive());
		ProfilerNode y = x.getChild("Y->y()");
		assertEquals(0, y.getValue().getCountRecursive());
		assertTrue(y.getChildren().isEmpty());
		// Direct recursion
		calls(profiler, "A", "a()", "A", "a()");
		// The direct self-call A, A folds the same way, so A counts 2 with 1 recursive and has no
		// child node.
		ProfilerNode a = mainTree(profiler).getChild("A->a()");
		assertEquals(2, a.getValue().getCount());
		assertEquals(1, a.getValue().getCountRecursive());
		assertTrue(a.getChildren().isEmpty());
	}

	@Test
	public void streamsOneEscapedThreadElementPerThreadWithDelay() throws Exception
	{
		ProfilerSkeleton profiler = enabledProfiler();
		profiler.setStreamingDelay(50);
		// The first class and method names hold all five XML special characters; the expected
		// output shows each one escaped.
		calls(profiler, "a&b<c>", "m'\"()", "B", "b()", "C", "c()");
		Thread other = runInThread(() -> calls(profiler, "T", "run()"));
		long started = System.nanoTime();
		String xml = xml(profiler, null);
		// One pause before each of the two nested children
		assertTrue(System.nanoTime() - started >= 100 * MS);
		// Splitting on "<THREAD " yields one more piece than there are occurrences, so subtracting
		// 1 counts the thread elements.
		assertEquals(2, xml.split("<THREAD ").length - 1);
		assertTrue(xml, xml.contains("<THREAD ID='" + Thread.currentThread().getId()
				+ "'><C C='a&amp;b&lt;c&gt;' M='m&apos;&quot;()' CTR='0' CT='1'><C C='B' M='b()' CTR='0' CT='1'>"
				+ "<C C='C' M='c()' CTR='0' CT='1'></C></C></C></THREAD>"));
		assertTrue(xml, xml.contains("<THREAD ID='" + other.getId() + "'><C C='T' M='run()' CTR='0' CT='1'></C></THREAD>"));
	}

	@Test
	public void regexFilterLeavesOutRejectedSubtrees() throws Exception
	{
		ProfilerSkeleton profiler = enabledProfiler();
		calls(profiler, "Service", "run()", "Dao", "load()", "Service", "helper()");
		calls(profiler, "Service", "run()", "Service", "other()");
		// Service.run passes both patterns. Dao.load fails the class pattern, so its whole subtree
		// is dropped, including Service.helper, even though helper matches. Service.other fails
		// the method pattern. The two run calls merge into CT='2'.
		String xml = xml(profiler, new ProfilerNodeFilterRegex("Service", "run|helper"));
		assertTrue(xml, xml.contains("<C C='Service' M='run()' CTR='0' CT='2'></C>"));
		assertFalse(xml, xml.contains("load()") || xml.contains("helper()") || xml.contains("other()"));
	}

	@Test
	public void offloadDataKeysTreesByThread() throws Exception
	{
		ProfilerSkeleton profiler = enabledProfiler();
		calls(profiler, "Main", "main()");
		Thread other = runInThread(() -> calls(profiler, "T", "run()"));
		Map<Long, ProfilerThreadNode> data = profiler.offloadData();
		assertEquals(Set.of(Thread.currentThread().getId(), other.getId()), data.keySet());
		// A thread node's key is its thread id written as a string.
		assertEquals(String.valueOf(other.getId()), data.get(other.getId()).getKey());
		assertEquals(Set.of("T->run()"), data.get(other.getId()).getChildren().keySet());
		assertEquals(Set.of("Main->main()"), mainTree(profiler).getChildren().keySet());
	}

	@Test
	public void updateTreeMergesTreesOfTheSameKey()
	{
		ProfilerSkeleton first = enabledProfiler();
		ProfilerSkeleton second = enabledProfiler();
		first.setRecursionCompressionEnabled(true);
		second.setRecursionCompressionEnabled(true);
		// first records X with count 2 (1 recursive). second records X with count 3 (1 recursive)
		// across its two chains. Merged, X has 5 and 2, Y has 1 + 1 = 2, and Z, found only in
		// second, has 1.
		calls(first, "X", "x()", "Y", "y()", "X", "x()");
		calls(second, "X", "x()", "Y", "y()", "X", "x()");
		calls(second, "X", "x()", "Z", "z()");
		ProfilerThreadNode merged = mainTree(first);
		merged.updateTree(mainTree(second));
		ProfilerNode x = merged.getChild("X->x()");
		assertEquals(5, x.getValue().getCount());
		assertEquals(2, x.getValue().getCountRecursive());
		assertEquals(2, x.getChild("Y->y()").getValue().getCount());
		assertEquals(1, x.getChild("Z->z()").getValue().getCount());
		try
		{
			// A thread node with a different id has a different key, so the merge must be refused
			// with an exception.
			merged.updateTree(new ProfilerThreadNode(Thread.currentThread().getId() + 1, 0));
			fail("a node of another key was merged");
		} catch (RuntimeException expected)
		{
		}
	}

	@Test
	public void disabledProfilerRecordsNothingAndSetEnabledClears()
	{
		// A new profiler starts disabled, so these calls leave no data.
		ProfilerSkeleton profiler = new ProfilerSkeleton();
		calls(profiler, "A", "a()");
		assertTrue(profiler.offloadData().isEmpty());
		profiler.setEnabled(true);
		calls(profiler, "A", "a()");
		assertEquals(1, profiler.offloadData().size());
		// Disabling discards the recorded trees.
		profiler.setEnabled(false);
		assertTrue(profiler.offloadData().isEmpty());
	}

	@Test
	public void exitWithoutEnterIsIgnored()
	{
		ProfilerSkeleton profiler = enabledProfiler();
		profiler.enter("A", "a()", null);
		// Clearing the stacks leaves the coming exit with no frame
		profiler.setEnabled(true);
		profiler.exit();
		assertTrue(profiler.offloadData().isEmpty());
		calls(profiler, "A", "a()");
		// This exit comes after a balanced pair and has no frame to pop, so A's count stays at 1.
		profiler.exit();
		assertEquals(1, mainTree(profiler).getChild("A->a()").getValue().getCount());
	}

	@Test
	public void enterPurgesIdleThreadsBeyondTheLimit() throws Exception
	{
		ProfilerSkeleton profiler = enabledProfiler();
		// Allows at most two threads, treats 200 ms without activity as idle, and lets a purge run
		// on any enter.
		profiler.setMaxThreadsRecorded(2);
		profiler.setMaxThreadIdleTime(200);
		profiler.setPurgePeriod(0);
		// A call that lasts sorts the idle thread before the active ones
		runInThread(() ->
		{
			profiler.enter("Idle", "run()", null);
			try
			{
				Thread.sleep(50);
			} catch (InterruptedException e)
			{
			}
			profiler.exit();
		});
		// Sleeping past the 200 ms limit makes the first thread idle, before a third thread pushes
		// the count over the limit of two.
		Thread.sleep(300);
		Thread active = runInThread(() -> calls(profiler, "Active", "run()"));
		calls(profiler, "Main", "first()");
		// The purge runs at most once a millisecond
		Thread.sleep(5);
		calls(profiler, "Main", "second()");
		Map<Long, ProfilerThreadNode> data = profiler.offloadData();
		// Only the idle thread's tree is gone; the main thread kept both of its calls across the
		// purge.
		assertEquals(Set.of(Thread.currentThread().getId(), active.getId()), data.keySet());
		assertEquals(Set.of("Main->first()", "Main->second()"), mainTree(profiler).getChildren().keySet());
	}
}
