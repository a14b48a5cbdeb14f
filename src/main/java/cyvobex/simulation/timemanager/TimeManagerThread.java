/*
 * Paces simulation time steps against the wall clock on a dedicated pooled thread and reports each
 * step to the owning agent through updateTime. The thread first parks until configurationChanged
 * supplies the timing parameters. After that, each round waits under timeControlLock until
 * makeSimulationStep posts a requested simulation time and snapshots the shared settings. It then
 * either steps at once (plan phase or speed factor -1.0) or sleeps for the scaled real interval on
 * waiterLock. setSpeedCode and forced steps reach into that sleep through waiterLockCond to
 * rescale or end it, and the load manager shell can hold rounds back to cap CPU load.
 */
package cyvobex.simulation.timemanager;

import aglobe.container.DuplicateNameException;
import aglobe.platform.thread.AglobeThreadPool;
import aglobe.util.ExceptionPrinter;
import aglobe.util.Logger;

import cyvobex.simulation.loadmanagement.manager.LoadManagerService;
import cyvobex.simulation.loadmanagement.manager.LoadManagerTools;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Private thread for timed waiting.
 */

public final class TimeManagerThread implements Runnable
{
	private boolean DEBUG = false;
	/**
	 * Lower bound for one timed wait, so a negative remaining wait becomes a zero-length await
	 * that returns at once.
	 */
	private static final long MINIMAL_WAIT=0L;
	private final TimeManagerAgent	owner;//The owner agent
			
	//synchronized type parameters - set with agents own synchromization mechanism (configuration changed)
	private long			simulationCyclePeriod;
	private long			simulationTimeStep;
	/**
	 * simulationCyclePeriod divided by simulationTimeStep; turns each speed-scaled simulation
	 * interval into wall-clock milliseconds.
	 */
	private double 			cycleStepRate;

	private boolean 		useFixedTimeStep;
	/**
	 * When true, run advances lastUsedTrueTime by each planned interval instead of resetting it to
	 * now, so a round that started late waits less and the average pace stays on schedule.
	 */
	private boolean 		speedUpToKeepWallClockPace;
	
	private int 			fastModeMaxCpuLoad;
	private int 			normalModeMaxCpuLoad;
	/**
	 * Clamped to at least 1 in configurationChanged; both load caps are clamped to at least 10,
	 * and a cap of 100 or more turns throttling off.
	 */
	private int 			checkCpuLoadAfterRounds;

		
	//speed parameters
	private volatile double  	speedFactor = 1.0f;
	/**
	 * Integer.MAX_VALUE marks the fastest mode, in which the thread runs at minimum priority and a
	 * current timed wait is cut short.
	 */
	private volatile int   	 	speed = 1;
	//control variables
	private volatile boolean 	simulationStarted=false;
	private volatile boolean 	simulationPlanPhase=false;
	/**
	 * Set when leaving the fastest speed or the plan phase; the next normal round then rebases
	 * lastUsedTrueTime on the current clock, so time gained in fast mode is not paid back by
	 * waiting.
	 */
	private volatile boolean 	requestedTrueTimeSync=false;
	/**
	 * Target simulation time posted by makeSimulationStep and copied once per round; the step
	 * length is its difference to the previous target.
	 */
	private volatile long    	requestedSimulationTime = -1L;
	/**
	 * A forced step skips the idle wait in run and both CPU throttles, is passed to updateTime as
	 * forced, and is cleared when a round takes its snapshot.
	 */
	private volatile boolean	forcedTick=false;
	
	//thread
	private Thread		 	timeManagerThread;
	
	//thread control
	private boolean 		initialized=false;
	private boolean       	suspended=false;
	/**
	 * Set by dispose; it releases suspendThread and ends the run loop.
	 */
	private boolean 	   	finish=false;
	
	//waiter info
	
	//last wall clock time
	private long lastUsedTrueTime;
	//last wall clock wait
	
	private boolean		waiting=false;
	private long		wtRealStart;
	/**
	 * Start time and remaining length of the current timed wait; setSpeedCode reads both under
	 * waiterLock to rescale what is left.
	 */
	private long		wtPlannedWait;
	/**
	 * Set by setSpeedCode to make run repeat the timed wait with the rescaled wtPlannedWait; any
	 * other wake-up leaves it false and ends the wait.
	 */
	private boolean 	wtAwait = false;	
	
	/**
	 * True from makeSimulationStep until run consumes the step; a second non-forced request before
	 * that throws.
	 */
	private boolean 	nextSimulationStepSet=false;
	
	//channel to the load manager, used to limit CPU load
	private LoadManagerService.Shell 	loadShell=null;
	
	//used to wait for new speed somewhere in the middle of waiting cycle
	private ReentrantLock waiterLock;
	private Condition waiterLockCond;
	
	//used to control time, synchronize with time ticks
	private ReentrantLock timeControlLock;
	/**
	 * Shared by the startup handshake, the run loop's wait for a step and makeSimulationStep;
	 * resumeThread uses a single signal, waking whichever of these waiters is parked.
	 */
	private Condition timeControlLockCond;

	/**
	 * Starts the worker at once; it parks in suspendThread until configurationChanged first runs,
	 * so no step is timed before the parameters exist.
	 */
	TimeManagerThread(TimeManagerAgent	owner)
	{
		this.owner=owner;
		waiterLock = new ReentrantLock();
		waiterLockCond = waiterLock.newCondition();
	
		timeControlLock = new ReentrantLock();
		timeControlLockCond = timeControlLock.newCondition();				
		
		try {
			//create load manager Shell channel to load manager
			loadShell = LoadManagerTools.getLoadManagerShell(owner);
		} catch (DuplicateNameException ex) {
			Logger.logSevere(ExceptionPrinter.toStringWithCause(ex));
		}			
		// the thread starts without a load manager shell too, only the CPU load is not capped then
		//create thread
		timeManagerThread=AglobeThreadPool.getThread(this,"Time Manager thread");
		timeManagerThread.start();	

	}
	
	void dispose()
	{
		// Taken so that resumeThread may signal; the signal wakes the thread whether it is parked
		// at startup or waiting for a step, and both paths then exit.
		timeControlLock.lock();
		try {
			finish=true;
			resumeThread();
			if(loadShell!=null) {
				loadShell.dispose();
				loadShell=null;		
			}
		} finally {
			timeControlLock.unlock();
		}
	}
		
	void configurationChanged()
	{		
		timeControlLock.lock();	
		try {
		
			//wait until agent thread is suspended
			while((suspended==false)&&(initialized==false)) {
				try {
					timeControlLockCond.await(100, TimeUnit.MILLISECONDS);
				} catch (java.lang.InterruptedException ee) {}			
			}
			//copy configuration parameters
			
			this.simulationCyclePeriod = owner.configuration.getSimulationCyclePeriod();
			this.simulationTimeStep = owner.configuration.getSimulationTimeStep();
			this.useFixedTimeStep = owner.configuration.isUseFixedTimeStep();
			
			this.checkCpuLoadAfterRounds = owner.configuration.getCheckCpuLoadAfterTicks();
			if(this.checkCpuLoadAfterRounds<1) this.checkCpuLoadAfterRounds=1;
			this.fastModeMaxCpuLoad = owner.configuration.getFastModeMaxCpuLoad();
			if(this.fastModeMaxCpuLoad<10) this.fastModeMaxCpuLoad=10;
			this.normalModeMaxCpuLoad = owner.configuration.getNormalModeMaxCpuLoad();
			if(this.normalModeMaxCpuLoad<10) this.normalModeMaxCpuLoad=10;

			this.speedUpToKeepWallClockPace = owner.configuration.isSpeedUpToKeepWallClockPace();
			
			//compute cycleStepRate
			cycleStepRate = (1.0d*simulationCyclePeriod)/simulationTimeStep;
			
			// Only the first configuration releases the parked worker.
			if(initialized==false) {
				initialized=true;
				resumeThread();
			}		
		} finally {
			timeControlLock.unlock();
		}

		if(DEBUG) System.out.println("tmThread, configuration changed");
	}


	public void setSpeedCode( int speed, double speedFactor )
	{
		timeControlLock.lock();		
		try {
			double rate=1.0;
			
			if(DEBUG) System.out.println("tmThread, set speed code, speed: "+speed+", factor: "+speedFactor);
			// Repeating the current speed changes nothing and leaves a pending wait untouched.
			if( speed == this.speed ) return;

			if( this.speed == Integer.MAX_VALUE ) {
				timeManagerThread.setPriority(Thread.NORM_PRIORITY);
				requestedTrueTimeSync=true;
			}
			
			 // Old factor over new factor rescales the remaining wait; a faster factor gives a
			 // rate below 1.
			 rate = this.speedFactor/speedFactor;

			this.speed = speed;
			this.speedFactor = speedFactor;
			
			// Signalling without setting wtAwait ends the run loop's timed wait, so the pending
			// step is released at once.
			if( this.speed == Integer.MAX_VALUE ) {
				timeManagerThread.setPriority(Thread.MIN_PRIORITY);
				
				//wake up the waiting thread
				waiterLock.lock();
				try {
					waiterLockCond.signalAll();
				} finally {
					waiterLock.unlock();
				}
			} else {

				//change wait
				waiterLock.lock();
				try {
					if(waiting) {
						if(DEBUG) System.out.println("tmThread, change wait wt planned: "+wtPlannedWait+", wt start: "+wtRealStart+", cur time: "+System.currentTimeMillis()+", rate: "+rate);
						//compute rest of the wait
						wtPlannedWait-=(System.currentTimeMillis()-wtRealStart);
						wtPlannedWait = (long)(wtPlannedWait*rate);
						wtAwait =true;
						waiterLockCond.signalAll();	
						if(DEBUG) System.out.println("tmThread, change wait new : "+wtPlannedWait);

					}
				}finally {
					waiterLock.unlock();
				}		
			}
			
		} finally {
			timeControlLock.unlock();
		}				
	}

	
	public int getSpeedCode(){return speed;}

	void setPaused(boolean paused)
	{
	}
	
	/**
	 * The started flag only gates CPU-load throttling in normal mode; immediate mode throttles
	 * regardless.
	 */
	void setStarted(boolean started)
	{
		if(DEBUG) System.out.println("tmThread, setStarted, started: "+started);
		timeControlLock.lock();	
		try {
			simulationStarted = started;
		} finally {
			timeControlLock.unlock();
		}
	}

	void switchSimulationPlanPhase(boolean on)
	{
		timeControlLock.lock();	
		try {
			// Plan phase makes run step immediately without waiting; turning it off restores
			// normal priority and asks for a clock rebase.
			if(on) {
				timeManagerThread.setPriority(Thread.MIN_PRIORITY);
			} else {
				timeManagerThread.setPriority(Thread.NORM_PRIORITY);
				requestedTrueTimeSync=true;
			}
			simulationPlanPhase=on;
		} finally {
			timeControlLock.unlock();
		}		
	}
	
	
	void forceTimeTick()
	{
	}
	
	void makeSimulationStep(long newSimulationTimeMs,boolean force)
	{
		if(DEBUG) System.out.println("tmThread, makeSimulationStep, time : "+newSimulationTimeMs+", force: "+force);
		timeControlLock.lock();	
		try {
			this.requestedSimulationTime = newSimulationTimeMs;
			// A forced request may replace a step not yet consumed; a forced call also wakes the
			// timed wait so the step is not delayed.
			if((nextSimulationStepSet)&&(force==false)) {
				if(DEBUG) System.out.println("tmThread, simulation step already set");
				throw new RuntimeException("simulation step already set");
			}
			nextSimulationStepSet=true;
			//signal waiting for setting
			timeControlLockCond.signal();
			
			if(force) {
				forcedTick=true;
				waiterLock.lock();
				try {
					waiterLockCond.signalAll();
				} finally {
					waiterLock.unlock();
				}				
			}
		} finally {
			timeControlLock.unlock();
		}
	}

	@Override
	public void run()
	{
		//fields used locally in cycle copies
		suspendThread();

		lastUsedTrueTime=-1;
		boolean cpyImmediateStep=true;
		boolean cpySimulationStarted=false;
		boolean cpySpeedUpToKeepPace=false;
		boolean cpyRequestTrueTimeSync=true;
		boolean cpyForcedTick=false;
		long    cpyRequestedSimulationTime=-1L;
						
		long 	lastSimulationTime=-1L;
		
		double  cpyCycleStepRate=1.0;
		double  cpySpeedFactor=1.0;

		int rnd=0;
		while (!finish) {
						
			try {
				timeControlLock.lock();	
				try {					
					if(DEBUG) System.out.println("next round started, next step set: "+nextSimulationStepSet+", forced: "+forcedTick);

					if(nextSimulationStepSet==false) {
						if(!forcedTick) {
							if(DEBUG) System.out.println("timelock wait");
							timeControlLockCond.await();				
						}
					}				
					// dispose wakes the idle thread, which then ends without a step
					if(finish) break;
					
					if(DEBUG) System.out.println("setting params, cycle step rate: "+cycleStepRate+", usedFixedStep: "+useFixedTimeStep+", speed factor: "+speedFactor+", SpeedUpPace: "+speedUpToKeepWallClockPace+", request sync: "+requestedTrueTimeSync);
					// take snapshot			
					cpyCycleStepRate = cycleStepRate;
					cpySpeedFactor = speedFactor;
					//copy request parameters
					cpyRequestedSimulationTime = requestedSimulationTime;
					cpySimulationStarted = simulationStarted;
					cpyForcedTick = forcedTick;
					forcedTick=false;
					cpySpeedUpToKeepPace = speedUpToKeepWallClockPace;
					cpyRequestTrueTimeSync = requestedTrueTimeSync;
					requestedTrueTimeSync = false;
					// Immediate mode applies when the speed factor is -1.0 or the plan phase is
					// on.
					if(cpySpeedFactor==-1.0)
						cpyImmediateStep=true;
					else
						cpyImmediateStep = simulationPlanPhase;
				} finally {
					timeControlLock.unlock();	
				}
					
			} catch(java.lang.InterruptedException e) {				
			}
			if(cpyImmediateStep) {
				// In immediate mode, the CPU load is throttled every checkCpuLoadAfterRounds
				// non-forced rounds. A cap of 100 or more, or no load manager shell, disables it.
				if((cpyForcedTick==false)&&(fastModeMaxCpuLoad<100)&&(loadShell!=null)) {
					rnd++;
					// Example: with checkCpuLoadAfterRounds 3, every third non-forced round waits
					// until load drops below the fast-mode cap.
					if(rnd>=checkCpuLoadAfterRounds) {
						rnd=0;
						loadShell.waitForDesiredLoad(fastModeMaxCpuLoad);
					}
				}
				//immediate step mode
				lastUsedTrueTime=System.currentTimeMillis();
				if(DEBUG) System.out.println("last time: "+lastSimulationTime+", requested: "+cpyRequestedSimulationTime);
				lastSimulationTime=cpyRequestedSimulationTime;				
				nextSimulationStepSet=false;
				//make step
				owner.updateTime(lastSimulationTime, cpyForcedTick);				
			} else {
				// In normal mode, the non-forced rounds of a started simulation are counted the same way.
				if((cpyForcedTick==false)&&(cpySimulationStarted)&&(normalModeMaxCpuLoad<100)&&(loadShell!=null)&&(++rnd>=checkCpuLoadAfterRounds)) {
					rnd=0;
					loadShell.waitForDesiredLoad(normalModeMaxCpuLoad);
				}

				//normal step mode
				//compute simulation and real times
				if(cpyForcedTick==false) {
					long simulationTimeDiff = (cpyRequestedSimulationTime-lastSimulationTime);
					long realTimeDiff=0;
					
					// Example: a 100 ms simulation step at factor 2.0 gives 50, and a cycle step
					// rate of 0.5 gives a 25 ms wait.
					realTimeDiff=(long)(simulationTimeDiff/cpySpeedFactor);
					realTimeDiff=(long)(realTimeDiff*cpyCycleStepRate);
					//compute pause
					long sysTime=System.currentTimeMillis();
					long waitInterval;
			       	if(cpySpeedUpToKeepPace) {
		    	       // Example: base 1000, interval 50 and now 1030 give a 20 ms wait; at now
		    	       // 1060 the wait is -10 and is skipped.
		    	       lastUsedTrueTime+=realTimeDiff;
		        	   waitInterval=lastUsedTrueTime-sysTime;
		           	} else {
		        	   lastUsedTrueTime=sysTime;
		           		waitInterval=realTimeDiff;
		           	}
			       	if(waitInterval>0) {
			       		if(DEBUG) System.out.println("before wait");			       		
       					waiterLock.lock();
       					try {			       		
	       					// big wait, can be interrupted (speed change)
		       				if(forcedTick==false) {
				       			wtAwait = true;
		       					wtPlannedWait=waitInterval;
					       		// Repeats only after a rescale by setSpeedCode; a timeout, a
					       		// forced step or a switch to the fastest speed ends the loop.
					       		while(wtAwait) {
					       			long trueWaitInterval=(wtPlannedWait<MINIMAL_WAIT)?MINIMAL_WAIT:wtPlannedWait;
									if(DEBUG) System.out.println("real wait wait : "+trueWaitInterval);
					       			waiting=true;
			       					wtRealStart=System.currentTimeMillis();
		       						wtAwait = false;
			       					try {
			       						waiterLockCond.await(trueWaitInterval, TimeUnit.MILLISECONDS);
			       					}catch(java.lang.InterruptedException ee) {			       								
			       					}
			       					waiting=false;
				       				// set last used time to now
				       				if(wtAwait) {
				       					// A rescaled wait rebases the pace schedule on the moment
				       					// of the speed change.
				       					lastUsedTrueTime=System.currentTimeMillis();	
				       				}
				       			}	       				
				       		}
			       		} finally {
			       			waiterLock.unlock();
			       		}
		       			if(DEBUG) System.out.println("after wait");		       		
			       	}
			       	// Rebasing after fast mode or the plan phase restarts pace tracking from now.
			       	if(cpyRequestTrueTimeSync) {
			       		lastUsedTrueTime=System.currentTimeMillis();
			       	}
				} else {
					// A forced step is delivered without waiting and restarts the pace base at the
					// current time.
					lastUsedTrueTime=System.currentTimeMillis();
				}


				lastSimulationTime=cpyRequestedSimulationTime;			  
		       	
		       	if(DEBUG)  System.out.println("before update, forced: "+cpyForcedTick+", nextSimulationStepSet: "+nextSimulationStepSet);

				// Cleared before updateTime so a step request made from this point on is not
				// rejected as a duplicate.
				nextSimulationStepSet=false;
				
				owner.updateTime(lastSimulationTime,cpyForcedTick);
	
	       		if(DEBUG)  System.out.println("after update");	       	
				
			}
			
		}
	}
	
	private void suspendThread()
	{
		timeControlLock.lock();
		try {			
			suspended=true;
			// Looping on the flag keeps the thread parked through spurious wake-ups; only
			// resumeThread or finish releases it.
			while((suspended)&&(!finish)) {
				try {
					timeControlLockCond.await();
				} catch(java.lang.InterruptedException e) {				
				}				
			}
		} finally {
			timeControlLock.unlock();
		}
	}
	
	private void resumeThread()
	{
		// Callers must hold timeControlLock, since signalling a ReentrantLock condition requires
		// it; both callers do.
		suspended=false;
		//call main agent thread if suspended
		timeControlLockCond.signal();
	}
}
