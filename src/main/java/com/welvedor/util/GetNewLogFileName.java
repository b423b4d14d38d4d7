/*
 * One-shot timer task that clears the log's timeLogFileName, then cancels the timer that ran it.
 */
package com.welvedor.util;

import java.util.Timer;
import java.util.TimerTask;

public class GetNewLogFileName extends  TimerTask  
{
	Timer timer;
	Log  log;
	
	public GetNewLogFileName(Timer timer, Log log)
	{
		this.timer = timer;
		this.log = log;
	}
	
	public void run()
	{
		 log.timeLogFileName = null;
		 timer.cancel();
	}
	
	
}
