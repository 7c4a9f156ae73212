/*
 * Extends ThreadPoolExecutor so that plain Runnable tasks run in a wrapper that passes any
 * Throwable to the given handler unless the pool is terminating, and each thread is named after
 * the pool. Each pool adds a JVM shutdown hook that calls shutdownNow and waits up to 10 seconds,
 * and terminated() removes that hook once the pool stops.
 */
package uk.co.norrotec.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool extends ThreadPoolExecutor {

	private static class NamedThreadFactory implements ThreadFactory {
		private final String name;
		private final ThreadFactory factory;

		private NamedThreadFactory(String name) {
			this.name = name;
			factory = Executors.defaultThreadFactory();
		}

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = factory.newThread(r);
			// Gives names like name-42, using the default factory's thread id, so names differ
			// within one pool.
			thread.setName(name + "-" + thread.getId());
			return thread;
		}
	}

	private class AbortRunnable implements Runnable {
		private final Runnable task;

		AbortRunnable(Runnable task) {
			this.task = task;
		}

		@Override
		public void run() {
			// Catch runtime exceptions and errors; if we are
			// terminating then quietly swallow them
			try {
				task.run();
			} catch (Throwable t) {
				// Failures during shutdown are dropped; at other times the handler gets them along
				// with the worker thread.
				if (!isTerminating()) {
					exceptionHandler.uncaughtException(Thread.currentThread(),
							t);
				}
			}
		}
	}

	private final String name;
	private final Thread.UncaughtExceptionHandler exceptionHandler;
	private final Thread shutdownHook;

	public ThreadPool(int corePoolSize, int maximumPoolSize,
			long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
			String name, Thread.UncaughtExceptionHandler exceptionHandler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue,
				new NamedThreadFactory(name));
		this.name = name;
		this.exceptionHandler = exceptionHandler;
		shutdownHook = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ThreadPool.this.shutdownNow();
					ThreadPool.this.awaitTermination(10, TimeUnit.SECONDS);
				} catch (Throwable t) {
					// ignore
				}
			}
		}, name + "-Pool-Shutdown");
		try {
			Runtime.getRuntime().addShutdownHook(shutdownHook);
		} catch (IllegalStateException e) {
			// Ignore; this means that we are already terminating
		} catch (SecurityException e) {
			// Not permitted to set a shutdown hook; nothing we can do
		}
	}

	@Override
	protected void terminated() {
		super.terminated();
		try {
			// Left registered, the hook would keep this stopped pool reachable until the JVM
			// exits.
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (IllegalStateException e) {
			// Ignore; this means that we are already terminating
		} catch (SecurityException e) {
			// Nothing we can do
		}
	}

	@Override
	public void execute(Runnable task) {
		try {
			// Futures, such as the FutureTask the base class builds in submit, go in unwrapped;
			// other Runnables get the wrapper.
			if (task instanceof Future<?>) {
				// Executing a Future task - assume this will have proper exception handling
				super.execute(task);
			} else {
				super.execute(new AbortRunnable(task));
			}
		} catch (RejectedExecutionException e) {
			// This is probably caused by terminating; cancel a Future task so that waiters return
			if (task instanceof Future<?>) {
				((Future<?>) task).cancel(false);
			}
		}
	}

	@Override
	public Future<?> submit(Runnable task) {
		// Because the task is wrapped before the FutureTask is built, a failure goes to the
		// handler and the returned Future completes normally.
		return super.submit(new AbortRunnable(task));
	}

	@Override
	public <T> Future<T> submit(Runnable task, T result) {
		return super.submit(new AbortRunnable(task), result);
	}

	public static ExecutorService createCached(String name, Thread.UncaughtExceptionHandler exceptionHandler) {
		// The SynchronousQueue holds no tasks, so each task goes to an idle thread or a new one,
		// and idle threads end after 60 seconds.
		return new ThreadPool(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), name, exceptionHandler);
	}

	public static ExecutorService createSingle(String name,
			Thread.UncaughtExceptionHandler exceptionHandler) {
		// One thread runs tasks in submission order from an unbounded queue.
		return new ThreadPool(1, 1, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), name, exceptionHandler);
	}

}
