package de.evbenia.core.jobs;

/**
 * Runs tasks and knows the task running on each thread.
 */
public class ExecutionEngine
{
	private static final ThreadLocal<Task> actualTask = new ThreadLocal<Task>();

	/**
	 * Runs the task on the current thread.
	 */
	public static void execute(Task task) throws Exception {
		actualTask.set(task);
		try {
			task.run();
		} finally {
			actualTask.remove();
		}
	}

	/**
	 * @return the task running on the current thread, null outside one
	 */
	public static Task getActualTask() {
		return actualTask.get();
	}
}
