/*
 * Stand-in for JAI's ParameterBlockJAI, which no package registry reachable here serves: the
 * named parameters of one operation, as ConverterTest sets them.
 */
package javax.media.jai;

import java.util.HashMap;
import java.util.Map;

public class ParameterBlockJAI
{
  private final Map<String, Object> _parameters = new HashMap<>();

  public ParameterBlockJAI(String operationName)
  {
  }

  public void setParameter(String name, Object value)
  {
    _parameters.put(name, value);
  }

  Object getObjectParameter(String name)
  {
    return _parameters.get(name);
  }
}
