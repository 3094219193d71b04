package com.dalvebex.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/** This class can hold key value (String/Object) pairs just like the Hashtable but
 * will expire the individual elements in the table.<br>
 * If the ExpiringHashtable is created in "expireOnAccess" mode, all elements
 * older than the specified timeout will be discarded when most methods on the
 * hashtable are called (get/keySet/size etc). If this mode is not enabled the 
 * purgeExpired() method can be called directly to discard the expired elements.<br>
 * The Hashtable can be safely cleared using the the clear() method.
 *
 */
public class ExpiringHashtable extends Hashtable {
	private static final long serialVersionUID = -1194773062687736232L;
	/**
	 * A zero or negative timeout turns expiry off: purgeExpired does nothing, isExpired is always
	 * false and expiredKeys returns null.
	 */
	private long timeout = 0;
	/**
	 * When true, the read methods overridden below purge expired entries before they delegate to
	 * Hashtable.
	 */
	private boolean expireOnAccess = false;

	/** Create table with specified timeout in milliseconds. The hashtable will not purge
	 * timed out elements on each access, but depend on the client to call purgeExpired()
	 * directly.
	 * @param timeoutMillis Age in milliseconds before an element will be discarded (if used).
	 */
	public ExpiringHashtable(long timeoutMillis) {
		super();
		this.timeout = timeoutMillis;
	}

	/** Create table with specified timeout in milliseconds and explicitly indicate if 
	 * it should use access based purging of timed out elements.
	 * @param timeoutMillis Age in milliseconds before an element will be discarded (if used).
	 * @param expireOnAccess <b>True</b> if any object access to the hashtable should purge 
	 * timed out elements, <b>false</b> if you want one of the access methods or the 
	 * purgeExpired() method directly.
	 */
	public ExpiringHashtable(long timeoutMillis, boolean expireOnAccess) {
		this(timeoutMillis);
		this.expireOnAccess = expireOnAccess;
	}

	/** Set timeout length for this Hashtable.
	 * @param timeoutMillis Age in milliseconds before an element will be discarded (if used).
	 */
	public void setTimeout(long timeoutMillis) {
		timeout = timeoutMillis;
	}

	/** Get timeout length for this Hashtable.
	 * @return Age in milliseconds before an element will be discarded (if used).
	 */
	public long getTimeout() {
		return timeout;
	}

	//----------------------------------------------------
	// Methods that purge the Hashtable from expired elements        
	//----------------------------------------------------

	/** Check if a an entry with the specified value exists in the Hashtable.
	 * If the Hashtable has been instantiated to purge timed out elements on each
	 * access, this will be done before calling the parent contains() method.
	 * @param obj Value to look for.
	 * @return <b>True</b> if the value exists, <b>false</b> otherwise.
	 */
	public synchronized boolean contains(Object obj) {
		if (expireOnAccess) {
			purgeExpired();
		}
		return super.contains(obj);
	}

	/** Check if an element with the specified key exists and return <B>true</B>
	 * if it does so. The <i>touch time</i> of the element is not reset.
	 * @param key The key (name) of the element to find.
	 * @return <b>True</b> if it exists (and, in <i>expire-on-access</i> mode, has
	 * not expired), <b>false</b> otherwise.
	 */
	public boolean containsKey(Object key) {
		if (key == null) {
			return false;
		} else {
			// This goes through get, so it purges in expire-on-access mode. A key stored with a
			// null value also reports false, because the unwrapped value is null.
			return (get(key) != null);
		}
	}

	/** Retrieve the value for the specified key. If the Hashtable is in
	 * <i>expire-on-access</i> mode, expired elements are purged first, so null
	 * will be returned for them.<br>
	 * This method does not reset the <i>touch time</i>. To reset it use the
	 * getValue(key, true) method.
	 * @param key The key (name) of the element.
	 * @return Val (value) or null if not found.
	 */
	public Object get(Object key) {
		return getValue(key, false);
	}

	/** Retrieve the value for the specified key. If the Hashtable is in
	 * <i>expire-on-access</i> mode, expired elements are purged first, so null
	 * will be returned for them.<br>
	 * This method accepts a boolean flag defining if the touch time should be reset
	 * for the element or not.
	 * @param key The key (name) of the element.
	 * @param touch If <b>true</b> the touch time of the element will be reset.
	 * @return Val (value) or null if not found.
	 */
	public Object getValue(Object key, boolean touch) {
		if (expireOnAccess) {
			purgeExpired();
		}
		// put wraps every value in an Entry, so the raw lookup is cast here and only the wrapped
		// value is handed out.
		Entry entry = (Entry)super.get(key);
		Object retval = null;
		if (entry != null) {
			retval = entry.value;
			if (touch) {
				// Touching restarts the age at now, so the entry now expires timeout ms after this
				// read instead of after its put.
				entry.touch();
			}
		}
		return retval;
	}

	/** Check if the Hashtable is empty. Unless the Hashtable is in <i>expire-on-access</i>
	 * mode, expired elements still count, so <B>false</B> may be returned for a
	 * Hashtable that only contains expired elements.<br>
	 * If the Hashtable has been instantiated in <i>expire-on-access</i> mode, this
	 * method will purge the Hashtable of any expired elements and return <b>true</b> if
	 * the Hashtable is empty (or only contained expired elements).
	 * @return <b>True</b> if the Hashtable is empty, <b>false</b> otherwise.
	 */
	public boolean isEmpty() {
	  if (expireOnAccess) {
		  purgeExpired();
	  }
		return super.isEmpty();
	}

	/** Get an Enumeration of the keys (elements) in the Hashtable.<br>
	 * NOTE: If the Hashtable has been instantiated in <i>expire-on-access</i> mode, 
	 * calling this method will cause the Hashtable to be purged of any expired 
	 * elements, and then pass control to the default Hashtable.keys() method.
	 * @return Enumeration containing the keys currently in the Hashtable.
	 */
	public Enumeration keys() {
		if (expireOnAccess) {
			purgeExpired();
		}
		return super.keys();
	}

	/** Get a Set of the keys (elements) in the Hashtable.<br>
	 * NOTE: If the Hashtable has been instantiated in <i>expire-on-access</i> mode, 
	 * calling this method will cause the Hashtable to be purged of any expired 
	 * elements, and then pass control to the default Hashtable.keySet() method.
	 * @return Set containing the keys currently in the Hashtable.
	 */
	public Set keySet() {
		if (expireOnAccess) {
			purgeExpired();
		}
		return super.keySet();
	}

	/** Store a new element in the Hashtable. If an old element existed it will be 
	 * returned, or null if it didn't exist. The creation time and <i>touch time</i> will
	 * be reset on the new element.
	 * @param key Key (name) of the element.
	 * @param val Value (object) of the element.
	 * @return Object with the previous value of the element, or null if there was no
	 * prior value.
	 */
	public Object put(Object key, Object val) {
		// Each put stores a new Entry with a fresh timestamp, so putting a key again restarts its
		// age. The caller gets the old unwrapped value, never the Entry.
		Entry entry = (Entry)super.put(key, new Entry(key, val));
		return (entry == null) ? null : entry.value;
	}

	/** Return the number of elements in this Hashtable.<br>
	 * NOTE: If the Hashtable is in <i>expire-on-access</i> mode, calling this method
	 * will cause any expired elements to be discarded before the actual size is 
	 * returned.
	 * @return Number of elements (keys) in the Hashtable.
	 */
	public int size() {
		if (expireOnAccess) {
			purgeExpired();
		}
		return super.size();
	}

	/** Get the values in the Hashtable as objects.<br>
	 * NOTE: In <i>expire-on-access</i> mode any expired elements will be discarded first.
	 * @return Collection of values in the Hashtable.
	 */
	public Collection values() {
		return toVector();
	}

	/**  Get the values in the Hashtable as objects.<br>
	 * NOTE: In <i>expire-on-access</i> mode any expired elements will be discarded first.
	 * @return Enumeration of values in the Hashtable.
	 */
	public Enumeration elements() {
		return toVector().elements();
	}

	/** Create a collection of the values in the Hashtable.
	 * NOTE: In <i>expire-on-access</i> mode any expired elements will be discarded first.
	 * @return Vector with the values in the Hashtable.
	 */
	private Vector toVector() {
		// size() purges first in expire-on-access mode, so this capacity matches what is left to
		// copy.
		int size = size();
		// we *know* the vector will never have more entries than this..
		Vector retval = new Vector (size);
		// This must be super.elements(): the overridden elements() calls back into this method and
		// yields unwrapped values, not Entry objects.
		Enumeration enumeration = super.elements();
		while (enumeration.hasMoreElements()) {
			Entry entry = (Entry)enumeration.nextElement();
			retval.addElement(entry.value);
		}
		return retval;
	}

	/** Explicitly purge all timed out elements from the Hashtable.
	 */
	public void purgeExpired() {
		if (timeout <= 0) {
			return;
		}
		Enumeration enumeration = super.elements();
		while (enumeration.hasMoreElements()) {
			Entry entry = (Entry)enumeration.nextElement();
			if (entry.isExpired(timeout)) {
				// Entry keeps its own key so the mapping can be removed while walking the values.
				// The call goes to super.remove, not the override.
				super.remove(entry.key);
			}
		}
	}

	/** Get an enumeration of all expired elements in the table. The returned 
	 * enumeration can be used to remove the expired elements from the table using
	 * the <b>remove</b> method.
	 * @return Enumeration with all expired elements in the table, or <B>null</B>
	 * if no <i>time to live</i> has been defined for this Hashtable (or negative).
	 */
	public Enumeration expiredKeys() {
		// Callers get null rather than an empty enumeration when expiry is off.
		if (timeout <= 0) {
			return null;
		}
		Vector expired = new Vector();
		Enumeration enumeration = super.elements();
		while (enumeration.hasMoreElements()) {
			Entry entry = (Entry)enumeration.nextElement();
			if (entry.isExpired(timeout)) {
				expired.add(entry.key);
			}
		}
		// The keys are collected into a separate Vector, so calling remove() for each one does not
		// change this enumeration.
		return expired.elements();
	}       


	//----------------------------------------------------
	// Methods with no special functionality        
	//----------------------------------------------------
	public void clear() {
		super.clear();
	}

	public Object remove (Object key) {
		// As with put, the caller gets the removed value unwrapped, never the Entry.
		Entry entry = (Entry)super.remove(key);
		return (entry == null) ? null : entry.value;
	}


	//-------------------------------------------------------------------------------------
	// Inner class used to store the key/value pairs, and to manage the creation timestamp
	// and the last touched timestamp.
	//-------------------------------------------------------------------------------------
	private static class Entry implements Serializable {
		/**
		 * Each Entry is stored as a Hashtable value. timestamp is set at creation and reset by
		 * touch(), and age is measured from it in milliseconds.
		 */
		public Object value;
		public Object key;
		public long   timestamp;

		//----------------------- Constructor -----------------------
		public Entry(Object key, Object val) {
			this.value = val;
			this.key = key;
			this.timestamp = System.currentTimeMillis();
		}

		//----------------------- getAge-----------------------
		public long getAge() {
			// is in ms
			return System.currentTimeMillis() - timestamp;
		}

		//----------------------- touch -----------------------
		public void touch() {
			timestamp = System.currentTimeMillis();
		}

		//----------------------- isExpired -----------------------
		public boolean isExpired(long timeout) {
			if (timeout <= 0) {
				return false;
			} else {
				// The test is strictly greater. With timeout 1000, an age of 1000 is still live
				// and 1001 is expired.
				return (getAge() > timeout);
			}
		}

		//----------------------- toString -----------------------
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("[").append(value).append("]");
			sb.append("[age=").append(getAge()).append("]");
			return sb.toString();
		}

		public boolean equals(Object obj) {
			// Hashtable.contains(value) calls equals on each stored value, and each stored value
			// is an Entry. Delegating to the wrapped value lets contains(rawValue) match an Entry
			// that holds an equal value. An Entry holding null matches nothing.
			return (value != null) && value.equals(obj);
		} 
	}
}
