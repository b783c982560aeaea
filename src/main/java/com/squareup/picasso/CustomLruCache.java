/*
 * Memory cache for Picasso bitmaps that adds a bulk remove: each entry whose key contains the
 * given string is dropped, and the base class's private size and eviction counters are corrected
 * by reflection so its size accounting matches the bitmaps that remain.
 */
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomLruCache extends LruCache
{
	
	public CustomLruCache(Context context) {
		// The limit is 31457280 bytes, that is 30 * 1024 * 1024, since entries are measured with
		// Utils.getBitmapBytes.
		super(31457280);
	}


	  public CustomLruCache(int maxSize) {
	    super(maxSize);
	  }

	  
	  @Override public Bitmap get(String key) {
		  return super.get(key);
	  }

	  @Override public void set(String key, Bitmap bitmap) {
		  super.set(key, bitmap);
	  }
	  
	  public void remove(String key) {
		  try {
		      synchronized (this) {
		    	  // Matches are collected first and removed afterwards, because removing from map
		    	  // while iterating its entry set would throw ConcurrentModificationException.
		    	  List<Map.Entry> toRemove = new ArrayList<Map.Entry>();
		    	  for (Map.Entry<String, Bitmap> entry : map.entrySet()) {
		    		  if (entry.getKey().contains(key)) {
		    			  toRemove.add(entry);
		    		  }
		    	  }
		    	  // Private counters of LruCache are adjusted through reflection.
		    	  for (Map.Entry entry : toRemove) {
					// Each removal subtracts the bitmap's byte count from size and adds one to
					// evictionCount, as if the base cache had evicted it.
					final Bitmap previous = map.remove(entry.getKey());
			        Field valSize = LruCache.class.getDeclaredField("size");
			        valSize.setAccessible(true);
			        valSize.set(this, (Integer)valSize.get(this) - Utils.getBitmapBytes(previous));
			        Field valEvictionCount = LruCache.class.getDeclaredField("evictionCount");
			        valEvictionCount.setAccessible(true);
			        valEvictionCount.set(this, (Integer)valEvictionCount.get(this) + 1);
		    	  }
		      }
		  }
		  catch (Exception e) {
			  // Reflection and other exceptions are logged here and not rethrown to the caller.
			  Log.e("CustomLruCache", "", e);
		  }
	  }
}
