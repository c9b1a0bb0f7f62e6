package org.ixvanix.iotsetupmanager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class abstracts various flashing services like
 * formatting, flashing bootimage and platform image etc
 * into an interface that can be used by an Wizard UI.
 */
public class SDFlasher implements IFlasher {
	/**
	 * curState only ever holds one of these two values. Every transition uses compareAndSet, so
	 * changing state never needs a lock.
	 */
	private final int flashingStopped = 0;
	private final int flashingStarted = 1;

	private AtomicInteger curState = new AtomicInteger(flashingStopped);
    private FlashProfile flashProfile;
    private IProgress progress = null;
    ExecutorService executor = null;

	/**
	 * Always the last step of a script. It gets a DiskInfo with blank fields because it does no
	 * disk work.
	 */
	private class TaskFinalize extends AbstractFlashingTask {

		public TaskFinalize(FlashProfile flashProfile, Reporter reporter) {
			super(flashProfile,  new DiskInfo("","",0.0f), reporter);
		}

		@Override
		public Boolean call() throws Exception {
			if(progress!=null)
			{
				progress.updateStatus("Finalizing...");
			}
			// The state is reset before "Done" is shown, so isRunning() is already false when the
			// UI sees completion.
			curState.compareAndSet(flashingStarted, flashingStopped);
			
			if(progress!=null)
			{
				progress.update(reporter.getCurStep(), reporter.getStepTotal());
				progress.updateStatus("Done");
			}
			return true;
		}	
	}

	@Override
	public void start(FlashProfile profile, TargetDeviceInfo targetDevice) {
		if (profile == null) {
			throw new IllegalArgumentException("Flash profile is null");
		}
		if (targetDevice == null) {
			throw new IllegalArgumentException("Target device is null");
		}

		// Only one caller can win this transition. A second start() while a script is running
		// throws instead of running two scripts.
		if (curState.compareAndSet(flashingStopped, flashingStarted)) {
			this.flashProfile = profile;
			// A finished flash leaves its idle executor behind; it is shut down so that its thread
			// does not keep the program alive.
			if (executor != null)
				executor.shutdown();
			executor = Executors.newSingleThreadExecutor();
			Reporter reporter = new Reporter(progress);
			FlashScriptBuilder fsb = FlashScriptBuilder.construct(flashProfile, targetDevice, reporter);

			List<Callable<Boolean>> script = fsb.generate();
			// The finalize task is appended before the total is set, so the total counts it. For
			// example, 8 RPi3 tasks plus finalize gives a total of 9.
			script.add(new TaskFinalize(flashProfile, reporter));
			reporter.setStepTotal(script.size());
			// The script runs on its own single thread, so start() returns without waiting for the
			// flash to finish.
			executor.submit( () -> { scheduleAndMonitorTasks(script); } );
		} else {
			throw new IllegalStateException("Attempt to start when state is: " + curState.toString());
		}


	}

	private void stopFlash(String reason) {
		if (progress != null) {
			// Reporting 0 of 1 resets the progress display to empty before the reason is shown.
			progress.update(0, 1);
			progress.updateStatus(reason);
		}
		// This runs on the flashing thread itself, which cannot wait for its own end: a graceful
		// stop would hold it for the whole timeout and then shut down the executor of a newer flash.
		stop(true);
	}

	/**
	 * Runs the tasks strictly in order. A task that returns false or null, or throws, ends the
	 * run, and no later task runs.
	 */
	private void scheduleAndMonitorTasks(List<Callable<Boolean>> script) {
		for(Callable<Boolean> f : script) {
			// Checked before each task, because shutdownNow() in stop() interrupts this thread.
			if(Thread.currentThread().isInterrupted()) {
				stopFlash("Flashing Stopped due to external interruption");
				break;
			}

			try {
				Boolean ret = f.call();
				if (ret != null && ret == true) {
					continue;
				} else {
					stopFlash("Flashing Stopped due to error in previous step");
				}
			} catch (PasswordCancelledException e) {
				e.printStackTrace();
				stopFlash("Flashing Stopped due to cancellation of password");
			} catch (Exception e) {
				e.printStackTrace();
				stopFlash("Flashing Stopped due to unknown Exception");
			}
			// Reached only after a failure, since a successful task continues the loop.
			break;
		}
	}


	/**
	 * With force set, this waits 0 seconds. Otherwise it waits up to 120 seconds for the current
	 * task before shutdownNow() interrupts it.
	 */
	@Override
	public void stop(boolean force) {

		System.out.println("SDFLASHER: stop");
		curState.compareAndSet(flashingStarted, flashingStopped);

		if (executor == null) {
			return;
		}
		try {
		    System.out.println("attempt to shutdown executor");
		    executor.shutdown();
		    executor.awaitTermination(force?0:120, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
		    System.err.println("tasks interrupted");
		}
		finally {
		    if (executor == null) {
		        return;
		    }
		    if (!executor.isTerminated()) {
		        System.err.println("cancel non-finished tasks");
		    }
		    executor.shutdownNow();
		    System.out.println("shutdown finished");
			System.out.println("SD flashed!");
			executor = null;
			curState.compareAndSet(flashingStarted, flashingStopped);
		}
	}

	@Override
	public boolean isRunning() {
		return (curState.get() == flashingStarted);
	}

	@Override
	public void setProgressCallback(IProgress progress) {
		this.progress = progress;
	}
}
