package de.evbenia.core.jobs;

import de.evbenia.core.logging.II18nMsg;

/**
 * A job run by {@link ExecutionEngine}; while it runs, its message tells what it is doing.
 */
public abstract class Task
{
	public II18nMsg msg;    // what the task is doing now

	private II18nMsg msgBeforeProgress;

	public abstract void run() throws Exception;

	public void setMsg(II18nMsg msg) {
		this.msg = msg;
	}

	/**
	 * Opens a progress span (its steps are reported through messages); a null msg keeps the current message.
	 */
	public void startProgressTask(II18nMsg msg, int steps) {
		msgBeforeProgress = this.msg;
		if (msg != null) {
			setMsg(msg);
		}
	}

	/**
	 * Closes the progress span: the task's message is the one it had before the span.
	 */
	public void finishProgress() {
		setMsg(msgBeforeProgress);
	}
}
