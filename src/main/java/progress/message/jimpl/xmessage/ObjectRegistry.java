/*
 * Maps names to objects, falling back to an optional parent registry on a miss; lookup throws
 * IllegalArgumentException when no registry in the chain holds the name.
 */
package progress.message.jimpl.xmessage;

import java.util.Hashtable;

class ObjectRegistry
{
  Hashtable reg     = new Hashtable();

  ObjectRegistry    parent  = null;

  public ObjectRegistry()
  {
  }

  public ObjectRegistry (ObjectRegistry parent)
  {
    this.parent = parent;
  }

  public void register (String name, Object obj)
  {
    reg.put (name, obj);
  }

  public void unregister (String name)
  {
    reg.remove (name);
  }

  public Object lookup (String name)
      throws IllegalArgumentException
  {
    Object o = reg.get (name);
    // Hashtable stores no null values, so null here always means absent and the search recurses up
    // the parent chain.
    if (o == null && parent != null)
      o = parent.lookup (name);
    if (o == null)
      throw new IllegalArgumentException ("object '" + name + "' not in registry");
    return o;
  }
}
