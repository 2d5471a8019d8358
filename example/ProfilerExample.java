import com.pririnex.bktoolkit.profiler.ProfilerNodeFilterRegex;
import com.pririnex.bktoolkit.profiler.ProfilerSkeleton;

import java.io.PrintWriter;

/**
 * Records a few nested calls on two threads and prints their trees as XML. Given a class and a
 * method regular expression, only the nodes that match both are printed.
 */
public class ProfilerExample
{
	public static void main(String[] args) throws Exception
	{
		ProfilerSkeleton profiler = new ProfilerSkeleton();
		profiler.setRecursionCompressionEnabled(true);
		profiler.setEnabled(true);

		// Main thread: a service call that runs an SQL statement
		profiler.enter("example.OrderService", "placeOrder(Order)", null);
		profiler.enter("example.OrderDao", "insert(Order)", "INSERT INTO orders (id, total) VALUES (?, ?)");
		Thread.sleep(5);
		profiler.exit();
		profiler.exit();

		// Second thread: visit(Node) calls itself through visitChildren(Node)
		Thread worker = new Thread(() ->
		{
			profiler.enter("example.TreeWalker", "visit(Node)", null);
			profiler.enter("example.TreeWalker", "visitChildren(Node)", null);
			profiler.enter("example.TreeWalker", "visit(Node)", null);
			profiler.exit();
			profiler.exit();
			profiler.exit();
		});
		worker.start();
		worker.join();

		PrintWriter out = new PrintWriter(System.out);
		out.write("<PROFILE>");
		if (args.length == 2)
		{
			profiler.streamDataAsXML(out, new ProfilerNodeFilterRegex(args[0], args[1]));
		} else
		{
			profiler.streamDataAsXML(out);
		}
		out.write("</PROFILE>");
		out.println();
		out.flush();
	}
}
