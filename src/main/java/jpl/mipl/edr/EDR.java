/*
 * Holds one decoded ISIS cube in memory: 16-bit image planes keyed by virtual band index, label
 * items as nested tables of group name to item name to value, a task table, the source file name
 * and a size triple. A reader creates it, sets the file name, fills the property tables while
 * parsing the label, stores one plane per band with setDataPlane and finally records the size.
 * Equality and hashing compare planes by content, not by array identity.
 */
package jpl.mipl.edr;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Data structure representing a CCSD ISIS labeled QUBE file.
 */
public class EDR implements Serializable
{
    private static final long serialVersionUID = -732432334909167420L;
  private Map<Integer, short[][]> _data = null;
  private Map<String, Map<String, String>> _properties = null;
  private Map<String, Map<String, String>> _tasks = null;
  private String _filename=null;
  /**
   * Holds samples, lines and bands in that order once a reader finishes; each stays -1 until then.
   */
  private int[] size = { -1, -1, -1 };
  
  
  public EDR()
  {
    _data = new Hashtable<>();
    _properties = new Hashtable<>();
    _tasks = new Hashtable<>();
  }
  
  public void set_size(int[] size) {
    // Stores the caller's array itself, so later changes to that array show through get_size.
    this.size = size;
  }
  
  public int[] get_size() {
    return size;
  }
  
  public String getLabelItemString(String item, String prop)
  {
    // The group name selects the inner table; for a group that was never parsed that table is
    // null, and the second lookup throws NullPointerException.
    Map<String, String> ht = _properties.get(prop);
    return ht.get(item);
  }
  
  public short[][] getBand(int virtualBandIndex)
  {
    return _data.get(virtualBandIndex);
  }
  
  public void setDataPlane(int virtualBandIndex, short[][] plane)
  {
    // Hashtable rejects null, so a null plane throws NullPointerException; an index that already
    // has a plane is replaced.
    _data.put(virtualBandIndex, plane);
  }

  public int getWidth(int virtualBandIndex)
  {
    short[][] dp = _data.get(virtualBandIndex);
    // Width is the length of row 0, so a plane with no rows throws, and an index with no plane
    // throws NullPointerException.
    return dp[0].length;
  }

  public int getHeight(int virtualBandIndex)
  {
    short[][] dp = _data.get(virtualBandIndex);
    return dp.length;
  }
  
  public String getFilename()
  {
    return _filename;
  }
  
  public void setFilename(String filename)
  {
    _filename = filename;
  }
  
  public Map<String, Map<String, String>> getProperties()
  {
    return _properties;
  }
  
  public Map<String, Map<String, String>> getTasks()
  {
    return _tasks;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    EDR other = (EDR) obj;
    if (_filename == null)
    {
      if (other._filename != null)
        return false;
    }
    else if (!_filename.equals(other._filename))
      return false;
    if (_properties == null)
    {
      if (other._properties != null)
        return false;
    }
    else if (!_properties.equals(other._properties))
      return false;
    if (_tasks == null)
    {
      if (other._tasks != null)
        return false;
    }
    else if (!_tasks.equals(other._tasks))
      return false;
    if(_data == null)
    {
      if(other._data != null)
        return false;
    }
    else
    {
      // Equal sizes plus a matching plane for every key of this map also prove the key sets match,
      // because a missing key gives null and deepEquals of a plane with null is false.
      if(_data.size() != other._data.size())
      {
        return false;
      }
      Iterator<Integer> keys = _data.keySet().iterator();
      while(keys.hasNext())
      {
        Integer key = keys.next();
        short[][] plane = _data.get(key);
        short[][] otherPlane = other._data.get(key);
        if(!Arrays.deepEquals(plane, otherPlane))
          return false;
      }
    }
    // The size triple takes no part in equality or hashing.
    return true;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Planes are hashed by value, as equals compares them.
    result = prime * result + ((_data == null) ? 0 : _data.entrySet().stream()
        .mapToInt(e -> e.getKey().hashCode() ^ Arrays.deepHashCode(e.getValue())).sum());
    result = prime * result + ((_filename == null) ? 0 : _filename.hashCode());
    result = prime * result + ((_properties == null) ? 0 : _properties.hashCode());
    result = prime * result + ((_tasks == null) ? 0 : _tasks.hashCode());
    return result;
  }
  
}
