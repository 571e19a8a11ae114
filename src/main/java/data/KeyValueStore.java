package data;

import javax.microedition.rms.RecordStore;

/**
 * Stores each entry as one record "key|value" in a named record store; open must succeed before
 * get or put.
 */
public final class KeyValueStore 
{
	private String storeName;
	private RecordStore recordStore;
	
    private static String SEPARATOR = "|";
    
	// constructor 
	public KeyValueStore(String storeName) 
	{
		this.storeName = storeName;
	}
	public final boolean open() 
	{
		if (storeName == null) return false;
	
		try
		{
			// close a previously opened record store first
			if (recordStore != null) this.close();

			// Open (and create if necessary) the record store
			recordStore = RecordStore.openRecordStore(this.storeName, true);
		} catch (Exception re) 
		{
			return false;
		}
		
		return true;
	}	
	public final void close() 
	{
		try 
		{
			// close record store
			if (recordStore != null) recordStore.closeRecordStore();
			recordStore = null;
		}
		catch (Exception e) {	/* ignore errors */ }
	}
	/**
	 * Returns the text after the first separator of the first record whose text starts with key
	 * plus separator, or null if none matches or the store fails. A key containing the separator
	 * would split wrongly.
	 */
	public final String get(String key) 
	{
		String record = null;

		try
		{
			// Record ids start at 1, hence the bound of count plus one.
			for (int i = 1; i < recordStore.getNumRecords() + 1 && record == null; i++)
				if (new String(recordStore.getRecord(i)).startsWith(key + SEPARATOR))
					record = new String(recordStore.getRecord(i)).substring(new String(recordStore.getRecord(i)).indexOf(SEPARATOR) + 1);
			
		} catch (Exception e) { record = null; }
		return record;
	}
	public final void put(String key, String value) 
	{
		try
		{
			int record = findRecordIndex(key);
			byte[] keyvalue = (key + SEPARATOR + value).getBytes();
			
			// add
			if (record == -1) recordStore.addRecord(keyvalue, 0, keyvalue.length);
			// replace
			else recordStore.setRecord(record, keyvalue, 0, keyvalue.length);
			
		} catch (Exception e) {	/* ignore errors */ } 
	}
	
	// find key record in store, returns -1 if it is new
	private int findRecordIndex(String key) 
	{
		int record = -1;
 
		try
		{
			// search for key
			for (int i=1; i<recordStore.getNumRecords() + 1 && record==-1; i++)
				if (new String(recordStore.getRecord(i)).startsWith(key + SEPARATOR))
					record = i;
        } catch (Exception e) {	record = -1;  }
 
	    return record;
	}
}
