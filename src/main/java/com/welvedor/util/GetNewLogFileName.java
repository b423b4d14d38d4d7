package com.welvedor.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Cancelling the timer in run also drops every other task scheduled on it.
 */
public class GetNewLogFileName extends  TimerTask  
{
	Timer time;
	Log  log;
	
	public GetNewLogFileName(Timer time, Log Log)
	{
		this.time = time;
		log = Log;
	}
	
	public void run()
	{
		 log.timeLogFileName = null;
		 time.cancel();
	}
	
	
}
