/*
 * Tracks progress through an ordered list of steps by time: each Step supplies an expected
 * duration, and Calculator combines elapsed time with the current step's fraction into an overall
 * fraction and time estimate. A caller adds steps, reports setProgress(step, fraction) as work
 * moves on, and ends with setDone. The first setProgress starts the clock and setDone freezes it.
 * Each change publishes an Event snapshot to the listeners through
 * ThreadUtil.runLaterOnMainThread. A Calculator is itself a ListenableStep, so one can be added as
 * a step of another and feed it progress, while AutoUpdater feeds a step evenly spaced fractions
 * from its own thread.
 */
package com.quabevan.util;

import androidx.annotation.NonNull;

import com.quabevan.Logger;
import com.quabevan.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Progress {
  public interface Listener {
    void onDone();

    void onProgressEvent(Event event);
  }

  // Snapshot built by getProgressEvent. Its fields are public, and publishProgress hands the same
  // instance to every listener.
  public static class Event {
    public long elapsedDuration;
    public long expectedDuration;
    public int curStepIndex;
    public int numSteps;
    public Step step;
    public float progress;
    public boolean done;

    public int getCurStepIndex() {
      return curStepIndex;
    }

    public long getElapsedDuration() {
      return elapsedDuration;
    }

    public long getExpectedDuration() {
      return expectedDuration;
    }

    public int getNumSteps() {
      return numSteps;
    }

    public float getProgress() {
      return progress;
    }

    /**
     * Zero once the calculator is done, because the expected duration then equals the elapsed one.
     */
    public long getRemainingDuration() {
      return expectedDuration - elapsedDuration;
    }

    public Step getStep() {
      return step;
    }

    public boolean isDone() {
      return done;
    }
  }

  // Milliseconds, compared against System.currentTimeMillis differences. Calculator counts
  // negative values as 0.
  public interface Step {
    long getExpectedDuration();
  }

  public interface ListenableStep extends Step {
    /**
     * MUST be thread safe
     *
     * @param listener listener
     */
    void addListener(Listener listener);

    /**
     * MUST be thread safe
     *
     * @param listener listener
     */
    void removeListener(Listener listener);
  }

  // Every method that touches state is synchronized on the instance, so steps can report from
  // other threads. Listener calls are queued through ThreadUtil instead of being made inline.
  public static class Calculator implements ListenableStep {
    public static final Logger logger = LoggerFactory.getLogger(Calculator.class);
    protected static final long END_TIME_NOT_FINISHED = -1L;
    protected static final long START_TIME_NOT_STARTED = -1L;
    protected static final int STEP_INDEX_NOT_STARTED = -1;
    protected final String name;
    protected final List<Step> stepList = new ArrayList<>();
    protected final Set<Listener> listenerSet = new HashSet<>();
    /**
     * Stays -1 until the first setProgress, then holds the stepList index of the step reported
     * last.
     */
    protected int curStepIndex = STEP_INDEX_NOT_STARTED;
    /**
     * progress in range [0,1] for the current step
     */
    protected float curStepProgress;
    /**
     * -1 means not started; it is set once, on the first setProgress. curStepStartTime resets
     * whenever the reported step changes.
     */
    protected long startTime = START_TIME_NOT_STARTED;
    protected long curStepStartTime = START_TIME_NOT_STARTED;
    /**
     * Stays -1 until setDone. After that, isDone is true and elapsed time stops growing.
     */
    protected long endTime = END_TIME_NOT_FINISHED;
    /**
     * Highest fraction getProgress has returned while running. It holds the value when estimates
     * grow.
     */
    protected float maxProgressAchieved;

    public Calculator(String name) {
      this.name = name;
    }

    public static void dispatchProgressEvent(Listener listener, Event event) {
      listener.onProgressEvent(event);
    }

    @Override
    public synchronized void addListener(Listener listener) {
      listenerSet.add(listener);
    }

    /**
     * Steps can still be added after start; this raises the expected duration. After setDone it
     * throws. The overload is picked by compile-time type, so a ListenableStep passed as a Step
     * gets no forwarding listener.
     */
    public synchronized void addStep(Step step) {
      if (isStarted()) {
        logger.warn("Adding step {} after Calculator.setProgress has already been called (curStepIndex = {}).You might see backwards progress.", step, curStepIndex);
      }

      if (isDone()) {
        throw new IllegalStateException(String.format("Can't add step %s after the Calculator is already done", step.toString()));
      }

      logger.debug("Adding step {} to {} with expected duration {}ms", step, this, step.getExpectedDuration());
      stepList.add(step);
    }

    /**
     * Also subscribes to the step, so each of its progress events becomes setProgress(step,
     * fraction) here. Its onDone is ignored, so moving to the next step or calling setDone is left
     * to the caller.
     */
    public synchronized void addStep(ListenableStep step) {
      if (isStarted()) {
        logger.warn("Adding step {} after Calculator.setProgress has already been called (curStepIndex = {}).You might see backwards progress.", step, curStepIndex);
      }

      if (isDone()) {
        throw new IllegalStateException(String.format("Can't add step %s after the Calculator is already done", step.toString()));
      }

      logger.debug("Adding step {} to {}", step, this);
      stepList.add(step);
      step.addListener(new Listener() {
        @Override
        public void onDone() {
        }

        @Override
        public void onProgressEvent(Event event) {
          // Keeps a late child event from hitting the IllegalStateException that setProgress
          // throws once done.
          if (!Calculator.this.isDone()) {
            Calculator.this.setProgress(step, event.getProgress());
          }
        }
      });
    }

    public synchronized Step getCurStep() {
      return (curStepIndex >= 0 && curStepIndex < stepList.size()) ? stepList.get(curStepIndex) : null;
    }

    public synchronized long getCurStepElapsedDuration() {
      return (curStepStartTime == START_TIME_NOT_STARTED) ? 0 : System.currentTimeMillis() - curStepStartTime;
    }

    public synchronized int getCurStepIndex() {
      return curStepIndex;
    }

    public synchronized float getCurStepProgress() {
      return curStepProgress;
    }

    /**
     * 0 before start. After setDone it is fixed at endTime - startTime; otherwise it is measured
     * against the clock.
     */
    public synchronized long getElapsedDuration() {
      if (!isStarted()) {
        return 0;
      } else if (isDone()) {
        return (endTime - startTime);
      } else {
        return System.currentTimeMillis() - startTime;
      }
    }

    /**
     * Before start, the sum of the step estimates. While running, elapsed time plus the current
     * step's remaining time (extrapolated from its fraction) plus the later steps' estimates.
     * Example: 4000 ms elapsed, current step 1000 ms in at 0.25, so 4000 ms expected and 3000 ms
     * left; with one later step of 2000 ms the total is 4000 + 3000 + 2000 = 9000.
     */
    @Override
    public synchronized long getExpectedDuration() {
      if (!isStarted()) {
        long sum = 0;
        for (Step step : stepList) {
          long value = step.getExpectedDuration();
          if (value < 0) {
            logger.warn("Step {} is reporting a negative duration ({}).  This is disallowed and will be ignored", step, value);
            value = 0;
          }

          sum += value;
        }

        return sum;
      } else if (isDone()) {
        // if we are done, don't estimate at all
        return getElapsedDuration();
      } else {
        long elapsedDuration = getElapsedDuration();

        // A fraction near zero can't be extrapolated, so the step's own estimate is used instead.
        long curStepElapsedDuration = getCurStepElapsedDuration();

        // extrapolate the current step's duration from its progress so far
        long curStepExpectedDuration = (curStepProgress > Float.MIN_NORMAL) ? Math.round(curStepElapsedDuration / curStepProgress) : getCurStep().getExpectedDuration();
        long remainingForCurStep = curStepExpectedDuration - curStepElapsedDuration;

        long sum = elapsedDuration + remainingForCurStep;
        // Earlier steps already lie inside elapsedDuration, so only steps after the current index
        // add their estimates, with negative ones counted as 0.
        for (int i = curStepIndex + 1; i < stepList.size(); i++) {
          long value = stepList.get(i).getExpectedDuration();
          if (value < 0) {
            logger.warn("Step {} is reporting a negative duration ({}).  This is disallowed and will be ignored", stepList.get(i), value);
            value = 0;
          }

          sum += value;
        }

        return sum;
      }
    }

    public synchronized int getIndexOfStep(Step step) {
      return stepList.indexOf(step);
    }

    public synchronized int getNumSteps() {
      return stepList.size();
    }

    /**
     * Elapsed time over expected time; continuing the example above, 4000 / 9000 is about 0.44.
     */
    public synchronized float getProgress() {
      float progress;

      if (!isStarted()) {
        progress = 0;
      } else if (isDone()) {
        progress = 1;
      } else {
        long expectedDuration = getExpectedDuration();
        long elapsedDuration = getElapsedDuration();

        if (elapsedDuration > expectedDuration) {
          // our original estimate wasn't correct, so we have nothing left to show
          logger.warn("Elapsed duration {} is longer than expected duration {}. Returning progress=1.0 (finished)", elapsedDuration, expectedDuration);
          return 1;
        } else if (expectedDuration <= 0) {
          logger.warn("Expected duration is {}.  Returning progress=0 to avoid division by zero error or negative progress", expectedDuration);
          return 0;
        } else {
          float rawProgress = (float) elapsedDuration / (float) expectedDuration;
          if (rawProgress < 0) {
            logger.warn("Calculated progress {} is not allowed.  Rounding up to 0.0", rawProgress);
            progress = 0F;
          } else if (rawProgress > 1) {
            logger.warn("Calculated progress {} is not allowed.  Rounding down to 1.0", rawProgress);
            progress = 1F;
          } else {
            progress = rawProgress;
          }
        }

        // make sure progress never goes backwards
        if (progress > maxProgressAchieved) {
          maxProgressAchieved = progress;
        } else {
          progress = maxProgressAchieved;
        }
      }

      return progress;
    }

    public synchronized Event getProgressEvent() {
      Event event = new Event();
      event.step = getCurStep();
      event.curStepIndex = curStepIndex;
      event.numSteps = stepList.size();
      event.expectedDuration = getExpectedDuration();
      event.elapsedDuration = getElapsedDuration();
      event.progress = getProgress();
      event.done = isDone();
      return event;
    }

    public synchronized Step getStep(int index) {
      return stepList.get(index);
    }

    public synchronized boolean isDone() {
      return endTime != END_TIME_NOT_FINISHED;
    }

    public synchronized boolean isStarted() {
      return startTime != START_TIME_NOT_STARTED;
    }

    /**
     * The Event is built once under the lock, so later state changes don't alter what the
     * listeners receive.
     */
    public synchronized void publishProgress() {
      Event event = getProgressEvent();
      logger.debug("{} Progress is {}%, elapsedDuration = {}ms, expectedDuration = {}ms, remainingDuration = {}ms, isDone = {}",
              this, event.progress * 100, event.elapsedDuration, event.expectedDuration, event.getRemainingDuration(), event.done);

      for (Listener listener : listenerSet) {
        ThreadUtil.runLaterOnMainThread(() -> Calculator.dispatchProgressEvent(listener, event));
      }
    }

    @Override
    public synchronized void removeListener(Listener listener) {
      listenerSet.remove(listener);
    }

    /**
     * endTime is set before publishing, so the final event reports done, progress 1 and expected
     * equal to elapsed. Each listener's onDone is queued after that event. A repeat call only
     * logs.
     */
    public synchronized void setDone() {
      if (isDone()) {
        logger.debug("Call to setDone when the calculator {} is already done. This call will be ignored", this);
      } else {
        logger.debug("Setting {} to be 'Done'", this);
        endTime = System.currentTimeMillis();
        publishProgress();

        for (Listener listener : listenerSet) {
          ThreadUtil.runLaterOnMainThread(listener::onDone);
        }
      }
    }

    /**
     * Marks step as current at fraction 0, e.g. when it begins.
     */
    public synchronized void setProgress(Step step) {
      setProgress(step, 0);
    }

    @NonNull
    @Override
    public String toString() {
      return name;
    }

    /**
     * The step is found by indexOf, which gives -1 for an unknown step. The fraction must be in
     * [0,1] and the calculator not done. Reporting the same step again keeps its start time; any
     * other step, even an earlier one, restarts curStepStartTime.
     */
    public synchronized void setProgress(Step step, float progress) {
      int index = stepList.indexOf(step);
      if (index == STEP_INDEX_NOT_STARTED) {
        throw new IllegalArgumentException(String.format("Step %s is not known to this calculator.  Perhaps you forgot to call addStep?", step));
      } else if (progress < 0 || progress > 1) {
        throw new IllegalArgumentException(String.format("Progress %f is not allowed.  The permissible range is 0.0 (just starting) to 1.0 (finished)", progress));
      } else if (isDone()) {
        throw new IllegalStateException("Can't set progress when calculator is already done");
      } else {
        if (!isStarted()) {
          startTime = System.currentTimeMillis();
        }

        if (curStepIndex != index) {
          curStepStartTime = System.currentTimeMillis();
        }

        this.curStepIndex = index;
        this.curStepProgress = progress;

        logger.debug("Inside step {} (index {} of {}), we are {}% done", step, index, stepList.size(), curStepProgress * 100F);
        publishProgress();
      }
    }
  }

  /**
   * Advances a step's progress at a fixed rate over the step's expected duration.
   */
  public static class AutoUpdater implements Runnable {
    public static final long DEFAULT_UPDATE_RATE_MS = 500;
    public static final Logger logger = LoggerFactory.getLogger(AutoUpdater.class);
    public final Calculator calculator;
    public final Step step;
    public long updateRateMs = DEFAULT_UPDATE_RATE_MS;

    public AutoUpdater(Calculator calculator, Step step) {
      this.calculator = calculator;
      this.step = step;
    }

    public long getUpdateRateMs() {
      return updateRateMs;
    }

    /**
     * Sends fractions i/n, where n is the step's expected duration divided by updateRateMs,
     * sleeping updateRateMs between them. 5000 ms at 500 gives 10 updates, 0.0 to 0.9, never 1.0;
     * reaching 1.0 is left to the caller. An estimate shorter than the rate gives no updates.
     */
    @Override
    public void run() {
      try {
        int numUpdates = (int) (step.getExpectedDuration() / updateRateMs);

        for (int i = 0; i < numUpdates; i++) {
          float progress = (float) i / (float) numUpdates;
          logger.debug("progress = {}, i= {}, numUpdates= {}", progress, i, numUpdates);
          calculator.setProgress(step, progress);
          Thread.sleep(updateRateMs);
        }
      } catch (InterruptedException e) {
        // interrupted: stop updating
      } catch(Exception eAny) {
        // Any other failure ends the loop and is logged. Examples are setProgress throwing after
        // the calculator is done, or an ArithmeticException when updateRateMs is 0.
        logger.error("Progress.AutoUpdater failed", eAny);
      }
    }

    public void setUpdateRateMs(long updateRateMs) {
      this.updateRateMs = updateRateMs;
    }
  }
}
