/*
 * Checks that a child ObjectRegistry resolves names from its own entries first, falls back to its
 * parent, and throws IllegalArgumentException when neither holds the name.
 */
package progress.message.jimpl.xmessage;

import static org.junit.Assert.*;

import org.junit.Test;

/** ObjectRegistry is package-private, so this test sits in its package. */
public class ObjectRegistryTest
{
    @Test
    public void lookupFallsBackToTheParent() throws Exception
    {
        ObjectRegistry parent = new ObjectRegistry();
        ObjectRegistry child = new ObjectRegistry(parent);
        parent.register("shared", "from parent");
        parent.register("hidden", "parent value");
        child.register("hidden", "child value");
        assertEquals("from parent", child.lookup("shared"));
        assertEquals("child value", child.lookup("hidden"));
        // Removing the child's entry uncovers the parent's value under the same name.
        child.unregister("hidden");
        assertEquals("parent value", child.lookup("hidden"));
        assertThrows(IllegalArgumentException.class, () -> child.lookup("nowhere"));
        // Once the parent drops the name, the child cannot resolve it either.
        parent.unregister("shared");
        assertThrows(IllegalArgumentException.class, () -> child.lookup("shared"));
    }
}
