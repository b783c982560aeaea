/*
 * Keeps at most one ad on the device, stored as JSON in a file named by AD_FILE inside the app's
 * private files directory. saveAdToFile overwrites it, getStoredAd reads and parses it back, and
 * deleteStoredAd removes it.
 */
package com.solronex.uberads;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;

public class AdUtils {

  private static final String AD_FILE = "ad.json";

  /*
   * Physically delete the stored ad from the device
   */
  public static void deleteStoredAd(Context context) {
    File file = new File(AdUtils.getAdStoregeDirectory(context) + "/" + AD_FILE);
    file.delete();
  }

  /*
   * Reads the single stored ad, or returns null if there is none or it can't be read
   */
  public static UberAd getStoredAd(Context context) {
    UberAd ad;

    // Returns null when the file is missing, unreadable or not valid ad JSON.
    File file = new File(AdUtils.getAdStoregeDirectory(context) + "/" + AD_FILE);
    if (file.exists()) {
      try {
        FileReader fileReader = new FileReader(file);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        while ((line = bufferedReader.readLine()) != null) {
          // Lines are joined without separators, which is harmless for JSON because line breaks
          // there are only whitespace.
          stringBuilder.append(line);
        }
        String json = stringBuilder.toString();
        ad = UberAd.fromJSONString(json);
      }
      catch (FileNotFoundException e) {
        e.printStackTrace();
        return null;
      }
      catch (IOException e) {
        e.printStackTrace();
        return null;
      }
      catch (JSONException e) {
        e.printStackTrace();
        return null;
      }
    } else {
      return null;
    }

    return ad;
  }

  /*
   * Physically save ad to the device
   */
  public static void saveAdToFile(Context context, UberAd ad) {
    File adFile = new File(getAdStoregeDirectory(context) + "/" + AD_FILE);
    try {
      // createNewFile does nothing if the file already exists, and FileWriter then truncates it,
      // so each save replaces the previous ad.
      adFile.createNewFile();

      FileWriter fw = new FileWriter(adFile);
      fw.write(ad.toJSONString());
      fw.flush();
      fw.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public static String getAdStoregeDirectory(Context context) {
    return context.getFilesDir().getAbsolutePath();
  }
}
