/*
 * Tracks each reward id as QUALIFIED or COMPLETED in a map held by one shared instance, and stores
 * it in a private app file. The file holds VERSION followed by one encrypted string whose plain
 * text lists entries as "id,STATUS|". The constructor decrypts and parses that string, and save
 * rebuilds and encrypts it. Both use BaseData.sharedData.secretkey, so game data must be loaded
 * before either runs. qualified and completed change memory only, so save must be called to keep
 * them.
 */
package com.zalrivio.android.client.Data;

import android.content.Context;

import com.zalrivio.android.client.Network.AES256Crypto;
import com.zalrivio.android.client.RTS.RTSApplication;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardData {
  final public static int VERSION = 100;
  
  public static RewardData sharedReward = new RewardData();
  
  public static enum Status {
    QUALIFIED,
    COMPLETED
  }
  
  private final static String FILE_NAME = "opt.xmf";
  public Map<Integer, Status> _rewards;
  
  private RewardData() {
    _rewards = new HashMap<Integer, Status>();
    
    InputStream is = null;
    try {
      is = RTSApplication.sharedApplication().openFileInput(FILE_NAME);
      ObjectInputStream ois = new ObjectInputStream(is);
      if (ois.readInt() == VERSION) {
        String encryped = (String)ois.readObject();
        AES256Crypto cryp = new AES256Crypto(BaseData.sharedData.secretkey);
        // Splitting on the bar drops the trailing empty piece, and any piece without exactly one
        // comma is skipped. A bad number or status name throws, which ends parsing and keeps the
        // entries read so far.
        String[] keyValues = cryp.decrypt(encryped).split("\\|");
        for (String s : keyValues) {
          String[] s1 = s.split(",");
          if (s1.length == 2) {
            final String key = s1[0];
            final String value = s1[1];
            _rewards.put(Integer.parseInt(key), Status.valueOf(value));
          }
        }
        ois.close();
        return;
      }
    }
    catch (Exception e) {
    }
    finally {
      try {
        if (is != null) is.close();
      }
      catch (Exception e) {
      }
    }
  }
  
  public void save() {
    OutputStream os = null;
    try {
      os = RTSApplication.sharedApplication().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
      ObjectOutputStream oos = new ObjectOutputStream(os);
      oos.writeInt(VERSION);
      StringBuffer plan = new StringBuffer();
      for (int key : _rewards.keySet()) {
        Status value = _rewards.get(key);
        // For {7=COMPLETED, 12=QUALIFIED} this builds "7,COMPLETED|12,QUALIFIED|", in the map's
        // iteration order.
        plan.append(String.format("%d,%s|", key, value.toString()));
      }
      AES256Crypto cryp = new AES256Crypto(BaseData.sharedData.secretkey);
      oos.writeObject(cryp.encrypt(plan.toString()));
      oos.close();
    }
    catch (Exception e) {
    }
    finally {
      try {
        if (os != null) os.close();
      }
      catch (Exception e) {
      }
    }
  }
  
  public void qualified(int rewardId) {
    // Never downgrades: an id that is already QUALIFIED or COMPLETED stays as it is.
    if (!_rewards.containsKey(rewardId)) {
      _rewards.put(rewardId, Status.QUALIFIED);
    } 
  }
  
  public void completed(int rewardId) {
    Status value = _rewards.get(rewardId);
    if (value == null || value != Status.COMPLETED) {
      _rewards.put(rewardId, Status.COMPLETED);
    }
  }
  
  /**
   * The order follows the HashMap, so callers can't rely on it.
   */
  public List<Integer> qualifiedRewards() {
    final List<Integer> rewards = new ArrayList<Integer>();
    for (int key : _rewards.keySet()) {
      Status value = _rewards.get(key);
      if (value != null && value == Status.QUALIFIED) {
        rewards.add(key);
      }
    }
    return rewards;
  }
  
  public List<Integer> completedRewards() {
    final List<Integer> rewards = new ArrayList<Integer>();
    for (int key : _rewards.keySet()) {
      Status value = _rewards.get(key);
      if (value != null && value == Status.COMPLETED) {
        rewards.add(key);
      }
    }
    return rewards;
  }
}
