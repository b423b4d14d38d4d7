package com.welvedor.util;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is used to manage a pool of devices. Every context must retrieve one
 * device in order to work. If no devices are available, the context is asked to wait.
 *
 */
public class DevicePool {
	
	/**
	 * -1 marks an uninitialized range, so the first init with other values fills the pool.
	 */
	private int start  = -1;
	private int stop	= -1;
	private int incr		= 1;
	private int digits	= 3;
	/**
	 * Maps a context number (Long) to its locked device ID (Integer); pooled.contains tests those
	 * device IDs, not the keys.
	 */
	private Hashtable pooled = new Hashtable();
	/**
	 * Each device ID is meant to sit in only one of availables, waiting or pooled.
	 */
	private Vector waiting = new Vector();
	private Vector availables = new Vector();
	
	public DevicePool() {
		super();
	}
   
	/**
	 * Initializes the array of available devices. The device ID's are valid in this
	 * range: {start,start+incr,...}\{(waiting U pooled)}
	 * @start		the first number of devices
	 * @stop		the upper limit for the device ID's (inclusive). The devices are numbered up to stop even if the incr > 1
	 * @incr		the number of devices to skip between available devices.
 	 */
	public void init(int iStart, int iStop, int iIncr, int iDigits) {
		boolean bChanged = false;
		
		if (start != iStart || stop != iStop || 
		     incr != iIncr  || digits != iDigits )
			   bChanged = true;
		if (!bChanged) return;

		start = iStart;
		stop  = iStop;
		incr  = iIncr;
		digits= iDigits;
		
		/* Check parameters validity */
		int len = String.valueOf(stop).length();

		// Values are adjusted after being stored, so repeating a call whose arguments were
		// adjusted reruns the loop; the contains checks prevent duplicates.
		if (stop < start) stop = start;
		if (incr <= 0) incr = 1;
		if (digits < len) digits = len;
		
		// IDs are only added, never removed, so narrowing the range keeps old IDs. Example:
		// init(1,10,3,2) adds 1, 4, 7, 10.
		for (int i=start; i<=stop; i+=incr) {
			Integer value = new Integer(i);
			if (!availables.contains(value)&&
			    !waiting.contains(value)&&
			    !pooled.contains(value))
			   availables.addElement(value);
		}
	}
	
	/**
	 * Gets the next available device ID and moves it to the waiting list.
	 * @return	the device ID.
	 */
	public int getDevice() {
		// 0 is the result when nothing is available, so 0 cannot be told apart from a real device
		// ID.
		Integer next = new Integer(0);

		if (!availables.isEmpty()) {
			next = (Integer)availables.elementAt(0);
			
			/* First in first out management */
			waiting.addElement(next);
			
			/* This device is not available anymore */
			availables.removeElementAt(0);
		} 
		return next;
	}
  
	/**
	 * Gets the device ID for a context that is using one.
	 * @param contextNum	the context number
	 * @return				the device ID, or the next available device ID if the context is not using any device
	 * 						(<CODE>0</CODE> if none is available).
	 */
	public int getDevice(long contextNum) {
		Long key = new Long(contextNum);
		// A context that already holds a device gets it back without touching any list.
		if (pooled.containsKey(key)) {
			Integer value = (Integer)pooled.get(key);
			return value.intValue();
		} // end if
	 
		return getDevice();
	}

	/**
	 * Returns string for device id number
	 * @param id	the device id.
	 * @return		string for device id.
	 */
	public String formatDevice(int id) {
		String s = String.valueOf(id);
		int len = s.length();
		// Pads with leading zeros to the digits width, e.g. 7 with digits 3 gives "007"; longer
		// IDs are left as they are.
		while ( len++ < digits )
		  s = "0" + s;
		return s;
	}

	/**
	 * Moves the specified device to the locked list for the specified context.
	 * All the devices in front of the specified one are moved to the available list.
	 * @param id			the device ID.
	 * @param contextNum	the context being locked at this device.
	 */
	public void lockDevice(int id, long contextNum) {
		// Nothing happens unless the ID was handed out by getDevice and is still waiting.
		Integer  value  = new Integer(id);
		Long     key    = new Long(contextNum);

		/* Move this device to the pooled list */
		if (waiting.contains(value)) {
		   // A device the context already holds goes back to availables.
		   if (pooled.containsKey(key))
		 	   availables.addElement(pooled.remove(key));
		   pooled.put(key, value);
		  
		   /* This device is not waiting anymore */
		   Integer wait;
		   Vector moved = new Vector();
		   // Devices handed out before this one and not locked go back to availables. Example:
		   // waiting [4,7,10], locking 10 returns 4 and 7.
		   int index = waiting.indexOf(value);
		   for (int i=0; i<index; i++) {
		 	 wait = (Integer)waiting.elementAt(i);
		 	 if (!pooled.contains(wait)) moved.addElement(wait);
		   }
		   waiting.removeElement(value);
		  
		   for (int i=0; i<moved.size(); i++ ) {
		 	 wait = (Integer)moved.elementAt(i);
		 	 waiting.removeElement(wait);
		 	 availables.addElement(wait);
		   }
		}
	}

	/**
	 * Moves the specified device to the locked list for the specified context.
	 * All the devices in front of the specified one are moved to the available list.
	 * @param id			the device ID.
	 * @param contextNum	the context being locked at this device.
	 */
	public void lockContextDevice(int id, long contextNum) {
		Integer  value  = new Integer(id);
		Long     key    = new Long(contextNum);

		if (pooled.containsKey(key)) {
		   // Relocking a context to the device it already holds changes nothing.
		   if (pooled.get(key).equals(value)) return;
		} // end if

		/* Move this device to the pooled list */
		if (waiting.contains(value)) {
		   // A device the context already holds goes back to availables.
		   if ( pooled.containsKey(key) )
		 	  availables.addElement(pooled.remove(key));
		   pooled.put(key, value);
		  
		   /* This device is not waiting anymore */
		   Integer wait;
		   Vector moved = new Vector();
		   int index = waiting.indexOf(value);
		   for (int i=0; i<index; i++) {
		 	 wait = (Integer)waiting.elementAt(i);
		 	 if (!pooled.contains(wait)) moved.addElement(wait);
		   }
		   waiting.removeElement(value);
		  
		   for (int i=0; i<moved.size(); i++ ) {
		 	 wait = (Integer)moved.elementAt(i);
		 	 waiting.removeElement(wait);
		 	 availables.addElement(wait);
		   }
		}
	}
	
	/**
	 * Moves the devices locked by the specified context to the available list.
	 * @param contextNum	the context number.
	 */
	public void unlockDevice(long contextNum) {
		Long key = new Long(contextNum);
		Integer value = (Integer)pooled.get(key);
		// Unknown contexts are ignored; the contains check keeps availables free of duplicates.
		if (value != null) {
		  pooled.remove(key);
		  if (!availables.contains(value))
		     availables.addElement(value);
		} // end if
	}
	
	/**
	 * Moves the specified waiting devices to the available list.
	 * @param ids	the list of device Id's that need to be cleaned.
	 */
	public void clean(String ids) {
		if (ids==null||ids.equals("")) return;
		StringTokenizer tokenizer = new StringTokenizer(ids, ",");
		while (tokenizer.hasMoreElements()) {
		  // Tokens must be plain integers; spaces or other text throw NumberFormatException. An ID
		  // is made available even if it was never waiting, but not while a context has it locked.
		  Integer value = new Integer(tokenizer.nextToken());
		  if (pooled.contains(value)) continue;
		  if (waiting.contains(value)) 
		     waiting.removeElement(value);
		  if (!availables.contains(value) )
		     availables.addElement(value);
		}
	}
	
	/**
	 * Returns a string representatio of the  pool of devices.
	 * @return the string.
	 */
	public String toString() {
		String s = "";
		s += "availables: " + availables.toString() + "\n";
		s += "pooled: " + pooled.toString() + "\n";
		s += "waiting: " + waiting.toString() + "\n";
		return s;
	}
  
}
