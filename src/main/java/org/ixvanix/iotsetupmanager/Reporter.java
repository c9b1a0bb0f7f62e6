package org.ixvanix.iotsetupmanager;

/**
 * Counts the steps of a flashing script and passes each step's status and progress on to the
 * IProgress, which may be null.
 */
public class Reporter {

	private IProgress progress;
	private int stepTotal = 0;
	private int curStep = 0;

	public Reporter(IProgress progress) {
		this.progress = progress;
	}

	public void setStepTotal(int stepTotal) {
		this.stepTotal = stepTotal;
	}

	public int getStepTotal() {
		return stepTotal;
	}

	public int getCurStep() {
		return curStep;
	}

	/**
	 * Only reports the status. curStep advances in finishStep alone, so a step that never finishes
	 * does not count toward the total.
	 */
	public void startStep(String status) {
		if (progress != null)
			progress.updateStatus(status);
	}

	/**
	 * Counts the step as done, then reports the progress and the status.
	 */
	public void finishStep(String status) {
		curStep++;
		if (progress != null) {
			progress.update(curStep, stepTotal);
			progress.updateStatus(status);
		}
	}

	/**
	 * Leaves curStep unchanged, so the progress count stays where the last finished step left it.
	 */
	public void failedStep(String status) {
		if (progress != null)
			progress.updateStatus(status);
	}
}
