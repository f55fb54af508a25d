/*
 * Runs Jobs on a bounded pool of daemon threads and collects their JobResults against a deadline.
 * Callers submit through dropJobToExecutor or dropJobsToExecutor, which wrap each Job in a
 * TimerFutureTask, then wait through getResult or getResults; executeJobs does both in one call.
 * All waiting goes through TimerFutureTask.awaitResult, so a caller never gets an exception from
 * waiting, only failed JobResults.
 */
package com.renvalor.framework.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named thread pool that runs Jobs and hands back their results within a time limit. When the
 * pool and its queue are full, the submitting thread runs the job itself, so no job is lost.
 * Its threads are daemons named "&lt;name&gt;-&lt;n&gt;", and idle ones end after a minute.
 */
public class FastThreadExecutor {

	private static final long KEEP_ALIVE_SECONDS = 60;

	private final ThreadPoolExecutor executor;

	public FastThreadExecutor(String name, int corePoolSize, int maxPoolSize, int queueSize) {
		// One counter is shared by every thread the factory makes, so names run -1, -2 and onward
		// for the pool's whole life.
		AtomicInteger counter = new AtomicInteger();
		ThreadFactory threadFactory = runnable -> {
			Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
		// Threads beyond corePoolSize start only once the queue of queueSize is full; with both
		// full, CallerRunsPolicy makes execute run the task on the submitting thread before it
		// returns.
		executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
				new ArrayBlockingQueue<Runnable>(queueSize), threadFactory, new ThreadPoolExecutor.CallerRunsPolicy());
		// Lets even core threads end after the keep-alive, so an idle pool holds no threads.
		executor.allowCoreThreadTimeOut(true);
	}

	/**
	 * Runs the jobs and waits for them all, at most timeoutMs in total. The results come in the
	 * order of the jobs; a job that failed or is unfinished at the deadline (it is then cancelled)
	 * gives a JobResult whose getResult throws.
	 */
	public List<JobResult> executeJobs(List<? extends Job> jobs, long timeoutMs) {
		// The deadline is taken after every job is submitted, so time spent running jobs on the
		// caller under CallerRunsPolicy is not counted in timeoutMs.
		return getResults(dropJobsToExecutor(jobs), timeoutMs);
	}

	/**
	 * Submits the job and returns at once.
	 */
	public TimerFutureTask dropJobToExecutor(Job job) {
		TimerFutureTask task = new TimerFutureTask(job);
		executor.execute(task);
		return task;
	}

	/**
	 * Submits the jobs and returns at once, one task a job, in order.
	 */
	public List<TimerFutureTask> dropJobsToExecutor(List<? extends Job> jobs) {
		List<TimerFutureTask> tasks = new ArrayList<TimerFutureTask>(jobs.size());
		for (Job job : jobs) {
			tasks.add(dropJobToExecutor(job));
		}
		return tasks;
	}

	/**
	 * Waits at most timeoutMs for the task; past that the job is cancelled and the result's
	 * getResult throws a TimeoutException.
	 */
	public JobResult getResult(TimerFutureTask task, long timeoutMs) {
		return task.awaitResult(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs));
	}

	/**
	 * Waits for the tasks with one deadline, timeoutMs from now, for the whole list.
	 */
	public List<JobResult> getResults(List<TimerFutureTask> tasks, long timeoutMs) {
		// One deadline serves all tasks: with timeoutMs 5000 and a first task taking 3 s, the rest
		// share the 2 s left, and once it has passed each unfinished task waits zero and is
		// cancelled.
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
		List<JobResult> results = new ArrayList<JobResult>(tasks.size());
		for (TimerFutureTask task : tasks) {
			results.add(task.awaitResult(deadline));
		}
		return results;
	}
}
